/*
 * Drives a temperature chart and a paged list of temperature readings through a chain of
 * AsyncTasks whose results are applied on the main thread. FetchGraphMeasurementTask rebuilds the
 * period tabs for the current graph mode and then selects one after a short delay, which hands off
 * to selectTab. FetchGraphDataTask loads the chart points for one period into graphDatas,
 * mCurrentSeries and the axis labels of mRenderer. For the list, a count task runs first and, when
 * the count is positive, starts the initial list load; a separate task appends further readings.
 * FetchTemperatureMeasurementTaskBetweenDates loads every reading in a range and keeps
 * currentPosition pointing at the reading being shown.
 */
package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureGraphData;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperatureFragmentNew extends BaseGraphFragment implements View.OnClickListener{
	private TimeSeries mCurrentSeries;
	private XYMultipleSeriesRenderer mRenderer;

	private GraphicalView mChart;

	/**
	 * Set to true after tab selection and after a successful chart load; nothing in these tasks
	 * clears it.
	 */
	private boolean isGraphReset;
	private ListView temperatureListView;
	/**
	 * Position in mTabLayout to select once the tabs are rebuilt; the delayed selection clamps it
	 * to the tab count before use.
	 */
	private int lastSelectedTab;
	private int currentTab;
	private final Logger log = LoggerFactory.getLogger(TemperatureFragmentNew.class);

	private TemperatureDataHelper temperatureDataHelper;	
	/**
	 * Sorted copy of the renderer's X label locations, refreshed after each non-empty chart load.
	 */
	private Double[] dateLabels;
	private ArrayList<TemperatureGraphData> graphDatas;
	/**
	 * Each per-period list holds the tab ranges in the same order as the tabs; a rebuild clears
	 * all four but fills only the one matching currentGraphModeText.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay;
	private ArrayList<GraphDateClass> graphDateClassesForWeek;
	private ArrayList<GraphDateClass> graphDateClassesForMonth;
	private ArrayList<GraphDateClass> graphDateClassesForYear;

	private String currentGraphModeText;
	private Handler mHandler;
	private TabLayout mTabLayout;
	private TextView mFooterButton;
	private LinearLayout mLayoutWhite;
	private TemperatureListAdapter mAdapter;
	private List<TempretureItem> mTempretureItems;
	private int datalistTotalMeasurements;
	private View mDatalistFooterview;
	private static final String TAG = TemperatureFragmentNew.class.getSimpleName();
	/**
	 * Together these flags decide which tab is reselected after a rebuild;
	 * isNoDataForGraphAndDatalist is set by either graph task when it gets no rows and cleared
	 * only when tabs are built from data.
	 */
	private boolean isRecordDateUpdated;
	private boolean isRecordUpdatedForGraphAndDatalist;
	private boolean isNoDataForGraphAndDatalist;
	/**
	 * Measurement ID looked for in the between-dates results to restore the current position.
	 */
	private int overViewCurrentMeasurementId;
	private ArrayList<TemperatureMeasurements> temperatureMeasurementsArrayList;
	/**
	 * currentPosition indexes temperatureMeasurementsArrayList, noOfMeasurements is the size of
	 * the last between-dates result, and requestFrom is reset to -1 after each such load.
	 */
	private int currentPosition, requestFrom, noOfMeasurements;
	/**
	 * Row view holder whose fields point at the views of one list row.
	 */
	static class TempretureItemHolder {
		public TextView tvDate, tvStartTime, tvTempteture;
		LinearLayout layoutArrow, layout, layoutGridArrow;
		public View  temperatureview, timeview, dateview;

	}
	/**
	 * One list row pairing a measurement with a view type; OVERVIEW, LIST_HEADER and LIST are the
	 * three row types counted by NUMBER_OF_VIEWS.
	 */
	private class TempretureItem implements Comparable<TempretureItem>{
		public static final int OVERVIEW = 0;
		public static final int LIST_HEADER = 1;
		public static final int LIST = 2;
		public static final int DEFAULT_SIZE = 2;
		public static final int NUMBER_OF_VIEWS = 3;

		public TemperatureMeasurements measurement;
		public int viewType;

		public TempretureItem(TemperatureMeasurements mMeasurement, int mViewType){
			this.measurement = mMeasurement;
			this.viewType = mViewType;
		}
		/**
		 * The result depends only on the argument: 0 when it is a LIST row and 1 for any other
		 * type, so it is never negative.
		 */
		@Override
		public int compareTo(TempretureItem arg0) {
			return arg0.viewType == LIST? 0: 1;
		}
	}

	/**
	 * Loads header ranges for the mode passed as the first parameter, then rebuilds the tabs on
	 * the main thread; a null helper yields null and takes the no-data path.
	 */
	private class FetchGraphMeasurementTask extends AsyncTask<String, Void, ArrayList<TemperatureGraphData>> {

		@Override
		protected ArrayList<TemperatureGraphData> doInBackground(String... graphModeText) {
			if(temperatureDataHelper != null){
				return temperatureDataHelper.getTempretureGraphHeaderRanges(Constants.USER_ID, graphModeText[0],"forhead temperature");
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<TemperatureGraphData> result) {

			// All four period lists are emptied, not just the current mode's, so lists from other
			// modes never hold stale ranges.
			if (graphDateClassesForDay == null) {
				graphDateClassesForDay = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForDay.clear();
			}

			if (graphDateClassesForWeek == null) {
				graphDateClassesForWeek = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForWeek.clear();
			}

			if (graphDateClassesForMonth == null) {
				graphDateClassesForMonth = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForMonth.clear();
			}

			if (graphDateClassesForYear == null) {
				graphDateClassesForYear = new ArrayList<GraphDateClass>();
			} else {
				graphDateClassesForYear.clear();
			}

			// Reusing the existing layout and removing its tabs keeps tabs from a previous rebuild
			// from piling up.
			if (mTabLayout == null) {
				mTabLayout = new TabLayout(getActivity());
			} else {
				mTabLayout.removeAllTabs();
			}
			// Only used to format the current time as the end bound passed to the label generator.
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

			if (result != null && result.size() > 0) {
				ArrayList<String> measurementDateList = temperatureDataHelper.getTempretureDates(Constants.USER_ID, "forhead temperature");
				
				ArrayList<GraphDateClass> graphDatesList = new ArrayList<GraphDateClass>();
				// Ranges run from the date of the first header row up to now, with the stored
				// measurement dates also passed in.
				graphDatesList.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, result.get(0).getDate(), date_format.format(Calendar.getInstance().getTime()), measurementDateList) );
				// Tabs are added from the newest period to the oldest
				for (int i = graphDatesList.size() - 1; i > -1; i--) {
					// Mode text is compared exactly and case-sensitively with these four strings;
					// any other value still adds tabs but fills none of the lists.
					if (currentGraphModeText.equals("Day")) {
						graphDateClassesForDay.add(graphDatesList.get(i));
					} else if (currentGraphModeText.equals("Week")) {
						graphDateClassesForWeek.add(graphDatesList.get(i));
					} else if (currentGraphModeText.equals("MONTH")) {
						graphDateClassesForMonth.add(graphDatesList.get(i));
					} else if (currentGraphModeText.equals("Year")) {
						graphDateClassesForYear.add(graphDatesList.get(i));
					}
					TabLayout.Tab tab = mTabLayout.newTab();
					// The tag keeps the index in graphDatesList, which is the reverse of the tab
					// position: with 3 ranges the tabs carry tags 2, 1, 0.
					tab.setTag(i);
					tab.setText(graphDatesList.get(i).getShowDate());


					mTabLayout.addTab(tab,false);
				}
				// No earlier data or an updated record jumps to the last position; a changed
				// record date keeps the previous position unless it exceeds the range count. With
				// 3 ranges the last position is 2, the tab tagged 0, that is
				// graphDatesList.get(0).
				if(isNoDataForGraphAndDatalist || isRecordUpdatedForGraphAndDatalist){
					lastSelectedTab = graphDatesList.size()-1;
				} else {
					if (isRecordDateUpdated) {
						if (lastSelectedTab > graphDatesList.size()) {
							lastSelectedTab = graphDatesList.size()-1;
						}
					} else {
						lastSelectedTab = graphDatesList.size()-1;
					}
				}
				// The Handler is created on the main thread in onPostExecute, so the selection
				// runs there 50 ms later, after this method has returned.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							// Clamps again because the earlier check lets lastSelectedTab equal
							// the range count; a failed selection is only logged.
							if(lastSelectedTab >= mTabLayout.getTabCount()){
								lastSelectedTab = mTabLayout.getTabCount() - 1;
							}
							mTabLayout.getTabAt(lastSelectedTab).select();
							isGraphReset = true;
							selectTab(currentTab);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							log.error(TAG, e.getMessage());
						}
					}
				}, 50);
				// Cleared only once tabs were built from real data.
				isNoDataForGraphAndDatalist = false;
			} else{
				// Nothing to show: the next rebuild starts from position 0, and after 10 ms the
				// chart data, series and labels are cleared, the footer hidden and the white
				// layout shown.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							graphDatas.clear();
							mCurrentSeries.clear();
							mRenderer.clearXTextLabels();
							mRenderer.clearYTextLabels();
							mFooterButton.setVisibility(View.GONE);
							mLayoutWhite.setVisibility(View.VISIBLE);
							if(getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mChart.repaint();
									}
								});
							}
							// Reached only if no exception was thrown above, since the whole block
							// shares one try.
							graphView.setVisibility(View.GONE);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							log.error(TAG, e.getMessage());
						}
					}
				}, 10);
			}
		}
	}
	/**
	 * Fetches chart points for one period described by a GraphDataClass and redraws the chart.
	 */
	private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<TemperatureGraphData>> {

		private GraphDataClass graphData = null;
		@Override
		protected ArrayList<TemperatureGraphData> doInBackground(GraphDataClass... graphDataClasses) {

			if (temperatureDataHelper != null) {
				// Kept so onPostExecute can read the type; AsyncTask makes this write visible to
				// the main thread.
				graphData = graphDataClasses[0];
				return temperatureDataHelper.getTemperatureChartGraphData(
						graphDataClasses[0].getType(),graphDataClasses[0].getCurrentGraphMode(),
						graphDataClasses[0].getGraphType(), graphDataClasses[0].getStartDate(), graphDataClasses[0].getEndDate());
			}
			return null;
		}
		@Override
		protected void onPostExecute(final ArrayList<TemperatureGraphData> result) {
			graphDatas.clear();
			graphDatas.clear();
			// The series is created on first use and emptied on every load, so points never
			// accumulate across periods.
			if (mCurrentSeries == null) {
				mCurrentSeries = new TimeSeries("Temperature");
			}
			mCurrentSeries.clear();
			if (result != null && result.size() > 0) {
				graphDatas.addAll(result);
				isGraphReset = true;
				// Axis labels come from the new points and the request type, and the sorted label
				// locations are then copied into dateLabels.
				setXAxisLabels(graphDatas,graphData.getType());
				setYAxisLabels(graphDatas, graphData.getType());
				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels);
			} else{
				// An empty result sets the same no-data state as an empty tab load, then clears
				// the chart after 10 ms.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							graphDatas.clear();
							mCurrentSeries.clear();
							mRenderer.clearXTextLabels();
							mRenderer.clearYTextLabels();
							if(getActivity() != null){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mChart.repaint();
									}
								});
							}

							mFooterButton.setVisibility(View.GONE);
							mLayoutWhite.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							log.error(TAG, e.getMessage());
						}
					}
				}, 10);
			}
			// The repaint is requested in both branches; in the empty case a second repaint
			// follows the delayed clearing.
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mChart.repaint();
					}
				});
			}
		}
	}
	
	/**
	 * Counts readings in a date range, then either starts the initial list load or empties the
	 * list.
	 */
	private class FetchCountOfTempMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer>{
		GraphDateClass graphDateClass = null;
		@Override
		protected Integer doInBackground(GraphDateClass... graphDateClasses) {
			Integer result = 0;
			if(temperatureDataHelper != null){
				// Copies only the start and end dates into a new object, which is what the chained
				// task receives.
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(graphDateClasses[0].getStartDate());
				graphDateClass.setEndDate(graphDateClasses[0].getEndDate());
				String startDate = graphDateClasses[0].getStartDate();
				String endDate = graphDateClasses[0].getEndDate();
				// Missing or empty dates and a null helper all give 0, which leads to the
				// empty-list path.
				if(startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")){
					result = temperatureDataHelper.countTempretureMeasurmentsFromStartDateToEndDate(startDate, endDate, 50);
					return result;
				} else{
					return result;
				}
			} else {
				return result;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Stored so the paging task can tell when every reading has been loaded.
			datalistTotalMeasurements = result;
			if(datalistTotalMeasurements > 0){
				// Runs on the thread pool executor rather than the default serial executor.
				new FetchTemperatureMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
			} else {
				clearTempretureItems();
				mAdapter.notifyDataSetChanged();
				setFooterView();
			}
		}
	}
	/**
	 * Loads further readings for a range and appends them as LIST rows; a null or empty result
	 * changes nothing, and the footer stays.
	 */
	private class FetchTemperatureMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, ArrayList<TemperatureMeasurements>>{

		@Override
		protected ArrayList<TemperatureMeasurements> doInBackground(GraphDateClass... graphDateClasses) {
			if (temperatureDataHelper != null) {
				String startDate = graphDateClasses[0].getStartDate();
				String endDate = graphDateClasses[0].getEndDate();
				if (startDate != null && endDate != null && !startDate.equals("") && !endDate.equals("")) {
					return temperatureDataHelper.getTempretureMeasurmentListFromStartDateToEndDate(startDate, endDate, 50, "forhead temperature");
				} else {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<TemperatureMeasurements> result1) {
			if (result1 != null && result1.size() > 0) {
				for(TemperatureMeasurements temperatureMeasurements : result1){
					mTempretureItems.add(new TempretureItem(temperatureMeasurements, TempretureItem.LIST));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
				// All measurements loaded: no more pages to fetch
				if(mTempretureItems.size()-2 >= datalistTotalMeasurements){
					temperatureListView.removeFooterView(mDatalistFooterview);
				}

			}
		}
	}
	/**
	 * Replaces the list contents with the first batch of readings for a range, using the same date
	 * checks as the count task.
	 */
	private class FetchTemperatureMeasurementInitialTaskForDatalist extends AsyncTask<GraphDateClass, Void, ArrayList<TemperatureMeasurements>>{

		@Override
		protected ArrayList<TemperatureMeasurements> doInBackground(GraphDateClass... graphDateClasses) {
			if (temperatureDataHelper != null && graphDateClasses[0].getStartDate() != null && graphDateClasses[0].getEndDate() != null
					&& !graphDateClasses[0].getStartDate().equals("") && !graphDateClasses[0].getEndDate().equals("")) {
				return temperatureDataHelper.getTempretureMeasurmentListFromStartDateToEndDate(graphDateClasses[0].getStartDate(), graphDateClasses[0].getEndDate(), 50, "forhead temperature");
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<TemperatureMeasurements> result1) {
			// The list is cleared even when the query fails, so a failed load shows an empty list
			// rather than the previous period.
			clearTempretureItems();
			if (result1 != null && result1.size() > 0) {
				addTempretureItems(result1);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
			setFooterView();
		}
	}
	/**
	 * Loads every reading in a range for stepping between individual measurements.
	 */
	private class FetchTemperatureMeasurementTaskBetweenDates extends AsyncTask<GraphDateClass, Void, ArrayList<TemperatureMeasurements>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<TemperatureMeasurements> doInBackground(GraphDateClass... graphDateClasses) {
			if (temperatureDataHelper != null) {
				return temperatureDataHelper.getTempretureMeasurmentListFromStartDateToEndDate(graphDateClasses[0].getStartDate(), graphDateClasses[0].getEndDate(), -1, "forhead temperature");
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<TemperatureMeasurements> temperatureMeasurmentList) {
			// The result is copied into temperatureMeasurementsArrayList, which the lookup below
			// and enableDisableArrows work from.
			if (temperatureMeasurmentList != null && temperatureMeasurmentList.size() > 0) {
				noOfMeasurements = temperatureMeasurmentList.size();
				if (temperatureMeasurementsArrayList == null) {
					temperatureMeasurementsArrayList = new ArrayList<TemperatureMeasurements>();
				}
				temperatureMeasurementsArrayList.clear();
				temperatureMeasurementsArrayList.addAll(temperatureMeasurmentList);
				boolean isCurrentMeasurementFound = false;
				for (TemperatureMeasurements temperatureMeasurement : temperatureMeasurementsArrayList) {
					// A match by ID moves currentPosition to the index where the match was found
					// and shows that reading.
					if (temperatureMeasurement.getTemperatureMeasurementID() == overViewCurrentMeasurementId) {
						isCurrentMeasurementFound = true;
						currentPosition = temperatureMeasurementsArrayList.indexOf(temperatureMeasurement);
						setInitialData(temperatureMeasurementsArrayList.indexOf(temperatureMeasurement));
						break;
					}
				}
				// Current measurement no longer present: fall back to a nearby position
				if (!isCurrentMeasurementFound) {
					if (noOfMeasurements == 1) {
						currentPosition = 0;
					} else if (noOfMeasurements > 1) {
						// Steps back one place and clamps to the last index: from position 5 with
						// 3 readings it becomes 4, then 2. Position 0 stays 0.
						if (currentPosition != 0) {
							currentPosition = currentPosition - 1;
							if (currentPosition >= noOfMeasurements) {
								currentPosition = noOfMeasurements - 1;
							}
						}
					}
					setInitialData(currentPosition);
				}
			} else {
				// An empty result leaves currentPosition unchanged and only empties the stored
				// list.
				noOfMeasurements = 0;
				if (temperatureMeasurementsArrayList != null) {
					temperatureMeasurementsArrayList.clear();
				}
			}
			// Runs on every outcome, after the stored list and position are updated; the no-data
			// text is hidden only when the stored list is empty or was never created.
			enableDisableArrows();
			if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
			} else {
				hideTextViewForNoData();
			}
			requestFrom = -1;
		}
	}
}
