/*
 * Builds a placeholder chart in which every generated x position has a Y value of zero, then
 * pushes it and its axis settings into a GraphView. emptyGraphViewData picks the x-axis spacing
 * and label format from the tab type and view name, generates time points through GraphUtilities,
 * serializes them to the JSON string kept in strGraphData and wrapped in graphJsonDataList, and
 * derives the y-axis range from zero, min and optionally goal. It ends by calling
 * setGraphViewProperty, which reads those shared fields, so graphView must already be assigned
 * before either method runs.
 */
package com.cydezo.healthcoach.overview;

import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.healthcoach.temperature.GraphData;
import com.cydezo.healthcoach.temperature.GraphView;
import com.cydezo.util.GraphDateClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.util.MathHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseGraphFragment extends Fragment {

    private static final String TAG = "BaseGraphFragment";
    /**
     * Passed to the view only when a target line is shown; the empty default is sent unchanged
     * unless a subclass assigns it.
     */
    protected String yAxisType = "";

    protected JSONObject chart;
    protected ArrayList<GraphData> graphDataList;
    protected ArrayList<GraphData> graphJsonDataList;
    protected String strGraphData;
    protected String strGraphDataSecond;
    protected GraphView graphView;

    /**
     * Target value used for the target line; it also widens the y-axis range when the target line
     * is on.
     */
    protected int goal;

    protected boolean isTargetLineDisplay;
    protected boolean isDayMode;

    protected int targetValue;
    protected int graphMinRange;
    protected int graphMaxRange;
    protected int graphYGap;

    /**
     * These three fields are set per view type in emptyGraphViewData and read back in
     * setGraphViewProperty, so they carry state between the two calls.
     */
    protected int xGapCalculate = 0;
    protected int stepSkipFromX = 0;
    protected int stepSkipFromY = 0;

    /**
     * Compared against selectedTabType to choose the x-axis step; any other value keeps the
     * one-day default.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;

    private final Logger log = LoggerFactory.getLogger(BaseGraphFragment.class);

    protected void emptyGraphViewData(boolean isTargetLineDisplay, Typeface fontType, GraphTitle graphTitle,
                                      int barHorizontalLineColor, int[] arrColors, boolean isShowVerticalLineBetPoints, int selectedTabType,
                                      String viewType, String userDateOfBirth, int yPadding, int graphTotalHeight, int min) {
        // Step in milliseconds: one day is 86,400,000, a week 604,800,000, a month of 31 days
        // 2,678,400,000 and the year value 372 days (32,140,800,000).
        long xAxisSteps = 24 * 60 * 60 * 1000;
        if (selectedTabType == GRAPHMONTH) {
            xAxisSteps = 2678400000L;
        } else if (selectedTabType == GRAPHWEEK) {
            xAxisSteps = 604800000L;
        } else if (selectedTabType == GRAPHYEAR) {
            xAxisSteps = 32140800000L;
        }

        final Calendar c = Calendar.getInstance();
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ArrayList<String> tabLabels = new ArrayList<>();
        tabLabels.add(currentDate);
        // The first entry's start and end dates drive every branch below, so this helper must
        // return at least one record.
        ArrayList<GraphDateClass> arrGraphDates = new ArrayList<>(GraphDatalistHelper.generateTabLabelsForRecords(userDateOfBirth, currentDate, sdf.format(Calendar.getInstance().getTime()), tabLabels));
        Calendar today = Calendar.getInstance();
        today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
        List<Long> dates = new ArrayList<>();

        // Reset first so that only the Day branch leaves day mode on.
        isDayMode = false;
        SimpleDateFormat sdfDateLabel = null;
        try {
            // The names are matched case-sensitively; if none matches, dates stays empty, no label
            // format is set and the chart gets no points.
            if (viewType.equals("Day")) {
                SimpleDateFormat sdfForParsing = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                dates.addAll(GraphUtilities.generateTimeLables(sdfForParsing.parse(arrGraphDates.get(0).getStartDate()), sdfForParsing.parse(arrGraphDates.get(0).getStartDate()), 24 * 60 * 60 * 1000, xAxisSteps));
                sdfDateLabel = new SimpleDateFormat("HH:mm".replace("yyyy", "yy"), Locale.getDefault());
                stepSkipFromX = 5;
                xGapCalculate = 0;

                isDayMode = true;
            } else if (viewType.equals("Week")) {
                SimpleDateFormat sdfForParsing = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                dates.addAll(GraphUtilities.generateDateLables(sdfForParsing.parse(arrGraphDates.get(0).getStartDate()), sdfForParsing.parse(arrGraphDates.get(0).getEndDate()), 7 * 24 * 60 * 60 * 1000, xAxisSteps));
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    // For the format "yyyy-MM-dd", dropping the first five characters leaves
                    // "MM-dd", so week labels show month and day only.
                    String pattern = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                    sdfDateLabel = new SimpleDateFormat(pattern.replace("yyyy", "yy"), Locale.getDefault());
                } else {
                    sdfDateLabel = new SimpleDateFormat("EEE", Locale.getDefault());
                }
                stepSkipFromX = 0;
                // A two-unit x gap is used only when the multiplication factor is exactly 1.0.
                xGapCalculate = Constants.multiplicationFactor == 1.0 ? 2 : 0;
            } else if (viewType.equals("MONTH")) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                // A parse failure here is logged and leaves dates empty rather than reaching the
                // outer catch.
                try {
                    final Date startDate = sdf1.parse(arrGraphDates.get(0).getStartDate());
                    final Date endDate = sdf1.parse(arrGraphDates.get(0).getEndDate());
                    calendar.setTime(startDate);
                    final int numberOfDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.setTime(endDate);
                    // Walks back from the end date by the start month's length; with a 30-day
                    // start month and an end on day 30, the day becomes 30 - 30 + 1 = 1, and the
                    // lenient Calendar rolls into the prior month when the result is zero or
                    // negative.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - numberOfDays + 1);
                    dates.addAll(GraphUtilities.generateDateLables(calendar.getTime(), endDate, 2678400000L, xAxisSteps));
                } catch (ParseException e) {
                    Log.e(TAG, "emptyGraphViewData()", e);
                    log.error("emptyGraphViewData() - ", e);
                }
                String pattern;
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    pattern = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
                } else {
                    pattern = Constants.DATE_FORMAT.substring(0, 5);
                }
                sdfDateLabel = new SimpleDateFormat(pattern.replace("yyyy", "yy"), Locale.getDefault());
                stepSkipFromX = 6;
                xGapCalculate = 0;
            } else if (viewType.equals("Year")) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                try {
                    final Date startDate = sdf1.parse(arrGraphDates.get(0).getStartDate());
                    final Date endDate = sdf1.parse(arrGraphDates.get(0).getEndDate());
                    calendar.setTime(endDate);
                    // Moves the end to the first day of its month so the 31-day steps stop at a
                    // month start.
                    calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                    dates.addAll(GraphUtilities.generateDateLables(startDate, calendar.getTime(), 2678400000L, xAxisSteps));
                } catch (ParseException e) {
                    Log.e(TAG, "emptyGraphViewData()", e);
                    log.error("emptyGraphViewData() - ", e);
                }
                String pattern = GraphDatalistHelper.getYearFormat(0, 2, 0);
                sdfDateLabel = new SimpleDateFormat(pattern, Locale.getDefault());
                stepSkipFromX = 0;
                xGapCalculate = 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ArrayList<GraphData> arrGraphValue = new ArrayList<>();
        // Each generated time becomes a point with value 0.0, giving an empty-looking chart over
        // the full range.
        for (long i : dates) {
            arrGraphValue.add(new GraphData(i, 0.0));
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < arrGraphValue.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                String label = sdfDateLabel.format(new Date(arrGraphValue.get(i).date));
                if (viewType.equals("Day")) {
                    // The final Day point is always labelled "24:00" instead of what the formatter
                    // produces for it.
                    if (i == arrGraphValue.size() - 1) {
                        label = "24:00";
                    }
                }
                jsonObject.put("X", label);
                jsonObject.put("Yvalue", arrGraphValue.get(i).graphValue);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Strips every backslash from the serialized array, so escaped slashes in date labels such
        // as "\/" become "/".
        strGraphData = jsonArray.toString().replace("\\", "");

        graphJsonDataList = new ArrayList<>();
        try {
            graphJsonDataList.add(new GraphData(new JSONArray(strGraphData)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Zero is always included, so the y-range covers at least 0 to min; when the target line
        // is on, goal is included too so the line fits on the axis.
        List<Double> values = new ArrayList<>();
        values.add(0.0);
        values.add(Double.parseDouble(String.valueOf(min)));
        if (isTargetLineDisplay) {
            values.add(Double.parseDouble(String.valueOf(goal)));
        }
        double[] extremes = MathHelper.minmax(values);
        // Expected to return min, max and step in that order, or null; on null the range fields
        // keep whatever values they held before.
        double[] graphData = GraphUtilities.getYAxisMaxAndMinValues((int) extremes[0], (int) extremes[1]);

        if (graphData != null) {
            double min1 = graphData[0];
            double max1 = graphData[1];
            double yStep1 = graphData[2];

            // Label count is max divided by step, rounded; for example max 100 and step 10 gives
            // 10 labels.
            int labelCnt1 = (int) Math.round((max1 / yStep1));
            List<Double> yLables = MathHelper.getLabels(min1, max1, labelCnt1);

            // With 11 or more labels, every other one is dropped and the range and gap are read
            // back from the thinned list, so the gap becomes the distance between its first two
            // labels.
            if (yLables.size() >= 11) {
                yLables = GraphUtilities.removeOddLabels(yLables);
                graphMinRange = yLables.get(0).intValue();
                graphMaxRange = yLables.get(yLables.size() - 1).intValue();
                graphYGap = (int) (yLables.get(1) - yLables.get(0));
            } else {
                graphMinRange = (int) min1;
                graphMaxRange = (int) max1;
                graphYGap = (int) (yStep1);
            }
        }

        // The field is only ever set to true here, so a later call with false does not clear an
        // earlier true.
        if (isTargetLineDisplay) {
            targetValue = goal;
            this.isTargetLineDisplay = isTargetLineDisplay;
        }
        setGraphViewProperty(isTargetLineDisplay, fontType, graphTitle, barHorizontalLineColor, arrColors, isShowVerticalLineBetPoints, yPadding, graphTotalHeight);
    }

    /**
     * Copies the shared range, label and step fields into graphView; it relies on
     * graphJsonDataList and the range fields having been filled first, as emptyGraphViewData does.
     */
    protected void setGraphViewProperty(boolean isTargetLineDisplay, Typeface fontType, GraphTitle graphTitle,
                                        int barHorizontalLineColor, int[] arrColors, boolean isShowVerticalLineBetPoints, int yPadding, int graphTotalHeight) {
        graphView.setArrGraphData(graphJsonDataList);
        graphView.setColorsData(arrColors);
        graphView.setBarMinRange(String.valueOf(graphMinRange));
        graphView.setBarMaxRange(String.valueOf(graphMaxRange), graphYGap);
        graphView.setyAxisNumberFormat("integer");
        graphView.setHour12(true);
        graphView.setGraphTitle(graphTitle.toString());

        // Resource lookups need an attached activity; when detached, label size, label color and
        // horizontal line color are left as they were.
        if (getActivity() != null && isAdded()) {
            graphView.setLabelSize(getResources().getDimension(R.dimen.graph_axis_text));
            graphView.setLabelColor(ContextCompat.getColor(getActivity(), R.color.graph_axis_text));
            // The horizontal line color is applied only in the no-target mode, and
            // barHorizontalLineColor must be a color resource id.
            if (!isTargetLineDisplay) {
                graphView.setHorizontalLineColor(ContextCompat.getColor(getActivity(), barHorizontalLineColor));
            }
        }
        graphView.setLabelTypeface(fontType);
        graphView.setBarStepSkipfromX(stepSkipFromX);
        graphView.setxGapCalculate(xGapCalculate);
        graphView.setDayMode(isDayMode);

        // Target mode shows the target line and uses the y step skip; otherwise points are drawn
        // as 5-size circles, the y skip is forced to 0 and vertical lines between points follow
        // the caller's flag.
        if (isTargetLineDisplay) {
            graphView.setTargetValue(targetValue);
            graphView.setTargetLineDisplay(isTargetLineDisplay);
            graphView.setBarYAxisType(yAxisType);
            graphView.setBarStepSkipfromY(stepSkipFromY);
        } else {
            graphView.setPointSize(5);
            graphView.setPoint(true);
            graphView.setPointType("circle");
            graphView.setBarStepSkipfromY(0);
            graphView.setVerticalLineBetPoints(isShowVerticalLineBetPoints);
        }
        graphView.setyPadding(yPadding);

        graphView.setGraphTotalHeight(graphTotalHeight);
    }
}
