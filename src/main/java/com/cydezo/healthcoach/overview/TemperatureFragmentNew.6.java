/*
 * Shows temperature measurements as a headline value, a tabbed time-series chart and a list, and
 * keeps them current when events arrive through an Otto bus subscription. onOverviewDataUpdate
 * either empties every list, series and tab when the data helper reports no measurements, or
 * starts background tasks that load newer measurements and graph data. Settings changes arrive as
 * static flags on Constants; each flag is handled, its UI work is posted to the activity's UI
 * thread, and then the flag is reset. setXLabelsAfterChange rebuilds the chart's x-axis text
 * labels from the graph records and the current tab's date range. MeasurementParam carries the
 * query values for the first measurement fetch.
 */
package com.cydezo.healthcoach.overview;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureGraphData;
import com.google.android.material.tabs.TabLayout;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.Enumeration;
import com.cydezo.util.GraphDateClass;
import com.squareup.otto.Subscribe;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperatureFragmentNew extends BaseGraphFragment implements View.OnClickListener {

    /**
     * Used together with the slf4j logger below, so each caught exception is written to both the
     * Android log and slf4j.
     */
    private static final String TAG = TemperatureFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(TemperatureFragmentNew.class);

    private TextView tvCurrentTemperatureValue;
    private TextView tvCurrentTemperatureUnit;
    private TextView tvTemperatureDataListTemperatureUnit;
    private DecimalFormat newDecimalFormat;
    private TemperatureDataHelper temperatureDataHelper;
    /**
     * Latest measurement timestamp read from the helper, in "yyyy-MM-dd HH:mm:ss" text; it bounds
     * the end of each measurement fetch window.
     */
    private String strLastTimestamp;
    private XYMultipleSeriesRenderer mRenderer;
    private GraphicalView mChart;
    private TimeSeries mCurrentSeries;
    private TabLayout mTabLayout;
    /**
     * Graph records passed to setXLabelsAfterChange when only the date format changes, so labels
     * can be rebuilt without refetching.
     */
    private ArrayList<TemperatureGraphData> graphDatas;
    /**
     * The four lists hold one date range per tab for each graph mode. setXLabelsAfterChange reads
     * the entry at currentTab, and the date-format refresh reads the first start and the last end.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    /**
     * Compared against "Day", "Week", "MONTH" and "Year"; the month literal is upper-case
     * everywhere, so a value must match exactly to select a branch.
     */
    private String currentGraphModeText;
    /**
     * Selects the label-building branch in setXLabelsAfterChange, using the same four literals as
     * currentGraphModeText.
     */
    private String currentGraph;
    /**
     * Passed as the sole argument to FetchGraphMeasurementTask.
     */
    private String currentGraphType;
    /**
     * Numeric mode: 1 selects a 7-day label interval, 2 a 31-day interval, 3 a 372-day interval,
     * and any other value a 1-day interval.
     */
    private int currentGraphMode;
    /**
     * Index into the graphDateClassesFor* list of the active mode; it must be in range when labels
     * are rebuilt.
     */
    private int currentTab;
    private boolean isGraphReset;
    private ArrayList<TemperatureMeasurements> temperatureMeasurementsArrayList;
    /**
     * currentPosition indexes temperatureMeasurementsArrayList for the headline value and its
     * date.
     */
    private int currentPosition, requestFrom, noOfMeasurements, overViewCurrentMeasurementId;
    /**
     * Set to true just before the graph task starts after a data update.
     */
    private boolean isRecordUpdatedForGraphAndDatalist;

    /**
     * List entry pairing a measurement with a view type. OVERVIEW, LIST_HEADER and LIST are the
     * three types, and DEFAULT_SIZE is the item count that the adapter refresh in
     * onOverviewDataUpdate must exceed.
     */
    private class TempretureItem implements Comparable<TempretureItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int DEFAULT_SIZE = 2;
        public static final int NUMBER_OF_VIEWS = 3;

        public TemperatureMeasurements measurement;
        public int viewType;

        public TempretureItem(TemperatureMeasurements measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(TempretureItem i) {
            if (i.viewType == this.LIST)
                return 0;
            return 1;
        }
    }

    /**
     * Backing items for mAdapter; they are cleared through clearTempretureItems when no data
     * remains.
     */
    private List<TempretureItem> mTempretureItems;

    private TemperatureListAdapter mAdapter;


    /**
     * Handles two independent parts of one event: temperature data changes first, then settings
     * changes. Either part, both or neither may run. Collections and flags are changed on the
     * calling thread, while view calls go through runOnUiThread.
     */
    @Subscribe
    public void onOverviewDataUpdate(final OverviewDataUpdateEvent event) {

        Log.d(TAG, "Scale data -> " + event.isTemperatureDataUpdated());
        if (event.isTemperatureDataUpdated()) {
            requestFrom = Enumeration.DataRequestedFrom.OVERVIEW.getValue();
            String autoLatestMeasurementTime;
            Calendar c = Calendar.getInstance();
            // Locale.ENGLISH keeps parsing of the stored timestamp text independent of the device
            // language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            strLastTimestamp = temperatureDataHelper.getLastTempretureMeasurementTimestamp();
            noOfMeasurements = temperatureDataHelper.getMeasurementsCount();

            // Null or empty timestamp text, or a count of zero, is treated as "no data". Every
            // collection and the chart series are cleared before the UI runnable is posted, so the
            // runnable redraws empty views.
            if (strLastTimestamp == null || strLastTimestamp.equals("") || noOfMeasurements == 0) {
                temperatureMeasurementsArrayList.clear();
                clearTempretureItems();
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
            } else {
                // When measurements are already loaded, only the span from the last loaded one up
                // to the end of the latest day is fetched; otherwise a first page is requested.
                if (temperatureMeasurementsArrayList != null && temperatureMeasurementsArrayList.size() > 0) {
                    setTemperatureOverviewAfterUpdate();
                } else {
                    // The first page is queried with id -1 and a limit of 10, and its time bound
                    // is the end of the day of the latest timestamp, formatted back into the same
                    // pattern.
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
                isRecordUpdatedForGraphAndDatalist = true;
                new FetchGraphMeasurementTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentGraphType);
            }
        }


        Log.d(TAG, "event.isSettingsUpdated() -> " + event.isSettingsUpdated());
        boolean adapterNotifyDataSetChangeRequired = false;

        // Settings changes are tracked through static Constants flags, not through event fields,
        // so each flag is reset here once it has been handled.
        if (event.isSettingsUpdated()) {
            boolean setMeasurementDate = false;

            // The flag is reset right after the runnable is posted, not after it runs, so the UI
            // refresh may still be pending when the flag reads false.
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


            // Tab labels are regenerated from the first start and the last end date of the active
            // mode's ranges, and the records come from the helper's list of temperature dates for
            // Constants.USER_ID.
            if (Constants.isDateFormatChanged) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // With no tabs there is nothing to relabel, and the range lists may be
                        // empty, so the get(0) calls below are avoided.
                        if (mTabLayout != null && mTabLayout.getTabCount() > 0) {
                            ArrayList<String> temperatureDates = temperatureDataHelper.getTemperatureDates(Constants.USER_ID);
                            ArrayList<GraphDateClass> newDates = new ArrayList<GraphDateClass>();
                            // If currentGraphModeText matches none of the four literals, newDates
                            // stays empty and no tab text changes.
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

                            // The x-axis labels also embed the date format, so they are rebuilt
                            // from the stored graphDatas.
                            setXLabelsAfterChange(graphDatas, currentGraphModeText);
                        }
                    }
                });


                Constants.isDateFormatChanged = false;
                adapterNotifyDataSetChangeRequired = true;
                // Both date and time format changes set this flag, so the headline date is
                // re-rendered once below.
                setMeasurementDate = true;

            }


            // A time format change needs no immediate view work; it only triggers the date
            // re-render and the adapter refresh.
            if (Constants.isTimeFormatChanged) {
                Constants.isTimeFormatChanged = false;
                adapterNotifyDataSetChangeRequired = true;
                setMeasurementDate = true;
            }

            if (Constants.isUnitFormatChanged) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateViewForGraph();

                        // Set before fillData so the graph is rebuilt in the new unit rather than
                        // updated in place.
                        isGraphReset = true;
                        fillData();
                        if (tvTemperatureDataListTemperatureUnit != null)
                            tvTemperatureDataListTemperatureUnit.setText(R.string.Common_lbl_Temperature);
                        // currentPosition indexes temperatureMeasurementsArrayList, so the value
                        // is only shown when the list holds an entry at that position.
                        if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
                            if (tvCurrentTemperatureValue != null && currentPosition < temperatureMeasurementsArrayList.size())
                                tvCurrentTemperatureValue.setText("" + newDecimalFormat.format(temperatureMeasurementsArrayList.get(currentPosition).getCelsius()));

                            if (tvCurrentTemperatureUnit != null)
                                tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitCelsius);
                        } else {
                            if (tvCurrentTemperatureValue != null && currentPosition < temperatureMeasurementsArrayList.size())
                                tvCurrentTemperatureValue.setText("" + newDecimalFormat.format(temperatureMeasurementsArrayList.get(currentPosition).getFahrenheit()));
                            if (tvCurrentTemperatureUnit != null)
                                tvCurrentTemperatureUnit.setText(R.string.Common_lbl_UnitFahrenheit);
                        }

                    }
                });


                Constants.isUnitFormatChanged = false;
                adapterNotifyDataSetChangeRequired = true;
            }


            // Re-renders the headline measurement date with the current date and time formats,
            // guarded like the unit branch against a position past the end of the list.
            if (setMeasurementDate) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (currentPosition < temperatureMeasurementsArrayList.size())
                            setMeasurementDateTime(temperatureMeasurementsArrayList.get(currentPosition));
                    }
                });
            }


            if (adapterNotifyDataSetChangeRequired) {
                // The adapter is refreshed only when the list holds more than DEFAULT_SIZE items,
                // that is, when it holds at least one item beyond the first two.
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
     * Requires a non-empty temperatureMeasurementsArrayList and a valid currentPosition, which the
     * caller's size check supports for the first. The current measurement id is kept before the
     * fetch. The window runs from the exact time of the last list entry to the end of the day of
     * strLastTimestamp, both formatted as "yyyy-MM-dd HH:mm:ss". A parse failure starts no fetch.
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
     * Records are walked from last to first while i counts up from 1, so firstDate comes from the
     * last record and secondDate ends with the date of record 0. With three records, index 2 sets
     * firstDate, then index 1 and index 0 each overwrite secondDate. A date that fails to parse is
     * logged and leaves the earlier value in place.
     */
    private void setXLabelsAfterChange(ArrayList<TemperatureGraphData> graphRecords, String graphModeText) {
        mRenderer.clearXTextLabels();
        Date firstDate = null, secondDate = null, d = null;

        int i = 1;
        for (int j = graphRecords.size() - 1; j >= 0; j--, i++) {
            TemperatureGraphData graphRecord = graphRecords.get(j);

            try {
                // In the Day, Week and MONTH texts, mode 2 parses "month-year", mode 3 takes the
                // year's start from GraphUtilities, and any other mode parses a day date. Year
                // text also treats mode -1 as monthly.
                if (graphModeText.equals("Day") || graphModeText.equals("Week") || graphModeText.equals("MONTH")) {
                    if (currentGraphMode == 2) {
                        d = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphRecord.getMonth() + "-" + graphRecord.getYear());
                    } else if (currentGraphMode == 3) {
                        d = (Date) GraphUtilities.getYearsStartEndDate(graphRecord.getYear()).get(0);
                    } else
                        d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphRecord.getDate());
                } else if (graphModeText.equals("Year")) {
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        d = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphRecord.getMonth() + "-" + graphRecord.getYear());
                    } else if (currentGraphMode == 3) {
                        d = (Date) GraphUtilities.getYearsStartEndDate(graphRecord.getYear()).get(0);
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

        // With one record the loop runs once and only firstDate is set, so it also becomes the end
        // date.
        if (graphRecords.size() == 1) //If there is only one measurement
            secondDate = firstDate;

        // Maximum distance between two labels, depending on the graph mode
        long lableInterval;

        // These values are in milliseconds: 31 days, 7 days, 372 days (31 × 12) and 1 day.
        if (currentGraphMode == 2) {
            lableInterval = 2678400000L;
        } else if (currentGraphMode == 1) {
            lableInterval = 604800000L;
        } else if (currentGraphMode == 3) {
            lableInterval = 32140800000L;
        } else {
            lableInterval = 86400000L;
        }

        // In Day mode, the format-and-parse step truncates secondDate to midnight, and labels are
        // generated with a one-day step.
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
            // Label patterns drop the year. "yyyy-MM-dd" (in any case) keeps its last five
            // characters, "MM-dd". Any other pattern keeps its first five characters, so
            // "dd-MM-yyyy" gives "dd-MM", and "yyyy/MM/dd" gives "yyyy/", which the replace then
            // shortens to "yy/".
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
            // Week labels span the current tab's range with a 7-day step.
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
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            List<Long> lableDates = new ArrayList<Long>();
            try {
                Date date1 = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                Date date2 = dateFormat.parse(graphDateClassesForMonth.get(currentTab).getEndDate());

                // The start is moved back from the end date by the number of days in the start's
                // month minus one. For a 31-day start month diff is -30, so an end date on day 31
                // becomes day 1 of the same month.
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
                // Of the returned label points, only indices 0, 6, 12 and so on get text; the rest
                // get an empty label so their positions are kept.
                if (i % 6 == 0) {
                    mRenderer.addXTextLabel(lableDates.get(i).longValue(), dateFormat2.format(new Date(lableDates.get(i).longValue())));
                } else {
                    mRenderer.addXTextLabel(lableDates.get(i).longValue(), "");
                }
            }
        } else if (currentGraph.equals("Year")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            List<Long> lableDates = new ArrayList<Long>();
            Date date1, date2;
            Calendar calendar = Calendar.getInstance();
            try {
                date1 = dateFormat.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                date2 = dateFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate());
                // The end date is moved to the first day of its month, so the last label falls on
                // a month start, matching the 31-day step.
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
        // In achartengine, a label count of 0 turns off automatic numeric x labels, so only the
        // text labels added above appear.
        mRenderer.setXLabels(0);
        mChart.repaint();
    }

    /**
     * Query values for FetchTemperatureMeasurementTask: an id, a maximum row count and a time
     * bound in "yyyy-MM-dd HH:mm:ss" text. onOverviewDataUpdate sets them to -1, 10 and the end of
     * the latest measurement's day.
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
