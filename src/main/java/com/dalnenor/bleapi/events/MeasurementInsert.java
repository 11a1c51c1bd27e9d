package com.dalnenor.bleapi.events;

/**
 * Scale measurements were stored; carries their row ids.
 */
public class MeasurementInsert {

	private final java.util.ArrayList<Integer> measurementId;

	public MeasurementInsert(java.util.ArrayList<Integer> measurementId) {
		this.measurementId = measurementId;
	}

	public java.util.ArrayList<Integer> getMeasurementId() {
		return measurementId;
	}
}
