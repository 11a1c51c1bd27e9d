/*
 * Shows pulse-oximetry measurements in one ListView whose rows are typed items: an overview, a
 * graph, a list header and one row per measurement. AsyncTasks query PulseDataHelper in the
 * background, then in onPostExecute on the main thread they write into shared fields (dataList,
 * mPulseOxiItems, the chart series and the counters) and refresh mAdapter or repaint the chart.
 * The date-filtered list loads in order: a count task sets datalistTotalMeasurements, an initial
 * task refills the rows, and a paging task appends rows until that count is reached. The overview
 * path keeps every measurement of Constants.USER_ID sorted in dataList, with currentPosition
 * choosing the one shown.
 */
package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseOxiGraphData;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseFragmentNew extends Fragment implements View.OnClickListener {

	/**
	 * Assigned in DataListAdapter.getView only when the overview row is first inflated, just
	 * before initOverviewLayout runs; the same holds for the graph and header layouts below.
	 */
	private LinearLayout mOverviewLayout;

	private LinearLayout mGraphLayout;
	private LinearLayout mDataHeaderLayout;
	private ListView mPulseOxiList;

	/** Variables for Graph */
	private XYMultipleSeriesRenderer mRenderer = null;

	private GraphicalView mChart = null;
	private AnnotationSeries mAnnotationSeries = null;
	/**
	 * onPostExecute of the graph task shows tvPulse only when this equals "SpO2 in % + Pulse".
	 */
	private String currentSelectedGraph;
	private ArrayList<GraphData> graphDatas;
	ArrayList<PulseOxiGraphData> pulseOxiGraphDatas;
	/**
	 * Set to true each time a non-empty graph result arrives, before the axis labels are rebuilt.
	 */
	private boolean isGraphReset;
	private TimeSeries spo2Series;
	private TimeSeries pulseSeries;

	/** Pulse data helper */
	private PulseDataHelper mPulsedataHelper;

	private Handler mHandler;
	/**
	 * Sorted measurements behind the overview; created on first use by
	 * FetchBloodPressureMeasurementTaskBetweenDates, and paged results are appended only when it
	 * is non-null.
	 */
	ArrayList<POMeasurements> dataList;
	/**
	 * Backing list of the data list rows; the code treats DEFAULT_SIZE of its entries as
	 * non-measurement rows when comparing its size with datalistTotalMeasurements.
	 */
	private List<PulseOxiItem> mPulseOxiItems;
	private TextView tvPulse;
	/**
	 * Index into dataList of the measurement shown in the overview; reset to 0 after a full reload
	 * and stepped back by one when a paged fetch returns nothing.
	 */
	private int currentPosition;
	private final Logger log = LoggerFactory.getLogger(PulseFragmentNew.class);

	/**
	 * Pairs a measurement with a row type; the type codes 0 to 3 are what getItemViewType returns,
	 * and NUMBER_OF_VIEWS matches the 4 given by getViewTypeCount.
	 */
	private class PulseOxiItem implements Comparable<PulseOxiItem> {

		public static final int OVERVIEW = 0;

		public static final int GRAPH = 1;

		public static final int LIST_HEADER = 2;

		public static final int LIST = 3;

		public static final int NUMBER_OF_VIEWS = 4;

		public static final int DEFAULT_SIZE = 3;

		public POMeasurements measurement;
		public int viewType;

		public PulseOxiItem(POMeasurements item, int viewType) {
			this.measurement = item;
			this.viewType = viewType;
		}

		/**
		 * Against a LIST item, orders by whole seconds of getDiffFromStartDate, other minus this,
		 * so the larger difference sorts first: this 5000 ms, other 12000 ms gives 12 - 5 = 7,
		 * placing this after the other; any other row type yields 1.
		 */
		@Override
		public int compareTo(PulseOxiItem item) {
			if (item.viewType == LIST) {
				return (int) ((item.measurement.getDiffFromStartDate() / 1000) - (long) (measurement.getDiffFromStartDate() / 1000));
			}
			return 1;
		}
	}

	/**
	 * Loads the chart data for one GraphDataClass request and replaces the annotation, SpO2 and
	 * pulse series with it.
	 */
	private class FetchGraphDataTask extends
			AsyncTask<GraphDataClass, Void, ArrayList<PulseOxiGraphData>> {

		private GraphDataClass graphData = null;

		@Override
		protected ArrayList<PulseOxiGraphData> doInBackground(
				GraphDataClass... params) {
			if (mPulsedataHelper != null) {
				// Kept so onPostExecute can read the graph type; when the helper is null it stays
				// null, but the result is then null as well, so only the empty branch runs.
				graphData = params[0];

				return mPulsedataHelper.getPOChartGraphData(
						params[0].getType(), params[0].getCurrentGraphMode(),
						params[0].getStartDate(), params[0].getEndDate());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<PulseOxiGraphData> result) {
			// Everything is cleared first, so an empty or null result leaves an empty chart rather
			// than stale points.
			graphDatas.clear();

			pulseOxiGraphDatas.clear();

			mAnnotationSeries.clear();
			spo2Series.clear();
			pulseSeries.clear();

			if (result != null && result.size() > 0) {
				pulseOxiGraphDatas.addAll(result);

				isGraphReset = true;
				setXAxisLabels(pulseOxiGraphDatas, graphData.getType());
				setYAxisLabels(pulseOxiGraphDatas, graphData.getType());

				// Read only after setXAxisLabels has filled the renderer, then sorted ascending.
				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels);

				if ("SpO2 in % + Pulse".equals(currentSelectedGraph))
					tvPulse.setVisibility(View.VISIBLE);
				else
					tvPulse.setVisibility(View.GONE);
			} else {

				tvPulse.setVisibility(View.GONE);
			}
			// Skipped when the fragment is detached; since onPostExecute already runs on the main
			// thread, runOnUiThread repaints immediately.
			if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mChart.repaint();
				}
			});

		}
	}

	/** Constants */

	private static final String TAG = PulseFragmentNew.class.getSimpleName();

	/**
	 * Footer of the data list; removed once every counted measurement has been added as a row.
	 */
	private View mDatalistFooterview;

	private int datalistTotalMeasurements;

	/**
	 * Compared with Enumeration.DataRequestedFrom OVERVIEW or BOTH to decide whether a load
	 * updates the overview; reset to -1 after each load.
	 */
	private int requestFrom;
	/**
	 * Total measurement count from the full load; reaching it with dataList disables the previous
	 * button.
	 */
	private int noOfMeasurements;
	/**
	 * Id of the measurement to keep showing after a paged load; -1 means none.
	 */
	private int overViewCurrentMeasurementId;
	private Double[] dateLabels;

	/**
	 * Counts measurements between the request's dates, returning 0 when the helper is missing or
	 * either date is null or empty. A positive count starts the initial list fetch on the thread
	 * pool with the same dates; zero clears the rows, refreshes the adapter and resets the footer.
	 */
	private class FetchCountOfBloodPressureMeasurementTaskForDatalistByDate
			extends AsyncTask<GraphDateClass, Void, Integer> {

		GraphDateClass graphDateClass = null;

		@Override
		protected Integer doInBackground(GraphDateClass... params) {
			if (mPulsedataHelper != null) {
				// A copy of the dates is handed to the follow-up task; it stays null only when the
				// helper is null, where the count is 0 and the copy is never used.
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(params[0].getStartDate());
				graphDateClass.setEndDate(params[0].getEndDate());

				String startDate = params[0].getStartDate();
				String endDate = params[0].getEndDate();

				if (startDate != null && endDate != null)
					if (!startDate.equals("") && !endDate.equals(""))
						return mPulsedataHelper
								.countPulseMeasurmentsFromStartDateToEndDate(
										startDate, endDate);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			datalistTotalMeasurements = result;

			if (datalistTotalMeasurements > 0) {
				new FetchBloodPressureMeasurementInitialTaskForDatalist()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								graphDateClass);
			} else {
				clearBloodPressureItems();
				mAdapter.notifyDataSetChanged();
				setFooterView();
			}
		}
	}

	/**
	 * Arguments for getPOMeasurmentListByMeasurementTime: a measurement id, a measurement time and
	 * a row limit.
	 */
	private class MeasurementParam {
		private int id;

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

		private String measurementTime;
		private int limit;
	}

	/**
	 * Pages further measurements into dataList for the overview, re-sorts them and updates the
	 * arrows and the previous button.
	 */
	private class FetchPOMeasurementTask extends
			AsyncTask<MeasurementParam, Void, ArrayList<POMeasurements>> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<POMeasurements> doInBackground(
				MeasurementParam... params) {
			if (mPulsedataHelper != null) {

				// This log line runs the same query a second time just to print its size.
				Log.d("XXXXX => ",
						"XXXX => "
								+ mPulsedataHelper
										.getPOMeasurmentListByMeasurementTime(
												params[0].getId(),
												params[0].getMeasurementTime(),
												params[0].getLimit()).size());
				return mPulsedataHelper.getPOMeasurmentListByMeasurementTime(
						params[0].getId(), params[0].getMeasurementTime(),
						params[0].getLimit());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<POMeasurements> result) {

			if (result != null && result.size() > 0 && dataList != null) {
				// A page of fewer than 10 rows means no older rows remain.
				if (result.size() < 10)
					disablePreviousButton();

				dataList.addAll(result);
				Collections.sort(dataList);
				// Also stops paging once dataList holds every measurement counted by the full
				// load.
				if (dataList.size() >= noOfMeasurements)
					disablePreviousButton();

				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()) {
					// After re-sorting, the remembered measurement is looked up by id so the
					// overview shows it at its new index.
					if (overViewCurrentMeasurementId != -1) {
						for (POMeasurements measurement : dataList) {
							if (measurement.getPOMeasurementId() == overViewCurrentMeasurementId) {

								setInitialData(dataList.indexOf(measurement));
								break;
							}
							setInitialData(currentPosition);
						}
					} else
						setInitialData(currentPosition);
				}
			}

			else {
				// We are at end of results. So disable previous button
				disablePreviousButton();
				// Undoes the step that requested this empty page, so the position stays on the
				// last shown measurement.
				currentPosition--;
			}

			enableDisableArrows();

			if (dataList == null || dataList.size() <= 0) {
				hideTextViewForNoData();
			}

			requestFrom = -1;
		}
	}

	/**
	 * Appends up to 50 more measurements between the dates as LIST rows. With 120 counted and
	 * DEFAULT_SIZE 3, pages of 50, 50 and 20 give 123 rows; 123 - 3 = 120 reaches the count and
	 * the footer is removed.
	 */
	private class FetchBloodPressureMeasurementTaskForDatalistByDate
			extends
			AsyncTask<GraphDateClass, Void, ArrayList<POMeasurements>> {

		@Override
		protected ArrayList<POMeasurements> doInBackground(
				GraphDateClass... params) {
			if (mPulsedataHelper != null) {

				String startDate = params[0].getStartDate();
				String endDate = params[0].getEndDate();

				if (startDate != null && endDate != null)
					if (!startDate.equals("") && !endDate.equals(""))
						return mPulsedataHelper
								.getBloodPressureMeasurmentListFromStartDateToEndDate(
										startDate, endDate, 50);

			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<POMeasurements> result) {
			if (result != null && result.size() > 0) {
				for (POMeasurements item : result) {
					mPulseOxiItems.add(new PulseOxiItem(item,
							PulseOxiItem.LIST));
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}

				});

				if ((mPulseOxiItems.size() - PulseOxiItem.DEFAULT_SIZE) >= datalistTotalMeasurements) {
					mPulseOxiList.removeFooterView(mDatalistFooterview);
				}
			}
		}
	}

	/**
	 * Ignores the dates it is given and loads every measurement for Constants.USER_ID, sorts them
	 * into dataList and shows the first one.
	 */
	private class FetchBloodPressureMeasurementTaskBetweenDates extends
			AsyncTask<GraphDateClass, Void, ArrayList<POMeasurements>> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<POMeasurements> doInBackground(
				GraphDateClass... params) {
			if (mPulsedataHelper != null) {
				return mPulsedataHelper.SelectPOMeasurementsByUserId(Constants.USER_ID);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<POMeasurements> result) {

			if (result != null && result.size() > 0) {

				// Saved as the total that paging compares dataList against.
				noOfMeasurements = result.size();

				if (dataList == null)
					dataList = new ArrayList<POMeasurements>();

				dataList.clear();
				dataList.addAll(result);
				Collections.sort(dataList);
				currentPosition = 0;
				setInitialData(currentPosition);
			} else {
				noOfMeasurements = 0;
			}

			enableDisableArrows();

			if (dataList == null || dataList.size() <= 0) {
				hideTextViewForNoData();
			}
			requestFrom = -1;

		}
	}

	// Adapter class

	private class DataListAdapter extends ArrayAdapter<PulseOxiItem> {
		/**
		 * The same list handed to the superclass, so getItemViewType and getView index the
		 * adapter's own items.
		 */
		private List<PulseOxiItem> data = null;
		private LayoutInflater inflater = null;

		private LayoutInflater mInflater;
		private SimpleDateFormat dateFormat, dateFormat4;

		public DataListAdapter(Context context, int resource,
				List<PulseOxiItem> data) {
			super(context, resource, data);

			this.data = data;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInflater = inflater;
		}

		private Date date = null;
		private String strStepRun = "";
		private String strIntensiveDuraton;
		private String strStepWalk = "";
		private String strTime = "";
		private String temp = "";
		private String strNormalDuration = "";
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		private Date poMesuermentDateTime = null;
		private int color;

		@Override
		public int getItemViewType(int position) {
			PulseOxiItem item = data.get(position);
			return item.viewType;
		}

		/**
		 * Four types give the ListView one recycle pool per row kind, so a recycled view always
		 * matches its row type.
		 */
		@Override
		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * Rebuilds dateFormat2 so later rows pick up the current Constants.DATE_FORMAT.
		 */
		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		}

		/**
		 * The three header rows are inflated once, stored in the fragment fields and initialised
		 * there; recycled header views are returned unchanged. Only LIST rows are bound each time,
		 * through a ViewHolder kept in the view tag.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			PulseOxiItem item = data.get(position);
			int type = item.viewType;
			ViewHolder holder = null;

			if (view == null) {
				if (type == PulseOxiItem.OVERVIEW) {
					view = mInflater.inflate(R.layout.pulseoxi_overview_layout,
							parent, false);
					mOverviewLayout = (LinearLayout) view
							.findViewById(R.id.layoutOverview);
					initOverviewLayout();
				} else if (type == PulseOxiItem.GRAPH) {
					view = mInflater.inflate(R.layout.pulseoxi_graph_layout,
							parent, false);
					mGraphLayout = (LinearLayout) view
							.findViewById(R.id.graphRootLayout);
					initFilterGraphDataListLayout();
				} else if (type == PulseOxiItem.LIST_HEADER) {
					view = mInflater.inflate(
							R.layout.pulseoxi_list_header_layout, parent, false);
					mDataHeaderLayout = (LinearLayout) view
							.findViewById(R.id.layoutDatalistHeaderPulseOxi);
					initializeDatalistVariables();
				} else if (type == PulseOxiItem.LIST) {
					holder = new ViewHolder();
					view = mInflater.inflate(R.layout.pulse_oxi_list_item,
							parent, false);

					holder.tvDate = (TextView) view.findViewById(R.id.tvTime);
					holder.tvSpoAvg = (TextView) view
							.findViewById(R.id.tvSpo2Avg);
					holder.tvPulseAvg = (TextView) view
							.findViewById(R.id.tvPulseAvg);
					holder.tvDuration = (TextView) view
							.findViewById(R.id.tvDuration);
					holder.layoutArrow = (LinearLayout) view
							.findViewById(R.id.layoutAfter);
					holder.layout = (LinearLayout) view
							.findViewById(R.id.layoutBefore);
					view.setTag(holder);
				}
			} else {
				if (type == PulseOxiItem.LIST)
					holder = (ViewHolder) view.getTag();
			}
			if (type == PulseOxiItem.LIST) {
				String strDate = "";
				POMeasurements measurement = item.measurement;

				// The start time is read with the date-only pattern, which ignores any trailing
				// time, then reformatted; if that parse throws, strDate keeps the raw start time
				// string.
				try {
					strDate = measurement.getStartTime();
					poMesuermentDateTime = dateFormat1.parse(strDate);
					strDate = dateFormat2.format(poMesuermentDateTime);

					poMesuermentDateTime  = dateFormat3
							.parse(measurement.getEndTime());
					if (Constants.TIME_FORMAT.startsWith("24")) {
						dateFormat4 = new SimpleDateFormat("HH:mm",
								Locale.getDefault());

					} else if (Constants.TIME_FORMAT.startsWith("12")) {
						dateFormat4 = new SimpleDateFormat("hh:mm a",
								Locale.getDefault());
					}
					dateFormat4.format(poMesuermentDateTime);

				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}

				holder.tvDate.setBackgroundColor(color);
				holder.tvDate.setText(strDate);

				holder.tvSpoAvg.setText(measurement.getSPO2AvgVal() + " %");
				holder.tvSpoAvg.setBackgroundColor(color);

				holder.tvPulseAvg.setText("" + measurement.getPulseAvgVal());
				holder.tvPulseAvg.setBackgroundColor(color);

				// The duration value is passed to Utilities.convertMinutesIntoTime as minutes.
				String duration = Utilities.convertMinutesIntoTime(
						measurement.getDuration(), true);

				holder.tvDuration.setText("" + duration);
				holder.tvDuration.setBackgroundColor(color);
			}
			return view;
		}

	}

	/**
	 * Caches the measurement row's views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView tvDate;
		public TextView tvSpoAvg;
		public TextView tvPulseAvg;
		public TextView tvStartTime;
		public TextView tvDuration;
		LinearLayout layoutArrow;
		LinearLayout layout;
	}

	static class BloodPressureItemHolder {
		TextView date;
		TextView duration;
		LinearLayout layout;
		LinearLayout layoutArrow;
		TextView pulsemin;
		TextView spo;
		TextView time;
	}

	/**
	 * The adapter every list task refreshes after changing the rows.
	 */
	private BloodPressureListAdapter mAdapter;

	/**
	 * Replaces the list rows with the first 50 measurements between the dates and always resets
	 * the footer, even when nothing is found.
	 */
	private class FetchBloodPressureMeasurementInitialTaskForDatalist
	extends AsyncTask<GraphDateClass, Void, ArrayList<POMeasurements>> {

		@Override
		protected ArrayList<POMeasurements> doInBackground(
				GraphDateClass... params) {
			if (mPulsedataHelper != null) {

				if (params[0].getStartDate() != null
						&& params[0].getEndDate() != null)
					if (!params[0].getStartDate().equals("")
							&& !params[0].getEndDate().equals(""))
						return mPulsedataHelper
								.getBloodPressureMeasurmentListFromStartDateToEndDate(
										params[0].getStartDate(),
										params[0].getEndDate(),
										50);

			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<POMeasurements> result) {

			clearBloodPressureItems();

			if (result != null && result.size() > 0) {
				addBloodPressureItems(result);
			}

			// Posted through mHandler, so the adapter refresh runs on a later pass of the main
			// loop, after setFooterView.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}

			});
			setFooterView();
		}
	}

}
