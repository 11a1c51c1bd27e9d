package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbetia.connect.healthmanager.core.json.TemperatureMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for the TemperatureMeasurements table and its sync queue entries. Each method opens
 * the database through DatabaseManager and closes it through DatabaseManager before returning.
 */
public class TemperatureDataHelper {

    private final static String TAG = TemperatureDataHelper.class.getSimpleName();
    /**
     * Name of the temperature measurements table.
     */
    public static final String TAB_TemperatureMeasurements = "TemperatureMeasurements";
    public static final String EAR_TEMPERATURE = "ear temperature";
    public static final String FORHEAD_TEMPERATURE = "forhead temperature";
    public static final String OBJECT_TEMPERATURE = "object temperature";
    public static final String XVALUES = "xValue";
    public static final String YVALUES = "yValue";
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;

    /**
     * Marker searched for in Source when UpdatedSource is built; the part of Source from this
     * marker onward is kept.
     */
    public static final String TEMPERATURE_MEASUREMENT_TEM = "TEM";
    public static final String TEMPERATURE_SETTING_TMS = "TMS";

    Context context = null;
    /**
     * Defining all the column names of TAB_TemperatureMeasurements
     */
    public String COL_TemperatureMeasurementID = "TemperatureMeasurementID";
    String COL_UserId = "UserId";
    public String COL_MeasurementDate = "MeasurementDate";
    public String COL_MeasurementTime = "MeasurementTime";
    public String COL_Fahrenheit = "Fahrenheit";
    public String COL_Celsius = "Celsius";
    public String COL_MeasurementType = "MeasurementType";
    public String COL_Comment = "Comment";
    public String COL_IncludeInGraph = "IncludeInGraph";
    public String COL_IsAddedManually = "IsAddedManually";
    public String COL_IsUpdatedManually = "IsUpdatedManually";
    public String COL_DeviceId = "DeviceId";
    String COL_CreatedDate = "CreatedDate";
    public String COL_UpdatedDate = "UpdatedDate";
    String COL_Revision = "Revision";
    String COL_DeletedDate = "DeletedDate";
    public String COL_IsDeleted = "IsDeleted";
    String COL_GlobalTime = "GlobalTime";
    public String COL_IsNewRecord = "IsNewRecord";
    public String DEVICECLASS_DURATION_SETTING_ID = "DeviceClassDurationSettingId";
    String COL_Source = "Source";
    public String COL_UpdatedSource = "UpdatedSource";
    public String COL_DeviceClientRelationshipId = "DeviceClientRelationshipId";
    public static final String COL_HasFever = "HasFever";

    public final String MEDICATIONID = "MedicationId";
    public final String TEMPERATURE_MEASUREMENT_ID = "TemperatureMeasurementID";
    public final String GLOBALTIME = "GlobalTime";
    public final String USERID = "UserId";
    public final String DOSE = "Dose";
    public final String DOSE_UNIT = "DoseUnit";
    public final String HOW_OFTEN_TAKEN = "HowOftenTaken";
    public final String CREATED_DATE = "CreatedDate";
    public final String REVISION = "Revision";
    public final String SOURCE = "Source";

