package com.dalnenor.bleapi.events;

/**
 * Bluetooth LE scanning started.
 */
public class ScanningStarted {

	public ScanningStarted() {
	}
}
