package com.dalnenor.bleapi.interfaces;

import com.dalnenor.bleapi.GlucoseMeasurements;

import java.util.HashMap;

/**
 * Glucose meter events. Records are keyed by their sequence number; the context map holds the meal
 * marker of each record that has a context.
 */
public interface BleGlucoseCallbacks {

	void onGlucoseDeviceBonded();

	void onReadGL50SerialNumber(String serialNumber);

	void onGlucoseMeasurementCountReceived(int numberOfRecords);

	/**
	 * isComplete is true when the meter ended the transfer, false when the connection dropped first.
	 */
	void onGlucoseDataTransferCompleted(HashMap<Integer, GlucoseMeasurements> glucoseMeasurements, HashMap<Integer, Integer> glucoseMeasurementContext, boolean isComplete);
}
