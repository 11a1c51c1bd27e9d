/*
 * Stores and reads blood pressure data in the app's SQLite database through the shared
 * DatabaseManager. Each method that touches the database pairs its own openDatabase call with a
 * closeDatabase call. Raw Measurements rows feed four summary tables (BPDailyAverages,
 * BPWeeklyAverages, BPMonthlyAverages, BPYearlyAverages), which the delete and insert average
 * methods rebuild either for a whole user or for the periods around two given dates. The graph
 * readers then query those tables: DayDuration 0 rows give overall curves and rows with a duration
 * setting id give per-duration curves. Measurement and medication-link deletes are soft: they set
 * IsDeleted and add stamps, and the history methods serialize rows as JSON into
 * SynchronizationQueue. Most queries are scoped to Constants.USER_ID, read at call time.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.R;
import com.obbetia.connect.healthmanager.core.json.BPMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 
 *         This class is for database related operations for BloodPressure measurements.
 *         
 */
public class BlutDruckDataHelper {

	/**
	 * Used for resource lookups: the AM/PM strings, the grade colors and the Context handed to
	 * CommonDataHelper.getJSONString. It must be able to resolve resources before those methods
	 * run.
	 */
	private Context context;

	private static final String TAG = "BlutDruckDataHelper";

	/**
	 * Errors in the catch blocks go both to this SLF4J logger and to android.util.Log under TAG.
	 */
	private final Logger log = LoggerFactory.getLogger(BlutDruckDataHelper.class);

	/**
	 * The graph methods compare their type argument to these texts with equals, so callers must
	 * pass exactly these values. MONTH is the upper-case "MONTH", while the other three are
	 * capitalized words.
	 */
	private final String WEEK = "Week";
	private final String DAY = "Day";
	private final String MONTH = "MONTH";
	private final String YEAR = "Year";
	/**
	 * Filled from R.array.time_ampm on each getDeviceClassDurationId call and installed as the
	 * AM/PM symbols of the 12-hour parser. It stays null until that method first runs.
	 */
	private String[] ampmStrings = null;
	/**
	 * Graph type codes passed as graphtype. Together with the type string they pick the averages
	 * table and columns in the chart readers. GRAPHNONE behaves like GRAPHDAY for the day, week
	 * and month types and like GRAPHMONTH for the year type. GRAPHDAYDURATION switches to
	 * per-duration daily rows, those with DayDuration other than 0.
	 */
	private final int GRAPHWEEK = 1;
	private final int GRAPHDAY = 0;
	private final int GRAPHMONTH = 2;
	private final int GRAPHYEAR = 3;
	private final int GRAPHNONE = -1;
	private final int GRAPHDAYDURATION = 4;

	/**
	 * Only keeps the Context; no database work happens until a method is called.
	 */
	public BlutDruckDataHelper(Context context) {

		this.context = context;
	}

	/**
	 * 
	 * @return The date and time of last measurement
	 */
	public String[] getUserDateTime() {

		// Slot 0 receives MeasurementDate and slot 1 receives MeasurementTime of the chosen row.
		// Both become empty strings when the user has no non-deleted rows.
		String dateandTime[] = new String[2];
		int UserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String selection = "UserId=" + UserId + " AND IsDeleted=0";
		String[] columns = new String[] { "MeasurementDate", "MeasurementTime" };

		// Newest first by the MeasurementTime text. This order follows time because
		// MeasurementTime is parsed below as yyyy-MM-dd HH:mm:ss, and that fixed-width text sorts
		// the same way the times do.
		Cursor cursor = db
				.query("Measurements",
						columns,
						selection,
						null,
						null,
						null,
						"MeasurementTime DESC");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// The newest row is taken first. It remains the answer unless it lies in the
				// future and an older row before now turns up in the scan below.
				dateandTime[0] = cursor.getString(cursor.getColumnIndex(columns[0]));
				dateandTime[1] = cursor.getString(cursor.getColumnIndex(columns[1]));
			}

			// Comparing the record time with current time, to show the proper time
			Date date = new Date();
			// No locale is given, so the default locale applies. The current time is formatted and
			// then parsed back, so both sides of the comparison lose their milliseconds.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String Curdatetime = format.format(date);

