package com.cydezo.healthcoach.overview;

import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;

import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Nights of the sleep sensor (table SleepMaster) by day, week, month or year, charted as hours
 * slept. The readings come from the sensor only, so there is no add button.
 */
public class SleepFragmentNew extends MeasurementPeriodFragment<SleepMeasurements> {

	private SleepDataHelper sleepDataHelper;

	private SleepDataHelper getHelper() {
		if (sleepDataHelper == null) {
			sleepDataHelper = new SleepDataHelper(getActivity());
		}
		return sleepDataHelper;
	}

	/** The sensor's sleep transfer while this view is shown. */
	@Subscribe
	public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
		if (event.isSleepDataUpdated()) {
			reloadTransferred();
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.frag_title_sleep;
	}

	@Override
	protected int getInfoCheckpoint() {
		return 3;
	}

	@Override
	protected List<String> loadDates() {
		return getHelper().getSleepDates(Constants.USER_ID);
	}

	@Override
	protected List<SleepMeasurements> loadReadings(String startTime, String endTime) {
		return getHelper().getSleepMeasurmentListFromStartDateToEndDate(startTime, endTime, 0);
	}

	@Override
	protected String getTime(SleepMeasurements reading) {
		return reading.getDate();
	}

	@Override
	protected String[] getSeriesNames() {
		return new String[]{getString(R.string.frag_series_sleep_hours)};
	}

	/** TotalSleep is stored in minutes. */
	@Override
	protected double[] getValues(SleepMeasurements reading) {
		return new double[]{reading.getTotalSleep() / 60.0};
	}

	@Override
	protected String formatReading(SleepMeasurements reading, String time) {
		return getString(R.string.frag_row_sleep, time, reading.getTotalSleep() / 60, reading.getTotalSleep() % 60);
	}
}
