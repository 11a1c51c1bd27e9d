package com.dalnenor.bleapi.events;

/**
 * A device connected; carries its name.
 */
public class SBM37DeviceConnected {

	private final String deviceName;

	public SBM37DeviceConnected(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
