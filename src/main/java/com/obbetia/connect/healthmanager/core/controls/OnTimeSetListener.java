package com.obbetia.connect.healthmanager.core.controls;

/**
 * Receives the time chosen in a TimePickerFragment, hour of day 0-23. The minute is 0 when the
 * picker was opened with "isMinuteNeeded" false.
 */
public interface OnTimeSetListener {
	void onTimeSet(int hourOfDay, int minute);
}
