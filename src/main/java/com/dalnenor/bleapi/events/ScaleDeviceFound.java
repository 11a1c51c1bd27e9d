/*
 * Immutable event carrying one scan hit: the BluetoothDevice, signal strength, advertisement
 * records and trust flag, all fixed by the constructor.
 */
package com.dalnenor.bleapi.events;

import android.bluetooth.BluetoothDevice;
import com.dalnenor.bleapi.AdvertisementRecord;
import java.util.List;

/**
 * A supported scale was found in the scan.
 */
public class ScaleDeviceFound {

	private final BluetoothDevice device;
	private final int rssi;
	/**
	 * Stored as the reference passed in, so later changes to that list show through
	 * getAdvertisementRecords.
	 */
	private final List<AdvertisementRecord> advertisementRecords;
	private final boolean isTrusted;

	public ScaleDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> advertisementRecords, boolean isTrusted) {
		this.device = device;
		this.rssi = rssi;
		this.advertisementRecords = advertisementRecords;
		this.isTrusted = isTrusted;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public int getRssi() {
		return rssi;
	}

	public List<AdvertisementRecord> getAdvertisementRecords() {
		return advertisementRecords;
	}

	public boolean isTrusted() {
		return isTrusted;
	}
}
