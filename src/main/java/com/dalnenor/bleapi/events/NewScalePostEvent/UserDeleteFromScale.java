/*
 * Event carrying the device name for a user deletion.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class UserDeleteFromScale {

	public String deviceName;

	public UserDeleteFromScale(String deviceName) {
		this.deviceName = deviceName;
	}
}
