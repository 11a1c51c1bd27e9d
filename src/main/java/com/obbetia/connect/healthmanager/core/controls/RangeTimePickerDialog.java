/*
 * Time picker dialog that keeps the selection inside an optional minimum and maximum time of day.
 * The constructor uses reflection to reach the superclass's private mTimePicker and registers this
 * dialog for its changes. onTimeChanged then accepts a change that is inside the limits, or moves
 * the picker back to the last accepted time. If the reflection fails, the exception is swallowed
 * and no limits are enforced.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.lang.reflect.Field;

public class RangeTimePickerDialog extends TimePickerDialog
{
	/**
	 * -1 and 25 lie outside hours 0-23 and minutes 0-59, so no time is rejected until setMin or
	 * setMax is called.
	 */
	private  int minHour=-1, minMinute=-1;
	private  int maxHour=25, maxMinute=25;

	/**
	 * Last accepted time, restored when a change falls outside the limits.
	 */
	private int currentHour = 0;
	private int currentMinute = 0;

	public RangeTimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24HourView)
	{
		super(context, listener, hour, minute, is24HourView);
		currentHour = hour;
		currentMinute = minute;

		try
		{
			Class<?> superclass = getClass().getSuperclass();
			Field mTimePickerField = superclass
					.getDeclaredField("mTimePicker");
			mTimePickerField.setAccessible(true);
			TimePicker mTimePicker = (TimePicker) mTimePickerField
					.get(this);
			mTimePicker.setOnTimeChangedListener(this);
		}
		catch (NoSuchFieldException e)
		{

		}
		catch (IllegalArgumentException e)
		{

		}
		catch (IllegalAccessException e)
		{

		}



	}

	public void setMin(int hour, int minute)
	{
		minHour = hour;
		minMinute = minute;
	}
	public void setMax(int hour, int minute)
	{
		maxHour = hour;
		maxMinute = minute;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)



	{
		boolean validTime = true;
		// Example with a minimum of 8:30: moving to 8:15 fails the minute test, the stored time
		// stays, and updateTime moves the picker back.
		if(hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute))
			validTime = false;
		if(hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute))
			validTime = false;


		if(validTime)
		{
			currentHour = hourOfDay;
			currentMinute = minute;
		}
		updateTime(currentHour,currentMinute);
	}

}
