package com.dalnenor.bleapi.events;

/**
 * The scale's slow advertisement interval was read.
 */
public class PowerSavingMode {

	private final int interval;

	public PowerSavingMode(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}
}
