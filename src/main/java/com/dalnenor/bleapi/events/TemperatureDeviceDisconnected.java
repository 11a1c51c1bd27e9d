package com.dalnenor.bleapi.events;

/**
 * The thermometer disconnected; carries how many readings were stored.
 */
public class TemperatureDeviceDisconnected {

	private final int insertedRecordsCounts;

	public TemperatureDeviceDisconnected(int insertedRecordsCounts) {
		this.insertedRecordsCounts = insertedRecordsCounts;
	}

	public int getInsertedRecordsCounts() {
		return insertedRecordsCounts;
	}
}
