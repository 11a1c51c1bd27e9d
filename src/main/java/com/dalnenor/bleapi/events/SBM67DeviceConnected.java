package com.dalnenor.bleapi.events;

/**
 * A device connected; carries its name.
 */
public class SBM67DeviceConnected {

	private final String deviceName;

	public SBM67DeviceConnected(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
