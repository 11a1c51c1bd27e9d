package com.dalnenor.bleapi.events;

/**
 * The thermometer was bonded.
 */
public class TemperatureDeviceBonded {

	public TemperatureDeviceBonded() {
	}
}
