package com.dalnenor.bleapi.events;

/**
 * A device connected; carries its name.
 */
public class BM67DeviceConnected {

	private final String deviceName;

	public BM67DeviceConnected(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
