/*
 * Computes y-axis bounds and tick steps, finds and counts x values inside the renderer's visible
 * window, and builds date captions and x-axis label timestamps for AChartEngine time charts. Both
 * getYAxisMaxAndMinValues overloads round the data range to a unit, pick a step, then call their
 * matching getFinal/GetFinal helpers to pad one step on each side, returning [start, end, inc].
 * The int triple fits the parameters of getLabels, whose output removeOddLabels can thin. Every
 * caption method except the two-argument getDateRange reads xAxisMin and xAxisMax from the
 * renderer and treats x values as epoch milliseconds, formatted in the default locale and time
 * zone. All methods are static with no shared mutable state, but the Calendar-taking helpers move
 * the Calendar they are given.
 */
package com.obbetia.connect.healthmanager.core.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class related to render UI graphics.
 */
public class GraphUtilities {
	/**
	 * Parse failures in getDateRange are written both to Android's log under this tag and to the
	 * SLF4J logger below.
	 */
	private static final String TAG = GraphUtilities.class.getSimpleName();
	private static final Logger log = LoggerFactory.getLogger(GraphUtilities.class) ;
	public static final int POINT_SIZE = 3;
	public static final int ANNOTATION_POINT_SIZE = 2;
	public static final float LINE_WIDHT = 2;
	public static final float TEXT_SIZE = 8;
	/**
	 * Milliseconds per day. WEEK still fits in int arithmetic (604,800,000), but 31 days is
	 * 2,678,400,000 ms, above Integer.MAX_VALUE, so MONTH and YEAR need the 1000L literal to
	 * multiply as long.
	 */
	public static final long DAY = 1000 * 60 * 60 * 24;
	public static final long WEEK = (1000 * 60 * 60 * 24 * 7);
	/**
	 * MONTH is a fixed 31 days and YEAR is twelve such months (372 days), not calendar lengths.
	 * generateDateLables compares its interval arguments against these exact values with ==.
	 */
	public static final long MONTH = (1000L * 60 * 60 * 24 * 31);
	public static final long YEAR = (1000L * 60 * 60 * 24 * 31 * 12);
	/**
	 * Type names are compared with equals, so case matters: the month type must be passed as
	 * "MONTH", while the others are capitalised words.
	 */
	private static final String TYPE_DAY = "Day";
	private static final String TYPE_WEEK = "Week";
	private static final String TYPE_MONTH = "MONTH";
	private static final String TYPE_YEAR = "Year";
	/**
	 * Mode codes matched against the graphViewMode argument. The label methods test only these
	 * values, and any other code takes the non-month branch for day, week and month types and the
	 * yyyy mask for the year type.
	 */
	private static final int GRAPHDAY = 0;
	private static final int GRAPHWEEK = 1;
	private static final int GRAPHMONTH = 2;
	private static final int GRAPHDAYDURATION = 4;

	public GraphUtilities() {
		super();
	}

	/**
	 * The method will return array of double values which contains 0th index as
	 * minimum Y axis value, 1st index as maximum Y axis value and 2nd index as
	 * increment value.
	 * 
	 * @return double[minValue, maxValue, incrementValue]
	 */

	public static double[] getYAxisMaxAndMinValues(double minValue, double maxValue) {
		// Worked example with min 12 and max 47: the difference of 35 picks unit 10, so start
		// rounds down to 10 and end up to 50. Then 35/20 truncates to 1, and times 10 gives 10, so
		// inc is 10. GetFinalEndValue pushes 50 to 60, GetFinalStartValue pulls 10 to 0, and the
		// result is [0, 60, 10].
		double[] yAxisValues = new double[3];
		double difference = -1, inc = 5, startValue = 0, endValue = 0;

		// Flat data gets a band of one on either side with step 1, e.g. 7 gives [6, 8, 1]. An
		// all-zero series returns null instead, so callers must handle a null array.
		if (maxValue == minValue) {
			startValue = maxValue - 1;
			endValue = maxValue + 1;
			if (maxValue == 0)
				return null;
			difference = 1;
			inc = 1;
		} else {
			difference = maxValue - minValue;
			// Rounding unit: 5 for spans under 30, else 10. Java's % keeps the dividend's sign, so
			// a negative min rounds toward zero here and is then clamped to 0.
			double unit = (difference < 30 ? 5 : 10);

			double surplus = minValue % unit;
			if (surplus == 0)
				startValue = minValue;
			else
				startValue = minValue - surplus;
			if (startValue < 0)
				startValue = 0;

			// End rounds up to the next multiple of the unit, e.g. 47 with unit 10 becomes 50,
			// while an exact multiple stays as it is.
			surplus = maxValue % unit;
			if (surplus == 0)
				endValue = maxValue;
			else
				endValue = maxValue + (unit - surplus);

			// Small spans use steps of 1 or 2. Only for steps under 5 do the GetFinal helpers trim
			// the padding back to within two steps of the data.
			if (difference < 5) {
				inc = 1;
				endValue = GetFinalEndValue(endValue, inc, maxValue);
				startValue = GetFinalStartValue(startValue, inc, minValue);
			} else if (difference < 10) {
				inc = 2;
				endValue = GetFinalEndValue(endValue, inc, maxValue);
				startValue = GetFinalStartValue(startValue, inc, minValue);
			} else {
				// The step comes from the span: half the span, truncated, times ten, then
				// bucketed. For example, a span of 250 gives (int)12.5 = 12, times 10 = 120, which
				// is over 100, so inc is 100.
				int lengthWithInterval = (int) (difference / 20);
				lengthWithInterval = lengthWithInterval * 10;
				if (lengthWithInterval > 25000)
					inc = 25000;
				else if (lengthWithInterval > 10000)
					inc = 10000;
				else if (lengthWithInterval > 5000)
					inc = 5000;
				else if (lengthWithInterval > 1000)
					inc = 1000;
				else if (lengthWithInterval > 500)
					inc = 500;
				else if (lengthWithInterval > 100)
					inc = 100;
				else if (lengthWithInterval >= 50)
					inc = 50;
				else if (lengthWithInterval >= 25)
					inc = 25;
				else if (lengthWithInterval >= 10)
					inc = 10;
				else
					inc = 5;
				endValue = GetFinalEndValue(endValue, inc, maxValue);
				startValue = GetFinalStartValue(startValue, inc, minValue);
			}
		}
		// The returned start is never negative, because every path that left it at or below zero
		// ends here. With a step under 5, an odd end is lowered by one: min 1 and max 4 give start
		// -1 and end 5 from the helpers, which become [0, 4, 1].
		if (startValue <= 0) {
			if (inc < 5)
				if (endValue % 2 != 0)
					endValue--;
			startValue = 0;
		}
		yAxisValues[0] = startValue; // MinValue
		yAxisValues[1] = endValue; // MaxValue
		yAxisValues[2] = inc; // IncrementValue
		return yAxisValues;
	}

