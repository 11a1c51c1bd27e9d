package com.dalnenor.bleapi.events;

/**
 * The PO60 pulse oximeter disconnected; its readings have been stored.
 */
public class Po60DeviceDisconnected {

	public Po60DeviceDisconnected() {
	}
}
