/*
 * Reads temperature measurements from the local SQLite table TemperatureMeasurements and turns
 * each cursor row into a TemperatureMeasurements object. Every method takes a connection from the
 * DatabaseManager singleton with openDatabase and hands it back with closeDatabase before
 * returning, so all calls go through that one manager. The mapping from row to object is written
 * out again in each method: the two single-record lookups fill one object, while the time-bounded
 * queries and getAllTempreturedata filter by the user in Constants.USER_ID, skip soft-deleted rows
 * and return the latest rows first. Except in getAllTempreturedata, query errors are caught and
 * logged, so callers get null or an empty list instead of an exception.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Database access for temperature measurements.
public class TemperatureDataHelper {
    /**
     * Prefix used in the Android Log and SLF4J messages written from the catch blocks.
     */
    private static final String TAG = TemperatureDataHelper.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);
    /**
     * Holds the column name that getTemperatureMeasurementById compares with its id argument; it
     * is spliced into the SQL text, so it must name a column of TemperatureMeasurements before
     * that method runs.
     */
    public String COL_TemperatureMeasurementID;

    /**
     * Returns a list holding at most one measurement: the latest row whose
     * COL_TemperatureMeasurementID column equals the id, that is flagged for the graph and that is
     * not deleted. The list stays null when no row matches or the query throws, so callers must
     * check for null as well as for an empty list.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureMeasurementById(int _TemperatureMeasurementID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<TemperatureMeasurements> list = null;
        try {

            // ifNull turns a NULL IncludeInGraph into 0, so such rows are left out, and a NULL
            // IsDeleted into 0, so such rows count as live; sorting by date, then time, with limit
            // 1 keeps only the latest reading.
            String select = "Select * From TemperatureMeasurements where " + COL_TemperatureMeasurementID + " = ? and ifNull(IncludeInGraph,0) = 1 " +
                    "and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc limit 1";
            Cursor cursor = db.rawQuery(select, new String[]{String.valueOf(_TemperatureMeasurementID)});
            // Only when at least one row came back is the list created, which is why the no-match
            // result is null rather than empty.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                list = new ArrayList<>();
                TemperatureMeasurements temperature = new TemperatureMeasurements();
                temperature.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex("TemperatureMeasurementID")));
                temperature.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
                temperature.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
                temperature.setMeasurementTime(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
                temperature.setFahrenheit(cursor.getDouble(cursor.getColumnIndex("Fahrenheit")));
                temperature.setCelsius(cursor.getDouble(cursor.getColumnIndex("Celsius")));
                // Any non-zero value counts as true here, so a stored 2 reads as true; the other
                // methods test for exactly 1, where the same 2 reads as false.
                temperature.setHasFever(cursor.getInt(cursor.getColumnIndex("HasFever")) == 0 ? false : true);
                temperature.setMeasurementType(cursor.getInt(cursor.getColumnIndex("MeasurementType")));
                temperature.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
                temperature.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) == 0 ? false : true);
                temperature.setAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) == 0 ? false : true);
                temperature.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
                // The nullable text columns are copied only when present, so a NULL leaves the
                // object's own default in place instead of overwriting it with null.
                if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                    temperature.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
                }
                if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                    temperature.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
                }
                if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                    temperature.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
                }
                temperature.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));
                temperature.setDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 0 ? false : true);
                if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                    temperature.setGlobalTime((cursor.getString(cursor.getColumnIndex("GlobalTime"))));
                }
                if (cursor.getString(cursor.getColumnIndex("Source")) != null) {
                    temperature.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                }
                if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                    temperature.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
                }
                temperature.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipId")));
                list.add(temperature);
            }
            cursor.close();
        } catch (Exception e) {
            this.log.error(TAG + "_getTemperatureMeasurementById() - ", e);
        } finally {
            // Running this in finally hands the connection back on both the normal and the
            // exception path; the isOpen check skips the call when the connection is no longer
            // open.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return list;
    }



    /**
     * Looks up one measurement by primary id among rows whose IsDeleted is exactly 0 and returns
     * it with every listed column mapped, or null when nothing matches or the query fails. Unlike
     * the list queries it applies no user or IncludeInGraph filter.
     */
    public TemperatureMeasurements getCurrentTemperatureMeasurementByMeasurementId(int measurementID) {
        // Each setter below reads columns[n] by position, so adding, removing or reordering names
        // here must be matched in the mapping, or later fields receive the wrong column.
        String[] columns = new String[]{"TemperatureMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                "Celsius", "HasFever", "MeasurementType", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "IsNewRecord",
                "Source", "UpdatedSource", "DeviceClientRelationshipId"};

        // Binding 0 in "IsDeleted = ?" leaves out rows whose IsDeleted is NULL, because NULL never
        // equals 0; the other queries wrap the column in ifnull and would keep such rows.
        String whereClause = "TemperatureMeasurementID" + "=? AND " + "IsDeleted" + " = ?";
        String[] whereArgs = new String[]{String.valueOf(measurementID), String.valueOf(0)};
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = null;

        TemperatureMeasurements model = null;
        try {
            c = db.query("TemperatureMeasurements", columns, whereClause, whereArgs, null, null, null);
            if (c.getCount() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Without a loop only the first matching row is used, should more than one row
                // carry the same id.
                c.moveToFirst();
                model = new TemperatureMeasurements();

                model.setTemperatureMeasurementID(c.getInt(c.getColumnIndex(columns[0])));
                model.setUserId(c.getInt(c.getColumnIndex(columns[1])));
                model.setMeasurementDate(c.getString(c.getColumnIndex(columns[2])));
                model.setMeasurementTime(c.getString(c.getColumnIndex(columns[3])));
                model.setFahrenheit(c.getDouble(c.getColumnIndex(columns[4])));
                model.setCelsius(c.getDouble(c.getColumnIndex(columns[5])));
                // Boolean columns map to true only when the stored value is exactly 1; 0, NULL
                // (read as 0) or any other number give false.
                model.setHasFever(c.getInt(c.getColumnIndex(columns[6])) == 1);
                model.setMeasurementType(c.getInt(c.getColumnIndex(columns[7])));
                model.setComment(c.getString(c.getColumnIndex(columns[8])));
                model.setIncludeInGraph(c.getInt(c.getColumnIndex(columns[9])) == 1);
                model.setAddedManually(c.getInt(c.getColumnIndex(columns[10])) == 1);
                model.setUpdatedManually(c.getInt(c.getColumnIndex(columns[11])) == 1);
                model.setDeviceId(c.getInt(c.getColumnIndex(columns[12])));
                model.setCreatedDate(c.getString(c.getColumnIndex(columns[13])));
                model.setUpdatedDate(c.getString(c.getColumnIndex(columns[14])));
                model.setRevision(c.getInt(c.getColumnIndex(columns[15])));
                model.setDeletedDate(c.getString(c.getColumnIndex(columns[16])));
                model.setDeleted(c.getInt(c.getColumnIndex(columns[17])) == 1);
                model.setGlobalTime(c.getString(c.getColumnIndex(columns[18])));
                model.setNewRecord((c.getInt(c.getColumnIndex(columns[19])) == 1));
                model.setSource(c.getString(c.getColumnIndex(columns[20])));
                model.setUpdatedSource(c.getString(c.getColumnIndex(columns[21])));
                model.setDeviceClientRelationshipId(c.getInt(c.getColumnIndex(columns[22])));
            }

        } catch (Exception e) {
            Log.e(TAG, "getCurrentTemperatureMeasurementByMeasurementId()", e);
            this.log.error("getCurrentTemperatureMeasurementByMeasurementId() - ", e);
        } finally {
            // The cursor is closed in finally, so it is released even when mapping a column
            // throws.
            if (c != null) {
                c.close();
            }
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return model;
    }



    /**
     * Returns up to limit measurements of the current user, other than measurementID and not
     * deleted, whose MeasurementTime is at or before the given string, latest MeasurementTime
     * first. The list is created up front, so no match or an error yields an empty list, never
     * null.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureListByMeasurementDate(int measurementID, String measurementDate, int limit) {
        SQLiteDatabase sqlDataBase = DatabaseManager.getInstance().openDatabase();
        ArrayList<TemperatureMeasurements> listEntry = new ArrayList<>();
        try {
            String[] columns = new String[]{"TemperatureMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                    "Celsius", "HasFever", "MeasurementType", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "IsNewRecord",
                    "Source", "UpdatedSource", "DeviceClientRelationshipId"};

            // The user id and the excluded measurement id are concatenated into the SQL text, and
            // only the upper bound is passed as a parameter. When MeasurementTime holds text the
            // bound is compared character by character, so values must share one zero-padded
            // format: "09:30" sorts before "10:05", but "9:30" would sort after it.
            String whereClause = "UserId = " + Constants.USER_ID + " AND " + "TemperatureMeasurementID" + " != " + measurementID
                    + " AND ifnull(IsDeleted,0) = 0 AND " + "MeasurementTime" + " <= ?";
            String[] whereArgs = new String[]{String.valueOf(measurementDate)};
            // The limit becomes the SQL LIMIT clause after sorting, so limit 3 keeps only the
            // three rows with the greatest MeasurementTime at or below the bound.
            Cursor c = sqlDataBase.query("TemperatureMeasurements", columns, whereClause, whereArgs, null, null, "MeasurementTime DESC", String.valueOf(limit));

            if (c != null && c.getCount() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // A fresh cursor sits before the first row, so the first moveToNext lands on row
                // one and the loop visits every returned row.
                while (c.moveToNext()) {
                    TemperatureMeasurements model = new TemperatureMeasurements();

                    model.setTemperatureMeasurementID(c.getInt(c.getColumnIndex(columns[0])));
                    model.setUserId(c.getInt(c.getColumnIndex(columns[1])));
                    model.setMeasurementDate(c.getString(c.getColumnIndex(columns[2])));
                    model.setMeasurementTime(c.getString(c.getColumnIndex(columns[3])));
                    model.setFahrenheit(c.getDouble(c.getColumnIndex(columns[4])));
                    model.setCelsius(c.getDouble(c.getColumnIndex(columns[5])));
                    model.setHasFever(c.getInt(c.getColumnIndex(columns[6])) == 1);
                    model.setMeasurementType(c.getInt(c.getColumnIndex(columns[7])));
                    model.setComment(c.getString(c.getColumnIndex(columns[8])));
                    model.setIncludeInGraph(c.getInt(c.getColumnIndex(columns[9])) == 1);
                    model.setAddedManually(c.getInt(c.getColumnIndex(columns[10])) == 1);
                    model.setUpdatedManually(c.getInt(c.getColumnIndex(columns[11])) == 1);
                    model.setDeviceId(c.getInt(c.getColumnIndex(columns[12])));
                    model.setCreatedDate(c.getString(c.getColumnIndex(columns[13])));
                    model.setUpdatedDate(c.getString(c.getColumnIndex(columns[14])));
                    model.setRevision(c.getInt(c.getColumnIndex(columns[15])));
                    model.setDeletedDate(c.getString(c.getColumnIndex(columns[16])));
                    model.setDeleted(c.getInt(c.getColumnIndex(columns[17])) == 1);
                    model.setGlobalTime(c.getString(c.getColumnIndex(columns[18])));
                    model.setNewRecord((c.getInt(c.getColumnIndex(columns[19])) == 1));
                    model.setSource(c.getString(c.getColumnIndex(columns[20])));
                    model.setUpdatedSource(c.getString(c.getColumnIndex(columns[21])));
                    model.setDeviceClientRelationshipId(c.getInt(c.getColumnIndex(columns[22])));
                    listEntry.add(model);
                }
            }
            c.close();
        } catch (Exception e) {
            this.log.error(TAG + "getTempretureMeasurmentListByMeasurementDate() - ", e);
        } finally {
            if (sqlDataBase != null && sqlDataBase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return listEntry;
    }

    /*
     * Returns all non-deleted temperature data of the current user
     */
    public ArrayList<TemperatureMeasurements> getAllTempreturedata() {
        // -1 is the value that makes the overload leave out the LIMIT clause, so every matching
        // row is returned.
        return getAllTempreturedata(-1);
    }

    /*
     * Returns non-deleted temperature data of the current user, newest first
     * 	@param limit maximum number of records to return, -1 for no limit
     */
    public ArrayList<TemperatureMeasurements> getAllTempreturedata(int limit) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only these seven columns are copied into each object although the query selects every
        // column; the remaining fields of each TemperatureMeasurements keep whatever default the
        // class gives them.
        String[] columns = new String[]{"TemperatureMeasurementID", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                "Celsius", "HasFever", "IsAddedManually"};

        String whereClause = "UserId" + "=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID + " AND IsDeleted=0";

        // Rows sort by calendar date, then time, then id, all descending, so two readings with the
        // same date and time come out with the higher id first. The LIMIT text is appended only
        // when limit is not -1: limit 10 ends the query with " limit 10 ", while -1 adds nothing.
        String selectQuery = "Select * From TemperatureMeasurements where UserId = " + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID
                + " and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc, TemperatureMeasurementID desc "
                + (limit != -1 ? " limit " + limit + " " : "");

        Cursor c = db.rawQuery(selectQuery, null);


        // Starting from an empty list means a user with no live readings gets an empty list rather
        // than null.
        ArrayList<TemperatureMeasurements> tempretureList = new ArrayList<>();
        if (c != null && c.getCount() > 0) {

            tempretureList = new ArrayList<>();
            while (c.moveToNext()) {
                TemperatureMeasurements model = new TemperatureMeasurements();

                model.setTemperatureMeasurementID(c.getInt(c.getColumnIndex(columns[0])));
                model.setMeasurementDate(c.getString(c.getColumnIndex(columns[1])));
                model.setMeasurementTime(c.getString(c.getColumnIndex(columns[2])));
                model.setFahrenheit(c.getDouble(c.getColumnIndex(columns[3])));
                model.setCelsius(c.getDouble(c.getColumnIndex(columns[4])));
                model.setHasFever(c.getInt(c.getColumnIndex(columns[5])) == 1);
                model.setAddedManually(c.getInt(c.getColumnIndex(columns[6])) == 1);
                tempretureList.add(model);
            }
        }
        c.close();
        // The connection is handed back unconditionally here, with no isOpen check, once the
        // cursor is closed.
        DatabaseManager.getInstance().closeDatabase();
        return tempretureList;
    }

    /**
     * Runs the same filter, order and full-column mapping as getTemperatureListByMeasurementDate:
     * up to limit measurements of the current user, excluding measurementID and deleted rows,
     * whose MeasurementTime is at or before measurementTime, latest first. Errors are written only
     * to the Android log and leave the list empty.
     */
    public ArrayList<TemperatureMeasurements> getTempretureMeasurmentListByMeasurementTime(int measurementID, String measurementTime, int limit) {
        SQLiteDatabase sqlDataBase = DatabaseManager.getInstance().openDatabase();
        ArrayList<TemperatureMeasurements> listEntry = new ArrayList<>();
        try {
            String[] columns = new String[]{"TemperatureMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                    "Celsius", "HasFever", "MeasurementType", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "IsNewRecord",
                    "Source", "UpdatedSource", "DeviceClientRelationshipId"};

            // ifnull(IsDeleted,0) treats a NULL IsDeleted as 0, so such rows are kept as live,
            // unlike the exact match in getCurrentTemperatureMeasurementByMeasurementId.
            String whereClause = "UserId = " + Constants.USER_ID + " AND " + "TemperatureMeasurementID" + " != " + measurementID
                    + " AND ifnull(IsDeleted,0) = 0 AND " + "MeasurementTime" + " <= ?";
            String[] whereArgs = new String[]{String.valueOf(measurementTime)};
            // The limit is passed as text to the LIMIT argument of query, so limit 5 returns at
            // most the five latest rows after the DESC sort.
            Cursor c = sqlDataBase.query("TemperatureMeasurements", columns, whereClause, whereArgs, null, null, "MeasurementTime DESC", String.valueOf(limit));

            if (c != null && c.getCount() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // Each pass builds a new object, so the returned list never shares instances
                // between rows.
                while (c.moveToNext()) {
                    TemperatureMeasurements model = new TemperatureMeasurements();

                    model.setTemperatureMeasurementID(c.getInt(c.getColumnIndex(columns[0])));
                    model.setUserId(c.getInt(c.getColumnIndex(columns[1])));
                    model.setMeasurementDate(c.getString(c.getColumnIndex(columns[2])));
                    model.setMeasurementTime(c.getString(c.getColumnIndex(columns[3])));
                    model.setFahrenheit(c.getDouble(c.getColumnIndex(columns[4])));
                    model.setCelsius(c.getDouble(c.getColumnIndex(columns[5])));
                    model.setHasFever(c.getInt(c.getColumnIndex(columns[6])) == 1);
                    model.setMeasurementType(c.getInt(c.getColumnIndex(columns[7])));
                    model.setComment(c.getString(c.getColumnIndex(columns[8])));
                    model.setIncludeInGraph(c.getInt(c.getColumnIndex(columns[9])) == 1);
                    model.setAddedManually(c.getInt(c.getColumnIndex(columns[10])) == 1);
                    model.setUpdatedManually(c.getInt(c.getColumnIndex(columns[11])) == 1);
                    model.setDeviceId(c.getInt(c.getColumnIndex(columns[12])));
                    model.setCreatedDate(c.getString(c.getColumnIndex(columns[13])));
                    model.setUpdatedDate(c.getString(c.getColumnIndex(columns[14])));
                    model.setRevision(c.getInt(c.getColumnIndex(columns[15])));
                    model.setDeletedDate(c.getString(c.getColumnIndex(columns[16])));
                    model.setDeleted(c.getInt(c.getColumnIndex(columns[17])) == 1);
                    model.setGlobalTime(c.getString(c.getColumnIndex(columns[18])));
                    model.setNewRecord((c.getInt(c.getColumnIndex(columns[19])) == 1));
                    model.setSource(c.getString(c.getColumnIndex(columns[20])));
                    model.setUpdatedSource(c.getString(c.getColumnIndex(columns[21])));
                    model.setDeviceClientRelationshipId(c.getInt(c.getColumnIndex(columns[22])));
                    listEntry.add(model);
                }
            }
            c.close();
        } catch (Exception e) {
            Log.e(TAG, "getBPMeasurmentListByMeasurementTime()", e);
        } finally {
            // The connection goes back to the manager in finally, whether the query succeeded or
            // the catch ran.
            if (sqlDataBase != null && sqlDataBase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return listEntry;
    }

}
