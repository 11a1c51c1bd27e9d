/*
 * Rebuilds one user's temperature summary tables (hourly, daily, weekly, monthly and yearly
 * averages) from the TemperatureMeasurements rows that have IncludeInGraph = 1 and are not marked
 * deleted. The one-argument reCalculateAverages clears all five tables for the user and refills
 * them from every measurement. The three-argument form clears and refills only the periods that
 * contain two given dates. Every helper opens the database through the DatabaseManager singleton,
 * runs its statements, and calls closeDatabase before returning, so the helpers run one after
 * another and never nest. Week boundaries depend on Constants.FIRST_DAY_OF_WEEK, which both weekly
 * inserts and the date-based weekly delete read.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from its logger, so one instance can run either recalculation; all data
 * lives in the database tables.
 */
public class TemperatureDataHelper {

    /**
     * Prefix for the logger messages below, taken from the simple class name.
     */
    private static final String TAG = TemperatureDataHelper.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);

    //region ReCalculate Averages
    public void reCalculateAverages(int userId) {
        // All five deletes run before any insert. Each delete removes every row the user has in
        // its table, so an insert that ran first would have its new rows erased by the delete that
        // followed.
        deleteTemperatureDailyAverageOfUser(userId);
        deleteTemperatureWeeklyAverageOfUser(userId);
        deleteTemperatureMonthlyAverageOfUser(userId);
        deleteTemperatureYearlyAverageOfUser(userId);
        deleteTemperatureHourlyAverageOfUser(userId);

        // Each insert reads TemperatureMeasurements directly and not another averages table, so
        // the order of the inserts among themselves does not change the results.
        insertTemperatureDailyAverageOfUser(userId);
        insertTemperatureWeeklyAverageOfUser(userId);
        insertTemperatureMonthlyAverageOfUser(userId);
        insertTemperatureYearlyAverageOfUser(userId);
        insertTemperatureHourlyAverageOfUser(userId);
    }

    /**
     * Removes every weekly average row of the user, whatever its week.
     */
    private void deleteTemperatureWeeklyAverageOfUser(int userId) {
        // check if user exists in temperature weekly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The count query only decides whether the delete runs; when the user has no rows, nothing
        // is deleted and the cursor is still closed below.
        Cursor cursor = database.rawQuery("Select * from TemperatureWeeklyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureWeeklyAverages", "UserId=?", new String[]{userId + ""});
        }
        // The cursor is closed before the database is handed back, which keeps each open paired
        // with one closeDatabase call inside this method.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Same check-then-delete pattern as the weekly delete, applied to the daily table.
     */
    private void deleteTemperatureDailyAverageOfUser(int userId) {
        // check if user exists in temperature daily averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from TemperatureDailyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureDailyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Same check-then-delete pattern, applied to the hourly table; every hour of every day for the
     * user is removed.
     */
    private void deleteTemperatureHourlyAverageOfUser(int userId) {
        // check if user exists in temperature hourly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from TemperatureHourlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureHourlyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Same check-then-delete pattern, applied to the monthly table.
     */
    private void deleteTemperatureMonthlyAverageOfUser(int userId) {
        // check if user exists in temperature monthly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from TemperatureMonthlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureMonthlyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Same check-then-delete pattern, applied to the yearly table.
     */
    private void deleteTemperatureYearlyAverageOfUser(int userId) {
        // check if user exists in temperature yearly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from TemperatureYearlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureYearlyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * A single INSERT ... SELECT writes one row per calendar day and MeasurementType. For example,
     * readings of 98, 99 and 100 °F of one type on one day become a single row with AvgFahrenheit
     * 99, and the Celsius values are averaged the same way.
     */
    private void insertTemperatureDailyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // ifnull treats a NULL IsDeleted as 0, so rows never flagged still count. IsAddedManually
        // is not aggregated, so SQLite fills IsManualRecord from one row of each group.
        String insertTemperatureSampleDailyAveragesQuery = "Insert into TemperatureDailyAverages(" +
                "UserId, " +
                "Date, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y-%m-%d',MeasurementTime) AS Date, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m-%d', MeasurementDate), MeasurementType order by 2, 3";

        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleDailyAveragesQuery);
        statement.bindLong(1, userId);
        // executeInsert runs the whole INSERT ... SELECT once and its returned row id is ignored.
        // A user with no matching measurements simply gets no rows.
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Adds the two-digit hour from strftime('%H') to the grouping. For example, readings at 08:10
     * and 08:50 on one day produce one row with Hour '08' that holds their mean.
     */
    private void insertTemperatureHourlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleHourlyAveragesQuery = "Insert into TemperatureHourlyAverages(" +
                "UserId, " +
                "Date, " +
                "Hour, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y-%m-%d',MeasurementTime) AS Date, " +
                "strftime('%H',MeasurementTime) as Hour, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m-%d', MeasurementDate), strftime('%H',MeasurementTime), MeasurementType order by 2, 3";

        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleHourlyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Writes one row per week and MeasurementType, storing both the first and the last date of the
     * week.
     */
    private void insertTemperatureWeeklyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleWeeklyAveragesQuery;
        // A value of 0 gives Sunday-to-Saturday weeks. 'weekday 6' moves a date forward to the
        // next Saturday, or keeps it if it is already a Saturday, and '-6 days' steps back to that
        // week's Sunday. A Wednesday reading therefore gets the following Saturday as WeekEndDate
        // and the Sunday three days before it as WeekStartDate.
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            insertTemperatureSampleWeeklyAveragesQuery = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType)" +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "Where UserId = ? and " +
                    "IncludeInGraph = 1 and " +
                    "ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), " +
                    "date(MeasurementDate, 'start of day', 'weekday 6'), " +
                    "MeasurementType " +
                    "Order by 2,4";
        } else {

            // Any other value gives Monday-to-Sunday weeks. 'weekday 0' advances to the next
            // Sunday, and six days earlier is the Monday; a Sunday reading stays in the week that
            // ends on that day.
            insertTemperatureSampleWeeklyAveragesQuery = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType) " +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day','weekday 0','-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate,'start of day','weekday 0') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "Where UserId = ? and " +
                    "IncludeInGraph = 1 and " +
                    "ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), " +
                    "date(MeasurementDate, 'start of day', 'weekday 0'), " +
                    "MeasurementType " +
                    "Order by 2,4";
        }
        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleWeeklyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Year and month are stored as separate strftime strings, with the month zero-padded, and
     * MeasurementType is grouped within each month.
     */
    private void insertTemperatureMonthlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleMonthlyAveragesQuery = "Insert into TemperatureMonthlyAverages(" +
                "UserId, " +
                "YEAR, " +
                "MONTH, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "strfTime('%m', MeasurementDate) AS Month, " +
                "avg(Fahrenheit)  AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually As IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate), strfTime('%m', MeasurementDate), MeasurementType " +
                "Order by 2,3,4";
        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleMonthlyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Writes one row per year and MeasurementType. The year is the four-digit string from
     * strftime('%Y'), the same form the date-based yearly delete compares against.
     */
    private void insertTemperatureYearlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleYearlyAveragesQuery = "Insert into TemperatureYearlyAverages(" +
                "UserId, YEAR, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted, 0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate), MeasurementType " +
                "Order by 2, 3";

        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleYearlyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }
    //endregion ReCalculate Averages

    public void reCalculateAverages(int userId, String oldDate, String newDate) {
        log.error(TAG + "_reCalculateAverages()", "Recalculate");
        // Only the periods that contain oldDate or newDate are cleared and rebuilt. Moving a
        // reading from one day to another therefore refreshes both the day it left and the day it
        // joined, together with their weeks, months and years.
        deleteTemperatureDailyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureWeeklyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureMonthlyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureYearlyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureHourlyAverageOfUser(userId, oldDate, newDate);
        // Inserts follow all the deletes for the same reason as in the full recalculation, and
        // each insert selects only the measurements that fall in the periods just cleared.
        insertTemperatureDailyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureWeeklyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureMonthlyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureYearlyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureHourlyAverageOfUser(userId, oldDate, newDate);
    }

    /**
     * Removes daily rows whose Date equals the day part of either argument. strfTime parses each
     * argument, so a value that carries a time of day still matches its day; a string it cannot
     * parse yields NULL and matches nothing. When both dates fall on the same day, the IN list
     * holds one value twice and that day is removed once.
     */
    public void deleteTemperatureDailyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureDailyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureDailyAverages where Date in " +
                    "(strfTime('%Y-%m-%d', ?)," +
                    "strfTime('%Y-%m-%d', ?))" +
                    " and UserId = " + userId, new Object[]{oldDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * The filter uses Date only, so every hourly row of the two days is removed, not just the
     * hours of the affected readings.
     */
    public void deleteTemperatureHourlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureHourlyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureHourlyAverages where Date in " +
                    "(strfTime('%Y-%m-%d', ?)," +
                    "strfTime('%Y-%m-%d', ?))" +
                    " and UserId = " + userId, new Object[]{oldDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    public void deleteTemperatureWeeklyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Both dates are mapped to their week start, so a move within one week clears only that
        // week.
        Cursor oCursor = database.rawQuery("Select * from TemperatureWeeklyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            // Week starts are worked out with the same weekday modifier the weekly insert uses for
            // FIRST_DAY_OF_WEEK, so a stored row is found only if its WeekStartDate was built the same way.
            String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "weekday 6" : "weekday 0";
            database.execSQL("Delete From TemperatureWeeklyAverages where WeekStartDate in " +
                    "(date(?,'start of day', '" + weekday + "', '-6 days'), " +
                    "date(?,'start of day', '" + weekday + "', '-6 days'))" +
                    " and UserId =" + userId, new Object[]{oldDate, newDate});

        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * The four bound values supply the year and month of oldDate, then the year and month of
     * newDate. A reading moved from the last day of one month to the first day of the next clears
     * both months. '==' means the same as '=' in SQLite.
     */
    public void deleteTemperatureMonthlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureMonthlyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureMonthlyAverages where (" +
                    "(YEAR = strfTime('%Y', ?)" +
                    " and MONTH =strfTime('%m',?))" +
                    " or (YEAR == strfTime('%Y',?)" +
                    " and MONTH = strfTime('%m',?))" +
                    ")" +
                    " and UserId = " + userId, new Object[]{oldDate, oldDate, newDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Compares the four-digit year strings; the column is written YEAR elsewhere, and SQLite
     * matches identifiers without regard to case.
     */
    public void deleteTemperatureYearlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureYearlyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureYearlyAverages where Year in " +
                    "(strfTime('%Y',?)," +
                    "strfTime('%Y',?))" +
                    " and UserId =" + userId, new Object[]{oldDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the yearly rows for the years of the two dates, filtering on the year of each
     * measurement.
     */
    public void insertTemperatureYearlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into TemperatureYearlyAverages(" +
                "UserId, YEAR, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "where strfTime('%Y', MeasurementTime) in (strfTime('%Y', ?),strfTime('%Y', ?)) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted, 0) = 0 " +
                "Group By strfTime('%Y', MeasurementTime), MeasurementType " +
                "Order by 2, 3";

        SQLiteStatement statement = database.compileStatement(query);
        // Parameters are bound in placeholder order: the two dates first and the user id third.
        // Android's bindString rejects null, so both dates must be non-null here.
        statement.bindString(1, oldDate);
        statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureYearlyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Comparing the '%Y-%m' strings matches year and month together, so the same month number in
     * another year is not rebuilt.
     */
    public void insertTemperatureMonthlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into TemperatureMonthlyAverages(" +
                "UserId, " +
                "YEAR, MONTH, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "strfTime('%m', MeasurementDate) AS Month, " +
                "avg(Fahrenheit)  AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually As IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where strfTime('%Y-%m', MeasurementDate) in (strfTime('%Y-%m', ?), strfTime('%Y-%m', ?)) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate), strfTime('%m', MeasurementDate), MeasurementType " +
                "Order by 2,3,4";
        // A null date is bound with bindNull. strfTime of NULL is NULL and never matches inside
        // the IN list, so only the other date's month is rebuilt.
        SQLiteStatement statement = database.compileStatement(query);
        // only the months of the two given dates are rebuilt, matching what was deleted
        if (oldDate == null) statement.bindNull(1); else statement.bindString(1, oldDate);
        if (newDate == null) statement.bindNull(2); else statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureMonthlyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Each measurement's week start is computed with the same modifiers as the two bound dates,
     * and only measurements whose week start equals one of them are averaged. This matches the
     * weeks removed by the date-based weekly delete.
     */
    public void insertTemperatureWeeklyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query;
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            query = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType) " +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in " +
                    "(date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                    "and UserId = ? " +
                    "and IncludeInGraph = 1 " +
                    "and ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), date(MeasurementDate, 'start of day', 'weekday 6'), MeasurementType " +
                    "Order by 2,4";

        } else {
            query = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType) " +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day','weekday 0','-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate,'start of day','weekday 0') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in " +
                    "(date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    "and UserId = ? " +
                    "and IncludeInGraph = 1 " +
                    "and ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), date(MeasurementDate, 'start of day', 'weekday 0'), MeasurementType " +
                    "Order by 2,4";

        }

        SQLiteStatement statement = database.compileStatement(query);
        // As in the yearly insert, both dates must be non-null for bindString.
        statement.bindString(1, oldDate);
        statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureWeeklyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Selects measurements whose day equals the day part of either date, then averages them per
     * day and MeasurementType.
     */
    public void insertTemperatureDailyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into TemperatureDailyAverages(" +
                "UserId, " +
                "Date, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y-%m-%d',MeasurementDate) AS Date, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where strfTime('%Y-%m-%d',MeasurementDate) in " +
                "(strfTime('%Y-%m-%d',?), strfTime('%Y-%m-%d',?)) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m-%d', MeasurementDate), MeasurementType order by 2, 3";

        SQLiteStatement statement = database.compileStatement(query);
        // Both dates must be non-null here as well; the user id is the third placeholder.
        statement.bindString(1, oldDate);
        statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureDailyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

}
