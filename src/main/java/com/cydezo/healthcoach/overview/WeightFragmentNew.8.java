/*
 * Shows a scale-measurement overview and a date-based chart inside a fragment. initOverviewLayout
 * reads the measurement count and latest timestamp, then starts a background fetch of up to ten
 * recent measurements, or hides the value views when there is no data. setXLabelsAfterChange
 * rebuilds the chart's x-axis text labels from graph data, currentGraph, currentGraphMode and the
 * date range at currentTab. mWeightItems holds list rows: its first two slots are kept by
 * clearWeightItems, and addWeightItems appends measurement rows after them. setNumbers converts
 * the displayed values from one decimal format to another.
 */
package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDateClass;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {
    /**
     * Tag for android.util.Log; the slf4j logger below gets the same errors in parallel.
     */
    private static final String TAG = WeightFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);

    /**
     * Loaded measurements; setWeightOverviewAfterUpdate uses its last element as the start of a
     * date range and currentPosition to pick the overview measurement.
     */
    private ArrayList<ScaleMeasurement> mWeightMeasurementList;

    private int currentPosition;

    private LinearLayout mOverviewLayout;

    private String strLastTimestamp;
    private int overViewCurrentMeasurementId;
    private TextView tvCurrentWeightValue;
    private TextView tvCurrentBMIValue;
    private TextView tvCurrentBodyfatValue;
    private TextView tvCurrentWaterValue;
    private TextView tvCurrentMuscleValue;

    private DecimalFormat newDecimalFormat, oldDecimalFormat;

    private GewichtDataHelper mGewichtDataHelper;
    private String currentGraph;
    private XYMultipleSeriesRenderer mRenderer;
    private GraphicalView mChart;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;
    /**
     * currentTab indexes the week, month and year range lists; currentGraphMode selects how graph
     * dates are parsed and the label step.
     */
    private int currentTab, currentGraphMode, noOfMeasurements;

    private List<WeightItem> mWeightItems;

    /**
     * Parameter bundle for FetchWeightMeasurementTask: an id, a start timestamp and a row limit.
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
     * One row of the weight list; viewType is OVERVIEW, LIST_HEADER or LIST, and measurement is
     * set for LIST rows.
     */
    private class WeightItem implements Comparable<WeightItem> {
        public static final int OVERVIEW = 0;
        public static final int LIST_HEADER = 1;
        public static final int LIST = 2;
        public static final int NUMBER_OF_VIEWS = 3;
        /**
         * Matches the count of leading non-measurement rows kept by clearWeightItems.
         */
        public static final int DEFAULT_SIZE = 2;

        public int viewType;

        public ScaleMeasurement measurement;

        public WeightItem(ScaleMeasurement measurement, int viewType) {
            this.measurement = measurement;
            this.viewType = viewType;
        }

        @Override
        public int compareTo(WeightItem weightItem) {
            // Against a LIST row this orders newest first by timestamp in seconds: this at 1000 s
            // and the other at 2000 s gives 1000, so this row sorts after the other.
            if (weightItem.viewType == LIST) {
                return (int) ((weightItem.measurement.getMeasurementTimeStamp() / 1000) - (measurement.getMeasurementTimeStamp() / 1000));
            } else {
                // Against any non-LIST row this item always reports itself as greater.
                return 1;
            }

        }

    }

    private void setWeightOverviewAfterUpdate() {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Range start is the time of the last loaded measurement.
        String measurementTimesTamp = mWeightMeasurementList.get(mWeightMeasurementList.size() - 1).getMeasurementTime();
        overViewCurrentMeasurementId = mWeightMeasurementList.get(currentPosition).getScaleMeasurementID();
        GraphDateClass graphDateClass = new GraphDateClass();
        try {
            // Parsing and then formatting with the same pattern makes the start date a normalised
            // string for the task.
            calendar.setTime(sdFormat.parse(measurementTimesTamp));
            graphDateClass.setStartDate(sdFormat.format(calendar.getTime()));
            calendar.setTime(sdFormat.parse(strLastTimestamp));
            // End of range is the latest stored timestamp pushed to the maximum of its day, so
            // measurements later that day are included.
            calendar.setTime(GraphDatalistHelper.getMaximumOfDay(calendar.getTime()));
            graphDateClass.setEndDate(sdFormat.format(calendar.getTime()));
            // The fetch runs on the shared thread pool; any parse failure above stops before it is
            // started.
            new FetchWeightMeasurementTaskBetweenDates().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, graphDateClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setXLabelsAfterChange(ArrayList<GraphData> graphDatas, String graphType) {
        mRenderer.clearXTextLabels();
        // i walks graphDatas from the end backwards while j counts visits, so the last element
        // gives startDate and every later visit overwrites endDate, leaving the first element's
        // date there.
        int i = graphDatas.size() - 1, j = 1;
        Date startDate = null, endDate = null;

        while (i >= 0) {
            GraphData graphData = graphDatas.get(i);
            Date date = null;
            try {
                // graphType is compared case-sensitively, so "MONTH" must arrive in capitals while
                // the other names are capitalised words.
                if (graphType.equals("Day") || graphType.equals("Week") || graphType.equals("MONTH")) {

                    // Mode 2 parses a month and year, mode 3 takes the year's start date from
                    // GraphUtilities, and any other mode parses a full day.
                    if (currentGraphMode == 2) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphData.getMonth() + "-" + graphData.getYear());
                    } else if (currentGraphMode == 3) {
                        date = (Date) GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(graphData.getDate());
                    }

                } else if (graphType.equals("Year")) {
                    // In the Year graph, mode -1 is treated like mode 2 and parsed as month and
                    // year.
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(graphData.getMonth() + "-" + graphData.getYear());
                    } else if (currentGraphMode == 3) {
                        date = (Date) GraphUtilities.getYearsStartEndDate(graphData.getYear()).get(0);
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
        // With one element the loop never sets endDate, so the single date is used as the last
        // date.
        if (graphDatas.size() - 1 == 0) {
            lastDate = startDate;
        }

        long incrementalValue;

        // Label step in milliseconds: mode 2 is 31 days, mode 1 is 7 days, mode 3 is 372 days (31
        // times 12), otherwise one day.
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
                // Formatting and parsing back with a day-only pattern cuts the time of day from
                // lastDate.
                endDate = newTimeFormat.parse(newTimeFormat.format(lastDate));
            } catch (ParseException e) {
                endDate = null;
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }
            List<Long> labels = GraphUtilities.generateDateLables(startDate, endDate, 86400000L, incrementalValue);

            String dateFormat;
            // For a "yyyy-MM-dd" setting the label pattern becomes "MM-dd"; otherwise the first
            // five characters are kept, so "dd.MM.yyyy" would give "dd.MM".
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 5);
            }

            // Any four-letter year left in the short pattern is shown with two digits.
            dateFormat = dateFormat.replace("yyyy", "yy");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());

            for (long label : labels) {
                mRenderer.addXTextLabel(label, simpleDateFormat.format(new Date(label)));
            }
        } else if (currentGraph.equals("Week")) {
            SimpleDateFormat newTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            List<Long> labels = new ArrayList<>();
            try {
                // Week labels span the start and end of the selected week range at currentTab, one
                // step of seven days.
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
            for (long label : labels) {
                // Each week label is also written to the debug log.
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
                // Days in the start date's month, used to step back from the end date.
                int maximuumCurMonthDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.setTime(eMDate);
                // Sets the first label date to the end date minus that month length plus one; with
                // a 31-day start month an end on the 31st gives the 1st, and an end on the 30th
                // gives day 0, which a lenient Calendar rolls to the previous month's last day.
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
                // The year range end is moved to the first day of its month so the last monthly
                // label lands on a month start.
                calendar.setTime(newTimeFormat.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                labels.addAll(GraphUtilities.generateDateLables(sYDate, calendar.getTime(), 2678400000L, incrementalValue));
            } catch (ParseException e) {
                Log.e(TAG, "setXLabelsAfterChange()", e);
                log.error("setXLabelsAfterChange() - ", e);
            }

            // The label pattern comes from GraphDatalistHelper with the arguments as given.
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

        // Zero numeric x labels leaves only the text labels added above, and repaint redraws the
        // chart with them.
        mRenderer.setXLabels(0);
        mChart.repaint();
    }

    private void setNumbers() {
        try {
            // A "-" placeholder means no value; other text is parsed with the old format and
            // rewritten with the new one.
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
        // Nothing runs until the overview layout exists; the variables and view are set up before
        // data is read.
        if (mOverviewLayout != null) {
            initializeOverviewVariables();
            updateViewForOverview();
            // The count is read before the timestamp; both come from the data helper and the
            // latest stored measurement.
            noOfMeasurements = mGewichtDataHelper.getMeasurementsCount();
            strLastTimestamp = getLastScaleMeasurementTimestamp();
            if (strLastTimestamp != null && !strLastTimestamp.isEmpty()) {
                MeasurementParam param = new MeasurementParam();
                // An id of -1 with the latest timestamp and a limit of 10 asks the task for the
                // newest measurements rather than one specific id.
                param.setId(-1);
                param.setMeasurementTime(strLastTimestamp);
                param.setLimit(10);
                new FetchWeightMeasurementTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                // No stored timestamp means no measurements, so the value views are hidden instead
                // of fetching.
                hideTextViewForNoData();
            }
        }
    }

    private void initFilterGraphDataListLayout() {
        // Graph variables must be set up before the graph view is updated from them.
        initializeGraphVariables();
        updateViewForGraph();
    }

    // Keeps only the first DEFAULT_SIZE items (overview and list header)
    private void clearWeightItems() {
        if (mWeightItems != null) {
            if (mWeightItems.size() > WeightItem.DEFAULT_SIZE) {
                // Removes index DEFAULT_SIZE once per surplus row: with five items i runs 5, 4, 3,
                // so three removals leave two.
                for (int i = mWeightItems.size(); i > WeightItem.DEFAULT_SIZE; i--) {
                    mWeightItems.remove(WeightItem.DEFAULT_SIZE);
                }
            }
        }
    }

    /**
     * Requires mWeightItems to be non-null; rows are appended as LIST type in input order without
     * sorting.
     */
    private void addWeightItems(List<ScaleMeasurement> scaleMeasurements) {
        for (ScaleMeasurement measurement : scaleMeasurements) {
            mWeightItems.add(new WeightItem(measurement, WeightItem.LIST));
        }
    }

}
