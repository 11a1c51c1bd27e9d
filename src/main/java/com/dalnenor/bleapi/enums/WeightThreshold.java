package com.dalnenor.bleapi.enums;

/**
 * User detection limits of a scale, in kg: the weight range within which a measurement is
 * assigned to a known user. The values are the weight thresholds the scale reports and is set to.
 */
public enum WeightThreshold {
	UD_Sensitive(1),
	UD_Normal(2),
	UD_Generous(4);

	private final int value;

	WeightThreshold(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
