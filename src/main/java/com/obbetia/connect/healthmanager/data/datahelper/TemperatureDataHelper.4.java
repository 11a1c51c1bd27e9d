/*
 * Stores temperature measurements for the user in Constants.USER_ID through the shared
 * DatabaseManager, and adds JSON snapshots of new or changed rows to SynchronizationQueue. A
 * device import goes through insertTemperatureMeasurementsFromSlaveDevice, which builds row values
 * with getContentValuesForTemperatureMeasurement (stamping a Source from the current highest
 * measurement ID), skips duplicates, inserts each new row, queues it with insertIntoSyncQ, then
 * recalculates averages and flags the graph for refresh. MeasurementMedicationRef link rows are
 * queued by manageMedicationRefHistory, or soft-deleted and queued by deleteMedicationRef. Both
 * extend each row's JSON with the Source of the linked measurement and medication. Helpers that
 * open their own handle run while the caller's handle is still open, and each of them pairs its
 * openDatabase call with a closeDatabase call.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.TemperatureMeasurement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database access for temperature measurements, their synchronization queue entries
 * and medication reference records.
 */
public class TemperatureDataHelper {

    private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);
    private static final String TAG = TemperatureDataHelper.class.getSimpleName();

    Context context = null;
    /**
     * Column-name keys that the ContentValues builders and the max-ID query use; each builder
     * reads whatever names these fields hold when it runs.
     */
    String  COL_UserId, COL_CreatedDate, COL_Revision, COL_DeletedDate, COL_GlobalTime, COL_Source;

    public String
            COL_TemperatureMeasurementID, COL_MeasurementDate, COL_MeasurementTime, COL_UpdatedDate, COL_IsDeleted,
            COL_Celsius, COL_Fahrenheit, COL_Comment, COL_IncludeInGraph,COL_IsAddedManually, COL_IsUpdatedManually,
            COL_DeviceId, COL_MeasurementType, COL_UpdatedSource,COL_DeviceClientRelationshipId;

    /**
     * Counts this user's live measurements, treating a NULL IsDeleted as 0 through ifnull, and
     * returns 0 if the query throws.
     */
    public int getMeasurementsCount() {
        // number of Temperature measurements
        int numberOfMeasurements = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) as count FROM TemperatureMeasurements " +
                    "WHERE UserId = ? AND ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(Constants.USER_ID)});
            // COUNT(*) always yields one row, so the count is read from that row; the count stays
            // 0 only if the cursor is missing or cannot move.
            if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                numberOfMeasurements = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if(cursor != null) cursor.close();

        } catch (Exception e) {
            log.error(TAG+"_getMeasurementsCount() - ",e);
        }finally {
            // The handle is released only while it is still open, so a handle closed during the
            // error path is not closed again here.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return numberOfMeasurements;
    }

    /**
     * Returns the MeasurementTime of the user's newest measurement that lies before the current
     * moment, or an empty string if there is none. It orders by MeasurementDate then
     * MeasurementTime, newest first, and first looks at a single row; only when that row is in the
     * future does it scan the full ordered list.
     */
    public String getLastTempretureMeasurementTimestamp() {
        String measurementDateTime = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] cols = new String[] { "MeasurementTime"};
            // Plain IsDeleted = 0 does not match rows whose IsDeleted is NULL, unlike the ifnull
            // form used by the count methods.
            String where = "UserId= ? AND IsDeleted = 0";
            Cursor cursor = database.query("TemperatureMeasurements", cols, where,
                    new String[] {String.valueOf(Constants.USER_ID)}, null,  null,  "MeasurementDate DESC, MeasurementTime DESC", "1");
            if(cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    log.debug(TAG, "getLastTempretureMeasurementTimestamp() => Date => "+cursor.getString(cursor.getColumnIndex(cols[0])));
                    Date now = new Date();
                    // MeasurementTime is parsed with this pattern, so the column must hold a full
                    // "yyyy-MM-dd HH:mm:ss" date-time, not just a time of day.
                    SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String currentDateTime = sdfSource.format(now);
                    Date date = sdfSource.parse(cursor.getString(cursor.getColumnIndex(cols[0])));
                    // Formatting now and parsing it back drops the milliseconds. Because before()
                    // is strict, a row stamped in the current second counts as future.
                    Date cDate = sdfSource.parse(currentDateTime);
                    if(date.before(cDate)){
                        measurementDateTime = cursor.getString(cursor.getColumnIndex(cols[0]));
                        log.debug(TAG, "getLastTempMeasurementTimestamp() : Not future Date");
                    } else{
                        log.debug(TAG, "getLastTempMeasurementTimestamp() : Future Date");
                        cursor.close();
                        // The second query drops the LIMIT so that the loop can walk past every
                        // future-dated row in the same newest-first order.
                        cursor = database.query("TemperatureMeasurements", cols, where, new String[] {String.valueOf(Constants.USER_ID)}, null,
                                null,  "MeasurementDate DESC, MeasurementTime DESC", null);
                        if(cursor != null && cursor.getCount() > 0){
                            // skip the future-dated rows and take the first one before now
                            while(cursor.moveToNext()) {
                                // The loop starts from before the first row, so row 0, already
                                // known to be in the future, is checked again and skipped. If
                                // every row is in the future, measurementDateTime stays empty.
                                date = sdfSource.parse(cursor.getString(cursor.getColumnIndex(cols[0])));
                                cDate = sdfSource.parse(currentDateTime);
                                if(date.before(cDate)){
                                    measurementDateTime = cursor.getString(cursor.getColumnIndex(cols[0]));
                                    log.debug(TAG+"_getUserDateTime() : Take this time => "+measurementDateTime);
                                    log.debug(TAG+"_getLastTempMeasurementTimestamp() : Display time => "+measurementDateTime);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if(cursor != null) cursor.close();
        } catch (Exception exception) {
            // A parse failure on any MeasurementTime ends the method here, and the method returns
            // whatever value was set before the failure, usually the empty string.
            log.error(TAG + "_getLastTempMeasurementTimestamp() - ", exception);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementDateTime;
    }



    /**
     * Inserts one MeasurementMedicationRef row and returns its row ID narrowed to int. If the
     * insert throws, the method prints the error and returns 0.
     */
    public int insertMedicationRefRecord(ContentValues values) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int ID = 0;
        try {
            ID=(int) database.insertOrThrow("MeasurementMedicationRef", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The handle is released whether or not the insert threw, because the catch block does not
        // rethrow.
        DatabaseManager.getInstance().closeDatabase();
        return ID;
    }

    /**
     * It used to insert records in sync queue.
     */
    public void manageMedicationRefHistory(int measurementMedicationRefID, Context context) {
        // Reads the ref row by its MeasurementMedicationId and serializes it. It then looks up the
        // Source of the linked temperature measurement and of the linked medication, and adds each
        // one to the JSON before it queues the record. The handle is released in finally even when
        // a lookup throws.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String recordData = "";
        String sourceQuery = "";
        Cursor cursor = null;
        try {
        cursor = database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId="+measurementMedicationRefID, null);
        recordData = CommonDataHelper.getJSONString(context, cursor);
        // Renames the JSON key "MeasurementID" to "BPMeasurementId" in the serialized record
        // before it is queued.
        recordData = recordData.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
        // This assumes the ref row exists; the MedicationId and TemperatureMeasurementID read next
        // come from this first row.
        cursor.moveToFirst();

        int medicationIdRefrence = cursor.getInt(cursor.getColumnIndex("MedicationId"));
        sourceQuery = "Select Source from TemperatureMeasurements Where TemperatureMeasurementID="+cursor.getInt(cursor.getColumnIndex("TemperatureMeasurementID"));


        cursor.close();
        cursor = database.rawQuery(sourceQuery, null);
        cursor.moveToFirst();
        // Drops the final character, the closing brace, and appends a new key plus brace. For
        // example, a record ending in `"X":1}` becomes
        // `"X":1,\"TemperatureMeasurementRecordSource\":\"<source>\"}`.
        recordData = recordData.substring(0, recordData.length()-1);
        recordData = recordData + ",";
        // Each \\\" literal yields a backslash followed by a quote, so the added keys are written
        // in escaped form.
        recordData = recordData + "\\\"TemperatureMeasurementRecordSource\\\":\\\""+cursor.getString(cursor.getColumnIndex("Source"))+"\\\"}";
        sourceQuery = "Select Source from Medication Where MedicationId="+medicationIdRefrence;


        cursor.close();
        cursor = database.rawQuery(sourceQuery, null);
        cursor.moveToFirst();
        recordData = recordData.substring(0, recordData.length()-1);
        recordData = recordData + ",";
        recordData = recordData + "\\\"MedicationRecordSource\\\":\\\""+cursor.getString(cursor.getColumnIndex("Source"))+"\\\"}";
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("TableName", "MeasurementMedicationRef");
        contentValues.put("RecordData", recordData);
        // The queue entry stores the user, the table name and the augmented JSON; the return value
        // of insert is not checked.
        database.insert("SynchronizationQueue", null, contentValues);
        } finally {
            if (cursor != null) cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Soft-deletes every live MeasurementMedicationRef row linked to temperature measurement bpID,
     * stamping the rows with local and UTC times and a new UpdatedSource. It then queues each row
     * for sync with the same Source-augmented JSON that manageMedicationRefHistory builds. If no
     * live row matches, the method changes nothing.
     */
    public void deleteMedicationRef(int bpID) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        Cursor cursor1 = null;
        try {
        cursor = database.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId", "Source"}, "TemperatureMeasurementID=? AND IsDeleted=0", new String[]{String.valueOf(bpID)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Only the first matching row's Source is read, and the UpdatedSource derived from it
            // is written to every row this update touches.
            String medicationRef = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();
            String updatedModifiedString = "";
            Date modifieDate = new Date();
            SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            updatedModifiedString = sdfSource.format(modifieDate);
            String modifiedDateUTC = "";
            // GlobalTime uses an ISO-style pattern with milliseconds in UTC, while UpdatedDate
            // uses the device's local "yyyy-MM-dd HH:mm:ss" time.
            SimpleDateFormat sdfSource1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            sdfSource1.setTimeZone(TimeZone.getTimeZone("UTC"));
            modifiedDateUTC = sdfSource1.format(modifieDate);
            String updatedSourceString = "";
            // Keeps the tail of the old Source from "MMR" onward behind the current app and device
            // prefix; for example, "…MMR0007" becomes APP_TYPE_AND_VERSION + APP_DEVICE_ID +
            // "MMR0007". The Source must contain "MMR", because indexOf would otherwise return -1
            // and substring would throw.
            updatedSourceString = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + medicationRef.substring(medicationRef.indexOf("MMR"), medicationRef.length());


            values.put("IsDeleted", 1);
            values.put("UpdatedDate", updatedModifiedString); // DateTime - OK
            values.put("GlobalTime", modifiedDateUTC); // DateTime - OK
            values.put("UpdatedSource", updatedSourceString);
            // The same filter as the first query, so every row found there is marked deleted in
            // one statement.
            database.update("MeasurementMedicationRef", values, "TemperatureMeasurementID=" + bpID + " AND IsDeleted=0", null);

            //Get updated medication
            cursor = database.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"}, "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?", new String[]{updatedSourceString, modifiedDateUTC}, null, null, null);
            String recordData = "";
            String sourceQuery = "";
            // The rows just updated are found again by the exact UpdatedSource and GlobalTime pair
            // written above; each one is queued separately.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cursor1 = database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId")), null);
                recordData = CommonDataHelper.getJSONString(context, cursor1);
                // The same key rename as in manageMedicationRefHistory keeps both sync paths in
                // one JSON shape.
                recordData = recordData.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
                cursor1.moveToFirst();
                int medicationIdRefrence = cursor1.getInt(cursor1.getColumnIndex("MedicationId"));
                sourceQuery = "Select Source from TemperatureMeasurements Where TemperatureMeasurementID=" + cursor1.getInt(cursor1.getColumnIndex("TemperatureMeasurementID"));
                cursor1.close();
                cursor1 = database.rawQuery(sourceQuery, null);
                cursor1.moveToFirst();
                // The same brace-stripping append as in manageMedicationRefHistory; each append
                // assumes the string still ends in the brace written by the previous step.
                recordData = recordData.substring(0, recordData.length() - 1);
                recordData = recordData + ",";
                recordData = recordData + "\\\"TemperatureMeasurementRecordSource\\\":\\\"" + cursor1.getString(cursor1.getColumnIndex("Source")) + "\\\"}";
                // Here the medication lookup also covers deleted medications.
                sourceQuery = "Select Source from Medication Where MedicationId=" + medicationIdRefrence;
                cursor1.close();
                cursor1 = database.rawQuery(sourceQuery, null);
                cursor1.moveToFirst();
                recordData = recordData.substring(0, recordData.length() - 1);
                recordData = recordData + ",";
                recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + cursor1.getString(cursor1.getColumnIndex("Source")) + "\\\"}";
                ContentValues contentValues = new ContentValues();
                contentValues.put("UserId", Constants.USER_ID);
                contentValues.put("TableName", "MeasurementMedicationRef");
                contentValues.put("RecordData", recordData);
                database.insert("SynchronizationQueue", null, contentValues);
                cursor1.close();
                cursor.moveToNext();
            }
        }
        } finally {
            // Both cursors are closed again here so that a throw partway through the loop still
            // releases them along with the handle.
            if (cursor1 != null) cursor1.close();
            if (cursor != null) cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Counts the user's live measurements whose MeasurementTime lies between the two bounds,
     * including both ends. On failure it logs the error and returns 0.
     */
    public int countTempretureMeasurmentsFromStartDateToEndDate(String measurementTimeStart,
                                                             String measurementTimeEnd,
                                                             int maxNumber) {
        int numberOfMeasurements = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] cols = new String[] { "COUNT(*) as count"};
            // The user ID is concatenated into the SQL, while the time bounds are bound as
            // parameters in the order start, end.
            String selection = "UserId = "+Constants.USER_ID+" AND ifnull(IsDeleted,0) = 0 AND MeasurementTime >= ? AND MeasurementTime <= ?";
            String[] selectionArgs = new String[] { measurementTimeStart, measurementTimeEnd };
            Cursor cursor = null;
            // When maxNumber is zero or negative, the query runs with no ordering or LIMIT;
            // otherwise it adds "MeasurementTime DESC" and a LIMIT of maxNumber.
            if(maxNumber<=0){
                cursor = database.query("TemperatureMeasurements", cols, selection, selectionArgs, null, null, null, null);
            }else{
                cursor = database.query("TemperatureMeasurements", cols, selection, selectionArgs, null, null,  "MeasurementTime DESC", String.valueOf(maxNumber));
            }

            if((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    numberOfMeasurements = cursor.getInt(cursor.getColumnIndex("count"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error(TAG+"_countTemperatureMeasurmentsFromStartDateToEndDate() - ",e);
        }finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return numberOfMeasurements;
    }

    /**
     * Stores readings from a device, skipping any that match an existing live row, and returns how
     * many rows were inserted. Each new row is queued for sync immediately, and averages are
     * recalculated once after the loop.
     */
    public int insertTemperatureMeasurementsFromSlaveDevice(ArrayList<TemperatureMeasurement> measurements, Context context) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int counter = 0;

        try {
            for (TemperatureMeasurement tempreatureMeasurement : measurements) {

                Date currentDate = new Date();

                // CreatedDate and GlobalTime are taken from one Date per reading, so both describe
                // the same moment in local and UTC form.
                tempreatureMeasurement.setCreatedDate(stringFromDate(currentDate, false));
                tempreatureMeasurement.setGlobalTime(getUtcFormat(currentDate, false));

                // The values are built before the duplicate check, so the max-ID lookup for Source
                // runs even for readings that are then skipped.
                ContentValues contentValues = getContentValuesForTemperatureMeasurement(tempreatureMeasurement, false);
                // A reading counts as a duplicate when a live row of this user has the same date,
                // time, Celsius and Fahrenheit values.
                boolean check = isTemperatureMeasurementDataDuplicate(database, tempreatureMeasurement.getMeasurementDate(),
                        tempreatureMeasurement.getMeasurementTime(),
                        tempreatureMeasurement.getCelsius(),
                        tempreatureMeasurement.getFahrenheit());

                if (!check) {
                    long rowId = database.insert("TemperatureMeasurements", null, contentValues);
                    // A row ID of -1 means the insert failed; such a reading is neither queued nor
                    // counted.
                    if (rowId > 0) {
                        // synq
                        insertIntoSyncQ((int) rowId, context);
                        counter++;
                    }
                }
            }

            // REcalculate averages
            reCalculateAverages(Constants.USER_ID);
            // update graph
            Constants.isTemperatureGraphNeedToUpdate = true;

        } catch (Exception e) {
            // An exception ends the loop early, skips the average recalculation and the graph
            // flag, and the method returns the number of rows inserted so far.
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return counter;
    }

    /**
     * Maps a device reading to a TemperatureMeasurements row. IncludeInGraph is fixed to 1,
     * IsDeleted to 0, UpdatedDate to an empty string and DeviceClientRelationshipId to 0, and
     * DeviceId is always the FT95 value.
     */
    public ContentValues getContentValuesForTemperatureMeasurement(TemperatureMeasurement tempMeasurement, boolean isAddedManually) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_UserId, Constants.USER_ID);
        contentValues.put(COL_MeasurementDate, tempMeasurement.getMeasurementDate());
        contentValues.put(COL_MeasurementTime, tempMeasurement.getMeasurementTime());
        contentValues.put("HasFever", tempMeasurement.getHasFever());
        contentValues.put(COL_MeasurementType, tempMeasurement.getMeasurementType());
        contentValues.put(COL_Celsius, tempMeasurement.getCelsius());
        contentValues.put(COL_Fahrenheit, tempMeasurement.getFahrenheit());

        // A null comment and an empty comment are both stored as an empty string, so the column
        // never receives null from this path.
        if (tempMeasurement.getComment() != null && !tempMeasurement.getComment().equalsIgnoreCase("")) {
            contentValues.put(COL_Comment, tempMeasurement.getComment());
        } else {
            contentValues.put(COL_Comment, "");
        }

        contentValues.put(COL_IncludeInGraph, 1);
        contentValues.put(COL_IsAddedManually, isAddedManually ? 1 : 0);
        contentValues.put(COL_IsUpdatedManually, tempMeasurement.getIsUpdatedManually() ? 1 : 0);
        contentValues.put(COL_DeviceId, Enumeration.Device.FT95.getValue());
        contentValues.put(COL_CreatedDate, tempMeasurement.getCreatedDate());
        contentValues.put(COL_UpdatedDate, "");
        contentValues.put(COL_DeletedDate, tempMeasurement.getDeletedDate());
        contentValues.put(COL_Revision, tempMeasurement.getRevision());
        contentValues.put(COL_IsDeleted, 0);
        contentValues.put(COL_GlobalTime, tempMeasurement.getGlobalTime());

        // The Source uses the highest existing ID, not the ID the new row will get; for example,
        // with a current maximum of 41 the number 41 goes into the Source.
        int lastTempMeasurementID = getMeasurementMaxValue();
        String source = getSourceString(lastTempMeasurementID);

        // added source
        contentValues.put(COL_Source, source);

        contentValues.put(COL_UpdatedSource, tempMeasurement.getUpdatedSource());
        contentValues.put(COL_DeviceClientRelationshipId, 0);

        return contentValues;
    }

    /**
     * Builds the same row from the JSON model, except that no DeviceId is set and the booleans are
     * read through isHasFever and isUpdatedManually.
     */
    public ContentValues getContentValuesForTemperatureMeasurements(TemperatureMeasurements tempMeasurement, boolean isAddedManually) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_UserId, Constants.USER_ID);
        contentValues.put(COL_MeasurementDate, tempMeasurement.getMeasurementDate());
        contentValues.put(COL_MeasurementTime, tempMeasurement.getMeasurementTime());
        contentValues.put("HasFever", tempMeasurement.isHasFever());
        contentValues.put(COL_MeasurementType, tempMeasurement.getMeasurementType());
        contentValues.put(COL_Celsius, tempMeasurement.getCelsius());
        contentValues.put(COL_Fahrenheit, tempMeasurement.getFahrenheit());

        if (tempMeasurement.getComment() != null && !tempMeasurement.getComment().equalsIgnoreCase("")) {
            contentValues.put(COL_Comment, tempMeasurement.getComment());
        } else {
            contentValues.put(COL_Comment, "");
        }

        contentValues.put(COL_IncludeInGraph, 1);
        contentValues.put(COL_IsAddedManually, isAddedManually ? 1 : 0);
        contentValues.put(COL_IsUpdatedManually, tempMeasurement.isUpdatedManually() ? 1 : 0);
        contentValues.put(COL_CreatedDate, tempMeasurement.getCreatedDate());
        contentValues.put(COL_UpdatedDate, "");
        contentValues.put(COL_DeletedDate, tempMeasurement.getDeletedDate());
        contentValues.put(COL_Revision, tempMeasurement.getRevision());
        contentValues.put(COL_IsDeleted, 0);
        contentValues.put(COL_GlobalTime, tempMeasurement.getGlobalTime());

        int lastTempMeasurementID = getMeasurementMaxValue();
        String source = getSourceString(lastTempMeasurementID);
        // added source
        contentValues.put(COL_Source, source);

        contentValues.put(COL_UpdatedSource, tempMeasurement.getUpdatedSource());
        contentValues.put(COL_DeviceClientRelationshipId, 0);

        return contentValues;
    }

    /**
     * Joins the app type and version, the device ID, the "TEM" marker and
     * Utilities.getRecordNumber of the given ID into one Source string.
     */
    public String getSourceString(int lastTempMeasurementID) {

        String source = Constants.APP_TYPE_AND_VERSION + 
        Constants.APP_DEVICE_ID +
                "TEM" +
                Utilities.getRecordNumber(lastTempMeasurementID);
        return source;
    }


    /**
     * Takes the maximum ID over the whole table, across all users and including soft-deleted rows,
     * and opens and closes its own handle.
     */
    public int getMeasurementMaxValue() {

        int result = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = database.rawQuery("select max(" + COL_TemperatureMeasurementID + ") from TemperatureMeasurements", null);
        if (cursor != null) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    public boolean isTemperatureMeasurementDataDuplicate(SQLiteDatabase database, String measurementDate,
                                                         String measurementTime, double celsius, double fahrenheite) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The temperatures are bound as String.valueOf(double) text, for example 37.0 as "37.0",
        // and SQLite compares them with the stored column values.
        Cursor cursor = db.query("TemperatureMeasurements", null, "UserId=? AND MeasurementDate=? " +
                        "AND MeasurementTime=? AND Fahrenheit = ? AND Celsius = ? AND ifnull(IsDeleted,0) = 0",
                new String[]{String.valueOf(Constants.USER_ID), measurementDate,
                        measurementTime, String.valueOf(fahrenheite), String.valueOf(celsius)}, null, null, null);

        int count = 0;
        if (cursor.getCount() > 0) {
            count = cursor.getCount();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        // Any matching row makes this true; the number of matches plays no further part.
        return count != 0;
    }

    /**
     * Serializes the TemperatureMeasurements row with ID rowId, using the table-aware form of
     * getJSONString, and adds it to SynchronizationQueue under the current user.
     */
    public void insertIntoSyncQ(int rowId, Context context) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = database.rawQuery("Select * from "+ "TemperatureMeasurements"+" Where "
                + "TemperatureMeasurementID"
                + "=" + rowId, null);

        String recordData;
        try {
            recordData = CommonDataHelper.getJSONString(context, cursor, "TemperatureMeasurements");

            // Create a new map of values, where column names are the keys
            ContentValues contentValues = new ContentValues();
            contentValues.put("UserId", Constants.USER_ID);
            contentValues.put("TableName", "TemperatureMeasurements");
            contentValues.put("RecordData", recordData);
            database.insert("SynchronizationQueue", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is opened before the try block, so it is closed here on both the success
            // and the failure path, together with the handle.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

}
