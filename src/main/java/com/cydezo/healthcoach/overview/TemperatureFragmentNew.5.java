/*
 * Drives a temperature overview screen: it scales the chart's Y axis to the loaded readings, picks
 * date ranges for the selected graph mode and tab, and shows the last connected temperature
 * device's status from shared preferences. Results from the add and edit screens are merged into a
 * locally cached measurement list, which shares state with noOfMeasurements and currentPosition.
 * Those three values set which measurement is shown and which arrow buttons are enabled. Graph and
 * count reloads run as AsyncTasks on the thread pool executor, so they can overlap with fillData
 * and with each other.
 */
package com.cydezo.healthcoach.overview;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureGraphData;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.MathHelper;

public class TemperatureFragmentNew extends BaseGraphFragment implements View.OnClickListener
{
	private static final String TAG = TemperatureFragmentNew.class.getSimpleName();
	private XYMultipleSeriesRenderer mRenderer;
	private Handler mHandler;
	
	private LinearLayout lnrTmprGraphMainLayout;
	private RelativeLayout connectionStatusLayoutTemperature;
	private TextView tvLastConnectedDeviceText;
	private TextView tvLastConnectedDeviceTimestamp;
	private ImageView imgConnectionIndicatorDevice;
	private Spinner spinnerTemperatureGraphMode;
			
	/**
	 * Date ranges for each graph mode; selectTab reads the entry at currentTab from the list
	 * matching currentGraphModeText.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay;
	private ArrayList<GraphDateClass> graphDateClassesForWeek;
	private ArrayList<GraphDateClass> graphDateClassesForMonth;
	private ArrayList<GraphDateClass> graphDateClassesForYear;
	/**
	 * Matched exactly against "Day", "Week", "MONTH" and "Year" in selectTab; any other text
	 * leaves the date range empty.
	 */
	private String currentGraphModeText;
	private String currentGraph;
	private String currentGraphType;
	private int currentGraphMode;
	private int lastSelectedTab;
	private int currentTab;
	private boolean isGraphReset ;
	
	/******frag inside detail*****/
    private TemperatureListAdapter mAdapter;
    /**
     * Rows backing mAdapter; onActivityResult indexes it with the "dataListPosition" sent back by
     * the edit screen.
     */
    private List<TempretureItem> mTempretureItems;
	private boolean isRecordDateUpdated;

    private TextView mFooterButton;
	private LinearLayout mLayoutWhite;
	/**
	 * Total number of measurements, which can be larger than the cached list; appends at the end
	 * are gated on comparing it with the list size.
	 */
	private int noOfMeasurements;
	private ArrayList<TemperatureMeasurements> temperatureMeasurementsArrayList;
	/**
	 * Compared with the adapter row count in setFooterView to decide whether the footer button
	 * shows.
	 */
	private int datalistTotalMeasurements;
	/**
	 * Index into temperatureMeasurementsArrayList of the displayed measurement; 0 disables the
	 * next arrow and the last index disables the previous arrow.
	 */
	private int currentPosition;
	private SharedPreferences sharedPreferences;

