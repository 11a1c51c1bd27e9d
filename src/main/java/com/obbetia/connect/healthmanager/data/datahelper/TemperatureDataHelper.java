/*
 * Stores, reads and soft-deletes a user's temperature readings in SQLite, and keeps the derived
 * average tables in step with them. Writes go to TemperatureMeasurements, and several write paths
 * then copy the changed row as JSON into SynchronizationQueue through manageHistory or
 * insertIntoSyncQ. Measurement and medication-link deletes only set IsDeleted and refresh
 * UpdatedDate, GlobalTime and UpdatedSource. Hourly, daily, weekly, monthly and yearly average
 * tables are rebuilt from live rows by reCalculateAverages, and the graph readers turn them into
 * lists or JSON points keyed xValue and yValue. Database methods open a handle through
 * DatabaseManager and close it on their normal path, and helpers called while a handle is open
 * make their own open and close, so these pairs nest; the current user, unit and week start come
 * from static fields in Constants.
 */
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
import android.util.Log;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import java.util.TimeZone;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.dalnenor.bleapi.TemperatureMeasurement;
import android.database.sqlite.SQLiteStatement;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.TextUtils;
import com.obbetia.connect.healthmanager.core.json.TemperatureSettings;

/**
 * Holds only the Context used to build sync JSON, plus a logger; all row data lives in SQLite, so
 * separate instances see the same records. Column names appear both as fields and as string
 * literals in the queries, so renaming a column means changing both places.
 */
public class TemperatureDataHelper {

    /**
     * Simple class name put in front of log messages, usually joined with the method name, as in
     * TAG + "_insertTempratureMeasurement".
     */
    private final static String TAG = TemperatureDataHelper.class.getSimpleName();
    /**
     * Name of the temperature measurements table.
     */
    public static final String TAB_TemperatureMeasurements = "TemperatureMeasurements";
    public static final String EAR_TEMPERATURE = "ear temperature";
    public static final String FORHEAD_TEMPERATURE = "forhead temperature";
    public static final String OBJECT_TEMPERATURE = "object temperature";
    /**
     * Key under which each graph point carries its label; the JSON graph builders write the same
     * text as the literal "xValue".
     */
    public static final String XVALUES = "xValue";
    /**
     * Key for each graph point's value; the builders write the literal "yValue" and put 0 there
     * when a period has no average.
     */
    public static final String YVALUES = "yValue";
    /**
     * These four period names are the exact strings that getTempretureGraphHeaderRanges and
     * getTemperatureChartGraphData compare against, including the upper-case MONTH.
     */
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
     * Record-type tag inside each measurement's Source; getContentValuesForTMMeasurementUpdate
     * cuts Source at its first occurrence to rebuild UpdatedSource, and getSourceString writes the
     * same letters as a literal.
     */
    public static final String TEMPERATURE_MEASUREMENT_TEM = "TEM";
    /**
     * Matching tag for TemperatureSettings rows, used through the literal "TMS" by
     * insertTemperatureSetting and updateTemperatureUnit.
     */
    public static final String TEMPERATURE_SETTING_TMS = "TMS";

    /**
     * Only handed to CommonDataHelper.getJSONString when a row is serialized for the sync queue;
     * the constructor stores whatever it is given.
     */
    Context context = null;
    /**
     * Defining all the column names of TAB_TemperatureMeasurements
     */
    public String COL_TemperatureMeasurementID = "TemperatureMeasurementID";
    /**
     * Column names used as ContentValues keys; all of these are per-instance fields and several
     * are package-private, so only an instance of this class can use them.
     */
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
    /**
     * The one static column name; two of the content-value builders still key HasFever with the
     * literal instead.
     */
    public static final String COL_HasFever = "HasFever";

    /**
     * Column names for the Medication and link tables; setMedicationData reads Dose, DoseUnit and
     * HowOftenTaken through literals with the same text.
     */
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

    /**
     * SLF4J logger; other methods report to android.util.Log or printStackTrace instead, so
     * failures are spread over those three outputs.
     */
    private final Logger log = LoggerFactory.getLogger(TemperatureDataHelper.class);
    private SimpleDateFormat dateFormat;

    /**
     * No database work happens here; every method opens its own handle later, so creating an
     * instance is cheap.
     */
    public TemperatureDataHelper(Context context) {
        this.context = context;
    }

