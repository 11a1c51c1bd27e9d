package com.dalnenor.bleapi.events;

/**
 * An SBF70 scale was found in the scan.
 */
public class SBF70ScaleFound {

	public SBF70ScaleFound() {
	}
}
