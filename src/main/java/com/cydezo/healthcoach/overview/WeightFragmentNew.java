package com.cydezo.healthcoach.overview;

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
import com.cydezo.util.Enumeration;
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

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    /**
     * Row model for the list. OVERVIEW (0) and LIST_HEADER (1) rows carry no measurement. LIST (2)
     * rows hold one. DEFAULT_SIZE counts the two fixed rows, and NUMBER_OF_VIEWS is the number of
     * row types.
     */
    private class WeightItem implements Comparable<WeightItem> {
        public static final int DEFAULT_SIZE = 2;
        public static final int LIST = 2;
        public static final int LIST_HEADER = 1;
        public static final int NUMBER_OF_VIEWS = 3;
        public static final int OVERVIEW = 0;

        public ScaleMeasurement measurement;

        public int viewType;

        public WeightItem(ScaleMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(WeightItem item) {
            // List entries are ordered newest first, by timestamp in seconds
            if (item.viewType == LIST) {
                // Each timestamp is divided by 1000 before subtracting, so the difference is in
                // seconds and fits in an int for spans of about 68 years. Subtracting the raw
                // millisecond values first would overflow after about 24.8 days. The result is
                // positive when the argument is newer, so newer entries sort first.
                return (int) (item.measurement.getMeasurementTimeStamp() / 1000L
                        - measurement.getMeasurementTimeStamp() / 1000L);
            }
            return 1;
        }
    }

    /**
     * Paging cursor for FetchWeightMeasurementTask: the id and time of the last loaded
     * measurement, plus how many records to fetch after it.
     */
    private class MeasurementParam {
        private int id;

        private int limit;

        private String measurementTime;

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

    private WeightListAdapter mAdapter;

    // Constants
    private static final String TAG = "WeightFragmentNew";
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    private final String BODY_FAT = "Bodyfat";
    private final String BMI = "BMI";
    private final String WEIGHT = "Weight";
    private final String WATER = "Water";
    private final String MUSCLE = "Muscle";

    /**
     * Page size used for data list loads.
     */
    private final int RECORDS_LIMIT = 50;
    /**
     * Page size used when the overview steps past the last loaded measurement.
     */
    private final int OVERVIEW_RECORDS_LIMIT = 10;

    /* Graph Modes
     * 0 = Day
     * 1 = Week
     * 2 = Month
     * 3 = Year
     */
    private final int GRAPHWEEK = 1;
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

    private Typeface mDigitalTypeFace = null;
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat newDecimalFormat = null;
    private DecimalFormat oldDecimalFormat = null;

    private GewichtDataHelper mGewichtDataHelper = null;

    /**
     * A Handler built without a Looper posts to the thread that constructed this fragment.
     */
    private Handler mHandler = new Handler();

    private double userBmiData = 0;
    private double userWaterData = 0;
    private double userMuscleData = 0;
    private double userBodyFatData = 0;
    private double userWeight = 0;
    private String strLastTimestamp = "";

    // Graph Members
    private LinearLayout graphLayout = null;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mCurrentSeries = null;
    private XYSeriesRenderer mSeriesRenderer = null;
    private float multiplicationFactor = 0;

    private TabLayout mTabLayout;

    private Spinner spinnerWeightGraphMode = null;
    private Spinner spinnerWeightGraphType = null;

    private ArrayAdapter<String> spinnerGraphModeAdapter = null;
    private ArrayAdapter<String> spinnerGraphTypeAdapter = null;

    private String[] mGraphType = new String[4];

    private String[] mGraphMode = new String[4];

    private ArrayList<GraphData> graphDatas = new ArrayList<GraphData>();


    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;

    private String currentSelectedGraph = WEIGHT;
    private String currentGraphModeText = "Week";

    // Graph mode for showing graph for (Day, Week, Month and Year).
    private String currentGraph = "Week";
    private String currentGraphType = "Day";

    /**
     * GRAPHNONE (-1) means no graph mode has been applied yet.
     */
    private int currentGraphMode = GRAPHNONE;

    private int lastSelectedTab = 0;

    //used to select current date tab
    private int currentTab = 0;

    private boolean isGraphReset = true;

    private boolean isNotificationReceived = false;

    // DataList Members

    private ArrayList<ScaleMeasurement> mWeightMeasurementList = new ArrayList<ScaleMeasurement>();
    private ListView mScaleList;
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    private View mDatalistFooterview = null;
    private int datalistTotalMeasurements = 0;
    private int currentPosition = 0;


    private SharedPreferences sharedPreferences = null;
    private int requestFrom = -1;
    private int noOfMeasurements = 0;

    private LinearLayout mDataGridHeader;

    private TabbedActivity activity;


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

    private boolean isFirstTime = true;
    private LinearLayout layoutMeasurementDescription;
    private TextView tvModuleDescription;
    private BleApi mBleApi = null;
    private boolean isFirstTimeLiveWeight = true;
    private DeviceClientRelationship scaleToConnect = new DeviceClientRelationship();
    private int overViewCurrentMeasurementId = -1;

    private boolean isRecordUpdatedForGraphAndDatalist = false;
    private LinearLayout mOverviewLayout;

    private List<WeightItem> mWeightItems = new ArrayList<>();

    private boolean isRecordDateUpdated = false;

    private ImageButton addRecord;

    private boolean isNoDataForGraphAndDatalist = true;

    private ImageView imgScrollToTop = null;

    /**
     * UI work from these broadcasts is posted through runOnUiThread. A live-weight update adds its
     * measurement ids only when the extra is present.
     */
    private BaseBroadcastReceiver receiverGS435Scale = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("UpdateWeightOverview".equalsIgnoreCase(action)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setConnectionStatus(false);
                            if (intent.getIntegerArrayListExtra("MeasurementsId") != null) {
                                addMeasurementIntoListAfterLiveWeight(intent.getIntegerArrayListExtra("MeasurementsId"));
                            }
                        }
                    });
                } else if ("RECEIVED_BleConnected".equalsIgnoreCase(action) ||
                        "GATT_DISCONNECTED".equalsIgnoreCase(action)
                        || "RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
                    // Connect and disconnect events only refresh the connection status display.
                    setConnectionStatus(false);
                }
            }
        }
    };

    // Default Constructor
    public WeightFragmentNew() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        weightFragment = inflater.inflate(R.layout.scale_fragment, container, false);

        if (getActivity() != null) {
            activity = (TabbedActivity) getActivity();
            // The host activity is locked to portrait while this fragment is created.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initDecimalFormat(true);

        // BLE setup runs only on devices that report the feature. If either exception is thrown,
        // mBleApi stays null, so later code must handle a null mBleApi.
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

        multiplicationFactor = getMultiplicationFactor();

        mGewichtDataHelper = new GewichtDataHelper(getActivity());

        sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
        initializeStatusColors();
        initializeConnectionStatusVariables();
        initializeDataListingVariables();

        // These two fixed rows must stay at positions 0 and 1 (OVERVIEW, then LIST_HEADER). The
        // click handler below indexes mWeightItems by the ListView position, so measurements have
        // to follow them in the same order.
        mWeightItems.add(new WeightItem(null, 0));
        mWeightItems.add(new WeightItem(null, 1));
        mScaleList = (ListView) weightFragment.findViewById(R.id.scaleList);
        // Add the footer before setAdapter below. On older Android versions a ListView rejects
        // addFooterView once an adapter is set. The footer is the last row, after every entry of
        // mWeightItems.
        mScaleList.addFooterView(mDatalistFooterview);
        mFooterButton.setVisibility(View.GONE);
        mLayoutWhite.setVisibility(View.VISIBLE);

        mScaleList.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The sticky header shows once the first visible row is past the overview row, so
                // it stands in for the scrolled-away list header. The scroll-to-top button is
                // hidden in both cases.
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
                // Only positions above 2 open the editor. dataListPosition subtracts the two fixed
                // rows, so position 5 gives 3.
                if (position > 2) {
                    ScaleMeasurement selectedMeasurement = mWeightItems.get(position).measurement;
                    // These static values are set before the editor activity starts.
                    Constants.IS_NEW_TASK = true;
                    Constants.activityContext = getActivity();
                    Intent updateWeight = new Intent(getActivity(), WeightUpdateData.class);
                    updateWeight.putExtra("isUpdatedRecord", true);
                    updateWeight.putExtra("id", selectedMeasurement.getScaleMeasurementID());
                    updateWeight.putExtra("orientation", 0);
                    updateWeight.putExtra("dataListPosition", ((position-2)));
                    updateWeight.putExtra("currentPosition", currentPosition);
                    // The editor is started from the activity, not the fragment. Result code 1002
                    // therefore reaches the activity's onActivityResult.
                    getActivity().startActivityForResult(updateWeight, 1002);
                }
            }

        });
        // The first load requests data for both the graph and the data list.
        requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
        displayToolbar();
        return weightFragment;
    }

    private void displayToolbar() {
        // The toolbar belongs to the host activity. Its info and save buttons are reset here each
        // time this fragment builds its view.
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
        switch (v.getId()) {
            case R.id.layoutWeightNext:
                onNextClick(true);
                break;
            case R.id.layoutWeightPrevious:
                onPreviousClick(true);
                break;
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
        if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
            // Only a user click moves the position. A call with false re-shows the current
            // position without moving it.
            if (isItFromUserClick) {
                // A higher index means an older entry in the loaded list, hence "previous".
                currentPosition++;
            }
            // The position has moved past the last loaded measurement. Request the next
            // OVERVIEW_RECORDS_LIMIT (10) records after that entry, using its id and time.
            // currentPosition stays past the end until the task delivers data.
            if (currentPosition > mWeightMeasurementList.size() - 1) {
                MeasurementParam measurementParam = new MeasurementParam();
                measurementParam.setId(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getScaleMeasurementID());
                measurementParam.setMeasurementTime(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                measurementParam.setLimit(OVERVIEW_RECORDS_LIMIT);
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurementParam);
            } else {
                setInitialData(currentPosition);
                enableDisableArrows();
                if (isItFromUserClick) {
                    if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < mWeightMeasurementList.size()) {
                            int labelIndex = 0;
                            ScaleMeasurement measurement = mWeightMeasurementList.get(currentPosition);
                            if (currentGraph == "Day") {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurement.getMeasurementTime());
                            } else if (currentGraph == "Week") {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurement.getMeasurementTime());
                            } else if (currentGraph == "MONTH") {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurement.getMeasurementTime());
                            } else if (currentGraph == "Year") {
                                labelIndex = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurement.getMeasurementTime());
                            }
                            // Tabs are re-selected only when the measurement falls under a
                            // different label than the one already shown.
                            if (labelIndex != currentTab) {
                                currentTab = labelIndex;
                                // This runs on the handler's thread 200 ms later and reads
                                // currentTab at that time, so a later change before it runs takes
                                // precedence.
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
            // With nothing loaded there is nothing to step to in either direction.
            disableNextButton();
            disablePreviousButton();
        }
    }
}
