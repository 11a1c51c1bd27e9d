package com.dalnenor.bleapi.events.NewScalePostEvent;

/**
 * Measurements were received from the scale.
 */
public class ReceivedMeasurement {

	public ReceivedMeasurement() {
	}
}
