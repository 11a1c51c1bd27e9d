/*
 * Stores sleep measurements as SleepMaster rows and their timed detail rows as SleepDetails rows
 * in the local SQLite database, reached through the DatabaseManager singleton. There are two
 * paths. The local path builds a new Source string and timestamps, records history through
 * manageHistory for master rows, and serializes each detail row into SynchronizationQueue. The
 * ForSync methods write records as received, match updates by Source, and queue nothing. Master
 * rows must be inserted first, because each detail row takes the new SleepMasterId. Every method
 * opens and closes its own database handle, and on a caught exception logs it and returns the
 * count reached so far.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No transaction is begun in this class, so rows written before an exception stay in the tables
 * even though the method reports the error.
 */
public class SleepDataHelper {
    /**
     * Tag for the Android Log.e calls in every catch block.
     */
    private static final String TAG = SleepDataHelper.class.getSimpleName();
    /**
     * The slf4j logger named "api_log" receives the data-transfer progress messages and one error
     * line for each caught exception.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Passed to CommonDataHelper.getJSONString when a detail row is serialized for the
     * synchronization queue.
     */
    private Context context;

    /**
     * Inserts the detail of Sleep into database
     *
     * @param sleepMeasList Pass the Sleep information to be inserted.
     * @return Return the number of records inserted.
     */
    public int insertSleepMeasurements(ArrayList<SleepMeasurements> sleepMeasList) {
        //Return Value
        int insertedRecordCount = 0;

        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // Called once before any work with its result discarded; each record calls it again
            // below when its Source is built.
            getSleepMeasurementMaxValue();
            ArrayList<SleepMeasurements> finalDataList = new ArrayList<>();
            ArrayList<SleepDetails> finalDetailList = new ArrayList<>();

            log.debug("Sleep DataTransfer : Checking duplicate records.");
            // Only a result of 0 from checkForDuplicateByUserId counts as new. For example, 5
            // incoming records with 2 already stored leave 3 in finalDataList, and the log reports
            // 5 transferred, 2 duplicate and 3 new.
            for (SleepMeasurements sleepMeasurements : sleepMeasList) {
                int isDuplicate = checkForDuplicateByUserId(sleepMeasurements);

                if (isDuplicate == 0) {
                    finalDataList.add(sleepMeasurements);
                }
            }
            log.debug("Sleep DataTransfer : Duplicate check complete.");
            log.debug("Sleep DataTransfer : Transfered measurements : " + sleepMeasList.size());
            log.debug("Sleep DataTransfer : Duplicate measurements : " + (sleepMeasList.size() - finalDataList.size()));
            log.debug("Sleep DataTransfer : New measurements : " + finalDataList.size());

            log.debug("Sleep DataTransfer : Storing measurements in database.");
            for (SleepMeasurements sleep : finalDataList) {
                ContentValues values = new ContentValues();
                // Revision 1 is set on the caller's object; the values written below carry no
                // Revision column.
                sleep.setRevision(1);
                // The Source joins the app type and version, the device id, the "SLM" marker and a
                // record number, with the max value fetched again after the previous record's
                // insert. deleteSleepMeasurement later cuts the Source at "SLM" to rebuild it.
                String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SLM" + Utilities.getRecordNumber(getSleepMeasurementMaxValue());
                sleep.setSource(source);

                // One Date feeds both stamps, so CreatedDate and GlobalTime describe the same
                // instant.
                Date date = new Date();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String dateString = dateFormat.format(date);

                // GlobalTime is UTC with a literal T. On a device at UTC+2, local noon gives
                // CreatedDate "... 12:00:00" and GlobalTime "...T10:00:00".
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String globalTime = formatter.format(date);

                values.put("UserId", sleep.getUserId());
                values.put("Date", sleep.getDate());
                values.put("TotalSleep", sleep.getTotalSleep());
                values.put("DeepSleep", sleep.getDeepSleep());
                values.put("LightSleep", sleep.getLightSleep());
                values.put("Awake", sleep.getAwake());
                values.put("GoalSleep", sleep.getGoalSleep());
                values.put("Comment", sleep.getComment());
                values.put("IncludeInGraph", sleep.isIncludeInGraph());
                values.put("IsAddedManually", sleep.isIsAddedManually());
                values.put("IsUpdatedManually", sleep.isIsUpdatedManually());
                values.put("DeviceId", sleep.getDeviceId());
                values.put("CreatedDate", dateString);
                // A local insert always stores IsDeleted as false, whatever the object holds; the
                // sync insert copies the incoming flag instead.
                values.put("IsDeleted", false);
                values.put("GlobalTime", globalTime);
                values.put("Source", sleep.getSource());
                values.put("IsPartiallyTransferData", sleep.isIsPartiallyTransferData());

                // SQLiteDatabase.insert returns the new row id as a long, or -1 on failure, so
                // only positive ids count as inserted.
                int rowId = (int) database.insert("SleepMaster", null, values);

                if (rowId > 0) {
                    insertedRecordCount = insertedRecordCount + 1;

                    //Manage history
                    manageHistory(rowId);

                    // Each detail is stamped with the new row id before insertSleepDetails runs,
                    // which is why details can only be written after their master row exists. A
                    // null detail list throws here and ends the whole batch through the catch
                    // block.
                    ArrayList<SleepDetails> sleepDetailList = sleep.getSleepDetails();

                    for (SleepDetails sleepDetails : sleepDetailList) {
                        sleepDetails.setSleepMasterId(rowId);
                        finalDetailList.add(sleepDetails);
                    }

                    // Details are written per master, and insertSleepDetails opens and closes its
                    // own handle through DatabaseManager.
                    insertSleepDetails(finalDetailList);

                    // Cleared so that the next master's batch does not insert these details again.
                    finalDetailList.clear();
                }
            }
            log.debug("Sleep DataTransfer : Measurements stored into database.");
            log.debug("Sleep DataTransfer : Stored measurements : " + insertedRecordCount);
            // Details were already stored inside the loop above, so these two lines only mark the
            // end of the transfer in the log.
            log.debug("Sleep DataTransfer : Storing Sleep Details in database.");
            log.debug("Sleep DataTransfer : Sleep Details stored into database.");

        } catch (Exception e) {
            // An exception ends the loop; the count of masters inserted so far is returned, and
            // their rows stay in the table.
            e.printStackTrace();
            Log.e(TAG, "InsertSleepMeasurements() - " + e);
            log.error("InsertSleepMeasurements() - " + e);
        } finally {
            // The handle is released only while it is still open.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return insertedRecordCount;
    }

