package com.obbetia.connect.healthmanager.core.controls;

/**
 * Receives the date chosen in a DatePickerFragment. The hosting activity implements it; month is
 * 0-based, as DatePickerDialog gives it.
 */
public interface OnDateSetListener {
	void onDateSet(int year, int month, int day);
}
