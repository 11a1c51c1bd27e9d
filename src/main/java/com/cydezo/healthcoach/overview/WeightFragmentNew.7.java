/*
 * Weight overview screen: a fragment that chooses which trusted scale to connect to, shows whether
 * a scale is connected, and keeps a list of scale measurements, an adapter item list and a tabbed
 * chart in step with event-bus notifications. Methods marked @Subscribe receive the bus events,
 * and the UI work inside them is posted with getActivity().runOnUiThread. Measurement data comes
 * from GewichtDataHelper, either read directly or loaded by FetchWeightMeasurementTask and
 * FetchGraphMeasurementTask on the AsyncTask thread pool. The fields mWeightMeasurementList,
 * currentPosition and noOfMeasurements link the shown value, the arrows and the counters. The
 * static change flags in Constants are cleared once handled, so each settings change is applied
 * once.
 */
package com.cydezo.healthcoach.overview;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {

    private static final String TAG = WeightFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);
    private WeightListAdapter mAdapter;
    private GraphicalView mChart;
    /**
     * Time series behind the chart; it is emptied and the chart repainted when the helper reports
     * no measurements.
     */
    private TimeSeries mCurrentSeries;
    private TabLayout mTabLayout;

    /**
     * Name of the plotted graph, passed to fillData; the unit-change handler redraws only when
     * this holds the "Weight" literal.
     */
    private String currentSelectedGraph;
    /**
     * Graph mode text; the date-format handler matches it against "Day", "Week", "MONTH" and
     * "Year" exactly, to pick which graphDateClassesFor list supplies the tab range.
     */
    private String currentGraphModeText;
    /**
     * Passed as the argument to every FetchGraphMeasurementTask started here.
     */
    private String currentGraphType;
    /**
     * Index of the chosen tab; when it equals the tab count minus one, live measurements are put
     * straight into the adapter rows.
     */
    private int lastSelectedTab;
    /**
     * Set to true just before fillData is called to redraw the chart.
     */
    private boolean isGraphReset;

    private TextView tvCurrentWeightValue;
    private TextView tvCurrentWeightUnit;
    private TextView tvWeightDataListWeightUnit;
    private RelativeLayout connectionStatusLayoutWeight;
    private TextView tvLastConnectedDeviceText;
    private TextView tvLastConnectedDeviceTimestamp;
    private ImageView imgConnectionIndicatorDevice;

    /**
     * Measurement count from GewichtDataHelper, raised by one per live measurement; the list size
     * is compared with it to tell whether every counted measurement is loaded.
     */
    private int noOfMeasurements;
    /**
     * Set to the OVERVIEW request value when a scale-data update triggers a reload.
     */
    private int requestFrom;
    /**
     * Last measurement time as "yyyy-MM-dd HH:mm:ss" text; null or empty counts as no data.
     */
    private String strLastTimestamp;

    /**
     * Date ranges per graph mode; the first entry's start date and the last entry's end date bound
     * the range used to relabel tabs, so the list for the current mode must not be empty then.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    private ArrayList<GraphData> graphDatas;
    private DecimalFormat newDecimalFormat;
    /**
     * Set to true each time a scale-data update starts a graph reload.
     */
    private boolean isRecordUpdatedForGraphAndDatalist;

    private ArrayList<ScaleMeasurement> mWeightMeasurementList;
    private GewichtDataHelper mGewichtDataHelper;
    /**
     * Index into mWeightMeasurementList of the measurement shown as current weight; reset to 0
     * when a newest measurement is added at the front.
     */
    private int currentPosition;
    private SharedPreferences sharedPreferences;
    private BleApi mBleApi;
    /**
     * Kept across AnotherScaleFound events, so each scan compares against the scale chosen before,
     * not only against this scan's entries.
     */
    private DeviceClientRelationship scaleToConnect;

    /**
     * Adapter rows; positions 0 and 1 are the OVERVIEW and LIST_HEADER slots by WeightItem's
     * constants, and measurement rows start at index 2.
     */
    private List<WeightItem> mWeightItems;

    /**
     * One adapter row: a measurement plus a view type. The constants OVERVIEW, LIST_HEADER and
     * LIST serve both as view types and as row positions, and DEFAULT_SIZE 2 matches the two fixed
     * rows before the first measurement.
     */
    private class WeightItem implements Comparable<WeightItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int DEFAULT_SIZE = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        public ScaleMeasurement measurement;
        public int viewType;

        public WeightItem(ScaleMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(WeightItem another) {
            // DESCENDING LIST
            if (another.viewType == LIST) {
                // Both timestamps are cut to seconds before subtracting, so the int cast holds
                // spans up to about 68 years. Example: this at 1,000,000 ms, another at 2,000,000
                // ms gives 2000 - 1000 = 1000, which is positive, so the newer item sorts first.
                return (int) (another.measurement.getMeasurementTimeStamp() / 1000 - measurement.getMeasurementTimeStamp() / 1000);
            }
            // Against a non-list row this item always counts as larger, so it sorts after the
            // overview and header rows.
            return 1;
        }
    }

    /**
     * Query arguments for FetchWeightMeasurementTask; the data-update handler fills in id -1,
     * limit 10 and a day-end timestamp.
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

    /**
     * Treats the scale as connected when any of the four stored ConnectionStatus flags is true,
     * read with false as the default, and passes isFromFrgOpen on unchanged.
     */
    private void setConnectionStatus(boolean isFromFrgOpen) {
        setConnectionStatus(sharedPreferences.getBoolean("ConnectionStatus", false)
                || sharedPreferences.getBoolean("ConnectionStatusGS435", false)
                || sharedPreferences.getBoolean("ConnectionStatusBF720", false)
                | sharedPreferences.getBoolean("ConnectionStatusSBF73", false), isFromFrgOpen);
    }

    /**
     * Fills the connection strip: visible only when showSelectedScaleDevices() returns true, with
     * a "connected" label and normal dot, or the last connection time and a very-high dot.
     */
    private void setConnectionStatus(final boolean isDeviceConnected, final boolean isFromFrgOpen) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
                                // With no stored LastConnectionTimeStamp the default 0L becomes
                                // Date(0), the epoch, before formatting.
                                String timestamp = Utilities.getFormattedConnectionStatusTime(new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0L)));
                                tvLastConnectedDeviceTimestamp.setText(" " + timestamp);
                                imgConnectionIndicatorDevice.setImageResource(R.drawable.veryhigh_value_indicator_dot);
                            }
                        });
                    }
                } else {
                    connectionStatusLayoutWeight.setVisibility(View.INVISIBLE);
                }
                // The text width is adjusted whenever the fragment is opening, even if the strip
                // was just hidden.
                if (isFromFrgOpen) {
                    setLastConnectedDeviceTextViewWidth();
                }
            }
        });
    }

    @Subscribe
    public void onScaleConnectionStatus(ScaleConnectionStatus connectionStatus) {
        // Bus updates pass false, so only the opening of the fragment resizes the last-connected
        // text.
        setConnectionStatus(connectionStatus.getScaleConnectionStatus(), false);
    }

    @Subscribe
    public void connectToNearestScale(AnotherScaleFound scaleDeviceDetail) {
        log.debug("connectToNearestScale-->AnotherScaleFound:: Device Name : " + scaleDeviceDetail.getDevice().getName()
                + " : Device Address : " + scaleDeviceDetail.getDevice().getAddress());
        log.debug("connectToNearestScale-->AnotherScaleFound:: BleApi.allScaleList Size : " + BleApi.allScaleList.size());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // True only when this pass replaced scaleToConnect; that alone decides whether to
                // reconnect.
                boolean scaleFound = false;

                // The loop updates scaleToConnect as it goes. It ends on the highest RSSI value
                // among trusted, in-range, non-pairing scales with a different UDID.
                for (DeviceClientRelationship relationship : BleApi.allScaleList) {
                    if (relationship != null && relationship.getUdid() != null) {

                        log.debug("connectToNearestScale-->Scanned List : isInRange->" + relationship.isInRange()
                                + " :: isTrusted : " + relationship.isTrusted() + " :: isPairingBit : " + relationship.isPairingBit());
                        log.debug("connectToNearestScale-->Scanned List : UDID : " + relationship.getUdid() + " :: RSSI : " + relationship.getRssi());

                        if (scaleToConnect != null) {
                            log.debug("connectToNearestScale-->scaleToConnect : UDID : " + scaleToConnect.getUdid()
                                    + " :: RSSI : " + scaleToConnect.getRssi());
                        }
                        if (relationship.isInRange() && relationship.isTrusted() && !relationship.isPairingBit()) {

                            Log.d(TAG, "Scanned List" + ": UDID->" + relationship.getUdid() + " == RSSI->" + relationship.getRssi());
                            if (scaleToConnect != null) {
                                Log.d(TAG, "UDID->" + scaleToConnect.getUdid() + " == RSSI->" + scaleToConnect.getRssi());
                            }
                            // Example: scaleToConnect holds scale A at RSSI -70, and the scan has
                            // B at -60, so B replaces A and scaleFound is set. Repeating the same
                            // scan leaves A at -70 not above -60 and skips B for its equal UDID,
                            // so scaleFound stays false and no reconnect happens.
                            if (scaleToConnect == null || (!relationship.getUdid().equals(scaleToConnect.getUdid())
                                    && relationship.getRssi() > scaleToConnect.getRssi())) {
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

                // Drops the current link before connecting to the chosen scale; when no better
                // scale was found the current connection is left alone.
                if (scaleFound) {
                    mBleApi.forceDisconnect();
                    mBleApi.forceConnect(scaleToConnect.getBluetoothDevice());
                }
            }
        });
    }

    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
        Log.d(TAG, "Scale data -> " + event.isScaleDataUpdated());
        boolean isChangedImportantSettings = false;
        boolean isChangedSimpleSettings = false;
        // The scale-data part and the settings part below are independent; one event can carry
        // both.
        if (event.isScaleDataUpdated()) {
            requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
            Calendar calendar = Calendar.getInstance();
            // Locale.ENGLISH keeps the numeric pattern readable whatever the device locale is.
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            strLastTimestamp = mGewichtDataHelper.getLastScaleMeasurementTimestamp();
            noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
            // Data exists only when the last timestamp is non-null, non-empty and the count is
            // nonzero; anything else resets the screen to the empty state.
            if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements != 0) {
                // A list already loaded is updated in place; otherwise the first page of
                // measurements is fetched.
                if (mWeightMeasurementList != null && mWeightMeasurementList.size() > 0) {
                    setWeightOverviewAfterUpdate();
                } else {
                    // Fetches up to 10 measurements with id -1, bounded by the last measurement
                    // time moved to the day end returned by getMaximumOfDay and formatted back
                    // with the same pattern.
                    MeasurementParam param = new MeasurementParam();
                    param.setId(-1);
                    param.setLimit(10);
                    // A parse failure is only printed, so the list fetch is skipped, while the
                    // graph reload below still runs.
                    try {
                        calendar.setTime(timeStampFormat.parse(strLastTimestamp));
                        calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                        param.setMeasurementTime(timeStampFormat.format(calendar.getTime()));

                        new FetchWeightMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The graph is reloaded for the current graph type in either case, after the list
                // update or fetch has been started.
                isRecordUpdatedForGraphAndDatalist = true;
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            } else {
                // No data: the measurement list, adapter rows, the per-mode date ranges and the
                // series are all emptied, then the UI drops its tabs and repaints the empty chart.
                if (mWeightMeasurementList != null) {
                    mWeightMeasurementList.clear();
                }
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
        // Each settings flag in Constants is cleared right after its work is queued; the two local
        // booleans then choose which shared refreshes run.
        if (event.isSettingsUpdated()) {
            // Language change: relabels every section, rebuilds the decimal format with false and
            // redraws the numbers.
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
            // Date-format change: rebuilds tab labels for the current graph mode over all stored
            // weight dates of Constants.USER_ID, spanning that mode's first start date to its last
            // end date, then relabels the chart's x axis.
            if (Constants.isDateFormatChanged) {
                isChangedSimpleSettings = true;
                isChangedImportantSettings = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only when tabs exist; with no matching mode text graphObjectsList
                        // stays empty and no tab is relabelled.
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
                            // Labels are set by index, which relies on the tab layout holding at
                            // least as many tabs as generated labels.
                            for (int i = 0; i < graphObjectsList.size(); i++) {
                                mTabLayout.getTabAt(i).setText(graphObjectsList.get(i).getShowDate());
                            }
                            setXLabelsAfterChange(graphDatas, currentGraphModeText);
                        }
                    }
                });
                Constants.isDateFormatChanged = false;
            }
            // Time-format change has no view work of its own; its effect comes from the two shared
            // refresh steps below.
            if (Constants.isTimeFormatChanged) {
                isChangedSimpleSettings = true;
                isChangedImportantSettings = true;
                Constants.isTimeFormatChanged = false;
            }
            // Unit change: refreshes the graph and sticky-header labels, redraws the weight chart
            // from scratch, and shows the current measurement and unit labels in kg or lb.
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
                        // Metric shows getWeightKg of the measurement at currentPosition; any
                        // other format shows getWeightPound. Each view is null-checked first.
                        if (Constants.METRIC_FORMAT.equals(Constants.METRIC)) {
                            if (tvCurrentWeightValue != null && mWeightMeasurementList != null && !mWeightMeasurementList.isEmpty()) {
                                tvCurrentWeightValue.setText(newDecimalFormat.format(mWeightMeasurementList.get(currentPosition).getWeightKg()));
                            }
                            if (tvWeightDataListWeightUnit != null) {
                                tvWeightDataListWeightUnit.setText(R.string.Unit_Kg);
                            }
                            if (tvCurrentWeightUnit != null) {
                                tvCurrentWeightUnit.setText(R.string.Unit_Kg);
                            }

                        } else {
                            if (tvCurrentWeightValue != null && mWeightMeasurementList != null && !mWeightMeasurementList.isEmpty()) {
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

            // Both flags are set only by date or time format changes, so only those redraw the
            // current measurement's date and time; this reads mWeightMeasurementList at
            // currentPosition, which needs a non-empty list.
            if (isChangedSimpleSettings && isChangedImportantSettings) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMeasurementDateTime(mWeightMeasurementList.get(currentPosition));
                    }
                });
            }
            // More than two rows means at least one measurement row past the fixed ones, so only
            // then are the adapter's dates reformatted and redrawn.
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

    /**
     * Adds live measurements, given by their ids, to mWeightMeasurementList, keeping
     * currentPosition, noOfMeasurements, the arrows, the chart and the adapter rows in step; ids
     * are handled one by one in the given order.
     */
    private void addMeasurementIntoListAfterLiveWeight(ArrayList<Integer> weightId) {

        if (mWeightMeasurementList == null) {
            mWeightMeasurementList = new ArrayList<>();
        }
        int id;
        for (Integer measurementID : weightId) {
            id = measurementID;
            ScaleMeasurement measurement = mGewichtDataHelper.getScaleMeasurementByMeasurementId(id);
            // An empty list, or an id the helper returns null for, starts over: the entry is
            // added, the count is set to 1, position 0 is shown, the previous arrow is disabled
            // and the graph is reloaded.
            if (mWeightMeasurementList.size() <= 0 || measurement == null) {
                mWeightMeasurementList.add(measurement);
                noOfMeasurements = 1;
                currentPosition = 0;
                setInitialData(0);
                disablePreviousButton();
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            } else {
                // Parses with the device's default locale, unlike the ENGLISH-locale parsing in
                // the data-update handler.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date lastDate = null;
                Date firstDate = null;
                Date currentDate = null;
                // On a parse error the stack trace is printed and the dates that failed stay null.
                try {
                    firstDate = simpleDateFormat.parse(mWeightMeasurementList.get(0).getMeasurementTime());
                    currentDate = simpleDateFormat.parse(measurement.getMeasurementTime());
                    lastDate = simpleDateFormat.parse(mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // When the last tab is selected the chart is redrawn and the new row is inserted
                // at index 2, the first measurement slot, before the date checks, whatever its
                // time.
                if (lastSelectedTab == mTabLayout.getTabCount() - 1) {
                    isGraphReset = true;
                    fillData(currentSelectedGraph);
                    // add in adapter list immediately
                    mWeightItems.add(WeightItem.LIST, new WeightItem(measurement, WeightItem.LIST));
                    mAdapter.notifyDataSetChanged();
                }

                // Example with the list running newest first at times 10, 8, 5: a new 12 is after
                // 5 and not before 10, so it goes to the front and becomes current with the next
                // arrow disabled; a new 7 is after 5 but before 10, so it is appended and the list
                // re-sorted by ScaleMeasurement's natural order; a new 3 takes the else branch.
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
                    // A measurement not after the last one is appended only when the list size
                    // equals noOfMeasurements, that is when every counted measurement is already
                    // in the list.
                    if (mWeightMeasurementList.size() == noOfMeasurements) {
                        mWeightMeasurementList.add(measurement);
                        noOfMeasurements++;
                    }
                }
                // Arrow states are refreshed after each measurement that reached the date checks.
                enableDisableArrows();
            }
        }
    }
}
