package com.dalnenor.bleapi.events;

/**
 * A BF800 type scale disconnected.
 */
public class Bf800DeviceDisconnected {

	public Bf800DeviceDisconnected() {
	}
}
