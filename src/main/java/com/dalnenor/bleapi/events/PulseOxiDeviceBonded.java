package com.dalnenor.bleapi.events;

/**
 * The pulse oximeter was bonded.
 */
public class PulseOxiDeviceBonded {

	public PulseOxiDeviceBonded() {
	}
}
