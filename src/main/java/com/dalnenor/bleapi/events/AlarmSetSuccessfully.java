package com.dalnenor.bleapi.events;

/**
 * The alarm was written to the activity sensor.
 */
public class AlarmSetSuccessfully {

	public AlarmSetSuccessfully() {
	}
}