    private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);
    private SimpleDateFormat dateFormat;

    public TemperatureDataHelper(Context context) {
        this.context = context;
    }

    public int insertTempratureMeasurement(TemperatureMeasurements obj) {
        // Returns the new row id, -1 when the row counts as a duplicate, or 0 if the insert threw.
        int TMID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean isDuplicate = isTemperatureMeasurementDataDuplicate(db, obj.getMeasurementDate(), obj.getMeasurementTime(),
                obj.getFahrenheit(), obj.getCelsius());
        if (!isDuplicate) {
            ContentValues values = getContentValuesForTemperatureMeasurements(obj, true);

            // Inserting Row
            try {
                TMID = (int) db.insert(TAB_TemperatureMeasurements, null, values);
                // Lets graph screens know they must reload; set even when insert reported -1
                // without throwing.
                Constants.isTemperatureGraphNeedToUpdate = true;

            } catch (Exception e) {
                e.printStackTrace();
            }

            DatabaseManager.getInstance().closeDatabase();
        } else {
            TMID = -1;
        }

        return TMID;
    }

    /**
     * Returns {MeasurementDate, MeasurementTime} of the current user's latest non-deleted
     * measurement, or two empty strings when there is none.
     */
    public String[] getUserDateTime() {
        int UserId = Constants.USER_ID;
        String[] DateTime = new String[2];
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String WHERE = "UserId=" + UserId + " AND IsDeleted" + "=0";
        String[] dateTimeColumns = {"MeasurementDate",
                "MeasurementTime"};
        // MeasurementTime is parsed elsewhere as "yyyy-MM-dd HH:mm:ss", and that form sorts as
        // text in time order, so DESC with LIMIT 1 gives the newest row.
        String ORDERBY = "MeasurementTime DESC";
        String LIMIT = "1";
        Cursor cursor = db.query(TAB_TemperatureMeasurements, dateTimeColumns, WHERE, null, null, null, ORDERBY, LIMIT);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Reads only the first row; the break ends the loop after one pass.
            while (cursor.isAfterLast() == false) {

                DateTime[0] = cursor.getString(cursor
                        .getColumnIndex(dateTimeColumns[0]));
                DateTime[1] = cursor.getString(cursor
                        .getColumnIndex(dateTimeColumns[1]));
                break;
            }
        } else {
            DateTime[0] = "";
            DateTime[1] = "";
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return DateTime;
    }

    public int insertTempratureMeasurement(ContentValues initialValues) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean isDuplicate = isTemperatureMeasurementDataDuplicate(db, initialValues.getAsString("MeasurementDate"),
                initialValues.getAsString("MeasurementTime"), initialValues.getAsDouble("Celsius"), initialValues.getAsDouble("Fahrenheit"));

        // Stays 0 if the insert throws; db.insert itself returns -1 on failure.
        int TMID = 0;
        if (!isDuplicate) {
            try {
                TMID = (int) db.insert(TAB_TemperatureMeasurements, null,
                        initialValues);

                // Only a stored row is queued for sync, because manageHistory reads it back by id.
                if (TMID > 0) {
                    manageHistory(TMID);
                }

            } catch (Exception e) {
                log.error(TAG + "_insertTempratureMeasurement", e);
            }
            DatabaseManager.getInstance().closeDatabase();
        } else {
            DatabaseManager.getInstance().closeDatabase();
            TMID = -1;
        }
        return TMID;
    }

    // Queues the stored measurement as JSON for synchronization
    public void manageHistory(int id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor dataCursor = db.rawQuery("Select * from " + TAB_TemperatureMeasurements + " Where TemperatureMeasurementID=" + id, null);
        String jsonData = CommonDataHelper.getJSONString(context, dataCursor, TAB_TemperatureMeasurements);

        ContentValues initialValuesForHistory = new ContentValues();
        initialValuesForHistory.put("UserId", Constants.USER_ID);
        initialValuesForHistory.put("TableName", TAB_TemperatureMeasurements);
        initialValuesForHistory.put("RecordData", jsonData);
        db.insert("SynchronizationQueue", null, initialValuesForHistory);
        if (dataCursor != null) {
            dataCursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Same as manageHistory(int) but also records the Resync value on the queue entry.
     */
    public void manageHistory(int id, int Resync) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor dataCursor = db.rawQuery("Select * from " + TAB_TemperatureMeasurements + " Where TemperatureMeasurementID=" + id, null);
        String jsonData = CommonDataHelper.getJSONString(context, dataCursor, TAB_TemperatureMeasurements);

        ContentValues initialValuesForHistory = new ContentValues();
        initialValuesForHistory.put("UserId", Constants.USER_ID);
        initialValuesForHistory.put("TableName", TAB_TemperatureMeasurements);
        initialValuesForHistory.put("RecordData", jsonData);
        initialValuesForHistory.put("Resync", Resync);
        db.insert("SynchronizationQueue", null, initialValuesForHistory);
        if (dataCursor != null) {
            dataCursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The settings row is selected by the UserId argument, but the queue entry is filed under
     * Constants.USER_ID.
     */
    public void manageHistoryTemperatureSettings(int UserId, int forceUpdate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor dataCursor = db.rawQuery("Select * from TemperatureSettings Where UserId=" + UserId, null);
        String jsonData = CommonDataHelper.getJSONString(context, dataCursor);

        ContentValues initialValuesForHistory = new ContentValues();
        initialValuesForHistory.put("UserId", Constants.USER_ID);
        initialValuesForHistory.put("TableName", "TemperatureSettings");
        initialValuesForHistory.put("RecordData", jsonData);
        initialValuesForHistory.put("Resync", forceUpdate);
        db.insert("SynchronizationQueue", null, initialValuesForHistory);
        if (dataCursor != null) {
            dataCursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Sets the graph refresh flag but queues nothing for sync; the ContentValues overload does the
     * reverse.
     */
    public int updateTemperatureMeasurement(TemperatureMeasurements obj, int TemperatureMeasurementID) {
        int result = 0;
        obj.setTemperatureMeasurementID(TemperatureMeasurementID);
        ContentValues values = getContentValuesForTMMeasurementUpdate(obj);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // The id is passed as a bound argument; the result is the number of rows changed, 0
            // when no row has that id.
            result = db.update(TAB_TemperatureMeasurements, values,
                    COL_TemperatureMeasurementID + " = ?", new String[]{String
                            .valueOf(TemperatureMeasurementID)});
            Constants.isTemperatureGraphNeedToUpdate = true;

        } catch (Exception e) {
            log.error(TAG + "_updateTemperatureMeasurement", e);
        }
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    public int updateTemperatureMeasurement(ContentValues contentValues, int TemperatureMeasurementID) {
        SQLiteDatabase db = null;
        int result = 0;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            result = db.update(TAB_TemperatureMeasurements, contentValues,
                    "TemperatureMeasurementID=" + TemperatureMeasurementID, null);
            // Queue for sync only when a row actually changed.
            if (result > 0) {
                manageHistory(TemperatureMeasurementID);
            }

        } catch (Exception e) {
            log.error(TAG + "_updateTemperatureMeasurement", e);
        } finally {
            // db stays null if openDatabase threw, so close is skipped in that case.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return result;
    }

    public ContentValues getContentValuesForTMMeasurementUpdate(
            TemperatureMeasurements obj) {
        ContentValues values = new ContentValues();

        values.put(COL_UserId, obj.getUserId());
        values.put(COL_MeasurementDate, obj.getMeasurementDate());
        values.put(COL_MeasurementTime, obj.getMeasurementTime());
        values.put(COL_Fahrenheit, obj.getFahrenheit());
        values.put(COL_Celsius, obj.getCelsius());
        values.put(COL_HasFever, obj.isHasFever());
        Calendar mCalendar = Calendar.getInstance();
        // MeasurementTime must match the getDate pattern; a null Date here makes setTime throw.
        mCalendar.setTime(getDate(obj.getMeasurementTime()));
        mCalendar.set(Calendar.SECOND, 0);
        Calendar mCalendarSeason = Calendar.getInstance();
        mCalendarSeason.setTime(getDate(obj.getMeasurementTime()));
        mCalendarSeason.set(Calendar.SECOND, 0);
        long delSeconds = (mCalendar.getTimeInMillis() - mCalendarSeason
                .getTimeInMillis()) / 1000;
        // A null or empty comment is stored as an empty string, never as NULL.
        if (obj.getComment() != null && !obj.getComment().equalsIgnoreCase("")) {
            values.put(COL_Comment, obj.getComment());
        } else {
            values.put(COL_Comment, "");
        }
        values.put(COL_IncludeInGraph, obj.isIncludeInGraph());
        values.put(COL_IsAddedManually, obj.isAddedManually());
        // Every update through this path marks the row as manually updated, whatever the object
        // holds.
        values.put(COL_IsUpdatedManually, 1);
        values.put(COL_MeasurementType, obj.getMeasurementType());
        values.put(COL_DeviceId, obj.getDeviceId());
        values.put(COL_CreatedDate, obj.getCreatedDate());
        values.put(COL_UpdatedDate, obj.getUpdatedDate());
        values.put(COL_DeletedDate, obj.getDeletedDate());
        values.put(COL_Revision, obj.getRevision());
        values.put(COL_IsDeleted, obj.isDeleted());
        values.put(COL_GlobalTime, obj.getGlobalTime());
        values.put(COL_Source, obj.getSource());
        // Source must be non-null and contain "TEM"; otherwise indexOf gives -1 and substring
        // throws. For Source "xyzTEM12" the result is the app type and version, then the device
        // id, then "TEM12".
        String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + obj.getSource().substring(obj.getSource().indexOf(TemperatureDataHelper.TEMPERATURE_MEASUREMENT_TEM), obj.getSource().length());
        values.put(COL_UpdatedSource, updatedSource);
        values.put(COL_DeviceClientRelationshipId, obj.getDeviceClientRelationshipId());

        return values;

    }


    /**
     * Returns the id and name of every medication linked to the measurement, skipping links or
     * medications marked deleted; the list is empty when none match.
     */
    public ArrayList<Medication> getMedicationName(int TemperatureMeasurementID) {
        ArrayList<Medication> arrMedicationName = new ArrayList<Medication>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and TemperatureMeasurementID=" + TemperatureMeasurementID, null);

        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {

                while (cursor.isAfterLast() == false) {
                    Medication objMedication = new Medication();
                    objMedication.setMedicationId(cursor.getInt(cursor
                            .getColumnIndex("MedicationId")));
                    objMedication.setMedicationName(cursor.getString(cursor
                            .getColumnIndex("MedicationName")));
                    arrMedicationName.add(objMedication);
                    cursor.moveToNext();
                }
            }
        }

        cursor.close();

        DatabaseManager.getInstance().closeDatabase();

        return arrMedicationName;
    }



    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device locale and returns null when the text does not
     * match.
     */
    public Date getDate(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * An aggregate query always yields one row. On an empty table MAX is NULL, and the value read
     * from that row is taken as the result.
     */
    public int getMedicationRefMaxValue() {
        int maxMedicationRefId = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select max(MeasurementMedicationId) from MeasurementMedicationRef", null);
        if (cursor != null) {
            cursor.moveToFirst();
            maxMedicationRefId = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return maxMedicationRefId;
    }

}
