/*
 * Sets the visible time window and the date labels on the x axis of a shared
 * XYMultipleSeriesRenderer, switches a footer button against a white layout, and reformats date
 * strings. setZoomData reads four fields that must be set before it runs: mRenderer,
 * currentGraphMode, fromWhichGraph and isNotificationReceived. currentGraphMode picks the label
 * step (day, week, month or year), and fromWhichGraph picks how wide the window is. Each branch
 * works the same way: it builds label positions, moves the renderer's x minimum and maximum unless
 * a notification was received, and then adds a formatted text label at each position.
 * setFooterView compares the item list size with a total count.
 */
package com.cydezo.healthcoach.overview;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseFragmentNew extends Fragment implements View.OnClickListener {
    /**
     * Tag for android Log.e, which setZoomData calls together with the slf4j logger below when a
     * date can't be parsed.
     */
    private static final String TAG = PulseFragmentNew.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(PulseFragmentNew.class);
    private TextView mFooterButton;
    private LinearLayout mLayoutWhite;
    /**
     * Starts as null, so it has to be assigned before setZoomData runs. setZoomData reads and
     * writes its x axis min and max and adds text labels to it.
     */
    private XYMultipleSeriesRenderer mRenderer = null;
    /**
     * Picks the setZoomData branch. Modes 4 and 0 step labels by one day, 1 by one week, 2 by 31
     * days with "MMM" labels, and 3 by 372 days with "yyyy" labels. Any other value makes
     * setZoomData do nothing.
     */
    private int currentGraphMode;
    /**
     * Picks the window width inside a mode. Mode 0 checks 1 or 4, mode 1 checks 0 or 2, and mode 2
     * checks 3 or 1. Modes 4 and 3 ignore it.
     */
    private int fromWhichGraph;
    /**
     * When this is true, setZoomData leaves the x axis range alone and only adds labels.
     */
    private boolean isNotificationReceived;
    /**
     * setFooterView compares its size with datalistTotalMeasurements, so it must be non-null by
     * then.
     */
    private List<PulseOxiItem> mPulseOxiItems;
    private int datalistTotalMeasurements;

    /**
     * The window is kept half a label step beyond the outer labels so the first and last labels
     * sit inside the edges. Every branch reads dateLabels.get(0) and the last element, so the
     * generated list must not be empty.
     */
    private void setZoomData(Date from, Date to, long interval) {
        // Set Date for the x axis
        List<Long> dateLabels;
        String dateFormat;
        SimpleDateFormat simpleDateFormat = null;
        if (currentGraphMode == 4) {
            // One day past `to`, so the final label is included.
            Date dateTo = new Date(to.getTime() + 86400000L);
            // 43200000 ms is 12 hours. With the padding below, a reset window runs from dateTo
            // minus 24h to dateTo plus 12h.
            Date dateFrom = new Date(dateTo.getTime() - 43200000L);
            dateLabels = GraphUtilities.generateDateLables(
                    from, dateTo, 86400000L,
                    interval);
            if (!isNotificationReceived) {
                // If the current minimum lies past dateTo, the window is rebuilt around dateTo
                // instead of slid.
                if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                    mRenderer.setXAxisMin(dateFrom.getTime() - 4.32E07);
                    mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                    // Clamp: the minimum never starts more than half a day before the first label.
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                        mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                    }
                } else {
                    // Otherwise slide half a day earlier and clamp, then set the max. Example: if
                    // the min lands on label L minus 12h, the max becomes L plus 12h, unless that
                    // passes the last label plus 12h.
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                    }
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 4.32E07 + 4.32E07);
                    if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                        mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 4.32E07);
                    }
                }
            }
            // Builds a short label pattern from Constants.DATE_FORMAT. "yyyy-MM-dd" gives "MM-dd".
            // Any other pattern keeps its first 6 characters, so "yyyy/MM/dd" becomes "yyyy/M" and
            // then "yy/M".
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 6);
            }
            dateFormat = dateFormat.replace("yyyy", "yy");
            simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            // Each label position in ms is formatted with that short pattern.
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormat.format(dateLabel));
            }
        } else if (currentGraphMode == 0) {
            Date dateTo = new Date(to.getTime() + 86400000L);
            Date dateFrom = null;
            // 2592000000 ms is 30 days and 172800000 ms is 2 days, so fromWhichGraph chooses a
            // 30-day or a 2-day reset window.
            if (fromWhichGraph == 1) {
                dateFrom = new Date(dateTo.getTime() - 2592000000L);
            } else if (fromWhichGraph == 4) {
                dateFrom = new Date(dateTo.getTime() - 172800000L);
            }
            dateLabels = GraphUtilities.generateDateLables(
                    from, dateTo, 86400000L,
                    interval);
            if (!isNotificationReceived) {
                if (fromWhichGraph == 1) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(dateFrom.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                            mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        } else if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            // Past the last label: the minimum moves to half a day before the last
                            // label.
                            mRenderer.setXAxisMin(dateLabels.get(dateLabels.size() - 1) - 4.32E07);
                            mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                        }
                        // The slid window spans 30 days plus the 12h padding on each side.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 2.592E09 + 4.32E07);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 4.32E07);
                        }
                    }
                } else if (fromWhichGraph == 4) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(dateFrom.getTime() - 4.32E07);
                        mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                            mRenderer.setXAxisMax(dateTo.getTime() + 4.32E07);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 4.32E07);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 4.32E07);
                        }
                        // The same as above with a 2-day span: min plus 1.728E08 ms plus 12h.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 1.728E08 + 4.32E07);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 4.32E07);
                        }
                    }
                }
            }
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 6);
            }
            dateFormat = dateFormat.replace("yyyy", "yy");
            simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormat.format(dateLabel));
            }
        } else if (currentGraphMode == 1) {
            Date dateTo = null;
            Date dateFrom = null;
            try {
                // Both ends are snapped to week boundaries by formatting and then parsing
                // "yyyy-MM-dd". This drops the time of day.
                SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.getDefault());
                Calendar calendarDateFormat = Calendar.getInstance();
                calendarDateFormat.setTime(to);
                String dat = simpleDateFormatYear.format(
                        GraphUtilities.getLastDayOfWeek(calendarDateFormat).getTime());
                dateTo = simpleDateFormatYear.parse(dat);
                // One week (604800000 ms) past the last day of the week containing `to`.
                dateTo = new Date(dateTo.getTime() + 604800000L);
                if (fromWhichGraph == 0) {
                    // 3628800000 ms is 6 weeks and 7257600000 ms is 12 weeks, counted back from
                    // dateTo.
                    dateFrom = new Date(dateTo.getTime() - 3628800000L);
                } else if (fromWhichGraph == 2) {
                    dateFrom = new Date(dateTo.getTime() - 7257600000L);
                }
                // Set Date for the x axis
                calendarDateFormat.setTime(dateFrom);
                String dateFrom1 = simpleDateFormatYear.format(
                        GraphUtilities.getFirstDayOfWeek(calendarDateFormat).getTime());
                // dateFrom is moved to the first day of its week, so a reset window starts on a
                // week boundary.
                dateFrom = simpleDateFormatYear.parse(dateFrom1);
                // Maintain the minimum value
                // one extra week
                // before the first date
                calendarDateFormat.setTime(from);
                dateFrom1 = simpleDateFormatYear.
                        format(GraphUtilities.getFirstDayOfWeek(calendarDateFormat).
                                getTimeInMillis() - 604800000L);
                // `from` is reassigned here, so the week labels start one week before the week
                // that holds the original `from`.
                from = simpleDateFormatYear.parse(dateFrom1);
            } catch (ParseException e) {
                // If parsing fails, the error is logged and the method continues with whatever
                // dates were already set.
                Log.e(TAG, "setZoomData()", e);
                log.error("setZoomData() - ", e);
            }
            // Week labels are stepped 7 days (604800000 ms) apart.
            dateLabels = GraphUtilities.generateDateLables(
                    from, dateTo, 604800000L,
                    interval);
            if (!isNotificationReceived) {
                if (fromWhichGraph == 0) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        // 3.024E08 ms is 3.5 days, half of the 7-day label step. It pads both
                        // sides the way 12 hours does for the daily labels.
                        mRenderer.setXAxisMin(dateFrom.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                        }
                        // The slid window spans 6 weeks (3.6288E09 ms) plus the half-week padding.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 3.6288E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 3.024E08);
                        }
                    }
                } else if (fromWhichGraph == 2) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(dateFrom.getTime() - 3.024E08);
                        mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                            mRenderer.setXAxisMax(dateTo.getTime() + 3.024E08);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 3.024E08);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 3.024E08);
                        }
                        // The 12-week case: 7.2576E09 ms plus the half-week padding.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 7.2576E09 + 3.024E08);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 3.024E08);
                        }
                    }
                }
            }
            if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                dateFormat = Constants.DATE_FORMAT.substring(5, Constants.DATE_FORMAT.length());
            } else {
                dateFormat = Constants.DATE_FORMAT.substring(0, 6);
            }
            dateFormat = dateFormat.replace("yyyy", "yy");
            simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormat.format(dateLabel));
            }
        } else if (currentGraphMode == 2) {
            // Labels start on the first day of the year of `from`. Calendar months are zero-based,
            // so 0 is January.
            Calendar calendarDateFormatForYear1 = Calendar.getInstance();
            calendarDateFormatForYear1.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarDateFormatForYear1.setTime(from);
            calendarDateFormatForYear1.set(Calendar.MONTH, 0);
            calendarDateFormatForYear1.set(Calendar.DAY_OF_MONTH, 1);
            Date dateFrom = calendarDateFormatForYear1.getTime();
            calendarDateFormatForYear1.setTime(to);
            // Sets month index 10 and day 31 in the year of `to`. dateTo then adds 31 days
            // (2678400000 ms), the same as the label step.
            calendarDateFormatForYear1.set(Calendar.MONTH, 10);
            calendarDateFormatForYear1.set(Calendar.DAY_OF_MONTH, 31);
            Date monthEnd = calendarDateFormatForYear1.getTime();
            Date dateTo = new Date(monthEnd.getTime() + 2678400000L);
            Date mDateFrom = null;
            if (fromWhichGraph == 3) {
                // 64281600000 ms is 24 steps of 31 days and 13392000000 ms is 5 steps, counted
                // back from monthEnd.
                mDateFrom = new Date(monthEnd.getTime() - 64281600000L);
            } else if (fromWhichGraph == 1) {
                mDateFrom = new Date(monthEnd.getTime() - 13392000000L);
            }
            // The step and the interval are both 31 days, so labels fall about one month apart.
            dateLabels = GraphUtilities.generateDateLables(
                    dateFrom, dateTo, 2678400000L,
                    2678400000L);
            if (!isNotificationReceived) {
                if (fromWhichGraph == 3) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        // 1.3392E09 ms is 15.5 days, half of the 31-day step, used as padding.
                        mRenderer.setXAxisMin(mDateFrom.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                        }
                        // The slid window is 24 steps (6.42816E10 ms) plus padding. The
                        // fromWhichGraph 1 case below uses 5 steps.
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 6.42816E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.3392E09);
                        }
                    }
                } else if (fromWhichGraph == 1) {
                    if (mRenderer.getXAxisMin() > dateTo.getTime()) {
                        mRenderer.setXAxisMin(mDateFrom.getTime() - 1.3392E09);
                        mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                            mRenderer.setXAxisMax(dateTo.getTime() + 1.3392E09);
                        }
                    } else {
                        mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.3392E09);
                        if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                            mRenderer.setXAxisMin(dateLabels.get(0) - 1.3392E09);
                        }
                        mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 1.3392E10 + 1.3392E09);
                        if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                            mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.3392E09);
                        }
                    }
                }
            }
            // Month labels use the locale's short month name.
            SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat(
                    "MMM", Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormatYear.format(dateLabel));
            }
        } else if (currentGraphMode == 3) {
            // Both ends are snapped to January 1 of their years.
            Calendar calendarDateFormatForYear = Calendar.getInstance();
            calendarDateFormatForYear.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarDateFormatForYear.setTime(from);
            calendarDateFormatForYear.set(Calendar.MONTH, 0);
            calendarDateFormatForYear.set(Calendar.DAY_OF_MONTH, 1);
            Date dateFrom = calendarDateFormatForYear.getTime();
            calendarDateFormatForYear.setTime(to);
            calendarDateFormatForYear.set(Calendar.MONTH, 0);
            calendarDateFormatForYear.set(Calendar.DAY_OF_MONTH, 1);
            Date dateTo = calendarDateFormatForYear.getTime();
            Date dateToEmpty = new Date(dateTo.getTime());
            // 96422400000 ms is 3 label steps of 372 days, so a reset window covers three years
            // before dateTo.
            Date dateFromEmpty = new Date(dateTo.getTime() - 96422400000L);
            // The step is 372 days (32140800000 ms), about one year per label.
            dateLabels = GraphUtilities.generateDateLables(
                    dateFrom, dateTo, 32140800000L,
                    currentGraphMode);
            //set the range also
            if (!isNotificationReceived) {
                if (mRenderer.getXAxisMin() > dateToEmpty.getTime()) {
                    // 1.60704E10 ms is 186 days, half of the yearly step.
                    mRenderer.setXAxisMin(dateFromEmpty.getTime() - 1.60704E10);
                    mRenderer.setXAxisMax(dateToEmpty.getTime() + 1.60704E10);
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 1.60704E10);
                        mRenderer.setXAxisMax(dateToEmpty.getTime() + 1.60704E10);
                    }
                } else {
                    mRenderer.setXAxisMin(mRenderer.getXAxisMin() - 1.60704E10);
                    if (mRenderer.getXAxisMin() < dateLabels.get(0)) {
                        mRenderer.setXAxisMin(dateLabels.get(0) - 1.60704E10);
                    }
                    // The slid window spans three yearly steps plus the half-step padding.
                    mRenderer.setXAxisMax(mRenderer.getXAxisMin() + 9.64224E10 + 1.60704E10);
                    if (mRenderer.getXAxisMax() > dateLabels.get(dateLabels.size() - 1)) {
                        mRenderer.setXAxisMax(dateLabels.get(dateLabels.size() - 1) + 1.60704E10);
                    }
                }
            }
            // Year labels show only the four-digit year.
            SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat(
                    "yyyy", Locale.getDefault());
            for (Long dateLabel : dateLabels) {
                mRenderer.addXTextLabel(dateLabel, simpleDateFormatYear.format(dateLabel));
            }
        }
    }

    private void setFooterView() {
        // Example: with 10 items and a total of 20, 7 < 20, so the footer button is shown. With 25
        // items and a total of 20, 22 < 20 is false, so the white layout is shown instead.
        if (mPulseOxiItems.size() - 3 < datalistTotalMeasurements) {
            mFooterButton.setVisibility(View.VISIBLE);
            mLayoutWhite.setVisibility(View.GONE);
        } else {
            mFooterButton.setVisibility(View.GONE);
            mLayoutWhite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method returns date String as per date format set.
     *
     * @param inputDateFormat
     * @param outputDateFormat
     * @param date
     * @return formatted date string based on date format setting
     */
    private String getFormattedDate(String inputDateFormat, String outputDateFormat, String date) {
        // Parses `date` with inputDateFormat in the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                inputDateFormat,
                Locale.getDefault());
        // Stays empty for null, empty or unparseable input.
        String formattedDate = "";
        try {
            // Null or empty input skips parsing and returns "".
            if (date != null && !date.equals("") && date.length() > 0) {
                Date date1 = simpleDateFormat.parse(date);
                // The output pattern comes from Constants.DATE_FORMAT: "MM-dd" for "yyyy-MM-dd",
                // otherwise its first 5 characters, for example "dd/MM" from "dd/MM/yyyy".
                if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                    outputDateFormat = Constants.DATE_FORMAT.
                            substring(5, Constants.DATE_FORMAT.length());
                } else {
                    outputDateFormat = Constants.DATE_FORMAT.substring(0, 5);
                }

                simpleDateFormat = new SimpleDateFormat(outputDateFormat, Locale.getDefault());
                formattedDate = simpleDateFormat.format(date1);
            }
        } catch (ParseException e) {
            // A ParseException is printed, and the method returns "".
            e.printStackTrace();
        }
        return formattedDate;
    }

}
