package com.dalnenor.bleapi.events;

/**
 * Reading the activity sensor history has started.
 */
public class ActivitySensorDataTransferStarted {

	public ActivitySensorDataTransferStarted() {
	}
}
