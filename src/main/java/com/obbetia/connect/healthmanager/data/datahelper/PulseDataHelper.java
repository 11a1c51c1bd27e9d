/*
 * Stores, reads and aggregates pulse oximeter measurements in the local SQLite database, one row
 * per reading in POMeasurements, with most methods opening the shared connection through
 * DatabaseManager and closing it before they return. New readings pass a duplicate check based on
 * overlapping times and equal averages. They are then turned into ContentValues, which also derive
 * Duration and Source, and inserted. Batches from insertPOMeasurementsFromSlaveDevice are also
 * copied as JSON into SynchronizationQueue, and removed medication links are queued the same way
 * with extra Source fields. Daily, weekly, monthly and yearly average tables are rebuilt from
 * non-deleted, graph-included rows, either for all dates or only for the periods containing two
 * given dates, and the chart and header queries read those tables. Writes that change the graph
 * set Constants.isPulsetGraphNeedToUpdate, and most queries are scoped to Constants.USER_ID.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.enums.POMeasurements;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance keeps no database connection of its own between calls. The stored context is read
 * only by getSpo2Grade, while the methods that build sync JSON take a Context as a parameter and
 * use that one instead.
 */
public class PulseDataHelper {

    //region TABLE COLUMN VARIABLE..
    String TAB_POMeasurements="POMeasurements";
    /**
     * Column names are concatenated straight into SQL text and used as ContentValues keys, so each
     * must match the POMeasurements schema exactly. Several readers (getLastPOMeasurementByUserId,
     * getPOMeasurementById(String), getPulseOxiData) read by position instead and assume
     * POMeasurementID is physical column 0 and the others follow in this declared order.
     */
    String COL_POMeasurementID="POMeasurementID";
    String COL_UserId="UserId";
    String COL_StartDate="StartDate";
    String COL_StartTime="StartTime";
    String COL_EndDate="EndDate";
    String COL_EndTime="EndTime";
    String COL_PulseMaxVal="PulseMaxVal";
    String COL_PulseMinVal="PulseMinVal";
    String COL_PulseAvgVal="PulseAvgVal";
    String COL_SPO2MaxVal="SPO2MaxVal";
    String COL_SPO2MinVal="SPO2MinVal";
    String COL_SPO2AvgVal="SPO2AvgVal";
    String COL_Duration="Duration";
    String COL_Comment="Comment";
    String COL_IncludeInGraph="IncludeInGraph";
    String COL_IsAddedManually="IsAddedManually";
    String COL_IsUpdatedManually="IsUpdatedManually";
    String COL_DeviceId="DeviceId";
    String COL_CreatedDate="CreatedDate";
    String COL_UpdatedDate="UpdatedDate";
    String COL_DeletedDate="DeletedDate";
    String COL_Revision="Revision";
    String COL_IsDeleted="IsDeleted";
    String COL_GlobalTime="GlobalTime";
    String COL_Source="Source";
    String COL_UpdatedSource="UpdatedSource";
    String COL_DeviceClientRelationshipId="DeviceClientRelationshipId";
    //endregion

    Context context;
    Gson gson = new Gson();
    private double maxValue;
    private double minValue = 0.0;
    private String referenceDate = "";
    /**
     * Graph period names compared with equals against the type argument of the chart queries.
     * MONTH's value is upper-case while the other three are capitalised, so callers must pass
     * exactly MONTH for the month mode, and getPulseOxiGraphHeaderRanges matches the same four
     * literals directly.
     */
    private final String WEEK="Week",DAY="Day",MONTH="MONTH",YEAR="Year";
    /**
     * Codes for the filterDate argument of the chart queries, choosing the average table: GRAPHDAY
     * the daily table, GRAPHWEEK the weekly, GRAPHMONTH the monthly, and GRAPHYEAR the monthly
     * table except in year mode, where it picks the yearly one. GRAPHNONE falls back to the daily
     * table, or to the monthly table in year mode. GRAPHDAYDURATION is matched by no branch in
     * this file.
     */
    private final int GRAPHWEEK=1,GRAPHDAY=0,GRAPHMONTH=2,GRAPHYEAR=3,GRAPHNONE=-1,GRAPHDAYDURATION=4;
    private static final String TAG = PulseDataHelper.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger(PulseDataHelper.class);
    public PulseDataHelper(Context context) {
        this.context = context;
    }

