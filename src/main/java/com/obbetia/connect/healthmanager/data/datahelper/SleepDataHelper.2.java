/*
 * Reads and writes sleep records in two SQLite tables: one summary row per user and date in
 * SleepMaster, and timed sample rows in SleepDetails linked by SleepMasterId. Every method opens
 * the database through DatabaseManager, releases it in a finally block only while it is still
 * open, and catches any exception, logging it three times and returning its default value. Summary
 * reads call selectSleepDetailsByMasterId for each row to attach that record's samples. Inserts
 * and the sync lookups key on user id plus Date among rows whose IsDeleted is not set.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state, so every query builds its own column list and arguments, and results
 * are returned as new objects or lists.
 */
public class SleepDataHelper {

    /**
     * Tag for Android logcat output; the same message is also written to the slf4j logger below.
     */
    private static final String TAG = SleepDataHelper.class.getSimpleName();

    /**
     * Named logger shared by every error path here, so failures in this class land in the same log
     * as other output sent to "api_log".
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * @param MeasurementId is matched against the UserId column.
     * @return list of partially transferred, not deleted sleep master objects of that user, each with its sleep details.
     */
    public ArrayList<SleepMeasurements> selectPartiallySleepMeasurementByMeasurementId(int MeasurementId) {
        // The handle is released in the finally block, so each return path also closes it,
        // including after an exception.
        SQLiteDatabase sleepDatasase = DatabaseManager.getInstance().openDatabase();
        // Created before the query so the caller gets an empty list rather than null when nothing
        // matches or an exception is caught.
        ArrayList<SleepMeasurements> partiallysleepMeasurementsList = new ArrayList<SleepMeasurements>();
        try {
            String[] paramArray = {String.valueOf(MeasurementId)};
            String[] param = {"SleepMasterId",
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
                    "UpdatedSource",
                    "IsPartiallyTransferData"};
            // ifnull maps a NULL flag to 0, so rows with no IsDeleted value count as live, and
            // rows with no IsPartiallyTransferData value are left out; only a stored 1 selects the
            // row.
            String where = "UserId = ? AND  ifnull(IsDeleted,0) = 0 AND  ifnull(IsPartiallyTransferData,0) = 1";
            Cursor cursor = sleepDatasase.query("SleepMaster", param, where, paramArray, null, null, null);
            // When this check fails the list stays empty; the close after the block still runs on
            // the returned cursor.
            if (cursor != null && cursor.getCount() > 0) {
                // Replaces the list created above with another empty one before filling it; either
                // way the caller gets a fresh list.
                partiallysleepMeasurementsList = new ArrayList<SleepMeasurements>();
                while (cursor.moveToNext()) {
                    SleepMeasurements sleepMeasurement = new SleepMeasurements();
                    // Each read looks up the column by name from param, so the index sums below
                    // must point at the intended entry; for example 5 + 1 = 6 is "Awake" and 5 + 9
                    // + 1 = 15 is "Revision".
                    sleepMeasurement.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(param[0])));
                    sleepMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(param[1])));
                    sleepMeasurement.setDate(cursor.getString(cursor.getColumnIndex(param[2])));
                    sleepMeasurement.setTotalSleep(cursor.getInt(cursor.getColumnIndex(param[3])));
                    sleepMeasurement.setDeepSleep(cursor.getInt(cursor.getColumnIndex(param[4])));
                    sleepMeasurement.setLightSleep(cursor.getInt(cursor.getColumnIndex(param[5])));
                    sleepMeasurement.setAwake(cursor.getInt(cursor.getColumnIndex(param[5 + 1])));
                    sleepMeasurement.setGoalSleep(cursor.getInt(cursor.getColumnIndex(param[5 + 2])));
                    sleepMeasurement.setComment(cursor.getString(cursor.getColumnIndex(param[5 + 3])));
                    // Boolean flags are true only for a stored 1; any other number, such as 2,
                    // reads as false here.
                    sleepMeasurement.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(param[5 + 4])) == 1));
                    sleepMeasurement.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(param[5 + 5])) == 1));
                    sleepMeasurement.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(param[5 + 6])) == 1));
                    sleepMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(param[5 + 7])));
                    // Optional text columns are read twice: once to test for NULL and again to
                    // store; when NULL the setter is skipped and the object keeps its own default.
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 8])) != null) {
                        sleepMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(param[5 + 8])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9])) != null) {
                        sleepMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(param[5 + 9])));
                    }
                    sleepMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(param[5 + 9 + 1])));
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2])) != null) {
                        sleepMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2])));
                    }
                    // Index 17 is IsDeleted; the where clause already excludes deleted rows, so
                    // this normally reads false.
                    sleepMeasurement.setIsDeleted((cursor.getInt(cursor.getColumnIndex(param[5 + 9 + 2 + 1])) == 1));
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1])) != null) {
                        sleepMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1])));
                    }
                    // Source is stored without a NULL check, unlike GlobalTime and UpdatedSource
                    // around it.
                    sleepMeasurement.setSource(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1])));
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1 + 1])) != null) {
                        sleepMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1 + 1])));
                    }
                    // Index 5 + 9 + 2 + 1 + 1 + 1 + 1 + 1 = 21, the last column,
                    // IsPartiallyTransferData.
                    sleepMeasurement.setIsPartiallyTransferData((cursor.getInt(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1 + 1 + 1])) == 1));
                    // Runs a second query for each master row while this cursor is still open;
                    // that call opens and closes the database through DatabaseManager within this
                    // method's own open and close.
                    sleepMeasurement.getSleepDetails().addAll(selectSleepDetailsByMasterId(sleepMeasurement.getSleepMasterId()));
                    partiallysleepMeasurementsList.add(sleepMeasurement);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "SelectPartiallySleepMeasurementByMeasurementId() - " + e);
            log.error("SelectPartiallySleepMeasurementByMeasurementId() - " + e);
        } finally {
            if (sleepDatasase != null && sleepDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // May be partly filled if an exception was thrown partway through the rows, since rows
        // added before the failure stay in the list.
        return partiallysleepMeasurementsList;
    }

    /**
     * @param sleepDo specific sleep object.
     * @return number of time when is there duplicate record.
     */
    private int checkForDuplicateByUserId(SleepMeasurements sleepDo) {
        // Called from insertSleepMeasurement while that method already holds its own handle, so
        // this open and close pair sits inside the caller's pair.
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        int nDuplicate = 0;
        try {
            String[] paramArray = {String.valueOf(sleepDo.getUserId()), sleepDo.getDate()};
            String[] param = {"count(*)"};
            // Counts live rows for the same user and date; the insert goes ahead only when this is
            // 0.
            String where = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0";
            Cursor cursor = sleepDatabase.query("SleepMaster", param, where, paramArray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Selecting "count(*)" makes the result column carry that same name, which is why
                // the lookup by param[0] finds it; for example two live rows for user 3 on one
                // date give 2.
                nDuplicate = cursor.getInt(cursor.getColumnIndex(param[0]));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkForDuplicateByUserId() - " + e);
            log.error("checkForDuplicateByUserId() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // Stays 0 when an exception is caught, which the insert treats the same as finding no
        // duplicate.
        return nDuplicate;
    }


    /**
     * @param sourceTime of the measurements which has to check for already exists or no.
     * @return global Time which is assigned to the server.
     */
    public String checkMeasurementAlreadyExists(String sourceTime) {
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        String strGloablTime = null;
        try {
            String[] paramArray = {sourceTime};
            String[] param = {"GlobalTime"};
            // Matches on Source alone, with no user, date or IsDeleted filter, so a deleted row or
            // another user's row with the same source value also counts.
            String where = "Source = ?";
            Cursor cursor = sleepDatabase.query("SleepMaster", param, where, paramArray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read; its GlobalTime may itself be NULL, giving null just
                // as when no row matches.
                strGloablTime = cursor.getString(cursor.getColumnIndex(param[0]));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkMeasurementAlreadyExists() - " + e);
            log.error("checkMeasurementAlreadyExists() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return strGloablTime;
    }

    /**
     * @param sleepMeasurement is the data to insert locally after sync
     * @return @SleepMeasurement sleepMeasurement object from local database.
     */
    public SleepMeasurements checkDuplicateForInsertWhileSync(SleepMeasurements sleepMeasurement) {
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        // Returned even when nothing matches; in that case none of its setters are called, so the
        // caller sees the object's defaults.
        SleepMeasurements SleepMeasurement = new SleepMeasurements();
        try {
            String whereCondition = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0";
            // Uses the current Constants.USER_ID rather than the user id on the passed object;
            // only its date is taken from the argument.
            String[] selectionCondition = {String.valueOf(Constants.USER_ID), sleepMeasurement.getDate()};
            String[] columns = {"SleepMasterId",
                    "GlobalTime",
                    "Source"};
            Cursor cursor = sleepDatabase.query("SleepMaster", columns, whereCondition, selectionCondition, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // If several live rows share the user and date, only the first one the query
                // returns is used.
                cursor.moveToFirst();
                SleepMeasurement.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                // Source is copied here without the NULL test that GlobalTime gets below.
                SleepMeasurement.setSource(cursor.getString(cursor.getColumnIndex(columns[2])));
                if (cursor.getString(cursor.getColumnIndex(columns[1])) != null) {
                    SleepMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[1])));
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkDuplicateForInsertWhileSync() - " + e);
            log.error("checkDuplicateForInsertWhileSync() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurement;
    }

    /**
     * @param sleepMeasurement is the data to update locally after sync
     * @return @SleepMeasurement sleepMeasurement object from local database.
     */
    public SleepMeasurements checkDuplicateForUpdateWhileSync(SleepMeasurements sleepMeasurement) {
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements SleepMeasurement = new SleepMeasurements();
        try {
            // Source <> ? leaves out the row that came from the same source; in SQL a NULL Source
            // is never unequal to anything, so rows with no Source are also left out.
            String whereCondition = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0 AND Source <> ?";
            // selectionArgs are bound as strings, and Android rejects a null bind value with an
            // exception, so a null date or source ends in the catch block and returns the empty
            // object.
            String[] selectionCondition = {String.valueOf(Constants.USER_ID), sleepMeasurement.getDate(), sleepMeasurement.getSource()};
            String[] columns = {"SleepMasterId",
                    "GlobalTime"};
            Cursor cursor = sleepDatabase.query("SleepMaster", columns, whereCondition, selectionCondition, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only SleepMasterId and GlobalTime are filled, so a non-empty result means
                // another live record on this date came from a different source.
                SleepMeasurement.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                if (cursor.getString(cursor.getColumnIndex(columns[1])) != null) {
                    SleepMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[1])));
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkDuplicateForUpdateWhileSync() - " + e);
            log.error("checkDuplicateForUpdateWhileSync() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurement;
    }

    /**
     * @param sleepDo specific sleep object.
     * @return number of time when is there duplicate record.
     */
    public int checkDuplicateForUpdate(SleepMeasurements sleepDo) {
        SQLiteDatabase sleepDatasase = DatabaseManager.getInstance().openDatabase();
        int nDuplicate = 0;
        try {
            // The record's own SleepMasterId is passed so it is not counted against itself; for
            // example live rows 5 and 9 share a user and date, and checking row 5 gives 1.
            String[] paramArray = {String.valueOf(sleepDo.getUserId()), sleepDo.getDate(), String.valueOf(sleepDo.getSleepMasterId())};
            String[] param = {"count(*)"};
            String where = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0 AND SleepMasterId <> ?";
            Cursor cursor = sleepDatasase.query("SleepMaster", param, where, paramArray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // A count above 0 means another live row already holds this user and date; 0 is
                // also returned after a caught exception.
                nDuplicate = cursor.getInt(cursor.getColumnIndex(param[0]));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkDuplicateForUpdate() - " + e);
            log.error("checkDuplicateForUpdate() - " + e);
        } finally {
            if (sleepDatasase != null && sleepDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return nDuplicate;
    }

    /**
     * @param sleepMasterId is a sleepMaster id.
     * @return sleepDetailList a list of sleepDetail object.
     */
    public ArrayList<SleepDetails> selectSleepDetailsByMasterId(int sleepMasterId) {
        SQLiteDatabase wakeUpDatasase = DatabaseManager.getInstance().openDatabase();
        // Returned empty, not null, when there are no samples or an exception is caught, so
        // callers can addAll without a check.
        ArrayList<SleepDetails> sleepDetailList = new ArrayList<SleepDetails>();
        try {
            String[] param = {"SleepDetailId",
                    "SleepMasterId",
                    "UserId",
                    "Datetime",
                    "ByteValue",
                    "SleepMode",
                    "DeviceId",
                    "CreatedDate",
                    "GlobalTime",
                    "Source",
                    "IsDeleted"};
            // No IsDeleted filter here, unlike the single-detail lookup below, so deleted samples
            // are returned as well, with their flag set.
            String where = "SleepMasterId=?";
            String[] paraAarray = {String.valueOf(sleepMasterId)};
            // The last argument orders rows by Datetime ascending, so samples come back in time
            // order when the stored format sorts as text.
            Cursor cursor = wakeUpDatasase.query("SleepDetails", param, where, paraAarray, null, null, "Datetime");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SleepDetails wakeUpObj = new SleepDetails();
                    wakeUpObj.setSleepDetailId(cursor.getInt(cursor.getColumnIndex(param[0])));
                    wakeUpObj.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(param[1])));
                    wakeUpObj.setUserId(cursor.getInt(cursor.getColumnIndex(param[2])));
                    wakeUpObj.setDatetime(cursor.getString(cursor.getColumnIndex(param[3])));
                    // Index 3 + 1 = 4 is "ByteValue"; the sums continue up to 3 + 7 = 10, which is
                    // "IsDeleted".
                    wakeUpObj.setByteValue(cursor.getInt(cursor.getColumnIndex(param[3 + 1])));
                    wakeUpObj.setSleepMode(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1])));
                    wakeUpObj.setDeviceId(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1])));
                    if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])) != null) {
                        wakeUpObj.setCreatedDate(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])) != null) {
                        wakeUpObj.setGlobalTime(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])) != null) {
                        wakeUpObj.setSource(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])));
                    }
                    // Here any positive value counts as deleted, while the master reads only
                    // accept 1; a stored 2 is true in this method and false there.
                    wakeUpObj.setIsDeleted((cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1 + 1])) > 0));
                    sleepDetailList.add(wakeUpObj);
                }
            }
            // This method checks the cursor for null before closing, unlike the master queries
            // above.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepDetailsByMasterId() - " + e);
            log.error("selectSleepDetailsByMasterId() - " + e);
        } finally {
            if (wakeUpDatasase != null && wakeUpDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepDetailList;
    }


    /**
     * @param sleepDetailId is a sleepdetail id.
     * @return wakeUpObj the not deleted sleepDetail object with that id, or null if there is none.
     */
    public SleepDetails selectSleepDetailsBySleepDetailId(int sleepDetailId) {
        SQLiteDatabase wakeUpDatasase = DatabaseManager.getInstance().openDatabase();
        // Starts null and stays null when no live row has this id or when an exception is caught,
        // so callers must check for null.
        SleepDetails wakeUpObj = null;
        try {
            String[] param = {"SleepDetailId",
                    "SleepMasterId",
                    "UserId",
                    "Datetime",
                    "ByteValue",
                    "SleepMode",
                    "DeviceId",
                    "CreatedDate",
                    "GlobalTime",
                    "Source",
                    "IsDeleted"};
            // Filters out deleted samples, so a row that selectSleepDetailsByMasterId would return
            // can be missing here.
            String where = "SleepDetailId = ? And ifNull(IsDeleted, 0) = 0";
            String[] paraAarray = {String.valueOf(sleepDetailId)};
            Cursor cursor = wakeUpDatasase.query("SleepDetails", param, where, paraAarray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // SleepDetailId is used as the key, so at most the first row is read.
                cursor.moveToFirst();
                wakeUpObj = new SleepDetails();
                wakeUpObj.setSleepDetailId(cursor.getInt(cursor.getColumnIndex(param[0])));
                wakeUpObj.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(param[1])));
                wakeUpObj.setUserId(cursor.getInt(cursor.getColumnIndex(param[2])));
                wakeUpObj.setDatetime(cursor.getString(cursor.getColumnIndex(param[3])));
                wakeUpObj.setByteValue(cursor.getInt(cursor.getColumnIndex(param[3 + 1])));
                wakeUpObj.setSleepMode(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1])));
                wakeUpObj.setDeviceId(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1])));
                if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])) != null) {
                    wakeUpObj.setCreatedDate(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])));
                }
                if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])) != null) {
                    wakeUpObj.setGlobalTime(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])));
                }
                if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])) != null) {
                    wakeUpObj.setSource(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])));
                }
                // Because the where clause keeps only rows whose IsDeleted is NULL or 0, this
                // normally reads false.
                wakeUpObj.setIsDeleted((cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1 + 1])) > 0));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepDetailsBySleepDetailId() - " + e);
            log.error("selectSleepDetailsBySleepDetailId() - " + e);
        } finally {
            if (wakeUpDatasase != null && wakeUpDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return wakeUpObj;
    }

    /**
     * @param sleepDO is the object of @SleepMeasurements
     * @return rowId of the inserted record, 0 if a duplicate exists or an error occurs, -1 if the insert fails
     */
    public int insertSleepMeasurement(SleepMeasurements sleepDO) {
        SQLiteDatabase sleepDataBase = DatabaseManager.getInstance().openDatabase();
        // Starts at 0 and keeps that value when a duplicate is found or an exception happens
        // before the insert.
        int rowId = 0;
        try {
            // The duplicate check runs before any values are built, so an existing live row for
            // the same user and date stops the insert with a result of 0.
            int nDuplicate = checkForDuplicateByUserId(sleepDO);
            if (nDuplicate == 0) {
                // Only these columns are written; fields such as UpdatedDate, Revision and
                // IsPartiallyTransferData are left to their column defaults in the table.
                ContentValues contentValues = new ContentValues();
                contentValues.put("UserId", sleepDO.getUserId());
                contentValues.put("Date", sleepDO.getDate());
                contentValues.put("TotalSleep", sleepDO.getTotalSleep());
                contentValues.put("DeepSleep", sleepDO.getDeepSleep());
                contentValues.put("LightSleep", sleepDO.getLightSleep());
                contentValues.put("Awake", sleepDO.getAwake());
                contentValues.put("GoalSleep", sleepDO.getGoalSleep());

                contentValues.put("Comment", sleepDO.getComment());
                // Boolean values are stored as 1 or 0, which matches the == 1 tests used when
                // master rows are read back.
                contentValues.put("IsAddedManually", sleepDO.isIsAddedManually());
                contentValues.put("IncludeInGraph", sleepDO.isIncludeInGraph());
                contentValues.put("IsUpdatedManually", sleepDO.isIsUpdatedManually());

                contentValues.put("DeviceId", sleepDO.getDeviceId());
                contentValues.put("CreatedDate", sleepDO.getCreatedDate());
                contentValues.put("IsDeleted", sleepDO.isIsDeleted());

                contentValues.put("GlobalTime", sleepDO.getGlobalTime());
                contentValues.put("Source", sleepDO.getSource());

                // SQLiteDatabase.insert returns the new row id as a long, or -1 on failure; the
                // cast keeps the low 32 bits, so row ids above Integer.MAX_VALUE would not come
                // back intact.
                rowId = (int) sleepDataBase.insert("SleepMaster", null, contentValues);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertSleepMeasurement() - " + e);
            log.error("insertSleepMeasurement() - " + e);
        } finally {
            if (sleepDataBase != null && sleepDataBase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // The caller can tell the three results apart: a positive row id, 0 for a duplicate or
        // caught exception, and -1 for a failed insert.
        return rowId;
    }

}
