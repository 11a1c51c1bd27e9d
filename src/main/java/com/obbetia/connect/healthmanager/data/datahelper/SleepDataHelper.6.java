/*
 * Reads one user's sleep data from the local SQLite store: the SleepMaster rows and the weekly,
 * monthly and yearly average tables. Each method gets the database from the DatabaseManager
 * singleton and runs one query. It maps the cursor rows onto SleepAverage or SleepMeasurements
 * objects, or reduces them to a single count, and then releases the database in a finally block.
 * Exceptions are logged rather than thrown, so callers get whatever had been gathered so far: a
 * null or partly filled list, the default count, or unchanged fields.
 * selectSleepInitialValuesByUserId is the one method that keeps state; it writes its results into
 * the instance's range and reference-date fields.
 */
package com.obbetia.connect.healthmanager.data.datahelper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper {
    /**
     * Logcat tag. Every error is written both here and to the shared api_log SLF4J logger.
     */
    private static final String TAG = SleepDataHelper.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * Largest single DeepSleep, LightSleep or Awake value that selectSleepInitialValuesByUserId
     * found in the chosen table. It is read with getInt and then widened, and it keeps its old
     * value when that query returns no row or fails.
     */
    private double maxValue;
    /**
     * Smallest of the same three columns, set together with maxValue.
     */
    private double minValue;
    /**
     * Earliest date string of the chosen table. The daily, monthly and yearly queries pass it
     * through SQLite's date(), which gives yyyy-MM-dd, while weekly rows return WeekStartDate as
     * stored.
     */
    private String referenceDate;


    /**
     * valueFetchedFrom picks the table: 0 or -1 for SleepMaster, 1 for weekly, 2 for monthly, 3
     * for yearly averages. One grouped query then stores the earliest date and the overall maximum
     * and minimum of the three sleep columns in the fields, not in a return value.
     */
    public void selectSleepInitialValuesByUserId(int userId, int valueFetchedFrom, int dateFetchedFrom) {

        // The handle comes from the DatabaseManager singleton and is released in finally on every
        // path, including failures.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String columnName = "";
            String ordevyBy = "";

            String queryTableName = "SleepMaster";

            // Only the daily table filters out soft-deleted rows, and ifnull treats a NULL
            // IsDeleted as not deleted. Grouping by UserId with one bound id yields at most one
            // row, and HAVING drops that row when no date exists.
            String groupByDate = " where UserId = ? AND ifnull(IsDeleted,0) = 0 Group By UserId having Date is not null";

            // Any value outside -1 to 3 leaves columnName and the clause empty. The statement then
            // starts "Select , Max(", SQLite rejects it, and the caught exception leaves the
            // fields unchanged.
            if (valueFetchedFrom == 0 || valueFetchedFrom == -1) {

                columnName = "date(Min(Date)) AS Date";

                ordevyBy = groupByDate;
            }

            if (valueFetchedFrom == 1) {

                queryTableName = "SleepWeeklyAverages";

                columnName = "Min(WeekStartDate) AS Date";

                ordevyBy = " where UserId = ? Group By UserId having Date is not null";
            }

            if (valueFetchedFrom == 2) {

                queryTableName = "SleepMonthlyAverages";

                // Builds a first-of-month date from Year and Month. Prefixing '00' and keeping the
                // last two characters zero-pads the month, so Month 3 becomes '003' and then '03',
                // and Year Y yields 'Y-03-01'. date() would return NULL for an unpadded
                // single-digit month.
                columnName = "Min(date(Year || '-' || substr('00' || Month, -2, 2) || '-01')) AS Date";

                ordevyBy = " where UserId = ? Group By UserId having Date is not null";
            }

            if (valueFetchedFrom == 3) {

                queryTableName = "SleepYearlyAverages";

                // Each yearly row maps to the start of its Year, so the earliest year becomes the
                // reference date.
                columnName = "Min(date(YEAR || '-01-01')) AS Date";

                ordevyBy = " where UserId = ? Group By UserId having Date is not null";
            }

            // The inner Max and Min are aggregates over the group. The outer three-argument Max
            // and Min are SQLite's scalar forms, which pick the largest or smallest of those three
            // results; for example, column maxima 120, 300 and 45 give MaxValue 300.
            Cursor cursor = database.rawQuery("Select " + columnName + ", Max(Max(DeepSleep), Max(LightSleep), Max(Awake)) MaxValue, " +
                    "Min(Min(DeepSleep), Min(LightSleep), Min(Awake)) MinValue From " + queryTableName + ordevyBy, new String[]{String.valueOf(userId)});

            if (cursor != null && cursor.getCount() > 0) {

                // With one group per user, this loop runs at most once; if more rows came back,
                // the last one would overwrite the fields.
                while (cursor.moveToNext()) {
                    // Index 0 is the date, 1 is MaxValue and 2 is MinValue. getInt drops any
                    // fractional part of an average before the value is widened into the double
                    // fields.
                    referenceDate = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                    maxValue = (cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(1))));
                    minValue = (cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(2))));
                }
            }

            cursor.close();

        } catch (Exception exception) {

            // Failures are only logged, so the fields keep any values from an earlier call.
            Log.e(TAG, "selectSleepInitialValuesByUserId() - " + exception);
            log.error("selectSleepInitialValuesByUserId() - " + exception);

        } finally {
            // Releases the handle obtained at the start, skipped when it is no longer open.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


    /**
     * Returns the user's rows from the table chosen by valueFetchedFrom (same codes as above),
     * newest first. Each row carries its offset from startDate in days, weeks, months or years for
     * the landscape graph. The list is empty when nothing matches and null when the query itself
     * throws.
     */
    public ArrayList<SleepAverage> selectSleepMeasurementsForLandscapeGraphByUserId(int userId, int valueFetchedFrom,
                                                                                    int dateFetchedFrom, Date startDate) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        ArrayList<SleepAverage> sleepMeasurementsList = null;

        try {

            Cursor cursor;

            // Formats startDate as yyyy-MM-dd for inlining into the SQL, where strftime accepts
            // it. The time of day is dropped, so offsets count from that day's midnight.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            String tableName = "SleepMaster";

            String columns = "";
            String selection = "";

            if (valueFetchedFrom == 0 || valueFetchedFrom == -1) {

                // Datediff is the difference in Unix seconds divided by 86400. Both operands are
                // integers, so SQLite divides integrally and truncates toward zero: a row 10 days
                // after startDate gives 864000 / 86400 = 10, and one a day before gives -1.
                columns = "date(Date), (strfTime('%s',date(Date)) - strfTime('%s','" + simpleDateFormat.format(startDate)
                        + "'))/(24*60*60) Datediff";
                // Only rows from the start of the year three years before the current one are
                // read; in year N the cutoff is the start of year N-3.
                selection = "UserId=? AND ifnull(IsDeleted,0) = 0 AND Date >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            if (valueFetchedFrom == 1) {

                tableName = "SleepWeeklyAverages";

                // The weekly offset divides the same seconds difference by 604800. A week starting
                // 15 days after startDate gives 1296000 / 604800, which truncates to 2.
                columns = "date(WeekStartDate) as Date, (strfTime('%s',WeekStartDate) - strfTime('%s','"
                        + simpleDateFormat.format(startDate) + "'))/(7*24*60*60) Datediff";
                selection = "UserId=? AND WeekStartDate >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            if (valueFetchedFrom == 2) {

                tableName = "SleepMonthlyAverages";

                // The month offset compares Year*12+Month on both sides and ignores days. Month 5
                // against a startDate in March of the same year gives 5 - 3 = 2, and January of
                // the next year gives 13 - 3 = 10.
                columns = "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date, ((Year * 12) + Month) - (strftime( '%Y', '" +
                        simpleDateFormat.format(startDate) + "') * 12 + strftime('%m','" + simpleDateFormat.format(startDate) + "')) DateDiff";
                selection = "UserId=? AND date(Year || '-' || substr('00' || Month, -2, 2) || '-01') >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            if (valueFetchedFrom == 3) {

                // The year offset is a plain difference of years, for example 1 for the year after
                // startDate's year. strfTime returns text, which SQLite converts to a number for
                // the subtraction.
                columns = "date(YEAR || '-01-01') as Date, Year - strfTime('%Y','" + simpleDateFormat.format(startDate) + "') Datediff";

                tableName = "SleepYearlyAverages";

                selection = "UserId=? AND date(YEAR || '-01-01') >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            // The first entry holds two comma-separated expressions, so the query returns five
            // columns: date, offset, DeepSleep, LightSleep and Awake. These match the indices 0 to
            // 4 read below.
            String[] projection = {columns,
                    "DeepSleep",
                    "LightSleep",
                    "Awake"
            };

            // The user id is bound as a parameter while startDate is inlined in the column text.
            // Rows are ordered by date(Date) descending, so the newest period comes first.
            cursor = database.query(
                    tableName,
                    projection,
                    selection,
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "date(Date) DESC");

            // The list is created only after the query succeeds. An exception in the query leaves
            // the result null, while one during mapping returns the rows mapped so far.
            sleepMeasurementsList = new ArrayList<>();

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    SleepAverage sleepMeasurements = new SleepAverage();

                    sleepMeasurements.setDate(cursor.getString(0));
                    sleepMeasurements.setDiffFromStartDate(cursor.getInt(1));
                    sleepMeasurements.setDeepSleep(cursor.getInt(2));
                    sleepMeasurements.setLightSleep(cursor.getInt(3));
                    sleepMeasurements.setAwake(cursor.getInt(4));

                    sleepMeasurementsList.add(sleepMeasurements);
                }
            }
            cursor.close();

        } catch (Exception exception) {

            Log.e(TAG, "selectSleepMeasurementsForLandscapeGraphByUserId() - " + exception);
            log.error("selectSleepMeasurementsForLandscapeGraphByUserId() - " + exception);

        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }


    /**
     * Derives a data-point count from the age of the user's newest device-recorded sleep row:
     * included in the graph, not deleted, DeviceId above 0 and not added manually. It returns
     * lastDefaultDataPointsCount when no such row exists or anything fails.
     */
    public int selectLastSleepMeasurementsFordataTransferByUserId(int userId, int lastDefaultDataPointsCount) {

        Cursor cursor = null;

        int dataPoints = lastDefaultDataPointsCount;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            String[] projection = {"Date"};

            // Only the Date of one row is needed, and descending date order with limit 1 picks the
            // most recent.
            cursor = db.query(
                    "SleepMaster",
                    projection,
                    "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0 AND DeviceId > 0 AND ifnull(IsAddedManually,0) = 0",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "date(Date) DESC",
                    "1"
            );

            // Stored dates must match yyyy-MM-dd HH:mm:ss; a parse failure jumps to the catch
            // block and the default count is returned.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // today is midnight of the current day in the default time zone, so the gap is
            // measured against the start of today.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Date today = calendar.getTime();
            int totalDays = 0;

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[0])));

                    Date measurementDate = simpleDateFormat.parse(sleepMeasurements.getDate());

                    // GraphUtilities.getDaysBetweenTwoDates supplies the day gap between the
                    // measurement and today's midnight.
                    totalDays = GraphUtilities.getDaysBetweenTwoDates(measurementDate, today);

                    // A gap of 0 is raised to 2 days and any other gap gets one extra day. A row
                    // from today gives 2 * 144 = 288 points, and a gap of 3 becomes 4 days, or 576
                    // points.
                    if (totalDays == 0) {

                        totalDays = totalDays + 2;

                    } else {

                        totalDays = totalDays + 1;
                    }

                    // Each counted day contributes 144 data points.
                    dataPoints = totalDays * 144;
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectLastSleepMeasurementsFordataTransferByUserId() - " + exception);
            log.error("selectLastSleepMeasurementsFordataTransferByUserId() - " + exception);

        } finally {

            // Closes the cursor when an exception skipped the close inside the try block.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dataPoints;
    }


    /**
     * Uses the same count as selectLastSleepMeasurementsFordataTransferByUserId but picks the
     * newest row from a different set. That set is rows with DeviceId 5 not added manually, or
     * rows flagged IsPartiallyTransferData, still limited to the user's included, non-deleted
     * rows.
     */
    public int selectHCLastSleepMeasurementsFordataTransferByUserId(int userId, int lastDefaultDataPointsCount) {

        Cursor cursor = null;

        int dataPoints = lastDefaultDataPointsCount;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            String[] projection = {"Date"};

            // AND binds tighter than OR, so the inner part reads (DeviceId = 5 AND not manual) OR
            // partially transferred. The outer parentheses keep the UserId, IncludeInGraph and
            // IsDeleted filters applying to both branches.
            cursor = db.query(
                    "SleepMaster",
                    projection,
                    "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0 AND (DeviceId = 5 AND ifnull(IsAddedManually,0) = 0 OR ifnull(IsPartiallyTransferData,0) = 1)",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "date(Date) DESC",
                    "1"
            );

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Date today = calendar.getTime();
            int totalDays = 0;

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[0])));

                    Date measurementDate = simpleDateFormat.parse(sleepMeasurements.getDate());

                    totalDays = GraphUtilities.getDaysBetweenTwoDates(measurementDate, today);

                    // Same adjustment as the other transfer count: 0 becomes 2 days, any other gap
                    // one day more, then 144 points per day.
                    if (totalDays == 0) {
                        totalDays = totalDays + 2;

                    } else {
                        totalDays = totalDays + 1;
                    }

                    dataPoints = totalDays * 144;
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectHCLastSleepMeasurementsFordataTransferByUserId() - " + exception);
            log.error("selectHCLastSleepMeasurementsFordataTransferByUserId() - " + exception);

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dataPoints;
    }


    /**
     * Returns up to two of the user's non-deleted SleepMaster rows dated yesterday or later,
     * newest first, with every column mapped into SleepMeasurements. It returns null, not an empty
     * list, when no row matches or the query fails.
     */
    public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserId(int userId) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<SleepMeasurements> sleepMeasurementsList = null;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Calendar is lenient by default, so setting HOUR_OF_DAY to -24 rolls back a full day
            // from today's midnight and lands on 00:00 of yesterday.
            calendar.set(Calendar.HOUR_OF_DAY, -24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            String transferPastDate = sdf.format(calendar.getTime());

            // userId and the cutoff are formatted straight into the SQL. date() on both sides
            // compares calendar days only, so rows from yesterday onward qualify, and limit 2
            // keeps the two newest.
            String query = String.format(Locale.getDefault(),
                    "Select * From SleepMaster where UserId = %d " +
                            "And ifNull(IsDeleted, 0) = 0 " +
                            "And date(Date) >= date('%s') order by Date desc limit 2", userId, transferPastDate);

            // Select * already returns every column, so this array only supplies the names for
            // getColumnIndex and fixes which columns are mapped.
            String[] projection = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                sleepMeasurementsList = new ArrayList<>();

                while (cursor.moveToNext()) {

                    SleepMeasurements bpMeasurements = new SleepMeasurements();

                    bpMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(projection[0])));
                    bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(projection[1])));
                    bpMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[2])));
                    bpMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(projection[3])));
                    bpMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(projection[4])));
                    bpMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(projection[5])));
                    bpMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(projection[6])));
                    bpMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(projection[7])));
                    bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex(projection[8])));
                    // A flag column becomes true only when it holds 1; any other value gives
                    // false.
                    bpMeasurements.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(projection[9])) == 1));
                    bpMeasurements.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(projection[10])) == 1));
                    bpMeasurements.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(projection[11])) == 1));
                    bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(projection[12])));

                    // Nullable text columns are copied only when present, which leaves the
                    // object's own default in place for NULL.
                    if (cursor.getString(cursor.getColumnIndex(projection[13])) != null) {
                        bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(projection[13])));
                    }

                    if (cursor.getString(cursor.getColumnIndex(projection[14])) != null) {
                        bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(projection[14])));
                    }

                    bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(projection[15])));

                    if (cursor.getString(cursor.getColumnIndex(projection[16])) != null) {
                        bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(projection[16])));
                    }

                    bpMeasurements.setIsDeleted((cursor.getInt(cursor.getColumnIndex(projection[17])) == 1));

                    if (cursor.getString(cursor.getColumnIndex(projection[18])) != null) {
                        bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(projection[18])));
                    }

                    // Source is copied as is, even when it is NULL.
                    bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex(projection[19])));

                    if (cursor.getString(cursor.getColumnIndex(projection[20])) != null) {
                        bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(projection[20])));
                    }

                    sleepMeasurementsList.add(bpMeasurements);
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectLastSleepMeasurementForOverviewByUserId() - " + exception);
            log.error("selectLastSleepMeasurementForOverviewByUserId() - " + exception);

        } finally {

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }


    /**
     * Returns the user's non-deleted SleepMaster row dated today as a one-element list, or null
     * when there is none or the query fails.
     */
    public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserIdForHC(int userId) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<SleepMeasurements> sleepMeasurementsList = null;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());

            // The full current timestamp is formatted, but date() in the query reduces both sides
            // to the calendar day.
            String transferPastDate = sdf.format(calendar.getTime());

            // There is no ORDER BY, so when several rows share today's date, limit 1 returns
            // whichever SQLite reads first.
            String query = String.format(Locale.getDefault(),
                    "Select * From SleepMaster where UserId = %d " +
                            "And ifNull(IsDeleted, 0) = 0 " +
                            "And date(Date) == date('%s') limit 1", userId, transferPastDate);

            // Same column list and name-based mapping as
            // selectLastSleepMeasurementForOverviewByUserId.
            String[] projection = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                // The list is created only when a row exists, which is why an empty result comes
                // back as null.
                sleepMeasurementsList = new ArrayList<>();

                while (cursor.moveToNext()) {

                    SleepMeasurements bpMeasurements = new SleepMeasurements();

                    bpMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(projection[0])));
                    bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(projection[1])));
                    bpMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[2])));
                    bpMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(projection[3])));
                    bpMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(projection[4])));
                    bpMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(projection[5])));
                    bpMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(projection[6])));
                    bpMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(projection[7])));
                    bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex(projection[8])));
                    bpMeasurements.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(projection[9])) == 1));
                    bpMeasurements.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(projection[10])) == 1));
                    bpMeasurements.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(projection[11])) == 1));
                    bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(projection[12])));

                    if (cursor.getString(cursor.getColumnIndex(projection[13])) != null) {
                        bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(projection[13])));
                    }

                    if (cursor.getString(cursor.getColumnIndex(projection[14])) != null) {
                        bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(projection[14])));
                    }

                    bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(projection[15])));

                    if (cursor.getString(cursor.getColumnIndex(projection[16])) != null) {
                        bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(projection[16])));
                    }

                    bpMeasurements.setIsDeleted((cursor.getInt(cursor.getColumnIndex(projection[17])) == 1));

                    if (cursor.getString(cursor.getColumnIndex(projection[18])) != null) {
                        bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(projection[18])));
                    }

                    bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex(projection[19])));

                    if (cursor.getString(cursor.getColumnIndex(projection[20])) != null) {
                        bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(projection[20])));
                    }

                    sleepMeasurementsList.add(bpMeasurements);
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectLastSleepMeasurementForOverviewByUserIdForHC() - " + exception);
            log.error("selectLastSleepMeasurementForOverviewByUserIdForHC() - " + exception);

        } finally {

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }

}
