package com.dalnenor.bleapi.events;

/**
 * The activity sensor data was received and stored.
 */
public class ActivitySensorDataTransfered {

	public ActivitySensorDataTransfered() {
	}
}
