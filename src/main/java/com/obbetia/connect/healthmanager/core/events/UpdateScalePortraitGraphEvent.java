package com.obbetia.connect.healthmanager.core.events;

/**
 * Posted on the BleApi bus after a new scale measurement is stored, so the portrait weight graph can
 * redraw.
 */
public class UpdateScalePortraitGraphEvent {
}
