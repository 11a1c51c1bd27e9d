package com.obbetia.connect.healthmanager.core.events;

/**
 * Posted on the BleApi bus after a medication record is added, changed or deleted, so the medication
 * data list reloads its rows.
 */
public class UpdateMedicationDataTableEvent {
}
