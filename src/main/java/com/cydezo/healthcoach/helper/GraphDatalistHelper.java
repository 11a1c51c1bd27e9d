package com.cydezo.healthcoach.helper;

import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.cydezo.util.GraphDateClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the period tabs of the graph views (one GraphDateClass per day, week, month or year that
 * holds readings) and the date patterns their labels use.
 */
public class GraphDatalistHelper {

	private static final String TAG = "GraphDatalistHelper";
	private static final Logger log = LoggerFactory.getLogger(GraphDatalistHelper.class);

	private static final String DAY = "Day";
	private static final String WEEK = "Week";
	private static final String MONTH = "MONTH";
	private static final String YEAR = "Year";

	/**
	 * Returns one period for each reading date in recordDates that lies within the periods of
	 * startDate and endDate (either may come first), newest period first. graphMode is "Day",
	 * "Week", "MONTH" or "Year"; dates are "yyyy-MM-dd", optionally followed by a time. Each period
	 * carries its first and last day as "yyyy-MM-dd" and the tab text in the user's date format.
	 */
	public static ArrayList<GraphDateClass> generateTabLabelsForRecords(String graphMode, String startDate, String endDate,
			List<String> recordDates) {
		ArrayList<GraphDateClass> periods = new ArrayList<>();
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Date first = parseDay(dayFormat, startDate);
		Date last = parseDay(dayFormat, endDate);
		if (first == null || last == null || recordDates == null) {
			return periods;
		}
		if (first.after(last)) {
			Date swap = first;
			first = last;
			last = swap;
		}
		String rangeStart = dayFormat.format(getPeriodStart(graphMode, first));
		String rangeEnd = dayFormat.format(getPeriodEnd(graphMode, last));

		// Keyed by the period's first day, so each period appears once and in date order.
		TreeMap<String, GraphDateClass> byStart = new TreeMap<>();
		for (String recordDate : recordDates) {
			Date day = parseDay(dayFormat, recordDate);
			if (day == null) {
				continue;
			}
			String dayText = dayFormat.format(day);
			if (dayText.compareTo(rangeStart) < 0 || dayText.compareTo(rangeEnd) > 0) {
				continue;
			}
			Date periodStart = getPeriodStart(graphMode, day);
			if (periodStart == null) {
				continue;
			}
			String key = dayFormat.format(periodStart);
			if (!byStart.containsKey(key)) {
				Date periodEnd = getPeriodEnd(graphMode, day);
				GraphDateClass graphDateClass = new GraphDateClass();
				graphDateClass.setStartDate(key);
				graphDateClass.setEndDate(dayFormat.format(periodEnd));
				graphDateClass.setShowDate(getShowDate(graphMode, periodStart, periodEnd));
				byStart.put(key, graphDateClass);
			}
		}
		periods.addAll(byStart.descendingMap().values());
		return periods;
	}

	/**
	 * Index of the period in graphDates that holds measurementTime ("yyyy-MM-dd ..."), or 0 when
	 * none does.
	 */
	public static int getLabelIndex(List<GraphDateClass> graphDates, String measurementTime) {
		if (graphDates == null || measurementTime == null || measurementTime.length() < 10) {
			return 0;
		}
		String day = measurementTime.substring(0, 10);
		for (int i = 0; i < graphDates.size(); i++) {
			GraphDateClass graphDate = graphDates.get(i);
			if (day.compareTo(graphDate.getStartDate().substring(0, 10)) >= 0
					&& day.compareTo(graphDate.getEndDate().substring(0, 10)) <= 0) {
				return i;
			}
		}
		Log.d(TAG, "getLabelIndex() no period for " + measurementTime);
		return 0;
	}

	/**
	 * The last millisecond (23:59:59.999) of the given date's day.
	 */
	public static Date getMaximumOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
		return calendar.getTime();
	}

	/**
	 * A date pattern in the order and with the separators of Constants.DATE_FORMAT that keeps only
	 * the parts with a non-zero letter count: dayLetters for "d", monthLetters for "M",
	 * yearLetters for "y". For "dd.MM.yyyy", (2, 2, 0) gives "dd.MM" and (0, 2, 0) gives "MM".
	 */
	public static String getYearFormat(int dayLetters, int monthLetters, int yearLetters) {
		String dateFormat = Constants.DATE_FORMAT != null ? Constants.DATE_FORMAT : "yyyy-MM-dd";
		StringBuilder pattern = new StringBuilder();
		String separator = "";
		int i = 0;
		while (i < dateFormat.length()) {
			char c = dateFormat.charAt(i);
			int j = i;
			while (j < dateFormat.length() && dateFormat.charAt(j) == c) {
				j++;
			}
			int letters = c == 'd' ? dayLetters : c == 'M' ? monthLetters : c == 'y' ? yearLetters : -1;
			if (letters < 0) {
				separator = dateFormat.substring(i, j);
			} else if (letters > 0) {
				if (pattern.length() > 0) {
					pattern.append(separator);
				}
				for (int k = 0; k < letters; k++) {
					pattern.append(c);
				}
			}
			i = j;
		}
		return pattern.toString();
	}

	private static Date parseDay(SimpleDateFormat dayFormat, String date) {
		if (date == null || date.length() < 10) {
			return null;
		}
		try {
			return dayFormat.parse(date.substring(0, 10));
		} catch (ParseException e) {
			Log.e(TAG, "parseDay()", e);
			log.error("parseDay() - ", e);
			return null;
		}
	}

	private static Date getPeriodStart(String graphMode, Date day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		if (WEEK.equals(graphMode)) {
			GraphUtilities.getFirstDayOfTheWeek(calendar);
		} else if (MONTH.equals(graphMode)) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		} else if (YEAR.equals(graphMode)) {
			calendar.set(Calendar.DAY_OF_YEAR, 1);
		} else if (!DAY.equals(graphMode)) {
			return null;
		}
		return calendar.getTime();
	}

	private static Date getPeriodEnd(String graphMode, Date day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);
		if (WEEK.equals(graphMode)) {
			GraphUtilities.getLastDayOfTheWeek(calendar);
		} else if (MONTH.equals(graphMode)) {
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		} else if (YEAR.equals(graphMode)) {
			calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
		}
		return calendar.getTime();
	}

	private static String getShowDate(String graphMode, Date periodStart, Date periodEnd) {
		if (WEEK.equals(graphMode)) {
			SimpleDateFormat format = new SimpleDateFormat(getYearFormat(2, 2, 0), Locale.getDefault());
			return format.format(periodStart) + " - " + format.format(periodEnd);
		} else if (MONTH.equals(graphMode)) {
			return new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(periodStart);
		} else if (YEAR.equals(graphMode)) {
			return new SimpleDateFormat("yyyy", Locale.getDefault()).format(periodStart);
		}
		String dateFormat = Constants.DATE_FORMAT != null ? Constants.DATE_FORMAT : "yyyy-MM-dd";
		return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(periodStart);
	}
}
