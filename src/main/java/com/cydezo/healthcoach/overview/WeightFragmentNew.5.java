/*
 * Builds and styles a single-series achartengine time chart of one body reading type (Weight,
 * Bodyfat, Water or Muscle) over a day, week, month or year range. initChart must run first: it
 * creates the dataset, series and renderers that every other method writes to, and it computes the
 * screen-width scale used for line widths and margins. fillData picks a date range, either from
 * the range list for the current mode at index currentTab or from the system clock, and starts a
 * background fetch. setXAxisLabels and setYAxisLabels take a list of readings: the first adds the
 * points and, only when isGraphReset is set, rebuilds the custom X labels and X range; the second
 * fits the Y range and labels to the values.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.GraphData;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightFragmentNew extends Fragment implements View.OnClickListener {


    /**
     * Tag for Android Log calls, which run alongside the slf4j logger so each error is reported
     * through both.
     */
    private static final String TAG = WeightFragmentNew.class.getSimpleName();

    // Initialize the logger
    private final Logger log = LoggerFactory.getLogger(WeightFragmentNew.class);




    // Renders
    private XYMultipleSeriesRenderer mRenderer;
    /**
     * Only series renderer; its colour, filled circle points and scaled line width apply to every
     * point of mCurrentSeries.
     */
    private XYSeriesRenderer mSeriesRenderer;
    // Datasets
    private XYMultipleSeriesDataset mDataset;
    /**
     * The one series on the chart; setXAxisLabels only appends to it, so points from earlier calls
     * stay unless the series is cleared elsewhere.
     */
    private TimeSeries mCurrentSeries;
    /**
     * Ranges for the Day mode, read at index currentTab by fillData; each entry gives start and
     * end strings that are parsed as yyyy-MM-dd.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    /**
     * Month ranges at index currentTab; setXAxisLabels derives the first label date from the end
     * date and the length of the start date's month.
     */
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    /**
     * Mode text that fillData compares against "Day", "Week", "MONTH" and "Year" (case as
     * written); any other value yields no fetch.
     */
    private String currentGraphModeText;
    /**
     * Mode used by setXAxisLabels to choose how the X range and labels are rebuilt; this is
     * separate from the mode argument that decides how each point's date is parsed.
     */
    private String currentGraph;
    /**
     * Gate for the label rebuild in setXAxisLabels; each branch clears it, so labels are
     * regenerated once per reset and later calls only add points.
     */
    private boolean isGraphReset;


    /**
     * Screen width divided by 320, set by initChart; scales line width, margins, padding and
     * alternate line height.
     */
    private float multiplicationFactor;
    /**
     * When true, the Day branch of setXAxisLabels keeps the current X range instead of centring it
     * on the computed day.
     */
    private boolean isNotificationReceived;
    /**
     * Index into whichever range list matches the mode; it must be below that list's size whenever
     * the list is non-empty.
     */
    private int currentTab;

    /**
     * Granularity code: 1 uses a 7-day label step, 2 plots month-year points with a 31-day step, 3
     * plots one point per year, and any other value, -1 included, falls to daily handling except
     * in Year mode, where -1 is treated like 2.
     */
    private int currentGraphMode;

    /**
     * Must be called after the fragment is attached to an activity, because
     * getMultiplicationFactor reads the window size and getResources needs a context.
     */
    public void initChart() {
        multiplicationFactor = getMultiplicationFactor();
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries("Dates");
        mDataset.addSeries(mCurrentSeries);

        mRenderer = new XYMultipleSeriesRenderer();
        mSeriesRenderer = new XYSeriesRenderer();
        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        // On a 320 pixel wide screen the factor is 1 and the line is 2 pixels; on 1080 pixels it
        // is 3.375, giving 6.75.
        mSeriesRenderer.setLineWidth(2 * multiplicationFactor);
        mSeriesRenderer.setColor(getResources().getColor(R.color.graph_datapoint));


        // Attaching the renderer after the series was added to the dataset pairs them by position:
        // series 0 is drawn with renderer 0.
        mRenderer.addSeriesRenderer(mSeriesRenderer);
    }

    /**
     * Sets the colors, label styles and margins used to render the graph.
     */
    public void setRenderingStyle() {

        mRenderer.setBackgroundColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.graph_grid));

        // Shows the custom Y text labels added in setYAxisLabels; the automatic count is set to 0
        // there.
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        // Pan and zoom are off, so the X and Y ranges set by the label methods are the ones the
        // user sees.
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

        // Uses the shared Constants.multiplicationFactor, not this fragment's own field, to pick
        // the top margin: 15 scaled units at factor 1, otherwise 10; margins are ordered top,
        // left, bottom, right.
        if (Constants.multiplicationFactor == 1) {
            mRenderer.setMargins(new int[] { (int) (15 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor) });

        } else {


            mRenderer.setMargins(new int[] { (int) (10 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), (int) (0 * multiplicationFactor), (int) (0 * multiplicationFactor) });
        }
        mRenderer.setShowTickMarks(false);
        // The negative padding moves Y labels up by 2 scaled units to line them up with the grid
        // lines.
        mRenderer.setYLabelsVerticalPadding(-2 * multiplicationFactor);
        mRenderer.setShowAlternateLines(true);
        mRenderer.setAlternateLineHeight(20 * multiplicationFactor);
        mRenderer.setAlternateLabelBackgroundColor(getResources().getColor(R.color.graph_alternate_line));


    }


    /**
     * Works out a yyyy-MM-dd start and end date for the current mode and, when both are non-empty,
     * queues a background fetch tagged with graph_type.
     */
    public void fillData(String graph_type) {

        String startDate;
        String endDate;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar;

        // Each mode prefers the stored range for currentTab; parsing and reformatting normalises
        // the strings and rejects unparsable ones.
        if (currentGraphModeText.equals("Day")) {
            if (graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                // Reset before the try, so a failed start parse leaves both dates empty and a
                // failed end parse leaves the end empty; either way the check below skips the
                // fetch.
                startDate = "";
                try {
                    startDate = dateFormat.format(dateFormat.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = dateFormat.format(dateFormat.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    endDate = "";
                }
            } else {
                // With no stored Day ranges, today is both start and end.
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
                // Calendar is lenient, so a day-of-month below 1 rolls back into the previous
                // month; on the 3rd of a month the result is 7 days earlier in the prior month.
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
                // Fallback month range: the end is the last day of the current month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                String currentSystemDate = dateFormat.format(calendar.getTime());
                endDate = currentSystemDate;
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                int maximumDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Going from the last day N back by N minus 1 days lands on day 1, so the range
                // covers the whole current month.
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
                // MONTH's actual maximum is the last month of the year, and the day is then moved
                // to that month's last day, so the end is the year's final day and the start below
                // is its first day.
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

        // The fetch runs only when both dates were found; an unknown mode or a parse failure
        // leaves the chart untouched.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass mGraphDataClass = new GraphDataClass();
            mGraphDataClass.setType(currentGraphModeText);
            mGraphDataClass.setCurrentGraphMode(currentGraphMode);
            mGraphDataClass.setStartDate(startDate);
            mGraphDataClass.setEndDate(endDate);
            // A graph_type outside these four leaves the graph type on the request unset, while
            // the fetch still runs.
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
            // The thread-pool executor lets this fetch run in parallel with other AsyncTasks
            // instead of waiting in the default serial queue.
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

        // Clears old text labels; the label lists below are added only when isGraphReset is true,
        // so a call without a reset leaves no custom X labels.
        mRenderer.clearXTextLabels();

        Date minLabelDate = null;
        Date maxLabelDate = null;
        // j is the last index; it is 0 for one reading and -1 for an empty list.
        int j = graphData.size() - 1 ;
        int i = 1;
        // Walks from the last reading to the first: the first pass (i == 1) sets maxLabelDate from
        // the last element, and later passes overwrite minLabelDate until it holds element 0's
        // date.
        for (int index = graphData.size() - 1; index >= 0; index--) {
            GraphData mGraphData;
            mGraphData = graphData.get(index);
            Date date;
            try {
                if (mode.equals("Day") || mode.equals("Week") || mode.equals("MONTH")) {
                    // Mode 2 builds a date from month and year, so each point sits on the first
                    // day of its month.
                    if (currentGraphMode == 2) {
                        SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", Locale.getDefault());
                        date = format.parse(mGraphData.getMonth() + "-" + mGraphData.getYear());
                        mCurrentSeries.add(date, mGraphData.getValue());
                    } else if (currentGraphMode == 3) {
                        // Mode 3 plots each reading at the first date returned for its year.
                        List<Date> labels = GraphUtilities.getYearsStartEndDate(mGraphData.getYear());
                        mCurrentSeries.add(labels.get(0), mGraphData.getValue());
                        date = labels.get(0);
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = format.parse(mGraphData.getDate());
                        mCurrentSeries.add(date, mGraphData.getValue());
                    }
                } else if (mode.equals("Year")) {
                    // In Year mode, -1 is handled like mode 2 and plotted by month.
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
                // If parsing throws, the catch skips this step, so a bad first reading leaves
                // maxLabelDate null.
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

        if (currentGraphMode == 2) {
            // The cast to long comes before the multiplication; in int arithmetic 24*3600*1000*31
            // = 2,678,400,000 would overflow. Mode 3 uses 31*12 = 372 days.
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

                    // Formatting and parsing back through yyyy-MM-dd drops the time of day,
                    // leaving midnight of that date.
                    currentSystemDate = dateFormat.parse(dateFormat.format(currentSystemDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                    currentSystemDate = null;
                }
                if (!isNotificationReceived) {
                    // 43,200,000 ms is 12 hours, so the visible X range is one day centred on that
                    // midnight.
                    mRenderer.setXAxisMin(currentSystemDate.getTime() - 43200000.0);
                    mRenderer.setXAxisMax(currentSystemDate.getTime() + 43200000.0);
                }
                // Label timestamps are generated by GraphUtilities between maxLabelDate and the
                // reference day, with a one-day step and the incrementAmount chosen above.
                List<Long> labels = GraphUtilities.generateDateLables(maxLabelDate, currentSystemDate,
                        (long) 24 * 3600 * 1000, incrementAmount);
                SimpleDateFormat dateFormat1 = null;
                // For a "yyyy-MM-dd" pattern, substring(5) keeps "MM-dd"; otherwise the first five
                // characters are kept, e.g. "dd-MM" from "dd-MM-yyyy", and any "yyyy" left in the
                // slice is shortened to "yy".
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
                    // The week range comes from graphDateClassesForWeek at currentTab, so that
                    // list must be non-empty here; a parse failure leaves startDate null.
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

                // At shared factor 1 only even-indexed labels get text and odd ones get an empty
                // string, halving the text while keeping every grid position.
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
                // Pads the range by 12 hours on each side so the first and last points are not
                // drawn on the edges.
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
                    // Takes the day count of the start date's month and steps the end date back by
                    // that many days minus one; with a 30-day start month and an end on day 30,
                    // the first label falls on day 1.
                    int firstDayMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.setTime(endDate);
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

                // Only every sixth label gets text, so at most one in six positions is labelled.
                for (int n = 0; n < labels.size(); n++) {
                    if (n % 6 == 0) {
                        mRenderer.addXTextLabel(labels.get(n), dateFormat1.format(new Date(labels.get(n))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(n), "");

                    }
                }

                // Month ranges are padded by 72 hours on each side.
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
                    // Moves the end to the first day of its month, so the last label lines up with
                    // month starts spaced 31 days apart from the start date.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate = calendar.getTime();
                    labels.addAll(GraphUtilities.generateDateLables(startDate, endDate, (long) 24 * 3600 * 1000 * 31,
                            incrementAmount));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                // Year labels use the format from GraphDatalistHelper.getYearFormat rather than
                // Constants.DATE_FORMAT, and only every other one shows text.
                SimpleDateFormat dateFormat = new SimpleDateFormat(GraphDatalistHelper.getYearFormat(2, 2, 0), Locale.getDefault());
                for (int n = 0; n < labels.size(); n++) {
                    if (n % 2 == 0) {
                        mRenderer.addXTextLabel(labels.get(n), dateFormat.format(new Date(labels.get(n))));
                    } else {
                        mRenderer.addXTextLabel(labels.get(n), "");
                    }
                }

                // Year ranges are padded by 31 days on each side.
                mRenderer.setXAxisMin(startDate.getTime() - (long) 31 * 24 * 3600 * 1000);
                mRenderer.setXAxisMax(endDate.getTime() + (long) 31 * 24 * 3600 * 1000);
            }
        }
        // Zero automatic X labels, so only the text labels added above appear.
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
        // An empty list leaves the Y range and labels as they were; only the automatic label count
        // is reset below.
        if (graphData.size() > 0) {
            List<Double> values = new ArrayList<Double>();
            for (GraphData mGraphData : graphData) {
                values.add((double) mGraphData.getValue());
            }
            // MathHelper.minmax returns the minimum at index 0 and the maximum at index 1.
            double[] minmaxvalues = MathHelper.minmax(values);

            // The helper's result is read as high, low and step, and the label count is (low -
            // high) divided by the step.
            double[] yAxisMaxAndMinValues = GraphUtilities.getYAxisMaxAndMinValues((int) minmaxvalues[0], (int) minmaxvalues[1]);
            double yAxisHigh = yAxisMaxAndMinValues[0];
            double yAxisLow = yAxisMaxAndMinValues[1];
            double yAxisDiffs = yAxisMaxAndMinValues[2];
            int expectedYAxisValueCount = (int) ((yAxisLow - yAxisHigh) / yAxisDiffs);

            // The range is widened by one step past the truncated minimum and maximum, so the
            // extreme points sit inside the plot; with values 70 to 80 and a step of 5 the axis
            // spans 65 to 85.
            mRenderer.setYAxisMin((int) minmaxvalues[0] - yAxisDiffs);
            mRenderer.setYAxisMax((int) minmaxvalues[1] + yAxisDiffs);

            List<Double> labels = MathHelper.getLabels(yAxisHigh, yAxisLow, (int) expectedYAxisValueCount);

            // Eleven or more labels are thinned by GraphUtilities.removeOddLabels.
            if (labels.size() >= 11) {
                labels = GraphUtilities.removeOddLabels(labels);
            }
            mRenderer.clearYTextLabels();
            for (Double label : labels) {
                // Labels are shown as whole numbers; the trailing spaces keep the right-aligned
                // text away from the axis line.
                mRenderer.addYTextLabel(label, Math.round(label) + "     ");
            }
        }
        mRenderer.setYLabels(0);
    }


    /**
     * Needs an attached activity; it divides the window width in pixels by 320, the name
     * logicalDensity notwithstanding, so a 720 pixel wide screen gives 2.25.
     */
    private float getMultiplicationFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int logicalDensity = metrics.widthPixels;

        float multiplicationFactor = (float) ((float) logicalDensity / (float) 320);
        return multiplicationFactor;
    }

}
