/*
 * Shows forehead temperature readings as a line graph plus the time of the latest reading, with
 * arrow controls that step through date ranges. loadChart must run first: initChart creates the
 * dataset and renderer, setRenderingStyle styles that renderer, and a FetchGraphMeasurementTask is
 * then started on the thread pool for the week view. fillData reads the shared mode text and
 * currentTab to choose a start and end date, either from the matching GraphDateClass list or from
 * the current calendar, and hands them to a FetchGraphDataTask. The view fields and the scale
 * factor are shared by all these steps.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.util.GraphDataClass;
import com.cydezo.util.GraphDateClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/*
 * Temperature Fragment class contains the Temperature Graph (Temperature and Date)
 * and the timestamp of the latest Temperature measurement.
 */
public class TemperatureFragmentNew extends BaseGraphFragment implements
        View.OnClickListener {

    /**
     * Tag for log output, as used by setMeasurementDateTime when a date or time fails to parse.
     */
    private static final String TAG = TemperatureFragmentNew.class.getSimpleName();
    private TextView tvMeasurementTimestamp;
    //graph related variables
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer mRenderer;
    private XYSeriesRenderer mSeriesRenderer;
    private TimeSeries mCurrentSeries;

    /**
     * Only indices 0 to 2 are written (low, medium, high), so both indicator arrays must hold at
     * least three entries before initializeStatusColors runs.
     */
    private int[] temperatureIndicatorColors;
    private int[] temperatureIndicatorImages;
    /**
     * Screen scale applied to pixel sizes in the chart, so line width, padding and margins grow
     * with it; with 1.5 the series line is 3 px wide.
     */
    private float multiplicationFactor;
    private ImageView imgTemperaturePrevious;
    private boolean isGraphReset;
    private ImageView imgTemperatureNext;
    /**
     * Index into whichever GraphDateClass list matches the current mode; fillData reads it
     * unchecked, so it must be below that list's size.
     */
    private int currentTab;

    /**
     * One list per graph mode, each entry holding the start and end date strings of one tab; null
     * or empty lists make fillData fall back to a range built from today.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay;
    private ArrayList<GraphDateClass> graphDateClassesForWeek;
    private ArrayList<GraphDateClass> graphDateClassesForMonth;
    private ArrayList<GraphDateClass> graphDateClassesForYear;

    /**
     * Chosen text decides which branch of fillData runs; the match is case-sensitive.
     */
    private String currentGraphModeText;
    private String currentGraph;
    private int currentGraphMode;
    private String currentGraphType;

    private LinearLayout layoutTemperaturePrevious, layoutTemperatureNext;

    /**
     * The layout's enabled state and the arrow image change together, so a disabled arrow always
     * shows the greyed drawable.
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
        String measurementDateRead = temperatureMeasurements.getMeasurementDate();
        String measurementTimeRead = temperatureMeasurements.getMeasurementTime();
        // The block runs when either string is non-empty; if only one is filled, parsing the empty
        // one throws and the catch clears the label.
        if (!(measurementDateRead.equals("")) || !(measurementTimeRead.equals(""))) {

            SimpleDateFormat displaySdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date dt1 = displaySdf.parse(measurementDateRead);
                String dateVal = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(dt1);

                // The time field is parsed as a full date-time, so it must carry the date as well;
                // only its hour and minute are shown.
                displaySdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                Date dt = displaySdf.parse(measurementTimeRead);

                // A TIME_FORMAT starting with "24" gives "HH:mm" such as 14:05, one starting with
                // "12" gives "hh:mm a" such as 02:05 with the locale's AM/PM marker; any other
                // value keeps the "yyyy-MM-dd" pattern for the time part.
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
            // Colours and images share indices, so slot n of each array describes the same status
            // level.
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
        initChart();
        setRenderingStyle();

        currentGraphModeText = "Week";
        // This mode value and the "Week" text are later copied into the GraphDataClass built by
        // fillData.
        currentGraphMode = -1;
        isGraphReset = true;

        currentGraph = "Week";
        // The fetch runs on the shared thread pool rather than the serial AsyncTask executor, so
        // it can overlap other tasks.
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
        mDataset = new XYMultipleSeriesDataset();
        mCurrentSeries = new TimeSeries(
                "Temperature");
        // The series is added to the dataset before any points exist; points added to
        // mCurrentSeries later appear in the chart through this dataset.
        mDataset.addSeries(mCurrentSeries);
        mRenderer = new XYMultipleSeriesRenderer();

        mSeriesRenderer = new XYSeriesRenderer();
        mSeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        mSeriesRenderer.setFillPoints(true);
        mSeriesRenderer.setLineWidth((float) (2 * multiplicationFactor));
        mSeriesRenderer.setColor(getResources().getColor(R.color.blue));

        // Series renderers pair with dataset series by position, so this single renderer styles
        // the one temperature series.
        mRenderer.addSeriesRenderer(mSeriesRenderer);

    }

    /*
     * setRenderingStyle function is used to set the background and text color, text position,
     * graphical details like shape, color and alignment of points, size and alignment of text in the graph
     */
    public void setRenderingStyle() {
        // Relies on mRenderer already being created by initChart; called first it would throw a
        // NullPointerException.
        mRenderer.setShowSeriesItems(false);
        mRenderer.setBackgroundColor(getResources().getColor(
                R.color.ilink_white));
        mRenderer.setMarginsColor(getResources().getColor(
                R.color.ilink_white));
        mRenderer.setGridColor(getResources().getColor(R.color.blue));
        mRenderer.setShowCustomTextGridY(true);
        mRenderer.setAntialiasing(true);
        // Panning and zooming are off on both axes, so the visible range is set only by the data
        // range loaded.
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
        // Checks the global Constants scale rather than this fragment's field; at scale 1 the top
        // margin is 10, otherwise 15, each multiplied by the field, with a left margin of 40 times
        // the field.
        if (Constants.multiplicationFactor == 1) {
            // AChartEngine reads margins as top, left, bottom, right, so with a factor of 2 this
            // gives 20 top and 80 left.
            mRenderer.setMargins(new int[]{(int) (10 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), 0, 0});
        } else {
            mRenderer.setMargins(new int[]{(int) (15 * multiplicationFactor),
                    (int) (40 * multiplicationFactor), 0, 0});
        }
        mRenderer.setShowTickMarks(false);
        mRenderer.setShowAnnotations(false);
        // Negative padding moves Y labels up by twice the scale factor.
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

        String startDate = "";
        String endDate = "";
        // Locale.ENGLISH keeps digits and the pattern fixed, so range strings do not change with
        // the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        if (currentGraphModeText.equals("Day"))
        {
            if(graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                startDate = "";

                    try {
                        // Parsing and reformatting normalizes the stored date to yyyy-MM-dd; an
                        // index past the list end throws and is not caught here.
                        startDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                        endDate = simpleDateFormat.format(simpleDateFormat.parse(graphDateClassesForDay.get(currentTab).getEndDate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            else{
                // With no day tabs, the range is today only, start and end equal.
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
                Calendar calendarEnd = Calendar.getInstance();
                endDate = simpleDateFormat.format(calendarEnd.getTime());
                // Calendar is lenient, so a day below 1 rolls back into the previous month; the
                // 3rd becomes the 27th when that month has 31 days.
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
                Calendar calEnd = Calendar.getInstance();
                // End date is the last day of the current month, then the same calendar is moved
                // to its first day for the start.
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
                Calendar calEnd = Calendar.getInstance();
                // Month is set to its maximum before the day, so the day maximum is taken for
                // December and the end becomes 31 December of this year.
                calEnd.set(Calendar.MONTH, calEnd.getActualMaximum(Calendar.MONTH));
                calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = simpleDateFormat.format(calEnd.getTime());
                // Start is then 1 January of the same year.
                calEnd.set(Calendar.MONTH, calEnd.getActualMinimum(Calendar.MONTH));
                calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = simpleDateFormat.format(calEnd.getTime());
            }
        }
        // Both dates must be non-empty, so a failed parse or an unmatched mode text skips the
        // fetch entirely.
        if (!startDate.equals("") && !endDate.equals("")) {
            GraphDataClass dateRangeDataClass = new GraphDataClass();
            dateRangeDataClass.setType(currentGraphModeText);
            dateRangeDataClass.setCurrentGraphMode(currentGraphMode);
            dateRangeDataClass.setStartDate(startDate);
            dateRangeDataClass.setEndDate(endDate);
            // The type string is fixed for every request made from this fragment.
            dateRangeDataClass.setGraphType("forhead temperature");
            FetchGraphDataTask fetchGraphDataTask = new FetchGraphDataTask();
            fetchGraphDataTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, dateRangeDataClass);
        }
    }
}
