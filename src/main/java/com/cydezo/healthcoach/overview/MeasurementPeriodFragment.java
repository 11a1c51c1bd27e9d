package com.cydezo.healthcoach.overview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.healthcoach.settings.SettingsInfoScreen;
import com.cydezo.util.BleApi;
import com.cydezo.util.GraphDateClass;
import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common body of BloodPressureFragmentNew, ActivityFragmentNew and SleepFragmentNew: the stored
 * readings of one table as a chart and a list for one day, week, month or year at a time. The
 * arrows page between the periods that hold readings (newest first), and the add button opens the
 * table's entry screen where one exists; a list row opens that screen for the reading.
 */
public abstract class MeasurementPeriodFragment<T> extends Fragment implements View.OnClickListener {

	private static final String TAG = "MeasurementPeriodFragment";
	private final Logger log = LoggerFactory.getLogger(MeasurementPeriodFragment.class);

	/** Request code of the entry screen, as the other graph views use. */
	protected static final int REQUEST_ENTRY = 1021;

	// Mode names as GraphDatalistHelper expects them.
	private static final String[] GRAPH_MODES = {"Day", "Week", "MONTH", "Year"};
	private static final int[] SERIES_COLORS = {Color.rgb(0, 102, 204), Color.rgb(204, 0, 0), Color.rgb(0, 153, 0)};

	private TextView tvPeriod;
	private TextView tvNoData;
	private Button btnPrevious;
	private Button btnNext;
	private ArrayAdapter<String> listAdapter;

	private final List<T> readings = new ArrayList<>();
	private final ArrayList<GraphDateClass> periods = new ArrayList<>();
	private int currentMode = 1;
	private int currentPeriod = 0;
	private int loadGeneration = 0;
	private boolean periodsPending = false;

	private XYMultipleSeriesRenderer mRenderer;
	private TimeSeries[] mSeries;
	private GraphicalView mChart;

	/** Title of the view. */
	protected abstract int getTitleId();

	/** Days ("yyyy-MM-dd...") of the current user's stored readings. */
	protected abstract List<String> loadDates();

	/** The current user's readings from startTime to endTime ("yyyy-MM-dd HH:mm:ss"), newest first. */
	protected abstract List<T> loadReadings(String startTime, String endTime);

	/** When the reading was taken, "yyyy-MM-dd" optionally followed by " HH:mm:ss". */
	protected abstract String getTime(T reading);

	/** Names of the charted series; getValues returns one value for each. */
	protected abstract String[] getSeriesNames();

	protected abstract double[] getValues(T reading);

	/** Text of the reading's list row; time is the reading's time in the user's format. */
	protected abstract String formatReading(T reading, String time);

	/** The "currentCheckpoint" of SettingsInfoScreen that shows the help text of this device class. */
	protected abstract int getInfoCheckpoint();

