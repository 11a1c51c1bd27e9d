package com.dalnenor.bleapi.events;

/**
 * A device connected; carries its name.
 */
public class TemperatureDeviceConnected {

	private final String deviceName;

	public TemperatureDeviceConnected(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
