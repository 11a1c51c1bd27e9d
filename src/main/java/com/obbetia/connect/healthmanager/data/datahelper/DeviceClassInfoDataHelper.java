/*
 * Syncs DeviceClassInfo records into the local SQLite table and reads per-language info text back
 * out. processDeviceClassInfoList runs a COUNT query on each record's Id, sorts the records into
 * new and existing lists, then inserts the new ones and updates the existing ones by Id. The
 * getters each fetch the newest non-deleted Info row for the current language, from the ScaleInfo,
 * BPInfo, GlucoseInfo or DeviceClassInfo table. Every database method opens the database through
 * the DatabaseManager singleton and closes it in a finally block. Errors are logged and swallowed,
 * so callers get 0 or an empty string rather than an exception.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.DeviceClassInfo;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceClassInfoDataHelper {

    /**
     * Errors are written both to this SLF4J logger and to Android's Log under TAG, so each failure
     * shows up in both outputs.
     */
    private final Logger log = LoggerFactory.getLogger(CommonDataHelper.class);
    private static final String TAG = "DeviceClassInfo";

    private Context mContext;

    public DeviceClassInfoDataHelper(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Collects updated DeviceClassInfo, inserting new entries and updating existing ones.
     */
    public void processDeviceClassInfoList(ArrayList<DeviceClassInfo> updateddeviceClassInfoList) {

        ArrayList<DeviceClassInfo> insertDeviceClassInfoList = new ArrayList<DeviceClassInfo>();
        ArrayList<DeviceClassInfo> updateDeviceClassInfoList = new ArrayList<DeviceClassInfo>();

        // Each record costs its own COUNT query, and each query opens and closes the database. All
        // records are sorted before anything is written. For example, if Id 5 is stored and Id 9
        // is not, 5 goes to the update list and 9 to the insert list. If the input repeats an Id
        // that is not yet stored, both copies go to the insert list.
        for (DeviceClassInfo deviceClassInfo : updateddeviceClassInfoList) {
            int count = checkDeviceClassInfoAlreadyExists(deviceClassInfo.getId());
            if (count > 0) {
                updateDeviceClassInfoList.add(deviceClassInfo);
            } else {
                insertDeviceClassInfoList.add(deviceClassInfo);
            }
        }
        // New records are inserted before existing ones are updated. Each batch opens its own
        // database handle, and an empty batch just opens and closes it.
        insertDeviceClassInfo(insertDeviceClassInfoList);
        updateDeviceClassInfo(updateDeviceClassInfoList);

        // The caller's list is emptied too, so a caller must not expect the records to still be
        // there after this call returns.
        updateddeviceClassInfoList.clear();
        insertDeviceClassInfoList.clear();
        updateDeviceClassInfoList.clear();
    }

    /**
     * Stores new DeviceClassInfo
     */
    private void insertDeviceClassInfo(ArrayList<DeviceClassInfo> insertDeviceClassInfoList) {
        // Each openDatabase call here is paired with the closeDatabase call in the finally block.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // There is no transaction around the loop. If one row throws, the loop stops, rows already
        // inserted stay, and the rest of the batch is skipped.
        try {
            for (DeviceClassInfo deviseClassInfo : insertDeviceClassInfoList) {
                ContentValues contentValues = new ContentValues();

                // Id is written on insert, while the update path leaves it out and uses it only as
                // the WHERE key.
                contentValues.put("Id", deviseClassInfo.getId());
                contentValues.put("Info", deviseClassInfo.getInfo());
                contentValues.put("Culture", deviseClassInfo.getCulture());
                contentValues.put("Type", deviseClassInfo.getType());
                contentValues.put("CreatedDate", deviseClassInfo.getCreatedDate());
                contentValues.put("CreatedBy", deviseClassInfo.getCreatedBy());
                contentValues.put("UpdatedDate", deviseClassInfo.getUpdatedDate());
                contentValues.put("UpdatedBy", deviseClassInfo.getUpdatedBy());
                contentValues.put("DeletedDate", deviseClassInfo.getDeletedDate());
                contentValues.put("DeletedBy", deviseClassInfo.getDeletedBy());
                // The boolean is stored as 1 or 0. That lets the getters' IsDeleted=? filter with
                // "0" match rows saved with false.
                contentValues.put("IsDeleted", deviseClassInfo.isIsDeleted());
                contentValues.put("Revision", deviseClassInfo.getRevision());

                database.insert("DeviceClassInfo", null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertDeviceClassInfo() - " + e);
            log.error("insertDeviceClassInfo() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Updates the DeviceClassInfo
     */
    private void updateDeviceClassInfo(ArrayList<DeviceClassInfo> updateDeviceClassInfoList) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (DeviceClassInfo deviseClassInfo : updateDeviceClassInfoList) {
                ContentValues contentValues = new ContentValues();

                contentValues.put("Info", deviseClassInfo.getInfo());
                contentValues.put("Culture", deviseClassInfo.getCulture());
                contentValues.put("Type", deviseClassInfo.getType());
                contentValues.put("CreatedDate", deviseClassInfo.getCreatedDate());
                contentValues.put("CreatedBy", deviseClassInfo.getCreatedBy());
                contentValues.put("UpdatedDate", deviseClassInfo.getUpdatedDate());
                contentValues.put("UpdatedBy", deviseClassInfo.getUpdatedBy());
                contentValues.put("DeletedDate", deviseClassInfo.getDeletedDate());
                contentValues.put("DeletedBy", deviseClassInfo.getDeletedBy());
                contentValues.put("IsDeleted", deviseClassInfo.isIsDeleted());
                contentValues.put("Revision", deviseClassInfo.getRevision());
                // Matches on Id, passed as a string argument. If the row is gone by now, the
                // update changes nothing and reports no error.
                database.update("DeviceClassInfo", contentValues,
                        "Id=?",
                        new String[]{String.valueOf(deviseClassInfo.getId())});
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateDeviceClassInfo() - " + e);
            log.error("updateDeviceClassInfo() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Checks if the DeviceClassInfo already exits.
     *
     * @return number of rows with the given id
     */
    private int checkDeviceClassInfoAlreadyExists(int id) {
        // count stays 0 if the query throws, so a failed check sends the record down the insert
        // path.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        try {
            String[] params = new String[1];
            params[0] = String.valueOf(id);

            // COUNT(*) returns exactly one row even when nothing matches. The value is then read
            // back through the column named by this same string.
            String[] columns = new String[]{"COUNT(*)"};

            Cursor cursor = database.query("DeviceClassInfo", columns,
                    "Id=?", params, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkDeviceClassInfoAlreadyExists() - " + e);
            log.error("checkDeviceClassInfoAlreadyExists() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }

    /**
     * fetch the ScaleInfo based on the current culture.
     */
    public String getScaleInfo() {
        // The result starts as an empty string and is returned unchanged when nothing matches or
        // the query fails.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String scaleInfo = "";
        try {
            // If Constants.LANGUAGE is null, toLowerCase throws inside the try. The exception is
            // caught, and the method returns an empty string.
            log.info("getScaleInfo() - LANGUAGE: " + Constants.LANGUAGE.toLowerCase());
            String param1 = Constants.LANGUAGE.toLowerCase();
            String param2 = String.valueOf(0);
            String[] params = new String[]{param1, param2};
            // Both sides are lowercased, so the match ignores case. For example, LANGUAGE "EN"
            // becomes "en" and matches Culture "En". The "1" limit keeps only the row with the
            // latest CreatedDate.
            Cursor cursor = database.query("ScaleInfo",
                    new String[]{"Info"},
                    "Lower(Culture)=? AND IsDeleted=?", params, null, null,
                    "CreatedDate DESC", "1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Because of the limit, this loop appends at most one Info value.
                while (!cursor.isAfterLast()) {
                    scaleInfo += cursor.getString(cursor.getColumnIndex("Info"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getScaleInfo() - " + e);
            log.error("getScaleInfo() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return scaleInfo;
    }

    /**
     * fetch the BloodpressureInfo based on the current culture.
     */
    public String getBloodpressureInfo() {
        // Works like getScaleInfo, but reads the BPInfo table: newest non-deleted row for the
        // current language, or an empty string.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String bloodpressureInfo = "";
        try {
            log.info("getBloodpressureInfo() - LANGUAGE: " + Constants.LANGUAGE.toLowerCase());
            String param1 = Constants.LANGUAGE.toLowerCase();
            String param2 = String.valueOf(0);
            String[] params = new String[]{param1, param2};
            Cursor cursor = database.query("BPInfo",
                    new String[]{"Info"},
                    "Lower(Culture)=? AND IsDeleted=?", params, null, null, "CreatedDate DESC", "1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    bloodpressureInfo += cursor.getString(cursor.getColumnIndex("Info"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getBloodpressureInfo() - " + e);
            log.error("getBloodpressureInfo() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return bloodpressureInfo;
    }

    /**
     * fetch the GlucoseInfo based on the current culture.
     */
    public String getGlucoseInfo() {
        // Works like the other getters against the GlucoseInfo table, but does not log the
        // language first.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String glucoseInfo = "";
        try {
            String param1 = Constants.LANGUAGE.toLowerCase();
            String param2 = String.valueOf(0);
            String[] params = new String[]{param1, param2};
            Cursor cursor = database.query("GlucoseInfo",
                    new String[]{"Info"},
                    "Lower(Culture)=? AND IsDeleted=?", params, null, null, "CreatedDate DESC", "1");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    glucoseInfo += cursor.getString(cursor.getColumnIndex("Info"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getGlucoseInfo() - " + e);
            log.error("getGlucoseInfo() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return glucoseInfo;
    }

    /**
     * fetch the device Class Info of the given type based on the current culture.
     */
    public String getDeviceClassInfo(String infoType) {
        // Also filters on Type. infoType is compared exactly as given, with no lowercasing, unlike
        // the Culture comparison.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String tempofobject = "";
        try {
            log.info("getDeviceClassInfo() - LANGUAGE: " + Constants.LANGUAGE.toLowerCase() + ", infoType: " + infoType);
            String param1 = Constants.LANGUAGE.toLowerCase();
            String param2 = String.valueOf(0);
            // The order of the arguments must follow the placeholders: culture, then the IsDeleted
            // flag "0", then the type.
            String[] params = new String[]{param1, param2, infoType};
            Cursor cursor = database.query("DeviceClassInfo",
                    new String[]{"Info"},
                    "Lower(Culture)=? AND IsDeleted=? AND Type = ?", params, null, null, "CreatedDate DESC", "1");
            // At most one row comes back. If no row matches the language, flag and type, the
            // method returns an empty string.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    tempofobject += cursor.getString(cursor.getColumnIndex("Info"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            // Errors in this method are logged under the label getActivityInfo() rather than
            // getDeviceClassInfo().
            e.printStackTrace();
            Log.e(TAG, "getActivityInfo() - " + e);
            log.error("getActivityInfo() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return tempofobject;
    }

}
