package com.dalnenor.bleapi.events;

/**
 * Unknown measurements were read from the scale; carries how many.
 */
public class UnknownMeasurementReceived {

	private final int count;

	public UnknownMeasurementReceived(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
