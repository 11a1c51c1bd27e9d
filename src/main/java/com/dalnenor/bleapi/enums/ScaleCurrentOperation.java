package com.dalnenor.bleapi.enums;

/**
 * Where the current scale operation was started from. The values differ from
 * BleConstants.STATE_DISCONNECTED (0), the idle value of BleConstants.currentScaleOperation.
 */
public enum ScaleCurrentOperation {
	OperationFromDashboard(1),
	OperationFromSettings(2);

	private final int scaleCurrentOperation;

	ScaleCurrentOperation(int scaleCurrentOperation) {
		this.scaleCurrentOperation = scaleCurrentOperation;
	}

	public int getScaleCurrentOperation() {
		return scaleCurrentOperation;
	}
}