    /**
     * Inserts a reading built from the model unless a live row of the current user with the same
     * date, time, Celsius and Fahrenheit exists. Returns the new row id, -1 for a duplicate, or 0
     * if insert throws; SQLiteDatabase.insert itself returns -1 when the row cannot be written, so
     * -1 covers that case as well. No sync-queue entry is written by this overload.
     */
    public int insertTempratureMeasurement(TemperatureMeasurements obj) {
        int TMID = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The duplicate check opens and closes its own handle while this one is still open, and it
        // runs before any write so nothing is stored for a repeat.
        boolean isDuplicate = isTemperatureMeasurementDataDuplicate(db, obj.getMeasurementDate(), obj.getMeasurementTime(),
                obj.getCelsius(), obj.getFahrenheit());
        if (!isDuplicate) {
            // true marks the row as added by hand; the builder also numbers Source from the
            // current highest id, which opens the database once more.
            ContentValues values = getContentValuesForTemperatureMeasurements(obj, true);

            // Inserting Row
            try {
                // insert returns a long row id, narrowed to int for callers.
                TMID = (int) db.insert(TAB_TemperatureMeasurements, null, values);
                // Raised as soon as the insert call returns, marking graph data as stale; no
                // average table is rebuilt here.
                Constants.isTemperatureGraphNeedToUpdate = true;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both branches close the handle opened above before TMID is returned.
            DatabaseManager.getInstance().closeDatabase();
        } else {
            DatabaseManager.getInstance().closeDatabase();
            // A duplicate is reported as -1 without anything being written.
            TMID = -1;
        }

        return TMID;
    }

    /**
     * Returns the MeasurementDate and MeasurementTime of the current user's newest reading as a
     * two-element array, ordered by the MeasurementTime text alone.
     */
    public String[] getUserDateTime() {
        int UserId = Constants.USER_ID;
        String[] DateTime = new String[2];
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // IsDeleted must be exactly 0 here, so rows where it is NULL are not considered.
        String WHERE = "UserId=" + UserId + " AND IsDeleted" + "=0";
        String[] dateTimeColumns = {"MeasurementDate",
                "MeasurementTime"};
        // Descending text order is time order for the yyyy-MM-dd HH:mm:ss form that getDate
        // parses, so the first row is the newest.
        String ORDERBY = "MeasurementTime DESC";
        String LIMIT = "1";
        Cursor cursor = db.query(TAB_TemperatureMeasurements, dateTimeColumns, WHERE, null, null, null, ORDERBY, LIMIT);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The body ends in break, so only the first row is ever read.
            while (cursor.isAfterLast() == false) {

                DateTime[0] = cursor.getString(cursor
                        .getColumnIndex(dateTimeColumns[0]));
                DateTime[1] = cursor.getString(cursor
                        .getColumnIndex(dateTimeColumns[1]));
                break;
            }
        } else {
            // With no rows both slots hold empty strings, so a caller can test for an empty date.
            DateTime[0] = "";
            DateTime[1] = "";
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return DateTime;
    }

    /**
     * Inserts caller-built values unchanged after the same duplicate test, reading
     * MeasurementDate, MeasurementTime, Celsius and Fahrenheit from the map. Celsius and
     * Fahrenheit must be present: getAsDouble gives null for a missing key and the call unboxes it
     * to double. A stored row is queued for sync; the result is the row id, -1 for a duplicate, or
     * 0 when insert throws.
     */
    public int insertTempratureMeasurement(ContentValues initialValues) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean isDuplicate = isTemperatureMeasurementDataDuplicate(db, initialValues.getAsString("MeasurementDate"),
                initialValues.getAsString("MeasurementTime"), initialValues.getAsDouble("Celsius"), initialValues.getAsDouble("Fahrenheit"));

        int TMID = 0;
        if (!isDuplicate) {
            try {
                TMID = (int) db.insert(TAB_TemperatureMeasurements, null,
                        initialValues);

                // insert returns -1 on failure, so only a real row id is serialized and queued.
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
        // Reads the row back by id whatever its IsDeleted value, so the queued JSON holds the
        // values as now stored, soft-deleted rows included; that is how the deletes below get
        // their change queued.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor dataCursor = db.rawQuery("Select * from " + TAB_TemperatureMeasurements + " Where TemperatureMeasurementID=" + id, null);
        // The three-argument getJSONString is given the table name; the cursor stays open until
        // the JSON has been built.
        String jsonData = CommonDataHelper.getJSONString(context, dataCursor, TAB_TemperatureMeasurements);

        // Each queue row names its user, its table and the record's JSON; the user comes from
        // Constants.USER_ID, not from the measurement row.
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
     * Same queue entry as manageHistory(int), with the caller's Resync value stored in the queue
     * row alongside the JSON.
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
     * Queues the TemperatureSettings row of UserId with forceUpdate in the Resync column. The row
     * is selected by the UserId argument, while the queue entry is filed under Constants.USER_ID.
     */
    public void manageHistoryTemperatureSettings(int UserId, int forceUpdate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor dataCursor = db.rawQuery("Select * from TemperatureSettings Where UserId=" + UserId, null);
        // The two-argument getJSONString is used here, without a table name, unlike the
        // measurement queue.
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
     * Overwrites every editable column of one row with the model's values and returns the number
     * of rows changed, 0 when the id matches nothing or the update throws. Only the graph flag is
     * raised; no sync entry is queued by this overload.
     */
    public int updateTemperatureMeasurement(TemperatureMeasurements obj, int TemperatureMeasurementID) {
        int result = 0;
        // The caller's model is changed too: its id is set to TemperatureMeasurementID before the
        // values are built.
        obj.setTemperatureMeasurementID(TemperatureMeasurementID);
        // The builder forces IsUpdatedManually to 1 and rewrites UpdatedSource, so any edit
        // through this path is recorded as a manual update from this app and device.
        ContentValues values = getContentValuesForTMMeasurementUpdate(obj);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // The id is bound as a ? argument rather than pasted into the SQL.
            result = db.update(TAB_TemperatureMeasurements, values,
                    COL_TemperatureMeasurementID + " = ?", new String[]{String
                            .valueOf(TemperatureMeasurementID)});
            // Raised after update returns, even when it matched no row.
            Constants.isTemperatureGraphNeedToUpdate = true;

        } catch (Exception e) {
            log.error(TAG + "_updateTemperatureMeasurement", e);
        }
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Changes only the columns present in contentValues and queues the row for sync when at least
     * one row changed. Returns the updated row count, or 0 if the update throws.
     */
    public int updateTemperatureMeasurement(ContentValues contentValues, int TemperatureMeasurementID) {
        SQLiteDatabase db = null;
        int result = 0;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            result = db.update(TAB_TemperatureMeasurements, contentValues,
                    "TemperatureMeasurementID=" + TemperatureMeasurementID, null);
            if (result > 0) {
                manageHistory(TemperatureMeasurementID);
            }

        } catch (Exception e) {
            log.error(TAG + "_updateTemperatureMeasurement", e);
        } finally {
            // closeDatabase is skipped when the handle is no longer open.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return result;
    }

    /**
     * Maps every editable field of the model to its column for a full-row update. Source must be
     * set and contain TEM: UpdatedSource keeps Source from its first TEM onward and puts the
     * current app type, version and device id in front, so a Source ending in TEM and a record
     * number keeps that ending behind the new prefix; without TEM, indexOf gives -1 and substring
     * throws.
     */
    public ContentValues getContentValuesForTMMeasurementUpdate(
            TemperatureMeasurements obj) {
        ContentValues values = new ContentValues();

        values.put(COL_UserId, obj.getUserId());
        values.put(COL_MeasurementDate, obj.getMeasurementDate());
        values.put(COL_MeasurementTime, obj.getMeasurementTime());
        values.put(COL_Fahrenheit, obj.getFahrenheit());
        values.put(COL_Celsius, obj.getCelsius());
        // ContentValues stores the boolean, and SQLite receives it as integer 1 or 0.
        values.put(COL_HasFever, obj.isHasFever());
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(getDate(obj.getMeasurementTime()));
        mCalendar.set(Calendar.SECOND, 0);
        Calendar mCalendarSeason = Calendar.getInstance();
        mCalendarSeason.setTime(getDate(obj.getMeasurementTime()));
        mCalendarSeason.set(Calendar.SECOND, 0);
        long delSeconds = (mCalendar.getTimeInMillis() - mCalendarSeason
                .getTimeInMillis()) / 1000;
        // A null or empty comment is written as an empty string, so after an update the column
        // holds text rather than NULL.
        if (obj.getComment() != null && !obj.getComment().equalsIgnoreCase("")) {
            values.put(COL_Comment, obj.getComment());
        } else {
            values.put(COL_Comment, "");
        }
        values.put(COL_IncludeInGraph, obj.isIncludeInGraph());
        values.put(COL_IsAddedManually, obj.isAddedManually());
        // Hard-coded 1: any edit made through this builder flags the row as manually updated,
        // whatever the model says.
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
        String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + obj.getSource().substring(obj.getSource().indexOf(TemperatureDataHelper.TEMPERATURE_MEASUREMENT_TEM), obj.getSource().length());
        values.put(COL_UpdatedSource, updatedSource);
        values.put(COL_DeviceClientRelationshipId, obj.getDeviceClientRelationshipId());

        return values;

    }


    /**
     * Lists the live medications linked to one reading, filling only id and name; both the link
     * row and the medication must have IsDeleted 0. Returns an empty list, not null, when none
     * match.
     */
    public ArrayList<Medication> getMedicationName(int TemperatureMeasurementID) {
        ArrayList<Medication> arrMedicationName = new ArrayList<Medication>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The join matches MeasurementMedicationRef to Medication on MedicationId and filters on
        // the link's TemperatureMeasurementID.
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
     * Parses local yyyy-MM-dd HH:mm:ss text in the default time zone; on a ParseException it
     * prints the stack trace and returns null, so callers must allow for a null Date.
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
     * Highest MeasurementMedicationId in the whole link table, over all users; there is no
     * IsDeleted filter, so soft-deleted links count too.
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


    /**
     * Returns a one-element list for a live reading that is included in graphs, or null when the
     * id is unknown, deleted, excluded from graphs, or the read throws. Nullable text columns are
     * copied only when not null, so the model keeps its own defaults for the others.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureMeasurementById(int _TemperatureMeasurementID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<TemperatureMeasurements> list = null;
        try {

            // ORDER BY with LIMIT 1 keeps the result to a single row, the newest by day and then
            // time.
            String select = "Select * From TemperatureMeasurements where " + COL_TemperatureMeasurementID + " = ? and ifNull(IncludeInGraph,0) = 1 " +
                    "and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc limit 1";
            Cursor cursor = db.rawQuery(select, new String[]{String.valueOf(_TemperatureMeasurementID)});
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
                // Any non-zero integer counts as true here, while several other readers in this
                // class test for == 1.
                temperature.setHasFever(cursor.getInt(cursor.getColumnIndex("HasFever")) == 0 ? false : true);
                temperature.setMeasurementType(cursor.getInt(cursor.getColumnIndex("MeasurementType")));
                temperature.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
                temperature.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) == 0 ? false : true);
                temperature.setAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) == 0 ? false : true);
                temperature.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));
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
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return list;
    }



    /**
     * Reads every column of one live reading into a model, whether or not it is shown in graphs.
     * Returns null when the id is missing, soft-deleted, or the read throws; each boolean is true
     * only for the stored value 1.
     */
    public TemperatureMeasurements getCurrentTemperatureMeasurementByMeasurementId(int measurementID) {
        String[] columns = new String[]{"TemperatureMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                "Celsius", "HasFever", "MeasurementType", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "IsNewRecord",
                "Source", "UpdatedSource", "DeviceClientRelationshipId"};

        // Both the id and the IsDeleted value are bound as ? arguments.
        String whereClause = "TemperatureMeasurementID" + "=? AND " + "IsDeleted" + " = ?";
        String[] whereArgs = new String[]{String.valueOf(measurementID), String.valueOf(0)};
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = null;

        TemperatureMeasurements model = null;
        try {
            // This overload of query takes no LIMIT; only the first row is mapped.
            c = db.query("TemperatureMeasurements", columns, whereClause, whereArgs, null, null, null);
            if (c.getCount() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                c.moveToFirst();
                model = new TemperatureMeasurements();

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
            }

        } catch (Exception e) {
            Log.e(TAG, "getCurrentTemperatureMeasurementByMeasurementId()", e);
            this.log.error("getCurrentTemperatureMeasurementByMeasurementId() - ", e);
        } finally {
            // Cursor and handle are released in finally, so an exception while mapping still
            // closes both.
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
     * Despite the parameter name, the bound value is compared with MeasurementTime: returns up to
     * limit live readings of the current user at or before that time, newest first, leaving out
     * measurementID itself. Example: with readings at 08:00, 09:00 and 10:00 on one day,
     * measurementID pointing at the 10:00 one and a bound time of 10:00:00, limit 5 gives the
     * 09:00 and 08:00 readings in that order. Returns an empty list when none match or on error.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureListByMeasurementDate(int measurementID, String measurementDate, int limit) {
        SQLiteDatabase sqlDataBase = DatabaseManager.getInstance().openDatabase();
        ArrayList<TemperatureMeasurements> listEntry = new ArrayList<>();
        try {
            String[] columns = new String[]{"TemperatureMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                    "Celsius", "HasFever", "MeasurementType", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "IsNewRecord",
                    "Source", "UpdatedSource", "DeviceClientRelationshipId"};

            // The <= test compares text, which matches time order because yyyy-MM-dd HH:mm:ss
            // sorts the same way as the instant it encodes.
            String whereClause = "UserId = " + Constants.USER_ID + " AND " + "TemperatureMeasurementID" + " != " + measurementID
                    + " AND ifnull(IsDeleted,0) = 0 AND " + "MeasurementTime" + " <= ?";
            String[] whereArgs = new String[]{String.valueOf(measurementDate)};
            // The limit is sent as text; in SQLite a LIMIT of 0 returns no rows and a negative
            // LIMIT means no upper bound.
            Cursor c = sqlDataBase.query("TemperatureMeasurements", columns, whereClause, whereArgs, null, null, "MeasurementTime DESC", String.valueOf(limit));

            if (c != null && c.getCount() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // moveToNext from the starting position before the first row visits every row in
                // order.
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
        // -1 is read by the overload as no LIMIT.
        return getAllTempreturedata(-1);
    }

    /*
     * Returns non-deleted temperature data of the current user, newest first
     * 	@param limit maximum number of records to return, -1 for no limit
     */
    public ArrayList<TemperatureMeasurements> getAllTempreturedata(int limit) {
        // Builds a SELECT * for the current user's live rows sorted by day, then time, then id,
        // all descending, so readings with equal timestamps come out with the higher id first.
        // Only the seven fields named in columns are copied into each model.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{"TemperatureMeasurementID", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                "Celsius", "HasFever", "IsAddedManually"};

        String whereClause = "UserId" + "=" + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID + " AND IsDeleted=0";

        // date(MeasurementDate) sorts on the day part only; MeasurementTime then orders the
        // readings within a day.
        String selectQuery = "Select * From TemperatureMeasurements where UserId = " + com.obbetia.connect.healthmanager.core.util.Constants.USER_ID
                + " and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc, TemperatureMeasurementID desc "
                + (limit != -1 ? " limit " + limit + " " : "");

        Cursor c = db.rawQuery(selectQuery, null);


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
        DatabaseManager.getInstance().closeDatabase();
        return tempretureList;
    }

    /**
     * Same query and mapping as getTemperatureListByMeasurementDate: up to limit live readings of
     * the current user other than measurementID, with MeasurementTime at or before
     * measurementTime, newest first. Errors go to android.util.Log only, and the list is returned
     * as filled up to that point.
     */
    public ArrayList<TemperatureMeasurements> getTempretureMeasurmentListByMeasurementTime(int measurementID, String measurementTime, int limit) {
        SQLiteDatabase sqlDataBase = DatabaseManager.getInstance().openDatabase();
        ArrayList<TemperatureMeasurements> listEntry = new ArrayList<>();
        try {
            String[] columns = new String[]{"TemperatureMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "Fahrenheit",
                    "Celsius", "HasFever", "MeasurementType", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                    "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "IsNewRecord",
                    "Source", "UpdatedSource", "DeviceClientRelationshipId"};

            String whereClause = "UserId = " + Constants.USER_ID + " AND " + "TemperatureMeasurementID" + " != " + measurementID
                    + " AND ifnull(IsDeleted,0) = 0 AND " + "MeasurementTime" + " <= ?";
            String[] whereArgs = new String[]{String.valueOf(measurementTime)};
            Cursor c = sqlDataBase.query("TemperatureMeasurements", columns, whereClause, whereArgs, null, null, "MeasurementTime DESC", String.valueOf(limit));

            if (c != null && c.getCount() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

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
            if (sqlDataBase != null && sqlDataBase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return listEntry;
    }

    /**
     * fetch locally stored dates for temperature measurements
     */
    public ArrayList<String> getTempretureDates(int id, String source) {

        // Collects the distinct MeasurementDate values of user id's live readings with
        // MeasurementType 1, in text order, each cut to its first ten characters, the yyyy-MM-dd
        // part. DISTINCT applies to the full stored text before the cut. A value shorter than ten
        // characters makes substring throw; that is caught and logged, and the dates gathered so
        // far are returned.
        ArrayList<String> dbGetPulseDate = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            // Only MeasurementType 1 is kept; other types never reach the list.
            String selectQuery = "Select DISTINCT MeasurementDate from TemperatureMeasurements where UserId = " + id + " and MeasurementType=" + 1 + " and IsDeleted=0 order by MeasurementDate";

            Cursor cursor = db.rawQuery(selectQuery, null);


            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    dbGetPulseDate.add(cursor.getString(cursor.getColumnIndex("MeasurementDate")).substring(0, 10));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getBloodPressureDates()", e);
            log.error("getBloodPressureDates() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dbGetPulseDate;
    }

    /**
     * fetch locally stored temperature measurements by start date and end date
     */
    public ArrayList<TemperatureMeasurements> getTempretureMeasurmentListFromStartDateToEndDate(String fromDate, String toDate, int itemCount, String source) {
        // Returns the current user's live MeasurementType 1 readings with MeasurementTime between
        // fromDate and toDate inclusive, newest first, capped at itemCount rows when itemCount is
        // positive. Both bounds are compared as text, so they need the same yyyy-MM-dd HH:mm:ss
        // form as the stored times; a whole day is covered by 00:00:00 and 23:59:59 on that day.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<TemperatureMeasurements> dbTemperatureMeasurmentArray = new ArrayList<>();

        try {
            // Only these ten columns are read, so the models carry no user id, device or sync
            // fields.
            String[] columns = {"TemperatureMeasurementID", "MeasurementDate", "MeasurementTime", "Fahrenheit", "Celsius", "HasFever", "Comment", "IncludeInGraph", "IsAddedManually", "MeasurementType"};

            String selection = "UserId = " + Constants.USER_ID + " AND MeasurementType=" + 1 + " AND ifnull(IsDeleted,0) = 0 AND MeasurementTime" + " >= ? AND MeasurementTime <= ?";
            String[] selectionArgs = {String.valueOf(fromDate), String.valueOf(toDate)};

            // Writes both bounds to standard output on every call.
            System.out.println("fileTempar" + fromDate + "-End Date-" + toDate);

            Cursor cursor;
            // Zero or a negative count means no LIMIT.
            if (itemCount <= 0) {
                cursor = db.query("TemperatureMeasurements", columns, selection, selectionArgs,
                        null, null, "MeasurementTime DESC", null);
            } else {
                cursor = db.query("TemperatureMeasurements", columns, selection,
                        selectionArgs, null, null, "MeasurementTime DESC", String.valueOf(itemCount));
            }

            if (cursor != null && cursor.getCount() > 0) {
                dbTemperatureMeasurmentArray.clear();

                SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                while (cursor.moveToNext()) {
                    TemperatureMeasurements tmMeasurements = new TemperatureMeasurements();

                    tmMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));

                    tmMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                    tmMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
                    tmMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex(columns[3])));
                    tmMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex(columns[4])));
                    tmMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(columns[5])) == 1);
                    tmMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                    tmMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[7])) == 1);
                    tmMeasurements.setAddedManually(cursor.getInt(cursor.getColumnIndex(columns[8])) == 1);
                    tmMeasurements.setMeasurementType(cursor.getInt(cursor.getColumnIndex(columns[9])));

                    dbTemperatureMeasurmentArray.add(tmMeasurements);
                }
            }

            cursor.close();

        } catch (Exception e) {
            Log.e(TAG, "getBloodPressureMeasurmentListFromStartDateToEndDate()", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dbTemperatureMeasurmentArray;
    }

    /**
     * fetch locally stored temperature measurement by id
     */
    public ArrayList<TemperatureMeasurements> getSelectedMeasurement(int pkId) {
        // Reads the display fields of one reading by id with no IsDeleted or IncludeInGraph
        // filter, so a soft-deleted reading is still returned. Returns null when no row matches,
        // otherwise a one-element list.
        ArrayList<TemperatureMeasurements> arrayList = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String _columns[] = {"MeasurementDate", "MeasurementTime", "Fahrenheit", "Celsius", "HasFever", "Comment", "Source", "IsAddedManually"};
        Cursor cursor = db.query("TemperatureMeasurements", _columns, "TemperatureMeasurementID=?", new String[]{"" + pkId}, null, null, "MeasurementTime DESC");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            TemperatureMeasurements tmMeasurements = new TemperatureMeasurements();

            arrayList = new ArrayList<>();

            tmMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(_columns[0])));
            tmMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(_columns[1])));
            tmMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex(_columns[2])));
            tmMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex(_columns[3])));

            tmMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(_columns[4])) == 1);
            tmMeasurements.setComment(cursor.getString(cursor.getColumnIndex(_columns[5])));
            tmMeasurements.setSource(cursor.getString(cursor.getColumnIndex(_columns[6])));
            tmMeasurements.setAddedManually(cursor.getInt(cursor.getColumnIndex(_columns[7])) == 1);

            arrayList.add(tmMeasurements);
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return arrayList;
    }

    /**
     * delete locally stored temperature measurement by id
     */
    public int deleteTempMeasurementRecord(int pkId) {

        // Soft-deletes a live reading: the row stays, but IsDeleted becomes 1 and UpdatedDate,
        // GlobalTime and UpdatedSource record when and where the change was made. Returns the
        // number of rows updated, 0 when the id is unknown, already deleted, or the update throws;
        // only a changed row is queued for sync.
        int isRecordDeleted = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            String _selectColumns[] = new String[]{"TemperatureMeasurementID", "Source"};

            // Only a live row is found, so deleting an already deleted reading returns 0 and
            // queues nothing.
            Cursor cursor = db.query("TemperatureMeasurements", _selectColumns, "TemperatureMeasurementID=?" + " AND " + "IsDeleted=0",
                    new String[]{String.valueOf(pkId)}, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Source is read before the update so UpdatedSource can be built from it.
                String DBSource = cursor.getString(cursor.getColumnIndex("Source"));

                // One Date serves both stamps, so the local UpdatedDate and the UTC GlobalTime
                // name the same instant.
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String updateDate = simpleDateFormat.format(date);

                // GlobalTime is UTC with milliseconds; local 14:30:00 in a UTC+2 zone is written
                // as 12:30:00.000.
                SimpleDateFormat formatGlobalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                formatGlobalTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                String globalTime = formatGlobalTime.format(date);

                // getUpdatedSource(String) puts the app type and version, device id and TEM in
                // front of the whole stored Source.
                String updatedSource = getUpdatedSource(DBSource);

                ContentValues args = new ContentValues();
                args.put("IsDeleted", 1);
                args.put("UpdatedDate", updateDate);
                args.put("GlobalTime", globalTime);
                args.put("UpdatedSource", updatedSource);

                isRecordDeleted = db.update("TemperatureMeasurements", args, "TemperatureMeasurementID=?", new String[]{String.valueOf(pkId)});

                if (isRecordDeleted > 0) {
                    manageHistory(pkId);
                }
            }

            cursor.close();

        } catch (Exception e) {
            log.error(TAG + "_deleteTempMeasurementRecord() - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return isRecordDeleted;
    }

    /**
     * fetch locally stored temperature measurement deatils by id
     */
    public ArrayList<TemperatureMeasurements> getTMMeasurementById(int PkId) {
        // Same filter as getTemperatureMeasurementById, a live reading included in graphs,
        // returning a one-element list or null. This variant also fills IsUpdatedManually but
        // leaves MeasurementType unset, and has no try block, so a failed query propagates to the
        // caller.
        ArrayList<TemperatureMeasurements> arrayList = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The model is created before the query but is only put in a list when a row is found.
        TemperatureMeasurements tempMeasurements = new TemperatureMeasurements();

        String selectQuery = "Select * From TemperatureMeasurements where " + COL_TemperatureMeasurementID +
                " = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0 Order By date(MeasurementDate) desc, MeasurementTime desc limit 1";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(PkId)});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            arrayList = new ArrayList<>();

            tempMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex("TemperatureMeasurementID")));
            tempMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
            tempMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex("MeasurementDate")));
            tempMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex("MeasurementTime")));
            tempMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex("Fahrenheit")));
            tempMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex("Celsius")));
            tempMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex("HasFever")) != 0);
            tempMeasurements.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
            tempMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) != 0);
            tempMeasurements.setAddedManually(cursor.getInt(cursor.getColumnIndex("IsAddedManually")) != 0);
            tempMeasurements.setUpdatedManually(cursor.getInt(cursor.getColumnIndex("IsUpdatedManually")) != 0);
            tempMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex("DeviceId")));

            if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null) {
                tempMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex("CreatedDate")));
            }
            if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null) {
                tempMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex("UpdatedDate")));
            }
            if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null) {
                tempMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex("DeletedDate")));
            }

            tempMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex("Revision")));

            tempMeasurements.setDeleted(cursor.getInt(cursor.getColumnIndex("IsDeleted")) != 0);

            if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null) {
                tempMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex("GlobalTime")));
            }
            if (cursor.getString(cursor.getColumnIndex("Source")) != null) {
                tempMeasurements.setSource(cursor.getString(cursor.getColumnIndex("Source")));
            }
            if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null) {
                tempMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex("UpdatedSource")));
            }
            tempMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipId")));

            arrayList.add(tempMeasurements);
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return arrayList;
    }

    /**
     * fetch locally stored temperature measurement deatils by id
     */
    public TemperatureMeasurements getTMMeasurementByIds(int PkId) {
        // Unlike getTMMeasurementById, returns a bare model and never null: when no row matches,
        // or the query throws, the caller gets a fresh model with default field values, so its id
        // should be checked before use. Fields are assigned directly rather than through setters.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        TemperatureMeasurements tempMeasurements = null;
        try {
            tempMeasurements = new TemperatureMeasurements();
            Cursor cursor = db
                    .rawQuery("Select * From TemperatureMeasurements"
                                    + " where " + COL_TemperatureMeasurementID + " = ? and ifNull("
                                    + "IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0 Order By date("
                                    + "MeasurementDate) desc, MeasurementTime desc limit 1",
                            new String[]{String.valueOf(PkId)});
            if (cursor != null && cursor.moveToFirst()) {
                // The query has LIMIT 1, so this do-while body runs at most once.
                do {

                    tempMeasurements.TemperatureMeasurementID = cursor.getInt(cursor
                            .getColumnIndex("TemperatureMeasurementID"));
                    tempMeasurements.UserId = cursor.getInt(cursor
                            .getColumnIndex("UserId"));
                    tempMeasurements.MeasurementDate = cursor.getString(cursor
                            .getColumnIndex("MeasurementDate"));
                    tempMeasurements.MeasurementTime = cursor.getString(cursor
                            .getColumnIndex("MeasurementTime"));
                    tempMeasurements.Fahrenheit = cursor.getDouble(cursor
                            .getColumnIndex("Fahrenheit"));
                    tempMeasurements.Celsius = cursor.getDouble(cursor
                            .getColumnIndex("Celsius"));
                    tempMeasurements.HasFever = cursor.getInt(cursor
                            .getColumnIndex("HasFever")) != 0;
                    tempMeasurements.MeasurementType = cursor.getInt(cursor.
                            getColumnIndex("MeasurementType"));
                    tempMeasurements.Comment = cursor.getString(cursor
                            .getColumnIndex("Comment"));
                    tempMeasurements.IncludeInGraph = cursor.getInt(cursor
                            .getColumnIndex("IncludeInGraph")) != 0;
                    tempMeasurements.IsAddedManually = cursor.getInt(cursor
                            .getColumnIndex("IsAddedManually")) != 0;
                    tempMeasurements.IsUpdatedManually = cursor.getInt(cursor
                            .getColumnIndex("IsUpdatedManually")) != 0;
                    tempMeasurements.DeviceId = cursor.getInt(cursor
                            .getColumnIndex("DeviceId"));

                    if (cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                        tempMeasurements.CreatedDate = cursor.getString(cursor
                                .getColumnIndex("CreatedDate"));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                        tempMeasurements.UpdatedDate = cursor.getString(cursor
                                .getColumnIndex("UpdatedDate"));
                    if (cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                        tempMeasurements.DeletedDate = cursor.getString(cursor
                                .getColumnIndex("DeletedDate"));

                    tempMeasurements.Revision = cursor.getInt(cursor
                            .getColumnIndex("Revision"));

                    tempMeasurements.IsDeleted = cursor.getInt(cursor
                            .getColumnIndex("IsDeleted")) != 0;

                    if (cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                        tempMeasurements.GlobalTime = cursor.getString(cursor
                                .getColumnIndex("GlobalTime"));
                    if (cursor.getString(cursor.getColumnIndex("Source")) != null)
                        tempMeasurements.Source = cursor.getString(cursor
                                .getColumnIndex("Source"));
                    if (cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                        tempMeasurements.UpdatedSource = cursor.getString(cursor
                                .getColumnIndex("UpdatedSource"));
                    tempMeasurements.DeviceClientRelationshipId = cursor.getInt(cursor
                            .getColumnIndex("DeviceClientRelationshipId"));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeDatabase runs in finally, so the handle is released on the found, not-found and
            // error paths.
            DatabaseManager.getInstance().closeDatabase();

        }
        return tempMeasurements;
    }

    /**
     * fetch device class duration id
     */
    public int getDeviceClassDurationId(String iSTime) throws ParseException {
        // Finds which of the current user's temperature duration settings contains the time of day
        // of iSTime, comparing seconds since midnight; the date parts play no role. When several
        // settings match, the last one the cursor visits wins, and 0 is returned when none match.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int deviceClassDurationId = 0;

        String _selectColumns[] = new String[]{"StartTime", "EndTime", "DeviceClassDurationSettingId"};
        // Settings are selected by user and by the temperature device class; their StartTime and
        // EndTime use a T between date and time, unlike measurement times.
        Cursor cursor = db.query("DeviceClassDurationSettings", _selectColumns, "UserId=?" + " AND " + "DeviceClassId=?", new String[]{String.valueOf(Constants.USER_ID), String.valueOf(Enumeration.DeviceClasses.TemperatureClass.getValue())}, null, null, null);
        try {
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {

                String StartTimeString = cursor.getString(cursor.getColumnIndex(_selectColumns[0]));
                String EndTimeString = cursor.getString(cursor.getColumnIndex(_selectColumns[1]));

                // a duration whose start lies after its end spans midnight
                if (convertTimeToSecondsDevice(StartTimeString) > convertTimeToSecondsDevice(EndTimeString)
                        && ((convertTimeToSecondsDevice(StartTimeString) <= convertTimeToSecondsGlucose(iSTime) &&
                        convertTimeToSecondsGlucose(iSTime) <= 86399)
                        || (convertTimeToSecondsGlucose(iSTime) >= 0 && convertTimeToSecondsGlucose(iSTime) <= convertTimeToSecondsDevice(EndTimeString)))) {
                    // Wrapped window example: start 22:00:00 (79200), end 06:00:00 (21600). A
                    // reading at 23:30:00 (84600) passes the first half, one at 05:00:00 (18000)
                    // the second half, and one at 12:00:00 (43200) neither. 86399 is 23:59:59, the
                    // last second of a day.
                    deviceClassDurationId = cursor.getInt(cursor.getColumnIndex(_selectColumns[2]));
                }
                // Plain window example: start 08:00:00 (28800) and end 12:00:00 (43200) take a
                // reading at 10:00:00 (36000), both ends inclusive. For a window that passes
                // midnight this test cannot hold, since its start is greater than its end.
                if (convertTimeToSecondsDevice(StartTimeString) <= convertTimeToSecondsGlucose(iSTime) &&
                        convertTimeToSecondsDevice(EndTimeString) >= convertTimeToSecondsGlucose(iSTime)) {
                    deviceClassDurationId = cursor.getInt(cursor.getColumnIndex(_selectColumns[2]));
                }

            }
        }
        } finally {
            // Cursor and handle are released even when a conversion throws.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        return deviceClassDurationId;
    }

    /**
     * convert time in to seconds
     */
    private int convertTimeToSecondsDevice(String time) {
        // Parses the settings form yyyy-MM-dd'T'HH:mm:ss in the default time zone and returns hour
        // * 3600 + minute * 60 + second; 18:45:30 gives 64800 + 2700 + 30 = 67530.
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Date date = null;
        try {
            date = simpleDateFormatTime.parse(time);
        } catch (Exception e) {
            log.error("convertTimeToSecondsDevice()", e);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int secondsDuration = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
        secondsDuration += cal.get(Calendar.MINUTE) * 60;
        secondsDuration += cal.get(Calendar.SECOND);

        return secondsDuration;
    }

    /**
     * convert measurement time in to seconds
     */
    private int convertTimeToSecondsGlucose(String time) {
        // Same arithmetic for the measurement form with a space between date and time; 00:00:00
        // gives 0 and 23:59:59 gives 86399, the range getDeviceClassDurationId tests against.
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date date = null;
        try {
            date = simpleDateFormatTime.parse(time);
        } catch (Exception e) {
            log.error("convertTimeToSecondsGlucose()", e);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int secondsDuration = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60;
        secondsDuration += cal.get(Calendar.MINUTE) * 60;
        secondsDuration += cal.get(Calendar.SECOND);

        return secondsDuration;
    }

    /**
     * Counts the current user's readings whose IsDeleted is 0 or NULL; returns 0 when there are
     * none or the query fails.
     */
    public int getMeasurementsCount() {
        // number of Temperature measurements
        int numberOfMeasurements = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) as count FROM TemperatureMeasurements " +
                    "WHERE UserId = ? AND ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(Constants.USER_ID)});
            if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                numberOfMeasurements = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if(cursor != null) cursor.close();

        } catch (Exception e) {
            log.error(TAG+"_getMeasurementsCount() - ",e);
        }finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return numberOfMeasurements;
    }

    /**
     * Returns the MeasurementTime of the current user's newest reading that lies before now,
     * skipping future-dated ones, or an empty string when there is none or a time cannot be
     * parsed. Example: at 10:00:00 with readings at 10:30:00 and 09:15:00 on that day, the first
     * query finds 10:30:00, which is not before now, so the full list is scanned and the 09:15:00
     * time is returned.
     */
    public String getLastTempretureMeasurementTimestamp() {
        String measurementDateTime = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] cols = new String[] { "MeasurementTime"};
            // IsDeleted = 0 leaves out rows where it is NULL.
            String where = "UserId= ? AND IsDeleted = 0";
            Cursor cursor = database.query("TemperatureMeasurements", cols, where,
                    new String[] {String.valueOf(Constants.USER_ID)}, null,  null,  "MeasurementDate DESC, MeasurementTime DESC", "1");
            if(cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    log.debug(TAG, "getLastTempretureMeasurementTimestamp() => Date => "+cursor.getString(cursor.getColumnIndex(cols[0])));
                    Date now = new Date();
                    SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Now is formatted and parsed back, dropping its milliseconds, so both sides
                    // are compared in whole seconds; a reading in the current second counts as
                    // future because before is strict.
                    String currentDateTime = sdfSource.format(now);
                    Date date = sdfSource.parse(cursor.getString(cursor.getColumnIndex(cols[0])));
                    Date cDate = sdfSource.parse(currentDateTime);
                    if(date.before(cDate)){
                        measurementDateTime = cursor.getString(cursor.getColumnIndex(cols[0]));
                        log.debug(TAG, "getLastTempMeasurementTimestamp() : Not future Date");
                    } else{
                        log.debug(TAG, "getLastTempMeasurementTimestamp() : Future Date");
                        cursor.close();
                        // The second query has the same order with no LIMIT; its first row is the
                        // one just rejected, which the loop tests again and passes over.
                        cursor = database.query("TemperatureMeasurements", cols, where, new String[] {String.valueOf(Constants.USER_ID)}, null,
                                null,  "MeasurementDate DESC, MeasurementTime DESC", null);
                        if(cursor != null && cursor.getCount() > 0){
                            // skip the future-dated rows and take the first one before now
                            while(cursor.moveToNext()) {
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
            log.error(TAG + "_getLastTempMeasurementTimestamp() - ", exception);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementDateTime;
    }



    /**
     * insertOrThrow raises instead of returning -1, so any failure is caught here and reported as
     * 0; otherwise the new row id is returned, narrowed to int.
     */
    public int insertMedicationRefRecord(ContentValues values) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int ID = 0;
        try {
            ID=(int) database.insertOrThrow("MeasurementMedicationRef", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DatabaseManager.getInstance().closeDatabase();
        return ID;
    }

    /**
     * It used to insert records in sync queue.
     */
    public void manageMedicationRefHistory(int measurementMedicationRefID, Context context) {
        // Queues one MeasurementMedicationRef row for sync, with the Source of its reading and of
        // its medication added to the JSON; the context argument is used, not the field. All three
        // rows must exist: each cursor is read right after moveToFirst without a check, so a
        // missing row throws and no queue entry is written.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String recordData = "";
        String sourceQuery = "";
        Cursor cursor = null;
        try {
        cursor = database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId="+measurementMedicationRefID, null);
        recordData = CommonDataHelper.getJSONString(context, cursor);
        // Any "MeasurementID" key in the JSON is renamed to "BPMeasurementId" before the extra
        // keys are added.
        recordData = recordData.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
        cursor.moveToFirst();

        // MedicationId and TemperatureMeasurementID are taken from the link before its cursor is
        // closed, because the next two lookups need them.
        int medicationIdRefrence = cursor.getInt(cursor.getColumnIndex("MedicationId"));
        sourceQuery = "Select Source from TemperatureMeasurements Where TemperatureMeasurementID="+cursor.getInt(cursor.getColumnIndex("TemperatureMeasurementID"));


        cursor.close();
        cursor = database.rawQuery(sourceQuery, null);
        cursor.moveToFirst();
        // Drops the last character, the JSON's closing brace, so one more key can be appended;
        // this relies on the text ending in that brace. The new pair is written with
        // backslash-escaped quotes and its own closing brace, so text ending in x} ends in x, then
        // the TemperatureMeasurementRecordSource pair, then }.
        recordData = recordData.substring(0, recordData.length()-1);
        recordData = recordData + ",";
        recordData = recordData + "\\\"TemperatureMeasurementRecordSource\\\":\\\""+cursor.getString(cursor.getColumnIndex("Source"))+"\\\"}";
        sourceQuery = "Select Source from Medication Where MedicationId="+medicationIdRefrence;


        cursor.close();
        cursor = database.rawQuery(sourceQuery, null);
        cursor.moveToFirst();
        // The same splice adds MedicationRecordSource, so the record ends with both extra keys in
        // this order.
        recordData = recordData.substring(0, recordData.length()-1);
        recordData = recordData + ",";
        recordData = recordData + "\\\"MedicationRecordSource\\\":\\\""+cursor.getString(cursor.getColumnIndex("Source"))+"\\\"}";
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", Constants.USER_ID);
        contentValues.put("TableName", "MeasurementMedicationRef");
        contentValues.put("RecordData", recordData);
        database.insert("SynchronizationQueue", null, contentValues);
        } finally {
            if (cursor != null) cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Soft-deletes every live medication link of the reading bpID and queues each one for sync;
     * nothing is changed when the reading has no live links. All links get one shared UpdatedDate,
     * UTC GlobalTime and UpdatedSource, built from the first link's Source from its first MMR
     * onward, so that Source must contain MMR or substring throws.
     */
    public void deleteMedicationRef(int bpID) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        Cursor cursor1 = null;
        try {
        // Only live links of the reading are selected; their count decides whether anything is
        // deleted.
        cursor = database.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId", "Source"}, "TemperatureMeasurementID=? AND IsDeleted=0", new String[]{String.valueOf(bpID)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String medicationRef = cursor.getString(cursor.getColumnIndex("Source"));
            // Closed early because the variable is reused for the query of updated rows below.
            cursor.close();
            String updatedModifiedString = "";
            Date modifieDate = new Date();
            // UpdatedDate is local time without milliseconds; GlobalTime is the same instant in
            // UTC with milliseconds.
            SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            updatedModifiedString = sdfSource.format(modifieDate);
            String modifiedDateUTC = "";
            SimpleDateFormat sdfSource1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            sdfSource1.setTimeZone(TimeZone.getTimeZone("UTC"));
            modifiedDateUTC = sdfSource1.format(modifieDate);
            String updatedSourceString = "";
            updatedSourceString = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + medicationRef.substring(medicationRef.indexOf("MMR"), medicationRef.length());


            values.put("IsDeleted", 1);
            values.put("UpdatedDate", updatedModifiedString); // DateTime - OK
            values.put("GlobalTime", modifiedDateUTC); // DateTime - OK
            values.put("UpdatedSource", updatedSourceString);
            // One statement updates all live links of the reading; only the first link's Source
            // fed UpdatedSource, and every link receives it.
            database.update("MeasurementMedicationRef", values, "TemperatureMeasurementID=" + bpID + " AND IsDeleted=0", null);

            //Get updated medication
            cursor = database.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"}, "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?", new String[]{updatedSourceString, modifiedDateUTC}, null, null, null);
            // The query above finds the rows just changed by their shared UpdatedSource and
            // millisecond GlobalTime with IsDeleted 1, which picks out this batch rather than
            // links deleted earlier.
            String recordData = "";
            String sourceQuery = "";
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each changed link is serialized and extended with the two Source keys exactly as
                // in manageMedicationRefHistory, then queued on its own.
                cursor1 = database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId")), null);
                recordData = CommonDataHelper.getJSONString(context, cursor1);
                recordData = recordData.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
                cursor1.moveToFirst();
                int medicationIdRefrence = cursor1.getInt(cursor1.getColumnIndex("MedicationId"));
                sourceQuery = "Select Source from TemperatureMeasurements Where TemperatureMeasurementID=" + cursor1.getInt(cursor1.getColumnIndex("TemperatureMeasurementID"));
                cursor1.close();
                cursor1 = database.rawQuery(sourceQuery, null);
                cursor1.moveToFirst();
                recordData = recordData.substring(0, recordData.length() - 1);
                recordData = recordData + ",";
                recordData = recordData + "\\\"TemperatureMeasurementRecordSource\\\":\\\"" + cursor1.getString(cursor1.getColumnIndex("Source")) + "\\\"}";
                sourceQuery = "Select Source from Medication Where MedicationId=" + medicationIdRefrence;
                cursor1.close();
                cursor1 = database.rawQuery(sourceQuery, null);
                cursor1.moveToFirst();
                recordData = recordData.substring(0, recordData.length() - 1);
                recordData = recordData + ",";
                recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + cursor1.getString(cursor1.getColumnIndex("Source")) + "\\\"}";
                cursor1.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("UserId", Constants.USER_ID);
                contentValues.put("TableName", "MeasurementMedicationRef");
                contentValues.put("RecordData", recordData);
                database.insert("SynchronizationQueue", null, contentValues);
                cursor.moveToNext();
            }
        }
        } finally {
            if (cursor1 != null) cursor1.close();
            if (cursor != null) cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Counts the current user's live readings with MeasurementTime in the inclusive text range
     * from measurementTimeStart to measurementTimeEnd, across every MeasurementType, unlike the
     * type 1 list above. Returns 0 when nothing matches or the query fails.
     */
    public int countTempretureMeasurmentsFromStartDateToEndDate(String measurementTimeStart,
                                                             String measurementTimeEnd,
                                                             int maxNumber) {
        int numberOfMeasurements = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] cols = new String[] { "COUNT(*) as count"};
            String selection = "UserId = "+Constants.USER_ID+" AND ifnull(IsDeleted,0) = 0 AND MeasurementTime >= ? AND MeasurementTime <= ?";
            String[] selectionArgs = new String[] { measurementTimeStart, measurementTimeEnd };
            Cursor cursor = null;
            // A non-positive maxNumber sends neither ORDER BY nor LIMIT.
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
     * Stores a batch of device readings, skipping any that matches a live row of the current user
     * on date, time, Celsius and Fahrenheit. Each stored row is queued for sync, then all five
     * average tables of the user are rebuilt once for the whole batch. Returns how many rows were
     * inserted; an exception ends the loop early and the count reached so far is returned.
     */
    public int insertTemperatureMeasurementsFromSlaveDevice(ArrayList<TemperatureMeasurement> measurements, Context context) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int counter = 0;

        try {
            for (TemperatureMeasurement tempreatureMeasurement : measurements) {

                // Each reading gets its own stamp: CreatedDate in local time and GlobalTime in UTC
                // with milliseconds, from the same instant.
                Date currentDate = new Date();

                tempreatureMeasurement.setCreatedDate(stringFromDate(currentDate, false));
                tempreatureMeasurement.setGlobalTime(getUtcFormat(currentDate, false));

                // false marks the row as not added by hand; the builder also sets a fixed DeviceId
                // and numbers Source from the current highest id.
                ContentValues contentValues = getContentValuesForTemperatureMeasurement(tempreatureMeasurement, false);
                // Rows inserted earlier in this loop are already in the table, so a repeat within
                // the same batch is skipped as well.
                boolean check = isTemperatureMeasurementDataDuplicate(database, tempreatureMeasurement.getMeasurementDate(),
                        tempreatureMeasurement.getMeasurementTime(),
                        tempreatureMeasurement.getCelsius(),
                        tempreatureMeasurement.getFahrenheit());

                if (!check) {
                    long rowId = database.insert("TemperatureMeasurements", null, contentValues);
                    // insert gives -1 on failure, so only stored rows are queued and counted.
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
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return counter;
    }

    /**
     * Maps a device-side reading to a new TemperatureMeasurements row for the current user.
     * IncludeInGraph is 1, IsDeleted 0, UpdatedDate empty and DeviceClientRelationshipId 0 for
     * every row; IsAddedManually comes from the argument and DeviceId from a fixed
     * Enumeration.Device value.
     */
    public ContentValues getContentValuesForTemperatureMeasurement(TemperatureMeasurement tempMeasurement, boolean isAddedManually) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_UserId, Constants.USER_ID);
        contentValues.put(COL_MeasurementDate, tempMeasurement.getMeasurementDate());
        contentValues.put(COL_MeasurementTime, tempMeasurement.getMeasurementTime());
        // HasFever is keyed by its literal name here; the other columns use the COL_ fields.
        contentValues.put("HasFever", tempMeasurement.getHasFever());
        contentValues.put(COL_MeasurementType, tempMeasurement.getMeasurementType());
        contentValues.put(COL_Celsius, tempMeasurement.getCelsius());
        contentValues.put(COL_Fahrenheit, tempMeasurement.getFahrenheit());

        // A null or empty comment is stored as an empty string.
        if (tempMeasurement.getComment() != null && !tempMeasurement.getComment().equalsIgnoreCase("")) {
            contentValues.put(COL_Comment, tempMeasurement.getComment());
        } else {
            contentValues.put(COL_Comment, "");
        }

        // Every row built here is shown in graphs.
        contentValues.put(COL_IncludeInGraph, 1);
        contentValues.put(COL_IsAddedManually, isAddedManually ? 1 : 0);
        contentValues.put(COL_IsUpdatedManually, tempMeasurement.getIsUpdatedManually() ? 1 : 0);
        contentValues.put(COL_DeviceId, Enumeration.Device.FT95.getValue());
        contentValues.put(COL_CreatedDate, tempMeasurement.getCreatedDate());
        // UpdatedDate starts as an empty string rather than NULL.
        contentValues.put(COL_UpdatedDate, "");
        contentValues.put(COL_DeletedDate, tempMeasurement.getDeletedDate());
        contentValues.put(COL_Revision, tempMeasurement.getRevision());
        contentValues.put(COL_IsDeleted, 0);
        contentValues.put(COL_GlobalTime, tempMeasurement.getGlobalTime());

        // Source is numbered from the highest id in the table, read before the insert; that query
        // opens the database itself, so calling this while a handle is open nests one more open
        // and close.
        int lastTempMeasurementID = getMeasurementMaxValue();
        String source = getSourceString(lastTempMeasurementID);

        // added source
        contentValues.put(COL_Source, source);

        contentValues.put(COL_UpdatedSource, tempMeasurement.getUpdatedSource());
        contentValues.put(COL_DeviceClientRelationshipId, 0);

        return contentValues;
    }

    /**
     * Same mapping for the app's own TemperatureMeasurements model, except that DeviceId is left
     * out of the values.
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
     * Concatenates app type and version, device id, TEM and Utilities.getRecordNumber of the given
     * id with no separators; later code cuts this text at TEM to rebuild UpdatedSource.
     */
    public String getSourceString(int lastTempMeasurementID) {

        String source = Constants.APP_TYPE_AND_VERSION + 
        Constants.APP_DEVICE_ID +
                "TEM" +
                Utilities.getRecordNumber(lastTempMeasurementID);
        return source;
    }


    /**
     * Highest TemperatureMeasurementID in the whole table, over all users and including deleted
     * rows, read as the single column of the MAX query.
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

    /**
     * True when the current user already has a live reading with the same date text, time text,
     * Fahrenheit and Celsius; the query opens its own handle through DatabaseManager. The doubles
     * are bound as their String.valueOf text, so 37.5 is sent as "37.5" and 98.6 as "98.6".
     */
    public boolean isTemperatureMeasurementDataDuplicate(SQLiteDatabase database, String measurementDate,
                                                         String measurementTime, double celsius, double fahrenheite) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Fahrenheit comes before Celsius in the selection, and the argument array follows that
        // order.
        Cursor cursor = db.query("TemperatureMeasurements", null, "UserId=? AND MeasurementDate=? " +
                        "AND MeasurementTime=? AND Fahrenheit = ? AND Celsius = ? AND ifnull(IsDeleted,0) = 0",
                new String[]{String.valueOf(Constants.USER_ID), measurementDate,
                        measurementTime, String.valueOf(fahrenheite), String.valueOf(celsius)}, null, null, null);

        int count = 0;
        // Any matching row makes this a duplicate; the count is only compared with zero.
        if (cursor.getCount() > 0) {
            count = cursor.getCount();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return count != 0;
    }

    /**
     * Same queue entry as manageHistory(int), but uses the Context passed in and closes the cursor
     * and handle in finally; if building the JSON throws, the error is printed and no queue row is
     * written.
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
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    //region ReCalculate Averages
    public void reCalculateAverages(int userId) {
        // Full rebuild for one user: all five average tables are emptied for the user first, then
        // refilled from TemperatureMeasurements. The deletes must stay ahead of the inserts,
        // because the inserts append rows without checking for existing ones, so reversing the
        // order would double every period.
        deleteTemperatureDailyAverageOfUser(userId);
        deleteTemperatureWeeklyAverageOfUser(userId);
        deleteTemperatureMonthlyAverageOfUser(userId);
        deleteTemperatureYearlyAverageOfUser(userId);
        deleteTemperatureHourlyAverageOfUser(userId);

        insertTemperatureDailyAverageOfUser(userId);
        insertTemperatureWeeklyAverageOfUser(userId);
        insertTemperatureMonthlyAverageOfUser(userId);
        insertTemperatureYearlyAverageOfUser(userId);
        insertTemperatureHourlyAverageOfUser(userId);
    }

    private void deleteTemperatureWeeklyAverageOfUser(int userId) {
        // check if user exists in temperature weekly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The SELECT only checks whether rows exist; the delete then removes every weekly row of
        // the user.
        Cursor cursor = database.rawQuery("Select * from TemperatureWeeklyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureWeeklyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void deleteTemperatureDailyAverageOfUser(int userId) {
        // check if user exists in temperature daily averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // With no daily rows for the user, no DELETE is issued at all.
        Cursor cursor = database.rawQuery("Select * from TemperatureDailyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureDailyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void deleteTemperatureHourlyAverageOfUser(int userId) {
        // check if user exists in temperature hourly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from TemperatureHourlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureHourlyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void deleteTemperatureMonthlyAverageOfUser(int userId) {
        // check if user exists in temperature monthly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from TemperatureMonthlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureMonthlyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void deleteTemperatureYearlyAverageOfUser(int userId) {
        // check if user exists in temperature yearly averages and delete
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery("Select * from TemperatureYearlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            database.delete("TemperatureYearlyAverages", "UserId=?", new String[]{userId + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * One INSERT ... SELECT writes a row per day and MeasurementType holding the mean Fahrenheit
     * and Celsius of the user's live, graph-included readings. Example: readings of 37.0, 37.5 and
     * 38.0 Celsius on one day, all type 1, give one row with AvgCelsius 37.5. IsManualRecord is a
     * bare column in an aggregate, so SQLite copies it from one row of the group.
     */
    private void insertTemperatureDailyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleDailyAveragesQuery = "Insert into TemperatureDailyAverages(" +
                "UserId, " +
                "Date, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y-%m-%d',MeasurementTime) AS Date, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m-%d', MeasurementDate), MeasurementType order by 2, 3";

        // executeInsert runs the whole INSERT ... SELECT, so this single call writes every grouped
        // row; the user id is the only bound value.
        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleDailyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Adds the hour to the grouping: strftime('%H') gives a two-digit hour from 00 to 23, so
     * readings at 07:10 and 07:50 on one day fall into the same 07 row.
     */
    private void insertTemperatureHourlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleHourlyAveragesQuery = "Insert into TemperatureHourlyAverages(" +
                "UserId, " +
                "Date, " +
                "Hour, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y-%m-%d',MeasurementTime) AS Date, " +
                "strftime('%H',MeasurementTime) as Hour, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m-%d', MeasurementDate), strftime('%H',MeasurementTime), MeasurementType order by 2, 3";

        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleHourlyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Groups readings into seven-day weeks whose bounds depend on Constants.FIRST_DAY_OF_WEEK.
     * SQLite's 'weekday N' moves a date forward to the next day with that weekday, or keeps it
     * when it already matches, where 0 is Sunday and 6 Saturday.
     */
    private void insertTemperatureWeeklyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleWeeklyAveragesQuery;
        // With 0, weeks run Sunday to Saturday: a Wednesday moves forward to Saturday for
        // WeekEndDate and then back six days to Sunday for WeekStartDate.
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            insertTemperatureSampleWeeklyAveragesQuery = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType)" +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "Where UserId = ? and " +
                    "IncludeInGraph = 1 and " +
                    "ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), " +
                    "date(MeasurementDate, 'start of day', 'weekday 6'), " +
                    "MeasurementType " +
                    "Order by 2,4";
        } else {

            // Any other value gives Monday-to-Sunday weeks: weekday 0 finds the coming Sunday, and
            // -6 days reaches the Monday before it.
            insertTemperatureSampleWeeklyAveragesQuery = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType) " +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day','weekday 0','-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate,'start of day','weekday 0') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "Where UserId = ? and " +
                    "IncludeInGraph = 1 and " +
                    "ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), " +
                    "date(MeasurementDate, 'start of day', 'weekday 0'), " +
                    "MeasurementType " +
                    "Order by 2,4";
        }
        // Whichever query was chosen, the user id is its only parameter.
        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleWeeklyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * One row per calendar year, month and type; strftime yields a four-digit year and a two-digit
     * month such as 03, and the graph queries pad Month back to two digits when rebuilding a date,
     * so either 3 or 03 gives the same first day.
     */
    private void insertTemperatureMonthlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleMonthlyAveragesQuery = "Insert into TemperatureMonthlyAverages(" +
                "UserId, " +
                "YEAR, " +
                "MONTH, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "strfTime('%m', MeasurementDate) AS Month, " +
                "avg(Fahrenheit)  AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually As IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate), strfTime('%m', MeasurementDate), MeasurementType " +
                "Order by 2,3,4";
        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleMonthlyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * One row per year and type, averaging every live, graph-included reading of that year.
     */
    private void insertTemperatureYearlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String insertTemperatureSampleYearlyAveragesQuery = "Insert into TemperatureYearlyAverages(" +
                "UserId, YEAR, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where UserId = ? and " +
                "IncludeInGraph = 1 and " +
                "ifnull(IsDeleted, 0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate), MeasurementType " +
                "Order by 2, 3";

        SQLiteStatement statement = database.compileStatement(insertTemperatureSampleYearlyAveragesQuery);
        statement.bindLong(1, userId);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }
    //endregion ReCalculate Averages

    public void reCalculateAverages(int userId, String oldDate, String newDate) {
        // Partial rebuild: only the hours, days, weeks, months and years that contain oldDate or
        // newDate are deleted and then refilled, leaving every other period as it is. The delete
        // and insert halves must use the same period keys or those rows would double. Several
        // insert steps bind with bindString, which rejects null, so both dates must be non-null
        // date-time text.
        log.error(TAG + "_reCalculateAverages()", "Recalculate");
        deleteTemperatureDailyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureWeeklyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureMonthlyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureYearlyAverageOfUser(userId, oldDate, newDate);
        deleteTemperatureHourlyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureDailyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureWeeklyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureMonthlyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureYearlyAverageOfUser(userId, oldDate, newDate);
        insertTemperatureHourlyAverageOfUser(userId, oldDate, newDate);
    }

    /**
     * Removes the user's daily rows for the day of oldDate and the day of newDate; when both fall
     * on one day, only that day is removed.
     */
    public void deleteTemperatureDailyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureDailyAverages where UserId=" + userId, null);
        // The existence check reads every daily row of the user; the DELETE then touches only the
        // two days.
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureDailyAverages where Date in " +
                    "(strfTime('%Y-%m-%d', ?)," +
                    "strfTime('%Y-%m-%d', ?))" +
                    " and UserId = " + userId, new Object[]{oldDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Removes every hour of the two days, since hourly rows are keyed by Date too; all hours of
     * those days are rebuilt afterwards.
     */
    public void deleteTemperatureHourlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureHourlyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureHourlyAverages where Date in " +
                    "(strfTime('%Y-%m-%d', ?)," +
                    "strfTime('%Y-%m-%d', ?))" +
                    " and UserId = " + userId, new Object[]{oldDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes the weeks containing oldDate and newDate by recomputing their WeekStartDate.
     */
    public void deleteTemperatureWeeklyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureWeeklyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            // Week starts are worked out as in the weekly insert, so a stored row is found.
            String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "weekday 6" : "weekday 0";
            database.execSQL("Delete From TemperatureWeeklyAverages where WeekStartDate in " +
                    "(date(?,'start of day', '" + weekday + "', '-6 days'), " +
                    "date(?,'start of day', '" + weekday + "', '-6 days'))" +
                    " and UserId =" + userId, new Object[]{oldDate, newDate});

        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Removes the user's monthly rows whose YEAR and MONTH match either date; each date is bound
     * twice, once for its year and once for its month.
     */
    public void deleteTemperatureMonthlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureMonthlyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureMonthlyAverages where (" +
                    "(YEAR = strfTime('%Y', ?)" +
                    " and MONTH =strfTime('%m',?))" +
                    " or (YEAR == strfTime('%Y',?)" +
                    " and MONTH = strfTime('%m',?))" +
                    ")" +
                    " and UserId = " + userId, new Object[]{oldDate, oldDate, newDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes the user's rows for the year of either date.
     */
    public void deleteTemperatureYearlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor oCursor = database.rawQuery("Select * from TemperatureYearlyAverages where UserId=" + userId, null);
        if (oCursor.getCount() > 0) {
            database.execSQL("Delete from TemperatureYearlyAverages where Year in " +
                    "(strfTime('%Y',?)," +
                    "strfTime('%Y',?))" +
                    " and UserId =" + userId, new Object[]{oldDate, newDate});
        }
        oCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Refills the years of the two dates: rows are picked and grouped by the year of
     * MeasurementTime, while the stored Year is taken from MeasurementDate. bindString throws on
     * null, so both dates must be set.
     */
    public void insertTemperatureYearlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into TemperatureYearlyAverages(" +
                "UserId, YEAR, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "where strfTime('%Y', MeasurementTime) in (strfTime('%Y', ?),strfTime('%Y', ?)) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted, 0) = 0 " +
                "Group By strfTime('%Y', MeasurementTime), MeasurementType " +
                "Order by 2, 3";

        // Binding follows the placeholders: the two dates inside the IN list first, then the user
        // id.
        SQLiteStatement statement = database.compileStatement(query);
        statement.bindString(1, oldDate);
        statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureYearlyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Refills only the months of oldDate and newDate by comparing yyyy-MM of each reading's
     * MeasurementDate; a change from the last day of one month to the first of the next rebuilds
     * both months.
     */
    public void insertTemperatureMonthlyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into TemperatureMonthlyAverages(" +
                "UserId, " +
                "YEAR, MONTH, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y', MeasurementDate) AS Year, " +
                "strfTime('%m', MeasurementDate) AS Month, " +
                "avg(Fahrenheit)  AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually As IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where strfTime('%Y-%m', MeasurementDate) in (strfTime('%Y-%m', ?), strfTime('%Y-%m', ?)) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y', MeasurementDate), strfTime('%m', MeasurementDate), MeasurementType " +
                "Order by 2,3,4";
        SQLiteStatement statement = database.compileStatement(query);
        // only the months of the two given dates are rebuilt, matching what was deleted
        if (oldDate == null) statement.bindNull(1); else statement.bindString(1, oldDate);
        if (newDate == null) statement.bindNull(2); else statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureMonthlyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Refills only the weeks whose start equals the week start of either date, using the same
     * FIRST_DAY_OF_WEEK branches and weekday rules as the full rebuild, so the new rows match what
     * the weekly delete removed.
     */
    public void insertTemperatureWeeklyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query;
        if (Constants.FIRST_DAY_OF_WEEK == 0) {
            query = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType) " +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in " +
                    "(date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                    "and UserId = ? " +
                    "and IncludeInGraph = 1 " +
                    "and ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), date(MeasurementDate, 'start of day', 'weekday 6'), MeasurementType " +
                    "Order by 2,4";

        } else {
            query = "Insert into TemperatureWeeklyAverages(" +
                    "UserId, " +
                    "WeekStartDate, " +
                    "WeekEndDate, " +
                    "AvgFahrenheit, " +
                    "AvgCelsius, " +
                    "IsManualRecord, " +
                    "MeasurementType) " +
                    "Select " +
                    "UserId, " +
                    "date(MeasurementDate, 'start of day','weekday 0','-6 days') AS WeekStartDate, " +
                    "date(MeasurementDate,'start of day','weekday 0') AS WeekEndDate, " +
                    "avg(Fahrenheit) AS AvgFahrenheit, " +
                    "avg(Celsius) AS AvgCelsius, " +
                    "IsAddedManually AS IsManualRecord, " +
                    "MeasurementType " +
                    "from TemperatureMeasurements " +
                    "where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in " +
                    "(date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    "and UserId = ? " +
                    "and IncludeInGraph = 1 " +
                    "and ifnull(IsDeleted,0) = 0 " +
                    "Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), date(MeasurementDate, 'start of day', 'weekday 0'), MeasurementType " +
                    "Order by 2,4";

        }

        SQLiteStatement statement = database.compileStatement(query);
        statement.bindString(1, oldDate);
        statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureWeeklyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Refills the days of both dates; here Date comes from MeasurementDate, while the full daily
     * rebuild takes it from MeasurementTime.
     */
    public void insertTemperatureDailyAverageOfUser(int userId, String oldDate, String newDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into TemperatureDailyAverages(" +
                "UserId, " +
                "Date, " +
                "AvgFahrenheit, " +
                "AvgCelsius, " +
                "IsManualRecord, " +
                "MeasurementType) " +
                "Select " +
                "UserId, " +
                "strfTime('%Y-%m-%d',MeasurementDate) AS Date, " +
                "avg(Fahrenheit) AS AvgFahrenheit, " +
                "avg(Celsius) AS AvgCelsius, " +
                "IsAddedManually AS IsManualRecord, " +
                "MeasurementType " +
                "from TemperatureMeasurements " +
                "Where strfTime('%Y-%m-%d',MeasurementDate) in " +
                "(strfTime('%Y-%m-%d',?), strfTime('%Y-%m-%d',?)) " +
                "and UserId = ? " +
                "and IncludeInGraph = 1 " +
                "and ifnull(IsDeleted,0) = 0 " +
                "Group By strfTime('%Y-%m-%d', MeasurementDate), MeasurementType order by 2, 3";

        SQLiteStatement statement = database.compileStatement(query);
        statement.bindString(1, oldDate);
        statement.bindString(2, newDate);
        statement.bindLong(3, userId);
        log.error(TAG + "_insertTemperatureDailyAverageOfUser", oldDate + newDate);
        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

  /**
   * Copies the hourly averages of the two given dates into TemperatureHourlyAverages.
   * @param userid
   */
  public void insertTemperatureHourlyAverageOfUser(int userid, String startDate,
                                            String endDate) {
    // Builds the same hourly rows as the full rebuild, limited to the days of startDate and
    // endDate, which are the values the other steps call oldDate and newDate.
    String command = "Insert into TemperatureHourlyAverages(UserId, Date, Hour, AvgFahrenheit, AvgCelsius, IsManualRecord, MeasurementType)"
                     + " Select UserId, strfTime('%Y-%m-%d',MeasurementDate) AS Date, strftime('%H',MeasurementTime) as Hour, avg(Fahrenheit) AS AvgFahrenheit,"
                     + " avg(Celsius) AS AvgCelsius, IsAddedManually AS IsManualRecord, MeasurementType from TemperatureMeasurements Where "
                     + "strfTime('%Y-%m-%d',MeasurementDate) in (strfTime('%Y-%m-%d',?), strfTime('%Y-%m-%d',?)) and "
                     + "UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 "
                     + "Group By strfTime('%Y-%m-%d', MeasurementDate), strftime('%H',MeasurementTime), MeasurementType order by 2, 3";

    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    SQLiteStatement sqLiteStatement = db.compileStatement(command);
    sqLiteStatement.bindString(1, startDate);
    sqLiteStatement.bindString(2, endDate);
    sqLiteStatement.bindLong(3, userid);
    log.error(TAG +"insertTemperatureHourlyAverageOfUser",startDate+endDate);
    sqLiteStatement.executeInsert();
    sqLiteStatement.close();
    DatabaseManager.getInstance().closeDatabase();
  }

  /**
   * Returns the start time (HH:mm:ss) of the given duration setting
   * @param DeviceClassDurationSettingId
   * @return String
   */
  public String getDayDurationTime(int DeviceClassDurationSettingId) {
    // Returns 00:00:00 when no live setting has that id. Otherwise the StartTime, stored as
    // yyyy-MM-dd'T'HH:mm:ss, is cut to its time of day, so a start of 07:30:00 on any day gives
    // "07:30:00".
    String startTime = "00:00:00";
    String[] columns = new String[]{
            "Duration", "StartTime"
    };
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    Cursor dbCursor = database.query(
            "DeviceClassDurationSettings", //Table to Query
            columns, //columns to return
            "DeviceClassDurationSettingId=" + DeviceClassDurationSettingId
                    + " AND IsDeleted=0", //columns for the WHERE clause
            null, //values for the WHERE clause
            null, //group the rows
            null, //filter by row groups
            null); //sort order
    // The settings row is matched by id and IsDeleted=0, with the id concatenated into the SQL.
    if (dbCursor.getCount() > 0) {
      dbCursor.moveToFirst();
      String sdt = dbCursor.getString(dbCursor.getColumnIndex(columns[1]));
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
      Date startDate = null;
      try {
        startDate = sdf.parse(sdt);
      } catch (ParseException e) {
        log.error(TAG + "_getDayDurationTime() - ", e);
      }
      SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
      startTime = outFormat.format(startDate);
    }
    dbCursor.close();
    DatabaseManager.getInstance().closeDatabase();
    return startTime;
  }

  /**
   * Formats the instant in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS. With appendStartTime the hour, minute
   * and second are first set to local midnight, keeping the milliseconds, so in a UTC+2 zone the
   * result shows 22:00:00 of the previous day. Returns an empty string if anything throws.
   */
  public String getUtcFormat(Date dt, boolean appendStartTime) {
    String res = "";
    try {
      Calendar calender = Calendar.getInstance();
      calender.setTime(dt);
      if (appendStartTime) {
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
      }

      dt = calender.getTime();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      res = formatter.format(dt);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Formats the date as yyyy-MM-dd HH:mm:ss; with addDate the time of day is reset to 00:00:00
   * @param measurementDate
   * @param addDate
   * @return String
   */
  public String stringFromDate(Date measurementDate, boolean addDate) {
    // Milliseconds are not reset, but the pattern has no field for them, so the text is the same
    // either way.
    String res = "";
    try {
      Calendar calender = Calendar.getInstance();
      calender.setTime(measurementDate);
      if (addDate) {
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
      }
      measurementDate = calender.getTime();
      // Formats in the device's default locale and time zone, unlike getUtcFormat.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      res = formatter.format(measurementDate);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  /**
   * Lists each day that has hourly averages, newest first, as epoch milliseconds; rows with
   * IsDeleted NULL count as live. strftime('%s') reads the Date text as UTC, so a day becomes its
   * UTC midnight times 1000, not its local midnight.
   */
  public ArrayList<Long> getTemperatureDetailForDayGraph() {
    Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("Select  strftime ('%s', Date)*1000 as Date From TemperatureHourlyAverages " +
            "where UserId = " + Constants.USER_ID + "  and ifnull(IsDeleted,0) = 0 group by date(Date) Order By date(Date) desc", null);
    ArrayList<Long> list = new ArrayList<>();
    if(cursor != null) {
      if (cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          list.add(cursor.getLong(cursor.getColumnIndex("Date")));
        }
      }
      cursor.close();
    }
    DatabaseManager.getInstance().closeDatabase();
    return list;
  }

  /**
   * Same list for the daily averages table; grouping by date(Date) keeps one entry per day.
   */
  public ArrayList<Long> getTemperatureDailyGraphData() {
    ArrayList<Long> list = new ArrayList<>();
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    try {
      try {
        Cursor cursor = db.rawQuery("Select  strftime ('%s', Date)*1000 as Date From TemperatureDailyAverages where UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0 group by date(Date) Order By date(Date) desc ", null);

        if (cursor != null) {
          if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
              list.add(cursor.getLong(cursor.getColumnIndex("Date")));
            }
          }
          cursor.close();
        }
        cursor.close();
      } catch (Exception e) {
        log.error("getTemperatureDailyGraphData() - ", e);
      }
    } finally {
      if (db != null && db.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }

    return list;
  }

  /**
   * Fills Dose, DoseUnit and HowOftenTaken of each given medication from its live Medication row,
   * changing the objects in place and returning the same list. A medication whose row is missing
   * or deleted keeps its current values.
   */
  public ArrayList<Medication> setMedicationData(ArrayList<Medication> list) {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    for (Medication medication : list) {
      // Each medication needs its own query, all under the one handle opened for the loop.
      String medicationSelectQuery = "Select * from " + "Medication" + " where IsDeleted=0 AND MedicationId=" + medication.getMedicationId();
      Cursor medicationCursor = database.rawQuery(medicationSelectQuery, null);
      if (medicationCursor.getCount() > 0) {
        medicationCursor.moveToFirst();
        medication.setDoseValue(medicationCursor.getDouble(medicationCursor.getColumnIndex("Dose")));
        medication.setDoseUnit(medicationCursor.getString(medicationCursor.getColumnIndex("DoseUnit")));
        medication.setHowOftenTaken(medicationCursor.getString(medicationCursor.getColumnIndex("HowOftenTaken")));
        medicationCursor.moveToNext();
      }
      medicationCursor.close();
    }
    DatabaseManager.getInstance().closeDatabase();
    return list;
  }

  /**
   * Lists each month that has monthly averages as the epoch milliseconds of its first day, read as
   * UTC, newest first. The first day pads MONTH to two digits: '0' || 3 gives 03, and '0' || 12
   * gives 012, whose last two characters are 12.
   */
  public ArrayList<Long> getTemperatureMonthlyGraphData() {
    ArrayList<Long> list = new ArrayList<>();
    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
    try {
      try {
        Cursor cursor = db.rawQuery("select  strftime ('%s', dateNew)*1000 as dateNew from (select YEAR||'-'||substr('0' || MONTH, -2)||'-'||'01' as dateNew from TemperatureMonthlyAverages where UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0 group by dateNew ) order by dateNew desc", null);
        if (cursor != null) {
          if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
              list.add(cursor.getLong(cursor.getColumnIndex("dateNew")));
            }
          }
          cursor.close();
        }
        cursor.close();

      } catch (Exception e) {
        log.error("getTemperatureMonthlyGraphData() - ", e);
      }
    } finally {
      if (db != null && db.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }

    return list;
  }

  /**
   * Returns the latest seven graph measurements of the current user, oldest first.
   */
  public ArrayList<TemperatureMeasurements> getTemperatureOverViewGraphData() {
    // Walks the cursor from its last row back to its first, reversing the newest-first query
    // order; with ten eligible readings, the list starts at the seventh newest and ends at the
    // newest.
    Cursor cursor = null;
    SQLiteDatabase database = null;
    ArrayList<TemperatureMeasurements> listOfObjects = new ArrayList<TemperatureMeasurements>();
    try {
      database = DatabaseManager.getInstance().openDatabase();
      String columns[] = {
              "MeasurementDate",
              "MeasurementTime",
              "Fahrenheit",
              "Celsius"
      };
      // Ties on day and time are broken by the higher id, so the choice of seven stays stable for
      // readings with equal timestamps.
      String Order = "date(MeasurementDate) DESC, MeasurementTime DESC, TemperatureMeasurementID DESC";
      // IsDeleted=0 leaves out rows where it is NULL, and a NULL MeasurementDate keeps a row out
      // as well.
      String whereClause = "UserId= ? AND IncludeInGraph=1 AND IsDeleted=0 AND " + columns[0] + " IS NOT NULL";
      cursor = database.query(
              "TemperatureMeasurements",
              columns,
              whereClause,
              new String[]{

                      String.valueOf(Constants.USER_ID)
                     },
              null,
              null,
              Order,
      "7");
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()) {
            TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();{
              temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[0])));
              temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[1])));
              // getFloat reads each stored value at float precision.
              temperatureMeasurements.setFahrenheit(cursor.getFloat(cursor.getColumnIndex(columns[2])));
              temperatureMeasurements.setCelsius(cursor.getFloat(cursor.getColumnIndex(columns[3])));
              listOfObjects.add(temperatureMeasurements);
            }
          }
        }
      }
    } catch (Exception e) {
      log.error(TAG + "_getTemperatureOverViewGraphData",e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
      if (database != null) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return listOfObjects;
  }

  /**
   * Builds one JSON point per hour for selectedDate from TemperatureHourlyAverages, in the unit
   * named by Constants.TEMPERATURE_FORMAT. Points run from hour isLongDay down to 00:00, so
   * isLongDay 24 gives 25 points starting at 24:00; hours without an average, and the isLongDay
   * slot itself, get yValue 0. An empty array comes back when the day has no rows.
   */
  public JSONArray getTemperatureHourlyGraphData(int userId, String selectedDate, int isLongDay) {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    JSONArray jsonArray = new JSONArray();
    HashMap<String, GraphData> map = new HashMap<>();
    try {
      String tempColumn[] = null;
      // Only "Fahrenheit" and "Celsius" choose a column; the value read below comes from
      // tempColumn[0].
      if (Constants.TEMPERATURE_FORMAT.equals("Fahrenheit")) {
        tempColumn = new String[]{
                "AvgFahrenheit", "Date", "Hour", "date(Date)"
        };
      }else if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
        tempColumn = new String[]{
                "AvgCelsius", "Date", "Hour", "date(Date)"
        };
      }
      // Date = ? is an exact text match, so selectedDate must have the stored yyyy-MM-dd form.
      Cursor cursor = database.query(
              "TemperatureHourlyAverages",
              tempColumn,
              "UserId=" + userId + " AND IsDeleted=0 AND Date = ?",
              new String[]{selectedDate},
              null,
              null,
              "Hour"
      );
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          GraphData graphData = null;
          while (!cursor.isAfterLast()) {
            graphData = new GraphData();
            graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            graphData.setHour(cursor.getInt(cursor.getColumnIndex("Hour")));
            graphData.setValue(cursor.getDouble(cursor.getColumnIndex(tempColumn[0])));
            Calendar cal = Calendar.getInstance();
            // Only the hour matters here: the map key is the HH:mm text, so hour 7 becomes 07:00.
            cal.set(Calendar.HOUR_OF_DAY, graphData.getHour());
            cal.set(Calendar.MINUTE, 0);
            SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
            // When two rows share an hour, such as one per MeasurementType, the first in Hour
            // order is kept and later ones are ignored.
            if (!map.containsKey(hour.format(cal.getTime()))) {
              map.put(hour.format(cal.getTime()), graphData);
            }
            cursor.moveToNext();
          }
          try {
            Calendar cal = Calendar.getInstance();
            // hr counts down, so the array is ordered from the latest hour to 00:00.
            int hr = isLongDay;
            while (hr >= 0) {
              // Calendar is lenient, so hour 24 rolls over to 00:00 of the next day; that is why
              // the 24 slot takes its label from the check below rather than the formatter.
              cal.set(Calendar.HOUR_OF_DAY, hr);
              cal.set(Calendar.MINUTE, 0);
              SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
              JSONObject temp = new JSONObject();
              // The isLongDay slot is never filled from the map, even when an average exists for
              // that hour.
              if (map.containsKey(hour.format(cal.getTime())) && hr != isLongDay)
                temp.put("yValue", map.get(hour.format(cal.getTime())).getValue());
              else
                temp.put("yValue", 0);
              // The 24:00 label is used only when isLongDay is 24.
              if (isLongDay == 24 && hr == isLongDay)
                temp.put("xValue", "24:00");
              else
                temp.put("xValue", hour.format(cal.getTime()));
              jsonArray.put(temp);
              hr = hr - 1;
            }
          } catch (JSONException e) {
            log.error("getTemperatureHourlyGraphData():1", e);
          }
        }
      }
      cursor.close();
    } catch (Exception e) {
      log.error("getTemperatureHourlyGraphData():2 ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }

    return jsonArray;
  }

  /**
   * Builds isLongDay points for the days ending at endDate, newest first, with each day's average
   * in the current unit taken from TemperatureDailyAverages rows between startDate and endDate;
   * days without data get yValue 0. For isLongDay 7 and an endDate on a Sunday, the points run
   * from that Sunday back to the Monday before it. Nothing is produced when no row falls in the
   * range.
   */
  public JSONArray getTemperatureDailyGraphData(int userId, String startDate, String endDate, int isLongDay) {
    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
    JSONArray jsonArray = new JSONArray();
    HashMap<String, GraphData> map = new HashMap<>();
    try {
      String tempAverages[] = null;
      if (Constants.TEMPERATURE_FORMAT.equals("Fahrenheit")) {
        tempAverages = new String[]{
                "AvgFahrenheit", "Date", "date(Date)"
        };
      } else if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
        tempAverages = new String[]{
                "AvgCelsius", "Date", "date(Date)"
        };
      }
      // BETWEEN is inclusive at both ends and compares text, so startDate and endDate need the
      // yyyy-MM-dd form the daily rebuild stores.
      Cursor cursor = database.query(
              "TemperatureDailyAverages",
              tempAverages,
              "UserId=" + userId + " AND IsDeleted=0 AND Date BETWEEN ? AND ?",
              new String[]{startDate, endDate},
              null,
              null,
              "Date"
      );
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();

          GraphData graphData = null;
          while (!cursor.isAfterLast()) {
            graphData = new GraphData();
            graphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
            graphData.setValue(cursor.getDouble(cursor.getColumnIndex(tempAverages[0])));
            SimpleDateFormat fromat = new SimpleDateFormat("yyyy-MM-dd");
            // Each Date is parsed as yyyy-MM-dd in the default zone to build its map key.
            Date date = fromat.parse(graphData.getDate());
            SimpleDateFormat past7day = new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_YEAR);
            // Keys use Constants.DATE_FORMAT_WITHOUT_YEAR, the same format as the lookup and the
            // xValue below, so keys and labels line up; the first row for a key is kept.
            if (!map.containsKey(past7day.format(date))) {
              map.put(past7day.format(date), graphData);
            }
            cursor.moveToNext();
          }
          try {
            // endDate must be yyyy-MM-dd; it is the newest day of the series.
            Date endcompare = new SimpleDateFormat("yyyy-MM-dd").parse(endDate);

            Calendar calendar = Calendar.getInstance();
            for (int day = 0; day < isLongDay; day++) {
              // The calendar is reset to endDate on every pass and then moved back day days, so
              // each step counts from endDate; month ends roll over, so two days before the 1st is
              // the second-last day of the previous month.
              calendar.set(Integer.parseInt(new SimpleDateFormat("yyyy").format(endcompare)), Integer.parseInt(new SimpleDateFormat("MM").format(endcompare)) - 1, Integer.parseInt(new SimpleDateFormat("dd").format(endcompare)));
              calendar.add(Calendar.DATE, -day);
              SimpleDateFormat past7day = new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_YEAR);

              JSONObject temp = new JSONObject();
              if(map.containsKey(past7day.format(calendar.getTime()))){
                temp.put("yValue", map.get(past7day.format(calendar.getTime())).getValue());
              }else{
                temp.put("yValue", 0);
              }
              temp.put("xValue", past7day.format(calendar.getTime()));
              jsonArray.put(temp);
            }
          } catch (ParseException e) {
            log.error(TAG, "getTemperatureDailyGraphData : Insert/Update Record", e);
          } catch (JSONException e) {
            log.error(TAG, "getTemperatureDailyGraphData : Insert/Update Record", e);
          }
        }
      }
      cursor.close();
    } catch (Exception e) {
      log.error("getTemperatureDailyGraphData() - ", e);
    } finally {
      if (database != null && database.isOpen()) {
        DatabaseManager.getInstance().closeDatabase();
      }
    }
    return jsonArray;
  }

    /**
     * Builds monthDiff points for the months ending at the month of endDate, newest first, from
     * TemperatureMonthlyAverages rows whose first day lies between startDate and endDate. Months
     * without data get yValue 0, and nothing is produced when no row falls in the range.
     */
    public JSONArray getTemperatureMonthlyGraphData(final int userId, final String startDate, final String endDate, final int monthDiff) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        JSONArray graphData = new JSONArray();
        SimpleDateFormat dateFormat;
        Date maxDate;
        String selection;
        Cursor monthRecordsCursor = null;
        HashMap<String, GraphData> graphDataHashMap = new HashMap<>();

        try {
            String[] selectedDate = null;
            if (Constants.TEMPERATURE_FORMAT.equals("Fahrenheit")) {
                // The Date alias rebuilds the first day of the month from Year and Month; SQLite
                // lets the WHERE and ORDER BY below refer to it by that alias.
                selectedDate = new String[]{"AvgFahrenheit", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            } else if (Constants.TEMPERATURE_FORMAT.equals("Celsius")) {
                selectedDate = new String[]{"AvgCelsius", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
            }
            String date = "Date";
            selection = "UserId=" + userId + " AND IsDeleted=0 AND " + date + " BETWEEN ? AND ?";
            // Rows come back in Date order, and a later row for the same month replaces an earlier
            // one in the map.
            monthRecordsCursor = db.query("TemperatureMonthlyAverages", selectedDate, selection, new String[]{startDate, endDate}, null, null, date);

            if (monthRecordsCursor.getCount() > 0) {
                monthRecordsCursor.moveToFirst();
                while (!monthRecordsCursor.isAfterLast()) {
                    GraphData graphDataFromCursor = new GraphData();
                    graphDataFromCursor.setMonth(monthRecordsCursor.getInt(monthRecordsCursor.getColumnIndex("Month")));
                    graphDataFromCursor.setYear(monthRecordsCursor.getInt(monthRecordsCursor.getColumnIndex("Year")));
                    graphDataFromCursor.setValue(monthRecordsCursor.getDouble(monthRecordsCursor.getColumnIndex(selectedDate[0])));
                    final Calendar dtFormOnDataBase = Calendar.getInstance();
                    // The day is set to 1 before the month, so a current day of the 31st cannot
                    // push a short month into the next one.
                    dtFormOnDataBase.set(Calendar.DAY_OF_MONTH, 1);
                    dtFormOnDataBase.set(Calendar.YEAR, graphDataFromCursor.getYear());
                    dtFormOnDataBase.set(Calendar.MONTH, graphDataFromCursor.getMonth() - 1);
                    graphDataHashMap.put(new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_DAY).format(dtFormOnDataBase.getTime()), graphDataFromCursor);
                    monthRecordsCursor.moveToNext();
                }

                try {
                    Calendar dt = Calendar.getInstance();
                    dt.set(Calendar.DAY_OF_MONTH, 1);
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // endDate must be yyyy-MM-dd; a parse failure is logged and the array is
                    // returned as filled so far.
                    maxDate = dateFormat.parse(endDate);
                    for (int i = 0; i < monthDiff; i++) {

                        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(maxDate));
                        // month can drop to zero or below, and the lenient Calendar then moves
                        // into earlier years: with endDate in February, i = 3 gives month -1,
                        // MONTH index -2, which is November of the previous year.
                        int month = Integer.parseInt(new SimpleDateFormat("MM").format(maxDate)) - i;
                        dt.set(Calendar.MONTH, month - 1);
                        dt.set(Calendar.YEAR, year);
                        SimpleDateFormat monthYearFormat = new SimpleDateFormat(Constants.DATE_FORMAT_WITHOUT_DAY);

                        JSONObject oneBar = new JSONObject();


                        // Keys and labels both use Constants.DATE_FORMAT_WITHOUT_DAY, so a month
                        // with data finds its average here.
                        if (graphDataHashMap.containsKey(monthYearFormat.format(dt.getTime()))) {
                            oneBar.put("yValue", graphDataHashMap.get(monthYearFormat.format(dt.getTime())).getValue());
                        } else {
                            oneBar.put("yValue", 0);
                        }
                        oneBar.put("xValue", monthYearFormat.format(dt.getTime()));
                        graphData.put(oneBar);
                    }
                } catch (ParseException e) {
                    log.error("getTemperatureMonthlyGraphData() - ", e);
                } catch (JSONException e) {
                    log.error("getTemperatureMonthlyGraphData() - ", e);
                }
            }
            monthRecordsCursor.close();
        } catch (Exception ex) {
            log.error("getTemperatureMonthlyGraphData() - ", ex);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return graphData;
    }

    /**
     * Lists the distinct days, as yyyy-MM-dd, on which the user has live readings; there is no
     * ORDER BY, so the order is whatever SQLite returns.
     */
    public ArrayList<String> getTemperatureDates(int userId) {
        String RAW_SQL = "SELECT DISTINCT strftime('%Y-%m-%d',MeasurementDate) as MeasurementDate FROM " + "TemperatureMeasurements where UserId = '"
                + userId + "' "
                + "and ifnull(IsDeleted,0) = 0";
        ArrayList<String> dateList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            cursor = db.rawQuery(RAW_SQL, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            // strftime gives NULL for text it cannot read as a date, and
                            // TextUtils.isEmpty treats null and empty alike, so such rows are
                            // skipped.
                            if (!TextUtils.isEmpty(cursor.getString(0)))
                                dateList.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureDates ex-", e);
        } finally {
            // Closing is wrapped so a failure there is logged instead of replacing the list
            // result.
            try {
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                log.error(TAG + "_getTemperatureDates_finally", e);
            }
        }
        return dateList;
    }


    /**
     * The default order is newest first.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureData(int limit) {
        return getTemperatureData(limit, true);
    }

    /**
     * Returns the current user's live readings sorted by day, time and id, descending when
     * reverseOrder is true and ascending otherwise, with limit -1 meaning all. Values are read as
     * floats, and IsAddedManually is handed to the model's String setter as text.
     */
    @SuppressWarnings("ConstantConditions")
    public ArrayList<TemperatureMeasurements> getTemperatureData(int limit, boolean reverseOrder) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{
                "TemperatureMeasurementID",
                "MeasurementDate",
                "MeasurementTime",
                "Fahrenheit",
                "Celsius",
                "IsAddedManually",
                "Comment",
        };

        // Sorting on the day, then the full time, then the id keeps readings with equal timestamps
        // in a stable order in both directions.
        String temperatureStatement = "Select * From TemperatureMeasurements where UserId = "
                + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0"
                + " Order By date(MeasurementDate) "
                + (reverseOrder ? " DESC " : " ASC ") + ","
                + " MeasurementTime "
                + (reverseOrder ? " DESC " : " ASC ") + ","
                + " TemperatureMeasurementID "
                + (reverseOrder ? " DESC " : " ASC ")
                + ((limit == -1) ? "" : " limit " + limit + " ");
        // The query runs before the try, so an error in it reaches the caller; errors while
        // mapping are logged and the list so far is returned.
        Cursor cursor = database.rawQuery(temperatureStatement, null);

        ArrayList<TemperatureMeasurements> measurements = new ArrayList<>();
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {
                        TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();
                        temperatureMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                        temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                        temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
                        temperatureMeasurements.setFahrenheit(cursor.getFloat(cursor.getColumnIndex(columns[3])));
                        temperatureMeasurements.setCelsius(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                        temperatureMeasurements.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[5])));
                        temperatureMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                        measurements.add(temperatureMeasurements);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureData ex-", e);
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                log.error(TAG + "_getTemperatureData-finally ex-", e);
            }
        }
        return measurements;
    }

    /**
     * Returns every live reading of userId whose MeasurementDate text starts with the day of
     * measurementDate, newest first. The argument is parsed with
     * Constants.DATE_FORMAT_YYYYMMDD_HHMMSS and reformatted with Constants.DATE_FORMAT_YYYYMMDD;
     * if parsing fails, the text is used unchanged as the prefix.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureDataByDates(String measurementDate, int userId) {


        Date currentDate = new Date();
        String[] columns = new String[]{
                "TemperatureMeasurementID",
                "MeasurementDate",
                "MeasurementTime",
                "Fahrenheit",
                "Celsius",
                "IsAddedManually",
                "Comment",
                "HasFever",
                "MeasurementType"
        };

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            Date formattedDate = Constants.DATE_FORMAT_YYYYMMDD_HHMMSS.parse(measurementDate);
            measurementDate = Constants.DATE_FORMAT_YYYYMMDD.format(formattedDate);
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureDataByDates ex-", e);
        }

        String temperatureStatement = "Select * From TemperatureMeasurements where UserId = " + userId
                + " and MeasurementDate LIKE ? and ifnull(IsDeleted,0) = 0 "
                + "Order By date(MeasurementDate) desc,"
                + " MeasurementTime desc";
        // The trailing % makes LIKE a prefix match, so every stored value starting with that text
        // is included.
        Cursor cursor = database.rawQuery(temperatureStatement, new String[]{measurementDate + "%"});

        ArrayList<TemperatureMeasurements> measurements = new ArrayList<>();
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {
                        TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();
                        temperatureMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                        temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                        temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[2])));
                        temperatureMeasurements.setFahrenheit(cursor.getFloat(cursor.getColumnIndex(columns[3])));
                        temperatureMeasurements.setCelsius(cursor.getFloat(cursor.getColumnIndex(columns[4])));
                        temperatureMeasurements.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[5])));
                        temperatureMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                        temperatureMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(columns[7])) == 1);
                        temperatureMeasurements.setMeasurementType(cursor.getInt(cursor.getColumnIndex(columns[8])));
                        measurements.add(temperatureMeasurements);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error(TAG + "_getTemperatureData", e);
        } finally {
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                DatabaseManager.getInstance().closeDatabase();
            } catch (Exception e) {
                log.error(TAG + "_getTemperatureData-finally", e);
            }
        }
        return measurements;
    }

    /**
     * Soft-deletes a live reading the same way as deleteTempMeasurementRecord, but has no try
     * block and queues the row for sync whenever it was found. Returns the number of rows updated,
     * 0 when the reading is missing or already deleted.
     */
    public int deleteTemperatureMeasurement(int temperatureMeasurementId) {

        int retVal = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{
                "TemperatureMeasurementID", "Source",
        };

        String where = "TemperatureMeasurementID" + "=? AND IsDeleted=0";
        // Only a live row is found, so a second delete of the same id returns 0 and queues
        // nothing.
        Cursor cursor = db.query("TemperatureMeasurements", columns, where, new String[]{String.valueOf(temperatureMeasurementId)}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String source = cursor.getString(cursor.getColumnIndex("Source"));

                Date currentDate = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String formattedDate = dateFormat.format(currentDate);

                SimpleDateFormat globalDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                globalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String globalDate = globalDateFormat.format(currentDate);

                ContentValues contentValuesTemperature = new ContentValues();
                contentValuesTemperature.put("IsDeleted", 1);
                contentValuesTemperature.put("UpdatedDate", formattedDate);
                contentValuesTemperature.put("GlobalTime", globalDate);
                contentValuesTemperature.put("UpdatedSource", getUpdatedSource(source));
                retVal = db.update("TemperatureMeasurements", contentValuesTemperature, "TemperatureMeasurementID" + "=?", new String[]{String.valueOf(temperatureMeasurementId)});
                // Queued after every successful lookup, without checking the update count.
                manageHistory(temperatureMeasurementId);
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return retVal;
    }

    /**
     * Puts the app type and version, device id and TEM in front of altSource.
     */
    public String getSource(String altSource) {
        return getSource(altSource, "TEM");
    }

    /**
     * Builds the same text as getSource(altSource): the whole altSource behind the current prefix
     * and TEM, without cutting at an earlier TEM.
     */
    public String getUpdatedSource(String altSource) {
        return getSource(altSource, "TEM");
    }

    /**
     * Takes the device id from Constants.APP_DEVICE_ID.
     */
    public String getSource(String altSource, String prefix) {
        String deviceName = Constants.APP_DEVICE_ID;
        return getSource(altSource, prefix, deviceName);
    }

    /**
     * Order is fixed: app type and version, device name, record-type prefix, then altSource, with
     * no separators; getSource(recordNumber, "TMS") yields a settings Source this way.
     */
    public String getSource(String altSource, String prefix, String deviceName) {
        String appTypeVersion = Constants.APP_TYPE_AND_VERSION;
        StringBuilder source = new StringBuilder();
        source.append(appTypeVersion);
        source.append(deviceName);
        source.append(prefix);
        source.append(altSource);
        return source.toString();
    }

    /**
     * When altUpdatedSource contains prefix, everything before its first occurrence is replaced by
     * the current app type, version and device id. A null or empty value, or one without the
     * prefix, is returned unchanged.
     */
    public String getUpdatedSource(String altUpdatedSource, String prefix) {
        if (!TextUtils.isEmpty(altUpdatedSource) && altUpdatedSource.contains(prefix)) {
            // keep the part from the prefix to the end and put this app and device in front of it
            altUpdatedSource = altUpdatedSource.substring(altUpdatedSource.indexOf(prefix), altUpdatedSource.length());
            String appTypeVersion = Constants.APP_TYPE_AND_VERSION;
            String deviceName = Constants.APP_DEVICE_ID;
            String prepand = appTypeVersion + deviceName;
            altUpdatedSource = prepand + altUpdatedSource;
        }
        return altUpdatedSource;
    }

    /**
     * Returns live readings of the current user whose time falls between oldDate and newDate,
     * newest first; without newDate the range ends now. oldDate is cut to its first 16 characters,
     * yyyy-MM-dd HH:mm, so its seconds are dropped and it must be at least that long. A null
     * oldDate becomes an empty string, which datetime() reads as NULL, so no row then matches.
     */
    public ArrayList<TemperatureMeasurements> getTemperatureDataForDates(String oldDate, String newDate) {


        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{
                "TemperatureMeasurementID",
                "UserId",
                "MeasurementDate",
                "MeasurementTime",
                "Fahrenheit",
                "Celsius",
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
                "IsNewRecord",
                "Source",
                "UpdatedSource",
                "DeviceClientRelationshipId",
                "HasFever",
                "MeasurementType"
        };
        if (oldDate != null) {
            oldDate = oldDate.substring(0, 16);
        } else {
            oldDate = "";
        }
        String temperatureStatement;
        String[] selectionArgs;
        if (newDate != null && !newDate.equals("")) {
            // GROUP BY without an aggregate keeps one row per distinct MeasurementDate text;
            // SQLite picks which row of the group supplies the other columns.
            temperatureStatement = "SELECT * FROM TemperatureMeasurements where ifNull(IsDeleted, 0)=0" +
                    " And UserId = " + Constants.USER_ID + " And datetime(MeasurementTime) between datetime(?) and datetime(?) " +
                    "group by (MeasurementDate) order by MeasurementTime desc";
            selectionArgs = new String[]{oldDate, newDate};
        } else {
            // The upper bound is the current local time formatted with
            // Constants.DATE_FORMAT_YYYYMMDD_HHMMSS and written into the SQL as a quoted literal,
            // so only oldDate is bound.
            temperatureStatement = "SELECT * FROM TemperatureMeasurements where ifNull(IsDeleted, 0)=0" +
                    " And UserId = " + Constants.USER_ID + " And datetime(MeasurementTime) between datetime(?) and datetime(\""
                    + Constants.DATE_FORMAT_YYYYMMDD_HHMMSS.format(new Date()) + "\") " +
                    "group by (MeasurementDate) order by MeasurementTime desc";
            selectionArgs = new String[]{oldDate};
        }
        Cursor cursor = database.rawQuery(temperatureStatement, selectionArgs);

        ArrayList<TemperatureMeasurements> bloodPressureMeasurement = new ArrayList<>();

        if (cursor != null && cursor.getCount() > 0) {
            bloodPressureMeasurement = new ArrayList<>();

            while (cursor.moveToNext()) {
                TemperatureMeasurements temperatureMeasurements = new TemperatureMeasurements();
                temperatureMeasurements.setTemperatureMeasurementID(cursor.getInt(cursor.getColumnIndex(columns[0])));
                temperatureMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                temperatureMeasurements.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                temperatureMeasurements.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[3])));
                temperatureMeasurements.setFahrenheit(cursor.getDouble(cursor.getColumnIndex(columns[4])));
                temperatureMeasurements.setCelsius(cursor.getDouble(cursor.getColumnIndex(columns[5])));
                temperatureMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[6])));
                temperatureMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[7])) == 1 ? true : false);
                temperatureMeasurements.setAddedManually(cursor.getString(cursor.getColumnIndex(columns[8])));
                temperatureMeasurements.setUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1 ? true : false);
                temperatureMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[10])));
                if (cursor.getString(cursor.getColumnIndex(columns[11])) != null) {
                    temperatureMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[11])));
                }

                if (cursor.getString(cursor.getColumnIndex(columns[12])) != null) {
                    temperatureMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[12])));
                }
                temperatureMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[13])));
                if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                    temperatureMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                }
                temperatureMeasurements.setDeleted(cursor.getInt(cursor.getColumnIndex(columns[15])) == 1 ? true : false);
                if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {
                    temperatureMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[16])));
                }
                temperatureMeasurements.setNewRecord(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1 ? true : false);
                temperatureMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[18])));
                temperatureMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                temperatureMeasurements.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(columns[20])));
                temperatureMeasurements.setHasFever(cursor.getInt(cursor.getColumnIndex(columns[21])) == 1 ? true : false);
                temperatureMeasurements.setMeasurementType(cursor.getInt(cursor.getColumnIndex(columns[22])));

                bloodPressureMeasurement.add(temperatureMeasurements);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return bloodPressureMeasurement;
    }

	/**
	 * Makes sure the current user has a TemperatureSettings row, creating one with the default
	 * unit when none exists; an existing row is left as it is. insertTemperatureSetting opens its
	 * own handle while this one is still open.
	 */
	public void setTemperatureUnit() {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			cursor = db.rawQuery("Select * From TemperatureSettings where UserId=" + Constants.USER_ID, null);
			// A null cursor and a cursor with zero rows both lead to an insert.
			if (cursor == null || cursor.getCount() == 0) {
				insertTemperatureSetting();
			}
		} catch (Exception ex) {
			log.error(TAG + "setTemperatureUnit", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Stores a new unit for the current user and sets Constants.TEMPERATURE_FORMAT to type, so the
	 * graph queries switch columns straight away. Any type other than "Fahrenheit" is stored as
	 * Celsius. Returns rows updated, 0 when the user has no settings row; Constants.IS_NEW_TASK is
	 * set true in every case.
	 */
	public int updateTemperatureUnit(String type) {
		int temperature = 0;
		Cursor cursor = null;
		String source = null, updatedSource = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			cursor = db.rawQuery("Select * from TemperatureSettings Where UserId=" + Constants.USER_ID, null);
			if (cursor != null && cursor.moveToFirst()) {
				Date date = new Date();
				// The shared formatter in Constants is switched to UTC here and is left in UTC for
				// every other user of it.
				Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.setTimeZone(TimeZone.getTimeZone("UTC"));
				source = cursor.getString(cursor.getColumnIndex(TemperatureSettings.SOURCE));
				ContentValues contentValues = new ContentValues();
				Constants.TEMPERATURE_FORMAT = type;
				Enumeration.TemperatureUnit temperatureUnit = type.equals("Fahrenheit") ? Enumeration.TemperatureUnit.Fahrenheit : Enumeration.TemperatureUnit.Celsius;
				contentValues.put(TemperatureSettings.TEMPERATURE_UNIT, temperatureUnit.getValue());
				contentValues.put(TemperatureSettings.UPDATED_DATE, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
				contentValues.put(TemperatureSettings.GLOBAL_TIME, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
				// UpdatedSource keeps the stored Source from its first TMS and puts the current
				// app and device prefix in front.
				updatedSource = getUpdatedSource(source, "TMS");
				contentValues.put(TemperatureSettings.UPDATED_SOURCE, updatedSource);
				// The update matches on UserId, so every settings row of the user gets the new
				// unit.
				temperature = db.update(TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME, contentValues, "UserId=" + Constants.USER_ID, null);
			}
			cursor.close();
		} catch (Exception ex) {
			log.error(TAG + "_updateTemperatureUnit", ex);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		Constants.IS_NEW_TASK = true;
		return temperature;
	}

	/**
	 * Creates the current user's settings row with a unit taken from Constants.METRIC_FORMAT: the
	 * imperial setting gives Fahrenheit and anything else Celsius, and
	 * Constants.TEMPERATURE_FORMAT is set to match. Created and global times are the same UTC
	 * instant, and IsNewRecord is true.
	 */
	public void insertTemperatureSetting() {
		String source = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Enumeration.TemperatureUnit temperatureUnit = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? Enumeration.TemperatureUnit.Fahrenheit : Enumeration.TemperatureUnit.Celsius;
			Date date = new Date();
			Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "Fahrenheit" : "Celsius";
			Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.setTimeZone(TimeZone.getTimeZone("UTC"));
			ContentValues contentValues = new ContentValues();
			contentValues.put(TemperatureSettings.TEMPERATURE_UNIT, temperatureUnit.getValue());
			contentValues.put(TemperatureSettings.CREATED_DATE, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
			contentValues.put(TemperatureSettings.GLOBAL_TIME, Constants.DATE_FORMAT_YYYYMMDDTHHMMSS.format(date));
			// The Source record number comes from the highest TemperatureSettingsID over all
			// users, through a query that opens its own handle.
			source = getSource(Utilities.getRecordNumber(getMeasurementSettingMaxValue()), "TMS");
			contentValues.put(TemperatureSettings.SOURCE, source);
			contentValues.put(TemperatureSettings.USER_ID, Constants.USER_ID);
			contentValues.put(TemperatureSettings.IS_NEW_RECORD, true);
			db.insert(TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME, null, contentValues);
		} catch (Exception ex) {
			log.error(TAG + "_manageHistoryTemperatureUnit", ex);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Queues the current user's TemperatureSettings row as JSON under the settings table name; no
	 * Resync value is stored, unlike manageHistoryTemperatureSettings.
	 */
	public void manageHistoryTemperatureUnit() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			Cursor temperatureSettingsCursor = db.rawQuery("Select * from TemperatureSettings Where UserId=" + Constants.USER_ID, null);
			// The two-argument getJSONString is used, without a table name.
			String recordData = CommonDataHelper.getJSONString(context, temperatureSettingsCursor);
			ContentValues contentValues = new ContentValues();
			contentValues.put(TemperatureSettings.USER_ID, Constants.USER_ID);
			contentValues.put(TemperatureSettings.TABLE_NAME, TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME);
			contentValues.put(TemperatureSettings.RECORD_DATA, recordData);
			db.insert("SynchronizationQueue", null, contentValues);
			temperatureSettingsCursor.close();
		} catch (Exception ex) {
			log.error(TAG + "_manageHistoryTemperatureUnit", ex);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Maps the stored unit integer to a name: 0 gives "Fahrenheit" and any other value "Celsius".
	 * Returns an empty string when the user has no settings row or the read fails.
	 */
	public String getTemperatureUnit() {
		String temperatureunit = "";
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			cursor = db.rawQuery("Select * From TemperatureSettings where UserId=" + Constants.USER_ID, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int temperatureUnitValue = cursor.getInt(cursor.getColumnIndex(TemperatureSettings.TEMPERATURE_UNIT));
				Enumeration.TemperatureUnit temperatureUnit = temperatureUnitValue == 0 ? Enumeration.TemperatureUnit.Fahrenheit : Enumeration.TemperatureUnit.Celsius;
				temperatureunit = temperatureUnit == Enumeration.TemperatureUnit.Fahrenheit ? "Fahrenheit" : "Celsius";
				cursor.close();
			}
		} catch (Exception ex) {
			log.error(TAG + "_getTemperatureUnit", ex);
		} finally {
			if (cursor != null)
				cursor.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		return temperatureunit;
	}

	/**
	 * Highest TemperatureSettingsID in the table across all users, 0 when the cursor holds no row.
	 */
	public int getMeasurementSettingMaxValue() {
		int maxValue = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery("select max(TemperatureSettingsID) from " + TemperatureSettings.TEMPERATURE_SETTINGS_CLASS_NAME, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				maxValue = cursor.getInt(0);
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return maxValue;
	}

	/**
	 * Lists the periods that have MeasurementType 1 averages for the user since the first day of
	 * the year three years before the current one, oldest first, from the table matching
	 * periodType: "Day", "Week", "MONTH" or "Year", case as written. Any other value leaves no
	 * table and no columns, the query throws and the error is logged, so an empty list is
	 * returned.
	 */
	public ArrayList<TemperatureGraphData> getTempretureGraphHeaderRanges(int userId, String periodType, String period) {
		ArrayList<TemperatureGraphData> tempretureGraphList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			String[] str = null;
			String[] selectionArgs = null;
			String orderBy = "";
			String tableName = "";
			if (periodType.equals("Day")) {
				str = new String[] { "Date", "date(Date)" };
				tableName = "TemperatureDailyAverages";
				orderBy = str[0];
			} else if (periodType.equals("Week")) {
				// Weeks are listed by start date, which also serves as the Date used in the
				// three-year filter.
				str = new String[] { "WeekStartDate", "WeekEndDate", "date(WeekStartDate) as Date" };
				tableName = "TemperatureWeeklyAverages";
				orderBy = str[0];
			} else if (periodType.equals("MONTH")) {
				// Month is padded to two digits to rebuild the first day of the month as Date.
				str = new String[] { "Month", "Year", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date" };
				tableName = "TemperatureMonthlyAverages";
				orderBy = "Date";
			} else if (periodType.equals("Year")) {
				// Years are dated on their first day for the three-year filter.
				str = new String[] { "Year", "date(Year || '-01-01') as Date" };
				tableName = "TemperatureYearlyAverages";
				orderBy = str[0];
			}

			// date('now', 'start of year', '-3 year') is the first day of the year three years
			// back, in UTC; Date is the stored column for days and the date(...) alias for the
			// other three tables.
			Cursor cursor = db.query(tableName, str, "UserId=" + userId + " AND MeasurementType=1 AND IsDeleted=0 AND Date >= (SELECT date('now', 'start of year', '-3 year'))", selectionArgs, null, null, orderBy);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					TemperatureGraphData tempretureGraphData = new TemperatureGraphData();
					// Only the fields that exist in the chosen table are set; the rest of each
					// TemperatureGraphData keeps its defaults.
					if (periodType.equals("Day")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex(str[0])));
					} else if (periodType.equals("Week")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						tempretureGraphData.setWeekStartDate(cursor.getString(cursor.getColumnIndex(str[0])));
						tempretureGraphData.setWeekEndDate(cursor.getString(cursor.getColumnIndex(str[1])));
					} else if (periodType.equals("MONTH")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						tempretureGraphData.setMonth(cursor.getInt(cursor.getColumnIndex(str[0])));
						tempretureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(str[1])));
					} else if (periodType.equals("Year")) {
						tempretureGraphData.setDate(cursor.getString(cursor.getColumnIndex("Date")));
						tempretureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(str[0])));
					}
					tempretureGraphList.add(tempretureGraphData);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (Exception ex) {
			Log.e(TAG, "getBloodpressureGraphHeaderRanges()", ex);
			log.error("getBloodpressureGraphHeaderRanges() - ", ex);
		} finally {
			if ((db != null) && db.isOpen()) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return tempretureGraphList;
	}

	/**
	 * Returns MeasurementType 1 averages between fromDate and toDate from the table chosen by
	 * frequency and selectedBpListTypePosition, newest first, with both averages cut to whole
	 * numbers. For Day, Week or MONTH: -1 and 0 read hourly rows for Day and daily rows otherwise,
	 * 1 weekly and 2 or 3 monthly. For Year: -1 and 2 monthly, 1 weekly, 0 daily and 3 yearly.
	 */
	public ArrayList<TemperatureGraphData> getTemperatureChartGraphData(String frequency, int selectedBpListTypePosition, String periodType, String fromDate, String toDate) {
		ArrayList<TemperatureGraphData> temperatureGraph12MonthList = new ArrayList<>();
		int userId = Constants.USER_ID;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// These defaults remain only for a frequency or position not matched below.
		String[] columns = new String[] { "", "Fahrenheit", "Celsius" };
		String tableName = "";

		if (frequency.equals("Day") || frequency.equals("Week") || frequency.equals("MONTH")) {
			if (selectedBpListTypePosition == -1 || selectedBpListTypePosition == 0) {
				if (frequency.equals("Day")) {
					columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Date", "date(Date)", "MeasurementType", "Hour" };
					tableName = "TemperatureHourlyAverages";
				} else {
					columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Date", "date(Date)", "MeasurementType" };
					tableName = "TemperatureDailyAverages";
				}
			} else if (selectedBpListTypePosition == 1) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "WeekStartDate", "date(WeekStartDate) as Date", "MeasurementType" };
				tableName = "TemperatureWeeklyAverages";
			} else if (selectedBpListTypePosition == 2 || selectedBpListTypePosition == 3) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date", "MeasurementType" };
				tableName = "TemperatureMonthlyAverages";
			}
		} else if (frequency.equals("Year")) {
			if (selectedBpListTypePosition == -1 || selectedBpListTypePosition == 2) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Year", "Month", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date", "MeasurementType" };
				tableName = "TemperatureMonthlyAverages";
			} else if (selectedBpListTypePosition == 1) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "WeekStartDate", "date(WeekStartDate) as Date", "MeasurementType" };
				tableName = "TemperatureWeeklyAverages";
			} else if (selectedBpListTypePosition == 0) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Date", "date(Date)", "MeasurementType" };
				tableName = "TemperatureDailyAverages";
			} else if (selectedBpListTypePosition == 3) {
				columns = new String[] { "AvgFahrenheit", "AvgCelsius", "Year", "date(Year || '-01-01') as Date", "MeasurementType" };
				tableName = "TemperatureYearlyAverages";
			}
		}

		// columns[2] is the table's main date key, Date, WeekStartDate or Year; month listings
		// also sort by Month in columns[3], so the months of one year come newest first.
		String sRev = "";
		if ((frequency.equals("Day") || frequency.equals("Week") || frequency.equals("MONTH"))) {
			if (selectedBpListTypePosition == 3) {
				sRev = columns[2] + " DESC";
			} else if (selectedBpListTypePosition == 2) {
				sRev = columns[2] + " DESC, " + columns[3] + " DESC";
			} else {
				sRev = columns[2] + " DESC";
			}
		} else if (frequency.equals("Year")) {
			if (selectedBpListTypePosition != 2 && selectedBpListTypePosition != -1) {
				sRev = columns[2] + " DESC";
			} else {
				sRev = columns[2] + " DESC, " + columns[3] + " DESC";
			}
		} else if (selectedBpListTypePosition == 2) {
			sRev = columns[2] + " DESC, " + columns[3] + " DESC";
		} else {
			sRev = columns[2] + " DESC";
		}

		// A row needs both averages and its date key non-null and a Date no earlier than the first
		// day of the year three years back; fromDate and toDate then bound Date inclusively as
		// text.
		Cursor cursor = db.query(tableName, columns, "UserId=" + userId + " AND MeasurementType=1 AND ifnull(IsDeleted,0) = 0" + " AND NOT(" + columns[0] + " IS NULL OR " + columns[1] + " IS NULL OR " + columns[2] + " IS NULL)" + " AND (Date >= (SELECT date('now', 'start of year', '-3 year')) AND (Date >= ? AND Date <= ?))", new String[] { String.valueOf(fromDate), String.valueOf(toDate) }, null, null, sRev);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TemperatureGraphData temperatureGraphData = new TemperatureGraphData();
				if (frequency.equals("Day") || frequency.equals("Week") || frequency.equals("MONTH")) {
					if (selectedBpListTypePosition == 3) {
						// The cast truncates toward zero, so an average of 37.8 is kept as 37 and
						// 98.6 as 98.
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[5])));
					} else if (selectedBpListTypePosition == 2) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[5])));
					} else if (frequency.equals("Day")) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
						temperatureGraphData.setHour(cursor.getInt(cursor.getColumnIndex(columns[5])));
					} else {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
					}
				} else if (frequency.equals("Year")) {
					if (selectedBpListTypePosition == 3) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
					} else if (selectedBpListTypePosition == 2 || selectedBpListTypePosition == -1) {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[5])));
						temperatureGraphData.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
					} else {
						temperatureGraphData.setFahrenheit((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
						temperatureGraphData.setCelsius((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
						temperatureGraphData.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
						temperatureGraphData.setMeasurementType(cursor.getString(cursor.getColumnIndex(columns[4])));
					}
				}
				temperatureGraph12MonthList.add(temperatureGraphData);
				cursor.moveToNext();
			}
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return temperatureGraph12MonthList;
	}

	/**
	 * Counts the current user's live Medication rows by fetching their ids and taking the cursor's
	 * row count.
	 */
	public int countMedicationRecords() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String tableName = "Medication";
		String[] columns = { "MedicationId" };
		String[] selectionArgs = { "" + Constants.USER_ID, "0" };
		Cursor cursor = db.query(tableName, columns, "UserId=? AND IsDeleted=?", selectionArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * Builds the same queue entry as manageMedicationRefHistory(int, Context), using the stored
	 * context field instead of an argument.
	 */
	public void manageMedicationRefHistory(int value) {
		String measurementId;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// There is no try block, so the link row, its reading and its medication must all exist; a
		// missing one makes a read throw before anything is queued.
		Cursor measurementMedicationRefCursor = db.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + value, null);
		String recordData = CommonDataHelper.getJSONString(context, measurementMedicationRefCursor);
		recordData = recordData.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
		measurementMedicationRefCursor.moveToFirst();
		// Both ids are taken before the cursor is closed, since the next two lookups depend on
		// them.
		int medicationId = measurementMedicationRefCursor.getInt(measurementMedicationRefCursor.getColumnIndex("MedicationId"));
		measurementId = measurementMedicationRefCursor.getInt(measurementMedicationRefCursor.getColumnIndex("TemperatureMeasurementID")) + "";
		String selectQueryForTemperatureMeasurements = "Select Source from TemperatureMeasurements Where TemperatureMeasurementID=" + measurementId;
		measurementMedicationRefCursor.close();
		Cursor temperatureMeasurementsCursor = db.rawQuery(selectQueryForTemperatureMeasurements, null);
		temperatureMeasurementsCursor.moveToFirst();
		// Replace the closing brace so the record source can be appended to the JSON object
		recordData = recordData.substring(0, recordData.length() - 1) + ",";
		// Appends the reading's Source as TemperatureMeasurementRecordSource with
		// backslash-escaped quotes, followed by a new closing brace.
		recordData = recordData + "\\\"TemperatureMeasurementRecordSource\\\":\\\"" + temperatureMeasurementsCursor.getString(temperatureMeasurementsCursor.getColumnIndex("Source")) + "\\\"" + "}";
		String selectQueryForMedication = "Select Source from Medication Where MedicationId=" + medicationId;
		temperatureMeasurementsCursor.close();
		Cursor medicationCursor = db.rawQuery(selectQueryForMedication, null);
		medicationCursor.moveToFirst();
		// The same splice adds MedicationRecordSource, so the two keys end the record in this
		// order.
		recordData = recordData.substring(0, recordData.length() - 1) + ",";
		recordData = recordData + "\\\"MedicationRecordSource\\\":\\\"" + medicationCursor.getString(medicationCursor.getColumnIndex("Source")) + "\\\"" + "}";
		ContentValues cValuesMedication = new ContentValues();
		cValuesMedication.put("UserId", Constants.USER_ID);
		cValuesMedication.put("TableName", "MeasurementMedicationRef");
		cValuesMedication.put("RecordData", recordData);
		db.insert("SynchronizationQueue", null, cValuesMedication);
		medicationCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}
}
