/*
 * Shows pulse-oximeter data in a fragment: a status strip for the last connected oximeter, a list
 * of measurement items, and a chart whose X-axis text labels are rebuilt for the selected range.
 * Otto @Subscribe handlers wrap their view work in runOnUiThread, then read SharedPreferences to
 * decide whether the strip is visible and what it says. Status text changes are posted 50 ms later
 * through mHandler, and each ends by resizing the device-name text view. Label building reads the
 * shared fields currentGraph, currentGraphMode and currentTab together with the week, month and
 * year range lists, so those must be set before labels are rebuilt.
 */
package com.cydezo.healthcoach.overview;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.events.PoDeviceConnected;
import com.dalnenor.bleapi.events.PulseOxiConnectionStatus;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseFragmentNew extends Fragment implements View.OnClickListener
{
	/**
	 * TAG goes to android.util.Log and log to SLF4J; label-building failures are written to both.
	 */
	private static final String TAG = PulseFragmentNew.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(PulseFragmentNew.class);

	/**
	 * The first DEFAULT_SIZE (3) entries are fixed items kept by clearBloodPressureItems;
	 * measurement rows of type LIST are appended after them.
	 */
	private List<PulseOxiItem> mPulseOxiItems;
	private LinearLayout mOverviewLayout;
// Graph variables
	private int currentTab; // currentTab
	/**
	 * Values the code checks: 1 gives a week offset, 2 month-year parsing and a month offset, 3
	 * year start dates and a year offset, 4 per-date parsing; -1 is treated like 2, but only when
	 * the title is "Year".
	 */
	private int currentGraphMode; // last graph Mode selected
	/**
	 * Compared with exact strings "Day", "Week", "MONTH" and "Year", so the case of "MONTH"
	 * matters.
	 */
	private String currentGraph; // last graph selected
	/**
	 * Indexed by currentTab; each entry gives start and end date strings parsed as yyyy-MM-dd.
	 * They must be filled before Week, MONTH or Year labels are built.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;

	/**
	 * Both must be set before setXLabelsAfterChange, which clears and re-adds X text labels on
	 * mRenderer and then repaints mChart.
	 */
	private  XYMultipleSeriesRenderer mRenderer = null;
	private  GraphicalView mChart = null;
	private PulseDataHelper mPulsedataHelper;
	/**
	 * Carries the 50 ms delayed status updates, so it must exist before any bus event arrives.
	 */
	private Handler mHandler;
	private int noOfMeasurements = 0;
	private TextView tvLastConnectedDeviceText;
	private TextView tvLastConnectedDeviceTimestamp;
	/**
	 * A null or empty value means there are no measurements, and the overview hides its data views
	 * instead of fetching.
	 */
	private String strLastTimestamp;
	private ImageView imgLastConnectedDeviceIndicator;
	/**
	 * Every use is null-checked; it is shown only when both a device name and a MAC are stored.
	 */
	private RelativeLayout connectionStatusLayoutPulseOxi;
    /**
     * The disconnected branch of the event handler and setConnectionStatus read it without a null
     * check, so it must be set before those run.
     */
    private SharedPreferences sharedPreferences;


	/**
	 * Returns true only when both the name key and the MAC key hold a value; a null preferences
	 * object, a missing key, or a getString that throws (SharedPreferences throws
	 * ClassCastException when a key holds another type) all give false.
	 */
	private boolean showSelectedPulseOxiDevices() {
		boolean flagShowSelDevice = false;
		try {
			if (sharedPreferences != null) {
				String strPref_last_connected_device_name = sharedPreferences.getString("pref_last_connected_device_name_pulse_oxi", null);
				String strPref_last_connected_device_mac = sharedPreferences.getString("pref_last_connected_device_mac_pulse_oxi", null);

				if (null!=strPref_last_connected_device_name && null!= strPref_last_connected_device_mac){
					flagShowSelDevice= true;
				}else{
					flagShowSelDevice= false;
				}
			}
		}catch(Exception e){
			Log.e(TAG, "showSelectedBloodpressureDevices : " + e);
		}
		return flagShowSelDevice;
	}

	/**
	 * Event content decides connected (true) or disconnected (false); the strip's visibility is
	 * decided from stored device keys in both cases.
	 */
	@Subscribe
	public void onPulseOxiConnectionStatus(PulseOxiConnectionStatus paPulseOxiConnectionStatus) {
		if (paPulseOxiConnectionStatus.getPulseOxiConnectionStatus()) {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (connectionStatusLayoutPulseOxi != null && showSelectedPulseOxiDevices()) {
						connectionStatusLayoutPulseOxi.setVisibility(View.VISIBLE);
					} else if (connectionStatusLayoutPulseOxi != null) {
						connectionStatusLayoutPulseOxi.setVisibility(View.GONE);
					}

					// The text change waits 50 ms on mHandler after the visibility change.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {

							tvLastConnectedDeviceText.setText(getResources().getString(R.string.pulse_bottom_status));
							tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
							imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
							setLastConnectedDeviceTextViewWidth();
						}
					}, 50);
				}
			});
		} else {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (connectionStatusLayoutPulseOxi != null && showSelectedPulseOxiDevices()) {
						connectionStatusLayoutPulseOxi.setVisibility(View.VISIBLE);
					} else if (connectionStatusLayoutPulseOxi != null) {
						connectionStatusLayoutPulseOxi.setVisibility(View.GONE);
					}

					// With no stored timestamp the default 0 is formatted, i.e. the epoch instant.
					long mLong = sharedPreferences.getLong("pref_last_connection_timestamp_pulse_oxi", 0);
					String strLastConnTime = Utilities.getFormattedConnectionStatusTime(new Date(mLong));
					tvLastConnectedDeviceText.setText(getResources().getString(R.string.pulse_bottom_status));
					// The leading space separates the time from the label text.
					tvLastConnectedDeviceTimestamp.setText(" " + strLastConnTime);
					imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					setLastConnectedDeviceTextViewWidth();

				}
			});
		}
	}

	/**
	 * The event's content is not read: after 50 ms the label and a normal dot are set, then
	 * setConnectionStatus rewrites text and dot from the stored "pref_connection_status_pulse_oxi"
	 * flag.
	 */
	@Subscribe
	public void onPO60DeviceConnected(PoDeviceConnected aPoDeviceConnected) {
		Log.d(TAG, "PoDeviceConnected Connect");
		getActivity().runOnUiThread(new Runnable() {

		@Override
		public void run() {
			if (connectionStatusLayoutPulseOxi != null && showSelectedPulseOxiDevices()) {
				connectionStatusLayoutPulseOxi.setVisibility(View.VISIBLE);
			} else if (connectionStatusLayoutPulseOxi != null) {
				connectionStatusLayoutPulseOxi.setVisibility(View.GONE);
			}
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					tvLastConnectedDeviceText.setText(getResources().getString(R.string.pulse_bottom_status));
					imgLastConnectedDeviceIndicator.setImageDrawable(getResources().getDrawable(R.drawable.normal_value_indicator_dot));
					setConnectionStatus();
					setLastConnectedDeviceTextViewWidth();

					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
						}
					}, 300);
				}
			}, 50);
		}});

	}

	/**
	 * The view-type constants 0–3 number the NUMBER_OF_VIEWS (4) kinds of rows; DEFAULT_SIZE is
	 * the count of fixed leading items.
	 */
	private class PulseOxiItem implements Comparable<PulseOxiItem> {
		public static final int OVERVIEW 		= 0;
        public static final int GRAPH 		= 1;
        public static final int LIST_HEADER 	= 2;
		public static final int LIST 			= 3;

		public static final int NUMBER_OF_VIEWS = 4;
        public static final int DEFAULT_SIZE = 3;

		public int viewType;
		public POMeasurements measurement;

		public PulseOxiItem(POMeasurements paOxiMeasurement, int viewType) {
			measurement = paOxiMeasurement;
			this.viewType = viewType;
		}

		/**
		 * Only when the other item is a LIST row does it compare by getDiffFromStartDate in whole
		 * seconds, other minus this, so larger values sort first. E.g. this 5000 ms and another
		 * 2999 ms give 2 − 5 = −3, placing this first. Against any other view type it returns 1.
		 */
		@Override
		public int compareTo(PulseOxiItem another) {
			int compareValue = 1;
			if (another.viewType == PulseOxiItem.LIST) {
				compareValue = (int) ((long) (another.measurement.getDiffFromStartDate() / 1000) - measurement.getDiffFromStartDate() / 1000);

			}
			return compareValue;
		}

	}

