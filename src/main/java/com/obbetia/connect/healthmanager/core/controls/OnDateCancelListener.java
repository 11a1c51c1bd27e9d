package com.obbetia.connect.healthmanager.core.controls;

/**
 * Told when a DatePickerFragment is cancelled without a date. The hosting activity implements it.
 */
public interface OnDateCancelListener {
	void onDateCancel();
}
