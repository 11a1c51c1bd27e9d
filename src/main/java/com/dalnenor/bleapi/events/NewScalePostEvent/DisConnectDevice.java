/*
 * Event carrying just a device name, set at construction.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class DisConnectDevice {
	
	public String deviceName;

	public DisConnectDevice(String deviceName) {
		this.deviceName = deviceName;
	}
}
