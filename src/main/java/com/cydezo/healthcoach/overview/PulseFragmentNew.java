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
import com.cydezo.util.Enumeration;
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

public class PulseFragmentNew extends Fragment implements View.OnClickListener {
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
    private String[] mGraphMode = new String[4]; 
    
    // spinner for PulseOxi Graph mode.-Week/Month/Year
    private Spinner spinnerPulseOxiGraphMode = null;
    // spinner for PulseOxi Graph type. - Day/Week/Month
    private Spinner spinnerPulseOxiGraphType = null;

    private LinearLayout graphLayout = null;
    
    // TabLayout for graph click events.
    private TabLayout mTabLayout=null;
    
    // Spinner's adapter for PulseOxi graph mode.
  	private ArrayAdapter<String> spinnerPulseOxiGraphModeAdapter = null;
  	// Spinner's adapter for PulseOxi graph type.
  	private ArrayAdapter<String> spinnerPulseOxiGraphTypeAdapter = null;
    
    // Calendar classes for graph.
	private ArrayList<GraphDateClass> graphDateClassesForDay = null;
	private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
	private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
	private ArrayList<GraphDateClass> graphDateClassesForYear = null;
	
	// Data set and renderer are added to the graph view.
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private GraphicalView mChart = null;
	
	// systolic, diastolic and pulse series.
	private TimeSeries mDiastolicSeries = null;
	private XYSeriesRenderer mDiastolicRenderer = null;
	
	private TimeSeries mSystolicSeries = null;
	private XYSeriesRenderer mSystolicRenderer = null;
	
	
	private TimeSeries mPulseSeries = null;
	private XYSeriesRenderer mPulseRenderer = null;
	
	private AnnotationSeries mAnnotationSeries = null;

	// Strings used to give reference for selected graph.
	private final String SPO2INPERCENT = "SpO2 in %";
	private final String SPO2INPERCENT_PULSE = "SpO2 in % + Pulse";
	
	private String currentSelectedGraph = SPO2INPERCENT;
	
	// Static strings containing graph names.
	public static final String OPTIMUM = "Optimal";
	public static final String NORMAL = "Normal";
	public static final String HIGHNORMAL = "HighNormal";
	public static final String GRADE1 = "Grade1";
	public static final String GRADE2 = "Grade2";
	public static final String GRADE3 = "Grade3";
	
	/**
	 * GRAPHDAY through GRAPHYEAR take the values 0 to 3, the same count as the four slots of
	 * mGraphMode.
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
	private String currentGraph = "Week";
	private String currentGraphModeText = "Week";	
	/**
	 * GRAPHNONE (-1) means no graph mode is chosen yet. Chosen modes use 0 to 3.
	 */
	private int currentGraphMode = GRAPHNONE;
	// Increase linear layout height respective to graph,one row height * count
	private float multiplicationFactor = 0;
	
	private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();
	
	ArrayList<PulseOxiGraphData> pulseOxiGraphDatas = new ArrayList<PulseOxiGraphData>();
	// This flag will be true, whenever new data received from device or
	// user manually adds data from add button.
	private boolean isNotificationReceived = false;

	// this will decide during first click
	private boolean isGraphReset = true;

	// To keep track in which position current tab
	// has been visited, to open the respective graph mode tabs.
	private int lastSelectedTab = 0;
	private int currentTab = 0;

	// Connection status elements.
	private RelativeLayout connectionStatusLayoutPulseOxi;
	private TextView tvLastConnectedDeviceText, tvLastConnectedDeviceTimestamp;
	private ImageView imgLastConnectedDeviceIndicator;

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
	private int avgSPO2 = 0;
	private int avgPulse = 0;
	private int minSPO2 = 0;
	private int maxSPO2 = 0;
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
	private final int RECORDS_LIMIT = 50;
	
	private int requestFrom = -1;
	
	private int noOfMeasurements = 0;
	
