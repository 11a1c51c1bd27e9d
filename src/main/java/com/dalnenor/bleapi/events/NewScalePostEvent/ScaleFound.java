package com.dalnenor.bleapi.events.NewScalePostEvent;

/**
 * A scale of the new generation (BF720, SBF73) was found: its MAC address, name and signal
 * strength.
 */
public class ScaleFound {

	public String macAddress;
	public String deviceName;
	public int rssi;

	public ScaleFound(String macAddress, String deviceName, int rssi) {
		this.macAddress = macAddress;
		this.deviceName = deviceName;
		this.rssi = rssi;
	}
}
