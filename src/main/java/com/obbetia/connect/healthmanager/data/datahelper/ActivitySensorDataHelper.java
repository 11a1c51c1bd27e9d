/*
 * Stores and reads a user's activity sensor data in SQLite: one ASMeasurements row per day, its
 * ASMeasurementDetails rows, and four average tables rebuilt from the day rows. Each public method
 * takes the database from DatabaseManager.openDatabase and releases it with closeDatabase in
 * finally. Errors are logged, and the method then returns an empty or partial list, a zero count
 * or the default. Writes give new rows a Source string and copy each changed row as JSON into
 * SynchronizationQueue through manageHistory. Deletes only set IsDeleted, and the day and detail
 * queries skip such rows through ifnull(IsDeleted,0)=0.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the activity sensor tables: one ASMeasurements row per day with its
 * ASMeasurementDetails, and the daily, weekly, monthly and yearly averages built from them. Each
 * method opens the shared database through DatabaseManager and closes it in finally. New rows are
 * queued in SynchronizationQueue.
 */
public class ActivitySensorDataHelper {
    private static final String TAG = "ActivitySensorDataHelper";

    /**
     * Writes to the logger named "api_log" rather than one named after this class, alongside the
     * android Log calls that use TAG.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    private static final String TAB_MASTER = "ASMeasurements";
    private static final String TAB_DETAILS = "ASMeasurementDetails";
    /**
     * Markers placed in the Source string of new day rows (ASM) and new detail rows (ASD); see
     * getSourceString.
     */
    private static final String ACTIVITY_MEASUREMENT_ASM = "ASM";
    private static final String ACTIVITY_DETAIL_ASD = "ASD";

    /**
     * This is the projection used by selectMeasurements. A column that is mapped there must also
     * be listed here, otherwise getColumnIndex gives -1 and reading the row fails.
     */
    private static final String[] MASTER_COLUMNS = {"ASMeasurementId", "UserId", "MeasurementDate", "TotalSteps",
            "TotalDistanceKm", "TotalDistanceMiles", "TotalNormalDistanceKm", "TotalNormalDistanceMiles", "TotalDuration",
            "DailyCalConsumption", "BMR", "Goal", "CalorieGoal", "GoalUnit", "StrideWalkCm", "StrideRunCm", "DeviceId",
            "IsPartiallyTransferData"};

    /**
     * Used only by manageHistory, which passes it to CommonDataHelper.getJSONString.
     */
    private Context context;

    public ActivitySensorDataHelper(Context context) {
        this.context = context;
    }

    /**
     * @return every not deleted day of the user, newest first.
     */
    public ArrayList<ASMeasurement> selectAllASMeasurementsByUserId(int userId) {
        return selectMeasurements("UserId=? AND ifnull(IsDeleted,0)=0", new String[]{String.valueOf(userId)}, null);
    }

    /**
     * @return up to numOfRecords days of the current user with MeasurementDate at or before
     * measuredDate, newest first, leaving out the day with id asMeasurementId (-1 leaves none out).
     */
    public ArrayList<ASMeasurement> getActivityMeasurmentListByMeasurementDate(int asMeasurementId, String measuredDate, int numOfRecords) {
        // Filters on Constants.USER_ID, not on a parameter. Passing -1 for the id excludes
        // nothing, because stored ids are above 0. MeasurementDate is compared as text, so
        // measuredDate must use the stored format for <= to follow time order. numOfRecords
        // becomes the LIMIT text, and in SQLite a negative limit means no limit.
        return selectMeasurements("UserId=? AND ASMeasurementId<>? AND ifnull(IsDeleted,0)=0 AND MeasurementDate<=?",
                new String[]{String.valueOf(Constants.USER_ID), String.valueOf(asMeasurementId), measuredDate}, String.valueOf(numOfRecords));
    }

