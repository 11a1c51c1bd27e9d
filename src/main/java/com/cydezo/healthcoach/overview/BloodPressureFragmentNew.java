/*
 * Fills in MeasurementPeriodFragment for blood pressure. Dates and period readings come from
 * BlutDruckDataHelper, and each reading gives systolic, diastolic and pulse values for three chart
 * series and one list row. getEntryIntent opens BloodPressureUpdateData to add or edit a reading,
 * and because it is never null the base view shows the add button. An Otto event that flags blood
 * pressure data reloads the periods and readings.
 */
package com.cydezo.healthcoach.overview;

import android.content.Intent;

import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;

import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Blood pressure readings (table Measurements) by day, week, month or year; add and edit go
 * through BloodPressureUpdateData.
 */
public class BloodPressureFragmentNew extends MeasurementPeriodFragment<BPMeasurements> {

	private BlutDruckDataHelper blutDruckDataHelper;

	/**
	 * The first call comes from the base's loading task on a worker thread, so the fragment must
	 * be attached then, because getActivity supplies the helper's context.
	 */
	private BlutDruckDataHelper getHelper() {
		if (blutDruckDataHelper == null) {
			blutDruckDataHelper = new BlutDruckDataHelper(getActivity());
		}
		return blutDruckDataHelper;
	}

	/** A monitor's transfer while this view is shown. */
	@Subscribe
	public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
		if (event.isBloodPressureDataUpdated()) {
			reloadTransferred();
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.frag_title_blood_pressure;
	}

	@Override
	protected int getInfoCheckpoint() {
		return 1;
	}

	@Override
	protected List<String> loadDates() {
		return getHelper().getBloodPressureDates(Constants.USER_ID);
	}

	@Override
	protected List<BPMeasurements> loadReadings(String startTime, String endTime) {
		return getHelper().getBloodPressureMeasurmentListFromStartDateToEndDate(startTime, endTime, 0);
	}

	@Override
	protected String getTime(BPMeasurements reading) {
		return reading.getMeasurementTime();
	}

	@Override
	protected String[] getSeriesNames() {
		return new String[]{getString(R.string.frag_series_systolic), getString(R.string.frag_series_diastolic),
				getString(R.string.frag_series_pulse)};
	}

	@Override
	protected double[] getValues(BPMeasurements reading) {
		// The order must match getSeriesNames, since the base adds values[i] to series i. For a
		// period holding only 120/80/70, the margin is max(1, (120-70)/10) = 5, so the Y axis
		// spans 65 to 125.
		return new double[]{reading.getSystolic(), reading.getDiastolic(), reading.getPulse()};
	}

	@Override
	protected String formatReading(BPMeasurements reading, String time) {
		return getString(R.string.frag_row_blood_pressure, time, reading.getSystolic(), reading.getDiastolic(),
				reading.getPulse());
	}

	@Override
	protected Intent getEntryIntent(BPMeasurements reading) {
		Intent intent = new Intent(getActivity(), BloodPressureUpdateData.class);
		// The base calls this with null while it builds its view to decide on the add button, so a
		// null reading must still give an intent. The id is sent only for an edit.
		intent.putExtra("isUpdatedRecord", reading != null);
		if (reading != null) {
			intent.putExtra("id", reading.getMeasurementID());
		}
		intent.putExtra("orientation", 0);
		return intent;
	}
}
