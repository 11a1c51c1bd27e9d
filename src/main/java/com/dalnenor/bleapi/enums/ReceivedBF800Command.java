package com.dalnenor.bleapi.enums;

/**
 * The last scale callback received from a BF800 type scale.
 */
public enum ReceivedBF800Command {
	didConnect,
	pairingCompletedForScale,
	didGetScaleStatusWithBatteryLevel,
	getUserMeasurements,
	didGetLiveWeight,
	didFinishMeasurementOnTimestamp
}