			try {

				Date dateTimeFromCursor = format.parse(cursor.getString(cursor
						.getColumnIndex(columns[1])));
				Date DateTimeFomCurrentDate = format.parse(Curdatetime);
				// before() is strict. With now at 10:15:30.700, trimmed to 10:15:30, a row stamped
				// 10:15:30 counts as future, and the scan below looks for an older row.
				if (dateTimeFromCursor.before(DateTimeFomCurrentDate)) {
					dateandTime[0] = cursor.getString(cursor
							.getColumnIndex(columns[0]));
					dateandTime[1] = cursor.getString(cursor
							.getColumnIndex(columns[1]));
					log.debug(TAG, "getUserDateTime() : Not future Date");

				} else {
					log.debug(TAG, "getUserDateTime() : Future Date");
					// The fallback re-reads every non-deleted row, newest first, and keeps the
					// first one whose time lies before now. If no row qualifies, the array keeps
					// the newest row set above, even though that row is in the future.
					cursor = db.query("Measurements", columns, "UserId= ? AND IsDeleted = 0",
							new String[] { String.valueOf(Constants.USER_ID) },
							null,
							null,
							"MeasurementTime DESC",
							null);
					if (cursor != null && cursor.getCount() > 0) {
						while (cursor.moveToNext()) {
							Log.d("Date => ", "Date => "
									+ cursor.getString(cursor
											.getColumnIndex(columns[1])));
							if (format
									.parse(cursor.getString(cursor
											.getColumnIndex(columns[1])))
									.before(format.parse(Curdatetime))) {
								dateandTime[0] = cursor.getString(cursor
										.getColumnIndex(columns[0]));
								dateandTime[1] = cursor.getString(cursor
										.getColumnIndex(columns[1]));
								log.debug(TAG, "getUserDateTime() : Take this time => "
										+ dateandTime[0] + " "
										+ dateandTime[1]);
								break;
							}
						}
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			dateandTime[0] = "";
			dateandTime[1] = "";
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return dateandTime;
	}

	/**
	 * 
	 * @param key "sys", "dia" or "puls"
	 * @return The latest value of the requested column from database
	 */
	public int getUserData(String key) {

		int UserId = Constants.USER_ID;
		int sys = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String selection = "UserId=" + UserId + " AND IsDeleted=0";
		String[] columns = null;
		// The key picks one column: "sys" picks Systolic, "dia" picks Diastolic and "puls" picks
		// Pulse. Example: with rows 130/85 and then an older 140/90, getUserData("dia") returns
		// 85, the value from the newest row.
		if (key.equals("sys")) {
			columns = new String[] { "Systolic" };
		} else if (key.equals("dia")) {
			columns = new String[] { "Diastolic" };
		} else if (key.equals("puls")) {
			columns = new String[] { "Pulse" };
		}
		Cursor cursor = db.query("Measurements",
				columns,
				selection,
				null,
				null,
				null,
				"MeasurementTime DESC");
		// With no non-deleted rows for the user, the initial 0 is returned.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
				sys = cursor.getInt(cursor.getColumnIndex(columns[0]));
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return sys;
	}

	/**
	 * @return the last seven measurements included in the graph, oldest first
	 **/
	public ArrayList<GraphData> getBlutDruckChartGraphData(String graphinterval) {
		ArrayList<GraphData> graphValuesList = new ArrayList<>();
		int UserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] queryData = new String[]{
				"Systolic",
				"Diastolic",
				"Pulse",
				"MeasurementTime"};

		// Only rows flagged IncludeInGraph that carry all three values qualify, so no point in the
		// short graph is missing a series.
		String selection = "UserId=" + UserId + " AND IsDeleted=0" + " AND IncludeInGraph=1 AND NOT(" + queryData[0] + " IS NULL OR " + queryData[1] + " IS NULL OR " + queryData[2] + " IS NULL)";
		// ORDER BY MeasurementTime DESC with LIMIT 7 fetches the newest seven rows. The loop below
		// then walks the cursor backwards.
		Cursor cursor = db.query(
				"Measurements",
				queryData,
				selection,
				null,
				null,
				null,
				queryData[3] + " DESC",
				"7");

		if (cursor.getCount() > 0) {
			// Starting at the last row and stepping back reverses the order. Cursor rows t7..t1,
			// newest first, become list entries t1..t7, oldest first. Fewer than seven rows give a
			// shorter list, and no rows give an empty list.
			cursor.moveToLast();
			while (!cursor.isBeforeFirst()) {
				GraphData data = new GraphData();

				data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
				data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
				data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
				data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));

				graphValuesList.add(data);
				cursor.moveToPrevious();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

		return graphValuesList;
	}

	/**
	 * @param durationId Device Duration Id
	 * @return Start time (HH:mm:ss) of the duration setting
	 */
	public String getDayDurationTime(int durationId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// This value is returned when the id matches no non-deleted duration setting.
		String durationText = "00:00:00";
		String[] queryData = new String[]{
				"Duration",
				"StartTime"
		};

		Cursor durationSettingsCursor = db.query(
				"DeviceClassDurationSettings",
				queryData,
				"DeviceClassDurationSettingId=" + durationId + " AND IsDeleted=0",
				null,
				null,
				null,
				null);

		if (durationSettingsCursor.getCount() > 0) {
			durationSettingsCursor.moveToFirst();
			// StartTime is stored as yyyy-MM-dd'T'HH:mm:ss, and only its clock part is kept.
			// Example: a StartTime whose time part is 06:30:00 returns "06:30:00".
			String dayDuration = durationSettingsCursor.getString(durationSettingsCursor.getColumnIndex(queryData[1]));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			Date startTimeDate = null;
			try {
				startTimeDate = format.parse(dayDuration);
			} catch (ParseException e1) {
				Log.e(TAG, "getDayDurationTime()", e1);
				log.error("getDayDurationTime() - ", e1);
			}

			SimpleDateFormat dateFomrat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			durationText = dateFomrat.format(startTimeDate);
		}

		durationSettingsCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return durationText;
	}

	/**
	 * @param type      Interval type (Day, Week, MONTH, Year)
	 * @param graphtype The interval for the request graph data
	 * @return it gets the System, Diastolic, Pulse values for Graph
	 */
	public ArrayList<GraphData> getBlutDruckChartLandscapeGraphData(String type, int graphtype) {

		// Picks an averages table and a column list from type and graphtype. It then reads the
		// matching rows newest first, limited to the window that begins three calendar years
		// before the start of the current year, and maps each row to a GraphData point.
		ArrayList<GraphData> graphValuesList = new ArrayList<>();
		int UserId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// SQL expression that left-pads Month to two digits so the built date string is valid.
		// Month 7 becomes '07', giving Year-07-01; Month 12 stays '12'.
		String TrimedMonth = "substr('00' || Month, -2, 2)";
		String[] queryData = null;
		String selection;
		String TableName = "";

		// For the day, week and month views, graphtype picks the grain. GRAPHDAYDURATION,
		// GRAPHNONE and GRAPHDAY read BPDailyAverages, GRAPHWEEK reads BPWeeklyAverages, and
		// GRAPHMONTH and GRAPHYEAR read BPMonthlyAverages.
		if (type.equals(DAY) || type.equals(WEEK) || type.equals(MONTH)) {
			if (graphtype == GRAPHDAYDURATION) {
				// Index 3 is the period key used by ORDER BY and by the row reader. Index 4 is
				// DayDuration in the daily and weekly lists but Month in the monthly lists, and
				// the reader relies on those positions. When editing any array, keep it aligned
				// with the reader below.
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";
			} else if ((graphtype == GRAPHMONTH) || (graphtype == GRAPHYEAR)) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Year",
						"Month",
						"DayDuration",
						"date(Year || '-' || " + TrimedMonth + " || '-01') AS Date"};
				TableName = "BPMonthlyAverages";
			} else if (graphtype == GRAPHWEEK) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"WeekStartDate",
						"DayDuration",
						"date(WeekStartDate) as Date"};
				TableName = "BPWeeklyAverages";
			} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHDAY)) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";
			}
		} else if (type.equals(YEAR)) {

			// For the year view, GRAPHNONE and GRAPHMONTH read monthly rows, GRAPHYEAR reads the
			// yearly table, GRAPHWEEK reads weekly rows, and GRAPHDAY and GRAPHDAYDURATION read
			// daily rows.
			if (graphtype == GRAPHDAYDURATION) {

				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";

			} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHMONTH)) {

				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Year",
						"Month",
						"DayDuration",
						"date(Year || '-' || " + TrimedMonth + " || '-01') AS Date"};
				TableName = "BPMonthlyAverages";

			} else if (graphtype == GRAPHWEEK) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"WeekStartDate",
						"DayDuration",
						"date(WeekStartDate) as Date"};
				TableName = "BPWeeklyAverages";
			} else if (graphtype == GRAPHDAY) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";
			} else if (graphtype == GRAPHYEAR) {
				// This list has no DayDuration entry. The DayDuration filter below still applies,
				// because the WHERE clause may name any column of the table. Index 4 here is the
				// built Date, which the reader does not use.
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Year",
						"date(YEAR || '-01-01') as Date"};
				TableName = "BPYearlyAverages";
			}
		}

		// Per-duration curves take only rows tied to a duration setting, and overall curves take
		// only the DayDuration 0 summary rows, so a chart never mixes the two kinds for one
		// period. The Date bound keeps the current year plus the three before it: in any month of
		// year Y the bound is the first day of Y-3.
		if (graphtype == GRAPHDAYDURATION) {
			selection = "UserId="
					+ UserId + " AND "
					+ "IsDeleted=0"
					+ " AND DayDuration!=0"
					+ " AND NOT(" + queryData[0] + " IS NULL OR " + queryData[1] + " IS NULL OR " + queryData[2] + " IS NULL)"
					+ " AND Date >= (SELECT date('now', 'start of year', '-3 year'))";
		} else {
			selection = "UserId="
					+ UserId + " AND "
					+ "IsDeleted=0"
					+ " AND DayDuration=0"
					+ " AND NOT(" + queryData[0] + " IS NULL OR " + queryData[1] + " IS NULL OR " + queryData[2] + " IS NULL)"
					+ " AND Date >= (SELECT date('now', 'start of year', '-3 year'))";
		}
		Cursor cursor;
		// GRAPHMONTH, and GRAPHNONE in the year view, read monthly rows and sort by Year and then
		// Month, both descending. Every other case sorts by the index-3 key alone.
		if (graphtype == GRAPHMONTH
				|| (type.equals(YEAR) && graphtype == GRAPHNONE)) {
			cursor = db.query(TableName, queryData, selection, null, null, null, queryData[3] + " DESC, " + queryData[4] + " DESC");
		} else {
			cursor = db.query(TableName, queryData, selection, null, null, null, queryData[3] + " DESC");
		}
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GraphData data = new GraphData();
				// The reader mirrors the table choice above. Monthly rows fill year and month, and
				// daily and weekly rows fill the date. Per-duration rows also keep their duration
				// setting id. A WeekStartDate key at index 3 is stored through setDate as well.
				if (type.equals(DAY) || type.equals(WEEK) || type.equals(MONTH)) {

					if (graphtype == GRAPHMONTH) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));
						data.setMonth(cursor.getInt(cursor.getColumnIndex(queryData[4])));

					} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHWEEK)) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));

					} else if (graphtype == GRAPHDAYDURATION) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));
						data.setDayDuration(cursor.getInt(cursor.getColumnIndex(queryData[4])));

					} else if (graphtype == GRAPHDAY) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));

					} else if (graphtype == GRAPHYEAR) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));

					}
				} else if (type.equals(YEAR)) {
					if (graphtype == GRAPHYEAR) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));

					} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHMONTH)) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));
						data.setMonth(cursor.getInt(cursor.getColumnIndex(queryData[4])));
					} else if (graphtype == GRAPHDAYDURATION) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));
						data.setDayDuration(cursor.getInt(cursor.getColumnIndex(queryData[4])));

					} else {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));

					}
				}

				graphValuesList.add(data);
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return graphValuesList;

	}

	/**
	 * @return all blood-Pressure measurement data values
	 */
	public ArrayList<BPMeasurements> getBlutDruckData() {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// These names are used only to look up columns in the SELECT * result; the query itself
		// fetches every column.
		String[] queryData = new String[]{
				"MeasurementID",
				"MeasurementDate",
				"MeasurementTime",
				"Systolic",
				"Diastolic",
				"Pulse",
				"MAD",
				"IsAddedManually",
				"HeartRhythmDisorder"
		};

		String selection = "UserId=" + Constants.USER_ID + " AND IsDeleted=0";

		// Newest day first, then newest time, then highest id, so two measurements with the same
		// stamp keep a stable order.
		String orderBy = "date(MeasurementDate) desc, MeasurementTime desc, MeasurementID desc";
		// ifnull treats a NULL IsDeleted as not deleted, so such rows are listed.
		String query = "Select * From Measurements where UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0" + " Order By " + orderBy;
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<BPMeasurements> list = new ArrayList<>();
		// An empty result returns an empty list, not null.
		if (cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<>();
			while (cursor.moveToNext()) {
				BPMeasurements measurements = new BPMeasurements();
				measurements.setMeasurementID(cursor.getInt(cursor.getColumnIndex(queryData[0])));
				measurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(queryData[1])));
				measurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(queryData[2])));
				measurements.setSystolic(cursor.getInt(cursor.getColumnIndex(queryData[3])));
				measurements.setDiastolic(cursor.getInt(cursor.getColumnIndex(queryData[4])));
				measurements.setPulse(cursor.getInt(cursor.getColumnIndex(queryData[5])));
				measurements.setMAD(cursor.getInt(cursor.getColumnIndex(queryData[6])));
				measurements.setAddedManually(cursor.getString(cursor.getColumnIndex((queryData[7]))));
				measurements.setHeartRhythm(cursor.getString(cursor.getColumnIndex((queryData[8]))));
				list.add(measurements);
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return list;
	}

	/**
	 * @param DatePattern time in the user's time format (HH:mm or hh:mm a)
	 * @return Returns duration if exists else 0
	 * @throws ParseException
	 */
	public int getDeviceClassDurationId(String DatePattern) throws ParseException {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int duration_id = 0;
		String format_Time;
		String startTime = null;
		String endTime = null;

		ampmStrings = context.getResources().getStringArray(R.array.time_ampm);

		// Constants.TIME_FORMAT decides how DatePattern is read. "24-hours" expects text such as
		// 07:45; any other value expects 12-hour text followed by one of the app's AM/PM markers.
		if (Constants.TIME_FORMAT.equals("24-hours")) {
			format_Time = "HH:mm";
		} else {
			format_Time = "hh:mm a";
		}

		// Format the time according to user given time and ampm
		SimpleDateFormat format = new SimpleDateFormat(format_Time, Locale.getDefault());

		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		// The locale's AM/PM symbols are replaced with the resource strings, so parsing accepts
		// the markers from R.array.time_ampm rather than the locale's own.
		symbols.setAmPmStrings(ampmStrings);
		format.setDateFormatSymbols(symbols);
		Date today = format.parse(DatePattern);                // Get User given time
		SimpleDateFormat dateFomratWithSec = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String dateTime = dateFomratWithSec.format(today);        // Change the user given format to HH:mm:ss

		String[] dateTimeArray = dateTime.split(":");            // Take only Hours
		String hour_time = dateTimeArray[0];

		// Only the hour survives the HH:mm:ss round trip. 07:45 in 24-hour mode gives 7, and seven
		// in the evening entered in 12-hour form gives 19.
		int hour = Integer.parseInt(hour_time);                // Change it to number

		String[] columns = new String[]{
				"StartTime",
				"EndTime",
				"DeviceClassDurationSettingId",
				"Duration"     // Day Time tag
		};

		// The user id and the device class value fill the two placeholders in order.
		String[] conditionData = new String[]{String.valueOf(Constants.USER_ID), "1"};        // It is for BP
		Cursor durationCursor = db.query(
				"DeviceClassDurationSettings",
				columns,
				"UserId=? and DeviceClassId=? AND IsDeleted=0",
				conditionData,
				null,
				null,
				null,
				null);

		// Only settings tagged Morning or Evening are tested. Start and end are compared by hour
		// alone, inclusive at both ends: with hour 7 and a Morning setting from 06:00:00 to
		// 09:30:00, 6 <= 7 <= 9 matches and its id is returned. Minutes are ignored, so 09:55 also
		// matches that setting. The first matching row in cursor order wins.
		if (durationCursor.getCount() > 0) {
			durationCursor.moveToFirst();
			while (!durationCursor.isAfterLast()) {
				String duration = durationCursor.getString(durationCursor.getColumnIndex("Duration"));
				if (duration.equals("Morning") || duration.equals("Evening")) {
					startTime = durationCursor.getString(durationCursor.getColumnIndex("StartTime"));
					endTime = durationCursor.getString(durationCursor.getColumnIndex("EndTime"));

					// Start Time parsing to default time format
					SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					Date start_date = parseFormat.parse(startTime);
					parseFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
					String start_dateTime = parseFormat.format(start_date);

					// End Time parsing to default time format
					parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
					Date end_date = parseFormat.parse(endTime);
					parseFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
					String end_dateTime = parseFormat.format(end_date);

					// split the start_time and end_only hour value
					String[] start_dateTimeArray = start_dateTime.split(":");
					int hour_start = Integer.parseInt(start_dateTimeArray[0]);

					String[] end_dateTimeArray = end_dateTime.split(":");
					int hour_end = Integer.parseInt(end_dateTimeArray[0]);

					// Get the tag according to user given time morning,evening
					if (hour >= hour_start && hour <= hour_end) {
						duration_id = durationCursor.getInt(durationCursor.getColumnIndex("DeviceClassDurationSettingId"));
						break;
					}
				}
				durationCursor.moveToNext();
			}
		}
		// 0 is returned when no setting matches or when the user has no settings for this device
		// class.
		durationCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return duration_id;
	}

	/**
	 * @return highest MeasurementID in the Measurements table
	 */
	public int getBlutDruckMeasurementMaxValue() {
		int maxMeasurementID = 0;

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// There is no WHERE clause, so the maximum spans every user and includes soft-deleted
		// rows.
		Cursor maxIDCursor = db.rawQuery("select max(MeasurementID) from Measurements", null);

		if (maxIDCursor != null) {
			maxIDCursor.moveToFirst();
			maxMeasurementID = maxIDCursor.getInt(0);
		}

		maxIDCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return maxMeasurementID;
	}

	/**
	 * @param values Values for inserting in Measurements table
	 * @return Inserted row value(MeasurementID), 0 if a duplicate exists
	 */
	public int insertBlutDruckMeasurementRecord(ContentValues values) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int flag = 0;

		// values must carry UserId, Systolic, Diastolic and Pulse as integers. getAsInteger
		// returns null for a missing key, and unboxing that null into an int throws
		// NullPointerException.
		int userId = (values.getAsInteger("UserId"));

		String MeasDate = (values.getAsString("MeasurementDate"));
		String MeasTime = (values.getAsString("MeasurementTime"));
		int Systolic = (values.getAsInteger("Systolic"));
		int Diastolic = (values.getAsInteger("Diastolic"));
		int Pulse = (values.getAsInteger("Pulse"));

		// An active row with the same user, date, time and three values blocks the insert. The
		// duplicate check opens and closes the database through DatabaseManager on its own, inside
		// this method's open/close pair.
		int recordCount = checkForDuplicateByUserId(userId, MeasDate, MeasTime, Systolic, Diastolic, Pulse);

		if (recordCount == 0) {
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, narrowed to int
			// here. When a duplicate stopped the insert, the initial 0 is returned.
			flag = (int) db.insert("Measurements", null, values);
		}
		DatabaseManager.getInstance().closeDatabase();
		return flag;
	}

	/**
	 * Logs the given blood pressure measurement record in the synchronization queue
	 *
	 * @param measurementID MeasurementID
	 */
	public void manageHistory(int measurementID) {

		String meas_Data = null;
		int userId = Constants.USER_ID;

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Selecting every column lets the JSON carry the whole row.
		String Meas_Query = "Select * from Measurements Where MeasurementID=" + measurementID;
		Cursor measurementCursor = db.rawQuery(Meas_Query, null);

		// Process:
		// Generate JSON from the selected row and add it in the SynchronizationQueue table
		meas_Data = CommonDataHelper.getJSONString(context, measurementCursor);
		ContentValues historyValues = new ContentValues();

		// The queue row is tagged with the current Constants.USER_ID and the table name
		// Measurements, next to the JSON of the row.
		historyValues.put("UserId", userId);
		historyValues.put("TableName", "Measurements");
		historyValues.put("RecordData", meas_Data);
		db.insert("SynchronizationQueue", null, historyValues);
		measurementCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param strDate Date in string format
	 * @return Date
	 * @throws ParseException
	 */
	public String getDailyOldDate(String strDate) throws ParseException {

		String newDate;
		String curDate;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// strDate is first read with Constants.DATE_FORMAT and rewritten as yyyy-MM-dd, the form
		// the SQL strftime comparison uses.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date testDate = simpleDateFormat.parse(strDate);
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		newDate = formatter2.format(testDate);

		curDate = newDate;

		// Matches the current user's active, graph-included rows whose MeasurementDate falls on
		// that day. Both sides pass through strftime('%Y-%m-%d'), so a stored value with a time
		// part still matches.
		Cursor dailyCursor = db.rawQuery("Select * from Measurements  Where IsDeleted=0 AND strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d','" + curDate + "')) and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0", null);


		if (dailyCursor.getCount() > 0) {
			dailyCursor.moveToFirst();
			// When a match exists, the stored MeasurementDate of the first matching row is
			// returned unchanged instead of the rewritten day.
			newDate = dailyCursor.getString(dailyCursor.getColumnIndex("MeasurementDate"));

		} else {
			// Without a match, the day is rebuilt from strDate read with the fixed pattern
			// MM/dd/yyyy, which does not depend on Constants.DATE_FORMAT.
			SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			Date testDate1 = simpleDateFormat1.parse(strDate);
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			newDate = formatter1.format(testDate1);

		}
		dailyCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return newDate;
	}

	/**
	 * @param strDate Date in string format
	 * @return Date
	 * @throws ParseException
	 */
	public String getWeeklyOldDate(String strDate) throws ParseException {

		String newDate;
		String curDate;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date testDate = simpleDateFormat.parse(strDate);
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		newDate = formatter2.format(testDate);

		curDate = newDate;

		// Both sides map to the Sunday that starts their week. 'weekday 6' moves forward to the
		// next Saturday, or stays on a Saturday, and '-6 days' steps back to that week's Sunday.
		// Example: a Wednesday and the following Saturday share the same Sunday, so a measurement
		// on either day matches. This method always uses Sunday weeks, regardless of
		// Constants.FIRST_DAY_OF_WEEK.
		Cursor weekCursor = db.rawQuery("Select * from Measurements  Where IsDeleted=0 AND date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in" + " (date('" + curDate + "', 'start of day', 'weekday 6', '-6 days'))" + " and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0", null);

		if (weekCursor.getCount() > 0) {
			weekCursor.moveToFirst();
			// As in the daily variant, the first match's stored MeasurementDate is returned, and
			// the fallback reads strDate as MM/dd/yyyy.
			newDate = weekCursor.getString(weekCursor.getColumnIndex("MeasurementDate"));
		} else {
			SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			Date testDate1 = simpleDateFormat1.parse(strDate);
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			newDate = formatter1.format(testDate1);

		}

		weekCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return newDate;
	}

	/**
	 * @param strDate Date in string format
	 * @return Date
	 * @throws ParseException
	 */
	public String getMonthlyOldDate(String strDate) throws ParseException {
		String newDate;
		String curDate;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date testDate = simpleDateFormat.parse(strDate);
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		newDate = formatter2.format(testDate);

		curDate = newDate;

		// Year and month are matched separately through strftime, so a measurement on any day of
		// the target month qualifies.
		Cursor monthlyCursor = db.rawQuery("Select * from Measurements  where IsDeleted=0 AND (strfTime('%Y', MeasurementDate) = strfTime('%Y','" + curDate + "') and strfTime('%m', MeasurementDate) =strfTime('%m','" + curDate + "')) and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0", null);

		if (monthlyCursor.getCount() > 0) {
			monthlyCursor.moveToFirst();
			newDate = monthlyCursor.getString(monthlyCursor.getColumnIndex("MeasurementDate"));
		} else {
			SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			Date testDate1 = simpleDateFormat1.parse(strDate);
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			newDate = formatter1.format(testDate1);

		}

		monthlyCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return newDate;
	}

	/**
	 * @param strDate date in string format
	 * @return required Date
	 * @throws ParseException
	 */
	public String getYearlyOldDate(String strDate) throws ParseException {

		String newDate;
		String curDate;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());
		Date testDate = simpleDateFormat.parse(strDate);
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		newDate = formatter2.format(testDate);

		curDate = newDate;

		// A measurement anywhere in the same calendar year matches.
		Cursor yearlyCursor = db.rawQuery("Select * from Measurements  where IsDeleted=0 AND strfTime('%Y', MeasurementDate) in (" + "strfTime('%Y', '" + curDate + "'))" + " and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0", null);

		if (yearlyCursor.getCount() > 0) {
			yearlyCursor.moveToFirst();
			newDate = yearlyCursor.getString(yearlyCursor.getColumnIndex("MeasurementDate"));
		} else {
			SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			Date testDate1 = simpleDateFormat1.parse(strDate);
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			newDate = formatter1.format(testDate1);

		}

		yearlyCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return newDate;
	}

	/**
	 * @param userID    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void deleteBPDailyAverageOfUser(int userID, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// IN (?,?) removes the rows for exactly two days, startDate and endDate, not the days
		// between them. The parameters are compared raw, so they must already be in the stored
		// yyyy-MM-dd form to match. The insert side, by contrast, normalizes its inputs through
		// strftime.
		String sql = "Delete from BPDailyAverages where Date in(?,?) and UserId=" + userID;

		String selection = "Select * from BPDailyAverages where UserId=" + userID;

		// The delete runs only when the user has at least one daily row.
		Cursor selectBPAverage = db.rawQuery(selection, null);
		if (selectBPAverage.getCount() > 0) {
			db.execSQL(sql, new Object[]{String.valueOf(startDate), String.valueOf(endDate)});
		}

		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void insertBPDailyAverageOfUser(int userId, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// The insert is a UNION ALL of two parts. The first SELECT writes one row per day and
		// duration setting; measurements without a setting (0) count only in the second. The
		// second writes one row per day with DayDuration 0, covering all of that day's
		// measurements. Readers use DayDuration 0 for overall curves and DayDuration !=
		// 0 for per-duration curves, so both halves must stay. Rows go in sorted by Date, then
		// DayDuration.
		String query = "Insert into BPDailyAverages(UserId, Date, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId  UNION ALL Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements  Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?), strfTime('%Y-%m-%d', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m-%d', MeasurementDate) Order by 2, 3";

		// The six placeholders come in the triple startDate, endDate, userId, once for each SELECT
		// of the UNION ALL, so the binds below must follow that layout. The groups cover the same
		// two single days that the range delete targets.
		SQLiteStatement insertDailyAverages = db.compileStatement(query);

		insertDailyAverages.bindString(1, startDate);
		insertDailyAverages.bindString(2, endDate);
		insertDailyAverages.bindLong(3, userId);
		insertDailyAverages.bindString(4, startDate);
		insertDailyAverages.bindString(5, endDate);
		insertDailyAverages.bindLong(6, userId);
		// IsAddedManually is a bare column next to avg(), so SQLite takes it from one row of each
		// group. A group that mixes manual and device readings gets only one of their flags.
		insertDailyAverages.executeInsert();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userID    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void deleteBPWeeklyAverageOfUser(int userID, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// FIRST_DAY_OF_WEEK 0 selects Sunday-started weeks: 'weekday 6' and then -6 days lands on
		// Sunday. Any other value selects Monday-started weeks: 'weekday 0' moves to the next
		// Sunday, and -6 days lands on Monday. The weekly inserts make the same choice, so their
		// WeekStartDate keys line up with this delete.
		String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "weekday 6" : "weekday 0";
		// Removes the one or two weeks that contain startDate and endDate; weeks strictly between
		// them stay.
		String sql = "Delete From BPWeeklyAverages where WeekStartDate in (date(?,'start of day', '" + weekday + "', '-6 days'), date(?,'start of day', '" + weekday + "', '-6 days')) and UserId =" + userID;
		String select = "Select * from BPWeeklyAverages where UserId=" + userID;

		Cursor selectBPAverage = db.rawQuery(select, null);
		if (selectBPAverage.getCount() > 0) {
			db.execSQL(sql, new Object[]{String.valueOf(startDate), String.valueOf(endDate)});
		}

		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void insertBPWeeklyAverageOfUser(int userId, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String query;
		// WeekStartDate is the computed week start and WeekEndDate is that week's last day, six
		// days later. Rows sort by WeekStartDate and then DayDuration, which are columns 2 and 4.
		// Example with Sunday weeks: measurements on a Monday and on the Friday after it fall in
		// one group and produce one DayDuration 0 row that averages both.
		if (Constants.FIRST_DAY_OF_WEEK == 0) {
			query = "Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days'))  and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), DeviceClassDurationSettingId UNION ALL Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days'))  and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
		} else {
			query = "Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days'))  and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), DeviceClassDurationSettingId UNION ALL Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days'))  and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
		}
		SQLiteStatement bpWeeklyAverage = db.compileStatement(query);
		// The binds follow the same layout as the daily insert: startDate, endDate and userId for
		// each half.
		bpWeeklyAverage.bindString(1, startDate);
		bpWeeklyAverage.bindString(2, endDate);
		bpWeeklyAverage.bindLong(3, userId);
		bpWeeklyAverage.bindString(4, startDate);
		bpWeeklyAverage.bindString(5, endDate);
		bpWeeklyAverage.bindLong(6, userId);
		bpWeeklyAverage.executeInsert();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userID    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void deleteBPMonthlyAverageOfUser(int userID, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Removes the months of startDate and endDate, each matched on both Year and Month.
		// strftime('%m') yields two-digit text such as '07'. The four placeholders take startDate
		// twice and then endDate twice, as bound below.
		String sql = "Delete from BPMonthlyAverages where ((Year = strfTime('%Y', ?) and Month =strfTime('%m',?)) or (Year == strfTime('%Y',?) and Month = strfTime('%m',?))) and UserId = " + userID;

		String select = "Select * from BPMonthlyAverages where UserId=" + userID;

		Cursor selectBPAverage = db.rawQuery(select, null);
		if (selectBPAverage.getCount() > 0) {
			db.execSQL(sql, new Object[]{String.valueOf(startDate), String.valueOf(startDate),
					String.valueOf(endDate), String.valueOf(endDate)});
		}

		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void insertBPMonthlyAverageOfUser(int userId, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Ten placeholders, five per half, in the order startDate, startDate, endDate, endDate,
		// userId. Grouping by strftime('%Y-%m') writes one row per month and duration setting,
		// plus one DayDuration 0 row per month. Rows sort by Year, Month and DayDuration.
		String query = "Insert into BPMonthlyAverages(UserId, Year, Month, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where ((strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =strfTime('%m', ?)) or (strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = strfTime('%m', ?))) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId UNION ALL Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where ((strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =strfTime('%m', ?)) or (strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and strfTime('%m', MeasurementDate) = strfTime('%m', ?))) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', MeasurementDate) Order by 2, 3, 4";

		SQLiteStatement insertMonthAverages = db.compileStatement(query);

		insertMonthAverages.bindString(1, startDate);
		insertMonthAverages.bindString(2, startDate);
		insertMonthAverages.bindString(3, endDate);
		insertMonthAverages.bindString(4, endDate);
		insertMonthAverages.bindLong(5, userId);
		insertMonthAverages.bindString(6, startDate);
		insertMonthAverages.bindString(7, startDate);
		insertMonthAverages.bindString(8, endDate);
		insertMonthAverages.bindString(9, endDate);
		insertMonthAverages.bindLong(10, userId);
		insertMonthAverages.executeInsert();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userID    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void deleteBPYearlyAverageOfUser(int userID, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Removes the one or two calendar years of startDate and endDate.
		String sql = "Delete from BPYearlyAverages where Year in (strfTime('%Y',?),strfTime('%Y',?)) and UserId =" + userID;

		String select = "Select * from BPYearlyAverages where UserId=" + userID;

		Cursor selectBPAverage = db.rawQuery(select, null);
		if (selectBPAverage.getCount() > 0) {
			db.execSQL(sql, new Object[]{String.valueOf(startDate), String.valueOf(endDate)});
		}

		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId    For particular UserId
	 * @param startDate Start Date for Range
	 * @param endDate   end Date for Range
	 */
	public void insertBPYearlyAverageOfUser(int userId, String startDate, String endDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Writes one row per year and duration setting, plus one DayDuration 0 row per year. The
		// binds follow the startDate, endDate, userId pattern for each half.
		String query = "Insert into BPYearlyAverages(UserId, Year, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId UNION ALL Select UserId, strfTime('%Y', MeasurementDate) AS Year, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where strfTime('%Y', MeasurementDate) in (strfTime('%Y', ?),strfTime('%Y', ?))  and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', MeasurementDate) Order by 2, 3";

		SQLiteStatement insertDailyAverages = db.compileStatement(query);

		insertDailyAverages.bindString(1, startDate);
		insertDailyAverages.bindString(2, endDate);
		insertDailyAverages.bindLong(3, userId);
		insertDailyAverages.bindString(4, startDate);
		insertDailyAverages.bindString(5, endDate);
		insertDailyAverages.bindLong(6, userId);
		insertDailyAverages.executeInsert();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * This function updates the values of an existing row with the new values passed
	 * in the ContentValues parameter, depending upon the passed MeasurementID
	 *
	 * @param values        Data to be passed for updation
	 * @param measurementID Measurement ID
	 * @return Number of rows updated
	 */
	public int updateBlutDruckMeasurementRecord(ContentValues values, int measurementID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Matches by id alone, with no user or IsDeleted filter, so a soft-deleted row can be
		// updated too. A result of 0 means no row has that id.
		int result = db.update("Measurements", values, "MeasurementID=" + measurementID, null);
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}

	/**
	 * @return number of not deleted medication records of the current user
	 */
	public int countMedicationRecords() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String[] medicationColumn = new String[]{
				"MedicationId"
		};

		String[] selectionArgs = new String[]{
				String.valueOf(Constants.USER_ID),
				"0"
		};

		Cursor medicationCursor = db.query(
				"Medication",
				medicationColumn,
				"UserId=? AND IsDeleted=?",
				selectionArgs,
				null,
				null,
				null);
		// The cursor's row count is the answer; selecting a single column keeps the result narrow.
		int count = medicationCursor.getCount();

		medicationCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * @param measurementId For particular measurementId
	 * @return Medications list Array
	 */
	public ArrayList<Medication> getMedicationName(int measurementId) {
		ArrayList<Medication> medicationYseList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Joins links to medications and keeps only pairs where neither side is soft-deleted. A
		// medication linked twice to the measurement appears twice.
		String medicationDataQuery = "Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and MeasurementID=" + measurementId;

		Cursor medicationDataCursor = db.rawQuery(medicationDataQuery, null);
		if (medicationDataCursor.getCount() != 0) {
			if (medicationDataCursor.moveToFirst()) {
				while (!medicationDataCursor.isAfterLast()) {
					Medication newMedicationData = new Medication();
					newMedicationData.setMedicationId(medicationDataCursor.getInt(medicationDataCursor.getColumnIndex("MedicationId")));
					newMedicationData.setMedicationName(medicationDataCursor.getString(medicationDataCursor.getColumnIndex("MedicationName")));
					medicationYseList.add(newMedicationData);
					medicationDataCursor.moveToNext();
				}
			}
		}

		medicationDataCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return medicationYseList;
	}

	/**
	 * @param measurementID For particular MeasurementId
	 * @return Selected one row of Measurements
	 */
	public ArrayList<BPMeasurements> getSelectedMeasurement(int measurementID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Stays null when the id matches no row, so callers must check for null rather than for an
		// empty list. A match yields a one-element list. There is no IsDeleted filter, so a
		// soft-deleted id is still returned.
		ArrayList<BPMeasurements> selectedValues = null;
		String[] selectColumns = new String[]{
				"MeasurementDate",
				"MeasurementTime",
				"Systolic",
				"Diastolic",
				"Pulse",
				"HeartRhythmDisorder",
				"Comment",
				"RestingIndicator",
				"Source",
				"IsAddedManually"
		};

		Cursor dataCursor = db.query("Measurements",
				selectColumns,
				"MeasurementID=?",
				new String[]{measurementID + ""},
				null,
				null,
				"MeasurementTime DESC");
		if ((dataCursor != null) && (dataCursor.getCount() > 0)) {
			dataCursor.moveToFirst();
			selectedValues = new ArrayList<>();
			BPMeasurements values = new BPMeasurements();
			values.setMeasurementDate(dataCursor.getString(dataCursor.getColumnIndex(selectColumns[0])));
			values.setMeasurementTime(dataCursor.getString(dataCursor.getColumnIndex(selectColumns[1])));
			values.setSystolic(dataCursor.getInt(dataCursor.getColumnIndex(selectColumns[2])));
			values.setDiastolic(dataCursor.getInt(dataCursor.getColumnIndex(selectColumns[3])));
			values.setPulse(dataCursor.getInt(dataCursor.getColumnIndex(selectColumns[4])));
			values.setHeartRhythm(dataCursor.getString(dataCursor.getColumnIndex(selectColumns[5])));
			values.setComment(dataCursor.getString(dataCursor.getColumnIndex(selectColumns[6])));
			values.setRestIndicator(dataCursor.getString(dataCursor.getColumnIndex(selectColumns[7])));
			values.setSource(dataCursor.getString(dataCursor.getColumnIndex(selectColumns[8])));
			// IsAddedManually is an integer flag: 1 maps to true and any other value to false.
			values.setIsAddedManually(dataCursor.getInt(dataCursor.getColumnIndex((selectColumns[9]))) == 1);
			selectedValues.add(values);
		}
		dataCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return selectedValues;
	}

	/**
	 * @param measurementID Measurement ID
	 */
	public void deleteBlutDruckMeasurementRecord(int measurementID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Only a row that is not yet deleted gets stamped, so a second call leaves the first
		// call's stamps in place.
		Cursor dataCursor = db.query("Measurements",
				new String[]{"MeasurementID", "Source"},
				"MeasurementID=? AND IsDeleted=0",
				new String[]{String.valueOf(measurementID)},
				null,
				null,
				null);

		if (dataCursor.getCount() > 0) {
			dataCursor.moveToFirst();
			String source = dataCursor.getString(dataCursor.getColumnIndex("Source"));

			// Both stamps come from one Date: UpdatedDate in local time without milliseconds, and
			// GlobalTime in UTC with milliseconds.
			Date date = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String updatedDate = formatter.format(date);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String globalTime = sdf.format(date);

			// UpdatedSource keeps the Source text from its first "MEA" onward and puts this app's
			// type/version and device id in front. Example: a Source of the form prefix + "MEA" +
			// rest becomes APP_TYPE_AND_VERSION + APP_DEVICE_ID + "MEA" + rest. Source must
			// contain "MEA"; otherwise indexOf returns -1 and substring(-1) throws
			// StringIndexOutOfBoundsException.
			int index = source.indexOf("MEA");
			String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(index, source.length());
			ContentValues values = new ContentValues();
			values.put("IsDeleted", Integer.valueOf(1));
			values.put("UpdatedDate", updatedDate);
			values.put("GlobalTime", globalTime);
			values.put("UpdatedSource", updatedSource);

			db.update("Measurements", values, "MeasurementID=?", new String[]{String.valueOf(measurementID)});
		}

		dataCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param givenDate Date in string format
	 */
	public void deleteBlutDruckMeasurementAverageRecords(String givenDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// The average rows are marked IsDeleted rather than removed, and every DayDuration row of
		// a matched period is marked.
		ContentValues values = new ContentValues();
		values.put("IsDeleted", Integer.valueOf(1));

		SimpleDateFormat givenDateFormat;
		SimpleDateFormat currentFormat;

		Date mDate;
		String dateInput;

		// Mark the averages of the given date as deleted
		// Given date in MM/dd/yyyy format
		givenDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		try {
			mDate = givenDateFormat.parse(givenDate);
			currentFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			dateInput = currentFormat.format(mDate);
		} catch (ParseException e) {
			Log.e(TAG, "deleteBlutDruckMeasurementAverageRecords()", e);
			log.error("deleteBlutDruckMeasurementAverageRecords() - ", e);
			dateInput = "";
		}
		// Daily rows match the given date rewritten as yyyy-MM-dd.
		db.update("BPDailyAverages", values, "UserId=? and Date=?", new String[]{Constants.USER_ID + "", dateInput});

		// Given date in MM/dd/yyyy format
		givenDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		String monthInput = "";
		String yearInput = "";
		Date dateip;

		String dateValue;

		try {
			// If parsing fails here, the error is logged and the updates below still run with the
			// initial keys.
			dateip = givenDateFormat.parse(givenDate);
			currentFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
			yearInput = currentFormat.format(dateip);

			currentFormat = new SimpleDateFormat("MM", Locale.getDefault());
			dateValue = currentFormat.format(dateip);

			monthInput = dateValue;

		} catch (ParseException e) {
			Log.e(TAG, "deleteBlutDruckMeasurementAverageRecords()", e);
			log.error("deleteBlutDruckMeasurementAverageRecords() - ", e);
		}

		// Monthly and yearly rows match the year and the two-digit month of the date.
		db.update("BPMonthlyAverages", values, "UserId=? and Year=? and Month=?", new String[]{Constants.USER_ID + "", yearInput, monthInput});
		// Weekly rows match only when the date equals WeekStartDate or WeekEndDate, so a date in
		// the middle of a week marks no weekly row.
		db.update("BPWeeklyAverages", values, "UserId=? and (WeekStartDate=? or WeekEndDate=?)", new String[]{Constants.USER_ID + "", dateInput, dateInput});
		db.update("BPYearlyAverages", values, "UserId=? and Year=?", new String[]{Constants.USER_ID + "", yearInput});
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Logs the given MeasurementMedicationRef record, together with the sources of its
	 * measurement and medication, in the SynchronizationQueue table.
	 *
	 * @param measurementMedicationID measurement medication ID
	 */
	public void manageMedicationRefHistory(int measurementMedicationID) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String medicationRequest;
		String Meas_Query = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + measurementMedicationID;
		Cursor mMedication = db.rawQuery(Meas_Query, null);

		// Process:
		// Generate JSON from the selected row and add it in the SynchronizationQueue table
		medicationRequest = CommonDataHelper.getJSONString(context, mMedication);
		// Renames the key MeasurementID to BPMeasurementId in the generated JSON text. replaceAll
		// treats its first argument as a regex, which here contains only literal characters.
		medicationRequest = medicationRequest.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
		String Source;
		// The cursor is positioned on its first row before the ids are read, wherever
		// getJSONString left it.
		mMedication.moveToFirst();
		int medicationId = mMedication.getInt(mMedication.getColumnIndex("MedicationId"));
		String queryMeasurements = "Select Source from Measurements Where MeasurementID=" + mMedication.getInt(mMedication.getColumnIndex("MeasurementID"));
		mMedication.close();
		Cursor bpMeasurements = db.rawQuery(queryMeasurements, null);
		bpMeasurements.moveToFirst();
		// Each source is appended by dropping the last character of the JSON text and adding a
		// key/value pair plus a closing brace; the quotes in the added pair are written with a
		// backslash before each. Example: for Source S the text ends with the
		// BPMeasurementsRecordSource key, the value S and a brace.
		Source = ",\\\"BPMeasurementsRecordSource\\\":\\\"" + bpMeasurements.getString(bpMeasurements.getColumnIndex("Source")) + "\\\"}";
		medicationRequest = medicationRequest.substring(0, medicationRequest.length() - 1);
		medicationRequest += Source;
		String medicationSource;
		String queryMedication = "Select Source from Medication Where MedicationId=" + medicationId;
		bpMeasurements.close();
		Cursor medicationsCursor = db.rawQuery(queryMedication, null);
		medicationsCursor.moveToFirst();
		medicationSource = ",\\\"MedicationRecordSource\\\":\\\"" + medicationsCursor.getString(medicationsCursor.getColumnIndex("Source")) + "\\\"}";
		// The medication source is added the same way and replaces the brace just added, so both
		// pairs end up inside one object. The measurement source therefore has to be appended
		// first.
		medicationRequest = medicationRequest.substring(0, medicationRequest.length() - 1);
		medicationRequest += medicationSource;
		ContentValues medicationHistoryValues = new ContentValues();
		medicationHistoryValues.put("UserId", Constants.USER_ID);
		medicationHistoryValues.put("TableName", "MeasurementMedicationRef");
		medicationHistoryValues.put("RecordData", medicationRequest);
		db.insert("SynchronizationQueue", null, medicationHistoryValues);

		medicationsCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @return Max measurement Medication ID from MeasurementMedicationRef table
	 */
	public int getMedicationRefMaxValue() {
		int maxMedcationRefID = 0;

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// There is no WHERE clause, so the maximum spans every user and deleted links as well.
		Cursor maxIDCursor = db.rawQuery("select max(MeasurementMedicationId) from MeasurementMedicationRef", null);

		if (maxIDCursor != null) {
			maxIDCursor.moveToFirst();
			maxMedcationRefID = maxIDCursor.getInt(0);
		}

		maxIDCursor.close();
		DatabaseManager.getInstance().closeDatabase();

		return maxMedcationRefID;
	}

	/**
	 * @param values ContentValues Object of the data
	 * @return Inserted Row
	 */
	public int insertMedicationRefRecord(ContentValues values) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Returns the new row id narrowed to int, or -1 when SQLiteDatabase.insert fails. No
		// duplicate check happens here.
		int flag = (int) db.insert("MeasurementMedicationRef", null, values);
		DatabaseManager.getInstance().closeDatabase();
		return flag;
	}

	/**
	 * @param measurementId Measurement ID
	 */
	public void deleteMedicationRef(int measurementId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Only active links of the measurement are considered; with none, nothing is updated or
		// queued.
		Cursor dataCursor = db.query("MeasurementMedicationRef",
				new String[]{"MeasurementMedicationId", "Source"},
				"MeasurementID=? AND IsDeleted=0",
				new String[]{String.valueOf(measurementId)},
				null,
				null,
				null);

		if (dataCursor.getCount() > 0) {
			dataCursor.moveToFirst();
			// The Source of the first link alone builds the UpdatedSource that every link of this
			// measurement receives.
			String source = dataCursor.getString(dataCursor.getColumnIndex("Source"));
			dataCursor.close();
			Date date = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String updatedDate = formatter.format(date);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String globalTime = sdf.format(date);

			// Same rebuild as for measurements, but anchored at "MMR": the text from the first
			// "MMR" onward is kept after the app prefix. A Source without "MMR" makes
			// substring(-1) throw.
			int index = source.indexOf("MMR");
			String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(index, source.length());

			ContentValues values = new ContentValues();
			values.put("IsDeleted", Integer.valueOf(1));
			values.put("UpdatedDate", updatedDate);
			values.put("GlobalTime", globalTime);
			values.put("UpdatedSource", updatedSource);

			// Soft-deletes every active link of the measurement in one update, all with the same
			// stamps.
			db.update("MeasurementMedicationRef", values, "MeasurementID=" + measurementId + " AND IsDeleted=0", null);

			// Finds the rows just stamped by matching the UpdatedSource and GlobalTime pair
			// written above.
			dataCursor = db.query("MeasurementMedicationRef",
					new String[]{"MeasurementMedicationId"},
					"UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?",
					new String[]{updatedSource, globalTime},
					null, null, null);
			dataCursor.moveToFirst();
			while (!dataCursor.isAfterLast()) {
				String request;
				ContentValues historyValue;
				String queryData = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + dataCursor.getInt(dataCursor.getColumnIndex("MeasurementMedicationId"));
				Cursor inbox = db.rawQuery(queryData, null);

				// Process:
				// Generate JSON from the selected row and add it in the SynchronizationQueue table
				request = CommonDataHelper.getJSONString(context, inbox);
				// Each stamped link is queued with the same key renaming and the same two source
				// pairs as in manageMedicationRefHistory.
				request = request.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");

				inbox.moveToFirst();
				int medicationId = inbox.getInt(inbox.getColumnIndex("MedicationId"));
				String queryMeasurements = "Select Source from Measurements Where MeasurementID=" + inbox.getInt(inbox.getColumnIndex("MeasurementID"));
				inbox.close();
				Cursor bpMeasurements = db.rawQuery(queryMeasurements, null);
				bpMeasurements.moveToFirst();
				String msource = ",\\\"BPMeasurementsRecordSource\\\":\\\"" + bpMeasurements.getString(bpMeasurements.getColumnIndex("Source")) + "\\\"}";
				request = request.substring(0, request.length() - 1);
				request += msource;
				String mSource;
				String queryMedication = "Select Source from Medication Where MedicationId=" + medicationId;
				bpMeasurements.close();
				Cursor cursor = db.rawQuery(queryMedication, null);
				cursor.moveToFirst();
				mSource = ",\\\"MedicationRecordSource\\\":\\\"" + cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";
				cursor.close();
				request = request.substring(0, request.length() - 1);
				request += mSource;
				historyValue = new ContentValues();
				historyValue.put("UserId", Constants.USER_ID);
				historyValue.put("TableName", "MeasurementMedicationRef");
				historyValue.put("RecordData", request);

				db.insert("SynchronizationQueue", null, historyValue);
				dataCursor.moveToNext();
			}
		}
		dataCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param selectedArray list of selected medications
	 * @return selected list with dose, dose unit and how often taken
	 */
	public ArrayList<Medication> setMedicationData(ArrayList<Medication> selectedArray) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		// Fills dose, dose unit and frequency into each given object in place. Ids that are
		// deleted or missing leave their object unchanged, and the same list is returned.
		for (Medication medicationModel : selectedArray) {
			String query = "Select * from Medication where IsDeleted=0 AND MedicationId=" + medicationModel.getMedicationId();
			Cursor dataCursor = database.rawQuery(query, null);
			if (dataCursor.getCount() > 0) {
				dataCursor.moveToFirst();
				medicationModel.setDoseValue(dataCursor.getDouble(dataCursor.getColumnIndex("Dose")));
				medicationModel.setDoseUnit(dataCursor.getString(dataCursor.getColumnIndex("DoseUnit")));
				medicationModel.setHowOftenTaken(dataCursor.getString(dataCursor.getColumnIndex("HowOftenTaken")));
				dataCursor.moveToNext();
			}

			dataCursor.close();
		}

		DatabaseManager.getInstance().closeDatabase();
		return selectedArray;
	}

	/**
	 * @param userId              Current User Id
	 * @param saveMeasurementDate Record Date
	 * @param saveMeasurementTime Record Time
	 * @param systolic            Record Systolic Value
	 * @param diastolic           Record Diastolic Value
	 * @param pulse               Record Pulse Value
	 * @return Record Count if Record Exist else returns 0
	 */
	public int checkForDuplicateByUserId(int userId, String saveMeasurementDate,
										 String saveMeasurementTime, int systolic, int diastolic, int pulse) {

		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		int counter = 0;

		// All six values must match an active row; ifnull counts a NULL IsDeleted as active.
		// Example: an active row at 130/85 with pulse 70 for the same user, date and time gives 1,
		// while a pulse of 71 gives 0.
		Cursor cursor = database.query("Measurements",
				null,
				"UserId=? AND MeasurementDate=? AND MeasurementTime=? AND Systolic = ? AND Diastolic = ? AND Pulse = ? AND ifnull(IsDeleted,0) = 0",
				new String[]{String.valueOf(userId), saveMeasurementDate, saveMeasurementTime,
						String.valueOf(systolic), String.valueOf(diastolic), String.valueOf(pulse)},
				null,
				null,
				null);

		if (cursor.getCount() > 0) {
			counter = cursor.getCount();
		}

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return counter;
	}

	/**
	 * @param userId Deletes all weekly average values of the given user
	 */
	public void deleteBPWeeklyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Clears every weekly row of the user, across all periods and durations, ahead of a full
		// rebuild.
		String selection = "Select * from BPWeeklyAverages where UserId=" + userId;
		Cursor selectBPAverage = db.rawQuery(selection, null);
		if (selectBPAverage.getCount() > 0 && selectBPAverage != null) {
			db.delete("BPWeeklyAverages", "UserId=?", new String[]{userId + ""});
		}
		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId This Method is used to insert given user Weekly Average values into BPWeeklyAverages
	 *               table
	 */
	public void insertBPWeeklyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String query;
		// Same grouping and week-start choice as the range insert, but over all of the user's
		// active, graph-included measurements. Both placeholders take the user id.
		if (Constants.FIRST_DAY_OF_WEEK == 0) {
			query = "Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), DeviceClassDurationSettingId UNION ALL Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
		} else {
			query = "Insert into BPWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId AS DayDuration,  avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), DeviceClassDurationSettingId UNION ALL Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
		}

		SQLiteStatement insertWeekAverages = db.compileStatement(query);
		insertWeekAverages.bindLong(1, userId);
		insertWeekAverages.bindLong(2, userId);
		insertWeekAverages.executeInsert();
		insertWeekAverages.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userID Deletes all daily average values of the given user
	 */
	public void deleteBPDailyAverageOfUser(int userID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Clears every daily row of the user.
		String selection = "Select * from BPDailyAverages where UserId=" + userID;
		Cursor selectBPAverage = db.rawQuery(selection, null);
		if (selectBPAverage.getCount() > 0 && selectBPAverage != null) {
			db.delete("BPDailyAverages", "UserId=?", new String[]{userID + ""});
		}
		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userID Deletes all monthly average values of the given user
	 */
	public void deleteBPMonthlyAverageOfUser(int userID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Clears every monthly row of the user.
		String selection = "Select * from BPMonthlyAverages where UserId=" + userID;
		Cursor selectBPAverage = db.rawQuery(selection, null);
		if (selectBPAverage.getCount() > 0 && selectBPAverage != null) {
			db.delete("BPMonthlyAverages", "UserId=?", new String[]{userID + ""});
		}
		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userID Deletes all yearly average values of the given user
	 */
	public void deleteBPYearlyAverageOfUser(int userID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Clears every yearly row of the user.
		String selection = "Select * from BPYearlyAverages where UserId=" + userID;
		Cursor selectBPAverage = db.rawQuery(selection, null);
		if (selectBPAverage.getCount() > 0 && selectBPAverage != null) {
			db.delete("BPYearlyAverages", "UserId=?", new String[]{userID + ""});
		}
		selectBPAverage.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId This Method is used to insert given user daily Average values into BPDailyAverages table
	 */
	public void insertBPDailyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Full-history version of the daily insert: one row per day and duration setting plus one
		// DayDuration 0 row per day, sorted by Date and then DayDuration.
		String query = "Insert into BPDailyAverages(UserId, Date, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId  UNION ALL Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements  Where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0  Group By strfTime('%Y-%m-%d', MeasurementDate) Order by 2, 3";
		SQLiteStatement insertDailyAverages = db.compileStatement(query);
		insertDailyAverages.bindLong(1, userId);
		insertDailyAverages.bindLong(2, userId);
		insertDailyAverages.executeInsert();
		insertDailyAverages.close();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId This Method is used to insert given user Monthly Average values into BPMonthlyAverages table
	 */
	public void insertBPMonthlyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Full-history monthly insert: one row per month and setting plus one DayDuration 0 row
		// per month, sorted by Year, Month and DayDuration.
		String query = "Insert into BPMonthlyAverages(UserId, Year, Month, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId UNION ALL Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', MeasurementDate) Order by 2, 3, 4";

		SQLiteStatement insertMonthAverages = db.compileStatement(query);
		insertMonthAverages.bindLong(1, userId);
		insertMonthAverages.bindLong(2, userId);
		insertMonthAverages.executeInsert();
		insertMonthAverages.close();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId This Method is used to insert given user Yearly Average values into BPYearlyAverages
	 *               table
	 */
	public void insertBPYearlyAverageOfUser(int userId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Full-history yearly insert: one row per year and setting plus one DayDuration 0 row per
		// year.
		String query = "Insert into BPYearlyAverages(UserId, Year, DayDuration, AvgSystolic, AvgDiastolic, AvgPulse, AvgMAD, IsManualRecord) Select UserId, strfTime('%Y', MeasurementDate) AS Year, DeviceClassDurationSettingId AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and DeviceClassDurationSettingId > 0 Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId UNION ALL Select UserId, strfTime('%Y', MeasurementDate) AS Year, 0 AS DayDuration, avg(Systolic) AS AvgSystolic, avg(Diastolic) AS AvgDiastolic, avg(Pulse) AS AvgPulse, avg(MAD) AS AvgMAD, IsAddedManually AS IsManualRecord from Measurements where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', MeasurementDate) Order by 2, 3";

		SQLiteStatement insertDailyAverages = db.compileStatement(query);
		insertDailyAverages.bindLong(1, userId);
		insertDailyAverages.bindLong(2, userId);
		insertDailyAverages.executeInsert();
		insertDailyAverages.close();

		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * @param userId Clears all the average values of the user and re-builds them from the
	 *               measurements
	 */
	public void reCalculateAverages(int userId) {
		// All four deletes run before the inserts. Each delete removes every row of the user, so
		// running it after the inserts would also remove the rebuilt rows.
		deleteBPDailyAverageOfUser(userId);
		deleteBPWeeklyAverageOfUser(userId);
		deleteBPMonthlyAverageOfUser(userId);
		deleteBPYearlyAverageOfUser(userId);
		insertBPDailyAverageOfUser(userId);
		insertBPWeeklyAverageOfUser(userId);
		insertBPMonthlyAverageOfUser(userId);
		insertBPYearlyAverageOfUser(userId);

	}

	/**
	 * Rebuilds only the day, week, month and year periods that contain startDate or endDate, at
	 * most two periods per table. Periods in between are neither cleared nor rebuilt. Each delete
	 * and its insert use the same keys, and with yyyy-MM-dd input the raw daily delete matches the
	 * normalized daily insert.
	 */
	public void reCalculateAverages(int userId, String startDate, String endDate) {
		deleteBPDailyAverageOfUser(userId, startDate, endDate);
		deleteBPWeeklyAverageOfUser(userId, startDate, endDate);
		deleteBPMonthlyAverageOfUser(userId, startDate, endDate);
		deleteBPYearlyAverageOfUser(userId, startDate, endDate);
		insertBPDailyAverageOfUser(userId, startDate, endDate);
		insertBPWeeklyAverageOfUser(userId, startDate, endDate);
		insertBPMonthlyAverageOfUser(userId, startDate, endDate);
		insertBPYearlyAverageOfUser(userId, startDate, endDate);

	}

	/**
	 * @param Systolic  systolic value
	 * @param diastolic diastolic value
	 * @return returns the circle color... Means traffic signal according to the blood Pressure
	 */
	public int getBloodPressureWhoGrade(double Systolic, double diastolic) {

		final double systolicLevel5 = 180;
		final double diastolicLevel5 = 110;
		final double systolicLevel4 = 160;
		final double diastolicLevel4 = 100;
		final double systolicLevel3 = 140;
		final double diastolicLevel3 = 90;
		final double systolicLevel2 = 130;
		final double diastolicLevel2 = 85;
		final double systolicLevel1 = 120;
		final double diastolicLevel1 = 80;

		int BPGrade;
		// Thresholds are checked from the highest down, and either value reaching a level is
		// enough. Example: 150/85 misses 180/110 and 160/100, but 150 >= 140 gives yellow. 135/95
		// is also yellow, through 95 >= 90. Every reading below 140/90 gets green, whichever of
		// the lower branches it reaches.
		if ((Systolic >= systolicLevel5) || (diastolic >= diastolicLevel5)) {

			BPGrade = context.getResources().getColor(R.color.round_red);

		} else if ((Systolic >= systolicLevel4) || (diastolic >= diastolicLevel4)) {

			BPGrade = context.getResources().getColor(R.color.round_orange);

		} else if ((Systolic >= systolicLevel3) || (diastolic >= diastolicLevel3)) {

			BPGrade = context.getResources().getColor(R.color.round_yellow);

		} else if ((Systolic >= systolicLevel2) || (diastolic >= diastolicLevel2)) {

			BPGrade = context.getResources().getColor(R.color.round_green);

		} else if ((Systolic >= systolicLevel1) || (diastolic >= diastolicLevel1)) {

			BPGrade = context.getResources().getColor(R.color.round_green);

		} else {

			BPGrade = context.getResources().getColor(R.color.round_green);

		}
		return BPGrade;
	}

	/* To get header ranges for blood pressure graph
	 * @param userId
	 * @param type
	 * @return
	 */
	public ArrayList<GraphData> getBloodpressureGraphHeaderRanges(int userId, String type) {
		// Returns one header entry per stored overall period (DayDuration 0) of the chosen type,
		// oldest first. Only periods from the first day of the year three years back onward are
		// included.
		ArrayList<GraphData> bloodpressurHeaderData = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] queryData = null;
		String selection;
		String TableName = "";
		String OrderBy = "";
		// Any exception, including the one an unknown type causes, is logged, and the entries
		// collected so far are returned.
		try {

			if (type.equals(DAY)) {
				TableName = "BPDailyAverages";
				queryData = new String[]{
						"Date",
						"date(Date)"};

				OrderBy = queryData[0];
			} else if (type.equals(WEEK)) {
				TableName = "BPWeeklyAverages";
				queryData = new String[]{
						"WeekStartDate",
						"WeekEndDate",
						"date(WeekStartDate) as Date"
				};
				OrderBy = queryData[0];
			} else if (type.equals(MONTH)) {
				final String TRIMMED_MONTH = "substr('00' || Month, -2, 2)";
				TableName = "BPMonthlyAverages";
				queryData = new String[]{
						"Month",
						"Year",
						"date(Year || '-' || " + TRIMMED_MONTH + " || '-01') AS Date"};

				// Month headers sort by the built Date, because sorting by Month alone would
				// interleave years.
				OrderBy = "Date";
			} else if (type.equals(YEAR)) {
				TableName = "BPYearlyAverages";
				queryData = new String[]{
						"Year",
						"date(YEAR || '-01-01') as Date"
				};
				OrderBy = queryData[0];
			}

			selection = "UserId="
					+ userId + " AND "
					+ "IsDeleted=0"
					+ " AND DayDuration=0"
					+ " AND Date >= (SELECT date('now', 'start of year', '-3 year'))";
			Cursor cursor = db.query(TableName, queryData, selection, null, null, null, OrderBy);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					GraphData values = new GraphData();

					if (type.equals(DAY)) {

						values.setDate(cursor.getString(cursor.getColumnIndex(queryData[0])));
					} else if (type.equals(WEEK)) {

						values.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						values.setWeekStartDate(cursor.getString(cursor.getColumnIndex(queryData[0])));
						values.setWeekEndDate(cursor.getString(cursor.getColumnIndex(queryData[1])));
					} else if (type.equals(MONTH)) {
						values.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						values.setMonth(cursor.getInt(cursor.getColumnIndex(queryData[0])));
						values.setYear(cursor.getInt(cursor.getColumnIndex(queryData[1])));

					} else if (type.equals(YEAR)) {
						values.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						values.setYear(cursor.getInt(cursor.getColumnIndex(queryData[0])));
					}
					bloodpressurHeaderData.add(values);
					cursor.moveToNext();

				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getBloodpressureGraphHeaderRanges()", e);
			log.error("getBloodpressureGraphHeaderRanges() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		return bloodpressurHeaderData;
	}

	/**
	 * @return time of the last measurement that is not in the future
	 */
	public String getLastBPMeasurementTimestamp() {
		String time = "";

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {

			String[] columns = new String[]{
					"MeasurementTime",
			};
			// Sorts by MeasurementDate and then MeasurementTime, newest first, and reads one row
			// unless that row lies in the future.
			Cursor cursor = db.query("Measurements", columns, "UserId= ? AND IsDeleted = 0",
					new String[]{String.valueOf(Constants.USER_ID)},
					null, null,
					"MeasurementDate DESC, MeasurementTime DESC",
					"1");
			if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {

				log.debug(TAG, "getLastBPMeasurementTimestamp() => Date => " + cursor.getString(cursor.getColumnIndex(columns[0])));

				// Check Current Time and Stored Time in Database
				Date date = new Date();
				// The pattern has second precision: now is formatted and parsed back, so a row
				// stamped in the current second counts as future.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				String Curdatetime = format.format(date);

				Date dateTimeFromCursor = format.parse(cursor.getString(cursor.getColumnIndex(columns[0])));
				Date DateTimeFomCurrentDate = format.parse(Curdatetime);
				if (dateTimeFromCursor.before(DateTimeFomCurrentDate)) {
					time = cursor.getString(cursor.getColumnIndex(columns[0]));
					log.debug(TAG, "getLastBPMeasurementTimestamp() : Not future Date");

				} else {
					log.debug(TAG, "getLastBPMeasurementTimestamp() : Future Date");
					// The fallback scans all rows in the same order, and the first one before now
					// wins. If every row is in the future, time keeps its initial value.
					cursor = db.query("Measurements", columns, "UserId= ? AND IsDeleted = 0",
							new String[]{String.valueOf(Constants.USER_ID)},
							null, null,
							"MeasurementDate DESC, MeasurementTime DESC",
							null);

					if ((cursor != null) && (cursor.getCount() > 0)) {
						while (cursor.moveToNext()) {
							Log.d("Date => ", "Date => " + cursor.getString(cursor.getColumnIndex(columns[0])));
							if (format.parse(cursor.getString(cursor.getColumnIndex(columns[0]))).before(format.parse(Curdatetime))) {
								time = cursor.getString(cursor.getColumnIndex(columns[0]));
								log.debug(TAG, "getUserDateTime() : Take this time => " + time);
								log.debug(TAG, "getLastBPMeasurementTimestamp() : Display time => " + time);
								break;
							}
						}
					}

				}
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getLastBPMeasurementTimestamp()", e);
			log.error("getLastBPMeasurementTimestamp() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		return time;
	}

	/**
	 * Lists the current user's active measurements at or before measurementTimeStamp, excluding
	 * MeasurementID itself, newest first, with at most MeasurementCount rows. MeasurementTime is
	 * compared as text, which orders correctly for the yyyy-MM-dd HH:mm:ss form parsed below. A
	 * count of 0 gives LIMIT 0 and so no rows, while SQLite treats a negative count as no limit.
	 * On an exception, the rows built so far are returned.
	 */
	public ArrayList<BPMeasurements> getBPMeasurmentListByMeasurementTime(int MeasurementID, String measurementTimeStamp, int MeasurementCount) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<BPMeasurements> bpMeasurementsList = new ArrayList<>();
		try {
			String[] queryData = new String[]{
					"MeasurementID",
					"UserId",
					"MeasurementDate",
					"MeasurementTime",
					"Systolic",
					"Diastolic",
					"Pulse",
					"Comment",
					"IncludeInGraph",
					"IsAddedManually",
					"IsUpdatedManually",
					"DeviceId",
					"DeviceClassDurationSettingId",
					"HeartRhythmDisorder",
					"RestingIndicator",
					"CreatedDate",
					"UpdatedDate",
					"Revision",
					"DeletedDate",
					"IsDeleted",
					"MAD",
					"GlobalTime",
					"IsNewRecord",
					"Source",
					"UpdatedSource",
					"DeviceClientRelationshipId",
			};

			String selection = "UserId = " + Constants.USER_ID + " AND MeasurementID != " + MeasurementID + " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime <= ?";

			Cursor cursor = db.query("Measurements",
					queryData,
					selection,
					new String[]{String.valueOf(measurementTimeStamp)},
					null,
					null,
					"MeasurementTime DESC",
					String.valueOf(MeasurementCount));

			if (cursor != null && cursor.getCount() > 0) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				while (cursor.moveToNext()) {
					BPMeasurements bpMeasurements = new BPMeasurements();
					bpMeasurements.setMeasurementID(cursor.getInt(cursor.getColumnIndex(queryData[0])));
					bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(queryData[1])));
					bpMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(queryData[2])));
					bpMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(queryData[3])));
					// The timestamp is epoch milliseconds, from parsing MeasurementTime in the
					// device's default time zone.
					Date date = format.parse(cursor.getString(cursor.getColumnIndex(queryData[3])));
					bpMeasurements.setMeasurementTimeStamp(date.getTime());
					bpMeasurements.setSystolic(cursor.getInt(cursor.getColumnIndex(queryData[4])));
					bpMeasurements.setDiastolic(cursor.getInt(cursor.getColumnIndex(queryData[5])));
					bpMeasurements.setPulse(cursor.getInt(cursor.getColumnIndex(queryData[6])));
					bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex(queryData[7])));
					bpMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(queryData[8])) == 1);
					bpMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(queryData[9])) == 1);
					bpMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(queryData[10])) == 1);
					bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(queryData[11])));
					bpMeasurements.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex(queryData[12])));
					bpMeasurements.setHeartRhythmDisturbance(cursor.getInt(cursor.getColumnIndex(queryData[13])) == 1);
					bpMeasurements.setRestingIndicator(cursor.getInt(cursor.getColumnIndex(queryData[14])) == 1);
					bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(queryData[15])));
					bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(queryData[16])));
					bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(queryData[17])));
					bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(queryData[18])));
					bpMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(queryData[19])) == 1);
					bpMeasurements.setMAD(cursor.getInt(cursor.getColumnIndex(queryData[20])));
					bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(queryData[21])));
					bpMeasurements.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(queryData[22])) == 1);
					bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex(queryData[23])));
					bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(queryData[24])));
					bpMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(queryData[25])));
					bpMeasurementsList.add(bpMeasurements);
				}
			}

			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getBPMeasurmentListByMeasurementTime()", e);
			log.error("getBPMeasurmentListByMeasurementTime() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		return bpMeasurementsList;
	}

	/**
	 * @return Blood Pressure Measurements Count
	 */
	public int getMeasurementsCount() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int count = 0;
		try {
			// ifnull counts a NULL IsDeleted as active, and the alias lets the count be read by
			// name.
			String query = "SELECT COUNT(*) as count FROM Measurements WHERE UserId = ? AND ifnull(IsDeleted,0) = 0";

			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(Constants.USER_ID)});
			if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getMeasurementsCount()", e);
			log.error("getMeasurementsCount() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return count;
	}

	/**
	 * @param measurementID Blood Pressure Measurement ID
	 * @return BP Measurements Model
	 */
	public BPMeasurements getBPMeasurementByMeasurementId(int measurementID) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		BPMeasurements bpMeasurements = null;
		try {
			String[] queryData = new String[]{
					"MeasurementID",
					"UserId",
					"MeasurementDate",
					"MeasurementTime",
					"Systolic",
					"Diastolic",
					"Pulse",
					"Comment",
					"IncludeInGraph",
					"IsAddedManually",
					"IsUpdatedManually",
					"DeviceId",
					"DeviceClassDurationSettingId",
					"HeartRhythmDisorder",
					"RestingIndicator",
					"CreatedDate",
					"UpdatedDate",
					"Revision",
					"DeletedDate",
					"IsDeleted",
					"MAD",
					"GlobalTime",
					"IsNewRecord",
					"Source",
					"UpdatedSource",
					"DeviceClientRelationshipId",
			};

			// IsDeleted is compared to 0 directly, so unlike the ifnull checks elsewhere, a row
			// with a NULL IsDeleted is not found. null is returned in that case, when the id is
			// unknown, and when an exception occurs.
			Cursor cursor = db.query("Measurements",
					queryData,
					"MeasurementID=? AND IsDeleted = ?",
					new String[]{String.valueOf(measurementID), String.valueOf(0)},
					null,
					null,
					null);

			if (cursor != null && cursor.getCount() > 0) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				cursor.moveToFirst();

				bpMeasurements = new BPMeasurements();
				bpMeasurements.setMeasurementID(cursor.getInt(cursor.getColumnIndex(queryData[0])));
				bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(queryData[1])));
				bpMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(queryData[2])));
				bpMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(queryData[3])));
				Date date = format.parse(cursor.getString(cursor.getColumnIndex(queryData[3])));
				bpMeasurements.setMeasurementTimeStamp(date.getTime());
				bpMeasurements.setSystolic(cursor.getInt(cursor.getColumnIndex(queryData[4])));
				bpMeasurements.setDiastolic(cursor.getInt(cursor.getColumnIndex(queryData[5])));
				bpMeasurements.setPulse(cursor.getInt(cursor.getColumnIndex(queryData[6])));
				bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex(queryData[7])));
				bpMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(queryData[8])) == 1);
				bpMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(queryData[9])) == 1);
				bpMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(queryData[10])) == 1);
				bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(queryData[11])));
				bpMeasurements.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex(queryData[12])));
				bpMeasurements.setHeartRhythmDisturbance(cursor.getInt(cursor.getColumnIndex(queryData[13])) == 1);
				bpMeasurements.setRestingIndicator(cursor.getInt(cursor.getColumnIndex(queryData[14])) == 1);
				bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(queryData[15])));
				bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(queryData[16])));
				bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(queryData[17])));
				bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(queryData[18])));
				bpMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(queryData[19])) == 1);
				bpMeasurements.setMAD(cursor.getInt(cursor.getColumnIndex(queryData[20])));
				bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(queryData[21])));
				bpMeasurements.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(queryData[22])) == 1);
				bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex(queryData[23])));
				bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(queryData[24])));
				bpMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(queryData[25])));
			}

		} catch (Exception e) {
			Log.e(TAG, "getBPMeasurementByMeasurementId()", e);
			log.error("getBPMeasurementByMeasurementId() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		return bpMeasurements;
	}

	/**
	 * Counts the current user's active measurements whose MeasurementTime text lies between
	 * startDate and endDate, both ends included. The bounds compare as strings, so an endDate
	 * holding only the day sorts before every time on that day, and that day's readings are left
	 * out unless endDate carries a time such as 23:59:59. Errors are logged and 0 is returned.
	 */
	public int countBloodPressureMeasurmentsFromStartDateToEndDate(String startDate, String endDate) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int count = 0;
		try {
			String[] columns = new String[]{
					"COUNT(*) as count"
			};

			String selection = "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime >= ? AND MeasurementTime <= ?";
			Cursor cursor = db.query("Measurements", columns, selection,
					new String[]{String.valueOf(startDate), String.valueOf(endDate)}, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "countBloodPressureMeasurmentsFromStartDateToEndDate()", e);
			log.error("countBloodPressureMeasurmentsFromStartDateToEndDate() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return count;
	}

	/**
	 * Same text range rules as the count, newest first. A limit of 0 or less fetches all matches,
	 * and a positive limit caps the list. On an exception, the rows built so far are returned.
	 */
	public ArrayList<BPMeasurements> getBloodPressureMeasurmentListFromStartDateToEndDate(String startDate, String endDate, int limit) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<BPMeasurements> bpMeasurementsList = new ArrayList<>();
		try {
			String[] queryData = new String[]{
					"MeasurementID",
					"MeasurementDate",
					"MeasurementTime",
					"Systolic",
					"Diastolic",
					"Pulse",
					"Comment",
					"IncludeInGraph",
					"IsAddedManually",
					"HeartRhythmDisorder",
					"RestingIndicator",
					"MAD",
			};
			String selection = "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime >= ? AND MeasurementTime <= ?";
			String[] selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(endDate)};
			Cursor cursor = null;
			if (limit <= 0) {
				cursor = db.query("Measurements",
						queryData,
						selection,
						selectionArgs,
						null,
						null,
						"MeasurementTime DESC",
						null);
			} else {
				cursor = db.query("Measurements",
						queryData,
						selection,
						selectionArgs,
						null,
						null,
						"MeasurementTime DESC",
						String.valueOf(limit));
			}
			if (cursor != null && cursor.getCount() > 0) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				while (cursor.moveToNext()) {
					BPMeasurements bpMeasurements = new BPMeasurements();
					bpMeasurements.setMeasurementID(cursor.getInt(cursor.getColumnIndex(queryData[0])));
					bpMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(queryData[1])));
					bpMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(queryData[2])));
					// The timestamp comes from parsing MeasurementTime in the default time zone; a
					// row that fails to parse ends the loop through the catch below.
					Date date = format.parse(cursor.getString(cursor.getColumnIndex(queryData[2])));
					bpMeasurements.setMeasurementTimeStamp(date.getTime());
					bpMeasurements.setSystolic(cursor.getInt(cursor.getColumnIndex(queryData[3])));
					bpMeasurements.setDiastolic(cursor.getInt(cursor.getColumnIndex(queryData[4])));
					bpMeasurements.setPulse(cursor.getInt(cursor.getColumnIndex(queryData[5])));
					bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex(queryData[6])));
					bpMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(queryData[8])) == 1);
					bpMeasurements.setHeartRhythmDisturbance(cursor.getInt(cursor.getColumnIndex(queryData[9])) == 1);
					bpMeasurements.setRestingIndicator(cursor.getInt(cursor.getColumnIndex(queryData[10])) == 1);
					bpMeasurements.setMAD(cursor.getInt(cursor.getColumnIndex(queryData[11])));
					bpMeasurementsList.add(bpMeasurements);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getBloodPressureMeasurmentListFromStartDateToEndDate()", e);
			log.error("getBloodPressureMeasurmentListFromStartDateToEndDate() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}

		return bpMeasurementsList;
	}

	/**
	 * @param guestUserId User ID
	 * @return Blood Pressure measurement dates (yyyy-MM-dd)
	 */
	public ArrayList<String> getBloodPressureDates(int guestUserId) {
		ArrayList<String> datesList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// Uses the given user id rather than Constants.USER_ID, and sorts ascending by the
			// stored text.
			String query = "Select DISTINCT MeasurementDate from Measurements where UserId = " + guestUserId + " and IsDeleted=0" + " order by MeasurementDate";
			Cursor datesCursor = db.rawQuery(query, null);

			if (datesCursor.getCount() > 0) {
				datesCursor.moveToFirst();
				while (!datesCursor.isAfterLast()) {
					// Keeps the first ten characters, the yyyy-MM-dd part. DISTINCT applies to the
					// full stored value before this cut, so two stored values that share a day but
					// differ later both add that day.
					String date = datesCursor.getString(datesCursor.getColumnIndex("MeasurementDate")).substring(0, 10);
					datesList.add(date);
					datesCursor.moveToNext();
				}
			}
			datesCursor.close();
		} catch (Exception e) {
			Log.e(TAG, "getBloodPressureDates()", e);
			log.error("getBloodPressureDates() - ", e);
		} finally {
			if (db != null && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return datesList;
	}

	/**
	 * @param type      Data format
	 * @param graphtype Graph Type
	 * @param startDate Graph Header start Date
	 * @param EndDate   Graph Header end Date
	 * @return average values for the graph between the given dates
	 */
	public ArrayList<GraphData> getChartGraphData(String type, int graphtype, String startDate, String EndDate) {

		// Same table and column choice as getBlutDruckChartLandscapeGraphData, but bounded by
		// startDate and EndDate instead of the rolling three-year window. Both bounds are
		// inclusive and compared as text against Date.
		ArrayList<GraphData> graphValuesList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String TrimedMonth = "substr('00' || Month, -2, 2)";
		String[] queryData = null;
		String selection;
		String TableName = "";

		if (type.equals(DAY) || type.equals(WEEK) || type.equals(MONTH)) {
			if (graphtype == GRAPHDAYDURATION) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";
			} else if ((graphtype == GRAPHMONTH) || (graphtype == GRAPHYEAR)) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Year",
						"Month",
						"DayDuration",
						"date(Year || '-' || " + TrimedMonth + " || '-01') AS Date"
				};
				TableName = "BPMonthlyAverages";
			} else if (graphtype == GRAPHWEEK) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"WeekStartDate",
						"DayDuration",
						"date(WeekStartDate) as Date"
				};
				TableName = "BPWeeklyAverages";

			} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHDAY)) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";
			}
		} else if (type.equals(YEAR)) {

			if (graphtype == GRAPHDAYDURATION) {

				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";

			} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHMONTH)) {

				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Year",
						"Month",
						"DayDuration",
						"date(Year || '-' || " + TrimedMonth + " || '-01') AS Date"
				};
				TableName = "BPMonthlyAverages";

			} else if (graphtype == GRAPHWEEK) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"WeekStartDate",
						"DayDuration",
						"date(WeekStartDate) as Date"
				};
				TableName = "BPWeeklyAverages";
			} else if (graphtype == GRAPHDAY) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Date",
						"DayDuration",
						"date(Date)"};
				TableName = "BPDailyAverages";
			} else if (graphtype == GRAPHYEAR) {
				queryData = new String[]{
						"AvgSystolic",
						"AvgDiastolic",
						"AvgPulse",
						"Year",
						"date(YEAR || '-01-01') as Date"
				};
				TableName = "BPYearlyAverages";
			}
		}

		if (graphtype == GRAPHDAYDURATION) {
			selection = "UserId="
					+ Constants.USER_ID + " AND "
					+ "IsDeleted=0"
					+ " AND DayDuration!=0"
					+ " AND NOT(" + queryData[0] + " IS NULL OR " + queryData[1] + " IS NULL OR " + queryData[2] + " IS NULL)"
					+ " AND Date >= ? AND Date <= ?";
		} else {
			selection = "UserId="
					+ Constants.USER_ID + " AND "
					+ "IsDeleted=0"
					+ " AND DayDuration=0"
					+ " AND NOT(" + queryData[0] + " IS NULL OR " + queryData[1] + " IS NULL OR " + queryData[2] + " IS NULL)"
					+ " AND Date >= ? AND Date <= ?";
		}
		// Bind order follows the placeholders: startDate for >= and EndDate for <=. For monthly
		// rows Date is the first of the month, so a startDate after that first day leaves the
		// month out.
		String[] selectionArgs = new String[]{String.valueOf(startDate), String.valueOf(EndDate)};
		Cursor cursor;
		if (graphtype == GRAPHMONTH
				|| (type.equals(YEAR) && graphtype == GRAPHNONE)) {
			cursor = db.query(TableName, queryData, selection, selectionArgs, null, null, queryData[3] + " DESC, " + queryData[4] + " DESC");
		} else {
			cursor = db.query(TableName, queryData, selection, selectionArgs, null, null, queryData[3] + " DESC");
		}

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GraphData data = new GraphData();
				if (type.equals(DAY) || type.equals(WEEK) || type.equals(MONTH)) {

					if (graphtype == GRAPHMONTH) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));
						data.setMonth(cursor.getInt(cursor.getColumnIndex(queryData[4])));

					} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHWEEK)) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));

					} else if (graphtype == GRAPHDAYDURATION) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));
						data.setDayDuration(cursor.getInt(cursor.getColumnIndex(queryData[4])));

					} else if (graphtype == GRAPHDAY) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));

					} else if (graphtype == GRAPHYEAR) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));

					}
				} else if (type.equals(YEAR)) {
					if (graphtype == GRAPHYEAR) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));

					} else if ((graphtype == GRAPHNONE) || (graphtype == GRAPHMONTH)) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setYear(cursor.getInt(cursor.getColumnIndex(queryData[3])));
						data.setMonth(cursor.getInt(cursor.getColumnIndex(queryData[4])));
					} else if (graphtype == GRAPHDAYDURATION) {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));
						data.setDayDuration(cursor.getInt(cursor.getColumnIndex(queryData[4])));

					} else {

						data.setSystolic(cursor.getDouble(cursor.getColumnIndex(queryData[0])));
						data.setDiastolic(cursor.getDouble(cursor.getColumnIndex(queryData[1])));
						data.setPulse(cursor.getDouble(cursor.getColumnIndex(queryData[2])));
						data.setDate(cursor.getString(cursor.getColumnIndex(queryData[3])));

					}
				}

				graphValuesList.add(data);
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

		return graphValuesList;

	}

	/**
	 * @param guestUserId User Id
	 * @param mdates      Measurement Date
	 * @return Blood Pressure Measurements List
	 * @throws ParseException
	 */
	public ArrayList<BPMeasurements> SelectBPMeasurementsByDate(String mdates, int guestUserId) throws ParseException {

		Log.e("BPCurrent User", "Current User => " + guestUserId + " MeasurementDate => " + mdates);

		ArrayList<BPMeasurements> bpMeasurementsList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Formatting Date to yyyy-MM-dd
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");

		Date testDate;
		String strNewDate;
		testDate = format.parse(mdates);
		strNewDate = outFormat.format(testDate);

		Log.e("After BPCurrent User", "Current User => " + guestUserId + " MeasurementDate => " + strNewDate.toString());

		// LIKE with the day followed by % matches any MeasurementDate text that starts with that
		// day, with or without a time part. guestUserId, not Constants.USER_ID, scopes the rows.
		String Querry = "Select * From Measurements where UserId = " + guestUserId + " and MeasurementDate LIKE " + "'" + strNewDate + "%'" + " and ifnull(IsDeleted,0) = 0" + " Order By date(MeasurementDate) desc, MeasurementTime desc, MeasurementID desc";
		Cursor cursor = db.rawQuery(Querry, null);
		SimpleDateFormat dateFormat;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// A row whose MeasurementTime fails to parse ends the loop; the exception is printed and
		// the rows read before it are returned.
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						do {
							BPMeasurements bpMeasurements = new BPMeasurements();
							bpMeasurements.setMeasurementID(cursor.getInt(cursor.getColumnIndex("MeasurementID")));
							bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
							bpMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
							bpMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
							Date date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
							bpMeasurements.setMeasurementTimeStamp(date.getTime());
							bpMeasurements.setSystolic(cursor.getInt(cursor.getColumnIndex("Systolic")));
							bpMeasurements.setDiastolic(cursor.getInt(cursor.getColumnIndex("Diastolic")));
							bpMeasurements.setPulse(cursor.getInt(cursor.getColumnIndex("Pulse")));
							bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
							bpMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) == 1);
							bpMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) == 1);
							bpMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex("IsUpdatedManually")) == 1);
							bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
							bpMeasurements.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex("DeviceClassDurationSettingId")));
							bpMeasurements.setHeartRhythmDisturbance(cursor.getInt(cursor.getColumnIndex("HeartRhythmDisorder")) == 1);
							bpMeasurements.setRestingIndicator(cursor.getInt(cursor.getColumnIndex("RestingIndicator")) == 1);
							bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
							bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
							bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
							bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
							bpMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
							bpMeasurements.setMAD(cursor.getInt(cursor.getColumnIndex("MAD")));
							bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
							bpMeasurements.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) == 1);
							bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex("Source")));
							bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
							bpMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipId")));
							bpMeasurementsList.add(bpMeasurements);
						} while (cursor.moveToNext());

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("BPParsebydate", "BPParsebydateException : " + e);

			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return bpMeasurementsList;
	}

	/**
	 * Reads active measurements of every user, since no UserId filter is applied, whose
	 * MeasurementDate text lies between startDate and EndDate, both included. The arguments arrive
	 * end first but are bound start first, to match BETWEEN ? AND ?.
	 */
	public ArrayList<BPMeasurements> getBPMeasurementData(String EndDate, String startDate) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ArrayList<BPMeasurements> bpMeasurementsList = new ArrayList<>();

		String measurQry = "Select * From Measurements WHERE ifnull(IsDeleted,0) = 0 AND MeasurementDate BETWEEN ? AND ?";

		Cursor cursor = db.rawQuery(measurQry, new String[]{String.valueOf(startDate), String.valueOf(EndDate)});
		SimpleDateFormat dateFormat;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						do {
							BPMeasurements bpMeasurements = new BPMeasurements();
							bpMeasurements.setMeasurementID(cursor.getInt(cursor.getColumnIndex("MeasurementID")));
							bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
							bpMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
							bpMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
							Date date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
							bpMeasurements.setMeasurementTimeStamp(date.getTime());
							bpMeasurements.setSystolic(cursor.getInt(cursor.getColumnIndex("Systolic")));
							bpMeasurements.setDiastolic(cursor.getInt(cursor.getColumnIndex("Diastolic")));
							bpMeasurements.setPulse(cursor.getInt(cursor.getColumnIndex("Pulse")));
							bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
							bpMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) == 1);
							bpMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) == 1);
							bpMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex("IsUpdatedManually")) == 1);
							bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
							bpMeasurements.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex("DeviceClassDurationSettingId")));
							bpMeasurements.setHeartRhythmDisturbance(cursor.getInt(cursor.getColumnIndex("HeartRhythmDisorder")) == 1);
							bpMeasurements.setRestingIndicator(cursor.getInt(cursor.getColumnIndex("RestingIndicator")) == 1);
							bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
							bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
							bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
							bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
							bpMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
							bpMeasurements.setMAD(cursor.getInt(cursor.getColumnIndex("MAD")));
							bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
							bpMeasurements.setIsNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) == 1);
							bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex("Source")));
							bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
							bpMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipId")));
							bpMeasurementsList.add(bpMeasurements);
						} while (cursor.moveToNext());

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("BPParsebydate", "BPParsebydateException : " + e);

			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return bpMeasurementsList;
	}

	/**
	 * Returns each distinct stored MeasurementDate of the user, not cut to the day, in no fixed
	 * order since the query has no ORDER BY.
	 */
	public ArrayList<String> getBpDatesForDiary(int currentUserId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String qry = "SELECT DISTINCT MeasurementDate FROM Measurements where UserId = '" + currentUserId + "' and ifnull(IsDeleted,0) = 0";

		Cursor cursor = db.rawQuery(qry, null);

		ArrayList<String> listStrings = new ArrayList<>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				listStrings.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return listStrings;
	}

	/**
	 * Full medication details for every active link of the measurement. SELECT * over both tables
	 * yields MedicationId twice, but the join condition makes the two copies equal, so either copy
	 * gives the same value.
	 */
	public ArrayList<Medication> getMedicationData(int selectedBPItemId) {

		ArrayList<Medication> medicationList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		String qry = "Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and MeasurementID=" + selectedBPItemId;

		Cursor cursor = db.rawQuery(qry, null);

		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Medication newMedicationData = new Medication();
					newMedicationData.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
					newMedicationData.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
					newMedicationData.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
					newMedicationData.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
					newMedicationData.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
					newMedicationData.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
					newMedicationData.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
					newMedicationData.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
					newMedicationData.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
					newMedicationData.setNote(cursor.getString(cursor.getColumnIndex("Note")));
					newMedicationData.setSource(cursor.getString(cursor.getColumnIndex("Source")));

					medicationList.add(newMedicationData);
					cursor.moveToNext();
				}
			}
		}

		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return medicationList;
	}

}
