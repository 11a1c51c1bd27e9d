package com.dalnenor.bleapi.events;

/**
 * The connected device disconnected.
 */
public class DeviceDisconnected {

	public DeviceDisconnected() {
	}
}
