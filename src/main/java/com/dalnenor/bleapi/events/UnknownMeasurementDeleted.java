package com.dalnenor.bleapi.events;

/**
 * The scale acknowledged deleting an unknown measurement; carries the scale status code.
 */
public class UnknownMeasurementDeleted {

	private final int measurementId;

	public UnknownMeasurementDeleted(int measurementId) {
		this.measurementId = measurementId;
	}

	public int getMeasurementId() {
		return measurementId;
	}
}
