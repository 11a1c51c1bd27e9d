/*
 * Shows the platform date picker seeded from the "Year", "Month" and "Day" arguments, and allows
 * picks only between the same moment a hundred years ago and now. onCreateDialog builds the
 * dialog, may recolor platform dividers and sets the range; onDateSet and onCancel then pass the
 * result to the hosting activity's listeners. The activity must implement both OnDateSetListener
 * and OnDateCancelListener, because onCreateDialog casts it to each one.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

	private OnDateSetListener dateSetListener = null;
	private OnDateCancelListener dateCancelListener = null;
	private DatePickerDialog dialog = null;
	private int color = -1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before the dialog is created. A missing key reads as 0, and the
		// month is zero-based, as DatePickerDialog expects.
		Bundle bundle = getArguments();
		dateSetListener = (OnDateSetListener) getActivity();
		dateCancelListener = (OnDateCancelListener) getActivity();
		int year = bundle.getInt("Year");
		int month = bundle.getInt("Month");
		int day = bundle.getInt("Day");
		// Create a new instance of DatePickerDialog and return it
		dialog = new DatePickerDialog(getActivity(), this, year, month, day);

		// Recolor the platform dividers when a color is set
		if(color != -1)
		{
			// getIdentifier returns 0 when the platform has no resource of that name, so any of
			// the four lookups may find no view; the null check then skips it.
			int dividerId = dialog.getDatePicker().getResources().getIdentifier("titleDivider", "id", "android");

			View divider = dialog.getDatePicker().findViewById(dividerId);
			if(divider != null)
			    divider.setBackgroundColor(color);

			// Retrieve the ID of the divider and obtain it using the ID
			dividerId = dialog.getDatePicker().getResources().getIdentifier("divider", "id", "android");
			divider = dialog.getDatePicker().findViewById(dividerId);
			if(divider != null)
			    divider.setBackgroundColor(color);
			
			
			dividerId = dialog.getDatePicker().getResources().getIdentifier("selectionDivider", "id", "android");
			divider = dialog.getDatePicker().findViewById(dividerId);
			if(divider != null)
			    divider.setBackgroundColor(color);

			dividerId = dialog.getDatePicker().getResources().getIdentifier("mSelectionDivider", "id", "android");
			divider = dialog.getDatePicker().findViewById(dividerId);
			if(divider != null)
			    divider.setBackgroundColor(color);
			
			
		}
		
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis());														// allows dates up to today
		final Calendar c = Calendar.getInstance();
		// Taking 100 from the year keeps the month, day and time of day, so the earliest pick is
		// this exact moment a century back.
		c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 100);
		long minDate = c.getTimeInMillis();
		dialog.getDatePicker().setMinDate(minDate);	
		
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		if(dateSetListener != null)
			dateSetListener.onDateSet(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		if(dateCancelListener != null)
			dateCancelListener.onDateCancel();
		
	}

	/**
	 * Paints the view with the given id in the stored color, and only when a color is stored. It
	 * reads dialog, so it must be called after onCreateDialog.
	 */
	public void setTitleDivider(int color) {
		
			if(this.color != -1)
			{
				int dividerId = color;

				View divider = dialog.getDatePicker().findViewById(dividerId);
				if(divider != null)
				    divider.setBackgroundColor(this.color);
			}
	}
	
}
