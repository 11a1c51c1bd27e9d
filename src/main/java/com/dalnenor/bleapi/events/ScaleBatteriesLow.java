package com.dalnenor.bleapi.events;

/**
 * The scale reports low batteries.
 */
public class ScaleBatteriesLow {

	public ScaleBatteriesLow() {
	}
}
