package com.dalnenor.bleapi.events;

/**
 * Pairing with a scale completed; carries its MAC address.
 */
public class PairingCompleted {

	private final String macAddress;

	public PairingCompleted(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
