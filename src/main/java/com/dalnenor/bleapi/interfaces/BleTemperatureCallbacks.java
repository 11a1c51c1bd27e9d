package com.dalnenor.bleapi.interfaces;

/**
 * Thermometer events beyond connect and disconnect.
 */
public interface BleTemperatureCallbacks {

	void onTemperatureDeviceBonded();
}
