package com.dalnenor.bleapi.events;

/**
 * A BF800 type scale connection completed; carries the number of unknown measurements it holds.
 */
public class BF800ConnectionCompleted {

	private final int unknownMeasurementCounts;

	public BF800ConnectionCompleted(int unknownMeasurementCounts) {
		this.unknownMeasurementCounts = unknownMeasurementCounts;
	}

	public int getUnknownMeasurementCounts() {
		return unknownMeasurementCounts;
	}
}
