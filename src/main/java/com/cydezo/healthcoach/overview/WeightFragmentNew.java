/*
 * Shows scale measurements in one ListView. Its first row holds an overview card with
 * previous/next navigation and an achartengine line chart with period tabs, its second row is a
 * column header, and the rows after that are the measurements of the selected tab. Data comes from
 * GewichtDataHelper through AsyncTasks whose onPostExecute callbacks write shared fields:
 * mWeightMeasurementList, currentPosition, noOfMeasurements, the four per-mode period lists and
 * mWeightItems. The overview row's first getView wires the card and chart and starts the first
 * fetches; a graph fetch builds the tabs, and selecting a tab counts and loads its list rows and
 * redraws the chart. Otto events, a broadcast receiver registered in onResume and dropped in
 * onPause, and edit-screen results in onActivityResult merge added, changed or deleted records
 * into these structures.
 */
package com.cydezo.healthcoach.overview;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.healthcoach.settings.SettingsInfoScreen;
import com.cydezo.util.BaseBroadcastReceiver;
import com.cydezo.util.BleApi;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.os.Build;
import com.dalnenor.bleapi.GS435ScaleService;
import java.math.RoundingMode;
import java.util.Locale;
import android.util.Log;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.achartengine.ChartFactory;
import android.graphics.Color;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.util.GraphDataClass;
import org.achartengine.chart.PointStyle;
import org.achartengine.util.MathHelper;
import android.app.Activity;
import com.google.gson.Gson;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;
import java.util.Collections;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import android.text.TextUtils;
import java.util.Arrays;

/**
 * The fragment itself handles clicks on the add button and on the previous and next areas of the
 * overview card; every other listener is an anonymous class created where its view is looked up.
 */
