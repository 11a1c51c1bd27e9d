/*
 * Looks up the active user and that user's stored details, and deletes a user's rows across the
 * database. Each method opens the database from the DatabaseManager singleton and, in its finally
 * block, closes its cursors and then calls closeDatabase if the database is still open. Failures
 * are logged to both Logcat and slf4j, never rethrown. A caller sees them only as the default
 * result: 0 from getUserId, null from getCurrentUserDetails, and no change after a rolled-back
 * delete.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.UserDetails;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and deletes rows of the User table. Each method opens the shared database through
 * DatabaseManager and closes it in finally.
 */
public class UserDataHelper {
    /**
     * Tag for android.util.Log, also used as the prefix of the slf4j messages.
     */
    private static final String TAG = "UserDataHelper";

    private final Logger log = LoggerFactory.getLogger(UserDataHelper.class);

    /**
     * Tables whose rows are kept when a user is deleted: master data shared by every user.
     */
    private static final String MASTER_TABLES = "('AppConfig', 'BPInfo', 'ObbetiaDevices', 'DeviceClassInfo', 'DeviceClasses', 'Devices', 'GlucoseInfo',"
            + " 'LegalInformation', 'LookUpMaster', 'LookupDetails', 'ReleaseVersionMasterTable', 'ScaleInfo', 'android_metadata', 'sqlite_sequence')";

    public UserDataHelper() {
    }

    /**
     * @return the UserId of the active user (User.IsLastActive = 1), or 0 when none is active.
     */
    public int getUserId() {
        // Stays 0 when no row is active or the query throws.
        int userId = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // Ordering by UserId descending with limit 1 picks the highest id when several rows
            // are active. For example, with users 3 and 7 both at IsLastActive=1, the result is 7.
            cursor = database.query("User", new String[]{"UserId"}, "IsLastActive=?", new String[]{"1"}, null, null, "UserId DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                userId = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getUserId()", e);
            log.error(TAG + " getUserId() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Close is skipped if the database has already been closed, so the DatabaseManager
            // open and close calls stay paired.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return userId;
    }

    /**
     * Reads the User row of userId. DOB is stored as epoch milliseconds and handed on in the
     * "yyyy-MM-dd'T'HH:mm:ss" form the login screen parses.
     *
     * @return the user's details, or null when no row has that id.
     */
    public UserDetails getCurrentUserDetails(int userId) {
        UserDetails userDetails = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // A null column list selects every column; the values below are then read by column
            // name through getColumnIndex.
            cursor = database.query("User", null, "UserId=?", new String[]{String.valueOf(userId)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                userDetails = new UserDetails();
                userDetails.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                userDetails.setDeviceId(cursor.getString(cursor.getColumnIndex("DeviceId")));
                userDetails.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
                userDetails.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
                // Formatting uses the device's default time zone and locale, so the same stored
                // milliseconds can show a different calendar day on devices set to different
                // zones.
                SimpleDateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                userDetails.setDOB(dobFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("DOB")))));
                userDetails.setGender(cursor.getInt(cursor.getColumnIndex("Gender")));
                userDetails.setHeightCm(cursor.getInt(cursor.getColumnIndex("HeightCM")));
                userDetails.setHeightFeet(cursor.getInt(cursor.getColumnIndex("HeightFeet")));
                userDetails.setHeightInch(cursor.getInt(cursor.getColumnIndex("HeightInch")));
                userDetails.setEmail(cursor.getString(cursor.getColumnIndex("EmailId")));
                userDetails.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
                userDetails.setFinalIdentifier(cursor.getString(cursor.getColumnIndex("FinalIdentifier")));
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentUserDetails()", e);
            log.error(TAG + " getCurrentUserDetails() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return userDetails;
    }

    /**
     * Removes the user and every row that belongs to it: all rows with that UserId in each table
     * that has a UserId column, master tables left out. Runs in one transaction.
     */
    public void deleteUser(int userId, Context context) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor tables = null;
        try {
            ArrayList<String> userTables = new ArrayList<>();
            // Every table in sqlite_master whose name is not in MASTER_TABLES is a candidate.
            tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN " + MASTER_TABLES, null);
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                Cursor columns = database.rawQuery("PRAGMA table_info(" + table + ")", null);
                while (columns.moveToNext()) {
                    if ("UserId".equalsIgnoreCase(columns.getString(columns.getColumnIndex("name")))) {
                        userTables.add(table);
                        break;
                    }
                }
                columns.close();
            }
            // Discovery runs before the transaction begins, so only the deletes are inside it.
            database.beginTransaction();
            try {
                for (String table : userTables) {
                    // One of the deletes throwing skips setTransactionSuccessful, so
                    // endTransaction rolls back every delete made so far and the user is left
                    // intact.
                    int rows = database.delete(table, "UserId=?", new String[]{String.valueOf(userId)});
                    Log.d(TAG, "deleteUser() - " + table + " : " + rows);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // The count is of tables checked, including those where no row matched.
            log.info(TAG + " deleteUser() - user " + userId + " removed from " + userTables.size() + " tables");
        } catch (Exception e) {
            Log.e(TAG, "deleteUser()", e);
            log.error(TAG + " deleteUser() - ", e);
        } finally {
            if (tables != null) {
                tables.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }
}