	// Private class for PulseOxi list
	private class PulseOxiItem implements Comparable<PulseOxiItem> {
		// Types of views in PulseOxi list.
		public static final int OVERVIEW = 0;
		public static final int GRAPH = 1;
		public static final int LIST_HEADER = 2;
		public static final int LIST = 3;
		// Total number of views.
		public static final int NUMBER_OF_VIEWS = 4;
		/**
		 * Matches the three fixed rows (overview, graph, list header) that onCreateView adds
		 * before any measurement.
		 */
		public static final int DEFAULT_SIZE = 3;
		
		public int viewType;
		public POMeasurements measurement;
		
		public PulseOxiItem(POMeasurements measurement, int viewType) {
			this.measurement = measurement;
			this.viewType = viewType;
		}
		
		@Override
		public int compareTo(PulseOxiItem item) {
			// A LIST item is ordered by getDiffFromStartDate() scaled down by 1000, taking the
			// other item's value minus this one's, so the larger value sorts first. For example,
			// this at 2000 and item at 5000 gives 5 - 2 = 3, which places this after item.
			if (item.viewType == PulseOxiItem.LIST)
				return (int) ((item.measurement.getDiffFromStartDate() / 1000)
						- (measurement.getDiffFromStartDate() / 1000));
			
			// When the other item is not a LIST row, this one is always placed after it, which
			// keeps the overview, graph and header rows ahead of the measurements.
			return 1;
		}
	}
	// PulseOxi list items.
	private List<PulseOxiItem> mPulseOxiItems = new ArrayList<PulseOxiItem>();
	private ListView mPulseOxiList;
	private LinearLayout mDataGridHeader;
	private BloodPressureListAdapter mAdapter;
	// Footer text view to load more measurements.
	private TextView mFooterButton;
	private LinearLayout mLayoutWhite;
	
	private ImageView imgScrollToTop;
	
	/**
	 * Six slots, the same count as the six grade names declared above.
	 */
	private int[] bloodPressureWHOColors = new int[6];
	private int[] bloodPressureWHOImages = new int[6];
	
	// Connection preferences.
	private SharedPreferences sharedPreferences;
	
	private BleApi mBleApi= null;

	private int overViewCurrentMeasurementId = -1;

	private boolean isRecordUpdatedForGraphAndDatalist = false;
	
	private boolean isRecordDateUpdated = false;
	
	private boolean isNoDataForGraphAndDatalist = true;

	/**
	 * Constructor.
	 */
	public PulseFragmentNew() {
		// Field initializers run before this body, so these four fields are already null here.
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
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		pulseoxiFragment =  inflater.inflate(R.layout.pulseoxi_fragment,container, false);
		// The layout is fixed to portrait whenever this fragment's view is created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
		 // When Bluetooth LE is missing or either exception is caught, mBleApi stays null, so
		 // every later use must check for null.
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
		
		// Computed once per view creation, before the list and its rows are built.
		multiplicationFactor = getMultiplicationFactor();
		
		mPulsedataHelper = new PulseDataHelper(getActivity());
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
		
		// The list always starts with these three rows in this order. Measurement rows follow at
		// position 3 and later.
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
								// The scroll-to-top button is hidden in both branches.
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

		// Set after the adapter so the first data request fills both the overview and the data
		// list.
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
		
		// mOverviewLayout must already hold the inflated overview row. Every lookup below reads
		// from it.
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
		// Runs after pulseoxiFragment is inflated in onCreateView, since every lookup here reads
		// from it.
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

		// Needs mDataGridHeader from the lookup above. Calling it earlier would dereference null.
		initializeStickyDataListVariable();
		// The sticky header stays hidden until the list scrolls past the graph row.
		mDataGridHeader.setVisibility(View.GONE);
		imgScrollToTop.setVisibility(View.GONE);
		imgScrollToTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Position 0 is the overview row, so this jumps back to the top of the list.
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
		tvPulseOxiDataListDuration = (TextView) mDataHeaderLayout.findViewById(R.id.tvPulseOxiDataListDuration);
		tvPulseOxiDataListspoavg = (TextView) mDataHeaderLayout.findViewById(R.id.tvPulseOxiDataListspoavg);
		tvPulseOxiDataListPulseAvg = (TextView) mDataHeaderLayout.findViewById(R.id.tvPulseOxiDataListPulseAvg);
		// Update data grid header text.
		updateViewForDataList();
	}


}
