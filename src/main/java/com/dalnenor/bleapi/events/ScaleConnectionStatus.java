/*
 * Immutable event: one boolean fixed at construction and read back through
 * getScaleConnectionStatus.
 */
package com.dalnenor.bleapi.events;

/**
 * Whether the scale is connected.
 */
public class ScaleConnectionStatus {

	private final boolean connectionStatus;

	public ScaleConnectionStatus(boolean connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public boolean getScaleConnectionStatus() {
		return connectionStatus;
	}
}
