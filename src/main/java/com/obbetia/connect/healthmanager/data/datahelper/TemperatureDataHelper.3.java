/*
 * Reads, soft-deletes and classifies temperature readings held in the local SQLite tables
 * TemperatureMeasurements and DeviceClassDurationSettings. The public methods take a handle from
 * the DatabaseManager singleton and release it through closeDatabase at the end, mostly in a
 * finally block. Rows are mapped column by column into TemperatureMeasurements objects, and
 * integer flag columns become booleans. The two lookups by id build their WHERE clause from the
 * public field COL_TemperatureMeasurementID, so that field must hold the id column name before
 * either is called. getDeviceClassDurationId relies on the two private converters to reduce
 * timestamps to seconds since midnight.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemperatureDataHelper {
    /**
     * Writes errors through SLF4J, alongside the Android Log calls that some methods also make.
     */
    private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);

    /**
     * Spliced verbatim into the WHERE clause of getTMMeasurementById and getTMMeasurementByIds as
     * the column to match; nothing here assigns it, so a caller has to set it before using either
     * lookup.
     */
    public String COL_TemperatureMeasurementID;

    private static final String TAG = TemperatureDataHelper.class.getSimpleName();

    /**
     * fetch locally stored dates for temperature measurements
     */
    public ArrayList<String> getTempretureDates(int id, String source) {

        // Collects one entry per distinct stored MeasurementDate for the given user id and
        // MeasurementType 1, oldest first. The list stays empty when nothing matches, and the
        // query's exception is only logged, so a failure also yields the list as filled so far.
        ArrayList<String> dbGetPulseDate = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            // IsDeleted=0 here leaves out rows whose IsDeleted is NULL, unlike the ifnull form
            // used by the range query below; the user id is concatenated into the SQL text rather
            // than bound.
            String selectQuery = "Select DISTINCT MeasurementDate from TemperatureMeasurements where UserId = " + id + " and MeasurementType=" + 1 + " and IsDeleted=0 order by MeasurementDate";

            Cursor cursor = db.rawQuery(selectQuery, null);


            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Only the first ten characters are kept, which for a value in the yyyy-MM-dd
                    // HH:mm:ss layout is the day part. DISTINCT works on the full stored value, so
                    // two stored values that differ only after the tenth character put the same
                    // day into the list twice.
                    dbGetPulseDate.add(cursor.getString(cursor.getColumnIndex("MeasurementDate")).substring(0, 10));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getBloodPressureDates()", e);
            log.error("getBloodPressureDates() - ", e);
        } finally {
            // closeDatabase is skipped when the handle is no longer open.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dbGetPulseDate;
    }

    /**
     * fetch locally stored temperature measurements by start date and end date
     */
    public ArrayList<TemperatureMeasurements> getTempretureMeasurmentListFromStartDateToEndDate(String fromDate, String toDate, int itemCount, String source) {
        // Returns type 1 measurements for Constants.USER_ID whose MeasurementTime lies between
        // fromDate and toDate, both ends inclusive, newest first. The list is empty when nothing
        // matches and may hold only part of the rows if reading throws, since the exception is
        // logged and the list is still returned.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<TemperatureMeasurements> dbTemperatureMeasurmentArray = new ArrayList<>();

        try {
            String[] columns = {"TemperatureMeasurementID", "MeasurementDate", "MeasurementTime", "Fahrenheit", "Celsius", "HasFever", "Comment", "IncludeInGraph", "IsAddedManually", "MeasurementType"};

            // ifnull(IsDeleted,0) counts a NULL flag as not deleted. The two bounds are bound as
            // strings and compared with the stored MeasurementTime, so they need the same layout
            // as the stored values for the comparison to follow time order.
            String selection = "UserId = " + Constants.USER_ID + " AND MeasurementType=" + 1 + " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime" + " >= ? AND MeasurementTime <= ?";
            String[] selectionArgs = {String.valueOf(fromDate), String.valueOf(toDate)};

            System.out.println("fileTempar" + fromDate + "-End Date-" + toDate);

            Cursor cursor;
            // An itemCount of zero or less runs the query without a LIMIT; a positive value such
            // as 5 is passed as the limit string "5" and keeps the five newest rows after the DESC
            // sort.
            if (itemCount <= 0) {
                cursor = db.query("TemperatureMeasurements", columns, selection, selectionArgs,
                        null, null, "MeasurementTime DESC", null);
            } else {
                cursor = db.query("TemperatureMeasurements", columns, selection,
                        selectionArgs, null, null, "MeasurementTime DESC", String.valueOf(itemCount));
            }

            if (cursor != null && cursor.getCount() > 0) {
                dbTemperatureMeasurmentArray.clear();

                SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // moveToNext on a fresh cursor lands on the first row, so no moveToFirst is
                // needed. Each flag column maps to true only when the stored value is exactly 1.
                while (cursor.moveToNext()) {
                    TemperatureMeasurements tmMeasurements = new TemperatureMeasurements();

                    tmMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));

                    tmMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                    tmMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
                    tmMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex(columns[3])));
                    tmMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex(columns[4])));
                    tmMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(columns[5])) == 1);
                    tmMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                    tmMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[7])) == 1);
                    tmMeasurements.setAddedManually(cursor.getInt(cursor.getColumnIndex(columns[8])) == 1);
                    tmMeasurements.setMeasurementType(cursor.getInt(cursor.getColumnIndex(columns[9])));

                    dbTemperatureMeasurmentArray.add(tmMeasurements);
                }
            }

            cursor.close();

        } catch (Exception e) {
            Log.e(TAG, "getBloodPressureMeasurmentListFromStartDateToEndDate()", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dbTemperatureMeasurmentArray;
    }

    /**
     * fetch locally stored temperature measurement by id
     */
    public ArrayList<TemperatureMeasurements> getSelectedMeasurement(int pkId) {
        // Looks up a row by TemperatureMeasurementID without any IsDeleted filter and returns it
        // in a one-element list, or null when no row has that id. Only the eight listed columns
        // are read, so the id, IncludeInGraph and MeasurementType of the returned object are left
        // as a fresh TemperatureMeasurements has them.
        ArrayList<TemperatureMeasurements> arrayList = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String _columns[] = {"MeasurementDate", "MeasurementTime", "Fahrenheit", "Celsius", "HasFever", "Comment", "Source", "IsAddedManually"};
        Cursor cursor = db.query("TemperatureMeasurements", _columns, "TemperatureMeasurementID=?", new String[]{"" + pkId}, null, null, "MeasurementTime DESC");
        if (cursor != null && cursor.getCount() > 0) {
            // Only the first row of the cursor is mapped, even if several rows carry the id.
            cursor.moveToFirst();

            TemperatureMeasurements tmMeasurements = new TemperatureMeasurements();

            arrayList = new ArrayList<>();

            tmMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(_columns[0])));
            tmMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(_columns[1])));
            tmMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex(_columns[2])));
            tmMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex(_columns[3])));

            tmMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(_columns[4])) == 1);
            tmMeasurements.setComment(cursor.getString(cursor.getColumnIndex(_columns[5])));
            tmMeasurements.setSource(cursor.getString(cursor.getColumnIndex(_columns[6])));
            tmMeasurements.setAddedManually(cursor.getInt(cursor.getColumnIndex(_columns[7])) == 1);

            arrayList.add(tmMeasurements);
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return arrayList;
    }

    /**
     * delete locally stored temperature measurement by id
     */
    public int deleteTempMeasurementRecord(int pkId) {

        // Soft-deletes a row: it stays in the table and is flagged IsDeleted=1 with new update
        // stamps. The result is the count from db.update, so 0 means the id was not found, was
        // already flagged, or an exception was logged; a positive count also triggers
        // manageHistory for the same id.
        int isRecordDeleted = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            String _selectColumns[] = new String[]{"TemperatureMeasurementID", "Source"};

            // Requiring IsDeleted=0 makes a repeated delete of the same id match nothing and
            // return 0; a row whose IsDeleted is NULL is not matched either.
            Cursor cursor = db.query("TemperatureMeasurements", _selectColumns, "TemperatureMeasurementID=?" + " AND " + "IsDeleted=0",
                    new String[]{String.valueOf(pkId)}, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String DBSource = cursor.getString(cursor.getColumnIndex("Source"));

                // Both stamps come from this one Date, so they name the same instant: UpdatedDate
                // in the device's default time zone without milliseconds, GlobalTime in UTC with
                // milliseconds and a T separator.
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String updateDate = simpleDateFormat.format(date);

                SimpleDateFormat formatGlobalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                formatGlobalTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                String globalTime = formatGlobalTime.format(date);

                // The new UpdatedSource is derived by getUpdatedSource from the Source value read
                // from the row above.
                String updatedSource = getUpdatedSource(DBSource);

                ContentValues args = new ContentValues();
                args.put("IsDeleted", 1);
                args.put("UpdatedDate", updateDate);
                args.put("GlobalTime", globalTime);
                args.put("UpdatedSource", updatedSource);

                // The update is keyed on the id alone, since the IsDeleted check was already made
                // by the query above.
                isRecordDeleted = db.update("TemperatureMeasurements", args, "TemperatureMeasurementID=?", new String[]{String.valueOf(pkId)});

                if (isRecordDeleted > 0) {
                    // manageHistory runs only after at least one row changed, and inside the same
                    // try. If it throws, the error is logged, the flag already written stays in
                    // place, and the method still returns the positive count.
                    manageHistory(pkId);
                }
            }

            cursor.close();

        } catch (Exception e) {
            log.error(TAG + "_deleteTempMeasurementRecord() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return isRecordDeleted;
    }

    /**
     * fetch locally stored temperature measurement deatils by id
     */
    public ArrayList<TemperatureMeasurements> getTMMeasurementById(int PkId) {
        // Returns the newest row for the id that is marked IncludeInGraph and not deleted, as a
        // one-element list, or null when none qualifies. Text columns that are NULL in the
        // database are skipped, so those fields keep whatever value a fresh
        // TemperatureMeasurements holds.
        ArrayList<TemperatureMeasurements> arrayList = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        TemperatureMeasurements tempMeasurements = new TemperatureMeasurements();

        // limit 1 with date(MeasurementDate) desc, MeasurementTime desc keeps only the latest
        // qualifying row if several share the id value.
        String selectQuery = "Select * From TemperatureMeasurements where " + COL_TemperatureMeasurementID +
                " = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc limit 1";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(PkId)});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            arrayList = new ArrayList<>();

            tempMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex("TemperatureMeasurementID")));
            tempMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
            tempMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
            tempMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
            tempMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex("Fahrenheit")));
            tempMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex("Celsius")));
            tempMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex("HasFever")) != 0);
            tempMeasurements.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
            tempMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) != 0);
            tempMeasurements.setAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) != 0);
            tempMeasurements.setUpdatedManually(cursor.getInt(cursor.getColumnIndex("IsUpdatedManually")) != 0);
            tempMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

            if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                tempMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
            }
            if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                tempMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
            }
            if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                tempMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
            }

            tempMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));

            // The query only admits rows whose IsDeleted is 0 or NULL, and getInt reads NULL as 0,
            // so this is false for every row that can reach here.
            tempMeasurements.setDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) != 0);

            if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                tempMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
            }
            if (cursor.getString(cursor.getColumnIndex("Source")) != null) {
                tempMeasurements.setSource(cursor.getString(cursor.getColumnIndex("Source")));
            }
            if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                tempMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
            }
            tempMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipId")));

            arrayList.add(tempMeasurements);
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return arrayList;
    }

    /**
     * fetch locally stored temperature measurement deatils by id
     */
    public TemperatureMeasurements getTMMeasurementByIds(int PkId) {
        // Applies the same filter as getTMMeasurementById but returns the object itself, writes
        // its public fields directly and also fills MeasurementType. The object is created before
        // the query, so the caller gets an instance with untouched fields when no row qualifies;
        // an exception is printed and the object is returned as filled so far.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        TemperatureMeasurements tempMeasurements = null;
        try {
            tempMeasurements = new TemperatureMeasurements();
            Cursor cursor = db
                    .rawQuery("Select * From TemperatureMeasurements"
                                    + " where " + COL_TemperatureMeasurementID + " = ? and ifNull("
                                    + "IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0 Order By date("
                                    + "MeasurementDate) desc, MeasurementTime desc limit 1",
                            new String[]{String.valueOf(PkId)});
            if (cursor != null && cursor.moveToFirst()) {
                // With limit 1 in the query, the do-while body runs at most once.
                do {

                    tempMeasurements.TemperatureMeasurementID = cursor.getInt(cursor
                            .getColumnIndex("TemperatureMeasurementID"));
                    tempMeasurements.UserId = cursor.getInt(cursor
                            .getColumnIndex("UserId"));
                    tempMeasurements.MeasurementDate = cursor.getString(cursor
                            .getColumnIndex("MeasurementDate"));
                    tempMeasurements.MeasurementTime = cursor.getString(cursor
                            .getColumnIndex("MeasurementTime"));
                    tempMeasurements.Fahrenheit = cursor.getDouble(cursor
                            .getColumnIndex("Fahrenheit"));
                    tempMeasurements.Celsius = cursor.getDouble(cursor
                            .getColumnIndex("Celsius"));
                    tempMeasurements.HasFever = cursor.getInt(cursor
                            .getColumnIndex("HasFever")) != 0;
                    tempMeasurements.MeasurementType = cursor.getInt(cursor.
                            getColumnIndex("MeasurementType"));
                    tempMeasurements.Comment = cursor.getString(cursor
                            .getColumnIndex("Comment"));
                    tempMeasurements.IncludeInGraph = cursor.getInt(cursor
                            .getColumnIndex("IncludeInGraph")) != 0;
                    tempMeasurements.IsAddedManually = cursor.getInt(cursor
                            .getColumnIndex("IsAddedManually")) != 0;
                    tempMeasurements.IsUpdatedManually = cursor.getInt(cursor
                            .getColumnIndex("IsUpdatedManually")) != 0;
                    tempMeasurements.DeviceId = cursor.getInt(cursor
                            .getColumnIndex("DeviceId"));

                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                        tempMeasurements.CreatedDate = cursor.getString(cursor
                                .getColumnIndex("CreatedDate"));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                        tempMeasurements.UpdatedDate = cursor.getString(cursor
                                .getColumnIndex("UpdatedDate"));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                        tempMeasurements.DeletedDate = cursor.getString(cursor
                                .getColumnIndex("DeletedDate"));

                    tempMeasurements.Revision = cursor.getInt(cursor
                            .getColumnIndex("Revision"));

                    tempMeasurements.IsDeleted = cursor.getInt(cursor
                            .getColumnIndex("IsDeleted")) != 0;

                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                        tempMeasurements.GlobalTime = cursor.getString(cursor
                                .getColumnIndex("GlobalTime"));
                    if (cursor.getString(cursor.getColumnIndex("Source")) != null)
                        tempMeasurements.Source = cursor.getString(cursor
                                .getColumnIndex("Source"));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                        tempMeasurements.UpdatedSource = cursor.getString(cursor
                                .getColumnIndex("UpdatedSource"));
                    tempMeasurements.DeviceClientRelationshipId = cursor.getInt(cursor
                            .getColumnIndex("DeviceClientRelationshipId"));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeDatabase runs in finally on every path, including when the query throws.
            DatabaseManager.getInstance().closeDatabase();

        }
        return tempMeasurements;
    }

    /**
     * fetch device class duration id
     */
    public int getDeviceClassDurationId(String iSTime) throws ParseException {
        // Finds the DeviceClassDurationSettings row for the current user and the temperature
        // device class whose StartTime to EndTime window contains the time of day of iSTime, and
        // returns its DeviceClassDurationSettingId, or 0 when no window matches. Only hours,
        // minutes and seconds are compared, so the calendar day in the strings does not matter.
        // Each match overwrites the result, so when several windows match, the last one in cursor
        // order wins.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int deviceClassDurationId = 0;

        String _selectColumns[] = new String[]{"StartTime", "EndTime", "DeviceClassDurationSettingId"};
        Cursor cursor = db.query("DeviceClassDurationSettings", _selectColumns, "UserId=?" + " AND " + "DeviceClassId=?", new String[]{String.valueOf(Constants.USER_ID), String.valueOf(Enumeration.DeviceClasses.TemperatureClass.getValue())}, null, null, null);
        // The cursor is opened before the try, so the finally closes it and the handle even when a
        // converter throws.
        try {
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                String StartTimeString = cursor.getString(cursor.getColumnIndex(_selectColumns[0]));
                String EndTimeString = cursor.getString(cursor.getColumnIndex(_selectColumns[1]));

                // a duration whose start lies after its end spans midnight
                if (convertTimeToSecondsDevice(StartTimeString) > convertTimeToSecondsDevice(EndTimeString)
                        && ((convertTimeToSecondsDevice(StartTimeString) <= convertTimeToSecondsGlucose(iSTime) &&
                        convertTimeToSecondsGlucose(iSTime) <= 86399)
                        || (convertTimeToSecondsGlucose(iSTime) >= 0 && convertTimeToSecondsGlucose(iSTime) <= convertTimeToSecondsDevice(EndTimeString)))) {
                    // Example: a window from 22:00:00 (79200 s) to 06:00:00 (21600 s) wraps. A
                    // reading at 23:15:00 (83700 s) matches through the first alternative, one at
                    // 05:00:00 (18000 s) through the second, and one at 12:00:00 (43200 s) through
                    // neither. 86399 is the last second of the day, 23:59:59.
                    deviceClassDurationId = cursor.getInt(cursor.getColumnIndex(_selectColumns[2]));
                }
                // For a window that does not wrap, such as 08:00:00 to 12:00:00 (28800 to 43200
                // s), a reading at 10:30:00 (37800 s) matches, with both bounds inclusive. A
                // wrapped window can never pass this test, since start is greater than end.
                if (convertTimeToSecondsDevice(StartTimeString) <= convertTimeToSecondsGlucose(iSTime) &&
                        convertTimeToSecondsDevice(EndTimeString) >= convertTimeToSecondsGlucose(iSTime)) {
                    deviceClassDurationId = cursor.getInt(cursor.getColumnIndex(_selectColumns[2]));
                }

            }
        }
        } finally {
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        return deviceClassDurationId;
    }

    /**
     * convert time in to seconds
     */
    private int convertTimeToSecondsDevice(String time) {
        // Parses a StartTime or EndTime value laid out as yyyy-MM-dd'T'HH:mm:ss and returns
        // seconds since midnight; 13:30:15, for example, gives 13*3600 + 30*60 + 15 = 48615. parse
        // reads from the start of the string, so trailing text such as milliseconds is ignored. If
        // parsing fails, the error is logged and date stays null, and cal.setTime then throws a
        // NullPointerException that reaches the caller.
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Date date = null;
        try {
            date = simpleDateFormatTime.parse(time);
        } catch (Exception e) {
            log.error("convertTimeToSecondsDevice()", e);
        }

        // Calendar.getInstance uses the same default time zone the formatter parsed in, so
        // HOUR_OF_DAY gives back the hour written in the string.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int secondsDuration = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
        secondsDuration += cal.get(Calendar.MINUTE) * 60;
        secondsDuration += cal.get(Calendar.SECOND);

        return secondsDuration;
    }

    /**
     * convert measurement time in to seconds
     */
    private int convertTimeToSecondsGlucose(String time) {
        // Performs the same conversion for a measurement time in the yyyy-MM-dd HH:mm:ss layout,
        // with a space where the device variant expects T. getDeviceClassDurationId applies this
        // one to iSTime and the other to the window bounds, so each string must match its own
        // converter's layout or the parse fails.
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date date = null;
        try {
            date = simpleDateFormatTime.parse(time);
        } catch (Exception e) {
            log.error("convertTimeToSecondsGlucose()", e);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int secondsDuration = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
        secondsDuration += cal.get(Calendar.MINUTE) * 60;
        secondsDuration += cal.get(Calendar.SECOND);

        return secondsDuration;
    }
}
