package com.obbetia.connect.healthmanager.core.json;

/**
 * Result of looking a device reading up among the stored readings: how many rows match and, on a match,
 * the first row's id and Source and the device's serial number. A count of -1 means the lookup failed.
 */
public class DuplicateCheckResponse {
	private int DuplicateCount;
	private int MeasurementId;
	private String Source;
	private String SerialNumber;

	public void setDuplicateCount(int value) {
		this.DuplicateCount = value;
	}

	public void setMeasurementId(int value) {
		this.MeasurementId = value;
	}

	public void setSource(String value) {
		this.Source = value;
	}

	public void setSerialNumber(String value) {
		this.SerialNumber = value;
	}

}
