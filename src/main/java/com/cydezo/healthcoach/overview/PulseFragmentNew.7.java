/*
 * Shows pulse oximeter measurements as an overview value, a chart with date tabs and a list, and
 * reacts to data and settings events from an Otto bus. When an event reports new pulse data,
 * onOverviewDataUpdate reads the latest timestamp and the count from the pulse data helper. It
 * then starts background fetches on the thread pool for the list data and for the graph of the
 * current type. When no data is left, it clears the lists, series, tabs and views on the UI
 * thread. Settings events redraw labels, tab texts, the timestamp and the table as the Constants
 * flags require, and each flag is reset after use.
 */
package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.google.android.material.tabs.TabLayout;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.squareup.otto.Subscribe;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.AnnotationSeries;
import org.achartengine.model.TimeSeries;

/**
 * A simple {@link Fragment} subclass. This fragment will
 * display pulse oxi details in overview, graph, data list components
 */

public class PulseFragmentNew extends Fragment implements View.OnClickListener {

    // ###########################
    // constants
    // ###########################

    private static final String TAG = PulseFragmentNew.class.getSimpleName();

    // ###########################
    // variables
    // ###########################


    private int currentPosition;
    /**
     * Passed to setXLabelsAfterChange so the chart's x labels are rebuilt when the date format
     * changes.
     */
    private ArrayList<GraphData> graphDatas;

    /**
     * Read from the helper on every pulse update; a value of zero sends the handler into the
     * empty-data branch.
     */
    private int noOfMeasurements;
    /**
     * Handed as the argument to FetchGraphMeasurementTask after each pulse update.
     */
    private String currentGraphType;
    /**
     * Compared with "Day", "Week", "MONTH" and "Year" to choose which period range list bounds the
     * tab relabeling.
     */
    private String currentGraphModeText;

    private TextView tvMeasurementTimestamp;
    private TextView tvPulse;

    /**
     * Chart and series are cleared, and the chart repainted, when the data helper reports no
     * measurements.
     */
    private GraphicalView mChart = null;
    private AnnotationSeries mAnnotationSeries = null;
    private TimeSeries mDiastolicSeries = null;
    private TimeSeries mSystolicSeries = null;
    private TimeSeries mPulseSeries = null;

    /**
     * Latest measurement time, parsed with the "yyyy-MM-dd HH:mm:ss" pattern; null or empty counts
     * as no data.
     */
    private String strLastTimestamp;
    private TabLayout mTabLayout = null;

    /**
     * Per-period tab ranges; the first start date and the last end date of the active list bound
     * the regenerated tab labels.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
    private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
    private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
    private ArrayList<GraphDateClass> graphDateClassesForYear = null;


    /**
     * Set to true just before the graph fetch that follows new pulse data.
     */
    private boolean isRecordUpdatedForGraphAndDatalist;

    private PulseDataHelper mPulsedataHelper;

    private int requestFrom;
    /**
     * Loaded measurements; the last element's start time begins the refetch range, and
     * currentPosition indexes the shown one.
     */
    ArrayList<POMeasurements> dataList;

    /**
     * Adapter rows; the table is only refreshed when there are more than DEFAULT_SIZE of them.
     */
    private List<PulseOxiItem> mPulseOxiItems;
    private BloodPressureListAdapter mAdapter;

    /**
     * Kept equal to the id of the measurement at currentPosition whenever pulse data is updated.
     */
    private int overViewCurrentMeasurementId;


    /**
     * Request for FetchPOMeasurementTask: an id, an upper time bound and a row limit.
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
     * One adapter row; viewType holds one of OVERVIEW, GRAPH, LIST_HEADER or LIST.
     */
    private class PulseOxiItem implements Comparable<PulseOxiItem> {

        public static final int OVERVIEW = 0;
        public static final int GRAPH = 1;
        public static final int LIST_HEADER = 2;
        public static final int LIST = 3;

        public static final int NUMBER_OF_VIEWS = 4;

        /**
         * Threshold for the table refresh: more items than this are needed before the adapter is
         * redrawn.
         */
        public static final int DEFAULT_SIZE = 3;

        public POMeasurements measurement;
        public int viewType;

        public PulseOxiItem(POMeasurements measurement, int viewType) {

            this.measurement = measurement;
            this.viewType = viewType;

        }

        /**
         * Returns the other item's diff minus this item's diff, in whole seconds, so a larger diff
         * sorts first. For example, this at 5000 ms and a LIST item at 9000 ms gives 9 - 5 = 4,
         * placing this item after it. Each value is truncated separately before subtracting.
         * Against a non-list item the result is always 1.
         */
        @Override
        public int compareTo(PulseOxiItem pulseOxiItem) {

            if (pulseOxiItem.viewType == LIST) {
                return ((int) (pulseOxiItem.measurement.getDiffFromStartDate() / 1000 - measurement.getDiffFromStartDate() / 1000));
            }
            return 1;
        }

    }



