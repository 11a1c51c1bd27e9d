package com.cydezo.healthcoach.events;

/**
 * Posted on the BleApi bus when LiveWeightActivity closes after a stored measurement, so the weight
 * gauge can be redrawn.
 */
public class UpdateWeightGuageEvent {
}
