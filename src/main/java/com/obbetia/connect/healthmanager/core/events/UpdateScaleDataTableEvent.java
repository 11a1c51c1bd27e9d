package com.obbetia.connect.healthmanager.core.events;

/**
 * Posted on the BleApi bus after a new scale measurement is stored, so a weight data table can reload.
 */
public class UpdateScaleDataTableEvent {
}
