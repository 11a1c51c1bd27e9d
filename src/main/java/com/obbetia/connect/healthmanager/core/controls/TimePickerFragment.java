/*
 * Builds a RangeTimePickerDialog from the string "Hour" and "Minute" arguments, plus an int
 * "HourDifference" that is added to the hour in 12-hour mode. With isAS80NormalDuration it opens a
 * 12-hour picker with no limit. Otherwise Constants.TIME_FORMAT chooses 24-hour or 12-hour, and
 * isMaxTimeLimitSet pulls a later start back to now and caps the picker at the current time. Each
 * branch shows the dialog before returning it. onTimeSet passes the choice on, with minutes set to
 * zero when isMinuteNeeded is false.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.obbetia.connect.healthmanager.core.util.Constants;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private OnTimeSetListener onTimeSetListener = null;
	private boolean isMinuteNeeded = true;
	private RangeTimePickerDialog mTimePicker = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean isAS80NormalDuration = false;
		boolean isMaxTimeLimitSet = false;
		Bundle bundle = getArguments();

		// The hosting activity must implement OnTimeSetListener, or this cast throws.
		onTimeSetListener = (OnTimeSetListener) getActivity();

		// A missing or non-numeric value throws NumberFormatException.
		int hour = Integer.parseInt(bundle.getString("Hour"));
		int minute = Integer.parseInt(bundle.getString("Minute"));
		int hourDiff = bundle.getInt("HourDifference");
		isAS80NormalDuration = bundle.getBoolean("isAS80NormalDuration",false);
		isMinuteNeeded = bundle.getBoolean("isMinuteNeeded",true);
		isMaxTimeLimitSet = bundle.getBoolean("isMaxTimeLimitSet",false);
		
		if(isAS80NormalDuration)
		{
			mTimePicker = new RangeTimePickerDialog(getActivity(), this,	hour + hourDiff, minute,	false);
            mTimePicker.show();
			return mTimePicker;
		}
		else
		{
		// Create a new instance of TimePickerDialog and return it
		Calendar c = Calendar.getInstance();

		if (Constants.TIME_FORMAT.equals("24-hours")) {

			// Example at 10:20 with hour 14: 14 > 10, so the picker opens at 10:20 and its maximum
			// is also 10:20.
			if (isMaxTimeLimitSet && hour > c.get(Calendar.HOUR_OF_DAY))
			{
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}
			mTimePicker = new RangeTimePickerDialog(getActivity(), this, hour , minute, true);
			if(isMaxTimeLimitSet)
				mTimePicker.setMax(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
			mTimePicker.show();
			return mTimePicker;
		}

		else {
			// Example with hourDiff 12 and hour 2 at 13:05: 14 > 13, so hour becomes 1 and the
			// picker opens at 1 + 12 = 13, minute 05.
			if(isMaxTimeLimitSet && (hour + hourDiff) > c.get(Calendar.HOUR_OF_DAY))
			{
				// hourDiff is added again below, so it is taken off the current hour of day here.
				hour = c.get(Calendar.HOUR_OF_DAY) - hourDiff;
				minute = c.get(Calendar.MINUTE);
			}
			mTimePicker = new RangeTimePickerDialog(getActivity(), this,	hour + hourDiff, minute,	false);
			if(isMaxTimeLimitSet )
				mTimePicker.setMax(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));

			mTimePicker.show();
			return mTimePicker;
		}
		}

	}
	
	/**
	 * onCreateDialog overwrites this field with the activity, so a listener set before the dialog
	 * is created is replaced.
	 */
	public void setOnTimeSetListener(OnTimeSetListener onTimeSetListener) {
		this.onTimeSetListener = onTimeSetListener;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (onTimeSetListener != null)

			onTimeSetListener.onTimeSet(hourOfDay, isMinuteNeeded ? minute : 0);

	}
}
