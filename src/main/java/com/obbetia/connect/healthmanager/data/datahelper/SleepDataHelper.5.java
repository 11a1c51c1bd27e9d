/*
 * Keeps a user's sleep data in the local SQLite database. It rebuilds monthly and yearly averages
 * from SleepMaster rows, reads the newest rows oldest first for graphs, and reads goal and
 * duration settings. It also manages MeasurementMedicationRef rows that link a sleep record to
 * medications. Each method that touches the database opens it through the DatabaseManager
 * singleton and, on its normal path, closes it through the same singleton before returning, so
 * calls don't depend on each other's order. Changes meant for synchronization are written as JSON
 * text into SynchronizationQueue, tagged with a table name and Constants.USER_ID.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes sleep records, their averages and the related medication references in the local database.
 */
public class SleepDataHelper {

    /**
     * Handed to CommonDataHelper.getJSONString whenever a row is turned into JSON for the
     * synchronization queue.
     */
    private Context context;
    private static final String TAG = SleepDataHelper.class.getSimpleName();

    /**
     * Errors are written both to logcat under TAG and to this SLF4J logger named "api_log", so a
     * failure shows up in either log.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * This method will insert records of monthly average into SleepMonthlyAverages table
     *
     * @param UserId
     */
    public void insertSleepMonthlyAverageOfUser(int UserId) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            // Builds one row per calendar month of the user's graph-included, non-deleted
            // SleepMaster rows, averaging every sleep column; a NULL IsDeleted counts as not
            // deleted. For example, three nights in one month with TotalSleep 420, 480 and 450
            // give a single row with TotalSleep 450. ORDER BY 2, 3, 4 sorts by Year, Month, then
            // TotalSleep.
            String query = "Insert into SleepMonthlyAverages(UserId, Year, Month, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) "
                    + " Select UserId, strfTime('%Y', Date) AS Year, strfTime('%m', Date) AS Month, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId"
                    + " = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', Date) Order by 2, 3, 4";

