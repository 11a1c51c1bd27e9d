/*
 * Reads and writes one user's temperature settings, temperature average tables and medication
 * links in a local SQLite database, and queues JSON snapshots for synchronization. The current
 * user comes from the shared Constants.USER_ID, and several methods also change shared Constants
 * fields (TEMPERATURE_FORMAT, IS_NEW_TASK) and the time zone of the shared date formatter. Methods
 * get the database from DatabaseManager.openDatabase and call closeDatabase when done.
 * setTemperatureUnit calls insertTemperatureSetting, which calls getMeasurementSettingMaxValue, so
 * their open and close calls nest inside each other. The graph methods choose a table and column
 * list from period strings and list positions, then map each cursor row into a
 * TemperatureGraphData.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.TemperatureSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperatureDataHelper {

	/**
	 * Prefixed to the messages sent to the slf4j logger and to android.util.Log.
	 */
	private static final String TAG = TemperatureDataHelper.class.getSimpleName();
	private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);

	/**
	 * Handed as-is to CommonDataHelper.getJSONString by both methods that add entries to
	 * SynchronizationQueue.
	 */
	Context context = null;

	/**
	 * Makes sure the current user has a TemperatureSettings row, inserting a default one when none
	 * exists. Errors are logged, not thrown.
	 */
	public void setTemperatureUnit() {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			cursor = db.rawQuery("Select * From TemperatureSettings where UserId=" + Constants.USER_ID, null);
			// A null or empty cursor means the user has no settings row yet. The insert opens and
			// closes the database itself while this method still holds it open.
			if (cursor == null || cursor.getCount() == 0) {
				insertTemperatureSetting();
			}
		} catch (Exception ex) {
			log.error(TAG + "setTemperatureUnit", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			// Runs after the nested insert has made its own closeDatabase call, so this close
			// matches the open at the top of the method.
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Writes the chosen unit, new timestamps and an updated source tag to the user's settings row.
	 * Returns the number of rows db.update changed, which is 0 when the user has no row or an
	 * exception is logged.
	 */
	public int updateTemperatureUnit(String type) {
		int temperature = 0;
		Cursor cursor = null;
		String source = null, updatedSource = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			cursor = db.rawQuery("Select * from TemperatureSettings Where UserId=" + Constants.USER_ID, null);
			// If moveToFirst fails there is no row to update, so nothing is written and the method
			// returns 0.
			if (cursor != null && cursor.moveToFirst()) {
				Date date = new Date();
				// The formatter is shared through Constants, so setting UTC here also changes how
				// every later caller formats dates with it.
				Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.setTimeZone(TimeZone.getTimeZone("UTC"));
				source = cursor.getString(cursor.getColumnIndex(TemperatureSettings.SOURCE));
				ContentValues contentValues = new ContentValues();
				// The global gets the raw argument, while the stored unit below only recognises
				// the exact string "Fahrenheit".
				Constants.TEMPERATURE_FORMAT = type;
				// The match is case-sensitive. "Fahrenheit" maps to Fahrenheit, but "fahrenheit"
				// or any other text maps to Celsius.
				Enumeration.TemperatureUnit temperatureUnit = type.equals("Fahrenheit") ? Enumeration.TemperatureUnit.Fahrenheit : Enumeration.TemperatureUnit.Celsius;
				contentValues.put(TemperatureSettings.TEMPERATURE_UNIT, temperatureUnit.getValue());
				// Both timestamps come from the same Date object, so UPDATED_DATE and GLOBAL_TIME
				// hold identical strings.
				contentValues.put(TemperatureSettings.UPDATED_DATE, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
				contentValues.put(TemperatureSettings.GLOBAL_TIME, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
				// The new updated-source value comes from the row's current SOURCE value and the
				// "TMS" tag.
				updatedSource = getUpdatedSource(source, "TMS");
				contentValues.put(TemperatureSettings.UPDATED_SOURCE, updatedSource);
				// The where clause filters only on UserId, so every settings row of the user is
				// updated. The return value counts them.
				temperature = db.update(TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME, contentValues, "UserId=" + Constants.USER_ID, null);
			}
			cursor.close();
		} catch (Exception ex) {
			log.error(TAG + "_updateTemperatureUnit", ex);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		// Set on every call, even when nothing was updated or an exception was logged.
		Constants.IS_NEW_TASK = true;
		return temperature;
	}

	/**
	 * Inserts a default settings row for the current user. The unit follows the metric or imperial
	 * preference.
	 */
	public void insertTemperatureSetting() {
		String source = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			// When METRIC_FORMAT equals Constants.IMPERIAL the unit is Fahrenheit. Any other value
			// gives Celsius. The global string on the following lines is kept in step with this
			// choice.
			Enumeration.TemperatureUnit temperatureUnit = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? Enumeration.TemperatureUnit.Fahrenheit : Enumeration.TemperatureUnit.Celsius;
			Date date = new Date();
			Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "Fahrenheit" : "Celsius";
			Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.setTimeZone(TimeZone.getTimeZone("UTC"));
			ContentValues contentValues = new ContentValues();
			contentValues.put(TemperatureSettings.TEMPERATURE_UNIT, temperatureUnit.getValue());
			contentValues.put(TemperatureSettings.CREATED_DATE, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
			contentValues.put(TemperatureSettings.GLOBAL_TIME, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
			// The record number comes from the highest TemperatureSettingsID in the whole table,
			// across all users, and is then turned into a "TMS" source string.
			source = getSource(Utilities.getRecordNumber(getMeasurementSettingMaxValue()), "TMS");
			contentValues.put(TemperatureSettings.SOURCE, source);
			contentValues.put(TemperatureSettings.USER_ID, Constants.USER_ID);
			// Flags the row as new, so other code can tell it apart from rows that are already
			// stored.
			contentValues.put(TemperatureSettings.IS_NEW_RECORD, true);
			// The row id that insert returns is ignored. A failed insert is not reported to the
			// caller.
			db.insert(TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME, null, contentValues);
		} catch (Exception ex) {
			log.error(TAG + "_manageHistoryTemperatureUnit", ex);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Serializes the user's TemperatureSettings rows to JSON and adds the result to
	 * SynchronizationQueue with the user id and table name.
	 */
	public void manageHistoryTemperatureUnit() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor temperatureSettingsCursor = db.rawQuery("Select * from TemperatureSettings Where UserId=" + Constants.USER_ID, null);
			// getJSONString receives the cursor before it is closed on the following lines, so it
			// reads the rows while they are still available.
			String recordData = CommonDataHelper.getJSONString(context, temperatureSettingsCursor);
			ContentValues contentValues = new ContentValues();
			contentValues.put(TemperatureSettings.USER_ID, Constants.USER_ID);
			contentValues.put(TemperatureSettings.TABLE_NAME, TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME);
			contentValues.put(TemperatureSettings.RECORD_DATA, recordData);
			db.insert("SynchronizationQueue", null, contentValues);
			temperatureSettingsCursor.close();
		} catch (Exception ex) {
			log.error(TAG + "_manageHistoryTemperatureUnit", ex);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Returns "Fahrenheit" or "Celsius" for the user's stored unit. Returns an empty string when
	 * there is no row or an error is logged.
	 */
	public String getTemperatureUnit() {
		String temperatureunit = "";
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			cursor = db.rawQuery("Select * From TemperatureSettings where UserId=" + Constants.USER_ID, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int temperatureUnitValue = cursor.getInt(cursor.getColumnIndex(TemperatureSettings.TEMPERATURE_UNIT));
				// A stored 0 is read as Fahrenheit and any other integer as Celsius. For example,
				// 1 gives "Celsius".
				Enumeration.TemperatureUnit temperatureUnit = temperatureUnitValue == 0 ? Enumeration.TemperatureUnit.Fahrenheit : Enumeration.TemperatureUnit.Celsius;
				temperatureunit = temperatureUnit == Enumeration.TemperatureUnit.Fahrenheit ? "Fahrenheit" : "Celsius";
				cursor.close();
			}
		} catch (Exception ex) {
			log.error(TAG + "_getTemperatureUnit", ex);
		} finally {
			// Closes the cursor again for the paths that skip the close inside the if block, such
			// as an empty result or an exception.
			if (cursor != null)
				cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		return temperatureunit;
	}

	/**
	 * Returns the largest TemperatureSettingsID across all users. This method has no try block, so
	 * query errors reach the caller.
	 */
	public int getMeasurementSettingMaxValue() {
		int maxValue = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery("select max(TemperatureSettingsID) from " + TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME, null);
		if (cursor != null) {
			// An aggregate max() query returns one row even on an empty table. In that case the
			// value in the row is NULL.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				maxValue = cursor.getInt(0);
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return maxValue;
	}

	/**
	 * Lists the distinct period headers (day, week, month or year) that have temperature averages
	 * for the user in the last three calendar years, in ascending order.
	 */
	public ArrayList<TemperatureGraphData> getTempretureGraphHeaderRanges(int userId, String periodType, String period) {
		ArrayList<TemperatureGraphData> tempretureGraphList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String[] str = null;
			String[] selectionArgs = null;
			String orderBy = "";
			String tableName = "";
			// The period strings are case-sensitive, and the month one must be upper-case "MONTH".
			// Any other value leaves the table name empty, the query fails, and the catch returns
			// the empty list.
			if (periodType.equals("Day")) {
				str = new String[] { "Date", "date(Date)" };
				tableName = "TemperatureDailyAverages";
				orderBy = str[0];
			} else if (periodType.equals("Week")) {
				str = new String[] { "WeekStartDate", "WeekEndDate", "date(WeekStartDate) as Date" };
				tableName = "TemperatureWeeklyAverages";
				orderBy = str[0];
			} else if (periodType.equals("MONTH")) {
				// Builds a sortable date from Year and Month. For example, Month 7 becomes '007',
				// and substr with -2, 2 keeps '07', giving Year-07-01.
				str = new String[] { "Month", "Year", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "TemperatureMonthlyAverages";
				orderBy = "Date";
			} else if (periodType.equals("Year")) {
				str = new String[] { "Year", "date(Year || '-01-01') as Date" };
				tableName = "TemperatureYearlyAverages";
				orderBy = str[0];
			}

			// The cut-off is January 1 three years before the current year: a run in year Y keeps
			// rows dated on or after Y-3-01-01. Only MeasurementType 1 rows that are not deleted
			// are read.
			Cursor cursor = db.query(tableName, str, "UserId=" + userId + " AND MeasurementType=1 AND IsDeleted=0 AND Date >= (SELECT date('now', 'start of year', '-3 year'))", selectionArgs, null, null, orderBy);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					TemperatureGraphData tempretureGraphData = new TemperatureGraphData();
					// The same period test picks which columns to read. Week rows carry a start
					// and end date, month rows carry Month and Year, and year rows carry Year.
					if (periodType.equals("Day")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex(str[0])));
					} else if (periodType.equals("Week")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						tempretureGraphData.setWeekStartDate(cursor.getString(cursor.getColumnIndex(str[0])));
						tempretureGraphData.setWeekEndDate(cursor.getString(cursor.getColumnIndex(str[1])));
					} else if (periodType.equals("MONTH")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						tempretureGraphData.setMonth(cursor.getInt(cursor.getColumnIndex(str[0])));
						tempretureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(str[1])));
					} else if (periodType.equals("Year")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						tempretureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(str[0])));
					}
					tempretureGraphList.add(tempretureGraphData);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception ex) {
			Log.e(TAG, "getBloodpressureGraphHeaderRanges()", ex);
			log.error("getBloodpressureGraphHeaderRanges() - ", ex);
		} finally {
			// The database is closed only if it is still open, which covers the case where the
			// open itself failed.
			if ((db != null) && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return tempretureGraphList;
	}

	/**
	 * Reads average Fahrenheit and Celsius values for a chart from the average table that matches
	 * the frequency and list position. Rows are limited to the last three years and to the range
	 * fromDate to toDate, newest first.
	 */
	public ArrayList<TemperatureGraphData> getTemperatureChartGraphData(String frequency, int selectedBpListTypePosition, String periodType, String fromDate, String toDate) {
		ArrayList<TemperatureGraphData> temperatureGraph12MonthList = new ArrayList<>();
		int userId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Placeholder columns for a frequency that matches none of the branches.
		String[] columns = new String[] { "", "Fahrenheit", "Celsius" };
		String tableName = "";

		// For Day, Week or MONTH: positions -1 and 0 read hourly rows (Day) or daily rows, 1 reads
		// weekly rows, and 2 and 3 read monthly rows. For Year: -1 and 2 read monthly rows, 1
		// weekly, 0 daily and 3 yearly.
		if (frequency.equals("Day") || frequency.equals("Week") || frequency.equals("MONTH")) {
			if (selectedBpListTypePosition == -1 || selectedBpListTypePosition == 0) {
				if (frequency.equals("Day")) {
					columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Date", "date(Date)", "MeasurementType", "Hour" };
					tableName = "TemperatureHourlyAverages";
				} else {
					columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Date", "date(Date)", "MeasurementType" };
					tableName = "TemperatureDailyAverages";
				}
			} else if (selectedBpListTypePosition == 1) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "WeekStartDate", "date(WeekStartDate) as Date", "MeasurementType" };
				tableName = "TemperatureWeeklyAverages";
			} else if (selectedBpListTypePosition == 2 || selectedBpListTypePosition == 3) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date", "MeasurementType" };
				tableName = "TemperatureMonthlyAverages";
			}
		} else if (frequency.equals("Year")) {
			if (selectedBpListTypePosition == -1 || selectedBpListTypePosition == 2) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date", "MeasurementType" };
				tableName = "TemperatureMonthlyAverages";
			} else if (selectedBpListTypePosition == 1) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "WeekStartDate", "date(WeekStartDate) as Date", "MeasurementType" };
				tableName = "TemperatureWeeklyAverages";
			} else if (selectedBpListTypePosition == 0) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Date", "date(Date)", "MeasurementType" };
				tableName = "TemperatureDailyAverages";
			} else if (selectedBpListTypePosition == 3) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Year", "date(Year || '-01-01') as Date", "MeasurementType" };
				tableName = "TemperatureYearlyAverages";
			}
		}

		// The sort key is columns[2]. In the monthly layouts that is Year, so a second key, Month,
		// is added. For example, Year frequency at position 2 sorts by "Year DESC, Month DESC".
		String sRev = "";
		if ((frequency.equals("Day") || frequency.equals("Week") || frequency.equals("MONTH"))) {
			if (selectedBpListTypePosition == 3) {
				sRev = columns[2] + " DESC";
			} else if (selectedBpListTypePosition == 2) {
				sRev = columns[2] + " DESC, " + columns[3] + " DESC";
			} else {
				sRev = columns[2] + " DESC";
			}
		} else if (frequency.equals("Year")) {
			if (selectedBpListTypePosition != 2 && selectedBpListTypePosition != -1) {
				sRev = columns[2] + " DESC";
			} else {
				sRev = columns[2] + " DESC, " + columns[3] + " DESC";
			}
		} else if (selectedBpListTypePosition == 2) {
			sRev = columns[2] + " DESC, " + columns[3] + " DESC";
		} else {
			sRev = columns[2] + " DESC";
		}

		// Rows with a null average or a null sort column are skipped, and a NULL IsDeleted counts
		// as not deleted. fromDate and toDate are bound as text and compared inclusively against
		// Date.
		Cursor cursor = db.query(tableName, columns, "UserId=" + userId + " AND MeasurementType=1 AND ifnull(IsDeleted,0) = 0" + " AND NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL OR " + columns[2] + " IS NULL)" + " AND (Date >= (SELECT date('now', 'start of year', '-3 year')) AND (Date >= ? AND Date <= ?))", new String[] { String.valueOf(fromDate), String.valueOf(toDate) }, null, null, sRev);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TemperatureGraphData temperatureGraphData = new TemperatureGraphData();
				if (frequency.equals("Day") || frequency.equals("Week") || frequency.equals("MONTH")) {
					if (selectedBpListTypePosition == 3) {
						// The cast drops the fraction of each average. For example, 98.7 is stored
						// as 98 and 37.4 as 37.
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[5])));
					} else if (selectedBpListTypePosition == 2) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[5])));
					} else if (frequency.equals("Day")) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
						temperatureGraphData.setHour(cursor.getInt(cursor.getColumnIndex(columns[5])));
					} else {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
					}
				} else if (frequency.equals("Year")) {
					if (selectedBpListTypePosition == 3) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
					} else if (selectedBpListTypePosition == 2 || selectedBpListTypePosition == -1) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[5])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
					} else {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
					}
				}
				temperatureGraph12MonthList.add(temperatureGraphData);
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return temperatureGraph12MonthList;
	}

	/**
	 * Counts the user's Medication rows whose IsDeleted equals 0. Rows with a NULL IsDeleted do
	 * not match.
	 */
	public int countMedicationRecords() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String tableName = "Medication";
		String[] columns = { "MedicationId" };
		String[] selectionArgs = { "" + Constants.USER_ID, "0" };
		Cursor cursor = db.query(tableName, columns, "UserId=? AND IsDeleted=?", selectionArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * Builds a JSON record for one MeasurementMedicationRef row, adds the source strings of the
	 * linked temperature measurement and medication, and queues it for synchronization. Each
	 * lookup is expected to find a row, and there is no exception handling here.
	 */
	public void manageMedicationRefHistory(int value) {
		String measurementId;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor measurementMedicationRefCursor = db.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + value, null);
		String recordData = CommonDataHelper.getJSONString(context, measurementMedicationRefCursor);
		// Every "MeasurementID" key in the JSON is renamed to "BPMeasurementId" before it is
		// queued.
		recordData = recordData.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
		measurementMedicationRefCursor.moveToFirst();
		// Both ids are read from the first ref row and then used to look up the two Source values.
		int medicationId = measurementMedicationRefCursor.getInt(measurementMedicationRefCursor.getColumnIndex("MedicationId"));
		measurementId = measurementMedicationRefCursor.getInt(measurementMedicationRefCursor.getColumnIndex("TemperatureMeasurementID")) + "";
		String selectQueryForTemperatureMeasurements = "Select Source from TemperatureMeasurements Where TemperatureMeasurementID=" + measurementId;
		measurementMedicationRefCursor.close();
		Cursor temperatureMeasurementsCursor = db.rawQuery(selectQueryForTemperatureMeasurements, null);
		temperatureMeasurementsCursor.moveToFirst();
		// Replace the closing brace so the record source can be appended to the JSON object
		recordData = recordData.substring(0, recordData.length() - 1) + ",";
		// The appended key and value are wrapped in backslash-escaped quotes. For a source S, the
		// text gains ,\"TemperatureMeasurementRecordSource\":\"S\"} in place of its last
		// character.
		recordData = recordData + "\\\"TemperatureMeasurementRecordSource\\\":\\\"" + temperatureMeasurementsCursor.getString(temperatureMeasurementsCursor.getColumnIndex("Source")) + "\\\"" + "}";
		String selectQueryForMedication = "Select Source from Medication Where MedicationId=" + medicationId;
		temperatureMeasurementsCursor.close();
		Cursor medicationCursor = db.rawQuery(selectQueryForMedication, null);
		medicationCursor.moveToFirst();
		// Drops the closing brace added just above, so the medication source becomes the last key
		// after the temperature source.
		recordData = recordData.substring(0, recordData.length() - 1) + ",";
		recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + medicationCursor.getString(medicationCursor.getColumnIndex("Source")) + "\\\"" + "}";
		ContentValues cValuesMedication = new ContentValues();
		cValuesMedication.put("UserId", Constants.USER_ID);
		cValuesMedication.put("TableName", "MeasurementMedicationRef");
		cValuesMedication.put("RecordData", recordData);
		// The entry uses the literal column names UserId, TableName and RecordData, with the table
		// name fixed to MeasurementMedicationRef.
		db.insert("SynchronizationQueue", null, cValuesMedication);
		medicationCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

}
