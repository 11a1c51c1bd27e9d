/*
 * Drives a pulse oximeter screen built as one ListView: the first three rows are an overview card,
 * a chart with date-range tabs and two spinners, and a data-grid header, and one row per stored
 * measurement follows them. The adapter inflates those fixed rows lazily, and their setup methods
 * start AsyncTasks that query PulseDataHelper. Each onPostExecute writes shared fields such as
 * dataList, currentPosition, the per-mode GraphDateClass tab lists, the chart series and
 * mPulseOxiItems, then refreshes the views. Selecting a tab starts two chains: a count query that
 * refills the measurement rows, and fillData, which loads chart points and rebuilds both axes.
 * Event-bus handlers, registered in onResume and dropped in onPause, react to new data, settings
 * changes and device connection status.
 */
package com.cydezo.healthcoach.overview;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseOxiGraphData;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.settings.SettingsInfoScreen;
import com.cydezo.util.BleApi;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import java.util.ArrayList;
import java.util.List;
import org.achartengine.GraphicalView;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.AdapterView;
import com.obbetia.connect.healthmanager.core.util.Constants;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.util.SeriesItem;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDataClass;
import org.achartengine.util.MathHelper;
import android.util.DisplayMetrics;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import android.app.Activity;
import java.util.Collections;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.squareup.otto.Subscribe;
import com.dalnenor.bleapi.events.PoDeviceConnected;
import com.dalnenor.bleapi.events.PulseOxiConnectionStatus;
import com.cydezo.util.Utilities;
import com.dalnenor.bleapi.events.Po60DeviceDisconnected;
import java.util.Arrays;

/**
 * Mode texts used throughout are "Day", "Week", "MONTH" and "Year", with MONTH in capitals. Every
 * branch that picks a tab list, a label layout or a default range compares against exactly these
 * strings, so a new mode or a different spelling has to be added in each of those places.
 */
public class PulseFragmentNew extends Fragment implements View.OnClickListener {
	/**
	 * Two loggers are used side by side: this SLF4J logger receives error reports, while
	 * android.util.Log with TAG receives debug output and most of the same error traces.
	 */
	private final Logger log = LoggerFactory.getLogger(PulseFragmentNew.class);
    private static final String TAG = "PulseFragmentNew";
    
    // Main layout.
    private View pulseoxiFragment= null;
    
    // Overview layout.
    private LinearLayout mOverviewLayout;
    // Graph layout.
    private LinearLayout mGraphLayout;
    // Blue graph tabs and data grid headers.
    private LinearLayout mDataHeaderLayout;

    // Arrays containing data for the spinners.
    private String[] mGraphType = new String[2];
    /**
     * mGraphType holds the two chart-type labels and this array the four mode labels, both filled
     * from string resources in initializeGraphArray. The spinner position, not the shown text,
     * decides the mode, in the order Day, Week, Month, Year.
     */
    private String[] mGraphMode = new String[4]; 
    
    // spinner for PulseOxi Graph mode.-Week/Month/Year
    private Spinner spinnerPulseOxiGraphMode = null;
    // spinner for PulseOxi Graph type. - Day/Week/Month
    private Spinner spinnerPulseOxiGraphType = null;

    /**
     * Container inside the graph row into which initializeChart adds the chart view; each call of
     * initializeChart adds one more view to it.
     */
    private LinearLayout graphLayout = null;
    
    // TabLayout for graph click events.
    private TabLayout mTabLayout=null;
    
    // Spinner's adapter for PulseOxi graph mode.
  	private ArrayAdapter<String> spinnerPulseOxiGraphModeAdapter = null;
  	// Spinner's adapter for PulseOxi graph type.
  	private ArrayAdapter<String> spinnerPulseOxiGraphTypeAdapter = null;
    
    // Calendar classes for graph.
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	/**
	 * Together with the Day list above, one list of tab date ranges per mode.
	 * FetchGraphMeasurementTask empties all four but refills only the list for the current mode
	 * text, and currentTab indexes into that list.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
	
	// Data set and renderer are added to the graph view.
	private XYMultipleSeriesDataset mDataset = null;
	/**
	 * mDataset and mRenderer are created in initChart and shared by every later series, axis and
	 * label update; mChart draws both, so changes become visible after mChart.repaint().
	 */
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	
	// systolic, diastolic and pulse series.
	private TimeSeries mDiastolicSeries = null;
	/**
	 * The diastolic, systolic and pulse TimeSeries here are created in initChart and cleared when
	 * all data is gone; the oximeter points themselves go to spo2Series and pulseSeries, declared
	 * after the constructor.
	 */
	private XYSeriesRenderer mDiastolicRenderer = null;
	
	private TimeSeries mSystolicSeries = null;
	private XYSeriesRenderer mSystolicRenderer = null;
	
	
	private TimeSeries mPulseSeries = null;
	private XYSeriesRenderer mPulseRenderer = null;
	
	/**
	 * Added to the dataset before the SpO2 series in initChart, and cleared before each chart fill
	 * and when all data is gone.
	 */
	private AnnotationSeries mAnnotationSeries = null;

	// Strings used to give reference for selected graph.
	private final String SPO2INPERCENT = "SpO2 in %";
	/**
	 * The same two texts appear as literals in the type spinner listener and in
	 * FetchGraphDataTask, so a change to either value here must be made there as well.
	 */
	private final String SPO2INPERCENT_PULSE = "SpO2 in % + Pulse";
	
	/**
	 * Starts as SpO2 only, matching initChart, which attaches the SpO2 series to the dataset but
	 * leaves the pulse series detached.
	 */
	private String currentSelectedGraph = SPO2INPERCENT;
	
	// Static strings containing graph names.
	public static final String OPTIMUM = "Optimal";
	/**
	 * Together with OPTIMUM above, these are the exact texts getBloodPressureWhoGrade returns,
	 * besides the empty string for a 0/0 reading.
	 */
	public static final String NORMAL = "Normal";
	public static final String HIGHNORMAL = "HighNormal";
	public static final String GRADE1 = "Grade1";
	public static final String GRADE2 = "Grade2";
	public static final String GRADE3 = "Grade3";
	
	/**
	 * Numeric graph identifiers. setZoomData compares fromWhichGraph and currentGraphMode against
	 * the literal values 0 to 4 rather than against these names.
	 */
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;
	private final int GRAPHDAYDURATION = 4;
	
	// This variable is used to check from which graph type user
	// selected the particular record,useful while pin selection.
	private int fromWhichGraph = GRAPHDAY;
	
	// Global variable current graph mode, its text and its respective integer value.
	private String currentGraphType = "Day";
	/**
	 * currentGraph picks the label layout in setXAxisLabels and the tab list in the arrow
	 * handlers; currentGraphModeText picks the tab list elsewhere and is sent as the range type;
	 * currentGraphType, above, is what FetchGraphMeasurementTask passes to the helper. The mode
	 * spinner and loadChart set them together.
	 */
	private String currentGraph = "Week";
	private String currentGraphModeText = "Week";	
	/**
	 * Sent with each chart query and switched on in setXAxisLabels and setZoomData. In this class
	 * only -1 and 2 are assigned to it, 2 being used for the Year mode.
	 */
	private int currentGraphMode = GRAPHNONE;
	// Increase linear layout height respective to graph,one row height * count
	private float multiplicationFactor = 0;
	
	/**
	 * Emptied at the start of each chart fill in FetchGraphDataTask.
	 */
	private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
	
	/**
	 * Points of the chart currently drawn, replaced by each FetchGraphDataTask result and emptied
	 * when the tab-range query returns nothing.
	 */
	ArrayList<PulseOxiGraphData> pulseOxiGraphDatas = new ArrayList<PulseOxiGraphData>();
	// This flag will be true, whenever new data received from device or
	// user manually adds data from add button.
	private boolean isNotificationReceived = false;

	// this will decide during first click
	private boolean isGraphReset = true;

	// To keep track in which position current tab
	// has been visited, to open the respective graph mode tabs.
	private int lastSelectedTab = 0;
	/**
	 * Index into the tab list of the current mode, set by tab selection and by arrow navigation.
	 * fillData and the footer click read the list at this index after checking only that the list
	 * is non-empty, so it must stay below the list's size.
	 */
	private int currentTab = 0;

	// Connection status elements.
	private RelativeLayout connectionStatusLayoutPulseOxi;
	private TextView tvLastConnectedDeviceText, tvLastConnectedDeviceTimestamp;
	private ImageView imgLastConnectedDeviceIndicator;

	/**
	 * Sorted copy of the chart's X label positions, refreshed after each chart fill that returned
	 * points.
	 */
	private Double[] dateLabels;
	private TextView tvPulse;
	
	// Overview module items.
	private TextView tvModuleName = null;
	private TextView tvMeasurementTimestamp = null;
	private TextView tvSp02 = null;
	private TextView tvCurrentspo2Value = null;
	private TextView tvPulselbl = null;
	private TextView tvCurrentPulseValue = null;
	private TextView tvCurrentMinSpo2Value = null;
	private TextView tvCurrentMaxSpo2Value = null;
	private TextView tvCurrentMinSpo2Text = null;
	private TextView tvCurrentMaxSpo2Text = null;
	
	// Data list header items.
	private TextView tvPulseOXiDataListDate = null;
	private TextView tvPulseOxiDataListDuration = null;
	private TextView tvPulseOxiDataListspoavg = null;
	private TextView tvPulseOxiDataListPulseAvg = null;
	

	
	// Sticky data grid header items.
	private TextView tvPulseOXiDataListDateForStickyHeader = null;
	private TextView tvPulseOxiDataListDurationForStickyHeader = null;
	private TextView tvPulseOxiDataListspoavgForStickyHeader = null;
	private TextView tvPulseOxiDataListPulseAvgForStickyHeader = null;
	
	private ImageView imgPulseOxiPrevious = null;
	private ImageView imgPulseOxiNext = null;
	private ImageButton addRecord = null;
	private LinearLayout layoutPulseOxiPrevious = null;
	private LinearLayout layoutPulseOxiNext = null;
	
	private ImageView ivCurrentWHOBackground = null;
	private ImageView ivCurrentWHOPercentage = null;
	
	// Font used for time stamps and addition.
	private Typeface mDigitalTypeFace = null;
	private PulseDataHelper mPulsedataHelper= null;
	// Handler is used to update the UI elements once the device measurement starts. 
	private Handler mHandler = new Handler();
	private boolean isFirstTime= true;
	
	private int sys = 0;
	private int dia = 0;
	private int puls = 0;
	private String grade = "";
	/**
	 * These average, minimum and maximum fields are written in setInitialData and hold the values
	 * of the record the overview card currently shows.
	 */
	private int avgSPO2 = 0;
	private int avgPulse = 0;
	private int minSPO2 = 0;
	private int maxSPO2 = 0;
	/**
	 * Last measurement time read in initOverviewLayout and onOverviewDataUpdate; an empty or null
	 * value means no measurement is stored.
	 */
	private String strLastTimestamp = "";
	
	// This array list contains all the records
	// from data base retrieved with the respective offset.
	ArrayList<POMeasurements> dataList = new ArrayList<POMeasurements>();
	// Stores the total number of measurements we have in our database.
	private int datalistTotalMeasurements = 0;
	// This variable holds the current position on list view.
	private int currentPosition = 0;
	// Footer of the list view.
	private View mDatalistFooterview = null;
	
	// Value based on which we retrieve data from database and populate as per our request in
	// overview list and data list as we don't want a long list to get populated.
	private final int OVERVIEW_RECORDS_LIMIT = 10;
	/**
	 * The queries below pass 10 and 50 as literals, the same sizes as these two constants, so
	 * changing a constant alone does not change a page size.
	 */
	private final int RECORDS_LIMIT = 50;
	
	/**
	 * Set to BOTH or OVERVIEW before a record fetch and reset to -1 once FetchPOMeasurementTask or
	 * the between-dates task finishes; FetchPOMeasurementTask only updates the overview card while
	 * it holds one of those two values.
	 */
	private int requestFrom = -1;
	
	/**
	 * Total number of stored measurements, taken from the helper or adjusted by one on add, edit
	 * and delete. enableDisableArrows compares currentPosition + 1 with it to decide whether
	 * Previous is disabled.
	 */
	private int noOfMeasurements = 0;
	
	// Private class for PulseOxi list
	private class PulseOxiItem implements Comparable<PulseOxiItem> {
		// Types of views in PulseOxi list.
		public static final int OVERVIEW = 0;
		/**
		 * Rows of mPulseOxiItems carry one of these view types. onCreateView adds OVERVIEW, GRAPH
		 * and LIST_HEADER in that order as the first three rows, and the adapter inflates a
		 * different layout for each type.
		 */
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		// Total number of views.
		public static final int NUMBER_OF_VIEWS = 4;
		/**
		 * DEFAULT_SIZE counts those leading fixed rows; code that works on measurement rows starts
		 * at this index or subtracts it from the list size.
		 */
		public static final int DEFAULT_SIZE = 3;
		
		/**
		 * viewType picks the layout; measurement is null for the three fixed rows and is set for
		 * LIST rows.
		 */
		public int viewType;
		public POMeasurements measurement;
		
		public PulseOxiItem(POMeasurements measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}
		
