/*
 * Every public method catches any exception and logs it to both Android Log and slf4j, so callers
 * never see the failure: they get null, -1 or 0 instead. The four readers filter out soft-deleted
 * rows and map only the first row returned into a JSON model object. Two readers take the user
 * from Constants.USER_ID and two take it as a parameter. Insert and update build their values in
 * getASSettingsContentValues, then call manageHistory on the same open handle before the finally
 * block closes it.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.GlucoseSettings;
import com.obbetia.connect.healthmanager.core.json.Settings;
import com.obbetia.connect.healthmanager.core.json.UserSynchronizationSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the per-user settings tables: Settings, GlucoseSettings, ASSettings and
 * UserSyncSettings. Each method opens the shared database through DatabaseManager and closes it
 * in finally. Changed ASSettings rows are queued in SynchronizationQueue.
 */
public class SettingsDataHelper {
    /**
     * Used both as the Android log tag and as the prefix of the slf4j messages.
     */
    private static final String TAG = "SettingsDataHelper";

    private final Logger log = LoggerFactory.getLogger(SettingsDataHelper.class);

    /**
     * Needed only by manageHistory, which passes it to CommonDataHelper.getJSONString.
     */
    private Context context;

    public SettingsDataHelper(Context context) {
        this.context = context;
    }

