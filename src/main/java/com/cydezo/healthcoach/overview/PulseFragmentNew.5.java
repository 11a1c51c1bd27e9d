/*
 * Shows pulse oximeter readings in a fragment with an overview, a graph whose tabs are date ranges
 * for the day, week, month or year mode, and a data list stepped through one measurement at a
 * time. The previous and next arrows move currentPosition through dataList. Stepping past the last
 * loaded entry starts FetchPOMeasurementTask for more rows, and stepping onto a measurement that
 * falls in another date range selects the matching tab after a short delay. Selecting a tab takes
 * that range's start and end dates from the list for the current mode, starts a background task
 * with them and redraws the graph. SpO2 values map to six colour and image grades, and BLE
 * notifications are registered in onResume and unregistered in onPause.
 */
package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.BleApi;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseFragmentNew extends Fragment implements View.OnClickListener {

    /**
     * Tag for android.util.Log; getLastPOMeasurementTimestamp writes each failure both here and to
     * the SLF4J logger below.
     */
    private static final String TAG = com.cydezo.healthcoach.overview.PulseFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(com.cydezo.healthcoach.overview.PulseFragmentNew.class);

    private TabLayout mTabLayout = null;
    private ArrayAdapter<String> spinnerPulseOxiGraphModeAdapter = null;
    private ArrayAdapter<String> spinnerPulseOxiGraphTypeAdapter = null;
    /**
     * One list of date ranges per graph mode. A tab index is used directly as the list index:
     * selectTab reads get(currentTab), and the arrow handlers store the result of getLabelIndex as
     * the tab to select.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;
    /**
     * Three separate mode strings: this one goes to fillData, currentGraph picks the range list in
     * the arrow handlers, and currentGraphModeText picks it in selectTab. All comparisons are
     * case-sensitive, so the month mode only matches as "MONTH" while the others match "Day",
     * "Week" and "Year".
     */
    private String currentSelectedGraph;
    private String currentGraph;
    private String currentGraphModeText;
    /**
     * Set to true in selectTab just before fillData is called.
     */
    private boolean isGraphReset;

    /**
     * Written at the end of selectTab; currentTab is the index that actually selects the date
     * range.
     */
    private int lastSelectedTab;
    private int currentTab;

    private TextView tvModuleName, tvSp02, tvPulselbl, tvCurrentMinSpo2Text, tvCurrentMaxSpo2Text;

    private TextView tvPulseOXiDataListDate, tvPulseOxiDataListDuration;
    private TextView tvPulseOxiDataListspoavg, tvPulseOxiDataListPulseAvg;

    private TextView tvPulseOXiDataListDateForStickyHeader, tvPulseOxiDataListDurationForStickyHeader;
    private TextView tvPulseOxiDataListspoavgForStickyHeader, tvPulseOxiDataListPulseAvgForStickyHeader;

    private PulseDataHelper mPulsedataHelper;
    private Handler mHandler;

    /**
     * Builds the date range for the tab at currentTab, not for the parameter, which is only stored
     * into the field of the same name at the end. For example, mode text "Week" with currentTab 2
     * and four week entries copies the third week's start and end dates. If the mode text matches
     * none of the four branches or the index is out of range, the GraphDateClass is passed on with
     * no dates set here.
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

        // Runs on the shared thread pool, so fillData below runs at once and does not wait for
        // this task to finish.
        FetchCountOfBloodPressureMeasurementTaskForDatalistByDate fetchPODataTask = new FetchCountOfBloodPressureMeasurementTaskForDatalistByDate();
        fetchPODataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);

        isGraphReset = true;
        fillData(currentSelectedGraph);
        this.lastSelectedTab = lastSelectedTab;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id: the two arrow layouts step through the data list as a user
        // click, and the add button opens the edit screen.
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
     * Carries the last loaded measurement's id and start time, plus a page size, to
     * FetchPOMeasurementTask when the list needs more rows.
     */
    private class MeasurementParam {

        private int id;
        private String measurementTime;
        /**
         * Only set to 10 in the shown code, the number of rows requested per page.
         */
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
     * Previous moves toward higher indexes and paging continues from the last element; next moves
     * toward index 0.
     */
    ArrayList<POMeasurements> dataList;
    private int currentPosition;
    /**
     * Set to the BOTH value of Enumeration.DataRequestedFrom just before a page of measurements is
     * requested.
     */
    private int requestFrom;

    /**
     * With clickedByUser false the position is not moved and no tab is selected, so a caller can
     * redisplay the current entry. Trace with 5 loaded entries: at position 4 a click makes it 5,
     * which is past index 4, so a fetch starts with entry 4's id and start time; at position 2 a
     * click shows entry 3, refreshes the arrows and looks up the tab for its start time.
     */
    private void onPreviousClick(boolean clickedByUser) {

        if (dataList != null && dataList.size() > 0) {
            if (clickedByUser) {
                currentPosition += 1;
            }
            // The position is left one past the end while the fetch runs; it is not reset here.
            if (currentPosition > (dataList.size() - 1)) {

                MeasurementParam param = new MeasurementParam();
                // Paging anchors on the last loaded element, so dataList must hold the most
                // recently loaded page at its end.
                param.setId(dataList.get(dataList.size() - 1).getPOMeasurementId());
                param.setMeasurementTime(dataList.get(dataList.size() - 1).getStartTime());
                param.setLimit(10);
                requestFrom =  Enumeration.DataRequestedFrom.BOTH.getValue();
                new FetchPOMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

            } else {
                setInitialData(currentPosition);
                enableDisableArrows();

                // Stays 0 when currentGraph matches none of the four modes, so the first tab is
                // selected in that case.
                int selectedTab = 0;
                if (clickedByUser) {
                    if (dataList != null && dataList.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < dataList.size()) {
                            POMeasurements measurements = dataList.get(currentPosition);
                            if (currentGraph == "Day") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForDay, measurements.getStartTime());
                            } else if (currentGraph == "Week") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForWeek, measurements.getStartTime());
                            } else if (currentGraph == "MONTH") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForMonth, measurements.getStartTime());
                            } else if (currentGraph == "Year") {
                                selectedTab = GraphDatalistHelper.getLabelIndex(graphDateClassesForYear, measurements.getStartTime());
                            }
                            // The tab only moves when the measurement falls in a different range.
                            // The runnable reads currentTab when it runs, so a change made within
                            // the 200 ms delay is the one that gets selected; mHandler must
                            // already be set.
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
            // Reached when dataList is null or empty, so neither arrow can be used.
            disablePreviousButton();
        }
    }

    /**
     * Moves one step toward index 0 and shows that entry when the result is still non-negative.
     * Trace: at position 0 a click gives -1, so the position is clamped back to 0 and nothing new
     * is shown. Tab selection follows the same rules as in onPreviousClick, and the arrows are
     * refreshed on both paths.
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
            // Keeps the position from going negative, so the next previous click starts again from
            // index 0.
            currentPosition = 0;
        }
        enableDisableArrows();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so BLE notifications only reach this fragment
        // while it is resumed.
        BleApi.unRegisterForNotifications(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Created once on the first resume with an attached activity and reused afterwards;
            // until then getLastPOMeasurementTimestamp returns an empty string.
            if (mPulsedataHelper == null) {
                mPulsedataHelper = new PulseDataHelper(getActivity());
            }
            setConnectionStatus();
            setLastConnectedDeviceTextViewWidth();
        }
        BleApi.registerForNotifications(this);
    }

    private void updateViewForDataList() {
        // getResources needs the fragment to be attached, so each of these update methods returns
        // early without one.
        if (getActivity() == null) return;

        if (tvPulseOXiDataListDate != null) {
            // Joins the date label and the start time label with " / " into one column heading.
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

    private void updateViewForStickyHeader() {
        if (getActivity() == null) return;

        if (tvPulseOXiDataListDateForStickyHeader != null) {
            tvPulseOXiDataListDateForStickyHeader.setText(R.string.Datalist_lblDateTime);
        }

        if (tvPulseOxiDataListDurationForStickyHeader != null) {
            tvPulseOxiDataListDurationForStickyHeader.setText(R.string.DataExport_PDF_BPSystolic);
        }

        if (tvPulseOxiDataListspoavgForStickyHeader != null) {
            tvPulseOxiDataListspoavgForStickyHeader.setText(R.string.DataExport_PDF_BPDiastolic);
        }

        if (tvPulseOxiDataListPulseAvgForStickyHeader != null) {
            tvPulseOxiDataListPulseAvgForStickyHeader.setText(R.string.BPGraph_Type_Pulse);
        }
    }

    /**
     * Rebuilds the graph arrays first, then tells both spinner adapters to redraw from them.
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
     * Scales layouts relative to a 320 px wide screen by dividing the current display width by
     * 320; a 1080 px wide display gives 3.375. getActivity must be non-null when this is called.
     */
    private float getMultiplicationFactor() {

        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float multiplicationFactor = (float) metrics.widthPixels / 320.0f;

        return multiplicationFactor;
    }

    /**
     * Returns the end of the day of the last stored measurement in the same "yyyy-MM-dd HH:mm:ss"
     * pattern, so a reading taken at 08:15:00 yields the same date at 23:59:59. Returns an empty
     * string when there is no helper, no timestamp, or the timestamp cannot be parsed.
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
                    // The stored timestamp must follow the same pattern; a ParseException is
                    // caught below and leaves the result empty.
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
     * Both arrays are indexed from 0, the best grade, to 5, the worst; initializeStatusColors
     * fills them, so they must already hold at least six elements when it runs.
     */
    private int[] bloodPressureWHOColors;
    private int[] bloodPressureWHOImages;

    /**
     * Maps an SpO2 value to an image resource id through six bands: below 90 gives index 5, 90 to
     * 91 gives 4, 92 to 93 gives 3, 94 to 95 gives 2, 96 to 97 gives 1, and 98 or more gives 0.
     * For example, 94 gives index 2, which holds the green indicator.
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
     * Uses the same bands as getImageForStatus and returns a colour resource id, not a resolved
     * colour value. For example, 91 falls in the 90 to 91 band and gives index 4, the moderate
     * hypertension colour.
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
     * Fills both lookup arrays in grade order, so index positions here must stay in step with the
     * bands in getColorForStatus and getImageForStatus.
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
}
