package com.dalnenor.bleapi.exceptions;

/**
 * Thrown by the BluetoothLeApi constructor when Bluetooth LE cannot be used; the message says why.
 */
public class BleNotSupportedException extends Exception {

	public BleNotSupportedException(String message) {
		super(message);
	}
}
