package com.dalnenor.bleapi.events;

/**
 * An SBM37 blood pressure monitor disconnected.
 */
public class SBM37DeviceDisconnected {

	public SBM37DeviceDisconnected() {
	}
}
