package com.dalnenor.bleapi.events;

/**
 * A device connected; carries its name.
 */
public class SBC53DeviceConnected {

	private final String deviceName;

	public SBC53DeviceConnected(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