    /**
     * Inserts the detail of Sleep into database for Sync
     *
     * @param sleepMeasList Pass the Sleep information to be inserted.
     * @return Return the number of records inserted.
     */
    public int insertSleepMeasurementForSync(ArrayList<SleepMeasurements> sleepMeasList) {
        //Return Value
        int insertedRecordCount = 0;

        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Declared before the try block but used only inside it.
        ArrayList<SleepMeasurements> finalDataList = new ArrayList<>();
        ArrayList<SleepDetails> finalDetailList = new ArrayList<>();

        try {

            // Uses the same duplicate filter as the local insert, so records already stored by
            // UserId are skipped.
            for (SleepMeasurements sleepMeasurements : sleepMeasList) {
                int isDuplicate = checkForDuplicateByUserId(sleepMeasurements);

                if (isDuplicate == 0) {
                    finalDataList.add(sleepMeasurements);
                }
            }

            for (SleepMeasurements sleep : finalDataList) {
                ContentValues values = new ContentValues();

                values.put("UserId", sleep.getUserId());
                values.put("Date", sleep.getDate());
                values.put("TotalSleep", sleep.getTotalSleep());
                values.put("DeepSleep", sleep.getDeepSleep());
                values.put("LightSleep", sleep.getLightSleep());
                values.put("Awake", sleep.getAwake());
                values.put("GoalSleep", sleep.getGoalSleep());
                values.put("Comment", sleep.getComment());
                values.put("IncludeInGraph", sleep.isIncludeInGraph());
                values.put("IsAddedManually", sleep.isIsAddedManually());
                values.put("IsUpdatedManually", sleep.isIsUpdatedManually());
                values.put("DeviceId", sleep.getDeviceId());
                // CreatedDate, IsDeleted, GlobalTime and Source are copied from the incoming
                // record rather than generated. This keeps the Source that
                // updateSleepMeasurementForSync later matches on.
                values.put("CreatedDate", sleep.getCreatedDate());
                values.put("IsDeleted", sleep.isIsDeleted());
                values.put("GlobalTime", sleep.getGlobalTime());
                values.put("Source", sleep.getSource());

                // Unlike the local insert, no manageHistory call follows, so synced masters leave
                // no history entry.
                int rowId = (int) database.insert("SleepMaster", null, values);

                if (rowId > 0) {
                    insertedRecordCount = insertedRecordCount + 1;

                    // A master with null details is still counted; it just gets no detail rows.
                    if (sleep.getSleepDetails() != null) {
                        ArrayList<SleepDetails> sleepDetailList = sleep.getSleepDetails();

                        for (SleepDetails sleepDetails : sleepDetailList) {
                            sleepDetails.setSleepMasterId(rowId);
                            finalDetailList.add(sleepDetails);
                        }
                    }

                    // insertSleepDetailForSync keeps each detail's own Source and timestamps and
                    // adds nothing to SynchronizationQueue.
                    if (finalDetailList.size() > 0) {
                        insertSleepDetailForSync(finalDetailList);
                        finalDetailList.clear();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertSleepMeasurementForSync() - " + e);
            log.error("insertSleepMeasurementForSync() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return insertedRecordCount;
    }

    /**
     * Inserts the detail of Sleep Details into database
     *
     * @param sleepDetailsList Pass the Sleep Details information to be inserted.
     * @return Return the number of records inserted.
     */
    public int insertSleepDetails(ArrayList<SleepDetails> sleepDetailsList) {
        //Return Value
        int insertedRecordCount = 0;

        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The result is discarded. With an empty list this is the only database work done, and the
        // method returns 0.
        getSleepDetailMaxValue();

        // One instant is taken for the whole batch, so every detail row in a call gets the same
        // CreatedDate and GlobalTime.
        Date date = new Date();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateString = dateFormat.format(date);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String globalTime = formatter.format(date);

        try {
            for (SleepDetails details : sleepDetailsList) {
                // Detail sources use the "SLD" marker, and the max value is fetched again for each
                // row after the previous insert.
                String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SLD" + Utilities.getRecordNumber(getSleepDetailMaxValue());
                details.setSource(source);

                ContentValues values = new ContentValues();

                // SleepMasterId must already be set by the caller, as insertSleepMeasurements does
                // before calling here.
                values.put("SleepMasterId", details.getSleepMasterId());
                values.put("UserId", details.getUserId());
                values.put("Datetime", details.getDatetime());
                values.put("ByteValue", details.getByteValue());
                values.put("SleepMode", details.getSleepMode());
                values.put("DeviceId", details.getDeviceId());
                values.put("CreatedDate", dateString);
                values.put("GlobalTime", globalTime);
                values.put("Source", details.getSource());

                int rowId = (int) database.insert("SleepDetails", null, values);

                // Each inserted row is read back and queued for synchronization before it is
                // counted; failed inserts return -1 and are skipped.
                if (rowId > 0) {
                    insertSleepDetailMeasurementHistory(rowId);
                    insertedRecordCount = insertedRecordCount + 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertSleepDetails() - " + e);
            log.error("insertSleepDetails() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return insertedRecordCount;
    }

    /**
     * Inserts the detail of Sleep Details into database for Sync
     *
     * @param sleepDetailsList Pass the Sleep Details information to be inserted.
     * @return Return the number of records inserted.
     */
    public int insertSleepDetailForSync(ArrayList<SleepDetails> sleepDetailsList) {
        //Return Value
        int insertedRecordCount = 0;

        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // Every column is copied as received, including CreatedDate, GlobalTime and Source,
            // and nothing is queued for the rows.
            for (SleepDetails details : sleepDetailsList) {
                ContentValues values = new ContentValues();

                values.put("SleepMasterId", details.getSleepMasterId());
                values.put("UserId", details.getUserId());
                values.put("Datetime", details.getDatetime());
                values.put("ByteValue", details.getByteValue());
                values.put("SleepMode", details.getSleepMode());
                values.put("DeviceId", details.getDeviceId());
                values.put("CreatedDate", details.getCreatedDate());
                values.put("GlobalTime", details.getGlobalTime());
                values.put("Source", details.getSource());

                int rowId = (int) database.insert("SleepDetails", null, values);

                // The count includes only rows whose insert returned a positive id.
                if (rowId > 0) {
                    insertedRecordCount = insertedRecordCount + 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertSleepDetailForSync() - " + e);
            log.error("insertSleepDetailForSync() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return insertedRecordCount;
    }

    /**
     * Inserts the detail of Sleep Detail details into database history
     *
     * @param sleepDetailId Pass the Sleep Detail Id information to be inserted.
     */
    public void insertSleepDetailMeasurementHistory(int sleepDetailId) {
        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // Reads the stored row back by SleepDetailId, so the queue entry carries the values as
            // saved, including the generated Source and timestamps.
            Cursor cursor = database.query("SleepDetails", null, "SleepDetailId =?", new String[]{String.valueOf(sleepDetailId)}, null, null, null);
            // The cursor is turned into the JSON text stored as RecordData.
            String jsonResponse = CommonDataHelper.getJSONString(context, cursor);

            ContentValues values = new ContentValues();

            // The queue entry carries Constants.USER_ID rather than the detail's own UserId, plus
            // the table name telling the consumer which table the JSON belongs to.
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", "SleepDetails");
            values.put("RecordData", jsonResponse);

            database.insert("SynchronizationQueue", null, values);
            // The cursor is closed only after the queue insert has run.
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertSleepDetailMeasurementHistory() - " + e);
            log.error("insertSleepDetailMeasurementHistory() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Update Sleep measurements to database
     *
     * @param sleepMeasurements Pass the Sleep information to be updated.
     * @return Return the number of records updated.
     */
    public int updateSleepMeasurement(SleepMeasurements sleepMeasurements, boolean isAutoDateTimeEnable, int numberOfDays) {
        //Return Value
        int updatedRecordCount = 0;

        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // A nonzero result from checkDuplicateForUpdate skips the update, the day shift and
            // the queueing, and the method returns 0.
            int isDuplicate = checkDuplicateForUpdate(sleepMeasurements);

            if (isDuplicate == 0) {
                // UserId, DeviceId, Source and CreatedDate are absent from this set, so the update
                // leaves them unchanged.
                ContentValues values = new ContentValues();

                values.put("Date", sleepMeasurements.getDate());
                values.put("TotalSleep", sleepMeasurements.getTotalSleep());
                values.put("DeepSleep", sleepMeasurements.getDeepSleep());
                values.put("LightSleep", sleepMeasurements.getLightSleep());
                values.put("Awake", sleepMeasurements.getAwake());
                values.put("GoalSleep", sleepMeasurements.getGoalSleep());
                values.put("Comment", sleepMeasurements.getComment());
                values.put("IncludeInGraph", sleepMeasurements.isIncludeInGraph());
                values.put("IsUpdatedManually", sleepMeasurements.isIsUpdatedManually());
                values.put("UpdatedDate", sleepMeasurements.getUpdatedDate());
                values.put("Revision", sleepMeasurements.getRevision());
                values.put("GlobalTime", sleepMeasurements.getGlobalTime());
                values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

                // Matched by SleepMasterId; the returned row count is also the method's result.
                updatedRecordCount = database.update("SleepMaster", values, "SleepMasterId=?", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});

                if (updatedRecordCount > 0) {
                    //Manage history
                    manageHistory(sleepMeasurements.getSleepMasterId());
                }

                // The shift runs whenever the duplicate check passed, even if the master update
                // above matched no row.
                if (isAutoDateTimeEnable) {
                    //Shift the detail timestamps directly in the table by the given number of days
                    String days = String.valueOf(numberOfDays);

                    // String.valueOf already gives negatives their sign, so 3 becomes "+3", -2
                    // stays "-2", and 0 gives "0", which leaves the times unchanged.
                    if (numberOfDays > 0) {
                        days = String.valueOf("+" + numberOfDays);
                    }

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Every shifted detail gets this one UTC GlobalTime.
                    String globalTime = formatter.format(new Date());

                    // SQLite's datetime() applies the day modifier to each stored time. With days
                    // "+3", a detail at 2 a.m. on one day moves to 2 a.m. three days later, for
                    // all details of this master.
                    database.execSQL("update SleepDetails Set DateTime = datetime(DateTime, '" + days + " day'), GlobalTime = '" + globalTime + "' where SleepMasterId = " + sleepMeasurements.getSleepMasterId());

                    // Adds the row in SynchronizationQueue for update records
                    ArrayList<SleepDetails> sleepDetailsList = selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId());

                    // Each detail is re-serialized after the shift, so the queued JSON carries the
                    // new times.
                    for (SleepDetails details : sleepDetailsList) {
                        insertSleepDetailMeasurementHistory(details.getSleepDetailId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateSleepMeasurement() - " + e);
            log.error("updateSleepMeasurement() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return updatedRecordCount;
    }

    /**
     * Update Sleep measurements to database for Sync
     *
     * @param sleepMeasList Pass the Sleep information to be updated.
     */
    public void updateSleepMeasurementForSync(ArrayList<SleepMeasurements> sleepMeasList) {
        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            ArrayList<SleepDetails> sleepDetailsArrayList = new ArrayList<>();

            // Each master is matched by Source, the value the sync insert copied as received, not
            // by the local SleepMasterId.
            for (SleepMeasurements sleepMeasurements : sleepMeasList) {
                ContentValues values = new ContentValues();

                values.put("Date", sleepMeasurements.getDate());
                values.put("TotalSleep", sleepMeasurements.getTotalSleep());
                values.put("DeepSleep", sleepMeasurements.getDeepSleep());
                values.put("LightSleep", sleepMeasurements.getLightSleep());
                values.put("Awake", sleepMeasurements.getAwake());
                values.put("GoalSleep", sleepMeasurements.getGoalSleep());
                values.put("Comment", sleepMeasurements.getComment());
                values.put("IncludeInGraph", sleepMeasurements.isIncludeInGraph());
                values.put("IsUpdatedManually", sleepMeasurements.isIsUpdatedManually());
                values.put("UpdatedDate", sleepMeasurements.getUpdatedDate());
                values.put("Revision", sleepMeasurements.getRevision());
                values.put("GlobalTime", sleepMeasurements.getGlobalTime());
                // Unlike the local update, the sync update also writes DeletedDate and IsDeleted,
                // so a deletion arriving from sync is applied here.
                values.put("DeletedDate", sleepMeasurements.getDeletedDate());
                values.put("IsDeleted", sleepMeasurements.isIsDeleted());
                values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

                // The row count is ignored; a Source with no matching row changes nothing and
                // raises no error.
                database.update("SleepMaster", values, "Source = ?", new String[]{sleepMeasurements.getSource()});

                // Details from all masters are pooled and written in one updateSleepDetailsForSync
                // call after the loop; null or empty lists add nothing.
                if (sleepMeasurements.getSleepDetails() != null && sleepMeasurements.getSleepDetails().size() > 0) {
                    ArrayList<SleepDetails> sleepDetails = sleepMeasurements.getSleepDetails();
                    sleepDetailsArrayList.addAll(sleepDetails);
                }
            }

            // No history or queue entry is written on this path.
            if (sleepDetailsArrayList.size() > 0) {
                updateSleepDetailsForSync(sleepDetailsArrayList);
                sleepDetailsArrayList.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateSleepMeasurementForSync() - " + e);
            log.error("updateSleepMeasurementForSync() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Update Sleep Details to database for Sync
     *
     * @param sleepDetailsList Pass the Sleep Detail information to be updated.
     */
    public void updateSleepDetailsForSync(ArrayList<SleepDetails> sleepDetailsList) {
        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            for (SleepDetails details : sleepDetailsList) {
                ContentValues values = new ContentValues();

                // SleepMasterId, UserId and Source are not in the set, so a detail keeps its link
                // to its master.
                values.put("DateTime", details.getDatetime());
                values.put("ByteValue", details.getByteValue());
                values.put("SleepMode", details.getSleepMode());
                values.put("DeviceId", details.getDeviceId());
                values.put("CreatedDate", details.getCreatedDate());
                values.put("GlobalTime", details.getGlobalTime());

                // Matched by the detail's own Source; every row sharing that Source receives the
                // same values.
                database.update("SleepDetails", values, "Source = ?", new String[]{details.getSource()});
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "updateSleepDetailsForSync() - " + e);
            log.error("updateSleepDetailsForSync() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Marks a Sleep measurement as deleted in the database
     *
     * @param sleepMeasurements Pass the Sleep information to be deleted.
     * @return Return the number of records marked as deleted.
     */
    public int deleteSleepMeasurement(SleepMeasurements sleepMeasurements) {
        //Return Value
        int updatedRecordCount = 0;

        //Get the database object
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // The Source is cut at "SLM". For example, "AB12SLM0007" keeps "SLM0007" behind this
            // app's prefix and device id. A null Source, or one without "SLM", throws, which is
            // caught, and the method returns 0 with nothing changed.
            String source = sleepMeasurements.getSource();

            Date date = new Date();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String dateString = dateFormat.format(date);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globalTime = formatter.format(date);

            // Keep the record part of the source and prefix it with this app and device
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("SLM"), source.length());

            // The deletion values are written back onto the caller's object as well as into the
            // row.
            sleepMeasurements.setDeletedDate(dateString);
            sleepMeasurements.setGlobalTime(globalTime);
            sleepMeasurements.setUpdatedSource(updatedSource);

            ContentValues values = new ContentValues();

            // This is a soft delete: the row stays and is only flagged.
            values.put("IsDeleted", true);
            values.put("DeletedDate", sleepMeasurements.getDeletedDate());
            values.put("GlobalTime", sleepMeasurements.getGlobalTime());
            values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

            // The ifnull clause treats a null IsDeleted as not deleted. Deleting an already
            // deleted record matches no row and returns 0.
            updatedRecordCount = database.update("SleepMaster", values, "SleepMasterId = ? And ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});

            // History is written only when a row actually changed, but the detail deletion below
            // runs either way.
            if (updatedRecordCount > 0) {
                //Manage history
                manageHistory(sleepMeasurements.getSleepMasterId());
            }

            //Delete Sleep details from sleep master Id
            deleteSleepDetail(sleepMeasurements.getSleepMasterId());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteSleepMeasurement() - " + e);
            log.error("deleteSleepMeasurement() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        // This is 1 when the record was flagged, and 0 when it was already deleted, not found, or
        // an exception occurred.
        return updatedRecordCount;
    }
}
