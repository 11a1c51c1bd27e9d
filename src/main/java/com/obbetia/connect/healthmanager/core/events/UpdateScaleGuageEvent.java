package com.obbetia.connect.healthmanager.core.events;

/**
 * Posted on the BleApi bus after a new scale measurement is stored, so a weight gauge can redraw.
 */
public class UpdateScaleGuageEvent {
}
