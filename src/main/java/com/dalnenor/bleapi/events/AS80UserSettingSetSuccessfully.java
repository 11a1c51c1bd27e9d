package com.dalnenor.bleapi.events;

/**
 * The user settings were written to the activity sensor.
 */
public class AS80UserSettingSetSuccessfully {

	public AS80UserSettingSetSuccessfully() {
	}
}
