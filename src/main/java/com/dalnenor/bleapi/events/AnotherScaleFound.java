package com.dalnenor.bleapi.events;

import android.bluetooth.BluetoothDevice;

/**
 * A scale other than the configured one was found.
 */
public class AnotherScaleFound {

	private final BluetoothDevice device;

	public AnotherScaleFound(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
}
