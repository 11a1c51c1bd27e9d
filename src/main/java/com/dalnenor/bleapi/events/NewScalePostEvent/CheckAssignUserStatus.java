/*
 * Event carrying the isPinRight result and the name of the device it concerns.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class CheckAssignUserStatus {

	public boolean isPinRight;
	public String deviceName ;


	public CheckAssignUserStatus(boolean isPinRight, String deviceName) {
		this.isPinRight = isPinRight;
		this.deviceName = deviceName;
	}


	public boolean isPinRight() {
		return isPinRight;
	}
}
