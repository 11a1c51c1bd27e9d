package com.dalnenor.bleapi.events;

/**
 * Bluetooth LE scanning stopped.
 */
public class ScanningStopped {

	public ScanningStopped() {
	}
}
