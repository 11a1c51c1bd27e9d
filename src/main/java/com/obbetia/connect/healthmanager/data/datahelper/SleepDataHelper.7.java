/*
 * Reads one user's sleep records from a local SQLite database. It turns the rows into
 * SleepMeasurements, SleepAverage or GraphData objects, plain date strings or a count. Every
 * method opens the database through the DatabaseManager singleton before its try block, runs a
 * single query and closes its cursor. In finally it calls closeDatabase while the handle is still
 * open, so each open is paired with one release. Methods without a userId parameter filter on
 * Constants.USER_ID; the others filter on the caller's value. Any exception is caught and logged
 * to both Logcat and the slf4j "api_log" logger, and the method returns what it had built before
 * the failure.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances keep no per-call state; every method acquires and releases the database on its own, so
 * calls need no particular order.
 */
public class SleepDataHelper {
    /**
     * Logcat tag, which resolves to the simple class name "SleepDataHelper".
     */
    private static final String TAG = SleepDataHelper.class.getSimpleName();
    /**
     * The logger is taken by the fixed name "api_log" rather than by class, so these errors go to
     * that shared logger alongside the Logcat copy.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    // get last numOfRecords sleep details by measuredDate (excluding sleepMasterId)
    public ArrayList<SleepMeasurements> getSleepMeasurmentListByMeasurementDate(int sleepMasterId, String measuredDate, int numOfRecords) {
        // Opened outside the try so that finally can see the handle; both the normal and the
        // caught-exception paths reach closeDatabase once.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepMeasurements = new ArrayList<>();
        try {
            // Newest first. Together with the LIMIT of numOfRecords, this keeps the N most recent
            // rows on or before measuredDate rather than the N oldest.
            String orderby = "Date DESC";
            // The reads below fetch columns by position in this array, for example index 13 for
            // CreatedDate and 20 for UpdatedSource, so inserting or reordering names shifts every
            // later read.
            String[] sleepMasterColumn = {"SleepMasterId", "UserId", "Date", "TotalSleep",
                    "DeepSleep", "LightSleep", "Awake", "GoalSleep",
                    "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually",
                    "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};
            // UserId and the excluded sleepMasterId are concatenated into the clause, while
            // measuredDate is bound to the ? placeholder and the limit is passed as text. Date <=
            // ? is a text comparison, so it follows time order only when both sides use the same
            // "yyyy-MM-dd HH:mm:ss" layout. For example, measuredDate "2023-04-01" sorts before
            // "2023-04-01 22:10:00" and would exclude that row. ifnull treats a NULL IsDeleted as
            // not deleted.
            Cursor sleepMasterCursor = database.query("SleepMaster", sleepMasterColumn, "UserId = " + Constants.USER_ID + " AND " + "SleepMasterId != " + sleepMasterId + " AND " + "ifnull(IsDeleted,0) = 0" + " AND " + "Date <= ?", new String[]{String.valueOf(measuredDate)}, null, null, orderby, String.valueOf(numOfRecords));
            if (sleepMasterCursor != null && sleepMasterCursor.getCount() > 0) {
                // Built once per call and reused for every row. It reads Date in the device's
                // default time zone, and a Date that does not match the pattern throws a
                // ParseException into the catch below.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                while (sleepMasterCursor.moveToNext()) {
                    SleepMeasurements sleepMeasurement = new SleepMeasurements();
                    int sleepMasterIdColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[0]);
                    sleepMeasurement.setSleepMasterId(sleepMasterCursor.getInt(sleepMasterIdColumnIndex));
                    int userIdColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[1]);
                    sleepMeasurement.setUserId(sleepMasterCursor.getInt(userIdColumnIndex));
                    int dateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[2]);
                    sleepMeasurement.setDate(sleepMasterCursor.getString(dateColumnIndex));
                    // Date is stored twice: as the raw text and as epoch milliseconds. "2023-04-01
                    // 22:10:00" parses to the millisecond value of that local time.
                    sleepMeasurement.setMeasurementTimeStamp(dateFormat.parse(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[2]))).getTime());
                    int totalSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[3]);
                    sleepMeasurement.setTotalSleep(sleepMasterCursor.getInt(totalSleepColumnIndex));
                    int deepSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[4]);
                    sleepMeasurement.setDeepSleep(sleepMasterCursor.getInt(deepSleepColumnIndex));
                    int lightSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[5]);
                    sleepMeasurement.setLightSleep(sleepMasterCursor.getInt(lightSleepColumnIndex));
                    int awakeColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[6]);
                    sleepMeasurement.setAwake(sleepMasterCursor.getInt(awakeColumnIndex));
                    int goalSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[7]);
                    sleepMeasurement.setGoalSleep(sleepMasterCursor.getInt(goalSleepColumnIndex));
                    int commentColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[8]);
                    sleepMeasurement.setComment(sleepMasterCursor.getString(commentColumnIndex));
                    int isIncludeInGraphColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[9]);
                    // Flag columns hold integers, and only exactly 1 becomes true; 0, 2 or -1 all
                    // read as false.
                    sleepMeasurement.setIncludeInGraph(sleepMasterCursor.getInt(isIncludeInGraphColumnIndex) == 1);
                    int isAddedManuallyColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[10]);
                    sleepMeasurement.setIsAddedManually(sleepMasterCursor.getInt(isAddedManuallyColumnIndex) == 1);
                    int isUpdatedManuallyColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[11]);
                    sleepMeasurement.setIsUpdatedManually(sleepMasterCursor.getInt(isUpdatedManuallyColumnIndex) == 1);
                    int deviceIdColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[12]);
                    sleepMeasurement.setDeviceId(sleepMasterCursor.getInt(deviceIdColumnIndex));

                    // Optional text columns are copied only when non-null, so the object keeps
                    // whatever default SleepMeasurements gives them. The check uses the literal
                    // column name, but the read uses the array index, and both must name the same
                    // column.
                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("CreatedDate")) != null) {
                        int createdDateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[13]);
                        sleepMeasurement.setCreatedDate(sleepMasterCursor.getString(createdDateColumnIndex));
                    }
                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("UpdatedDate")) != null) {
                        int updatedDateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[14]);
                        sleepMeasurement.setUpdatedDate(sleepMasterCursor.getString(updatedDateColumnIndex));
                    }
                    int revisionColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[15]);
                    sleepMeasurement.setRevision(sleepMasterCursor.getInt(revisionColumnIndex));

                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("DeletedDate")) != null) {
                        int deletedDateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[16]);
                        sleepMeasurement.setDeletedDate(sleepMasterCursor.getString(deletedDateColumnIndex));
                    }
                    // Because of the WHERE clause, only rows whose IsDeleted is 0 or NULL reach
                    // this point.
                    sleepMeasurement.setIsDeleted(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[17])) == 1);
                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("GlobalTime")) != null) {
                        int globalTimeColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[18]);
                        sleepMeasurement.setGlobalTime(sleepMasterCursor.getString(globalTimeColumnIndex));
                    }
                    int sourceColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[19]);
                    sleepMeasurement.setSource(sleepMasterCursor.getString(sourceColumnIndex));

                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[20])) != null) {
                        int updatedSourceColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[20]);
                        sleepMeasurement.setUpdatedSource(sleepMasterCursor.getString(updatedSourceColumnIndex));
                    }
                    // A row is added only after all of its fields are set. An exception part-way
                    // through a row drops that row and stops the loop, while earlier rows stay in
                    // the list.
                    sleepMeasurements.add(sleepMeasurement);
                }
            }
            sleepMasterCursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepMeasurmentListByMeasurementDate()", e);
            log.error("getSleepMeasurmentListByMeasurementDate() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // An empty list means either that no row matched or that the first row failed. Callers
        // cannot tell these apart.
        return sleepMeasurements;
    }

    // get total numbers of sleep measurements for logged in user.
    public int getMeasurementsCount() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sqlQuery;
        int measurementCount = 0;
        try {
            // COUNT(*) always yields exactly one row, so a user with no records reads back as 0
            // rather than an empty cursor. Like the list query, ifnull counts a NULL IsDeleted as
            // not deleted.
            sqlQuery = "SELECT COUNT(*) as count FROM SleepMaster WHERE UserId = ? AND ifnull(IsDeleted,0) = 0";
            // The user id is bound as a parameter here, unlike the concatenated ids in the list
            // query above.
            String[] selectionArgs = new String[]{String.valueOf(Constants.USER_ID)};
            Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                measurementCount = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMeasurementsCount()", e);
            log.error("getMeasurementsCount() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // 0 is returned both for a user with no records and for a failed query.
        return measurementCount;
    }

    // get latest sleep detail timestamp.
    public String getLastSleepMeasurementTimestamp() {
        // Stays "" when the user has no non-deleted rows or the query fails.
        String date = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] sleepMasterColumn = {"Date"};
            // ORDER BY Date DESC with LIMIT "1" picks the single newest row. The raw Date text is
            // returned, such as "2023-04-01 22:10:00", not the parsed milliseconds. IsDeleted = 0
            // does not match rows whose flag is NULL, unlike the ifnull form used above.
            Cursor sleepMasterCursor = database.query("SleepMaster", sleepMasterColumn, "UserId= ? AND IsDeleted = 0", new String[]{String.valueOf(Constants.USER_ID)}, null, null, "Date DESC", "1");
            if (sleepMasterCursor != null) {
                if (sleepMasterCursor.getCount() > 0) {
                    if (sleepMasterCursor.moveToFirst()) {
                        date = sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[0]));
                    }
                }
                sleepMasterCursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getLastSleepMeasurementTimestamp()", e);
            log.error("getLastSleepMeasurementTimestamp() - ", e);

        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return date;
    }

    // get sleep measurement details (SleepMeasurement object) for the given sleepMasterId
    public SleepMeasurements getSleepMeasurementBySleepMasterId(int sleepMasterId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements sleepMeasurementData = null;
        try {
            // This array has one more entry than the list query's, IsPartiallyTransferData at
            // index 21, so the two arrays cannot be exchanged.
            String[] sleepMasterColumn = {"SleepMasterId", "UserId", "Date", "TotalSleep",
                    "DeepSleep", "LightSleep", "Awake", "GoalSleep",
                    "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually",
                    "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource", "IsPartiallyTransferData"};

            // All three values are bound. A row is returned only when the id exists, belongs to
            // Constants.USER_ID and is not flagged deleted; otherwise the result stays null.
            Cursor sleepMasterCursor = database.query("SleepMaster", sleepMasterColumn, "SleepMasterId=? AND UserId = ? AND IsDeleted = ?", new String[]{String.valueOf(sleepMasterId), String.valueOf(Constants.USER_ID), String.valueOf(0)}, null, null, null);
            if (sleepMasterCursor != null && sleepMasterCursor.getCount() > 0) {
                // Only the first row is read. If more rows shared the id, the rest would be
                // ignored.
                sleepMasterCursor.moveToFirst();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The object is assigned before its fields are filled. If a later read or the date
                // parse throws, the caller receives this partly filled object rather than null.
                sleepMeasurementData = new SleepMeasurements();
                sleepMeasurementData.setSleepMasterId(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[0])));
                sleepMeasurementData.setUserId(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[1])));
                sleepMeasurementData.setDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[2])));
                // Same conversion as the list query: Date in "yyyy-MM-dd HH:mm:ss" parsed in the
                // default time zone into epoch milliseconds.
                sleepMeasurementData.setMeasurementTimeStamp(dateFormat.parse(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[2]))).getTime());
                sleepMeasurementData.setTotalSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[3])));
                sleepMeasurementData.setDeepSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[4])));
                sleepMeasurementData.setLightSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[5])));
                sleepMeasurementData.setAwake(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[6])));
                sleepMeasurementData.setGoalSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[7])));
                sleepMeasurementData.setComment(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[8])));
                sleepMeasurementData.setIncludeInGraph(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[9])) == 1);
                sleepMeasurementData.setIsAddedManually(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[10])) == 1);
                sleepMeasurementData.setIsUpdatedManually(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[11])) == 1);
                sleepMeasurementData.setDeviceId(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[12])));
                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("CreatedDate")) != null) {
                    sleepMeasurementData.setCreatedDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[13])));
                }
                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("UpdatedDate")) != null) {
                    sleepMeasurementData.setUpdatedDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[14])));
                }
                sleepMeasurementData.setRevision(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[15])));
                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("DeletedDate")) != null) {
                    sleepMeasurementData.setDeletedDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[16])));
                }

                sleepMeasurementData.setIsDeleted(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[17])) == 1);


                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("GlobalTime")) != null) {
                    sleepMeasurementData.setGlobalTime(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[18])));
                }
                sleepMeasurementData.setSource(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[19])));

                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[20])) != null) {
                    sleepMeasurementData.setUpdatedSource(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[20])));
                }
                // This single-record read is the only place in this class that fills the
                // partial-transfer flag; the same 1-means-true rule applies.
                sleepMeasurementData.setIsPartiallyTransferData(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[21])) == 1);
            }
            if (sleepMasterCursor != null) {
                sleepMasterCursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getSleepMeasurementBySleepMasterId()", e);
            log.error("getSleepMeasurementBySleepMasterId() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // null means no matching row, a row of another user, a deleted row, or a failure before
        // the object was created.
        return sleepMeasurementData;
    }

    // get sleep graph header ranges
    public ArrayList<SleepAverage> getSleepGraphHeaderRanges(int userId, String graphRange) {
        // graphRange is compared case-sensitively against "Day", "Week", "MONTH" and "Year", each
        // spelled exactly so, both here and in the read loop. Any other value leaves tableName
        // empty and columns null; the resulting query failure is caught and logged, and the empty
        // list is returned.
        ArrayList<SleepAverage> dlist = new ArrayList<>();
        SleepAverage sleepAverage;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String tableName = "";
        String[] columns = null;
        String whereClause = "";
        String orderBy = "";
        try {
            // Check user get data based on selected day, week, month or year
            if (graphRange.equals("Day")) {
                tableName = "SleepMaster";
                columns = new String[]{"Date", "date(Date)"};
                // Day reads raw SleepMaster rows, and deleted rows are excluded only for this
                // range. The lower bound is January 1 three years before the current year. If now
                // is in 2024, date('now', 'start of year', '-3 year') is '2021-01-01', so rows
                // from that day on are kept. SQLite's 'now' is in UTC.
                whereClause = "UserId=" + userId + " AND IsDeleted=0" + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
                orderBy = columns[0];
            } else if (graphRange.equals("Week")) {
                tableName = "SleepWeeklyAverages";
                // The third entry is an expression aliased to Date, giving each week a plain
                // yyyy-MM-dd taken from its start date.
                columns = new String[]{"WeekStartDate", "WeekEndDate", "date(WeekStartDate) as Date"};
                orderBy = columns[0];
                whereClause = "UserId=" + userId + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
            } else if (graphRange.equals("MONTH")) {
                tableName = "SleepMonthlyAverages";
                // Builds a first-of-month date from two numbers. For Year 2023 and Month 4, '00'
                // || 4 gives '004', substr(..., -2, 2) keeps '04', and the result is '2023-04-01'.
                // Month 12 gives '0012', which keeps '12'.
                columns = new String[]{"Month", "Year", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                // Ordered by Date instead of columns[0] because sorting on Month alone would group
                // the same month from different years together.
                orderBy = "Date";
                whereClause = "UserId=" + userId + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
            } else if (graphRange.equals("Year")) {
                tableName = "SleepYearlyAverages";
                // Turns a year such as 2023 into '2023-01-01'.
                columns = new String[]{"Year", "date(YEAR || '-01-01') as Date"};
                orderBy = columns[0];
                whereClause = "UserId=" + userId + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
            }
            // selectionArgs is null because userId is concatenated into whereClause, and no GROUP
            // BY or HAVING is used.
            Cursor sleepGraphHeaderCursor = database.query(tableName, columns, whereClause, null, null, null, orderBy);
            if (sleepGraphHeaderCursor.getCount() > 0) {
                sleepGraphHeaderCursor.moveToFirst();
                // Each row becomes one SleepAverage. The same graphRange branch chosen above
                // decides which fields are filled, so the columns read here must match that
                // branch's columns array.
                while (!sleepGraphHeaderCursor.isAfterLast()) {
                    sleepAverage = new SleepAverage();
                    // Check user get data based on selected day, week, month or year
                    if (graphRange.equals("Day")) {
                        // Day stores the full timestamp from columns[0]. The date(Date) value it
                        // also selects is not read.
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                    } else if (graphRange.equals("Week")) {
                        // Expression columns are looked up by their alias "Date", because
                        // getColumnIndex matches result column names and not the expression text
                        // in columns[2].
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex("Date");
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                        int weekStartDateIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setWeekStartDate(sleepGraphHeaderCursor.getString(weekStartDateIndex));
                        int weekEndDateIndex = sleepGraphHeaderCursor.getColumnIndex(columns[1]);
                        sleepAverage.setWeekEndDate(sleepGraphHeaderCursor.getString(weekEndDateIndex));
                    } else if (graphRange.equals("MONTH")) {
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex("Date");
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                        int monthIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setMonth(sleepGraphHeaderCursor.getInt(monthIndex));
                        int yearIndex = sleepGraphHeaderCursor.getColumnIndex(columns[1]);
                        sleepAverage.setYear(sleepGraphHeaderCursor.getInt(yearIndex));
                    } else if (graphRange.equals("Year")) {
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex("Date");
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                        int yearIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setYear(sleepGraphHeaderCursor.getInt(yearIndex));
                    }
                    dlist.add(sleepAverage);
                    sleepGraphHeaderCursor.moveToNext();
                }
            }
            sleepGraphHeaderCursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepGraphHeaderRanges()", e);
            log.error("getSleepGraphHeaderRanges() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // Rows are in ascending order for the chosen range. The list is empty when nothing falls
        // inside the three-year window or when the query failed.
        return dlist;
    }

    // get all the distinct measurement dates
    public ArrayList<String> getSleepDates(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sqlQuery;
        ArrayList<String> dates = new ArrayList<>();
        try {
            // userId is concatenated into the SQL. Dates come back oldest first as yyyy-MM-dd
            // strings.
            sqlQuery = "Select DISTINCT substr(Date, 1, 10) as Date from SleepMaster where UserId = " + userId + " and IsDeleted=0 order by Date";
            Cursor cursor = database.rawQuery(sqlQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int dateColumnIndex = cursor.getColumnIndex("Date");
                    String date = cursor.getString(dateColumnIndex);
                    // DISTINCT is applied to the yyyy-MM-dd part of the timestamp, so two sleeps
                    // on one day, such as '2023-04-01 22:10:00' and '2023-04-01 23:05:00', give
                    // a single '2023-04-01'. A NULL or shorter Date throws, which ends the loop
                    // and returns the dates read so far.
                    date = date.substring(0, 10);
                    dates.add(date);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepDates()", e);
            log.error("getSleepDates() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // One entry per calendar day that has at least one non-deleted sleep row.
        return dates;
    }

    // get sleep master ids and dates for the sleep timeline header
    public ArrayList<GraphData> getSleepTimelineHeaderRangesByUserId(int userId) {
        // Unlike getSleepDates, each non-deleted row yields its own entry, so two sleeps on one
        // day give two GraphData objects with different SleepMasterIds.
        ArrayList<GraphData> dlist = new ArrayList<>();
        GraphData graphData;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] sleepMasterColumn = {"SleepMasterId", "Date"};
            // Sorted ascending by the full Date text, so entries on the same day follow their time
            // of day.
            Cursor cursor = database.query("SleepMaster", sleepMasterColumn, "UserId=" + userId + " AND IsDeleted = 0", null, null, null, "Date");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    graphData = new GraphData();
                    int sleepMasterIdIndex = cursor.getColumnIndex(sleepMasterColumn[0]);
                    graphData.setSleepMasterId(cursor.getInt(sleepMasterIdIndex));
                    int dateIndex = cursor.getColumnIndex(sleepMasterColumn[1]);
                    graphData.setDate(cursor.getString(dateIndex));
                    dlist.add(graphData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            // The logged name lacks the "ByUserId" suffix, so errors from this method appear in
            // the logs under getSleepTimelineHeaderRanges().
            Log.e(TAG, "getSleepTimelineHeaderRanges()", e);
            log.error("getSleepTimelineHeaderRanges() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // Empty when the user has no non-deleted rows or when the query failed.
        return dlist;
    }
}
