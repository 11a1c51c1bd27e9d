/*
 * Stores blood pressure readings from several monitor models in the local SQLite Measurements
 * table. Each public insert method first fills the shared static counters. It then drops readings
 * already stored, using removeDuplicates, and checks each remaining reading again with
 * checkForDuplicates. It keeps only readings whose memory slot belongs to the current device user
 * and passes them to insertRecords or insertRecordsForBC57. Those two build a Source string, pick
 * a morning or evening duration setting from the reading's hour, insert the row, and queue a JSON
 * copy in SynchronizationQueue through manageHistory. After a non-empty filtered batch, the
 * averages for Constants.USER_ID are recalculated.
 */
package com.cydezo.healthcoach.bloodpressure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.BlutDruckDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BloodPressureMeasurement;
import com.cydezo.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only a context and a data helper. The three counters are static, so every
 * instance and every call writes the same values, and the last transfer's numbers are what remain.
 */
public class BleSBM67BloodPressureData {

    /**
     * Passed to BlutDruckDataHelper and, in manageHistory, to Utilities.getJSONString when a
     * stored row is turned into JSON.
     */
    private Context mContext = null;
    private BlutDruckDataHelper bloodPressureDataHelper = null;
    /**
     * Set to the size of the batch handed to the latest insert method, before anything is filtered
     * out.
     */
    public static int totalBloodPressureRecords;
    /**
     * Batch size minus the readings removeDuplicates kept. For example, 10 received with 3 already
     * in the table gives 3.
     */
    public static int totalBloodPressureDuplicateRecords;
    /**
     * Incremented once per row handed to database.insert. Nothing in this class sets it back to
     * zero, so the logged total grows across calls.
     */
    public static int totalBloodPressureInsertedRecords;

    private static final String TAG = "BleSBM67BloodPressureData";

    /**
     * Named slf4j logger used for all transfer messages; the android Log calls write some of the
     * same events to logcat as well.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * constructor
     *
     * @param context context
     */
    public BleSBM67BloodPressureData(Context context) {
        mContext = context;
        // Built once here and reused after every non-empty batch for reCalculateAverages.
        bloodPressureDataHelper = new BlutDruckDataHelper(mContext);
        log.info("Initializing BloodPressure device class");
    }

