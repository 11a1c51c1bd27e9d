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

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureGraphData;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.TabbedActivity;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.healthcoach.settings.SettingsInfoScreen;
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

public class TemperatureFragmentNew extends BaseGraphFragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(TemperatureFragmentNew.class);

    private final static String TAG = TemperatureFragmentNew.class.getSimpleName();
    private final int RECORDS_LIMIT = 50;
    private final int OVERVIEW_RECORDS_LIMIT = 10;
    private View temperatureFragment = null, mDatalistFooterview;
    private TextView tvModuleName = null, tvMeasurementTimestamp = null, tvCurrentTemperatureValue = null,
            tvCurrentTemperatureUnit = null, tvTemperatureDataListDate = null, tvTemperatureDataListTemperatureUnit = null;
    private TextView tvCurrentTemperatureUnitName;
    private ImageView imgTemperaturePrevious = null, imgTemperatureNext = null, ivCurrentTemperatureBackground = null,
            ivCurrentTemperaturePercent = null;
    private LinearLayout layoutTemperaturePrevious = null, layoutTemperatureNext = null, lnrTmprGraphMainLayout;
    private RelativeLayout connectionStatusLayoutTemperature = null;
    private TextView tvLastConnectedDeviceText = null, tvLastConnectedDeviceTimestamp = null;
    private ImageView imgConnectionIndicatorDevice = null;
    private Typeface mDigitalTypeFace = null;
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat newDecimalFormat = null;
    private DecimalFormat oldDecimalFormat = null;
    private LinearLayout mLayoutWhite;
    private LinearLayout mDataGridHeader;
    private LinearLayout mDataHeaderLayout;
    private TextView mFooterButton;
    private TemperatureDataHelper temperatureDataHelper = null;
    private Handler mHandler = new Handler();
    private double userTemperature = 0.0;
    private String strLastTimestamp = "";

    //Graph
    private LinearLayout graphLayout = null;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mCurrentSeries = null;
    private XYSeriesRenderer mSeriesRenderer = null;
    private float multiplicationFactor = 0f;
    private ArrayAdapter<String> spinnerGraphModeAdapter = null;
    private TabLayout mTabLayout = null;
    private Spinner spinnerTemperatureGraphMode = null;
    private String[] mGraphMode = new String[4];
    private ArrayList<TemperatureGraphData> graphDatas = new ArrayList<>();
    private Double[] dateLabels;

    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;

    private String currentGraphModeText = "Week";
    private String currentGraph = "Week";
    private String currentGraphType = "Day";
    private int currentGraphMode = -1;
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    private int lastSelectedTab = 0, currentTab = 0;
    private boolean isGraphReset = true, isNotificationReceived = false;

    private ArrayList<TemperatureMeasurements> temperatureMeasurementsArrayList = new ArrayList<>();
    private int datalistTotalMeasurements = 0, currentPosition = 0;
    private TabbedActivity activity;
    private SharedPreferences sharedPreferences = null;
    private int requestFrom = -1;
    private int noOfMeasurements = 0;
    private boolean isFirstTime = true;

    private BleApi mBleApi = null;
    private int[] temperatureIndicatorColors = new int[3];
    private int[] temperatureIndicatorImages = new int[3];
    private ListView temperatureListView;
    private TemperatureListAdapter mAdapter;
    private int overViewCurrentMeasurementId = -1;
    private boolean isRecordUpdatedForGraphAndDatalist = false;
    private List<TempretureItem> mTempretureItems = new ArrayList<>();
    private boolean isRecordDateUpdated = false;
    private ImageButton addRecord;
    private boolean isNoDataForGraphAndDatalist = true;
    private ImageView imgScrollToTop;
    private LinearLayout mOverviewLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        temperatureFragment = inflater.inflate(R.layout.temperature_fragment, container, false);

        if (getActivity() != null) {
            // Locks the host activity to portrait while this fragment is shown. The cast assumes
            // the host is always a TabbedActivity.
            activity = (TabbedActivity) getActivity();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initDecimalFormat(true);

        // BLE setup is attempted only on devices that report the LE feature. If either exception
        // is thrown it is only logged and mBleApi stays null, so later uses check for null.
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

        // Read once per view creation; it is not refreshed in onResume.
        multiplicationFactor = getMultiplicationFactor();

        temperatureDataHelper = new TemperatureDataHelper(getActivity());
        sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
        initializeStatusColors();
        initializeConnectionStatusVariables();
        initializeDataListingVariables();
        // The overview row and the list header are always the first two items. Measurement rows
        // start at index 2, and the click handler below depends on that offset.
        mTempretureItems.add(new TempretureItem(null, TempretureItem.OVERVIEW));
        mTempretureItems.add(new TempretureItem(null, TempretureItem.LIST_HEADER));

        temperatureListView = temperatureFragment.findViewById(R.id.temperatureList);
        // The footer is added before setAdapter, which older ListView versions require.
        temperatureListView.addFooterView(mDatalistFooterview);
        mFooterButton.setVisibility(View.GONE);
        mLayoutWhite.setVisibility(View.VISIBLE);
        temperatureListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The sticky column header appears only once the overview row has scrolled off.
                // The scroll-to-top button stays hidden in both branches.
                if (firstVisibleItem > 0) {
                    mDataGridHeader.setVisibility(View.VISIBLE);
                    imgScrollToTop.setVisibility(View.GONE);
                } else {
                    imgScrollToTop.setVisibility(View.GONE);
                    mDataGridHeader.setVisibility(View.GONE);
                }
            }
        });
        mAdapter = new TemperatureListAdapter(getActivity(), mTempretureItems);
        temperatureListView.setAdapter(mAdapter);
        temperatureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 and 1 are the fixed overview and header rows. Only rows above 2 open
                // the editor.
                if (position > 2) {
                    TemperatureMeasurements measurements = mTempretureItems.get(position).measurement;
                    Constants.IS_NEW_TASK = true;
                    Constants.activityContext = getActivity();
                    Intent updateEntry = new Intent(getActivity(), TemperatureUpdateData.class);
                    updateEntry.putExtra("isUpdatedRecord", true);
                    updateEntry.putExtra("id", measurements.getTemperatureMeasurementID());
                    updateEntry.putExtra("orientation", 0);
                    // This is the index among measurement rows, with the two fixed rows removed.
                    // For example, position 5 gives 3.
                    updateEntry.putExtra("dataListPosition", position - 2);
                    updateEntry.putExtra("currentPosition", currentPosition);
                    // This is started through the activity, not the fragment, so the result with
                    // request code 1024 arrives in the activity's onActivityResult.
                    getActivity().startActivityForResult(updateEntry, 1024);
                }
            }
        });

        requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
        displayToolbar();

        return temperatureFragment;
    }

    private void displayToolbar() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        ImageView ivInfo = (ImageView) toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.VISIBLE);
        ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.nv_info));
        TextView tvSave = (TextView) toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentTempInfo = new Intent(getActivity(), SettingsInfoScreen.class);
                intentTempInfo.putExtra("currentCheckpoint", 6);
                startActivity(intentTempInfo);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabbedActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgTemperaturePrevious: {
                // The previous arrow moves to an older record and the next arrow to a newer one.
                onPreviousClick(true);
                break;
            }
            case R.id.imgTemperatureNext: {
                onNextClick(true);
            }
            // This break ends the imgTemperatureNext case; the block above has none of its own.
            break;
            case R.id.button_add:
                openDataEditScreen();
                break;
        }
    }

    private void onPreviousClick(boolean isNeedToProceed) {
        if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
            if (isNeedToProceed) {
                // Index 0 is the newest loaded record, so going back in time raises the index.
                currentPosition++;
            }

            // Past the last loaded record: fetch older measurements
            if (currentPosition > temperatureMeasurementsArrayList.size() - 1) {
                MeasurementParam mParam = new MeasurementParam();
                // The oldest loaded record's id and time act as the cursor for the next page of
                // OVERVIEW_RECORDS_LIMIT (10) records.
                mParam.setId(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1)
                        .getTemperatureMeasurementID());
                mParam.setMeasurementTime(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1)
                        .getMeasurementTime());
                mParam.setLimit(OVERVIEW_RECORDS_LIMIT);
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                // The thread pool executor is used so this fetch does not wait behind other
                // AsyncTasks on the default serial executor.
                new FetchTemperatureMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParam);
            } else {
                setInitialData(currentPosition);
                enableDisableArrows();

                if (isNeedToProceed) {
                    int mSelectedTab = 0;
                    if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < temperatureMeasurementsArrayList.size()) {
                            TemperatureMeasurements temperature = temperatureMeasurementsArrayList.get(currentPosition);

                            // The graph mode decides which date label set maps the record's time
                            // to a tab. If no mode matches, tab 0 is used.
                            if (currentGraph == "Day") {
                                mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, temperature.getMeasurementTime());
                            } else if (currentGraph == "Week") {
                                mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, temperature.getMeasurementTime());
                            } else if (currentGraph == "MONTH") {
                                mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, temperature.getMeasurementTime());
                            } else if (currentGraph == "Year") {
                                mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, temperature.getMeasurementTime());
                            }

                            // The tab is switched only when the record falls under a different
                            // label, so stepping within one period keeps the graph as it is.
                            if (mSelectedTab != currentTab) {
                                currentTab = mSelectedTab;
                                // Selection is posted with a 200 ms delay on this fragment's
                                // handler. The runnable reads currentTab when it runs, not when it
                                // is posted.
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
            // With no loaded records, both arrows are disabled.
            disableNextButton();
            disablePreviousButton();
        }
    }

    private void onNextClick(boolean isNeedToProceed) {
        if (isNeedToProceed) {
            // Moving toward newer records lowers the index.
            currentPosition--;
        }

        if (currentPosition > -1) {
            setInitialData(currentPosition);

            if (isNeedToProceed) {
                int mSelectedTab = 0;
                if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
                    if (currentPosition >= 0 && currentPosition < temperatureMeasurementsArrayList.size()) {
                        TemperatureMeasurements temperature = temperatureMeasurementsArrayList.get(currentPosition);

                        if (currentGraph == "Day") {
                            mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, temperature.getMeasurementTime());
                        } else if (currentGraph == "Week") {
                            mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, temperature.getMeasurementTime());
                        } else if (currentGraph == "MONTH") {
                            mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, temperature.getMeasurementTime());
                        } else if (currentGraph == "Year") {
                            mSelectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, temperature.getMeasurementTime());
                        }

                        if (mSelectedTab != currentTab) {
                            currentTab = mSelectedTab;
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
        } else {
            // Stepping past the newest record clamps the index back to 0 and shows nothing new.
            currentPosition = 0;
        }

        // Arrow state is refreshed on every path, including the clamped one.
        enableDisableArrows();
    }

    @Override
    public void onPause() {
        // This mirrors onResume: transfer mode 2 and the notification registration set there are
        // reset to 0 and removed here, before the fragment stops receiving.
        if (mBleApi != null) {
            mBleApi.setScaleDataTransferMode(0);
            BleApi.unRegisterForNotifications(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            initDecimalFormat(false);

            if (temperatureDataHelper == null) {
                temperatureDataHelper = new TemperatureDataHelper(getActivity());
            }

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {
                    // The instance may still be null if creation failed in onCreateView, so it is
                    // requested again here.
                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity());
                    }
                    if (mBleApi != null) {
                        // Notifications are registered on every resume, because onPause
                        // unregisters them.
                        BleApi.registerForNotifications(this);
                        mBleApi.setScaleDataTransferMode(2);
                        mBleApi.startScanning();
                    }
                } catch (BleNotEnableException e) {
                    log.error("Ble feature is not enabled." + e.getMessage());
                    e.printStackTrace();
                } catch (BleNotSupportedException e) {
                    log.error("Ble feature is not supported." + e.getMessage());
                    e.printStackTrace();
                }
            }
            // The connection status view is refreshed on each resume, even when BLE is absent or
            // failed to start.
            setConnectionStatus(true);
        }
    }

    private void updateViewForDataList() {
        // Labels are set only while attached, since string resources need a context.
        if (getActivity() != null) {
            if (tvTemperatureDataListDate != null) {
                tvTemperatureDataListDate.setText(R.string.Datalist_lblDateTime);
            }
            if (tvTemperatureDataListTemperatureUnit != null) {
                tvTemperatureDataListTemperatureUnit.setText(R.string.Common_lbl_Temperature);
            }
        }
    }

    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            // The adapter is notified after the graph mode labels are rebuilt so the spinner shows
            // the new texts.
            if (spinnerGraphModeAdapter != null) {
                spinnerGraphModeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A list row wrapper. The view type selects the overview, header or measurement layout. Only
     * LIST rows carry a measurement; the other two hold null.
     */
    private class TempretureItem implements Comparable<TempretureItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        /**
         * This equals the number of fixed rows added ahead of the measurements in onCreateView.
         */
        public static final int DEFAULT_SIZE = 2;

        public int viewType;
        public TemperatureMeasurements measurement;

        public TempretureItem(TemperatureMeasurements measurement, int type) {
            this.measurement = measurement;
            this.viewType = type;
        }


        @Override
        public int compareTo(TempretureItem o) {
            // Only the other item's type is checked. The result is 0 when that item is a LIST row
            // and 1 otherwise, whatever this item's type is.
            if (o.viewType == LIST) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * The paging cursor passed to FetchTemperatureMeasurementTask: the id and time of the oldest
     * loaded record, plus how many older records to load.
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
}