		/**
		 * Against a LIST row the result is the difference of getDiffFromStartDate values in whole
		 * seconds, other minus this: if the other row holds 9000 and this one 4000, the result is
		 * 9 - 4 = 5, so this row sorts after it. Against any other view type the result is 1. The
		 * int cast truncates differences beyond the int range.
		 */
		@Override
		public int compareTo(PulseOxiItem item) {
			if (item.viewType == PulseOxiItem.LIST)
				return (int) ((item.measurement.getDiffFromStartDate() / 1000)
						- (measurement.getDiffFromStartDate() / 1000));
			
			return 1;
		}
	}
	// PulseOxi list items.
	private List<PulseOxiItem> mPulseOxiItems = new ArrayList<PulseOxiItem>();
	private ListView mPulseOxiList;
	private LinearLayout mDataGridHeader;
	/**
	 * Created in onCreateView over mPulseOxiItems; every change to that list must be followed by
	 * notifyDataSetChanged on this adapter.
	 */
	private BloodPressureListAdapter mAdapter;
	// Footer text view to load more measurements.
	private TextView mFooterButton;
	private LinearLayout mLayoutWhite;
	
	private ImageView imgScrollToTop;
	
	/**
	 * Six-entry tables indexed by the SpO2 bands of getColorForStatus and getImageForStatus and
	 * filled in initializeStatusColors; index 5 is the band below 90.
	 */
	private int[] bloodPressureWHOColors = new int[6];
	private int[] bloodPressureWHOImages = new int[6];
	
	// Connection preferences.
	private SharedPreferences sharedPreferences;
	
	/**
	 * Assigned only on devices that report Bluetooth LE; it stays null when that feature is
	 * missing or getInstance throws.
	 */
	private BleApi mBleApi= null;

	/**
	 * Id of the record the overview card showed when new data arrived; FetchPOMeasurementTask
	 * looks it up after reloading so the card shows the same record again.
	 */
	private int overViewCurrentMeasurementId = -1;

	/**
	 * Both flags mark that records changed, the first after new device data and the second after
	 * an edit or delete. While either is set, reselecting the current tab reruns selectTab, and
	 * FetchGraphMeasurementTask keeps the previous tab instead of jumping to the last one.
	 */
	private boolean isRecordUpdatedForGraphAndDatalist = false;
	
	private boolean isRecordDateUpdated = false;
	
	/**
	 * True until a tab-range query returns data; while it is true, the next result with data
	 * selects the last tab.
	 */
	private boolean isNoDataForGraphAndDatalist = true;

	/**
	 * Constructor.
	 */
	public PulseFragmentNew() {
		// Field initializers run before this body, so these assignments leave the same null values
		// the later declarations already give.
		spo2Series = null;
		pulseSeries = null;
		spo2Renderer = null;
		pulseRenderer = null;
	}
	
	private TimeSeries spo2Series = null;
	private TimeSeries pulseSeries = null;
	private XYSeriesRenderer spo2Renderer = null;
	private XYSeriesRenderer pulseRenderer = null;

	private final String SpO2 = "SpO2";
	private final String Pulse = "Pulse";
	