	/**
	 * The entry screen for a new reading (reading null) or for editing one, or null when the table
	 * has no entry screen.
	 */
	protected Intent getEntryIntent(T reading) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_measurement_period, container, false);
		((TextView) view.findViewById(R.id.tvMeasurementPeriodTitle)).setText(getTitleId());
		tvPeriod = (TextView) view.findViewById(R.id.tvMeasurementPeriod);
		tvNoData = (TextView) view.findViewById(R.id.tvMeasurementPeriodNoData);
		btnPrevious = (Button) view.findViewById(R.id.btnMeasurementPeriodPrevious);
		btnNext = (Button) view.findViewById(R.id.btnMeasurementPeriodNext);
		btnPrevious.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		Button btnAdd = (Button) view.findViewById(R.id.btnMeasurementPeriodAdd);
		btnAdd.setOnClickListener(this);
		btnAdd.setVisibility(getEntryIntent(null) != null ? View.VISIBLE : View.GONE);

		TabLayout tabs = (TabLayout) view.findViewById(R.id.tabsMeasurementPeriodMode);
		int[] modeNames = {R.string.GlucoseGraph_Sgmt_Day, R.string.GlucoseGraph_Sgmt_Week,
				R.string.GlucoseGraph_Sgmt_Month, R.string.GlucoseGraph_Sgmt_Year};
		for (int i = 0; i < modeNames.length; i++) {
			tabs.addTab(tabs.newTab().setText(modeNames[i]), i == currentMode);
		}
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				currentMode = tab.getPosition();
				currentPeriod = 0;
				load(true);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		initChart((LinearLayout) view.findViewById(R.id.layoutMeasurementPeriodGraph));

		ListView listView = (ListView) view.findViewById(R.id.lvMeasurementPeriod);
		listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if (position < readings.size()) {
					openEntryScreen(readings.get(position));
				}
			}
		});

		load(true);
		displayToolbar();
		return view;
	}

	/** The toolbar's info icon opens the help text of this device class, as in the weight view. */
	private void displayToolbar() {
		ImageView ivInfo = (ImageView) getActivity().findViewById(R.id.toolbar).findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.VISIBLE);
		ivInfo.setImageResource(R.drawable.nv_info);
		ivInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingsInfoScreen.class);
				intent.putExtra("currentCheckpoint", getInfoCheckpoint());
				startActivity(intent);
			}
		});
	}

	private void initChart(LinearLayout graphLayout) {
		String[] names = getSeriesNames();
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		mRenderer = new XYMultipleSeriesRenderer();
		mSeries = new TimeSeries[names.length];
		for (int i = 0; i < names.length; i++) {
			mSeries[i] = new TimeSeries(names[i]);
			dataset.addSeries(mSeries[i]);
			XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(SERIES_COLORS[i % SERIES_COLORS.length]);
			seriesRenderer.setPointStyle(PointStyle.CIRCLE);
			seriesRenderer.setFillPoints(true);
			seriesRenderer.setLineWidth(2);
			mRenderer.addSeriesRenderer(seriesRenderer);
		}
		mRenderer.setXLabels(0);
		mRenderer.setShowLegend(names.length > 1);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setMarginsColor(Color.WHITE);
		mRenderer.setLabelsColor(Color.DKGRAY);
		mChart = ChartFactory.getLineChartView(getActivity(), dataset, mRenderer);
		graphLayout.addView(mChart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnMeasurementPeriodAdd) {
			openEntryScreen(null);
		} else if (id == R.id.btnMeasurementPeriodPrevious && currentPeriod < periods.size() - 1) {
			// periods is newest first, so older periods have higher indexes.
			currentPeriod++;
			load(false);
		} else if (id == R.id.btnMeasurementPeriodNext && currentPeriod > 0) {
			currentPeriod--;
			load(false);
		}
	}

	private void openEntryScreen(T reading) {
		Intent intent = getEntryIntent(reading);
		if (intent != null && getActivity() != null) {
			Constants.activityContext = getActivity();
			// Started from the activity, which hands the result on through OverviewScreenNew.
			getActivity().startActivityForResult(intent, REQUEST_ENTRY);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult() requestCode " + requestCode + " resultCode " + resultCode);
		if (requestCode == REQUEST_ENTRY && resultCode == Activity.RESULT_OK && isAdded()) {
			load(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		BleApi.registerForNotifications(this);
	}

	@Override
	public void onPause() {
		BleApi.unRegisterForNotifications(this);
		super.onPause();
	}

	/**
	 * Readings a device has transferred while this view is shown are loaded into it. Each view
	 * calls this from its own @Subscribe method, as the bus finds those on the concrete class only.
	 */
	protected void reloadTransferred() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					load(true);
				}
			});
		}
	}

	/** Reloads the readings of the current period, and first the periods when reloadPeriods. */
	private void load(boolean reloadPeriods) {
		new LoadReadingsTask(reloadPeriods, GRAPH_MODES[currentMode]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void showReadings(List<T> result) {
		readings.clear();
		readings.addAll(result);
		listAdapter.clear();
		for (TimeSeries series : mSeries) {
			series.clear();
		}
		mRenderer.clearXTextLabels();

		boolean hasPeriod = currentPeriod < periods.size();
		tvPeriod.setText(hasPeriod ? periods.get(currentPeriod).getShowDate() : "");
		tvNoData.setVisibility(readings.isEmpty() ? View.VISIBLE : View.GONE);
		btnPrevious.setEnabled(hasPeriod && currentPeriod < periods.size() - 1);
		btnNext.setEnabled(hasPeriod && currentPeriod > 0);

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		String timePattern = "12-hours".equals(Constants.TIME_FORMAT) ? " hh:mm a" : " HH:mm";
		SimpleDateFormat shownFormat = new SimpleDateFormat(Constants.DATE_FORMAT + timePattern, Locale.getDefault());
		SimpleDateFormat shownDayFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (T reading : readings) {
			String time = getTime(reading);
			Date date = null;
			boolean withTime = time != null && time.length() >= 19;
			try {
				date = withTime ? timeFormat.parse(time) : dayFormat.parse(time);
			} catch (ParseException | NullPointerException e) {
				Log.e(TAG, "showReadings()", e);
				log.error("showReadings() - ", e);
			}
			listAdapter.add(formatReading(reading, date == null ? String.valueOf(time)
					: (withTime ? shownFormat : shownDayFormat).format(date)));
			if (date == null) {
				continue;
			}
			double[] values = getValues(reading);
			for (int i = 0; i < values.length && i < mSeries.length; i++) {
				mSeries[i].add(date, values[i]);
				min = Math.min(min, values[i]);
				max = Math.max(max, values[i]);
			}
		}
		listAdapter.notifyDataSetChanged();

		if (hasPeriod) {
			try {
				long start = dayFormat.parse(periods.get(currentPeriod).getStartDate()).getTime();
				long end = GraphDatalistHelper.getMaximumOfDay(dayFormat.parse(periods.get(currentPeriod).getEndDate())).getTime();
				mRenderer.setXAxisMin(start);
				mRenderer.setXAxisMax(end);
				SimpleDateFormat labelFormat = new SimpleDateFormat(GRAPH_MODES[currentMode].equals("Day") ? "HH:mm"
						: GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());
				mRenderer.addXTextLabel(start, labelFormat.format(new Date(start)));
				mRenderer.addXTextLabel(end, labelFormat.format(new Date(end)));
			} catch (ParseException e) {
				Log.e(TAG, "showReadings()", e);
				log.error("showReadings() - ", e);
			}
		}
		if (min <= max) {
			// A tenth of the range, at least 1, is left free above and below the readings.
			double margin = Math.max(1, (max - min) / 10);
			mRenderer.setYAxisMin(Math.max(0, min - margin));
			mRenderer.setYAxisMax(max + margin);
		}
		mChart.repaint();
	}

	/**
	 * Loads the periods that hold readings (when asked) and the readings of the current period.
	 */
	private class LoadReadingsTask extends AsyncTask<Void, Void, List<T>> {
		private final boolean reloadPeriods;
		private final String graphMode;
		private final ArrayList<GraphDateClass> oldPeriods;
		private final int periodIndex;
		private final int generation;
		private ArrayList<GraphDateClass> newPeriods;

		LoadReadingsTask(boolean reloadPeriods, String graphMode) {
			// A reload of the periods that a newer task supersedes is done by that task.
			periodsPending |= reloadPeriods;
			this.reloadPeriods = periodsPending;
			this.graphMode = graphMode;
			this.oldPeriods = new ArrayList<>(periods);
			this.periodIndex = currentPeriod;
			this.generation = ++loadGeneration;
		}

		@Override
		protected List<T> doInBackground(Void... params) {
			ArrayList<GraphDateClass> shownPeriods = oldPeriods;
			if (reloadPeriods) {
				newPeriods = new ArrayList<>();
				List<String> dates = loadDates();
				if (dates != null && !dates.isEmpty()) {
					String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
					newPeriods.addAll(GraphDatalistHelper.generateTabLabelsForRecords(graphMode, Collections.min(dates), now, dates));
				}
				shownPeriods = newPeriods;
			}
			int index = Math.min(periodIndex, shownPeriods.size() - 1);
			if (index < 0) {
				return new ArrayList<>();
			}
			GraphDateClass period = shownPeriods.get(index);
			return loadReadings(period.getStartDate() + " 00:00:00", period.getEndDate() + " 23:59:59");
		}

		@Override
		protected void onPostExecute(List<T> result) {
			if (!isAdded() || generation != loadGeneration) {
				return;
			}
			if (reloadPeriods) {
				periodsPending = false;
				periods.clear();
				periods.addAll(newPeriods);
			}
			currentPeriod = Math.max(0, Math.min(currentPeriod, periods.size() - 1));
			showReadings(result);
		}
	}
}
