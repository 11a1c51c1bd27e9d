package com.dalnenor.bleapi.events;

/**
 * The activity sensor is connected and its settings were read.
 */
public class AS80DeviceConnectedSuccessfully {

	public AS80DeviceConnectedSuccessfully() {
	}
}
