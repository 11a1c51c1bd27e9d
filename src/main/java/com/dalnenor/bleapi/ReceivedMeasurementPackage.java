package com.dalnenor.bleapi;

import java.util.Date;

/**
 * One measurement received from a Bluetooth SIG weight scale: the raw Weight Measurement (0x2A9D)
 * value and, when the scale sends one, the raw Body Composition Measurement (0x2A9C) value, with
 * the time the app received it. The bytes are decoded where the package is stored.
 */
public class ReceivedMeasurementPackage {

	public Date receivedTimeStamp;
	public byte[] weightMeasurementData;
	public byte[] bodyCompositionData;
}
