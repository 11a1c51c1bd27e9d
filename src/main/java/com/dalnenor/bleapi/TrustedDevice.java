package com.dalnenor.bleapi;

/**
 * One entry of the trusted scale list kept by BleUtilities: name and MAC address of a paired
 * device.
 */
public class TrustedDevice {

	private String deviceName;
	private String deviceMacAddress;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceMacAddress() {
		return deviceMacAddress;
	}

	public void setDeviceMacAddress(String deviceMacAddress) {
		this.deviceMacAddress = deviceMacAddress;
	}
}