    /**
     * Insert pulse oximeter measurement into Synchronization queue..
     * @param bmeasurementId id of measurement which will be inserted..
     */
    public void insertIntoSyncQ(int bmeasurementId, Context context)
    {
        // The whole row is read back by id, so the queued record carries every stored column as
        // written. The id is concatenated into the SQL, and the row must already be inserted,
        // since an id with no row hands an empty cursor to getJSONString.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = db.rawQuery("Select * from " + TAB_POMeasurements + " Where " + COL_POMeasurementID + "=" + bmeasurementId, null);

        try {
            // Convert table data to JSON Object..
            String JSONstring = CommonDataHelper.getJSONString(context, cursor);

            // Insert table name, user id, json data to synchronization queue..
            ContentValues values = new ContentValues();
            // Each queue entry holds the current user, the source table name and the row as JSON
            // in RecordData. It is written on the same connection before the finally block
            // releases it.
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", TAB_POMeasurements);
            values.put("RecordData", JSONstring);
            db.insert("SynchronizationQueue", null, values);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

     /**
      * Insert POMeasurement record from slave device.. This function can be used only for insert operation.. It is
      * not meant for the update operation.. In order to update the existing data, use the function called
     * updatePOMeasurement(POMeasurement record, int id) provided in the current class itself..
     * @param pomlist pomeasurment list
     * @param context current activity context
     */
    public void insertPOMeasurementsFromSlaveDevice(ArrayList<POMeasurements> pomlist, Context context)
    {

        ContentValues values;
        // One connection is opened for the whole batch. insertIntoSyncQ, getMeasurementMaxValue
        // and reCalculateAverages each open and close DatabaseManager again inside this one, so
        // the method relies on nested openDatabase and closeDatabase calls.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {

        for(POMeasurements pomeasurement : pomlist)
        {
            int POMeasurementId;

            // Values are built before the duplicate check, with isAddedManually false. This also
            // writes the computed Duration back into the reading and computes a Source from the
            // current maximum row id, even when the reading is then skipped as a duplicate.
            values = getContentValuesForPoMeasurement(pomeasurement, false);

            // Each reading is checked against rows already stored, including those inserted
            // earlier in this same loop. As a result, two readings in the list with overlapping
            // times and equal pulse and SpO2 averages produce only one row.
            boolean isDataDuplicate = isPoMeasurementDataDuplicate(db, pomeasurement.getStartTime(),
                    pomeasurement.getEndTime(), pomeasurement.getPulseAvgVal(), pomeasurement.getSPO2AvgVal());

            if(!isDataDuplicate)
            {
                // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
                // written. The id is narrowed to int and passed straight to the sync queue.
                POMeasurementId = (int) db.insert(TAB_POMeasurements, null, values);

                insertIntoSyncQ(POMeasurementId, context);
            }
        }

        // Averages are rebuilt once for the whole batch after the loop, clearing and recomputing
        // every period of Constants.USER_ID. That is the same user written into each new row by
        // getContentValuesForPoMeasurement.
        reCalculateAverages(Constants.USER_ID);

	        // The flag is set even when every reading was a duplicate. If an exception ends the
	        // loop, rows inserted before it stay, but the averages are not rebuilt and the flag is
	        // not set.
	        Constants.isPulsetGraphNeedToUpdate = true;
	} catch (Exception ex) {
        ex.printStackTrace();
    } finally {
        DatabaseManager.getInstance().closeDatabase();
    }
    }

     /**
      * Get last pulse oximeter measurement by user id..
     * @param userid user id..
     * @return PO measurement
     */
    public POMeasurements getLastPOMeasurementByUserId(int userid)
    {
        // Returns null when the user has no non-deleted row with IncludeInGraph set. A NULL in
        // either flag column counts as 0 through ifnull.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        POMeasurements pomeasurement = null;

        try
        {
            // Sorts newest first by the calendar day of StartDate, then by the StartTime text.
            // Because of limit 1, the do-while below runs at most once.
            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where " +
                    "UserId = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0" +
                    " Order By date("+COL_StartDate+") desc, " + COL_StartTime + " desc limit 1",new String[]{String.valueOf(userid)});

            if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
            {
                pomeasurement = new POMeasurements();

                do{
                    // Columns are read by position, so this block depends on the table's physical
                    // column order. Index 24 is not read. The four date and time strings and the
                    // two source strings are left unassigned when their column is NULL.
                    pomeasurement.POMeasurementId = cursor.getInt(0);
                    pomeasurement.UserId = cursor.getInt(1);
                    pomeasurement.StartDate = cursor.getString(2);
                    pomeasurement.StartTime = cursor.getString(3);
                    pomeasurement.EndDate = cursor.getString(4);
                    pomeasurement.EndTime = cursor.getString(5);
                    pomeasurement.PulseMaxVal = cursor.getInt(6);
                    pomeasurement.PulseMinVal = cursor.getInt(7);
                    pomeasurement.PulseAvgVal = cursor.getInt(8);
                    pomeasurement.SPO2MaxVal = cursor.getInt(9);
                    pomeasurement.SPO2MinVal = cursor.getInt(10);
                    pomeasurement.SPO2AvgVal = cursor.getInt(11);
                    pomeasurement.Duration = cursor.getInt(12);
                    pomeasurement.Comment = cursor.getString(13);
                    pomeasurement.IncludeInGraph = cursor.getInt(14) == 0 ? false : true;
                    pomeasurement.IsAddedManually = cursor.getInt(15) == 0 ? false : true;
                    pomeasurement.IsUpdatedManually = cursor.getInt(16) == 0 ? false : true;
                    pomeasurement.DeviceId = cursor.getInt(17);
                    if(cursor.getString(18) != null)
                        pomeasurement.CreatedDate = cursor.getString(18);
                    if(cursor.getString(19) != null)
                        pomeasurement.UpdatedDate = cursor.getString(19);
                    if(cursor.getString(20) != null)
                        pomeasurement.DeletedDate = cursor.getString(20);
                    pomeasurement.Revision = cursor.getInt(21);
                    pomeasurement.IsDeleted = cursor.getInt(22) == 0 ? false : true;
                    if(cursor.getString(23) != null)
                        pomeasurement.GlobalTime = cursor.getString(23);
                    if(cursor.getString(25) != null)
                        pomeasurement.Source = cursor.getString(25);
                    if(cursor.getString(26) != null)
                        pomeasurement.UpdatedSource = cursor.getString(26);
                    pomeasurement.deviceClientRelationshipId = cursor.getInt(27);

                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return pomeasurement;
    }

     /**
      * Get pulse oximeter measurements list by user id
     * @param userId user id
     * @return pulse oximeter measurements list
     */
    public ArrayList<POMeasurements> SelectPOMeasurementsByUserId(int userId) {
        // Returns every non-deleted row of the user, newest first by day, then StartTime, then the
        // higher id, which orders readings that share a start. If an error occurs mid-way, the
        // list holds the rows read before it.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        ArrayList<POMeasurements> POMsList = new ArrayList<>();
        try {

            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where " +
                    "UserId = ? and ifnull(IsDeleted,0) = 0" +
                    " Order By date("+COL_StartDate+") desc, " + COL_StartTime + " desc, " + COL_POMeasurementID + " desc",new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {
                do {
                    POMeasurements pOMeasurements = new POMeasurements();
                    // Unlike the positional readers, this block looks columns up by name, so it
                    // does not depend on column order.
                    pOMeasurements.POMeasurementId = cursor.getInt(cursor.getColumnIndex(COL_POMeasurementID));
                    pOMeasurements.UserId = cursor.getInt(cursor.getColumnIndex(COL_UserId));
                    pOMeasurements.StartDate = cursor.getString(cursor.getColumnIndex(COL_StartDate));
                    pOMeasurements.StartTime = cursor.getString(cursor.getColumnIndex(COL_StartTime));
                    pOMeasurements.EndDate = cursor.getString(cursor.getColumnIndex(COL_EndDate));
                    pOMeasurements.EndTime = cursor.getString(cursor.getColumnIndex(COL_EndTime));
                    pOMeasurements.PulseMaxVal = cursor.getInt(cursor.getColumnIndex(COL_PulseMaxVal));
                    pOMeasurements.PulseMinVal = cursor.getInt(cursor.getColumnIndex(COL_PulseMinVal));
                    pOMeasurements.PulseAvgVal = cursor.getInt(cursor.getColumnIndex(COL_PulseAvgVal));
                    pOMeasurements.SPO2MaxVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2MaxVal));
                    pOMeasurements.SPO2MinVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2MinVal));
                    pOMeasurements.SPO2AvgVal = cursor.getInt(cursor.getColumnIndex(COL_SPO2AvgVal));
                    pOMeasurements.Duration = cursor.getInt(cursor.getColumnIndex(COL_Duration));
                    pOMeasurements.Comment = cursor.getString(cursor.getColumnIndex(COL_Comment));
                    pOMeasurements.IsAddedManually = cursor.getInt(cursor.getColumnIndex(COL_IsAddedManually)) == 0 ? false : true;
                    pOMeasurements.IsUpdatedManually = cursor.getInt(cursor.getColumnIndex(COL_IsUpdatedManually)) == 0 ? false : true;
                    pOMeasurements.DeviceId = cursor.getInt(cursor.getColumnIndex(COL_DeviceId));
                    // Whether CreatedDate, UpdatedDate and DeletedDate are copied is decided by
                    // null tests on the columns at positions 1 to 3, chosen through checkIndex.
                    // checkIndex starts at 1 if position 1 is non-null, otherwise at 2. It moves
                    // up by one when the UpdatedDate test finds its position NULL, and the
                    // DeletedDate test then uses the resulting position.
                    int checkIndex;
                    if (cursor.getString(1) != null) {
                        pOMeasurements.CreatedDate = cursor.getString(cursor.getColumnIndex(COL_CreatedDate));
                        checkIndex = 1;
                    } else {
                        checkIndex = 2;
                    }
                    if (cursor.getString(checkIndex) != null)
                        pOMeasurements.UpdatedDate = cursor.getString(cursor.getColumnIndex(COL_UpdatedDate));
                    else
                        checkIndex++;
                    if (cursor.getString(checkIndex) != null)
                        pOMeasurements.DeletedDate = cursor.getString(cursor.getColumnIndex(COL_DeletedDate));
                    pOMeasurements.Revision = cursor.getInt(cursor.getColumnIndex(COL_Revision));
                    pOMeasurements.IsDeleted = cursor.getInt(cursor.getColumnIndex(COL_IsDeleted)) == 0 ? false : true;

                    if (cursor.getString(cursor.getColumnIndex(COL_GlobalTime)) != null)
                        pOMeasurements.GlobalTime = cursor.getString(cursor.getColumnIndex(COL_GlobalTime));

                    if (cursor.getString(cursor.getColumnIndex(COL_Source)) != null)
                        pOMeasurements.Source = cursor.getString(cursor.getColumnIndex(COL_Source));

                    if (cursor.getString(cursor.getColumnIndex(COL_UpdatedSource)) != null)
                        pOMeasurements.UpdatedSource = cursor.getString(cursor.getColumnIndex(COL_UpdatedSource));

                    pOMeasurements.deviceClientRelationshipId = cursor.getInt(cursor.getColumnIndex(COL_DeviceClientRelationshipId));

                    // IncludeInGraph is read inside its own try. If reading that one column fails,
                    // the error is printed and the row is still added with the flag left unset.
                    try {
                        pOMeasurements.IncludeInGraph = cursor.getInt(cursor.getColumnIndex(COL_IncludeInGraph)) == 0 ? false : true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    POMsList.add(pOMeasurements);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return POMsList;
    }

    /**
     * Get date from the string..
     *
     * @param str date in string
     * @return converted date
     */
    public Date dateFromString(String str) {
        // Returns null for a null input or for text that does not start with the
        // yyyy-MM-dd'T'HH:mm:ss pattern. parse(String) ignores anything after the seconds, so a
        // trailing fraction or zone suffix is dropped. The text is read as UTC, so the resulting
        // instant does not depend on the device zone.
        Date dt = null;
        if (str != null) {
            try {
                SimpleDateFormat onlyDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                // Parse the string as UTC..
                onlyDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                dt = onlyDateFormat.parse(str);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return dt;
    }

    /**
     * Convert full date to string format..
     *
     * @param dtTmp date which will be converted
     * @return date in string format..
     */
    public String stringFromDateFull(Date dtTmp) {
        // Formats in the device's default zone rather than UTC, so it does not invert
        // dateFromString. For example, in a zone two hours ahead of UTC, text ending T10:00:00
        // parsed by dateFromString comes back here ending T12:00:00. A null date gives an empty
        // string.
        String strDate = "";

        if (dtTmp != null) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dtTmp);
                Date dt = cal.getTime();
                SimpleDateFormat onlyDateFormat;

                onlyDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                strDate = onlyDateFormat.format(dt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return strDate;
    }

    /**
     * Insert POMeasurement into the POMeasurements table.
     * @param pomeasurement POMeasurement object which will be inserted..
     * @return the id of the inserted record, 0 if the insert failed, -1 if the data is a duplicate..
     */
    public int insertPOMeasurement(POMeasurements pomeasurement)
    {
        // The duplicate check runs first on the freshly opened connection, so a duplicate skips
        // the Duration and Source work of getContentValuesForPoMeasurement. Both the duplicate
        // path and the insert path close the connection once.
        ContentValues values;
        int POMeasurementId=0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        boolean isDuplicate;

        isDuplicate = isPoMeasurementDataDuplicate(db, pomeasurement.getStartTime(),pomeasurement.getEndTime(),pomeasurement.getPulseAvgVal(),pomeasurement.getSPO2AvgVal());

        if(!isDuplicate) {
            // Passing true marks the row as added manually. Like every insert through these
            // values, the row is stored under Constants.USER_ID with IncludeInGraph set.
            values = getContentValuesForPoMeasurement(pomeasurement, true);

            try {
                // SQLiteDatabase.insert reports a failed write by returning -1, the same value
                // this method uses for a duplicate. 0 is returned only when insert throws. Unlike
                // insertPOMeasurementsFromSlaveDevice, this method queues nothing for sync and
                // does not rebuild averages.
                POMeasurementId = (int) db.insert(TAB_POMeasurements, null, values);

                Constants.isPulsetGraphNeedToUpdate = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        else {
            POMeasurementId = -1;
            DatabaseManager.getInstance().closeDatabase();
        }

        return POMeasurementId;
    }

     /**
      * Check whether the current data is duplicate or not..
     * @param db sqlite database object
     * @param startTime measurement start time
     * @param endTime measurement end time
     * @param avgpulse average pulse value
     * @param avgspo2 average SPO2 value
     * @return result either true or false
     */
    public boolean isPoMeasurementDataDuplicate(SQLiteDatabase db, String startTime, String endTime, int avgpulse, int avgspo2)
    {
        Cursor cursor;
        // String.valueOf turns a null time into the text null instead of failing, so a null bound
        // can still run the query.
        String start = String.valueOf(startTime);
        String end = String.valueOf(endTime);
        // A row counts as a duplicate when all of these hold: it belongs to Constants.USER_ID, it
        // is not deleted, it has the same pulse and SpO2 averages, and its span overlaps the new
        // one (either new endpoint lies inside the stored span, or a stored endpoint lies inside
        // the new one). Times compare as text, which follows time order for the fixed-width
        // yyyy-MM-dd HH:mm:ss form getDate parses. Example: stored 10:00:00–10:05:00 and new
        // 10:03:00–10:08:00 on the same day, both pulse 72 and SpO2 97, give a count of 1, so the
        // new reading is rejected.
        cursor = db.rawQuery("Select count(*) FROM "+TAB_POMeasurements+
                " WHERE " + COL_UserId + " = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0 AND (? BETWEEN "
                +COL_StartTime+" AND "+COL_EndTime+" OR ? BETWEEN "+COL_StartTime+" AND "+COL_EndTime+" OR "
                +COL_StartTime+" BETWEEN ? AND ? OR "+COL_EndTime+" BETWEEN ? AND ?) AND "
                +COL_PulseAvgVal+" = "+avgpulse+" And "+COL_SPO2AvgVal+" = "+avgspo2,
                new String[]{start, end, start, end, start, end});

        // count(*) always yields exactly one row, so moveToFirst succeeds here. The caller's
        // connection is used and left open.
        cursor.moveToFirst();

        boolean isDuplicate;

        isDuplicate = cursor.getInt(0) > 0;

        cursor.close();
        return isDuplicate;
    }

     /**
      * Update pulse oximeter measurement
     * @param pomeasurement pulse oximeter measurement object
     * @param POMeasurementId pulse oximeter measurement table id
     * @return affected data row count
     */
    public int updatePOMeasurement(POMeasurements pomeasurement, int POMeasurementId)
    {
        // The id is written into the caller's object before the values are built.
        // getContentValuesForPoMeasurementUpdate also rewrites the object's Duration and forces
        // IsUpdatedManually to 1.
        pomeasurement.setPOMeasurementId(POMeasurementId);

        ContentValues values = getContentValuesForPoMeasurementUpdate(pomeasurement);
        int rowCount = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try
            {
                // Returns the number of rows update reports as changed: 0 if no row has that id or
                // if update throws. The graph flag is set whenever update returns, even with 0
                // rows. Nothing is queued for sync and no averages are rebuilt here.
                rowCount = db.update(TAB_POMeasurements, values, COL_POMeasurementID+" = ?", new String[] { String.valueOf(POMeasurementId) });
                Constants.isPulsetGraphNeedToUpdate = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                DatabaseManager.getInstance().closeDatabase();
            }


        return rowCount;
    }

     /**
      * Return the content values object of the pulse oximeter measurement
     * @param pomeasurement pulse oximeter measurement object
     * @param isAddedManually flag which indicates data added manually or not
     * @return content values object
     */
    public ContentValues getContentValuesForPoMeasurement(POMeasurements pomeasurement, boolean isAddedManually)
    {
        ContentValues values = new ContentValues();

        // The row's user is always Constants.USER_ID, whatever UserId the object carries.
        values.put(COL_UserId, Constants.USER_ID);
        values.put(COL_StartDate, pomeasurement.getStartDate());
        values.put(COL_StartTime, pomeasurement.getStartTime());
        values.put(COL_EndDate, pomeasurement.getEndDate());
        values.put(COL_EndTime, pomeasurement.getEndTime());
        values.put(COL_PulseMaxVal, pomeasurement.getPulseMaxVal());
        values.put(COL_PulseMinVal, pomeasurement.getPulseMinVal());
        values.put(COL_PulseAvgVal, pomeasurement.getPulseAvgVal());
        values.put(COL_SPO2AvgVal, pomeasurement.getSPO2AvgVal());
        values.put(COL_SPO2MaxVal, pomeasurement.getSPO2MaxVal());
        values.put(COL_SPO2MinVal, pomeasurement.getSPO2MinVal());

        // Duration is the whole minutes between end and start after both have their seconds
        // cleared. Example: start 10:00:45 and end 10:07:10 become 10:00 and 10:07, a difference
        // of 420000 ms, which is 7 minutes. An end earlier than the start gives a negative
        // duration. Both times must be in the yyyy-MM-dd HH:mm:ss form that getDate parses.
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(getDate(pomeasurement.getEndTime()));
        endCal.set(Calendar.SECOND, 0);
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(getDate(pomeasurement.getStartTime()));
        startCal.set(Calendar.SECOND, 0);

        long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
        long diffSeconds = diff / 1000;
        long diffMinutes = diffSeconds / 60;

        // The computed duration is written back into the caller's object as well as into the
        // values, so the caller sees the stored minutes afterwards.
        pomeasurement.setDuration((int) diffMinutes);

        values.put(COL_Duration, pomeasurement.getDuration());

        // A null or empty comment is stored as an empty string, so this path never writes NULL
        // into Comment.
        if (pomeasurement.getComment() != null && !pomeasurement.getComment().equalsIgnoreCase("")) {
            values.put(COL_Comment, pomeasurement.getComment());
        } else {
            values.put(COL_Comment, "");
        }
        // New rows always start included in the graph and not deleted, with an empty UpdatedDate.
        // The device id is a fixed value from Enumeration.Device rather than the object's
        // DeviceId.
        values.put(COL_IncludeInGraph, 1);
        values.put(COL_IsAddedManually, isAddedManually ? 1 : 0);
        values.put(COL_IsUpdatedManually, pomeasurement.isIsUpdatedManually() ? 1 : 0);
        values.put(COL_DeviceId, Enumeration.Device.PO60.getValue());
        values.put(COL_CreatedDate, pomeasurement.getCreatedDate());
        values.put(COL_UpdatedDate, "");
        values.put(COL_DeletedDate, pomeasurement.getDeletedDate());
        values.put(COL_Revision, pomeasurement.getRevision());
        values.put(COL_IsDeleted, 0);
        values.put(COL_GlobalTime, pomeasurement.getGlobalTime());
        // Source is built from the largest POMeasurementID already in the table at the time of the
        // call, not from the id the new row will receive. Example: with ids up to 41, the counter
        // is 41, and Source becomes the app type and version, the app device id, POM and
        // Utilities.getRecordNumber(41). getMeasurementMaxValue opens and closes its own
        // connection.
        int count = getMeasurementMaxValue();
        values.put(COL_Source, getSourceString(count));
        values.put(COL_UpdatedSource, pomeasurement.getUpdatedSource());
        values.put(COL_DeviceClientRelationshipId, 0);

        return values;
    }

     /**
      * Return the date object from string
     * @param strDate date string
     * @return date object
     */
    public Date getDate(String strDate)
    {
        // Parses in the device's default zone using yyyy-MM-dd HH:mm:ss, with a space and no T. A
        // ParseException is printed and yields null.
        Date dt = null;
        SimpleDateFormat onlyDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try{
            dt = onlyDateFormat.parse(strDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return dt;
    }

    /**
     * Return the string value of the current date input parameter
     * @param date date object
     * @return string value of the current date input parameter
     */
    public String stringFromDateGlobal(Date date)
    {
        // Formats in UTC with the T separator, the inverse of dateFromStringGlobal. Formatting
        // that method's result returns the same text to the second.
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat dtFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        dtFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dtFormatter.format(date);
    }

     /**
      * Return date object from the string value
     * @param strDate date string
     * @return date object
     */
    public Date dateFromStringGlobal(String strDate)
    {
        // Uses the same pattern and zone as dateFromString. Returns null on any parse error,
        // including a null argument, because every Exception is caught.
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

        SimpleDateFormat dtFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        dtFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            date = dtFormatter.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

     /**
      * Convert PO measurements into content values object for update
     * @param pomeasurement pulse oximeter measurement object
     * @return content values object
     */
    public ContentValues getContentValuesForPoMeasurementUpdate(POMeasurements pomeasurement)
    {
        // Unlike the insert variant, every column is copied from the object, including UserId,
        // DeviceId, Source and the flags. The caller must therefore pass a fully loaded record,
        // since whatever the object holds replaces the stored value.
        ContentValues values = new ContentValues();

        values.put(COL_UserId, pomeasurement.getUserId());
        values.put(COL_StartDate, pomeasurement.getStartDate());
        values.put(COL_StartTime, pomeasurement.getStartTime());
        values.put(COL_EndDate, pomeasurement.getEndDate());
        values.put(COL_EndTime, pomeasurement.getEndTime());
        values.put(COL_PulseMaxVal, pomeasurement.getPulseMaxVal());
        values.put(COL_PulseMinVal, pomeasurement.getPulseMinVal());
        values.put(COL_PulseAvgVal, pomeasurement.getPulseAvgVal());
        values.put(COL_SPO2AvgVal, pomeasurement.getSPO2AvgVal());
        values.put(COL_SPO2MaxVal, pomeasurement.getSPO2MaxVal());
        values.put(COL_SPO2MinVal, pomeasurement.getSPO2MinVal());

        // Duration is recomputed exactly as on insert, so an edited start or end time changes the
        // stored minutes as well.
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(getDate(pomeasurement.getEndTime()));
        endCal.set(Calendar.SECOND, 0);
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(getDate(pomeasurement.getStartTime()));
        startCal.set(Calendar.SECOND, 0);

        long diff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
        long diffSeconds = diff / 1000;
        long diffMinutes = diffSeconds / 60;

        pomeasurement.setDuration((int) diffMinutes);

        values.put(COL_Duration, pomeasurement.getDuration());

        if (pomeasurement.getComment() != null && !pomeasurement.getComment().equalsIgnoreCase("")) {
            values.put(COL_Comment, pomeasurement.getComment());
        } else {
            values.put(COL_Comment, "");
        }
        // The boolean getters are put as Boolean objects. Android's SQLite binding stores them as
        // 1 or 0, which matches the getInt comparisons the readers use.
        values.put(COL_IncludeInGraph, pomeasurement.isIncludeInGraph());
        values.put(COL_IsAddedManually, pomeasurement.isIsAddedManually());
        // Any write through these values marks the row as manually updated, whatever the object's
        // own flag says.
        values.put(COL_IsUpdatedManually, 1);
        values.put(COL_DeviceId, pomeasurement.getDeviceId());
        values.put(COL_CreatedDate, pomeasurement.getCreatedDate());
        values.put(COL_UpdatedDate, pomeasurement.getUpdatedDate());
        values.put(COL_DeletedDate, pomeasurement.getDeletedDate());
        values.put(COL_Revision, pomeasurement.getRevision());
        values.put(COL_IsDeleted, pomeasurement.isIsDeleted());
        values.put(COL_GlobalTime, pomeasurement.getGlobalTime());
        values.put(COL_Source, pomeasurement.getSource());
        values.put(COL_UpdatedSource, pomeasurement.getUpdatedSource());
        values.put(COL_DeviceClientRelationshipId, pomeasurement.getDeviceClientRelationshipId());

        return values;
    }

    /**
     * Get the counter value of the required table from LastUsedIdentity
     *
     * @param userId    user id
     * @param tableName name of the table for which the curretn value is required.
     * @return counter value for the given table..
     */
    public int getCounterForTable(int userId, String tableName) {
        // Walks every matching LastUsedIdentity row and keeps the last RecordNumber read, so if
        // several rows match, the result follows cursor order. No row, or an error, gives 0.
        Cursor cursor;
        int recordNumber = 0;

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            cursor = db.rawQuery("SELECT RecordNumber FROM LastUsedIdentity where UserId= ? and TableName = ?",
                    new String[]{String.valueOf(userId), tableName});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        recordNumber = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return recordNumber;
    }

    /**
     * Return source string for the pulse oximeter record
     * @param counter counter value
     * @return source string value
     */
    public String getSourceString(int counter)
    {
        // The Source is the concatenation of Constants.APP_TYPE_AND_VERSION,
        // Constants.APP_DEVICE_ID, the tag POM and Utilities.getRecordNumber(counter).
        // deleteMeasurementForCVS relies on the POM tag to cut the record part back out.
        return Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "POM" + Utilities.getRecordNumber(counter);
    }

     /**
      * Get POMeasurments by POMeasurementId
     * @param pomeasurementId pulse oximeter measurement id
     * @return pulse oximeter measurement object
     */
    public POMeasurements getPOMeasurementById(int pomeasurementId)
    {
        // An object is created before the query, so the method returns it unfilled rather than
        // null when no row matches. That happens for a missing id, a deleted row, or a row
        // excluded from the graph. deleteMeasurement tells these cases apart by comparing ids.
        // After an exception the object may be partly filled.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        POMeasurements pomeasurement = null;

        try
        {
            pomeasurement = new POMeasurements();

            // Because of the IncludeInGraph and IsDeleted filters, this lookup cannot load rows
            // hidden from the graph, even by exact id. The ordering and the limit only matter if
            // several rows shared the id.
            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where " + COL_POMeasurementID + " = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0" +
                    " Order By date("+COL_StartDate+") desc, " + COL_StartTime + " desc limit 1",new String[]{String.valueOf(pomeasurementId)});

            if(cursor != null && cursor.moveToFirst())
            {
                do{
                    // Columns are looked up by literal names here rather than the COL_ fields, so
                    // renaming a field does not affect this block.
                    pomeasurement.POMeasurementId = cursor.getInt(cursor.getColumnIndex("POMeasurementID"));
                    pomeasurement.UserId = cursor.getInt(cursor.getColumnIndex("UserId"));
                    pomeasurement.StartDate = cursor.getString(cursor.getColumnIndex("StartDate"));
                    pomeasurement.StartTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                    pomeasurement.EndDate = cursor.getString(cursor.getColumnIndex("EndDate"));
                    pomeasurement.EndTime = cursor.getString(cursor.getColumnIndex("EndTime"));
                    pomeasurement.PulseMaxVal = cursor.getInt(cursor.getColumnIndex("PulseMaxVal"));
                    pomeasurement.PulseMinVal = cursor.getInt(cursor.getColumnIndex("PulseMinVal"));
                    pomeasurement.PulseAvgVal = cursor.getInt(cursor.getColumnIndex("PulseAvgVal"));
                    pomeasurement.SPO2MaxVal = cursor.getInt(cursor.getColumnIndex("SPO2MaxVal"));
                    pomeasurement.SPO2MinVal = cursor.getInt(cursor.getColumnIndex("SPO2MinVal"));
                    pomeasurement.SPO2AvgVal = cursor.getInt(cursor.getColumnIndex("SPO2AvgVal"));
                    pomeasurement.Duration = cursor.getInt(cursor.getColumnIndex("Duration"));
                    pomeasurement.Comment = cursor.getString(cursor.getColumnIndex("Comment"));
                    pomeasurement.IncludeInGraph = cursor.getInt(cursor.getColumnIndex("IncludeInGraph")) == 0 ? false : true;
                    pomeasurement.IsAddedManually = cursor.getInt(cursor.getColumnIndex("IsAddedManually")) == 0 ? false : true;
                    pomeasurement.IsUpdatedManually = cursor.getInt(cursor.getColumnIndex("IsUpdatedManually")) == 0 ? false : true;
                    pomeasurement.DeviceId = cursor.getInt(cursor.getColumnIndex("DeviceId"));

                    if(cursor.getString(cursor.getColumnIndex("CreatedDate")) != null)
                        pomeasurement.CreatedDate = cursor.getString(cursor.getColumnIndex("CreatedDate"));
                    if(cursor.getString(cursor.getColumnIndex("UpdatedDate")) != null)
                        pomeasurement.UpdatedDate = cursor.getString(cursor.getColumnIndex("UpdatedDate"));
                    if(cursor.getString(cursor.getColumnIndex("DeletedDate")) != null)
                        pomeasurement.DeletedDate = cursor.getString(cursor.getColumnIndex("DeletedDate"));

                    pomeasurement.Revision = cursor.getInt(cursor.getColumnIndex("Revision"));
                    pomeasurement.IsDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) == 0 ? false : true;


                    if(cursor.getString(cursor.getColumnIndex("GlobalTime")) != null)
                        pomeasurement.GlobalTime = cursor.getString(cursor.getColumnIndex("GlobalTime"));
                    if(cursor.getString(cursor.getColumnIndex("Source")) != null)
                        pomeasurement.Source = cursor.getString(cursor.getColumnIndex("Source"));
                    if(cursor.getString(cursor.getColumnIndex("UpdatedSource")) != null)
                        pomeasurement.UpdatedSource = cursor.getString(cursor.getColumnIndex("UpdatedSource"));

                    pomeasurement.deviceClientRelationshipId = cursor.getInt(cursor.getColumnIndex("DeviceClientRelationshipId"));

                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return pomeasurement;
    }

     /**
      * Get POMeasurements via source string parameter
     * @param source source string
     * @return pulse oximeter measurement object
     */
    public POMeasurements getPOMeasurementById(String source)
    {
        // Finds the newest graph-included, non-deleted row carrying the given Source. Like the id
        // overload, it returns an unfilled object rather than null when nothing matches. A null
        // source is bound as the text null.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        POMeasurements pomeasurement = null;

        try
        {
            pomeasurement = new POMeasurements();

            cursor = db.rawQuery("Select * From " + TAB_POMeasurements + " where " + COL_Source + " = ? and ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0" +
                    " Order By date("+COL_StartDate+") desc, " + COL_StartTime + " desc limit 1",new String[]{String.valueOf(source)});

            if(cursor != null && cursor.moveToFirst())
            {
                do{
                    // Reads by position, with the same column-order assumption and the same unread
                    // index 24 as getLastPOMeasurementByUserId.
                    pomeasurement.POMeasurementId = cursor.getInt(0);
                    pomeasurement.UserId = cursor.getInt(1);
                    pomeasurement.StartDate = cursor.getString(2);
                    pomeasurement.StartTime = cursor.getString(3);
                    pomeasurement.EndDate = cursor.getString(4);
                    pomeasurement.EndTime = cursor.getString(5);
                    pomeasurement.PulseMaxVal = cursor.getInt(6);
                    pomeasurement.PulseMinVal = cursor.getInt(7);
                    pomeasurement.PulseAvgVal = cursor.getInt(8);
                    pomeasurement.SPO2MaxVal = cursor.getInt(9);
                    pomeasurement.SPO2MinVal = cursor.getInt(10);
                    pomeasurement.SPO2AvgVal = cursor.getInt(11);
                    pomeasurement.Duration = cursor.getInt(12);
                    pomeasurement.Comment = cursor.getString(13);
                    pomeasurement.IncludeInGraph = cursor.getInt(14) == 0 ? false : true;
                    pomeasurement.IsAddedManually = cursor.getInt(15) == 0 ? false : true;
                    pomeasurement.IsUpdatedManually = cursor.getInt(16) == 0 ? false : true;
                    pomeasurement.DeviceId = cursor.getInt(17);
                    if(cursor.getString(18) != null)
                        pomeasurement.CreatedDate = cursor.getString(18);
                    if(cursor.getString(19) != null)
                        pomeasurement.UpdatedDate = cursor.getString(19);
                    if(cursor.getString(20) != null)
                        pomeasurement.DeletedDate = cursor.getString(20);
                    pomeasurement.Revision = cursor.getInt(21);
                    pomeasurement.IsDeleted = cursor.getInt(22) == 0 ? false : true;
                    if(cursor.getString(23) != null)
                        pomeasurement.GlobalTime = cursor.getString(23);
                    if(cursor.getString(25) != null)
                        pomeasurement.Source = cursor.getString(25);
                    if(cursor.getString(26) != null)
                        pomeasurement.UpdatedSource = cursor.getString(26);
                    pomeasurement.deviceClientRelationshipId = cursor.getInt(27);

                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return pomeasurement;
    }

    /**
     * Format the date as a UTC string (yyyy-MM-dd HH:mm:ss)
     * @param date date which need to change format
     * @param onlyTime if true, hour, minute and second are reset to 0 before formatting
     * @return date and time in UTC, or an empty string on error
     */
    public String getUtcFormat(Date date, boolean onlyTime) {
        // No locale is given, so the default locale formats the output. With onlyTime true, hour,
        // minute and second are zeroed in the device zone before formatting in UTC: in a zone two
        // hours ahead, local midnight comes out as 22:00:00 on the previous day. A null date fails
        // inside the try and gives an empty string.
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String utcTime = "";
        try {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            if (onlyTime) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
            date = calendar.getTime();
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            utcTime = dateFormat.format(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return utcTime;
    }

    /**
     * Mark the pulse oximeter measurement as deleted
     * @param pomeasurementId pulse oximeter measurement id
     */
    public void deleteMeasurement(int pomeasurementId)
    {
        // Performs a soft delete: the row stays in the table with IsDeleted set to 1 and a fresh
        // UTC GlobalTime in yyyy-MM-dd HH:mm:ss form, so every reader filtering on IsDeleted stops
        // returning it. Nothing is queued for sync and the averages are not rebuilt here.
        POMeasurements pomeasurement = getPOMeasurementById(pomeasurementId);

        pomeasurement.setIsDeleted(true);
        pomeasurement.setGlobalTime(getUtcFormat(new Date(), false));

        ContentValues values;
        if (pomeasurement.POMeasurementId == pomeasurementId) {
            // For a found row, every column is rewritten from the loaded record. The update values
            // also set IsUpdatedManually to 1 in this branch.
            values = getContentValuesForPoMeasurementUpdate(pomeasurement);
        } else {
            // Rows left out of the graph are not found by the lookup, so only the changed
            // columns are written for them.
            values = new ContentValues();
            values.put(COL_IsDeleted, 1);
            values.put(COL_GlobalTime, pomeasurement.getGlobalTime());
            values.put(COL_IsUpdatedManually, 1);
        }

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            // The where clause uses the caller's id rather than the object's, so the
            // minimal-values branch still targets the requested row.
            db.update(TAB_POMeasurements, values, COL_POMeasurementID + " = ?", new String[] { String.valueOf(pomeasurementId) });
            Constants.isPulsetGraphNeedToUpdate = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Perform pulse oximeter measurement delete operation while uploading the CSV file...
     * @param pomeasurementId pulse oximeter measurement id
     */
    public void deleteMeasurementForCVS(int pomeasurementId)
    {
        // There is no fallback here as in deleteMeasurement. The record must be found by
        // getPOMeasurementById, which requires the row to be graph-included and not deleted, and
        // its Source must contain POM.
        POMeasurements pomeasurement = getPOMeasurementById(pomeasurementId);

        // UpdatedSource keeps the original Source from POM onward and replaces everything before
        // it with this app's current type, version and device id. Example: a Source made of some
        // prefix P followed by POM and a record part R becomes APP_TYPE_AND_VERSION,
        // APP_DEVICE_ID, POM and R.
        String updateSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID +
                pomeasurement.getSource().substring(pomeasurement.getSource().indexOf("POM"), pomeasurement.getSource().length());
        Date currDate = new Date();
        // UpdatedDate is local time without the T separator, while GlobalTime is UTC from
        // getUtcFormat. Both use the yyyy-MM-dd HH:mm:ss form.
        String UpdatedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(currDate);

        pomeasurement.setIsDeleted(true);
        pomeasurement.setUpdatedDate(UpdatedDate);
        pomeasurement.setGlobalTime(getUtcFormat(new Date(), false));
        pomeasurement.setUpdatedSource(updateSource);

        ContentValues values = getContentValuesForPoMeasurementUpdate(pomeasurement);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            db.update(TAB_POMeasurements, values, COL_POMeasurementID + " = ?", new String[] { String.valueOf(pomeasurementId) });
            Constants.isPulsetGraphNeedToUpdate = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Get max value of the measurement id
     * @return max value of measurement id
     */
    public int getMeasurementMaxValue()
    {
        // The query has no IsDeleted or user filter, so soft-deleted rows and other users' rows
        // still count toward the maximum that getSourceString receives.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        Cursor cursor = db.rawQuery("select max("+COL_POMeasurementID+") from "+TAB_POMeasurements, null);
        if(cursor != null)
        {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Insert medication ref data
     * @param values content values object
     * @return medication ref data id
     */
    public int insertMedicationRefRecord(ContentValues values)
    {
        // insertOrThrow turns a failed write into an exception, which is caught here. A result of
        // 0 therefore means the row was not stored; otherwise the new row id is returned.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int mId = 0;
        try
        {
            mId = (int)db.insertOrThrow("MeasurementMedicationRef", null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return mId;
    }

    /**
     * return the max value
     * @return max value
     */
    public int getMedicationRefMaxValue()
    {
        // Returns the largest MeasurementMedicationId across all users, including deleted links,
        // since the query has no filter.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        Cursor cursor = db.rawQuery("select max(MeasurementMedicationId) from MeasurementMedicationRef", null);
        if(cursor != null)
        {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Insert medication ref data into the synchronization queue
     * @param refid  ref id
     * @param ctxt context
     */
    public void manageMedicationRefHistory(int refid, Context ctxt)
    {
        int medicationId;

        // Queues one MeasurementMedicationRef row for sync, with two extra fields holding the
        // Source of the linked pulse measurement and the Source of the linked medication. The
        // link, the measurement and the medication must all exist, because each cursor is read
        // right after moveToFirst without checking the result.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = db.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + refid, null);

        // Convert table data to JSON Object..
        String JSONstring = CommonDataHelper.getJSONString(ctxt, cursor);

        // The key MeasurementID, together with its surrounding quotes, is renamed to
        // BPMeasurementId in the JSON text. Keys spelled any other way are left unchanged.
        JSONstring = JSONstring.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");

        cursor.moveToFirst();

        medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));

        // The measurement id comes from the link row's POMeasurementId column and is concatenated
        // into the follow-up query for that measurement's Source.
        String source = "Select Source from " + TAB_POMeasurements + " Where " + COL_POMeasurementID + "=" + cursor.getInt(cursor.getColumnIndex("POMeasurementId"));

        cursor.close();

        cursor = db.rawQuery(source, null);

        cursor.moveToFirst();

        // A field is appended by dropping the last character, which is expected to be the closing
        // brace, then adding a comma, the new pair and a new closing brace. Each quote in the
        // added text is preceded by a backslash, because the Java literal of three backslashes and
        // a quote produces a backslash and a quote. Example: text ending 7} becomes
        // 7,\"POMeasurementRecordSource\":\"S\"} where S is the measurement's Source.
        JSONstring = JSONstring.substring(0, JSONstring.length() -1) +",";

        JSONstring += "\\\"POMeasurementRecordSource\\\":\\\"" + cursor.getString(cursor.getColumnIndex(COL_Source)) + "\\\"}";

        source = "Select Source from Medication Where MedicationId=" + medicationId;

        cursor.close();

        cursor = db.rawQuery(source, null);

        cursor.moveToFirst();

        //Set medication reference's source object...
        JSONstring = JSONstring.substring(0, JSONstring.length() -1) +",";
        // The same trim-and-append step adds the medication's Source, so the closing brace written
        // just above is removed and written again.
        JSONstring += "\\\"MedicationRecordSource\\\":\\\"" + cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";

        ContentValues val = new ContentValues();
        val.put("UserId", Constants.USER_ID);
        val.put("TableName", "MeasurementMedicationRef");
        val.put("RecordData", JSONstring);

        // The queue entry uses the same UserId, TableName and RecordData layout as
        // insertIntoSyncQ, keyed to Constants.USER_ID.
        db.insert("SynchronizationQueue", null, val);

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Get medication names of selected pulse oximeter data
     * @param pomeasurementId pulse oximeter measurement table id
     * @return medication list
     */
    public ArrayList<Medication> getMedicationName(int pomeasurementId)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Medication> medicationDetails = new ArrayList<>();
        String SelectQuery="";

        // Returns only links and medications that are both not deleted, with just the id and name
        // filled in. IsDeleted is compared with = 0, so rows whose flag is NULL do not match. The
        // measurement id is concatenated into the SQL.
        SelectQuery="Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where "+
                "m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and POMeasurementId="+pomeasurementId;

        Cursor cursor = db.rawQuery(SelectQuery,null);

        if(cursor.getCount() != 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                Medication medication = new Medication();

                medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));

                medicationDetails.add(medication);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationDetails;
    }

    /**
     * delete medication ref data
     * @param pomeasurementId pulse oximeter measurement table id
     * @param context current activity context
     */
    public void deleteMedicationRef(int pomeasurementId, Context context)
    {
        // Soft-deletes every active medication link of one measurement and queues each changed
        // link for sync, with the measurement's and the medication's Source appended in the same
        // way as manageMedicationRefHistory. When the measurement has no active link, nothing is
        // changed or queued.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        // Only the first active link's Source is read. Its part from MMR onward, prefixed with
        // this app's type, version and device id, becomes the UpdatedSource written to all the
        // links.
        cursor  = db.query("MeasurementMedicationRef",new String[]{"MeasurementMedicationId", "Source"},"POMeasurementId=? AND IsDeleted=0",
                new String[] { String.valueOf(pomeasurementId)},null,null,null);

        if(cursor.getCount()>0)
        {
            cursor.moveToFirst();
            String source = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();


            Date currDate = new Date();
            String UpdatedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(currDate);

            // GlobalTime here carries milliseconds, unlike the measurement rows. This makes the
            // pair of UpdatedSource and GlobalTime specific enough to find again the rows this
            // call changes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globalTime = dateFormat.format(currDate);

            source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("MMR"), source.length());

            ContentValues values = new ContentValues();
            values.put("IsDeleted", 1);
            values.put("UpdatedDate", UpdatedDate);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", source);

            // Marks every active reference row of the measurement as deleted, not only the first
            // one read above. All of them get the same UpdatedDate, GlobalTime and UpdatedSource.
            db.update("MeasurementMedicationRef", values, "POMeasurementId=" + pomeasurementId + " AND IsDeleted=0", null);

            // The changed links are re-read by the exact UpdatedSource and GlobalTime just
            // written, not by measurement id. The pair must therefore be built once and reused for
            // both the update and this query.
            cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"},"UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?",
                    new String[]{source, globalTime}, null, null, null);

            cursor.moveToFirst();

            // For each changed link, the full row is re-read and turned into JSON. The
            // measurement's and the medication's Sources are then appended with the same
            // trim-and-append steps as manageMedicationRefHistory, and the entry is queued.
            while (!cursor.isAfterLast()) {
                Cursor refCursor = db.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId")), null);

                // Convert table data to JSON Object..
                String JSONstring = CommonDataHelper.getJSONString(context, refCursor);

                JSONstring = JSONstring.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");

                refCursor.moveToFirst();

                int medicationId = refCursor.getInt(refCursor.getColumnIndex("MedicationId"));
                String foreignSource = "Select Source from " + TAB_POMeasurements + " Where POMeasurementID=" + refCursor.getInt(refCursor.getColumnIndex("POMeasurementId"));

                refCursor.close();

                Cursor sourceCursor = db.rawQuery(foreignSource, null);

                sourceCursor.moveToFirst();

                JSONstring = JSONstring.substring(0, JSONstring.length() - 1) + ",";

                JSONstring += "\\\"POMeasurementRecordSource\\\":\\\"" + sourceCursor.getString(sourceCursor.getColumnIndex("Source")) + "\\\"}";

                foreignSource = "Select Source from Medication Where MedicationId=" + medicationId;

                sourceCursor.close();

                sourceCursor = db.rawQuery(foreignSource, null);

                sourceCursor.moveToFirst();

                //Set medication reference's source object...
                JSONstring = JSONstring.substring(0, JSONstring.length() - 1) + ",";
                JSONstring += "\\\"MedicationRecordSource\\\":\\\"" + sourceCursor.getString(sourceCursor.getColumnIndex("Source")) + "\\\"}";
                sourceCursor.close();

                ContentValues val = new ContentValues();
                val.put("UserId", Constants.USER_ID);
                val.put("TableName", "MeasurementMedicationRef");
                val.put("RecordData", JSONstring);

                db.insert("SynchronizationQueue", null, val);

                cursor.moveToNext();
            }
        }
        // Closes whichever cursor the variable last holds: the first query's cursor when no active
        // link existed, or otherwise the re-read of changed rows, since the first cursor was
        // already closed above in that case.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Insert average daily reading into PODailyAverages table
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void insertPODailyAverageOfUser(int userId, String firstDate, String lastDate) {
        // Adds daily rows only for the day of firstDate and the day of lastDate, not for the days
        // between them. Readings are picked by the day of EndDate but grouped and labelled by the
        // day of StartDate; the comma-separated grouping key still gives one group per day.
        // IsAddedManually is a bare column in an aggregate, so SQLite takes it from one reading of
        // each group. Example: firstDate on day A and lastDate on day C rebuild A and C only.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String compiledString = "Insert into PODailyAverages(UserId, Date, AvgSPO2, AvgPulse, IsManualRecord)" +
                " Select " + COL_UserId + ", strfTime('%Y-%m-%d', " + COL_StartDate + ") AS Date, avg(" + COL_SPO2AvgVal + ") " +
                "AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord " +
                "from " + TAB_POMeasurements + " where strfTime('%Y-%m-%d'," + COL_EndDate + ") in (strfTime('%Y-%m-%d',?), strfTime('%Y-%m-%d',?))" +
                " and " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+",0) = 0 Group By strfTime('%Y,%m,%d', " + COL_StartDate + ") order by 2,3";
        // Binding order matters: parameters 1 and 2 are the two dates in the IN list, and
        // parameter 3 is the user id.
        SQLiteStatement statement = db.compileStatement(compiledString);

        statement.bindString(1, firstDate);
        statement.bindString(2, lastDate);
        statement.bindLong(3, userId);

        Log.e("inside PODaily", firstDate + lastDate);
        // executeInsert runs the whole INSERT … SELECT, adding one row per group. With no matching
        // readings, nothing is added.
        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Delete avg daily data for the user id
     * @param userId user id
     */
    public void deletePODailyAverageOfUser(int userId) {
        // Removes all daily averages of the user. The count query only decides whether the delete
        // runs, and with no rows there would be nothing to delete anyway.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from PODailyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            String[] whereArgs = new String[]{"" + userId};
            db.delete("PODailyAverages", "UserId=?", whereArgs);

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Delete PO avg daily data for user
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void deletePODailyAverageOfUser(int userId, String firstDate, String lastDate) {
        // Removes the user's daily rows whose Date equals the day of firstDate or of lastDate, the
        // same two days the range insert rebuilds. Stored Date values must be in yyyy-MM-dd form
        // to match strfTime's output.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from PODailyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0) {
            db.execSQL("Delete from PODailyAverages where Date in (strfTime('%Y-%m-%d', ?)," +
                    "strfTime('%Y-%m-%d', ?)) and UserId = " + userId, new Object[]{firstDate, lastDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Insert weekly po avg data into db
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void insertPOWeeklyAverageOfUser(int userId, String firstDate, String lastDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String compiledString = "";
        // With FIRST_DAY_OF_WEEK 0, weeks run Sunday to Saturday: 'weekday 6' moves a date forward
        // to the next Saturday (or keeps it if already Saturday), and '-6 days' steps back to that
        // week's Sunday. Example: a Wednesday moves to the Saturday three days later, then back to
        // the Sunday three days before the Wednesday. Any other value uses 'weekday 0' and gives
        // Monday-to-Sunday weeks.
        if(Constants.FIRST_DAY_OF_WEEK == 0) {
            // Only the weeks containing firstDate and lastDate are rebuilt. WeekStartDate,
            // WeekEndDate, the filter and the grouping are all computed from StartDate.
            compiledString = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord)" +
                    " Select " + COL_UserId + ", date(" + COL_StartDate + ", 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(" + COL_StartDate + ", 'start of day', 'weekday 6') AS WeekEndDate, avg(" + COL_SPO2AvgVal + ") AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord" +
                    " from " + TAB_POMeasurements + " where date(" + COL_StartDate + ", 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                    " and " + COL_UserId + " = ? " +
                    " and " + COL_IncludeInGraph + " = 1 and ifnull(IsDeleted,0) = 0 Group By date(" + COL_StartDate + ", 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        }
        else {
            compiledString = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord)" +
                    " Select " + COL_UserId + ", date(" + COL_StartDate + ", 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(" + COL_StartDate + ", 'start of day', 'weekday 0') AS WeekEndDate, avg(" + COL_SPO2AvgVal + ") AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord" +
                    " from " + TAB_POMeasurements + " where date(" + COL_StartDate + ", 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),date(?, 'start of day', 'weekday 0', '-6 days')) " +
                    " and " + COL_UserId + " = ? " +
                    " and " + COL_IncludeInGraph + " = 1 and ifnull(IsDeleted,0) = 0 Group By date(" + COL_StartDate + ", 'start of day', 'weekday 0', '-6 days') Order by 2,4";
        }
        // Parameters 1 and 2 are the two dates whose week starts form the IN list, and parameter 3
        // is the user id.
        SQLiteStatement statement = db.compileStatement(compiledString);

        statement.bindString(1, firstDate);
        statement.bindString(2, lastDate);
        statement.bindLong(3, userId);

        Log.e("inside POWeekly", firstDate + lastDate);
        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Delete avg weekly po data
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void deletePOWeeklyAverageOfUser(int userId, String firstDate, String lastDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POWeeklyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 ) {
            // Matches rows by the week start computed as in the weekly insert, for the weeks of
            // firstDate and lastDate.
            String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "weekday 6" : "weekday 0";
            db.execSQL("Delete From POWeeklyAverages where WeekStartDate in (date(?,'start of day', '" + weekday + "', '-6 days'), date(?,'start of day', '" + weekday + "', '-6 days'))"
                        +" and UserId ="+userId, new Object[]{firstDate, lastDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Insert PO monthly average data
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void insertPOMonthlyAverageOfUser(int userId, String firstDate, String lastDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String compiledString;
        // Selects readings whose StartDate falls in the month of firstDate or of lastDate,
        // comparing year and month separately. It writes one row per year and month, with YEAR as
        // four digits and MONTH as the two-digit text strfTime('%m') produces. In SQLite, == is a
        // synonym for =. Example: firstDate in March and lastDate in May rebuild March and May
        // only, not April.
        compiledString = "Insert into POMonthlyAverages(UserId, YEAR, MONTH, AvgSPO2, AvgPulse, IsManualRecord)" +
                " Select " + COL_UserId + ", strfTime('%Y', " + COL_StartDate + ") AS Year, strfTime('%m',"+COL_StartDate+") AS Month, avg(" + COL_SPO2AvgVal + ") " +
                "AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord " +
                "from " + TAB_POMeasurements + " where ((strfTime('%Y', " + COL_StartDate + ") = strfTime('%Y', ?) and strfTime('%m', " + COL_StartDate + ") = strfTime('%m', ?)) " +
                "or (strfTime('%Y', " + COL_StartDate + ") == strfTime('%Y', ?) and strfTime('%m', " + COL_StartDate + ") == strfTime('%m', ?))) " +
                "and " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+",0)=0 Group By strfTime('%Y-%m',"+ COL_StartDate+") Order by 2,3,4";
        SQLiteStatement statement = db.compileStatement(compiledString);

        // Each date is bound twice, once for its year test and once for its month test. Parameters
        // 1 to 4 are therefore firstDate, firstDate, lastDate, lastDate, and parameter 5 is the
        // user id.
        statement.bindString(1, firstDate);
        statement.bindString(2, firstDate);
        statement.bindString(3, lastDate);
        statement.bindString(4, lastDate);
        statement.bindLong(5, userId);

        Log.e("inside POMonthly", firstDate + lastDate);
        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * delete PO monthly average data
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void deletePOMonthlyAverageOfUser(int userId, String firstDate, String lastDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POMonthlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0) {
            // YEAR and MONTH are matched against strfTime text, so the stored MONTH must be the
            // two-digit form the inserts write. The bind order is firstDate, firstDate, lastDate,
            // lastDate, as in the insert.
            db.execSQL("Delete from POMonthlyAverages where ((YEAR = strfTime('%Y', ?)" +
                    " and MONTH =strfTime('%m',?))" +
                    " or (YEAR == strfTime('%Y',?)" +
                    " and MONTH = strfTime('%m',?))) and UserId = " + userId,
                    new Object[]{firstDate, firstDate, lastDate, lastDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Insert PO Yearly average data
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void insertPOYearlyAverageOfUser(int userId, String firstDate, String lastDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Rebuilds only the years of firstDate and lastDate, one row per year, grouped by the year
        // of StartDate. Parameters are the two dates, then the user id.
        String compiledString = "Insert into POYearlyAverages(UserId, YEAR, AvgSPO2, AvgPulse, IsManualRecord)" +
                " Select " + COL_UserId + ", strfTime('%Y', " + COL_StartDate + ") AS Year, " +
                "avg(" + COL_SPO2AvgVal + ") AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord " +
                "from " + TAB_POMeasurements + " where strfTime('%Y'," + COL_StartDate + ") in (strfTime('%Y',?),strfTime('%Y',?)) " +
                "and " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+",0)=0 Group By strfTime('%Y',"+COL_StartDate+") Order by 2,3";
        SQLiteStatement statement = db.compileStatement(compiledString);

        statement.bindString(1, firstDate);
        statement.bindString(2, lastDate);
        statement.bindLong(3, userId);

        Log.e("inside POYearly", firstDate + lastDate);
        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * delete PO yearly average data
     * @param userId user id
     * @param firstDate start date
     * @param lastDate end date
     */
    public void deletePOYearlyAverageOfUser(int userId, String firstDate, String lastDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POYearlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0) {
            // Year is compared with the four-digit text strfTime('%Y') produces for each bound
            // date.
            db.execSQL("Delete from POYearlyAverages where Year in (strfTime('%Y',?),strfTime('%Y',?)) and UserId =" + userId,
                    new Object[]{firstDate, lastDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Delete po monthly avg data
     * @param userId user id
     */
    public void deletePOMonthlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POMonthlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            String[] whereArgs = new String[]{"" + userId};
            db.delete("POMonthlyAverages", "UserId=?", whereArgs);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * delete po yearly avg data
     * @param userId user id
     */
    public void deletePOYearlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POYearlyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            String[] whereArgs = new String[]{"" + userId};
            db.delete("POYearlyAverages", "UserId=?", whereArgs);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * delete weekly po average data
     * @param userId user id
     */
    public void deletePOWeeklyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from POWeeklyAverages where UserId=" + userId, null);
        if (cursor.getCount() > 0 && cursor != null) {
            String[] whereArgs = new String[]{"" + userId};
            db.delete("POWeeklyAverages", "UserId=?", whereArgs);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * insert po weekly average data
     * @param userId user id
     */
    public void insertPOWeeklyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String compiledString = "";
        // Rebuilds every week of the user from all non-deleted, graph-included readings. With
        // FIRST_DAY_OF_WEEK 0, WeekStartDate is computed from StartDate while WeekEndDate and the
        // grouping come from EndDate. Otherwise both dates and the grouping come from EndDate. The
        // range insert, by contrast, uses StartDate throughout.
        if(Constants.FIRST_DAY_OF_WEEK==0)
            compiledString = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord)"+
                    "Select " + COL_UserId + ", date(" + COL_StartDate + ", 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(" + COL_EndDate + ", 'start of day', 'weekday 6') AS WeekEndDate, avg(" + COL_SPO2AvgVal + ") AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord from " + TAB_POMeasurements + " Where " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+",0) = 0 Group By date(" + COL_EndDate + ", 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        else
            compiledString = "Insert into POWeeklyAverages(UserId, WeekStartDate, WeekEndDate, AvgSPO2, AvgPulse, IsManualRecord) Select " + COL_UserId + ", date(" + COL_EndDate + ", 'start of day','weekday 0','-6 days') AS WeekStartDate, date(" + COL_EndDate + ",'start of day','weekday 0') AS WeekEndDate, avg(" + COL_SPO2AvgVal + ") AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord from " + TAB_POMeasurements + " Where " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+",0) = 0 Group By date(" + COL_EndDate + ", 'start of day', 'weekday 0', '-6 days') Order by 2,4";
        SQLiteStatement statement = db.compileStatement(compiledString);

        statement.bindLong(1, userId);

        statement.executeInsert();

        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Insert avg daily data for the user id
     * @param userId user id
     */
    public void insertPODailyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Groups by the day of EndDate and labels each row with that day, while the range insert
        // labels by StartDate. Here a reading that ends after midnight is counted on its end day.
        String compiledString = "Insert into PODailyAverages(UserId, Date, AvgSPO2, AvgPulse, IsManualRecord)" +
                " Select " + COL_UserId + ", strfTime('%Y-%m-%d'," + COL_EndDate + ") AS Date, avg(" + COL_SPO2AvgVal + ") AS AvgSPO2, avg(" + COL_PulseAvgVal + ")" +
                " AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord from " + TAB_POMeasurements + " Where " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+",0) = 0 Group By strfTime('%Y-%m-%d', " + COL_EndDate + ")" +
                " order by 2, 3";
        SQLiteStatement statement = db.compileStatement(compiledString);

        statement.bindLong(1, userId);

        statement.executeInsert();

        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * insert avg monthly po data
     * @param userId user id
     */
    public void insertPOMonthlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Writes one row per year and month of EndDate. The Order by only affects the order in
        // which rows are inserted.
        String compiledString = "Insert into POMonthlyAverages(UserId, YEAR, MONTH, AvgSPO2, AvgPulse, IsManualRecord)" +
                " Select " + COL_UserId + ", strfTime('%Y', " + COL_EndDate + ") AS Year," +
                " strfTime('%m', " + COL_EndDate + ") AS Month, avg(" + COL_SPO2AvgVal + ") " +
                " AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " As IsManualRecord" +
                " from " + TAB_POMeasurements + " Where " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+",0) = 0 Group By strfTime('%Y-%m', " + COL_EndDate + ")" +
                " Order by 2,3,4";
        SQLiteStatement statement = db.compileStatement(compiledString);

        statement.bindLong(1, userId);

        statement.executeInsert();

        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * insert po yearly average data
     * @param userId user id
     */
    public void insertPOYearlyAverageOfUser(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Writes one row per year of EndDate, averaged over the user's non-deleted, graph-included
        // readings.
        String compiledString = "Insert into POYearlyAverages(UserId, YEAR, AvgSPO2, AvgPulse, IsManualRecord)" +
                " Select " + COL_UserId + ", strfTime('%Y', " + COL_EndDate + ") AS Year, avg(" + COL_SPO2AvgVal + ") AS AvgSPO2, avg(" + COL_PulseAvgVal + ") AS AvgPulse, " + COL_IsAddedManually + " AS IsManualRecord" +
                " from " + TAB_POMeasurements + " Where " + COL_UserId + " = ? and " + COL_IncludeInGraph + " = 1 and ifnull("+COL_IsDeleted+", 0) = 0 Group By strfTime('%Y', " + COL_EndDate + ") Order by 2, 3";
        SQLiteStatement statement = db.compileStatement(compiledString);

        statement.bindLong(1, userId);

        statement.executeInsert();

        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

     /**
      * Rebuild all occured average data
     * @param userId user id
     */
    public void reCalculateAverages(int userId) {
        // The deletes must run before the inserts: the inserts only add rows, so rebuilding
        // without clearing would leave two averages for the same period. No transaction is begun
        // here, and each helper opens and closes the database itself, so a failure part way can
        // leave some tables cleared but not rebuilt.
        deletePODailyAverageOfUser(userId);
        deletePOWeeklyAverageOfUser(userId);
        deletePOMonthlyAverageOfUser(userId);
        deletePOYearlyAverageOfUser(userId);

        insertPODailyAverageOfUser(userId);
        insertPOWeeklyAverageOfUser(userId);
        insertPOMonthlyAverageOfUser(userId);
        insertPOYearlyAverageOfUser(userId);
    }

     /**
      * regenerate all specific UserID and given date-range based averages
     * @param userId user id
     * @param firstDate fist date
     * @param lastDate last date
     */
    public void reCalculateAverages(int userId, String firstDate, String lastDate) {
        Log.e("Recalculate", "Recalculate");
        // Uses the same delete-then-insert order, limited to the periods containing firstDate and
        // lastDate. Both dates must be text that SQLite's date functions accept, such as
        // yyyy-MM-dd HH:mm:ss.
        deletePODailyAverageOfUser(userId, firstDate, lastDate);
        deletePOWeeklyAverageOfUser(userId, firstDate, lastDate);
        deletePOMonthlyAverageOfUser(userId, firstDate, lastDate);
        deletePOYearlyAverageOfUser(userId, firstDate, lastDate);

        insertPODailyAverageOfUser(userId, firstDate, lastDate);
        insertPOWeeklyAverageOfUser(userId, firstDate, lastDate);
        insertPOMonthlyAverageOfUser(userId, firstDate, lastDate);
        insertPOYearlyAverageOfUser(userId, firstDate, lastDate);
    }

     /**
      * Get pulse data
     * @param type graph mode
     * @param filterDate filter date
     * @return ArrayList<POMeasurements>
     */
    public ArrayList<POMeasurements> getPOChartLandscapeGraphData(String type, int filterDate) {
        ArrayList<POMeasurements> POMeasurementsList = new ArrayList<>();

        // Picks one average table and its columns from the period type and filterDate, then reads
        // the user's averages newest first. The results are POMeasurements objects carrying only
        // the two averages plus either a date or a year and month. The window starts on 1 January
        // three years before the current year, so it covers the current year and the three before
        // it.
        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String tableName = "", whereClause = "", orderBy = "";
        String[] columns = new String[]{"", "AvgSPO2", "AvgPulse"};
        Log.e("getPOChartLandscapeGraphData", "getPOChartLandscapeGraphData");
        if (type.equals(DAY)) {
            if (filterDate == GRAPHNONE || filterDate == GRAPHDAY) {
                // columns[0] and [1] are always the averages, and columns[2] is the field used for
                // sorting and for the null check. In the where clause, Date names the daily
                // table's own column, or the aliased date expression for the other tables.
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHMONTH || filterDate == GRAPHYEAR) {
                tableName = "POMonthlyAverages";
                // Each month is turned into a first-of-month date for the window filter. Example:
                // MONTH 3 becomes '003', substr(-2, 2) keeps '03', and the result is YEAR-03-01. A
                // MONTH already stored as '03' becomes '0003' and still yields '03'.
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH","date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
            }
        } else if (type.equals(WEEK)) {
            if (filterDate == GRAPHDAY || filterDate == GRAPHNONE) {
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHYEAR || filterDate == GRAPHMONTH) {
                tableName = "POMonthlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH","date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
            }
        } else if (type.equals(MONTH)) {
            if (filterDate == GRAPHDAY || filterDate == GRAPHNONE) {
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHYEAR || filterDate == GRAPHMONTH) {
                tableName = "POMonthlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH","date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
            }
        } else if (type.equals(YEAR)) {
            Log.e("currentGraphMode", "" + filterDate);
            if (filterDate == GRAPHNONE || filterDate == GRAPHMONTH) {
                // month
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH", "date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
                tableName = "POMonthlyAverages";
            } else if (filterDate == GRAPHDAY) {
                // day
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                // week
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHYEAR) {
                // Year
                tableName = "POYearlyAverages";
                // YEAR || '-01-01' gives 1 January of that year, so a yearly row passes the window
                // filter when its year is at or after the first year of the window.
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "date(YEAR || '-01-01') as Date"};
            }
        }

        // NOT(... IS NULL) drops rows missing either average or the sort field. IsDeleted is
        // compared with = 0, so rows where it is NULL are excluded here, whereas
        // getPOChartGraphData wraps it in ifnull. Only Constants.USER_ID is read.
        whereClause = COL_UserId + "=" + userId + " AND " + COL_IsDeleted + "=0 AND NOT("+columns[0]+" IS NULL OR "+columns[1]+" IS NULL OR "+columns[2]+" IS NULL) AND Date >= (SELECT date('now', 'start of year', '-3 year'))";

        // Whenever the monthly table is chosen, rows sort by YEAR and then MONTH, both descending.
        // Every other case sorts by columns[2] alone, descending.
        orderBy = filterDate==GRAPHMONTH || ((type.equals(DAY) || type.equals(WEEK) || type.equals(MONTH)) && filterDate==GRAPHYEAR) || (type.equals(YEAR) && (filterDate==GRAPHMONTH || filterDate==GRAPHNONE)) ? columns[2] +" DESC, " + columns[3] +" DESC" : columns[2] + " DESC";

        // A type or filterDate that matches no branch, GRAPHDAYDURATION included, leaves tableName
        // empty and columns at their three initial entries, and the query is issued with them.
        // There is no try here, so any exception reaches the caller without the database being
        // closed.
        Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderBy);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                POMeasurements measurements = new POMeasurements();

                // The read branches mirror the table choice: year and month for monthly rows, year
                // for yearly rows, and the raw Date or WeekStartDate text for daily and weekly
                // rows. Averages are read as doubles and cast to int, which truncates toward zero,
                // so 96.8 becomes 96.
                if (type.equals(DAY) || type.equals(WEEK) || type.equals(MONTH)) {
                    if (filterDate == GRAPHYEAR) {
                        measurements.setSPO2AvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulseAvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        measurements.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    } else if (filterDate == GRAPHMONTH) {
                        measurements.setSPO2AvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulseAvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        measurements.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    } else {
                        measurements.setSPO2AvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulseAvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    }
                } else if (type.equals(YEAR)) {
                    if (filterDate == GRAPHYEAR) {
                        // Year
                        measurements.setSPO2AvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulseAvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                    } else if (filterDate == GRAPHMONTH || filterDate==GRAPHNONE) {
                        // Month
                        measurements.setSPO2AvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulseAvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        measurements.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    } else {
                        measurements.setSPO2AvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulseAvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    }
                }

                POMeasurementsList.add(measurements);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return POMeasurementsList;
    }

    /**
     * Get pulse graph data within the given date range
     * @param type graph mode
     * @param filterDate filter date
     * @param fromDate lower date bound
     * @param toDate upper date bound
     * @return ArrayList<PulseOxiGraphData>
     */
    public ArrayList<PulseOxiGraphData> getPOChartGraphData(String type, int filterDate, String fromDate, String toDate) {
        // Uses the same table and column choice as getPOChartLandscapeGraphData, but also keeps
        // only periods whose Date lies between fromDate and toDate inclusive, and returns
        // PulseOxiGraphData objects.
        ArrayList<PulseOxiGraphData> POMeasurementsList = new ArrayList<>();

        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String tableName = "", whereClause = "", orderBy = "";
        String[] columns = new String[]{"", "AvgSPO2", "AvgPulse"};
        Log.e("getPOChartLandscapeGraphData", "getPOChartLandscapeGraphData");
        if (type.equals(DAY)) {
            if (filterDate == GRAPHNONE || filterDate == GRAPHDAY) {
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHMONTH || filterDate == GRAPHYEAR) {
                tableName = "POMonthlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH","date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
            }
        } else if (type.equals(WEEK)) {
            if (filterDate == GRAPHDAY || filterDate == GRAPHNONE) {
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHYEAR || filterDate == GRAPHMONTH) {
                tableName = "POMonthlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH","date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
            }
        } else if (type.equals(MONTH)) {
            if (filterDate == GRAPHDAY || filterDate == GRAPHNONE) {
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHYEAR || filterDate == GRAPHMONTH) {
                tableName = "POMonthlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH","date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
            }
        } else if (type.equals(YEAR)) {
            Log.e("currentGraphMode", "" + filterDate);
            if (filterDate == GRAPHNONE || filterDate == GRAPHMONTH) {
                // month
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "MONTH", "date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
                tableName = "POMonthlyAverages";
            } else if (filterDate == GRAPHDAY) {
                // day
                columns = new String[]{"AvgSPO2", "AvgPulse", "Date", "date(Date)"};
                tableName = "PODailyAverages";
            } else if (filterDate == GRAPHWEEK) {
                // week
                tableName = "POWeeklyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "WeekStartDate", "date(WeekStartDate) as Date"};
            } else if (filterDate == GRAPHYEAR) {
                // Year
                tableName = "POYearlyAverages";
                columns = new String[]{"AvgSPO2", "AvgPulse", "YEAR", "date(YEAR || '-01-01') as Date"};
            }
        }

        // fromDate and toDate are bound in that order and compared as text with the Date value, so
        // bounds in yyyy-MM-dd form follow calendar order. Unlike the landscape query, ifnull lets
        // rows with a NULL IsDeleted through.
        whereClause = COL_UserId + "=" + userId + " AND ifnull("+COL_IsDeleted+",0) = 0 AND NOT("+columns[0]+" IS NULL OR "+columns[1]+" IS NULL OR "+columns[2]+" IS NULL) AND (Date >= (SELECT date('now', 'start of year', '-3 year')) AND (Date >= ? AND Date <= ?))";

        // YEAR-then-MONTH ordering applies only for GRAPHMONTH, or for year mode with GRAPHNONE.
        // Monthly rows chosen through GRAPHYEAR in day, week or month mode are sorted by YEAR
        // alone.
        orderBy = filterDate==GRAPHMONTH || (type.equals(YEAR) && (filterDate==GRAPHMONTH || filterDate==GRAPHNONE)) ? columns[2] +" DESC, " + columns[3] +" DESC" : columns[2] + " DESC";

        Cursor cursor = db.query(tableName, columns, whereClause,
                new String[]{String.valueOf(fromDate), String.valueOf(toDate)}, null, null, orderBy);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                PulseOxiGraphData measurements = new PulseOxiGraphData();

                if (type.equals(DAY) || type.equals(WEEK) || type.equals(MONTH)) {
                    // For GRAPHYEAR in day, week or month mode, only the year is copied, even
                    // though these rows come from the monthly table.
                    if (filterDate == GRAPHYEAR) {
                        measurements.setSpo2((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulse((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                    } else if (filterDate == GRAPHMONTH) {
                        measurements.setSpo2((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulse((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        measurements.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    } else {
                        measurements.setSpo2((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulse((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    }
                } else if (type.equals(YEAR)) {
                    if (filterDate == GRAPHYEAR) {
                        // Year
                        measurements.setSpo2((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulse((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                    } else if (filterDate == GRAPHMONTH || filterDate==GRAPHNONE) {
                        // Month
                        measurements.setSpo2((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulse((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setYear(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        measurements.setMonth(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    } else {
                        measurements.setSpo2((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                        measurements.setPulse((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                        measurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    }
                }

                POMeasurementsList.add(measurements);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return POMeasurementsList;
    }

    /**
     * Get the latest seven graph measurements in ascending order
     * @param date current Date
     * @return ArrayList<POMeasurements>
     */
    public ArrayList<POMeasurements> getPO60GraphData(String date)
    {
        ArrayList<POMeasurements> POMeasurementsList = new ArrayList<>();

        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Reads straight from POMeasurements rather than the average tables, taking the latest
        // graph-included readings of Constants.USER_ID by StartTime. IsDeleted must be exactly 0.
        String tableName = TAB_POMeasurements, whereClause = "", orderBy = "";
        String[] columns = new String[]{COL_SPO2AvgVal, COL_PulseAvgVal,COL_StartTime, COL_StartDate};

        whereClause = COL_UserId + "=" + userId + " AND "+COL_IsDeleted+"=0 AND "+COL_IncludeInGraph+"=1 AND NOT("+columns[0]+" IS NULL OR "+columns[1]+" IS NULL)";

        orderBy = columns[2] + " DESC";

        // The query returns up to seven rows, newest first. Walking from the last row back to the
        // first fills the list oldest first. Example: with start times t1 to t9, the query yields
        // t9 down to t3, and the list holds t3 up to t9.
        Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderBy,"7");
        if (cursor.getCount() > 0) {
            cursor.moveToLast();

            while (!cursor.isBeforeFirst()) {
                POMeasurements measurements = new POMeasurements();
                measurements.setSPO2AvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[0])));
                measurements.setPulseAvgVal((int) cursor.getDouble(cursor.getColumnIndex(columns[1])));
                String time =  cursor.getString(cursor.getColumnIndex(columns[2]));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                measurements.setStartTime(time);
                measurements.setStartDate(cursor.getString(cursor.getColumnIndex(columns[3])));

                try {
                    simpleDateFormat.parse(time);
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
                POMeasurementsList.add(measurements);
                cursor.moveToPrevious();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return POMeasurementsList;
    }

    /**
     * Select PO table records by date
     * @param date measurement date
     * @param userId user id
     * @return POMeasurements record which matches the current user id and the date..
     */
    public ArrayList<POMeasurements> SelectPOMeasurementsByDate(String date, int userId) {
        // The date argument is cut to its yyyy-MM-dd part and used as a LIKE prefix on StartDate,
        // so an input ending in 14:30:00 matches every reading on that day. If parsing fails, the
        // text is used unchanged as the prefix.
        Date onlyDate = new Date();

        SimpleDateFormat sdf_input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf_output = new SimpleDateFormat("yyyy-MM-dd");

        try {
            onlyDate = sdf_input.parse(date);
            date = sdf_output.format(onlyDate);
            Log.e("parsedDate", "parsedDate : " + date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.e("PulseCurrent User", "Current User => " + userId + " MeasurementDate => " + date);
        Cursor POCursor;
        ArrayList<POMeasurements> POMList = new ArrayList<>();
        POMeasurements pomeasurements = null;

        SQLiteDatabase POdb = DatabaseManager.getInstance().openDatabase();
        try {
            // userId is concatenated into the SQL while the prefix is bound. Results are newest
            // first by day, then by StartTime.
            POCursor = POdb.rawQuery("select * from POMeasurements where UserId = "+userId+" and StartDate LIKE ? and ifnull("+COL_IsDeleted+",0) = 0 Order By date(" + COL_StartDate + ") desc, "
                    + COL_StartTime + " desc", new String[]{date + "%"});

            if (POCursor != null && POCursor.moveToFirst()) {
                do {
                    pomeasurements = new POMeasurements();
                    pomeasurements.POMeasurementId = POCursor.getInt(POCursor.getColumnIndex(COL_POMeasurementID));
                    pomeasurements.UserId = POCursor.getInt(POCursor.getColumnIndex(COL_UserId));
                    pomeasurements.StartDate = POCursor.getString(POCursor.getColumnIndex(COL_StartDate));
                    pomeasurements.StartTime = POCursor.getString(POCursor.getColumnIndex(COL_StartTime));
                    pomeasurements.EndDate = POCursor.getString(POCursor.getColumnIndex(COL_EndDate));
                    pomeasurements.EndTime = POCursor.getString(POCursor.getColumnIndex(COL_EndTime));
                    pomeasurements.PulseMaxVal = POCursor.getInt(POCursor.getColumnIndex(COL_PulseMaxVal));
                    pomeasurements.PulseMinVal = POCursor.getInt(POCursor.getColumnIndex(COL_PulseMinVal));
                    pomeasurements.PulseAvgVal = POCursor.getInt(POCursor.getColumnIndex(COL_PulseAvgVal));
                    pomeasurements.SPO2MaxVal = POCursor.getInt(POCursor.getColumnIndex(COL_SPO2MaxVal));
                    pomeasurements.SPO2MinVal = POCursor.getInt(POCursor.getColumnIndex(COL_SPO2MinVal));
                    pomeasurements.SPO2AvgVal = POCursor.getInt(POCursor.getColumnIndex(COL_SPO2AvgVal));
                    pomeasurements.Duration = POCursor.getInt(POCursor.getColumnIndex(COL_Duration));
                    pomeasurements.Comment = POCursor.getString(POCursor.getColumnIndex(COL_Comment));
                    pomeasurements.IsAddedManually = POCursor.getInt(POCursor.getColumnIndex(COL_IsAddedManually)) == 0 ? false : true;
                    pomeasurements.IsUpdatedManually = POCursor.getInt(POCursor.getColumnIndex(COL_IsUpdatedManually)) == 0 ? false : true;
                    pomeasurements.DeviceId = POCursor.getInt(POCursor.getColumnIndex(COL_DeviceId));
                    // Applies the same positional null tests through checkIndex as
                    // SelectPOMeasurementsByUserId to decide which of the three date fields are
                    // copied.
                    int checkIndex;
                    if (POCursor.getString(1) != null) {
                        pomeasurements.CreatedDate = POCursor.getString(POCursor.getColumnIndex(COL_CreatedDate));
                        checkIndex = 1;
                    } else {
                        checkIndex = 2;
                    }
                    if (POCursor.getString(checkIndex) != null)
                        pomeasurements.UpdatedDate = POCursor.getString(POCursor.getColumnIndex(COL_UpdatedDate));
                    else
                        checkIndex++;
                    if (POCursor.getString(checkIndex) != null)
                        pomeasurements.DeletedDate = POCursor.getString(POCursor.getColumnIndex(COL_DeletedDate));
                    pomeasurements.Revision = POCursor.getInt(POCursor.getColumnIndex(COL_Revision));
                    pomeasurements.IsDeleted = POCursor.getInt(POCursor.getColumnIndex(COL_IsDeleted)) == 0 ? false : true;

                    if (POCursor.getString(POCursor.getColumnIndex(COL_GlobalTime)) != null)
                        pomeasurements.GlobalTime = POCursor.getString(POCursor.getColumnIndex(COL_GlobalTime));

                    if (POCursor.getString(POCursor.getColumnIndex(COL_Source)) != null)
                        pomeasurements.Source = POCursor.getString(POCursor.getColumnIndex(COL_Source));

                    if (POCursor.getString(POCursor.getColumnIndex(COL_UpdatedSource)) != null)
                        pomeasurements.UpdatedSource = POCursor.getString(POCursor.getColumnIndex(COL_UpdatedSource));

                    pomeasurements.deviceClientRelationshipId = POCursor.getInt(POCursor.getColumnIndex(COL_DeviceClientRelationshipId));
                    try {
                        pomeasurements.IncludeInGraph = POCursor.getInt(POCursor.getColumnIndex(COL_IncludeInGraph)) == 0 ? false : true;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    POMList.add(pomeasurements);
                } while (POCursor.moveToNext());
            }
            POCursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return POMList;
    }

     /**
      * Get pulse oximeter reading based on start date
     * @param strEnd end_date
     * @param strStart start_date
     * @param user_id user id
     * @return pulse oximeter data list
     */
    public ArrayList<POMeasurements> getPulseOxiData(String strEnd, String strStart,int user_id)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String SelectQuery="";

        // strEnd comes first in the signature but is bound second, so the range is StartDate from
        // strStart to strEnd, inclusive at both ends, compared as text. There is no ORDER BY, so
        // the query does not define the row order.
        SelectQuery = "Select * from " + TAB_POMeasurements + " WHERE "+COL_UserId+" = "+user_id+" and ifnull("+COL_IsDeleted+",0) = 0 AND "+COL_StartDate+
                " BETWEEN ? AND ?";

        Cursor cursor = db.rawQuery(SelectQuery, new String[]{String.valueOf(strStart), String.valueOf(strEnd)});

        ArrayList<POMeasurements> lstPOM =  new ArrayList<POMeasurements>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                POMeasurements POMEASUREMENT= new POMeasurements();

                // Values are read by position through the setters, assuming the same column order
                // as getLastPOMeasurementByUserId and skipping index 24.
                POMEASUREMENT.setPOMeasurementId(cursor.getInt(0));
                POMEASUREMENT.setUserId(cursor.getInt(1));
                POMEASUREMENT.setStartDate(cursor.getString(2));
                POMEASUREMENT.setStartTime(cursor.getString(3));
                POMEASUREMENT.setEndDate(cursor.getString(4));
                POMEASUREMENT.setEndTime(cursor.getString(5));
                POMEASUREMENT.setPulseMaxVal(cursor.getInt(6));
                POMEASUREMENT.setPulseMinVal(cursor.getInt(7));
                POMEASUREMENT.setPulseAvgVal(cursor.getInt(8));
                POMEASUREMENT.setSPO2MaxVal(cursor.getInt(9));
                POMEASUREMENT.setSPO2MinVal(cursor.getInt(10));
                POMEASUREMENT.setSPO2AvgVal(cursor.getInt(11));
                POMEASUREMENT.setDuration(cursor.getInt(12));
                POMEASUREMENT.setComment(cursor.getString(13));

                POMEASUREMENT.setIncludeInGraph(cursor.getInt(14) == 0 ? false : true);
                POMEASUREMENT.setIsAddedManually(cursor.getInt(15) == 0 ? false : true);
                POMEASUREMENT.setIsUpdatedManually(cursor.getInt(16) == 0 ? false : true);
                POMEASUREMENT.setDeviceId(cursor.getInt(17));
                if(cursor.getString(18) != null)
                    POMEASUREMENT.setCreatedDate(cursor.getString(18));
                if(cursor.getString(19) != null)
                    POMEASUREMENT.setUpdatedDate(cursor.getString(19));
                if(cursor.getString(20) != null)
                    POMEASUREMENT.setDeletedDate(cursor.getString(20));
                POMEASUREMENT.setRevision(cursor.getInt(21));
                POMEASUREMENT.setIsDeleted(cursor.getInt(22) == 0 ? false : true);
                if(cursor.getString(23) != null)
                    POMEASUREMENT.setGlobalTime(cursor.getString(23));
                if(cursor.getString(25) != null)
                    POMEASUREMENT.setSource(cursor.getString(25));
                if(cursor.getString(26) != null)
                    POMEASUREMENT.setUpdatedSource(cursor.getString(26));
                POMEASUREMENT.setDeviceClientRelationshipId(cursor.getInt(27));
                lstPOM.add(POMEASUREMENT);

            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return lstPOM;
    }

     /**
      * Get medications linked to the pulse oximeter measurement
     * @param mId pulse oximeter table measurement id
     * @return medication list
     */
    public ArrayList<Medication> getMedicationData(int mId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Medication> medicationList = new ArrayList<Medication>();
        String SelectQuery = "";
        // Select * over both tables returns duplicate column names, such as Source and
        // MedicationId. getColumnIndex resolves each of these names to one of the duplicates. Only
        // links and medications that are both not deleted are included.
        SelectQuery = "Select * From MeasurementMedicationRef mref,Medication m " +
                "where m.IsDeleted=0 AND mref.IsDeleted=0 AND " +
                "m.MedicationId=mref.MedicationId " +
                "and POMeasurementId=" + mId;

        Cursor cursor = db.rawQuery(SelectQuery, null);

        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Medication medication = new Medication();

                medication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                medication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                medication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                medication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                medication.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                medication.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                medication.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                medication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                medication.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                medication.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                medication.setSource(cursor.getString(cursor.getColumnIndex("Source")));

                medicationList.add(medication);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationList;
    }

     /**
      * Get all available po data list
     * @param userId user id
     * @return arrayList<String>
     */
    public ArrayList<String> getPulseOxiDatesForDiary(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Returns each distinct raw StartDate text of the user's non-deleted readings, in no set
        // order, with the user id written as a quoted literal.
        Cursor cursor = db.rawQuery("SELECT DISTINCT StartDate FROM POMeasurements where UserId = '" + userId + "' and ifnull("+COL_IsDeleted+",0) = 0", null);
        ArrayList<String> StartDate = new ArrayList<String>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                StartDate.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return StartDate;
    }

     /**
      * Get start date and time of the latest measurement
     * @return string array
     */
    public String[] getUserDateTime() {
        int userId = Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String tableName = TAB_POMeasurements, whereClause = "", orderBy = "";
        String[] columns = new String[]{COL_StartDate, COL_StartTime};

        whereClause = COL_UserId + "=" + userId + " AND "+COL_IsDeleted+"=0";

        // Takes the row with the greatest StartTime text, without sorting on StartDate first, and
        // returns its StartDate and StartTime. When the user has no row with IsDeleted exactly 0,
        // it returns two empty strings.
        orderBy = columns[1] + " DESC";

        Cursor cursor = db.query(tableName, columns, whereClause, null, null, null, orderBy);
        String[] strDateTime = new String[2];

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                strDateTime[0] = cursor.getString(cursor.getColumnIndex(columns[0]));
                strDateTime[1] = cursor.getString(cursor.getColumnIndex(columns[1]));
            }
        }
        else{
            strDateTime[0] = "";
            strDateTime[1] = "";
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return strDateTime;
    }

     /**
      * Get po readings count..
     * @return count
     */
    public int getMeasurementsCount(){
        Cursor cursor;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int result = 0;
        try{
            // Counts Constants.USER_ID's rows where IsDeleted is 0 or NULL. Any error is logged
            // and 0 is returned.
            cursor = db.rawQuery("SELECT COUNT(*) as count" +
                    " FROM POMeasurements WHERE UserId = ? AND ifnull(" + COL_IsDeleted + ",0) = 0", new String[]{String.valueOf(Constants.USER_ID)});
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        }catch (Exception e){
            Log.e(TAG, "getMeasurementsCount()", e);
            log.error("getMeasurementsCount() - ", e);
        }finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }
    /**
     * Get latest po mesurement time
     * @return String
     */
    public String getLastPOMeasurementTimestamp(){
        Cursor cursor;
        String time = "";
        String[] columns = {COL_StartTime};
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try{
            // Returns the StartTime text of the newest reading, sorted by StartDate and then
            // StartTime, both as text. IsDeleted must be exactly 0 here. Returns an empty string
            // when no row exists or on error.
            cursor = db.query(TAB_POMeasurements,
                    columns,
                    COL_UserId+"= ? AND "+COL_IsDeleted+" = 0",
                    new String[]{String.valueOf(Constants.USER_ID)}, null, null, COL_StartDate + " DESC, " + COL_StartTime + " DESC", "1");
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                time =  cursor.getString(cursor.getColumnIndex(columns[0]));

            }
            if (cursor != null) {
                cursor.close();
            }
        }catch (Exception e){
            Log.e(TAG, "getLastPOMeasurementTimestamp()", e);
            log.error("getLastPOMeasurementTimestamp() - ", e);
        }finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return time;
    }
    /**
     * Get measurements started at or before the given time, excluding the given measurement
     * @param pomeasurementId table pom id to exclude
     * @param time upper bound for the start time
     * @param limit max limit of po mesurent records
     * @return ArrayList<POMeasurements>
     */
    public ArrayList<POMeasurements> getPOMeasurmentListByMeasurementTime(int pomeasurementId, String time, int limit){
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<POMeasurements> POList = new ArrayList<>();
        POMeasurements POMeasurement;

        try{
            // Every column is listed by name in table order. Index 24, IsNewRecord, is fetched but
            // not copied into the object, which is why the reads below jump from 23 to 25.
            String[] columns = {COL_POMeasurementID, COL_UserId, COL_StartDate, COL_StartTime, COL_EndDate, COL_EndTime, COL_PulseMaxVal, COL_PulseMinVal, COL_PulseAvgVal,
                    COL_SPO2MaxVal, COL_SPO2MinVal, COL_SPO2AvgVal, COL_Duration, COL_Comment, COL_IncludeInGraph, COL_IsAddedManually, COL_IsUpdatedManually,
                    COL_DeviceId, COL_CreatedDate, COL_UpdatedDate, COL_DeletedDate, COL_Revision, COL_IsDeleted, COL_GlobalTime, "IsNewRecord",
                    COL_Source, COL_UpdatedSource, COL_DeviceClientRelationshipId};
            // Returns up to limit readings of Constants.USER_ID, other than pomeasurementId, whose
            // StartTime text is at or before time, newest first. Example: with a time ending
            // 10:00:00 and a limit of 3, a reading starting exactly at 10:00:00 is included, and
            // only the three latest such readings come back.
            cursor = db.query(TAB_POMeasurements,
                    columns,
                    COL_UserId+" = " + Constants.USER_ID + " AND "+COL_POMeasurementID+" != " + pomeasurementId+" AND ifnull("+COL_IsDeleted+",0) = 0 AND "+COL_StartTime+" <= ?",
                    new String[]{String.valueOf(time)}, null, null, COL_StartTime + " DESC", String.valueOf(limit));
            if(cursor != null && cursor.getCount() > 0){
                // A fresh cursor sits before the first row, so moveToNext alone visits every row.
                // Each flag is true only when stored as exactly 1.
                while (cursor.moveToNext()){
                    POMeasurement = new POMeasurements();
                    POMeasurement.setPOMeasurementId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    POMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    POMeasurement.setStartDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    POMeasurement.setStartTime(cursor.getString(cursor.getColumnIndex(columns[3])));
                    POMeasurement.setEndDate(cursor.getString(cursor.getColumnIndex(columns[4])));
                    POMeasurement.setEndTime(cursor.getString(cursor.getColumnIndex(columns[5])));
                    POMeasurement.setPulseMaxVal(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    POMeasurement.setPulseMinVal(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    POMeasurement.setPulseAvgVal(cursor.getInt(cursor.getColumnIndex(columns[8])));
                    POMeasurement.setSPO2MaxVal(cursor.getInt(cursor.getColumnIndex(columns[9])));
                    POMeasurement.setSPO2MinVal(cursor.getInt(cursor.getColumnIndex(columns[10])));
                    POMeasurement.setSPO2AvgVal(cursor.getInt(cursor.getColumnIndex(columns[11])));
                    POMeasurement.setDuration(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    POMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[13])));
                    POMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[14])) == 1);
                    POMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[15])) == 1);
                    POMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[16])) == 1);
                    POMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[17])));
                    POMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[18])));
                    POMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[19])));
                    POMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[20])));
                    POMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[21])));
                    POMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[22])) == 1);
                    POMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[23])));
                    POMeasurement.setSource(cursor.getString(cursor.getColumnIndex(columns[25])));
                    POMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[26])));
                    POMeasurement.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(columns[27])));
                    POList.add(POMeasurement);
                }
            }
            cursor.close();
        }catch (Exception e){
            Log.e(TAG, "getPOMeasurmentListByMeasurementTime()", e);
            log.error("getPOMeasurmentListByMeasurementTime() - ", e);
        }finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return POList;
    }

     /**
      * Get all available po dates
     * @param userId user id
     * @return ArrayList<String>
     */
    public ArrayList<String> getPulseOxiDates(int userId) {
        Cursor cursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<String> strDates = new ArrayList<String>();

        try {
            // DISTINCT applies to the full StartDate text before it is cut to ten characters, so
            // two StartDate values on the same day with different times give the same yyyy-MM-dd
            // twice, in ascending order. A StartDate shorter than ten characters throws, and the
            // list read so far is returned.
            cursor = db.rawQuery("Select DISTINCT StartDate from POMeasurements where UserId = " + userId + " and IsDeleted=0 order by StartDate", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    strDates.add(cursor.getString(cursor.getColumnIndex("StartDate")).substring(0, 10));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }catch (Exception e){
            Log.e(TAG, "getPulseOxiDates()", e);
            log.error("getPulseOxiDates() - ", e);
        }finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return strDates;
    }
    /**
     * Get graph range header data
     *
     * @param userId     user id
     * @param dateFormat selected date format
     * @return PulseOxiGraphData list
     */
    public ArrayList<PulseOxiGraphData> getPulseOxiGraphHeaderRanges(int userId, String dateFormat) {
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String tableName = "", whereClause = "", orderBy = "";
        String[] columns = null;
        ArrayList<PulseOxiGraphData> graphHeaders = new ArrayList<>();
        try {
            // Returns the periods that have averages, oldest first, within the same window as the
            // charts. The literals match the DAY, WEEK, MONTH and YEAR fields, including the
            // upper-case MONTH. Any other value leaves tableName empty and columns null, so the
            // query throws and an empty list is returned after logging.
            if (dateFormat.equals("Day")){
                tableName = "PODailyAverages";
                columns = new String[]{"Date", "date(Date)"};
                orderBy = columns[0];
            }else if (dateFormat.equals("Week")){
                tableName = "POWeeklyAverages";
                columns = new String[]{"WeekStartDate","WeekEndDate", "date(WeekStartDate) as Date"};
                orderBy = columns[0];
            }else if (dateFormat.equals("MONTH")){
                tableName = "POMonthlyAverages";
                // Months are ordered by the constructed first-of-month Date, so they sort by year
                // and then by month.
                columns = new String[]{"MONTH", "YEAR", "date(YEAR || '-' || substr('00' || MONTH, -2, 2) || '-01') AS Date"};
                orderBy = "Date";
            }else if (dateFormat.equals("Year")){
                tableName = "POYearlyAverages";
                columns = new String[]{"YEAR", "date(YEAR || '-01-01') as Date"};
                orderBy = columns[0];
            }

            whereClause = "UserId=" + userId + " AND ifnull(" + COL_IsDeleted + ",0) = 0 AND Date >= (SELECT date('now', 'start of year', '-3 year'))";

            cursor = db.query(tableName, columns, whereClause, null, null, null, orderBy);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    PulseOxiGraphData value = new PulseOxiGraphData();

                    // Daily headers return the stored Date text as it is. The other periods return
                    // the computed yyyy-MM-dd Date together with their own fields.
                    if (dateFormat.equals("Day")) {
                        value.setDate(cursor.getString(cursor.getColumnIndex(columns[0])));
                    } else if (dateFormat.equals("Week")) {
                        value.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        value.setWeekStartDate(cursor.getString(cursor.getColumnIndex(columns[0])));
                        value.setWeekEndDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                    } else if (dateFormat.equals("MONTH")) {
                        value.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        value.setMonth(cursor.getInt(cursor.getColumnIndex(columns[0])));
                        value.setYear(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    } else if (dateFormat.equals("Year")) {
                        value.setDate(cursor.getString(cursor.getColumnIndex("Date")));
                        value.setYear(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    }
                    graphHeaders.add(value);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getBloodpressureGraphHeaderRanges()", e);
            log.error("getBloodpressureGraphHeaderRanges() - ", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return graphHeaders;
    }

    /**
     * return the color value for the SpO2 grade
     * @return grade value
     */
    public int getSpo2Grade() {

        // Returns the same color resource on every call, with no SpO2 value involved. It requires
        // the Context given to the constructor.
        return context.getResources().getColor(R.color.round_green);
    }
    /**
     * Get all available pulse oximeter dates
     * @param userId user id
     * @return ArrayList<String>
     */
    public ArrayList<String> getPulseDates(int userId) {
        Cursor cursor;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<String> strDates = new ArrayList<String>();

        try {
            // Uses the same query and truncation as getPulseOxiDates, so the same repeated days
            // can appear.
            cursor = db.rawQuery("Select DISTINCT StartDate from POMeasurements where UserId = " + userId + " and IsDeleted=0 order by StartDate", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    strDates.add(cursor.getString(cursor.getColumnIndex("StartDate")).substring(0, 10));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }catch (Exception e){
            Log.e(TAG, "getPODates()", e);
            log.error("getPODates() - ", e);
        }finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return strDates;
    }

    /**
     * Get pulse oximeter measurements list between two start times
     * @param startTime start_date
     * @param endTime end_date
     * @param limit max number of records, no limit if 0 or less
     * @return POMeasurements list
     */
    public ArrayList<POMeasurements> getBloodPressureMeasurmentListFromStartDateToEndDate(String startTime, String endTime, int limit) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        POMeasurements POMeasurement;
        ArrayList<POMeasurements> POList = new ArrayList<>();

        try {
            String[] columns = {COL_POMeasurementID, COL_UserId, COL_StartDate, COL_StartTime, COL_EndDate, COL_EndTime, COL_PulseMaxVal, COL_PulseMinVal, COL_PulseAvgVal,
                    COL_SPO2MaxVal, COL_SPO2MinVal, COL_SPO2AvgVal, COL_Duration, COL_Comment, COL_IncludeInGraph, COL_IsAddedManually, COL_IsUpdatedManually,
                    COL_DeviceId, COL_CreatedDate, COL_UpdatedDate, COL_DeletedDate, COL_Revision, COL_IsDeleted, COL_GlobalTime, "IsNewRecord",
                    COL_Source, COL_UpdatedSource, COL_DeviceClientRelationshipId};

            // Selects readings of Constants.USER_ID whose StartTime lies between startTime and
            // endTime inclusive, compared as text. Rows where IsDeleted is NULL count as not
            // deleted.
            String whereClause = COL_UserId + " = " + Constants.USER_ID + " AND ifnull(" + COL_IsDeleted + ",0) = 0 AND " + COL_StartTime + " >= ? AND " + COL_StartTime + " <= ?";
            String[] whereArgs = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
            // A limit of 0 or less passes null as the query limit and returns all matches, newest
            // first. Otherwise at most limit rows are returned. Example: a limit of 5 with twelve
            // matches returns the five latest.
            if (limit <= 0) {
                cursor = db.query(TAB_POMeasurements,
                        columns,
                        whereClause,
                        whereArgs, null, null,
                        COL_StartTime + " DESC",
                        null);
            } else {
                cursor = db.query(TAB_POMeasurements,
                        columns,
                        whereClause,
                        whereArgs, null, null,
                        COL_StartTime + " DESC",
                        String.valueOf(limit));
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    POMeasurement = new POMeasurements();
                    POMeasurement.setPOMeasurementId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    POMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    POMeasurement.setStartDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    POMeasurement.setStartTime(cursor.getString(cursor.getColumnIndex(columns[3])));
                    POMeasurement.setEndDate(cursor.getString(cursor.getColumnIndex(columns[4])));
                    POMeasurement.setEndTime(cursor.getString(cursor.getColumnIndex(columns[5])));
                    POMeasurement.setPulseMaxVal(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    POMeasurement.setPulseMinVal(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    POMeasurement.setPulseAvgVal(cursor.getInt(cursor.getColumnIndex(columns[8])));
                    POMeasurement.setSPO2MaxVal(cursor.getInt(cursor.getColumnIndex(columns[9])));
                    POMeasurement.setSPO2MinVal(cursor.getInt(cursor.getColumnIndex(columns[10])));
                    POMeasurement.setSPO2AvgVal(cursor.getInt(cursor.getColumnIndex(columns[11])));
                    POMeasurement.setDuration(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    POMeasurement.setComment(cursor.getString(cursor.getColumnIndex(columns[13])));
                    POMeasurement.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[14])) == 1);
                    POMeasurement.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[15])) == 1);
                    POMeasurement.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[16])) == 1);
                    POMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[17])));
                    POMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[18])));
                    POMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[19])));
                    POMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[20])));
                    POMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(columns[21])));
                    POMeasurement.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[22])) == 1);
                    POMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[23])));
                    POMeasurement.setSource(cursor.getString(cursor.getColumnIndex(columns[25])));
                    POMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[26])));
                    POMeasurement.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(columns[27])));
                    POList.add(POMeasurement);
                }
            }
            cursor.close();
        }
        catch (Exception e){
            Log.e(TAG, "getPOMeasurmentListFromStartDateToEndDate()", e);
            log.error("getPOMeasurmentListFromStartDateToEndDate() - ", e);
        }finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return POList;
    }

    /**
     * Get the start time of day of the duration setting
     * @param DeviceClientRelationshipId duration setting id
     * @return time as HH:mm:ss, or 00:00:00 if no setting exists
     */
    public String getDayDurationTime(int DeviceClientRelationshipId){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String result = "";
        Cursor cursor;
        String[] columns = {"Duration", "StartTime"};
        // The argument is matched against DeviceClassDurationSettingId and concatenated into the
        // where clause. Only the first matching non-deleted row is read, and only its StartTime is
        // used.
        cursor = db.query("DeviceClassDurationSettings",
                columns,
                "DeviceClassDurationSettingId=" + DeviceClientRelationshipId+" AND IsDeleted=0"
                , null, null, null, null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            String firststartTime = cursor.getString(cursor.getColumnIndex(columns[1]));

            // StartTime is stored with a T separator, parsed in the device zone, and reduced to
            // its time of day: text ending T07:30:00 gives 07:30:00. With no matching row, the
            // result is midnight, 00:00:00.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = null;
            try {
                date = simpleDateFormat.parse(firststartTime);
            }
            catch (ParseException e)
            {
                Log.e(TAG,"getDayDurationTime()",e);
                log.error("getDayDurationTime() - ",e);
            }

            result = new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(date);
        }
        else {
            result = "00:00:00";
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * count Pulsemeasurements based on Date between two dates
     * @param startTime start_date
     * @param endTime   end_date
     * @return count
     */
    public int countPulseMeasurmentsFromStartDateToEndDate(String startTime, String endTime) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            // Uses the same user, deletion and inclusive text range rules as
            // getBloodPressureMeasurmentListFromStartDateToEndDate, so for equal arguments the
            // count equals that list's size when no limit is used. Errors are logged and give 0.
            cursor = db.query(TAB_POMeasurements,
                    new String[]{"COUNT(*) as count"},
                    COL_UserId + " = " + Constants.USER_ID + " AND ifnull(" + COL_IsDeleted + ",0) = 0 AND " + COL_StartTime + " >= ? AND " + COL_StartTime + " <= ?",
                    new String[]{String.valueOf(startTime), String.valueOf(endTime)}, null, null,
                    null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "countPOMeasurmentsFromStartDateToEndDate()", e);
            log.error("countPOMeasurmentsFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }
}