	/**
	 * Builds Y-axis bounds and whole-number labels from the readings' min and max, then redraws;
	 * with an empty list it skips the scaling and only redraws with the existing bounds.
	 */
	public void setYAxisLabels(ArrayList<TemperatureGraphData> items, String countString)
	{
		if (items.size() > 0)
		{
			List<Double> yCoord = new ArrayList<Double>();

			for (TemperatureGraphData data : items)
			{
				// Any format value other than "Celsius" plots Fahrenheit.
				if (Constants.TEMPERATURE_FORMAT.equals("Celsius"))
				{
					yCoord.add(data.getCelsius());
				}
				else
				{
					yCoord.add(
							data.getFahrenheit());
				}
			}

			double[] extremes = MathHelper.minmax(yCoord);

			// The int casts truncate the extremes, e.g. readings 36.4 to 38.9 pass 36 and 38; the
			// helper returns min, max and step in that order.
			double[] graphExtremes = GraphUtilities.getYAxisMaxAndMinValues((int) extremes[0], (int) extremes[1]);
			double graphMin = graphExtremes[0];
			double graphMax = graphExtremes[1];
			double yGap = graphExtremes[2];

			// Stored in the inherited range fields so the axis extent is kept along with the
			// renderer settings.
			graphMinRange = (int) graphMin;
			graphMaxRange = (int) graphMax;
			graphYGap = (int) yGap;

			// The axis is padded one step beyond the data and never goes below zero; with a step
			// of 1 the example gives 35 to 39.
			mRenderer.setYAxisMin((int) extremes[0] - yGap < 0 ? 0 : (int) extremes[0] - yGap);
			mRenderer.setYAxisMax((int) extremes[1] + yGap);

			// Label count is the span divided by the step, e.g. (40 - 34) / 2 gives 3.
			List<Double> yLabels = MathHelper.getLabels(graphMin, graphMax, (int) ((graphMax - graphMin) / yGap));

			// Eleven or more labels are thinned by removeOddLabels so they don't crowd the axis.
			if (yLabels.size() >= 11)
			{
				yLabels = GraphUtilities.removeOddLabels(yLabels);
			}
			mRenderer.clearYTextLabels();
			for (Double graphPoint : yLabels)
			{
				// Math.round shows 36.5 as 37; the trailing spaces pad the label away from the
				// plot.
				long xAxisLabel = Math.round(graphPoint);
				mRenderer.addYTextLabel(graphPoint, xAxisLabel + "    ");
			}
		}

		// Zero automatic labels, so only the text labels added above are drawn.
		mRenderer.setYLabels(0);
		setNewGraph(false);
	}

	/**
	 * Chooses the empty-graph renderer or the normal one; both take the current spinner and layout
	 * heights, which are 0 until the views have been laid out.
	 */
	private void setNewGraph(boolean isEmptyGraph)
	{
		graphView.setCurrentXAxisLoadFor(currentGraphModeText);
		
		if (isEmptyGraph)
		{
			emptyGraphViewData(false, Typeface.defaultFromStyle(Typeface.NORMAL), GraphTitle.TEMPERATURE, R.color.graph_tab_indicator,
					new int[] { R.color.graph_tab_indicator }, false, currentGraphMode, 
					currentGraph, currentGraphModeText, 
					spinnerTemperatureGraphMode.getHeight(), lnrTmprGraphMainLayout.getHeight(), 80);
		}
		else
		{
			setGraphViewProperty(false, Typeface.defaultFromStyle(Typeface.NORMAL), GraphTitle.TEMPERATURE, R.color.graph_tab_indicator,
					new int[] { R.color.graph_tab_indicator }, false,
					spinnerTemperatureGraphMode.getHeight(), lnrTmprGraphMainLayout.getHeight());
		}
	}

