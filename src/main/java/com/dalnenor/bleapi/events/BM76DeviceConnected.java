package com.dalnenor.bleapi.events;

/**
 * A device connected; carries its name.
 */
public class BM76DeviceConnected {

	private final String deviceName;

	public BM76DeviceConnected(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
