/*
 * Turns raw temperature measurements in a SQLite database into data for charts, and reads that
 * data back. The database comes from the DatabaseManager singleton. Each method that queries it
 * calls openDatabase and later closeDatabase on that same manager.
 * insertTemperatureHourlyAverageOfUser aggregates readings into the hourly averages table. The
 * three Long-list methods return distinct days or months, newest first, as epoch milliseconds for
 * graph navigation. The two JSONArray methods turn hourly or daily averages into {xValue, yValue}
 * points, writing 0 for any slot with no data. The remaining methods format dates or copy dose
 * fields onto Medication objects.
 */
package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no data between calls apart from the TAG and logger fields; some queries read the user
 * from Constants.USER_ID, while others take the user id as a parameter.
 */
public class TemperatureDataHelper {

  /**
   * Copies the hourly averages of the two given dates into TemperatureHourlyAverages.
   * @param userid
   */
  public void insertTemperatureHourlyAverageOfUser(int userid, String startDate,
                                            String endDate) {
    // Groups by calendar day, hour and MeasurementType, so each inserted row is one average per
    // (day, hour, type). Only the two given dates are matched by the IN list, not the days between
    // them. ifnull makes a null IsDeleted count as not deleted. IsAddedManually is not grouped, so
    // SQLite takes it from one row of each group.
    String command = "Insert into TemperatureHourlyAverages(UserId, Date, Hour, AvgFahrenheit, AvgCelsius, IsManualRecord, MeasurementType)"
                     + " Select UserId, strfTime('%Y-%m-%d',MeasurementDate) AS Date, strftime('%H',MeasurementTime) as Hour, avg(Fahrenheit) AS AvgFahrenheit,"
                     + " avg(Celsius) AS AvgCelsius, IsAddedManually AS IsManualRecord, MeasurementType from TemperatureMeasurements Where "
                     + "strfTime('%Y-%m-%d',MeasurementDate) in (strfTime('%Y-%m-%d',?), strfTime('%Y-%m-%d',?)) and "
                     + "UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 "
                     + "Group By strfTime('%Y-%m-%d', MeasurementDate), strftime('%H',MeasurementTime), MeasurementType order by 2, 3";

    // Placeholders are bound by position: 1 is the start date, 2 the end date, 3 the user id, in
    // the order they appear in the SQL.
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    SQLiteStatement sqLiteStatement = null;
    try {
      sqLiteStatement = db.compileStatement(command);
      sqLiteStatement.bindString(1, startDate);
      sqLiteStatement.bindString(2, endDate);
      sqLiteStatement.bindLong(3, userid);
      log.error(TAG +"insertTemperatureHourlyAverageOfUser",startDate+endDate);
      // executeInsert runs the whole INSERT ... SELECT, so it can add several rows even though it
      // returns a single row id.
      sqLiteStatement.executeInsert();
    } finally {
      // Runs in finally, so a failure in compile, bind or execute still closes the statement
      // before the database is released.
      if (sqLiteStatement != null) {
        sqLiteStatement.close();
      }
      DatabaseManager.getInstance().closeDatabase();
    }
  }

  /**
   * Returns the start time (HH:mm:ss) of the given duration setting
   * @param DeviceClassDurationSettingId
   * @return String
   */
  public String getDayDurationTime(int DeviceClassDurationSettingId) {
    // Returned unchanged when no non-deleted setting row has the given id.
    String startTime = "00:00:00";
    String[] columns = new String[]{
            "Duration", "StartTime"
    };
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    // The id is an int concatenated into the selection. Duration is fetched but only StartTime
    // (columns[1]) is read.
    Cursor dbCursor = database.query(
            "DeviceClassDurationSettings", //Table to Query
            columns, //columns to return
            "DeviceClassDurationSettingId=" + DeviceClassDurationSettingId
                    + " AND IsDeleted=0", //columns for the WHERE clause
            null, //values for the WHERE clause
            null, //group the rows
            null, //filter by row groups
            null); //sort order
    if (dbCursor.getCount() > 0) {
      dbCursor.moveToFirst();
      // StartTime is parsed as yyyy-MM-dd'T'HH:mm:ss and only its time part is kept; a value
      // ending in T06:30:00 yields "06:30:00".
      String sdt = dbCursor.getString(dbCursor.getColumnIndex(columns[1]));
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
      Date startDate = null;
      try {
        startDate = sdf.parse(sdt);
      } catch (ParseException e) {
        log.error(TAG + "_getDayDurationTime() - ", e);
      }
      SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
      startTime = outFormat.format(startDate);
    }
    dbCursor.close();
    DatabaseManager.getInstance().closeDatabase();
    return startTime;
  }

