/*
 * Immutable event carrying a single connected flag fixed at construction; receivers read it
 * through getActivitySensorConnectionStatus.
 */
package com.dalnenor.bleapi.events;

/**
 * Whether the activity sensor is connected.
 */
public class ActivitySensorConnectionStatus {

	private final boolean connectionStatus;

	public ActivitySensorConnectionStatus(boolean connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public boolean getActivitySensorConnectionStatus() {
		return connectionStatus;
	}
}