	/**
	 * Counts series points whose x lies in [minValue, maxValue], both bounds inclusive. It scans
	 * every item without assuming a sort order.
	 */
	public static int getVisiblePointsCount(TimeSeries series, double minValue, double maxValue) {
		int count = 0;
		int itemCount = series.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			double currentValue = series.getX(i);
			if (currentValue >= minValue && currentValue <= maxValue)
				count++;
		}
		return count;
	}

	/**
	 * Array form of the inclusive count above.
	 */
	public static int getVisiblePointsCount(Double[] values, double minValue, double maxValue) {
		int count = 0;
		for (int i = 0; i < values.length; i++) {
			double currentValue = values[i];
			if (currentValue >= minValue && currentValue <= maxValue)
				count++;
		}
		return count;
	}

	/**
	 * Returns the first value in array order at or above minValue, with no upper-bound check. It
	 * returns 0.0 when none qualifies, which a caller cannot tell apart from a real 0.
	 */
	public static double getFirstVisiblePoint(Double[] values, double minValue) {
		for (int i = 0; i < values.length; i++) {
			double currentValue = values[i];
			if (currentValue >= minValue)
				return currentValue;
		}
		return 0.0;
	}

	/**
	 * Mirror of getFirstVisiblePoint: scans from the end for the last value at or below maxValue,
	 * returning 0.0 when none qualifies.
	 */
	public static double getLastVisiblePoint(Double[] values, double maxValue) {
		for (int i = values.length - 1; i >= 0; i--) {
			double currentValue = values[i];
			if (currentValue <= maxValue)
				return currentValue;
		}
		return 0.0;
	}

	/**
	 * Returns the first value in array order inside the inclusive window, narrowed to float, or -1
	 * when none lies inside.
	 */
	public static float getCurrentPosition(Double[] values, double minValue, double maxValue) {
		for (int i = 0; i < values.length; i++) {
			double currentValue = values[i];
			if (currentValue >= minValue && currentValue <= maxValue)
				return (float) currentValue;
		}
		return -1.0f;
	}

	/**
	 * Series form of the search above, reading x values through getX.
	 */
	public static float getCurrentPosition(TimeSeries series, double minValue, double maxValue) {
		int itemCount = series.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			double currentValue = series.getX(i);
			if (currentValue >= minValue && currentValue <= maxValue)
				return (float) currentValue;
		}
		return -1.0f;
	}

	/**
	 * Builds a "MM/dd to MM/dd" caption from the renderer's text labels. The first point at or
	 * above xAxisMin gives the start, without a check against xAxisMax, and each later point up to
	 * xAxisMax overwrites the end. Labels must parse as MM/dd/yy. The loop stops at the first
	 * point past xAxisMax, so points are taken to be in ascending x order.
	 */
	public static String getDateRange(TimeSeries series, XYMultipleSeriesRenderer renderer) {
		double xAxisMin = renderer.getXAxisMin(), xAxisMax = renderer.getXAxisMax();
		String finalDateLbel = "";
		String lastDateLbel = "";
		int itemCount = series.getItemCount();
		boolean flag = false;
		for (int i = 0; i < itemCount; i++) {
			SimpleDateFormat dateFormatterClien = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
			double point = series.getX(i);
			// Once the start is found, later in-range points replace the end part. A point with no
			// text label leaves the previous end, and an unparseable one is logged and also leaves
			// it.
			if (flag) {
				if (point <= xAxisMax) {
					String ds = renderer.getXTextLabel(point);
					if (ds != null) {
						try {
							Date date = dateFormatterClien.parse(ds);
							lastDateLbel = " to " + new SimpleDateFormat("MM/dd", Locale.getDefault()).format(date);
						} catch (ParseException e) {
							Log.e(TAG, "getDateRange()", e);
							log.error("getDateRange() - ", e) ;
						}
					}
				} else {
					break;
				}
			} else if (point >= xAxisMin) {
				flag = true;
				String label = renderer.getXTextLabel(point);
				// The raw label is stored before parsing, so if it does not match MM/dd/yy the
				// caption starts with the unformatted label.
				finalDateLbel = label != null ? label : "";
				if (finalDateLbel != null) {
					try {
						Date date = dateFormatterClien.parse(finalDateLbel);
						finalDateLbel = new SimpleDateFormat("MM/dd", Locale.getDefault()).format(date);
					} catch (ParseException e) {
						Log.e(TAG, "getDateRange()", e);
						log.error("getDateRange() - ", e) ;
					}
				}
			}
		}
		// With only one point in view, lastDateLbel is empty and the caption is just the start
		// date.
		finalDateLbel = finalDateLbel + lastDateLbel;
		if (finalDateLbel.length() == 0) {
			// No label found in the visible range, fall back to the last item.
			String ds = renderer.getXTextLabel(series.getX(series.getItemCount() - 1));
			// An empty or missing label for the last item leaves the result as an empty string.
			if (ds != null && ds.length() > 0) {
				SimpleDateFormat regularDateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
				try {
					Date date = regularDateFormat.parse(ds);
					finalDateLbel = new SimpleDateFormat("MM/dd", Locale.getDefault()).format(date);
				} catch (ParseException e) {
					Log.e(TAG, "getDateRange()", e);
					log.error("getDateRange() - ", e) ;
				}
			}

		}
		return finalDateLbel;
	}

	/**
	 * Variant that treats x values as epoch milliseconds and formats them as MM-dd in the default
	 * zone, instead of parsing renderer text labels.
	 */
	public static String getDateRange(TimeSeries series, XYMultipleSeriesRenderer renderer, String date_In_Yyyy_Mm_Dd_Pattern) {
		double xAxisMin = renderer.getXAxisMin(), xAxisMax = renderer.getXAxisMax();
		String finalDateLbel = "";
		String lastDateLbel = "";
		int itemCount = series.getItemCount();
		boolean flag = false;
		for (int i = 0; i < itemCount; i++) {
			SimpleDateFormat dateFormatterClien = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			double point = series.getX(i);
			if (flag) {
				if (point <= xAxisMax) {
					Date date = new Date(Double.valueOf(point).longValue());
					lastDateLbel = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
				} else {
					break;
				}
			} else {
				if (point >= xAxisMin) {
					Date date = new Date(Double.valueOf(point).longValue());
					finalDateLbel = new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
					flag = true;
				}
			}
		}
		// Points on the same day give equal labels and collapse to one, and having no later
		// in-range point also returns the start alone. With nothing in view, both parts are empty
		// and the empty string is returned.
		if (finalDateLbel.equals(lastDateLbel)) {
			return finalDateLbel;
		} else {
			return lastDateLbel.length() == 0 ? finalDateLbel : finalDateLbel + " to " + lastDateLbel;
		}

	}

	/**
	 * returns the number of days between startDate and endDate
	 */
	public static int getDaysBetweenTwoDates(Date startDate, Date endDate) {
		// Joda counts whole days in the default time zone and truncates, so 6 days 23 hours gives
		// 6. An end before the start gives a negative count.
		DateTime start = new DateTime(startDate);
		DateTime end = new DateTime(endDate);
		return Days.daysBetween(start, end).getDays();
	}

	/**
	 * returns the number of weeks between startDate and endDate
	 */
	public static int getWeeksBetweenTwoDates(Date startDate, Date endDate) {
		// Whole weeks only, e.g. 13 days gives 1.
		DateTime start = new DateTime(startDate);
		DateTime end = new DateTime(endDate);
		return Weeks.weeksBetween(start, end).getWeeks();
	}

	/**
	 * returns the number of months between startDate and endDate
	 */
	public static int getMonthsBetweenTwoDates(Date startDate, Date endDate) {
		// Whole months by calendar field arithmetic, negative when endDate is earlier than
		// startDate.
		DateTime start = new DateTime(startDate);
		DateTime end = new DateTime(endDate);
		return Months.monthsBetween(start, end).getMonths();
	}

	/**
	 * returns the number of years between startDate and endDate
	 */
	public static int getYearsBetweenTwoDates(Date startDate, Date endDate) {
		DateTime start = new DateTime(startDate);
		DateTime end = new DateTime(endDate);
		return Years.yearsBetween(start, end).getYears();
	}

	/**
	 * returns a list of time intervals between the startDate and endDate with
	 * given interval and subInterval
	 */
	public static List<Long> generateDateLables(Date startDate, Date endDate, long interval, long subInterval) {
		// Labels start at startDate's exact time and step by the fixed-length constants. Only DAY,
		// WEEK or MONTH (with a sub-interval) or YEAR as the interval produce anything; any other
		// interval returns an empty list.
		List<Long> dates = new ArrayList<Long>();
		long start = startDate.getTime();
		long toEndDateTime = endDate.getTime();
		if (interval == DAY || interval == WEEK || interval == MONTH) {
			// regular interval
			if (subInterval == WEEK) {
				// week X axis labels
				while (start <= toEndDateTime) {
					dates.add(start);
					start += WEEK;
				}
			} else {
				if (subInterval == MONTH) {
					// month X axis labels, each at the first day of its month
					while (start <= toEndDateTime + MONTH) {
						// This loop runs one MONTH past endDate so that the month holding endDate
						// is still covered after snapping. Each label keeps the time of day of its
						// step, moved to day 1 of that month.
						Date monthStart = getMonthStartEndDate(new Date(start)).get(0);
						dates.add(monthStart.getTime());
						start += MONTH;
					}
				} else {
					if (subInterval == YEAR) {
						// year X axis labels
						while (start <= toEndDateTime) {
							dates.add(start);
							start += YEAR;
						}
					} else {
						// day X axis labels
						while (start <= toEndDateTime) {
							dates.add(start);
							start += DAY;
						}
					}
				}
			}
		} else {
			// overlap interval
			if (interval == YEAR) {
				// Year overlap runs up to one YEAR past endDate, so when startDate is not after
				// endDate the last label lies beyond endDate. The sub-interval is not consulted
				// for this interval.
				while (start <= toEndDateTime + YEAR) {
					dates.add(start);
					start += YEAR;
				}
			}
		}
		return dates;
	}
	
	/**
	 * Returns [first, last] of the given date's month, both keeping its time of day. Joda supplies
	 * the day bounds for that month (1 and 28 to 31), and Calendar applies them, e.g. any date in
	 * a 30-day month yields day 1 and day 30. The argument need not be the first day.
	 */
	public static List<Date> getMonthStartEndDate(Date firstDayOfCurrentMonth)
	{
		List<Date> monthStartLastDate = new ArrayList<Date>();
		DateTime dt = new DateTime(firstDayOfCurrentMonth);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(firstDayOfCurrentMonth);
	    calendar.set(Calendar.DAY_OF_MONTH, dt.dayOfMonth().getMinimumValue());
	    monthStartLastDate.add(new Date(calendar.getTimeInMillis()));
	    calendar.set(Calendar.DAY_OF_MONTH, dt.dayOfMonth().getMaximumValue());
	    monthStartLastDate.add(new Date(calendar.getTimeInMillis()));

		return monthStartLastDate;
	}
	
	/**
	 * Returns January 1 and December 31 of the given year. The time of day comes from the current
	 * clock, because the Calendar is not cleared.
	 */
	public static List<Date> getYearsStartEndDate(int year)
	{
		List<Date> monthStartLastDate = new ArrayList<Date>();
	    Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.DAY_OF_MONTH, 1);
	    calendar.set(Calendar.MONTH, 0);
	    calendar.set(Calendar.YEAR, year);
	    monthStartLastDate.add(new Date(calendar.getTimeInMillis()));
	    calendar.set(Calendar.DAY_OF_MONTH, 31);
	    calendar.set(Calendar.MONTH, Calendar.DECEMBER);
	    calendar.set(Calendar.YEAR, year);
	    monthStartLastDate.add(new Date(calendar.getTimeInMillis()));

		return monthStartLastDate;
	}

	/**
	 * Length of the date's month, 28 to 31, from Joda in the default zone.
	 */
	public static long getNoOfDaysInMonth(Date date) {
		DateTime dt = new DateTime(date);
		return dt.dayOfMonth().getMaximumValue();
	}
	
	/**
	 * The calendar weeks that the date's month spans, 4 to 6, with the locale's first day of week.
	 */
	public static long getNoOfWeeksInMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
	}
	
	/**
	 * Caption for the visible x window over epoch-millisecond dates. The day and year types take
	 * only the first in-window date. The week and month types join the first and last in-window
	 * dates with " - " even when they match, and give just " - " when none is in view. An unknown
	 * type or a null array gives an empty string.
	 */
	public static String getDateRangeLabels(Double[] dates, XYMultipleSeriesRenderer renderer, String type) {
		String dateLabelRange = "";
		if (dates != null) {
			int itemCount = dates.length;
			double xAxisMin = renderer.getXAxisMin(), xAxisMax = renderer.getXAxisMax();
			if (type.equals(TYPE_DAY)) {
				for (int i = 0; i < itemCount; i++) {
					double point = dates[i];
					if (point >= xAxisMin && point <= xAxisMax) {					
						// The day caption uses the full Constants.DATE_FORMAT pattern.
						dateLabelRange = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault()).format(new Date(Double.valueOf(point).longValue()));
						break;
					}
				}
			} else if (type.equals(TYPE_WEEK)) {
				String finalDateLabel = "";
				String lastDateLabel = "";
				for (int i = 0; i < itemCount; i++) {
					// The first match fixes the start and every later match overwrites the end, so
					// array order decides which dates are shown. The pattern is the first six
					// characters of Constants.DATE_FORMAT.
					if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
						if (finalDateLabel.equals(""))
							finalDateLabel = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.getDefault()).format(new Date(Double.valueOf(dates[i]).longValue()));
						lastDateLabel = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.getDefault()).format(new Date(Double.valueOf(dates[i]).longValue()));
					} else
						continue;
				}
				dateLabelRange = finalDateLabel + " - " + lastDateLabel;
			} else if (type.equals(TYPE_MONTH)) {
				String finalDateLabel = "";
				String lastDateLabel = "";
				for (int i = 0; i < itemCount; i++) {
					if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
						if (finalDateLabel.equals(""))
							finalDateLabel = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.getDefault()).format(new Date(Double.valueOf(dates[i]).longValue()));
						lastDateLabel = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.getDefault()).format(new Date(Double.valueOf(dates[i]).longValue()));
					} else
						continue;
				}
				dateLabelRange = finalDateLabel + " - " + lastDateLabel;
			} else if (type.equals(TYPE_YEAR)) {
				for (int i = 0; i < itemCount; i++) {
					if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
						// The year caption is the four-digit year of the first in-window date.
						dateLabelRange = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date(Double.valueOf(dates[i]).longValue()));
						break;
					} else
						continue;
				}
			}
		}
		return dateLabelRange;
	}

    /**
     * Mode-aware caption. In GRAPHMONTH mode, the day, week and month types show years as a range.
     * Otherwise the day type shows only its first in-view date in the full Constants.DATE_FORMAT,
     * and the week and month types use a shortened date mask. The year type shortens only in day,
     * week and day-duration modes. Range results collapse to one label when start and end match
     * and put two spaces around the dash. With nothing in view, every type returns an empty
     * string.
     */
    public static String getDateRangeLabels(Double[] dates, XYMultipleSeriesRenderer renderer, String type, int graphViewMode) {
        String dateLabelRange = "";

        if (dates != null) {
            int itemCount = dates.length;
            double xAxisMin = renderer.getXAxisMin();
            double xAxisMax = renderer.getXAxisMax();

            if (type.equals(TYPE_DAY)) {
                String dateFormatMask = Constants.DATE_FORMAT;
                if (graphViewMode == GRAPHMONTH)
                    dateFormatMask = "yyyy";
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    double point = dates[i];
                    if (point >= xAxisMin && point <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(Double.valueOf(point).longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(Double.valueOf(point).longValue()));
                    }
                }

                if (graphViewMode == GRAPHMONTH) {
                    if (finalDateLabel.equals(lastDateLabel)) {
                        return finalDateLabel;
                    } else {
                        return finalDateLabel + "  -  " + lastDateLabel;
                    }
                }
                dateLabelRange = finalDateLabel;

            } else if (type.equals(TYPE_WEEK)) {
                String dateFormatMask = "yyyy";
                if (graphViewMode != GRAPHMONTH) {

                    // When DATE_FORMAT equals yyyy-MM-dd (ignoring case), the mask drops its first
                    // four characters, the year, leaving -MM-dd, so captions begin with a hyphen.
                    // Otherwise the mask keeps the first six characters.
                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        dateFormatMask = Constants.DATE_FORMAT
                                .substring(4,
                                        Constants.DATE_FORMAT.length());
                    } else {
                        dateFormatMask = Constants.DATE_FORMAT.substring(0, 6);
                    }
                }
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                    } else
                        continue;
                }
                // Equal labels, as when all in-view dates share one year in month mode, collapse
                // to a single label.
                if (finalDateLabel.equals(lastDateLabel)) {
                    dateLabelRange = finalDateLabel;
                } else {
                    dateLabelRange = finalDateLabel + "  -  " + lastDateLabel;
                }
            } else if (type.equals(TYPE_MONTH)) {
                // Same mask choice and range building as the week type.
                String dateFormatMask = "yyyy";
                if (graphViewMode != GRAPHMONTH) {

                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        dateFormatMask = Constants.DATE_FORMAT
                                .substring(4,
                                        Constants.DATE_FORMAT.length());
                    } else {
                        dateFormatMask = Constants.DATE_FORMAT.substring(0, 6);
                    }
                }
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                    } else
                        continue;
                }
                if (finalDateLabel.equals(lastDateLabel)) {
                    dateLabelRange = finalDateLabel;
                } else {
                    dateLabelRange = finalDateLabel + "  -  " + lastDateLabel;
                }
            } else if (type.equals(TYPE_YEAR)) {
                // The year type keeps yyyy for GRAPHMONTH and for any mode code not listed here.
                String dateFormatMask = "yyyy";
                if ((graphViewMode == GRAPHWEEK)
                        || (graphViewMode == GRAPHDAYDURATION)
                        || graphViewMode == GRAPHDAY) {

                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        dateFormatMask = Constants.DATE_FORMAT
                                .substring(4,
                                        Constants.DATE_FORMAT.length());
                    } else {
                        dateFormatMask = Constants.DATE_FORMAT.substring(0, 6);
                    }
                }
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                    } else
                        continue;
                }

                if (finalDateLabel.equals(lastDateLabel)) {
                    dateLabelRange = finalDateLabel;
                } else {
                    dateLabelRange = finalDateLabel + "  -  " + lastDateLabel;
                }
            }

        }
        return dateLabelRange;
    }

    /**
     * Same logic as the four-argument getDateRangeLabels, differing only in having a single space
     * on each side of the range dash.
     */
    public static String getDateRangeLabelsForHC(Double[] dates, XYMultipleSeriesRenderer renderer,
                                                 String type, int graphViewMode) {
        String dateLabelRange = "";

        if (dates != null) {
            int itemCount = dates.length;
            double xAxisMin = renderer.getXAxisMin();
            double xAxisMax = renderer.getXAxisMax();

            if (type.equals(TYPE_DAY)) {
                String dateFormatMask = Constants.DATE_FORMAT;
                if (graphViewMode == GRAPHMONTH)
                    dateFormatMask = "yyyy";
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    double point = dates[i];
                    if (point >= xAxisMin && point <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(Double.valueOf(point).longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(Double.valueOf(point).longValue()));
                    }
                }

                if (graphViewMode == GRAPHMONTH) {
                    if (finalDateLabel.equals(lastDateLabel)) {
                        return finalDateLabel;
                    } else {
                        return finalDateLabel + " - " + lastDateLabel;
                    }
                }
                dateLabelRange = finalDateLabel;

            } else if (type.equals(TYPE_WEEK)) {
                String dateFormatMask = "yyyy";
                if (graphViewMode != GRAPHMONTH) {

                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        dateFormatMask = Constants.DATE_FORMAT
                                .substring(4,
                                        Constants.DATE_FORMAT.length());
                    } else {
                        dateFormatMask = Constants.DATE_FORMAT.substring(0, 6);
                    }
                }
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                    } else
                        continue;
                }
                if (finalDateLabel.equals(lastDateLabel)) {
                    dateLabelRange = finalDateLabel;
                } else {
                    dateLabelRange = finalDateLabel + " - " + lastDateLabel;
                }
            } else if (type.equals(TYPE_MONTH)) {
                String dateFormatMask = "yyyy";
                if (graphViewMode != GRAPHMONTH) {

                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        dateFormatMask = Constants.DATE_FORMAT
                                .substring(4,
                                        Constants.DATE_FORMAT.length());
                    } else {
                        dateFormatMask = Constants.DATE_FORMAT.substring(0, 6);
                    }
                }
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                    } else
                        continue;
                }
                if (finalDateLabel.equals(lastDateLabel)) {
                    dateLabelRange = finalDateLabel;
                } else {
                    dateLabelRange = finalDateLabel + " - " + lastDateLabel;
                }
            } else if (type.equals(TYPE_YEAR)) {
                String dateFormatMask = "yyyy";
                if ((graphViewMode == GRAPHWEEK)
                        || (graphViewMode == GRAPHDAYDURATION)
                        || graphViewMode == GRAPHDAY) {

                    if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
                        dateFormatMask = Constants.DATE_FORMAT
                                .substring(4,
                                        Constants.DATE_FORMAT.length());
                    } else {
                        dateFormatMask = Constants.DATE_FORMAT.substring(0, 6);
                    }
                }
                String finalDateLabel = "";
                String lastDateLabel = "";
                for (int i = 0; i < itemCount; i++) {
                    if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
                        if (finalDateLabel.equals(""))
                            finalDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                        lastDateLabel = new SimpleDateFormat(dateFormatMask, Locale.getDefault()).format(new Date(dates[i].longValue()));
                    } else
                        continue;
                }

                if (finalDateLabel.equals(lastDateLabel)) {
                    dateLabelRange = finalDateLabel;
                } else {
                    dateLabelRange = finalDateLabel + " - " + lastDateLabel;
                }
            }

        }
        return dateLabelRange;
    }

    /**
     * Week-style caption over the visible window using the first six characters of
     * Constants.DATE_FORMAT. It always joins with " - ", so an empty window gives " - " and a
     * single date appears on both sides.
     */
    public static String getDateRangeLabelsForYear(Double[] dates, XYMultipleSeriesRenderer renderer) {
        String dateLabelRange = "";
        if (dates != null) {
            int itemCount = dates.length;
            double xAxisMin = renderer.getXAxisMin();
            double xAxisMax = renderer.getXAxisMax();

            String finalDateLabel = "";
            String lastDateLabel = "";
            for (int i = 0; i < itemCount; i++) {
                if (dates[i] >= xAxisMin && dates[i] <= xAxisMax) {
                    if (finalDateLabel.equals(""))
                        finalDateLabel = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.getDefault()).format(new Date(dates[i].longValue()));
                    lastDateLabel = new SimpleDateFormat(Constants.DATE_FORMAT.substring(0, 6), Locale.getDefault()).format(new Date(dates[i].longValue()));
                } else
                    continue;
            }
            dateLabelRange = finalDateLabel + " - " + lastDateLabel;
        }
        return dateLabelRange;
    }

    /**
     * Moves the given calendar in place back to Sunday of its week and returns the same object.
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday (4) on day 10 becomes
     * day 7. Results such as day 0 roll into the previous month only on a lenient calendar.
     */
    public static Calendar getFirstDayOfWeek(Calendar calendar) {
        if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)
                    - calendar.get(Calendar.DAY_OF_WEEK) + 1);
        }
        return calendar;
    }

    /**
     * Forward counterpart that mutates its argument: a Wednesday on day 10 moves to Saturday, day
     * 13.
     */
    public static Calendar getLastDayOfWeek(Calendar calendar) {
        if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)
                    + (7 - calendar.get(Calendar.DAY_OF_WEEK)));
        }
        return calendar;
    }

    /**
     * Sets day 1 in place, leaving the time of day as it is.
     */
    public static Calendar getFirstDayOfMonth(Calendar calendar) {
        if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }

    /**
     * Moves the calendar in place to the start of its week: Sunday when
     * Constants.FIRST_DAY_OF_WEEK is 0, and Monday otherwise. In Monday mode, a Sunday (1) moves
     * back six days, and any other day moves back DAY_OF_WEEK minus 2 days, e.g. a Wednesday (4)
     * goes back 2.
     */
    public static Calendar getFirstDayOfTheWeek(Calendar mCalendar) {
        int dayOfTheWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        int factor = 0;
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            factor = (dayOfTheWeek - 1) * -1;
        } else {
            if (dayOfTheWeek == Calendar.SUNDAY) {
                factor = (7 - dayOfTheWeek) * -1;
            } else
                factor = (dayOfTheWeek - 2) * -1;
        }
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + factor);
        return mCalendar;
    }

    /**
     * Finds the week start the same way, then adds six days. In Monday mode on a Sunday, it goes
     * back six days to Monday and forward six to that Sunday, leaving the date unchanged.
     */
    public static Calendar getLastDayOfTheWeek(Calendar mCalendar) {
        int dayOfTheWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        int factor = 0;
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            factor = (dayOfTheWeek - 1) * -1;
        } else {
            if (dayOfTheWeek == Calendar.SUNDAY) {
                factor = (7 - dayOfTheWeek) * -1;
            } else
                factor = (dayOfTheWeek - 2) * -1;
        }
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.get(Calendar.DAY_OF_MONTH) + factor);
        mCalendar.set(Calendar.DAY_OF_MONTH,
                mCalendar.get(Calendar.DAY_OF_MONTH) + 6);
        return mCalendar;
    }

    /**
     * Integer variant with steps in multiples of 60. With min 100 and max 500, the difference of
     * 400 picks unit 120, so start rounds down to 0 and end up to 600. Then 400/300+1 = 2 gives
     * inc 120, the helpers give 720 and -120, and the clamp yields [0, 720, 120].
     */
    public static int[] getYAxisMaxAndMinValues(int min, int max, int unitValue) {
        int[] yAxisValues = new int[3];
        int difference = -1, inc = 60, startValue = 0, endValue = 0;

        // Flat data spreads 120 on either side with inc left at 60, e.g. 50 gives start -70,
        // clamped to 0, so the result is [0, 170, 60]. All-zero data returns null.
        if (max == min) {
            startValue = (min - 120);
            endValue = (max + 120);
            if (max == 0)
                return null;
        } else {
            difference = max - min;

            // Unit 60 for spans under 300, else 120.
            int unit = (difference < 300 ? 60 : 120);

            int surplus = min % unit;
            if (surplus == 0)
                startValue = min;
            else
                startValue = min - surplus;
            if (startValue < 0)
                startValue = 0;

            surplus = max % unit;
            if (surplus == 0)
                endValue = max;
            else
                endValue = max + (unit - surplus);

            // A span of exactly 300 takes the else branch and keeps inc at 60.
            if (difference > 300) {
                // increment grows in steps of 60 per 300 of difference
                int frequency = (difference / 300) + 1;
                inc = 60 * frequency;

                endValue = getFinalEndValue(endValue, inc, max);
                startValue = getFinalStartValue(startValue, inc, min);
            } else {
                endValue = getFinalEndValue(endValue, 60, max);
                startValue = getFinalStartValue(startValue, 60, min);
            }

        }
        // Clamps any non-positive start to 0, as in the double version.
        if (startValue <= 0) {
            if (inc < 5) {
                if (endValue % 2 != 0) {
                    endValue--;
                }
            }
            startValue = 0;
        }
        yAxisValues[0] = startValue; // MinValue
        yAxisValues[1] = endValue; // MaxValue
        yAxisValues[2] = inc; // IncrementValue
        return yAxisValues;
    }

    /**
     * Moves start one step down and snaps it to a multiple of inc. Start 12 with inc 5 gives 7,
     * remainder 2, so 5; start 10 with inc 10 gives 0. Because % keeps the sign, negative
     * intermediates snap toward zero. For inc under 5, it then climbs back until start is within
     * two steps below min.
     */
    public static int getFinalStartValue(int startValue, int inc, int min) {
        // check allignment with mod inc
        int surplus = (startValue - inc) % inc;
        if (surplus == 0)
            startValue = startValue - inc;
        else
            startValue = (startValue - inc) - surplus;

        if (inc < 5) {
            // keep at most 2 * inc between start value and min value
            while ((startValue + (inc * 2)) < min) {
                startValue = startValue + inc;
            }
        }
        return startValue;
    }

    /**
     * Moves end one step up and snaps it to a multiple of inc. End 47 with inc 10 gives 57,
     * remainder 7, so 60, and an exact multiple such as 50 also gives 60. For inc under 5, it then
     * steps back while more than two steps lie above max.
     */
    public static int getFinalEndValue(int endValue, int inc, int max) {
        // check allignment with mod inc
        int remainder = (endValue + inc) % inc;
        if (remainder == 0)
            endValue = endValue + inc;
        else
            endValue = (endValue + inc) + (inc - remainder);
        if (inc < 5) {
            // keep at most 2 * inc between end value and max value
            while ((endValue - (inc * 2)) > max) {
                endValue = endValue - inc;
            }

        }
        return endValue;
    }

    /**
     * Inclusive ticks from start to end by inc, e.g. (0, 720, 120) gives seven values from 0 to
     * 720. When start is at most end, inc must be positive or the loop never ends. A start above
     * end gives an empty list.
     */
    public static List<Double> getLabels(int startValue, int endValue, int inc) {
        List<Double> arrayList = new ArrayList<Double>();

        for (double xValue = (double) startValue; xValue <= endValue; xValue = xValue + (double) inc) {
            arrayList.add(xValue);
        }
        return arrayList;

    }

    /**
     * Removes, in place, the entries at odd positions of the original order and returns the same
     * list, e.g. [0, 120, 240, 360] becomes [0, 240]. The list's iterator must support remove.
     */
    public static List<Double> removeOddLabels(List<Double> label) {
        int labelPos = 0;
        Iterator<Double> labelIterator = label.iterator();
        while (labelIterator.hasNext()) {
            labelIterator.next();
            if (labelPos % 2 != 0) {
                labelIterator.remove();
            }
            labelPos++;
        }
        return label;
    }

    /**
     * Delegates with half-hour labels turned off.
     */
    public static List<Long> generateTimeLables(Date startDate, Date endDate, long interval, long subInterval) {
        return generateTimeLables(startDate, endDate, interval, subInterval, false);
    }

    /**
     * Builds hourly timestamps on endDate's calendar day for hours 0 through 24, with minutes and
     * seconds zeroed but milliseconds carried over from endDate. Hour 24 rolls to midnight of the
     * next day on the default lenient Calendar. That gives 25 entries, or 49 with isHalfHourly,
     * which adds a :30 entry after each hour except the last.
     */
    public static List<Long> generateTimeLables(Date startDate, Date endDate, long interval, long subInterval, boolean isHalfHourly) {
        List<Long> datesArr = new ArrayList<Long>();
        SimpleDateFormat formatter, formatterFinal;
        List<Long> datesArrReturn = new ArrayList<Long>();
        Date nextTime = null;
        for (int i = 0; i <= 24; i++) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            formatterFinal = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR_OF_DAY, i);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);


            System.out.println(formatter.format(calendar.getTime()));

            Log.i("-timeLable-", formatter.format(calendar.getTime()) + " " + formatter.format(10));
            nextTime = calendar.getTime();
            Log.i("-timeLable-", formatter.format(calendar.getTime()) + " " + formatterFinal.format(nextTime));
            datesArr.add(nextTime.getTime());

            if (isHalfHourly) {
                if (i < 24) {

                    // nextTime was captured before this add, so the stored hour entry is
                    // unaffected by the extra 30 minutes.
                    calendar.add(Calendar.MINUTE, 30);
                    datesArr.add(calendar.getTimeInMillis());
                }
            }
        }
        Log.i("-datesarray-", "" + datesArr.size());
        return datesArr;
    }

    /**
     * Double counterpart of getFinalEndValue, called by the double y-axis method. For example, end
     * 10, inc 1 and max 6 first give 11, then the trim loop lowers it to 8.
     */
    public static double GetFinalEndValue(double endValue, double inc, double max) {
        // check allignment with mod inc
        double remainder = (endValue + inc) % inc;
        if (remainder == 0)
            endValue = endValue + inc;
        else
            endValue = (endValue + inc) + (inc - remainder);
        if (inc < 5) {
            // keep at most 2 * inc between end value and max value
            while ((endValue - (inc * 2)) > max) {
                endValue = endValue - inc;
            }
        }
        return endValue;
    }

    /**
     * Double counterpart of getFinalStartValue. For example, start 0, inc 1 and min 3 step down to
     * -1, then climb to 1, the first value where start plus two steps is no longer below 3.
     */
    public static double GetFinalStartValue(double startValue, double inc, double min) {
        // check allignment with mod inc
        double surplus = (startValue - inc) % inc;
        if (surplus == 0)
            startValue = startValue - inc;
        else
            startValue = (startValue - inc) - surplus;

        if (inc < 5) {
            // keep at most 2 * inc between start value and min value
            while ((startValue + (inc * 2)) < min) {
                startValue = startValue + inc;
            }
        }
        return startValue;
    }
}
