/*
 * Keeps sleep records in the local SQLite database. It soft-deletes a sleep master record and its
 * detail rows for sync, and rebuilds the weekly, monthly and yearly average tables from
 * SleepMaster. Every method opens the shared connection through DatabaseManager and works inside a
 * try. It logs any exception to both the Android log and the "api_log" logger instead of
 * rethrowing, and closes the connection in finally. Each delete/insert pair for averages uses the
 * same period predicate, so callers delete the affected periods and then insert them to recompute.
 * Averages use only SleepMaster rows with IncludeInGraph = 1 that are not soft-deleted.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no data beyond its two loggers; every method opens and closes its own connection through
 * DatabaseManager rather than keeping one.
 */
public class SleepDataHelper {

    private static final String TAG = SleepDataHelper.class.getSimpleName();

    /**
     * Per-instance logger; every catch block writes here as well as to Logcat, so errors show up
     * in both places.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * Soft-deletes one SleepMaster row and then its SleepDetails rows, stamping each change for
     * sync. Returns the number of master rows changed. That is 0 when the row was already deleted,
     * its id matches nothing, or any step throws.
     */
    public int deleteSleepMeasurementForSync(SleepMeasurements sleepMeasurements) {
        int count = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String updateSource = sleepMeasurements.getSource();
            Date utcDate = new Date();

            // DeletedDate uses the device's default time zone, while GlobalTime below formats the
            // same instant in UTC. For example, at 14:00 local time on a UTC+2 device, DeletedDate
            // ends in "14:00:00" and GlobalTime ends in "T12:00:00".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String deletedDate = dateFormat.format(utcDate);

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globalTime = utcFormat.format(utcDate);

            // Keeps the old source from the first "SLM" to its end and prefixes this device's app
            // type/version and device id, so "abcSLM42" becomes APP_TYPE_AND_VERSION +
            // APP_DEVICE_ID + "SLM42". If "SLM" is absent, indexOf gives -1, substring throws, and
            // the catch logs it with no row updated. A null source throws the same way.
            String sleepMasterIndex = updateSource.substring(updateSource.indexOf("SLM"), updateSource.length());
            updateSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + sleepMasterIndex;

            // These setters run before the update, so the caller's object carries the new stamps
            // even if the update later throws.
            sleepMeasurements.setDeletedDate(deletedDate);
            sleepMeasurements.setGlobalTime(globalTime);
            sleepMeasurements.setUpdatedSource(updateSource);

            // ifnull counts a NULL IsDeleted as not deleted. A row that is already deleted is
            // skipped, so a repeated call returns 0 and keeps the first deletion stamps.
            String whereClause = "SleepMasterId = ? And ifnull(IsDeleted,0) = 0";

            ContentValues values = new ContentValues();
            // The Boolean is stored as 1, which every ifnull(IsDeleted,0) = 0 filter in this class
            // then excludes, including the average rebuilds.
            values.put("IsDeleted", true);
            values.put("DeletedDate", sleepMeasurements.getDeletedDate());
            values.put("GlobalTime", sleepMeasurements.getGlobalTime());
            values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

            count = database.update("SleepMaster", values, whereClause, new String[]{
                    String.valueOf(sleepMeasurements.getSleepMasterId())});

            // Runs whatever the update count was, so detail rows are marked even when the master
            // row was already deleted. It makes its own openDatabase/closeDatabase pair while this
            // method's connection is still held.
            deleteSleepDetail(sleepMeasurements.getSleepMasterId());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteSleepMeasurement() - " + e);
            log.error("deleteSleepMeasurement() - " + e);
        } finally {
            // The close runs only while the handle is still open, and it runs on both the success
            // and the exception path.
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return count;
    }

