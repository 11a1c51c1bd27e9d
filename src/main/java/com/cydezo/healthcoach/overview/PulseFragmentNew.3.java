/*
 * Builds the pulse and SpO2 chart for a day, week, month or year range and fills its axis labels.
 * fillData turns the current mode text and tab into a yyyy-MM-dd start and end date and hands them
 * to FetchGraphDataTask on the thread pool. setXAxisLabels adds each PulseOxiGraphData entry to
 * the two series, then sets the x range and date labels, and setYAxisLabels fits one y scale to
 * both measures. The methods share mRenderer, the series, the per-range date lists, currentTab and
 * the isGraphReset flag, which setXAxisLabels clears once it has rebuilt the labels.
 */
package com.cydezo.healthcoach.overview;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseOxiGraphData;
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
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.MathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseFragmentNew extends Fragment implements View.OnClickListener {
        private static final String TAG = PulseFragmentNew.class.getSimpleName();
        private final Logger log = LoggerFactory.getLogger(PulseFragmentNew.class);
        private XYMultipleSeriesRenderer mRenderer = null;
        /**
         * Number that picks how points are placed: 2 (and -1 in Year mode) puts them at month
         * starts, 3 at year starts, 4 at times within a day, and 1 or any other value at whole
         * days; it also sets the label step in setXAxisLabels.
         */
        private int currentGraphMode;
        private TimeSeries pulseSeries;
        private TimeSeries spo2Series;
        private PulseDataHelper mPulsedataHelper;

        /**
         * Range name that setXAxisLabels matches against "Day", "Week", "MONTH" and "Year" to
         * choose how the x axis is laid out.
         */
        private String currentGraph;

    /**
     * Range name that fillData matches case-sensitively, so "MONTH" must be upper case while the
     * others are not; any other text yields empty dates and no fetch.
     */
    private String currentGraphModeText;

    /**
     * Start and end date strings for each selectable period, indexed by currentTab; when a list is
     * null or empty, fillData falls back to a range around today.
     */
    private ArrayList<GraphDateClass> graphDateClassesForDay = null;
        private ArrayList<GraphDateClass> graphDateClassesForWeek = null;
        private ArrayList<GraphDateClass> graphDateClassesForMonth = null;
        private ArrayList<GraphDateClass> graphDateClassesForYear = null;

        /**
         * When set, the next setXAxisLabels call rebuilds the full range labels and axis bounds
         * for the tab and clears the flag; otherwise it passes the data range to setZoomData.
         */
        private boolean isGraphReset;
        /**
         * When set, the Day layout keeps the current x-axis bounds instead of centring them on the
         * last day.
         */
        private boolean isNotificationReceived;
        private int currentTab;

    /**
     * Resolves the date range to load, then starts the fetch only if both dates were found; a
     * failed parse leaves a date empty and skips the fetch.
     */
    public void fillData(String graphMode) {
        String startDate = "";
        String endDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if(currentGraphModeText.equals("Day")){
            if(graphDateClassesForDay != null && graphDateClassesForDay.size() > 0) {
                try {
                    // Parsing and reformatting brings the stored strings into plain yyyy-MM-dd
                    // form, dropping any trailing time text that the parser ignores.
                    startDate = sdf.format(sdf.parse(graphDateClassesForDay.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForDay.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // Without tab ranges, the day view loads only today, so start equals end.
                Calendar calendar = Calendar.getInstance();
                endDate = sdf.format(calendar.getTime());
                startDate = endDate;
            }
        }else if(currentGraphModeText.equals("Week")){
            if(graphDateClassesForWeek != null && graphDateClassesForWeek.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForWeek.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                endDate = sdf.format(calendar.getTime());
                // Calendar is lenient by default, so a day below 1 rolls into the previous month;
                // on the 3rd, the day becomes -4 and the result lands seven days back in the prior
                // month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 7);
                startDate = sdf.format(calendar.getTime());
            }
        }else if(currentGraphModeText.equals("MONTH")){
            if(graphDateClassesForMonth != null && graphDateClassesForMonth.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForMonth.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                // The fallback month runs from the first to the last day of the current month,
                // using the real length of that month.
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                endDate = sdf.format(calendar.getTime());
                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                startDate = sdf.format(calendar.getTime());
            }
        }else if(currentGraphModeText.equals("Year")){
            if(graphDateClassesForYear != null && graphDateClassesForYear.size() > 0) {
                try {
                    startDate = sdf.format(sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate()));
                    endDate = sdf.format(sdf.parse((graphDateClassesForYear.get(currentTab).getEndDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                // Sets the month to the last one, then the day to that month's maximum, so the end
                // is the year's final day; the start is built the same way from the minimums.
                calendar.set(Calendar.MONDAY, calendar.getActualMaximum(Calendar.MONTH));
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                endDate = sdf.format(calendar.getTime());
                calendar.set(Calendar.MONDAY, calendar.getActualMinimum(Calendar.MONTH));
                calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
                startDate = sdf.format(calendar.getTime());
            }
        }

        // Both dates must be non-empty, since an unknown mode text or a parse failure leaves them
        // as "".
        if(!startDate.equals("") && !endDate.equals("")){
            GraphDataClass graphDataClass = new GraphDataClass();
            graphDataClass.setType(currentGraphModeText);
            graphDataClass.setCurrentGraphMode(currentGraphMode);
            graphDataClass.setStartDate(startDate);
            graphDataClass.setEndDate(endDate);

            FetchGraphDataTask getData = new FetchGraphDataTask();

            // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, graphDataClass);
        }
    }

    /**
     * graphMode decides how each point is dated, while currentGraph decides the axis layout
     * afterwards; the x text labels are cleared first so that only this call's labels remain.
     */
    public void setXAxisLabels(ArrayList<PulseOxiGraphData> mpulseData, String graphMode) {
        Date date = null;
        Date startDate = null;
        Date endDate = null;
        int temp = 1;
        int counter = 0;
        mRenderer.clearXTextLabels();
        // the list is walked from its last entry to its first one
        for (counter = (mpulseData.size()-1); counter >= 0; counter--) {
            PulseOxiGraphData pulseData;
            try {
                pulseData = mpulseData.get(counter);
                if (graphMode.equals("Day") || graphMode.equals("Week") || graphMode.equals("MONTH")) {
                    if (currentGraphMode == 2) {
                        // Parsing only month and year gives the first day of that month, so each
                        // monthly value sits at a month start.
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(pulseData.getMonth() + "-" + pulseData.getYear());
                        // Only rows with a day duration of 0 are plotted here; in mode 4 the rule
                        // is reversed.
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }

                    } else if (currentGraphMode == 3) {
                        // Yearly values are placed on the first date returned for that year.
                        List<Date> curDates = GraphUtilities.getYearsStartEndDate(pulseData.getYear());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(curDates.get(0), pulseData.getSpo2());
                            pulseSeries.add(curDates.get(0), pulseData.getPulse());
                        }
                        date = curDates.get(0);

                    } else if (currentGraphMode == 4) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // Mode 4 plots intraday rows at the date plus the time given for their
                        // duration slot; the date is then reset to midnight so the axis range
                        // works in whole days.
                        date = sdf.parse(pulseData.getDate() + " " + mPulsedataHelper.getDayDurationTime(pulseData.getDayDuration()));
                        if (pulseData.getDayDuration() != 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = sdf.parse(pulseData.getDate());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(pulseData.getDate());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }

                    }
                } else if (graphMode.equals("Year")) {
                    // Year mode also treats -1 as monthly placement; otherwise this block matches
                    // the one above.
                    if (currentGraphMode == 2 || currentGraphMode == -1) {
                        date = new SimpleDateFormat("MM-yyyy", Locale.getDefault()).parse(pulseData.getMonth() + "-" + pulseData.getYear());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                    } else if (currentGraphMode == 3) {
                        List<Date> curDates = GraphUtilities.getYearsStartEndDate(pulseData.getYear());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(curDates.get(0), pulseData.getSpo2());
                            pulseSeries.add(curDates.get(0), pulseData.getPulse());
                        }
                        date = curDates.get(0);
                    } else if (currentGraphMode == 4) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        date = sdf.parse(pulseData.getDate() + " " + mPulsedataHelper.getDayDurationTime(pulseData.getDayDuration()));
                        if (pulseData.getDayDuration() != 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        date = sdf.parse(pulseData.getDate());
                    } else {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(pulseData.getDate());
                        if (pulseData.getDayDuration() == 0)
                        {
                            spo2Series.add(date, pulseData.getSpo2());
                            pulseSeries.add(date, pulseData.getPulse());
                        }
                    }
                }
                // temp is incremented even when an entry throws, so if the first entry fails,
                // startDate stays null.
                if (temp == 1)
                    startDate = date;
                else endDate = date;
            } catch (Exception e) {
                Log.e(TAG, "setXAxisLabels()", e);
                log.error("setXAxisLabels() - ", e);
            }
            temp++;
        }
        // With a single entry, the loop never sets endDate, so the range collapses to that one
        // date.
        if (mpulseData.size() == 1)
            endDate = startDate;
        long baseInterval = 24 * 60 * 60 * 1000;// one day
        long interval = 0;
        // The 31L and 12L literals force long arithmetic; 31 * 86,400,000 ms is 2,678,400,000,
        // which exceeds the int limit, while a week (604,800,000) still fits in int.
        if (currentGraphMode == 2)
            interval = 31L * 24 * 60 * 60 * 1000;//one month
        else if (currentGraphMode == 1)
            interval = 7 * 24 * 60 * 60 * 1000;//one week
        else if (currentGraphMode == 3)
            interval = 12L * 31 * 24 * 60 * 60 * 1000;//one year
        else interval = 1 * 24 * 60 * 60 * 1000;//one Day

        if (currentGraph.equals("Day")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date time = null;
                try {
                    // Formatting and reparsing truncates endDate to local midnight of its day.
                    time = sdf.parse(sdf.format(endDate));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }
                if(!isNotificationReceived) {
                    // A 12-hour margin on each side centres the single day on the axis.
                    double buffer = 12 * 60 * 60 * 1000;
                    mRenderer.setXAxisMin(time.getTime() - buffer);
                    mRenderer.setXAxisMax(time.getTime() + buffer);
                }
                List<Long> labels = GraphUtilities.generateDateLables(startDate, time, baseInterval, interval);
                // For a date format of exactly "yyyy-MM-dd", the label keeps "MM-dd" from index 5;
                // for any other format, the label uses its first five characters, e.g. "dd-MM"
                // from "dd-MM-yyyy".
                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length())
                        : Constants.DATE_FORMAT.substring(0, 5);
                dateFormat = dateFormat.replace("yyyy", "yy");
                SimpleDateFormat sdf1 = new SimpleDateFormat(dateFormat, Locale.getDefault());
                for (long label : labels) {
                    String text = sdf1.format(new Date(label));
                    mRenderer.addXTextLabel(label, text);
                }
            } else {
                setZoomData(startDate, endDate, interval);
            }
        } else if (currentGraph.equals("Week")) {
            //Day Month Values
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Date startDate1 = null;
                Date endDate1 = null;
                List<Long> labels = new ArrayList<Long>();
                try {
                    // The labels span the selected tab's week, not the data range, so empty days
                    // still get ticks.
                    startDate1 = sdf.parse(graphDateClassesForWeek.get(currentTab).getStartDate());
                    endDate1 = sdf.parse((graphDateClassesForWeek.get(currentTab).getEndDate()));
                    labels.addAll(GraphUtilities.generateDateLables(startDate1, endDate1, 1 * 7 * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String graphDateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length())
                        : Constants.DATE_FORMAT.substring(0, 5);

                graphDateFormat = graphDateFormat.replace("yyyy", "yy");

                SimpleDateFormat format = new SimpleDateFormat(graphDateFormat, Locale.getDefault());
                // With a multiplication factor of 1, every other tick keeps an empty label, so
                // only alternate dates are printed.
                if(Constants.multiplicationFactor == 1){
                    for(int i=0;i<labels.size();i++){
                        if(i%2 == 0){
                            mRenderer.addXTextLabel(labels.get(i), format.format(new Date(labels.get(i))));
                        }else{
                            mRenderer.addXTextLabel(labels.get(i), "");
                        }
                    }
                }else{
                    for (long label : labels) {
                        Log.d("Week Labels", label+" "+format.format(new Date(label)));
                        mRenderer.addXTextLabel(label, format.format(new Date(label)));
                    }
                }
                // 17,280,000 ms is 4.8 hours of padding on each side of the week.
                mRenderer.setXAxisMin(startDate1.getTime() - 17280000L);
                mRenderer.setXAxisMax(endDate1.getTime() + 17280000L);
            } else {
                setZoomData(startDate, endDate, interval);
            }
        } else if (currentGraph.equals("MONTH")) {
            //week month Values
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                Calendar calendar = Calendar.getInstance();
                List<Long> labels = new ArrayList<Long>();
                Date startDate1 = null;
                Date endDate1 = null;
                try {
                    startDate1 = sdf.parse(graphDateClassesForMonth.get(currentTab).getStartDate());
                    endDate1 = sdf.parse((graphDateClassesForMonth.get(currentTab).getEndDate()));

                    calendar.setTime(startDate1);
                    // The length of the start month is used to count back from the end date: with
                    // a 30-day start month and an end on day 30, the start becomes day 1 of that
                    // month.
                    int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                    calendar.setTime(endDate1);
                    // Setting the day to end minus daysInMonth plus 1 relies on lenient rollover
                    // when the result is below 1.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - daysInMonth + 1);
                    startDate1 = calendar.getTime();

                    labels.addAll(GraphUtilities.generateDateLables(startDate1, endDate1, 31L * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat = Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length())
                        : Constants.DATE_FORMAT.substring(0, 5);

                dateFormat = dateFormat.replace("yyyy", "yy");

                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
                for (int i=0;i<labels.size();i++) {
                    // Only every sixth tick is labelled, so a month shows a date roughly weekly.
                    if(i%6 == 0){
                        mRenderer.addXTextLabel(labels.get(i), format.format(new Date(labels.get(i))));
                    }else{
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                }

                // A one-day margin on each side keeps the first and last points off the axis
                // edges.
                mRenderer.setXAxisMin(startDate1.getTime() - 24 * 60 * 60 * 1000);
                mRenderer.setXAxisMax(endDate1.getTime() + 24 * 60 * 60 * 1000);
            } else {
                setZoomData(startDate, endDate, interval);
            }
        } else if (currentGraph.equals("Year")) {
            //Month	Values
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (isGraphReset) {
                isGraphReset = false;
                List<Long> labels = new ArrayList<Long>();
                Calendar cal = Calendar.getInstance();
                Date startDate1 = null;
                Date endDate1 = null;
                try {
                    startDate1 = sdf.parse(graphDateClassesForYear.get(currentTab).getStartDate());
                    cal.setTime(sdf.parse(graphDateClassesForYear.get(currentTab).getEndDate()));
                    // The end is moved to the first of its month so the monthly steps from
                    // startDate1 land on month starts.
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endDate1 = cal.getTime();

                    labels.addAll(GraphUtilities.generateDateLables(startDate1, endDate1, 31L * 24 * 60 * 60 * 1000, interval));
                } catch (ParseException e) {
                    Log.e(TAG, "setXAxisLabels()", e);
                    log.error("setXAxisLabels() - ", e);
                }

                String dateFormat = GraphDatalistHelper.getYearFormat(2, 2, 0);
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());

                for (int i=0;i<labels.size();i++) {
                    if(i%2 == 0){
                        mRenderer.addXTextLabel(labels.get(i), format.format(new Date(labels.get(i))));
                    }else{
                        mRenderer.addXTextLabel(labels.get(i), "");
                    }
                }

                // 892,800,000 ms is about 10.3 days of padding, a third of a 31-day month.
                mRenderer.setXAxisMin(startDate1.getTime() - 892800000L);
                mRenderer.setXAxisMax(endDate1.getTime() + 892800000L);
            } else {
                setZoomData(startDate, endDate, interval);
            }
        }

        // Setting the automatic label count to 0 leaves only the custom text labels added above.
        mRenderer.setXLabels(0);
    }

    /**
     * Spo2 and pulse values go into one list so that both series share a single y scale; an empty
     * list skips everything except turning off the automatic labels, which leaves the earlier Y
     * text labels in place.
     */
    public void setYAxisLabels(ArrayList<PulseOxiGraphData> pulseData, String graphMode) {
        if (pulseData.size() > 0) {
            List<Double> myValues = new ArrayList<Double>();

            for (PulseOxiGraphData data : pulseData) {
                myValues.add(Double.valueOf(data.getSpo2()));
                myValues.add(Double.valueOf(data.getPulse()));
            }

            double[] p = MathHelper.minmax(myValues);

            // The helper returns the rounded minimum, maximum and step, read here as indexes 0, 1
            // and 2.
            double[] minmax = GraphUtilities.getYAxisMaxAndMinValues((int) p[0], (int) p[1]);
            double rendermin = minmax[0];
            double rendermax = minmax[1];
            double interval = minmax[2];

            // The axis extends one step beyond the data on each side, but its minimum is clamped
            // to 0; with a data minimum of 5 and a step of 10, the minimum becomes 0.
            if (!(((int) p[0] - interval) < 0.0)) {
                mRenderer.setYAxisMin((int) p[0] - interval);
            } else {
                mRenderer.setYAxisMin(0.0);
            }
            mRenderer.setYAxisMax((int) p[1] + interval);

            // set the label
            int numRenderLabels = (int) ((rendermax - rendermin) / interval);
            List<Double> labels = MathHelper.getLabels(rendermin, rendermax, numRenderLabels);

            // When there are 11 or more labels, the list is thinned to avoid crowding.
            if (labels.size() >= 11) {
                labels = GraphUtilities.removeOddLabels(labels);
            }
            mRenderer.clearYTextLabels();
            for (Double d : labels) {
                // Values are rounded to whole numbers, and the trailing spaces pad the text away
                // from the axis line.
                mRenderer.addYTextLabel(d, "" + Math.round(d) + "    ");
            }
        }


        mRenderer.setYLabels(0);
    }

}