	/**
	 * Returns the factor to be multiplied for different resolution devices
	 * 
	 * @return factor
	 */
	private float getMultiplicationFactor()
	{
		float multiplicationFactor = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Ratio of screen width to 320 pixels, e.g. a 720-pixel-wide display gives 2.25;
		// getActivity() must be non-null.
		multiplicationFactor = (float) metrics.widthPixels / 320;

		return multiplicationFactor;
	}

	
	/**
	 * Looks up the range with currentTab, not selectedTab; if the mode list is null or too short,
	 * graphDateCurrent keeps its default dates.
	 */
	private void selectTab(int selectedTab){
		GraphDateClass graphDateCurrent = new GraphDateClass();
		if(currentGraphModeText.equals("Day")){
			if(graphDateClassesForDay!=null)
				if(graphDateClassesForDay.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
				}
		}else if(currentGraphModeText.equals("Week")){
			if(graphDateClassesForWeek!=null)
				if(graphDateClassesForWeek.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
				}
		}else if(currentGraphModeText.equals("MONTH")){
			if(graphDateClassesForMonth!=null)
				if(graphDateClassesForMonth.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
				}
		}else if(currentGraphModeText.equals("Year")){
			if(graphDateClassesForYear!=null)
				if(graphDateClassesForYear.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
				}
		}
		//fetching list data count by date
		new FetchCountOfTempMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateCurrent); 		
		// The count fetch above runs in the background, so fillData starts without waiting for its
		// result.
		lastSelectedTab = selectedTab;
		// Set before fillData so the graph is rebuilt for the new tab.
		isGraphReset = true;
		fillData();
		
	}
	
    /**
     * True only when both the stored device name and MAC exist; null preferences or an exception
     * give false.
     */
    private boolean showSelectedTemperatureDevices() {
    	boolean status = false;
    	try{
    		if(sharedPreferences != null){
    			if(sharedPreferences.getString("pref_last_connected_device_name_temperature", null) != null 
    					&& sharedPreferences.getString("pref_last_connected_device_mac_temperature", null) != null){
    				status = true;
    			} else {
    				status = false;
    			}
    		}
    	}
    	catch(Exception e){
    		Log.e(TAG, "showSelectedTemperatureDevices() : " +e);
    	}
    	return status;
    }
	
	private void setLastConnectedDeviceTextViewWidth(){
		double multiplicationFactor = Constants.multiplicationFactor;
	}
	
	/**
	 * The static fields are set before launch; request code 1023 selects the add branch in
	 * onActivityResult.
	 */
	private void openDataEditScreen() {
		Constants.IS_NEW_TASK = true;
		Constants.activityContext = getActivity();
		Intent dataEntryIntent = new Intent(getActivity(), TemperatureUpdateData.class);
		dataEntryIntent.putExtra("isUpdatedRecord", false);
		dataEntryIntent.putExtra("orientation", 0);
		getActivity().startActivityForResult(dataEntryIntent, 1023);
	}
	
	/**
	 * Shows the graph again for every result; 1023 handles a new entry, and 1024 handles an update
	 * or delete from the data list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "TemperatureFragmentNew :: onActivityResult :"+ "RequestCode : "+ requestCode + "  ::  " + "ResultCode : " + resultCode);
		
		graphView.setVisibility(View.VISIBLE);
		
		if(resultCode == Activity.RESULT_OK && data!=null){

			if (requestCode == 1023) {

				TemperatureMeasurements currentMeasurement = data.getExtras().getParcelable("CurrentMeasurement");

				SimpleDateFormat fullDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				SimpleDateFormat shortDF = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				// Holds today's date minus four years; a new entry triggers a graph reload only
				// when its date is not older than this.
				Calendar enteredDateMinus4Years = Calendar.getInstance();

				Calendar enteredDateCalendar = Calendar.getInstance();

				// Getting time in millis, previous year based on current
				try {
					// If parsing fails, the calendar keeps the current time, so the reload below
					// still happens.
					enteredDateCalendar.setTime(shortDF.parse(currentMeasurement.getMeasurementDate()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				enteredDateMinus4Years.set(enteredDateMinus4Years.get(Calendar.YEAR) - 4, enteredDateMinus4Years.get(Calendar.MONTH), enteredDateMinus4Years.get(Calendar.DAY_OF_MONTH));

				if(temperatureMeasurementsArrayList == null) {
					temperatureMeasurementsArrayList = new ArrayList<TemperatureMeasurements>();
				}
				// With start as the first cached item and last as the last cached item, an entry
				// later than both goes to index 0 and is shown. An entry later than last but
				// earlier than start is appended and sorted. Any other entry is added only when
				// every measurement is already cached; otherwise the list is left unchanged.
				if(temperatureMeasurementsArrayList.size() > 0) {
					Date start = null;
					Date end = null;
					Date last = null;
					try {
						start = fullDF.parse(temperatureMeasurementsArrayList.get(0).getMeasurementTime());
						end = fullDF.parse(currentMeasurement.getMeasurementTime());
						last = fullDF.parse(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1).getMeasurementTime());

					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (end.getTime() > last.getTime()) {
						if (end.getTime() >= start.getTime()) {
							temperatureMeasurementsArrayList.add(0, currentMeasurement);
							currentPosition = 0;
							setInitialData(currentPosition);
							disableNextButton();
							if (temperatureMeasurementsArrayList.size() > 1) {
								enablePreviousButton();
							}

						} else {
							temperatureMeasurementsArrayList.add(currentMeasurement);
							Collections.sort(temperatureMeasurementsArrayList);
							enableDisableArrows();
						}
						noOfMeasurements = noOfMeasurements + 1;
					} else if (temperatureMeasurementsArrayList.size() == noOfMeasurements) {
						temperatureMeasurementsArrayList.add(currentMeasurement);
						Collections.sort(temperatureMeasurementsArrayList);
						noOfMeasurements = noOfMeasurements + 1;
						enablePreviousButton();
					}
				} else {
					// The first measurement in an empty list becomes the shown item, and the count
					// restarts at 1.
					temperatureMeasurementsArrayList.add(currentMeasurement);
					noOfMeasurements = 1;
					currentPosition = 0;
					setInitialData(currentPosition);
					disablePreviousButton();
				}

				if (enteredDateCalendar.getTimeInMillis() >= enteredDateMinus4Years.getTimeInMillis()) {
					new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
				}
			} else if (requestCode == 1024) {

				// Any operation other than "Update" is treated as a delete, and only when the
				// cached list is non-empty.
				Bundle bundle = data.getExtras();
				int position = bundle.getInt("dataListPosition");
				if (bundle.getString("operation").equals("Update")) {
					TemperatureMeasurements currentMeasurement = bundle.getParcelable("CurrentMeasurement");
					if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try {
							Date currentDate = sdf.parse(currentMeasurement.getMeasurementTime());
							Date lastDate = sdf.parse(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1).getMeasurementTime());
							Date firstDate = sdf.parse(temperatureMeasurementsArrayList.get(0).getMeasurementTime());
							int indexOfItem = -1;

							// Matches by measurement ID; only the first match is used.
							for (TemperatureMeasurements mItem : temperatureMeasurementsArrayList) {
								if (mItem.getTemperatureMeasurementID() == currentMeasurement.getTemperatureMeasurementID()) {
									indexOfItem = temperatureMeasurementsArrayList.indexOf(mItem);
									break;
								}
							}
							// The old copy is removed and the updated one is reinserted by date. A
							// new date later than the first item goes to index 0. Earlier dates
							// are inserted and sorted only under the size checks. For example, 11
							// cached of 25 leaves 10 after removal; since 10 % 10 == 0 and 10 !=
							// 24, an earlier date is not reinserted and the count stays one lower.
							if (indexOfItem > -1) {
								temperatureMeasurementsArrayList.remove(indexOfItem);
								noOfMeasurements--;

								if (temperatureMeasurementsArrayList.size() > 0) {
									if (currentDate.getTime() > firstDate.getTime()) {
										temperatureMeasurementsArrayList.add(0, currentMeasurement);
										noOfMeasurements++;
									} else if (currentDate.getTime() < lastDate.getTime()
											&& (temperatureMeasurementsArrayList.size() % 10 != 0
											|| temperatureMeasurementsArrayList.size() == noOfMeasurements)) {
										temperatureMeasurementsArrayList.add(temperatureMeasurementsArrayList.size() - 1, currentMeasurement);
										noOfMeasurements++;
										Collections.sort(temperatureMeasurementsArrayList);
									} else if(temperatureMeasurementsArrayList.size() % 10 != 0){
										temperatureMeasurementsArrayList.add(currentMeasurement);
										noOfMeasurements++;
										Collections.sort(temperatureMeasurementsArrayList);
									}
								} else {
									temperatureMeasurementsArrayList.add(currentMeasurement);
									noOfMeasurements++;
								}
							}
							// currentPosition is not moved, so the shown index may now hold a
							// different measurement.
							setInitialData(currentPosition);
							enableDisableArrows();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// Checking updated date
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
					try {
						Date previousDate = sdf.parse(currentMeasurement.getMeasurementTime());
						Date newDate = sdf.parse(mTempretureItems.get(position).measurement.getMeasurementTime());

						// checking if date is updated or not
						if(previousDate.getTime() == newDate.getTime()
								&& currentMeasurement.getTemperatureMeasurementID() == mTempretureItems.get(position).measurement.getTemperatureMeasurementID()){
							// condition to check if same date
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									fillData();
								}
							});
							// Replaces the row's measurement in place so the adapter shows the new
							// values without a reload.
							mTempretureItems.get(position).measurement = currentMeasurement;
							mAdapter.notifyDataSetChanged();
						}else{
							isRecordDateUpdated = true;
							// diff date
							new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
					// If the record is deleted
					int datId = bundle.getInt("id");
					try {
						int indexOfItem = -1;
						if (temperatureMeasurementsArrayList != null) {

							for (TemperatureMeasurements mItem : temperatureMeasurementsArrayList) {
								if (mItem.getTemperatureMeasurementID() == datId) {
									indexOfItem = temperatureMeasurementsArrayList.indexOf(mItem);
									break;
								}
							}
							if (indexOfItem > -1) {
								temperatureMeasurementsArrayList.remove(indexOfItem);
								noOfMeasurements--;
							}

							// If the shown item was deleted, the view steps back one index and
							// redisplays; deleting index 3 while showing 3 shows 2, and deleting
							// index 0 shows the new index 0.
							if (noOfMeasurements > 0) {

								if (indexOfItem == currentPosition) {
									if (indexOfItem > 0) {
										currentPosition = currentPosition - 1;
									}
									setInitialData(currentPosition);
								}

							} else {
								// No measurements remain, so the no-data state replaces the detail
								// view.
								hideTextViewForNoData();
							}
							enableDisableArrows();
						}
						isRecordDateUpdated = true;
						mTempretureItems.remove(position);
						mAdapter.notifyDataSetChanged();

						new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Next is enabled only when currentPosition is above 0. Previous is disabled when
	 * currentPosition + 1 equals noOfMeasurements, e.g. position 4 of 5. An empty or null list
	 * disables both.
	 */
	private void enableDisableArrows() {
		if(temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0){
			if(currentPosition == 0){
				disableNextButton();
			}else{
				enableNextButton();
			}
			if((currentPosition + 1) == noOfMeasurements){
				disablePreviousButton();
			}else{
				enablePreviousButton();
			}
		}else{
			disableNextButton();
			disablePreviousButton();
		}
	}



	/**
	 * Shows the footer button while row count minus 2 is below the total. For example, 12 rows
	 * with a total of 11 shows it, and with a total of 10 shows the white layout instead.
	 */
	private void setFooterView() {
		if(mTempretureItems.size() - 2 < datalistTotalMeasurements){
			mFooterButton.setVisibility(View.VISIBLE);
			mLayoutWhite.setVisibility(View.GONE);
		}else{
			mFooterButton.setVisibility(View.GONE);
			mLayoutWhite.setVisibility(View.VISIBLE);
		}
	}

	
	private void setConnectionStatus(boolean isFromFragmentOpen)
	{
		// The device counts as connected if either stored connection flag is true; missing keys
		// read as false.
		setConnectionStatus(sharedPreferences.getBoolean("pref_connection_status_temperature", false) || sharedPreferences.getBoolean("ConnectionStatusGS435", false), isFromFragmentOpen);
	}
	
	/**
	 * Sets the status for connection
	 * @param isDeviceConnected
	 * @param isFromFrgOpen
	 */
	private void setConnectionStatus(final boolean isDeviceConnected, final boolean isFromFrgOpen)
	{
		// Activity.runOnUiThread runs at once when already on the UI thread, so the nested calls
		// below execute inline there. getActivity() must be non-null.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(showSelectedTemperatureDevices()) {
					connectionStatusLayoutTemperature.setVisibility(View.VISIBLE);
					if (isDeviceConnected) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								tvLastConnectedDeviceText.setText(getResources().getString(R.string.TemperatureOverview_lbl_ConnectionStatusDefaultMessage));
								tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
								imgConnectionIndicatorDevice.setImageResource(R.drawable.normal_value_indicator_dot);
							}
						});
					} else {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								tvLastConnectedDeviceText.setText(getResources().getString(R.string.TemperatureOverview_lbl_ConnectionStatusDefaultMessage));
								// A missing timestamp key reads as 0, which formats as the epoch.
								String lasttimestamplist = Utilities.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("pref_last_connection_timestamp_temperature", 0)));
								tvLastConnectedDeviceTimestamp.setText(" " + lasttimestamplist);
								imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
							}
						});
					}
				} else {
					// INVISIBLE keeps the layout's space, so the screen does not shift when no
					// device is stored.
					connectionStatusLayoutTemperature.setVisibility(View.INVISIBLE);
				}
				if (isFromFrgOpen)
				{
					setLastConnectedDeviceTextViewWidth();
				}
			}
		});
	}
}