    /**
     * Marks every SleepDetails row of the master as deleted and refreshes its GlobalTime, with no
     * IsDeleted filter, so rows deleted earlier are stamped again. Then it records one history
     * entry per detail. Returns 0 on every path, so callers learn nothing about how many rows
     * changed.
     */
    public int deleteSleepDetail(int pSleepMasterId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat isoFormat;
        String isoDate;
        ContentValues values;

        try {
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // UTC timestamp in the same pattern as GlobalTime on the master row, so master and
            // detail stamps compare directly.
            isoDate = isoFormat.format(new Date());

            values = new ContentValues();
            values.put("IsDeleted", true);
            values.put("GlobalTime", isoDate);

            String whereClause = "SleepMasterId = ?";
            database.update("SleepDetails", values, whereClause, new String[]{String.valueOf(pSleepMasterId)});
            
            /* update the History (SleepDetailMeasurementHistory) of  SleepDetail for sync */
            for (SleepDetails sleepDetails : selectSleepDetailsByMasterId(pSleepMasterId)) {     		/* this object have also SleepDetailId */
            	// One history entry per detail row returned for the master, keyed by that row's
            	// own SleepDetailId.
            	insertSleepDetailMeasurementHistory(sleepDetails.getSleepDetailId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteSleepDetail() - " + e);
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return 0;
    }

    /**
     * Variant that marks only detail rows not already deleted and returns how many changed, or 0
     * on error. It writes history once, keyed by the master id, and only when at least one row
     * changed.
     */
    public int deleteSleepDetail1(SleepMeasurements sleepMeasurements) {
        int insertCount = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat isoFormat;
        String isoDate;
        ContentValues values;

        try {
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            isoDate = isoFormat.format(new Date());

            values = new ContentValues();
            values.put("IsDeleted", true);
            values.put("GlobalTime", isoDate);

            String whereClause = "SleepMasterId = ? and ifnull(IsDeleted,0) = 0";
            insertCount = database.update("SleepDetails", values, whereClause, new String[]{
                    String.valueOf(sleepMeasurements.getSleepMasterId())});
            
            /* update the History (SleepDetailMeasurementHistory) of  SleepDetail for sync */
            if(insertCount > 0)
            	insertSleepDetailMeasurementHistory(sleepMeasurements.getSleepMasterId());  
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteSleepDetail() - " + e);
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return insertCount;
    }

    /**
     * Removes the user's weekly averages for the week containing startDate and the week containing
     * endDate. That is at most two weeks, not the weeks between them. A count query runs first,
     * and the delete is skipped when the user has no weekly rows at all.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String sql;

        try {
            String sqlAvg = "Select * from SleepWeeklyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                // When FIRST_DAY_OF_WEEK is 0, 'weekday 6' moves forward to the next Saturday, or
                // stays on a Saturday, and '-6 days' steps back to the Sunday that starts that
                // week. A Wednesday therefore maps to the Sunday three days earlier. The else
                // branch uses Sunday, so weeks start on Monday.
                if (Constants.FIRST_DAY_OF_WEEK == 0) {
                    sql = "Delete from SleepWeeklyAverages where WeekStartDate in (date(?, 'start of day', 'weekday 6', '-6 days'), date(?, 'start of day', 'weekday 6', '-6 days')) and UserId = " + userId;
                } else {
                    sql = "Delete from SleepWeeklyAverages where WeekStartDate in (date(?, 'start of day', 'weekday 0', '-6 days'), date(?, 'start of day', 'weekday 0', '-6 days')) and UserId = " + userId;
                }
                // startDate binds the first placeholder and endDate the second. SQLite's date()
                // returns NULL for text it cannot parse, and NULL matches no row, so nothing is
                // deleted for that date.
                database.execSQL(sql, new Object[]{startDate, endDate});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepWeeklyAverageOfUser() - " + e);
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes the user's monthly averages for the year and month of startDate and of endDate. A
     * March start and a May end clear March and May, not April. The count precheck skips the
     * delete when the user has none.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Select * from SleepMonthlyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                String sql = "Delete from SleepMonthlyAverages where ((Year = strfTime('%Y', ?) and " +
                        "Month =strfTime('%m', ?)) or (Year == strfTime('%Y', ?) and Month = strfTime('%m', ?))) and UserId = " + userId;
                // The four placeholders take year and month from startDate, then year and month
                // from endDate, in the order they appear in the SQL.
                database.execSQL(sql, new Object[]{startDate, startDate, endDate, endDate});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepMonthlyAverageOfUser() - " + e);
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes the user's yearly averages for the years of startDate and endDate, after the same
     * count precheck.
     */
    public void deleteSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Select * from SleepYearlyAverages where UserId=" + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                String sql = "Delete from SleepYearlyAverages where Year in (strfTime('%Y', ?),strfTime('" +
                        "%Y', ?)) and UserId = " + userId;
                database.execSQL(sql, new Object[]{startDate, endDate});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepYearlyAverageOfUser() - " + e);
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds weekly averages for the two weeks containing startDate and endDate. Days are
     * grouped by week start, so each week gets one row averaging its qualifying days. Days with
     * TotalSleep 400, 500 and 600 store 500.
     */
    public void insertSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql;
        try {
            // Uses the same week boundaries as the date-range weekly delete, so the weeks removed
            // there are exactly the weeks rebuilt here.
            if (Constants.FIRST_DAY_OF_WEEK == 0) {
                // "Order by 2,4" sorts by WeekStartDate and then TotalSleep, the second and fourth
                // selected columns; it affects only the order of insertion.
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        "Select UserId, " +
                        "date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 6') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, " +
                        "avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake " +
                        ",avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where date(Date, 'start of day', 'weekday 6', '-6 days') in " +
                        "(date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                        " and UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 6', '-6 days') " +
                        "Order by 2,4";
            } else {
                // Monday-start counterpart: 'weekday 0' finds the following Sunday, or the day
                // itself if it is a Sunday, and '-6 days' steps back to that week's Monday.
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        " Select UserId, " +
                        "date(Date, 'start of day', 'weekday 0', " +
                        "'-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 0') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake ," +
                        "avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where date(Date, 'start of day', 'weekday 0', '-6 days') in " +
                        "(date(?, 'start of day', 'weekday 0', '-6 days'),date(?, " +
                        "'start of day', 'weekday 0', '-6 days'))  and UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 0', '-6 days') " +
                        "Order by 2,4";
            }
            // Binding positions follow the placeholders in the SQL: the two dates first, then the
            // user id.
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, startDate);
            statement.bindString(2, endDate);
            statement.bindLong(3, userId);

            try {
                // Runs the INSERT ... SELECT once, adding one row per group, and discards the
                // returned row id. When no SleepMaster row qualifies, nothing is inserted and no
                // error is raised.
                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSleepWeeklyAverageOfUser() - " + e);
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds monthly averages for the months of startDate and endDate. It groups by '%Y-%m', so
     * each month yields one row. Year and Month are stored as strfTime text such as "2023" and
     * "03", the same form the monthly delete compares against.
     */
    public void insertSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String sql = "Insert into SleepMonthlyAverages(UserId, " +
                    "Year, " +
                    "Month, " +
                    "TotalSleep, " +
                    "DeepSleep, " +
                    "LightSleep, " +
                    "Awake, " +
                    "GoalSleep) " +
                    " Select UserId, " +
                    "strfTime('%Y', Date) AS Year, " +
                    "strfTime('%m', Date) AS Month, " +
                    "avg(TotalSleep) AS TotalSleep, " +
                    "avg(DeepSleep) AS DeepSleep, " +
                    "avg(LightSleep) AS LightSleep, " +
                    "avg(Awake) AS Awake, " +
                    "avg(GoalSleep) AS GoalSleep " +
                    "from SleepMaster " +
                    "where ((strfTime('%Y',Date) = strfTime('%Y', ?) and strfTime('%m', Date) =strfTime('%m', ?)) " +
                    "or (strfTime('%Y', Date) == strfTime('%Y', ?) and strfTime('%m', Date) = strfTime('%m', ?))) " +
                    "and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                    "Group By strfTime('%Y-%m', Date) " +
                    "Order by 2, 3, 4";

            // Five bindings in placeholder order: startDate twice, endDate twice, then the user
            // id.
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, startDate);
            statement.bindString(2, startDate);
            statement.bindString(3, endDate);
            statement.bindString(4, endDate);
            statement.bindLong(5, userId);

            try {
                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSleepMonthlyAverageOfUser() - " + e);
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds yearly averages for the years of startDate and endDate, one row per year, matching
     * the yearly delete's year test. When both dates fall in the same year, only one row results.
     */
    public void insertSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String sql = "Insert into SleepYearlyAverages(UserId, " +
                    "Year, " +
                    "TotalSleep, " +
                    "DeepSleep, " +
                    "LightSleep, " +
                    "Awake, " +
                    "GoalSleep) " +
                    "Select UserId, " +
                    "strfTime('%Y', Date) AS Year, " +
                    "avg(TotalSleep) AS TotalSleep, " +
                    "avg(DeepSleep) AS DeepSleep, " +
                    "avg(LightSleep) AS LightSleep, " +
                    "avg(Awake) AS Awake, " +
                    "avg(GoalSleep) AS GoalSleep " +
                    "from SleepMaster " +
                    "where strfTime('%Y', Date) in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                    "Group By strfTime('%Y', Date) " +
                    "Order by 2, 3";

            // The two dates bind the two strfTime placeholders and the user id binds the third.
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, startDate);
            statement.bindString(2, endDate);
            statement.bindLong(3, userId);

            try {
                statement.executeInsert();
            } finally {
                statement.close();
            }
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
     * Clears every weekly average of the user, with no date limit, after a count precheck. It
     * pairs with the userId-only weekly rebuild.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Select * from SleepWeeklyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                // userId is an int, so concatenating it yields only digits.
                String sql = "Delete from SleepWeeklyAverages where UserId =  " + userId;
                database.execSQL(sql);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepWeeklyAverageOfUser() - " + e);
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Per-user monthly counterpart that takes no dates; like the others, it logs any exception
     * instead of rethrowing and closes the connection in finally.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Delete from SleepMonthlyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                if (cursor != null)
                    database.delete("SleepMonthlyAverages", "UserId=?", new String[]{"" + userId});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepMonthlyAverageOfUser() - " + e);
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Per-user yearly counterpart that takes no dates, with the same exception logging and closing
     * in finally.
     */
    public void deleteSleepYearlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Delete from SleepYearlyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                if (cursor != null)
                    database.delete("SleepYearlyAverages", "UserId=?", new String[]{"" + userId});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepYearlyAverageOfUser() - " + e);
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds every week of the user from all qualifying SleepMaster rows. It does not check for
     * existing weekly rows, so it is meant to follow the userId-only weekly delete.
     */
    public void insertSleepWeeklyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql;

        try {
            // Week boundaries match the date-range weekly insert, so rows built here line up with
            // the weeks the date-range delete removes.
            if (Constants.FIRST_DAY_OF_WEEK == 0) {
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        "Select UserId, " +
                        "date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 6') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, " +
                        "avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake " +
                        ",avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 6', '-6 days') " +
                        "Order by 2,4";
            } else {
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        " Select UserId, " +
                        "date(Date, 'start of day', 'weekday 0', " +
                        "'-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 0') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake, " +
                        "avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 0', '-6 days') " +
                        "Order by 2,4";
            }
            // Only the user id is bound here, because this SQL has no date placeholders.
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindLong(1, userId);

            try {
                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSleepWeeklyAverageOfUser() - " + e);
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }
}
