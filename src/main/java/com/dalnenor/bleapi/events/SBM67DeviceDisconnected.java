package com.dalnenor.bleapi.events;

/**
 * An SBM67 blood pressure monitor disconnected.
 */
public class SBM67DeviceDisconnected {

	public SBM67DeviceDisconnected() {
	}
}