public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    /**
     * One row of mWeightItems; viewType selects the layout WeightListAdapter inflates. Index 0
     * always holds the OVERVIEW row and index 1 the LIST_HEADER row, both with a null measurement,
     * so measurement rows start at index 2 and list positions equal indexes into mWeightItems.
     */
    private class WeightItem implements Comparable<WeightItem> {
        /**
         * Number of fixed rows before the first measurement. clearWeightItems trims the list back
         * to this size, and the footer logic subtracts it from the row count to get the number of
         * loaded measurement rows.
         */
        public static final int DEFAULT_SIZE = 2;
        /**
         * Besides being a view type, LIST equals 2 and is used as the insert index of the topmost
         * measurement row in addMeasurementIntoListAfterLiveWeight, so changing it moves that
         * insert point too.
         */
        public static final int LIST = 2;
        public static final int LIST_HEADER = 1;
        /**
         * Returned by getViewTypeCount; every viewType value must stay below it, or ListView view
         * recycling fails.
         */
        public static final int NUMBER_OF_VIEWS = 3;
        public static final int OVERVIEW = 0;

        public ScaleMeasurement measurement;

        public int viewType;

        public WeightItem(ScaleMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        /**
         * Subtracts second-resolution timestamps and casts the difference to int: this item at
         * 1,000 s compared with another at 4,000 s gives 3,000, a positive result that places this
         * item after the other. Any argument whose viewType is not LIST yields 1.
         */
        @Override
        public int compareTo(WeightItem item) {
            // List entries are ordered newest first, by timestamp in seconds
            if (item.viewType == LIST) {
                return (int) (item.measurement.getMeasurementTimeStamp() / 1000L
                        - measurement.getMeasurementTimeStamp() / 1000L);
            }
            return 1;
        }
    }

    /**
     * Arguments for one FetchWeightMeasurementTask page: the anchor measurement id (-1 when there
     * is none), the measurement time used as bound, and the maximum number of rows to return.
     */
    private class MeasurementParam {
        private int id;

        private int limit;

        private String measurementTime;

        public MeasurementParam()
        {
        }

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
     * Adapter over mWeightItems; every change to that list is followed by notifyDataSetChanged on
     * it, either directly or posted through mHandler.
     */
    private WeightListAdapter mAdapter;

    // Constants
    private static final String TAG = "WeightFragmentNew";
    /**
     * Messages are written both to android.util.Log under TAG and to this slf4j logger.
     */
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    /**
     * Metric keys. The status, graph and spinner code compares against the equal literals
     * "Bodyfat", "BMI", "Weight", "Water" and "Muscle", so these constants and those literals must
     * stay identical.
     */
    private final String BODY_FAT = "Bodyfat";
    private final String BMI = "BMI";
    private final String WEIGHT = "Weight";
    private final String WATER = "Water";
    private final String MUSCLE = "Muscle";

    /**
     * Page sizes: the list queries pass the literal 50, onPreviousClick passes
     * OVERVIEW_RECORDS_LIMIT, and the other overview fetches pass the literal 10.
     */
    private final int RECORDS_LIMIT = 50;
    private final int OVERVIEW_RECORDS_LIMIT = 10;

    /* Graph Modes
     * 0 = Day
     * 1 = Week
     * 2 = Month
     * 3 = Year
     */
    private final int GRAPHWEEK = 1;
    /**
     * The mode spinner sets currentGraphMode only to -1 or 2; setXAxisLabels and
     * setXLabelsAfterChange also test 1 and 3 when they choose point dates and label spacing.
     */
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    // Members
    private View weightFragment = null;

    // Overview
    private TextView tvModuleName = null;
    private TextView tvMeasurementTimestamp = null;
    private TextView tvCurrentWeightValue = null;
    private TextView tvCurrentWeightUnit = null;
    private TextView tvCurrentBMIValue = null;
    private TextView tvCurrentBMIText = null;
    private TextView tvCurrentBodyfatValue = null;
    private TextView tvCurrentBodyfatText = null;
    private TextView tvCurrentWaterValue = null;
    private TextView tvCurrentWaterText = null;
    private TextView tvCurrentMuscleValue = null;
    private TextView tvCurrentMuscleText = null;

    //Datalist
    private TextView tvWeightDataListDate = null;
    private TextView tvWeightDataListWeightUnit = null;
    private TextView tvWeightDataListBMI = null;

    //Datalist Sticky Header
    private TextView tvWeightDataListWeightUnitForStickyHeader = null;
    private TextView tvWeightDataListDateForStickyHeader = null;
    private TextView tvWeightDataListBMIForStickyHeader = null;

    //Previous and Next Image views
    private ImageView imgWeightPrevious;
    private ImageView imgWeightNext;

    //Previous and Next Layout
    private LinearLayout layoutWeightPrevious;
    private LinearLayout layoutWeightNext;

    //Connection status
    private RelativeLayout connectionStatusLayoutWeight = null;
    private TextView tvLastConnectedDeviceText = null;
    private TextView tvLastConnectedDeviceTimestamp = null;
    private ImageView imgConnectionIndicatorDevice = null;

    /**
     * Typeface applied to the five numeric fields of the overview card.
     */
    private Typeface mDigitalTypeFace = null;
    /**
     * Two generations of number format. After a locale change, setNumbers parses the text already
     * on screen with the old format and rewrites it with the new one, so old must be the format
     * that produced the visible text.
     */
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat newDecimalFormat = null;
    private DecimalFormat oldDecimalFormat = null;

    /**
     * Data access for every query in this fragment; onResume recreates it when it is null.
     */
    private GewichtDataHelper mGewichtDataHelper = null;

    /**
     * Created together with the fragment, so it posts to the thread that built the fragment; used
     * for the delayed tab selection and for posted adapter refreshes.
     */
    private Handler mHandler = new Handler();

    /**
     * Values of the measurement currently on the overview card, set in setInitialData; userWeight
     * holds kilograms or pounds depending on Constants.METRIC_FORMAT.
     */
    private double userBmiData = 0;
    private double userWaterData = 0;
    private double userMuscleData = 0;
    private double userBodyFatData = 0;
    private double userWeight = 0;
    /**
     * Timestamp of the newest stored measurement, used as the upper bound of overview reloads; it
     * stays empty until initOverviewLayout or an overview update sets it.
     */
    private String strLastTimestamp = "";

    // Graph Members
    private LinearLayout graphLayout = null;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mCurrentSeries = null;
    private XYSeriesRenderer mSeriesRenderer = null;
    /**
     * Screen width in pixels divided by 320; it scales line width, margins and padding of the
     * chart.
     */
    private float multiplicationFactor = 0;

    private TabLayout mTabLayout;

    private Spinner spinnerWeightGraphMode = null;
    private Spinner spinnerWeightGraphType = null;

    private ArrayAdapter<String> spinnerGraphModeAdapter = null;
    private ArrayAdapter<String> spinnerGraphTypeAdapter = null;

    /**
     * Backing arrays of the two spinner adapters. initializeGraphArray overwrites their entries in
     * place, so notifyDataSetChanged shows translated text without creating new adapters.
     */
    private String[] mGraphType = new String[4];

    private String[] mGraphMode = new String[4];

    /**
     * Points of the chart currently shown; setXLabelsAfterChange rebuilds the X labels from it
     * after a date format change.
     */
    private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();


    /**
     * Periods per mode, one entry per tab, with the list index equal to the tab position.
     * FetchGraphMeasurementTask clears all four lists and fills only the one for the current mode.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;

    /**
     * Metric drawn in the chart, one of the keys above; the metric spinner changes it.
     */
    private String currentSelectedGraph = WEIGHT;
    /**
     * Mode strings that the code compares with the literals "Day", "Week", "MONTH" and "Year".
     * currentGraphModeText selects the period list and query type, currentGraph selects the X-axis
     * layout, and the mode spinner sets both to the same value.
     */
    private String currentGraphModeText = "Week";

    // Graph mode for showing graph for (Day, Week, Month and Year).
    private String currentGraph = "Week";
    /**
     * Granularity string passed to getScaleGraphHeaderRanges: "Day" for the day, week and month
     * views and "MONTH" for the year view.
     */
    private String currentGraphType = "Day";

    private int currentGraphMode = GRAPHNONE;

    /**
     * Tab to select after FetchGraphMeasurementTask rebuilds the tabs; selectTab stores its
     * argument here.
     */
    private int lastSelectedTab = 0;

    //used to select current date tab
    private int currentTab = 0;

    /**
     * While true, the next setXAxisLabels call rebuilds the X labels and the X range and then
     * clears the flag; code that changes the period or metric sets it first.
     */
    private boolean isGraphReset = true;

    /**
     * When true, the day view keeps its current X-axis range instead of centring it on the day.
     */
    private boolean isNotificationReceived = false;

    // DataList Members

    private ArrayList<ScaleMeasurement> mWeightMeasurementList = new ArrayList<ScaleMeasurement>();
    private ListView mScaleList;
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    private View mDatalistFooterview = null;
    /**
     * Number of stored measurements in the selected tab's period. The count task sets it, and
     * setFooterView compares it with the loaded list rows to decide whether the footer offers
     * more.
     */
    private int datalistTotalMeasurements = 0;
    /**
     * Index in mWeightMeasurementList of the measurement on the overview card; a higher index
     * means an older measurement.
     */
    private int currentPosition = 0;


    /**
     * The "ConnectionPreferences" store, read for four connection flags, the last connected
     * scale's name and mac, and the last connection time.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * Tells FetchWeightMeasurementTask whether to refresh the overview card; each result of that
     * task and of the between-dates reload resets it to -1.
     */
    private int requestFrom = -1;
    /**
     * Total measurement count; enableDisableArrows disables previous when currentPosition + 1
     * equals it.
     */
    private int noOfMeasurements = 0;

    private LinearLayout mDataGridHeader;

    private TabbedActivity activity;


    /**
     * Resource ids by band: four for BMI and body fat (low, medium, high, very high) and three for
     * water and muscle. getColorForStatus and getImageForStatus index into these arrays.
     */
    private int[] bmiBodyfatColors = new int[4];
    private int[] waterMuscleColors = new int[3];
    private int[] bmiBodyfatImages = new int[4];
    private int[] waterMuscleImages = new int[3];

    private ImageView ivCurrentBMIBackground = null;
    private ImageView ivCurrentBodyfatBackground = null;
    private ImageView ivCurrentWaterBackground = null;
    private ImageView ivCurrentMuscleBackground = null;
    private ImageView ivBMIPercentage = null;
    private ImageView ivBodyfatPercentage = null;
    private ImageView ivWaterPercentage = null;
    private ImageView ivMusclePercentage = null;

    /**
     * True until the metric spinner's first callback; while it is true, both spinner listeners
     * skip their normal work.
     */
    private boolean isFirstTime = true;
    private LinearLayout layoutMeasurementDescription;
    private TextView tvModuleDescription;
    private BleApi mBleApi = null;
    /**
     * Lets onGetLiveWeight open the live weight screen only once; onResume and the measurement
     * received and completed events set it back to true.
     */
    private boolean isFirstTimeLiveWeight = true;
    /**
     * Best scale candidate, kept across AnotherScaleFound events, so a later event switches only
     * to a different scale with a stronger signal than the remembered one.
     */
    private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();
    /**
     * Id of the measurement shown before an overview reload, so the reload can show the same
     * record at its new index; -1 when no id has been remembered.
     */
    private int overViewCurrentMeasurementId = -1;

    /**
     * Set when new data arrives; it makes a reselect of the current tab refresh it and lets
     * FetchGraphMeasurementTask keep lastSelectedTab instead of jumping to the last tab.
     */
    private boolean isRecordUpdatedForGraphAndDatalist = false;
    private LinearLayout mOverviewLayout;

    /**
     * Rows of the list view: the two fixed rows followed by the measurement rows of the selected
     * tab.
     */
    private List<WeightItem> mWeightItems = new ArrayList<>();

    /**
     * Set when a record's date changed or a record was deleted; it has the same effect on tab
     * handling as isRecordUpdatedForGraphAndDatalist.
     */
    private boolean isRecordDateUpdated = false;

    private ImageButton addRecord;

    /**
     * True while the previous graph fetch found no data, so the next result selects tab size − 1
     * regardless of the other flags.
     */
    private boolean isNoDataForGraphAndDatalist = true;

    private ImageView imgScrollToTop = null;

    /**
     * Receiver registered in onResume. "UpdateWeightOverview" refreshes the connection status and
     * inserts the measurements whose ids arrive in the "MeasurementsId" extra; the connect and
     * disconnect actions only refresh the status.
     */
    private BaseBroadcastReceiver receiverGS435Scale = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("UpdateWeightOverview".equalsIgnoreCase(action)) {
                    // The list and the card are changed only through the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // false: this is not the fragment opening, so the width of the
                            // last-device label is left as it is.
                            setConnectionStatus(false);
                            if (intent.getIntegerArrayListExtra("MeasurementsId") != null) {
                                addMeasurementIntoListAfterLiveWeight(intent.getIntegerArrayListExtra("MeasurementsId"));
                            }
                        }
                    });
                } else if ("RECEIVED_BleConnected".equalsIgnoreCase(action) ||
                        "GATT_DISCONNECTED".equalsIgnoreCase(action)
                        || "RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
                    setConnectionStatus(false);
                }
            }
        }
    };

    private LinearLayout mDataHeaderLayout;
  private LinearLayout mGraphLayout;
    /**
     * X text label positions of the chart, sorted ascending after each data load.
     */
    private Double dateLabels[];

    // Default Constructor
    public WeightFragmentNew() {
    }

    /**
     * Inflates the fragment, locks portrait, switches the BLE scale data transfer mode to 2 while
     * the screen is shown and prepares the list with its two fixed rows. The overview, graph and
     * header widgets are wired later, when the adapter first inflates those rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        weightFragment = inflater.inflate(R.layout.scale_fragment, container, false);

        if (getActivity() != null) {
            activity = (TabbedActivity) getActivity();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // First call: the new and the old format are both built for the current default locale.
        initDecimalFormat(true);

        // BLE setup only on devices with the LE feature; exceptions are logged and leave mBleApi
        // null, which onPause and onResume check before use.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                mBleApi.setScaleDataTransferMode(2);
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled." + e.getMessage());
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported. " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Must run before loadChart, because initChart and setRenderingStyle scale sizes by this
        // factor.
        multiplicationFactor = getMultiplicationFactor();

        mGewichtDataHelper = new GewichtDataHelper(getActivity());

        sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
        // Order matters: the status colours must exist before any setInitialData, and the
        // connection views are looked up in weightFragment, which is inflated above.
        initializeStatusColors();
        initializeConnectionStatusVariables();
        // Inflates the footer and its load-more action; mScaleList is still unassigned at this
        // point, so the footer is inflated without a parent.
        initializeDataListingVariables();

        // Fixed rows 0 and 1 with null measurements; measurement rows are appended after them.
        mWeightItems.add(new WeightItem(null, 0));
        mWeightItems.add(new WeightItem(null, 1));
        mScaleList = (ListView) weightFragment.findViewById(R.id.scaleList);
        // The footer is added before setAdapter, the order older ListView versions require.
        mScaleList.addFooterView(mDatalistFooterview);
        // The footer starts in its nothing-more state; setFooterView switches it once the tab's
        // count is known.
        mFooterButton.setVisibility(View.GONE);
        mLayoutWhite.setVisibility(View.VISIBLE);

        mScaleList.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll past the first row, the overview, shows the sticky copy of the column
                // header; the scroll-to-top button is hidden in both branches.
                if (firstVisibleItem > 0) {
                    // make datalist sticky header visible
                    mDataGridHeader.setVisibility(View.VISIBLE);
                    imgScrollToTop.setVisibility(View.GONE);
                } else {
                    imgScrollToTop.setVisibility(View.GONE);
                    mDataGridHeader.setVisibility(View.GONE);
                }
            }
        });

        mAdapter = new WeightListAdapter(getActivity(), mWeightItems);
        mScaleList.setAdapter(mAdapter);
        mScaleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Positions 0 to 2 are ignored here, 0 and 1 being the fixed rows. The
                // dataListPosition extra is position − 2, while the adapter's own row click sends
                // the raw position; onActivityResult reads it as an index into mWeightItems.
                if (position > 2) {
                    ScaleMeasurement selectedMeasurement = mWeightItems.get(position).measurement;
                    // Flags read elsewhere before the edit screen opens; the result returns
                    // through onActivityResult with SCALE_UPDATE_RECORD.
                    Constants.IS_NEW_TASK = true;
                    Constants.activityContext = getActivity();
                    Intent updateWeight = new Intent(getActivity(), WeightUpdateData.class);
                    updateWeight.putExtra("isUpdatedRecord", true);
                    updateWeight.putExtra("id", selectedMeasurement.getScaleMeasurementID());
                    updateWeight.putExtra("orientation", 0);
                    updateWeight.putExtra("dataListPosition", ((position-2)));
                    updateWeight.putExtra("currentPosition", currentPosition);
                    // Started through the host activity, not the fragment, with the request code
                    // that onActivityResult checks.
                    getActivity().startActivityForResult(updateWeight, RequestIdentifier.SCALE_UPDATE_RECORD);
                }
            }

        });
        // BOTH, so the first overview fetch also fills the card.
        requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
        displayToolbar();
        return weightFragment;
    }

    /**
     * Reuses the host activity's toolbar: shows the info icon, hides save, opens the settings info
     * screen at checkpoint 0 from the icon, and opens the left drawer from the navigation icon.
     */
    private void displayToolbar() {
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.nv_info));
        TextView ivSave = (TextView) toolbar.findViewById(R.id.tvSave);
        ivSave.setVisibility(View.GONE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsInfoScreen.class);
                intent.putExtra("currentCheckpoint", 0);
                startActivity(intent);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabbedActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Routes clicks on the views registered in initializeOverviewVariables; true marks a user
        // click, which moves currentPosition before showing the record.
        switch (v.getId()) {
            case R.id.layoutWeightNext:
                onNextClick(true);
                break;
            case R.id.layoutWeightPrevious:
                onPreviousClick(true);
                break;
            // Falls through into default, which only breaks.
            case R.id.button_add:
                openDataEditScreen();
            default:
                break;
        }
    }


    /**
     * Method to display data on the previous date.
     */
    private void onPreviousClick(boolean isItFromUserClick) {
        // Moves the card one step older. When the new index is past the loaded records it asks for
        // the next page of 10 older than the last loaded record, and FetchWeightMeasurementTask
        // appends and shows it; within the loaded records it shows the record and moves the chart
        // tab to its period. With nothing loaded both arrows are disabled.
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
            if (isItFromUserClick) {
                currentPosition++;
            }
            // Example: indices 0 to 9 loaded and currentPosition 9; a click makes it 10, so the
            // page after record 9 is requested. If that page comes back empty, the task sets
            // currentPosition back to 9 and disables previous.
            if (currentPosition > mWeightMeasurementList.size() - 1) {
                MeasurementParam measurementParam = new MeasurementParam();
                measurementParam.setId(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getScaleMeasurementID());
                measurementParam.setMeasurementTime(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                measurementParam.setLimit(OVERVIEW_RECORDS_LIMIT);
                // BOTH, so the fetched page also updates the card.
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);
            } else {
                // Inside the loaded list: show the record and refresh both arrows before syncing
                // the tab.
                setInitialData(currentPosition);
                enableDisableArrows();
                if (isItFromUserClick) {
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {
                            int labelIndex = 0;
                            ScaleMeasurement measurement = mWeightMeasurementList.get(currentPosition);
                            // Period list of the current mode; "MONTH" is the spelling the mode
                            // spinner stores.
                            if ("Day".equals(currentGraph)) {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());
                            } else if ("Week".equals(currentGraph)) {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());
                            } else if ("MONTH".equals(currentGraph)) {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());
                            } else if ("Year".equals(currentGraph)) {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
                            }
                            // A different tab is selected 200 ms later through mHandler; the
                            // runnable selects it and also calls selectTab itself.
                            if (labelIndex != currentTab) {
                                currentTab = labelIndex;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTabLayout.getTabAt(currentTab).select();
                                        selectTab(currentTab);
                                    }
                                }, 200);


                            }
                        }
                    }
                }
            }
        } else {
            // Nothing loaded: both arrows off.
            disableNextButton();
            disablePreviousButton();
        }
    }



    private void onNextClick(boolean isMEASUREMENT) {
        // Moves one step newer when the flag is true. Stepping past the newest, to index -1, puts
        // currentPosition back to 0 without showing anything new; the arrows are refreshed in
        // every case.
        if (isMEASUREMENT) {
            currentPosition -= 1;
        }
        int tabTempPosition = 0;
        if (currentPosition > -1) {
            setInitialData(currentPosition);
            if (isMEASUREMENT) {
                // Same tab sync as onPreviousClick: find the tab of the shown record's time in the
                // current mode's period list.
                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0
                        && currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {
                    ScaleMeasurement measurement = mWeightMeasurementList.get(currentPosition);
                    if ("Day".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());

                    } else if ("Week".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());

                    } else if ("MONTH".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());

                    } else if ("Year".equals(currentGraph)) {
                        tabTempPosition = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
                    }
                    // Only a different tab is selected, 200 ms later, with selectTab also called
                    // by the runnable.
                    if (tabTempPosition != currentTab) {
                        currentTab = tabTempPosition;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTabLayout.getTabAt(currentTab).select();
                                selectTab(currentTab);
                            }
                        }, 200);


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
        // Undoes onResume: receiver, transfer mode 0 and bus registration. Each registration in
        // onResume needs its matching removal here, or the receiver leaks and events reach a
        // paused fragment.
        activity.unregisterReceiver(receiverGS435Scale);
        if (mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
        }
        BleApi.unRegisterForNotifications(this);
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();
        // From TIRAMISU on, the flag overload limits the receiver to broadcasts that are not from
        // other apps; older versions have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
        }
        if (getActivity() != null) {

            // false: the previous new format becomes the old one, so setNumbers can still parse
            // text written before a locale change.
            initDecimalFormat(false);
            isFirstTimeLiveWeight = true;
            // Ids of records stored on the live weight screen arrive through Constants; the flag
            // is cleared first so they are inserted only once.
            if (Constants.isFromLiveWeightScreen) {
                Constants.isFromLiveWeightScreen = false;
                addMeasurementIntoListAfterLiveWeight(Constants.mInsertedMeasurmentList);
            }
            if (mGewichtDataHelper == null) {
                mGewichtDataHelper = new GewichtDataHelper(getActivity());
            }


            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {
                    // Created here only when onCreateView could not create it, for example while
                    // Bluetooth was off.
                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity().getApplicationContext());
                    }
                    if (mBleApi != null) {
                        mBleApi.setScaleDataTransferMode(2);
                    }

                } catch (BleNotEnableException e) {
                    log.error("Ble feature is not enabled." + e.getMessage());
                    e.printStackTrace();
                } catch (BleNotSupportedException e) {
                    log.error("Ble feature is not supported." + e.getMessage());
                    e.printStackTrace();

                }

            }
            // true: the fragment is opening, so the width of the last-device label is recomputed.
            setConnectionStatus(true);
        }
        // Otto bus registration; the @Subscribe methods below receive events only between here and
        // onPause.
        BleApi.registerForNotifications(this);

    }


    /**
     * Reapplies the header texts to the sticky copy of the column header; the unit reads lb only
     * for IMPERIAL and kg otherwise.
     */
    private void updateViewForStickyHeader() {
        if (getActivity() != null) {
            if (tvWeightDataListDateForStickyHeader != null) {
                tvWeightDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
            }
            if (tvWeightDataListBMIForStickyHeader != null) {
                tvWeightDataListBMIForStickyHeader.setText(R.string.lbl_BMI);
            }
            if (tvWeightDataListWeightUnitForStickyHeader != null) {
                if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_lb);
                } else {
                    tvWeightDataListWeightUnitForStickyHeader.setText(R.string.Unit_Kg);
                }
            }
        }
    }

    /**
     * Same texts for the header row inside the list; null checks cover calls before that row was
     * inflated.
     */
    private void updateViewForDataList() {
        if (getActivity() != null) {
            if (tvWeightDataListDate != null) {
                tvWeightDataListDate.setText(R.string.Datalist_lblDateTime);
            }
            if (tvWeightDataListBMI != null) {
                tvWeightDataListBMI.setText(R.string.lbl_BMI);
            }
            if (tvWeightDataListWeightUnit != null) {
                if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                    tvWeightDataListWeightUnit.setText(R.string.Unit_lb);
                } else {
                    tvWeightDataListWeightUnit.setText(R.string.Unit_Kg);
                }
            }
        }
    }


    /**
     * Refreshes the spinner texts in the existing arrays and tells both adapters to redraw.
     */
    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerGraphModeAdapter != null)
                spinnerGraphModeAdapter.notifyDataSetChanged();
            if (spinnerGraphTypeAdapter != null)
                spinnerGraphTypeAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Re-reads the localized labels of the overview card after a language change; the null checks
     * cover calls before the overview row was inflated.
     */
    private void updateViewForOverview() {
        if (getActivity() != null) {
            if (tvModuleName != null) {
                tvModuleName.setText(R.string.DeviceSelection_Lbl_scale);
            }

            if (tvCurrentWeightUnit != null) {
                if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
                    tvCurrentWeightUnit.setText(R.string.Unit_lb);
                } else {
                    tvCurrentWeightUnit.setText(R.string.Unit_Kg);
                }
            }
            if (tvCurrentBMIText != null) {
                tvCurrentBMIText.setText(R.string.lbl_BMI);
            }

            if (tvCurrentWaterText != null) {
                tvCurrentWaterText.setText(R.string.ScaleGraph_Type_Water);
            }
            if (tvCurrentBodyfatText != null) {
                tvCurrentBodyfatText.setText(R.string.ScaleGraph_Type_Bodyfat);
            }
            if (tvCurrentMuscleText != null) {
                tvCurrentMuscleText.setText(R.string.ScaleGraph_Type_Muscle);
            }
        }
    }


    private void initDecimalFormat(boolean isInitial) {
        // Pattern "#,##0.0" with HALF_UP shows one decimal and grouping: 1234.56 becomes "1,234.6"
        // in an English locale and "1.234,6" in a German one.
        if (isInitial) {
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0.0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
            oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            // keep the previous format as the old one before creating a new one for the current locale
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
    }


    /**
     * Wires the overview card from the overview row. initOverviewLayout calls it when the adapter
     * first inflates that row, so these fields are null before then and setInitialData must not
     * run earlier.
     */
    private void initializeOverviewVariables() {
        tvModuleName = (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);
        addRecord = mOverviewLayout.findViewById(R.id.button_add);

        tvMeasurementTimestamp = mOverviewLayout.findViewById(R.id.tvWeightCurrentTimestamp);

        tvCurrentWeightValue = mOverviewLayout.findViewById(R.id.tvCurrentWeightValue);
        tvCurrentWeightUnit = mOverviewLayout.findViewById(R.id.tvCurrentWeightUnit);
        tvCurrentBMIValue = mOverviewLayout.findViewById(R.id.tvCurrentBMIValue);
        tvCurrentBMIText = mOverviewLayout.findViewById(R.id.tvCurrentBMIText);
        tvCurrentBodyfatValue = mOverviewLayout.findViewById(R.id.tvCurrentBodyfatValue);
        tvCurrentBodyfatText = mOverviewLayout.findViewById(R.id.tvCurrentBodyfatText);
        tvCurrentWaterValue = mOverviewLayout.findViewById(R.id.tvCurrentWaterValue);
        tvCurrentWaterText = mOverviewLayout.findViewById(R.id.tvCurrentWaterText);
        tvCurrentMuscleValue = mOverviewLayout.findViewById(R.id.tvCurrentMuscleValue);
        tvCurrentMuscleText = mOverviewLayout.findViewById(R.id.tvCurrentMuscleText);

        imgWeightPrevious = mOverviewLayout.findViewById(R.id.imgWeightPrevious);
        imgWeightNext = mOverviewLayout.findViewById(R.id.imgWeightNext);
        layoutWeightPrevious = mOverviewLayout.findViewById(R.id.layoutWeightPrevious);
        layoutWeightNext = mOverviewLayout.findViewById(R.id.layoutWeightNext);

        ivBMIPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBMIPercent);

        ivBodyfatPercentage = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatPercent);

        ivWaterPercentage = mOverviewLayout.findViewById(R.id.ivCurrentWaterPercent);

        ivMusclePercentage = mOverviewLayout.findViewById(R.id.ivCurrentMusclePercent);

        ivCurrentBMIBackground = mOverviewLayout.findViewById(R.id.ivCurrentBMIBackground);
        ivCurrentBodyfatBackground = mOverviewLayout.findViewById(R.id.ivCurrentBodyfatBackground);
        ivCurrentWaterBackground = mOverviewLayout.findViewById(R.id.ivCurrentWaterBackground);
        ivCurrentMuscleBackground = mOverviewLayout.findViewById(R.id.ivCurrentMuscleBackground);

        layoutMeasurementDescription = mOverviewLayout.findViewById(R.id.layoutMeasurementDescription);
        tvModuleDescription = mOverviewLayout.findViewById(R.id.tvModuleDescription);

        // The digital typeface is applied only to the value fields; the label texts keep the
        // layout's font.
        tvCurrentWeightValue.setTypeface(mDigitalTypeFace);
        tvCurrentBMIValue.setTypeface(mDigitalTypeFace);
        tvCurrentBodyfatValue.setTypeface(mDigitalTypeFace);
        tvCurrentWaterValue.setTypeface(mDigitalTypeFace);
        tvCurrentMuscleValue.setTypeface(mDigitalTypeFace);

        // The fragment's onClick routes these three.
        addRecord.setOnClickListener(this);
        layoutWeightPrevious.setOnClickListener(this);
        layoutWeightNext.setOnClickListener(this);

        // The description block is shown only when the device configuration in Constants exists
        // and reports trusted; otherwise it keeps its layout visibility.
        if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.isTrusted()) {
            layoutMeasurementDescription.setVisibility(View.VISIBLE);
        }
    }

    private void initializeDatalistVariables() {
        // Header row views; called when the adapter first inflates the header row, then labelled
        // at once.
        tvWeightDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvWeightDataListDate);
        tvWeightDataListWeightUnit = (TextView) mDataHeaderLayout.findViewById(R.id.tvWeightDataListWeightUnit);
        tvWeightDataListBMI = mDataHeaderLayout.findViewById(R.id.tvWeightDataListBMI);
        updateViewForDataList();

    }

  private void initializeGraphVariables() {
    // Sets up the tabs, both spinners and the chart inside the overview row; initializeChart's
    // first run also starts the first graph fetch in week mode.
    initializeGraphArray();

    graphDateClassesForDay = new ArrayList<GraphDateClass>();
    graphDateClassesForWeek = new ArrayList<GraphDateClass>();
    graphDateClassesForMonth = new ArrayList<GraphDateClass>();
    graphDateClassesForYear = new ArrayList<GraphDateClass>();

    graphLayout = (LinearLayout) mGraphLayout.findViewById(R.id.graphLayout);
    mTabLayout = (TabLayout) mGraphLayout.findViewById(R.id.slidingTabsWeight);

    mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        Log.d("Jordan", "onTabSelected");
        // Any selection, by the user or by select() in code, stores the position and reloads the
        // list and the chart for that period.
        currentTab = Integer.valueOf(tab.getPosition());
        selectTab(currentTab);
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        Log.d("Jordan", "onTabReselected");
        // A reselect refreshes only after data changes, then clears both flags so the next
        // reselect is ignored again.
        if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
          selectTab(currentTab);
          isRecordDateUpdated = false;
          isRecordUpdatedForGraphAndDatalist = false;
        }
      }
    });
    spinnerWeightGraphMode = (Spinner) mGraphLayout.findViewById(R.id.spinnerWeightGraphMode);
    spinnerWeightGraphType = (Spinner) mGraphLayout.findViewById(R.id.spinnerWeightGraphType);

    spinnerGraphModeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
    spinnerGraphTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_type, mGraphType);
    spinnerWeightGraphMode.setAdapter(spinnerGraphModeAdapter);
    spinnerWeightGraphType.setAdapter(spinnerGraphTypeAdapter);

    initializeChart();

    spinnerWeightGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Mode spinner: sets the mode strings and asks for fresh tab periods. The year view
        // queries month granularity and uses graph mode 2, which makes the point dates month and
        // year.
        if (!isFirstTime) {
          if (position == 0) {

            currentGraphType = "Day";
            currentGraphModeText = "Day";
            isGraphReset = true;
            currentGraph = "Day";
            currentGraphMode = -1;
          } else if (position == 1) {

            currentGraphType = "Day";
            currentGraphModeText = "Week";
            isGraphReset = true;
            currentGraph = "Week";
            currentGraphMode = -1;
          } else if (position == 2) {

            currentGraphType = "Day";
            currentGraphModeText = "MONTH";
            isGraphReset = true;
            currentGraph = "MONTH";
            currentGraphMode = -1;
          } else if (position == 3) {

            currentGraphType = "MONTH";
            currentGraphModeText = "Year";
            isGraphReset = true;
            currentGraph = "Year";
            currentGraphMode = 2;
          }
          // The result rebuilds the tabs and the current mode's period list and then draws the
          // chart.
          new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
              currentGraphType);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    spinnerWeightGraphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Metric spinner: redraws the chart for the current tab with the chosen metric; the tabs
        // and the list stay as they are.
        if (!isFirstTime) {
          if (position == 0) {
            currentSelectedGraph = "Weight";
          } else if (position == 1) {
            currentSelectedGraph = "Bodyfat";
          } else if (position == 2) {
            currentSelectedGraph = "Water";
          } else if (position == 3) {
            currentSelectedGraph = "Muscle";
          }

          isGraphReset = true;
          fillData(currentSelectedGraph);
        } else {
          // First callback after setup: start in week mode
          spinnerWeightGraphMode.setSelection(1);
          // Cleared after setSelection, so a mode-spinner callback delivered before this line does
          // nothing.
          isFirstTime = false;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  private void initializeGraphArray() {
    // Fills the spinner texts from resources; the weight entry is set only for METRIC or IMPERIAL
    // and otherwise keeps its previous text.
    mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
    mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
    mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
    mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);

    if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
      mGraphType[0] = getResources().getString(R.string.graph_weight_kg);
    } else if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
      mGraphType[0] = getResources().getString(R.string.graph_weight_lb);
    }
    mGraphType[1] = getResources().getString(R.string.BodyfatGraph_YAxis_Title);
    mGraphType[2] = getResources().getString(R.string.WaterGraph_YAxis_Title);
    mGraphType[3] = getResources().getString(R.string.MuscleGraph_YAxis_Title);
  }

  private void initializeChart() {
    // The first call builds dataset and renderer through loadChart, which also starts a graph
    // fetch; every call creates a new chart view over them and adds it to graphLayout.
    if (mChart == null) {
      loadChart();
    }
    mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
    mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    mChart.setBackgroundResource(R.color.ilink_white);
    // Touch radius around the points used for selection.
    mRenderer.setSelectableBuffer(20);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    graphLayout.addView(mChart, params);
  }

  private void initializeDataListingVariables() {

    LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Footer view shared by the list: tvFooterView is the load-more text and layoutWhite the blank
    // shown when nothing more exists.
    mDatalistFooterview = inflater.inflate(R.layout.footer_layout, mScaleList, false);
    mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
    mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);

    mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only when at least one measurement row exists, because the last row's time becomes the
        // next upper bound.
        if (mWeightItems.size() > 2) {

          // Load entries older than the last one shown, within the selected tab's range
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
          GraphDateClass gdc = new GraphDateClass();
          Calendar cal = Calendar.getInstance();

          try {
            cal.setTime(format.parse(
                mWeightItems.get(mWeightItems.size() - 1).measurement.getMeasurementTime()));
            // One second before the last shown row, so that row is not fetched again: 08:30:00
            // becomes 08:29:59. If parsing fails, the calendar keeps the current time as the
            // bound.
            cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) - 1);
          } catch (ParseException e) {
            e.printStackTrace();
          }

          gdc.setEndDate(format.format(cal.getTime()));
          // The lower bound is the selected tab's period start; an unknown mode leaves it null and
          // the check below drops the request.
          if (currentGraphModeText.equals("Day")) {
            gdc.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
          } else if (currentGraphModeText.equals("Week")) {
            gdc.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
          } else if (currentGraphModeText.equals("MONTH")) {
            gdc.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
          } else if (currentGraphModeText.equals("Year")) {
            gdc.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
          }

          if (gdc.getStartDate() != null && gdc.getEndDate() != null
              && !gdc.getStartDate().equals("") && !gdc.getEndDate().equals("")) {

            new FetchWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR, gdc);
          }
        }
      }
    });
  }

  private void initializeConnectionStatusVariables() {
    // Connection strip and sticky header views live in the fragment layout, outside the list.
    connectionStatusLayoutWeight =
        (RelativeLayout) weightFragment.findViewById(R.id.connectionStatusLayoutWeight);
    tvLastConnectedDeviceText =
        (TextView) weightFragment.findViewById(R.id.tvLastConnectedDeviceText);
    tvLastConnectedDeviceTimestamp =
        (TextView) weightFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
    imgConnectionIndicatorDevice =
        (ImageView) weightFragment.findViewById(R.id.imgConnectionIndicatorDevice);
    mDataGridHeader = (LinearLayout) weightFragment.findViewById(R.id.dataGridHeader);
    imgScrollToTop = (ImageView) weightFragment.findViewById(R.id.img_scroll_to_top);

    // The sticky header views are looked up in mDataGridHeader, so that field must be assigned
    // first.
    initializeStickyDataListVariable();
    mDataGridHeader.setVisibility(View.GONE);
    imgScrollToTop.setVisibility(View.GONE);

    // Jumps the list back to row 0, the overview.
    imgScrollToTop.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mScaleList.setSelection(0);
      }
    });
  }

  private void initializeStickyDataListVariable() {
    tvWeightDataListDateForStickyHeader =
        (TextView) mDataGridHeader.findViewById(R.id.tvWeightDataListDate);
    tvWeightDataListWeightUnitForStickyHeader =
        (TextView) mDataGridHeader.findViewById(R.id.tvWeightDataListWeightUnit);
    tvWeightDataListBMIForStickyHeader =
        (TextView) mDataGridHeader.findViewById(R.id.tvWeightDataListBMI);
    updateViewForStickyHeader();
  }

  private String getLastScaleMeasurementTimestamp() {
    // Returns the end of the day of the newest stored measurement, so a timestamp at 08:15:00
    // gives 23:59:59 of the same day. It returns "" when there is no measurement, the helper is
    // missing or parsing fails.
    String strDate = "";
    SimpleDateFormat simpleDateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    try {

      if (mGewichtDataHelper != null) {
        String lastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
        if (lastTimestamp != null && lastTimestamp != "") {

          // End of the day of the last measurement
          Calendar cal = Calendar.getInstance();
          cal.setTime(simpleDateFormat.parse(lastTimestamp));
          cal.set(Calendar.HOUR_OF_DAY, 23);
          cal.set(Calendar.MINUTE, 59);
          cal.set(Calendar.SECOND, 59);
          strDate = simpleDateFormat.format(cal.getTime());
        }
      }
    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
      log.error(TAG, e.getMessage());
    }

    return strDate;
  }

	private void setInitialData(int measurementsPosition) {
		// Fills the overview card from the record at the index, or blanks it when the list is
		// empty, the index is out of range or the entry is null. Each metric of zero or less shows
		// "-" in black with its marker hidden; any other value gets its band colour and its marker
		// is placed along the bar.
		if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
			if (measurementsPosition >= 0 && measurementsPosition < mWeightMeasurementList.size()) {
				ScaleMeasurement measurementDBEntity = mWeightMeasurementList.get(measurementsPosition);
				if (measurementDBEntity != null) {
					userBmiData = measurementDBEntity.getBMI();
					userBodyFatData = measurementDBEntity.getBodyFatPct();
					userMuscleData = measurementDBEntity.getMusclePct();
					userWaterData = measurementDBEntity.getWaterPct();
					// Weight follows the unit setting; any other METRIC_FORMAT value keeps the
					// previous userWeight.
					if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
						userWeight = measurementDBEntity.getWeightKg();
					} else if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
						userWeight = measurementDBEntity.getWeightPound();
					}

					if (tvCurrentWeightValue != null) {
							tvCurrentWeightValue.setText(GewichtCalculations.getCulturedNo(getActivity(), userWeight));
					}

					String bmiText;
					if (userBmiData <= 0) {
						ivBMIPercentage.setVisibility(View.INVISIBLE);
						tvCurrentBMIValue.setTextColor(Color.BLACK);
						bmiText = "-";
					} else {
						bmiText = newDecimalFormat.format(userBmiData);
						tvCurrentBMIValue.setTextColor(getResources().getColor(getColorForStatus(userBmiData, "BMI")));
						// Marker x = bar width / 99 × position from getPercentageForStatus,
						// clamped to the width: a 297 px bar and position 50 give 150 px. Before
						// layout the width is 0, so the marker then sits at 0.
						float seekbar_x_cordinates = (ivCurrentBMIBackground.getWidth() / 99.0F) * (getPercentageForStatus(userBmiData, "BMI"));
						if (seekbar_x_cordinates > ivCurrentBMIBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentBMIBackground.getWidth();
						}
						ivBMIPercentage.setVisibility(View.VISIBLE);
						ivBMIPercentage.setImageResource(getImageForStatus(userBmiData, "BMI"));
						ivBMIPercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentBMIValue != null) {
						tvCurrentBMIValue.setText(bmiText);
					}

					String waterText;
					if (userWaterData <= 0) {
						ivWaterPercentage.setVisibility(View.INVISIBLE);
						tvCurrentWaterValue.setTextColor(Color.BLACK);
						waterText = "-";
					} else {
						waterText = newDecimalFormat.format(userWaterData) + "%";
						tvCurrentWaterValue.setTextColor(getResources().getColor(getColorForStatus(userWaterData, "Water")));
						// Water and muscle positions reach 98 at most, matching this divisor: a
						// 294 px bar with position 66 puts the marker at 198 px.
						float seekbar_x_cordinates = (ivCurrentWaterBackground.getWidth() / 98.0F) * (getPercentageForStatus(userWaterData, "Water"));
						if (seekbar_x_cordinates > ivCurrentWaterBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentWaterBackground.getWidth();
						}
						ivWaterPercentage.setVisibility(View.VISIBLE);
						ivWaterPercentage.setImageResource(getImageForStatus(userWaterData, "Water"));
						ivWaterPercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentWaterValue != null) {
						tvCurrentWaterValue.setText(waterText);
					}

					String bodyFatText;
					if (userBodyFatData <= 0) {
						ivBodyfatPercentage.setVisibility(View.INVISIBLE);
						tvCurrentBodyfatValue.setTextColor(Color.BLACK);
						bodyFatText = "-";
					} else {
						bodyFatText = newDecimalFormat.format(userBodyFatData) + "%";
						tvCurrentBodyfatValue.setTextColor(getResources().getColor(getColorForStatus(userBodyFatData, "Bodyfat")));
						// Body fat uses the same four-band scale as BMI, with positions up to 99.
						float seekbar_x_cordinates = (ivCurrentBodyfatBackground.getWidth() / 99.0F) * (getPercentageForStatus(userBodyFatData, "Bodyfat"));
						if (seekbar_x_cordinates > ivCurrentBodyfatBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentBodyfatBackground.getWidth();
						}
						ivBodyfatPercentage.setVisibility(View.VISIBLE);
						ivBodyfatPercentage.setImageResource(getImageForStatus(userBodyFatData, "Bodyfat"));
						ivBodyfatPercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentBodyfatValue != null) {
						tvCurrentBodyfatValue.setText(bodyFatText);
					}

					// Here the dash is the starting value and is replaced only for positive
					// values; the outcome matches the other metrics.
					String muscleText = "-";
					if (userMuscleData <= 0) {
						ivMusclePercentage.setVisibility(View.INVISIBLE);
						tvCurrentMuscleValue.setTextColor(Color.BLACK);
					} else {
						muscleText = newDecimalFormat.format(userMuscleData) + "%";
						tvCurrentMuscleValue.setTextColor(getResources().getColor(getColorForStatus(userMuscleData, "Muscle")));
						float seekbar_x_cordinates = (ivCurrentMuscleBackground.getWidth() / 98.0F) * (getPercentageForStatus(userMuscleData, "Muscle"));
						if (seekbar_x_cordinates > ivCurrentMuscleBackground.getWidth()) {
							seekbar_x_cordinates = ivCurrentMuscleBackground.getWidth();
						}
						ivMusclePercentage.setVisibility(View.VISIBLE);
						ivMusclePercentage.setImageResource(getImageForStatus(userMuscleData, "Muscle"));
						ivMusclePercentage.setX(seekbar_x_cordinates);
					}
					if (tvCurrentMuscleValue != null) {
						tvCurrentMuscleValue.setText(muscleText);
					}
					// Date and time line under the values.
					setMeasurementDateTime(measurementDBEntity);
				} else {
					hideTextViewForNoData();
				}
			} else {
				hideTextViewForNoData();
			}
		} else {
			hideTextViewForNoData();
		}
	}

	/**
	 * Blank card: dashes, black text, hidden markers and both arrows off; it expects the overview
	 * views to exist.
	 */
	private void hideTextViewForNoData() {
		tvMeasurementTimestamp.setText("");
		tvCurrentWeightValue.setText("-");
		tvCurrentBMIValue.setText("-");
		tvCurrentBMIValue.setTextColor(Color.BLACK);
		tvCurrentBodyfatValue.setText("-");
		tvCurrentBodyfatValue.setTextColor(Color.BLACK);
		tvCurrentWaterValue.setText("-");
		tvCurrentWaterValue.setTextColor(Color.BLACK);
		tvCurrentMuscleValue.setText("-");
		tvCurrentMuscleValue.setTextColor(Color.BLACK);
		ivBMIPercentage.setVisibility(View.INVISIBLE);
		ivWaterPercentage.setVisibility(View.INVISIBLE);
		ivBodyfatPercentage.setVisibility(View.INVISIBLE);
		ivMusclePercentage.setVisibility(View.INVISIBLE);
		disablePreviousButton();
		disableNextButton();
	}

	private void disablePreviousButton() {
		layoutWeightPrevious.setEnabled(false);
		imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre_disable);
	}

	private void enablePreviousButton() {
		layoutWeightPrevious.setEnabled(true);
		imgWeightPrevious.setImageResource(R.drawable.white_arrow_pre);
	}

	private void disableNextButton() {
		layoutWeightNext.setEnabled(false);
		imgWeightNext.setImageResource(R.drawable.white_arrow_disable);
	}

	private void enableNextButton() {
		layoutWeightNext.setEnabled(true);
		imgWeightNext.setImageResource(R.drawable.white_arrow);
	}

	private void setMeasurementDateTime(ScaleMeasurement measurementDBEntity) {
		// Shows the date in Constants.DATE_FORMAT and the time in 24 h or 12 h form according to
		// Constants.TIME_FORMAT. The date string is "yyyy-MM-dd" and the time string a full
		// timestamp; any failure leaves the field empty.
		String dateString = measurementDBEntity.getMeasurementDate();
		String timeString = measurementDBEntity.getMeasurementTime();
		// Returns without change only when both strings are empty; a single empty string fails to
		// parse and clears the field instead.
		if(dateString.equals("") && timeString.equals("")) {
			return;
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			Date date = formatter.parse(dateString);
			// Convert the date format
			String inputDateStr = new SimpleDateFormat(Constants.DATE_FORMAT,
					Locale.getDefault()).format(date);

			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date time = formatter.parse(timeString);
			String timePattern;
			// With a TIME_FORMAT starting with neither "24" nor "12", the full-timestamp formatter
			// stays in use and the full timestamp is shown.
			if (Constants.TIME_FORMAT.startsWith("24")) {
				timePattern = "HH:mm";
				formatter = new SimpleDateFormat(timePattern, Locale.getDefault());
			} else if (Constants.TIME_FORMAT.startsWith("12")) {
				timePattern = "hh:mm a";
				formatter = new SimpleDateFormat(timePattern, Locale.getDefault());
			}
			String timeValue = formatter.format(time);

			if (tvMeasurementTimestamp != null) {
				tvMeasurementTimestamp.setText(inputDateStr + " " + timeValue);
			}
		} catch (Exception e) {
			Log.e(TAG, "setDateAndTime()", e);
			if (tvMeasurementTimestamp != null) {
				tvMeasurementTimestamp.setText("");
			}
		}
	}

	private void initializeStatusColors() {
		// Bands in order low, medium, high, very high for BMI and body fat, and low, medium, high
		// for water and muscle; the getters below rely on this order.
		bmiBodyfatColors[0] = R.color.overview_status_low_value_1;
		bmiBodyfatColors[1] = R.color.overview_status_medium_value_1;
		bmiBodyfatColors[2] = R.color.overview_status_high_value_1;
		bmiBodyfatColors[3] = R.color.overview_status_veryhigh_value_1;

		bmiBodyfatImages[0] = R.drawable.lowvalueindicator;
		bmiBodyfatImages[1] = R.drawable.indicator_normal;
		bmiBodyfatImages[2] = R.drawable.highvalueindicator;
		bmiBodyfatImages[3] = R.drawable.indicator_high;

		waterMuscleColors[0] = R.color.overview_status_low_value_2;
		waterMuscleColors[1] = R.color.overview_status_medium_value_2;
		waterMuscleColors[2] = R.color.overview_status_high_value_2;

		waterMuscleImages[0] = R.drawable.lowvalueindicator;
		waterMuscleImages[1] = R.drawable.normalvalueindicator;
		waterMuscleImages[2] = R.drawable.indicator_normal;
	}

	/**
	 * Picks a colour resource by comparing the value with boundaries in row 0 of the range table
	 * from GewichtCalculations. For BMI and body fat, columns 3, 12 and 21 split four bands; for
	 * water, columns 9 and 23 and for muscle 6 and 20 split three. A value of zero gets the low
	 * colour and an unknown key returns 0.
	 */
	public int getColorForStatus(double value, String status) {
		int currentColorStatus = 0;
		GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
		if (value != 0) {
			if ("Bodyfat".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBodyfatRange();
				// Example: a value above column 3 but at most column 12 gets the medium colour.
				// These columns are the band edges that getPercentageForStatus uses, so colour and
				// marker position agree.
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatColors[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatColors[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[3];
			} else if ("BMI".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBmiRange();
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatColors[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatColors[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatColors[3];
			} else if ("Water".equals(status)) {
				double[][] rangeArrayWater = gewichtCalculations.getWaterRange();
				if (value >=0.0 && value <= rangeArrayWater[0][9])
					currentColorStatus = waterMuscleColors[0];
				else if (value > rangeArrayWater[0][9] && value <= rangeArrayWater[0][23])
					currentColorStatus = waterMuscleColors[1];
				else if (value > rangeArrayWater[0][23])
					currentColorStatus = waterMuscleColors[2];
			} else if ("Muscle".equals(status)) {
				double[][] rangeArrayMuscle = gewichtCalculations.getMuscleRange();
				if (value >=0.0 && value <= rangeArrayMuscle[0][6])
					currentColorStatus = waterMuscleColors[0];
				else if (value > rangeArrayMuscle[0][6] && value <= rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleColors[1];
				else if (value > rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleColors[2];
			}
		} else {
			currentColorStatus = bmiBodyfatColors[0];
		}
		return currentColorStatus;
	}

	/**
	 * Same bands and columns as getColorForStatus, returning marker images instead of colours;
	 * both must change together.
	 */
	public int getImageForStatus(double value, String status) {
		int currentColorStatus = 0;
		GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
		if (value != 0) {
			if ("Bodyfat".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBodyfatRange();
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatImages[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatImages[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[3];
			} else if ("BMI".equals(status)) {
				double[][] rangeArrayBodyFat = gewichtCalculations.getBmiRange();
				if (value >=0.0 && value <= rangeArrayBodyFat[0][3])
					currentColorStatus = bmiBodyfatImages[0];
				else if (value > rangeArrayBodyFat[0][3] && value <= rangeArrayBodyFat[0][12])
					currentColorStatus = bmiBodyfatImages[1];
				else if (value > rangeArrayBodyFat[0][12] && value <= rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[2];
				else if (value > rangeArrayBodyFat[0][21])
					currentColorStatus = bmiBodyfatImages[3];
			} else if ("Water".equals(status)) {
				double[][] rangeArrayWater = gewichtCalculations.getWaterRange();
				if (value >=0.0 && value <= rangeArrayWater[0][9])
					currentColorStatus = waterMuscleImages[0];
				else if (value > rangeArrayWater[0][9] && value <= rangeArrayWater[0][23])
					currentColorStatus = waterMuscleImages[1];
				else if (value > rangeArrayWater[0][23])
					currentColorStatus = waterMuscleImages[2];
			} else if ("Muscle".equals(status)) {
				double[][] rangeArrayMuscle = gewichtCalculations.getMuscleRange();
				if (value >=0.0 && value <= rangeArrayMuscle[0][6])
					currentColorStatus = waterMuscleImages[0];
				else if (value > rangeArrayMuscle[0][6] && value <= rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleImages[1];
				else if (value > rangeArrayMuscle[0][20])
					currentColorStatus = waterMuscleImages[2];
			}
		} else {
			currentColorStatus = bmiBodyfatImages[0];
		}
		return currentColorStatus;
	}

	public int getPercentageForStatus(double value, String status) {
		// Turns the segment index from getRangeForStatusSeekbar into a marker position. BMI and
		// body fat use four bands of 25 (segments 0–3, 4–12, 13–21, 22–30, top 99); water and
		// muscle use three bands starting at 0, 33 and 66 (top 98). Other values, such as -1 for
		// an unknown key, pass through unchanged.
		int seekbar = getRangeForStatusSeekbar(value, status);
		// values outside the known segments are passed through unchanged
		int percentage = seekbar;
		if ("Bodyfat".equals(status) || "BMI".equals(status)) {
			if (seekbar <= 3) {
				if (seekbar == 0) {
					percentage = 0;
				} else if (seekbar == 3) {
					percentage = 24;
				} else {
					// Segments 1 and 2 give 8 and 16.
					percentage = seekbar * 8;
				}
			} else if (seekbar > 3 && seekbar <= 12) {
				if (seekbar == 4) {
					percentage = 25;
				} else if (seekbar == 12) {
					percentage = 49;
				} else {
					// Segment 5 gives 25 + 2 × 3 = 31.
					percentage = 25 + ((seekbar - 3) * 3);
				}
			} else if (seekbar > 12 && seekbar <= 21) {
				if (seekbar == 13) {
					percentage = 50;
				} else if (seekbar == 21) {
					percentage = 74;
				} else {
					// Segment 16 gives 50 + 4 × 3 = 62.
					percentage = 50 + ((seekbar - 12) * 3);
				}
			} else if (seekbar > 21 && seekbar <= 30) {
				if (seekbar == 22) {
					percentage = 75;
				} else if (seekbar == 30) {
					percentage = 99;
				} else {
					// Segment 25 gives 75 + 4 × 3 = 87.
					percentage = 75 + ((seekbar - 21) * 3);
				}
			}
		} else if ("Water".equals(status)) {
			if (seekbar <= 9) {
				if (seekbar == 0) {
					percentage = 0;
				} else if (seekbar == 9) {
					percentage = 32;
				} else {
					// Segment 5 gives 15.
					percentage = seekbar * 3;
				}
			} else if (seekbar > 9 && seekbar <= 23) {
				if (seekbar == 10) {
					percentage = 33;
				} else if (seekbar == 23) {
					percentage = 65;
				} else {
					// Segment 15 gives 33 + 6 × 2 = 45.
					percentage = 33 + ((seekbar - 9) * 2);
				}
			} else if (seekbar > 23 && seekbar <= 30) {
				if (seekbar == 24) {
					percentage = 66;
				} else if (seekbar == 30) {
					percentage = 98;
				} else {
					// Segment 27 gives 66 + 4 × 4 = 82.
					percentage = 66 + ((seekbar - 23) * 4);
				}
			}
		} else if ("Muscle".equals(status)) {
			if (seekbar <= 6) {
				if (seekbar == 0) {
					percentage = 0;
				} else if (seekbar == 6) {
					percentage = 32;
				} else {
					// Segment 4 gives 12.
					percentage = seekbar * 3;
				}
			} else if (seekbar > 6 && seekbar <= 20) {
				if (seekbar == 7) {
					percentage = 33;
				} else if (seekbar == 20) {
					percentage = 65;
				} else {
					// Segment 10 gives 33 + 4 × 2 = 41.
					percentage = 33 + ((seekbar - 6) * 2);
				}
			} else if (seekbar > 20 && seekbar <= 30) {
				if (seekbar == 21) {
					percentage = 66;
				} else if (seekbar == 30) {
					percentage = 98;
				} else {
					// Segment 25 gives 66 + 5 × 3 = 81.
					percentage = 66 + ((seekbar - 20) * 3);
				}
			}
		}
		return percentage;
	}

	public int getRangeForStatusSeekbar(double value, String status) {
		// Returns the index of the first boundary in row 0 of the key's range table that the value
		// lies below while being at or above the previous boundary. A value above the last
		// boundary returns 30, a value of zero or less returns 0, and an unknown key returns -1.
		int currentColorStatus = -1;
		boolean isArrayLoop = false;
		GewichtCalculations gewichtCalculations = GewichtCalculations.getInstance();
		double rangeArray[][] = null;
		if ("Bodyfat".equals(status)) {
			rangeArray = gewichtCalculations.getBodyfatRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		} else if ("BMI".equals(status)) {
			rangeArray = gewichtCalculations.getBmiRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		} else if ("Water".equals(status)) {
			rangeArray = gewichtCalculations.getWaterRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		} else if ("Muscle".equals(status)) {
			rangeArray = gewichtCalculations.getMuscleRange();
			currentColorStatus = 0;
			isArrayLoop = true;
		}

		if (isArrayLoop) {
			for (int i = 0; i < rangeArray[0].length; i++) {
				if (i == 0) {
					// Example: boundaries 18.5, 19.0, 19.5 and a value of 19.2 pass indexes 0 and
					// 1 and stop at 2.
					if (value > 0 && value < rangeArray[0][i]) {
						currentColorStatus = i;
						break;
					}
				} else {
					if (value >= rangeArray[0][i - 1] && value < rangeArray[0][i]) {
						currentColorStatus = i;
						break;
					} else if ((i == rangeArray[0].length - 1) && (value > rangeArray[0][rangeArray[0].length - 1])) {
						// above the last range boundary: top of the scale
						currentColorStatus = 30;
						break;
					}
				}
			}
		}

		return currentColorStatus;
	}

	private void loadChart() {
		// Builds the chart model, resets to the week view and fetches the tab periods with
		// currentGraphType, which is "Day" unless the mode spinner changed it.
		initChart();
		setRenderingStyle();
		currentGraphModeText = "Week";
		isGraphReset = true;
		currentGraph = "Week";
		currentGraphMode = -1;
		FetchGraphMeasurementTask task = new FetchGraphMeasurementTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] {
						currentGraphType
				});
	}

    public void initChart() {
        // One TimeSeries in one dataset with one renderer; FetchGraphDataTask refills that same
        // series for every redraw.
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries("Dates");
        mDataset.addSeries(mCurrentSeries);

        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer = new XYSeriesRenderer();
        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        mSeriesRenderer.setLineWidth(2 * multiplicationFactor);
        mSeriesRenderer.setColor(getResources().getColor(R.color.graph_datapoint));


        mRenderer.addSeriesRenderer(mSeriesRenderer);
    }

    /**
     * Sets the colors, label styles and margins used to render the graph.
     */
    public void setRenderingStyle() {

        mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));

        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        // Fixed chart without pan or zoom; the period changes through the tabs.
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setXLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setPointSize(getResources().getDimension(R.dimen.graph_data_point));

        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);

        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));

        // Margins are top, left, bottom, right: a top of 15 or 10 scaled units depending on
        // Constants.multiplicationFactor, a left of 40 and no bottom or right margin.
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setMargins(new int[] { (int) (15 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor) });

        } else {


            mRenderer.setMargins(new int[] { (int) (10 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor) });
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));


    }


    public void fillData(String graph_type) {

        String startDate;
        String endDate;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar;

        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                startDate = "";
                try {
                    // Parsing and formatting again cuts the period bounds down to the date.
                    startDate = dateFormat.format(dateFormat.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = dateFormat.format(dateFormat.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDate = "";
                }
            } else {
                String currentSystemDate = dateFormat.format(Calendar.getInstance().getTime());
                startDate = currentSystemDate;
                endDate = currentSystemDate;
            }
        } else if (currentGraphModeText.equals("Week")) {
            if (graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                startDate = "";
                try {
                    startDate = dateFormat.format(dateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = dateFormat.format(dateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDate = "";
                }
            } else {
                calendar = Calendar.getInstance();

                String currentSystemDate = dateFormat.format(calendar.getTime());
                endDate = currentSystemDate;
                // Setting DAY_OF_MONTH to a lower value rolls back into the previous month when
                // needed, because Calendar is lenient by default.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 7);
                String weekAgoSystemDate = dateFormat.format(calendar.getTime());
                startDate = weekAgoSystemDate;
            }
        } else if (currentGraphModeText.equals("MONTH")) {
            if (graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                startDate = "";
                try {
                    startDate = dateFormat.format(dateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = dateFormat.format(dateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDate = "";
                }
            } else {
                calendar = Calendar.getInstance();
                // Month fallback: end on the month's last day, then go back by days − 1, so in a
                // 30-day month day 30 − 30 + 1 = 1.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                String currentSystemDate = dateFormat.format(calendar.getTime());
                endDate = currentSystemDate;
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                int maximumDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - maximumDays + 1);
                String monthAgoSystemDate = dateFormat.format(calendar.getTime());
                startDate = monthAgoSystemDate;
            }
        } else if (currentGraphModeText.equals("Year")) {
            if (graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                startDate = "";
                try {
                    startDate = dateFormat.format(dateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = dateFormat.format(dateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDate = "";
                }
            } else {
                calendar = Calendar.getInstance();
                // Year fallback: December and its last day, then January 1.
                calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                String currentSystemDate = dateFormat.format(calendar.getTime());
                endDate = currentSystemDate;
                calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                String yearAgoSystemDate = dateFormat.format(calendar.getTime());
                startDate = yearAgoSystemDate;
            }
        } else {
            startDate = "";
            endDate = "";
        }

        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass mGraphDataClass = new GraphDataClass();
            mGraphDataClass.setType(currentGraphModeText);
            mGraphDataClass.setCurrentGraphMode(currentGraphMode);
            mGraphDataClass.setStartDate(startDate);
            mGraphDataClass.setEndDate(endDate);
            // The metric key is passed through; an unknown key leaves the graph type unset.
            if ((graph_type.equals("Weight"))) {
                mGraphDataClass.setGraphType("Weight");
            } else if ((graph_type.equals("Bodyfat"))) {
                mGraphDataClass.setGraphType("Bodyfat");
            } else if ((graph_type.equals("Water"))) {
                mGraphDataClass.setGraphType("Water");
            } else if ((graph_type.equals("Muscle"))) {
                mGraphDataClass.setGraphType("Muscle");
            }
            FetchGraphDataTask fetchGraphDataTask = new FetchGraphDataTask();
            fetchGraphDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGraphDataClass);
        }

    }

    /**
     * Function which is used to set the X-Axis labels for each graph. Here the
     * application sets the Start Date and End Date
     *
     *
     */
    public void setXAxisLabels(ArrayList<GraphData> graphData, String mode) {

        // Adds every point to mCurrentSeries and then, only while isGraphReset is true, replaces
        // the X text labels and sets the X range for the view in currentGraph. Points are read
        // from the last element to the first: the last element's date becomes maxLabelDate, and
        // each later one overwrites minLabelDate, which ends as the first element's date.
        mRenderer.clearXTextLabels();

        Date minLabelDate = null;
        Date maxLabelDate = null;
        int j = graphData.size() - 1 ;
        int i = 1;
        for (int index = graphData.size() - 1; index >= 0; index--) {
            GraphData mGraphData;
            mGraphData = graphData.get(index);
            Date date;
            try {
                // Point dates: graph mode 2 reads month and year, mode 3 the start of the year and
                // any other mode the day; the year view also reads month and year when the mode is
                // -1.
                if (mode.equals("Day") || mode.equals("Week") || mode.equals("MONTH")) {
                    if (currentGraphMode == 2) {
                        SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                        date = format.parse(mGraphData.getMonth() + "-" + mGraphData.getYear());
                        mCurrentSeries.add(date, mGraphData.getValue());
                    } else if (currentGraphMode == 3) {
                        List<Date> labels = GraphUtilities.getYearsStartEndDate(mGraphData.getYear());
                        mCurrentSeries.add(labels.get(0), mGraphData.getValue());
                        date = labels.get(0);
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = format.parse(mGraphData.getDate());
                        mCurrentSeries.add(date, mGraphData.getValue());
                    }
                } else if (mode.equals("Year")) {
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                        date = format.parse(mGraphData.getMonth() + "-" + mGraphData.getYear());
                        mCurrentSeries.add(date, mGraphData.getValue());
                    } else if (currentGraphMode == 3) {
                        List<Date> labels = GraphUtilities.getYearsStartEndDate(mGraphData.getYear());
                        mCurrentSeries.add(labels.get(0), mGraphData.getValue());
                        date = labels.get(0);
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = format.parse(mGraphData.getDate());
                        mCurrentSeries.add(date, mGraphData.getValue());
                    }
                } else {
                    date = null;
                }
                if (i == 1) {
                    // Setting the maximum and minimum dates needed to diplay as
                    // the X-axis labels
                    maxLabelDate = date;
                } else {
                    minLabelDate = date;
                }
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
            i++;
        }
        long incrementAmount = 0;
        Date currentSystemDate = null;
        // With a single data point only the first date is set
        if (j == 0){
            currentSystemDate = maxLabelDate;
        }else {
            currentSystemDate = minLabelDate;
        }

        // Label step per graph mode in ms: 31 days for 2, 7 days for 1, 372 days for 3 and one day
        // otherwise.
        if (currentGraphMode == 2) {
            incrementAmount = (long) 24 * 3600 * 1000 * 31;

        } else if (currentGraphMode == 1) {
            incrementAmount = (long) 24 * 3600 * 1000 * 7;
        } else if (currentGraphMode == 3) {
            incrementAmount = (long) 24 * 3600 * 1000 * 31 * 12;
        } else {
            incrementAmount = (long) 24 * 3600 * 1000;
        }

        if (currentGraph.equals("Day")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                try {

                    // Cuts the time of day off the reference date.
                    currentSystemDate = dateFormat.parse(dateFormat.format(currentSystemDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                    currentSystemDate = null;
                }
                if (!isNotificationReceived) {
                    // The day view spans 12 hours (43,200,000 ms) on each side of the day's
                    // midnight.
                    mRenderer.setXAxisMin(currentSystemDate.getTime() - 43200000.0);
                    mRenderer.setXAxisMax(currentSystemDate.getTime() + 43200000.0);
                }
                List<Long> labels = GraphUtilities.generateDateLables(maxLabelDate, currentSystemDate,
                        (long) 24 * 3600 * 1000, incrementAmount);
                SimpleDateFormat dateFormat1 = null;
                // Label pattern from the user's date format: "yyyy-MM-dd" gives "MM-dd", and any
                // other format gives its first five characters, for example "dd.MM.yyyy" gives
                // "dd.MM"; a "yyyy" left in the result would shorten to "yy".
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat1 = new SimpleDateFormat(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()).replace(
                            "yyyy", "yy"), Locale.getDefault());
                } else {
                    dateFormat1 = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 5).replace("yyyy", "yy"), Locale.getDefault());
                }
                for (long label : labels) {
                    mRenderer.addXTextLabel(label, dateFormat1.format(new Date(label)));
                }
            }

        } else if (currentGraph.equals("Week")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> labels = new ArrayList<Long>();
                Date startDate = null;
                Date endDate = null;
                try {
                    startDate = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    endDate = simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate());
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, (long) 24 * 3600 * 1000 * 7,
                            incrementAmount));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                SimpleDateFormat dateFormat1 = null;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat1 = new SimpleDateFormat(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()).replace(
                            "yyyy", "yy"), Locale.getDefault());
                } else {
                    dateFormat1 = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 5).replace("yyyy", "yy"), Locale.getDefault());
                }

                // When Constants.multiplicationFactor is 1, only every second label gets text and
                // the rest stay empty ticks.
                if (Constants.multiplicationFactor == 1) {
                    for (int n = 0; n < labels.size(); n++) {
                        if (n % 2 == 0) {
                            mRenderer.addXTextLabel(labels.get(n), dateFormat1.format(new Date(labels.get(n))));
                        } else {
                            mRenderer.addXTextLabel(labels.get(n), "");

                        }
                    }
                } else {

                    for (long label : labels) {
                        Log.d("Week Labels", label + " " + dateFormat1.format(new Date(label)));
                        mRenderer.addXTextLabel(label, dateFormat1.format(new Date(label)));
                    }
                }
                // Half a day of margin at both ends of the week.
                mRenderer.setXAxisMin(startDate.getTime() - (long) 12 * 3600 * 1000);
                mRenderer.setXAxisMax(endDate.getTime() + (long) 12 * 3600 * 1000);

            }

        } else if (currentGraph.equals("MONTH")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> labels = new ArrayList<Long>();
                Date startDate = null;
                Date endDate = null;
                try {
                    Calendar calendar = Calendar.getInstance();
                    startDate = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    endDate = simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());
                    calendar.setTime(startDate);
                    int firstDayMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.setTime(endDate);
                    // Start = end day − days of the start month + 1, so an end on day 31 of a
                    // month whose start month has 31 days gives day 1.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - firstDayMaximum + 1);
                    startDate = calendar.getTime();
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, (long) 24 * 3600 * 1000 * 31,
                            incrementAmount));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                SimpleDateFormat dateFormat1 = null;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    dateFormat1 = new SimpleDateFormat(Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length()).replace(
                            "yyyy", "yy"), Locale.getDefault());
                } else {
                    dateFormat1 = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 5).replace("yyyy", "yy"), Locale.getDefault());
                }

                // Only every sixth label gets text.
                for (int n = 0; n < labels.size(); n++) {
                    if (n % 6 == 0) {
                        mRenderer.addXTextLabel(labels.get(n), dateFormat1.format(new Date(labels.get(n))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(n), "");

                    }
                }

                // Three days (72 h) of margin on each side.
                mRenderer.setXAxisMin(startDate.getTime() - (long) 72 * 3600 * 1000);
                mRenderer.setXAxisMax(endDate.getTime() + (long) 72 * 3600 * 1000);

            }

        } else if (currentGraph.equals("Year")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> labels = new ArrayList<Long>();
                Date startDate = null;
                Date endDate = null;
                try {
                    startDate = simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    // The last label is the first day of the end month.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, (long) 24 * 3600 * 1000 * 31,
                            incrementAmount));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                // Label pattern from GraphDatalistHelper.getYearFormat(2, 2, 0), used for every
                // second label.
                SimpleDateFormat dateFormat = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());
                for (int n = 0; n < labels.size(); n++) {
                    if (n % 2 == 0) {
                        mRenderer.addXTextLabel(labels.get(n), dateFormat.format(new Date(labels.get(n))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(n), "");
                    }
                }

                // 31 days of margin on each side.
                mRenderer.setXAxisMin(startDate.getTime() - (long) 31 * 24 * 3600 * 1000);
                mRenderer.setXAxisMax(endDate.getTime() + (long) 31 * 24 * 3600 * 1000);
            }
        }
        // 0 turns off the automatic numeric X labels, so only the text labels set above appear.
        mRenderer.setXLabels(0);
    }

    /**
     * Function which is used to set the Y-Axis labels for each graph. Here the
     * Max and Min values for the Y axis labels has been calculated and also the
     * total number of values to be present is calculated
     *
     *
     */
    public void setYAxisLabels(ArrayList<GraphData> graphData, String graphTitle) {
        if (graphData.size() > 0) {
            List<Double> values = new ArrayList<Double>();
            for (GraphData mGraphData : graphData) {
                values.add(mGraphData.getValue());
            }
            // Minimum and maximum of all values, truncated to int before GraphUtilities derives
            // the label range.
            double[] minmaxvalues = MathHelper.minmax(values);

            double[] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues((int) minmaxvalues[0], (int) minmaxvalues[1]);
            double yAxisHigh = yAxisMaxAndMinValues[0];
            double yAxisLow = yAxisMaxAndMinValues[1];
            double yAxisDiffs = yAxisMaxAndMinValues[2];
            // Label count = (element 1 − element 0) / element 2 of the helper's result.
            int expectedYAxisValueCount = (int) ((yAxisLow - yAxisHigh) / yAxisDiffs);

            // The axis extends element 2 beyond the truncated minimum and maximum: minimum 62.7,
            // maximum 71.3 and an element 2 of 5 give 57 to 76.
            mRenderer.setYAxisMin((int) minmaxvalues[0] - yAxisDiffs);
            mRenderer.setYAxisMax((int) minmaxvalues[1] + yAxisDiffs);

            List<Double> labels = MathHelper.getLabels(yAxisHigh, yAxisLow, expectedYAxisValueCount);

            // Eleven or more labels are thinned by removeOddLabels.
            if (labels.size() >= 11) {
                labels = GraphUtilities.removeOddLabels(labels);
            }
            mRenderer.clearYTextLabels();
            for (Double label : labels) {
                // Rounded label text with trailing spaces, which push the right-aligned labels
                // away from the axis.
                mRenderer.addYTextLabel(label, Math.round(label) + "     ");
            }
        }
        mRenderer.setYLabels(0);
    }


    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses widthPixels, so a 1080 px wide screen gives 3.375.
        int logicalDensity = metrics.widthPixels;

        return (float) logicalDensity / (float) 320;
    }

    /**
     * Select the given tab: count the datalist measurements for the current
     * period of the active graph mode and redraw the graph
     */
    private void selectTab(int lastSelectedTab)
    {
        try {


            // Uses the currentTab field for the period; the argument is only stored in
            // lastSelectedTab. An index beyond the list leaves the range empty, the count task
            // then returns 0, and the list rows are cleared.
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

            // Count first; the count task starts the list load itself, so the footer knows the
            // total when the rows arrive.
            new FetchCountOfWeightMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
            this.lastSelectedTab = lastSelectedTab;
            isGraphReset = true;
            fillData(currentSelectedGraph);
        }catch (Throwable e){
            throw e;
        }
    }

    private boolean showSelectedScaleDevices()
    {
        try {


            // True only when both the last connected scale name and mac are stored; it decides
            // whether the connection strip is shown.
            boolean isActivating = false;
            try {
                if (sharedPreferences != null) {
                    String scalename = sharedPreferences.getString("LastConnectedScaleName", null);
                    String scalemac = sharedPreferences.getString("LastConnectedScaleMac", null);
                    if (scalemac != null && scalename != null) {
                        isActivating = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "showSelectedDevices : " + e);
            }
            return isActivating;
        }catch (Throwable e){
            throw e;
        }
    }

    /**
     * set textview width for last connected device
     */
    private void setLastConnectedDeviceTextViewWidth()
    {
        try {


            // Caps the label at 190 or 225 units scaled by Constants.multiplicationFactor and
            // otherwise sizes it to its text: with factor 2, a text width of 100 gives 200 px,
            // well under the cap of 380.
            int width = 190;
            if (Constants.multiplicationFactor == 1) {

                width = 190;
            } else {
                width = 225;
            }

            if ((Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString()) * Constants.multiplicationFactor) > (width * Constants.multiplicationFactor)) {
                tvLastConnectedDeviceText.setWidth((int) (width * Constants.multiplicationFactor));
            } else {
                tvLastConnectedDeviceText.setWidth((int) ((Utilities.getStringWidth(tvLastConnectedDeviceText.getText().toString())) * Constants.multiplicationFactor));
            }
        }catch (Throwable e){
            throw e;
        }
    }

    /**
     * Open the screen for adding a new weight record
     */
    private void openDataEditScreen()
    {
        try {


            // Same flags as the edit path; the result returns with SCALE_ADD_RECORD and the new
            // record as JSON.
            Constants.IS_NEW_TASK = true;
            Constants.activityContext = getActivity();
            Intent intent = new Intent(getActivity(), WeightUpdateData.class);
            intent.putExtra("isUpdatedRecord", false);
            intent.putExtra("orientation", 0);
            getActivity().startActivityForResult(intent, RequestIdentifier.SCALE_ADD_RECORD);
        }catch (Throwable e){
            throw e;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Merges edit-screen results: an added record is placed into the overview list by time, an
        // updated one is removed and placed again, and a deleted one is removed from both lists;
        // the chart tabs are fetched again whenever a date may have changed.
        try {


            super.onActivityResult(requestCode, resultCode, data);
            Log.d(TAG, "WeightFragmentNew :: onActivityResult :" + "RequestCode : " + requestCode + "  ::  ResultCode : " + resultCode);
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (requestCode == RequestIdentifier.SCALE_ADD_RECORD) {
                    Bundle bundle = data.getExtras();
                    Gson gson = new Gson();
                    // The edit screen returns the record as JSON under "CurrentMeasurement".
                    ScaleMeasurement measurement = gson.fromJson(bundle.getString("CurrentMeasurement"), ScaleMeasurement.class);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date newExaminationDate = null;
                    Date latestExaminationDate = null;
                    Date oldestExaminationDate = null;

                    Calendar selectedDate = Calendar.getInstance();
                    try {
                        selectedDate.setTime(sdfDate.parse(measurement.getMeasurementDate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Calendar limitDate = Calendar.getInstance();
                    // Four years before now; the tabs are rebuilt below only for records dated at
                    // or after this point.
                    limitDate.set(Calendar.YEAR, limitDate.get(Calendar.YEAR) - 4);

                    if (mWeightMeasurementList == null)
                        mWeightMeasurementList = new ArrayList<>();

                    if (mWeightMeasurementList.size() > 0) {
                        try {
                            latestExaminationDate = sdf.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                            newExaminationDate = sdf.parse(measurement.getMeasurementTime());
                            oldestExaminationDate = sdf.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        // Newer than the oldest loaded record: at or after the newest it goes to
                        // the front and is shown, with next disabled; in between it is added and
                        // the list sorted while the card keeps its index.
                        if (newExaminationDate.getTime() > oldestExaminationDate.getTime()) {

                            if (newExaminationDate.getTime() >= latestExaminationDate.getTime()) {
                                mWeightMeasurementList.add(0, measurement);
                                currentPosition = 0;
                                setInitialData(currentPosition);

                                disableNextButton();

                                if (mWeightMeasurementList.size() > 1) {
                                    enablePreviousButton();
                                }
                            } else {
                                mWeightMeasurementList.add(measurement);
                                Collections.sort(mWeightMeasurementList);

                                enableDisableArrows();
                            }

                            noOfMeasurements++;
                        } else if (mWeightMeasurementList.size() == noOfMeasurements) {
                            mWeightMeasurementList.add(measurement);
                            Collections.sort(mWeightMeasurementList);
                            noOfMeasurements++;

                            enablePreviousButton();
                        }

                    } else {
                        // First record: it becomes the only entry and is shown.
                        mWeightMeasurementList.add(measurement);
                        noOfMeasurements = 1;
                        currentPosition = 0;
                        setInitialData(currentPosition);

                        disablePreviousButton();

                    }

                    if (selectedDate.getTimeInMillis() >= limitDate.getTimeInMillis()) {
                        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                    }
                } else if (requestCode == RequestIdentifier.SCALE_UPDATE_RECORD) {
                    Bundle bundle = data.getExtras();
                    int position = bundle.getInt("dataListPosition");
                    String operation = bundle.getString("operation");
                    // "Update"; any other operation is handled as a delete.
                    if (operation.equals("Update")) {

                        Gson gson = new Gson();
                        ScaleMeasurement measurement = gson.fromJson(bundle.getString("CurrentMeasurement"), ScaleMeasurement.class);
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            int position1 = -1;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            Date newExaminationDate = null;
                            Date latestExaminationDate = null;
                            Date oldestExaminationDate = null;
                            try {
                                newExaminationDate = sdf.parse(measurement.getMeasurementTime());
                                oldestExaminationDate = sdf.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                                latestExaminationDate = sdf.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                                for (ScaleMeasurement measure : mWeightMeasurementList) {
                                    if (measure.getScaleMeasurementID() == measurement.getScaleMeasurementID()) {
                                        position1 = mWeightMeasurementList.indexOf(measure);
                                        break;
                                    }
                                }
                                if (position1 > -1) {

                                    mWeightMeasurementList.remove(position1);
                                    noOfMeasurements--;
                                    if (mWeightMeasurementList.size() > 0) {
                                        // Reinsertion: newer than the newest goes to the front.
                                        // Older than the oldest is kept only when the list size is
                                        // not a multiple of 10, the overview page size, or
                                        // everything is loaded; in between it is kept when the
                                        // size is not a multiple of 10. Otherwise the record is
                                        // left out and the count stays one lower.
                                        if (newExaminationDate.getTime() > latestExaminationDate.getTime()) {
                                            mWeightMeasurementList.add(0, measurement);
                                            noOfMeasurements++;
                                        } else if (newExaminationDate.getTime() < oldestExaminationDate.getTime() &&
                                                (mWeightMeasurementList.size() % 10 != 0 || mWeightMeasurementList.size() == noOfMeasurements)) {
                                            mWeightMeasurementList.add(mWeightMeasurementList.size() - 1, measurement);
                                            noOfMeasurements++;
                                            Collections.sort(mWeightMeasurementList);
                                        } else if (mWeightMeasurementList.size() % 10 != 0) {
                                            mWeightMeasurementList.add(measurement);
                                            noOfMeasurements++;
                                            Collections.sort(mWeightMeasurementList);
                                        }
                                    } else {
                                        mWeightMeasurementList.add(measurement);
                                        noOfMeasurements++;
                                    }
                                }

                                // Shows whatever record now sits at the unchanged currentPosition.
                                setInitialData(currentPosition);

                                enableDisableArrows();

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }

                        // Minute precision: parse reads only the leading "yyyy-MM-dd HH:mm" of the
                        // timestamp, so seconds are ignored.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                        try {
                            Date date = sdf.parse(measurement.getMeasurementTime());
                            Date date1 = sdf.parse(mWeightItems.get(position).measurement.getMeasurementTime());
                            // Same minute and same id: the row at dataListPosition is swapped in
                            // place and the chart redrawn. Otherwise the date moved, so the tabs
                            // are fetched again and the flag keeps the selected tab.
                            if (date.getTime() == date1.getTime() && measurement.getScaleMeasurementID() == mWeightItems.get(position).measurement.getScaleMeasurementID()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillData(currentSelectedGraph);
                                    }
                                });
                                mWeightItems.get(position).measurement = measurement;
                                mAdapter.notifyDataSetChanged();
                            } else {
                                isRecordDateUpdated = true;
                                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                            int id = bundle.getInt("id");
                            try {
                                int position1 = -1;

                                if (mWeightMeasurementList != null) {
                                    for (ScaleMeasurement measure : mWeightMeasurementList) {
                                        if (measure.getScaleMeasurementID() == id) {
                                            position1 = mWeightMeasurementList.indexOf(measure);
                                            break;
                                        }
                                    }

                                    if (position1 > -1) {
                                        mWeightMeasurementList.remove(position1);
                                        noOfMeasurements--;
                                    }

                                    if (noOfMeasurements > 0) {
                                        // Deleting the shown record moves the card one step newer
                                        // unless it was already the newest.
                                        if (position1 == currentPosition) {
                                            if (position1 > 0) {
                                                currentPosition--;
                                            }
                                            setInitialData(currentPosition);
                                        }
                                    } else {
                                        hideTextViewForNoData();
                                    }


                                    enableDisableArrows();
                                }

                                // Drops the list row at dataListPosition and rebuilds the tabs and
                                // the chart.
                                isRecordDateUpdated = true;
                                mWeightItems.remove(position);
                                mAdapter.notifyDataSetChanged();
                                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }
            }
        }catch (Throwable e){
            throw e;
        }
    }

    private void enableDisableArrows()
    {
        try {


            // Next is off at the newest record (index 0); previous is off when currentPosition + 1
            // equals the stored total, so with 25 records index 24 disables previous.
            if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                if (currentPosition == 0) {
                    disableNextButton();
                } else {
                    enableNextButton();
                }
                if (currentPosition + 1 == noOfMeasurements) {
                    disablePreviousButton();
                } else {
                    enablePreviousButton();
                }
            } else {
                disableNextButton();
                disablePreviousButton();
            }
        }catch (Throwable e){
            throw e;
        }
    }

    private void setFooterView()
    {
        try {


            // Offers load-more while the loaded measurement rows (all rows minus the two fixed)
            // are fewer than the tab's count: 50 rows of 73 show it, 73 of 73 hide it.
            if ((mWeightItems.size() - 2) < datalistTotalMeasurements) {
                mFooterButton.setVisibility(View.VISIBLE);
                mLayoutWhite.setVisibility(View.GONE);
            } else {
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onGetLiveWeight(final GetLiveWeight event)
    {
        try {


            // The first live weight event of a series opens the live weight screen on the UI
            // thread; later ones are ignored until a measurement is received or completed.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirstTimeLiveWeight) {
                            isFirstTimeLiveWeight = false;
                            Constants.IS_NEW_TASK = true;
                            Intent intent = new Intent(getActivity(), LiveWeightActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onMeasurementReceived(final MeasurementReceived event)
    {
        try {


            // Re-arms the live weight trigger for the next measurement.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFirstTimeLiveWeight = true;
                }
            });
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onMeasurementFinished(final MeasurementCompleted event)
    {
        try {


            // After a measurement, the overview is reloaded around the shown record, or, with
            // nothing loaded, the first 10 records up to the end of strLastTimestamp's day are
            // fetched; then the tabs are rebuilt with the update flag so the selected tab is kept.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isFirstTimeLiveWeight = true;
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                        setWeightOverviewAfterUpdate();
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Calendar cal = Calendar.getInstance();
                        MeasurementParam param = new MeasurementParam();
                        param.setId(-1);
                        param.setLimit(10);
                        try {
                            cal.setTime(sdf.parse(strLastTimestamp));
                            Date maxDate = cal.getTime();
                            maxDate = GraphDatalistHelper.getMaximumOfDay(maxDate);
                            cal.setTime(maxDate);
                            param.setMeasurementTime(sdf.format(cal.getTime()));
                            new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    isRecordUpdatedForGraphAndDatalist = true;
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
                }
            });
        }catch (Throwable e){
            throw e;
        }
    }

    @Subscribe
    public void onMeasurementInserted(final MeasurementInsert event)
    {
        try {


            // Inserts ids handed over by the live weight screen once, guarded by the shared flag
            // that onResume also checks and clears.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Constants.isFromLiveWeightScreen) {
                        Constants.isFromLiveWeightScreen = false;
                        addMeasurementIntoListAfterLiveWeight(event.getMeasurementId());
                    }

                }
            });
        }catch (Throwable e){
            throw e;
        }
    }

    private void setConnectionStatus(boolean isFromFrgOpen) {
        // Connected when any of the four stored connection flags is true; isFromFrgOpen only
        // controls the width update.
        setConnectionStatus(sharedPreferences.getBoolean("ConnectionStatus", false)
                || sharedPreferences.getBoolean("ConnectionStatusGS435", false)
                || sharedPreferences.getBoolean("ConnectionStatusBF720", false)
                | sharedPreferences.getBoolean("ConnectionStatusSBF73", false), isFromFrgOpen);
    }

    private void setConnectionStatus(final boolean isDeviceConnected, final boolean isFromFrgOpen) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the strip only when a last scale is stored: the connected text with the
                // normal indicator dot, or the last connection time with the very-high indicator
                // dot, the time read as 0 when absent.
                if (showSelectedScaleDevices()) {
                    connectionStatusLayoutWeight.setVisibility(View.VISIBLE);
                    if (isDeviceConnected) {
                        // Connected state
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                                tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
                                imgConnectionIndicatorDevice.setImageResource(R.drawable.normal_value_indicator_dot);
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvLastConnectedDeviceText.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Default_Message));
                                String timestamp = Utilities.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0L)));
                                tvLastConnectedDeviceTimestamp.setText(" " + timestamp);
                                imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                            }
                        });
                    }
                } else {
                    connectionStatusLayoutWeight.setVisibility(View.INVISIBLE);
                }
                if (isFromFrgOpen) {
                    setLastConnectedDeviceTextViewWidth();
                }
            }
        });
    }

    @Subscribe
    public void onScaleConnectionStatus(ScaleConnectionStatus connectionStatus) {
        setConnectionStatus(connectionStatus.getScaleConnectionStatus(), false);
    }

    @Subscribe
    public void connectToNearestScale(AnotherScaleFound scaleDeviceDetail) {
        log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + scaleDeviceDetail.getDevice().getName()
                + " : Device Address : " + scaleDeviceDetail.getDevice().getAddress());
        log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());

        // On each scan hit, walks the whole scanned list for the best eligible scale and, only
        // when the candidate changed, forces a disconnect and connects to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean scaleFound = false;

                // The loop updates scaleToConnect as it goes. It ends on the highest RSSI value
                // among trusted, in-range, non-pairing scales with a different UDID.
                for (DeviceClientRelationship relationship : BleApi.allScaleList) {
                    if (relationship != null && relationship.getUdid() != null) {

                        log.debug("connectToNearestScale-->Scanned List : isInRange->" + relationship.isInRange()
                                + " :: isTrusted : " + relationship.isTrusted() + " :: isPairingBit : " + relationship.isPairingBit());
                        log.debug("connectToNearestScale-->Scanned List : UDID : " + relationship.getUdid() + " :: RSSI : " + relationship.getRssi());

                        log.debug("connectToNearestScale-->scaleToConnect : UDID : " + scaleToConnect.getUdid()
                                + " :: RSSI : " + scaleToConnect.getRssi());
                        if (relationship.isInRange() && relationship.isTrusted() && !relationship.isPairingBit()) {

                            Log.d(TAG, "Scanned List" + ": UDID->" + relationship.getUdid() + " == RSSI->" + relationship.getRssi());
                            Log.d(TAG, "UDID->" + scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());
                            if (!relationship.getUdid().equals(scaleToConnect.getUdid())
                                    && (scaleToConnect.getUdid() == null || relationship.getRssi() > scaleToConnect.getRssi())) {
                                scaleToConnect = relationship;
                                // The chosen entry connects to its own scale, found by its address
                                // (UDID), which need not be the device this event carries.
                                scaleToConnect.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scaleToConnect.getUdid()));
                                scaleFound = true;
                            }
                        }
                    }
                }

                log.debug("connectToNearestScale-->scaleFound : " + scaleFound);

                // A scale found again as the same candidate leaves the current connection alone.
                if (scaleFound) {
                    mBleApi.forceDisconnect();
                    mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
                }
            }
        });
    }

    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
        // Handles data and settings changes announced elsewhere. With data present it refreshes
        // the card and rebuilds the tabs; with none it clears the lists, tabs and series. Each
        // settings flag in Constants is handled once and then cleared.
        Log.d(TAG, "Scale data -> " + event.isScaleDataUpdated());
        boolean isChangedImportantSettings = false;
        boolean isChangedSimpleSettings = false;
        if (event.isScaleDataUpdated()) {
            // OVERVIEW, so the fetch below refreshes the card.
            requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            strLastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
            noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
            if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements != 0) {
                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                    setWeightOverviewAfterUpdate();
                } else {
                    MeasurementParam param = new MeasurementParam();
                    param.setId(-1);
                    param.setLimit(10);
                    try {
                        calendar.setTime(timeStampFormat.parse(strLastTimestamp));
                        calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                        param.setMeasurementTime(timeStampFormat.format(calendar.getTime()));

                        new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isRecordUpdatedForGraphAndDatalist = true;
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            } else {
                // No data left: the lists are cleared here and the views updated on the UI thread.
                mWeightMeasurementList.clear();
                clearWeightItems();
                graphDateClassesForDay.clear();
                graphDateClassesForMonth.clear();
                graphDateClassesForWeek.clear();
                graphDateClassesForYear.clear();
                mCurrentSeries.clear();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTextViewForNoData();
                        mAdapter.notifyDataSetChanged();
                        mTabLayout.removeAllTabs();
                        mChart.repaint();
                    }
                });
            }
        }
        Log.d(TAG, "event.isSettingsUpdated() -> " + event.isSettingsUpdated());
        if (event.isSettingsUpdated()) {
            // Language: labels, spinner texts and header texts are reloaded, then the number
            // formats shift and the shown numbers are reformatted.
            if (Constants.isLanguageChanged) {
                isChangedSimpleSettings = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViewForOverview();
                        updateViewForGraph();
                        updateViewForDataList();
                        updateViewForStickyHeader();
                        initDecimalFormat(false);
                        setNumbers();
                    }
                });
                Constants.isLanguageChanged = false;
            }
            // Date format: tab texts are regenerated over the current mode's whole range, from the
            // first period's start to the last period's end, and the X labels are redone from
            // graphDatas.
            if (Constants.isDateFormatChanged) {
                isChangedSimpleSettings = true;
                isChangedImportantSettings = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTabLayout != null && mTabLayout.getTabCount() > 0) {
                            ArrayList<String> allPresentDates = mGewichtDataHelper
                                    .getWeightDates(Constants.USER_ID);
                            ArrayList<GraphDateClass> graphObjectsList = new ArrayList<GraphDateClass>();
                            if (currentGraphModeText.equals("Day")) {
                                graphObjectsList = GraphDatalistHelper
                                        .generateTabLabelsForRecords(
                                                currentGraphModeText,
                                                graphDateClassesForDay
                                                        .get(0)
                                                        .getStartDate(),
                                                graphDateClassesForDay
                                                        .get(graphDateClassesForDay.size() - 1)
                                                        .getEndDate(),
                                                allPresentDates);
                            }
                            if (currentGraphModeText.equals("Week")) {
                                graphObjectsList = GraphDatalistHelper
                                        .generateTabLabelsForRecords(
                                                currentGraphModeText,
                                                graphDateClassesForWeek
                                                        .get(0)
                                                        .getStartDate(),
                                                graphDateClassesForWeek
                                                        .get(graphDateClassesForWeek.size() - 1)
                                                        .getEndDate(),
                                                allPresentDates);
                            }
                            if (currentGraphModeText.equals("MONTH")) {
                                graphObjectsList = GraphDatalistHelper
                                        .generateTabLabelsForRecords(
                                                currentGraphModeText,
                                                graphDateClassesForMonth
                                                        .get(0)
                                                        .getStartDate(),
                                                graphDateClassesForMonth
                                                        .get(graphDateClassesForMonth.size() - 1)
                                                        .getEndDate(),
                                                allPresentDates);
                            }
                            if (currentGraphModeText.equals("Year")) {
                                graphObjectsList = GraphDatalistHelper
                                        .generateTabLabelsForRecords(
                                                currentGraphModeText,
                                                graphDateClassesForYear
                                                        .get(0)
                                                        .getStartDate(),
                                                graphDateClassesForYear
                                                        .get(graphDateClassesForYear.size() - 1)
                                                        .getEndDate(),
                                                allPresentDates);
                            }
                            for (int i = 0; i < graphObjectsList.size(); i++) {
                                mTabLayout.getTabAt(i).setText(graphObjectsList.get(i).getShowDate());
                            }
                            setXLabelsAfterChange(graphDatas, currentGraphModeText);
                        }
                    }
                });
                Constants.isDateFormatChanged = false;
            }
            // Time format: only the card timestamp and the list rows below need redrawing.
            if (Constants.isTimeFormatChanged) {
                isChangedSimpleSettings = true;
                isChangedImportantSettings = true;
                Constants.isTimeFormatChanged = false;
            }
            // Unit: graph texts, the header unit, a redraw when the weight chart is shown, and the
            // card's weight value in the new unit.
            if (Constants.isUnitFormatChanged) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViewForGraph();
                        updateViewForStickyHeader();
                        if (currentSelectedGraph == "Weight") {
                            isGraphReset = true;
                            fillData(currentSelectedGraph);
                        }
                        if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
                            if (tvCurrentWeightValue != null && currentPosition < mWeightMeasurementList.size()) {
                                tvCurrentWeightValue.setText(newDecimalFormat.format(mWeightMeasurementList.get(currentPosition).getWeightKg()));
                            }
                            if (tvWeightDataListWeightUnit != null) {
                                tvWeightDataListWeightUnit.setText(R.string.Unit_Kg);
                            }
                            if (tvCurrentWeightUnit != null) {
                                tvCurrentWeightUnit.setText(R.string.Unit_Kg);
                            }

                        } else {
                            if (tvCurrentWeightValue != null && currentPosition < mWeightMeasurementList.size()) {
                                tvCurrentWeightValue.setText(newDecimalFormat.format(mWeightMeasurementList.get(currentPosition).getWeightPound()));
                            }
                            if (tvWeightDataListWeightUnit != null) {
                                tvWeightDataListWeightUnit.setText(R.string.Unit_lb);
                            }

                            if (tvCurrentWeightUnit != null) {
                                tvCurrentWeightUnit.setText(R.string.Unit_lb);
                            }
                        }
                    }
                });
                isChangedSimpleSettings = true;
                Constants.isUnitFormatChanged = false;
            }

            // Date or time format changed: rewrite the card's timestamp.
            if (isChangedSimpleSettings && isChangedImportantSettings) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPosition < mWeightMeasurementList.size()) {
                            setMeasurementDateTime(mWeightMeasurementList.get(currentPosition));
                        }
                    }
                });
            }
            // Any settings change: the list rows pick up the current date format.
            if (isChangedSimpleSettings) {
                if (mWeightItems != null && mWeightItems.size() > 2) {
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
    }              // END OF METHOD

    private void addMeasurementIntoListAfterLiveWeight(ArrayList<Integer> weightId) {

        // Looks up each id and places the record into the overview list like an added record:
        // newer than the oldest loaded goes to the front and is shown, or is sorted in; older only
        // when everything is loaded. When the last tab is selected, the chart is redrawn and the
        // record inserted as the first list row at once.
        if (mWeightMeasurementList == null) {
            mWeightMeasurementList = new ArrayList<>();
        }
        int id;
        for (Integer measurementID : weightId) {
            id = measurementID;
            ScaleMeasurement measurement = mGewichtDataHelper.getScaleMeasurementByMeasurementId(id);
            // An empty list or a missing record restarts the list with this entry, shows index 0
            // and rebuilds the tabs.
            if (mWeightMeasurementList.size() <= 0 || measurement == null) {
                mWeightMeasurementList.add(measurement);
                noOfMeasurements = 1;
                currentPosition = 0;
                setInitialData(0);
                disablePreviousButton();
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date lastDate = null;
                Date firstDate = null;
                Date currentDate = null;
                try {
                    firstDate = simpleDateFormat.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                    currentDate = simpleDateFormat.parse(measurement.getMeasurementTime());
                    lastDate = simpleDateFormat.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Index 2 (WeightItem.LIST) is the first measurement row.
                if (lastSelectedTab == mTabLayout.getTabCount() - 1) {
                    isGraphReset = true;
                    fillData(currentSelectedGraph);
                    // add in adapter list immediately
                    mWeightItems.add(WeightItem.LIST, new WeightItem(measurement, WeightItem.LIST));
                    mAdapter.notifyDataSetChanged();
                }

                if (currentDate.getTime() > lastDate.getTime()) {
                    if (currentDate.getTime() >= firstDate.getTime()) {
                        mWeightMeasurementList.add(0, measurement);
                        currentPosition = 0;
                        setInitialData(0);
                        disableNextButton();
                    } else {
                        mWeightMeasurementList.add(measurement);
                        Collections.sort(mWeightMeasurementList);
                    }
                    noOfMeasurements++;
                } else {
                    if (mWeightMeasurementList.size() == noOfMeasurements) {
                        mWeightMeasurementList.add(measurement);
                        noOfMeasurements++;
                    }
                }
                enableDisableArrows();
            }
        }
    }

    private void setWeightOverviewAfterUpdate() {

        // Remembers the shown record's id and reloads every record from the oldest loaded one's
        // time to the end of strLastTimestamp's day; FetchWeightMeasurementTaskBetweenDates then
        // finds that id again.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String measurementTimesTamp = mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime();
        overViewCurrentMeasurementId = mWeightMeasurementList.get(currentPosition).getScaleMeasurementID();
        GraphDateClass graphDateClass = new GraphDateClass();
        try {
            calendar.setTime(sdFormat.parse(measurementTimesTamp));
            graphDateClass.setStartDate(sdFormat.format(calendar.getTime()));
            calendar.setTime(sdFormat.parse(strLastTimestamp));
            calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
            graphDateClass.setEndDate(sdFormat.format(calendar.getTime()));
            new FetchWeightMeasurementTaskBetweenDates().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setXLabelsAfterChange(ArrayList<GraphData> graphDatas, String graphType) {
        // Rebuilds only the X text labels, not the points or the range, from graphDatas after a
        // date format change, then repaints. Dates are read as in setXAxisLabels: the last
        // element, read first, becomes startDate and the first element becomes endDate.
        mRenderer.clearXTextLabels();
        int i = graphDatas.size() - 1, j = 1;
        Date startDate = null, endDate = null;

        while (i >= 0) {
            GraphData graphData = graphDatas.get(i);
            Date date = null;
            try {
                if (graphType.equals("Day") || graphType.equals("Week") || graphType.equals("MONTH")) {

                    if (currentGraphMode == 2) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphData.getMonth() + "-" + graphData.getYear());
                    } else if (currentGraphMode == 3) {
                        date = GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphData.getDate());
                    }

                } else if (graphType.equals("Year")) {
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphData.getMonth() + "-" + graphData.getYear());
                    } else if (currentGraphMode == 3) {
                        date = GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphData.getDate());
                    }
                }

                if (j == 1) {
                    startDate = date;
                } else {
                    endDate = date;
                }
            } catch (Exception e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
            i--;
            j++;
        }

        Date lastDate = endDate;
        // With one point both bounds are that point's date.
        if (graphDatas.size() - 1 == 0) {
            lastDate = startDate;
        }

        long incrementalValue;

        // Same steps as setXAxisLabels: 2,678,400,000 ms is 31 days, 604,800,000 is 7 days,
        // 32,140,800,000 is 372 days and 86,400,000 is one day.
        if (currentGraphMode == 2) {
            incrementalValue = 2678400000L;
        } else if (currentGraphMode == 1) {
            incrementalValue = 604800000L;
        } else if (currentGraphMode == 3) {
            incrementalValue = 32140800000L;
        } else {
            incrementalValue = 86400000L;
        }

        if (currentGraph.equals("Day")) {
            SimpleDateFormat newTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                endDate = newTimeFormat.parse(newTimeFormat.format(lastDate));
            } catch (ParseException e) {
                endDate = null;
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
            // Day labels run from the last element's date to the day of the first element.
            List<Long> labels = GraphUtilities.generateDateLables(startDate, endDate, 86400000L, incrementalValue);

            String dateFormat;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());

            for (long label : labels) {
                mRenderer.addXTextLabel(label, simpleDateFormat.format(new Date(label)));
            }
        } else if (currentGraph.equals("Week")) {
            SimpleDateFormat newTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            List<Long> labels = new ArrayList<>();
            try {
                labels.addAll(GraphUtilities.generateDateLables(newTimeFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate()),
                        newTimeFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()), 604800000L, incrementalValue));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

            String dateFormat;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            // Every week label gets text here, whatever the screen factor.
            for (long label : labels) {
                Log.d("Week Labels", label + " " + simpleDateFormat.format(new Date(label)));
                mRenderer.addXTextLabel(label, simpleDateFormat.format(new Date(label)));
            }
        } else if (currentGraph.equals("MONTH")) {
            SimpleDateFormat newTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            List<Long> labels = new ArrayList<>();
            try {
                Date sMDate = newTimeFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                Date eMDate = newTimeFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                calendar.setTime(sMDate);
                int maximuumCurMonthDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.setTime(eMDate);
                // Same month start as setXAxisLabels: end day − days of the start month + 1.
                calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) - maximuumCurMonthDate) + 1);
                labels.addAll(GraphUtilities.generateDateLables(calendar.getTime(), eMDate, 2678400000L, incrementalValue));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

            String dateFormat;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            // Only every sixth label gets text
            for (int x = 0; x < labels.size(); x++) {
                if (x % 6 == 0) {
                    mRenderer.addXTextLabel(labels.get(x), simpleDateFormat.format(new Date(labels.get(x))));
                } else {
                    mRenderer.addXTextLabel(labels.get(x), "");
                }

            }
        } else if (currentGraph.equals("Year")) {
            SimpleDateFormat newTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            List<Long> labels = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            try {
                Date sYDate = newTimeFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                calendar.setTime(newTimeFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                labels.addAll(GraphUtilities.generateDateLables(sYDate, calendar.getTime(), 2678400000L, incrementalValue));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());
            // Only every second label gets text
            for (int x = 0; x < labels.size(); x++) {
                if (x % 2 == 0) {
                    mRenderer.addXTextLabel(labels.get(x), simpleDateFormat.format(new Date(labels.get(x))));
                } else {
                    mRenderer.addXTextLabel(labels.get(x), "");
                }
            }
        }

        mRenderer.setXLabels(0);
        mChart.repaint();
    }

    private void setNumbers() {
        try {
            // Re-reads each shown number with the previous locale's format and writes it with the
            // current one, so "1.234,5" written under German becomes "1,234.5" under English.
            // Fields showing a dash are skipped, and the first failure stops the remaining fields.
            if (tvCurrentWeightValue != null && !tvCurrentWeightValue.getText().toString().equals("-")) {
                tvCurrentWeightValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentWeightValue.getText().toString())));
            }

            if (tvCurrentBMIValue != null && !tvCurrentBMIValue.getText().toString().equals("-")) {
                tvCurrentBMIValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentBMIValue.getText().toString())));
            }

            if (tvCurrentBodyfatValue != null && !tvCurrentBodyfatValue.getText().toString().equals("-")) {
                tvCurrentBodyfatValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentBodyfatValue.getText().toString())));
            }

            if (tvCurrentWaterValue != null && !tvCurrentWaterValue.getText().toString().equals("-")) {
                tvCurrentWaterValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentWaterValue.getText().toString())));
            }

            if (tvCurrentMuscleValue != null && !tvCurrentMuscleValue.getText().toString().equals("-")) {
                tvCurrentMuscleValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentMuscleValue.getText().toString())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initOverviewLayout() {
        // Runs when the adapter first builds the overview row: wires the card, reads the total and
        // the end of the newest record's day, and fetches the first 10 records up to it; with no
        // record the card is blanked.
        if (mOverviewLayout != null) {
            initializeOverviewVariables();
            updateViewForOverview();
            noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
            strLastTimestamp = getLastScaleMeasurementTimestamp();
            if (strLastTimestamp != null && !strLastTimestamp.isEmpty()) {
                MeasurementParam param = new MeasurementParam();
                param.setId(-1);
                param.setMeasurementTime(strLastTimestamp);
                param.setLimit(10);
                new FetchWeightMeasurementTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                hideTextViewForNoData();
            }
        }
    }

    private void initFilterGraphDataListLayout() {
        // Graph setup first, then texts, since updateViewForGraph notifies the adapters created
        // there.
        initializeGraphVariables();
        updateViewForGraph();
    }

    // Keeps only the first DEFAULT_SIZE items (overview and list header)
    private void clearWeightItems() {
        if (mWeightItems != null) {
            if (mWeightItems.size() > WeightItem.DEFAULT_SIZE) {
                // Removes index 2 repeatedly: a size of 7 needs 5 removals to reach 2.
                for (int i = mWeightItems.size(); i > WeightItem.DEFAULT_SIZE; i--) {
                    mWeightItems.remove(WeightItem.DEFAULT_SIZE);
                }
            }
        }
    }

    private void addWeightItems(List<ScaleMeasurement> scaleMeasurements) {
        // Appends list rows in the given order after any existing rows.
        for (ScaleMeasurement measurement : scaleMeasurements) {
            mWeightItems.add(new WeightItem(measurement, WeightItem.LIST));
        }
    }
    /**
     * Class variables declaration
     **/
    static class WeightItemHolder
    {
        TextView date;
        TextView time;
        TextView weight;
        TextView bmi;
        LinearLayout layoutArrow;
        LinearLayout layout;
    }

    /**
     * Adapter for the list of weight items
     */
    private class WeightListAdapter extends ArrayAdapter<WeightItem> implements View.OnClickListener
    {
        private final SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        /**
         * Follows Constants.DATE_FORMAT and is replaced by setDateFormat; dateFormat4 is chosen
         * per row from TIME_FORMAT.
         */
        private SimpleDateFormat dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
        private final SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        private SimpleDateFormat dateFormat4;
        private List<WeightItem> mItems;
        private Date gewichtDateTime = null;
        private String temp, strLb, strBmi;
        private int oddRowBackground = 0;
        private int evenRowBackground = 0;
        private int color;
        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * constructor that will give details items for list
         */
        public WeightListAdapter(Context pContext, List<WeightItem> pItems)
        {
            super(pContext, R.layout.weight_portrait_list_item_new, pItems);
            mContext = pContext;
            mItems = pItems;
            mInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Row colour alternates by position parity, and positions count the two fixed rows
            // too.
            oddRowBackground = getActivity().getResources().getColor(R.color.overview_datalist_list_even_row_background);
            evenRowBackground = getActivity().getResources().getColor(R.color.ilink_white);
        }

        public int getItemViewType(int position)
        {
            // Row kind from the item; it must agree with getViewTypeCount.
            return mItems.get(position).viewType;
        }

        public void setDateFormat()
        {
            dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
        }

        public View getView(int pPosition, View pConvertView, ViewGroup pParent)
        {
            WeightItem p = mItems.get(pPosition);
            View v = pConvertView;
            WeightItemHolder weightHolder = null;
            if (v == null)
            {
                weightHolder = new WeightItemHolder();
                if (p.viewType == WeightItem.OVERVIEW)
                {
                    v = mInflater.inflate(R.layout.scale_overview_layout, pParent, false);
                    //initialize overview layout here
                    mOverviewLayout = (LinearLayout) v.findViewById(R.id.layoutOverview);
                    mGraphLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.graphRootLayout);
                    // Order matters: initOverviewLayout uses mOverviewLayout, and
                    // initFilterGraphDataListLayout needs mGraphLayout, both set just above.
                    initOverviewLayout();
                    initFilterGraphDataListLayout();
                }
                else if (p.viewType == WeightItem.LIST_HEADER)
                {
                    v = mInflater.inflate(R.layout.scale_list_header_layout, pParent, false);
                    mDataHeaderLayout = (LinearLayout) v.findViewById(R.id.layoutDatalistHeaderWeight);
                    initializeDatalistVariables();
                }
                else if (p.viewType == WeightItem.LIST)
                {
                    v = mInflater.inflate(R.layout.weight_portrait_list_item_new, pParent, false);
                    weightHolder.date = v.findViewById(R.id.label_date_range);
                    weightHolder.time = v.findViewById(R.id.label_time);
                    weightHolder.weight = v.findViewById(R.id.label_weight);
                    weightHolder.bmi = v.findViewById(R.id.label_bmi);
                    weightHolder.layoutArrow = v.findViewById(R.id.layoutGridArrow);
                    weightHolder.layout = v.findViewById(R.id.weightListRootLayout);
                }
                // Every new view is tagged, but only measurement rows read the holder back.
                v.setTag(weightHolder);
            }
            else
            {
                if (p.viewType == WeightItem.LIST)
                {
                    weightHolder = (WeightItemHolder) v.getTag();
                }
            }
            if (p.viewType == WeightItem.LIST)
            {
                String strDate = "";
                String strTime = "";
                try
                {
                    // Row date through dateFormat2 and time through a 24 h or 12 h pattern; on a
                    // parse error the strings keep what was read so far.
                    strDate = p.measurement.getMeasurementDate();
                    gewichtDateTime = dateFormat1.parse(strDate);
                    strDate = dateFormat2.format(gewichtDateTime);
                    strTime = p.measurement.getMeasurementTime();
                    gewichtDateTime = dateFormat3.parse(strTime);
                    if (Constants.TIME_FORMAT.startsWith("24"))
                    {
                        dateFormat4 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    }
                    else if (Constants.TIME_FORMAT.startsWith("12"))
                    {
                        dateFormat4 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    }
                    strTime = dateFormat4.format(gewichtDateTime);
                }
                catch (ParseException e)
                {
                    Log.e(TAG, "getView()", e);
                    log.error("getView() - ", e);
                }

                //value
                if (Constants.METRIC_FORMAT.equals(Constants.METRIC))
                {
                    temp = "" + p.measurement.getWeightKg();
                }
                else
                {
                    temp = "" + p.measurement.getWeightPound();
                }

                // Zero or less shows a dash; positive weights go through getCulturedNo.
                if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0)
                {
                    strLb = temp;
                }
                else
                {
                    strLb = "-";
                }

                temp = "" + p.measurement.getBMI();

                if (temp != null && temp.length() > 0 && Double.valueOf(temp) > 0)
                {
                    strBmi = temp;
                }
                else
                {
                    strBmi = "-";
                }

                if (pPosition % 2 != 0)
                {
                    color = oddRowBackground;
                }
                else
                {
                    color = evenRowBackground;
                }
                weightHolder.date.setBackgroundColor(color);
                weightHolder.date.setText(strDate);
                weightHolder.time.setBackgroundColor(color);
                weightHolder.time.setText(strTime);
                weightHolder.weight.setBackgroundColor(color);

                if (strLb.equals("-"))
                {
                    weightHolder.weight.setText(strLb);
                }
                else
                {
                    weightHolder.weight.setText(GewichtCalculations.getCulturedNo(getActivity(), Double.valueOf(strLb)));
                }

                weightHolder.bmi.setBackgroundColor(color);
                if (strBmi.equals("-"))
                {
                    weightHolder.bmi.setText(strBmi);
                }
                else
                {
                    // BMI uses "%,.1f" with the locale from Constants.LANGUAGE, so 24.06 gives
                    // "24.1"; without a language the cell is left blank and an error logged.
                    if (!TextUtils.isEmpty(Constants.LANGUAGE))
                    {
                        weightHolder.bmi.setText(String.format(Utilities.getLocale(Constants.LANGUAGE), "%,.1f", Double.valueOf(strBmi)));
                    }
                    else
                    {
                        log.error(TAG + " WeightListAdapter getView " + Constants.LANGUAGE);
                        weightHolder.bmi.setText("");
                    }
                }
                weightHolder.layoutArrow.setBackgroundColor(color);
                // The row's root layout takes the clicks, handled by onClick below.
                weightHolder.layout.setOnClickListener(this);
            }
            return v;
        }

        @Override
        public void onClick(View v)
        {
            // Finds the row position from the clicked view; dataListPosition is that raw list
            // position, an index into mItems that onActivityResult reads back.
            int position = -1;
            if (v.getId() == R.id.weightListRootLayout)
            {
                position = mScaleList.getPositionForView(v);
            }
            if (position != -1)
            {
                WeightItem weightItem = mItems.get(position);
                ScaleMeasurement mBmiMeasurement = weightItem.measurement;
                Constants.IS_NEW_TASK = true;
                Constants.activityContext = getActivity();
                // open the record for editing
                Intent intent = new Intent(getActivity(), WeightUpdateData.class);
                intent.putExtra("isUpdatedRecord", true);
                intent.putExtra("id", mBmiMeasurement.getScaleMeasurementID());
                intent.putExtra("orientation", 0);
                intent.putExtra("dataListPosition", position);
                intent.putExtra("currentPosition", currentPosition);
                getActivity().startActivityForResult(intent, RequestIdentifier.SCALE_UPDATE_RECORD);
            }
        }

        @Override
        public int getViewTypeCount()
        {
            return WeightItem.NUMBER_OF_VIEWS;
        }
    }

    /**
     * Class FetchWeightMeasurementTask
     */
    private class FetchWeightMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<ScaleMeasurement>>
    {
        /**
         * Loads one page of overview records by anchor id, time bound and limit and appends it to
         * the overview list, which must therefore receive pages in older-last order.
         */
        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(MeasurementParam... param)
        {
            ArrayList<ScaleMeasurement> weightMeasurementList = null;
            if (mGewichtDataHelper != null)
            {
                weightMeasurementList = mGewichtDataHelper.getScaleMeasurmentListByMeasurementTime(param[0].getId(), param[0].getMeasurementTime(), param[0].getLimit());
            }
            return weightMeasurementList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> pWeightMeasurementList)
        {
            if (pWeightMeasurementList != null && pWeightMeasurementList.size() > 0)
            {
                mWeightMeasurementList.addAll(pWeightMeasurementList);
                if (requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue())
                {
                    // With a remembered id, each non-matching entry re-shows currentPosition until
                    // the match is found and shown; without one, currentPosition is shown.
                    if (overViewCurrentMeasurementId != -1)
                    {

                        for (ScaleMeasurement obj : mWeightMeasurementList) {
                            if (obj.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                                setInitialData(mWeightMeasurementList.indexOf(obj));
                                break;
                            } else {
                                setInitialData(currentPosition);
                            }
                        }
                    }
                    else
                    {
                        setInitialData(currentPosition);
                    }
                }
            }
            else
            {
                // Empty page: undo the step onPreviousClick made and disable previous.
                disablePreviousButton();
                currentPosition--;
            }
            enableDisableArrows();
            if (mWeightMeasurementList.size() <= 0)
            {
                hideTextViewForNoData();
            }
            // One-shot: later fetches leave the card alone unless requestFrom is set again.
            requestFrom = -1;
        }
    }

    /**
     * Class FetchGraphMeasurementTask
     */
    private class FetchGraphMeasurementTask extends AsyncTask<String, Void, ArrayList<GraphData>>
    {
        /**
         * Fetches the ranges that have records for the mode string, then rebuilds the four period
         * lists and every tab from the first record's date to now. Tabs are added in reverse of
         * the helper's order so tab i and period entry i match; selection follows 50 ms later and
         * also redraws the chart.
         */
        @Override
        protected ArrayList<GraphData> doInBackground(String... mode)
        {
            ArrayList<GraphData> getGraphRecords = null;
            if (mGewichtDataHelper != null)
            {
                getGraphRecords = mGewichtDataHelper.getScaleGraphHeaderRanges(Constants.USER_ID, mode[0]);
            }
            return getGraphRecords;
        }

        @Override
        protected void onPostExecute(ArrayList<GraphData> pGraphMeasurementList)
        {
            if (graphDateClassesForDay == null)
            {
                graphDateClassesForDay = new ArrayList<>();
            }
            else
            {
                graphDateClassesForDay.clear();
            }

            if (graphDateClassesForWeek == null)
            {
                graphDateClassesForWeek = new ArrayList<>();
            }
            else
            {
                graphDateClassesForWeek.clear();
            }

            if (graphDateClassesForMonth == null)
            {
                graphDateClassesForMonth = new ArrayList<>();
            }
            else
            {
                graphDateClassesForMonth.clear();
            }

            if (graphDateClassesForYear == null)
            {
                graphDateClassesForYear = new ArrayList<>();
            }
            else
            {
                graphDateClassesForYear.clear();
            }

            if (mTabLayout == null)
            {
                // Fallback tab layout when none was found; it is not attached to the screen.
                mTabLayout = new TabLayout(getActivity());
            }
            else
            {
                mTabLayout.removeAllTabs();
            }
            SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            if (pGraphMeasurementList != null && pGraphMeasurementList.size() > 0)
            {
                ArrayList<String> getAllRecordsDate = mGewichtDataHelper.getWeightDates(Constants.USER_ID);
                ArrayList<GraphDateClass> graphLabelsList = new ArrayList<>();
                // Periods from the first record's date to now for the current mode.
                graphLabelsList.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, pGraphMeasurementList.get(0).getDate(), sourceDateFormat.format(Calendar.getInstance().getTime()), getAllRecordsDate));
                for (int index = graphLabelsList.size() - 1; index > -1; index--)
                {
                    if (currentGraphModeText.equals("Day"))
                    {
                        graphDateClassesForDay.add(graphLabelsList.get(index));
                    }
                    else if (currentGraphModeText.equals("Week"))
                    {
                        graphDateClassesForWeek.add(graphLabelsList.get(index));
                    }
                    else if (currentGraphModeText.equals("MONTH"))
                    {
                        graphDateClassesForMonth.add(graphLabelsList.get(index));
                    }
                    else if (currentGraphModeText.equals("Year"))
                    {
                        graphDateClassesForYear.add(graphLabelsList.get(index));
                    }
                    TabLayout.Tab tabItem = mTabLayout.newTab();
                    // The tag is the helper's index, the reverse of the tab position.
                    tabItem.setTag(index);
                    tabItem.setText(graphLabelsList.get(index).getShowDate());
                    // false: adding does not select, so no tab callbacks fire while the tabs are
                    // built.
                    mTabLayout.addTab(tabItem, false);
                }
                if (isNoDataForGraphAndDatalist)
                {
                    lastSelectedTab = graphLabelsList.size() - 1;
                }
                else if (isRecordUpdatedForGraphAndDatalist || isRecordDateUpdated)
                {
                    // After data changes the old tab is kept; a value equal to the size passes
                    // here and is clamped in the runnable.
                    if (lastSelectedTab>graphLabelsList.size()) {
                        lastSelectedTab = graphLabelsList.size() - 1;
                    }
                }
                else
                {
                    lastSelectedTab = graphLabelsList.size() - 1;
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clamps to the last tab before selecting; the selection fires
                        // onTabSelected and the runnable also redraws the chart.
                        if (lastSelectedTab >= mTabLayout.getTabCount())
                        {
                            lastSelectedTab = mTabLayout.getTabCount() - 1;
                        }
                        if (mTabLayout.getTabAt(lastSelectedTab) != null)
                            mTabLayout.getTabAt(lastSelectedTab).select();
                        isGraphReset = true;
                        fillData(currentSelectedGraph);
                    }
                }, 50);
                isNoDataForGraphAndDatalist = false;
            }
            else
            {
                // No records: empty the chart and hide the footer's load-more.
                isNoDataForGraphAndDatalist = true;
                lastSelectedTab = 0;
                graphDatas.clear();
                mCurrentSeries.clear();
                mRenderer.clearXTextLabels();
                mRenderer.clearYTextLabels();
                mChart.repaint();
                mFooterButton.setVisibility(View.GONE);
                mLayoutWhite.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Class FetchGraphDataTask
     */
    private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<GraphData>>
    {
        /**
         * Loads chart points for the period and metric in the GraphDataClass, refills the single
         * series, sets both axes, sorts the X label positions and repaints.
         */
        private GraphDataClass graphData = null;

        @Override
        protected ArrayList<GraphData> doInBackground(GraphDataClass... gdcs)
        {
            ArrayList<GraphData> getGraphRecords = null;
            if (mGewichtDataHelper != null)
            {
                // Kept for onPostExecute, which needs the mode type for the labels.
                graphData = gdcs[0];
                getGraphRecords = mGewichtDataHelper.getChartGraphData(gdcs[0].getType(), gdcs[0].getCurrentGraphMode(), gdcs[0].getGraphType(), gdcs[0].getStartDate(), gdcs[0].getEndDate());
            }
            return getGraphRecords;
        }

        @Override
        protected void onPostExecute(ArrayList<GraphData> pGraphDatas)
        {
            if (graphDatas == null)
            {
                graphDatas = new ArrayList<>();
            }

            if (mCurrentSeries == null)
            {
                mCurrentSeries = new TimeSeries("Dates");
                mDataset.addSeries(mCurrentSeries);
            }

            graphDatas.clear();
            mCurrentSeries.clear();

            if (pGraphDatas != null && pGraphDatas.size() > 0)
            {
                graphDatas.addAll(pGraphDatas);
                // setXAxisLabels rebuilds the labels only while this flag is set.
                isGraphReset = true;
                setXAxisLabels(graphDatas, graphData.getType());
                setYAxisLabels(graphDatas, graphData.getType());
                dateLabels = mRenderer.getXTextLabelLocations();
                Arrays.sort(dateLabels);
            }
            // onPostExecute already runs on the UI thread; the extra post only defers the repaint.
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mChart.repaint();
                }
            });
        }
    }

    private class FetchWeightMeasurementTaskBetweenDates extends
            AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(
                GraphDateClass... graphDateClasses) {
            // Reloads every record between two timestamps (limit -1), replaces the overview list
            // and total, and restores the card to the remembered record.
            if (null != mGewichtDataHelper)
                return mGewichtDataHelper
                        .getScaleMeasurmentListFromStartDateToEndDate(
                                graphDateClasses[0].getStartDate(),
                                graphDateClasses[0].getEndDate(), -1);
            else
                return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {
            if (null != result && result.size() > 0) {
                noOfMeasurements = result.size();
                if (null == mWeightMeasurementList) {
                    mWeightMeasurementList = new ArrayList<ScaleMeasurement>();
                }
                mWeightMeasurementList.clear();
                mWeightMeasurementList.addAll(result);
                boolean isFound = false;
                for (final ScaleMeasurement scaleMeasurement : mWeightMeasurementList) {
                    if (scaleMeasurement.getScaleMeasurementID() == overViewCurrentMeasurementId) {
                        currentPosition = mWeightMeasurementList
                                .indexOf(scaleMeasurement);
                        setInitialData(mWeightMeasurementList
                                .indexOf(scaleMeasurement));
                        isFound = true;
                        break;
                    }
                }
                // Remembered record gone: with one record, index 0 is shown; otherwise the card
                // steps one newer unless already newest, clamped to the last index, so 5 results
                // and index 3 give 2.
                if (!isFound) {
                    if (noOfMeasurements == 1) {
                        currentPosition = 0;
                    } else if (noOfMeasurements > 1 && currentPosition != 0) {
                        --currentPosition;
                        if (currentPosition >= noOfMeasurements) {
                            currentPosition = noOfMeasurements - 1;
                        }
                    }
                    setInitialData(currentPosition);
                }
            } else {
                noOfMeasurements = 0;
                if (null != mWeightMeasurementList) {
                    mWeightMeasurementList.clear();
                }
            }
            enableDisableArrows();
            if (null == mWeightMeasurementList || mWeightMeasurementList.size() <= 0) {
                hideTextViewForNoData();
            }
            requestFrom = -1;
        }
    }

    private class FetchWeightMeasurementTaskForDatalistByDate extends
            AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(GraphDateClass... graphDateClasses) {
            // Load-more for the list: up to 50 older rows in the tab's range are appended after
            // the shown ones, and the footer view is removed once every counted row is loaded.
            if (null != mGewichtDataHelper) {
                String fromDate = graphDateClasses[0].getStartDate();
                String endDate = graphDateClasses[0].getEndDate();
                if (fromDate != null && endDate != null && !fromDate.equals("")
                        && !endDate.equals("")) {
                    return mGewichtDataHelper
                            .getScaleMeasurmentListFromStartDateToEndDate(fromDate,
                                    endDate,
                                    50);
                } else {
                    return null;
                }
            } else
                return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {
            if (null != result && result.size() > 0) {
                for (final ScaleMeasurement object : result) {
                    mWeightItems.add(new WeightItem(object,
                            WeightItem.LIST));
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // All measurements loaded: no more "loading" footer needed
                if (mWeightItems.size() - WeightItem.DEFAULT_SIZE >= datalistTotalMeasurements) {
                    mScaleList.removeFooterView(mDatalistFooterview);
                }
            }
        }
    }

    private class FetchWeightMeasurementInitialTaskForDatalist extends
            AsyncTask<GraphDateClass, Void, ArrayList<ScaleMeasurement>> {

        @Override
        protected ArrayList<ScaleMeasurement> doInBackground(
                GraphDateClass... graphDateClasses) {
            // First page of the tab's list: the rows are cleared, up to 50 added and the footer
            // updated.
            if (null != mGewichtDataHelper) {
                if (graphDateClasses[0].getStartDate() != null
                        && graphDateClasses[0].getEndDate() != null
                        && !graphDateClasses[0].getStartDate().equals("")
                        && !graphDateClasses[0].getEndDate().equals("")) {
                    return mGewichtDataHelper
                            .getScaleMeasurmentListFromStartDateToEndDate(
                                    graphDateClasses[0].getStartDate(),
                                    graphDateClasses[0].getEndDate(),
                                    50);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ScaleMeasurement> result) {
            clearWeightItems();

            if (null != result && result.size() > 0) {
                addWeightItems(result);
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

    private class FetchCountOfWeightMeasurementTaskForDatalistByDate extends
            AsyncTask<GraphDateClass, Void, Integer> {
        GraphDateClass graphDateClass = null;

        @Override
        protected Integer doInBackground(
                GraphDateClass... graphDateClassesParams) {
            // Counts the records in the tab's range and then starts the first list page with a
            // copy of the range kept in graphDateClass.
            if (mGewichtDataHelper != null) {
                // The copy written here is read in onPostExecute, which AsyncTask runs after this
                // method finishes. It stays null when the helper is missing, but the count is then
                // 0 and the copy unused.
                graphDateClass = new GraphDateClass();
                graphDateClass.setStartDate(graphDateClassesParams[0]
                        .getStartDate());
                graphDateClass.setEndDate(graphDateClassesParams[0]
                        .getEndDate());
                String fromDate = graphDateClassesParams[0].getStartDate();
                String endDate = graphDateClassesParams[0].getEndDate();
                if (fromDate != null && endDate != null && !fromDate.equals("")
                        && !endDate.equals(""))
                    return mGewichtDataHelper
                            .countScaleMeasurmentsFromStartDateToEndDate(
                                    fromDate, endDate);
                else
                    return 0;

            } else
                return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            datalistTotalMeasurements = result;
            if (datalistTotalMeasurements > 0) {
                new FetchWeightMeasurementInitialTaskForDatalist()
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                graphDateClass);
            } else {
                clearWeightItems();
                mAdapter.notifyDataSetChanged();
                setFooterView();
            }
        }
    }

  private String getFormattedDate(String inputFormatFromDB, String outputFormat,
                                  String strDateFromDB) {
    // Reformats a date string from one pattern to another in the default locale; null, empty or
    // unparsable input gives "".
    SimpleDateFormat dateFormatForInput = new SimpleDateFormat(inputFormatFromDB, Locale
        .getDefault());
    String dateToBeShown = "";
    try {
      if (strDateFromDB != null) {
        if (!strDateFromDB.equals("") && strDateFromDB.length() > 0) {
          Date DateFromDB = dateFormatForInput.parse(strDateFromDB);
          SimpleDateFormat dateFormatForOutput = new SimpleDateFormat(outputFormat, Locale
              .getDefault());
          dateToBeShown = dateFormatForOutput.format(DateFromDB);
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return dateToBeShown;
  }

  private String getFormattedDateForDay(String inputFormatFromDB, String outputFormat,
                                        String strDateFromDB) {
    // Like getFormattedDate, but the output is the day-month part of Constants.DATE_FORMAT, for
    // example "MM-dd" for "yyyy-MM-dd" or "dd.MM" for "dd.MM.yyyy".
    SimpleDateFormat dateFormatForInput = new SimpleDateFormat(inputFormatFromDB, Locale
        .getDefault());
    String dateToBeShown = "";
    try {
      if (strDateFromDB != null) {
        if (!strDateFromDB.equals("") && strDateFromDB.length() > 0) {
          Date DateFromDB = dateFormatForInput.parse(strDateFromDB);
          // Day and month part of the user's date format
          String dateFormat = "";
          if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
            dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
          } else {
            dateFormat = Constants.DATE_FORMAT.substring(0, 5);
          }
          SimpleDateFormat dateFormatForOutput = new SimpleDateFormat(dateFormat, Locale
              .getDefault());
          dateToBeShown = dateFormatForOutput.format(DateFromDB);
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return dateToBeShown;
  }

  private String getFormattedDateForYear(String inputFormatFromDB, String outputFormat,
                                         String strDateFromDB) {
    // Same steps as getFormattedDate, returning "" for null, empty or unparsable input.
    SimpleDateFormat dateFormatForInput = new SimpleDateFormat(inputFormatFromDB, Locale
        .getDefault());
    String dateToBeShown = "";
    try {
      if (strDateFromDB != null) {
        if (!strDateFromDB.equals("") && strDateFromDB.length() > 0) {
          Date DateFromDB = dateFormatForInput.parse(strDateFromDB);
          SimpleDateFormat dateFormatForOutput = new SimpleDateFormat(outputFormat, Locale
              .getDefault());
          dateToBeShown = dateFormatForOutput.format(DateFromDB);
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return dateToBeShown;
  }
}
