/*
 * Shows pulse-oximeter measurements as a single list with four row types: overview, graph, list
 * header and one row per measurement. An Otto subscriber refreshes the overview, graph, data list
 * and connection-status bar on the UI thread after a PO60 device disconnects. An AsyncTask loads
 * graph ranges off the UI thread, rebuilds the period tabs and, 50 ms later, selects one and calls
 * fillData. Tab selection depends on shared state: lastSelectedTab and the flags
 * isNoDataForGraphAndDatalist, isRecordUpdatedForGraphAndDatalist and isRecordDateUpdated. Tapping
 * a measurement row opens PulseUpdateData for that record.
 */
package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseOxiGraphData;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.events.Po60DeviceDisconnected;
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
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseFragmentNew extends Fragment implements View.OnClickListener {

	private static final String TAG = PulseFragmentNew.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(PulseFragmentNew.class);
	/**
	 * Supplies the last pulse-oximeter connection timestamp to the disconnect handler.
	 */
	private SharedPreferences sharedPreferences;
	private LinearLayout mOverviewLayout;
	private LinearLayout mGraphLayout;
	private LinearLayout mDataHeaderLayout;
	private TabLayout mTabLayout = null;
	/**
	 * Date tabs for each period. FetchGraphMeasurementTask clears all four on every run and fills
	 * only the one that matches currentGraphModeText.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay = null,
			graphDateClassesForWeek = null, graphDateClassesForMonth = null,
			graphDateClassesForYear = null;
	private LinearLayout mLayoutWhite;

	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	private AnnotationSeries mAnnotationSeries = null;
	private TextView mFooterButton;
	private TextView tvPulse;

	private String currentSelectedGraph;
	/**
	 * Compared exactly against "Day", "Week", "MONTH" and "Year". Any other value fills no period
	 * list, but tabs are still built.
	 */
	private String currentGraphModeText;

	private TimeSeries spo2Series, pulseSeries;
	ArrayList<PulseOxiGraphData> pulseOxiGraphDatas;

	// Datalist
	private RelativeLayout connectionStatusLayoutPulseOxi;
	private TextView tvLastConnectedDeviceText;
	private TextView tvLastConnectedDeviceTimestamp;
	private ImageView imgLastConnectedDeviceIndicator;
	private ListView mPulseOxiList;

	/**
	 * These three flags are read in FetchGraphMeasurementTask.onPostExecute to decide which tab is
	 * selected after a reload.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist;
	private boolean isRecordDateUpdated;
	private boolean isNoDataForGraphAndDatalist;

	private int currentPosition;
	private PulseDataHelper mPulsedataHelper;

	/*
	 * This method will handle the po60 bluetooth disconnection event
	 */
	@Subscribe
	public void onPO60DataTransferFinish(Po60DeviceDisconnected event) {

		// Runs after a PO60 disconnect and refreshes every section, because the transfer may have
		// changed the stored measurements.
		Log.d(TAG, "Po60DeviceDisconnected disconnect in transfer finished");

		// Otto can deliver events on the posting thread, so all view work is moved onto the UI
		// thread. This needs the fragment to be attached, because getActivity() is called
		// directly.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateViewForOverview();
				updateViewForGraph();
				updateViewForDataList();
				// The status bar is shown only when the layout exists and
				// showSelectedPulseOxiDevices() returns true. Otherwise it is hidden if present.
				if (connectionStatusLayoutPulseOxi != null
						&& showSelectedPulseOxiDevices()) {
					connectionStatusLayoutPulseOxi
							.setVisibility(View.VISIBLE);
				} else if (connectionStatusLayoutPulseOxi != null)
					connectionStatusLayoutPulseOxi.setVisibility(View.GONE);
				String connectionStatusTime = "";
				// If no connection was ever stored, the default of 0 formats the epoch instant.
				connectionStatusTime = Utilities
						.getFormattedConnectionStatusTime(new Date(
								sharedPreferences
										.getLong(
												"pref_last_connection_timestamp_pulse_oxi",
												0)));
				tvLastConnectedDeviceText.setText(getResources().getString(
						R.string.pulse_bottom_status));
				tvLastConnectedDeviceTimestamp.setText(" "
						+ connectionStatusTime);
				imgLastConnectedDeviceIndicator
						.setImageResource(R.drawable.veryhigh_value_indicator_dot);

				// Runs after the text and indicator are set, so the status and the width
				// adjustment apply to the final content.
				setConnectionStatus();
				setLastConnectedDeviceTextViewWidth();
			}
		});
	}

	/**
	 * Maps SpO2 to a fixed value that falls by 8 for each higher band: below 90 gives 44, 90–91
	 * gives 36, 92–93 gives 28, 94–95 gives 20, 96–97 gives 12, and 98 or more gives 4. For
	 * example, 93 gives 28.
	 */
	public int getPercentageForStatus(int spo2) {
		if (spo2 < 90)
			return 44;
		else if (spo2 <= 91 && spo2 >= 90)
			return 36;
		else if (spo2 >= 92 && spo2 <= 93)
			return 28;
		else if (spo2 >= 94 && spo2 <= 95)
			return 20;
		else if (spo2 <= 97 && spo2 >= 96)
			return 12;
		else
			return 4;
	}
	/**
	 * Checks grades from most to least severe and returns the first one met, where either reading
	 * alone is enough. For example, 150/95 fails the 160/100 test and passes the 140/90 test, so
	 * it is "Grade1". 0/0 returns an empty string.
	 */
	public static String getBloodPressureWhoGrade(int systolic, int diastolic) {
		if (systolic == 0 && diastolic == 0)
			return "";
		if (systolic >= 180 || diastolic >= 110)
			return "Grade3";
		else if (systolic >= 160 || diastolic >= 100)
			return "Grade2";
		else if (systolic >= 140 || diastolic >= 90)
			return "Grade1";
		else if (systolic >= 130 || diastolic >= 85)
			return "HighNormal";
		else if (systolic >= 120 || diastolic >= 80)
			return "Normal";
		else
			return "Optimal";
	}
	/**
	 * One list row. measurement is only read for LIST rows.
	 */
	private class PulseOxiItem implements Comparable<PulseOxiItem> {

		/**
		 * These values are the adapter's view-type indices, so they must stay within 0 to
		 * NUMBER_OF_VIEWS - 1.
		 */
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		public static final int NUMBER_OF_VIEWS = 4;
		public static final int DEFAULT_SIZE = 3;

		public POMeasurements measurement;
		public int viewType;

		public PulseOxiItem(POMeasurements measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}

		@Override
		public int compareTo(PulseOxiItem another) {
			int comparableValue = 0;
			if (another.viewType == LIST) {
				comparableValue = (int) ((another.measurement
						.getDiffFromStartDate() / 1000) - (measurement
						.getDiffFromStartDate()) / 1000);
			} else {
				comparableValue = 1;
			}
			return comparableValue;
		}
	}

	/**
	 * Adapter over PulseOxiItem rows. Inflating the non-list row types assigns fragment fields and
	 * calls the fragment's init methods.
	 */
	private class BloodPressureListAdapter extends ArrayAdapter<PulseOxiItem>
			implements View.OnClickListener {
		private int color;

		private List<PulseOxiItem> mItems;

		private LayoutInflater mInflater;
		private Context mContext;
		/**
		 * dateFormat1 parses the measurement date and dateFormat2 formats it for display.
		 * dateFormat3 parses the full start timestamp, and dateFormat4 is rebuilt per row from
		 * Constants.TIME_FORMAT.
		 */
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		private SimpleDateFormat dateFormat4;
		private Date bloodPressureDateTime = null;

		private String strDuration, strPulse, strSPO2Avg, temp;

		/**
		 * The names are reversed relative to use: oddRowBackground holds the even-row color and is
		 * applied to even positions.
		 */
		private int oddRowBackground = 0, evenRowBackground = 0;

		public BloodPressureListAdapter(Context context,
				List<PulseOxiItem> items) {
			super(context, R.layout.pulseoxi_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Needs the fragment attached when the adapter is built.
			oddRowBackground = getActivity().getResources().getColor(
					R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		@Override
		public int getItemViewType(int position) {
			// Returns the row's own type. This keeps ListView recycling within one layout, so a
			// reused convertView always matches the item's type.
			PulseOxiItem bpItem = mItems.get(position);
			return bpItem.viewType;
		}

		@Override
		public int getViewTypeCount() {
			return PulseOxiItem.NUMBER_OF_VIEWS;
		}

		public void setDateFormat() {
			// Rebuilds the display formatter so later rows pick up a changed
			// Constants.DATE_FORMAT.
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PulseOxiItem bloodPressureItem = mItems.get(position);
			ViewHolder viewHolder = null;
			// Non-list types get an empty ViewHolder as their tag. Only LIST rows fill it and read
			// it back when recycled.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				if (bloodPressureItem.viewType == PulseOxiItem.OVERVIEW) {
					convertView = mInflater.inflate(
							R.layout.pulseoxi_overview_layout, parent, false);
					mOverviewLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutOverview);
					initOverviewLayout();
				} else if (bloodPressureItem.viewType == PulseOxiItem.GRAPH) {
					convertView = mInflater.inflate(
							R.layout.pulseoxi_graph_layout, parent, false);
					mGraphLayout = (LinearLayout) convertView
							.findViewById(R.id.graphRootLayout);
					initFilterGraphDataListLayout();
				} else if (bloodPressureItem.viewType == PulseOxiItem.LIST_HEADER) {
					convertView = mInflater.inflate(
							R.layout.pulseoxi_list_header_layout, parent,
							false);
					mDataHeaderLayout = (LinearLayout) convertView
							.findViewById(R.id.layoutDatalistHeaderPulseOxi);
					initializeDatalistVariables();
				} else if (bloodPressureItem.viewType == PulseOxiItem.LIST) {
					convertView = mInflater.inflate(
							R.layout.pulseoxi_portrait_list_item_new, parent,
							false);
					viewHolder.tvDate = (TextView) convertView
							.findViewById(R.id.label_date_range);
					viewHolder.tvStartTime = (TextView) convertView
							.findViewById(R.id.label_time);
					viewHolder.tvDuration = (TextView) convertView
							.findViewById(R.id.label_po_duration);
					viewHolder.tvSpoAvg = (TextView) convertView
							.findViewById(R.id.label_po_spo);
					viewHolder.tvPulseAvg = (TextView) convertView
							.findViewById(R.id.label_po_pulsemin);
					viewHolder.layoutArrow = (LinearLayout) convertView
							.findViewById(R.id.layoutGridArrow);
					viewHolder.layout = (LinearLayout) convertView
							.findViewById(R.id.pulseOxiListRootLayout);
				}
				convertView.setTag(viewHolder);
			} else if (bloodPressureItem.viewType == PulseOxiItem.LIST) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (bloodPressureItem.viewType == PulseOxiItem.LIST) {
				// On a parse failure the unformatted values are shown
				String startDate = bloodPressureItem.measurement.getStartDate(), startTime = "";
				try {
					// The date is parsed and reformatted first. The time comes from a separate
					// full timestamp and is shown as HH:mm or hh:mm a.
					bloodPressureDateTime = dateFormat1.parse(startDate);
					startDate = dateFormat2.format(bloodPressureDateTime);
					startTime = bloodPressureItem.measurement.getStartTime();
					bloodPressureDateTime = dateFormat3.parse(startTime);
					if (Constants.TIME_FORMAT.startsWith("24"))
						dateFormat4 = new SimpleDateFormat("HH:mm",
								Locale.getDefault());
					else if (Constants.TIME_FORMAT.startsWith("12"))
						dateFormat4 = new SimpleDateFormat("hh:mm a",
								Locale.getDefault());
					startTime = dateFormat4.format(bloodPressureDateTime);
				} catch (ParseException e) {
					Log.e(TAG, "getView()", e);
					log.error("getView() - ", e);
				}
				temp = bloodPressureItem.measurement.getSPO2AvgVal() + "";
				if (temp != null && temp.length() > 0)
					strSPO2Avg = temp;
				else
					strSPO2Avg = "-";
				temp = bloodPressureItem.measurement.getPulseAvgVal() + "";
				if (temp != null && temp.length() > 0)
					strPulse = temp;
				else
					strPulse = "-";
				String duration = Utilities.convertMinutesIntoTime(
						bloodPressureItem.measurement.getDuration(), true);
				// Alternates row colors by position: for example, position 0 gets the list color
				// and position 1 gets white.
				if (position % 2 != 0)
					color = evenRowBackground;
				else
					color = oddRowBackground;

				viewHolder.tvDate.setBackgroundColor(color);
				viewHolder.tvDate.setText(startDate);
				viewHolder.tvStartTime.setBackgroundColor(color);
				viewHolder.tvStartTime.setText(startTime);
				viewHolder.tvSpoAvg.setBackgroundColor(color);
				viewHolder.tvSpoAvg.setText(strSPO2Avg + " %");
				viewHolder.tvPulseAvg.setBackgroundColor(color);
				viewHolder.tvPulseAvg.setText(strPulse);
				viewHolder.tvDuration.setBackgroundColor(color);
				viewHolder.tvDuration.setText("" + duration);

				// The adapter handles the click and recovers the row position from the ListView.
				viewHolder.layout.setOnClickListener(this);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// getPositionForView gives a ListView position, which is used as a direct index into
			// mItems because the overview, graph and header rows are items too.
			int position = -1;
			if (v.getId() == R.id.pulseOxiListRootLayout) {
				position = mPulseOxiList.getPositionForView(v);
			}
			if (position != -1) {
				POMeasurements measurementItem = mItems.get(position).measurement;
				// The shared Constants fields are set before launch so the started activity and
				// later code can reach the context and list position.
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = getActivity();

				Intent intent = new Intent(getActivity(),
						PulseUpdateData.class);
				intent.putExtra("isUpdatedRecord", true);
				intent.putExtra("id",
						measurementItem.getPOMeasurementId());
				intent.putExtra("orientation", 0);
				Constants.pulse_list_itemposition = position;
				intent.putExtra("dataListPositionBP", position);
				intent.putExtra("currentPosition", currentPosition);
				// Started through the activity, so result code 1022 is delivered to the activity's
				// onActivityResult.
				getActivity().startActivityForResult(intent, 1022);
			}
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" using a new formatter on each call, and returns null when
	 * parsing fails.
	 */
	public Date getDate(String dateStr) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try {
			return simpledateformat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Loads graph ranges for Constants.USER_ID in the background. The result rebuilds the tabs on
	 * the UI thread.
	 */
	private class FetchGraphMeasurementTask extends
			AsyncTask<String, Void, ArrayList<PulseOxiGraphData>> {

		@Override
		protected ArrayList<PulseOxiGraphData> doInBackground(String... params) {
			// params[0] is passed to the helper unchanged. Without a helper the result is null,
			// which takes the no-data branch.
			if (mPulsedataHelper != null)
				return mPulsedataHelper.getPulseOxiGraphHeaderRanges(
						Constants.USER_ID, params[0]);
			else
				return null;
		}

		@Override
		protected void onPostExecute(ArrayList<PulseOxiGraphData> result) {
			// All four period lists and the tabs are reset, so a reload never stacks on top of old
			// entries.
			if (graphDateClassesForDay == null) {
				graphDateClassesForDay = new ArrayList<GraphDateClass>();
			} else
				graphDateClassesForDay.clear();
			if (graphDateClassesForWeek == null) {
				graphDateClassesForWeek = new ArrayList<GraphDateClass>();
			} else
				graphDateClassesForWeek.clear();
			if (graphDateClassesForMonth == null) {
				graphDateClassesForMonth = new ArrayList<GraphDateClass>();
			} else
				graphDateClassesForMonth.clear();
			if (graphDateClassesForYear == null) {
				graphDateClassesForYear = new ArrayList<GraphDateClass>();
			} else
				graphDateClassesForYear.clear();
			if (mTabLayout == null)
				mTabLayout = new TabLayout(getActivity());
			else
				mTabLayout.removeAllTabs();

			TabLayout.Tab tab = null;
			// Locale.ENGLISH keeps the digits of the current-time string in a form the helper can
			// read in any device locale.
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			if (result != null && result.size() > 0) {

				// This second query runs on the UI thread inside onPostExecute.
				ArrayList<String> arrayDate = mPulsedataHelper
						.getPulseOxiDates(Constants.USER_ID);

				ArrayList<GraphDateClass> graphDateClasses = new ArrayList<GraphDateClass>();
				// Builds labels from the first result's date up to now.
				graphDateClasses.addAll(GraphDatalistHelper
						.generateTabLabelsForRecords(currentGraphModeText,
								result.get(0).getDate(),
								simpleDateFormat.format(Calendar.getInstance()
										.getTime()), arrayDate));
				// Walks backwards, so tab position 0 holds the last label while each tag keeps its
				// original index. For example, three labels add tabs tagged 2, 1, 0.
				for (int i = graphDateClasses.size() - 1; i > -1; i--) {

					if (currentGraphModeText.equals("Day")) {
						graphDateClassesForDay.add(graphDateClasses.get(i));
					} else if (currentGraphModeText.equals("Week")) {
						graphDateClassesForWeek.add(graphDateClasses.get(i));
					} else if (currentGraphModeText.equals("MONTH")) {
						graphDateClassesForMonth.add(graphDateClasses.get(i));
					} else if (currentGraphModeText.equals("Year")) {
						graphDateClassesForYear.add(graphDateClasses.get(i));
					}

					tab = mTabLayout.newTab();
					tab.setTag(i);
					tab.setText(graphDateClasses.get(i).getShowDate());
					mTabLayout.addTab(tab, false);
				}

				// Coming from an empty state, or after an ordinary reload, the last tab is
				// selected. After a record edit the previous tab is kept.
				if (isNoDataForGraphAndDatalist) {
					lastSelectedTab = graphDateClasses.size() - 1;
				} else {
					if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
						// Only values above size are reset here. For example, with size 5, a value
						// of 5 passes and is clamped to 4 in the delayed step.
						if (lastSelectedTab > graphDateClasses.size())
							lastSelectedTab = graphDateClasses.size() - 1;
					} else {
						lastSelectedTab = graphDateClasses.size() - 1;
					}
				}

				// Selection is posted 50 ms later so the newly added tabs exist before getTabAt is
				// called. Any failure there is logged.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (lastSelectedTab >= mTabLayout.getTabCount()) {
								lastSelectedTab = mTabLayout.getTabCount() - 1;
							}
							mTabLayout.getTabAt(lastSelectedTab).select();
							// Set before fillData so the chart rebuilds from the selected tab.
							isGraphReset = true;
							fillData(currentSelectedGraph);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							log.error(TAG, e.getMessage());
						}
					}
				}, 50);
				// Cleared right after scheduling, so the next reload treats this data as present.
				isNoDataForGraphAndDatalist = false;
			} else {
				// With no data, the chart series, annotations and labels are emptied and
				// repainted, the footer and pulse text are hidden, and a blank overlay is shown.
				isNoDataForGraphAndDatalist = true;
				lastSelectedTab = 0;
				pulseOxiGraphDatas.clear();
				spo2Series.clear();
				pulseSeries.clear();
				mAnnotationSeries.clear();
				mRenderer.clearXTextLabels();
				mRenderer.clearYTextLabels();
				mChart.repaint();

				mFooterButton.setVisibility(View.GONE);
				mLayoutWhite.setVisibility(View.VISIBLE);
				tvPulse.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only LIST rows fill these fields.
	 */
	static class ViewHolder {
		public TextView tvDate;
		public TextView tvStartTime;
		public TextView tvDuration;
		public TextView tvSpoAvg;
		public TextView tvPulseAvg;

		LinearLayout layoutArrow;
		LinearLayout layout;
	}

	private boolean isGraphReset;
	/**
	 * Position in mTabLayout that is selected after each reload. It is reset to 0 when no data is
	 * found.
	 */
	private int lastSelectedTab;

}
