package com.dalnenor.bleapi.events;

/**
 * A device connected; carries its name.
 */
public class PoDeviceConnected {

	private final String deviceName;

	public PoDeviceConnected(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
