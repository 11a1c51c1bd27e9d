package com.dalnenor.bleapi.events;

/**
 * The activity sensor disconnected.
 */
public class AS80DeviceDisconnected {

	public AS80DeviceDisconnected() {
	}
}