    /**
     * To insert the SBM67 blood pressure
     *
     * @param bpmList
     */
    public void insertSBM67BloodPressureMeasurements(ArrayList<BloodPressureMeasurement> bpmList, int deviceId) {

        totalBloodPressureRecords = bpmList.size();
        String deviceName="";
       // Any deviceId other than the SBM67 value is logged as BM67. The id itself is passed
       // through unchanged to insertRecordsForBC57 and ends up in the DeviceId column.
       if (Enumeration.CVSDeviceId.SBM67.getValue()== deviceId){
            deviceName = "SBM67";
        } else{
            deviceName = "BM67";
        }

        try {
            log.info("BloodPressue DataTransfer : "+deviceName+" : Checking duplicate records.");
            // removeDuplicates only compares against rows already in the database. Two equal
            // readings inside this batch both survive it; the per-reading check in the loop below
            // stops the second once the first is stored.
            ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = removeDuplicates(bpmList);
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate check complete.");

            // calculation
            log.info("BloodPressue DataTransfer : "+deviceName+" : Transfered measurements :" + totalBloodPressureRecords);
            // The returned list is never longer than the input, so this stays between 0 and the
            // batch size.
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - bloodPressureMeasurements.size();
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : "+deviceName+" : New measurements :" + bloodPressureMeasurements.size());

            log.info("BloodPressue DataTransfer : "+deviceName+" : Storing measurements in database.");

            // Stays empty when deviceId matches neither model or the user's uuid is 99. An empty
            // string skips the slot parsing below, and a uuid of 99 is handled by the insert
            // condition instead.
            String currentUserIdString = "";
            if (deviceId == Enumeration.CVSDeviceId.BM67.getValue() && Constants.currentBM67User.getUuid() != 99) {
                currentUserIdString = String.valueOf(Constants.currentBM67User.getUuid());
            } else if (deviceId == Enumeration.CVSDeviceId.SBM67.getValue() && Constants.currentSBM67User.getUuid() != 99) {
                currentUserIdString = String.valueOf(Constants.currentSBM67User.getUuid());
            }

            // One flag per device memory slot; the loop below sets them from the digits of the
            // user's uuid.
            boolean first = false;
            boolean second = false;
            boolean third = false;
            boolean fourth = false;

            // digits from the third position on name the device user slots of this user
            if (!TextUtils.isEmpty(currentUserIdString)) {
                for (int i = 2; i < currentUserIdString.length(); i++) {
                    // The first two characters are skipped, so a uuid shorter than three digits
                    // sets no flag. Example: uuid 1024 gives the characters '2' and '4', so second
                    // and fourth become true. Digits 0 and 5 to 9 set nothing.
                    int id = Integer.parseInt(currentUserIdString.substring(i, i + 1));
                    if (id == 1) {
                        first = true;
                    }
                    if (id == 2) {
                        second = true;
                    }
                    if (id == 3) {
                        third = true;
                    }
                    if (id == 4) {
                        fourth = true;
                    }
                }
            }

            for (BloodPressureMeasurement bpm : bloodPressureMeasurements) {
                // Checked again right before inserting because an earlier iteration of this loop
                // may already have stored an equal reading.
                if(!checkForDuplicates(bpm)) {
                    Date date = bpm.getMeasurementDate();
                    // These strings keep the seconds. insertRecordsForBC57 joins them and parses
                    // the result as "yyyy-MM-dd HH:mm:ss", so stored times match the duplicate
                    // checks. The patterns and locale here must match those in
                    // insertRecordsForBC57, or the parse fails or gives a different time.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String dateString = dateFormat.format(date);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String timeString = timeFormat.format(date);

                    // Memory slots are zero-based here: flag first accepts getUserOnMemory() 0 and
                    // fourth accepts 3. A uuid of 99 for the matching model accepts every reading.
                    // Readings that match nothing are logged and skipped, but they were already
                    // counted as new above.
                    if ((deviceId == Enumeration.CVSDeviceId.BM67.getValue() && Constants.currentBM67User != null && Constants.currentBM67User.getUuid() == 99)
                            || (deviceId == Enumeration.CVSDeviceId.SBM67.getValue() && Constants.currentSBM67User != null && Constants.currentSBM67User.getUuid() == 99)
                            || (first && bpm.getUserOnMemory() == 0)
                            || (second && bpm.getUserOnMemory() == 1)
                            || (third && bpm.getUserOnMemory() == 2)
                            || (fourth && bpm.getUserOnMemory() == 3)
                    ) {

                        // The empty string becomes the Comment column. The model's deviceId is
                        // stored as given, so rows from both monitors keep their source.
                        this.insertRecordsForBC57(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), deviceId);
                    } else {
                        // timeString includes seconds on this path, so the log identifies the
                        // skipped reading to the second.
                        log.info("BloodPressue DataTransfer : "+deviceName+" : Measurements not stored into database for -recordTime:"+timeString);
                    }
                }
                else{
                    log.debug(TAG + " insertSBM67BloodPressureMeasurements duplicate measurement date time: " + bpm.getMeasurementDate());
                }
            }

            log.info("BloodPressue DataTransfer : "+deviceName+" : Measurements stored into database.");


            log.info("BloodPressue DataTransfer : "+deviceName+" : Stored measurements :" + totalBloodPressureInsertedRecords);
            Log.d(TAG, "BloodPressue DataTransfer : SBM67 : Stored measurements :" + totalBloodPressureInsertedRecords);
            // Runs whenever removeDuplicates kept at least one reading, even if the slot filter
            // stored none of them.
            if (bloodPressureMeasurements.size() > 0) {
                // recalculate averages
                log.info("BloodPressue DataTransfer : "+deviceName+" : Updating average tables.");

                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : "+deviceName+" : Average tables updated.");
            }

        } catch (Exception ex) {
            // Any failure stops the remaining readings. Rows already inserted stay in the table,
            // the counters keep their values, and the caller sees a normal return.
            Log.e(TAG, "insertSBM67BloodPressureMeasurements()", ex);
            log.error("insertSBM67BloodPressureMeasurements() - ", ex);

        }

    }

    /**
     * Same flow as the SBM67 method for the BM76 monitor. It uses the currentBM76User uuid, builds
     * the twelve-hour strings insertRecords expects, and stores the BM76 device id.
     */
    public void insertBM76BloodPressureMeasurements(ArrayList<BloodPressureMeasurement> bpmList) {

        totalBloodPressureRecords = bpmList.size();
        String deviceName="BM76";



        try {
            log.info("BloodPressue DataTransfer : "+deviceName+" : Checking duplicate records.");
            ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = removeDuplicates(bpmList);
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate check complete.");

            // calculation
            log.info("BloodPressue DataTransfer : "+deviceName+" : Transfered measurements :" + totalBloodPressureRecords);
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - bloodPressureMeasurements.size();
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : "+deviceName+" : New measurements :" + bloodPressureMeasurements.size());

            log.info("BloodPressue DataTransfer : "+deviceName+" : Storing measurements in database.");

            // Stays 0 when the uuid is 99. The string "0" has a single character, so the slot loop
            // sets no flag and the uuid-99 branch of the insert condition decides instead.
            long currentUserId = 0;
            if (Constants.currentBM76User.getUuid() != 99) {
                currentUserId = Constants.currentBM76User.getUuid();
            }

            boolean first = false;
            boolean second = false;
            boolean third = false;
            boolean fourth = false;
            String currentUserIdString = String.valueOf(currentUserId);

            // digits from the third position on name the device user slots of this user
            if (!TextUtils.isEmpty(currentUserIdString)) {
                for (int i = 2; i < currentUserIdString.length(); i++) {
                    int id = Integer.parseInt(currentUserIdString.substring(i, i + 1));
                    if (id == 1) {
                        first = true;
                    }
                    if (id == 2) {
                        second = true;
                    }
                    if (id == 3) {
                        third = true;
                    }
                    if (id == 4) {
                        fourth = true;
                    }
                }
            }

            for (BloodPressureMeasurement bpm : bloodPressureMeasurements) {
                if(!checkForDuplicates(bpm)) {
                    Date date = bpm.getMeasurementDate();
                    // The date string carries the full timestamp with seconds, and insertRecords
                    // parses only this part. timeString feeds the duration lookup and the skip
                    // log. Both use the default locale, which must match the one insertRecords
                    // parses with.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
                    String dateString = dateFormat.format(date);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    String timeString = timeFormat.format(date);

                    // Slots are zero-based: first takes memory 0 through fourth takes memory 3.
                    // Example: uuid 1013 gives the characters '1' and '3', so readings in memories
                    // 0 and 2 are stored and those in 1 and 3 are logged and skipped.
                    if ((Constants.currentBM76User.getUuid() == 99)
                            || (first && bpm.getUserOnMemory() == 0)
                            || (second && bpm.getUserOnMemory() == 1)
                            || (third && bpm.getUserOnMemory() == 2)
                            || (fourth && bpm.getUserOnMemory() == 3)
                    ) {

                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.CVSDeviceId.BM76.getValue());
                    } else {
                        log.info("BloodPressue DataTransfer : "+deviceName+" : Measurements not stored into database for -recordTime:"+timeString);
                    }
                }
                else{
                    log.debug(TAG + " insertBM76BloodPressureMeasurements duplicate measurement date time: " + bpm.getMeasurementDate());
                }
            }

            log.info("BloodPressue DataTransfer : "+deviceName+" : Measurements stored into database.");


            log.info("BloodPressue DataTransfer : "+deviceName+" : Stored measurements :" + totalBloodPressureInsertedRecords);
            // Stored count is the static total, so it includes rows inserted by earlier calls as
            // well.
            Log.d(TAG, "BloodPressue DataTransfer : SBM67 : Stored measurements :" + totalBloodPressureInsertedRecords);
            if (bloodPressureMeasurements.size() > 0) {
                // recalculate averages
                log.info("BloodPressue DataTransfer : SBM67 : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : SBM67 : Average tables updated.");
            }

        } catch (Exception ex) {
            Log.e(TAG, "insertSBM67BloodPressureMeasurements()", ex);
            log.error("insertSBM67BloodPressureMeasurements() - ", ex);

        }

    }



    /**
     * To insert the SBM37 blood pressure
     *
     * @param bpmList
     */
    public void insertSBM37BloodPressureMeasurements(ArrayList<BloodPressureMeasurement> bpmList) {

        totalBloodPressureRecords = bpmList.size();
        String deviceName="SBM37";
        try {
            log.info("BloodPressue DataTransfer : "+deviceName+" : Checking duplicate records.");
            ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = removeDuplicates(bpmList);
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate check complete.");

            // calculation
            log.info("BloodPressue DataTransfer : "+deviceName+" : Transfered measurements :" + totalBloodPressureRecords);
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - bloodPressureMeasurements.size();
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : "+deviceName+" : New measurements :" + bloodPressureMeasurements.size());

            log.info("BloodPressue DataTransfer : "+deviceName+" : Storing measurements in database.");

            for (BloodPressureMeasurement bpm : bloodPressureMeasurements) {
                if(!checkForDuplicates(bpm)) {
                    Date date = bpm.getMeasurementDate();
                    // Same pair of strings as in the BM76 method; insertRecords depends on exactly
                    // these patterns for its date parse and duration lookup.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
                    String dateString = dateFormat.format(date);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    String timeString = timeFormat.format(date);

                    // This model uses a plain uuid instead of a digit list. Uuid 1 keeps memory 0,
                    // uuid 2 keeps memory 1, and uuid 3 keeps every reading. Any other uuid stores
                    // nothing, and skipped readings are not logged.
                    if ((Constants.currentSBM37User.getUuid() == 1 && bpm.getUserOnMemory() == 0) ||
                            (Constants.currentSBM37User.getUuid() == 2 && bpm.getUserOnMemory() == 1) ||
                            (Constants.currentSBM37User.getUuid() == 3)) {

                        // DeviceId comes from the HealthCoachDeviceId enumeration here, not from
                        // CVSDeviceId.
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.HealthCoachDeviceId.SBM37.getValue());

                    }
                }
                else{
                    log.debug(TAG + " insertSBM37BloodPressureMeasurements duplicate measurement date time: " + bpm.getMeasurementDate());
                }

            }

            log.info("BloodPressue DataTransfer : "+deviceName+" : Measurements stored into database.");


            log.info("BloodPressue DataTransfer : "+deviceName+" : Stored measurements :" + totalBloodPressureInsertedRecords);
            Log.d(TAG, "BloodPressue DataTransfer : SBM37 : Stored measurements :" + totalBloodPressureInsertedRecords);
            if (bloodPressureMeasurements.size() > 0) {
                // recalculate averages
                log.info("BloodPressue DataTransfer : "+deviceName+" : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : "+deviceName+" : Average tables updated.");
            }

        } catch (Exception ex) {
            Log.e(TAG, "insertSBM37BloodPressureMeasurements()", ex);
            log.error("insertSBM37BloodPressureMeasurements() - ", ex);

        }

    }



    /**
     * To insert the SBC53 blood pressure
     *
     * @param bpmList
     */
    public void insertSBC53BloodPressureMeasurements(ArrayList<BloodPressureMeasurement> bpmList) {

        totalBloodPressureRecords = bpmList.size();
        String deviceName="SBC53";
        try {
            log.info("BloodPressue DataTransfer : "+deviceName+" : Checking duplicate records.");
            ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = removeDuplicates(bpmList);
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate check complete.");

            // calculation
            log.info("BloodPressue DataTransfer : "+deviceName+" : Transfered measurements :" + totalBloodPressureRecords);
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - bloodPressureMeasurements.size();
            log.info("BloodPressue DataTransfer : "+deviceName+" : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : "+deviceName+" : New measurements :" + bloodPressureMeasurements.size());

            log.info("BloodPressue DataTransfer : "+deviceName+" : Storing measurements in database.");

            for (BloodPressureMeasurement bpm : bloodPressureMeasurements) {
                if(!checkForDuplicates(bpm)) {
                    Date date = bpm.getMeasurementDate();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
                    String dateString = dateFormat.format(date);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    String timeString = timeFormat.format(date);

                    // Same uuid rule as the SBM37 method: 1 keeps memory 0, 2 keeps memory 1, 3
                    // keeps all, and other values store nothing.
                    if ((Constants.currentSBC53User.getUuid() == 1 && bpm.getUserOnMemory() == 0) ||
                            (Constants.currentSBC53User.getUuid() == 2 && bpm.getUserOnMemory() == 1) ||
                            (Constants.currentSBC53User.getUuid() == 3)) {

                        // Stored with the HealthCoachDeviceId value for SBC53, so these rows are
                        // told apart from SBM37 rows only by DeviceId.
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.HealthCoachDeviceId.SBC53.getValue());

                    }
                }else{
                    log.debug(TAG + " insertSBC53BloodPressureMeasurements duplicate measurement date time: " + bpm.getMeasurementDate());
                }

            }

            log.info("BloodPressue DataTransfer : "+deviceName+" : Measurements stored into database.");


            log.info("BloodPressue DataTransfer : "+deviceName+" : Stored measurements :" + totalBloodPressureInsertedRecords);
            Log.d(TAG, "BloodPressue DataTransfer : "+deviceName+" : Stored measurements :" + totalBloodPressureInsertedRecords);
            if (bloodPressureMeasurements.size() > 0) {
                // recalculate averages
                log.info("BloodPressue DataTransfer : "+deviceName+" : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : "+deviceName+" : Average tables updated.");
            }

        } catch (Exception ex) {
            Log.e(TAG, "insertSBC53BloodPressureMeasurements()", ex);
            log.error("insertSBC53BloodPressureMeasurements() - ", ex);

        }

    }



    // To insert the new entry to database in
    // Measurement table.
    private int insertRecords(String recordDate, String recordTime,
                              String comments, int systolic, int diastolic, int pulse,
                              boolean restingIndicator, boolean heartRhythmDisorder, int deviceId) throws ParseException {

        // Opened here and closed in the finally block. getDeviceDurationId and manageHistory open
        // and close the database again in between.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // recordTime must be "hh:mm a" in the default locale, or the ParseException leaves this
        // method before the insert and ends the caller's batch. The result is 0 when no morning or
        // evening setting covers the hour.
        int onlyTime = getDeviceDurationId(recordTime);

        int lastInsertedMeasrId = 0;
        // The current highest MeasurementID is read before the new row exists and feeds the record
        // number in Source.
        String sql = "select max(MeasurementID) from Measurements";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            lastInsertedMeasrId = cursor.getInt(0);
        }

        cursor.close();

        String strRecNo = Utilities.getRecordNumber(lastInsertedMeasrId);

        // Source is APP_TYPE_AND_VERSION, then APP_DEVICE_ID, the literal MEA, and the record
        // number Utilities derives from the highest id.
        StringBuilder builderText = new StringBuilder();
        builderText.append(Constants.APP_TYPE_AND_VERSION);
        builderText.append(Constants.APP_DEVICE_ID);
        builderText.append("MEA");
        builderText.append(strRecNo);

        String appSource = builderText.toString();
        Log.i("BlutDruckUpdatedata", "Source :: " + appSource);

        try {
            Boolean isTrue = false;
            ContentValues mContentValues = new ContentValues();

            // recordDate already holds the full "MM/dd/yyyy hh:mm:ss a" timestamp. parse(String)
            // reads from the start and ignores the appended "hh:mm a" text, so the seconds from
            // recordDate are kept. For example, a reading at 7:05:42 PM is stored as 19:05:42.
            String dateandtime = recordDate + " " + recordTime;
            SimpleDateFormat Format1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
            Date date = Format1.parse(dateandtime);
            SimpleDateFormat readingTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String readingTime1 = readingTime.format(date);

            // Get the current Date

            Date cDate = new Date();
            SimpleDateFormat currentDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // CreatedDate is the local time of insertion, while GlobalTime below is the same
            // moment in UTC with milliseconds.
            String currentDate = currentDateformat.format(cDate);

            // for insert global time
            cDate = new Date();
            SimpleDateFormat globalTimeformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
            // The UTC zone is set only on this formatter; all other formatters here use the
            // device's default time zone.
            globalTimeformat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String GlobalTime = globalTimeformat.format(cDate);

            mContentValues.put("UserId", Constants.USER_ID);
            // MeasurementDate and MeasurementTime use the same patterns and default locale as the
            // duplicate queries, so a stored row is found again by checkForDuplicates and
            // removeDuplicates.
            mContentValues.put("MeasurementDate", (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(date));
            mContentValues.put("MeasurementTime", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(date));
            mContentValues.put("Systolic", systolic);
            mContentValues.put("Diastolic", diastolic);
            mContentValues.put("Pulse", pulse);
            mContentValues.put("Comment", comments);
            // The same Boolean false fills both manual-entry flags and IsDeleted. Only IsDeleted=0
            // rows count as duplicates or are read back for sync.
            mContentValues.put("IsAddedManually", isTrue);
            mContentValues.put("IsUpdatedManually", isTrue);
            mContentValues.put("DeviceId", deviceId);
            mContentValues.put("CreatedDate", currentDate);
            // MAD is the diastolic value plus a third of the pulse pressure, truncated by the int
            // cast. For example, 120/80 gives 80 + 40/3 = 93.33, stored as 93.
            int diff = (systolic - diastolic);
            mContentValues.put("MAD", (int) (diastolic + (diff * (1 / 3.0))));
            mContentValues.put("GlobalTime", GlobalTime);
            mContentValues.put("IsDeleted", isTrue);
            mContentValues.put("IsNewRecord", true);
            mContentValues.put("HeartRhythmDisorder", heartRhythmDisorder);
            mContentValues.put("RestingIndicator", restingIndicator);
            mContentValues.put("IncludeInGraph", true);
            mContentValues.put("DeviceClassDurationSettingId", onlyTime);
            mContentValues.put("Source", appSource);

            // insert returns the new row id, or -1 when SQLite does not add the row. That value is
            // what manageHistory looks up and what this method returns.
            lastInsertedMeasrId = (int) database.insert("Measurements", null,
                    mContentValues);
            totalBloodPressureInsertedRecords++;
            // add the record to the history table(also changes in the actual
            // table).
            manageHistory(lastInsertedMeasrId);
        } catch (Exception ce) {
            // Errors while building or inserting the row are logged and swallowed, so the batch
            // loop continues with the next reading.
            Log.e(TAG, "insertRecords()", ce);
            log.error("insertRecords() - ", ce);
        }finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return lastInsertedMeasrId;
    }

    /**
     * Handles batches read with currentBc57User. Every stored row gets the CVSDeviceId BM67 value
     * as DeviceId, and there is no device-name prefix in the log lines.
     */
    public void insertBloodPressureMeasurements(ArrayList<BloodPressureMeasurement> bpmList, int deviceId) {

        totalBloodPressureRecords = bpmList.size();
        try {
            log.info("BloodPressue DataTransfer : Checking duplicate records.");
            ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = removeDuplicates(bpmList);
            log.info("BloodPressue DataTransfer : Duplicate check complete.");

            // calculation
            log.info("BloodPressue DataTransfer : Transfered measurements :" + totalBloodPressureRecords);
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - bloodPressureMeasurements.size();
            log.info("BloodPressue DataTransfer : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : New measurements :" + bloodPressureMeasurements.size());

            long currentUserId = 0;
            // A uuid of 99 leaves 0 here, which sets no flag, and makes the first insert branch
            // below accept every reading.
            if (Constants.currentBc57User.getUuid() != 99)
                currentUserId = Constants.currentBc57User.getUuid();

            boolean first = false;
            boolean second = false;
            String currentUserIdString = String.valueOf(currentUserId);

            // digits from the third position on name the device user slots of this user
            if (!TextUtils.isEmpty(currentUserIdString)) {
                // Only digits 1 and 2 matter here; any other digit from the third position on is
                // ignored.
                for (int i = 2; i < currentUserIdString.length(); i++) {
                    int id = Integer.parseInt(currentUserIdString.substring(i, i + 1));
                    if (id == 1)
                        first = true;
                    if (id == 2)
                        second = true;
                }
            }

            for (BloodPressureMeasurement bpm : bloodPressureMeasurements) {
                if(!checkForDuplicates(bpm)) {
                    Date date = bpm.getMeasurementDate();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
                    String dateString = dateFormat.format(date);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    String timeString = timeFormat.format(date);

                    // Slots here are one-based: first accepts memory 1 and second accepts memory
                    // 2, so memory 0 is stored only when the uuid is 99. Readings matching no
                    // branch are dropped without a log.
                    if (Constants.currentBc57User.getUuid() == 99) {
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.CVSDeviceId.BM67.getValue());
                    }
                    else if (first && bpm.getUserOnMemory() == 1) {
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.CVSDeviceId.BM67.getValue());
                    } else if (second && bpm.getUserOnMemory() == 2) {
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.CVSDeviceId.BM67.getValue());
                    }
                }else{
                    log.debug(TAG + " insertBloodPressureMeasurements duplicate measurement date time: " + bpm.getMeasurementDate());
                }
            }

            Log.d(TAG, "BloodPressue DataTransfer : Stored measurements :" + totalBloodPressureInsertedRecords);
            log.info("BloodPressue DataTransfer : Stored measurements :" + totalBloodPressureInsertedRecords);
            if (bloodPressureMeasurements.size() > 0) {
                // recalculate averages
                log.info("BloodPressue DataTransfer : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : Average tables updated.");
            }

        } catch (Exception ex) {
            Log.e(TAG, "insertBloodPressureMeasurements()", ex);
            log.error("insertBloodPressureMeasurements() - ", ex);

        }

    }

    /**
     * Same flow for the BM81 monitor, using the currentBm81User uuid and zero-based slots: first
     * keeps memory 0 and second keeps memory 1. Dropped readings are logged at debug level with
     * both flags and their slot.
     */
    public void insertBM81BloodPressureMeasurements(ArrayList<BloodPressureMeasurement> bpmList, int deviceId) {

        totalBloodPressureRecords = bpmList.size();
        try {
            log.info("BloodPressue DataTransfer : Checking duplicate records.");
            ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = removeDuplicates(bpmList);
            log.info("BloodPressue DataTransfer : Duplicate check complete.");

            // calculation
            log.info("BloodPressue DataTransfer : Transfered measurements :" + totalBloodPressureRecords + ", currentBm81User uuid:" + (Constants.currentBm81User != null ? Constants.currentBm81User.getUuid() : "object is null"));
            totalBloodPressureDuplicateRecords = totalBloodPressureRecords - bloodPressureMeasurements.size();
            log.info("BloodPressue DataTransfer : Duplicate measurements :" + totalBloodPressureDuplicateRecords);
            log.info("BloodPressue DataTransfer : New measurements :" + bloodPressureMeasurements.size());

            long currentUserId = 0;
            if (Constants.currentBm81User.getUuid() != 99)
                currentUserId = Constants.currentBm81User.getUuid();

            boolean first = false;
            boolean second = false;
            String currentUserIdString = String.valueOf(currentUserId);

            // digits from the third position on name the device user slots of this user
            if (!TextUtils.isEmpty(currentUserIdString)) {
                for (int i = 2; i < currentUserIdString.length(); i++) {
                    int id = Integer.parseInt(currentUserIdString.substring(i, i + 1));
                    if (id == 1)
                        first = true;
                    if (id == 2)
                        second = true;
                }
            }

            for (BloodPressureMeasurement bpm : bloodPressureMeasurements) {
                if(!checkForDuplicates(bpm)) {
                    Date date = bpm.getMeasurementDate();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
                    String dateString = dateFormat.format(date);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                    String timeString = timeFormat.format(date);

                    if (Constants.currentBm81User.getUuid() == 99) {
                        // Stored with the CVSDeviceId BM81 value; the deviceId argument does not
                        // change the stored id.
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.CVSDeviceId.BM81.getValue());
                    } else if (first && bpm.getUserOnMemory() == 0) {
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.CVSDeviceId.BM81.getValue());
                    } else if (second && bpm.getUserOnMemory() == 1) {
                        this.insertRecords(dateString, timeString, "", bpm.getSystolic(), bpm.getDiastolic(), bpm.getPulse(), bpm.isRestingIndicator(), bpm.isHeartRhythmDisorder(), Enumeration.CVSDeviceId.BM81.getValue());
                    }else{
                        log.debug(TAG + " insertBM81BloodPressureMeasurements no measurement inserted - " + "isFirstUser:" + first + ", isSecondUser:" + second+", bloodPressureMeasurement.getUserOnMemory:"+bpm.getUserOnMemory());
                    }
                }else{
                    log.debug(TAG + " insertBM81BloodPressureMeasurements duplicate measurement date time: " + bpm.getMeasurementDate());
                }
            }
            Log.d(TAG, "BloodPressue DataTransfer : Stored measurements :" + totalBloodPressureInsertedRecords);
            log.info("BloodPressue DataTransfer : Stored measurements :" + totalBloodPressureInsertedRecords);
            if (bloodPressureMeasurements.size() > 0) {
                log.info("BloodPressue DataTransfer : Updating average tables.");
                bloodPressureDataHelper.reCalculateAverages(Constants.USER_ID);
                log.info("BloodPressue DataTransfer : Average tables updated.");
            }

        } catch (Exception ex) {
            Log.e(TAG, "insertBM81BloodPressureMeasurements()", ex);
            log.error("insertBM81BloodPressureMeasurements() - ", ex);
        }
    }

    /**
     * Queues a sync copy of one Measurements row. It reads the row by id, turns the cursor into
     * JSON with Utilities.getJSONString, and inserts the JSON with UserId and TableName into
     * SynchronizationQueue. It must run after the insert, and only a row with IsDeleted=0 is read.
     */
    private void manageHistory(int lastInsertedMeasrId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        //step -1 read from the actual table
        Cursor cursor = database.rawQuery("Select * from Measurements Where IsDeleted=0 AND MeasurementID=" + lastInsertedMeasrId, null);
        //step -2 convert the table to json
        String jsonData = Utilities.getJSONString(mContext, cursor);

        ContentValues cv = new ContentValues();
        cv.put("UserId", Constants.USER_ID);
        cv.put("TableName", "Measurements");
        cv.put("RecordData", jsonData);

        // The cursor stays open until the JSON is built; it is closed only after the queue row is
        // written.
        database.insert("SynchronizationQueue", null, cv);

        //close the cursor and DB connection
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Takes recordTime as "HH:mm:ss", so "19:30:00" gives hour 19. It returns the id of the first
     * Morning or Evening setting for the current user and DeviceClassId 1 whose hour range
     * contains that hour, or 0 if none does.
     */
    private int getDeviceDurationIdForBC57(String recordTime) throws ParseException {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        //convert the time into 24 hrs format
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date date = dateFormat.parse(recordTime);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timeString = timeFormat.format(date);
        // Formatting back to the same pattern gives a two-digit 24-hour value before the hour is
        // split off.
        String[] recordTimeSplit = timeString.split(":");
        int hrs = Integer.parseInt(recordTimeSplit[0]);

        //read all the entries from DeviceClassDurationSettings table
        Cursor cursor = database.query("DeviceClassDurationSettings", new String[]{"StartTime",
                "EndTime", "DeviceClassDurationSettingId", "Duration"}, "UserId=? and DeviceClassId=? AND IsDeleted=0", new String[]{"" + Constants.USER_ID, "1"}, null, null, null, null);

        int durationId = 0;

        // With no settings rows, the loop is skipped and 0 is stored as
        // DeviceClassDurationSettingId.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            //Compare the start and end time to check the recored taken start and end time
            while (cursor.isAfterLast() == false) {

                String thisStartTime = "";
                String thisEndTime = "";
                String durationText = cursor.getString(cursor.getColumnIndex("Duration"));

                if (durationText.equals("Morning") || durationText.equals("Evening")) {
                    thisStartTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                    thisEndTime = cursor.getString(cursor.getColumnIndex("EndTime"));

                    // StartTime and EndTime are stored as "yyyy-MM-dd'T'HH:mm:ss" strings. Only
                    // their hour is kept, so a window from 06:30 to 09:15 still accepts readings
                    // at 06:05 or 09:50.
                    Date startTimeddate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE)).parse(thisStartTime);
                    String startTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(startTimeddate);

                    Date endTimeddate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE)).parse(thisEndTime);
                    String endTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(endTimeddate);

                    int startHrs = Integer.parseInt(startTime.split(":")[0]);
                    int endHrs = Integer.parseInt(endTime.split(":")[0]);

                    //check the time falls in the start and end time
                    if (hrs >= startHrs && hrs <= endHrs) {
                        durationId = cursor.getInt(cursor.getColumnIndex("DeviceClassDurationSettingId"));
                        break;
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return durationId;
    }


    /**
     * Same lookup as getDeviceDurationIdForBC57, but recordTime arrives as "hh:mm a" in the
     * default locale, so "07:30 PM" becomes "19:30:00" and hour 19.
     */
    private int getDeviceDurationId(String recordTime) throws ParseException {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        //convert the time into 24 hrs format
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        // Seconds are absent in this form, which does not matter because only the hour is
        // compared.
        Date date = dateFormat.parse(recordTime);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timeString = timeFormat.format(date);

        int hrs = Integer.parseInt(timeString.split(":")[0]);

        //read all the entries from DeviceClassDurationSettings table
        Cursor cursor = database.query("DeviceClassDurationSettings", new String[]{"StartTime",
                "EndTime", "DeviceClassDurationSettingId", "Duration"}, "UserId=? and DeviceClassId=? AND IsDeleted=0", new String[]{"" + Constants.USER_ID, "1"}, null, null, null, null);

        int durationId = 0;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            //Compare the start and end time to check the recored taken start and end time
            while (cursor.isAfterLast() == false) {

                String thisStartTime = "";
                String thisEndTime = "";
                String durationText = cursor.getString(cursor.getColumnIndex("Duration"));

                if (durationText.equals("Morning") || durationText.equals("Evening")) {
                    thisStartTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                    thisEndTime = cursor.getString(cursor.getColumnIndex("EndTime"));

                    Date startTimeddate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE)).parse(thisStartTime);
                    String startTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(startTimeddate);

                    Date endTimeddate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE)).parse(thisEndTime);
                    String endTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(endTimeddate);

                    int startHrs = Integer.parseInt(startTime.split(":")[0]);
                    int endHrs = Integer.parseInt(endTime.split(":")[0]);

                    //check the time falls in the start and end time
                    if (hrs >= startHrs && hrs <= endHrs) {
                        durationId = cursor.getInt(cursor.getColumnIndex("DeviceClassDurationSettingId"));
                        break;
                    }
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return durationId;
    }

    /**
     * Returns a new list, in input order, of the readings with no matching stored row. A match
     * needs the same user, date, time to the second, systolic, diastolic and pulse on a row with
     * IsDeleted=0. A reading that differs in any of these counts as new.
     */
    public ArrayList<BloodPressureMeasurement> removeDuplicates(ArrayList<BloodPressureMeasurement> measurements) {

        ArrayList<BloodPressureMeasurement> list = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            Cursor cursor;
            String recordDate = "";
            String recordTime = "";
            for(BloodPressureMeasurement measurement : measurements) {
                // pull the Date object and print using the standard date format
                Date d1 = measurement.getMeasurementDate();

                // These patterns and the default locale must equal those used when rows are
                // stored, or no stored row would ever match.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                recordDate = sdf.format(d1);

                //get the date time
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                recordTime = simpleDateFormat.format(d1);

                String selection = "UserId="+ Constants.USER_ID+" AND MeasurementDate='"+recordDate+"' AND MeasurementTime='"+recordTime+"' AND Systolic="+measurement.getSystolic()+" AND Diastolic="+measurement.getDiastolic()+" AND Pulse="+measurement.getPulse()+" AND IsDeleted=0";
                // An empty column array is enough because only the row count is read.
                cursor = database.query("Measurements", new String[]{}, selection, null, null, null, null);

                boolean isDuplicate = false;
                if(cursor!=null && cursor.getCount() > 0){
                    isDuplicate = true;
                }
                if(cursor!=null && !cursor.isClosed())
                    cursor.close();

                if(!isDuplicate){
                    list.add(measurement);
                }
            }
        } catch (Exception e) {
            // On an error the list built so far is returned. Readings after the failing one are
            // left out, so they are neither stored nor counted as new.
            Log.e(TAG, "removeDuplicates", e);
            log.error("removeDuplicates - ", e);
        }finally {
            if(database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return list;
    }

    /**
     * Single-reading form of the removeDuplicates query: returns true when a live row with the
     * same user, timestamp and values exists. Any error is logged and reported as false, so the
     * caller goes on to insert the reading.
     */
    private boolean checkForDuplicates(BloodPressureMeasurement measurement) {

        boolean isDuplicate  = false;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            Cursor cursor;
            String recordDate = "";
            String recordTime = "";
                // pull the Date object and print using the standard date format
                Date d1 = measurement.getMeasurementDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                recordDate = sdf.format(d1);

                //get the date time
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                recordTime = simpleDateFormat.format(d1);

                String selection = "UserId="+ Constants.USER_ID+" AND MeasurementDate='"+recordDate+"' AND MeasurementTime='"+recordTime+"' AND Systolic="+measurement.getSystolic()+" AND Diastolic="+measurement.getDiastolic()+" AND Pulse="+measurement.getPulse()+" AND IsDeleted=0";
                cursor = database.query("Measurements", new String[]{}, selection, null, null, null, null);

                isDuplicate = false;
                if(cursor!=null && cursor.getCount() > 0){
                    isDuplicate = true;
                }

                if(cursor!=null && !cursor.isClosed())
                    cursor.close();

        } catch (Exception e) {
            Log.e(TAG, "removeDuplicates", e);
            log.error("removeDuplicates - ", e);
        }finally {
            if(database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return isDuplicate;
    }


    /**
     * Same insert as insertRecords, but takes a separate date and 24-hour time string. It looks
     * the duration up with getDeviceDurationIdForBC57 and stores the caller's deviceId as given.
     */
    private int insertRecordsForBC57(String recordDate, String recordTime,
                                     String comments, int systolic, int diastolic, int pulse,
                                     boolean restingIndicator, boolean heartRhythmDisorder, int deviceId) throws ParseException {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // A recordTime that is not "HH:mm:ss" throws here, before the try block. The
        // ParseException reaches the caller's catch and stops the rest of the batch.
        int onlyTime = getDeviceDurationIdForBC57(recordTime);

        int lastInsertedMeasrId = 0;
        String sql = "select max(MeasurementID) from Measurements";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
            lastInsertedMeasrId = cursor.getInt(0);
        }

        cursor.close();

        String strRecNo = Utilities.getRecordNumber(lastInsertedMeasrId);

        StringBuilder builderText = new StringBuilder();
        builderText.append(Constants.APP_TYPE_AND_VERSION);
        builderText.append(Constants.APP_DEVICE_ID);
        builderText.append("MEA");
        builderText.append(strRecNo);

        String appSource = builderText.toString();
        Log.i(TAG, "Source :: " + appSource);

        try {
            Boolean isTrue = false;
            ContentValues mContentValues = new ContentValues();

            // recordDate must be "yyyy-MM-dd" and recordTime "HH:mm:ss".
            String dateandtime = recordDate + " " + recordTime;
            SimpleDateFormat Format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Parsing and formatting use the same "yyyy-MM-dd HH:mm:ss" pattern, so the stored
            // MeasurementTime equals the joined input, for example a time of 19:30:42 stays
            // 19:30:42.
            Date date = Format1.parse(dateandtime);
            SimpleDateFormat readingTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String readingTime1 = readingTime.format(date);

            // Get the current Date

            Date cDate = new Date();
            SimpleDateFormat currentDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDate = currentDateformat.format(cDate);

            // for insert global time
            cDate = new Date();
            SimpleDateFormat globalTimeformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
            globalTimeformat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String GlobalTime = globalTimeformat.format(cDate);

            mContentValues.put("UserId", Constants.USER_ID);
            mContentValues.put("MeasurementDate", (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(date));
            mContentValues.put("MeasurementTime", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(date));
            mContentValues.put("Systolic", systolic);
            mContentValues.put("Diastolic", diastolic);
            mContentValues.put("Pulse", pulse);
            mContentValues.put("Comment", comments);
            mContentValues.put("IsAddedManually", isTrue);
            mContentValues.put("IsUpdatedManually", isTrue);
            mContentValues.put("DeviceId", deviceId);
            mContentValues.put("CreatedDate", currentDate);
            int diff = (systolic - diastolic);
            // Same truncated MAD as in insertRecords: 135/85 gives 85 + 50/3 = 101.67, stored as
            // 101.
            mContentValues.put("MAD", (int) (diastolic + (diff * (1 / 3.0))));
            mContentValues.put("GlobalTime", GlobalTime);
            mContentValues.put("IsDeleted", isTrue);
            mContentValues.put("IsNewRecord", true);
            mContentValues.put("HeartRhythmDisorder", heartRhythmDisorder);
            mContentValues.put("RestingIndicator", restingIndicator);
            mContentValues.put("IncludeInGraph", true);
            mContentValues.put("DeviceClassDurationSettingId", onlyTime);
            mContentValues.put("Source", appSource);

            // The returned row id drives manageHistory and is this method's return value; -1 from
            // a failed insert is passed on unchanged.
            lastInsertedMeasrId = (int) database.insert("Measurements", null,
                    mContentValues);
            totalBloodPressureInsertedRecords++;
            // add the record to the history table(also changes in the actual
            // table).
            manageHistory(lastInsertedMeasrId);
        } catch (Exception ce) {
            // Logged under the insertRecords name. An error here skips only this reading, and the
            // batch continues.
            Log.e(TAG, "insertRecords()", ce);
            log.error("insertRecords() - ", ce);
        }finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return lastInsertedMeasrId;
    }
}
