/*
 * A plain holder with no logic. Both lists start empty rather than null. The setters replace a
 * list as a whole, so a list taken earlier from a getter is no longer the one held after a set.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The supported GATT services and characteristics found on a connected device, as name/uuid maps
 * (one characteristic list per service, in service order).
 */
public class BleDeviceInfo {

	/**
	 * Kept apart from the BluetoothDevice and set on its own; it is not read from device.
	 */
	private String deviceName;
	private BluetoothDevice device;
	private ArrayList<HashMap<String, String>> services = new ArrayList<HashMap<String, String>>();
	/**
	 * List i holds the characteristics of the service at index i in services.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> characteristics = new ArrayList<ArrayList<HashMap<String, String>>>();

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public ArrayList<HashMap<String, String>> getServices() {
		return services;
	}

	public void setServices(ArrayList<HashMap<String, String>> services) {
		this.services = services;
	}

	public ArrayList<ArrayList<HashMap<String, String>>> getCharacteristics() {
		return characteristics;
	}

	public void setCharacteristics(ArrayList<ArrayList<HashMap<String, String>>> characteristics) {
		this.characteristics = characteristics;
	}
}