    /**
     * Bus handler. The pulse-data part and the settings part are checked independently, so one
     * event can trigger both.
     */
    @Subscribe
  public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {

        Log.d(TAG,"Pulse data -> "+event.isBloodPressureDataUpdated() );

        if(event.isPulseDataUpdated()){

            // Marks later requests as coming from the overview.
            requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();


            Calendar calendar = Calendar.getInstance();
            // One formatter is used for both parsing and formatting, so the range strings keep the
            // same pattern as the stored timestamps.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());



            strLastTimestamp = mPulsedataHelper.getLastPOMeasurementTimestamp();
            noOfMeasurements = mPulsedataHelper.getMeasurementsCount();

            // Data counts as present only if the timestamp is non-null and non-empty and the count
            // is not zero.
            if (strLastTimestamp != null && !strLastTimestamp.equals("") && noOfMeasurements!= 0) {

                // With measurements already loaded, the range is refetched from the last loaded
                // entry up to the latest day.
                if (dataList != null && dataList.size() > 0 ) {

                    final String startTime = dataList.get(dataList.size() - 1).getStartTime();

                    // Keeps the overview id in step with the entry at currentPosition, which must
                    // index into dataList here.
                    if(overViewCurrentMeasurementId != dataList.get(currentPosition).getPOMeasurementId())
                        overViewCurrentMeasurementId = dataList.get(currentPosition).getPOMeasurementId();

                    GraphDateClass gdc = new GraphDateClass();
                    try {
                        calendar.setTime(sdf.parse(startTime));
                        gdc.setStartDate(sdf.format(calendar.getTime()));
                        calendar.setTime(sdf.parse(strLastTimestamp));
                        // The end bound is the latest timestamp passed through getMaximumOfDay, so
                        // the rest of that day falls inside the range.
                        calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
                        gdc.setEndDate(sdf.format(calendar.getTime()));

                        // THREAD_POOL_EXECUTOR lets this fetch run alongside the graph fetch
                        // started below instead of queuing behind it serially.
                        new FetchBloodPressureMeasurementTaskBetweenDates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gdc);
                    } catch (Exception e) {
                        // A parse failure only skips this fetch; the flag and the graph fetch
                        // below still run.
                        e.printStackTrace();
                    }
                } else {

                    // With nothing loaded yet, it asks for up to 10 measurements up to the latest
                    // day, with id -1.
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

                isRecordUpdatedForGraphAndDatalist = true;

                // Runs on every pulse update with data, whichever list fetch was chosen above.
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentGraphType);

            } else {
                // empty data

                // The event may be posted from a background thread, so data, series and views
                // are only touched on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only dataList is null-checked; the range lists, series, adapter, tabs
                        // and chart must already exist here.
                        if (dataList != null) {
                            dataList.clear();
                        }
                        clearBloodPressureItems();

                        graphDateClassesForDay.clear();
                        graphDateClassesForMonth.clear();
                        graphDateClassesForWeek.clear();
                        graphDateClassesForYear.clear();

                        mDiastolicSeries.clear();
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

            // The view updates are posted to the UI thread, and the flag is cleared on the calling
            // thread right after posting.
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

                        // Tab labels are only rebuilt when tabs exist, because the range lists are
                        // read by index 0 and by their last index.
                        if(mTabLayout!=null && mTabLayout.getTabCount()>0) {

                            ArrayList<String> dates = mPulsedataHelper.getPulseDates(Constants.USER_ID);
                            ArrayList<GraphDateClass> gdcs = new ArrayList<>();

                            // Only one mode string matches; if none matches, gdcs stays empty and
                            // no tab is relabeled.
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



                            // Tab k receives the display date of range k, so ranges and tabs must
                            // line up by index.
                            for (int k = 0; k < gdcs.size(); k++) {
                                mTabLayout.getTabAt(k).setText(gdcs.get(k).getShowDate());
                            }

                            setXLabelsAfterChange(graphDatas, currentGraphModeText);
                        }

                    }
                });

                Constants.isDateFormatChanged = false;
            }
            // A time-format change needs no chart work, only the timestamp and table refreshes
            // below.
            if(Constants.isTimeFormatChanged){
                isTimestampRefreshNeeded = true;
                isTableRefreshNeeded = true;
                Constants.isTimeFormatChanged = false;
            }
            if(Constants.isUnitFormatChanged){

                Constants.isUnitFormatChanged = false;
            }



            // The timestamp is redrawn only if the view already shows text, which avoids reading
            // dataList when nothing is displayed.
            if (isTimestampRefreshNeeded) {
                getActivity().runOnUiThread(new Runnable() {


                    @Override
                    public void run() {

                        if (tvMeasurementTimestamp != null && !tvMeasurementTimestamp.getText().toString().equals("")) {

                            setMeasurementDateTime(dataList.get(currentPosition));

                        }
                    }
                });
            }

            // updating table
            if(isTableRefreshNeeded) {

                // Items up to DEFAULT_SIZE are not list rows, so reformatting is skipped when no
                // list rows are present.
                if(mPulseOxiItems != null && mPulseOxiItems.size() > PulseOxiItem.DEFAULT_SIZE){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Applies the current date setting in the adapter before redrawing its
                            // rows.
                            mAdapter.setDateFormat();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        }



    }
}
