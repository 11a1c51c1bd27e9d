/*
 * Drives the temperature screen as one ListView: row 0 is the overview (one measurement with
 * older/newer arrows, plus a chart with period tabs and a Day/Week/Month/Year spinner), row 1 is
 * the list header, and later rows are the measurements of the selected period. Database reads run
 * in AsyncTasks on the thread pool and hand their results to shared fields that the UI handlers
 * read. FetchGraphMeasurementTask builds and selects a tab, selectTab loads the list rows and
 * calls fillData, and FetchGraphDataTask feeds setXAxisLabels and setYAxisLabels. Overview and
 * graph views exist only once the adapter inflates row 0. Otto events and edit-screen results
 * refresh the data.
 */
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
import android.util.Log;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.cydezo.healthcoach.temperature.GraphView;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.achartengine.ChartFactory;
import android.graphics.Paint;
import com.cydezo.util.GraphDataClass;
import java.util.Date;
import org.achartengine.chart.PointStyle;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.healthcoach.temperature.GraphData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.util.DisplayMetrics;
import com.cydezo.util.Utilities;
import java.util.Collections;
import org.achartengine.util.MathHelper;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.squareup.otto.Subscribe;
import com.dalnenor.bleapi.events.TemperatureDeviceConnected;
import com.dalnenor.bleapi.events.TemperatureDeviceDisconnected;
import java.util.Arrays;

public class TemperatureFragmentNew extends BaseGraphFragment implements View.OnClickListener {

    /**
     * Errors on most failure paths are written both to this slf4j logger and to android Log under
     * TAG, so both outputs have to be checked when tracing a failure.
     */
    private final Logger log = LoggerFactory.getLogger(TemperatureFragmentNew.class);

    private final static String TAG = TemperatureFragmentNew.class.getSimpleName();
    private final int RECORDS_LIMIT = 50;
    /**
     * Page size used when the Previous arrow runs past the loaded records; the initial and
     * event-driven overview fetches pass the literal 10 instead, which is the same value.
     */
    private final int OVERVIEW_RECORDS_LIMIT = 10;
    /**
     * temperatureFragment is the inflated root returned from onCreateView; mDatalistFooterview is
     * the list footer whose click loads the next page of rows for the selected period.
     */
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
    /**
     * Digital-style font loaded from assets in onCreateView and applied only to the large
     * current-value text when the overview row is set up.
     */
    private Typeface mDigitalTypeFace = null;
    /**
     * The old and new symbol and format pairs let setNumbers parse the value already on screen
     * with the previous locale's symbols and reprint it with the current ones; initDecimalFormat
     * moves the new pair into the old slots before building a fresh one.
     */
    private DecimalFormatSymbols newSymbols = null;
    private DecimalFormatSymbols oldSymbols = null;
    private DecimalFormat newDecimalFormat = null;
    private DecimalFormat oldDecimalFormat = null;
    private LinearLayout mLayoutWhite;
    private LinearLayout mDataGridHeader;
    private LinearLayout mDataHeaderLayout;
    private TextView mFooterButton;
    private TemperatureDataHelper temperatureDataHelper = null;
    /**
     * Handler() without a looper binds to the looper of the thread that constructs the fragment,
     * so every post runs there; the delayed tab selections and adapter refreshes go through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Value of the displayed measurement in the selected unit, set by setInitialData and used to
     * pick the indicator position and image.
     */
    private double userTemperature = 0.0;
    /**
     * Latest measurement timestamp read from the helper; initOverviewLayout stores it pushed to
     * 23:59:59, onOverviewDataUpdate stores the raw value, and both serve as the upper bound for
     * later overview fetches.
     */
    private String strLastTimestamp = "";

    //Graph
    private LinearLayout graphLayout = null;
    /**
     * Chart model shared by initChart, setRenderingStyle, setXAxisLabels, setYAxisLabels and the
     * fetch tasks; mCurrentSeries is the only series in mDataset and is cleared before each
     * refill.
     */
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private GraphicalView mChart = null;
    private TimeSeries mCurrentSeries = null;
    private XYSeriesRenderer mSeriesRenderer = null;
    /**
     * Screen width in pixels divided by 320, computed once in onCreateView and used to scale line
     * width, paddings and margins; a 1080 px wide screen gives 3.375.
     */
    private float multiplicationFactor = 0f;
    private ArrayAdapter<String> spinnerGraphModeAdapter = null;
    private TabLayout mTabLayout = null;
    private Spinner spinnerTemperatureGraphMode = null;
    /**
     * Spinner labels for Day, Week, Month and Year; the spinner adapter wraps this same array, so
     * refilling it in initializeGraphArray and calling notifyDataSetChanged shows the strings of a
     * new language.
     */
    private String[] mGraphMode = new String[4];
    /**
     * Rows of the last FetchGraphDataTask result, kept so a date-format change can rebuild the x
     * labels through setXLabelsAfterChange without running a new query.
     */
    private ArrayList<TemperatureGraphData> graphDatas = new ArrayList<>();
    /**
     * X label locations read back from the renderer after each graph load and sorted ascending.
     */
    private Double[] dateLabels;

    /**
     * Period ranges behind the tabs, one list per mode; FetchGraphMeasurementTask clears all four
     * and fills only the one matching currentGraphModeText, so element k holds the start and end
     * of tab k.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;

    /**
     * Mode key compared by fillData, selectTab and the footer click; the month key is the
     * upper-case string MONTH, so any new comparison must use the same spelling.
     */
    private String currentGraphModeText = "Week";
    /**
     * Mode key read by setXAxisLabels and setXLabelsAfterChange to pick the label layout; the
     * spinner listener sets it from a short background thread rather than directly.
     */
    private String currentGraph = "Week";
    /**
     * First parameter of FetchGraphMeasurementTask, passed to the helper's header-range query: Day
     * for the Day, Week and Month selections and MONTH for Year.
     */
    private String currentGraphType = "Day";
    /**
     * Aggregation code passed with each graph query and branched on in label building: -1 after a
     * Day, Week or Month selection and 2 after Year, while the gap and date-parsing branches also
     * handle 1 and 3.
     */
    private int currentGraphMode = -1;
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    /**
     * currentTab is the selected tab position and indexes the graphDateClassesFor lists;
     * lastSelectedTab is the position FetchGraphMeasurementTask reselects after rebuilding the
     * tabs.
     */
    private int lastSelectedTab = 0, currentTab = 0;
    /**
     * isGraphReset allows setXAxisLabels to rebuild x labels and axis limits once; it is set
     * before each load and cleared as soon as the labels are built.
     */
    private boolean isGraphReset = true, isNotificationReceived = false;

    /**
     * Measurements behind the overview arrows, ordered so index 0 holds the latest time; pages of
     * older records are appended at the end as the user steps back.
     */
    private ArrayList<TemperatureMeasurements> temperatureMeasurementsArrayList = new ArrayList<>();
    /**
     * datalistTotalMeasurements is the row count of the selected period, compared by
     * setFooterView; currentPosition indexes temperatureMeasurementsArrayList and names the
     * measurement shown in the overview.
     */
    private int datalistTotalMeasurements = 0, currentPosition = 0;
    private TabbedActivity activity;
    private SharedPreferences sharedPreferences = null;
    /**
     * FetchTemperatureMeasurementTask redraws the overview only when this holds OVERVIEW or BOTH;
     * that task and the between-dates task reset it to -1 when they finish.
     */
    private int requestFrom = -1;
    /**
     * Total measurement count as this fragment tracks it; enableDisableArrows disables Previous
     * when currentPosition + 1 equals it, and adds, edits and deletes adjust it by one.
     */
    private int noOfMeasurements = 0;
    /**
     * The spinner reports a selection as soon as its adapter is set; the first report only clears
     * this flag and forces Week, so no query runs for that first position.
     */
    private boolean isFirstTime = true;

    private BleApi mBleApi = null;
    /**
     * Index 0, 1 and 2 hold the low, medium and high resource ids, matching the indexes
     * getImageForStatus returns.
     */
    private int[] temperatureIndicatorColors = new int[3];
    private int[] temperatureIndicatorImages = new int[3];
    private ListView temperatureListView;
    private TemperatureListAdapter mAdapter;
    /**
     * Id of the measurement to keep on screen across a reload; -1 means the reload shows
     * currentPosition instead.
     */
    private int overViewCurrentMeasurementId = -1;
    /**
     * Set when new data arrives from an event or a device; it makes the next tab rebuild select
     * the last tab and lets a reselect of the same tab reload graph and list.
     */
    private boolean isRecordUpdatedForGraphAndDatalist = false;
    /**
     * Adapter rows: index 0 is the OVERVIEW placeholder and index 1 the LIST_HEADER, both added in
     * onCreateView; measurement rows start at index 2 and clearTempretureItems always keeps the
     * first two.
     */
    private List<TempretureItem> mTempretureItems = new ArrayList<>();
    /**
     * Set when an edit moved a record to another time or a delete removed it; it keeps
     * lastSelectedTab on rebuild when still in range and lets a reselect reload.
     */
    private boolean isRecordDateUpdated = false;
    private ImageButton addRecord;
    /**
     * True while the last tab or graph query returned nothing; the next non-empty tab build then
     * selects the last tab.
     */
    private boolean isNoDataForGraphAndDatalist = true;
    private ImageView imgScrollToTop;
    /**
     * Root of row 0, set when the adapter inflates it; every overview and graph lookup searches
     * under this view.
     */
    private LinearLayout mOverviewLayout;

    /**
     * Builds the list with its two fixed rows and footer and sets up BLE, helpers and listeners;
     * the overview and graph views inside row 0 are wired later, when the adapter first inflates
     * that row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        temperatureFragment = inflater.inflate(R.layout.temperature_fragment, container, false);

        if (getActivity() != null) {
            // The cast requires the hosting activity to be a TabbedActivity; displayToolbar also
            // relies on that activity's drawer.
            activity = (TabbedActivity) getActivity();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // true builds the old and new formats alike, so setNumbers has a matching pair before any
        // locale change.
        initDecimalFormat(true);

        // BLE setup runs only on devices that report the feature; on either exception mBleApi
        // stays null, onPause then skips BLE and onResume tries again.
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

        // Must run before initChart and setRenderingStyle, which scale their sizes by this factor.
        multiplicationFactor = getMultiplicationFactor();

        temperatureDataHelper = new TemperatureDataHelper(getActivity());
        sharedPreferences = getActivity().getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);

        mDigitalTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital-7.ttf");
        // initializeDataListingVariables must run before addFooterView below, because it inflates
        // the footer and binds its button and spacer views.
        initializeStatusColors();
        initializeConnectionStatusVariables();
        initializeDataListingVariables();
        // Placeholders without a measurement; the adapter maps their view types to the overview
        // and header layouts, and the item click handler skips them by position.
        mTempretureItems.add(new TempretureItem(null, TempretureItem.OVERVIEW));
        mTempretureItems.add(new TempretureItem(null, TempretureItem.LIST_HEADER));

        temperatureListView = temperatureFragment.findViewById(R.id.temperatureList);
        // The footer is added before setAdapter, since older platform versions of ListView reject
        // addFooterView after an adapter is set.
        temperatureListView.addFooterView(mDatalistFooterview);
        // Initial footer state: load-more button hidden and the white spacer shown until
        // setFooterView knows the period's row count.
        mFooterButton.setVisibility(View.GONE);
        mLayoutWhite.setVisibility(View.VISIBLE);
        temperatureListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once row 0 scrolls out of view the sticky header copy is shown; the
                // scroll-to-top button is hidden in both branches.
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

                // Positions 0 and 1 are the fixed rows, so only later positions carry a
                // measurement; the row layouts also have their own click listener in the adapter.
                if (position > 2) {
                    TemperatureMeasurements measurements = mTempretureItems.get(position).measurement;
                    Constants.IS_NEW_TASK = true;
                    Constants.activityContext = getActivity();
                    Intent updateEntry = new Intent(getActivity(), TemperatureUpdateData.class);
                    updateEntry.putExtra("isUpdatedRecord", true);
                    updateEntry.putExtra("id", measurements.getTemperatureMeasurementID());
                    updateEntry.putExtra("orientation", 0);
                    // dataListPosition is sent as the index counted from the first measurement
                    // row, and currentPosition lets the edit screen know which overview index is
                    // shown.
                    updateEntry.putExtra("dataListPosition", position - 2);
                    updateEntry.putExtra("currentPosition", currentPosition);
                    // Started from the activity, so the result reaches this fragment's
                    // onActivityResult only if the activity passes it on; the request code selects
                    // the update-or-delete branch there.
                    getActivity().startActivityForResult(updateEntry, RequestIdentifier.TEMPERETURE_UPDATE_RECORD);
                }
            }
        });

        // BOTH makes the first overview fetch also fill the overview values.
        requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
        displayToolbar();

        return temperatureFragment;
    }

    /**
     * Shows the activity toolbar with the info icon and hides the save text; the info icon opens
     * SettingsInfoScreen with checkpoint 6 and the navigation icon opens the drawer of the
     * TabbedActivity.
     */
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

