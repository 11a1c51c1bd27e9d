/*
 * Builds the pulse-oximetry overview: a scatter chart of SpO2 readings, optionally with pulse,
 * plus a measurement list whose footer loads more entries. initializeGraphVariables fills the
 * spinner labels and wires the tabs and both spinners. It then calls initializeChart, which on
 * first use runs loadChart to build the dataset and renderer and start FetchGraphMeasurementTask
 * for the Week default. The chart view is then added to graphLayout. Shared fields such as
 * currentGraphModeText, currentTab and the four per-mode GraphDateClass lists link the spinners,
 * tabs and footer. mGraphLayout must be set before initializeGraphVariables runs, and
 * mPulseOxiList before initializeDataListingVariables.
 */
package com.cydezo.healthcoach.overview;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.cydezo.util.GraphDateClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.SeriesItem;

/**
 * OverView For Pulse Type
 * 
 */
public class PulseFragmentNew extends Fragment implements View.OnClickListener
{

	private TextView mFooterButton;

	private LinearLayout mGraphLayout;

	private ListView mPulseOxiList;

	/**
	 * Type spinner labels: index 0 is SpO2 alone, index 1 is SpO2 plus pulse, matching the
	 * positions handled by the type spinner listener.
	 */
	private String[] mGraphType = new String[2];

	/**
	 * Mode spinner labels filled from the Day, Week, Month and Year string resources, in the order
	 * positions 0–3 are handled.
	 */
	private String[] mGraphMode = new String[4];

	private TextView tvPulse;

	private Spinner spinnerPulseOxiGraphMode = null;

	private Spinner spinnerPulseOxiGraphType = null;

	private LinearLayout graphLayout = null;

	private TabLayout mTabLayout = null;

	private ArrayAdapter<String> spinnerPulseOxiGraphModeAdapter = null;

	private ArrayAdapter<String> spinnerPulseOxiGraphTypeAdapter = null;

	/**
	 * Position of the selected tab; used as the index into whichever per-mode date list is active.
	 */
	private int currentTab;

	private String currentGraphType;

	/**
	 * Holds exactly "Day", "Week", "MONTH" or "Year"; the footer compares against these literal
	 * strings, so the spellings must stay in step.
	 */
	private String currentGraphModeText;

	/**
	 * Set to the spinner position on the UI thread, then overwritten by the spawned thread (-1, or
	 * 2 for Year).
	 */
	private int currentGraphMode;

	private String currentGraph;

	private boolean isGraphReset;

	/**
	 * When this or the next flag is set, reselecting the current tab reruns selectTab and clears
	 * both flags.
	 */
	private boolean isRecordDateUpdated;

	private boolean isRecordUpdatedForGraphAndDatalist;

	/**
	 * Date ranges per tab for each mode; indexed by currentTab when the footer needs a start date.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;

	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;

	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;

	private ArrayList<GraphDateClass> graphDateClassesForYear = null;

	private XYMultipleSeriesDataset mDataset = null;

	private XYMultipleSeriesRenderer mRenderer = null;

	private GraphicalView mChart = null;

	private TimeSeries mDiastolicSeries = null;

	private TimeSeries mSystolicSeries = null;

	private TimeSeries mPulseSeries = null;

	private AnnotationSeries mAnnotationSeries = null;

	/**
	 * spo2Series stays in the dataset; pulseSeries is added or removed by the type spinner.
	 */
	private TimeSeries spo2Series;

	private TimeSeries pulseSeries;

	private XYSeriesRenderer spo2Renderer;

	private XYSeriesRenderer pulseRenderer;

	/**
	 * While set, mode spinner selections are ignored, and the first type spinner callback switches
	 * the mode to Week and clears it.
	 */
	private boolean isFirstTime;

	private LinearLayout mLayoutWhite;

	private View mDatalistFooterview;

	/**
	 * Rows of the data list; the start time of its last entry bounds the next footer fetch.
	 */
	private List<PulseOxiItem> mPulseOxiItems;

	private String currentSelectedGraph;

	/**
	 * Scales line widths, padding, margins and alternate-line height in the chart renderer.
	 */
	private float multiplicationFactor;

	/**
	 * Pairs a measurement with the row view type it is shown as in the list.
	 */
	private class PulseOxiItem implements Comparable<PulseOxiItem>
	{
		/**
		 * View types 0–3; NUMBER_OF_VIEWS is their count. DEFAULT_SIZE is the item count the
		 * footer must exceed before it fetches.
		 */
		public static final int NUMBER_OF_VIEWS = 4;
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		public static final int DEFAULT_SIZE = 3;