    /**
     * @return the user's days whose transfer from the sensor was not complete, newest first.
     */
    public ArrayList<ASMeasurement> SelectPartiallyTransferASMeasurementsByUserId(int userId) {
        // A NULL IsPartiallyTransferData counts as 0, so only rows stored with the flag set to 1
        // match.
        return selectMeasurements("UserId=? AND ifnull(IsPartiallyTransferData,0)=1 AND ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(userId)}, null);
    }

    /**
     * Shared reader for the three list queries. limit is the SQL LIMIT text, or null for all rows.
     * When an exception occurs it is logged and the rows read so far are returned, so a caller
     * cannot tell a failure from having fewer days.
     */
    private ArrayList<ASMeasurement> selectMeasurements(String selection, String[] args, String limit) {
        ArrayList<ASMeasurement> measurements = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // Newest first holds only while the stored text sorts like the date, as "yyyy-MM-dd
            // HH:mm:ss" does.
            cursor = database.query(TAB_MASTER, MASTER_COLUMNS, selection, args, null, null, "MeasurementDate DESC", limit);
            while (cursor != null && cursor.moveToNext()) {
                ASMeasurement measurement = new ASMeasurement();
                measurement.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementId")));
                measurement.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                measurement.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                measurement.setTotalSteps(cursor.getInt(cursor.getColumnIndex("TotalSteps")));
                measurement.setTotalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalDistanceKm")));
                measurement.setTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalDistanceMiles")));
                measurement.setTotalNormalDistanceKm(cursor.getDouble(cursor.getColumnIndex("TotalNormalDistanceKm")));
                measurement.setTotalNormalDistanceMiles(cursor.getDouble(cursor.getColumnIndex("TotalNormalDistanceMiles")));
                measurement.setTotalDuration(cursor.getInt(cursor.getColumnIndex("TotalDuration")));
                measurement.setDailyCalConsumption(cursor.getFloat(cursor.getColumnIndex("DailyCalConsumption")));
                measurement.setBMR(cursor.getInt(cursor.getColumnIndex("BMR")));
                measurement.setGoal(cursor.getInt(cursor.getColumnIndex("Goal")));
                measurement.setCalorieGoal(cursor.getInt(cursor.getColumnIndex("CalorieGoal")));
                measurement.setGoalUnit(cursor.getInt(cursor.getColumnIndex("GoalUnit")));
                measurement.setStrideWalkCm(cursor.getInt(cursor.getColumnIndex("StrideWalkCm")));
                measurement.setStrideRunCm(cursor.getInt(cursor.getColumnIndex("StrideRunCm")));
                measurement.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                // The flag is stored as an integer 0 or 1; a NULL reads as 0 and so gives false.
                measurement.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex("IsPartiallyTransferData")) == 1);
                measurements.add(measurement);
            }
        } catch (Exception e) {
            Log.e(TAG, "selectMeasurements()", e);
            log.error(TAG + " selectMeasurements() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurements;
    }

    /**
     * @return the not deleted details of one day, oldest first.
     */
    public ArrayList<ASMeasurementDetail> getAllMeasurementDetailsByASMeasurementMasterId(int asMeasurementId) {
        ArrayList<ASMeasurementDetail> details = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // A null projection selects every column, so each getColumnIndex below needs its
            // column to exist in the table. Ordering by detail id returns rows in insertion order,
            // not by MeasurementTime.
            cursor = database.query(TAB_DETAILS, null, "ASMeasurementId=? AND ifnull(IsDeleted,0)=0",
                    new String[]{String.valueOf(asMeasurementId)}, null, null, "ASMeasurementDetailId");
            while (cursor != null && cursor.moveToNext()) {
                ASMeasurementDetail detail = new ASMeasurementDetail();
                detail.setASMeasurementDetailId(cursor.getInt(cursor.getColumnIndex("ASMeasurementDetailId")));
                detail.setASMeasurementId(cursor.getInt(cursor.getColumnIndex("ASMeasurementId")));
                detail.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                detail.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                detail.setMeasurementTime(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
                detail.setMeasurementTimeWithDate(cursor.getString(cursor.getColumnIndex("MeasurementTimeWithDate")));
                detail.setStepWalked(cursor.getInt(cursor.getColumnIndex("StepWalked")));
                detail.setNormalDuration(cursor.getInt(cursor.getColumnIndex("NormalDuration")));
                detail.setIntensiveDuration(cursor.getInt(cursor.getColumnIndex("IntensiveDuration")));
                detail.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                // These boolean columns hold 0 or 1; only 1 gives true.
                detail.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) == 1);
                detail.setIsAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) == 1);
                detail.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex("IsUpdatedManually")) == 1);
                details.add(detail);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllMeasurementDetailsByASMeasurementMasterId()", e);
            log.error(TAG + " getAllMeasurementDetailsByASMeasurementMasterId() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return details;
    }

    /**
     * Soft-deletes a detail row and queues the change.
     *
     * @return the number of rows updated.
     */
    public int deleteASMeasurementDetail(ASMeasurementDetail detail) {
        // The day row is left unchanged here. Its totals are recomputed only when
        // insertASMeasurementList next stores that day, and then only from the details that are
        // not deleted.
        int rows = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] dates = getDates();
            ContentValues values = new ContentValues();
            // true is stored as 1, which the ifnull(IsDeleted,0)=0 filters exclude. DeletedDate
            // gets the local time and GlobalTime the UTC time.
            values.put("IsDeleted", true);
            values.put("DeletedDate", dates[0]);
            values.put("GlobalTime", dates[1]);
            rows = database.update(TAB_DETAILS, values, "ASMeasurementDetailId=?", new String[]{String.valueOf(detail.getASMeasurementDetailId())});
            // The change is queued only when a row matched; an unknown id gives 0 and nothing is
            // queued.
            if (rows > 0) {
                manageHistory(database, TAB_DETAILS, "ASMeasurementDetailId", detail.getASMeasurementDetailId());
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteASMeasurementDetail()", e);
            log.error(TAG + " deleteASMeasurementDetail() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return rows;
    }

    /**
     * Stores the days read from the sensor with their details. A day already stored for the user
     * (same MeasurementDate) is replaced by the new values; its remaining details stay. The day's
     * TotalSteps and TotalDuration are the sums over its details.
     *
     * @return the number of days stored.
     */
    public int insertASMeasurementList(ArrayList<ASMeasurement> measurements) {
        int stored = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (ASMeasurement measurement : measurements) {
                // Times are taken once per day, so every row written for that day shares its
                // CreatedDate and GlobalTime.
                String[] dates = getDates();
                // The totals come from the details, not from the ASMeasurement's own fields, and
                // with no detail list both stay 0. For example, details with 120 steps and 10+5
                // minutes, and with 80 steps and 8+0 minutes, give TotalSteps 200 and
                // TotalDuration 23.
                int totalSteps = 0;
                int totalDuration = 0;
                if (measurement.getASMeasurementDetails() != null) {
                    for (ASMeasurementDetail detail : measurement.getASMeasurementDetails()) {
                        totalSteps += detail.getStepWalked();
                        totalDuration += detail.getNormalDuration() + detail.getIntensiveDuration();
                    }
                }
                ContentValues values = new ContentValues();
                values.put("UserId", measurement.getUserId());
                values.put("MeasurementDate", measurement.getMeasurementDate());
                values.put("TotalSteps", totalSteps);
                values.put("TotalDistanceKm", measurement.getTotalDistanceKm());
                values.put("TotalDistanceMiles", measurement.getTotalDistanceMiles());
                values.put("TotalNormalDistanceKm", measurement.getTotalNormalDistanceKm());
                values.put("TotalNormalDistanceMiles", measurement.getTotalNormalDistanceMiles());
                values.put("TotalDuration", totalDuration);
                values.put("DailyCalConsumption", measurement.getDailyCalConsumption());
                values.put("BMR", measurement.getBMR());
                values.put("Goal", measurement.getGoal());
                values.put("CalorieGoal", measurement.getCalorieGoal());
                values.put("GoalUnit", measurement.getGoalUnit());
                values.put("StrideWalkCm", measurement.getStrideWalkCm());
                values.put("StrideRunCm", measurement.getStrideRunCm());
                values.put("DeviceId", measurement.getDeviceId());
                values.put("IsPartiallyTransferData", measurement.isIsPartiallyTransferData());
                // Every stored day is marked as sensor data shown in the graph. This also resets
                // the manual flags when an existing day is replaced.
                values.put("IncludeInGraph", true);
                values.put("IsAddedManually", false);
                values.put("IsUpdatedManually", false);
                values.put("IsDeleted", false);
                values.put("GlobalTime", dates[1]);

                int masterId = 0;
                // Looks for a day of the same user, not deleted, with exactly this MeasurementDate
                // text. The match is by string equality, so a different time part creates a new
                // day.
                Cursor existing = database.query(TAB_MASTER, new String[]{"ASMeasurementId"},
                        "UserId=? AND MeasurementDate=? AND ifnull(IsDeleted,0)=0",
                        new String[]{String.valueOf(measurement.getUserId()), measurement.getMeasurementDate()}, null, null, null, "1");
                if (existing.moveToFirst()) {
                    masterId = existing.getInt(0);
                }
                existing.close();

                if (masterId > 0) {
                    // Adds the details already stored for the day. This runs before the new
                    // details are inserted below, so each new detail is counted once: 300 stored
                    // steps plus 200 new steps give 500.
                    Cursor sums = database.rawQuery("SELECT ifnull(sum(StepWalked),0), ifnull(sum(ifnull(NormalDuration,0)+ifnull(IntensiveDuration,0)),0) FROM "
                            + TAB_DETAILS + " WHERE ASMeasurementId=? AND ifnull(IsDeleted,0)=0", new String[]{String.valueOf(masterId)});
                    if (sums.moveToFirst()) {
                        values.put("TotalSteps", totalSteps + sums.getInt(0));
                        values.put("TotalDuration", totalDuration + sums.getInt(1));
                    }
                    sums.close();
                    // Only an update sets UpdatedDate; the existing row keeps its CreatedDate,
                    // Source and Revision values.
                    values.put("UpdatedDate", dates[0]);
                    database.update(TAB_MASTER, values, "ASMeasurementId=?", new String[]{String.valueOf(masterId)});
                    // Raises Revision in SQL after the update and copies the row's current Source
                    // into UpdatedSource.
                    database.execSQL("UPDATE " + TAB_MASTER + " SET Revision=ifnull(Revision,0)+1, UpdatedSource=Source WHERE ASMeasurementId=?",
                            new Object[]{masterId});
                } else {
                    values.put("CreatedDate", dates[0]);
                    values.put("Revision", 1);
                    values.put("IsNewRecord", true);
                    // The Source is built from the table's largest id as it stands before this
                    // insert.
                    values.put("Source", getSourceString(database, TAB_MASTER, "ASMeasurementId", ACTIVITY_MEASUREMENT_ASM));
                    // insert returns -1 on failure. The check below then skips the day: it is not
                    // counted and none of its details are written.
                    masterId = (int) database.insert(TAB_MASTER, null, values);
                }
                if (masterId <= 0) {
                    continue;
                }
                stored++;
                // Writes the stored id back into the caller's object.
                measurement.setASMeasurementId(masterId);
                // Queued after the update or insert, so SynchronizationQueue receives the row as
                // it is now stored.
                manageHistory(database, TAB_MASTER, "ASMeasurementId", masterId);

                if (measurement.getASMeasurementDetails() != null) {
                    // Each detail is inserted as a new row; details are never matched against
                    // stored ones.
                    for (ASMeasurementDetail detail : measurement.getASMeasurementDetails()) {
                        ContentValues detailValues = new ContentValues();
                        detailValues.put("ASMeasurementId", masterId);
                        detailValues.put("UserId", detail.getUserId());
                        detailValues.put("MeasurementDate", detail.getMeasurementDate());
                        detailValues.put("MeasurementTime", detail.getMeasurementTime());
                        detailValues.put("MeasurementTimeWithDate", detail.getMeasurementTimeWithDate());
                        detailValues.put("StepWalked", detail.getStepWalked());
                        detailValues.put("NormalDuration", detail.getNormalDuration());
                        detailValues.put("IntensiveDuration", detail.getIntensiveDuration());
                        detailValues.put("DeviceId", detail.getDeviceId());
                        detailValues.put("IncludeInGraph", detail.isIncludeInGraph());
                        detailValues.put("IsAddedManually", detail.isIsAddedManually());
                        detailValues.put("IsUpdatedManually", detail.isIsUpdatedManually());
                        detailValues.put("IsDeleted", false);
                        detailValues.put("CreatedDate", dates[0]);
                        detailValues.put("GlobalTime", dates[1]);
                        detailValues.put("Revision", 1);
                        detailValues.put("IsNewRecord", true);
                        // Each detail's Source uses the largest detail id as it stands before its
                        // own insert.
                        detailValues.put("Source", getSourceString(database, TAB_DETAILS, "ASMeasurementDetailId", ACTIVITY_DETAIL_ASD));
                        int detailId = (int) database.insert(TAB_DETAILS, null, detailValues);
                        if (detailId > 0) {
                            manageHistory(database, TAB_DETAILS, "ASMeasurementDetailId", detailId);
                        }
                    }
                }
            }
            log.debug("Activity DataTransfer : Stored measurements : " + stored);
        } catch (Exception e) {
            // No transaction wraps the loop. Days written before an exception stay stored, and the
            // returned count includes them.
            Log.e(TAG, "insertASMeasurementList()", e);
            log.error(TAG + " insertASMeasurementList() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return stored;
    }

    /**
     * Number of step records to ask the sensor for, by the same rule as the sleep helper: 144
     * records a day since the last day transferred from the sensor (two days when that is today),
     * or lastDefaultDataPointsCount when nothing was transferred yet.
     */
    public int selectHCLastASMeasurementsFordataTransferByUserId(int userId, int lastDefaultDataPointsCount) {
        int dataPoints = lastDefaultDataPointsCount;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // Finds the latest day that came completely from the sensor, leaving out manual and
            // partial days. Rows are ordered by the date part only, through date().
            cursor = database.query(TAB_MASTER, new String[]{"MeasurementDate"},
                    "UserId=? AND ifnull(IsDeleted,0)=0 AND ifnull(IsAddedManually,0)=0 AND ifnull(IsPartiallyTransferData,0)=0",
                    new String[]{String.valueOf(userId)}, null, null, "date(MeasurementDate) DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                // The stored text must be in "yyyy-MM-dd HH:mm:ss". A ParseException goes to the
                // catch, and the default count is returned.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date measurementDate = simpleDateFormat.parse(cursor.getString(0));
                // Today with the time set to 00:00:00, so the day count is measured from midnight.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                int totalDays = GraphUtilities.getDaysBetweenTwoDates(measurementDate, calendar.getTime());
                // If the last day is today (0), 2 days are used and 2 × 144 = 288 records are
                // requested. If getDaysBetweenTwoDates gives 3, then 4 days and 576 records.
                totalDays = totalDays == 0 ? 2 : totalDays + 1;
                dataPoints = totalDays * 144;
            }
        } catch (Exception e) {
            Log.e(TAG, "selectHCLastASMeasurementsFordataTransferByUserId()", e);
            log.error(TAG + " selectHCLastASMeasurementsFordataTransferByUserId() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return dataPoints;
    }

    /**
     * Rebuilds the user's daily, weekly, monthly and yearly activity averages from
     * ASMeasurements, in one transaction.
     */
    public void reCalculateAverages(int userId) {
        // With FIRST_DAY_OF_WEEK 0 a week ends on Saturday ('weekday 6'), otherwise on Sunday
        // ('weekday 0'). SQLite's weekday N moves a date forward to that day, or leaves it when it
        // already is that day. For example, a Wednesday moves to the following Saturday, and the
        // week starts 6 days earlier, on the Sunday.
        String weekShift = Constants.FIRST_DAY_OF_WEEK == 0 ? "'weekday 6'" : "'weekday 0'";
        // Aggregates shared by all four tables, in the order of valueColumns. IsManualRecord
        // becomes 1 when any day in the group was added manually.
        String values = "avg(TotalSteps), avg(TotalDuration), avg(TotalNormalDistanceKm), avg(TotalNormalDistanceMiles), avg(DailyCalConsumption), max(ifnull(IsAddedManually,0))";
        String valueColumns = "StepsWalked, NormalDuration, NormalDistanceKm, NormalDistanceMiles, CalConsumption, IsManualRecord";
        // Only days that are not deleted and are shown in the graph count; a NULL IncludeInGraph
        // counts as included.
        String from = " FROM " + TAB_MASTER + " WHERE UserId=? AND ifnull(IncludeInGraph,1)=1 AND ifnull(IsDeleted,0)=0 ";
        Object[] args = new Object[]{userId};
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The delete and the four inserts run in one transaction. If any statement throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back, which
        // keeps the old averages.
        database.beginTransaction();
        try {
            for (String table : new String[]{"ASDailyAverages", "ASWeeklyAverages", "ASMonthlyAverages", "ASYearlyAverages"}) {
                // All of the user's averages are removed first, so a period whose days are gone
                // disappears.
                database.execSQL("DELETE FROM " + table + " WHERE UserId=?", args);
            }
            database.execSQL("INSERT INTO ASDailyAverages(UserId, Date, " + valueColumns + ") SELECT UserId, date(MeasurementDate), "
                    + values + from + "GROUP BY date(MeasurementDate)", args);
            database.execSQL("INSERT INTO ASWeeklyAverages(UserId, WeekStartDate, WeekEndDate, " + valueColumns + ") SELECT UserId, "
                    + "date(MeasurementDate, 'start of day', " + weekShift + ", '-6 days'), date(MeasurementDate, 'start of day', " + weekShift + "), "
                    + values + from + "GROUP BY date(MeasurementDate, 'start of day', " + weekShift + ", '-6 days')", args);
            database.execSQL("INSERT INTO ASMonthlyAverages(UserId, Year, Month, " + valueColumns + ") SELECT UserId, "
                    + "strftime('%Y', MeasurementDate), strftime('%m', MeasurementDate), "
                    + values + from + "GROUP BY strftime('%Y', MeasurementDate), strftime('%m', MeasurementDate)", args);
            database.execSQL("INSERT INTO ASYearlyAverages(UserId, Year, " + valueColumns + ") SELECT UserId, strftime('%Y', MeasurementDate), "
                    + values + from + "GROUP BY strftime('%Y', MeasurementDate)", args);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "reCalculateAverages()", e);
            log.error(TAG + " reCalculateAverages() - ", e);
        } finally {
            // endTransaction commits or rolls back first; only then is the database released.
            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * @return local time "yyyy-MM-dd HH:mm:ss" and UTC time "yyyy-MM-dd'T'HH:mm:ss" of now.
     */
    private String[] getDates() {
        // One Date feeds both formats, so the local and UTC stamps describe the same moment; the
        // local stamp uses the device time zone.
        Date now = new Date();
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new String[]{local.format(now), utc.format(now)};
    }

    /**
     * Builds Source as APP_TYPE_AND_VERSION + APP_DEVICE_ID + marker + the table's current largest
     * id padded to eight digits. The largest id of an empty table is NULL, which reads as 0. For
     * example, a largest id of 41 gives a Source ending in "ASM00000041".
     */
    private String getSourceString(SQLiteDatabase database, String table, String idColumn, String marker) {
        int max = 0;
        Cursor cursor = database.rawQuery("select max(" + idColumn + ") from " + table, null);
        if (cursor.moveToFirst()) {
            max = cursor.getInt(0);
        }
        cursor.close();
        return Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + marker + Utilities.getRecordNumber(max);
    }

    /**
     * Queues the whole row in SynchronizationQueue under its table name.
     */
    private void manageHistory(SQLiteDatabase database, String table, String idColumn, int id) {
        // Reads the row back with every column so it can be serialised; only a non-null JSON
        // string is queued.
        Cursor cursor = database.query(table, null, idColumn + "=?", new String[]{String.valueOf(id)}, null, null, null);
        String recordData = CommonDataHelper.getJSONString(context, cursor);
        cursor.close();
        if (recordData != null) {
            ContentValues queueValues = new ContentValues();
            // The entry is queued under Constants.USER_ID, not under the row's own UserId.
            queueValues.put("UserId", Constants.USER_ID);
            queueValues.put("TableName", table);
            queueValues.put("RecordData", recordData);
            database.insert("SynchronizationQueue", null, queueValues);
        }
    }
}
