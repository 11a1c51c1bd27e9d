/*
 * Turns a list of temperature readings into data for a time chart: it adds points to a time
 * series, sets the chart's x-axis text labels and range, and writes one value per label into a
 * JSON string. setXAxisLabels first walks the readings from the end of the list to the start. For
 * each reading it picks an x date and a y value from the title argument, the graph-mode field and
 * the temperature-format constant. When the reset flag is set, it then builds evenly spaced labels
 * for the period chosen by currentGraph and currentTab, merges the readings onto those labels by
 * timestamp, and stores the result as X/Yvalue JSON. The renderer, series, period lists and string
 * fields must all be set before the method runs.
 */
package com.cydezo.healthcoach.overview;
import android.util.Log;
import android.view.View;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GewichtCalculations;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureGraphData;
import com.cydezo.healthcoach.helper.GraphDatalistHelper;
import com.cydezo.healthcoach.temperature.GraphData;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperatureFragmentNew extends BaseGraphFragment implements
		View.OnClickListener {
	/**
	 * Every exception caught in setXAxisLabels is reported twice, once to the Android log under
	 * this tag and once to the slf4j logger below.
	 */
	private static final String TAG = TemperatureFragmentNew.class.getSimpleName();
	private final Logger log = LoggerFactory
			.getLogger(TemperatureFragmentNew.class);
	/**
	 * Renderer whose x text labels and axis range are rewritten on each call; it must be non-null
	 * before setXAxisLabels runs.
	 */
	private XYMultipleSeriesRenderer mRenderer;
	/**
	 * setXAxisLabels only appends points to this series and never clears it.
	 */
	private TimeSeries mCurrentSeries;
	/**
	 * Each entry holds start and end date strings that are parsed as yyyy-MM-dd, and currentTab
	 * indexes into the list; the month and year lists below work the same way.
	 */
	private ArrayList<GraphDateClass> graphDateClassesForWeek;
	private ArrayList<GraphDateClass> graphDateClassesForMonth;
	private ArrayList<GraphDateClass> graphDateClassesForYear;
	/**
	 * Chooses the label branch by exact match on "Day", "Week", "MONTH" or "Year"; any other value
	 * adds no labels.
	 */
	private String currentGraph;
	/**
	 * Chooses how a reading becomes an x date and sets the label gap: 1 gives a week gap, 2 a
	 * month, 3 a year, and anything else a day; with the Year title, -1 is handled like 2.
	 */
	private int currentGraphMode;
	/**
	 * Index of the selected period; the label branches lower it, and keep it lowered, until it
	 * fits the period list.
	 */
	private int currentTab;
	/**
	 * Labels and axis range are rebuilt only while this is true, and each branch that rebuilds
	 * them sets it back to false.
	 */
	private boolean isGraphReset;
	/**
	 * When true, the Day branch builds labels but leaves the existing x-axis range alone.
	 */
	private boolean isNotificationReceived;

	/**
	 * temperatures must be non-null. An empty list skips the reading loop, but the JSON step still
	 * runs over whatever labels were built.
	 */
	public void setXAxisLabels(ArrayList<TemperatureGraphData> temperatures, String currentTitle) {

		// Index of the last reading; the loop counts down from here, so the list's last element is
		// processed first and gives firstDate.
		int temperaturesSize = temperatures.size() - 1;
		// Clearing the renderer of existing labels
		mRenderer.clearXTextLabels();

		// Rebuilt on each call; it holds the values that get matched onto the axis labels later.
		graphDataList = new ArrayList<GraphData>();
		// Keeps the real hourly readings for the Day title, because graphDataList is replaced by
		// empty time slots in that case.
		ArrayList<GraphData> graphDataListForDayGraph = new ArrayList<GraphData>();
		isDayMode = false;
		int index = 1;

		// Looping through the results we got and adding to graph data
		Date firstDate = null;
		Date lastDate = null;
		Date dayDate = null;

		// With three readings, i runs 2, 1, 0: element 2 sets firstDate, element 1 sets lastDate,
		// then element 0 overwrites lastDate.
		for (int i = temperaturesSize; i >= 0; i--) {
			TemperatureGraphData temperatureData = temperatures.get(i);
			Date date = null;
			try {
				if (currentTitle.equals("Year")) {
					// Parses month and year as "MM-yyyy", so a reading for month 3 lands on the
					// first day of that month.
					if (currentGraphMode == 2 || currentGraphMode == -1) {
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", localeEn);
						date = format.parse(temperatureData.getMonth() + "-"
								+ temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							// Rounds to one decimal before formatting: 36.66 becomes 366.6, rounds
							// to 367, then 36.7. If the formatted string cannot be parsed as a
							// double, the exception is caught below and the reading is skipped.
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp );
						}
						// Uses the first label of a one-day range at the reading's date as the key
						// that later matches this value to an axis label.
						List<Long> dateLabels = GraphUtilities
								.generateDateLables(date, date, 86400000L,
										86400000L);
						// Stores the unrounded Celsius or Fahrenheit value, while the series above
						// gets the rounded, formatted one.
						graphDataList.add(new GraphData(dateLabels.get(0),
										Constants.TEMPERATURE_FORMAT
												.equals("Celsius") ? temperatureData
												.getCelsius() : temperatureData
												.getFahrenheit()));

					} else if (currentGraphMode == 3) {

						// In year mode the first date returned for the reading's year becomes its
						// x position.
						List<Date> dates = GraphUtilities
								.getYearsStartEndDate(temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),
									convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),convertTemp);
						}
						date = dates.get(0);

					} else {
						// With the Year title and any other mode, the reading's full date is the x
						// value; this path adds nothing to graphDataList, so its labels keep zero
						// values.
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd", localeEn);
						date = format.parse(temperatureData.getDate());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}

					}
				} else if (currentTitle.equals("Day") || currentTitle.equals("Week") || currentTitle.equals("MONTH")) {

					// Month and year modes here add only series points; graphDataList gets no
					// entry for them.
					if (currentGraphMode == 2) {
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat format = new SimpleDateFormat("MM-yyyy", localeEn);
						date = format.parse(temperatureData.getMonth() + "-"
								+ temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(date,convertTemp);
						}
					} else if (currentGraphMode == 3) {
						List<Date> dates = GraphUtilities
								.getYearsStartEndDate(temperatureData.getYear());
						if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
							double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),convertTemp);
						}else{
							double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
							double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
							mCurrentSeries.add(dates.get(0),convertTemp );
						}
						date = dates.get(0);
					} else {
						Locale localeEn = Locale.getDefault();
						SimpleDateFormat  format = new SimpleDateFormat(
								"yyyy-MM-dd", localeEn);
						// The yyyy-MM-dd parse gives midnight of the reading's day.
						Date prevDate = format.parse(temperatureData.getDate());

						// For Day, x is that midnight plus the reading's hour with minutes and
						// seconds zeroed, so hour 14 maps to 14:00 of that day.
						if (currentTitle.equals("Day")) {
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", localeEn);
							Calendar cal = Calendar.getInstance();
							cal.setTime(prevDate);
							cal.set(Calendar.HOUR_OF_DAY, temperatureData.getHour());
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							Date d1 = cal.getTime();
							date = d1;
							if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
								double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(d1,convertTemp);
							}else {
								double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(d1, convertTemp);
							}
							// Holds the day of the last reading processed, which is the list's
							// first element; the hour merge after the loop uses it.
							dayDate = prevDate;
							graphDataListForDayGraph.add(new GraphData(d1.getTime(),
									Constants.TEMPERATURE_FORMAT
											.equals("Celsius") ? temperatureData
											.getCelsius() : temperatureData
											.getFahrenheit()));
							// Day graph: one empty entry per time label of that day
							List<Long> dateLabels = GraphUtilities
									.generateTimeLables(prevDate, prevDate,
											86400000L, 86400000L);
							// Recreated for every Day reading, so after the loop it holds zero
							// slots only for the day of the last reading processed.
							graphDataList = new ArrayList<GraphData>();
							for (Long label : dateLabels) {
								graphDataList.add(new GraphData(label, 0));
							}
							isDayMode = true;

						} else{
							if (Constants.TEMPERATURE_FORMAT.equals("Celsius")){
								double temp = Math.round(temperatureData.getCelsius() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(prevDate,convertTemp);
							}else{
								double temp = Math.round(temperatureData.getFahrenheit() * 10.0) / 10.0;
								double convertTemp = Double.parseDouble(GewichtCalculations.getCulturedTemp(getActivity(), temp));
								mCurrentSeries.add(prevDate,convertTemp);
							}
							// Week and MONTH titles key each reading by the first label of its own
							// day.
							format = new SimpleDateFormat("yyyy-MM-dd",
									localeEn);
							date = format.parse(temperatureData.getDate());
							List<Long> dateLabels = GraphUtilities
									.generateDateLables(date, date,
											86400000L, 86400000L);
							graphDataList.add(new GraphData(dateLabels.get(0),
									Constants.TEMPERATURE_FORMAT
											.equals("Celsius") ? temperatureData
											.getCelsius() : temperatureData
											.getFahrenheit()));
						}
					}
				}
				// The first processed entry gives the first date, every later one the last date
				if (index == 1) {
					firstDate = date;
				} else {
					lastDate = date;
				}

			} catch (Exception e) {
				Log.e(TAG, "setXAxisLabels()", e);
				log.error("setXAxisLabels() - ", e);
			}
			// Counts attempts, not successes: if the first reading throws, firstDate stays null
			// and the next reading sets lastDate.
			index++;
		}

		// With one reading, temperaturesSize is 0 and firstDate is used; with several, lastDate,
		// the date of the list's first element, is used.
		Date latestDate = temperaturesSize == 0 ? firstDate : lastDate;

		// Gap in milliseconds: 2678400000 is 31 days, 604800000 is 7 days, 32140800000 is 372 days
		// (12 × 31) and 86400000 is one day.
		long xYearsGapMultiplicationFactor;
		if (currentGraphMode == 2) {
			xYearsGapMultiplicationFactor = 2678400000L;
		} else if (currentGraphMode == 1) {
			xYearsGapMultiplicationFactor = 604800000L;
		} else if (currentGraphMode == 3) {
			xYearsGapMultiplicationFactor = 32140800000L;
		} else {
			xYearsGapMultiplicationFactor = 86400000L;
		}

		// Fills the Day time slots: whenever a slot's timestamp equals a reading's hour timestamp,
		// that slot is replaced with the label regenerated from dayDate at the same index,
		// carrying the reading's value.
		if (currentTitle.equals("Day")) {

			List<Long> dateLabels = GraphUtilities
					.generateTimeLables(dayDate, dayDate,
							86400000L, 86400000L);
			for (int i = 0; i < graphDataList.size(); i++) {
				for (int j = 0; j < graphDataListForDayGraph.size(); j++) {
					if (graphDataListForDayGraph.get(j).date == graphDataList.get(i).date) {
						graphDataList.set(i, new GraphData(dateLabels.get(i),
								graphDataListForDayGraph.get(j).graphValue));
					}
				}
			}
		}

		// Starts with one zero-valued entry per axis label; matching readings overwrite them
		// before the JSON is built.
		ArrayList<GraphData> graphDataListForLabels = new ArrayList<GraphData>();
		List<Long> labels = new ArrayList<Long>();


		// The format chosen by the matching branch is reused to write each JSON X value.
		SimpleDateFormat sdf = null;
		if(currentGraph.equals("Day")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			sdf = new SimpleDateFormat("HH:mm", localeEn);
			// Labels and axis range are rebuilt only on a reset with at least one reading. The flag
			// is cleared so later calls reuse the axis range. Text labels are still cleared at the
			// top on every call.
			if (isGraphReset && latestDate != null) {
				isGraphReset = false;
				Date currentDate = null;
				try {
					// Formatting and re-parsing as yyyy-MM-dd cuts latestDate down to midnight of
					// its day.
					Date today = localFormat.parse(localFormat.format(latestDate));
					currentDate = today;
				} catch (ParseException e) {
					Log.e(TAG, "setXAxisLabels()", e);
					log.error("setXAxisLabels() - ", e);
				}
				labels = GraphUtilities.generateTimeLables(firstDate, currentDate,
						86400000L, xYearsGapMultiplicationFactor);
				String dateFormat = "HH:mm".replace("yyyy", "yy");
				Locale localeEnglish = Locale.getDefault();
				sdf = new SimpleDateFormat(dateFormat, localeEnglish);


				// Only every sixth label gets text; when the final label falls on such an index it
				// reads "24:00" rather than a clock time.
				for (int i = 0; i < labels.size(); i++) {
					if (i % 6 == 0) {

						if(i == labels.size()-1) {
							mRenderer.addXTextLabel(
									labels.get(i),"24:00");
						}else {
							mRenderer.addXTextLabel(labels.get(i),
									sdf.format(new Date(labels.get(i))));
						}
					} else {
						mRenderer.addXTextLabel(labels.get(i), "");
					}
				}

				for (long label : labels) {
					graphDataListForLabels.add(new GraphData(label, 0));
				}
				// Each branch sets these two values: Day uses 5 and 0, Week uses 0 and 2 or 0,
				// MONTH uses 6 and 0, and Year uses 0 and 0.
				stepSkipFromX = 5;
				xGapCalculate = 0;
				if (!isNotificationReceived) {
					// Pads the axis by a tenth of a day, 8640000 ms (2.4 hours), on each side of
					// the first and last label.
					mRenderer.setXAxisMin(labels.get(0) - 86400000 * 0.1);
					mRenderer.setXAxisMax(labels.get(labels.size() - 1)
							+ 86400000 * 0.1);
				}
			}
		}
		else if (currentGraph.equals("Week")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			if (isGraphReset) {
				if (graphDateClassesForWeek.size() > 0) {
					isGraphReset = false;
					Date startDate = null;
					Date endDate = null;
					try {
						// Lowers the tab to the last valid index; for example, tab 5 with three
						// weeks becomes 2, and the field keeps that value.
						while(currentTab >=graphDateClassesForWeek.size()){
							currentTab--;
						}
						startDate = localFormat.parse(this.graphDateClassesForWeek
								.get(this.currentTab).getStartDate());
						endDate = localFormat.parse(this.graphDateClassesForWeek
								.get(this.currentTab).getEndDate());
						labels.addAll(GraphUtilities
								.generateDateLables(startDate, endDate,
										604800000L, xYearsGapMultiplicationFactor));
					} catch (ParseException e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					} catch (Exception e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					}

					// For the "yyyy-MM-dd" setting, substring(5) gives "MM-dd", and the yyyy
					// replacement then changes nothing; any other setting shows the weekday
					// abbreviation.
					if (Constants.DATE_FORMAT.equalsIgnoreCase("yyyy-MM-dd")) {
						String dateFormat = Constants.DATE_FORMAT.substring(
								5, Constants.DATE_FORMAT.length()).replace(
								"yyyy", "yy");
						Locale localeEnglish = Locale.getDefault();
						sdf = new SimpleDateFormat(dateFormat, localeEnglish);
					} else {
						Locale localeEnglish = Locale.getDefault();
						sdf = new SimpleDateFormat("EEE", localeEnglish);
					}

					// When the factor is 1, only even-indexed labels get text and xGapCalculate
					// becomes 2; otherwise every label is written.
					if (Constants.multiplicationFactor == 1) {
						for (int i = 0; i < labels.size(); i++) {
							if (i % 2 == 0) {
								mRenderer.addXTextLabel(
										labels.get(i),
										sdf.format(new Date(
												labels.get(i))));
							} else {
								mRenderer.addXTextLabel(
										labels.get(i), "");
							}
						}
					} else {
						for (long label : labels) {
							Log.d("Week Labels",label + " "+ sdf.format(new Date(label)));
							mRenderer.addXTextLabel(
									label, sdf.format(new Date(label)));
						}
					}

					// Pads by half a day, 43200000 ms, on each side of the week.
					mRenderer.setXAxisMin(startDate.getTime() - 43200000 );
					mRenderer.setXAxisMax(endDate.getTime() + 43200000);
					stepSkipFromX = 0;
					if (Constants.multiplicationFactor == 1) {
						xGapCalculate = 2;
					} else {
						xGapCalculate = 0;
					}


					for (long label : labels) {
						graphDataListForLabels
								.add(new GraphData(label, 0));
					}
				}
			}
		}
		else if (currentGraph.equals("MONTH")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			if (isGraphReset) {
				if (graphDateClassesForMonth.size() > 0) {
					isGraphReset = false;
					while(currentTab >=graphDateClassesForMonth.size()){
						currentTab--;
					}
					Date startDate = null;
					Date endDate = null;
					Calendar cal = Calendar.getInstance();
					try {
						startDate = localFormat.parse(this.graphDateClassesForMonth
								.get(this.currentTab).getStartDate());
						endDate = localFormat.parse(this.graphDateClassesForMonth
								.get(this.currentTab).getEndDate());

						// Moves the start so the range is one month long, ending at the end date:
						// an end day of 31 in a 31-day month gives 31 − 31 + 1 = day 1.
						cal.setTime(startDate);
						int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						cal.setTime(endDate);
						cal.set(Calendar.DAY_OF_MONTH,
								(cal.get(Calendar.DAY_OF_MONTH)- daysInMonth)+ 1);
						startDate = cal.getTime();

						labels.addAll(GraphUtilities
								.generateDateLables(startDate, endDate,
										2678400000L, xYearsGapMultiplicationFactor));
					} catch (ParseException e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					}
					// Cuts the year from the date pattern: "yyyy-MM-dd" becomes "MM-dd", and any
					// other pattern keeps its first five characters.
					String dateFormat = Constants.DATE_FORMAT
							.equalsIgnoreCase("yyyy-MM-dd") ? Constants.DATE_FORMAT
							.substring(5, Constants.DATE_FORMAT.length())
							: Constants.DATE_FORMAT.substring(0, 5);
					dateFormat = dateFormat.replace("yyyy", "yy");
					Locale localeEnglish = Locale.getDefault();
					sdf = new SimpleDateFormat(dateFormat, localeEnglish);

					for (int i = 0; i < labels.size(); i++) {
						// Only every seventh day gets text, roughly one label per week.
						if (i % 7 == 0) {
							mRenderer.addXTextLabel(labels.get(i),
									sdf.format(new Date(labels.get(i))));
						} else {
							mRenderer.addXTextLabel(labels.get(i), "");
						}
					}


					// Pads by three days, 259200000 ms, on each side of the month.
					mRenderer.setXAxisMin(startDate.getTime() - 259200000);
					mRenderer.setXAxisMax(endDate.getTime() + 259200000);
					stepSkipFromX = 6;
					xGapCalculate = 0;

					for (long label : labels) {
						graphDataListForLabels
								.add(new GraphData(label, 0));
					}
				}
			}
		}
		else if (currentGraph.equals("Year")) {

			Locale localeEn = Locale.getDefault();
			SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd", localeEn);
			if (isGraphReset) {
				if (graphDateClassesForYear.size() > 0) {
					isGraphReset = false;
					while(currentTab >=graphDateClassesForYear.size()){
						currentTab--;
					}
					Date startDate = null;
					Date endDate = null;
					Calendar cal = Calendar.getInstance();
					try {
						startDate = localFormat.parse(this.graphDateClassesForYear
								.get(this.currentTab).getStartDate());
						cal.setTime(localFormat.parse(this.graphDateClassesForYear
								.get(this.currentTab).getEndDate()));
						// Moves the end date to the first day of its month so the monthly labels
						// end on a month start.
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
						endDate = cal.getTime();
						labels.addAll(GraphUtilities
								.generateDateLables(startDate, endDate,
										2678400000L, xYearsGapMultiplicationFactor));
					} catch (ParseException e) {
						Log.e(TAG, "setXAxisLabels()", e);
						log.error("setXAxisLabels() - ", e);
					}

					String dateFormat = GraphDatalistHelper.getYearFormat(0, 2, 0);
					Locale localeEnglish = Locale.getDefault();
					sdf = new SimpleDateFormat(dateFormat, localeEnglish);

					for (int i = 0; i < labels.size(); i++) {
						mRenderer.addXTextLabel(labels.get(i),
								sdf.format(new Date(labels.get(i))));
					}

					// Pads by 31 days on each side of the year range.
					mRenderer.setXAxisMin(startDate.getTime() - 2678400000L);
					mRenderer.setXAxisMax(endDate.getTime() + 2678400000L);
					stepSkipFromX = 0;
					xGapCalculate = 0;

					for (long label : labels) {
						graphDataListForLabels
								.add(new GraphData(label, 0));
					}
				}
			}
		}

		// Asks for zero automatic x labels, so only the text labels added above are shown.
		mRenderer.setXLabels(0);


		// For Day, the hourly slots are added after the zero label entries; other titles overwrite
		// a label entry whenever its timestamp equals a reading's key.
		if (currentTitle.equals("Day")) {
			graphDataListForLabels.addAll(graphDataList);
		} else {
			for (int i = 0; i < graphDataListForLabels.size(); i++) {
				for (int j = 0; j < graphDataList.size(); j++) {
					if (graphDataListForLabels.get(i).date == graphDataList
							.get(j).date) {
						graphDataListForLabels.set(
								i,
								new GraphData(graphDataList
										.get(j).date, graphDataList
										.get(j).graphValue));
					}
				}
			}
		}

		// Each entry becomes {"X": formatted label time, "Yvalue": value}; for the Day title the
		// final entry's X is "24:00".
		strGraphData = "";
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < graphDataListForLabels.size(); i++) {
			JSONObject jsonObject = new JSONObject();
			try {
				String formattedTime;
				if(currentTitle.equals("Day") && i == graphDataListForLabels.size()-1){
					formattedTime = "24:00";
				}else {
					formattedTime = sdf.format(new Date(graphDataListForLabels.get(i).date));
				}
				jsonObject.put("X",formattedTime);
				jsonObject.put("Yvalue",graphDataListForLabels.get(i).graphValue);
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Removes every backslash from the JSON text, including the escape org.json puts before a
		// slash in formatted dates.
		strGraphData = jsonArray.toString().replace("\\", "");
		graphJsonDataList = new ArrayList<GraphData>();
		try {
			// The cleaned string is parsed back and wrapped as a single GraphData in a freshly
			// created list.
			graphJsonDataList.add(new GraphData(new JSONArray(this.strGraphData)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