		public PulseOxiItem(POMeasurements measurement, int viewType)
		{
			this.measurement = measurement;
			this.viewType = viewType;
		}

		public int viewType;
		public POMeasurements measurement;

		/**
		 * Against a LIST item, returns the other's getDiffFromStartDate minus this one's, both in
		 * whole seconds, so larger values sort first: this 5000 ms, other 9000 ms gives 9 − 5 = 4,
		 * placing this after. Values within the same second compare equal. Against any other view
		 * type it returns 1, so this sorts after that item.
		 */
		@Override
		public int compareTo(PulseOxiItem another)
		{
			if (another.viewType == LIST)
			{
				return (int) ((another.measurement.getDiffFromStartDate() / 1000) - (measurement.getDiffFromStartDate() / 1000));
			} else
			{
				return 1;
			}
		}
	}

	private void initializeDataListingVariables()
	{
		// Inflated with the list as parent but not attached, so the list can add it as a footer
		// with proper layout params.
		mDatalistFooterview = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.footer_layout, mPulseOxiList, false);
		mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
		mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);
		// Footer loads the measurements older than the last one listed
		mDatalistFooterview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With DEFAULT_SIZE or fewer items the tap does nothing.
				if (mPulseOxiItems.size() > PulseOxiItem.DEFAULT_SIZE)
				{
					// Pattern must match the format returned by getStartTime, and is reused to
					// format the end date.
					SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					GraphDateClass graphDateClass = new GraphDateClass();
					Calendar endCalendar = Calendar.getInstance();

					try
					{
						Date endDate = originalDateFormat.parse(mPulseOxiItems.get(mPulseOxiItems.size() - 1).measurement
								.getStartTime());
						endCalendar.setTime(endDate);
						// Subtracts one second so the last listed measurement falls outside the
						// next range; the lenient Calendar rolls 10:00:00 back to 09:59:59.
						endCalendar.set(Calendar.SECOND, endCalendar.get(Calendar.SECOND) - 1);
					} catch (ParseException e)
					{
						// On a parse failure, endCalendar keeps the current time as the end of the
						// range.
						e.printStackTrace();
					}
					graphDateClass.setEndDate(originalDateFormat.format(endCalendar.getTime()));
					// The start date comes from the active mode's list at the current tab; if no
					// branch matches, no start date is set here.
					if (currentGraphModeText.equals("Day"))
					{
						graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
					} else if (currentGraphModeText.equals("Week"))
					{
						graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					} else if (currentGraphModeText.equals("MONTH"))
					{
						graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
					} else if (currentGraphModeText.equals("Year"))
					{
						graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					}
					// The fetch runs only when both dates are non-null and non-empty.
					if (graphDateClass.getStartDate() != null && graphDateClass.getEndDate() != null
							&& !graphDateClass.getStartDate().equals("") && !graphDateClass.getEndDate().equals(""))
					{
						FetchBloodPressureMeasurementTaskForDatalistByDate pulseMeasurementTaskForDatalistByDate = new FetchBloodPressureMeasurementTaskForDatalistByDate();
						pulseMeasurementTaskForDatalistByDate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
					}
				}
			}
		});
	}

	private void initializeGraphVariables()
	{
		initializeGraphArray();
		graphDateClassesForDay = new ArrayList<GraphDateClass>();
		graphDateClassesForWeek = new ArrayList<GraphDateClass>();
		graphDateClassesForMonth = new ArrayList<GraphDateClass>();
		graphDateClassesForYear = new ArrayList<GraphDateClass>();

		tvPulse = (TextView) mGraphLayout.findViewById(R.id.tvPulse);
		// Hidden here; changeSeriesLanguage still sets its text.
		tvPulse.setVisibility(View.GONE);
		graphLayout = (LinearLayout) mGraphLayout.findViewById(R.id.graphLayout);

		mTabLayout = (TabLayout) mGraphLayout.findViewById(R.id.slidingTabsPulseOxi);

		mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				currentTab = Integer.valueOf(tab.getPosition());
				selectTab(currentTab);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
				// Reselection normally does nothing; it redraws only after a record change flagged
				// one of the two fields.
				if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist)
				{
					selectTab(currentTab);
					isRecordDateUpdated = false;
					isRecordUpdatedForGraphAndDatalist = false;
				}
			}
		});
		spinnerPulseOxiGraphMode = (Spinner) mGraphLayout.findViewById(R.id.spinnerPulseOxiGraphMode);
		spinnerPulseOxiGraphType = (Spinner) mGraphLayout.findViewById(R.id.spinnerPulseOxiGraphType);
		spinnerPulseOxiGraphModeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
		spinnerPulseOxiGraphTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_type, mGraphType);
		spinnerPulseOxiGraphMode.setAdapter(spinnerPulseOxiGraphModeAdapter);
		spinnerPulseOxiGraphType.setAdapter(spinnerPulseOxiGraphTypeAdapter);

		initializeChart();

		spinnerPulseOxiGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				if (!isFirstTime)
				{
					// Positions 0–2 fetch with graph type "Day"; position 3 (Year) fetches with
					// "MONTH". A short thread then sets isGraphReset and currentGraph, and sets
					// currentGraphMode to -1, or to 2 for Year.
					if (position == 0)
					{
						currentGraphType = "Day";
						currentGraphModeText = "Day";
						currentGraphMode = 0;
						new Thread(new Runnable()
						{

							@Override
							public void run()
							{
								isGraphReset = true;
								currentGraph = "Day";
								currentGraphMode = -1;
							}
						}).start();

					} else if (position == 1)
					{
						currentGraphType = "Day";
						currentGraphModeText = "Week";
						currentGraphMode = 1;
						new Thread(new Runnable()
						{

							@Override
							public void run()
							{
								isGraphReset = true;
								currentGraph = "Week";
								currentGraphMode = -1;
							}
						}).start();
					} else if (position == 2)
					{
						currentGraphType = "Day";
						currentGraphModeText = "MONTH";
						currentGraphMode = 2;
						new Thread(new Runnable()
						{

							@Override
							public void run()
							{
								isGraphReset = true;
								currentGraph = "MONTH";
								currentGraphMode = -1;
							}
						}).start();

					} else if (position == 3)
					{
						currentGraphType = "MONTH";
						currentGraphModeText = "Year";
						currentGraphMode = 3;
						new Thread(new Runnable()
						{

							@Override
							public void run()
							{
								isGraphReset = true;
								currentGraph = "Year";
								currentGraphMode = 2;
							}
						}).start();

					}

					// Starts the fetch on the thread pool with currentGraphType as its only
					// argument.
					FetchGraphMeasurementTask fetchGlucoseGraphMeasurementTask = new FetchGraphMeasurementTask();
					fetchGlucoseGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { currentGraphType });

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{

			}
		});

		spinnerPulseOxiGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				if (!isFirstTime)
				{
					if (position == 0)
					{
						// Position 0 removes the pulse series and its renderer; position 1 adds
						// both. Series and renderer change together so they stay paired by index.
						currentSelectedGraph = "SpO2 in %";
						mDataset.removeSeries(pulseSeries);
						mRenderer.removeSeriesRenderer(pulseRenderer);
					} else if (position == 1)
					{
						currentSelectedGraph = "SpO2 in % + Pulse";
						mDataset.addSeries(pulseSeries);
						mRenderer.addSeriesRenderer(pulseRenderer);
					}
					isGraphReset = true;
					fillData(currentSelectedGraph);
				} else
				{
					// The first callback only moves the mode spinner to Week, matching the Week
					// default loaded by loadChart. It then clears isFirstTime so later selections
					// take effect.
					spinnerPulseOxiGraphMode.setSelection(1);
					isFirstTime = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}
		});
	}

	private void initializeGraphArray()
	{
		mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
		mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
		mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
		mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);

		// The SpO2 label is read once and reused as the prefix of the combined label.
		String tempString = getResources().getString(R.string.PO60_SpO2_in_Percentage);

		mGraphType[0] = tempString;
		mGraphType[1] = tempString + " + " + getResources().getString(R.string.BPGraph_Type_Pulse);
	}

	/**
	 * loadChart runs only while mChart is null. Later calls reuse the existing dataset and
	 * renderer but still create a new chart view and add it to graphLayout.
	 */
	private void initializeChart()
	{
		if (mChart == null)
		{
			loadChart();
		}

		mChart = ChartFactory.getScatterChartView(getActivity(), mDataset, mRenderer);
		mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mChart.setBackgroundResource(R.color.ilink_white);
		// Sets how close a tap must be to a point to select it.
		mRenderer.setSelectableBuffer(20);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		graphLayout.addView(mChart, params);
	}

	/**
	 * Builds the dataset and renderer, sets the Week view state, and starts the first graph fetch
	 * with type "Day".
	 */
	public void loadChart()
	{
		initChart();
		setRenderingStyle();

		currentGraphType = "Day";
		currentGraphModeText = "Week";
		isGraphReset = true;

		currentGraph = "Week";
		currentGraphMode = -1;

		FetchGraphMeasurementTask fetchGlucoseGraphMeasurementTask = new FetchGraphMeasurementTask();
		fetchGlucoseGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { currentGraphType });
	}

	/**
	 * The annotation series is added to the dataset before spo2Series. The two SeriesItems are
	 * read back by index in changeSeriesLanguage, so their order matters.
	 */
	public void initChart()
	{
		mDataset = new XYMultipleSeriesDataset();
		mDiastolicSeries = new TimeSeries("Diastolic");
		mSystolicSeries = new TimeSeries("Systolic");
		mPulseSeries = new TimeSeries("Pulse");

		spo2Series = new TimeSeries("SpO2");

		pulseSeries = new TimeSeries("Pulse");

		SeriesItem systolicItem = new SeriesItem();
		systolicItem.setType(1);
		systolicItem.setText(getResources().getString(R.string.lblPulseSpo));
		systolicItem.setColor(getResources().getColor(R.color.bp_graph_systolic_datapoint));
		systolicItem.setTextSize(getResources().getDimension(R.dimen.graph_axis_text));

		SeriesItem pulseItem = new SeriesItem();
		pulseItem.setType(1);
		pulseItem.setText("");
		pulseItem.setColor(getResources().getColor(R.color.bp_graph_pulse_datapoint));
		pulseItem.setTextSize(getResources().getDimension(R.dimen.graph_axis_text));

		mDataset.addSeriesItem(systolicItem);
		mDataset.addSeriesItem(pulseItem);
		// set annotation series
		mAnnotationSeries = new AnnotationSeries();
		mDataset.addSeries(mAnnotationSeries);

		mDataset.addSeries(spo2Series);

		mRenderer = new XYMultipleSeriesRenderer();

		// SpO2
		spo2Renderer = new XYSeriesRenderer();
		spo2Renderer.setPointStyle(PointStyle.CIRCLE);
		spo2Renderer.setFillPoints(true);
		spo2Renderer.setLineWidth(2 * multiplicationFactor);
		spo2Renderer.setColor(getResources().getColor(R.color.bp_graph_systolic_datapoint));
		mRenderer.addSeriesRenderer(spo2Renderer);

		// Pulse renderer is added only when the pulse graph type is selected
		pulseRenderer = new XYSeriesRenderer();
		pulseRenderer.setPointStyle(PointStyle.CIRCLE);
		pulseRenderer.setFillPoints(true);
		pulseRenderer.setLineWidth(2 * multiplicationFactor);
		pulseRenderer.setColor(getResources().getColor(R.color.bp_graph_pulse_datapoint));
	}

	/**
	 * Requires initChart to have run, since it rewrites series items 0 and 1 by index.
	 */
	private void changeSeriesLanguage()
	{
		mDataset.getSeriesItem(0).setText(getResources().getString(R.string.BPDatalist_lblPulse));
		mDataset.getSeriesItem(1).setText(getResources().getString(R.string.lblPulseSpoavg));

		tvPulse.setText(R.string.BPDatalist_lblPulse);
	}

	/**
	 * Needs mRenderer from initChart, which is why loadChart calls initChart first.
	 */
	public void setRenderingStyle()
	{
		mRenderer.setShowSeriesItems(true);

		mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
		mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));

		mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));

		mRenderer.setShowCustomTextGridY(true);

		mRenderer.setAntialiasing(true);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setZoomButtonsVisible(false);

		mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
		mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
		mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));

		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setXLabelsPadding(5 * multiplicationFactor);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		mRenderer.setPointSize(getResources().getDimension(R.dimen.graph_data_point));
		mRenderer.setAnnotationPointSize(getResources().getDimension(R.dimen.annotation_data_point));
		mRenderer.setInScroll(true);
		mRenderer.setShowLegend(false);

		mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
		mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));
		mRenderer.setChartTitleTextSize(8 * multiplicationFactor);

		// The top margin is 10 when Constants.multiplicationFactor is 1, otherwise 15, each scaled
		// by the field. With factor 1.5 in the second branch the margins are {22, 60, 0, 45},
		// since the int cast truncates 22.5.
		if (Constants.multiplicationFactor == 1)
		{
			mRenderer.setMargins(new int[] { (int) (10 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor),
					(int) (30 * multiplicationFactor) });
		} else
		{
			mRenderer.setMargins(new int[] { (int) (15 * multiplicationFactor), (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor),
					(int) (30 * multiplicationFactor) });
		}
		mRenderer.setShowTickMarks(false);
		mRenderer.setShowAnnotations(true);
		mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
		mRenderer.setMultiplicationFactor(multiplicationFactor);

		mRenderer.setShowAlternateLines(true);
		mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
		mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));
	}

}