  /**
   * Moves a local time into UTC text with milliseconds. With appendStartTime the time is first set
   * to local midnight, so in a UTC+2 zone local 00:00 becomes 22:00 of the previous day.
   * Milliseconds are not reset and stay in the .SSS field. Returns "" if any step throws.
   */
  public String getUtcFormat(Date dt, boolean appendStartTime) {
    String res = "";
    try {
      Calendar calender = Calendar.getInstance();
      calender.setTime(dt);
      if (appendStartTime) {
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
      }

      dt = calender.getTime();
      // No locale is given, so the device default locale is used for the digits.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      res = formatter.format(dt);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Formats the date as yyyy-MM-dd HH:mm:ss; with addDate the time of day is reset to 00:00:00
   * @param measurementDate
   * @param addDate
   * @return String
   */
  public String stringFromDate(Date measurementDate, boolean addDate) {
    // Unlike getUtcFormat, no zone conversion is done: the date is formatted in the default zone,
    // and the pattern has no milliseconds, so addDate gives exactly 00:00:00.
    String res = "";
    try {
      Calendar calender = Calendar.getInstance();
      calender.setTime(measurementDate);
      if (addDate) {
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
      }
      measurementDate = calender.getTime();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      res = formatter.format(measurementDate);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * group by date(Date) keeps one Date per day. strftime('%s') reads it as UTC seconds, and *1000
   * gives Java milliseconds, e.g. 86400 seconds becomes 86400000.
   */
  public ArrayList<Long> getTemperatureDetailForDayGraph() {
    // The user id comes from Constants.USER_ID, not from a parameter.
    Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("Select  strftime ('%s', Date)*1000 as Date From TemperatureHourlyAverages " +
            "where UserId = " + Constants.USER_ID + "  and ifnull(IsDeleted,0) = 0 group by date(Date) Order By date(Date) desc", null);
    ArrayList<Long> list = new ArrayList<>();
    if(cursor != null) {
      if (cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          list.add(cursor.getLong(cursor.getColumnIndex("Date")));
        }
      }
      cursor.close();
    }
    DatabaseManager.getInstance().closeDatabase();
    return list;
  }

  /**
   * Same day list as getTemperatureDetailForDayGraph, read from the daily averages table; an
   * exception is logged and the list built so far is returned.
   */
  public ArrayList<Long> getTemperatureDailyGraphData() {
    ArrayList<Long> list = new ArrayList<>();
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    try {
      try {
        Cursor cursor = db.rawQuery("Select  strftime ('%s', Date)*1000 as Date From TemperatureDailyAverages where UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0 group by date(Date) Order By date(Date) desc ", null);

        if (cursor != null) {
          if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
              list.add(cursor.getLong(cursor.getColumnIndex("Date")));
            }
          }
          cursor.close();
        }
        cursor.close();
      } catch (Exception e) {
        log.error("getTemperatureDailyGraphData() - ", e);
      }
    } finally {
      // closeDatabase is called only while the handle still reports open.
      if (db != null && db.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }

    return list;
  }

  /**
   * Changes the given Medication objects in place and returns the same list. A medication with no
   * non-deleted row keeps its current values, and only the first matching row is read.
   */
  public ArrayList<Medication> setMedicationData(ArrayList<Medication> list) {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    for (Medication medication : list) {
      // One query per medication, with the id concatenated into the SQL.
      String medicationSelectQuery = "Select * from " + "Medication" + " where IsDeleted=0 AND MedicationId=" + medication.getMedicationId();
      Cursor medicationCursor = database.rawQuery(medicationSelectQuery, null);
      if (medicationCursor.getCount() > 0) {
        medicationCursor.moveToFirst();
        medication.setDoseValue(medicationCursor.getInt(medicationCursor.getColumnIndex("Dose")));
        medication.setDoseUnit(medicationCursor.getString(medicationCursor.getColumnIndex("DoseUnit")));
        medication.setHowOftenTaken(medicationCursor.getString(medicationCursor.getColumnIndex("HowOftenTaken")));
        medicationCursor.moveToNext();
      }
      medicationCursor.close();
    }
    DatabaseManager.getInstance().closeDatabase();
    return list;
  }

  /**
   * Builds a first-of-month date from YEAR and MONTH and zero-pads the month: MONTH 3 gives '03'
   * ('0'||3 then the last two chars), and MONTH 11 gives '011' then '11'. Grouping lists each
   * month once before it is converted to epoch milliseconds.
   */
  public ArrayList<Long> getTemperatureMonthlyGraphData() {
    ArrayList<Long> list = new ArrayList<>();
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    try {
      try {
        Cursor cursor = db.rawQuery("select  strftime ('%s', dateNew)*1000 as dateNew from (select YEAR||'-'||substr('0' || MONTH, -2)||'-'||'01' as dateNew from TemperatureMonthlyAverages where UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0 group by dateNew ) order by dateNew desc", null);
        if (cursor != null) {
          if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
              list.add(cursor.getLong(cursor.getColumnIndex("dateNew")));
            }
          }
          cursor.close();
        }
        cursor.close();

      } catch (Exception e) {
        log.error("getTemperatureMonthlyGraphData() - ", e);
      }
    } finally {
      if (db != null && db.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }

    return list;
  }

  /**
   * Returns the latest seven graph measurements of the current user, oldest first.
   */
  public ArrayList<TemperatureMeasurements> getTemperatureOverViewGraphData() {
    Cursor cursor = null;
    SQLiteDatabase database = null;
    ArrayList<TemperatureMeasurements> listOfObjects = new ArrayList<TemperatureMeasurements>();
    try {
      database = DatabaseManager.getInstance().openDatabase();
      String columns[] = {
              "MeasurementDate",
              "MeasurementTime",
              "Fahrenheit",
              "Celsius"
      };
      // Newest first, with the row id breaking ties, so the limit "7" keeps the seven latest rows.
      String Order = "date(MeasurementDate) DESC, MeasurementTime DESC, TemperatureMeasurementID DESC";
      // Uses IsDeleted=0 without ifnull, so rows whose IsDeleted is null are not returned here.
      String whereClause = "UserId= ? AND IncludeInGraph=1 AND IsDeleted=0 AND " + columns[0] + " IS NOT NULL";
      cursor = database.query(
              "TemperatureMeasurements",
              columns,
              whereClause,
              new String[]{

                      String.valueOf(Constants.USER_ID)
                     },
              null,
              null,
              Order,
      "7");
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          // Walks the cursor from last to first, reversing the newest-first order so the list runs
          // oldest first.
          for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()) {
            TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();{
              temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[0])));
              temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[1])));
              temperatureMeasurements.setFahrenheit(cursor.getFloat(cursor.getColumnIndex(columns[2])));
              temperatureMeasurements.setCelsius(cursor.getFloat(cursor.getColumnIndex(columns[3])));
              listOfObjects.add(temperatureMeasurements);
            }
          }
        }
      }
    } catch (Exception e) {
      // On failure the rows read so far are still returned, and the finally block closes the
      // cursor and releases the database.
      log.error(TAG + "_getTemperatureOverViewGraphData",e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
      if (database != null) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return listOfObjects;
  }

  /**
   * Builds one point per hour, counting down from hour isLongDay to 0; isLongDay 23 gives 24
   * points from 23:00 down to 00:00. Returns an empty array when the date has no rows.
   */
  public JSONArray getTemperatureHourlyGraphData(int userId, String selectedDate, int isLongDay) {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    JSONArray jsonArray = new JSONArray();
    HashMap<String, GraphData> map = new HashMap<>();
    try {
      String tempColumn[] = null;
      if (Constants.TEMPERATURE_FORMAT.equals("Fahrenheit")) {
        tempColumn = new String[]{
                "AvgFahrenheit", "Date", "Hour", "date(Date)"
        };
      }else if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
        tempColumn = new String[]{
                "AvgCelsius", "Date", "Hour", "date(Date)"
        };
      }
      // Date = ? is an exact match on the stored text, so selectedDate must use the same format as
      // the Date column.
      Cursor cursor = database.query(
              "TemperatureHourlyAverages",
              tempColumn,
              "UserId=" + userId + " AND IsDeleted=0 AND Date = ?",
              new String[]{selectedDate},
              null,
              null,
              "Hour"
      );
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          GraphData graphData = null;
          while (!cursor.isAfterLast()) {
            graphData = new GraphData();
            graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            graphData.setHour(cursor.getInt(cursor.getColumnIndex("Hour")));
            graphData.setValue(cursor.getDouble(cursor.getColumnIndex(tempColumn[0])));
            // The map key is the hour as "HH:mm", e.g. Hour 7 becomes "07:00". Only the first row
            // returned for each hour is kept.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, graphData.getHour());
            cal.set(Calendar.MINUTE, 0);
            SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
            if (!map.containsKey(hour.format(cal.getTime()))) {
              map.put(hour.format(cal.getTime()), graphData);
            }
            cursor.moveToNext();
          }
          try {
            Calendar cal = Calendar.getInstance();
            int hr = isLongDay;
            // A new JSONObject is added for each hr from isLongDay down to 0, so the array is
            // ordered latest hour first.
            while (hr >= 0) {
              cal.set(Calendar.HOUR_OF_DAY, hr);
              cal.set(Calendar.MINUTE, 0);
              SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
              JSONObject temp = new JSONObject();
              // The first point (hr equal to isLongDay) is always given yValue 0, even when that
              // hour has an average.
              if (map.containsKey(hour.format(cal.getTime())) && hr != isLongDay)
                temp.put("yValue", map.get(hour.format(cal.getTime())).getValue());
              else
                temp.put("yValue", 0);
              // Calendar treats hour 24 as 00:00 of the next day and would print "00:00", so that
              // point is labelled "24:00" by hand.
              if (isLongDay == 24 && hr == isLongDay)
                temp.put("xValue", "24:00");
              else
                temp.put("xValue", hour.format(cal.getTime()));
              jsonArray.put(temp);
              hr = hr - 1;
            }
          } catch (JSONException e) {
            log.error("getTemperatureHourlyGraphData():1", e);
          }
        }
      }
      // Reached only if no exception was thrown; otherwise the finally block still releases the
      // database.
      cursor.close();
    } catch (Exception e) {
      log.error("getTemperatureHourlyGraphData():2 ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }

    return jsonArray;
  }

  /**
   * Builds isLongDay points counting back from endDate, newest first: day 0 is endDate, day 1 the
   * day before it, and so on. Returns an empty array when the range has no rows.
   */
  public JSONArray getTemperatureDailyGraphData(int userId, String startDate, String endDate, int isLongDay) {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    JSONArray jsonArray = new JSONArray();
    HashMap<String, GraphData> map = new HashMap<>();
    try {
      String tempAverages[] = null;
      if (Constants.TEMPERATURE_FORMAT.equals("Fahrenheit")) {
        tempAverages = new String[]{
                "AvgFahrenheit", "Date", "date(Date)"
        };
      } else if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
        tempAverages = new String[]{
                "AvgCelsius", "Date", "date(Date)"
        };
      }
      // BETWEEN compares the stored Date text with the two bound strings, so they must share the
      // column's format.
      Cursor cursor = database.query(
              "TemperatureDailyAverages",
              tempAverages,
              "UserId=" + userId + " AND IsDeleted=0 AND Date BETWEEN ? AND ?",
              new String[]{startDate, endDate},
              null,
              null,
              "Date"
      );
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();

          GraphData graphData = null;
          while (!cursor.isAfterLast()) {
            graphData = new GraphData();
            graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            graphData.setValue(cursor.getDouble(cursor.getColumnIndex(tempAverages[0])));
            SimpleDateFormat fromat = new SimpleDateFormat("yyyy-MM-dd");
            // DateFormat.parse(String) reads only a leading yyyy-MM-dd, so a longer stored Date
            // still parses.
            Date date = fromat.parse(graphData.getDate());
            SimpleDateFormat past7day = new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_YEAR);
            // Keys have no year, so the same day and month in different years share a key, and the
            // earliest row (query ordered by Date) wins.
            if (!map.containsKey(past7day.format(date))) {
              map.put(past7day.format(date), graphData);
            }
            cursor.moveToNext();
          }
          try {
            Date endcompare = new SimpleDateFormat("yyyy-MM-dd").parse(endDate);

            Calendar calendar = Calendar.getInstance();
            for (int day = 0; day < isLongDay; day++) {
              // The calendar is reset to endDate on each pass before subtracting day, so days do
              // not pile up. Calendar.add rolls across months, e.g. the 1st minus one day gives
              // the last day of the previous month.
              calendar.set(Integer.parseInt(new SimpleDateFormat("yyyy").format(endcompare)), Integer.parseInt(new SimpleDateFormat("MM").format(endcompare)) - 1, Integer.parseInt(new SimpleDateFormat("dd").format(endcompare)));
              calendar.add(Calendar.DATE, -day);
              SimpleDateFormat past7day = new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_YEAR);

              JSONObject temp = new JSONObject();
              if(map.containsKey(past7day.format(calendar.getTime()))){
                temp.put("yValue", map.get(past7day.format(calendar.getTime())).getValue());
              }else{
                temp.put("yValue", 0);
              }
              temp.put("xValue", past7day.format(calendar.getTime()));
              jsonArray.put(temp);
            }
          } catch (ParseException e) {
            // If endDate cannot be parsed, no points are added and an empty array is returned.
            log.error(TAG, "getTemperatureDailyGraphData : Insert/Update Record", e);
          } catch (JSONException e) {
            log.error(TAG, "getTemperatureDailyGraphData : Insert/Update Record", e);
          }
        }
      }
      cursor.close();
    } catch (Exception e) {
      log.error("getTemperatureDailyGraphData() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return jsonArray;
  }

  /**
   * Used as a prefix in some log messages.
   */
  private static final String TAG = TemperatureDataHelper.class.getSimpleName();
  private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);
}
