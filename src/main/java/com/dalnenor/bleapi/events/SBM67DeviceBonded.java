package com.dalnenor.bleapi.events;

/**
 * An SBM67 blood pressure monitor was bonded.
 */
public class SBM67DeviceBonded {

	public SBM67DeviceBonded() {
	}
}
