package com.dalnenor.bleapi.events;

/**
 * An unknown measurement was assigned to a user; carries the user id.
 */
public class UnknownMeasurementsReceived {

	private final int uuid;

	public UnknownMeasurementsReceived(int uuid) {
		this.uuid = uuid;
	}

	public int getUuid() {
		return uuid;
	}
}