	/**
	 * Builds the screen skeleton: fixed rows, footer, scroll handling and adapter. Overview and
	 * graph content is created later, when the adapter first inflates those rows. The footer view
	 * must exist before addFooterView, so initializeDataListingVariables runs first, and the
	 * footer is added before setAdapter is called.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		pulseoxiFragment =  inflater.inflate(R.layout.pulseoxi_fragment,container, false);
		// Locks the host activity to portrait while this fragment builds its view.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// BleApi is obtained only on devices with Bluetooth LE. When Bluetooth is off or
		// unsupported, the exception is logged, mBleApi stays null and the rest of the screen
		// still loads.
		if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
		 try {
				mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
				mBleApi.setScaleDataTransferMode(0);

			} catch (BleNotEnableException e) {
				log.error("Ble feature is not enabled.",e);
				e.printStackTrace();
			} catch (BleNotSupportedException e) {
				log.error("Ble feature is not supported.",e);
				e.printStackTrace();
			}
              
		}
		
		// Screen width divided by 320 px, used to scale chart line widths, margins and paddings;
		// see getMultiplicationFactor for a worked value.
		multiplicationFactor = getMultiplicationFactor();
		
		mPulsedataHelper = new PulseDataHelper(getActivity());
		// Private preferences file holding the last connected oximeter's name, MAC, connection
		// flag and connection timestamp, which the status methods read.
		sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences",
        		getActivity().MODE_PRIVATE);
		
		// Load and set our font for TextViews.
		mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/digital-7.ttf");
		
		
		
		// Initialize status colors for the connectivity module.
		initializeStatusColors();
		// Initialize connection status views.
		initializeConnectionStatusVariables();
		
		
		// Initialize data list items.
		initializeDataListingVariables();
		
		// Clearing first keeps a repeated onCreateView on the same fragment instance from stacking
		// a second set of fixed rows.
		mPulseOxiItems.clear();
		mPulseOxiItems.add(new PulseOxiItem(null, PulseOxiItem.OVERVIEW));
		mPulseOxiItems.add(new PulseOxiItem(null, PulseOxiItem.GRAPH));
		mPulseOxiItems.add(new PulseOxiItem(null, PulseOxiItem.LIST_HEADER));
		mPulseOxiList = (ListView) pulseoxiFragment
				.findViewById(R.id.pulseOxiList);
		
		// Add our data list footer.
		mPulseOxiList.addFooterView(mDatalistFooterview);
		
		mFooterButton.setVisibility(View.GONE);
		mLayoutWhite.setVisibility(View.VISIBLE);
		
		mPulseOxiList
					.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {

						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// When user scrolled beyond the second record 
							// display sticky header view.
							if (firstVisibleItem > 1) {
								mDataGridHeader.setVisibility(View.VISIBLE);
								imgScrollToTop.setVisibility(View.GONE);
							} else {
								mDataGridHeader.setVisibility(View.GONE);
								imgScrollToTop.setVisibility(View.GONE);
								
							}

						}
					});
		Log.d(TAG,"mPulseOxiItems"+mPulseOxiItems.toString());
		mAdapter = new BloodPressureListAdapter(getActivity(),
					mPulseOxiItems);
		mPulseOxiList.setAdapter(mAdapter);

		// Marks the first FetchPOMeasurementTask result as one that updates the overview card.
		requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
		
		displayToolbar();
		
		return pulseoxiFragment;
	}
	
	/**
	 * Toolbar's initialization.
	 */
	private void displayToolbar() {
		// Initialize toolbar's variable.
		Toolbar parentToolBar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		// Expects the host activity's layout to contain R.id.toolbar with ivInfo and tvSave
		// children; a missing view makes these calls throw a NullPointerException.
		parentToolBar.setVisibility(View.VISIBLE);
		ImageView ivInfo = (ImageView) parentToolBar.findViewById(R.id.ivInfo);
		ivInfo.setVisibility(View.VISIBLE);
		ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.nv_info));
		// Hide the text view for save button, for this particular device.
		((TextView) parentToolBar.findViewById(R.id.tvSave)).setVisibility(View.GONE);
		// Define info button's on click.
		ivInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingsInfoScreen.class);
				intent.putExtra("currentCheckpoint", 4);
				startActivity(intent);
			}
		});
		
		// Set on click listener for navigation icon in toolbar.
		parentToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			// The navigation icon opens the left drawer of the hosting TabbedActivity, so this
			// fragment must be hosted by that activity type or the cast fails.
			@Override
			public void onClick(View v) {
				((TabbedActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}
	
	/**
	 * Initialize views for overview.
	 */
	private void initializeOverviewVariables() {
		
		// Called from initOverviewLayout once the overview row has been inflated, so
		// mOverviewLayout must already be set. The arrow layouts and the add button are routed to
		// this fragment's onClick.
		tvModuleName = (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);
		tvMeasurementTimestamp = (TextView) mOverviewLayout.
				findViewById(R.id.tvBPCurrentTimestamp);
		addRecord = (ImageButton) mOverviewLayout.findViewById(R.id.button_add);
		tvSp02 = (TextView) mOverviewLayout.findViewById(R.id.tvSp02);
		tvCurrentspo2Value = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentspo2Value);
		tvPulselbl = (TextView) mOverviewLayout.findViewById(R.id.tvPulselbl);
		tvCurrentMinSpo2Value = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentMinSpo2Value);
		tvCurrentMaxSpo2Value = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentMaxSpo2Value);
		tvCurrentMinSpo2Text = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentMinSpo2Text);
		tvCurrentMaxSpo2Text =  (TextView) mOverviewLayout.findViewById(R.id.tvCurrentMaxSpo2Text);
		imgPulseOxiPrevious = (ImageView) mOverviewLayout.findViewById(R.id.imgPulseOxiPrevious);
		imgPulseOxiNext = (ImageView) mOverviewLayout.findViewById(R.id.imgPulseOxiNext);
		layoutPulseOxiPrevious = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutPulseOxiPrevious);
		layoutPulseOxiNext = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutPulseOxiNext);
		
		ivCurrentWHOPercentage = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentWHOPercent);
		ivCurrentWHOBackground = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentWHOBackground);

		// Assign custom digital font for the below mentioned items.
		tvCurrentspo2Value.setTypeface(mDigitalTypeFace);
		tvPulselbl.setTypeface(mDigitalTypeFace);
		tvCurrentMaxSpo2Value.setTypeface(mDigitalTypeFace);
		tvCurrentMinSpo2Value.setTypeface(mDigitalTypeFace);
		
		// Add listener for the below mentioned buttons.
		addRecord.setOnClickListener(this);
		layoutPulseOxiPrevious.setOnClickListener(this);
		layoutPulseOxiNext.setOnClickListener(this);
		
	}
	
	/**
	 * Initialize connection status variables.
	 */
	private void initializeConnectionStatusVariables() {
		// These views live in the fragment root, outside the list, so they exist right after
		// inflation. The sticky header starts hidden, and onScroll shows it once the list scrolls
		// past the graph row.
		connectionStatusLayoutPulseOxi = (RelativeLayout) pulseoxiFragment
				.findViewById(R.id.connectionStatusLayoutPulseOxi);
		tvLastConnectedDeviceText = (TextView) pulseoxiFragment
				.findViewById(R.id.tvLastConnectedDeviceText);
		tvLastConnectedDeviceTimestamp = (TextView) pulseoxiFragment
				.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
		imgLastConnectedDeviceIndicator = (ImageView) pulseoxiFragment
				.findViewById(R.id.imgConnectionIndicatorDevice);

		mDataGridHeader = (LinearLayout) pulseoxiFragment
				.findViewById(R.id.dataGridHeader);
		imgScrollToTop = (ImageView) pulseoxiFragment.findViewById(R.id.img_scroll_to_top);

		initializeStickyDataListVariable();
		mDataGridHeader.setVisibility(View.GONE);
		imgScrollToTop.setVisibility(View.GONE);
		imgScrollToTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Jumps back to list position 0, the overview row.
				mPulseOxiList.setSelection(0);
			}
		});
	}
	
	/**
	 * Initialize sticky header data grid item.
	 */
	private void initializeStickyDataListVariable() {
		// Initialize the text views.
		tvPulseOXiDataListDateForStickyHeader = (TextView) mDataGridHeader.findViewById(R.id.tvPulseOXiDataListDate);
		// Uses the same view ids as the header row inside the list, but resolved within the
		// fragment-level mDataGridHeader, so the sticky copy gets its own text views.
		tvPulseOxiDataListDurationForStickyHeader = (TextView) mDataGridHeader.findViewById(R.id.tvPulseOxiDataListDuration);
		tvPulseOxiDataListspoavgForStickyHeader = (TextView) mDataGridHeader.findViewById(R.id.tvPulseOxiDataListspoavg);
		tvPulseOxiDataListPulseAvgForStickyHeader = (TextView) mDataGridHeader.findViewById(R.id.tvPulseOxiDataListPulseAvg);
		// Update data grid header text.
		updateViewForStickyHeader();
	}
	
	/**
	 * Initialize data list item views.
	 */
	private void initializeDatalistVariables() {
		// Initialize the text views.
		tvPulseOXiDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvPulseOXiDataListDate);
		// Runs when the adapter inflates the LIST_HEADER row; until then these fields are null,
		// which updateViewForDataList checks for.
		tvPulseOxiDataListDuration = (TextView) mDataHeaderLayout.findViewById(R.id.tvPulseOxiDataListDuration);
		tvPulseOxiDataListspoavg = (TextView) mDataHeaderLayout.findViewById(R.id.tvPulseOxiDataListspoavg);
		tvPulseOxiDataListPulseAvg = (TextView) mDataHeaderLayout.findViewById(R.id.tvPulseOxiDataListPulseAvg);
		// Update data grid header text.
		updateViewForDataList();
	}


	/**
	 * Inflates the list footer and wires its click to page older measurements of the current tab
	 * into the list; the results are appended after the rows already shown.
	 */
	private void initializeDataListingVariables()
	{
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
				// Pages only while at least one measurement row is shown, because the new end time
				// comes from the last row.
				if (mPulseOxiItems.size() > PulseOxiItem.DEFAULT_SIZE)
				{
					SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					GraphDateClass graphDateClass = new GraphDateClass();
					Calendar endCalendar = Calendar.getInstance();

					try
					{
						// The new end is one second before the last listed row's start, so that
						// row is not fetched again: a row starting at 12:00:00 gives an end of
						// 11:59:59. If parsing fails, the end stays at the current time.
						Date endDate = originalDateFormat.parse(mPulseOxiItems.get(mPulseOxiItems.size() - 1).measurement
								.getStartTime());
						endCalendar.setTime(endDate);
						endCalendar.set(Calendar.SECOND, endCalendar.get(Calendar.SECOND) - 1);
					} catch (ParseException e)
					{
						e.printStackTrace();
					}
					graphDateClass.setEndDate(originalDateFormat.format(endCalendar.getTime()));
					// The start comes from the current tab's range. With a mode text other than
					// these four, the start stays null and the check below skips the query.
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
					if (graphDateClass.getStartDate() != null && graphDateClass.getEndDate() != null
							&& !graphDateClass.getStartDate().equals("") && !graphDateClass.getEndDate().equals(""))
					{
						// Results are appended to mPulseOxiItems by
						// FetchBloodPressureMeasurementTaskForDatalistByDate, which also updates
						// the footer.
						FetchBloodPressureMeasurementTaskForDatalistByDate pulseMeasurementTaskForDatalistByDate = new FetchBloodPressureMeasurementTaskForDatalistByDate();
						pulseMeasurementTaskForDatalistByDate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
					}
				}
			}
		});
	}

	/**
	 * Sets up the graph row when the adapter first inflates it: spinner labels, empty tab lists,
	 * listeners for tabs and spinners, and the chart. initializeChart runs before the spinner
	 * listeners are attached and starts the first tab-range query through loadChart.
	 */
	private void initializeGraphVariables()
	{
		initializeGraphArray();
		// New lists replace any earlier ones; FetchGraphMeasurementTask refills the one for the
		// current mode.
		graphDateClassesForDay = new ArrayList<GraphDateClass>();
		graphDateClassesForWeek = new ArrayList<GraphDateClass>();
		graphDateClassesForMonth = new ArrayList<GraphDateClass>();
		graphDateClassesForYear = new ArrayList<GraphDateClass>();

		tvPulse = (TextView) mGraphLayout.findViewById(R.id.tvPulse);
		// The pulse caption stays hidden until a chart fill runs with the pulse chart type
		// selected.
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
				// The field is stored before selectTab because selectTab and fillData read
				// currentTab, not their argument.
				currentTab = Integer.valueOf(tab.getPosition());
				selectTab(currentTab);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
				// A plain reselect does nothing. Only after a record was added, edited or deleted
				// does it reload the tab's rows and chart, then clear both flags so later
				// reselects are ignored again.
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
				// The first callback is ignored; the type spinner's first callback later sets
				// position 1 on this spinner and clears isFirstTime.
				if (!isFirstTime)
				{
					// Position decides the mode: 0 Day, 1 Week, 2 Month with mode text "MONTH", 3
					// Year. The first three query ranges with type "Day" and graph mode -1; Year
					// queries with type "MONTH" and mode 2, so setXAxisLabels builds month dates
					// for it.
					if (position == 0)
					{
						currentGraphType = "Day";
						currentGraphModeText = "Day";
						isGraphReset = true;
						currentGraph = "Day";
						currentGraphMode = -1;

					} else if (position == 1)
					{
						currentGraphType = "Day";
						currentGraphModeText = "Week";
						isGraphReset = true;
						currentGraph = "Week";
						currentGraphMode = -1;
					} else if (position == 2)
					{
						currentGraphType = "Day";
						currentGraphModeText = "MONTH";
						isGraphReset = true;
						currentGraph = "MONTH";
						currentGraphMode = -1;

					} else if (position == 3)
					{
						currentGraphType = "MONTH";
						currentGraphModeText = "Year";
						isGraphReset = true;
						currentGraph = "Year";
						currentGraphMode = 2;

					}

					// Rebuilds the tabs for the new mode; the chart is refilled once the task's
					// result selects a tab.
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
				// Position 0 detaches the pulse series and its renderer and position 1 attaches
				// them, so the chart shows SpO2 alone or SpO2 with pulse.
				if (!isFirstTime)
				{
					if (position == 0)
					{
						currentSelectedGraph = "SpO2 in %";
						mDataset.removeSeries(pulseSeries);
						mRenderer.removeSeriesRenderer(pulseRenderer);
					} else if (position == 1)
					{
						currentSelectedGraph = "SpO2 in % + Pulse";
						mDataset.addSeries(pulseSeries);
						mRenderer.addSeriesRenderer(pulseRenderer);
					}
					// A forced reset makes setXAxisLabels rebuild the labels and axis range from
					// the tab's dates rather than shifting the current range.
					isGraphReset = true;
					fillData(currentSelectedGraph);
				} else
				{
					// On the first callback, this chooses Week on the mode spinner and ends the
					// first-time state, so both spinners handle later selections.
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

	/**
	 * Writes the label arrays in place instead of replacing them. ArrayAdapter wraps an array with
	 * Arrays.asList, which is backed by that array, so after notifyDataSetChanged the spinners
	 * show the new texts, as updateViewForGraph relies on.
	 */
	private void initializeGraphArray()
	{
		mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
		mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
		mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
		mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);

		String tempString = getResources().getString(R.string.PO60_SpO2_in_Percentage);

		mGraphType[0] = tempString;
		// The second label is the first one joined to the pulse label: texts "SpO2 in %" and
		// "Pulse" would give "SpO2 in % + Pulse".
		mGraphType[1] = tempString + " + " + getResources().getString(R.string.BPGraph_Type_Pulse);
	}

	/**
	 * Creates the chart view over mDataset and mRenderer and adds it to graphLayout. When no chart
	 * exists yet, loadChart first builds dataset and renderer and queues the tab-range query,
	 * since getScatterChartView needs both objects.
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
		mRenderer.setSelectableBuffer(20);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		graphLayout.addView(mChart, params);
	}

	/**
	 * Builds the empty chart model, applies styling and starts in Week mode by queuing
	 * FetchGraphMeasurementTask with currentGraphType. currentGraphModeText must be set before the
	 * task finishes, since onPostExecute files its ranges under that mode.
	 */
	public void loadChart()
	{
		initChart();
		setRenderingStyle();

		currentGraphModeText = "Week";
		isGraphReset = true;

		currentGraph = "Week";
		currentGraphMode = -1;

		FetchGraphMeasurementTask fetchGlucoseGraphMeasurementTask = new FetchGraphMeasurementTask();
		fetchGlucoseGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { currentGraphType });
	}

	/**
	 * Creates a new dataset and renderer. The dataset gets the annotation series and the SpO2
	 * series; the pulse series and its renderer are built here but attached only by the type
	 * spinner. The two SeriesItem entries hold the caption texts and colors that
	 * changeSeriesLanguage later relabels by index 0 and 1.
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
		// Line width scales with the screen: at a factor of 3.375, for a 1080 px wide screen,
		// lines are 6.75 px wide.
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
	 * Relabels the two caption items added in initChart, looked up by index, and the pulse caption
	 * after a language change.
	 */
	private void changeSeriesLanguage()
	{
		mDataset.getSeriesItem(0).setText(getResources().getString(R.string.BPDatalist_lblPulse));
		mDataset.getSeriesItem(1).setText(getResources().getString(R.string.lblPulseSpoavg));

		tvPulse.setText(R.string.BPDatalist_lblPulse);
	}

	/**
	 * Applies fixed colors, sizes and flags to mRenderer, with sizes scaled by
	 * multiplicationFactor. Pan and zoom are off, so the axis ranges come only from
	 * setXAxisLabels, setYAxisLabels and setZoomData.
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

		// Constants.multiplicationFactor, not this fragment's field, chooses between a first
		// margin of 10 or 15; the others are 40, 0 and 30. With a field value of 3.375 the else
		// branch gives 50, 135, 0 and 101 px after int truncation.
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

    /**
     * Turns the current tab's range into yyyy-MM-dd start and end dates and queues
     * FetchGraphDataTask for them. Parsing with yyyy-MM-dd and formatting again drops any time
     * part, because parse stops after the date. With no tab ranges a default range around today is
     * used.
     */
    public void fillData(String graphMode) {
        String startDate = "";
        String endDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if(currentGraphModeText.equals("Day")){
            if(graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {
                    // currentTab must be a valid index into this list; only an empty list is
                    // guarded against.
                    startDate = sdf.format(sdf.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForDay.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Day default with no tabs: today to today.
                Calendar calendar = Calendar.getInstance();
                endDate = sdf.format(calendar.getTime());
                startDate = endDate;
            }
        }else if(currentGraphModeText.equals("Week")){
            if(graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForWeek.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Week default: today back to seven days before. Setting a day of month below 1
                // rolls into the previous month, so day 3 minus 7 lands near the end of the month
                // before.
                Calendar calendar = Calendar.getInstance();
                endDate = sdf.format(calendar.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = sdf.format(calendar.getTime());
            }
        }else if(currentGraphModeText.equals("MONTH")){
            if(graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForMonth.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Month default: the first to the last day of the current month.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                endDate = sdf.format(calendar.getTime());
                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                startDate = sdf.format(calendar.getTime());
            }
        }else if(currentGraphModeText.equals("Year")){
            if(graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForYear.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Calendar.MONDAY and Calendar.MONTH share the value 2, so these set calls write
                // the month field: the end becomes December 31 and the start January 1 of the
                // current year.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MONDAY, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                endDate = sdf.format(calendar.getTime());
                calendar.set(Calendar.MONDAY, calendar.getActualMinimum(Calendar.MONTH));
                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                startDate = sdf.format(calendar.getTime());
            }
        }

        // Nothing is queued when either date stayed empty, which happens after a parse failure.
        if(!startDate.equals("") && !endDate.equals("")){
            GraphDataClass graphDataClass = new GraphDataClass();
            graphDataClass.setType(currentGraphModeText);
            graphDataClass.setCurrentGraphMode(currentGraphMode);
            graphDataClass.setStartDate(startDate);
            graphDataClass.setEndDate(endDate);

            FetchGraphDataTask getData = new FetchGraphDataTask();

            getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataClass);
        }
    }

    /**
     * Adds each point to spo2Series and pulseSeries, then sets the X labels and, on a reset, the X
     * range. The date a point gets depends on graphMode and currentGraphMode; rows with
     * dayDuration 0 feed the date modes, while mode 4 takes only rows with a non-zero dayDuration.
     * A parse failure skips that row but the counter still advances.
     */
    public void setXAxisLabels(ArrayList<PulseOxiGraphData> mpulseData, String graphMode) {
        Date date = null;
        Date startDate = null;
        Date endDate = null;
        int temp = 1;
        int counter = 0;
        mRenderer.clearXTextLabels();
        // the list is walked from its last entry to its first one
        for (counter = (mpulseData.size()-1); counter >= 0; counter--) {
            PulseOxiGraphData pulseData;
            try {
                pulseData = mpulseData.get(counter);
                if (graphMode.equals("Day") || graphMode.equals("Week") || graphMode.equals("MONTH")) {
                    if (currentGraphMode == 2) {
                        // Month-based dates fall on the first of the month: a row with month 3 and
                        // year value Y becomes March 1 of Y.
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(pulseData.getMonth() + "-" + pulseData.getYear());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }

                    } else if (currentGraphMode == 3) {
                        List<Date> curDates = GraphUtilities.getYearsStartEndDate(pulseData.getYear());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(curDates.get(0), pulseData.getSpo2());
                            pulseSeries.add(curDates.get(0), pulseData.getPulse());
                        }
                        date = curDates.get(0);

                    } else if (currentGraphMode == 4) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // Mode 4 places each point at its day plus the helper's time for its
                        // dayDuration; date is then reset to midnight of that day so the start and
                        // end bounds stay whole days.
                        date = sdf.parse(pulseData.getDate() + " " + mPulsedataHelper.getDayDurationTime(pulseData.getDayDuration()));
                        if (pulseData.getDayDuration() != 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = sdf.parse(pulseData.getDate());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(pulseData.getDate());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }

                    }
                } else if (graphMode.equals("Year")) {
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(pulseData.getMonth() + "-" + pulseData.getYear());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                    } else if (currentGraphMode == 3) {
                        List<Date> curDates = GraphUtilities.getYearsStartEndDate(pulseData.getYear());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(curDates.get(0), pulseData.getSpo2());
                            pulseSeries.add(curDates.get(0), pulseData.getPulse());
                        }
                        date = curDates.get(0);
                    } else if (currentGraphMode == 4) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        date = sdf.parse(pulseData.getDate() + " " + mPulsedataHelper.getDayDurationTime(pulseData.getDayDuration()));
                        if (pulseData.getDayDuration() != 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = sdf.parse(pulseData.getDate());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(pulseData.getDate());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                    }
                }
                // temp is 1 only on the first pass, so the last list entry sets startDate and
                // every later pass overwrites endDate, leaving entry 0 as endDate. With a single
                // entry endDate is never set in the loop, hence the assignment right after it.
                if (temp == 1)
                    startDate = date;
                else endDate = date;
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
            temp++;
        }
        if (mpulseData.size() == 1)
            endDate = startDate;
        // Label step per mode: 31 days for mode 2, 7 days for 1, 372 days for 3 and one day
        // otherwise. The long suffix keeps the 31-day and 372-day products from overflowing int; 7
        // days is 604,800,000 ms, which still fits.
        long baseInterval = 24 * 60 * 60 * 1000;// one day
        long interval = 0;
        if (currentGraphMode == 2)
            interval = 31L * 24 * 60 * 60 * 1000;//one month
        else if (currentGraphMode == 1)
            interval = 7 * 24 * 60 * 60 * 1000;//one week
        else if (currentGraphMode == 3)
            interval = 12L * 31 * 24 * 60 * 60 * 1000;//one year
        else interval = 1 * 24 * 60 * 60 * 1000;//one Day

        if (currentGraph.equals("Day")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Only a reset rebuilds labels and range from the data; otherwise setZoomData adjusts
            // the current range.
            if (isGraphReset) {
                isGraphReset = false;
                Date time = null;
                try {
                    time = sdf.parse(sdf.format(endDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                // The Day window spans 12 hours before to 12 hours after midnight of endDate; it
                // is skipped while isNotificationReceived is set.
                if(!isNotificationReceived) {
                    double buffer = 12 * 60 * 60 * 1000;
                    mRenderer.setXAxisMin(time.getTime() - buffer);
                    mRenderer.setXAxisMax(time.getTime() + buffer);
                }
                List<Long> labels = GraphUtilities.generateDateLables(startDate, time, baseInterval, interval);
                // The label pattern is the date setting without its year: "yyyy-MM-dd" becomes
                // "MM-dd", and any other setting keeps its first five characters, so "dd.MM.yyyy"
                // becomes "dd.MM". A remaining "yyyy" is shortened to "yy".
                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length())
                        : Constants.DATE_FORMAT.substring(0, 5);
                dateFormat = dateFormat.replace("yyyy", "yy");
                SimpleDateFormat sdf1 = new SimpleDateFormat(dateFormat, Locale.getDefault());
                for (long label : labels) {
                    String text = sdf1.format(new Date(label));
                    mRenderer.addXTextLabel(label, text);
                }
            } else {
                setZoomData(startDate, endDate, interval);
            }
        } else if (currentGraph.equals("Week")) {
            //Day Month Values
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDate1 = null;
                Date endDate1 = null;
                List<Long> labels = new ArrayList<Long>();
                try {
                    startDate1 = sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    endDate1 = sdf.parse((graphDateClassesForWeek.get(currentTab).getEndDate()));
                    labels.addAll(GraphUtilities.generateDateLables(startDate1, endDate1, 1 * 7 * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String graphDateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length())
                        : Constants.DATE_FORMAT.substring(0, 5);

                graphDateFormat = graphDateFormat.replace("yyyy", "yy");

                SimpleDateFormat format = new SimpleDateFormat(graphDateFormat, Locale.getDefault());
                // When Constants.multiplicationFactor is 1, every second week label gets empty
                // text while its position is kept.
                if(Constants.multiplicationFactor == 1){
                    for(int i=0;i<labels.size();i++){
                        if(i%2 == 0){
                            mRenderer.addXTextLabel(labels.get(i), format.format(new Date(labels.get(i))));
                        }else{
                            mRenderer.addXTextLabel(labels.get(i), "");
                        }
                    }
                }else{
                    for (long label : labels) {
                        Log.d("Week Labels", label+" "+format.format(new Date(label)));
                        mRenderer.addXTextLabel(label, format.format(new Date(label)));
                    }
                }
                // The range extends 17,280,000 ms, 4.8 hours, past each end of the tab.
                mRenderer.setXAxisMin(startDate1.getTime() - 17280000L);
                mRenderer.setXAxisMax(endDate1.getTime() + 17280000L);
            } else {
                setZoomData(startDate, endDate, interval);
            }
        } else if (currentGraph.equals("MONTH")) {
            //week month Values
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                // The label start is moved so the span equals the day count of the start month,
                // counted back from the end date: with a 30-day month and an end on day 30, 30 -
                // 30 + 1 gives day 1. A result at or below zero is rolled by the lenient Calendar
                // into the previous month.
                Calendar calendar = Calendar.getInstance();
                List<Long> labels = new ArrayList<Long>();
                Date startDate1 = null;
                Date endDate1 = null;
                try {
                    startDate1 = sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    endDate1 = sdf.parse((graphDateClassesForMonth.get(currentTab).getEndDate()));

                    calendar.setTime(startDate1);
                    int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                    calendar.setTime(endDate1);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - daysInMonth + 1);
                    startDate1 = calendar.getTime();

                    labels.addAll(GraphUtilities.generateDateLables(startDate1, endDate1, 31L * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length())
                        : Constants.DATE_FORMAT.substring(0, 5);

                dateFormat = dateFormat.replace("yyyy", "yy");

                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
                for (int i=0;i<labels.size();i++) {
                    // Only every sixth label gets text; the rest are kept as blank positions.
                    if(i%6 == 0){
                        mRenderer.addXTextLabel(labels.get(i), format.format(new Date(labels.get(i))));
                    }else{
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                }

                // The Month range extends one day past each end.
                mRenderer.setXAxisMin(startDate1.getTime() - 24 * 60 * 60 * 1000);
                mRenderer.setXAxisMax(endDate1.getTime() + 24 * 60 * 60 * 1000);
            } else {
                setZoomData(startDate, endDate, interval);
            }
        } else if (currentGraph.equals("Year")) {
            //Month	Values
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> labels = new ArrayList<Long>();
                Calendar cal = Calendar.getInstance();
                Date startDate1 = null;
                Date endDate1 = null;
                try {
                    startDate1 = sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    // The last tab end date is moved to the first day of its month before the
                    // monthly labels are generated.
                    cal.setTime(sdf.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate1 = cal.getTime();

                    labels.addAll(GraphUtilities.generateDateLables(startDate1, endDate1, 31L * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat = GraphDatalistHelper.getYearFormat(2, 2, 0);
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());

                for (int i=0;i<labels.size();i++) {
                    if(i%2 == 0){
                        mRenderer.addXTextLabel(labels.get(i), format.format(new Date(labels.get(i))));
                    }else{
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                }

                // The Year range is padded by 892,800,000 ms on each side.
                mRenderer.setXAxisMin(startDate1.getTime() - 892800000L);
                mRenderer.setXAxisMax(endDate1.getTime() + 892800000L);
            } else {
                setZoomData(startDate, endDate, interval);
            }
        }

        // Asks for zero automatic X labels, so only the text labels added above are drawn.
        mRenderer.setXLabels(0);
    }

    /**
     * Builds the Y range and labels from all SpO2 and pulse values together, even when only SpO2
     * is shown, so switching the chart type keeps the same scale. With an empty list only the
     * automatic labels are turned off and the previous Y text labels remain.
     */
    public void setYAxisLabels(ArrayList<PulseOxiGraphData> pulseData, String graphMode) {
        if (pulseData.size() > 0) {
            List<Double> myValues = new ArrayList<Double>();

            for (PulseOxiGraphData data : pulseData) {
                myValues.add(Double.valueOf(data.getSpo2()));
                myValues.add(Double.valueOf(data.getPulse()));
            }

            double[] p = MathHelper.minmax(myValues);

            double[] minmax = GraphUtilities.getYAxisMaxAndMinValues((int) p[0], (int) p[1]);
            double rendermin = minmax[0];
            double rendermax = minmax[1];
            double interval = minmax[2];

            // The axis minimum is the smallest value minus one step, floored at 0, and the maximum
            // the largest value plus one step: values 60 to 99 with a step of 10 give 50 to 109,
            // while a smallest value of 3 gives a minimum of 0.
            if (!(((int) p[0] - interval) < 0.0)) {
                mRenderer.setYAxisMin((int) p[0] - interval);
            } else {
                mRenderer.setYAxisMin(0.0);
            }
            mRenderer.setYAxisMax((int) p[1] + interval);

            // set the label
            int numRenderLabels = (int) ((rendermax - rendermin) / interval);
            // The label count is the helper's range divided by its step; with 11 or more labels
            // removeOddLabels thins them. Each label text is the rounded value followed by four
            // spaces, which with right-aligned Y labels shifts the digits left.
            List<Double> labels = MathHelper.getLabels(rendermin, rendermax, numRenderLabels);

            if (labels.size() >= 11) {
                labels = GraphUtilities.removeOddLabels(labels);
            }
            mRenderer.clearYTextLabels();
            for (Double d : labels) {
                mRenderer.addYTextLabel(d, "" + Math.round(d) + "    ");
            }
        }


        mRenderer.setYLabels(0);
    }

    /**
     * Sets the X labels and, unless isNotificationReceived is set, moves the X range for the
     * non-reset case. The shared pattern: if the current minimum lies beyond the new end, the
     * window jumps to end at dateTo plus half a step; otherwise the minimum moves back half a step
     * and the maximum is set one window width later. Both ends are kept within half a step of the
     * first and last label.
     */
    private void setZoomData(Date from, Date to, long interval) {
        // Set Date for the x axis
        List<Long> dateLabels;
        String dateFormat;
        SimpleDateFormat simpleDateFormat = null;
        // Mode 4: labels run daily from from to one day past to, and the window is 24 hours padded
        // by 12 hours (4.32E07 ms).
        if (currentGraphMode == 4) {
            Date dateTo = new Date(to.getTime() + 86400000L);
            Date dateFrom = new Date(dateTo.getTime() - 43200000L);
            dateLabels = GraphUtilities.generateDateLables(
                    from, dateTo, 86400000L,
                    interval);
            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                    mRenderer.setXAxisMin(dateFrom.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                        mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 4.32E07 + 4.32E07);
                    if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                        mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 4.32E07);
                    }
                }
            }
            // Zoom labels keep six characters of a non year-first format, one more than the reset
            // labels: "dd.MM.yyyy" gives "dd.MM.".
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 6);
            }
            dateFormat = dateFormat.replace("yyyy", "yy");
            simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormat.format(dateLabel));
            }
        } else if (currentGraphMode == 0) {
            // Mode 0: from graph 1 the window is 30 days (2,592,000,000 ms), from graph 4 two days
            // (172,800,000 ms), each padded by 12 hours. For any other fromWhichGraph, dateFrom
            // stays null and the range is left as it was.
            Date dateTo = new Date(to.getTime() + 86400000L);
            Date dateFrom = null;
            if (fromWhichGraph == 1) {
                dateFrom = new Date(dateTo.getTime() - 2592000000L);
            } else if (fromWhichGraph == 4) {
                dateFrom = new Date(dateTo.getTime() - 172800000L);
            }
            dateLabels = GraphUtilities.generateDateLables(
                    from, dateTo, 86400000L,
                    interval);
            if (!isNotificationReceived) {
                if (fromWhichGraph == 1) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(dateFrom.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                            mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        } else if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMin(dateLabels.get(dateLabels.size() - 1) - 4.32E07);
                            mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2.592E09 + 4.32E07);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 4.32E07);
                        }
                    }
                } else if (fromWhichGraph == 4) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(dateFrom.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                            mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 1.728E08 + 4.32E07);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 4.32E07);
                        }
                    }
                }
            }
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 6);
            }
            dateFormat = dateFormat.replace("yyyy", "yy");
            simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormat.format(dateLabel));
            }
        } else if (currentGraphMode == 1) {
            // Mode 1: dateTo is the last day of to's week plus seven days, labels step by 31 days
            // from one week before the first day of from's week, and the window is 42 days from
            // graph 0 or 84 days from graph 2, padded by 3.5 days (3.024E08 ms).
            Date dateTo = null;
            Date dateFrom = null;
            try {
                SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.getDefault());
                Calendar calendarDateFormat = Calendar.getInstance();
                calendarDateFormat.setTime(to);
                String dat = simpleDateFormatYear.format(
                        GraphUtilities.getLastDayOfWeek(calendarDateFormat).getTime());
                dateTo = simpleDateFormatYear.parse(dat);
                dateTo = new Date(dateTo.getTime() + 604800000L);
                if (fromWhichGraph == 0) {
                    dateFrom = new Date(dateTo.getTime() - 3628800000L);
                } else if (fromWhichGraph == 2) {
                    dateFrom = new Date(dateTo.getTime() - 7257600000L);
                }
                // Set Date for the x axis
                calendarDateFormat.setTime(dateFrom);
                String dateFrom1 = simpleDateFormatYear.format(
                        GraphUtilities.getFirstDayOfWeek(calendarDateFormat).getTime());
                dateFrom = simpleDateFormatYear.parse(dateFrom1);
                // Maintain the minimum value
                // one extra week
                // before the first date
                calendarDateFormat.setTime(from);
                dateFrom1 = simpleDateFormatYear.
                        format(GraphUtilities.getFirstDayOfWeek(calendarDateFormat).
                                getTimeInMillis() - 604800000L);
                from = simpleDateFormatYear.parse(dateFrom1);
            } catch (ParseException e) {
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            dateLabels = GraphUtilities.generateDateLables(
                    from, dateTo, 2678400000L,
                    interval);
            if (!isNotificationReceived) {
                if (fromWhichGraph == 0) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(dateFrom.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3.6288E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 3.024E08);
                        }
                    }
                } else if (fromWhichGraph == 2) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(dateFrom.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7.2576E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 3.024E08);
                        }
                    }
                }
            }
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 6);
            }
            dateFormat = dateFormat.replace("yyyy", "yy");
            simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormat.format(dateLabel));
            }
        } else if (currentGraphMode == 2) {
            // Mode 2: labels step by 31 days from January 1 of from's year. November has 30 days,
            // so the lenient Calendar turns day 31 into December 1, and adding 31 days reaches
            // January 1 of the next year. Windows are 744 days from graph 3 or 155 days from graph
            // 1, padded by 15.5 days, and labels show the month name.
            Calendar calendarDateFormatForYear1 = Calendar.getInstance();
            calendarDateFormatForYear1.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarDateFormatForYear1.setTime(from);
            calendarDateFormatForYear1.set(Calendar.MONTH, 0);
            calendarDateFormatForYear1.set(Calendar.DAY_OF_MONTH, 1);
            Date dateFrom = calendarDateFormatForYear1.getTime();
            calendarDateFormatForYear1.setTime(to);
            calendarDateFormatForYear1.set(Calendar.MONTH, 10);
            calendarDateFormatForYear1.set(Calendar.DAY_OF_MONTH, 31);
            Date monthEnd = calendarDateFormatForYear1.getTime();
            Date dateTo = new Date(monthEnd.getTime() + 2678400000L);
            Date mDateFrom = null;
            if (fromWhichGraph == 3) {
                mDateFrom = new Date(monthEnd.getTime() - 64281600000L);
            } else if (fromWhichGraph == 1) {
                mDateFrom = new Date(monthEnd.getTime() - 13392000000L);
            }
            dateLabels = GraphUtilities.generateDateLables(
                    dateFrom, dateTo, 2678400000L,
                    2678400000L);
            if (!isNotificationReceived) {
                if (fromWhichGraph == 3) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(mDateFrom.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 6.42816E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.3392E09);
                        }
                    }
                } else if (fromWhichGraph == 1) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(mDateFrom.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 1.3392E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.3392E09);
                        }
                    }
                }
            }
            SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat(
                    "MMM", Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormatYear.format(dateLabel));
            }
        } else if (currentGraphMode == 3) {
            // Mode 3: both ends move to January 1 of their years; the window is 1116 days
            // (9.64224E10 ms), padded by 186 days (1.60704E10 ms), and labels show the year.
            Calendar calendarDateFormatForYear = Calendar.getInstance();
            calendarDateFormatForYear.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarDateFormatForYear.setTime(from);
            calendarDateFormatForYear.set(Calendar.MONTH, 0);
            calendarDateFormatForYear.set(Calendar.DAY_OF_MONTH, 1);
            Date dateFrom = calendarDateFormatForYear.getTime();
            calendarDateFormatForYear.setTime(to);
            calendarDateFormatForYear.set(Calendar.MONTH, 0);
            calendarDateFormatForYear.set(Calendar.DAY_OF_MONTH, 1);
            Date dateTo = calendarDateFormatForYear.getTime();
            Date dateToEmpty = new Date(dateTo.getTime());
            Date dateFromEmpty = new Date(dateTo.getTime() - 96422400000L);
            dateLabels = GraphUtilities.generateDateLables(
                    dateFrom, dateTo, 32140800000L,
                    currentGraphMode);
            //set the range also
            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > dateToEmpty.getTime()) {
                    mRenderer.setXAxisMin(dateFromEmpty.getTime() - 1.60704E10);
                    mRenderer.setXAxisMax(dateToEmpty.getTime() + 1.60704E10);
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 1.60704E10);
                        mRenderer.setXAxisMax(dateToEmpty.getTime() + 1.60704E10);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.60704E10);
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 1.60704E10);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 9.64224E10 + 1.60704E10);
                    if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                        mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.60704E10);
                    }
                }
            }
            SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat(
                    "yyyy", Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormatYear.format(dateLabel));
            }
        }
    }

    /**
     * Shows the load-more text while fewer measurement rows are listed than
     * datalistTotalMeasurements counts for the tab, and the blank footer otherwise. Example: 53
     * items hold 50 rows, so a total of 120 shows the button and a total of 50 hides it.
     */
    private void setFooterView() {
        if (mPulseOxiItems.size() - 3 < datalistTotalMeasurements) {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        } else {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the rows and the chart for currentTab of the current mode. The parameter only becomes
     * lastSelectedTab, so callers set currentTab first. The count task starts the row reload and
     * fillData the chart reload, both asynchronously. When currentTab is out of range the range
     * stays empty, the count task returns 0 and the rows are cleared.
     */
    private void selectTab(int lastSelectedTab) {
        GraphDateClass graphDateClass = new GraphDateClass();

        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
            }

        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
            }

        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > currentTab) {
                graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
                graphDateClass.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
            }
        }

        FetchCountOfBloodPressureMeasurementTaskForDatalistByDate fetchPODataTask = new FetchCountOfBloodPressureMeasurementTaskForDatalistByDate();
        fetchPODataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        isGraphReset = true;
        fillData(currentSelectedGraph);
        this.lastSelectedTab = lastSelectedTab;
    }

    /**
     * Routes the overview's arrow layouts and add button, registered in
     * initializeOverviewVariables; other ids fall through without action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutPulseOxiNext:
                onNextClick(true);
                break;
            case R.id.layoutPulseOxiPrevious:
                onPreviousClick(true);
                break;
            case R.id.button_add:
                openDataEditScreen();
                break;
        }
    }

    /**
     * Arguments for FetchPOMeasurementTask: the id and start time of the record to page from, or
     * id -1 with an end-of-day time to load the newest records, plus the row limit.
     */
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
     * Moves the overview one record further along dataList. When the new position is past the
     * loaded records, it requests 10 more starting from the last loaded record's id and time and
     * shows the record once they arrive; otherwise it shows it at once and, for user clicks,
     * switches the graph tab to the one holding the record. With an empty dataList both arrows are
     * disabled and the position is not changed.
     */
    private void onPreviousClick(boolean clickedByUser) {

        if (dataList != null && dataList.size() > 0) {
            if (clickedByUser) {
                currentPosition += 1;
            }
            // Example: with 10 records loaded, a click moves position 9 to 10, past the end, so
            // the next page is fetched; FetchPOMeasurementTask steps the position back when no
            // rows come.
            if (currentPosition > (dataList.size() - 1)) {

                MeasurementParam param = new MeasurementParam();
                param.setId(dataList.get(dataList.size() - 1).getPOMeasurementId());
                param.setMeasurementTime(dataList.get(dataList.size() - 1).getStartTime());
                param.setLimit(10);
                requestFrom =  Enumeration.DataRequestedFrom.BOTH.getValue();
                new FetchPOMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

            } else {
                setInitialData(currentPosition);
                enableDisableArrows();

                int selectedTab = 0;
                if (clickedByUser) {
                    if (dataList != null && dataList.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < dataList.size()) {
                            POMeasurements measurements = dataList.get(currentPosition);
                            // getLabelIndex maps the record's start time to the index of its tab
                            // in the list of the current mode.
                            if (currentGraph == "Day") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurements.getStartTime());
                            } else if (currentGraph == "Week") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurements.getStartTime());
                            } else if (currentGraph == "MONTH") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurements.getStartTime());
                            } else if (currentGraph == "Year") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurements.getStartTime());
                            }
                            // The tab switch runs 200 ms later; selecting the tab also fires
                            // onTabSelected, and selectTab then reloads the tab's rows and chart.
                            if (selectedTab != currentTab) {
                                currentTab = selectedTab;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TabLayout.Tab tab = mTabLayout.getTabAt(currentTab);
                                        tab.select();
                                        selectTab(currentTab);
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }
        } else {
            // disable previous and next arrows
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Moves the overview one record back toward index 0 and switches the graph tab like
     * onPreviousClick. Below 0 the position is reset to 0, and only the arrow states are updated.
     */
    private void onNextClick(boolean clickedByUser) {
        if (clickedByUser) {
            currentPosition -= 1;
        }
        if (currentPosition > -1) {
            setInitialData(currentPosition);
            int selectedTab = 0;
            if (clickedByUser) {
                if (dataList != null && dataList.size() > 0) {
                    if (currentPosition >= 0 && currentPosition < dataList.size()) {
                        POMeasurements measurements = dataList.get(currentPosition);
                        if (currentGraph == "Day") {
                            selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurements.getStartTime());
                        } else if (currentGraph == "Week") {
                            selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurements.getStartTime());
                        } else if (currentGraph =="MONTH") {
                            selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurements.getStartTime());
                        } else if (currentGraph == "Year") {
                            selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurements.getStartTime());
                        }
                        if (selectedTab != currentTab) {
                            currentTab = selectedTab;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TabLayout.Tab tab = mTabLayout.getTabAt(currentTab);
                                    tab.select();
                                    selectTab(currentTab);
                                }
                            }, 200);
                        }
                    }
                }
            }
        } else {
            currentPosition = 0;
        }
        enableDisableArrows();
    }

    @Override
    public void onPause() {
        super.onPause();
        BleApi.unRegisterForNotifications(this);
    }

    /**
     * Each return to the foreground refreshes the connection status row and registers for events;
     * PulseDataHelper is recreated if it is missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (mPulsedataHelper == null) {
                mPulsedataHelper = new PulseDataHelper(getActivity());
            }
            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }
        BleApi.registerForNotifications(this);
    }

    /**
     * Reloads the header texts from resources, for example after a language change; each view is
     * null-checked because the header row may not have been inflated yet.
     */
    private void updateViewForDataList() {
        if (getActivity() == null) return;

        if (tvPulseOXiDataListDate != null) {
            tvPulseOXiDataListDate.setText(getResources().getString(R.string.Datalist_lblDate) + " / " + getResources().getString(R.string.lblPulseStartTime));
        }

        if (tvPulseOxiDataListDuration != null) {
            tvPulseOxiDataListDuration.setText(getResources().getString(R.string.DataExport_PDF_Duration));
        }

        if (tvPulseOxiDataListspoavg != null) {
            tvPulseOxiDataListspoavg.setText(getResources().getString(R.string.pulse_sp));
        }

        if (tvPulseOxiDataListPulseAvg != null) {
            tvPulseOxiDataListPulseAvg.setText(getResources().getString(R.string.lblPulseAvg));
        }
    }

    /**
     * Same refresh for the fragment-level sticky header, which exists from onCreateView on.
     */
    private void updateViewForStickyHeader() {
        if (getActivity() == null) return;

        if (tvPulseOXiDataListDateForStickyHeader != null) {
            tvPulseOXiDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
        }

        if (tvPulseOxiDataListDurationForStickyHeader != null) {
            tvPulseOxiDataListDurationForStickyHeader.setText(R.string.DataExport_PDF_Duration);
        }

        if (tvPulseOxiDataListspoavgForStickyHeader != null) {
            tvPulseOxiDataListspoavgForStickyHeader.setText(R.string.pulse_sp);
        }

        if (tvPulseOxiDataListPulseAvgForStickyHeader != null) {
            tvPulseOxiDataListPulseAvgForStickyHeader.setText(R.string.BPGraph_Type_Pulse);
        }
    }

    /**
     * initializeGraphArray rewrites the arrays the spinner adapters show, so notifying both
     * adapters redraws the spinner texts.
     */
    private void updateViewForGraph() {
        if (getActivity() == null) return;

        initializeGraphArray();
        if (spinnerPulseOxiGraphModeAdapter != null) {
            spinnerPulseOxiGraphModeAdapter.notifyDataSetChanged();
        }

        if (spinnerPulseOxiGraphTypeAdapter != null) {
            spinnerPulseOxiGraphTypeAdapter.notifyDataSetChanged();
        }
    }

    private void updateViewForOverview() {
        if (getActivity() == null) return;

        if (tvModuleName != null)
            tvModuleName.setText(R.string.DeviceSelection_Lbl_PO60);

        if (tvSp02 != null)
            tvSp02.setText(R.string.lblPulseSpo);

        if (tvPulselbl != null)
            tvPulselbl.setText(R.string.BPDatalist_lblPulse);

        if (tvCurrentMinSpo2Text != null) {
            tvCurrentMinSpo2Text.setText(R.string.pulse_min);
        }

        if (tvCurrentMaxSpo2Text != null) {
            tvCurrentMaxSpo2Text.setText(R.string.pulse_max);
        }
    }

    /**
     * Screen width in pixels divided by 320: 1080 px gives 3.375 and 720 px gives 2.25. The
     * fragment must be attached to an activity.
     */
    private float getMultiplicationFactor() {

        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (float) metrics.widthPixels / 320.0f;
    }

    /**
     * Returns the last measurement time moved to 23:59:59 of the same day, e.g. 10:15:30 becomes
     * 23:59:59, giving an end bound that covers that whole day. Returns an empty string when no
     * timestamp exists, the helper is missing or parsing fails.
     */
    private String getLastPOMeasurementTimestamp() {

        String selectedDate = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            if (mPulsedataHelper != null) {
                String lastTimestamp = mPulsedataHelper.getLastPOMeasurementTimestamp();

                if (lastTimestamp != null && lastTimestamp != "") {
                    // end of the day of the last measurement
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFormat.parse(lastTimestamp));
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);

                    selectedDate = dateFormat.format(calendar.getTime());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to read last measurement timestamp", e);
            log.error("Unable to read last measurement timestamp", e);
        }
        return selectedDate;
    }

    /**
     * Maps SpO2 to six bands: below 90 the bp_indicator_red image at index 5, 90 to 91 index 4, 92
     * to 93 index 3, and 94 to 95, 96 to 97 and 98 or more the green image at indexes 2, 1 and 0.
     * Example: 93 returns index 3, 98 index 0.
     */
    public int getImageForStatus(int oxyVal) {
        if (oxyVal < 90)
            return bloodPressureWHOImages[5];
        else if (oxyVal <= 91 && oxyVal >= 90)
            return bloodPressureWHOImages[4];
        else if (oxyVal >= 92 && oxyVal <= 93)
            return bloodPressureWHOImages[3];
        else if (oxyVal >= 94 && oxyVal <= 95)
            return bloodPressureWHOImages[2];
        else if (oxyVal <= 97 && oxyVal >= 96)
            return bloodPressureWHOImages[1];
        else
            return bloodPressureWHOImages[0];
    }

    /**
     * Fills both status tables, and must run before any band lookup; index 0 is the best band, and
     * the first three entries use the same green image.
     */
    private void initializeStatusColors() {
        /* Status colors */
        bloodPressureWHOColors[0] = R.color.overview_bp_who_grade_optimal;
        bloodPressureWHOColors[1] = R.color.overview_bp_who_grade_normal;
        bloodPressureWHOColors[2] = R.color.overview_bp_who_grade_high_normal;
        bloodPressureWHOColors[3] = R.color.overview_bp_who_grade_mild_hypertension;
        bloodPressureWHOColors[4] = R.color.overview_bp_who_grade_moderate_hypertension;
        bloodPressureWHOColors[5] = R.color.overview_bp_who_grade_severe_hypertension;
        /* Status images */
        bloodPressureWHOImages[0] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[1] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[2] = R.drawable.bp_indicator_green;
        bloodPressureWHOImages[3] = R.drawable.bp_indicator_yellow;
        bloodPressureWHOImages[4] = R.drawable.bp_indicator_orange;
        bloodPressureWHOImages[5] = R.drawable.bp_indicator_red;
    }

	/**
	 * Shows the record at the given index on the overview card: average SpO2 and pulse, minimum
	 * and maximum SpO2, the marker on the status scale and the timestamp. A value of 0 is shown as
	 * "-". An index outside dataList, an empty list or a null record blanks the card and disables
	 * both arrows. The parameter shadows the field, so currentPosition itself is not changed here.
	 */
	private void setInitialData(int currentPosition) {
		Log.d(TAG, "setInitialData" + currentPosition);
		if(dataList != null && dataList.size() > 0)
		{
			if(currentPosition >= 0 && currentPosition < dataList.size())
			{
				POMeasurements poMeasurement = dataList.get(currentPosition);
				if (poMeasurement != null) {
					Log.d(TAG, "setInitialData" + dataList.get(currentPosition));

					Log.d(TAG, "poMeasurement" + poMeasurement);

					avgSPO2 = poMeasurement.getSPO2AvgVal();
					avgPulse = poMeasurement.getPulseAvgVal();
					minSPO2 = poMeasurement.getSPO2MinVal();
					maxSPO2 = poMeasurement.getSPO2MaxVal();

					if(avgPulse == 0)
						tvPulselbl.setText("-");
					else
						tvPulselbl.setText(String.valueOf(avgPulse));

					if(avgSPO2 == 0)
						tvCurrentspo2Value.setText("-");
					else
						tvCurrentspo2Value.setText(String.valueOf(avgSPO2));

					if(maxSPO2 == 0)
						tvCurrentMaxSpo2Value.setText("-");
					else
						tvCurrentMaxSpo2Value.setText(String.valueOf(maxSPO2));

					if(minSPO2 == 0)
						tvCurrentMinSpo2Value.setText("-");
					else
						tvCurrentMinSpo2Value.setText(String.valueOf(minSPO2));

					tvCurrentMaxSpo2Value.setTextColor(getResources().getColor(R.color.overview_status_unit));

					// The marker is only shown when an average SpO2 exists.
					if(! tvCurrentspo2Value.getText().toString().equals("-")){

						// position the status marker along the background scale, clamped to its width
						float backgroundWidth = ivCurrentWHOBackground.getWidth();
						// The scale is split into 48 units and getPercentageForStatus picks a
						// unit: with a 480 px background, SpO2 95 gives 20 units, so x = 10 × 20 =
						// 200 px, and SpO2 85 gives 440 px. Before the background has been laid
						// out its width is 0, which puts the marker at 0.
						float x = (backgroundWidth / 48) * getPercentageForStatus(avgSPO2);
						if(x > ivCurrentWHOBackground.getWidth())
							x = ivCurrentWHOBackground.getWidth();

						ivCurrentWHOPercentage.setVisibility(View.VISIBLE);
						ivCurrentWHOPercentage.setImageResource(getImageForStatus(avgSPO2));

						ivCurrentWHOPercentage.setX(x);
					} else {
						ivCurrentWHOPercentage.setVisibility(View.INVISIBLE);
					}

					setMeasurementDateTime(poMeasurement);
				}
				else
					hideTextViewForNoData();
			}
			else
			{
				hideTextViewForNoData();
			}
		}
		else
		{
			hideTextViewForNoData();
		}
	}

	/**
	 * Blanks the card; the empty timestamp text is what the timestamp refresh in
	 * onOverviewDataUpdate treats as nothing to redraw.
	 */
	private void hideTextViewForNoData(){
		tvMeasurementTimestamp.setText("");
		tvCurrentspo2Value.setText("-");
		tvPulselbl.setText("-");
		tvCurrentMinSpo2Value.setText("-");
		ivCurrentWHOPercentage.setVisibility(View.INVISIBLE);
		tvCurrentMaxSpo2Value.setText("-");
		disablePreviousButton();
		disableNextButton();
	}

	private void disablePreviousButton() {
		layoutPulseOxiPrevious.setEnabled(false);
		imgPulseOxiPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
	}

	private void enablePreviousButton() {
		layoutPulseOxiPrevious.setEnabled(true);
		imgPulseOxiPrevious.setImageResource(R.drawable.white_arrow_pre);
	}

	private void disableNextButton() {
		layoutPulseOxiNext.setEnabled(false);
		imgPulseOxiNext.setImageResource(R.drawable.white_arrow_disable);
	}

	private void enableNextButton() {
		layoutPulseOxiNext.setEnabled(true);
		imgPulseOxiNext.setImageResource(R.drawable.white_arrow);
	}

	/**
	 * Next is disabled at index 0 and Previous at the last index of noOfMeasurements: with 5
	 * measurements, index 0 enables only Previous and index 4 only Next. The check uses the stored
	 * total, not the loaded count, so Previous stays enabled while more records can still be paged
	 * in.
	 */
	private void enableDisableArrows() {
		if(dataList != null && dataList.size() > 0){
			if(currentPosition == 0){
				disableNextButton();
			}else{
				enableNextButton();
			}

			if(currentPosition + 1 == noOfMeasurements){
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
	 * Shows the measurement's start date and time.
	 *
	 * @param measurement
	 */
	private void setMeasurementDateTime(POMeasurements measurement) {
		// Formats the start date with Constants.DATE_FORMAT and the time of the start timestamp
		// with the 24- or 12-hour setting. If TIME_FORMAT starts with neither "24" nor "12", the
		// full "yyyy-MM-dd HH:mm:ss" pattern formats the time part. When both strings are empty
		// the old text stays; any parse failure empties it.
		String dateTime;
		String tempTime;
		String finalDate;
		String fianlTime;
		String finalDateAndTime;
		dateTime = measurement.getStartDate();
		tempTime = measurement.getStartTime();
		Date date;
		if (dateTime.equals("") && tempTime.equals("")) {
		} else {
			try {
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault());
				date = inputFormat.parse(dateTime);
				SimpleDateFormat finalSDF = new SimpleDateFormat(
                        Constants.DATE_FORMAT, Locale.getDefault());
				finalDate = finalSDF.format(date);


				SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				date = SDF.parse(tempTime);

				if (Constants.TIME_FORMAT.startsWith("24")) {
					SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());
				} else if (Constants.TIME_FORMAT.startsWith("12")) {
					SDF = new SimpleDateFormat("hh:mm a", Locale.getDefault());
				}

				fianlTime = SDF.format(date);
				finalDateAndTime = finalDate + " " + fianlTime;
				if (tvMeasurementTimestamp != null) {
					tvMeasurementTimestamp.setText(finalDateAndTime);
				}
			} catch (Exception e) {
				Log.e(TAG, "setDateAndTime()", e);

				if (tvMeasurementTimestamp != null) {
					tvMeasurementTimestamp.setText("");
				}
			}
		}
	}

	/**
	 * Starts the add screen through the activity with request code PULSE_ADD_RECORD, which
	 * onActivityResult below handles; Constants.IS_NEW_TASK and activityContext are set before the
	 * screen starts.
	 */
	private void openDataEditScreen() {
		Constants.IS_NEW_TASK = true;
		Constants.activityContext = getActivity();
		final Intent updateInfoIntent = new Intent(getActivity(), PulseUpdateData.class);
		updateInfoIntent.putExtra("isUpdatedRecord", false);
		updateInfoIntent.putExtra("orientation", 0);
		getActivity().startActivityForResult(updateInfoIntent,
				RequestIdentifier.PULSE_ADD_RECORD);
	}

	/**
	 * Merges the result of the add or edit screen into dataList, the measurement rows and the
	 * chart without a full reload. Only RESULT_OK with a data intent is handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "pulseoxiFragmentNew" + " :: " + "onActivityResult :" + "RequestCode : " + requestCode + "  :: " + " ResultCode : " + resultCode);

		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == RequestIdentifier.PULSE_ADD_RECORD) {

				Bundle bundle = data.getExtras();
				Log.d(TAG,">>>>>>>>>"+bundle);
				POMeasurements currentMeasurement = bundle.getParcelable("CurrentMeasurementBP");

				//PULSEOXI
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);


				Calendar newCalendar=Calendar.getInstance();
				try {
						newCalendar.setTime(sdf2.parse(currentMeasurement.getStartDate()));
				}
				 catch (ParseException e) {
					 e.printStackTrace();
				}

				// Tab ranges are rebuilt only when the new record's date is no more than four
				// years before now; an older record changes only the overview list.
				Calendar oldCalendar=Calendar.getInstance();
				oldCalendar.set(Calendar.YEAR,oldCalendar.get(Calendar.YEAR)-4);

				if(dataList == null)
					dataList = new ArrayList<>();

				if(dataList.size() > 0){
					Date newDate = null;
					Date newestDataDate = null;
					Date oldestDataDate = null;
					try {

						oldestDataDate = sdf.parse(dataList.get(0)
								.getStartTime());
						newDate = sdf.parse(currentMeasurement.getStartTime());
						newestDataDate = sdf.parse(dataList.get(dataList.size() - 1)
								.getStartTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// A record later than the last entry that is not earlier than the first goes
					// to index 0 and is shown; a record later than the last but earlier than the
					// first is added and the list sorted. Any other record is only added when
					// every stored record is already loaded, that is when dataList.size() equals
					// noOfMeasurements.
					if(newDate != null && newestDataDate != null && oldestDataDate != null && newDate.getTime()>newestDataDate.getTime()) // newly added record is newer than the last record in the list
					{
						if(newDate.getTime() >= oldestDataDate.getTime())
						{
							dataList.add(0, currentMeasurement);
							currentPosition = 0;
							setInitialData(currentPosition);
							disableNextButton();
							if(dataList.size() > 1)
								enablePreviousButton();

						}else{
							dataList.add(currentMeasurement);
							Collections.sort(dataList);
							enableDisableArrows();
						}

						noOfMeasurements ++;
					}
					else if(dataList.size() == noOfMeasurements) {
						dataList.add(currentMeasurement);
						Collections.sort(dataList);
						noOfMeasurements ++;
						enablePreviousButton();
					}
				}else{
					// In an empty list the new record becomes the only entry and is shown at index
					// 0.
					dataList.add(currentMeasurement);
					noOfMeasurements = 1;

					currentPosition = 0;
					setInitialData(currentPosition);
					disablePreviousButton();
				}
				if (newCalendar.getTimeInMillis()>= oldCalendar.getTimeInMillis()){
					FetchGraphMeasurementTask fetchGraphMeasurementTask=new FetchGraphMeasurementTask();
					fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
				}
			}
			else if (requestCode == RequestIdentifier.PULSE_UPDATE_RECORD) {

				//DELETE ACTIONS OR UPDATE ACTIONS

				if(Constants.pulse_record_delete){
					// The edit screen reports a delete through Constants.pulse_record_delete and
					// the id in "DeletedRecordId"; the flag is cleared at once so the next result
					// is read as an edit.
					Constants.pulse_record_delete = false;
					if(dataList != null && dataList.size() > 0){
						int delRecordId = data.getIntExtra("DeletedRecordId", 0);
						try {
							int index = -1;
							if (dataList != null) {
								for (POMeasurements poMeasurement : dataList) {
									if (poMeasurement.getPOMeasurementId() == delRecordId) {
										index = dataList.indexOf(poMeasurement);
										break;
									}
								}
								if(index > -1){
									dataList.remove(index);
									noOfMeasurements --;
								}

								if(noOfMeasurements > 0){
									// When the shown record was deleted, the view steps back one
									// place, staying at 0 for the first entry. Deleting an earlier
									// record moves the position back so it keeps the shown record.
									if(index == currentPosition){
										if(index > 0){
											currentPosition = currentPosition - 1;
										}
										setInitialData(currentPosition);
									}else if(index > -1 && index < currentPosition){
										currentPosition = currentPosition - 1;
									}
								}else{
									hideTextViewForNoData();
								}
								enableDisableArrows();
							}
							isRecordDateUpdated = true;
							// Removes the list row the user tapped, whose index the adapter stored
							// in Constants.pulse_list_itemposition, then reloads the tab ranges so
							// the chart drops the point.
							mPulseOxiItems.remove(Constants.pulse_list_itemposition);
							mAdapter.notifyDataSetChanged();
							FetchGraphMeasurementTask fetchGraphMeasurementTask=new FetchGraphMeasurementTask();
							fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}else{
					// An edit removes the stored copy by id and reinserts the new one: at index 0
					// when it is later than the first entry; before the last entry and sorted when
					// earlier than the last and the list is not a multiple of 10 or is fully
					// loaded; else appended and sorted when the size is not a multiple of 10. A
					// record meeting none of these stays out of dataList, and noOfMeasurements
					// remains one lower.
					Bundle bundle = data.getExtras();
					final int position = Constants.pulse_list_itemposition;
					POMeasurements currentMeasurement = bundle.getParcelable("CurrentMeasurementBP");
					SimpleDateFormat sdf = null;
					Date newDate = null;
					Date newestDataDate = null;
					Date oldestDataDate = null;


					if(currentMeasurement != null)
					{
						if(dataList != null && dataList.size() > 0){
							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

							try {
								newDate = sdf.parse(currentMeasurement.getStartTime());
								newestDataDate = sdf.parse(dataList.get(dataList.size() - 1)
										.getStartTime());
								oldestDataDate = sdf.parse(dataList.get(0)
										.getStartTime());
								int index = -1;
								for (POMeasurements poMeasurement : dataList) {
									if (poMeasurement.getPOMeasurementId() == currentMeasurement.getPOMeasurementId()) {
										index = dataList.indexOf(poMeasurement);
										break;
									}
								}

								if (index > -1) {
									dataList.remove(index);
									noOfMeasurements --;

									if(dataList.size() > 0){
										if(newDate.getTime() > oldestDataDate.getTime()){
											dataList.add(0, currentMeasurement);
											noOfMeasurements ++;
										}else {
											if (newDate.getTime() < newestDataDate.getTime() && (dataList.size() % 10 != 0 || dataList.size() == noOfMeasurements)) {
												// newly added record older date then last record
												dataList.add(dataList.size() - 1, currentMeasurement);
												noOfMeasurements ++;

												Collections.sort(dataList);
											} else if(dataList.size() % 10 != 0) {
												dataList.add(currentMeasurement);
												noOfMeasurements ++;
												Collections.sort(dataList);
											}
										}
									}else{
										dataList.add(currentMeasurement);
										noOfMeasurements ++;
									}
								}

								setInitialData(currentPosition);
								enableDisableArrows();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						// The row is updated in place only when its start time is unchanged to the
						// minute and the id matches; then only the chart is refilled. A changed
						// time reloads the tab ranges, since the record may now belong to another
						// tab, with isRecordDateUpdated keeping the selected tab.
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
						try {
							long currentDate = sdf1.parse(currentMeasurement.getStartTime()).getTime();
							long prevDate = sdf1.parse(mPulseOxiItems.get(position).measurement.getStartTime()).getTime();
							if(currentDate == prevDate && currentMeasurement.getPOMeasurementId() == mPulseOxiItems.get(position).measurement.getPOMeasurementId())
							{
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										fillData(currentSelectedGraph);
									}
								});

								mPulseOxiItems.get(position).measurement = currentMeasurement;
								mAdapter.notifyDataSetChanged();
							}else{
								isRecordDateUpdated = true;
								FetchGraphMeasurementTask fetchGraphMeasurementTask=new FetchGraphMeasurementTask();
								fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
							}

						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}
	}



    /**
     * Handles event-bus updates. New pulse data reloads the overview records and the tab ranges;
     * no remaining data clears every list, series and tab. Settings changes refresh texts, tab
     * labels, the timestamp and the rows, each on the UI thread. The helper queries at the start
     * run on whatever thread posts the event.
     */
    @Subscribe
  public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {

        Log.d(TAG,"Pulse data -> "+event.isBloodPressureDataUpdated() );

        if(event.isPulseDataUpdated()){

            requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();


            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());



            strLastTimestamp = mPulsedataHelper.getLastPOMeasurementTimestamp();
            noOfMeasurements = mPulsedataHelper.getMeasurementsCount();

            if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements!= 0) {

                if (dataList != null && dataList.size() > 0 ) {

                    final String startTime = dataList.get(dataList.size() - 1).getStartTime();

                    // Remembers the shown record's id for FetchPOMeasurementTask; currentPosition
                    // must be a valid index here. The between-dates task queued below shows index
                    // 0 instead.
                    if(overViewCurrentMeasurementId != dataList.get(currentPosition).getPOMeasurementId())
                        overViewCurrentMeasurementId = dataList.get(currentPosition).getPOMeasurementId();

                    // The range runs from the last list entry's start to the end of the last
                    // measurement's day. The task's doInBackground loads every measurement of
                    // Constants.USER_ID, replaces dataList and shows index 0.
                    GraphDateClass gdc = new GraphDateClass();
                    try {
                        calendar.setTime(sdf.parse(startTime));
                        gdc.setStartDate(sdf.format(calendar.getTime()));
                        calendar.setTime(sdf.parse(strLastTimestamp));
                        calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                        gdc.setEndDate(sdf.format(calendar.getTime()));

                        new FetchBloodPressureMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gdc);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // With nothing loaded, the 10 newest records up to the end of the last
                    // measurement's day are fetched, as initOverviewLayout does.
                    MeasurementParam measurementParam = new MeasurementParam();
                    measurementParam.setId(-1);
                    measurementParam.setLimit(10);

                    try {
                        calendar.setTime(sdf.parse(strLastTimestamp));
                        calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                        measurementParam.setMeasurementTime(sdf.format(calendar.getTime()));
                        new FetchPOMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Set before the tab-range reload so its result keeps the selected tab and a later
                // reselect reloads the tab's rows.
                isRecordUpdatedForGraphAndDatalist = true;

                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);

            } else {
                // empty data

                // The event may be posted from a background thread, so data, series and views
                // are only touched on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dataList.clear();
                        clearBloodPressureItems();

                        // With the tab lists and tabs cleared, fillData and selectTab fall back to
                        // their empty-list paths until new ranges arrive.
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();

                        mDiastolicSeries.clear();
                        spo2Series.clear();
                        pulseSeries.clear();
                        mAnnotationSeries.clear();
                        mSystolicSeries.clear();
                        mPulseSeries.clear();

                        hideTextViewForNoData();
                        tvPulse.setVisibility(View.GONE);
                        mAdapter.notifyDataSetChanged();
                        mTabLayout.removeAllTabs();
                        mChart.repaint();
                    }
                });
            }

        }

        if(event.isSettingsUpdated()){

            boolean isTimestampRefreshNeeded = false;
            boolean isTableRefreshNeeded = false;

            // The language flag is cleared right after posting the refresh, before the posted
            // texts are updated on the UI thread.
            if(Constants.isLanguageChanged){
                isTableRefreshNeeded= true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        updateViewForOverview();
                        updateViewForGraph();
                        updateViewForDataList();
                        updateViewForStickyHeader();
                        changeSeriesLanguage();
                    }
                });

                Constants.isLanguageChanged = false;
            }

            if(Constants.isDateFormatChanged){

                isTimestampRefreshNeeded = true;
                isTableRefreshNeeded = true;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(mTabLayout!=null && mTabLayout.getTabCount()>0) {

                            // Tab labels are regenerated over the same range, from the first tab's
                            // start to the last tab's end, in the new date format and written onto
                            // the existing tabs by index. The list for the current mode is
                            // non-empty here because FetchGraphMeasurementTask adds one tab per
                            // list entry.
                            ArrayList<String> dates = mPulsedataHelper.getPulseDates(Constants.USER_ID);
                            ArrayList<GraphDateClass> gdcs = new ArrayList<>();

                            if (currentGraphModeText.equals("Day")) {
                                gdcs = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), dates);
                            }
                            if (currentGraphModeText.equals("Week")) {
                                gdcs = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), dates);
                            }
                            if (currentGraphModeText.equals("MONTH")) {
                                gdcs = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), dates);
                            }
                            if (currentGraphModeText.equals("Year")) {
                                gdcs = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), dates);
                            }



                            for (int k = 0; k < gdcs.size(); k++) {
                                mTabLayout.getTabAt(k).setText(gdcs.get(k).getShowDate());
                            }

                            fillData(currentSelectedGraph);
                        }

                    }
                });

                Constants.isDateFormatChanged = false;
            }
            if(Constants.isTimeFormatChanged){
                isTimestampRefreshNeeded = true;
                isTableRefreshNeeded = true;
                Constants.isTimeFormatChanged = false;
            }
            if(Constants.isUnitFormatChanged){

                Constants.isUnitFormatChanged = false;
            }



            if (isTimestampRefreshNeeded) {
                getActivity().runOnUiThread(new Runnable() {


                    @Override
                    public void run() {

                        // Only a card that shows a record, recognised by its non-empty timestamp
                        // text, is reformatted.
                        if (tvMeasurementTimestamp != null && !tvMeasurementTimestamp.getText().toString().equals("")) {

                            setMeasurementDateTime(dataList.get(currentPosition));

                        }
                    }
                });
            }

            // updating table
            if(isTableRefreshNeeded) {

                // Rebuilding the adapter's date format and redrawing applies the new date and time
                // settings to measurement rows; with only the fixed rows there is nothing to
                // redraw.
                if(mPulseOxiItems != null && mPulseOxiItems.size() > PulseOxiItem.DEFAULT_SIZE){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mAdapter.setDateFormat();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        }



    }


	/**
	 * True only when both the last device name and its MAC are stored; missing preferences or an
	 * exception give false.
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
	 * On connect, sets the connected text and the normal_value_indicator_dot image 50 ms later; on
	 * disconnect, shows the stored last connection time with the veryhigh_value_indicator_dot
	 * image. The status row is visible only while a device is stored; a missing timestamp defaults
	 * to 0 and is formatted as that instant.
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

					long mLong = sharedPreferences.getLong("pref_last_connection_timestamp_pulse_oxi", 0);
					String strLastConnTime = Utilities.getFormattedConnectionStatusTime(new Date(mLong));
					tvLastConnectedDeviceText.setText(getResources().getString(R.string.pulse_bottom_status));
					tvLastConnectedDeviceTimestamp.setText(" " + strLastConnTime);
					imgLastConnectedDeviceIndicator.setImageResource(R.drawable.veryhigh_value_indicator_dot);
					setLastConnectedDeviceTextViewWidth();

				}
			});
		}
	}

	/**
	 * After 50 ms sets the status text and indicator, then setConnectionStatus reapplies the
	 * stored connected flag, so the preference, not this event, decides the final text.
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
	 * Rebuilds only the X text labels for the given points, without touching series or axis range,
	 * then repaints. Start and end dates come from the list the same way as in setXAxisLabels:
	 * last entry first, entry 0 last.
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
						mDate1 = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(mGraphData.getMonth() + "-" + mGraphData.getYear());
					} else if (currentGraphMode == 3) {
						mDate1 = GraphUtilities.getYearsStartEndDate(mGraphData.getYear()).get(0);
					} else if (currentGraphMode == 4) {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					} else {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					}

				} else if (paTitle.equals("Year"))

				{
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						mDate1 = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(mGraphData.getMonth() + "-" + mGraphData.getYear());
					} else if (currentGraphMode == 3) {
						mDate1 = GraphUtilities.getYearsStartEndDate(mGraphData.getYear()).get(0);
					} else if (currentGraphMode == 4) {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					} else {
						mDate1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(mGraphData.getDate());
					}
				} else {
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

		if (graphDataClass.size() == 1) {
			mEndDate = mStartDate;
		}

		// The same steps per mode as in setXAxisLabels, here with the year written as 372 days and
		// computed in long arithmetic.
		long mMonthVal = 1000l * 60l * 60l * 24l * 31l;
		long mWeekVal = 1000l * 60l * 60l * 24l * 7l;
		long mYearVal = 1000l * 60l * 60l * 24l * 372l;
		long mDayVal = 1000l * 60l * 60l * 24l;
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
				mEndDate = form.parse(form.format(mEndDate));
			} catch (ParseException e) {
                Log.e(TAG,"setXLabelsAfterChange()", e);
				log.error("setXLabelsAfterChange() - ", e);
				mEndDate = null;
			}

			List<Long> mDateLabels = GraphUtilities.generateDateLables(mStartDate, mEndDate, mDayVal, mOffset);

			String strDateFormat = Constants.DATE_FORMAT;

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
				if (i1 % 2 == 0) {
					mRenderer.addXTextLabel(mDateLabels.get(i1), form.format(new Date(mDateLabels.get(i1))));
				} else {
					mRenderer.addXTextLabel(mDateLabels.get(i1), "");
				}
			}
		}

		mRenderer.setXLabels(0);
		mChart.repaint();
	}

	/**
	 * Runs when the overview row is first inflated: binds its views, sets its texts and requests
	 * the 10 newest records up to the end of the last measurement's day, or blanks the card when
	 * none exist.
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
				new FetchPOMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				hideTextViewForNoData();
			}
		}
	}

	/**
	 * Sets up the graph row's views and chart, then loads the spinner texts.
	 */
	private void initFilterGraphDataListLayout() {
		initializeGraphVariables();
		updateViewForGraph();

	}



	/**
	 * Removes measurement rows by repeatedly deleting the entry at DEFAULT_SIZE: 8 items give five
	 * removals and leave the three fixed rows.
	 */
	private void clearBloodPressureItems() {
		if (mPulseOxiItems != null && mPulseOxiItems.size() > PulseOxiItem.DEFAULT_SIZE) {
			for (int i = mPulseOxiItems.size(); i > PulseOxiItem.DEFAULT_SIZE; i--) {
				mPulseOxiItems.remove(PulseOxiItem.DEFAULT_SIZE);
			}
		}

	}

	private void addBloodPressureItems(List<POMeasurements> paBloodPressureMeasurements) {
		for (POMeasurements bloodPressureMeasurement : paBloodPressureMeasurements) {
			mPulseOxiItems.add(new PulseOxiItem(bloodPressureMeasurement, PulseOxiItem.LIST));
		}
	}

	/**
	 * Sets the status text width to its measured string width, capped at 190 or 225, all scaled by
	 * Constants.multiplicationFactor. Example: factor 1 and text width 200 give 190 px; factor 2
	 * and width 200 give 400 px, under the 450 px cap.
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
	 * Fills the status row from preferences: the stored connected flag picks the connected text or
	 * the last connection time. Text changes are posted to the UI thread. With no stored device
	 * the row is made INVISIBLE, keeping its space, unlike the GONE used by the event handlers.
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

	/*
	 * This method will handle the po60 bluetooth disconnection event
	 */
	@Subscribe
	public void onPO60DataTransferFinish(Po60DeviceDisconnected event) {

		// On disconnect after a transfer, refreshes all texts and shows the last connection time,
		// then setConnectionStatus reapplies the stored flag.
		Log.d(TAG, "Po60DeviceDisconnected disconnect in transfer finished");

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateViewForOverview();
				updateViewForGraph();
				updateViewForDataList();
				if (connectionStatusLayoutPulseOxi != null
						&& showSelectedPulseOxiDevices()) {
					connectionStatusLayoutPulseOxi
							.setVisibility(View.VISIBLE);
				} else if (connectionStatusLayoutPulseOxi != null)
					connectionStatusLayoutPulseOxi.setVisibility(View.GONE);
				String connectionStatusTime = "";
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

				setConnectionStatus();
				setLastConnectedDeviceTextViewWidth();
			}
		});
	}

	/**
	 * Marker offset in 48ths of the scale width for each SpO2 band, from 44 below 90 down to 4 at
	 * 98 and above in steps of 8: SpO2 92 or 93 gives 28.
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
	 * Adapter for mPulseOxiItems. Inflating a fixed row sets the matching fragment layout field
	 * and runs its setup, which starts data loading; LIST rows use a ViewHolder and show date,
	 * time, duration and averages. Tapping a row opens the edit screen for that record.
	 */
	private class BloodPressureListAdapter extends ArrayAdapter<PulseOxiItem>
			implements View.OnClickListener {
		private int color;

		private List<PulseOxiItem> mItems;

		private LayoutInflater mInflater;
		private Context mContext;
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(
				Constants.DATE_FORMAT, Locale.getDefault());
		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		private SimpleDateFormat dateFormat4;
		private Date bloodPressureDateTime = null;

		private String strDuration, strPulse, strSPO2Avg, temp;

		private int oddRowBackground = 0, evenRowBackground = 0;

		public BloodPressureListAdapter(Context context,
				List<PulseOxiItem> items) {
			super(context, R.layout.pulseoxi_portrait_list_item_new, items);
			mContext = context;
			mItems = items;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows alternate: odd positions get white and even positions the data-list row color.
			oddRowBackground = getActivity().getResources().getColor(
					R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(
					R.color.ilink_white);
		}

		/**
		 * Four view types let the ListView recycle each fixed row only into a row of its own type.
		 */
		@Override
		public int getItemViewType(int position) {
			PulseOxiItem bpItem = mItems.get(position);
			return bpItem.viewType;
		}

		@Override
		public int getViewTypeCount() {
			return PulseOxiItem.NUMBER_OF_VIEWS;
		}

		/**
		 * Called after a date format change; rows bound afterwards use the new format.
		 */
		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PulseOxiItem bloodPressureItem = mItems.get(position);
			ViewHolder viewHolder = null;
			// Fixed rows set their fragment fields and run their setup only when a new view is
			// inflated; a recycled view skips that setup.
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
				// Fixed rows are tagged with an empty holder; only LIST rows read the tag back.
				convertView.setTag(viewHolder);
			} else if (bloodPressureItem.viewType == PulseOxiItem.LIST) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (bloodPressureItem.viewType == PulseOxiItem.LIST) {
				// On a parse failure the unformatted values are shown
				String startDate = bloodPressureItem.measurement.getStartDate(), startTime = "";
				try {
					bloodPressureDateTime = dateFormat1.parse(startDate);
					startDate = dateFormat2.format(bloodPressureDateTime);
					startTime = bloodPressureItem.measurement.getStartTime();
					bloodPressureDateTime = dateFormat3.parse(startTime);
					// The time is shown as HH:mm or hh:mm a depending on TIME_FORMAT.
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
				// Averages of 0 are shown as "0" here, unlike the overview card, which shows "-".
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
				// Duration is stored in minutes and turned into display text by Utilities.
				String duration = Utilities.convertMinutesIntoTime(
						bloodPressureItem.measurement.getDuration(), true);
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

				viewHolder.layout.setOnClickListener(this);
			}
			return convertView;
		}

		/**
		 * Finds the tapped row's list position, stores it in Constants.pulse_list_itemposition for
		 * onActivityResult and opens the edit screen with the record's id. Only clicks on the row
		 * root layout are handled.
		 */
		@Override
		public void onClick(View v) {
			int position = -1;
			if (v.getId() == R.id.pulseOxiListRootLayout) {
				position = mPulseOxiList.getPositionForView(v);
			}
			if (position != -1) {
				POMeasurements measurementItem = mItems.get(position).measurement;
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
				getActivity().startActivityForResult(intent, RequestIdentifier.PULSE_UPDATE_RECORD);
			}
		}
	}

	/**
	 * Parses a full "yyyy-MM-dd HH:mm:ss" timestamp; returns null when the text does not match.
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
	 * Loads the date ranges for the tabs of the current mode in the background and rebuilds the
	 * tabs on the UI thread. After the tabs are added, one is selected 50 ms later and the chart
	 * refilled; with no ranges the chart, footer and pulse caption are cleared.
	 */
	private class FetchGraphMeasurementTask extends
			AsyncTask<String, Void, ArrayList<PulseOxiGraphData>> {

		@Override
		protected ArrayList<PulseOxiGraphData> doInBackground(String... params) {
			if (mPulsedataHelper != null)
				return mPulsedataHelper.getPulseOxiGraphHeaderRanges(
						Constants.USER_ID, params[0]);
			else
				return null;
		}

		@Override
		protected void onPostExecute(ArrayList<PulseOxiGraphData> result) {
			// All four lists are emptied, though only the one for the current mode text is
			// refilled below.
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
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			if (result != null && result.size() > 0) {

				ArrayList<String> arrayDate = mPulsedataHelper
						.getPulseOxiDates(Constants.USER_ID);

				ArrayList<GraphDateClass> graphDateClasses = new ArrayList<GraphDateClass>();
				// Ranges span from the first result's date to now and are built with the helper's
				// date list; they are added in reverse order, so tab 0 holds the last generated
				// range.
				graphDateClasses.addAll(GraphDatalistHelper
						.generateTabLabelsForRecords(currentGraphModeText,
								result.get(0).getDate(),
								simpleDateFormat.format(Calendar.getInstance()
										.getTime()), arrayDate));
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

				// The first data, or a reload not caused by a record change, selects the last tab;
				// after a record change the previous tab is kept when it still exists.
				if (isNoDataForGraphAndDatalist) {
					lastSelectedTab = graphDateClasses.size() - 1;
				} else {
					if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated) {
						if (lastSelectedTab > graphDateClasses.size())
							lastSelectedTab = graphDateClasses.size() - 1;
					} else {
						lastSelectedTab = graphDateClasses.size() - 1;
					}
				}

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// Clamped to the real tab count before selecting, so a shorter tab
							// list still selects its last tab.
							if (lastSelectedTab >= mTabLayout.getTabCount()) {
								lastSelectedTab = mTabLayout.getTabCount() - 1;
							}
							mTabLayout.getTabAt(lastSelectedTab).select();
							isGraphReset = true;
							fillData(currentSelectedGraph);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							log.error(TAG, e.getMessage());
						}
					}
				}, 50);
				// Cleared so the next result with data keeps the previous tab after a record
				// change.
				isNoDataForGraphAndDatalist = false;
			} else {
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
	 * Holds the measurement row views of both adapters; layout receives the row click.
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

	/**
	 * Queries chart points for one range and mode. onPostExecute reads the type from graphData,
	 * stored by doInBackground, clears the series and adds the new points before rebuilding both
	 * axes.
	 */
	private class FetchGraphDataTask extends
			AsyncTask<GraphDataClass, Void, ArrayList<PulseOxiGraphData>> {

		private GraphDataClass graphData = null;

		@Override
		protected ArrayList<PulseOxiGraphData> doInBackground(
				GraphDataClass... params) {
			if (mPulsedataHelper != null) {
				graphData = params[0];

				return mPulsedataHelper.getPOChartGraphData(
						params[0].getType(), params[0].getCurrentGraphMode(),
						params[0].getStartDate(), params[0].getEndDate());
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<PulseOxiGraphData> result) {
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

				// dateLabels keeps the label positions in ascending order.
				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels);

				if ("SpO2 in % + Pulse".equals(currentSelectedGraph))
					tvPulse.setVisibility(View.VISIBLE);
				else
					tvPulse.setVisibility(View.GONE);
			} else {

				tvPulse.setVisibility(View.GONE);
			}
			// onPostExecute already runs on the UI thread, so the repaint runs at once; the
			// activity check skips it once the fragment is detached.
			if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mChart.repaint();
				}
			});

		}
	}

	/**
	 * Counts the measurements in the tab range and keeps a copy of the range for the follow-up
	 * query. A non-zero count loads the first 50 rows; zero clears the rows and updates the
	 * footer.
	 */
	private class FetchCountOfBloodPressureMeasurementTaskForDatalistByDate
			extends AsyncTask<GraphDateClass, Void, Integer> {

		GraphDateClass graphDateClass = null;

		@Override
		protected Integer doInBackground(GraphDateClass... params) {
			if (mPulsedataHelper != null) {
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
			// datalistTotalMeasurements is what setFooterView compares the listed rows against.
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
	 * Loads up to the given limit of records from the given id and time, appends them to dataList
	 * and sorts it, then shows a record on the card when the request came from the overview or
	 * from both.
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
				// A page shorter than 10 means there is nothing more to fetch.
				if (result.size() < 10)
					disablePreviousButton();

				dataList.addAll(result);
				Collections.sort(dataList);
				if (dataList.size() >= noOfMeasurements)
					disablePreviousButton();

				if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue()
						|| requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()) {
					// When a shown record's id was saved, the loop searches for it and shows its
					// index; each entry checked before the match re-shows currentPosition.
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
				// Takes back the position step of a Previous click when nothing more was returned.
				currentPosition--;
			}

			enableDisableArrows();

			if (dataList.size() <= 0) {
				hideTextViewForNoData();
			}

			// requestFrom is reset so a later result does not update the card unless a caller sets
			// it again.
			requestFrom = -1;
		}
	}

	/**
	 * Footer paging: loads up to 50 rows in the range and appends them after the existing rows;
	 * the footer is updated only once all counted rows are listed.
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

				// The DEFAULT_SIZE leading rows are not measurements. With 53 items and a total of
				// 50, 53 - 3 = 50 reaches the count, so the "load more" footer is hidden.
				if ((mPulseOxiItems.size() - PulseOxiItem.DEFAULT_SIZE) >= datalistTotalMeasurements) {
					setFooterView();
				}
			}
		}
	}

	/**
	 * doInBackground loads every measurement of Constants.USER_ID; onPostExecute replaces dataList
	 * with the sorted result, sets noOfMeasurements to its size and shows index 0.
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

			if (dataList.size() <= 0) {
				hideTextViewForNoData();
			}
			requestFrom = -1;

		}
	}

	/**
	 * Replaces the measurement rows with the first 50 of the range and updates the footer; an
	 * empty result leaves only the fixed rows.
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
     * This method returns date String as per date format set.
     *
     * @param inputDateFormat
     * @param outputDateFormat
     * @param date
     * @return formatted date string based on date format setting
     */
    private String getFormattedDate(String inputDateFormat, String outputDateFormat, String date) {
        // Parses date with inputDateFormat and formats it without the year, as the chart labels
        // do; outputDateFormat is replaced by that derived pattern. Empty or unparsable input
        // gives an empty string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                inputDateFormat,
                Locale.getDefault());
        String formattedDate = "";
        try {
            if (date != null && !date.equals("") && date.length() > 0) {
                Date date1 = simpleDateFormat.parse(date);
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    outputDateFormat = Constants.DATE_FORMAT.
                            substring(5, Constants.DATE_FORMAT.length());
                } else {
                    outputDateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }

                simpleDateFormat = new SimpleDateFormat(outputDateFormat, Locale.getDefault());
                formattedDate = simpleDateFormat.format(date1);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Same SpO2 bands as getImageForStatus, returning color resource ids instead: 91 gives index
     * 4, 96 gives index 1.
     */
    public int getColorForStatus(int oxyVal) {
        if (oxyVal < 90)
            return bloodPressureWHOColors[5];
        else if (oxyVal <= 91 && oxyVal >= 90)
            return bloodPressureWHOColors[4];
        else if (oxyVal >= 92 && oxyVal <= 93)
            return bloodPressureWHOColors[3];
        else if (oxyVal >= 94 && oxyVal <= 95)
            return bloodPressureWHOColors[2];
        else if (oxyVal <= 97 && oxyVal >= 96)
            return bloodPressureWHOColors[1];
        else
            return bloodPressureWHOColors[0];
    }

	/**
	 * The first rule whose systolic or diastolic threshold is reached wins, checked from the
	 * highest: 150/85 returns Grade1 because 150 ≥ 140, and 125/70 returns Normal. Only 0/0
	 * returns an empty string; a single zero value is graded like any other reading.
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
	 * A second adapter over the same item type with the same four view types; its measurement rows
	 * use the pulse_oxi_list_item layout and show the start date, the averages and the duration.
	 */
	private class DataListAdapter extends ArrayAdapter<PulseOxiItem> {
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

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		public void setDateFormat() {
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		}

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

				String duration = Utilities.convertMinutesIntoTime(
						measurement.getDuration(), true);

				holder.tvDuration.setText("" + duration);
				holder.tvDuration.setBackgroundColor(color);
			}
			return view;
		}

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
}
