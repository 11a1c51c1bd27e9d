package com.dalnenor.bleapi.events;

/**
 * A live weight reading from the scale, in kg; fixed once the scale has settled.
 */
public class GetLiveWeight {

	private final double weight;
	private final boolean isFixed;

	public GetLiveWeight(double weight, boolean isFixed) {
		this.weight = weight;
		this.isFixed = isFixed;
	}

	public double getWeight() {
		return weight;
	}

	public boolean isFixed() {
		return isFixed;
	}
}
