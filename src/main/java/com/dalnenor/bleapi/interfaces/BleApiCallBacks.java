/*
 * Listener interface for Bluetooth LE discovery and connections across pulse oximeter, As, scale,
 * glucose, blood pressure and temperature devices. Each device group has found, connected and
 * disconnected callbacks. Found callbacks receive the device, its RSSI and the advertisement
 * records. The PO, BP and temperature disconnect callbacks also pass the device and a list of that
 * device type's measurements, while glucose readings arrive one at a time through
 * onGetGlucoseMeasurement.
 */
package com.dalnenor.bleapi.interfaces;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalnenor.bleapi.AdvertisementRecord;
import com.dalnenor.bleapi.BloodPressureMeasurement;
import com.dalnenor.bleapi.GlucoseMeasurements;
import com.dalnenor.bleapi.TemperatureMeasurement;
import com.dalnenor.bleapi.enums.POMeasurements;

import java.util.ArrayList;
import java.util.List;

public interface BleApiCallBacks {

	void onEnableBluetooth(BluetoothAdapter bluetoothAdapter);

	void onPoDeviceFound(BluetoothDevice devObj, int rssi, List<AdvertisementRecord> scanRecord);
	void onPoDeviceConnected(BluetoothDevice mBluetoothDevice);
	void onPoDeviceDisconnected(BluetoothDevice bltDevice, ArrayList<POMeasurements> pomList);

	void onAsDeviceFound(BluetoothDevice devObj, int rssi, List<AdvertisementRecord> scanRecord);
	void onAsDeviceConnected(BluetoothDevice mBluetoothDevice);
	void onASSettingsReadSuccessfully();
	void onAsDeviceDisconnected();

	void onScaleDeviceFound(BluetoothDevice devObj, int rssi, List<AdvertisementRecord> scanRecord);
	void onScaleDeviceConnected(BluetoothDevice mBluetoothDevice);
	void onScaleDeviceDisconnected();


	void onGlucoseDeviceFound(BluetoothDevice devObj, int rssi, List<AdvertisementRecord> scanRecord);
	void onGlucoseDeviceConnected(BluetoothDevice mBluetoothDevice);
	void onGlucoseDeviceDisconnected();
	void onGetGlucoseMeasurement(GlucoseMeasurements gm);

	void onBpDeviceFound(BluetoothDevice devObj, int rssi, List<AdvertisementRecord> scanRecord);
	void onBpDeviceConnected(BluetoothDevice mBluetoothDevice);
	void onBpDeviceDisconnected(BluetoothDevice bltDevice,ArrayList<BloodPressureMeasurement> bpmList);


	void onTemperatureDeviceFound(BluetoothDevice devObj,int rssi, List<AdvertisementRecord> scanRecord);
	void onTemperatureDeviceConnected(BluetoothDevice mBluetoothDevice);
	void onTemperatureDeviceDisconnected(BluetoothDevice bltDevice, ArrayList<TemperatureMeasurement> temperatureMeasurementsList);

	/**
	 * Scan start and stop notifications, shared by all device groups.
	 */
	void onScanningStarted();
	void onScanningStopped();
}
