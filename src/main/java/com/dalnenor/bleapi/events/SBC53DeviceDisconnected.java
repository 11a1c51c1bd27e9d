package com.dalnenor.bleapi.events;

/**
 * An SBC53 blood pressure monitor disconnected.
 */
public class SBC53DeviceDisconnected {

	public SBC53DeviceDisconnected() {
	}
}