            SQLiteStatement compiledStatement = database.compileStatement(query);
            // The only placeholder is the user id, bound as a long.
            compiledStatement.bindLong(1, UserId);
            // The INSERT ... SELECT writes all months in one statement, so there is no per-row
            // loop.
            compiledStatement.executeInsert();

        } catch (Exception e) {
            // Any failure is logged and swallowed, so a caller can't tell from this method whether
            // the averages were written.
            Log.e(TAG, "insertSleepMonthlyAverageOfUser() - " + e);
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            // The database is closed in finally, so an exception in the insert still releases it.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * This method will insert records of yearly average into SleepYearlyAverages table
     *
     * @param UserId
     */
    public void insertSleepYearlyAverageOfUser(int UserId) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            // Same as the monthly insert but grouped by year only: nights from two different
            // months of one year collapse into one row whose averages cover all of them. ORDER BY
            // 2, 3 sorts by Year, then TotalSleep.
            String query = "Insert into SleepYearlyAverages(UserId, Year, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) "
                    + "Select UserId, strfTime('%Y', Date) AS Year, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId"
                    + " = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', Date) Order by 2, 3";
            SQLiteStatement compiledStatement = database.compileStatement(query);
            compiledStatement.bindLong(1, UserId);
            // Runs the whole INSERT ... SELECT at once; failures fall through to the catch below.
            compiledStatement.executeInsert();

        } catch (Exception e) {
            Log.e(TAG, "insertSleepYearlyAverageOfUser() - " + e);
            log.error("insertSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * This method will delete and rebuild the records of all tables: WeeklyAverage, MonthlyAverage and YearlyAverage of the user.
     *
     * @param UserId
     */
    public void reCalculateAverages(int UserId) {

        // All three deletes run before any insert, because each insert appends rows rather than
        // replacing them.
        deleteSleepWeeklyAverageOfUser(UserId);
        deleteSleepMonthlyAverageOfUser(UserId);
        deleteSleepYearlyAverageOfUser(UserId);
        insertSleepWeeklyAverageOfUser(UserId);
        insertSleepMonthlyAverageOfUser(UserId);
        insertSleepYearlyAverageOfUser(UserId);
    }

    /**
     * This method will delete and rebuild the records of all tables: WeeklyAverage, MonthlyAverage and YearlyAverage of the user
     * for the passed date range.
     *
     * @param UserId
     */
    public void reCalculateAverages(int UserId, String fromDate, String toDate) {

        // Same delete-then-insert order as the full rebuild, limited to the given date range by
        // the overloads it calls.
        deleteSleepWeeklyAverageOfUser(UserId, fromDate, toDate);
        deleteSleepMonthlyAverageOfUser(UserId, fromDate, toDate);
        deleteSleepYearlyAverageOfUser(UserId, fromDate, toDate);
        insertSleepWeeklyAverageOfUser(UserId, fromDate, toDate);
        insertSleepMonthlyAverageOfUser(UserId, fromDate, toDate);
        insertSleepYearlyAverageOfUser(UserId, fromDate, toDate);
    }


    /**
     * This method will fetch the last seven graph measurements (systolic, diastolic, time) of the current user
     * from the Measurements table and return them oldest first
     *
     * @return Arraylist of graph data
     */
    public ArrayList<GraphData> getSleepData(String userId) {

        ArrayList<GraphData> listSleepData = new ArrayList<>();

        // The filter is built from Constants.USER_ID and concatenated into the WHERE text.
        int UserId = Constants.USER_ID;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String where;
        // Rows with a NULL in any of these three columns are excluded by the WHERE clause below.
        String columnNames[] = new String[]{"Systolic", "Diastolic", "MeasurementTime"};
        where = "UserId=" + UserId + " AND IsDeleted=0 AND IncludeInGraph=1 AND NOT(" + columnNames[0] + " IS NULL " +
                "OR " + columnNames[1] + " " +
                "IS NULL OR " + columnNames[2] + " IS NULL)";

        // Sorting by MeasurementTime descending with limit "7" picks the newest seven rows. For
        // example, with nine rows t1 to t9 the cursor holds t9 down to t3.
        Cursor dbCursor = database.query("Measurements", columnNames, where, null, null, null,
                columnNames[2] + " DESC",
                "7");

        if (dbCursor.getCount() > 0) {
            // Walking from the last row back to the first reverses the order, so the list comes
            // out t3 to t9, oldest first.
            dbCursor.moveToLast();

            while (!dbCursor.isBeforeFirst()) {

                GraphData graphData = new GraphData();
                double systolic = dbCursor.getDouble(dbCursor.getColumnIndex(columnNames[0]));
                graphData.setSystolic(systolic);
                graphData.setDiastolic(dbCursor.getDouble(dbCursor.getColumnIndex(columnNames[1])));
                graphData.setDate(dbCursor.getString(dbCursor.getColumnIndex(columnNames[2])));
                listSleepData.add(graphData);

                dbCursor.moveToPrevious();
            }

        }
        // With no matching rows the loop is skipped and an empty list is returned.
        dbCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return listSleepData;
    }

    /**
     * This method will return the start time (HH:mm:ss) of the passed duration setting, or 00:00:00 if none is stored
     *
     * @param DeviceClassDurationSettingId
     * @return start time of the duration setting
     */
    public String getDayDurationTime(int DeviceClassDurationSettingId) {

        // Returned unchanged when no setting row exists or its StartTime can't be parsed.
        String startDayTime = "00:00:00";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor;
        String[] columns = new String[]{"Duration", "StartTime"};
        String where = "DeviceClassDurationSettingId=" + DeviceClassDurationSettingId;
        String[] selectionArgs = null;
        cursor = database.query("DeviceClassDurationSettings", columns, where, selectionArgs, null,
                null, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            // Only the first matching row is read.
            String strtime = cursor.getString(cursor.getColumnIndex(columns[1]));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = null;
            try {
                // StartTime must look like yyyy-MM-dd'T'HH:mm:ss; a value whose time part is
                // 06:30:00 is reformatted below to "06:30:00".
                date = dateFormat.parse(strtime);
            } catch (ParseException | NullPointerException e) {
                Log.e(TAG, "getDayDurationTime()", e);
                log.error("getDayDurationTime() - ", e);
            }
            SimpleDateFormat convert_dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            if (date != null) {
                startDayTime = convert_dateFormat.format(date);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return startDayTime;
    }

    /**
     * This method will get the maximum SleepMasterId from the SleepMaster table
     *
     * @return maximum id, or 0 if none could be read
     */
    public int getSleepMeasurementMaxValue() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int max = 0;
        try {
            // max() over an empty table still returns one row, holding NULL.
            String sql = "select max(SleepMasterId) from SleepMaster";
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // Reads the single column of that one row.
                max = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            // On any error max stays 0, the same value as before the query.
            e.printStackTrace();
            log.error("SleepDataHelper -- getSleepMeasurementMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return max;

    }

    /**
     * This method will get the maximum SleepDetailId from the SleepDetails table
     *
     * @return maximum id, or 0 if none could be read
     */
    public int getSleepDetailMaxValue() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int max = 0;
        try {
            // Same pattern as getSleepMeasurementMaxValue, applied to SleepDetails.
            String sql = "select max(SleepDetailId) from SleepDetails";
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                max = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("SleepDataHelper -- getSleepDetailMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return max;

    }

    /**
     * This method will insert the record to synch queue table on insertion and update of sleep data
     *
     * @param sleepMasterId
     */
    public void manageHistory(int sleepMasterId) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Reads the whole SleepMaster row so that every column is serialized into the queued
        // record.
        String sqlQuery = "Select * from SleepMaster Where SleepMasterId=" + sleepMasterId;
        Cursor cursor = database.rawQuery(sqlQuery, null);

        // The cursor is passed unmoved; CommonDataHelper builds the JSON text from it.
        String sqlData = CommonDataHelper.getJSONString(context, cursor);

        Log.d(TAG, sqlData);

        ContentValues initialValues = new ContentValues();
        initialValues.put("UserId", Constants.USER_ID);
        initialValues.put("TableName", "SleepMaster");
        initialValues.put("RecordData", sqlData);

        // Queues the record under the table name SleepMaster, owned by the current user from
        // Constants.USER_ID.
        database.insert("SynchronizationQueue", null, initialValues);


        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method will get goal sleep value from DB for the current user
     *
     * @return goal sleep, or 0 if none is stored
     */
    public int getGoalSleep() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int sleepGoal = 0;
        // The user id is passed as a selection argument rather than concatenated.
        Cursor cursor = database.query("ASSettings", new String[]{"GoalSleep"},
                "UserId=?", new String[]{String.valueOf(Constants.USER_ID)}, null,
                null, null);

        // Only the first settings row is read; with no row the goal stays 0.
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            sleepGoal = cursor.getInt(cursor.getColumnIndex("GoalSleep"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return sleepGoal;
    }

    /**
     * This method will insert the data into the medication reference table
     *
     * @param medicationObj
     * @return id of the inserted row, or 0 on failure
     */
    public int insertMedicationRefRecord(com.obbetia.connect.healthmanager.core.json.Medication medicationObj) {
        // Stays 0 if an exception is thrown before the insert returns.
        int _id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            ContentValues values = new ContentValues();
            values.put("UserId", medicationObj.getUserId());
            values.put("Dose", medicationObj.getDose());
            values.put("DoseUnit", medicationObj.getDoseUnit());
            values.put("HowOftenTaken", medicationObj.getHowOftenTaken());
            values.put("CreatedDate", medicationObj.getCreatedDate());
            values.put("GlobalTime", medicationObj.getGlobalTime());
            values.put("Revision", medicationObj.getRevision());
            values.put("Source", medicationObj.getSource());
            values.put("SleepMasterId", medicationObj.getSleepMasterId());
            values.put("MedicationId",
                    medicationObj.getMedicationId());

            // SQLiteDatabase.insert returns the new row id, or -1 when the row can't be inserted,
            // so a caller may see -1 as well as 0.
            _id = (int) database.insert(
                    "MeasurementMedicationRef", null, values);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertMedicationRefRecord() - " + e);
            log.error("insertMedicationRefRecord() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return _id;
    }


    /**
     * This method will mark the records of the medication references table for the passed sleep master id as deleted
     * and add them to the synch queue table
     *
     * @param sleepMasterId
     */
    public void deleteMedicationRef(int sleepMasterId) {

        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{"MeasurementMedicationId", "Source"};
        // Only rows not yet marked deleted are touched, so a second call for the same id finds
        // nothing to do.
        String where = "SleepMasterId=? AND IsDeleted=0";
        cursor = database.query("MeasurementMedicationRef", columns, where,
                new String[]{String.valueOf(sleepMasterId)}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The Source of the first matching row alone is used to build the identifier for every
            // row updated below.
            String sourceData = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();

            Date today = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // UpdatedDate is local time without milliseconds.
            String UpdatedDate = simpleDateFormat.format(today);

            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // GlobalTime is UTC with milliseconds, shared by every row in this update.
            String globalTime = simpleDateFormat.format(today);

            // The identifier is the app type and version, the device id, then the part of the
            // stored Source starting at "MMR".
            String sourceIdentifier = Constants.APP_TYPE_AND_VERSION
                    + Constants.APP_DEVICE_ID
                    + sourceData.substring(sourceData.indexOf("MMR"), sourceData.length());

            ContentValues values = new ContentValues();
            values.put("IsDeleted", true);
            values.put("UpdatedDate", UpdatedDate);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", sourceIdentifier);

            // Updating Row
            database.update("MeasurementMedicationRef", values,
                    "SleepMasterId=" + sleepMasterId + " AND IsDeleted=0", null);
            // Finds exactly the rows just updated by matching both the identifier and the shared
            // GlobalTime, so each one can be queued separately.
            cursor = database.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"},
                    "UpdatedSource=?" + " AND IsDeleted=1 AND GlobalTime=?", new String[]{sourceIdentifier, globalTime}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));
                Cursor cursorMedRef = database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + id, null);
                // The serialized row has its "MeasurementID" key renamed to "BPMeasurementId".
                String sqlData = CommonDataHelper.getJSONString(context, cursorMedRef).replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
                cursorMedRef.moveToFirst();
                int medicationId = cursorMedRef.getInt(cursorMedRef.getColumnIndex("MedicationId"));
                // Looks up the Source of the sleep record this reference points to.
                String sqlQuery = "Select Source from SleepMaster Where SleepMasterId=" + cursorMedRef.getInt(cursorMedRef.getColumnIndex("SleepMasterId"));
                cursorMedRef.close();
                Cursor cursorForTransmission = database.rawQuery(sqlQuery, null);
                cursorForTransmission.moveToFirst();
                // Drops the last character of the JSON text and appends a field before closing it
                // again; the appended key and value use backslash-escaped quotes.
                sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
                sqlData = sqlData + "\\\"SleepMasterRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";
                sqlQuery = "Select Source from Medication Where IsDeleted=0 AND MedicationId=" + medicationId;
                cursorForTransmission.close();
                cursorForTransmission = database.rawQuery(sqlQuery, null);
                // MedicationRecordSource is added only when the medication still exists and is not
                // deleted.
                if (cursorForTransmission.moveToFirst()) {
                    sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
                    sqlData = sqlData + "\\\"MedicationRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";
                }
                cursorForTransmission.close();
                ContentValues initialValues = new ContentValues();
                initialValues.put("UserId", Constants.USER_ID);
                initialValues.put("TableName", "MeasurementMedicationRef");
                initialValues.put("RecordData", sqlData);
                // One queue record is written per deleted reference.
                database.insert("SynchronizationQueue", null, initialValues);
                cursor.moveToNext();
            }
        }
        // When no active reference matched, this closes the first query's cursor; otherwise it
        // closes the requery's, because the first was already closed.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * This method will return ArrayList of medication names from the medications references table for particular sleep measurement id
     *
     * @param sleepMasterId
     * @return list of medications
     */
    public ArrayList<Medication> getMedicationName(int sleepMasterId) {

        ArrayList<Medication> listMedicationName = new ArrayList<>();
        Medication medicationObj;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Both the reference and the medication must be non-deleted, so a medication removed after
        // being linked is left out of the list.
        Cursor cursor = database.rawQuery("Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + sleepMasterId, null);

        // Returns an empty list when no linked medication is found.
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                medicationObj = new Medication();
                medicationObj.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                medicationObj.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                listMedicationName.add(medicationObj);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return listMedicationName;

    }

    /**
     * This method will add the data of medication reference to the synch queue table
     *
     * @param TransactionId
     */
    public void manageMedicationRefHistory(int TransactionId) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sqlQuery = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + TransactionId;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        // Same serialization and key rename as in deleteMedicationRef, for a single reference row.
        String sqlData = CommonDataHelper.getJSONString(context, cursor).replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
        cursor.moveToFirst();
        int medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));
        // SleepMasterId is read from the reference row to find the source of the sleep record it
        // belongs to.
        sqlQuery = "Select Source from SleepMaster Where SleepMasterId=" + cursor.getInt(cursor.getColumnIndex("SleepMasterId"));
        cursor.close();
        Cursor cursorForTransmission = database.rawQuery(sqlQuery, null);
        cursorForTransmission.moveToFirst();
        // Appends SleepMasterRecordSource by cutting the closing character and re-closing the
        // text.
        sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
        sqlData = sqlData + "\\\"SleepMasterRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";
        // Unlike deleteMedicationRef, this lookup has no IsDeleted filter and the field is
        // appended without checking for a row.
        sqlQuery = "Select Source from Medication Where MedicationId=" + medicationId;
        cursorForTransmission.close();
        cursorForTransmission = database.rawQuery(sqlQuery, null);
        cursorForTransmission.moveToFirst();
        sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
        sqlData = sqlData + "\\\"MedicationRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";

        ContentValues initialValues = new ContentValues();
        initialValues.put("UserId", Constants.USER_ID);
        initialValues.put("TableName", "MeasurementMedicationRef");
        initialValues.put("RecordData", sqlData);
        // Queued under the table name MeasurementMedicationRef for the current user.
        database.insert("SynchronizationQueue", null, initialValues);

        cursorForTransmission.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method will select and return the last seven sleep records of the current user from the SleepMaster table
     * for portrait graph
     *
     * @param UserId
     * @return list of sleep measurements, oldest first
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsForPortraitGraphByUserId(int UserId) {

        // Stays null if the query throws, because the list is created only after the query
        // succeeds; with no rows an empty list is returned.
        ArrayList<SleepMeasurements> sleepMeasurementsList = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            SleepMeasurements sleepMeasurements;

            String where;
            String columnNames[] = new String[]{"Date", "DeepSleep", "LightSleep", "Awake"};
            where = "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0";

            // Binds Constants.USER_ID and sorts by calendar day, newest first, keeping seven rows.
            Cursor dbCursor = database.query("SleepMaster", columnNames, where, new String[]{String.valueOf(Constants.USER_ID)}, null, null, "date(Date) DESC",
                    "7");

            sleepMeasurementsList = new ArrayList<SleepMeasurements>();

            if (null != dbCursor && dbCursor.getCount() > 0) {

                // Reading from the last row back to the first returns the seven days oldest first,
                // ready to plot from left to right.
                dbCursor.moveToLast();

                while (!dbCursor.isBeforeFirst()) {
                    sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setDate(dbCursor.getString(dbCursor.getColumnIndex(columnNames[0])));
                    int deepSleep = dbCursor.getInt(dbCursor.getColumnIndex(columnNames[1]));
                    sleepMeasurements.setDeepSleep(deepSleep);

                    int lightSleep = dbCursor.getInt(dbCursor.getColumnIndex(columnNames[2]));
                    sleepMeasurements.setLightSleep(lightSleep);

                    int nSleepInterruptions = dbCursor.getInt(dbCursor.getColumnIndex(columnNames[3]));
                    // The Awake column is stored through setAwake as an integer.
                    sleepMeasurements.setAwake(nSleepInterruptions);
                    sleepMeasurementsList.add(sleepMeasurements);
                    dbCursor.moveToPrevious();
                }

            }

            dbCursor.close();


        } catch (Exception e) {
            Log.e(TAG, "selectSleepMeasurementsForPortraitGraphByUserId() - " + e);
            log.error("selectSleepMeasurementsForPortraitGraphByUserId() - " + e);
        } finally {
            // Released in finally, so an exception in the query or the loop still closes the
            // database.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }

}
