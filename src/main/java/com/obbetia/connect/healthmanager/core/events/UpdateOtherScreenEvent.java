package com.obbetia.connect.healthmanager.core.events;

/**
 * Posted on the BleApi bus when another screen changed what the medication list shows (such as the
 * language), so the list resets its header texts and reloads its rows.
 */
public class UpdateOtherScreenEvent {
}