    /**
     * Dispatches the add button and the two arrow images; Previous moves to older records and Next
     * to newer ones, since index 0 of the overview list holds the latest.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgTemperaturePrevious: {
                onPreviousClick(true);
                break;
            }
            case R.id.imgTemperatureNext: {
                onNextClick(true);
            }
            break;
            case R.id.button_add:
                openDataEditScreen();
                break;
        }
    }

    /**
     * Moves the overview one record older; with isNeedToProceed false it only re-evaluates the
     * current position. With ten records loaded and currentPosition 9, the step to 10 passes the
     * end and fetches the next page; if that page is empty the task sets currentPosition back to
     * 9.
     */
    private void onPreviousClick(boolean isNeedToProceed) {
        if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
            if (isNeedToProceed) {
                currentPosition++;
            }

            // Past the last loaded record: fetch older measurements
            if (currentPosition > temperatureMeasurementsArrayList.size() - 1) {
                MeasurementParam mParam = new MeasurementParam();
                // The oldest loaded record's id and time are the cursor for the next page.
                mParam.setId(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1)
                        .getTemperatureMeasurementID());
                mParam.setMeasurementTime(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1)
                        .getMeasurementTime());
                mParam.setLimit(OVERVIEW_RECORDS_LIMIT);
                requestFrom = Enumeration.DataRequestedFrom.BOTH.getValue();
                // -1 tells the fetch task to show currentPosition, which after the append is the
                // first record of the new page.
                overViewCurrentMeasurementId = -1;
                new FetchTemperatureMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParam);
            } else {
                setInitialData(currentPosition);
                enableDisableArrows();

                if (isNeedToProceed) {
                    // The tab containing the shown record is looked up in the current mode's
                    // period list; for a mode string that matches none of the branches it stays 0.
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

                            // Only a record in another period changes the tab; after 200 ms the
                            // tab is selected and selectTab reloads graph and list for it.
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
            }
        } else {
            disableNextButton();
            disablePreviousButton();
        }
    }

    /**
     * Moves the overview one record newer. From currentPosition 0 the step gives -1, which is
     * reset to 0, so the newest record stays shown; the arrows are refreshed in every case.
     */
    private void onNextClick(boolean isNeedToProceed) {
        if (isNeedToProceed) {
            currentPosition--;
        }

        if (currentPosition > -1) {
            setInitialData(currentPosition);

            if (isNeedToProceed) {
                int mSelectedTab = 0;
                if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
                    if (currentPosition >= 0 && currentPosition < temperatureMeasurementsArrayList.size()) {
                        TemperatureMeasurements temperature = temperatureMeasurementsArrayList.get(currentPosition);

                        // Same tab lookup as in onPreviousClick, keeping graph and list on the
                        // period of the shown record.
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
            currentPosition = 0;
        }

        enableDisableArrows();
    }

    /**
     * Pairs with onResume: the BLE data transfer mode is set to 0 and this fragment stops
     * receiving BLE events while paused.
     */
    @Override
    public void onPause() {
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
            // false rotates the formats, so the previous new format becomes the old one for a
            // later setNumbers call.
            initDecimalFormat(false);

            if (temperatureDataHelper == null) {
                temperatureDataHelper = new TemperatureDataHelper(getActivity());
            }

            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                try {
                    // mBleApi can still be null when the attempt in onCreateView threw, so it is
                    // requested again here.
                    if (mBleApi == null) {
                        mBleApi = BleApi.getInstance(getActivity());
                    }
                    if (mBleApi != null) {
                        // Registers before scanning so that device connect and disconnect events
                        // raised during the scan reach the @Subscribe methods.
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
            // Refreshes the connection status row from the stored preferences each time the
            // fragment becomes visible.
            setConnectionStatus(true);
        }
    }

    /**
     * Re-applies the header texts after a language change; the header views stay null until row 1
     * is inflated, hence the checks.
     */
    private void updateViewForDataList() {
        if (getActivity() != null) {
            if (tvTemperatureDataListDate != null) {
                tvTemperatureDataListDate.setText(R.string.Datalist_lblDateTime);
            }
            if (tvTemperatureDataListTemperatureUnit != null) {
                tvTemperatureDataListTemperatureUnit.setText(R.string.Common_lbl_Temperature);
            }
        }
    }

    /**
     * Refills the spinner's label array in the new language and notifies the adapter, which shares
     * that array.
     */
    private void updateViewForGraph() {
        if (getActivity() != null) {
            initializeGraphArray();
            if (spinnerGraphModeAdapter != null) {
                spinnerGraphModeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One adapter row: viewType is OVERVIEW, LIST_HEADER or LIST, and measurement is null for the
     * first two.
     */
    private class TempretureItem implements Comparable<TempretureItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        /**
         * Must equal the number of distinct viewType values, because getViewTypeCount returns it
         * and ListView recycles views per type.
         */
        public static final int NUMBER_OF_VIEWS = 3;
        /**
         * Count of the fixed rows before the measurements; used to test whether any measurement
         * rows exist.
         */
        public static final int DEFAULT_SIZE = 2;

        public int viewType;
        public TemperatureMeasurements measurement;

        public TempretureItem(TemperatureMeasurements measurement, int type) {
            this.measurement = measurement;
            this.viewType = type;
        }


        /**
         * The result depends only on the other item's type: 0 when it is a LIST row and 1
         * otherwise, so it never returns a negative value.
         */
        @Override
        public int compareTo(TempretureItem o) {
            if (o.viewType == LIST) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Paging request for FetchTemperatureMeasurementTask: the id and measurement time of a
     * reference record and the maximum number of rows; callers that start from a timestamp alone
     * pass id -1.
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
     * Sets the module title and the unit label; any TEMPERATURE_FORMAT other than Celsius is shown
     * as Fahrenheit.
     */
    private void updateViewForOverview() {

        if (getActivity() != null) {

            if (tvModuleName != null) {
                tvModuleName.setText(R.string.Common_lbl_Temperature);
            }
            if (tvCurrentTemperatureUnit != null) {
                if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
                    tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitCelsius);
                } else {
                    tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitFahrenheit);
                }
            }
        }
    }

    /**
     * Both formats print one decimal with grouping and HALF_UP rounding, so 37.25 prints as 37.3,
     * or 37,3 under a locale with comma decimals. On the first call old and new are built alike;
     * on later calls the current new pair becomes old and a fresh pair is built from the current
     * default locale.
     */
    private void initDecimalFormat(boolean isFirstTime) {

        if (isFirstTime) {
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            oldSymbols = new DecimalFormatSymbols(Locale.getDefault());
            oldDecimalFormat = new DecimalFormat("#,##0.0");
            oldDecimalFormat.setDecimalFormatSymbols(oldSymbols);
            oldDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            oldSymbols = newSymbols;
            oldDecimalFormat = newDecimalFormat;
            newSymbols = new DecimalFormatSymbols(Locale.getDefault());
            newDecimalFormat = new DecimalFormat("#,##0.0");
            newDecimalFormat.setDecimalFormatSymbols(newSymbols);
            newDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
    }

    /**
     * Looks up the overview widgets inside mOverviewLayout, which exists only after the adapter
     * inflates row 0; graphView is inherited from BaseGraphFragment. All five click sources are
     * handled by this fragment's onClick.
     */
    private void initializeOverviewVariables() {
        graphView = (GraphView) mOverviewLayout.findViewById(R.id.graphView);
        tvModuleName = (TextView) mOverviewLayout.findViewById(R.id.tvModuleName);
        addRecord = (ImageButton) mOverviewLayout.findViewById(R.id.button_add);
        tvMeasurementTimestamp = (TextView) mOverviewLayout.findViewById(R.id.tvTemperatureCurrentTimestamp);
        tvCurrentTemperatureValue = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTemperatureValue);
        tvCurrentTemperatureUnit = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTemperatureUnit);
        imgTemperaturePrevious = (ImageView) mOverviewLayout.findViewById(R.id.imgTemperaturePrevious);
        imgTemperatureNext = (ImageView) mOverviewLayout.findViewById(R.id.imgTemperatureNext);
        layoutTemperaturePrevious = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutTemperaturePrevious);
        layoutTemperatureNext = (LinearLayout) mOverviewLayout.findViewById(R.id.layoutTemperatureNext);
        lnrTmprGraphMainLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.lnrTmprGraphMainLayout);

        // The digital font loaded in onCreateView is applied to the value text only.
        tvCurrentTemperatureValue.setTypeface(mDigitalTypeFace);
        ivCurrentTemperatureBackground = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentTemperatureBackground);
        ivCurrentTemperaturePercent = (ImageView) mOverviewLayout.findViewById(R.id.ivCurrentTemperaturePercent);

        addRecord.setOnClickListener(this);
        imgTemperaturePrevious.setOnClickListener(this);
        imgTemperatureNext.setOnClickListener(this);
        layoutTemperaturePrevious.setOnClickListener(this);
        layoutTemperatureNext.setOnClickListener(this);
    }

    /**
     * Binds the header row's views, which exist only after the adapter inflates row 1, and applies
     * their texts.
     */
    private void initializeDatalistVariables() {
        tvTemperatureDataListDate = (TextView) mDataHeaderLayout.findViewById(R.id.tvTemperatureDataListDate);
        tvTemperatureDataListTemperatureUnit = (TextView) mDataHeaderLayout.findViewById(R.id.tvTemperatureDataListTemperatureUnit);
        updateViewForDataList();
    }

    /**
     * Sets up tabs, spinner and chart inside the overview row. The label array is filled before
     * the spinner adapter is created because the adapter shows that very array.
     */
    private void initializeGraphVariables() {
        //Graph array
        initializeGraphArray();
        // Fresh empty period lists; FetchGraphMeasurementTask later clears and refills them.
        graphDateClassesForDay = new ArrayList<>();
        graphDateClassesForWeek = new ArrayList<>();
        graphDateClassesForMonth = new ArrayList<>();
        graphDateClassesForYear = new ArrayList<>();

        //Layout
        graphLayout = (LinearLayout) mOverviewLayout.findViewById(R.id.graphLayout);

        //mTabLayout
        mTabLayout = (TabLayout) mOverviewLayout.findViewById(R.id.slidingTabsTemperature);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("Pratik", "onTabSelected");
                // Every tab selection, by the user or by code through select(), stores the
                // position and reloads graph and list for it.
                currentTab = Integer.valueOf(tab.getPosition());
                selectTab(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("Pratik", "onTabReselected");
                // Reselecting the same tab reloads only when an edit or a data event flagged it,
                // and both flags are cleared right after.
                if (isRecordDateUpdated || isRecordUpdatedForGraphAndDatalist) {
                    selectTab(currentTab);
                    isRecordDateUpdated = false;
                    isRecordUpdatedForGraphAndDatalist = false;
                }
            }
        });

        tvCurrentTemperatureUnitName = (TextView) mOverviewLayout.findViewById(R.id.tvCurrentTemperatureUnitName);
        // Graph title built from the temperature label and the unit suffix chosen by the current
        // setting.
        if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
            tvCurrentTemperatureUnitName.setText(getString(R.string.Common_lbl_Temperature) + " " + getString(R.string.Common_lbl_UnitCelsiusExport));
        } else {
            tvCurrentTemperatureUnitName.setText(getString(R.string.Common_lbl_Temperature) + " " + getString(R.string.Common_lbl_UnitFahrenheitExport));
        }
        //Spinner Day/Week/Month/Year selection
        spinnerTemperatureGraphMode = (Spinner) mOverviewLayout.findViewById(R.id.spinnerTemperatureGraphMode);

        // The adapter shows mGraphMode itself, so later changes to that array appear after
        // notifyDataSetChanged.
        spinnerGraphModeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_graph_mode, mGraphMode);
        spinnerTemperatureGraphMode.setAdapter(spinnerGraphModeAdapter);

        // initializeChart runs before the listener is attached and already starts a Week load of
        // its own.
        initializeChart();
        spinnerTemperatureGraphMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // At start-up, setting the adapter reports position 0, which only clears
                // isFirstTime and selects position 1; that selection comes back through this
                // listener and loads the Week graph.
                if (!isFirstTime) {
                    // currentGraphType, currentGraphModeText and currentGraphMode are set at once,
                    // while the short thread then sets isGraphReset and currentGraph and replaces
                    // currentGraphMode; what the next label build reads depends on that thread
                    // having run.
                    if (position == 0) {
                        currentGraphType = "Day";
                        currentGraphModeText = "Day";
                        currentGraphMode = 0;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Day";
                                currentGraphMode = -1;

                            }
                        }).start();
                    } else if (position == 1) {
                        currentGraphType = "Day";
                        currentGraphModeText = "Week";
                        currentGraphMode = 1;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Week";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (position == 2) {
                        currentGraphType = "Day";
                        currentGraphModeText = "MONTH";
                        currentGraphMode = 2;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "MONTH";
                                currentGraphMode = -1;
                            }
                        }).start();
                    } else if (position == 3) {
                        // Year uses the MONTH header type, and its thread sets currentGraphMode to
                        // 2, which the label code handles as monthly points.
                        currentGraphType = "MONTH";
                        currentGraphModeText = "Year";
                        currentGraphMode = 3;
                        new Thread(new Runnable() {
                            public void run() {
                                isGraphReset = true;
                                currentGraph = "Year";
                                currentGraphMode = 2;
                            }
                        }).start();
                    }

                    // Only the first element, the header type, is read by the task; the mode text
                    // travels along unread.
                    String param[] = {currentGraphType, currentGraphModeText};
                    new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                } else {
                    isFirstTime = false;
                    spinnerTemperatureGraphMode.setSelection(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the four spinner labels from resources in Day, Week, Month, Year order, matching the
     * positions the spinner listener branches on.
     */
    private void initializeGraphArray() {
        mGraphMode[0] = getResources().getString(R.string.GlucoseGraph_Sgmt_Day);
        mGraphMode[1] = getResources().getString(R.string.GlucoseGraph_Sgmt_Week);
        mGraphMode[2] = getResources().getString(R.string.GlucoseGraph_Sgmt_Month);
        mGraphMode[3] = getResources().getString(R.string.GlucoseGraph_Sgmt_Year);
    }

    /**
     * Initialize Charts
     */
    private void initializeChart() {
        // loadChart creates dataset and renderer on the first call; each call then builds a new
        // chart view on them and adds it to graphLayout.
        if (mChart == null) {
            loadChart();
        }
        //Chart
        mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
        mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mChart.setBackgroundResource(R.color.ilink_white);
        mRenderer.setSelectableBuffer(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        graphLayout.addView(mChart, params);
        // Resets to Week and starts another tab load; together with loadChart this gives two Week
        // loads at start before the spinner's own.
        currentGraphModeText = "Week";
        isGraphReset = true;
        currentGraph = "Week";
        currentGraphMode = -1;

        String param[] = {currentGraphType, currentGraphModeText};
        new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    /**
     * Inflates the footer and gives it the load-more action: rows of the selected period from its
     * start up to one second before the last row on screen.
     */
    private void initializeDataListingVariables() {
        // Initialize Footer button for datalist
        mDatalistFooterview = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_layout, temperatureListView, false);
        mFooterButton = (TextView) mDatalistFooterview.findViewById(R.id.tvFooterView);
        mLayoutWhite = (LinearLayout) mDatalistFooterview.findViewById(R.id.layoutWhite);
        mDatalistFooterview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Load more data list records, from the period's start date up to just before the last listed record
                if (mTempretureItems.size() > 2) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    GraphDateClass graphDateClass = new GraphDateClass();
                    Calendar c = Calendar.getInstance();

                    try {
                        c.setTime(sdf.parse(mTempretureItems.get(mTempretureItems.size() - 1).measurement.getMeasurementTime()));
                        int sec = c.get(Calendar.SECOND);
                        // Calendar is lenient, so a time of 08:30:00 becomes 08:29:59 and the row
                        // already shown is left out; on a parse failure the calendar keeps the
                        // current time.
                        c.set(Calendar.SECOND, sec - 1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    graphDateClass.setEndDate(sdf.format(c.getTime()));

                    // The start is the current tab's period start in the active mode, so
                    // currentTab must be a valid index into that mode's list.
                    if (currentGraphModeText.equals("Day"))
                        graphDateClass.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
                    else if (currentGraphModeText.equals("Week"))
                        graphDateClass.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
                    else if (currentGraphModeText.equals("MONTH"))
                        graphDateClass.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
                    else if (currentGraphModeText.equals("Year"))
                        graphDateClass.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());

                    // Both bounds must be set and non-empty; the fetched rows are appended after
                    // the existing ones.
                    if (graphDateClass.getStartDate() != null && graphDateClass.getEndDate() != null) {
                        if (!graphDateClass.getStartDate().equals("") && !graphDateClass.getEndDate().equals("")) {
                            new FetchTemperatureMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds the connection status row and the sticky header copy, both hidden at first; the
     * scroll-to-top image jumps the list back to row 0.
     */
    private void initializeConnectionStatusVariables() {
        connectionStatusLayoutTemperature = (RelativeLayout) temperatureFragment.findViewById(R.id.connectionStatusLayoutTemperature);
        tvLastConnectedDeviceText = (TextView) temperatureFragment.findViewById(R.id.tvLastConnectedDeviceText);
        tvLastConnectedDeviceTimestamp = (TextView) temperatureFragment.findViewById(R.id.tvLastConnectedDeviceTimeStamp);
        imgConnectionIndicatorDevice = (ImageView) temperatureFragment.findViewById(R.id.imgConnectionIndicatorDevice);

        mDataGridHeader = (LinearLayout) temperatureFragment.findViewById(R.id.dataGridHeader);
        imgScrollToTop = (ImageView) temperatureFragment.findViewById(R.id.img_scroll_to_top);
        mDataGridHeader.setVisibility(View.GONE);
        imgScrollToTop.setVisibility(View.GONE);
        imgScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureListView.setSelection(0);

            }
        });
    }

    /**
     * Returns the latest measurement's day at 23:59:59, so a query using it as upper bound
     * includes that whole day; 08:15:00 becomes 23:59:59 of the same day. Returns an empty string
     * when there is no data or reading fails.
     */
    private String getLastTemperatureMeasurementTimestamp() {
        String timestamp = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            if (temperatureDataHelper != null) {
                String lastTimestamp = temperatureDataHelper.getLastTempretureMeasurementTimestamp();
                if (lastTimestamp != null && !lastTimestamp.isEmpty()) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(simpleDateFormat.parse(lastTimestamp));
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    timestamp = simpleDateFormat.format(cal.getTime());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to read last measurement timestamp", e);
            log.error("Unable to read last measurement timestamp", e);
        }
        return timestamp;

    }

    /**
     * Shows the measurement at index next in the overview: value, indicator marker and timestamp.
     * An empty list, an out-of-range index or a null entry clears the overview and disables both
     * arrows instead.
     */
    private void setInitialData(int next) {
        if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
            if (next >= 0 && next < temperatureMeasurementsArrayList.size()) {
                TemperatureMeasurements temperatureMeasurements = temperatureMeasurementsArrayList.get(next);

                if (temperatureMeasurements != null) {

                    // The stored record holds both units; the shown value follows the current
                    // setting.
                    if(Constants.TEMPERATURE_FORMAT.equals("Celsius")){
                        userTemperature = temperatureMeasurements.getCelsius();
                    }else{
                        userTemperature = temperatureMeasurements.getFahrenheit();
                    }

                    if (tvCurrentTemperatureValue != null) {

                        tvCurrentTemperatureValue.setText(GewichtCalculations.getCulturedNo(getActivity(), userTemperature));
                    }

                    // A value of zero or below gets no marker.
                    if (userTemperature <= 0) {
                        ivCurrentTemperaturePercent.setVisibility(View.INVISIBLE);
                    } else {


                        // The marker sits at a percentage of the background width: 300 px wide at
                        // 42 percent gives 126 px. Before layout the width is 0, so the marker is
                        // placed at 0.
                        float xCoordinate = ((ivCurrentTemperatureBackground.getWidth() / 100f)
                                * getPercentageForStatus(userTemperature));

                        // Clamped so the marker never starts past the right edge.
                        if (xCoordinate > ivCurrentTemperatureBackground.getWidth()) {
                            xCoordinate = ivCurrentTemperatureBackground.getWidth();
                        }

                        ivCurrentTemperaturePercent.setVisibility(View.VISIBLE);
                        ivCurrentTemperaturePercent.setImageResource(getImageForStatus(userTemperature));
                        ivCurrentTemperaturePercent.setX(xCoordinate);
                    }
                    setMeasurementDateTime(temperatureMeasurements);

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
     * Empty overview state: no timestamp, a dash for the value, the marker gone and both arrows
     * disabled; setNumbers skips the dash.
     */
    private void hideTextViewForNoData() {
        tvMeasurementTimestamp.setText("");
        tvCurrentTemperatureValue.setText("-");
        ivCurrentTemperaturePercent.setVisibility(View.GONE);
        disablePreviousButton();
        disableNextButton();
    }

    /**
     * Each arrow is enabled or disabled on its surrounding layout, with the image swapped to
     * match.
     */
    private void disablePreviousButton() {
        layoutTemperaturePrevious.setEnabled(false);
        imgTemperaturePrevious.setImageResource(R.drawable.white_arrow_pre_disable);
    }

    private void enablePreviousButton() {
        layoutTemperaturePrevious.setEnabled(true);
        imgTemperaturePrevious.setImageResource(R.drawable.white_arrow_pre);
    }

    private void disableNextButton() {
        layoutTemperatureNext.setEnabled(false);
        imgTemperatureNext.setImageResource(R.drawable.white_arrow_disable);
    }

    private void enableNextButton() {
        layoutTemperatureNext.setEnabled(true);
        imgTemperatureNext.setImageResource(R.drawable.white_arrow);
    }


    /*
     * This function sets date and time based on the configured date and time formats
     */
    private void setMeasurementDateTime(TemperatureMeasurements temperatureMeasurements) {
        // Builds the overview timestamp from two fields: the date string in yyyy-MM-dd, reprinted
        // with DATE_FORMAT, and the full timestamp, reprinted as a time. A TIME_FORMAT starting
        // with 24 gives 14:05, one starting with 12 gives 02:05 PM, and any other value keeps the
        // full yyyy-MM-dd HH:mm:ss pattern. Any parse failure clears the text.
        String measurementDateRead = temperatureMeasurements.getMeasurementDate();
        String measurementTimeRead = temperatureMeasurements.getMeasurementTime();
        // Proceeds when at least one of the two strings is non-empty.
        if (!(measurementDateRead.equals("")) || !(measurementTimeRead.equals(""))) {

            SimpleDateFormat displaySdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date dt1 = displaySdf.parse(measurementDateRead);
                String dateVal = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(dt1);

                displaySdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                Date dt = displaySdf.parse(measurementTimeRead);

                if (Constants.TIME_FORMAT.startsWith("24")) {
                    displaySdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else if (Constants.TIME_FORMAT.startsWith("12")) {
                    displaySdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                }

                String timeVal = displaySdf.format(dt);

                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText(dateVal + " " + timeVal);
                }
            } catch (Exception e) {
                Log.e(TAG, "setDateAndTime()", e);
                if (tvMeasurementTimestamp != null) {
                    tvMeasurementTimestamp.setText("");
                }

            }

        }

    }


    /*
     * This function initializes the status colors Resource Id and status image Resource Id
     * array elements
     */
    private void initializeStatusColors() {

        {
            // Index 0, 1 and 2 are the low, medium and high levels; getImageForStatus returns
            // entries of the image array by these indexes.
            temperatureIndicatorColors[0] = R.color.overview_temp_low;
            temperatureIndicatorColors[1] = R.color.overview_temp_medium;
            temperatureIndicatorColors[2] = R.color.overview_temp_high;

            temperatureIndicatorImages[0] = R.drawable.bp_indicator_green;
            temperatureIndicatorImages[1] = R.drawable.bp_indicator_yellow;
            temperatureIndicatorImages[2] = R.drawable.bp_indicator_red;
        }

    }

    /*
     * Function loadChart initializes the chart and its rendering style and starts loading
     * the measurements for the week graph
     */
    private void loadChart() {
        // Creates the model and style, resets the mode to Week and starts a tab load with the
        // current header type.
        initChart();
        setRenderingStyle();

        currentGraphModeText = "Week";
        currentGraphMode = -1;
        isGraphReset = true;

        currentGraph = "Week";
        FetchGraphMeasurementTask fetchMeasureTask = new FetchGraphMeasurementTask();
        fetchMeasureTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        currentGraphType, currentGraph);

    }

    /*
     * initChart function first initializes the dataset, set width and color of the graph series,
     * and add the series into renderer
     */
    public void initChart() {
        // One TimeSeries in the dataset with one renderer; the line width scales with the screen
        // factor, 2 × 2.25 = 4.5 on a 720 px wide screen.
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries(
                "Temperature");
        mDataset.addSeries(mCurrentSeries);
        mRenderer = new XYMultipleSeriesRenderer();

        mSeriesRenderer = new XYSeriesRenderer();
        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        mSeriesRenderer.setLineWidth(2 * multiplicationFactor);
        mSeriesRenderer.setColor(getResources().getColor(R.color.blue));

        mRenderer.addSeriesRenderer(mSeriesRenderer);

    }

    /*
     * setRenderingStyle function is used to set the background and text color, text position,
     * graphical details like shape, color and alignment of points, size and alignment of text in the graph
     */
    public void setRenderingStyle() {
        // Fixed chart look: pan and zoom off, legend off, default labels replaced by custom text
        // labels, alternate line bands. Margins are top and left in achartengine's order; with a
        // factor of 2.25 they come to 22 and 90, or 33 and 90 when Constants.multiplicationFactor
        // is not 1.
        mRenderer.setShowSeriesItems(false);
        mRenderer.setBackgroundColor(getResources().getColor(
                R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(
                R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.blue));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setZoomButtonsVisible(false);

        mRenderer.setXLabelsColor(getResources().getColor(
                R.color.graph_axis_text));
        mRenderer.setYLabelsColor(0, getResources().getColor(
                R.color.graph_axis_text));
        mRenderer.setLabelsColor(getResources().getColor(
                R.color.graph_axis_text));
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setXLabelsPadding(5 * multiplicationFactor);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setPointSize(getResources().getDimension(R.dimen.graph_data_point));

        mRenderer.setInScroll(true);
        mRenderer.setShowLegend(false);
        mRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.graph_axis_text));
        mRenderer.setChartTitleTextSize(8 * multiplicationFactor);
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), 0, 0});
        } else {
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), 0, 0});
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setShowAnnotations(false);
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setMultiplicationFactor(multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(
                R.color.black));

    }

    /*
     * fillData function determines the date range of the current graph mode and tab
     * and starts loading the graph data for it
     */
    public void fillData() {

        // Computes the query range for the current mode and tab, cutting the time off each bound,
        // then starts FetchGraphDataTask. When a mode has no tabs a range around today is used; a
        // failed parse leaves a bound empty and nothing is loaded.
        String startDate = "";
        String endDate = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        if (currentGraphModeText.equals("Day"))
        {
            if(graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                startDate = "";

                    try {
                        startDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                        endDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            else{
                // No Day tabs: today only.
                startDate = simpleDateFormat.format(Calendar.getInstance().getTime());
                endDate = startDate;
            }

        }
        else if (currentGraphModeText.equals("Week"))
        {
            if(graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                startDate = "";
                try {
                    startDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            else{
                // No Week tabs: today back seven days; Calendar is lenient, so day 3 minus 7 rolls
                // into the previous month.
                Calendar calendarEnd = Calendar.getInstance();
                endDate = simpleDateFormat.format(calendarEnd.getTime());
                calendarEnd.set(Calendar.DAY_OF_MONTH, calendarEnd.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = simpleDateFormat.format(calendarEnd.getTime());
            }

        }
        else if (currentGraphModeText.equals("MONTH"))
        {

            if(graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                startDate = "";
                try {
                    startDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else{
                // No Month tabs: first to last day of the current month.
                Calendar calEnd = Calendar.getInstance();
                calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = simpleDateFormat.format(calEnd.getTime());
                calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = simpleDateFormat.format(calEnd.getTime());
            }
        }
        else if (currentGraphModeText.equals("Year"))
        {

            if(graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                startDate = "";
                try {
                    startDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else {
                // No Year tabs: last day of the year's last month down to the first day of its
                // first month.
                Calendar calEnd = Calendar.getInstance();
                calEnd.set(Calendar.MONTH, calEnd.getActualMaximum(Calendar.MONTH));
                calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = simpleDateFormat.format(calEnd.getTime());
                calEnd.set(Calendar.MONTH, calEnd.getActualMinimum(Calendar.MONTH));
                calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = simpleDateFormat.format(calEnd.getTime());
            }
        }
        // Both bounds are needed; mode and aggregation code travel with the range so the result is
        // labelled by the mode it was requested for.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass dateRangeDataClass = new GraphDataClass();
            dateRangeDataClass.setType(currentGraphModeText);
            dateRangeDataClass.setCurrentGraphMode(currentGraphMode);
            dateRangeDataClass.setStartDate(startDate);
            dateRangeDataClass.setEndDate(endDate);
            dateRangeDataClass.setGraphType("forhead temperature");
            FetchGraphDataTask fetchGraphDataTask = new FetchGraphDataTask();
            fetchGraphDataTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, dateRangeDataClass);
        }
    }

	/**
	 * Fills mCurrentSeries from the query rows and rebuilds the x text labels, axis limits and the
	 * inherited graph list and JSON used by the graph view. Rows are read from the last index down
	 * to 0. Each value is rounded to one decimal, 37.46 to 37.5, formatted for the culture and
	 * parsed back; a row whose handling throws is logged and the loop goes on.
	 */
	public void setXAxisLabels(ArrayList<TemperatureGraphData> temperatures, String currentTitle) {

		// Index of the last row; 0 when there is a single row.
		int temperaturesSize = temperatures.size() - 1;
		// Clearing the renderer of existing labels
		mRenderer.clearXTextLabels();

		graphDataList = new ArrayList<GraphData>();
		ArrayList<GraphData> graphDataListForDayGraph = new ArrayList<GraphData>();
		// isDayMode and graphDataList are inherited; the Day branch below sets the flag again.
		isDayMode = false;
		int index = 1;

		// Looping through the results we got and adding to graph data
		Date firstDate = null;
		Date lastDate = null;
		Date dayDate = null;

		for (int i = temperaturesSize; i >= 0; i--) {
			TemperatureGraphData temperatureData = temperatures.get(i);
			Date date = null;
			try {
				// currentTitle is the mode key captured in fillData; the inner branches depend on
				// currentGraphMode.
				if (currentTitle.equals("Year")) {
					// Monthly points: month 3 of a year parses to the first day of that month.
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", localeEn);
						date = format.parse(temperatureData.getMonth() + "-"
								+ temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp );
						}
						// Start and end are the same date; only the first label is used as the x
						// position of the list entry.
						List<Long> dateLabels = GraphUtilities
								.generateDateLables(date, date, 86400000L,
										86400000L);
						graphDataList.add(new GraphData(dateLabels.get(0),
										Constants.TEMPERATURE_FORMAT
												.equals("Celsius") ? temperatureData
												.getCelsius() : temperatureData
												.getFahrenheit()));

					} else if (currentGraphMode == 3) {

						// Yearly points sit on the first date returned for the year.
						List<Date> dates = GraphUtilities
								.getYearsStartEndDate(temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),
									convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),convertTemp);
						}
						date = dates.get(0);

					} else {
						// Daily points; this branch adds to the series only and puts no entry into
						// graphDataList.
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd", localeEn);
						date = format.parse(temperatureData.getDate());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}

					}
				} else if (currentTitle.equals("Day") || currentTitle.equals("Week") || currentTitle.equals("MONTH")) {

					// Monthly points for a Day, Week or Month title, added to the series only.
					if (currentGraphMode == 2) {
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", localeEn);
						date = format.parse(temperatureData.getMonth() + "-"
								+ temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}
					} else if (currentGraphMode == 3) {
						List<Date> dates = GraphUtilities
								.getYearsStartEndDate(temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),convertTemp );
						}
						date = dates.get(0);
					} else {
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat  format = new SimpleDateFormat(
								"yyyy-MM-dd", localeEn);
						Date prevDate = format.parse(temperatureData.getDate());

						// Day view: each row is an hour bucket placed at hour:00:00, so hour 14
						// gives 14:00 of the row's date. graphDataList is rebuilt on each row as
						// zero-value slots for that day's time labels, and the hour values are
						// merged into the slots after the loop.
						if (currentTitle.equals("Day")) {
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", localeEn);
							Calendar cal = Calendar.getInstance();
							cal.setTime(prevDate);
							cal.set(Calendar.HOUR_OF_DAY, temperatureData.getHour());
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							Date d1 = cal.getTime();
							date = d1;
							if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
								double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(d1,convertTemp);
							}else {
								double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(d1, convertTemp);
							}
							dayDate = prevDate;
							graphDataListForDayGraph.add(new GraphData(d1.getTime(),
									Constants.TEMPERATURE_FORMAT
											.equals("Celsius") ? temperatureData
											.getCelsius() : temperatureData
											.getFahrenheit()));
							// Day graph: one empty entry per time label of that day
							List<Long> dateLabels = GraphUtilities
									.generateTimeLables(prevDate, prevDate,
											86400000L, 86400000L);
							graphDataList = new ArrayList<GraphData>();
							for (Long label : dateLabels) {
								graphDataList.add(new GraphData(label, 0));
							}
							isDayMode = true;

						} else{
							// Week and Month views: a daily point plus a list entry at the day's
							// label.
							if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
								double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(prevDate,convertTemp);
							}else{
								double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(prevDate,convertTemp);
							}
							format = new SimpleDateFormat("yyyy-MM-dd",
									localeEn);
							date = format.parse(temperatureData.getDate());
							List<Long> dateLabels = GraphUtilities
									.generateDateLables(date, date,
											86400000L, 86400000L);
							graphDataList.add(new GraphData(dateLabels.get(0),
									Constants.TEMPERATURE_FORMAT
											.equals("Celsius") ? temperatureData
											.getCelsius() : temperatureData
											.getFahrenheit()));
						}
					}
				}
				// The first processed entry gives the first date, every later one the last date
				if (index == 1) {
					firstDate = date;
				} else {
					lastDate = date;
				}

			} catch (Exception e) {
				Log.e(TAG, "setXAxisLabels()", e);
				log.error("setXAxisLabels() - ", e);
			}
			index++;
		}

		// With one row lastDate stays null, so the single date read is used.
		Date latestDate = temperaturesSize == 0 ? firstDate : lastDate;

		// Gap per aggregation code in milliseconds: 2678400000 is 31 days, 604800000 seven days,
		// 32140800000 is 372 days and 86400000 one day.
		long xYearsGapMultiplicationFactor;
		if (currentGraphMode == 2) {
			xYearsGapMultiplicationFactor = 2678400000L;
		} else if (currentGraphMode == 1) {
			xYearsGapMultiplicationFactor = 604800000L;
		} else if (currentGraphMode == 3) {
			xYearsGapMultiplicationFactor = 32140800000L;
		} else {
			xYearsGapMultiplicationFactor = 86400000L;
		}

		// Each zero slot whose time equals a measured hour takes that hour's value.
		if (currentTitle.equals("Day")) {

			List<Long> dateLabels = GraphUtilities
					.generateTimeLables(dayDate, dayDate,
							86400000L, 86400000L);
			for (int i = 0; i < graphDataList.size(); i++) {
				for (int j = 0; j < graphDataListForDayGraph.size(); j++) {
					if (graphDataListForDayGraph.get(j).date == graphDataList.get(i).date) {
						graphDataList.set(i, new GraphData(dateLabels.get(i),
								graphDataListForDayGraph.get(j).graphValue));
					}
				}
			}
		}

		ArrayList<GraphData> graphDataListForLabels = new ArrayList<GraphData>();
		List<Long> labels = new ArrayList<Long>();


		SimpleDateFormat sdf = null;
		// Day layout: with 25 time labels, indexes 0, 6, 12 and 18 show their HH:mm text, index 24
		// is the last and shows 24:00, and the rest are blank. The axis is padded by a tenth of a
		// day, 2.4 hours, on each side.
		if(currentGraph.equals("Day")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			if (isGraphReset) {
				isGraphReset = false;
				Date currentDate = null;
				try {
					Date today = localFormat.parse(localFormat.format(latestDate));
					currentDate = today;
				} catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
				// Time labels run from the first row's date to the midnight of the latest date,
				// with the gap chosen by the aggregation code.
				labels = GraphUtilities.generateTimeLables(firstDate, currentDate,
						86400000L, xYearsGapMultiplicationFactor);
				String dateFormat = "HH:mm".replace("yyyy", "yy");
				Locale localeEnglish = Locale.getDefault();
				sdf = new SimpleDateFormat(dateFormat, localeEnglish);


				for (int i = 0; i < labels.size(); i++) {
					if (i % 6 == 0) {

						if(i == labels.size()-1) {
							mRenderer.addXTextLabel(
									labels.get(i),"24:00");
						}else {
							mRenderer.addXTextLabel(labels.get(i),
									sdf.format(new Date(labels.get(i))));
						}
					} else {
						mRenderer.addXTextLabel(labels.get(i), "");
					}
				}

				for (long label : labels) {
					graphDataListForLabels.add(new GraphData(label, 0));
				}
				// Spacing parameters inherited from BaseGraphFragment and read by the graph view
				// setup.
				stepSkipFromX = 5;
				xGapCalculate = 0;
				if (!isNotificationReceived) {
					mRenderer.setXAxisMin(labels.get(0) - 86400000 * 0.1);
					mRenderer.setXAxisMax(labels.get(labels.size() - 1)
							+ 86400000 * 0.1);
				}
			}
		}
		else if (currentGraph.equals("Week")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			// Week layout: labels span the current tab's start to end; currentTab is first pulled
			// down into range in case the rebuilt list is shorter, and the axis is padded by 12
			// hours each side.
			if (isGraphReset) {
				if (graphDateClassesForWeek.size() > 0) {
					isGraphReset = false;
					Date startDate = null;
					Date endDate = null;
					try {
						while(currentTab >=graphDateClassesForWeek.size()){
							currentTab--;
						}
						startDate = localFormat.parse(this.graphDateClassesForWeek
								.get(this.currentTab).getStartDate());
						endDate = localFormat.parse(this.graphDateClassesForWeek
								.get(this.currentTab).getEndDate());
						labels.addAll(GraphUtilities
								.generateDateLables(startDate, endDate,
										604800000L, xYearsGapMultiplicationFactor));
					} catch (ParseException e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					} catch (Exception e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					}

					// For DATE_FORMAT yyyy-MM-dd the label is the MM-dd part after index 5; any
					// other format shows the weekday name.
					if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
						String dateFormat = Constants.DATE_FORMAT.substring(
								5, Constants.DATE_FORMAT.length()).replace(
								"yyyy", "yy");
						Locale localeEnglish = Locale.getDefault();
						sdf = new SimpleDateFormat(dateFormat, localeEnglish);
					} else {
						Locale localeEnglish = Locale.getDefault();
						sdf = new SimpleDateFormat("EEE", localeEnglish);
					}

					// When Constants.multiplicationFactor is 1 only every second label shows text.
					if (Constants.multiplicationFactor == 1) {
						for (int i = 0; i < labels.size(); i++) {
							if (i % 2 == 0) {
								mRenderer.addXTextLabel(
										labels.get(i),
										sdf.format(new Date(
												labels.get(i))));
							} else {
								mRenderer.addXTextLabel(
										labels.get(i), "");
							}
						}
					} else {
						for (long label : labels) {
							Log.d("Week Labels",label + " "+ sdf.format(new Date(label)));
							mRenderer.addXTextLabel(
									label, sdf.format(new Date(label)));
						}
					}

					mRenderer.setXAxisMin(startDate.getTime() - 43200000 );
					mRenderer.setXAxisMax(endDate.getTime() + 43200000);
					stepSkipFromX = 0;
					if (Constants.multiplicationFactor == 1) {
						xGapCalculate = 2;
					} else {
						xGapCalculate = 0;
					}


					for (long label : labels) {
						graphDataListForLabels
								.add(new GraphData(label, 0));
					}
				}
			}
		}
		else if (currentGraph.equals("MONTH")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			if (isGraphReset) {
				// Month layout: the start is recomputed from the end as end day minus the start
				// month's length plus one, so an end on day 31 of a 31-day month starts on day 1.
				// Every seventh label shows text and the axis is padded by three days.
				if (graphDateClassesForMonth.size() > 0) {
					isGraphReset = false;
					while(currentTab >=graphDateClassesForMonth.size()){
						currentTab--;
					}
					Date startDate = null;
					Date endDate = null;
					Calendar cal = Calendar.getInstance();
					try {
						startDate = localFormat.parse(this.graphDateClassesForMonth
								.get(this.currentTab).getStartDate());
						endDate = localFormat.parse(this.graphDateClassesForMonth
								.get(this.currentTab).getEndDate());

						cal.setTime(startDate);
						int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						cal.setTime(endDate);
						cal.set(Calendar.DAY_OF_MONTH,
								(cal.get(Calendar.DAY_OF_MONTH)- daysInMonth)+ 1);
						startDate = cal.getTime();

						labels.addAll(GraphUtilities
								.generateDateLables(startDate, endDate,
										2678400000L, xYearsGapMultiplicationFactor));
					} catch (ParseException e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					}
					// The label keeps MM-dd from yyyy-MM-dd or the first five characters of any
					// other format, so dd.MM.yyyy gives dd.MM.
					String dateFormat = Constants.DATE_FORMAT
							.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT
							.substring(5, Constants.DATE_FORMAT.length())
							: Constants.DATE_FORMAT.substring(0, 5);
					dateFormat = dateFormat.replace("yyyy", "yy");
					Locale localeEnglish = Locale.getDefault();
					sdf = new SimpleDateFormat(dateFormat, localeEnglish);

					for (int i = 0; i < labels.size(); i++) {
						if (i % 7 == 0) {
							mRenderer.addXTextLabel(labels.get(i),
									sdf.format(new Date(labels.get(i))));
						} else {
							mRenderer.addXTextLabel(labels.get(i), "");
						}
					}


					mRenderer.setXAxisMin(startDate.getTime() - 259200000);
					mRenderer.setXAxisMax(endDate.getTime() + 259200000);
					stepSkipFromX = 6;
					xGapCalculate = 0;

					for (long label : labels) {
						graphDataListForLabels
								.add(new GraphData(label, 0));
					}
				}
			}
		}
		else if (currentGraph.equals("Year")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			if (isGraphReset) {
				if (graphDateClassesForYear.size() > 0) {
					isGraphReset = false;
					// Year layout: the end moves to the first day of its month, every monthly
					// label shows text and the axis is padded by 31 days on each side.
					while(currentTab >=graphDateClassesForYear.size()){
						currentTab--;
					}
					Date startDate = null;
					Date endDate = null;
					Calendar cal = Calendar.getInstance();
					try {
						startDate = localFormat.parse(this.graphDateClassesForYear
								.get(this.currentTab).getStartDate());
						cal.setTime(localFormat.parse(this.graphDateClassesForYear
								.get(this.currentTab).getEndDate()));
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
						endDate = cal.getTime();
						labels.addAll(GraphUtilities
								.generateDateLables(startDate, endDate,
										2678400000L, xYearsGapMultiplicationFactor));
					} catch (ParseException e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					}

					String dateFormat = GraphDatalistHelper.getYearFormat(0, 2, 0);
					Locale localeEnglish = Locale.getDefault();
					sdf = new SimpleDateFormat(dateFormat, localeEnglish);

					for (int i = 0; i < labels.size(); i++) {
						mRenderer.addXTextLabel(labels.get(i),
								sdf.format(new Date(labels.get(i))));
					}

					mRenderer.setXAxisMin(startDate.getTime() - 2678400000L);
					mRenderer.setXAxisMax(endDate.getTime() + 2678400000L);
					stepSkipFromX = 0;
					xGapCalculate = 0;

					for (long label : labels) {
						graphDataListForLabels
								.add(new GraphData(label, 0));
					}
				}
			}
		}

		// Zero default labels leaves only the text labels added above.
		mRenderer.setXLabels(0);


		// Day keeps all label slots and appends the merged hour slots; the other modes overwrite a
		// label slot with the value of the row whose date equals it.
		if (currentTitle.equals("Day")) {
			graphDataListForLabels.addAll(graphDataList);
		} else {
			for (int i = 0; i < graphDataListForLabels.size(); i++) {
				for (int j = 0; j < graphDataList.size(); j++) {
					if (graphDataListForLabels.get(i).date == graphDataList
							.get(j).date) {
						graphDataListForLabels.set(
								i,
								new GraphData(graphDataList
										.get(j).date, graphDataList
										.get(j).graphValue));
					}
				}
			}
		}

		// Serializes each slot as X, the formatted label (24:00 for the last Day slot), and
		// Yvalue, removes every backslash from the serialized text and stores the array as the
		// inherited JSON graph data.
		strGraphData = "";
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < graphDataListForLabels.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			try {
				String formattedTime;
				if(currentTitle.equals("Day") && i == graphDataListForLabels.size()-1){
					formattedTime = "24:00";
				}else {
					formattedTime = sdf.format(new Date(graphDataListForLabels.get(i).date));
				}
				jsonObject.put("X",formattedTime);
				jsonObject.put("Yvalue",graphDataListForLabels.get(i).graphValue);
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		strGraphData = jsonArray.toString().replace("\\", "");
		graphJsonDataList = new ArrayList<GraphData>();
		try {
			graphJsonDataList.add(new GraphData(new JSONArray(this.strGraphData)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the y axis from the values in the current unit: the integer parts of minimum and
	 * maximum are padded by the gap from GraphUtilities, with the minimum floored at 0. Values
	 * 36.6 to 38.2 with a gap of 1 give an axis of 35 to 39. The graph view is then set up through
	 * setNewGraph.
	 */
	public void setYAxisLabels(ArrayList<TemperatureGraphData> items, String countString)
	{
		if (items.size() > 0)
		{
			List<Double> yCoord = new ArrayList<Double>();

			for (TemperatureGraphData data : items)
			{
				if (Constants.TEMPERATURE_FORMAT.equals("Celsius"))
				{
					yCoord.add(data.getCelsius());
				}
				else
				{
					yCoord.add(
							data.getFahrenheit());
				}
			}

			double[] extremes = MathHelper.minmax(yCoord);

			double[] graphExtremes = GraphUtilities.getYAxisMaxAndMinValues((int) extremes[0], (int) extremes[1]);
			double graphMin = graphExtremes[0];
			double graphMax = graphExtremes[1];
			double yGap = graphExtremes[2];

			graphMinRange = (int) graphMin;
			graphMaxRange = (int) graphMax;
			graphYGap = (int) yGap;

			mRenderer.setYAxisMin((int) extremes[0] - yGap < 0 ? 0 : (int) extremes[0] - yGap);
			mRenderer.setYAxisMax((int) extremes[1] + yGap);

			// Label count is the range divided by the gap; eleven or more labels are thinned by
			// removeOddLabels, and each label text is the rounded value followed by spaces.
			List<Double> yLabels = MathHelper.getLabels(graphMin, graphMax, (int) ((graphMax - graphMin) / yGap));

			if (yLabels.size() >= 11)
			{
				yLabels = GraphUtilities.removeOddLabels(yLabels);
			}
			mRenderer.clearYTextLabels();
			for (Double graphPoint : yLabels)
			{
				long xAxisLabel = Math.round(graphPoint);
				mRenderer.addYTextLabel(graphPoint, xAxisLabel + "    ");
			}
		}

		// No default y labels, only the text labels.
		mRenderer.setYLabels(0);
		setNewGraph(false);
	}

	/**
	 * Tells the graph view which mode to lay out and passes the inherited setup method the heights
	 * of the spinner and the graph layout, which are 0 before layout.
	 */
	private void setNewGraph(boolean isEmptyGraph)
	{
		graphView.setCurrentXAxisLoadFor(currentGraphModeText);
		
		if (isEmptyGraph)
		{
			emptyGraphViewData(false, Typeface.defaultFromStyle(Typeface.NORMAL), GraphTitle.TEMPERATURE, R.color.graph_tab_indicator,
					new int[] { R.color.graph_tab_indicator }, false, currentGraphMode, 
					currentGraph, currentGraphModeText, 
					spinnerTemperatureGraphMode.getHeight(), lnrTmprGraphMainLayout.getHeight(), 80);
		}
		else
		{
			setGraphViewProperty(false, Typeface.defaultFromStyle(Typeface.NORMAL), GraphTitle.TEMPERATURE, R.color.graph_tab_indicator,
					new int[] { R.color.graph_tab_indicator }, false,
					spinnerTemperatureGraphMode.getHeight(), lnrTmprGraphMainLayout.getHeight());
		}
	}

	/**
	 * Returns the factor to be multiplied for different resolution devices
	 * 
	 * @return factor
	 */
	private float getMultiplicationFactor()
	{
		float multiplicationFactor = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width in pixels over 320, so a 320 px wide screen gives exactly 1.
		multiplicationFactor = (float) metrics.widthPixels / 320;

		return multiplicationFactor;
	}

	
	/**
	 * Loads the list rows and the graph for the tab at currentTab; the selectedTab argument is
	 * only stored as lastSelectedTab. When currentTab lies outside the mode's list the range stays
	 * empty, the count task returns 0 and the rows are cleared.
	 */
	private void selectTab(int selectedTab){
		GraphDateClass graphDateCurrent = new GraphDateClass();
		if(currentGraphModeText.equals("Day")){
			if(graphDateClassesForDay!=null)
				if(graphDateClassesForDay.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForDay.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForDay.get(currentTab).getEndDate());
				}
		}else if(currentGraphModeText.equals("Week")){
			if(graphDateClassesForWeek!=null)
				if(graphDateClassesForWeek.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForWeek.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForWeek.get(currentTab).getEndDate());
				}
		}else if(currentGraphModeText.equals("MONTH")){
			if(graphDateClassesForMonth!=null)
				if(graphDateClassesForMonth.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForMonth.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForMonth.get(currentTab).getEndDate());
				}
		}else if(currentGraphModeText.equals("Year")){
			if(graphDateClassesForYear!=null)
				if(graphDateClassesForYear.size()>currentTab){
					graphDateCurrent.setStartDate(graphDateClassesForYear.get(currentTab).getStartDate());
					graphDateCurrent.setEndDate(graphDateClassesForYear.get(currentTab).getEndDate());
				}
		}
		//fetching list data count by date
		new FetchCountOfTempMeasurementTaskForDatalistByDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateCurrent); 		
		// isGraphReset must be set before fillData so the new range gets fresh x labels.
		lastSelectedTab = selectedTab;
		isGraphReset = true;
		fillData();
		
	}
	
    /**
     * True only when both a device name and a MAC for temperature are stored; the status row is
     * hidden otherwise.
     */
    private boolean showSelectedTemperatureDevices() {
    	boolean status = false;
    	try{
    		if(sharedPreferences != null){
    			if(sharedPreferences.getString("pref_last_connected_device_name_temperature", null) != null 
    					&& sharedPreferences.getString("pref_last_connected_device_mac_temperature", null) != null){
    				status = true;
    			} else {
    				status = false;
    			}
    		}
    	}
    	catch(Exception e){
    		Log.e(TAG, "showSelectedTemperatureDevices() : " +e);
    	}
    	return status;
    }
	
	private void setLastConnectedDeviceTextViewWidth(){
		double multiplicationFactor = Constants.multiplicationFactor;
	}
	
	/**
	 * Opens the edit screen for a new record; its result arrives with the TEMPERETURE_ADD_RECORD
	 * request code.
	 */
	private void openDataEditScreen() {
		Constants.IS_NEW_TASK = true;
		Constants.activityContext = getActivity();
		Intent dataEntryIntent = new Intent(getActivity(), TemperatureUpdateData.class);
		dataEntryIntent.putExtra("isUpdatedRecord", false);
		dataEntryIntent.putExtra("orientation", 0);
		getActivity().startActivityForResult(dataEntryIntent, RequestIdentifier.TEMPERETURE_ADD_RECORD);
	}
	
	/**
	 * Merges the outcome of the add and edit screens into the overview list, the list rows and the
	 * graph; only RESULT_OK with data is handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "TemperatureFragmentNew :: onActivityResult :"+ "RequestCode : "+ requestCode + "  ::  " + "ResultCode : " + resultCode);
		
		graphView.setVisibility(View.VISIBLE);
		
		if(resultCode == Activity.RESULT_OK && data!=null){

			if (requestCode == RequestIdentifier.TEMPERETURE_ADD_RECORD) {

				TemperatureMeasurements currentMeasurement = data.getExtras().getParcelable("CurrentMeasurement");

				SimpleDateFormat fullDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				SimpleDateFormat shortDF = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				// Today minus four years; a record dated earlier than that triggers no graph
				// refresh.
				Calendar enteredDateMinus4Years = Calendar.getInstance();

				Calendar enteredDateCalendar = Calendar.getInstance();

				// Getting time in millis, previous year based on current
				try {
					enteredDateCalendar.setTime(shortDF.parse(currentMeasurement.getMeasurementDate()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				enteredDateMinus4Years.set(enteredDateMinus4Years.get(Calendar.YEAR) - 4, enteredDateMinus4Years.get(Calendar.MONTH), enteredDateMinus4Years.get(Calendar.DAY_OF_MONTH));

				if(temperatureMeasurementsArrayList == null) {
					temperatureMeasurementsArrayList = new ArrayList<TemperatureMeasurements>();
				}
				// Inserting into the loaded overview list: a record newer than the oldest loaded
				// and not older than the latest goes to index 0 and is shown; one newer than the
				// oldest loaded but older than the latest is appended and sorted; an older one is
				// added only when the list already holds every measurement.
				if(temperatureMeasurementsArrayList.size() > 0) {
					Date start = null;
					Date end = null;
					Date last = null;
					try {
						start = fullDF.parse(temperatureMeasurementsArrayList.get(0).getMeasurementTime());
						end = fullDF.parse(currentMeasurement.getMeasurementTime());
						last = fullDF.parse(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1).getMeasurementTime());

					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (end.getTime() > last.getTime()) {
						if (end.getTime() >= start.getTime()) {
							temperatureMeasurementsArrayList.add(0, currentMeasurement);
							currentPosition = 0;
							setInitialData(currentPosition);
							// The new latest record is at index 0, so there is nothing newer to go
							// to.
							disableNextButton();
							if (temperatureMeasurementsArrayList.size() > 1) {
								enablePreviousButton();
							}

						} else {
							temperatureMeasurementsArrayList.add(currentMeasurement);
							Collections.sort(temperatureMeasurementsArrayList);
							enableDisableArrows();
						}
						noOfMeasurements = noOfMeasurements + 1;
					} else if (temperatureMeasurementsArrayList.size() == noOfMeasurements) {
						temperatureMeasurementsArrayList.add(currentMeasurement);
						Collections.sort(temperatureMeasurementsArrayList);
						noOfMeasurements = noOfMeasurements + 1;
						enablePreviousButton();
					}
				} else {
					// First record at all: it becomes the only entry and is shown.
					temperatureMeasurementsArrayList.add(currentMeasurement);
					noOfMeasurements = 1;
					currentPosition = 0;
					setInitialData(currentPosition);
					disablePreviousButton();
				}

				// Rebuilds the tabs only for records within the last four years.
				if (enteredDateCalendar.getTimeInMillis() >= enteredDateMinus4Years.getTimeInMillis()) {
					new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
				}
			} else if (requestCode == RequestIdentifier.TEMPERETURE_UPDATE_RECORD) {

				Bundle bundle = data.getExtras();
				// Index into mTempretureItems of the edited row, as sent when the edit screen was
				// opened.
				int position = bundle.getInt("dataListPosition");
				// The edit screen reports Update for a change; any other operation is handled as a
				// delete.
				if (bundle.getString("operation").equals("Update")) {
					TemperatureMeasurements currentMeasurement = bundle.getParcelable("CurrentMeasurement");
					if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						try {
							Date currentDate = sdf.parse(currentMeasurement.getMeasurementTime());
							Date lastDate = sdf.parse(temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1).getMeasurementTime());
							Date firstDate = sdf.parse(temperatureMeasurementsArrayList.get(0).getMeasurementTime());
							// The bounds are read before the old copy is removed. A time newer
							// than the first goes to index 0; one older than the last goes in when
							// the length is not a multiple of 10 or all measurements are loaded;
							// any other time goes in when the length is not a multiple of 10. With
							// 20 loaded the length after removal is 19, so the record is kept in
							// every case; with 21 loaded it is 20, and a time between the bounds
							// is left out.
							int indexOfItem = -1;

							for (TemperatureMeasurements mItem : temperatureMeasurementsArrayList) {
								if (mItem.getTemperatureMeasurementID() == currentMeasurement.getTemperatureMeasurementID()) {
									indexOfItem = temperatureMeasurementsArrayList.indexOf(mItem);
									break;
								}
							}
							if (indexOfItem > -1) {
								temperatureMeasurementsArrayList.remove(indexOfItem);
								noOfMeasurements--;

								if (temperatureMeasurementsArrayList.size() > 0) {
									if (currentDate.getTime() > firstDate.getTime()) {
										temperatureMeasurementsArrayList.add(0, currentMeasurement);
										noOfMeasurements++;
									} else if (currentDate.getTime() < lastDate.getTime()
											&& (temperatureMeasurementsArrayList.size() % 10 != 0
											|| temperatureMeasurementsArrayList.size() == noOfMeasurements)) {
										temperatureMeasurementsArrayList.add(temperatureMeasurementsArrayList.size() - 1, currentMeasurement);
										noOfMeasurements++;
										Collections.sort(temperatureMeasurementsArrayList);
									} else if(temperatureMeasurementsArrayList.size() % 10 != 0){
										temperatureMeasurementsArrayList.add(currentMeasurement);
										noOfMeasurements++;
										Collections.sort(temperatureMeasurementsArrayList);
									}
								} else {
									temperatureMeasurementsArrayList.add(currentMeasurement);
									noOfMeasurements++;
								}
							}
							// The overview stays on currentPosition, which may name a different
							// record after the reorder.
							setInitialData(currentPosition);
							enableDisableArrows();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// Checking updated date
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
					// Compares times at minute precision: the returned record's time against the
					// time of the row at position.
					try {
						Date previousDate = sdf.parse(currentMeasurement.getMeasurementTime());
						Date newDate = sdf.parse(mTempretureItems.get(position).measurement.getMeasurementTime());

						// checking if date is updated or not
						if(previousDate.getTime() == newDate.getTime()
								&& currentMeasurement.getTemperatureMeasurementID() == mTempretureItems.get(position).measurement.getTemperatureMeasurementID()){
							// condition to check if same date
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									fillData();
								}
							});
							// Same minute and same id: the row object is replaced in place and
							// only the graph range is redrawn through fillData.
							mTempretureItems.get(position).measurement = currentMeasurement;
							mAdapter.notifyDataSetChanged();
						}else{
							// Another time: the flag lets the rebuilt tabs keep the selection in
							// range and lets a reselect reload.
							isRecordDateUpdated = true;
							// diff date
							new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				} else if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
					// If the record is deleted
					int datId = bundle.getInt("id");
					// Delete: the record leaves the overview list and the count drops. If it was
					// the one shown and not the newest, the overview moves one step newer, so
					// deleting index 3 while it is shown shows index 2.
					try {
						int indexOfItem = -1;
						if (temperatureMeasurementsArrayList != null) {

							for (TemperatureMeasurements mItem : temperatureMeasurementsArrayList) {
								if (mItem.getTemperatureMeasurementID() == datId) {
									indexOfItem = temperatureMeasurementsArrayList.indexOf(mItem);
									break;
								}
							}
							if (indexOfItem > -1) {
								temperatureMeasurementsArrayList.remove(indexOfItem);
								noOfMeasurements--;
							}

							if (noOfMeasurements > 0) {

								if (indexOfItem == currentPosition) {
									if (indexOfItem > 0) {
										currentPosition = currentPosition - 1;
									}
									setInitialData(currentPosition);
								}

							} else {
								hideTextViewForNoData();
							}
							enableDisableArrows();
						}
						isRecordDateUpdated = true;
						// Removes the row at position and rebuilds the tabs, since the period may
						// now hold no records.
						mTempretureItems.remove(position);
						mAdapter.notifyDataSetChanged();

						new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Next is off at index 0, the latest record. Previous is off when currentPosition + 1 equals
	 * the tracked total, so with 12 measurements it is off at index 11 even if fewer are loaded;
	 * before that, Previous can run past the loaded page and fetch more.
	 */
	private void enableDisableArrows() {
		if(temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0){
			if(currentPosition == 0){
				disableNextButton();
			}else{
				enableNextButton();
			}
			if((currentPosition + 1) == noOfMeasurements){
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
	 * Rows shown are the items minus the two fixed rows; with 50 shown and a period total of 75
	 * the load-more button appears, otherwise the white spacer.
	 */
	private void setFooterView() {
		if(mTempretureItems.size() - 2 < datalistTotalMeasurements){
			mFooterButton.setVisibility(View.VISIBLE);
			mLayoutWhite.setVisibility(View.GONE);
		}else{
			mFooterButton.setVisibility(View.GONE);
			mLayoutWhite.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Treats the device as connected when either stored connection flag is true.
	 */
	private void setConnectionStatus(boolean isFromFragmentOpen)
	{
		setConnectionStatus(sharedPreferences.getBoolean("pref_connection_status_temperature", false) || sharedPreferences.getBoolean("ConnectionStatusGS435", false), isFromFragmentOpen);
	}
	
	/**
	 * Sets the status for connection
	 * @param isDeviceConnected
	 * @param isFromFrgOpen
	 */
	private void setConnectionStatus(final boolean isDeviceConnected, final boolean isFromFrgOpen)
	{
		// Runs on the UI thread, where the nested runOnUiThread calls execute at once. With no
		// stored device the row becomes INVISIBLE and keeps its space. When disconnected, the
		// stored last connection time is shown, defaulting to epoch time 0 when none was saved.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(showSelectedTemperatureDevices()) {
					connectionStatusLayoutTemperature.setVisibility(View.VISIBLE);
					if (isDeviceConnected) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								tvLastConnectedDeviceText.setText(getResources().getString(R.string.TemperatureOverview_lbl_ConnectionStatusDefaultMessage));
								tvLastConnectedDeviceTimestamp.setText(getResources().getString(R.string.ScaleOverview_Connection_Status_Connected));
								imgConnectionIndicatorDevice.setImageResource(R.drawable.normal_value_indicator_dot);
							}
						});
					} else {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								tvLastConnectedDeviceText.setText(getResources().getString(R.string.TemperatureOverview_lbl_ConnectionStatusDefaultMessage));
								String lasttimestamplist = Utilities.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("pref_last_connection_timestamp_temperature", 0)));
								tvLastConnectedDeviceTimestamp.setText(" " + lasttimestamplist);
								imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
							}
						});
					}
				} else {
					connectionStatusLayoutTemperature.setVisibility(View.INVISIBLE);
				}
				if (isFromFrgOpen)
				{
					setLastConnectedDeviceTextViewWidth();
				}
			}
		});
	}


    /**
     * Otto delivers this on the posting thread, so every view change below is wrapped in
     * runOnUiThread. Field updates happen directly on the calling thread; lists and series are
     * cleared on the UI thread.
     */
    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {

        Log.d(TAG, "Scale data -> " + event.isTemperatureDataUpdated());
        // New data: the overview is reloaded and the tabs rebuilt; when no data is left, every
        // list, tab and the series are cleared on the UI thread.
        if (event.isTemperatureDataUpdated()) {
            // OVERVIEW makes the next page fetch redraw the overview values.
            requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
            String autoLatestMeasurementTime;
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // Both database reads run on the thread that posted the event.
            strLastTimestamp = temperatureDataHelper.getLastTempretureMeasurementTimestamp();
            noOfMeasurements = temperatureDataHelper.getMeasurementsCount();

            if (strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        temperatureMeasurementsArrayList.clear();
                        clearTempretureItems();
                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();
                        mCurrentSeries.clear();
                        hideTextViewForNoData();
                        mAdapter.notifyDataSetChanged();
                        mTabLayout.removeAllTabs();
                        mChart.repaint();
                    }
                });
            } else {
                // With records loaded, the range from the oldest loaded up to the end of the
                // latest day is reloaded, keeping the shown record; with none loaded, ten records
                // up to the end of the latest day are fetched.
                if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
                    setTemperatureOverviewAfterUpdate();
                } else {
                    MeasurementParam mParam = new MeasurementParam();
                    mParam.setId(-1);
                    mParam.setLimit(10);
                    try {
                        c.setTime(dateFormat.parse(strLastTimestamp));
                        c.setTime(GraphDatalistHelper.getMaximumOfDay(c.getTime()));
                        autoLatestMeasurementTime = dateFormat.format(c.getTime());
                        mParam.setMeasurementTime(autoLatestMeasurementTime);
                        new FetchTemperatureMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mParam);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The flag makes the tab rebuild select the last tab and lets a reselect reload.
                isRecordUpdatedForGraphAndDatalist = true;
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            }
        }


        Log.d(TAG, "event.isSettingsUpdated() -> " + event.isSettingsUpdated());
        boolean adapterNotifyDataSetChangeRequired = false;

        if (event.isSettingsUpdated()) {
            boolean setMeasurementDate = false;

            // The settings flags are global; each is cleared right after its work is queued, so
            // one event handles each change once.
            if (Constants.isLanguageChanged) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViewForOverview();
                        updateViewForGraph();
                        updateViewForDataList();
                        initDecimalFormat(false);
                        setNumbers();
                    }
                });

                Constants.isLanguageChanged = false;
                adapterNotifyDataSetChangeRequired = true;
            }


            if (Constants.isDateFormatChanged) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only with tabs present: new tab labels are generated for the span from
                        // the first tab's start to the last tab's end and written onto the
                        // existing tabs in order, then the x labels are rebuilt from the stored
                        // graph rows.
                        if (mTabLayout != null && mTabLayout.getTabCount() > 0) {
                            ArrayList<String> temperatureDates = temperatureDataHelper.getTemperatureDates(Constants.USER_ID);
                            ArrayList<GraphDateClass> newDates = new ArrayList<GraphDateClass>();
                            if (currentGraphModeText.equals("Day"))
                                newDates = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForDay.get(0).getStartDate(), graphDateClassesForDay.get(graphDateClassesForDay.size() - 1).getEndDate(), temperatureDates);
                            if (currentGraphModeText.equals("Week"))
                                newDates = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForWeek.get(0).getStartDate(), graphDateClassesForWeek.get(graphDateClassesForWeek.size() - 1).getEndDate(), temperatureDates);
                            if (currentGraphModeText.equals("MONTH"))
                                newDates = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForMonth.get(0).getStartDate(), graphDateClassesForMonth.get(graphDateClassesForMonth.size() - 1).getEndDate(), temperatureDates);
                            if (currentGraphModeText.equals("Year"))
                                newDates = GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, graphDateClassesForYear.get(0).getStartDate(), graphDateClassesForYear.get(graphDateClassesForYear.size() - 1).getEndDate(), temperatureDates);

                            for (int i = 0; i < newDates.size(); i++) {
                                mTabLayout.getTabAt(i).setText(newDates.get(i).getShowDate());
                            }

                            setXLabelsAfterChange(graphDatas, currentGraphModeText);
                        }
                    }
                });


                Constants.isDateFormatChanged = false;
                adapterNotifyDataSetChangeRequired = true;
                setMeasurementDate = true;

            }


            // A time format change only needs the overview timestamp and the list rows redrawn.
            if (Constants.isTimeFormatChanged) {
                Constants.isTimeFormatChanged = false;
                adapterNotifyDataSetChangeRequired = true;
                setMeasurementDate = true;
            }

            // Unit change: the graph is reloaded for the same tab and the overview value reprinted
            // from the stored record in the new unit.
            if (Constants.isUnitFormatChanged) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateViewForGraph();

                        isGraphReset = true;
                        fillData();
                        if (tvTemperatureDataListTemperatureUnit != null)
                            tvTemperatureDataListTemperatureUnit.setText(R.string.Common_lbl_Temperature);
                        // currentPosition indexes temperatureMeasurementsArrayList, so the value
                        // is only shown when the list holds an entry at that position.
                        if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
                            if (tvCurrentTemperatureValue != null && currentPosition >= 0 && currentPosition < temperatureMeasurementsArrayList.size())
                                tvCurrentTemperatureValue.setText("" + newDecimalFormat.format(temperatureMeasurementsArrayList.get(currentPosition).getCelsius()));

                            if (tvCurrentTemperatureUnit != null)
                                tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitCelsius);
                        } else {
                            if (tvCurrentTemperatureValue != null && currentPosition >= 0 && currentPosition < temperatureMeasurementsArrayList.size())
                                tvCurrentTemperatureValue.setText("" + newDecimalFormat.format(temperatureMeasurementsArrayList.get(currentPosition).getFahrenheit()));
                            if (tvCurrentTemperatureUnit != null)
                                tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitFahrenheit);
                        }

                    }
                });


                Constants.isUnitFormatChanged = false;
                adapterNotifyDataSetChangeRequired = true;
            }


            if (setMeasurementDate) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (currentPosition >= 0 && currentPosition < temperatureMeasurementsArrayList.size())
                            setMeasurementDateTime(temperatureMeasurementsArrayList.get(currentPosition));
                    }
                });
            }


            // The adapter rebuilds its date format and redraws only when measurement rows exist
            // beyond the two fixed rows.
            if (adapterNotifyDataSetChangeRequired) {
                if (mTempretureItems != null && mTempretureItems.size() > TempretureItem.DEFAULT_SIZE) {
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
     * Reloads the overview list from the oldest loaded record's time up to the end of the latest
     * measurement's day, and remembers the id of the shown record so the reload keeps it on
     * screen. Needs a non-empty list and a valid currentPosition.
     */
    private void setTemperatureOverviewAfterUpdate() {
        String temperatureMeasurementTime_Last;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        temperatureMeasurementTime_Last = temperatureMeasurementsArrayList.get(temperatureMeasurementsArrayList.size() - 1).getMeasurementTime();
        overViewCurrentMeasurementId = temperatureMeasurementsArrayList.get(currentPosition).getTemperatureMeasurementID();
        GraphDateClass graphDateClass = new GraphDateClass();
        try {
            c.setTime(dateFormat.parse(temperatureMeasurementTime_Last));
            graphDateClass.setStartDate(dateFormat.format(c.getTime()));
            c.setTime(dateFormat.parse(strLastTimestamp));
            c.setTime(GraphDatalistHelper.getMaximumOfDay(c.getTime()));
            graphDateClass.setEndDate(dateFormat.format(c.getTime()));
            new FetchTemperatureMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds only the x text labels for the stored rows after a date format change, leaving the
     * series as it is. firstDate comes from the last row and secondDate from the row read last, or
     * equals firstDate when there is a single row.
     */
    private void setXLabelsAfterChange(ArrayList<TemperatureGraphData> graphRecords, String graphModeText) {
        mRenderer.clearXTextLabels();
        Date firstDate = null, secondDate = null, d = null;

        int i = 1;
        for (int j = graphRecords.size() - 1; j >= 0; j--, i++) {
            TemperatureGraphData graphRecord = graphRecords.get(j);

            try {
                if (graphModeText.equals("Day") || graphModeText.equals("Week") || graphModeText.equals("MONTH")) {
                    if (currentGraphMode == 2) {
                        d = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphRecord.getMonth() + "-" + graphRecord.getYear());
                    } else if (currentGraphMode == 3) {
                        d = GraphUtilities.getYearsStartEndDate(graphRecord.getYear()).get(0);
                    } else
                        d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphRecord.getDate());
                } else if (graphModeText.equals("Year")) {
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        d = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphRecord.getMonth() + "-" + graphRecord.getYear());
                    } else if (currentGraphMode == 3) {
                        d = GraphUtilities.getYearsStartEndDate(graphRecord.getYear()).get(0);
                    } else
                        d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphRecord.getDate());
                } else {
                    d = null;
                }

                if (i == 1)
                    firstDate = d;
                else
                    secondDate = d;

            } catch (Exception e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
        }

        if (graphRecords.size() == 1) //If there is only one measurement
            secondDate = firstDate;

        // Maximum distance between two labels, depending on the graph mode
        long lableInterval;

        // Same gap table as in setXAxisLabels.
        if (currentGraphMode == 2) {
            lableInterval = 2678400000L;
        } else if (currentGraphMode == 1) {
            lableInterval = 604800000L;
        } else if (currentGraphMode == 3) {
            lableInterval = 32140800000L;
        } else {
            lableInterval = 86400000L;
        }

        // Day: one label per day between the two dates, with date text rather than times.
        if (currentGraph.equals("Day")) {
            Date date1;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                date1 = dateFormat.parse(dateFormat.format(secondDate));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
                date1 = null;
            }
            List<Long> lableDates = GraphUtilities.generateDateLables(firstDate, date1, 86400000L, lableInterval);
            String dateFormatt;
            // Date text keeps MM-dd from yyyy-MM-dd or the first five characters of any other
            // format.
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormatt = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormatt = Constants.DATE_FORMAT.substring(0, 5);
            }
            dateFormatt = dateFormatt.replace("yyyy", "yy");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat(dateFormatt, Locale.getDefault());
            for (long i1 : lableDates) {
                mRenderer.addXTextLabel(i1, dateFormat2.format(new Date(i1)));
            }
        } else if (currentGraph.equals("Week")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> lableDates = new ArrayList<Long>();
            try {
                lableDates.addAll(GraphUtilities.generateDateLables(dateFormat.parse(graphDateClassesForWeek.get(currentTab).getStartDate()), dateFormat.parse(graphDateClassesForWeek.get(currentTab).getEndDate()), 604800000L, lableInterval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

            String dateFormatt;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormatt = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormatt = Constants.DATE_FORMAT.substring(0, 5);
            }
            dateFormatt = dateFormatt.replace("yyyy", "yy");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat(dateFormatt, Locale.getDefault());
            for (long i1 : lableDates) {
                Log.d("Week Labels", i1 + " " + dateFormat2.format(new Date(i1)));
                mRenderer.addXTextLabel(i1, dateFormat2.format(new Date(i1)));
            }
        } else if (currentGraph.equals("MONTH")) {
            // Month: the start is derived from the end as in setXAxisLabels, and every sixth label
            // shows text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            List<Long> lableDates = new ArrayList<Long>();
            try {
                Date date1 = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                Date date2 = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                calendar.setTime(date1);
                int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                int diff = 1 - days;

                calendar.setTime(date2);
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, (currentDay + diff));

                lableDates.addAll(GraphUtilities.generateDateLables(calendar.getTime(), date2, 2678400000L, lableInterval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
            String dateFormatt;
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormatt = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormatt = Constants.DATE_FORMAT.substring(0, 5);
            }
            dateFormatt = dateFormatt.replace("yyyy", "yy");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat(dateFormatt, Locale.getDefault());
            for (i = 0; i < lableDates.size(); i++) {
                if (i % 6 == 0) {
                    mRenderer.addXTextLabel(lableDates.get(i).longValue(), dateFormat2.format(new Date(lableDates.get(i).longValue())));
                } else {
                    mRenderer.addXTextLabel(lableDates.get(i).longValue(), "");
                }
            }
        } else if (currentGraph.equals("Year")) {
            // Year: monthly labels up to the first day of the end month, each with text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> lableDates = new ArrayList<Long>();
            Date date1, date2;
            Calendar calendar = Calendar.getInstance();
            try {
                date1 = dateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                date2 = dateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate());
                calendar.setTime(date2);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                lableDates.addAll(GraphUtilities.generateDateLables(date1, calendar.getTime(), 2678400000L, lableInterval));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
            SimpleDateFormat dateFormat2 = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(0, 2, 0), Locale.getDefault());
            for (i = 0; i < lableDates.size(); i++) {
                mRenderer.addXTextLabel(lableDates.get(i).longValue(), dateFormat2.format(new Date(lableDates.get(i).longValue())));
            }

        }
        // Only text labels remain, then the chart is redrawn.
        mRenderer.setXLabels(0);
        mChart.repaint();
    }

	//Reformat the current temperature value from the old into the new number format
	private void setNumbers() {
		// Reparses the shown value with the old format and prints it with the new one, so 37,5
		// under comma symbols becomes 37.5 under dot symbols; the dash of the empty state is
		// skipped and a parse failure leaves the text unchanged.
		try {
			if (tvCurrentTemperatureValue != null&& !tvCurrentTemperatureValue.getText().toString().equals("-")) {
				tvCurrentTemperatureValue.setText(newDecimalFormat.format(oldDecimalFormat.parse(tvCurrentTemperatureValue.getText().toString())));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when the adapter first inflates row 0: binds the overview, reads the count and the
	 * end of the latest day, and fetches ten records up to it; with no stored timestamp the
	 * overview shows the empty state.
	 */
	private void initOverviewLayout(){
		if(mOverviewLayout != null){
			initializeOverviewVariables();
			updateViewForOverview();

			//Fetch Total Measurement Count
			noOfMeasurements = temperatureDataHelper.getMeasurementsCount();
			
			//Fetch Last Measurement TimeStamp
			strLastTimestamp = getLastTemperatureMeasurementTimestamp();  
			
			if(strLastTimestamp!=null && strLastTimestamp!=""){				
				MeasurementParam measurementParam = new MeasurementParam();
				measurementParam.setId(-1);
				measurementParam.setMeasurementTime(strLastTimestamp);
				measurementParam.setLimit(10);
				
				//Fetch Measurements for Data List and set Overview Data
				FetchTemperatureMeasurementTask dialistMeasurementTaskTask = new FetchTemperatureMeasurementTask();
				dialistMeasurementTaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,measurementParam);
			}else{
				//No measurements available
				hideTextViewForNoData();
			}
		}
	}
	
	/**
	 * Sets up tabs, spinner and chart once the overview row exists, then applies the spinner
	 * labels.
	 */
	private void initFilterGraphDataListLayout(){
		initializeGraphVariables();
		updateViewForGraph();
	}
	
	/**
	 * Keeps the two fixed rows and drops every other row by removing index 2 repeatedly; seven
	 * items lose five.
	 */
	private void clearTempretureItems(){
		if(mTempretureItems != null && mTempretureItems.size()>2){
			for (int i = mTempretureItems.size(); i > 2; i--) {
				mTempretureItems.remove(2);
			}
		}
	}
	
	
	/*
	 * addTempretureItems method used to add measurement items to be displayed in Data List.
	 */
	private void addTempretureItems(List<TemperatureMeasurements> measurementsItems){
		// Appends each measurement as a LIST row after the existing rows.
		for (TemperatureMeasurements measurementItem : measurementsItems) {
			mTempretureItems.add(new TempretureItem(measurementItem, TempretureItem.LIST));
		}
	}

	/**
	 * Connection event: the status is redrawn from the stored preferences, not from the event.
	 */
	@Subscribe
	public void onTemperatureDeviceConnected(TemperatureDeviceConnected event) {		
		log.debug(TAG+"_TemperatureDeviceConnected Connect");
		setConnectionStatus(false);
	}

	/**
	 * Disconnect event: the transfer may have stored new data, so overview and graph are reloaded.
	 */
	@Subscribe
	public void onTemperatureDataTransferFinish(TemperatureDeviceDisconnected event) {
		log.debug(TAG+"_TemperatureDeviceDisconnected disconnect in transfer finished");
		setDeviceConnectedRefreshView();
	}

	/**
	 * Reloads the overview the same way as a data update event, flags and rebuilds the tabs, then
	 * redraws the connection status. With nothing loaded and no stored timestamp the parse fails
	 * and only the tabs and status reload.
	 */
	private void setDeviceConnectedRefreshView(){
		
		if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0)
			setTemperatureOverviewAfterUpdate();
		else{
			
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			Calendar localCalndar = Calendar.getInstance();
			MeasurementParam measurementParam = new MeasurementParam();
			measurementParam.setId(-1);
			measurementParam.setLimit(10);
			try {
				localCalndar.setTime(sdf.parse(strLastTimestamp));
				localCalndar.setTime(GraphDatalistHelper.getMaximumOfDay(localCalndar.getTime()));
				measurementParam.setMeasurementTime(sdf.format(localCalndar.getTime()));
				FetchTemperatureMeasurementTask fetchTemperatureMeasurementTask = new FetchTemperatureMeasurementTask(); 
				fetchTemperatureMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,measurementParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//Update graph data
		isRecordUpdatedForGraphAndDatalist = true;
		FetchGraphMeasurementTask fetchGraphMeasurementTask = new FetchGraphMeasurementTask();
		fetchGraphMeasurementTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
		
		setConnectionStatus(false);
	}
	
	//Percentage of the status indicator for the given temperature
	private int getPercentageForStatus(double temperature){
		// Marker position in percent: Celsius 38.0 and above gives 73, 37.5 to 37.9 gives 42,
		// anything else 20; Fahrenheit 100.23 and above gives 73 and 99.5 to 100.22 gives 42. So
		// 37.6 °C places the marker at 42 percent.
		if(Constants.TEMPERATURE_FORMAT.equalsIgnoreCase("Celsius")){
			if(temperature >= 38.0)
				return 73;
			if(temperature >= 37.5 && temperature <= 37.9)
				return 42;
			return 20;
		}
		if(temperature >= 100.23)
			return 73;
		if(temperature >= 99.5 && temperature <= 100.22)
			return 42;
		return 20;
	}
	
	//Indicator image for the given temperature
	private int getImageForStatus(double temperature){
		// Uses the same thresholds as getPercentageForStatus and returns the high, medium or low
		// image; 100.5 °F gives the high one.
		if(Constants.TEMPERATURE_FORMAT.equalsIgnoreCase("Celsius")){
			if(temperature >= 38.0)
				return temperatureIndicatorImages[2];
			else if(temperature >= 37.5 && temperature <= 37.9)
				return temperatureIndicatorImages[1];
			else
				return temperatureIndicatorImages[0];
		}
		if(temperature >= 100.23)
			return temperatureIndicatorImages[2];
		else if(temperature >= 99.5 && temperature <= 100.22)
			return temperatureIndicatorImages[1];
		else
			return temperatureIndicatorImages[0];
	}
	
	/**
	 * Adapter for the three row types in mTempretureItems; inflating the overview and header rows
	 * is what triggers their setup in the fragment.
	 */
	private class TemperatureListAdapter extends ArrayAdapter<TempretureItem> implements View.OnClickListener{

		/**
		 * dateFormat1 and dateFormat3 parse the stored date and timestamp; dateFormat2 prints the
		 * date and is rebuilt by setDateFormat after a settings change.
		 */
		private final SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		private SimpleDateFormat dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
		private final SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		private SimpleDateFormat dateFormat4;
		private Date tempertureDateTime = null;
		private Context mContext = null;
		private List<TempretureItem> mItems = null;
		private LayoutInflater mInflater = null;
		/**
		 * Odd positions take the tinted list color and even positions white, so position 2, the
		 * first measurement row, is white.
		 */
		private int oddRowBackground = 0,evenRowBackground = 0;
		private int color;
		
		public TemperatureListAdapter(Context context, List<TempretureItem> items) {
			super(context, R.layout.temperature_portrait_list_item_new, items);
			this.mContext = context;
			this.mItems = items;
			this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oddRowBackground = getActivity().getResources().getColor(R.color.overview_datalist_list_even_row_background);
			evenRowBackground = getActivity().getResources().getColor(R.color.ilink_white);
		}

        /**
         * The view type comes from the item, so ListView recycles each layout only for rows of the
         * same type.
         */
        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }

        @Override
        public int getViewTypeCount() {
            return TempretureItem.NUMBER_OF_VIEWS;
        }

        public void setDateFormat(){
			dateFormat2 = new SimpleDateFormat(Constants.DATE_FORMAT,Locale.getDefault());
		}
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TempretureItemHolder tempretureItemHolder = null;
			TempretureItem tempretureItem = mItems.get(position);
	        String strDate = "",strTime = ""; 
	       
			// New views only: rows 0 and 1 run the fragment's overview, graph and header setup
			// when inflated, and a recycled view of those types is returned unchanged.
			if(convertView == null){
			    tempretureItemHolder = new TempretureItemHolder();
				if(tempretureItem.viewType == TempretureItem.OVERVIEW){
					convertView = mInflater.inflate(R.layout.temperature_overview_layout, parent, false);
					mOverviewLayout = (LinearLayout)convertView.findViewById(R.id.layoutOverview);
					initOverviewLayout();
					initFilterGraphDataListLayout();
				}
				else if(tempretureItem.viewType == TempretureItem.LIST_HEADER){
					convertView = mInflater.inflate(R.layout.temperature_list_header_layout, parent, false);
					mDataHeaderLayout = (LinearLayout)convertView.findViewById(R.id.layoutDatalistHeaderTemperature);
					initializeDatalistVariables();
				}
				else if(tempretureItem.viewType == TempretureItem.LIST){
					
					convertView = mInflater.inflate(R.layout.temperature_portrait_list_item_new, parent, false);
					
			        tempretureItemHolder.tvDate = (TextView)convertView.findViewById(R.id.label_date_range);
			        tempretureItemHolder.tvStartTime = (TextView)convertView.findViewById(R.id.label_time);
			        tempretureItemHolder.tvTempteture = (TextView)convertView.findViewById(R.id.label_temperature);
			        
			        tempretureItemHolder.dateview = convertView.findViewById(R.id.label_date_range);
			        tempretureItemHolder.timeview = convertView.findViewById(R.id.label_time);
			        tempretureItemHolder.temperatureview = convertView.findViewById(R.id.label_temperature);
			        
			        tempretureItemHolder.layoutGridArrow = (LinearLayout) convertView.findViewById(R.id.layoutGridArrow);
			        tempretureItemHolder.layout = (LinearLayout)convertView.findViewById(R.id.temperatureListRootLayout);
			        tempretureItemHolder.layoutArrow = (LinearLayout)convertView.findViewById(R.id.layoutGridArrow);
			        
				}
				
				// The holder is set as tag for every type but is filled and read only for LIST
				// rows.
				convertView.setTag(tempretureItemHolder);
			}
			else if(tempretureItem.viewType == TempretureItem.LIST)				
				tempretureItemHolder = (TempretureItemHolder)convertView.getTag();
		
			if(tempretureItem.viewType == TempretureItem.LIST){
				
				//On a parse error the unparsed value is shown
				try {											
					strDate = tempretureItem.measurement.getMeasurementDate();
					tempertureDateTime = dateFormat1.parse(strDate);
					strDate = dateFormat2.format(tempertureDateTime);
					strTime = tempretureItem.measurement.getMeasurementTime();
					tempertureDateTime = dateFormat3.parse(strTime);
					if(Constants.TIME_FORMAT.startsWith("24"))
						dateFormat4 = new SimpleDateFormat("HH:mm",Locale.getDefault());
					else if(Constants.TIME_FORMAT.startsWith("12"))
						dateFormat4 = new SimpleDateFormat("hh:mm a",Locale.getDefault());
					strTime =  dateFormat4.format(tempertureDateTime);  
				} catch (ParseException e) {
					Log.e(TAG, "getView()",e);
					log.error("getView() - ",e);
				}
		
				// The alternating color is applied to each cell and to the arrow area.
				if(position%2!=0)
					color = oddRowBackground;
				else
					color = evenRowBackground;	
				
				tempretureItemHolder.dateview.setBackgroundColor(color);
				tempretureItemHolder.timeview.setBackgroundColor(color);
				tempretureItemHolder.temperatureview.setBackgroundColor(color);
				tempretureItemHolder.layoutGridArrow.setBackgroundColor(color);
				
				tempretureItemHolder.tvDate.setText(strDate);
				tempretureItemHolder.tvStartTime.setText(strTime);
				
	        	// Rounded to one decimal before the culture-aware formatting.
	        	if(Constants.TEMPERATURE_FORMAT.equals("Celsius")){						
	        		tempretureItemHolder.tvTempteture.setText(GewichtCalculations.getCulturedTemp(getActivity(), Math.round(tempretureItem.measurement.getCelsius()*10.0)/10.0));
				}else{
					tempretureItemHolder.tvTempteture.setText(GewichtCalculations.getCulturedTemp(getActivity(), Math.round(tempretureItem.measurement.getFahrenheit()*10.0)/10.0));    	
				} 
	        	
	        	// The row layout takes taps itself and opens the edit screen through onClick
	        	// below.
	        	tempretureItemHolder.layout.setOnClickListener(this);
			}

			return convertView;
		}
		
		@Override
	    public void onClick(View v) {
	         // getPositionForView gives the list position, which equals the index in mItems
	         // because the list has no header views; the edit screen receives this position as
	         // dataListPosition.
	         final int position = (v.getId() == R.id.temperatureListRootLayout)? temperatureListView.getPositionForView(v):-1;   	        
	         if(position != -1){
		         TemperatureMeasurements huwMeasurement =  mItems.get(position).measurement;	         
				final Activity currentContext = getActivity();
				Constants.IS_NEW_TASK = true;
				Constants.activityContext = currentContext;
				
	         	Intent temperatureIntent = new Intent(currentContext, TemperatureUpdateData.class);
				temperatureIntent.putExtra("isUpdatedRecord", true);
				temperatureIntent.putExtra("id", huwMeasurement.getTemperatureMeasurementID());
				temperatureIntent.putExtra("orientation", 0);
				temperatureIntent.putExtra("dataListPosition", position);
				temperatureIntent.putExtra("currentPosition", currentPosition);
				currentContext.startActivityForResult(temperatureIntent,RequestIdentifier.TEMPERETURE_UPDATE_RECORD);
	         }		
	    }
	}
	
	/**
	 * View references for a measurement row; layoutArrow and layoutGridArrow point at the same
	 * view.
	 */
	static class TempretureItemHolder{
		LinearLayout layout;
	    public TextView tvDate, tvStartTime, tvTempteture;
	    public View dateview, timeview,temperatureview;
	    LinearLayout layoutArrow,layoutGridArrow;
	}
	
	//AsyncTask to fetch Measurements from Params
	private class FetchTemperatureMeasurementTask extends AsyncTask<MeasurementParam, Void, ArrayList<TemperatureMeasurements>>{

		/**
		 * Reads up to limit records relative to the given id and time on a worker thread; returns
		 * null when the helper is missing.
		 */
		@Override
		protected ArrayList<TemperatureMeasurements> doInBackground(MeasurementParam... measurementParam) {
			if(temperatureDataHelper != null)
				return temperatureDataHelper.getTempretureMeasurmentListByMeasurementTime(measurementParam[0].getId(), 
						measurementParam[0].getMeasurementTime(), measurementParam[0].getLimit());
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<TemperatureMeasurements> result) {			
			// Results are appended after the loaded records. When the overview is requested and an
			// id is remembered, each non-matching record met before it redraws currentPosition and
			// the match is drawn last; with no match, or no id, currentPosition is shown.
			if(result != null && result.size() > 0){
				temperatureMeasurementsArrayList.addAll(result);		
				//Overview data loading
				if(requestFrom == Enumeration.DataRequestedFrom.OVERVIEW.getValue() || requestFrom == Enumeration.DataRequestedFrom.BOTH.getValue()){
					
					if(overViewCurrentMeasurementId != -1){
						for (TemperatureMeasurements measurement : temperatureMeasurementsArrayList) {

							if(measurement.getTemperatureMeasurementID() == overViewCurrentMeasurementId){
								setInitialData(temperatureMeasurementsArrayList.indexOf(measurement));
								break;
							}else setInitialData(currentPosition);
						}
					}
					else
						setInitialData(currentPosition);
				}
			}
			else{
				// No rows: undoes the step of onPreviousClick and blocks going further back.
				disablePreviousButton();
				currentPosition--;
			}

			enableDisableArrows();
			if(temperatureMeasurementsArrayList.size() <= 0)
				hideTextViewForNoData();
		
			// Reset so later fetches do not redraw the overview unless a caller sets it again.
			requestFrom = -1;
		}
	}

	/**
	 * Rebuilds the period tabs of the current mode from the helper's header ranges, then selects
	 * one, which starts the list and graph loads for it.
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

			// All four period lists are cleared, so afterwards only the current mode's list has
			// entries.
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

			// A detached TabLayout is created only if none was bound yet, so the code below can
			// still call its methods.
			if (mTabLayout == null) {
				mTabLayout = new TabLayout(getActivity());
			} else {
				mTabLayout.removeAllTabs();
			}
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

			if (result != null && result.size() > 0) {
				// Record dates are read here on the main thread and used to build the tab ranges
				// from the first result's date up to now.
				ArrayList<String> measurementDateList = temperatureDataHelper.getTempretureDates(Constants.USER_ID, "forhead temperature");
				
				ArrayList<GraphDateClass> graphDatesList = new ArrayList<GraphDateClass>();
				graphDatesList.addAll(GraphDatalistHelper.generateTabLabelsForRecords(currentGraphModeText, result.get(0).getDate(), date_format.format(Calendar.getInstance().getTime()), measurementDateList) );
				// Tabs are added from the newest period to the oldest
				for (int i = graphDatesList.size() - 1; i > -1; i--) {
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
					// The tag holds the index in graphDatesList; tabs are added unselected, and
					// selection happens in the posted runnable.
					tab.setTag(i);
					tab.setText(graphDatesList.get(i).getShowDate());


					mTabLayout.addTab(tab,false);
				}
				// After no data or new data the last tab is chosen; after a date edit the earlier
				// tab is kept unless it exceeds the tab count, and the runnable clamps it to the
				// last index; otherwise the last tab.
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
				// After 50 ms the chosen tab is selected, which sets currentTab through the
				// listener, and graph and list load for it; any failure is logged.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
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
				isNoDataForGraphAndDatalist = false;
			} else{
				// No ranges: after 10 ms the series, labels and footer are reset and the graph
				// view is hidden.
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
	 * Runs the chart query for a date range and, on the main thread, refills the series and both
	 * axes.
	 */
	private class FetchGraphDataTask extends AsyncTask<GraphDataClass, Void, ArrayList<TemperatureGraphData>> {

		/**
		 * The request is kept so onPostExecute labels the result by the mode it was requested for.
		 */
		private GraphDataClass graphData = null;
		@Override
		protected ArrayList<TemperatureGraphData> doInBackground(GraphDataClass... graphDataClasses) {

			if (temperatureDataHelper != null) {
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
			if (mCurrentSeries == null) {
				mCurrentSeries = new TimeSeries("Temperature");
			}
			mCurrentSeries.clear();
			// Axis order matters: setYAxisLabels ends with setNewGraph, which needs the x labels
			// and JSON already set.
			if (result != null && result.size() > 0) {
				graphDatas.addAll(result);
				isGraphReset = true;
				setXAxisLabels(graphDatas,graphData.getType());
				setYAxisLabels(graphDatas, graphData.getType());
				// Label locations are kept sorted in dateLabels.
				dateLabels = mRenderer.getXTextLabelLocations();
				Arrays.sort(dateLabels);
			} else{
				// No rows for the range: the flag makes the next tab build select the last tab,
				// and the graph is cleared after 10 ms.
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
			// The chart is redrawn in every case.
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
	 * Counts the selected period's rows, then loads the first page of them or clears the list.
	 */
	private class FetchCountOfTempMeasurementTaskForDatalistByDate extends AsyncTask<GraphDateClass, Void, Integer>{
		/**
		 * Copy of the range, passed on to FetchTemperatureMeasurementInitialTaskForDatalist.
		 */
		GraphDateClass graphDateClass = null;
		@Override
		protected Integer doInBackground(GraphDateClass... graphDateClasses) {
			Integer result = 0;
			if(temperatureDataHelper != null){
				graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(graphDateClasses[0].getStartDate());
				graphDateClass.setEndDate(graphDateClasses[0].getEndDate());
				String startDate = graphDateClasses[0].getStartDate();
				String endDate = graphDateClasses[0].getEndDate();
				// Missing or empty bounds count as 0 rows.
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
			datalistTotalMeasurements = result;
			if(datalistTotalMeasurements > 0){
				new FetchTemperatureMeasurementInitialTaskForDatalist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
			} else {
				// No rows for the period: only the fixed rows stay and the spacer footer is shown.
				clearTempretureItems();
				mAdapter.notifyDataSetChanged();
				setFooterView();
			}
		}
	}
	/**
	 * Loads the next page of rows for the footer's range and appends it.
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
			// The footer switches to the spacer only once all rows of the period are loaded.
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
					setFooterView();
				}

			}
		}
	}
	/**
	 * Loads the first page of rows for the selected period, replacing the rows shown before.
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
			// Cleared even when the query returns nothing, so an empty period shows no rows.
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
	 * Reloads the overview list for a time range with limit -1 and keeps the remembered record on
	 * screen.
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
			// The count is reset to the number of returned records and the list replaced by them.
			if (temperatureMeasurmentList != null && temperatureMeasurmentList.size() > 0) {
				noOfMeasurements = temperatureMeasurmentList.size();
				if (temperatureMeasurementsArrayList == null) {
					temperatureMeasurementsArrayList = new ArrayList<TemperatureMeasurements>();
				}
				temperatureMeasurementsArrayList.clear();
				temperatureMeasurementsArrayList.addAll(temperatureMeasurmentList);
				// The remembered id wins: its index becomes currentPosition.
				boolean isCurrentMeasurementFound = false;
				for (TemperatureMeasurements temperatureMeasurement : temperatureMeasurementsArrayList) {
					if (temperatureMeasurement.getTemperatureMeasurementID() == overViewCurrentMeasurementId) {
						isCurrentMeasurementFound = true;
						currentPosition = temperatureMeasurementsArrayList.indexOf(temperatureMeasurement);
						setInitialData(temperatureMeasurementsArrayList.indexOf(temperatureMeasurement));
						break;
					}
				}
				// Current measurement no longer present: fall back to a nearby position
				if (!isCurrentMeasurementFound) {
					// The record is gone: one record gives position 0; with more, the position
					// moves one step newer and is clamped, so position 4 with three records left
					// becomes 3 and then 2, while position 0 stays 0.
					if (noOfMeasurements == 1) {
						currentPosition = 0;
					} else if (noOfMeasurements > 1) {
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
				// Nothing returned: count and list are emptied and the overview shows the empty
				// state.
				noOfMeasurements = 0;
				temperatureMeasurementsArrayList.clear();
			}
			enableDisableArrows();
			if (temperatureMeasurementsArrayList.size() > 0) {
			} else {
				hideTextViewForNoData();
			}
			requestFrom = -1;
		}
	}
}
