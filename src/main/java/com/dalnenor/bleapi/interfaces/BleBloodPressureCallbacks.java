/*
 * Callbacks for a blood pressure device: bonding, reported by device name, and each measurement
 * read.
 */
package com.dalnenor.bleapi.interfaces;

import com.dalnenor.bleapi.BloodPressureMeasurement;

public interface BleBloodPressureCallbacks {

	public void onBloodPressureDeviecBonded(String deviceName);
	public void onBloodPressureMeasurementRead(BloodPressureMeasurement bloodPressureMeasurement);
}
