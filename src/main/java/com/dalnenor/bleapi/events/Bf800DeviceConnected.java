package com.dalnenor.bleapi.events;

/**
 * A BF800 type scale is connected.
 */
public class Bf800DeviceConnected {

	public Bf800DeviceConnected() {
	}
}
