package com.cydezo.healthcoach.overview;

import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Daily step counts of the activity sensor (table ASMeasurement) by day, week, month or year.
 * The readings come from the sensor only, so there is no add button.
 */
public class ActivityFragmentNew extends MeasurementPeriodFragment<ASMeasurement> {

	private ActivitySensorDataHelper activitySensorDataHelper;

	private ActivitySensorDataHelper getHelper() {
		if (activitySensorDataHelper == null) {
			activitySensorDataHelper = new ActivitySensorDataHelper(getActivity());
		}
		return activitySensorDataHelper;
	}

	/** The sensor's steps transfer while this view is shown. */
	@Subscribe
	public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
		if (event.isActivityDataUpdated()) {
			reloadTransferred();
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.frag_title_activity;
	}

	@Override
	protected int getInfoCheckpoint() {
		return 2;
	}

	@Override
	protected List<String> loadDates() {
		List<String> dates = new ArrayList<>();
		for (ASMeasurement measurement : getHelper().selectAllASMeasurementsByUserId(Constants.USER_ID)) {
			dates.add(measurement.getMeasurementDate());
		}
		return dates;
	}

	/** The helper returns every day newest first; the days of the period are kept. */
	@Override
	protected List<ASMeasurement> loadReadings(String startTime, String endTime) {
		String firstDay = startTime.substring(0, 10);
		String lastDay = endTime.substring(0, 10);
		List<ASMeasurement> readings = new ArrayList<>();
		for (ASMeasurement measurement : getHelper().selectAllASMeasurementsByUserId(Constants.USER_ID)) {
			String date = measurement.getMeasurementDate();
			if (date != null && date.length() >= 10 && date.substring(0, 10).compareTo(firstDay) >= 0
					&& date.substring(0, 10).compareTo(lastDay) <= 0) {
				readings.add(measurement);
			}
		}
		return readings;
	}

	@Override
	protected String getTime(ASMeasurement reading) {
		return reading.getMeasurementDate();
	}

	@Override
	protected String[] getSeriesNames() {
		return new String[]{getString(R.string.lbl_Steps)};
	}

	@Override
	protected double[] getValues(ASMeasurement reading) {
		return new double[]{reading.getTotalSteps()};
	}

	@Override
	protected String formatReading(ASMeasurement reading, String time) {
		return getString(R.string.frag_row_activity, time, reading.getTotalSteps());
	}
}
