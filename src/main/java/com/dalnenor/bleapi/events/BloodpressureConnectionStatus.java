package com.dalnenor.bleapi.events;

/**
 * Whether the blood pressure monitor is connected.
 */
public class BloodpressureConnectionStatus {

	private final boolean connectionStatus;

	public BloodpressureConnectionStatus(boolean connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public boolean getBloodpressureConnectionStatus() {
		return connectionStatus;
	}
}