// Inner Class for Passing Parameters into Async Task
	private class MeasurementParam {
		private int id;
		private String measurementTime;
		private int limit;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getMeasurementTime() {
			return measurementTime;
		}

		public void setMeasurementTime(String measurementTime) {
			this.measurementTime = measurementTime;
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

	}

	/**
	 * Walks graphDataClass from the last element to the first. The first element visited sets
	 * mStartDate and each later one overwrites mEndDate, so the end date comes from element 0. How
	 * each date is parsed depends on paTitle and currentGraphMode. The Day range uses these two
	 * dates; Week, MONTH and Year use the range lists at currentTab.
	 */
	private void setXLabelsAfterChange(ArrayList<GraphData> graphDataClass, String paTitle) {


		mRenderer.clearXTextLabels();
		int i = graphDataClass.size() - 1;

		// Set Graph First Date Month
		Date mStartDate = null;
		Date mEndDate = null;
		int mCnt = 1;
		while (i >= 0) {
			GraphData mGraphData = graphDataClass.get(i);
			try {
				Date mDate1;
				if (paTitle.equals("Day") || paTitle.equals("Week") || paTitle.equals("MONTH")) {

					if (currentGraphMode == 2) {
						// Month and year joined with a hyphen parse as midnight on the first day
						// of that month.
						mDate1 = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(mGraphData.getMonth() + "-" + mGraphData.getYear());
					} else if (currentGraphMode == 3) {
						// Mode 3 takes the first element of the year's start/end pair.
						mDate1 = (Date) (GraphUtilities.getYearsStartEndDate(mGraphData.getYear()).get(0));
					} else if (currentGraphMode == 4) {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					} else {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					}

				} else if (paTitle.equals("Year"))

				{
					// Unlike the branch above, mode -1 is accepted here.
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						mDate1 = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(mGraphData.getMonth() + "-" + mGraphData.getYear());
					} else if (currentGraphMode == 3) {
						mDate1 = (Date) GraphUtilities.getYearsStartEndDate(mGraphData.getYear()).get(0);
					} else if (currentGraphMode == 4) {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					} else {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					}
				} else {
					// Any other title yields a null date for this entry.
					mDate1 = null;
				}

				// The first (last listed) item gives the start date, the others the end date
				if (mCnt == 1) {
					mStartDate = mDate1;
				} else {
					mEndDate = mDate1;
				}
			} catch (Exception e) {
				Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
			}
			i--;
			mCnt++;
		}

		// With one element only the start was assigned, so the end is copied from it.
		if (graphDataClass.size() == 1) {
			mEndDate = mStartDate;
		}

		// The l suffixes keep the arithmetic in long: month 2,678,400,000 ms and year (372 days)
		// 32,140,800,000 ms exceed the int maximum of about 2,147,483,647. Week is 604,800,000 ms
		// and day 86,400,000 ms.
		long mMonthVal = 1000l * 60l * 60l * 24l * 31l;
		long mWeekVal = 1000l * 60l * 60l * 24l * 7l;
		long mYearVal = 1000l * 60l * 60l * 24l * 372l;
		long mDayVal = 1000l * 60l * 60l * 24l;
		// Modes 4, 0 and -1 keep the one-day offset.
		long mOffset = mDayVal;
		if (currentGraphMode == 2) {
			mOffset = mMonthVal;
		} else if (currentGraphMode == 1) {
			mOffset = mWeekVal;
		} else if (currentGraphMode == 3) {
			mOffset = mYearVal;
		}
		if (currentGraph.equals("Day")) {

			// Set Labels
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			try {
				// Formatting and reparsing as yyyy-MM-dd drops the time of day; a parse failure
				// sets null, which yields no labels.
				mEndDate = mEndDate == null ? null : form.parse(form.format(mEndDate));
			} catch (ParseException e) {
                Log.e(TAG,"setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
				mEndDate = null;
			}

			List<Long> mDateLabels = mEndDate == null ? new ArrayList<Long>() : GraphUtilities.generateDateLables(mStartDate, mEndDate, mDayVal, mOffset);

			String strDateFormat = Constants.DATE_FORMAT;

			// Drops the year: "yyyy-MM-dd" becomes "MM-dd"; any other format keeps its first five
			// characters, e.g. "dd-MM-yyyy" gives "dd-MM", while "yyyy/MM/dd" gives "yyyy/", which
			// the replace then turns into "yy/".
			if (strDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
				strDateFormat = strDateFormat.substring(5, strDateFormat.length());
			}
			else {
				strDateFormat = strDateFormat.substring(0, 5);
			}
			form = new SimpleDateFormat(strDateFormat.replace("yyyy", "yy"), Locale.getDefault());
			for (long mDate : mDateLabels) {
				mRenderer.addXTextLabel(mDate, form.format(new Date(mDate)));
			}

		} else if (currentGraph.equals("Week")) {
			// Set Labels
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			List<Long> mDateLabels = new ArrayList<Long>();
			try {
				// A parse failure leaves the label list empty, so the chart ends up with the old
				// labels cleared and none added.
				Date startDate = form.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
				Date endDate = form.parse(graphDateClassesForWeek.get(currentTab).getEndDate());

				mDateLabels.addAll(GraphUtilities.generateDateLables(startDate, endDate, mWeekVal, mOffset));
			} catch (ParseException e) {
				Log.e(TAG,"setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
			String strDateFormat = Constants.DATE_FORMAT;

			if (strDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
				strDateFormat = strDateFormat.substring(5, strDateFormat.length());
			}
			else {
				strDateFormat = strDateFormat.substring(0, 5);
			}
			form = new SimpleDateFormat(strDateFormat.replace("yyyy","yy"), Locale.getDefault());
			for (long mDate : mDateLabels) {
				Log.d("Week Labels", mDate + " " + form.format(new Date(mDate)));
				mRenderer.addXTextLabel(mDate, form.format(new Date(mDate)));
			}
		} else if (currentGraph.equals("MONTH")) {

			// Set Labels
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Calendar cal = Calendar.getInstance();
			List<Long> mDateLabels = new ArrayList<Long>();
			try {
				Date startDate = form.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
				Date endDate = form.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
				cal.setTime(startDate);
				// Sets the start back from endDate: e.g. a 30-day start month and an end on the
				// 15th give 15 − 30 = −15, so day −14 is set. The lenient default Calendar rolls
				// that back to the 16th of the month before endDate's, giving a 30-day window.
				int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				cal.setTime(endDate);
				int diffDays = cal.get(Calendar.DAY_OF_MONTH) - days;
				cal.set(Calendar.DAY_OF_MONTH, diffDays + 1);
				startDate = cal.getTime();
				mDateLabels.addAll(GraphUtilities.generateDateLables(startDate, endDate, mMonthVal, mOffset));
			} catch (ParseException e) {
				Log.e(TAG,"setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
			String strDateFormat = Constants.DATE_FORMAT;

			if (strDateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
				strDateFormat = strDateFormat.substring(5, strDateFormat.length());
			}
			else {
				strDateFormat = strDateFormat.substring(0, 5);
			}
			form = new SimpleDateFormat(strDateFormat.replace("yyyy", "yy"), Locale.getDefault());
			for (int i1 = 0; i1 < mDateLabels.size(); i1++) {
				// Only indices 0, 6, 12, … get text; the others get empty labels so their ticks
				// stay without crowding the axis.
				if (i1 % 6 == 0) {
					mRenderer.addXTextLabel(mDateLabels.get(i1), form.format(new Date(mDateLabels.get(i1))));
				} else {
					mRenderer.addXTextLabel(mDateLabels.get(i1), "");
				}
			}
		} else if (currentGraph.equals("Year")) {

			// Set Labels
			SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			List<Long> mDateLabels = new ArrayList<Long>();
			Calendar cal = Calendar.getInstance();
			try {
				Date startDate = form.parse(graphDateClassesForYear.get(currentTab).getStartDate());
				Date endDate = form.parse(graphDateClassesForYear.get(currentTab).getEndDate());

				cal.setTime(endDate);
				// Moves the end to the first day of its month so the monthly steps end on a month
				// start.
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
				endDate = cal.getTime();
				mDateLabels.addAll(GraphUtilities.generateDateLables(startDate, endDate, mMonthVal, mOffset));
			} catch (ParseException e) {
				Log.e(TAG,"setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
			}
			String strDateFormat = GraphDatalistHelper.getYearFormat(2, 2, 0);

			form = new SimpleDateFormat(strDateFormat, Locale.getDefault());
			for (int i1 = 0; i1 < mDateLabels.size(); i1++) {
				// Every other month (even indices) is labelled; the rest get empty strings.
				if (i1 % 2 == 0) {
					mRenderer.addXTextLabel(mDateLabels.get(i1), form.format(new Date(mDateLabels.get(i1))));
				} else {
					mRenderer.addXTextLabel(mDateLabels.get(i1), "");
				}
			}
		}

		// Zero turns off the chart's automatic numeric X labels so only the text labels added
		// above appear.
		mRenderer.setXLabels(0);
		mChart.repaint();
	}

	/**
	 * Does nothing unless the overview layout exists. It records the measurement count, and if a
	 * last timestamp exists it fetches up to 10 measurements in the background; otherwise it hides
	 * the data views.
	 */
	private void initOverviewLayout() {

		if (mOverviewLayout != null) {
			initializeOverviewVariables();
			updateViewForOverview();

			noOfMeasurements = mPulsedataHelper.getMeasurementsCount();
			strLastTimestamp = getLastPOMeasurementTimestamp();
			if (strLastTimestamp != null && !strLastTimestamp.isEmpty()) {
				MeasurementParam param = new MeasurementParam();
				param.setId(-1);
				param.setMeasurementTime(strLastTimestamp);
				param.setLimit(10);
				// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
				// waiting in the default serial queue.
				new FetchPOMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				hideTextViewForNoData();
			}
		}
	}

	private void initFilterGraphDataListLayout() {
		initializeGraphVariables();
		updateViewForGraph();

	}



	/**
	 * Removes the element at index DEFAULT_SIZE repeatedly until only the fixed items remain; e.g.
	 * size 7 runs i = 7, 6, 5, 4, which is four removals.
	 */
	private void clearBloodPressureItems() {
		if (mPulseOxiItems != null && mPulseOxiItems.size() > PulseOxiItem.DEFAULT_SIZE) {
			for (int i = mPulseOxiItems.size(); i > PulseOxiItem.DEFAULT_SIZE; i--) {
				mPulseOxiItems.remove(PulseOxiItem.DEFAULT_SIZE);
			}
		}

	}

	/**
	 * Appends in the given order without sorting; each becomes a LIST row after the fixed items.
	 */
	private void addBloodPressureItems(List<POMeasurements> paBloodPressureMeasurements) {
		for (POMeasurements bloodPressureMeasurement : paBloodPressureMeasurements) {
			mPulseOxiItems.add(new PulseOxiItem(bloodPressureMeasurement, PulseOxiItem.LIST));
		}
	}

	/**
	 * Caps the label width at a minimum-width constant (190 when the factor is 1, otherwise 225),
	 * with both sides scaled by the factor. E.g. factor 2 and text 200 px give 400 against 450, so
	 * the width is 400; text 250 px gives 500, so the width is capped at 450.
	 */
	private void setLastConnectedDeviceTextViewWidth() {


		int lastConnectedDeviceTextViewMinWidth = 0;
		if (Constants.multiplicationFactor == 1)
			lastConnectedDeviceTextViewMinWidth = 190;
		else
			lastConnectedDeviceTextViewMinWidth = 225;

		double lastConnectedDeviceTextPixel = Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString());
		if ((lastConnectedDeviceTextPixel * Constants.multiplicationFactor) > (lastConnectedDeviceTextViewMinWidth * Constants.multiplicationFactor)) {
			tvLastConnectedDeviceText.setWidth((int) (lastConnectedDeviceTextViewMinWidth * Constants.multiplicationFactor));
		} else {
			tvLastConnectedDeviceText.setWidth((int) (lastConnectedDeviceTextPixel * Constants.multiplicationFactor));
		}

	}

	/**
	 * Unlike the event handlers, it takes connected or disconnected from the stored
	 * "pref_connection_status_pulse_oxi" flag, and it hides the strip with INVISIBLE, which keeps
	 * its layout space, rather than GONE.
	 */
	private void setConnectionStatus() {


		// set last connected device status
		if (connectionStatusLayoutPulseOxi != null && showSelectedPulseOxiDevices()) {
			connectionStatusLayoutPulseOxi.setVisibility(View.VISIBLE);

			if (sharedPreferences.getBoolean("pref_connection_status_pulse_oxi", false)) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tvLastConnectedDeviceText.setText(getResources().getString(R.string.pulse_bottom_status));
						tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
						imgLastConnectedDeviceIndicator.setImageResource(R.drawable.normal_value_indicator_dot);
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tvLastConnectedDeviceText.setText(getResources().getString(R.string.pulse_bottom_status));
						long mLong = sharedPreferences.getLong("pref_last_connection_timestamp_pulse_oxi", 0);
						String strLastConnTime = Utilities.getFormattedConnectionStatusTime(new java.util.Date(mLong));
						tvLastConnectedDeviceTimestamp.setText(" " + strLastConnTime);
						imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					}
				});
			}

		} else if (connectionStatusLayoutPulseOxi != null) {
			// Hide the status view when no pulse oximeter is selected
			connectionStatusLayoutPulseOxi.setVisibility(View.INVISIBLE);
		}
	}

}
