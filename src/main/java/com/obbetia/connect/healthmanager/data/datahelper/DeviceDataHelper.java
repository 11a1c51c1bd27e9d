/*
 * Maps the device tables of the local SQLite database to Device, DeviceClientRelationship and
 * DeviceClientDetails objects and back. Every public read opens the database through the
 * DatabaseManager singleton, runs one query, and closes the cursor and the database in finally.
 * Any exception is logged to both the Android log and slf4j, and the caller gets the default
 * value: an empty list, null, an empty object, "" or 0. Relationship and details reads share
 * selectRelationships and selectDetails, which sort by id newest first, so a limit of "1" returns
 * the latest row. Writes go through insertRow and updateRow, which stamp dates and revision and
 * then, while the same database is still open, copy the written row into SynchronizationQueue
 * through manageHistory.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the device tables: the Devices and ObbetiaDevices masters, the pairing of a
 * user with a device (DeviceClientRelationship) and the users stored on a scale
 * (DeviceClientDetails). Each method opens the shared database through DatabaseManager and closes
 * it in finally. Changed relationship and detail rows are queued in SynchronizationQueue.
 */
public class DeviceDataHelper {
    /**
     * Tag for android.util.Log; each catch block writes the same failure both here and to the
     * slf4j logger below.
     */
    private static final String TAG = "DeviceDataHelper";

    private static final Logger log = LoggerFactory.getLogger(DeviceDataHelper.class);

    /**
     * Table names and the relationship key column, used in queries and passed to insertRow,
     * updateRow and manageHistory as table and id column; the details table's key is the literal
     * "ID".
     */
    private static final String TAB_RELATIONSHIP = "DeviceClientRelationship";
    private static final String TAB_DETAILS = "DeviceClientDetails";
    private static final String COL_RELATIONSHIP_ID = "DeviceClientRelationshipId";

    /**
     * Markers placed in the Source string of new rows, as the measurement helpers do.
     */
    private static final String DEVICE_CLIENT_RELATIONSHIP_DCR = "DCR";
    private static final String DEVICE_CLIENT_DETAILS_DCD = "DCD";

    /**
     * Only manageHistory uses the context, handing it to CommonDataHelper.getJSONString; the
     * static getDevice(String) needs no instance.
     */
    private Context context;

    public DeviceDataHelper(Context context) {
        this.context = context;
    }

