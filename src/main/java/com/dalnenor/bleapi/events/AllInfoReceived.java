package com.dalnenor.bleapi.events;

/**
 * The scale sent all user information after connecting.
 */
public class AllInfoReceived {

	public AllInfoReceived() {
	}
}
