package com.dalnenor.bleapi.interfaces;

/**
 * Pulse oximeter events beyond connect and disconnect.
 */
public interface BlePulseOximeterCallBacks {

	void onPulseOxiDeviceBonded();
}