    /**
     * @return the devices that can be added (Devices.ShowDevice = 1), in their Sequence order.
     */
    public ArrayList<Device> getDeviceData() {
        // The list is filled as rows are read, so a failure part way through returns the devices
        // read before it rather than none.
        ArrayList<Device> devices = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // ifnull(IsDeleted,0) lets rows whose IsDeleted is NULL count as live; the same guard
            // appears in every query of this class except getDevice(String).
            cursor = database.query("Devices", null, "ShowDevice=? AND ifnull(IsDeleted,0)=0", new String[]{"1"}, null, null, "Sequence");
            while (cursor != null && cursor.moveToNext()) {
                devices.add(getDevice(cursor));
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceData()", e);
            log.error(TAG + " getDeviceData() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // closeDatabase runs only while the handle is still open; every method here ends with
            // this same finally pattern.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return devices;
    }

    /**
     * @return the Devices row with that name, or null when there is none.
     */
    public static Device getDevice(String deviceName) {
        Device device = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // Deleted rows are not filtered out here; with several rows of one name, ordering by
            // DeviceID with limit 1 returns the one with the lowest id.
            cursor = database.query("Devices", null, "DeviceName=?", new String[]{deviceName}, null, null, "DeviceID", "1");
            if (cursor != null && cursor.moveToFirst()) {
                device = getDevice(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "getDevice()", e);
            log.error(TAG + " getDevice() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return device;
    }

    /**
     * Shared by both device readers; it reads columns by name, so the query must return DeviceID,
     * DeviceClassId, DeviceName and Unit, which both do by selecting all columns, and a missing
     * column throws into the caller's catch.
     */
    private static Device getDevice(Cursor cursor) {
        Device device = new Device();
        device.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceID")));
        device.setDeviceClassId(cursor.getInt(cursor.getColumnIndex("DeviceClassId")));
        device.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
        device.setDeviceUnit(cursor.getString(cursor.getColumnIndex("Unit")));
        return device;
    }

    /**
     * @return the Bluetooth names of the supported devices of a device class (ObbetiaDevices),
     * the lists BluetoothLeApi recognises devices by.
     */
    public ArrayList<String> getObbetiaDevices(int deviceClass) {
        ArrayList<String> deviceNames = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // Selecting only DeviceName lets the loop read it at index 0; ordering by ID keeps the
            // list in table order.
            cursor = database.query("ObbetiaDevices", new String[]{"DeviceName"}, "DeviceClass=? AND ifnull(IsDeleted,0)=0",
                    new String[]{String.valueOf(deviceClass)}, null, null, "ID");
            while (cursor != null && cursor.moveToNext()) {
                deviceNames.add(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "getObbetiaDevices()", e);
            log.error(TAG + " getObbetiaDevices() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return deviceNames;
    }

    /**
     * @return the device family (ObbetiaDevices.DeviceCategory) of a Bluetooth device name, or ""
     * when the name is not a supported device.
     */
    public String getDeviceCategoryByDeviceName(String deviceName) {
        String category = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("ObbetiaDevices", new String[]{"DeviceCategory"}, "DeviceName=? AND ifnull(IsDeleted,0)=0",
                    new String[]{deviceName}, null, null, null, "1");
            // A match whose DeviceCategory is NULL keeps the "" default, so callers only have to
            // test for an empty string.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                category = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceCategoryByDeviceName()", e);
            log.error(TAG + " getDeviceCategoryByDeviceName() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return category;
    }

    /**
     * @return the user's latest pairing with that device, or null when the user has none.
     */
    public DeviceClientRelationship getDeviceClientRelationshipForUserId(int userId, int deviceId) {
        // selectRelationships sorts by id descending, so limit 1 gives the pairing with the
        // highest id.
        ArrayList<DeviceClientRelationship> list = selectRelationships("UserId=? AND DeviceId=? AND ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(userId), String.valueOf(deviceId)}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Same as {@link #getDeviceClientRelationshipForUserId(int, int)} with the device given by its
     * name in Devices.
     */
    public DeviceClientRelationship getDeviceClientRelationshipForUserId(int userId, String deviceName) {
        // The subquery accepts every DeviceID carrying that name, so a pairing with any of them
        // matches; the highest id still wins.
        ArrayList<DeviceClientRelationship> list = selectRelationships(
                "UserId=? AND DeviceId IN (SELECT DeviceID FROM Devices WHERE DeviceName=?) AND ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(userId), deviceName}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the user's pairing with the device of that Bluetooth address (UDID), or an empty one
     * (id 0) when there is none, as the callers test for.
     */
    public DeviceClientRelationship getDeviceClientRelationshipOnUserId(int userId, String udid) {
        ArrayList<DeviceClientRelationship> list = selectRelationships("UserId=? AND UDID=? AND ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(userId), udid}, "1");
        // Unlike the two lookups above, a miss returns a new object rather than null, so callers
        // read its id instead of testing for null.
        return list.isEmpty() ? new DeviceClientRelationship() : list.get(0);
    }

    /**
     * @return the user's trusted pairings with that device, oldest first.
     */
    public ArrayList<DeviceClientRelationship> getDeviceClientRelationshipsForUserId(int userId, int deviceId) {
        // Only trusted pairings are kept; an IsTrusted of NULL counts as untrusted through ifnull.
        ArrayList<DeviceClientRelationship> list = selectRelationships("UserId=? AND DeviceId=? AND ifnull(IsTrusted,0)=1 AND ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(userId), String.valueOf(deviceId)}, null);
        // selectRelationships returns newest first; reversing in place turns it into oldest first,
        // e.g. ids 9, 5, 2 become 2, 5, 9.
        java.util.Collections.reverse(list);
        return list;
    }

    /**
     * @return every pairing of the user with that device, trusted or not, newest first.
     */
    public ArrayList<DeviceClientRelationship> getAllDeviceClientRelationshipForUserId(int userId, int deviceId) {
        // Without a limit all matching rows come back, in the descending id order of
        // selectRelationships.
        return selectRelationships("UserId=? AND DeviceId=? AND ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(userId), String.valueOf(deviceId)}, null);
    }

    /**
     * @return the id of another pairing of the user that already carries this optional scale
     * name, or 0 when the name is free.
     */
    public int getOptionalDeviceNameByUserIdandDeviceName(int userId, String optionalDeviceName, int relationshipId) {
        int id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // Excluding relationshipId keeps a pairing from clashing with its own name when it is
            // saved again. For example, if user 7 saves pairing 12 as "Bathroom", a match on
            // pairing 12 is ignored and a match on pairing 15 returns 15. Passing 0 for a pairing
            // not yet stored excludes no row with a positive id.
            cursor = database.query(TAB_RELATIONSHIP, new String[]{COL_RELATIONSHIP_ID},
                    "UserId=? AND OptionalDeviceName=? AND " + COL_RELATIONSHIP_ID + "<>? AND ifnull(IsDeleted,0)=0",
                    new String[]{String.valueOf(userId), optionalDeviceName, String.valueOf(relationshipId)}, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getOptionalDeviceNameByUserIdandDeviceName()", e);
            log.error(TAG + " getOptionalDeviceNameByUserIdandDeviceName() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return id;
    }

    /**
     * Common reader for the relationship lookups: selection and args form the WHERE clause, limit
     * is a LIMIT string or null for all rows, and rows come in descending id order. A failure
     * while reading returns the rows mapped so far.
     */
    private ArrayList<DeviceClientRelationship> selectRelationships(String selection, String[] args, String limit) {
        ArrayList<DeviceClientRelationship> list = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(TAB_RELATIONSHIP, null, selection, args, null, null, COL_RELATIONSHIP_ID + " DESC", limit);
            while (cursor != null && cursor.moveToNext()) {
                DeviceClientRelationship relationship = new DeviceClientRelationship();
                relationship.setId(cursor.getInt(cursor.getColumnIndex(COL_RELATIONSHIP_ID)));
                relationship.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                relationship.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                relationship.setUdid(cursor.getString(cursor.getColumnIndex("UDID")));
                relationship.setDeviceName(cursor.getString(cursor.getColumnIndex("DeviceName")));
                relationship.setOptionalDeviceName(cursor.getString(cursor.getColumnIndex("OptionalDeviceName")));
                relationship.setDeviceUnit(cursor.getInt(cursor.getColumnIndex("DeviceUnit")));
                relationship.setNoOfUsers(cursor.getInt(cursor.getColumnIndex("NoOfCreatedUsers")));
                relationship.setUserDetectionLimits(cursor.getInt(cursor.getColumnIndex("UserDetectionLimits")));
                relationship.setScaleVersion(cursor.getFloat(cursor.getColumnIndex("ScaleFirmwareVersion")));
                relationship.setFirmwareVersion(cursor.getFloat(cursor.getColumnIndex("BTFirmwareVersion")));
                relationship.setBetteryLevel(cursor.getInt(cursor.getColumnIndex("BetteryLevel")));
                // IsTrusted and IsDeleted are stored as integers; only the value 1 maps to true.
                relationship.setTrusted(cursor.getInt(cursor.getColumnIndex("IsTrusted")) == 1);
                relationship.setIsDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                relationship.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                list.add(relationship);
            }
        } catch (Exception e) {
            Log.e(TAG, "selectRelationships()", e);
            log.error(TAG + " selectRelationships() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return list;
    }

    /**
     * Stores a new pairing of a user with a device, queues it for sync and gives the object its
     * row id.
     *
     * @return the new row id, or -1 when the insert failed.
     */
    public long insertIntoDeviceClientRelationship(DeviceClientRelationship relationship) {
        // insertRow puts the Source it writes into this same ContentValues, which is why Source is
        // read back from values below.
        ContentValues values = getRelationshipContentValues(relationship);
        long rowId = insertRow(TAB_RELATIONSHIP, COL_RELATIONSHIP_ID, DEVICE_CLIENT_RELATIONSHIP_DCR, values, relationship.getSource());
        // containsKey covers a failure before Source was put, leaving the object's Source as it
        // was; past that point the written Source is copied back even when the insert itself
        // returned -1.
        if (values.containsKey("Source")) {
            relationship.setSource(values.getAsString("Source"));
        }
        // The row id is narrowed to int to fit the object's id; on -1 the id stays unchanged.
        if (rowId > 0) {
            relationship.setId((int) rowId);
        }
        return rowId;
    }

    /**
     * Writes the pairing back to its row (found by id) and queues it for sync. Unpairing sets
     * IsTrusted 0 and IsDeleted 1 through this call.
     *
     * @return the number of rows updated.
     */
    public int updateDeviceClientRelationship(DeviceClientRelationship relationship) {
        // The values carry no Source, CreatedDate or Revision, so an update keeps those columns;
        // updateRow adds UpdatedDate, GlobalTime and IsDeleted and raises Revision.
        return updateRow(TAB_RELATIONSHIP, COL_RELATIONSHIP_ID, getRelationshipContentValues(relationship), relationship.getId(),
                relationship.isDeleted());
    }

    /**
     * Builds the columns shared by insert and update; bookkeeping columns such as dates, Revision,
     * Source and IsDeleted are added by insertRow or updateRow.
     */
    private ContentValues getRelationshipContentValues(DeviceClientRelationship relationship) {
        ContentValues values = new ContentValues();
        // A user id of 0 or below falls back to Constants.USER_ID, so a relationship built without
        // a user id is stored under that id.
        values.put("UserId", relationship.getUserId() > 0 ? relationship.getUserId() : Constants.USER_ID);
        values.put("DeviceId", relationship.getDeviceId());
        values.put("UDID", relationship.getUdid());
        values.put("DeviceName", relationship.getDeviceName());
        values.put("OptionalDeviceName", relationship.getOptionalDeviceName());
        values.put("DeviceUnit", relationship.getDeviceUnit());
        values.put("NoOfCreatedUsers", relationship.getNoOfUsers());
        values.put("UserDetectionLimits", relationship.getUserDetectionLimits());
        values.put("ScaleFirmwareVersion", relationship.getScaleVersion());
        values.put("BTFirmwareVersion", relationship.getFirmwareVersion());
        values.put("BetteryLevel", relationship.getBetteryLevel());
        // The boolean goes in through ContentValues and is read back in selectRelationships by
        // comparing with 1.
        values.put("IsTrusted", relationship.isTrusted());
        return values;
    }

    /**
     * @return the user stored on the scale of that pairing (the latest not deleted row), or an
     * empty one (id 0) when there is none, as the callers test for.
     */
    public DeviceClientDetails getDeviceClientDetailsOnRelationshipId(int relationshipId) {
        ArrayList<DeviceClientDetails> list = selectDetails("DeviceClientRelationshipID=? AND ifnull(IsDeleted,0)=0",
                new String[]{String.valueOf(relationshipId)}, "1");
        return list.isEmpty() ? new DeviceClientDetails() : list.get(0);
    }

    /**
     * @return every scale user entry of the user, newest first.
     */
    public ArrayList<DeviceClientDetails> getDeviceClientDetailsForCurrentUser(int userId) {
        // No limit: all entries of the user across every pairing.
        return selectDetails("UserId=? AND ifnull(IsDeleted,0)=0", new String[]{String.valueOf(userId)}, null);
    }

    /**
     * @return the scale UUID already given to the user, or 0 when the user has none yet.
     */
    public int GetUuidIfAlreadyExists(int userId) {
        int uuid = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            // ifnull(UUID,0)>0 skips entries with no UUID or a zero UUID, so a user whose entries
            // all lack one gets 0; among the rest the highest ID wins.
            cursor = database.query(TAB_DETAILS, new String[]{"UUID"}, "UserId=? AND ifnull(UUID,0)>0 AND ifnull(IsDeleted,0)=0",
                    new String[]{String.valueOf(userId)}, null, null, "ID DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                uuid = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "GetUuidIfAlreadyExists()", e);
            log.error(TAG + " GetUuidIfAlreadyExists() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return uuid;
    }

    /**
     * Same pattern as selectRelationships, for DeviceClientDetails rows in descending ID order,
     * mapping every column including the bookkeeping ones insertRow and updateRow write.
     */
    private ArrayList<DeviceClientDetails> selectDetails(String selection, String[] args, String limit) {
        ArrayList<DeviceClientDetails> list = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(TAB_DETAILS, null, selection, args, null, null, "ID DESC", limit);
            while (cursor != null && cursor.moveToNext()) {
                DeviceClientDetails details = new DeviceClientDetails();
                details.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                details.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                details.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipID")));
                details.setUuid(cursor.getLong(cursor.getColumnIndex("UUID")));
                details.setOldUuid(cursor.getLong(cursor.getColumnIndex("OldUUID")));
                details.setUserIndex(cursor.getInt(cursor.getColumnIndex("UserIndex")));
                details.setConsentCode(cursor.getInt(cursor.getColumnIndex("ConsentCode")));
                details.setInitial(cursor.getString(cursor.getColumnIndex("Initial")));
                details.setDob(cursor.getString(cursor.getColumnIndex("DOB")));
                details.setGender(cursor.getInt(cursor.getColumnIndex("Gender")));
                details.setHeight(cursor.getInt(cursor.getColumnIndex("Height")));
                details.setActivityLevel(cursor.getInt(cursor.getColumnIndex("ActivityLevel")));
                details.setDatabaseChangeIncrement(cursor.getInt(cursor.getColumnIndex("DatabaseChangeIncrement")));
                details.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
                details.setLastWeightBfTime(cursor.getString(cursor.getColumnIndex("LastWeightBFTime")));
                // OfflineUser, IsDeleted and IsNewRecord are stored as integers; only the value 1
                // maps to true.
                details.setOfflineUser(cursor.getInt(cursor.getColumnIndex("OfflineUser")) == 1);
                details.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                details.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                details.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                details.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                details.setDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 1);
                details.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
                details.setNewRecord(cursor.getInt(cursor.getColumnIndex("IsNewRecord")) == 1);
                details.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                details.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                list.add(details);
            }
        } catch (Exception e) {
            Log.e(TAG, "selectDetails()", e);
            log.error(TAG + " selectDetails() - ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return list;
    }

    /**
     * Stores a user entry of a scale, queues it for sync and gives the object its row id.
     *
     * @return the new row id, or -1 when the insert failed.
     */
    public long insertIntoDeviceClientDetails(DeviceClientDetails details) {
        // As with relationships, insertRow puts the Source it writes into values, and it is copied
        // back into the object below.
        ContentValues values = getDetailsContentValues(details);
        long rowId = insertRow(TAB_DETAILS, "ID", DEVICE_CLIENT_DETAILS_DCD, values, details.getSource());
        if (values.containsKey("Source")) {
            details.setSource(values.getAsString("Source"));
        }
        // The id is set only on success; a failed insert returns -1 and leaves the object's id as
        // it was.
        if (rowId > 0) {
            details.setId((int) rowId);
        }
        return rowId;
    }

    /**
     * Writes the scale user entry back to its row (found by id) and queues it for sync.
     *
     * @return the number of rows updated.
     */
    public int updateDeviceClientDetails(DeviceClientDetails details) {
        // details.isDeleted() decides whether updateRow stamps DeletedDate; Source, CreatedDate
        // and Revision are not in the values, so their stored values stay.
        return updateRow(TAB_DETAILS, "ID", getDetailsContentValues(details), details.getId(), details.isDeleted());
    }

    private ContentValues getDetailsContentValues(DeviceClientDetails details) {
        ContentValues values = new ContentValues();
        // Same fallback to Constants.USER_ID as for relationships when the user id is 0 or below.
        values.put("UserId", details.getUserId() > 0 ? details.getUserId() : Constants.USER_ID);
        values.put("DeviceClientRelationshipID", details.getDeviceClientRelationshipId());
        values.put("UUID", details.getUuid());
        values.put("OldUUID", details.getOldUuid());
        values.put("UserIndex", details.getUserIndex());
        values.put("ConsentCode", details.getConsentCode());
        values.put("Initial", details.getInitial());
        values.put("DOB", details.getDob());
        values.put("Gender", details.getGender());
        values.put("Height", details.getHeight());
        values.put("ActivityLevel", details.getActivityLevel());
        values.put("DatabaseChangeIncrement", details.getDatabaseChangeIncrement());
        values.put("Status", details.getStatus());
        values.put("LastWeightBFTime", details.getLastWeightBfTime());
        values.put("OfflineUser", details.isOfflineUser());
        return values;
    }

    /**
     * Inserts a new row with its creation dates, revision 1 and Source (made from the marker when
     * source is empty, and put into values) and queues it for sync.
     *
     * @return the new row id, or -1 when the insert failed.
     */
    private long insertRow(String table, String idColumn, String marker, ContentValues values, String source) {
        // -1 is also what SQLiteDatabase.insert returns on failure, so callers see one failure
        // value whether the insert or an earlier step failed.
        long rowId = -1;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // Both stamps come from one instant: CreatedDate in device local time, GlobalTime in
            // UTC.
            String[] dates = getDates();
            values.put("CreatedDate", dates[0]);
            values.put("GlobalTime", dates[1]);
            values.put("Revision", 1);
            values.put("IsNewRecord", true);
            // getSourceString runs before the insert, so it sees the table's largest id before
            // this row is added; it uses the database already open here instead of opening
            // another.
            values.put("Source", TextUtils.isEmpty(source) ? getSourceString(database, table, idColumn, marker) : source);
            rowId = database.insert(table, null, values);
            // The row is queued only after a successful insert, and manageHistory reads it back
            // from the table, so the queued data includes the stamps written above.
            if (rowId > 0) {
                manageHistory(database, table, idColumn, (int) rowId);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertRow() " + table, e);
            log.error(TAG + " insertRow() " + table + " - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return rowId;
    }

    /**
     * Writes values to the row with that id, raises its revision and queues it for sync; a deleted
     * row gets its DeletedDate.
     *
     * @return the number of rows updated.
     */
    private int updateRow(String table, String idColumn, ContentValues values, int id, boolean deleted) {
        // Unlike insertRow, values here get UpdatedDate rather than CreatedDate and no Revision;
        // the revision is raised in SQL so it builds on the stored value.
        int rows = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] dates = getDates();
            values.put("UpdatedDate", dates[0]);
            values.put("GlobalTime", dates[1]);
            // IsDeleted is written on every update, so passing false restores a deleted row;
            // DeletedDate is set only when deleted is true and is left as it was otherwise.
            values.put("IsDeleted", deleted);
            if (deleted) {
                values.put("DeletedDate", dates[0]);
            }
            rows = database.update(table, values, idColumn + "=?", new String[]{String.valueOf(id)});
            if (rows > 0) {
                // Raising Revision in SQL reads the stored value, treating NULL as 0: a row at
                // revision 3 goes to 4. It runs before manageHistory, so the queued copy carries
                // the new revision.
                database.execSQL("UPDATE " + table + " SET Revision=ifnull(Revision,0)+1 WHERE " + idColumn + "=?", new Object[]{id});
                manageHistory(database, table, idColumn, id);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateRow() " + table, e);
            log.error(TAG + " updateRow() " + table + " - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return rows;
    }

    /**
     * @return local time "yyyy-MM-dd HH:mm:ss" and UTC time "yyyy-MM-dd'T'HH:mm:ss" of now.
     */
    private String[] getDates() {
        // One Date is formatted twice, so both strings describe the same moment; the local
        // formatter uses the device's default time zone, so 14:30:05 local in a UTC+2 zone gives
        // "14:30:05" and "T12:30:05" in the two strings.
        Date now = new Date();
        // New formatters are made on each call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new String[]{local.format(now), utc.format(now)};
    }

    private String getSourceString(SQLiteDatabase database, String table, String idColumn, String marker) {
        int max = 0;
        // max() over the id column gives the largest existing id; when the cursor has no row, max
        // stays 0.
        Cursor cursor = database.rawQuery("select max(" + idColumn + ") from " + table, null);
        if (cursor.moveToFirst()) {
            max = cursor.getInt(0);
        }
        cursor.close();
        // The Source joins Constants.APP_TYPE_AND_VERSION, Constants.APP_DEVICE_ID, the table
        // marker ("DCR" or "DCD") and Utilities.getRecordNumber(max); the cursor is closed before
        // returning while the caller's database stays open.
        return Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + marker + Utilities.getRecordNumber(max);
    }

    /**
     * Queues the whole row in SynchronizationQueue under its table name.
     */
    private void manageHistory(SQLiteDatabase database, String table, String idColumn, int id) {
        // Reads the row just written by its id through the caller's open database and hands the
        // cursor, with the context, to CommonDataHelper.getJSONString.
        Cursor cursor = database.query(table, null, idColumn + "=?", new String[]{String.valueOf(id)}, null, null, null);
        String recordData = CommonDataHelper.getJSONString(context, cursor);
        cursor.close();
        // When getJSONString returns null nothing is queued, while the insert or update itself
        // still stands.
        if (recordData != null) {
            ContentValues queueValues = new ContentValues();
            // The queue row takes Constants.USER_ID rather than the UserId column of the queued
            // row; TableName tells which table RecordData belongs to.
            queueValues.put("UserId", Constants.USER_ID);
            queueValues.put("TableName", table);
            queueValues.put("RecordData", recordData);
            database.insert("SynchronizationQueue", null, queueValues);
        }
    }
}
