package com.dalnenor.bleapi.exceptions;

/**
 * Thrown by the BluetoothLeApi constructor when Bluetooth LE cannot be used; the message says why.
 */
public class BleNotEnableException extends Exception {

	public BleNotEnableException(String message) {
		super(message);
	}
}
