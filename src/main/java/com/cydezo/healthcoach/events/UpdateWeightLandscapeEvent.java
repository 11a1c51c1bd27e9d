package com.cydezo.healthcoach.events;

/**
 * Posted on the BleApi bus when scale measurements have been stored, so the landscape weight view
 * can be redrawn.
 */
public class UpdateWeightLandscapeEvent {
}
