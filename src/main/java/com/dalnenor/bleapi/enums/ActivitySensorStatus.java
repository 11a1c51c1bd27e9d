package com.dalnenor.bleapi.enums;

import com.dalnenor.bleapi.BleConstants;

/**
 * Result codes of the activity sensor commands; each carries the matching BleConstants status.
 */
public enum ActivitySensorStatus {

	STATUS_SUCCESS(BleConstants.STATUS_SUCCESS),
	STATUS_NO_CONNECTION_EXISTS(BleConstants.STATUS_NO_CONNECTION_EXISTS);

	private final int status;

	ActivitySensorStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
