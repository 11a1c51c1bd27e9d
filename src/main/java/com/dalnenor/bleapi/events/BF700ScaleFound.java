package com.dalnenor.bleapi.events;

/**
 * A BF70 or SBF70 scale was found in the scan.
 */
public class BF700ScaleFound {

	public BF700ScaleFound() {
	}
}
