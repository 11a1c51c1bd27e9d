/*
 * Reads temperature measurements from the local SQLite store, soft-deletes them, and builds the
 * source strings stamped on records. Each data method gets the shared database from
 * DatabaseManager.openDatabase, runs one query, maps the cursor rows into TemperatureMeasurements
 * objects or JSON bars, and then calls closeDatabase. The monthly graph method keys per-month
 * averages by a month label and then walks back from the end date, emitting one bar per month.
 * Deletion reads the row's Source and passes it through the getSource family to set UpdatedSource.
 * Some queries filter by a userId argument and others by the global Constants.USER_ID.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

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
 * Holds no per-call state beyond its logger, so one instance can serve any number of calls; the
 * database connection is owned by the DatabaseManager singleton.
 */
public class TemperatureDataHelper {
    /**
     * Used by every method to record caught exceptions, which are logged and swallowed rather than
     * rethrown.
     */
    private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);
    /**
     * Prefix for log messages so entries identify the method that failed.
     */
    private static final String TAG = TemperatureDataHelper.class.getSimpleName();

    /**
     * Returns one JSON object per month, from the month of endDate back through monthDiff months,
     * newest first, each with xValue (month label) and yValue (average or 0). For example, endDate
     * "2024-03-15" with monthDiff 3 yields March, February and January 2024. If no monthly rows
     * match, the array is empty, whatever monthDiff is.
     */
    public JSONArray getTemperatureMonthlyGraphData(final int userId, final String startDate, final String endDate, final int monthDiff) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        JSONArray graphData = new JSONArray();
        SimpleDateFormat dateFormat;
        Date maxDate;
        String selection;
        Cursor monthRecordsCursor = null;
        HashMap<String, GraphData> graphDataHashMap = new HashMap<>();

        try {
            String[] selectedDate = null;
            // The temperature unit picks which average column is read. If the unit is neither
            // value, selectedDate stays null, the lookup of selectedDate[0] throws, and the outer
            // catch returns an empty array.
            if (Constants.TEMPERATURE_FORMAT.equals("Fahrenheit")) {
                // The computed Date column pads the month to two digits so SQLite can parse it.
                // For example, Year 2024, Month 3 gives '00' || 3 = '003', substr(-2, 2) = '03',
                // and date(...) = '2024-03-01'.
                selectedDate = new String[]{"AvgFahrenheit", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            } else if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
                selectedDate = new String[]{"AvgCelsius", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            }
            String date = "Date";
            // The range test is on the first day of each month as text. startDate and endDate
            // should be yyyy-MM-dd strings. A startDate of "2024-01-15" excludes January 2024,
            // because '2024-01-01' sorts before it.
            selection = "UserId=" + userId + " AND IsDeleted=0 AND " + date + " BETWEEN ? AND ?";
            monthRecordsCursor = db.query("TemperatureMonthlyAverages", selectedDate, selection, new String[]{startDate, endDate}, null, null, date);

            if (monthRecordsCursor.getCount() > 0) {
                monthRecordsCursor.moveToFirst();
                while (!monthRecordsCursor.isAfterLast()) {
                    GraphData graphDataFromCursor = new GraphData();
                    // Month in the table is 1-based, which is why 1 is subtracted before passing
                    // it to Calendar.MONTH below.
                    graphDataFromCursor.setMonth(monthRecordsCursor.getInt(monthRecordsCursor.getColumnIndex("Month")));
                    graphDataFromCursor.setYear(monthRecordsCursor.getInt(monthRecordsCursor.getColumnIndex("Year")));
                    graphDataFromCursor.setValue(monthRecordsCursor.getDouble(monthRecordsCursor.getColumnIndex(selectedDate[0])));
                    final Calendar dtFormOnDataBase = Calendar.getInstance();
                    // Day is forced to 1 so that the current day (for example the 31st) cannot
                    // roll a shorter month forward into the next one.
                    dtFormOnDataBase.set(Calendar.DAY_OF_MONTH, 1);
                    dtFormOnDataBase.set(Calendar.YEAR, graphDataFromCursor.getYear());
                    dtFormOnDataBase.set(Calendar.MONTH, graphDataFromCursor.getMonth() - 1);
                    // Keys use the same DATE_FORMAT_WITHOUT_DAY pattern as the lookup in the loop
                    // below. The two must stay identical, or every bar falls back to 0.
                    graphDataHashMap.put(new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_DAY).format(dtFormOnDataBase.getTime()), graphDataFromCursor);
                    monthRecordsCursor.moveToNext();
                }

                try {
                    Calendar dt = Calendar.getInstance();
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    maxDate = dateFormat.parse(endDate);
                    // The month is offset from endDate's month, and the lenient Calendar
                    // normalizes values at or below zero into earlier years. For example, endDate
                    // in March 2024 with i = 3 gives month 0, MONTH = -1, and the bar is December
                    // 2023.
                    for (int i = 0; i < monthDiff; i++) {

                        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(maxDate));
                        int month = Integer.parseInt(new SimpleDateFormat("MM").format(maxDate)) - i;
                        dt.set(Calendar.DAY_OF_MONTH, 1);
                        dt.set(Calendar.MONTH, month - 1);
                        dt.set(Calendar.YEAR, year);
                        SimpleDateFormat monthYearFormat = new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_DAY);

                        JSONObject oneBar = new JSONObject();


                        if (graphDataHashMap.containsKey(monthYearFormat.format(dt.getTime()))) {
                            oneBar.put("yValue", graphDataHashMap.get(monthYearFormat.format(dt.getTime())).getValue());
                        } else {
                            // Months with no stored average still get a bar, so the array always
                            // has exactly monthDiff entries once any row matched.
                            oneBar.put("yValue", 0);
                        }
                        oneBar.put("xValue", monthYearFormat.format(dt.getTime()));
                        graphData.put(oneBar);
                    }
                } catch (ParseException e) {
                    log.error("getTemperatureMonthlyGraphData() - ", e);
                } catch (JSONException e) {
                    log.error("getTemperatureMonthlyGraphData() - ", e);
                }
            }
            // Only reached when nothing above threw. The finally block handles just the database,
            // not this cursor.
            monthRecordsCursor.close();
        } catch (Exception ex) {
            log.error("getTemperatureMonthlyGraphData() - ", ex);
        } finally {
            // Pairs with the openDatabase call at the top of the method.
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return graphData;
    }

    /**
     * Lists each distinct measurement day (yyyy-MM-dd) for the user that is not soft-deleted. The
     * SQL has no ORDER BY, so the list order is whatever SQLite returns.
     */
    public ArrayList<String> getTemperatureDates(int userId) {
        String RAW_SQL = "SELECT DISTINCT strftime('%Y-%m-%d',MeasurementDate) as MeasurementDate FROM " + "TemperatureMeasurements where UserId = '"
                + userId + "' "
                + "and ifnull(IsDeleted,0) = 0";
        ArrayList<String> dateList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            cursor = db.rawQuery(RAW_SQL, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            // strftime yields NULL for MeasurementDate text it cannot parse. Those
                            // rows and empty strings are skipped, so the list holds only real
                            // dates.
                            if (!TextUtils.isEmpty(cursor.getString(0)))
                                dateList.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureDates ex-", e);
        } finally {
            try {
                // closeDatabase runs even after a failure, keeping it paired with the openDatabase
                // call in the try.
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                log.error(TAG + "_getTemperatureDates_finally", e);
            }
        }
        return dateList;
    }


    /**
     * Defaults to newest-first order. Pass -1 as limit to get every row.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureData(int limit) {
        return getTemperatureData(limit, true);
    }

    @SuppressWarnings("ConstantConditions")
    public ArrayList<TemperatureMeasurements> getTemperatureData(int limit, boolean reverseOrder) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The query selects all columns. This array only names the columns whose indexes are
        // looked up when building each object.
        String[] columns = new String[]{
                "TemperatureMeasurementID",
                "MeasurementDate",
                "MeasurementTime",
                "Fahrenheit",
                "Celsius",
                "IsAddedManually",
                "Comment",
        };

        String temperatureStatement = "Select * From TemperatureMeasurements where UserId = "
                + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0"
                + " Order By date(MeasurementDate) "
                + (reverseOrder ? " DESC " : " ASC ") + ","
                + " MeasurementTime "
                + (reverseOrder ? " DESC " : " ASC ") + ","
                + " TemperatureMeasurementID "
                + (reverseOrder ? " DESC " : " ASC ")
                + ((limit == -1) ? "" : " limit " + limit + " ");
        Cursor cursor = database.rawQuery(temperatureStatement, null);

        ArrayList<TemperatureMeasurements> measurements = new ArrayList<>();
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    // A fresh cursor sits before the first row, so moveToNext alone visits every
                    // row, starting with the first.
                    while (cursor.moveToNext()) {
                        TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();
                        temperatureMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                        temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                        temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
                        // Temperatures are read with getFloat here. getTemperatureDataForDates
                        // reads the same columns with getDouble.
                        temperatureMeasurements.setFahrenheit(cursor.getFloat(cursor.getColumnIndex(columns[3])));
                        temperatureMeasurements.setCelsius(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                        temperatureMeasurements.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[5])));
                        temperatureMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                        measurements.add(temperatureMeasurements);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureData ex-", e);
        } finally {
            try {
                // The cursor is normally closed in the try. This covers the case where a row
                // mapping threw before that close.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                log.error(TAG + "_getTemperatureData-finally ex-", e);
            }
        }
        return measurements;
    }

    /**
     * Returns the user's non-deleted readings whose MeasurementDate text begins with the given
     * day, newest time first. Each reading also carries HasFever and MeasurementType.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureDataByDates(String measurementDate, int userId) {


        Date currentDate = new Date();
        String[] columns = new String[]{
                "TemperatureMeasurementID",
                "MeasurementDate",
                "MeasurementTime",
                "Fahrenheit",
                "Celsius",
                "IsAddedManually",
                "Comment",
                "HasFever",
                "MeasurementType"
        };

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // Turns a full timestamp into a day-only prefix. If parsing fails, the error is logged
            // and the caller's string is used unchanged as the LIKE prefix.
            Date formattedDate = Constants.DATE_FORMAT_YYYYMMDD_HHMMSS.parse(measurementDate);
            measurementDate = Constants.DATE_FORMAT_YYYYMMDD.format(formattedDate);
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureDataByDates ex-", e);
        }

        String temperatureStatement = "Select * From TemperatureMeasurements where UserId = " + userId
                + " and MeasurementDate LIKE ? and ifnull(IsDeleted,0) = 0 "
                + "Order By date(MeasurementDate) desc,"
                + " MeasurementTime desc";
        // The trailing % makes this a prefix match, so "2024-03-15" matches any stored
        // MeasurementDate that starts with that day, with or without a time.
        Cursor cursor = database.rawQuery(temperatureStatement, new String[]{measurementDate + "%"});

        ArrayList<TemperatureMeasurements> measurements = new ArrayList<>();
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {
                        TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();
                        temperatureMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                        temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                        temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
                        temperatureMeasurements.setFahrenheit(cursor.getFloat(cursor.getColumnIndex(columns[3])));
                        temperatureMeasurements.setCelsius(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                        temperatureMeasurements.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[5])));
                        temperatureMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                        // HasFever is stored as an integer, and only the value 1 maps to true.
                        temperatureMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(columns[7])) == 1);
                        temperatureMeasurements.setMeasurementType(cursor.getInt(cursor.getColumnIndex(columns[8])));
                        measurements.add(temperatureMeasurements);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureData", e);
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                log.error(TAG + "_getTemperatureData-finally", e);
            }
        }
        return measurements;
    }

    /**
     * Soft-deletes one measurement and returns the number of rows updated. It returns 0 when no
     * row with this ID is still marked IsDeleted=0, and in that case nothing is changed or
     * recorded.
     */
    public int deleteTemperatureMeasurement(int temperatureMeasurementId) {

        int retVal = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{
                "TemperatureMeasurementID", "Source",
        };

        String where = "TemperatureMeasurementID" + "=? AND IsDeleted=0";
        Cursor cursor = db.query("TemperatureMeasurements", columns, where, new String[]{String.valueOf(temperatureMeasurementId)}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The current Source is read first because the new UpdatedSource is built from it.
                String source = cursor.getString(cursor.getColumnIndex("Source"));

                Date currentDate = new Date();
                // UpdatedDate uses local time without milliseconds, while GlobalTime below uses
                // UTC with milliseconds. Both timestamps come from the same instant.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String formattedDate = dateFormat.format(currentDate);

                SimpleDateFormat globalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                globalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String globalDate = globalDateFormat.format(currentDate);

                ContentValues contentValuesTemperature = new ContentValues();
                contentValuesTemperature.put("IsDeleted", 1);
                contentValuesTemperature.put("UpdatedDate", formattedDate);
                contentValuesTemperature.put("GlobalTime", globalDate);
                // Through getSource this becomes APP_TYPE_AND_VERSION + APP_DEVICE_ID + "TEM" +
                // source. A null source is appended as the text "null".
                contentValuesTemperature.put("UpdatedSource", getUpdatedSource(source));
                // The update matches on ID alone. The IsDeleted=0 check is done only by the query
                // above.
                retVal = db.update("TemperatureMeasurements", contentValuesTemperature, "TemperatureMeasurementID" + "=?", new String[]{String.valueOf(temperatureMeasurementId)});
                // Runs after the row is marked deleted and while the database is still open.
                // closeDatabase is called only after it returns.
                manageHistory(temperatureMeasurementId);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return retVal;
    }

    /**
     * Shorthand for getSource with the fixed "TEM" prefix and this device's ID.
     */
    public String getSource(String altSource) {
        return getSource(altSource, "TEM");
    }

    /**
     * Produces exactly the same string as getSource(altSource). It delegates to getSource, not to
     * the two-argument getUpdatedSource, so any earlier app/device text in altSource is kept and a
     * new one is put in front.
     */
    public String getUpdatedSource(String altSource) {
        return getSource(altSource, "TEM");
    }

    public String getSource(String altSource, String prefix) {
        String deviceName = Constants.APP_DEVICE_ID;
        return getSource(altSource, prefix, deviceName);
    }

    /**
     * Concatenates in the fixed order app type/version, device name, prefix, then altSource. For
     * example, prefix "TEM" and altSource "42" give APP_TYPE_AND_VERSION + deviceName + "TEM42".
     */
    public String getSource(String altSource, String prefix, String deviceName) {
        String appTypeVersion = Constants.APP_TYPE_AND_VERSION;
        StringBuilder source = new StringBuilder();
        source.append(appTypeVersion);
        source.append(deviceName);
        source.append(prefix);
        source.append(altSource);
        return source.toString();
    }

    public String getUpdatedSource(String altUpdatedSource, String prefix) {
        // Null or empty input, or input without the prefix, is returned unchanged. Only the first
        // occurrence of the prefix decides where the kept part starts; for example,
        // "oldAppOldDevTEM42" with "TEM" becomes APP_TYPE_AND_VERSION + APP_DEVICE_ID + "TEM42".
        if (!TextUtils.isEmpty(altUpdatedSource) && altUpdatedSource.contains(prefix)) {
            // keep the part from the prefix to the end and put this app and device in front of it
            altUpdatedSource = altUpdatedSource.substring(altUpdatedSource.indexOf(prefix), altUpdatedSource.length());
            String appTypeVersion = Constants.APP_TYPE_AND_VERSION;
            String deviceName = Constants.APP_DEVICE_ID;
            String prepand = appTypeVersion + deviceName;
            altUpdatedSource = prepand + altUpdatedSource;
        }
        return altUpdatedSource;
    }

    /**
     * Returns full measurement records, with every sync and audit column, for Constants.USER_ID
     * whose MeasurementTime falls between oldDate and newDate. If newDate is null or empty, the
     * range ends at the current moment.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureDataForDates(String oldDate, String newDate) {


        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{
                "TemperatureMeasurementID",
                "UserId",
                "MeasurementDate",
                "MeasurementTime",
                "Fahrenheit",
                "Celsius",
                "Comment",
                "IncludeInGraph",
                "IsAddedManually",
                "IsUpdatedManually",
                "DeviceId",
                "CreatedDate",
                "UpdatedDate",
                "Revision",
                "DeletedDate",
                "IsDeleted",
                "GlobalTime",
                "IsNewRecord",
                "Source",
                "UpdatedSource",
                "DeviceClientRelationshipId",
                "HasFever",
                "MeasurementType"
        };
        if (oldDate != null) {
            // Keeps only up to the minutes: "2024-03-15 08:30:45" becomes "2024-03-15 08:30". A
            // non-null oldDate shorter than 16 characters throws StringIndexOutOfBoundsException.
            oldDate = oldDate.substring(0, 16);
        } else {
            // An empty lower bound makes datetime(?) NULL in SQLite, so BETWEEN matches nothing
            // and the method returns an empty list.
            oldDate = "";
        }
        String temperatureStatement;
        String[] selectionArgs;
        if (newDate != null && !newDate.equals("")) {
            temperatureStatement = "SELECT * FROM TemperatureMeasurements where ifNull(IsDeleted, 0)=0" +
                    " And UserId = " + Constants.USER_ID + " And datetime(MeasurementTime) between datetime(?) and datetime(?) " +
                    "group by (MeasurementDate) order by MeasurementTime desc";
            selectionArgs = new String[]{oldDate, newDate};
        } else {
            temperatureStatement = "SELECT * FROM TemperatureMeasurements where ifNull(IsDeleted, 0)=0" +
                    " And UserId = " + Constants.USER_ID + " And datetime(MeasurementTime) between datetime(?) and datetime(\""
                    + Constants.DATE_FORMAT_YYYYMMDD_HHMMSS.format(new Date()) + "\") " +
                    "group by (MeasurementDate) order by MeasurementTime desc";
            selectionArgs = new String[]{oldDate};
        }
        Cursor cursor = database.rawQuery(temperatureStatement, selectionArgs);

        ArrayList<TemperatureMeasurements> bloodPressureMeasurement = new ArrayList<>();

        if (cursor != null && cursor.getCount() > 0) {
            bloodPressureMeasurement = new ArrayList<>();

            while (cursor.moveToNext()) {
                TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();
                temperatureMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                temperatureMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[3])));
                temperatureMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex(columns[4])));
                temperatureMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex(columns[5])));
                temperatureMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                temperatureMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[7])) == 1 ? true : false);
                temperatureMeasurements.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[8])));
                temperatureMeasurements.setUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1 ? true : false);
                temperatureMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[10])));
                // Nullable text columns are copied only when present, so a NULL in the table
                // leaves the object's own default value in place.
                if (cursor.getString(cursor.getColumnIndex(columns[11])) != null) {
                    temperatureMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[11])));
                }

                if (cursor.getString(cursor.getColumnIndex(columns[12])) != null) {
                    temperatureMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[12])));
                }
                temperatureMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[13])));
                if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                    temperatureMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                }
                temperatureMeasurements.setDeleted(cursor.getInt(cursor.getColumnIndex(columns[15])) == 1 ? true : false);
                if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                    temperatureMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[16])));
                }
                temperatureMeasurements.setNewRecord(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1 ? true : false);
                temperatureMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[18])));
                temperatureMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                temperatureMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(columns[20])));
                temperatureMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1 ? true : false);
                temperatureMeasurements.setMeasurementType(cursor.getInt(cursor.getColumnIndex(columns[22])));

                bloodPressureMeasurement.add(temperatureMeasurements);
            }
        }
        // Runs even when no rows matched. In that case the method returns the empty list created
        // above.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return bloodPressureMeasurement;
    }
}
