package com.dalnenor.bleapi.events;

/**
 * The scale finished a measurement and it was stored.
 */
public class MeasurementCompleted {

	public MeasurementCompleted() {
	}
}