    /**
     * @return the system settings (date, time and unit format, language) of userId, or null when
     * the user has no Settings row.
     */
    public Settings getCurrentUserSettings(int userId) {
        // Stays null when no row matches or when the query throws before the object is built.
        Settings settings = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // ifnull(IsDeleted,0)=0 treats a NULL IsDeleted as not deleted, so such rows are kept.
            // The user id is bound as a string argument.
            cursor = database.query("Settings", null, "UserId=? AND ifnull(IsDeleted,0)=0", new String[]{String.valueOf(userId)}, null, null, null);
            // Only the first row the query returns is read; any further rows for the same user are
            // ignored.
            if (cursor != null && cursor.moveToFirst()) {
                settings = new Settings();
                // If a column were absent, getColumnIndex would give -1 and the get call would
                // throw. The catch would then return this object with only the fields set so far.
                settings.setDateFormat(cursor.getString(cursor.getColumnIndex("DateFormat")));
                settings.setTimeFormat(cursor.getString(cursor.getColumnIndex("TimeFormat")));
                settings.setMetricFormat(cursor.getString(cursor.getColumnIndex("MetricFormat")));
                settings.setLanguage(cursor.getString(cursor.getColumnIndex("Language")));
            }
        } catch (Exception e) {
            // The exception is swallowed here, so the caller cannot tell a failed read from a user
            // with no row: both give null.
            Log.e(TAG, "getCurrentUserSettings()", e);
            log.error(TAG + " getCurrentUserSettings() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The isOpen check skips closeDatabase when the handle was already closed.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return settings;
    }

    /**
     * @return the glucose display unit and target range of the current user (Constants.USER_ID),
     * or null when none is stored.
     */
    public GlucoseSettings getGlucoseSettingsForUser() {
        GlucoseSettings glucoseSettings = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // The user comes from Constants.USER_ID as it is at call time, not from a parameter.
            cursor = database.query("GlucoseSettings", null, "UserId=? AND ifnull(IsDeleted,0)=0", new String[]{String.valueOf(Constants.USER_ID)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                glucoseSettings = new GlucoseSettings();
                glucoseSettings.setDisplayUnit(cursor.getString(cursor.getColumnIndex("DisplayUnit")));
                // Both the mmol and the mg/dL ranges are read from their own columns; no
                // conversion between the units happens here.
                glucoseSettings.setTargetStartValue_mmol(cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mmol")));
                glucoseSettings.setTargetEndValue_mmol(cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mmol")));
                glucoseSettings.setTargetStartValue_mgdl(cursor.getFloat(cursor.getColumnIndex("TargetStartValue_mgdl")));
                glucoseSettings.setTargetEndValue_mgdl(cursor.getFloat(cursor.getColumnIndex("TargetEndValue_mgdl")));
            }
        } catch (Exception e) {
            Log.e(TAG, "getGlucoseSettingsForUser()", e);
            log.error(TAG + " getGlucoseSettingsForUser() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return glucoseSettings;
    }

    /**
     * @return the activity sensor settings of userId, or null when none are stored.
     */
    public ActivitySensorSettings getActivitySensorSettingsForUser(int userId) {
        ActivitySensorSettings settings = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cur = null;
        try {
            // Same soft-delete filter as the other readers, but this one uses the userId passed
            // in.
            cur = database.query("ASSettings", null, "UserId=? AND ifnull(IsDeleted,0)=0", new String[]{String.valueOf(userId)}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                settings = new ActivitySensorSettings();
                settings.setUserId(cur.getInt(cur.getColumnIndex("UserId")));
                settings.setGoalSteps(cur.getInt(cur.getColumnIndex("GoalSteps")));
                settings.setWeightKg(cur.getInt(cur.getColumnIndex("WeightKg")));
                settings.setWeightPound(cur.getInt(cur.getColumnIndex("WeightPound")));
                settings.setStrideWalkCM(cur.getInt(cur.getColumnIndex("StrideWalkCm")));
                settings.setStrideWalkFt(cur.getInt(cur.getColumnIndex("StrideWalkFt")));
                settings.setStrideWalkInch(cur.getInt(cur.getColumnIndex("StrideWalkInch")));
                settings.setStrideRunCM(cur.getInt(cur.getColumnIndex("StrideRunCm")));
                settings.setStrideRunFt(cur.getInt(cur.getColumnIndex("StrideRunFt")));
                settings.setStrideRunInch(cur.getInt(cur.getColumnIndex("StrideRunInch")));
                settings.setCreatedDate(cur.getString(cur.getColumnIndex("CreatedDate")));
                settings.setUpdatedDate(cur.getString(cur.getColumnIndex("UpdatedDate")));
                settings.setRevision(cur.getInt(cur.getColumnIndex("Revision")));
                settings.setDeletedDate(cur.getString(cur.getColumnIndex("DeletedDate")));
                // Integer flag columns become booleans with > 0, so 1 reads true and 0 reads
                // false. IsNewRecord, AlarmStatus and Over100PctGoal below use the same mapping.
                settings.setIsDeleted(cur.getInt(cur.getColumnIndex("IsDeleted")) > 0);
                settings.setGlobalTime(cur.getString(cur.getColumnIndex("GlobalTime")));
                settings.setIsNewRecord(cur.getInt(cur.getColumnIndex("IsNewRecord")) > 0);
                settings.setSource(cur.getString(cur.getColumnIndex("Source")));
                settings.setUpdatedSource(cur.getString(cur.getColumnIndex("UpdatedSource")));
                settings.setGoalUnit(cur.getInt(cur.getColumnIndex("GoalUnit")));
                settings.setGoalSleep(cur.getInt(cur.getColumnIndex("GoalSleep")));
                settings.setAlarmStatus(cur.getInt(cur.getColumnIndex("AlarmStatus")) > 0);
                settings.setAlarmHour(cur.getInt(cur.getColumnIndex("AlarmHour")));
                settings.setAlarmMinute(cur.getInt(cur.getColumnIndex("AlarmMinute")));
                settings.setMacAddress(cur.getString(cur.getColumnIndex("MACAddress")));
                settings.setOver100PctGoal(cur.getInt(cur.getColumnIndex("Over100PctGoal")) > 0);
                settings.setCalorieBurnedPerStep(cur.getInt(cur.getColumnIndex("CalorieBurnedPerStep")));
                settings.setBMR(cur.getInt(cur.getColumnIndex("BMR")));
                settings.setCalorieGoal(cur.getInt(cur.getColumnIndex("CalorieGoal")));
                // setGoal is filled from the same GoalSteps column as setGoalSteps, so both hold
                // the same number.
                settings.setGoal(cur.getInt(cur.getColumnIndex("GoalSteps")));
            }
        } catch (Exception e) {
            Log.e(TAG, "getActivitySensorSettingsForUser()", e);
            log.error(TAG + " getActivitySensorSettingsForUser() - ", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return settings;
    }

    /**
     * @return the automatic synchronisation choices of the current user, or null when none are
     * stored.
     */
    public UserSynchronizationSettings getAutomaticSynchronizationSettingsForUser() {
        UserSynchronizationSettings syncSettings = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("UserSyncSettings", null, "UserId=? AND ifnull(IsDeleted,0)=0", new String[]{String.valueOf(Constants.USER_ID)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                syncSettings = new UserSynchronizationSettings();
                // The three sync switches are integer flags mapped with > 0, as in the activity
                // sensor reader.
                syncSettings.setIsAutoSync(cursor.getInt(cursor.getColumnIndex("IsAutoSync")) > 0);
                syncSettings.setWireless(cursor.getInt(cursor.getColumnIndex("Wireless")) > 0);
                syncSettings.setMobileDataConnection(cursor.getInt(cursor.getColumnIndex("MobileDataConnection")) > 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAutomaticSynchronizationSettingsForUser()", e);
            log.error(TAG + " getAutomaticSynchronizationSettingsForUser() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return syncSettings;
    }

    /**
     * Stores the activity sensor settings as a new ASSettings row and queues it for sync.
     *
     * @return the new row id, or -1 when the insert failed.
     */
    public long insertASSettingsForHC(ActivitySensorSettings settings) {
        // -1 is also what SQLiteDatabase.insert returns on failure, so a failed insert and a
        // thrown exception give the caller the same result.
        long rowId = -1;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // Columns that are set only on insert are added to the shared values: creation date,
            // source, and the two flags. ContentValues stores the booleans as 1 and 0.
            ContentValues values = getASSettingsContentValues(settings);
            values.put("CreatedDate", settings.getCreatedDate());
            values.put("IsDeleted", false);
            values.put("IsNewRecord", true);
            values.put("Source", settings.getSource());
            rowId = database.insert("ASSettings", null, values);
            // Only a row that was actually written is queued for sync.
            if (rowId > 0) {
                // There is no transaction around the two writes. If manageHistory throws, the
                // ASSettings row stays written, the catch logs the error, and the row id is still
                // returned, but nothing is queued.
                manageHistory(database, settings.getUserId());
            }
        } catch (Exception e) {
            Log.e(TAG, "insertASSettingsForHC()", e);
            log.error(TAG + " insertASSettingsForHC() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return rowId;
    }

    /**
     * Writes the activity sensor settings over the user's ASSettings row and queues it for sync.
     *
     * @return the number of rows updated.
     */
    public int updateASSettingsForHC(ActivitySensorSettings settings) {
        int rows = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = getASSettingsContentValues(settings);
            // CreatedDate, Source and IsDeleted are not in the values, so the update leaves them
            // as they are on the row.
            values.put("IsNewRecord", false);
            // The where clause matches on UserId alone, with no IsDeleted filter, so every
            // ASSettings row of the user is overwritten. If the user has no row, 0 is returned and
            // nothing is inserted.
            rows = database.update("ASSettings", values, "UserId=?", new String[]{String.valueOf(settings.getUserId())});
            // Sync is queued only when at least one row changed.
            if (rows > 0) {
                manageHistory(database, settings.getUserId());
            }
        } catch (Exception e) {
            Log.e(TAG, "updateASSettingsForHC()", e);
            log.error(TAG + " updateASSettingsForHC() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return rows;
    }

    /**
     * Builds the columns that insert and update share. The keys must match the ASSettings column
     * names; for example, getStrideWalkCM goes to StrideWalkCm.
     */
    private ContentValues getASSettingsContentValues(ActivitySensorSettings settings) {
        ContentValues values = new ContentValues();
        values.put("UserId", settings.getUserId());
        values.put("GoalSteps", settings.getGoalSteps());
        values.put("WeightKg", settings.getWeightKg());
        values.put("WeightPound", settings.getWeightPound());
        values.put("StrideWalkCm", settings.getStrideWalkCM());
        values.put("StrideWalkFt", settings.getStrideWalkFt());
        values.put("StrideWalkInch", settings.getStrideWalkInch());
        values.put("StrideRunCm", settings.getStrideRunCM());
        values.put("StrideRunFt", settings.getStrideRunFt());
        values.put("StrideRunInch", settings.getStrideRunInch());
        values.put("GoalUnit", settings.getGoalUnit());
        values.put("GoalSleep", settings.getGoalSleep());
        values.put("AlarmStatus", settings.getAlarmStatus());
        values.put("AlarmHour", settings.getAlarmHour());
        values.put("AlarmMinute", settings.getAlarmMinute());
        values.put("MACAddress", settings.getMacAddress());
        values.put("Over100PctGoal", settings.getOver100PctGoal());
        values.put("CalorieBurnedPerStep", settings.getCalorieBurnedPerStep());
        values.put("BMR", settings.getBMR());
        values.put("CalorieGoal", settings.getCalorieGoal());
        // UpdatedDate, Revision, GlobalTime and UpdatedSource come from the settings object as
        // given; no value is stamped here.
        values.put("UpdatedDate", settings.getUpdatedDate());
        values.put("Revision", settings.getRevision());
        values.put("GlobalTime", settings.getGlobalTime());
        values.put("UpdatedSource", settings.getUpdatedSource());
        return values;
    }

    /**
     * Queues the user's ASSettings row in SynchronizationQueue, the way the measurement helpers
     * queue their rows.
     */
    private void manageHistory(SQLiteDatabase database, int userId) {
        // Reads back every ASSettings row of the user, soft-deleted ones too, on the caller's open
        // handle, so the row just written is included.
        Cursor cursor = database.query("ASSettings", null, "UserId=?", new String[]{String.valueOf(userId)}, null, null, null);
        // A null result from getJSONString means nothing is added to the queue.
        String recordData = CommonDataHelper.getJSONString(context, cursor);
        // The cursor is closed before the queue insert, since only the JSON string is needed from
        // here on.
        cursor.close();
        if (recordData != null) {
            ContentValues queueValues = new ContentValues();
            queueValues.put("UserId", userId);
            queueValues.put("TableName", "ASSettings");
            queueValues.put("RecordData", recordData);
            // The queue insert's return value is not checked, so the caller's result reflects only
            // the ASSettings write.
            database.insert("SynchronizationQueue", null, queueValues);
        }
    }
}
