package com.dalnenor.bleapi.events;

/**
 * The scale reports empty batteries.
 */
public class ScaleBatteriesEmpty {

	public ScaleBatteriesEmpty() {
	}
}
