/*
 * Stores and reads sleep records in a local SQLite database. Master rows live in SleepMaster,
 * their time-stamped detail rows in SleepDetails, and medication links in
 * MeasurementMedicationRef. Weekly, monthly and yearly averages are derived from master rows into
 * three average tables, which the graph queries read. Methods get the shared handle from
 * DatabaseManager.getInstance().openDatabase() and pair it with closeDatabase(), including when
 * one method calls another mid-way, as the insert, update and delete paths do. Local writes flag
 * rows as deleted instead of removing them, and queue a JSON copy of each touched row in
 * SynchronizationQueue; the ForSync variants write server values as given and queue no master
 * history. selectSleepInitialValuesByUserId is the one method that keeps results in the instance,
 * for the getters to return afterwards.
 */
package com.obbetia.connect.healthmanager.data.datahelper;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import android.content.ContentValues;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import android.database.sqlite.SQLiteStatement;
import java.text.ParseException;
import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.util.GraphUtilities;
import java.util.Calendar;

/**
 * One helper can serve many calls. Its Context is used only to turn cursors into JSON for the sync
 * queue. Its referenceDate, maxValue and minValue are overwritten by each successful
 * selectSleepInitialValuesByUserId call and keep their old values otherwise.
 */
public class SleepDataHelper {
    /**
     * Tag for android.util.Log; each error path writes the same message both there and to the
     * slf4j logger below.
     */
    private static final String TAG = "SleepDataHelper";
    private Context context;

    /**
     * Named slf4j logger "api_log", shared by every instance; it takes the error lines and the
     * debug progress lines of insertSleepMeasurements.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * The GRAPH codes use the same numbers the graph queries branch on: 0 or -1 read SleepMaster,
     * 1 the weekly, 2 the monthly and 3 the yearly averages.
     */
    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    /**
     * These strings equal the literals that getSleepGraphHeaderRanges and getChartGraphData
     * compare with; note that the month value is the upper-case "MONTH" while the others are
     * capitalised words.
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";

    /**
     * Written only by selectSleepInitialValuesByUserId, from a query over DeepSleep, LightSleep
     * and Awake, or through the setters. minValue starts at 0, maxValue at the double default 0,
     * and referenceDate starts out empty until a query finds dated rows.
     */
    private double minValue = 0;
    private double maxValue;
    private String referenceDate = "";

    public String getReferenceDate() {
        return referenceDate;
    }

    public void setReferenceDate(String referenceDate) {
        this.referenceDate = referenceDate;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    /**
     * Keeps the Context for the JSON conversion that manageHistory,
     * insertSleepDetailMeasurementHistory and the medication history methods do.
     */
    public SleepDataHelper(Context mContext) {
        context = mContext;
    }

    /**
     * Returns the user's live rows whose sleep day lies within startDate..endDate inclusive. The
     * result is an empty list when nothing matches, and null only when the query throws before the
     * list is created.
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserId(int userId, Date startDate, Date endDate) {
        ArrayList<SleepMeasurements> sleepMeasurementsArrayList = null;
        // The handle is taken before the try, so the finally block always has an open handle to
        // give back, even if the query fails.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String table = "SleepMaster";
            sleepMeasurementsArrayList = null;
            // The reads below look columns up as columns[0] to columns[20], so the order of this
            // array must stay in step with them.
            String[] columns = new String[]{
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };
            // ifnull treats a NULL IsDeleted as 0, so rows that never had the flag set still count
            // as live. Rows flagged deleted and rows outside the day range are left out.
            String selection = "UserId=? AND ifnull(IsDeleted,0) = 0 AND date(Date) >= ? AND date(Date) <= ?";
            // Only the day part of each bound is used, formatted in the device default locale, so
            // the times carried by startDate and endDate have no effect. For example, an endDate
            // late in a day still includes every row of that day, since date(Date) also drops the
            // time.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String[] selectionArgs = new String[]{String.valueOf(userId), dayFormat.format(startDate), dayFormat.format(endDate)};
            String groupBy = null;
            String having = null;
            // Sorted by the day the row was created, not by its sleep Date, so a record entered
            // late for an earlier night still comes first if it was created most recently. Rows
            // created on the same day come in an order the query does not fix.
            String orderBy = "date(CreatedDate) DESC";

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            sleepMeasurementsArrayList = new ArrayList<SleepMeasurements>();

            // Each row turns into one SleepMeasurements. The integer flags count as true only when
            // exactly 1; a NULL is read as 0 by getInt and so gives false.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    sleepMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    sleepMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    // The nullable text columns are copied only when non-null, so the object keeps
                    // its own values for them. Comment and Source are copied as they are, null
                    // included.
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        sleepMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        sleepMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    sleepMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {

                        sleepMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    sleepMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        sleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    sleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {

                        sleepMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }

                    sleepMeasurementsArrayList.add(sleepMeasurements);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepMeasurementsByUserId() - " + e);
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            // Closing only while the handle is still open pairs this close with the open above on
            // every path, whether or not the query threw.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurementsArrayList;
    }

    /**
     * Returns every live row, newest sleep day first and the larger SleepMasterId first within one
     * day; an empty list when there are none, null if the query throws.
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserId(int userId) {
        ArrayList<SleepMeasurements> sleepMeasurementsArrayList = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String table = "SleepMaster";
            sleepMeasurementsArrayList = null;
            String[] columns = new String[]{
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };
            String selection = "UserId=? AND ifnull(IsDeleted,0) = 0";
            // The bound user is Constants.USER_ID.
            String[] selectionArgs = new String[]{String.valueOf(Constants.USER_ID)};
            String groupBy = null;
            String having = null;
            // date(Date) groups rows by day, and SleepMasterId DESC then orders the rows that fall
            // on the same day, the larger id first.
            String orderBy = "date(Date) DESC, SleepMasterId DESC";


            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            sleepMeasurementsArrayList = new ArrayList<SleepMeasurements>();

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    sleepMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    sleepMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        sleepMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        sleepMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    sleepMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {

                        sleepMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    sleepMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        sleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    sleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {

                        sleepMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }

                    sleepMeasurementsArrayList.add(sleepMeasurements);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepMeasurementsByUserId() - " + e);
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurementsArrayList;
    }

    /**
     * Returns ids of the user's live rows, oldest sleep day first. The list is created only when
     * the cursor has rows, so a user with no live rows, or a failed query, gives null rather than
     * an empty list; callers must test for null.
     */
    public ArrayList<Integer> selectSleepMeasurementMasterIdsByUserId(int userId) {
        ArrayList<Integer> sleepMeasurementMasterIdsArrayList = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String table = "SleepMaster";
            sleepMeasurementMasterIdsArrayList = null;
            String[] columns = new String[]{
                    "SleepMasterId"
            };
            String selection = "UserId = ? and ifnull(IsDeleted,0) = 0";
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            String groupBy = null;
            String having = null;
            String orderBy = "date(Date)";

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            if (cursor != null && cursor.getCount() > 0) {
                sleepMeasurementMasterIdsArrayList = new ArrayList<Integer>();
                while (cursor.moveToNext()) {
                    sleepMeasurementMasterIdsArrayList.add(cursor.getInt(cursor.getColumnIndex(columns[0])));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepMeasurementMasterIdsByUserId() - " + e);
            log.error("selectSleepMeasurementMasterIdsByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurementMasterIdsArrayList;
    }

    /**
     * Returns the latest live, graph-included row of the user, or null when there is none or the
     * query fails. LIMIT 1 means the loop body runs at most once.
     */
    public SleepMeasurements selectLastSleepMeasurementByUserId(int userId) {
        SleepMeasurements sleepMeasurements = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String table = "SleepMaster";
            sleepMeasurements = null;
            String[] columns = new String[]{
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };
            // The two ifnull defaults differ in effect: a NULL IncludeInGraph leaves a row out, a
            // NULL IsDeleted keeps it in.
            String selection = "UserId=? AND ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0";
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            String groupBy = null;
            String having = null;
            // Only the day is compared, so when two qualifying rows share the latest day the one
            // returned is not fixed by the query.
            String orderBy = "date(Date) DESC";
            String limit = "1";

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    sleepMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    sleepMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        sleepMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        sleepMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    sleepMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {

                        sleepMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    sleepMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        sleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    sleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {

                        sleepMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectLastSleepMeasurementByUserId() - " + e);
            log.error("selectLastSleepMeasurementByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurements;
    }

    /**
     * Looks a row up by primary key alone, with no user or deletion filter, so a row already
     * flagged deleted is returned too; null when the id matches nothing.
     */
    public SleepMeasurements selectSleepMeasurementByMeasurementId(int sleepMeasurementId) {
        SleepMeasurements sleepMeasurements = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String table = "SleepMaster";
            sleepMeasurements = null;
            String[] columns = new String[]{
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };
            String selection = "SleepMasterId=?";
            String[] selectionArgs = new String[]{String.valueOf(sleepMeasurementId)};
            String groupBy = null;
            String having = null;
            String orderBy = null;

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    sleepMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    sleepMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null) {
                        sleepMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null) {
                        sleepMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    }
                    sleepMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null) {

                        sleepMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    }
                    sleepMeasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null) {
                        sleepMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    }
                    sleepMeasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null) {

                        sleepMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepMeasurementByMeasurementId() - " + e);
            log.error("selectSleepMeasurementByMeasurementId() - " + e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurements;
    }


    /**
     * @param MeasurementId is matched against the UserId column.
     * @return list of partially transferred, not deleted sleep master objects of that user, each with its sleep details.
     */
    public ArrayList<SleepMeasurements> selectPartiallySleepMeasurementByMeasurementId(int MeasurementId) {
        // The list made here is what returns when the user has no partial rows or the query
        // throws, so callers always get a non-null list.
        SQLiteDatabase sleepDatasase = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> partiallysleepMeasurementsList = new ArrayList<SleepMeasurements>();
        try {
            String[] paramArray = {String.valueOf(MeasurementId)};
            String[] param = {"SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource",
                    "IsPartiallyTransferData"};
            // ifnull makes a NULL IsPartiallyTransferData count as 0, so only rows explicitly
            // flagged 1 and not deleted are returned.
            String where = "UserId = ? AND  ifnull(IsDeleted,0) = 0 AND  ifnull(IsPartiallyTransferData,0) = 1";
            Cursor cursor = sleepDatasase.query("SleepMaster", param, where, paramArray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                partiallysleepMeasurementsList = new ArrayList<SleepMeasurements>();
                while (cursor.moveToNext()) {
                    SleepMeasurements sleepMeasurement = new SleepMeasurements();
                    sleepMeasurement.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(param[0])));
                    sleepMeasurement.setUserId(cursor.getInt(cursor.getColumnIndex(param[1])));
                    sleepMeasurement.setDate(cursor.getString(cursor.getColumnIndex(param[2])));
                    sleepMeasurement.setTotalSleep(cursor.getInt(cursor.getColumnIndex(param[3])));
                    sleepMeasurement.setDeepSleep(cursor.getInt(cursor.getColumnIndex(param[4])));
                    sleepMeasurement.setLightSleep(cursor.getInt(cursor.getColumnIndex(param[5])));
                    // The indexes are written as sums that point into param by position: 5 + 1 = 6
                    // is Awake, 5 + 9 = 14 is UpdatedDate, and 5 + 9 + 2 + 1 + 1 + 1 + 1 + 1 = 21
                    // is IsPartiallyTransferData. Reordering param shifts every read below.
                    sleepMeasurement.setAwake(cursor.getInt(cursor.getColumnIndex(param[5 + 1])));
                    sleepMeasurement.setGoalSleep(cursor.getInt(cursor.getColumnIndex(param[5 + 2])));
                    sleepMeasurement.setComment(cursor.getString(cursor.getColumnIndex(param[5 + 3])));
                    sleepMeasurement.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(param[5 + 4])) == 1));
                    sleepMeasurement.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(param[5 + 5])) == 1));
                    sleepMeasurement.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(param[5 + 6])) == 1));
                    sleepMeasurement.setDeviceId(cursor.getInt(cursor.getColumnIndex(param[5 + 7])));
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 8])) != null) {
                        sleepMeasurement.setCreatedDate(cursor.getString(cursor.getColumnIndex(param[5 + 8])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9])) != null) {
                        sleepMeasurement.setUpdatedDate(cursor.getString(cursor.getColumnIndex(param[5 + 9])));
                    }
                    sleepMeasurement.setRevision(cursor.getInt(cursor.getColumnIndex(param[5 + 9 + 1])));
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2])) != null) {
                        sleepMeasurement.setDeletedDate(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2])));
                    }
                    sleepMeasurement.setIsDeleted((cursor.getInt(cursor.getColumnIndex(param[5 + 9 + 2 + 1])) == 1));
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1])) != null) {
                        sleepMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1])));
                    }
                    sleepMeasurement.setSource(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1])));
                    if (cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1 + 1])) != null) {
                        sleepMeasurement.setUpdatedSource(cursor.getString(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1 + 1])));
                    }
                    sleepMeasurement.setIsPartiallyTransferData((cursor.getInt(cursor.getColumnIndex(param[5 + 9 + 2 + 1 + 1 + 1 + 1 + 1])) == 1));
                    // The details are read while this cursor is still open, through a nested open
                    // and close of the database. They arrive ordered by Datetime and include
                    // detail rows already flagged deleted.
                    sleepMeasurement.getSleepDetails().addAll(selectSleepDetailsByMasterId(sleepMeasurement.getSleepMasterId()));
                    partiallysleepMeasurementsList.add(sleepMeasurement);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "SelectPartiallySleepMeasurementByMeasurementId() - " + e);
            log.error("SelectPartiallySleepMeasurementByMeasurementId() - " + e);
        } finally {
            if (sleepDatasase != null && sleepDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return partiallysleepMeasurementsList;
    }

    /**
     * @param sleepDo specific sleep object.
     * @return number of time when is there duplicate record.
     */
    private int checkForDuplicateByUserId(SleepMeasurements sleepDo) {
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        int nDuplicate = 0;
        try {
            // Date is compared as an exact string, not as a day. A second record for the same user
            // on the same day but at another time is therefore not counted; only an identical
            // timestamp is.
            String[] paramArray = {String.valueOf(sleepDo.getUserId()), sleepDo.getDate()};
            String[] param = {"count(*)"};
            String where = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0";
            Cursor cursor = sleepDatabase.query("SleepMaster", param, where, paramArray, null, null, null);
            // count(*) always yields one row, so nDuplicate is 0 both when nothing matches and
            // when the query throws, and callers then go ahead as if no duplicate existed.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                nDuplicate = cursor.getInt(cursor.getColumnIndex(param[0]));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkForDuplicateByUserId() - " + e);
            log.error("checkForDuplicateByUserId() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return nDuplicate;
    }


    /**
     * @param sourceTime of the measurements which has to check for already exists or no.
     * @return global Time which is assigned to the server.
     */
    public String checkMeasurementAlreadyExists(String sourceTime) {
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        String strGloablTime = null;
        try {
            String[] paramArray = {sourceTime};
            String[] param = {"GlobalTime"};
            // Matches on Source alone, across all users and including deleted rows, and returns
            // the GlobalTime of the first match. The result is null when no row matches, when that
            // row's GlobalTime is NULL, or when the query fails.
            String where = "Source = ?";
            Cursor cursor = sleepDatabase.query("SleepMaster", param, where, paramArray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                strGloablTime = cursor.getString(cursor.getColumnIndex(param[0]));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkMeasurementAlreadyExists() - " + e);
            log.error("checkMeasurementAlreadyExists() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return strGloablTime;
    }

    /**
     * @param sleepMeasurement is the data to insert locally after sync
     * @return @SleepMeasurement sleepMeasurement object from local database.
     */
    public SleepMeasurements checkDuplicateForInsertWhileSync(SleepMeasurements sleepMeasurement) {
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        // This object is returned whether or not a match exists. With no match none of its setters
        // run, so callers can tell the cases apart only by comparing with the values a new
        // SleepMeasurements holds.
        SleepMeasurements SleepMeasurement = new SleepMeasurements();
        try {
            // Uses only the Date of the passed object. The user comes from Constants.USER_ID, and
            // the first live row with that exact Date string is taken when there are several.
            String whereCondition = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0";
            String[] selectionCondition = {String.valueOf(Constants.USER_ID), sleepMeasurement.getDate()};
            String[] columns = {"SleepMasterId",
                    "GlobalTime",
                    "Source"};
            Cursor cursor = sleepDatabase.query("SleepMaster", columns, whereCondition, selectionCondition, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                SleepMeasurement.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                SleepMeasurement.setSource(cursor.getString(cursor.getColumnIndex(columns[2])));
                if (cursor.getString(cursor.getColumnIndex(columns[1])) != null) {
                    SleepMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[1])));
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkDuplicateForInsertWhileSync() - " + e);
            log.error("checkDuplicateForInsertWhileSync() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurement;
    }

    /**
     * @param sleepMeasurement is the data to update locally after sync
     * @return @SleepMeasurement sleepMeasurement object from local database.
     */
    public SleepMeasurements checkDuplicateForUpdateWhileSync(SleepMeasurements sleepMeasurement) {
        SQLiteDatabase sleepDatabase = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements SleepMeasurement = new SleepMeasurements();
        try {
            // Like checkDuplicateForInsertWhileSync, but rows carrying the incoming Source are
            // skipped, so the record being updated is not found as its own duplicate. A null
            // Source cannot be bound as an argument; the query then throws and the empty object is
            // returned.
            String whereCondition = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0 AND Source <> ?";
            String[] selectionCondition = {String.valueOf(Constants.USER_ID), sleepMeasurement.getDate(), sleepMeasurement.getSource()};
            String[] columns = {"SleepMasterId",
                    "GlobalTime"};
            Cursor cursor = sleepDatabase.query("SleepMaster", columns, whereCondition, selectionCondition, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                SleepMeasurement.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                if (cursor.getString(cursor.getColumnIndex(columns[1])) != null) {
                    SleepMeasurement.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[1])));
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkDuplicateForUpdateWhileSync() - " + e);
            log.error("checkDuplicateForUpdateWhileSync() - " + e);
        } finally {
            if (sleepDatabase != null && sleepDatabase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return SleepMeasurement;
    }

    /**
     * @param sleepDo specific sleep object.
     * @return number of time when is there duplicate record.
     */
    public int checkDuplicateForUpdate(SleepMeasurements sleepDo) {
        SQLiteDatabase sleepDatasase = DatabaseManager.getInstance().openDatabase();
        int nDuplicate = 0;
        try {
            String[] paramArray = {String.valueOf(sleepDo.getUserId()), sleepDo.getDate(), String.valueOf(sleepDo.getSleepMasterId())};
            String[] param = {"count(*)"};
            // Excluding the row's own id lets an edit keep its Date. Any other live row of the
            // same user with the exact same Date string makes the count non-zero.
            String where = "UserId=? AND Date=? AND ifnull(IsDeleted,0) = 0 AND SleepMasterId <> ?";
            Cursor cursor = sleepDatasase.query("SleepMaster", param, where, paramArray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                nDuplicate = cursor.getInt(cursor.getColumnIndex(param[0]));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkDuplicateForUpdate() - " + e);
            log.error("checkDuplicateForUpdate() - " + e);
        } finally {
            if (sleepDatasase != null && sleepDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return nDuplicate;
    }

    /**
     * @param sleepMasterId is a sleepMaster id.
     * @return sleepDetailList a list of sleepDetail object.
     */
    public ArrayList<SleepDetails> selectSleepDetailsByMasterId(int sleepMasterId) {
        SQLiteDatabase wakeUpDatasase = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepDetails> sleepDetailList = new ArrayList<SleepDetails>();
        try {
            String[] param = {"SleepDetailId",
                    "SleepMasterId",
                    "UserId",
                    "Datetime",
                    "ByteValue",
                    "SleepMode",
                    "DeviceId",
                    "CreatedDate",
                    "GlobalTime",
                    "Source",
                    "IsDeleted"};
            // There is no IsDeleted filter, so detail rows flagged by deleteSleepDetail come back
            // too, with isDeleted set. deleteSleepDetail relies on this to re-read the rows it has
            // just flagged and queue them.
            String where = "SleepMasterId=?";
            String[] paraAarray = {String.valueOf(sleepMasterId)};
            // Datetime is sorted as text, which matches time order as long as every value uses the
            // same fixed-width layout.
            Cursor cursor = wakeUpDatasase.query("SleepDetails", param, where, paraAarray, null, null, "Datetime");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SleepDetails wakeUpObj = new SleepDetails();
                    wakeUpObj.setSleepDetailId(cursor.getInt(cursor.getColumnIndex(param[0])));
                    wakeUpObj.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(param[1])));
                    wakeUpObj.setUserId(cursor.getInt(cursor.getColumnIndex(param[2])));
                    wakeUpObj.setDatetime(cursor.getString(cursor.getColumnIndex(param[3])));
                    wakeUpObj.setByteValue(cursor.getInt(cursor.getColumnIndex(param[3 + 1])));
                    wakeUpObj.setSleepMode(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1])));
                    wakeUpObj.setDeviceId(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1])));
                    if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])) != null) {
                        wakeUpObj.setCreatedDate(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])) != null) {
                        wakeUpObj.setGlobalTime(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])));
                    }
                    if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])) != null) {
                        wakeUpObj.setSource(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])));
                    }
                    // Any positive IsDeleted counts as deleted here, while the master-row readers
                    // need exactly 1.
                    wakeUpObj.setIsDeleted((cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1 + 1])) > 0));
                    sleepDetailList.add(wakeUpObj);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepDetailsByMasterId() - " + e);
            log.error("selectSleepDetailsByMasterId() - " + e);
        } finally {
            if (wakeUpDatasase != null && wakeUpDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepDetailList;
    }


    /**
     * @param sleepDetailId is a sleepdetail id.
     * @return wakeUpObj the not deleted sleepDetail object with that id, or null if there is none.
     */
    public SleepDetails selectSleepDetailsBySleepDetailId(int sleepDetailId) {
        SQLiteDatabase wakeUpDatasase = DatabaseManager.getInstance().openDatabase();
        SleepDetails wakeUpObj = null;
        try {
            String[] param = {"SleepDetailId",
                    "SleepMasterId",
                    "UserId",
                    "Datetime",
                    "ByteValue",
                    "SleepMode",
                    "DeviceId",
                    "CreatedDate",
                    "GlobalTime",
                    "Source",
                    "IsDeleted"};
            // Unlike selectSleepDetailsByMasterId, deleted detail rows are hidden here, so a
            // flagged id returns null and any object returned has isDeleted false.
            String where = "SleepDetailId = ? And ifNull(IsDeleted, 0) = 0";
            String[] paraAarray = {String.valueOf(sleepDetailId)};
            Cursor cursor = wakeUpDatasase.query("SleepDetails", param, where, paraAarray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                wakeUpObj = new SleepDetails();
                wakeUpObj.setSleepDetailId(cursor.getInt(cursor.getColumnIndex(param[0])));
                wakeUpObj.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(param[1])));
                wakeUpObj.setUserId(cursor.getInt(cursor.getColumnIndex(param[2])));
                wakeUpObj.setDatetime(cursor.getString(cursor.getColumnIndex(param[3])));
                wakeUpObj.setByteValue(cursor.getInt(cursor.getColumnIndex(param[3 + 1])));
                wakeUpObj.setSleepMode(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1])));
                wakeUpObj.setDeviceId(cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1])));
                if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])) != null) {
                    wakeUpObj.setCreatedDate(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1])));
                }
                if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])) != null) {
                    wakeUpObj.setGlobalTime(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1])));
                }
                if (cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])) != null) {
                    wakeUpObj.setSource(cursor.getString(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1])));
                }
                wakeUpObj.setIsDeleted((cursor.getInt(cursor.getColumnIndex(param[3 + 1 + 1 + 1 + 1 + 1 + 1 + 1])) > 0));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepDetailsBySleepDetailId() - " + e);
            log.error("selectSleepDetailsBySleepDetailId() - " + e);
        } finally {
            if (wakeUpDatasase != null && wakeUpDatasase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return wakeUpObj;
    }

    /**
     * @param sleepDO is the object of @SleepMeasurements
     * @return rowId of the inserted record, 0 if a duplicate exists or an error occurs, -1 if the insert fails
     */
    public int insertSleepMeasurement(SleepMeasurements sleepDO) {
        SQLiteDatabase sleepDataBase = DatabaseManager.getInstance().openDatabase();
        int rowId = 0;
        try {
            // The duplicate check runs its own open and close inside this method's open. A live
            // row of the same user with the exact same Date string skips the insert and leaves
            // rowId at 0.
            int nDuplicate = checkForDuplicateByUserId(sleepDO);
            if (nDuplicate == 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("UserId", sleepDO.getUserId());
                contentValues.put("Date", sleepDO.getDate());
                contentValues.put("TotalSleep", sleepDO.getTotalSleep());
                contentValues.put("DeepSleep", sleepDO.getDeepSleep());
                contentValues.put("LightSleep", sleepDO.getLightSleep());
                contentValues.put("Awake", sleepDO.getAwake());
                contentValues.put("GoalSleep", sleepDO.getGoalSleep());

                contentValues.put("Comment", sleepDO.getComment());
                // Booleans put into ContentValues are stored as 1 or 0, which is what the readers
                // in this class compare against.
                contentValues.put("IsAddedManually", sleepDO.isIsAddedManually());
                contentValues.put("IncludeInGraph", sleepDO.isIncludeInGraph());
                contentValues.put("IsUpdatedManually", sleepDO.isIsUpdatedManually());

                contentValues.put("DeviceId", sleepDO.getDeviceId());
                contentValues.put("CreatedDate", sleepDO.getCreatedDate());
                contentValues.put("IsDeleted", sleepDO.isIsDeleted());

                contentValues.put("GlobalTime", sleepDO.getGlobalTime());
                contentValues.put("Source", sleepDO.getSource());

                // Unlike insertSleepMeasurements, this path keeps the caller's CreatedDate,
                // GlobalTime and Source. It writes no IsPartiallyTransferData, stores no details
                // and queues no history.
                rowId = (int) sleepDataBase.insert("SleepMaster", null, contentValues);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertSleepMeasurement() - " + e);
            log.error("insertSleepMeasurement() - " + e);
        } finally {
            if (sleepDataBase != null && sleepDataBase.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return rowId;
    }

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
            getSleepMeasurementMaxValue();
            ArrayList<SleepMeasurements> finalDataList = new ArrayList<>();
            ArrayList<SleepDetails> finalDetailList = new ArrayList<>();

            log.debug("Sleep DataTransfer : Checking duplicate records.");
            // All records are checked against the table before any is inserted. Two entries in
            // sleepMeasList with the same user and Date therefore both pass and both get stored.
            for (SleepMeasurements sleepMeasurements : sleepMeasList) {
                int isDuplicate = checkForDuplicateByUserId(sleepMeasurements);

                if (isDuplicate == 0) {
                    finalDataList.add(sleepMeasurements);
                }
            }
            log.debug("Sleep DataTransfer : Duplicate check complete.");
            log.debug("Sleep DataTransfer : Transfered measurements : " + sleepMeasList.size());
            // For example, 10 records passed with 3 already stored log 10 transferred, 3 duplicate
            // and 7 new.
            log.debug("Sleep DataTransfer : Duplicate measurements : " + (sleepMeasList.size() - finalDataList.size()));
            log.debug("Sleep DataTransfer : New measurements : " + finalDataList.size());

            log.debug("Sleep DataTransfer : Storing measurements in database.");
            for (SleepMeasurements sleep : finalDataList) {
                ContentValues values = new ContentValues();
                sleep.setRevision(1);
                // The number comes from the largest SleepMasterId, read fresh on every pass. After
                // each successful insert that maximum has grown, so successive records feed
                // different values to getRecordNumber. The record's own Source is overwritten,
                // which the caller's objects also see.
                String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SLM" + Utilities.getRecordNumber(getSleepMeasurementMaxValue());
                sleep.setSource(source);

                // One instant gives both stamps: CreatedDate in device local time as yyyy-MM-dd
                // HH:mm:ss, and GlobalTime in UTC as yyyy-MM-dd'T'HH:mm:ss with no zone suffix.
                Date date = new Date();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String dateString = dateFormat.format(date);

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
                // New rows always start live and take their CreatedDate and GlobalTime from this
                // device's clock, whatever the incoming objects carry; IsPartiallyTransferData is
                // written from the object.
                values.put("IsDeleted", false);
                values.put("GlobalTime", globalTime);
                values.put("Source", sleep.getSource());
                values.put("IsPartiallyTransferData", sleep.isIsPartiallyTransferData());

                // insert returns -1 on failure, so only positive ids are counted, queued by
                // manageHistory and given their detail rows.
                int rowId = (int) database.insert("SleepMaster", null, values);

                if (rowId > 0) {
                    insertedRecordCount = insertedRecordCount + 1;

                    //Manage history
                    manageHistory(rowId);

                    // The details can only be stored after the master row exists, because each one
                    // must carry the new SleepMasterId. By this point the master row has already
                    // been queued.
                    ArrayList<SleepDetails> sleepDetailList = sleep.getSleepDetails();

                    for (SleepDetails sleepDetails : sleepDetailList) {
                        sleepDetails.setSleepMasterId(rowId);
                        finalDetailList.add(sleepDetails);
                    }

                    // finalDetailList holds one master's details at a time and is cleared after
                    // each call, so one insertSleepDetails call never mixes details of two master
                    // rows.
                    insertSleepDetails(finalDetailList);

                    finalDetailList.clear();
                }
            }
            log.debug("Sleep DataTransfer : Measurements stored into database.");
            log.debug("Sleep DataTransfer : Stored measurements : " + insertedRecordCount);
            log.debug("Sleep DataTransfer : Storing Sleep Details in database.");
            log.debug("Sleep DataTransfer : Sleep Details stored into database.");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "InsertSleepMeasurements() - " + e);
            log.error("InsertSleepMeasurements() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        // The count covers master rows only. No transaction is started here, so an exception part
        // way through leaves the rows already written in place and returns the count reached so
        // far.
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

        // Server records keep their own CreatedDate, IsDeleted, GlobalTime and Source. Nothing is
        // queued for sync, and IsPartiallyTransferData is not written.
        ArrayList<SleepMeasurements> finalDataList = new ArrayList<>();
        ArrayList<SleepDetails> finalDetailList = new ArrayList<>();

        try {

            for (SleepMeasurements sleepMeasurements : sleepMeasList) {
                // Same pre-filter as insertSleepMeasurements: each record is checked only against
                // rows already stored, by user and exact Date string, before any insert runs.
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
                values.put("CreatedDate", sleep.getCreatedDate());
                values.put("IsDeleted", sleep.isIsDeleted());
                values.put("GlobalTime", sleep.getGlobalTime());
                values.put("Source", sleep.getSource());

                int rowId = (int) database.insert("SleepMaster", null, values);

                if (rowId > 0) {
                    insertedRecordCount = insertedRecordCount + 1;

                    // A null detail list is tolerated here, and an empty one skips the detail
                    // insert altogether.
                    if (sleep.getSleepDetails() != null) {
                        ArrayList<SleepDetails> sleepDetailList = sleep.getSleepDetails();

                        for (SleepDetails sleepDetails : sleepDetailList) {
                            sleepDetails.setSleepMasterId(rowId);
                            finalDetailList.add(sleepDetails);
                        }
                    }

                    if (finalDetailList.size() > 0) {
                        // insertSleepDetailForSync keeps each detail's own stamps and Source and
                        // queues nothing. The list is cleared so the next master row starts with
                        // an empty batch.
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

        getSleepDetailMaxValue();

        // All details of one call share a single CreatedDate and GlobalTime taken before the loop,
        // so a batch inserted over several seconds still carries the time the call began.
        Date date = new Date();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateString = dateFormat.format(date);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String globalTime = formatter.format(date);

        try {
            for (SleepDetails details : sleepDetailsList) {
                // The Source ends in a number built from the largest SleepDetailId, re-read on
                // each pass, so successive details get different inputs. The detail object's
                // Source is overwritten, which the caller's list also sees.
                String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SLD" + Utilities.getRecordNumber(getSleepDetailMaxValue());
                details.setSource(source);

                ContentValues values = new ContentValues();

                values.put("SleepMasterId", details.getSleepMasterId());
                values.put("UserId", details.getUserId());
                values.put("Datetime", details.getDatetime());
                values.put("ByteValue", details.getByteValue());
                values.put("SleepMode", details.getSleepMode());
                values.put("DeviceId", details.getDeviceId());
                values.put("CreatedDate", dateString);
                values.put("GlobalTime", globalTime);
                values.put("Source", details.getSource());

                // IsDeleted is not written, so a new detail row starts with whatever the table
                // defines for that column. The readers treat NULL or 0 as live.
                int rowId = (int) database.insert("SleepDetails", null, values);

                if (rowId > 0) {
                    // Each stored detail is queued at once, with its own nested open and close of
                    // the database.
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
            // Writes each detail with the values it carries, Source and stamps included. It counts
            // inserts that returned a positive id; a failure stops the loop and returns the count
            // reached so far.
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
            // The detail row is read back with every column after the write, so the queued JSON
            // shows the stored state rather than the caller's object.
            Cursor cursor = database.query("SleepDetails", null, "SleepDetailId =?", new String[]{String.valueOf(sleepDetailId)}, null, null, null);
            String jsonResponse = CommonDataHelper.getJSONString(context, cursor);

            ContentValues values = new ContentValues();

            // The queue row is tagged with the current user and the table name. TableName is what
            // tells SleepMaster, SleepDetails and MeasurementMedicationRef entries apart in
            // SynchronizationQueue.
            values.put("UserId", Constants.USER_ID);
            values.put("TableName", "SleepDetails");
            values.put("RecordData", jsonResponse);

            database.insert("SynchronizationQueue", null, values);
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
            // The duplicate check ignores this row itself. Any other live row of the user with the
            // exact new Date string blocks the whole update and returns 0, including the detail
            // time shift below.
            int isDuplicate = checkDuplicateForUpdate(sleepMeasurements);

            if (isDuplicate == 0) {
                ContentValues values = new ContentValues();

                // UserId, DeviceId, CreatedDate, Source, IsAddedManually and the deletion fields
                // stay as stored. Revision, UpdatedDate, GlobalTime and UpdatedSource are taken
                // from the caller as given, so the caller must fill them.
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

                // Matches by primary key only, so a row already flagged deleted is still updated
                // and queued.
                updatedRecordCount = database.update("SleepMaster", values, "SleepMasterId=?", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});

                if (updatedRecordCount > 0) {
                    //Manage history
                    manageHistory(sleepMeasurements.getSleepMasterId());
                }

                // The detail timestamps are shifted whenever the flag is set and no duplicate was
                // found, even if the master update above matched no row.
                if (isAutoDateTimeEnable) {
                    //Shift the detail timestamps directly in the table by the given number of days
                    String days = String.valueOf(numberOfDays);

                    // SQLite date modifiers take a signed day count: 3 becomes '+3 day' and -2
                    // stays '-2 day'. 0 gives '0 day', which leaves DateTime unchanged but still
                    // restamps GlobalTime.
                    if (numberOfDays > 0) {
                        days = String.valueOf("+" + numberOfDays);
                    }

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String globalTime = formatter.format(new Date());

                    // datetime() rewrites each DateTime as YYYY-MM-DD HH:MM:SS. A value in another
                    // layout comes back in that layout, and one SQLite cannot read becomes NULL.
                    database.execSQL("update SleepDetails Set DateTime = datetime(DateTime, '" + days + " day'), GlobalTime = '" + globalTime + "' where SleepMasterId = " + sleepMeasurements.getSleepMasterId());

                    // Adds the row in SynchronizationQueue for update records
                    ArrayList<SleepDetails> sleepDetailsList = selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId());

                    // The re-read includes detail rows flagged deleted, so those are queued again
                    // with their shifted times.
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

            // Rows are matched by Source, the identifier the record carries between devices, not
            // by local id. A Source that matches no row changes nothing and raises no error. A
            // null Source cannot be bound; it throws and stops the remaining records.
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
                values.put("DeletedDate", sleepMeasurements.getDeletedDate());
                // IsDeleted and DeletedDate come from the incoming record, so a record deleted
                // elsewhere is flagged here. Its detail rows are touched only if the record
                // carries details.
                values.put("IsDeleted", sleepMeasurements.isIsDeleted());
                values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

                // No history is queued, since these values arrive from the server rather than
                // being changed locally.
                database.update("SleepMaster", values, "Source = ?", new String[]{sleepMeasurements.getSource()});

                if (sleepMeasurements.getSleepDetails() != null && sleepMeasurements.getSleepDetails().size() > 0) {
                    ArrayList<SleepDetails> sleepDetails = sleepMeasurements.getSleepDetails();
                    // Details of all records are gathered and updated in one call after the loop.
                    // Each detail is matched by its own Source, so the SleepMasterId on the detail
                    // objects plays no part.
                    sleepDetailsArrayList.addAll(sleepDetails);
                }
            }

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

                values.put("DateTime", details.getDatetime());
                values.put("ByteValue", details.getByteValue());
                values.put("SleepMode", details.getSleepMode());
                values.put("DeviceId", details.getDeviceId());
                values.put("CreatedDate", details.getCreatedDate());
                values.put("GlobalTime", details.getGlobalTime());

                // Rows are found by Source. Their Source, SleepMasterId, UserId and IsDeleted stay
                // as stored; a Source matching no row is skipped silently.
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
            // source is dereferenced below, so a null Source throws before anything is written and
            // the method returns 0.
            String source = sleepMeasurements.getSource();

            Date date = new Date();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String dateString = dateFormat.format(date);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globalTime = formatter.format(date);

            // Keep the record part of the source and prefix it with this app and device
            String updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source.substring(source.indexOf("SLM"), source.length());

            // If Source contains no "SLM", indexOf gives -1 and the substring above throws before
            // these setters run, so nothing is flagged. Otherwise the part from "SLM" onward is
            // kept behind this device's prefix. The passed object is changed too, so the caller
            // sees the new stamps.
            sleepMeasurements.setDeletedDate(dateString);
            sleepMeasurements.setGlobalTime(globalTime);
            sleepMeasurements.setUpdatedSource(updatedSource);

            ContentValues values = new ContentValues();

            values.put("IsDeleted", true);
            values.put("DeletedDate", sleepMeasurements.getDeletedDate());
            values.put("GlobalTime", sleepMeasurements.getGlobalTime());
            values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

            // The live-row condition makes a second delete of the same row match nothing. That
            // call returns 0 and queues no second master entry.
            updatedRecordCount = database.update("SleepMaster", values, "SleepMasterId = ? And ifnull(IsDeleted,0) = 0", new String[]{String.valueOf(sleepMeasurements.getSleepMasterId())});

            // Master history is queued only when the flag changed here. The detail rows are
            // flagged and queued on every call, even when the master was already deleted.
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

        return updatedRecordCount;
    }

    /**
     * Flags the row like deleteSleepMeasurement, with the same Source rewrite and stamps, but
     * queues no history for the master row; deleteSleepDetail still queues each detail row.
     */
    public int deleteSleepMeasurementForSync(SleepMeasurements sleepMeasurements) {
        int count = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String updateSource = sleepMeasurements.getSource();
            Date utcDate = new Date();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String deletedDate = dateFormat.format(utcDate);

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globalTime = utcFormat.format(utcDate);

            // Throws when Source lacks "SLM"; the catch below then leaves count at 0, and the
            // details are not touched.
            String sleepMasterIndex = updateSource.substring(updateSource.indexOf("SLM"), updateSource.length());
            updateSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + sleepMasterIndex;

            sleepMeasurements.setDeletedDate(deletedDate);
            sleepMeasurements.setGlobalTime(globalTime);
            sleepMeasurements.setUpdatedSource(updateSource);

            String whereClause = "SleepMasterId = ? And ifnull(IsDeleted,0) = 0";

            ContentValues values = new ContentValues();
            values.put("IsDeleted", true);
            values.put("DeletedDate", sleepMeasurements.getDeletedDate());
            values.put("GlobalTime", sleepMeasurements.getGlobalTime());
            values.put("UpdatedSource", sleepMeasurements.getUpdatedSource());

            count = database.update("SleepMaster", values, whereClause, new String[]{
                    String.valueOf(sleepMeasurements.getSleepMasterId())});

            // Runs whether or not the master update matched a row.
            deleteSleepDetail(sleepMeasurements.getSleepMasterId());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteSleepMeasurement() - " + e);
            log.error("deleteSleepMeasurement() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return count;
    }

    /**
     * Flags every detail row of the master as deleted, including rows already flagged, and
     * restamps their GlobalTime. It then queues each one. The return value is 0 on every path.
     */
    public int deleteSleepDetail(int pSleepMasterId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat isoFormat;
        String isoDate;
        ContentValues values;

        try {
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // One UTC stamp, to the second, is shared by all detail rows of this master.
            isoDate = isoFormat.format(new Date());

            values = new ContentValues();
            values.put("IsDeleted", true);
            values.put("GlobalTime", isoDate);

            String whereClause = "SleepMasterId = ?";
            database.update("SleepDetails", values, whereClause, new String[]{String.valueOf(pSleepMasterId)});
            
            /* update the History (SleepDetailMeasurementHistory) of  SleepDetail for sync */
            for (SleepDetails sleepDetails : selectSleepDetailsByMasterId(pSleepMasterId)) {     		/* this object have also SleepDetailId */
            	// Each detail is re-read by id when it is queued, so its JSON carries the new
            	// IsDeleted and GlobalTime. This works because selectSleepDetailsByMasterId
            	// returns flagged rows as well.
            	insertSleepDetailMeasurementHistory(sleepDetails.getSleepDetailId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteSleepDetail() - " + e);
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return 0;
    }

    /**
     * Flags only the master's live detail rows and returns how many changed. When none changed,
     * nothing is queued.
     */
    public int deleteSleepDetail1(SleepMeasurements sleepMeasurements) {
        int insertCount = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SimpleDateFormat isoFormat;
        String isoDate;
        ContentValues values;

        try {
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            isoDate = isoFormat.format(new Date());

            values = new ContentValues();
            values.put("IsDeleted", true);
            values.put("GlobalTime", isoDate);

            String whereClause = "SleepMasterId = ? and ifnull(IsDeleted,0) = 0";
            insertCount = database.update("SleepDetails", values, whereClause, new String[]{
                    String.valueOf(sleepMeasurements.getSleepMasterId())});
            
            /* update the History (SleepDetailMeasurementHistory) of  SleepDetail for sync */
            if(insertCount > 0) {
            	for (SleepDetails sleepDetails : selectSleepDetailsByMasterId(sleepMeasurements.getSleepMasterId())) {
            		// Only rows whose GlobalTime equals the stamp just written are queued, which
            		// picks out the rows this update touched and leaves rows deleted in earlier
            		// calls alone.
            		if (isoDate.equals(sleepDetails.getGlobalTime()))
            			insertSleepDetailMeasurementHistory(sleepDetails.getSleepDetailId());
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteSleepDetail() - " + e);
            log.error("deleteSleepDetail() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return insertCount;
    }

    /**
     * Deletes at most two weeks, the one holding startDate and the one holding endDate, not the
     * weeks between them. The matching insert rebuilds those same weeks.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        String sql;

        try {
            String sqlAvg = "Select * from SleepWeeklyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            // The count check only skips the delete when the user has no weekly rows at all. The
            // Select * cursor is used for nothing else.
            if (cursor.getCount() > 0) {
                // The week boundaries must match the ones the inserts use. With FIRST_DAY_OF_WEEK
                // 0, 'weekday 6' moves a date forward to its Saturday (a Saturday stays put) and
                // '-6 days' goes back to the Sunday that starts the week. Otherwise 'weekday 0'
                // finds the Sunday and '-6 days' gives the Monday. A Wednesday thus maps to the
                // Sunday three days before it, or to the Monday two days before.
                if (Constants.FIRST_DAY_OF_WEEK == 0) {
                    sql = "Delete from SleepWeeklyAverages where WeekStartDate in (date(?, 'start of day', 'weekday 6', '-6 days'), date(?, 'start of day', 'weekday 6', '-6 days')) and UserId = " + userId;
                } else {
                    sql = "Delete from SleepWeeklyAverages where WeekStartDate in (date(?, 'start of day', 'weekday 0', '-6 days'), date(?, 'start of day', 'weekday 0', '-6 days')) and UserId = " + userId;
                }
                // The two dates are bound as arguments; userId, an int, is placed in the SQL text.
                database.execSQL(sql, new Object[]{startDate, endDate});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepWeeklyAverageOfUser() - " + e);
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes only the month of startDate and the month of endDate. strftime('%Y') and
     * strftime('%m') give the year and the zero-padded month as text, and '==' means the same as
     * '=' in SQLite.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Select * from SleepMonthlyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                String sql = "Delete from SleepMonthlyAverages where ((Year = strfTime('%Y', ?) and " +
                        "Month =strfTime('%m', ?)) or (Year == strfTime('%Y', ?) and Month = strfTime('%m', ?))) and UserId = " + userId;
                database.execSQL(sql, new Object[]{startDate, startDate, endDate, endDate});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepMonthlyAverageOfUser() - " + e);
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes only the year rows of startDate's year and endDate's year; both equal when the range
     * lies within one year, so one year is removed.
     */
    public void deleteSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Select * from SleepYearlyAverages where UserId=" + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                String sql = "Delete from SleepYearlyAverages where Year in (strfTime('%Y', ?),strfTime('" +
                        "%Y', ?)) and UserId = " + userId;
                database.execSQL(sql, new Object[]{startDate, endDate});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepYearlyAverageOfUser() - " + e);
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Rebuilds the same one or two weeks that the range delete removed, from live rows with
     * IncludeInGraph exactly 1 (NULL is left out). Each week becomes one row with WeekStartDate,
     * WeekEndDate six days later, and avg() of each measure, so the stored values can be
     * fractional.
     */
    public void insertSleepWeeklyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql;
        try {
            if (Constants.FIRST_DAY_OF_WEEK == 0) {
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        "Select UserId, " +
                        "date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 6') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, " +
                        "avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake " +
                        ",avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where date(Date, 'start of day', 'weekday 6', '-6 days') in " +
                        "(date(?, 'start of day', 'weekday 6', '-6 days'),date(?, 'start of day', 'weekday 6', '-6 days')) " +
                        " and UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 6', '-6 days') " +
                        "Order by 2,4";
            } else {
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        " Select UserId, " +
                        "date(Date, 'start of day', 'weekday 0', " +
                        "'-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 0') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake ," +
                        "avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where date(Date, 'start of day', 'weekday 0', '-6 days') in " +
                        "(date(?, 'start of day', 'weekday 0', '-6 days'),date(?, " +
                        "'start of day', 'weekday 0', '-6 days'))  and UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 0', '-6 days') " +
                        "Order by 2,4";
            }
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, startDate);
            statement.bindString(2, endDate);
            statement.bindLong(3, userId);

            try {
                // executeInsert runs the whole INSERT ... SELECT, adding one row per group. When
                // no rows match, nothing is inserted and no error is raised. The statement is
                // closed even if the insert throws.
                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSleepWeeklyAverageOfUser() - " + e);
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void insertSleepMonthlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // Groups by strftime('%Y-%m', Date), so each month present gives one row. The four
            // placeholders take startDate twice and endDate twice, matching the order the year and
            // month tests appear in.
            String sql = "Insert into SleepMonthlyAverages(UserId, " +
                    "Year, " +
                    "Month, " +
                    "TotalSleep, " +
                    "DeepSleep, " +
                    "LightSleep, " +
                    "Awake, " +
                    "GoalSleep) " +
                    " Select UserId, " +
                    "strfTime('%Y', Date) AS Year, " +
                    "strfTime('%m', Date) AS Month, " +
                    "avg(TotalSleep) AS TotalSleep, " +
                    "avg(DeepSleep) AS DeepSleep, " +
                    "avg(LightSleep) AS LightSleep, " +
                    "avg(Awake) AS Awake, " +
                    "avg(GoalSleep) AS GoalSleep " +
                    "from SleepMaster " +
                    "where ((strfTime('%Y',Date) = strfTime('%Y', ?) and strfTime('%m', Date) =strfTime('%m', ?)) " +
                    "or (strfTime('%Y', Date) == strfTime('%Y', ?) and strfTime('%m', Date) = strfTime('%m', ?))) " +
                    "and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                    "Group By strfTime('%Y-%m', Date) " +
                    "Order by 2, 3, 4";

            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, startDate);
            statement.bindString(2, startDate);
            statement.bindString(3, endDate);
            statement.bindString(4, endDate);
            statement.bindLong(5, userId);

            try {
                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSleepMonthlyAverageOfUser() - " + e);
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void insertSleepYearlyAverageOfUser(int userId, String startDate, String endDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            // Groups by year, so each of the one or two years of startDate and endDate that has
            // graph-included live rows gives one averaged row.
            String sql = "Insert into SleepYearlyAverages(UserId, " +
                    "Year, " +
                    "TotalSleep, " +
                    "DeepSleep, " +
                    "LightSleep, " +
                    "Awake, " +
                    "GoalSleep) " +
                    "Select UserId, " +
                    "strfTime('%Y', Date) AS Year, " +
                    "avg(TotalSleep) AS TotalSleep, " +
                    "avg(DeepSleep) AS DeepSleep, " +
                    "avg(LightSleep) AS LightSleep, " +
                    "avg(Awake) AS Awake, " +
                    "avg(GoalSleep) AS GoalSleep " +
                    "from SleepMaster " +
                    "where strfTime('%Y', Date) in (strfTime('%Y', ?),strfTime('%Y', ?)) and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                    "Group By strfTime('%Y', Date) " +
                    "Order by 2, 3";

            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindString(1, startDate);
            statement.bindString(2, endDate);
            statement.bindLong(3, userId);

            try {
                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSleepYearlyAverageOfUser() - " + e);
            log.error("insertSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes every weekly row of the user, so that the full rebuild in
     * insertSleepWeeklyAverageOfUser(int) starts from an empty set for this user.
     */
    public void deleteSleepWeeklyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Select * from SleepWeeklyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                String sql = "Delete from SleepWeeklyAverages where UserId =  " + userId;
                database.execSQL(sql);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepWeeklyAverageOfUser() - " + e);
            log.error("deleteSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * reCalculateAverages calls this before insertSleepMonthlyAverageOfUser(int) refills the
     * monthly rows of the user.
     */
    public void deleteSleepMonthlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Delete from SleepMonthlyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                if (cursor != null)
                    database.delete("SleepMonthlyAverages", "UserId=?", new String[]{"" + userId});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepMonthlyAverageOfUser() - " + e);
            log.error("deleteSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void deleteSleepYearlyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            String sqlAvg = "Delete from SleepYearlyAverages where UserId = " + userId;

            cursor = database.rawQuery(sqlAvg, null);

            if (cursor.getCount() > 0) {
                if (cursor != null)
                    database.delete("SleepYearlyAverages", "UserId=?", new String[]{"" + userId});
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "deleteSleepYearlyAverageOfUser() - " + e);
            log.error("deleteSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Same grouping and week boundaries as the range version, with no date filter, so every week
     * that has a live, graph-included row gets one averaged row. reCalculateAverages runs it after
     * the full weekly delete.
     */
    public void insertSleepWeeklyAverageOfUser(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql;

        try {
            if (Constants.FIRST_DAY_OF_WEEK == 0) {
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        "Select UserId, " +
                        "date(Date, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 6') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, " +
                        "avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake " +
                        ",avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 6', '-6 days') " +
                        "Order by 2,4";
            } else {
                sql = "Insert into SleepWeeklyAverages(UserId, " +
                        "WeekStartDate, " +
                        "WeekEndDate, " +
                        "TotalSleep, " +
                        "DeepSleep, " +
                        "LightSleep, " +
                        "Awake, " +
                        "GoalSleep) " +
                        " Select UserId, " +
                        "date(Date, 'start of day', 'weekday 0', " +
                        "'-6 days') AS WeekStartDate, " +
                        "date(Date, 'start of day', 'weekday 0') AS WeekEndDate, " +
                        " avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, " +
                        "avg(LightSleep) AS LightSleep, " +
                        "avg(Awake) AS Awake, " +
                        "avg(GoalSleep) AS GoalSleep " +
                        "from SleepMaster " +
                        "where UserId = ? " +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                        "Group By date(Date, 'start of day', 'weekday 0', '-6 days') " +
                        "Order by 2,4";
            }
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindLong(1, userId);

            try {
                statement.executeInsert();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertSleepWeeklyAverageOfUser() - " + e);
            log.error("insertSleepWeeklyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * This method will insert records of monthly average into SleepMonthlyAverages table
     *
     * @param UserId
     */
    public void insertSleepMonthlyAverageOfUser(int UserId) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            // For example, three live graph-included rows in one month with TotalSleep 420, 480
            // and 450 give one row for that month with TotalSleep 450.
            String query = "Insert into SleepMonthlyAverages(UserId, Year, Month, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) "
                    + " Select UserId, strfTime('%Y', Date) AS Year, strfTime('%m', Date) AS Month, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId"
                    + " = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y-%m', Date) Order by 2, 3, 4";

            SQLiteStatement compiledStatement = database.compileStatement(query);
            compiledStatement.bindLong(1, UserId);
            compiledStatement.executeInsert();
            compiledStatement.close();

        } catch (Exception e) {
            Log.e(TAG, "insertSleepMonthlyAverageOfUser() - " + e);
            log.error("insertSleepMonthlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * This method will insert records of yearly average into SleepYearlyAverages table
     *
     * @param UserId
     */
    public void insertSleepYearlyAverageOfUser(int UserId) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            // Same as the monthly rebuild but grouped by year only; the Year column holds the
            // four-digit year as text from strftime.
            String query = "Insert into SleepYearlyAverages(UserId, Year, TotalSleep, DeepSleep, LightSleep, Awake, GoalSleep) "
                    + "Select UserId, strfTime('%Y', Date) AS Year, avg(TotalSleep) AS TotalSleep, avg(DeepSleep) AS DeepSleep, avg(LightSleep) AS LightSleep, avg(Awake) AS Awake, avg(GoalSleep) AS GoalSleep from SleepMaster where UserId"
                    + " = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 Group By strfTime('%Y', Date) Order by 2, 3";
            SQLiteStatement compiledStatement = database.compileStatement(query);
            compiledStatement.bindLong(1, UserId);
            compiledStatement.executeInsert();
            compiledStatement.close();

        } catch (Exception e) {
            Log.e(TAG, "insertSleepYearlyAverageOfUser() - " + e);
            log.error("insertSleepYearlyAverageOfUser() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * This method will delete and rebuild the records of all tables: WeeklyAverage, MonthlyAverage and YearlyAverage of the user.
     *
     * @param UserId
     */
    public void reCalculateAverages(int UserId) {

        // The three deletes run before the three inserts. Each call opens and closes the database
        // on its own and no transaction spans them, so a failure in one step leaves the results of
        // the others in place.
        deleteSleepWeeklyAverageOfUser(UserId);
        deleteSleepMonthlyAverageOfUser(UserId);
        deleteSleepYearlyAverageOfUser(UserId);
        insertSleepWeeklyAverageOfUser(UserId);
        insertSleepMonthlyAverageOfUser(UserId);
        insertSleepYearlyAverageOfUser(UserId);
    }

    /**
     * This method will delete and rebuild the records of all tables: WeeklyAverage, MonthlyAverage and YearlyAverage of the user
     * for the passed date range.
     *
     * @param UserId
     */
    public void reCalculateAverages(int UserId, String fromDate, String toDate) {

        // fromDate and toDate go to both deletes and inserts, so the buckets removed are exactly
        // the ones rebuilt. A changed day in some other week, month or year between them is not
        // recalculated.
        deleteSleepWeeklyAverageOfUser(UserId, fromDate, toDate);
        deleteSleepMonthlyAverageOfUser(UserId, fromDate, toDate);
        deleteSleepYearlyAverageOfUser(UserId, fromDate, toDate);
        insertSleepWeeklyAverageOfUser(UserId, fromDate, toDate);
        insertSleepMonthlyAverageOfUser(UserId, fromDate, toDate);
        insertSleepYearlyAverageOfUser(UserId, fromDate, toDate);
    }


    /**
     * This method will fetch the last seven graph measurements (systolic, diastolic, time) of the current user
     * from the Measurements table and return them oldest first
     *
     * @return Arraylist of graph data
     */
    public ArrayList<GraphData> getSleepData(String userId) {

        ArrayList<GraphData> listSleepData = new ArrayList<>();

        int UserId = Constants.USER_ID;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String where;
        // Rows with NULL in any of the three columns are excluded, so every returned point has all
        // three values set.
        String columnNames[] = new String[]{"Systolic", "Diastolic", "MeasurementTime"};
        where = "UserId=" + UserId + " AND IsDeleted=0 AND IncludeInGraph=1 AND NOT(" + columnNames[0] + " IS NULL " +
                "OR " + columnNames[1] + " " +
                "IS NULL OR " + columnNames[2] + " IS NULL)";

        // No try block here: a failing query throws to the caller.
        Cursor dbCursor = database.query("Measurements", columnNames, where, null, null, null,
                columnNames[2] + " DESC",
                "7");

        if (dbCursor.getCount() > 0) {
            // The cursor holds the newest seven first. Walking it from the last row back to before
            // the first fills the list oldest first.
            dbCursor.moveToLast();

            while (!dbCursor.isBeforeFirst()) {

                GraphData graphData = new GraphData();
                double systolic = dbCursor.getDouble(dbCursor.getColumnIndex(columnNames[0]));
                graphData.setSystolic(systolic);
                graphData.setDiastolic(dbCursor.getDouble(dbCursor.getColumnIndex(columnNames[1])));
                graphData.setDate(dbCursor.getString(dbCursor.getColumnIndex(columnNames[2])));
                listSleepData.add(graphData);

                dbCursor.moveToPrevious();
            }

        }
        dbCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return listSleepData;
    }

    /**
     * This method will return the start time (HH:mm:ss) of the passed duration setting, or 00:00:00 if none is stored
     *
     * @param DeviceClassDurationSettingId
     * @return start time of the duration setting
     */
    public String getDayDurationTime(int DeviceClassDurationSettingId) {

        String startDayTime = "00:00:00";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor;
        String[] columns = new String[]{"Duration", "StartTime"};
        // The id is placed in the WHERE text directly, and only the first matching row is read.
        String where = "DeviceClassDurationSettingId=" + DeviceClassDurationSettingId;
        String[] selectionArgs = null;
        cursor = database.query("DeviceClassDurationSettings", columns, where, selectionArgs, null,
                null, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            String strtime = cursor.getString(cursor.getColumnIndex(columns[1]));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = null;
            try {
                // A NULL StartTime makes parse throw NullPointerException, an unreadable one
                // ParseException. Both are caught and the default 00:00:00 is kept. A StartTime
                // whose time part is 06:30:00 returns "06:30:00".
                date = dateFormat.parse(strtime);
            } catch (ParseException | NullPointerException e) {
                Log.e(TAG, "getDayDurationTime()", e);
                log.error("getDayDurationTime() - ", e);
            }
            SimpleDateFormat convert_dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            if (date != null) {
                startDayTime = convert_dateFormat.format(date);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return startDayTime;
    }

    /**
     * This method will get the maximum SleepMasterId from the SleepMaster table
     *
     * @return maximum id, or 0 if none could be read
     */
    public int getSleepMeasurementMaxValue() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int max = 0;
        try {
            // max() over an empty table still yields one row, holding NULL, which getInt reads as
            // 0. So the first record ever stored gets a Source number built from 0.
            String sql = "select max(SleepMasterId) from SleepMaster";
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                max = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("SleepDataHelper -- getSleepMeasurementMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return max;

    }

    /**
     * This method will get the maximum SleepDetailId from the SleepDetails table
     *
     * @return maximum id, or 0 if none could be read
     */
    public int getSleepDetailMaxValue() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int max = 0;
        try {
            // Same as getSleepMeasurementMaxValue, for SleepDetailId; insertSleepDetails re-reads
            // it for each detail it stores.
            String sql = "select max(SleepDetailId) from SleepDetails";
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                max = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("SleepDataHelper -- getSleepDetailMaxValue --> " + e.getMessage());
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return max;

    }

    /**
     * This method will insert the record to synch queue table on insertion and update of sleep data
     *
     * @param sleepMasterId
     */
    public void manageHistory(int sleepMasterId) {

        // No try block: a failing query or insert throws to the caller. In
        // insertSleepMeasurements, updateSleepMeasurement and deleteSleepMeasurement that call
        // sits inside their own try.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The row is read back with every column after the write, so the queued JSON shows the
        // stored state, including columns the caller did not set.
        String sqlQuery = "Select * from SleepMaster Where SleepMasterId=" + sleepMasterId;
        Cursor cursor = database.rawQuery(sqlQuery, null);

        String sqlData = CommonDataHelper.getJSONString(context, cursor);

        // Logs the whole record as JSON at debug level on every insert, update or delete of a
        // master row.
        Log.d(TAG, sqlData);

        ContentValues initialValues = new ContentValues();
        initialValues.put("UserId", Constants.USER_ID);
        initialValues.put("TableName", "SleepMaster");
        initialValues.put("RecordData", sqlData);

        database.insert("SynchronizationQueue", null, initialValues);


        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method will get goal sleep value from DB for the current user
     *
     * @return goal sleep, or 0 if none is stored
     */
    public int getGoalSleep() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int sleepGoal = 0;
        // Reads GoalSleep from ASSettings for Constants.USER_ID, first row only. It returns 0 when
        // there is no settings row, and a NULL value also reads as 0.
        Cursor cursor = database.query("ASSettings", new String[]{"GoalSleep"},
                "UserId=?", new String[]{String.valueOf(Constants.USER_ID)}, null,
                null, null);

        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();
            sleepGoal = cursor.getInt(cursor.getColumnIndex("GoalSleep"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return sleepGoal;
    }

    /**
     * This method will insert the data into the medication reference table
     *
     * @param medicationObj
     * @return id of the inserted row, or 0 on failure
     */
    public int insertMedicationRefRecord(com.obbetia.connect.healthmanager.core.json.Medication medicationObj) {
        int _id = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            ContentValues values = new ContentValues();
            values.put("UserId", medicationObj.getUserId());
            values.put("Dose", medicationObj.getDose());
            values.put("DoseUnit", medicationObj.getDoseUnit());
            values.put("HowOftenTaken", medicationObj.getHowOftenTaken());
            values.put("CreatedDate", medicationObj.getCreatedDate());
            values.put("GlobalTime", medicationObj.getGlobalTime());
            values.put("Revision", medicationObj.getRevision());
            values.put("Source", medicationObj.getSource());
            values.put("SleepMasterId", medicationObj.getSleepMasterId());
            values.put("MedicationId",
                    medicationObj.getMedicationId());

            // insert returns -1 on failure, which the cast keeps as -1; only an exception leaves
            // the initial 0. No history is queued here.
            _id = (int) database.insert(
                    "MeasurementMedicationRef", null, values);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "insertMedicationRefRecord() - " + e);
            log.error("insertMedicationRefRecord() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return _id;
    }


    /**
     * This method will mark the records of the medication references table for the passed sleep master id as deleted
     * and add them to the synch queue table
     *
     * @param sleepMasterId
     */
    public void deleteMedicationRef(int sleepMasterId) {

        Cursor cursor;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String[] columns = new String[]{"MeasurementMedicationId", "Source"};
        // IsDeleted=0 is tested without ifnull, so link rows with a NULL flag are neither flagged
        // nor queued.
        String where = "SleepMasterId=? AND IsDeleted=0";
        cursor = database.query("MeasurementMedicationRef", columns, where,
                new String[]{String.valueOf(sleepMasterId)}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Only the first row's Source builds UpdatedSource, and every matching row receives
            // that same value.
            String sourceData = cursor.getString(cursor.getColumnIndex("Source"));
            cursor.close();

            Date today = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String UpdatedDate = simpleDateFormat.format(today);

            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // GlobalTime here carries milliseconds, unlike the second-precision stamps elsewhere
            // in this class. The lookup below uses it together with UpdatedSource to find exactly
            // the rows this update flagged.
            String globalTime = simpleDateFormat.format(today);

            // If that Source has no "MMR", indexOf gives -1 and substring throws before any row is
            // changed; there is no try block, so the caller receives the exception.
            String sourceIdentifier = Constants.APP_TYPE_AND_VERSION
                    + Constants.APP_DEVICE_ID
                    + sourceData.substring(sourceData.indexOf("MMR"), sourceData.length());

            ContentValues values = new ContentValues();
            values.put("IsDeleted", true);
            values.put("UpdatedDate", UpdatedDate);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", sourceIdentifier);

            // Updating Row
            database.update("MeasurementMedicationRef", values,
                    "SleepMasterId=" + sleepMasterId + " AND IsDeleted=0", null);
            // Re-selects the rows just flagged by their new UpdatedSource and GlobalTime, so rows
            // flagged by earlier calls are not queued again.
            cursor = database.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"},
                    "UpdatedSource=?" + " AND IsDeleted=1 AND GlobalTime=?", new String[]{sourceIdentifier, globalTime}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));
                Cursor cursorMedRef = database.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + id, null);
                // The key rename is a plain text replace, so only the exact quoted key
                // "MeasurementID" in the JSON is affected.
                String sqlData = CommonDataHelper.getJSONString(context, cursorMedRef).replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
                cursorMedRef.moveToFirst();
                int medicationId = cursorMedRef.getInt(cursorMedRef.getColumnIndex("MedicationId"));
                String sqlQuery = "Select Source from SleepMaster Where SleepMasterId=" + cursorMedRef.getInt(cursorMedRef.getColumnIndex("SleepMasterId"));
                cursorMedRef.close();
                Cursor cursorForTransmission = database.rawQuery(sqlQuery, null);
                cursorForTransmission.moveToFirst();
                // The JSON is edited as text: its last character, taken to be the closing brace,
                // is replaced by a comma and a new field plus a brace. The quotes added are
                // written as backslash-quote, so a text ending in 1} with source S becomes
                // 1,\"SleepMasterRecordSource\":\"S\"}.
                sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
                sqlData = sqlData + "\\\"SleepMasterRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";
                // The same step then appends MedicationRecordSource from the Medication row this
                // link points to.
                sqlQuery = "Select Source from Medication Where MedicationId=" + medicationId;
                cursorForTransmission.close();
                cursorForTransmission = database.rawQuery(sqlQuery, null);
                cursorForTransmission.moveToFirst();
                sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
                sqlData = sqlData + "\\\"MedicationRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";
                cursorForTransmission.close();
                ContentValues initialValues = new ContentValues();
                initialValues.put("UserId", Constants.USER_ID);
                initialValues.put("TableName", "MeasurementMedicationRef");
                initialValues.put("RecordData", sqlData);
                // One queue entry is written per flagged link row.
                database.insert("SynchronizationQueue", null, initialValues);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * This method will return ArrayList of medication names from the medications references table for particular sleep measurement id
     *
     * @param sleepMasterId
     * @return list of medications
     */
    public ArrayList<Medication> getMedicationName(int sleepMasterId) {

        ArrayList<Medication> listMedicationName = new ArrayList<>();
        Medication medicationObj;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Only links and medications that are both still live are joined; sleepMasterId is put
        // into the SQL text.
        Cursor cursor = database.rawQuery("Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + sleepMasterId, null);

        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                medicationObj = new Medication();
                medicationObj.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                medicationObj.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                listMedicationName.add(medicationObj);
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return listMedicationName;

    }

    /**
     * This method will add the data of medication reference to the synch queue table
     *
     * @param TransactionId
     */
    public void manageMedicationRefHistory(int TransactionId) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Builds the same JSON as the loop in deleteMedicationRef for one link row. No try block:
        // an unknown id leaves the cursor empty, and the reads that follow throw to the caller.
        String sqlQuery = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + TransactionId;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        String sqlData = CommonDataHelper.getJSONString(context, cursor).replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");
        cursor.moveToFirst();
        int medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));
        sqlQuery = "Select Source from SleepMaster Where SleepMasterId=" + cursor.getInt(cursor.getColumnIndex("SleepMasterId"));
        cursor.close();
        Cursor cursorForTransmission = database.rawQuery(sqlQuery, null);
        cursorForTransmission.moveToFirst();
        sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
        sqlData = sqlData + "\\\"SleepMasterRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";
        sqlQuery = "Select Source from Medication Where MedicationId=" + medicationId;
        cursorForTransmission.close();
        cursorForTransmission = database.rawQuery(sqlQuery, null);
        cursorForTransmission.moveToFirst();
        sqlData = sqlData.substring(0, sqlData.length() - 1) + ",";
        sqlData = sqlData + "\\\"MedicationRecordSource\\\":\\\"" + cursorForTransmission.getString(cursorForTransmission.getColumnIndex("Source")) + "\\\"}";

        ContentValues initialValues = new ContentValues();
        initialValues.put("UserId", Constants.USER_ID);
        initialValues.put("TableName", "MeasurementMedicationRef");
        initialValues.put("RecordData", sqlData);
        database.insert("SynchronizationQueue", null, initialValues);

        cursorForTransmission.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method will select and return the last seven sleep records of the current user from the SleepMaster table
     * for portrait graph
     *
     * @param UserId
     * @return list of sleep measurements, oldest first
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsForPortraitGraphByUserId(int UserId) {

        ArrayList<SleepMeasurements> sleepMeasurementsList = null;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {

            SleepMeasurements sleepMeasurements;

            String where;
            String columnNames[] = new String[]{"Date", "DeepSleep", "LightSleep", "Awake"};
            where = "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0";

            // The rows come from Constants.USER_ID. The seven newest by day come first in the
            // cursor and are read from the end back, so the list runs oldest first. Only Date and
            // the three sleep parts are filled.
            Cursor dbCursor = database.query("SleepMaster", columnNames, where, new String[]{String.valueOf(Constants.USER_ID)}, null, null, "date(Date) DESC",
                    "7");

            sleepMeasurementsList = new ArrayList<SleepMeasurements>();

            if (null != dbCursor && dbCursor.getCount() > 0) {

                dbCursor.moveToLast();

                while (!dbCursor.isBeforeFirst()) {
                    sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setDate(dbCursor.getString(dbCursor.getColumnIndex(columnNames[0])));
                    int deepSleep = dbCursor.getInt(dbCursor.getColumnIndex(columnNames[1]));
                    sleepMeasurements.setDeepSleep(deepSleep);

                    int lightSleep = dbCursor.getInt(dbCursor.getColumnIndex(columnNames[2]));
                    sleepMeasurements.setLightSleep(lightSleep);

                    int nSleepInterruptions = dbCursor.getInt(dbCursor.getColumnIndex(columnNames[3]));
                    sleepMeasurements.setAwake(nSleepInterruptions);
                    sleepMeasurementsList.add(sleepMeasurements);
                    dbCursor.moveToPrevious();
                }

            }

            dbCursor.close();


        } catch (Exception e) {
            Log.e(TAG, "selectSleepMeasurementsForPortraitGraphByUserId() - " + e);
            log.error("selectSleepMeasurementsForPortraitGraphByUserId() - " + e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }


    /**
     * Fills referenceDate with the earliest date of the chosen source, and maxValue and minValue
     * with the largest and smallest of DeepSleep, LightSleep and Awake there. It returns nothing,
     * so callers read the getters afterwards.
     */
    public void selectSleepInitialValuesByUserId(int userId, int valueFetchedFrom, int dateFetchedFrom) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String columnName = "";
            String ordevyBy = "";

            String queryTableName = "SleepMaster";

            // GROUP BY UserId with one bound user gives at most one row. HAVING drops it when the
            // user has no dated rows, which leaves the three fields as they were.
            String groupByDate = " where UserId = ? AND ifnull(IsDeleted,0) = 0 Group By UserId having Date is not null";

            // valueFetchedFrom picks the source: 0 and -1 read SleepMaster's live rows, 1 weekly,
            // 2 monthly and 3 yearly averages. Any other value leaves columnName empty, the SQL
            // fails, the error is caught, and the fields keep their values.
            if (valueFetchedFrom == 0 || valueFetchedFrom == -1) {

                columnName = "date(Min(Date)) AS Date";

                ordevyBy = groupByDate;
            }

            if (valueFetchedFrom == 1) {

                queryTableName = "SleepWeeklyAverages";

                columnName = "Min(WeekStartDate) AS Date";

                ordevyBy = " where UserId = ? Group By UserId having Date is not null";
            }

            if (valueFetchedFrom == 2) {

                queryTableName = "SleepMonthlyAverages";

                // Month may be stored without a leading zero: '00' || 4 is '004', and substr(...,
                // -2, 2) takes '04', giving Year-04-01, so months compare as real dates.
                columnName = "Min(date(Year || '-' || substr('00' || Month, -2, 2) || '-01')) AS Date";

                ordevyBy = " where UserId = ? Group By UserId having Date is not null";
            }

            if (valueFetchedFrom == 3) {

                queryTableName = "SleepYearlyAverages";

                columnName = "Min(date(YEAR || '-01-01')) AS Date";

                ordevyBy = " where UserId = ? Group By UserId having Date is not null";
            }

            // SQLite's multi-argument Max and Min compare the per-column aggregates. With column
            // maxima 120, 300 and 40 the MaxValue is 300; with minima 10, 60 and 0 the MinValue is
            // 0.
            Cursor cursor = database.rawQuery("Select " + columnName + ", Max(Max(DeepSleep), Max(LightSleep), Max(Awake)) MaxValue, " +
                    "Min(Min(DeepSleep), Min(LightSleep), Min(Awake)) MinValue From " + queryTableName + ordevyBy, new String[]{String.valueOf(userId)});

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    referenceDate = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                    // The values are read with getInt, so a fractional average such as 123.7 from
                    // an average table becomes 123 before it is stored as a double.
                    maxValue = (cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(1))));
                    minValue = (cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(2))));
                }
            }

            cursor.close();

        } catch (Exception exception) {

            Log.e(TAG, "selectSleepInitialValuesByUserId() - " + exception);
            log.error("selectSleepInitialValuesByUserId() - " + exception);

        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


    /**
     * Returns the chosen source's rows from January 1 three years before the current year onward,
     * newest first, each with its distance from startDate in the unit of that source. It returns
     * null when valueFetchedFrom is not 0, -1, 1, 2 or 3, or when the query fails.
     */
    public ArrayList<SleepAverage> selectSleepMeasurementsForLandscapeGraphByUserId(int userId, int valueFetchedFrom,
                                                                                    int dateFetchedFrom, Date startDate) {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        ArrayList<SleepAverage> sleepMeasurementsList = null;

        try {

            Cursor cursor;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            String tableName = "SleepMaster";

            String columns = "";
            String selection = "";

            if (valueFetchedFrom == 0 || valueFetchedFrom == -1) {

                // Both sides are cut to whole days, and their difference in Unix seconds divided
                // by 86400 with integer division gives whole days. A row three days after
                // startDate gives 3, one two days before gives -2. startDate is formatted into the
                // SQL text, not bound.
                columns = "date(Date), (strfTime('%s',date(Date)) - strfTime('%s','" + simpleDateFormat.format(startDate)
                        + "'))/(24*60*60) Datediff";
                // date('now', 'start of year', '-3 year') is January 1 three years before the
                // current UTC year. Date text that starts with yyyy-MM-dd compares against it
                // correctly as a string.
                selection = "UserId=? AND ifnull(IsDeleted,0) = 0 AND Date >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            if (valueFetchedFrom == 1) {

                tableName = "SleepWeeklyAverages";

                // The week distance divides by 604800 seconds and truncates toward zero: ten days
                // after startDate gives 1, six days gives 0.
                columns = "date(WeekStartDate) as Date, (strfTime('%s',WeekStartDate) - strfTime('%s','"
                        + simpleDateFormat.format(startDate) + "'))/(7*24*60*60) Datediff";
                selection = "UserId=? AND WeekStartDate >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            if (valueFetchedFrom == 2) {

                tableName = "SleepMonthlyAverages";

                // The distance counts calendar months: a row in month 3 of the year after
                // startDate's, with startDate in month 11, gives 12 + 3 - 11 = 4.
                columns = "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date, ((Year * 12) + Month) - (strftime( '%Y', '" +
                        simpleDateFormat.format(startDate) + "') * 12 + strftime('%m','" + simpleDateFormat.format(startDate) + "')) DateDiff";
                selection = "UserId=? AND date(Year || '-' || substr('00' || Month, -2, 2) || '-01') >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            if (valueFetchedFrom == 3) {

                // The distance is the plain difference of the year numbers; 0 for startDate's own
                // year.
                columns = "date(YEAR || '-01-01') as Date, Year - strfTime('%Y','" + simpleDateFormat.format(startDate) + "') Datediff";

                tableName = "SleepYearlyAverages";

                selection = "UserId=? AND date(YEAR || '-01-01') >= (SELECT date('now', 'start of year', '-3 year'))";
            }

            // The first entry already holds two expressions separated by a comma, so the cursor
            // has five columns. The reads below therefore go by position, 0 to 4, rather than by
            // name.
            String[] projection = {columns,
                    "DeepSleep",
                    "LightSleep",
                    "Awake"
            };

            // For the average tables, Date in the ORDER BY is the alias built in the first
            // projection entry.
            cursor = database.query(
                    tableName,
                    projection,
                    selection,
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "date(Date) DESC");

            sleepMeasurementsList = new ArrayList<>();

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    SleepAverage sleepMeasurements = new SleepAverage();

                    sleepMeasurements.setDate(cursor.getString(0));
                    sleepMeasurements.setDiffFromStartDate(cursor.getInt(1));
                    sleepMeasurements.setDeepSleep(cursor.getInt(2));
                    sleepMeasurements.setLightSleep(cursor.getInt(3));
                    sleepMeasurements.setAwake(cursor.getInt(4));

                    sleepMeasurementsList.add(sleepMeasurements);
                }
            }
            cursor.close();

        } catch (Exception exception) {

            Log.e(TAG, "selectSleepMeasurementsForLandscapeGraphByUserId() - " + exception);
            log.error("selectSleepMeasurementsForLandscapeGraphByUserId() - " + exception);

        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }


    /**
     * Works out how many data points a transfer should request, from the day of the latest live,
     * graph-included row recorded by a device and not added by hand. When there is no such row, or
     * its Date cannot be parsed, lastDefaultDataPointsCount is returned unchanged.
     */
    public int selectLastSleepMeasurementsFordataTransferByUserId(int userId, int lastDefaultDataPointsCount) {

        Cursor cursor = null;

        int dataPoints = lastDefaultDataPointsCount;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            String[] projection = {"Date"};

            cursor = db.query(
                    "SleepMaster",
                    projection,
                    "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0 AND DeviceId > 0 AND ifnull(IsAddedManually,0) = 0",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "date(Date) DESC",
                    "1"
            );

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // today is midnight at the start of the current local day, so the day count below runs
            // from the measurement to that midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Date today = calendar.getTime();
            int totalDays = 0;

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[0])));

                    // Date must parse as yyyy-MM-dd HH:mm:ss; otherwise ParseException is caught
                    // and the default count is returned.
                    Date measurementDate = simpleDateFormat.parse(sleepMeasurements.getDate());

                    totalDays = GraphUtilities.getDaysBetweenTwoDates(measurementDate, today);

                    // One extra day is added, or two when the count is 0, and the total is
                    // multiplied by 144. For example, 0 days gives 2 × 144 = 288 points, and 3
                    // days gives 4 × 144 = 576.
                    if (totalDays == 0) {

                        totalDays = totalDays + 2;

                    } else {

                        totalDays = totalDays + 1;
                    }

                    dataPoints = totalDays * 144;
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectLastSleepMeasurementsFordataTransferByUserId() - " + exception);
            log.error("selectLastSleepMeasurementsFordataTransferByUserId() - " + exception);

        } finally {

            // Closes the cursor here only if the normal close above was skipped by an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dataPoints;
    }


    /**
     * Same count as selectLastSleepMeasurementsFordataTransferByUserId, but the latest row
     * considered has DeviceId 5 and was not added by hand, or is flagged as partially transferred.
     */
    public int selectHCLastSleepMeasurementsFordataTransferByUserId(int userId, int lastDefaultDataPointsCount) {

        Cursor cursor = null;

        int dataPoints = lastDefaultDataPointsCount;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {

            String[] projection = {"Date"};

            cursor = db.query(
                    "SleepMaster",
                    projection,
                    "UserId=? AND ifNull(IncludeInGraph,0) = 1 AND ifnull(IsDeleted,0) = 0 AND ((DeviceId = 5 AND ifnull(IsAddedManually,0) = 0) OR ifnull(IsPartiallyTransferData,0) = 1)",
                    new String[]{String.valueOf(userId)},
                    null,
                    null,
                    "date(Date) DESC",
                    "1"
            );

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Date today = calendar.getTime();
            int totalDays = 0;

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {

                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[0])));

                    Date measurementDate = simpleDateFormat.parse(sleepMeasurements.getDate());

                    totalDays = GraphUtilities.getDaysBetweenTwoDates(measurementDate, today);

                    // Same day rule as above: 0 days gives 288 points, and 5 days gives 6 × 144 =
                    // 864.
                    if (totalDays == 0) {
                        totalDays = totalDays + 2;

                    } else {
                        totalDays = totalDays + 1;
                    }

                    dataPoints = totalDays * 144;
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectHCLastSleepMeasurementsFordataTransferByUserId() - " + exception);
            log.error("selectHCLastSleepMeasurementsFordataTransferByUserId() - " + exception);

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return dataPoints;
    }


    public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserId(int userId) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<SleepMeasurements> sleepMeasurementsList = null;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // HOUR_OF_DAY set to -24 on the lenient Calendar rolls back a full day from today's
            // midnight, so transferPastDate is yesterday at 00:00:00.
            calendar.set(Calendar.HOUR_OF_DAY, -24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            String transferPastDate = sdf.format(calendar.getTime());

            // Returns up to two live rows of the user dated from yesterday onward, newest Date
            // first, or null rather than an empty list when none match. userId and the date are
            // formatted into the SQL text.
            String query = String.format(Locale.getDefault(),
                    "Select * From SleepMaster where UserId = %d " +
                            "And ifNull(IsDeleted, 0) = 0 " +
                            "And date(Date) >= date('%s') order by Date desc limit 2", userId, transferPastDate);

            // projection only names the columns read from the SELECT * result; it does not limit
            // the query.
            String[] projection = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                sleepMeasurementsList = new ArrayList<>();

                while (cursor.moveToNext()) {

                    SleepMeasurements bpMeasurements = new SleepMeasurements();

                    bpMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(projection[0])));
                    bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(projection[1])));
                    bpMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[2])));
                    bpMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(projection[3])));
                    bpMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(projection[4])));
                    bpMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(projection[5])));
                    bpMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(projection[6])));
                    bpMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(projection[7])));
                    bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex(projection[8])));
                    bpMeasurements.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(projection[9])) == 1));
                    bpMeasurements.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(projection[10])) == 1));
                    bpMeasurements.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(projection[11])) == 1));
                    bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(projection[12])));

                    if (cursor.getString(cursor.getColumnIndex(projection[13])) != null) {
                        bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(projection[13])));
                    }

                    if (cursor.getString(cursor.getColumnIndex(projection[14])) != null) {
                        bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(projection[14])));
                    }

                    bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(projection[15])));

                    if (cursor.getString(cursor.getColumnIndex(projection[16])) != null) {
                        bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(projection[16])));
                    }

                    bpMeasurements.setIsDeleted((cursor.getInt(cursor.getColumnIndex(projection[17])) == 1));

                    if (cursor.getString(cursor.getColumnIndex(projection[18])) != null) {
                        bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(projection[18])));
                    }

                    bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex(projection[19])));

                    if (cursor.getString(cursor.getColumnIndex(projection[20])) != null) {
                        bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(projection[20])));
                    }

                    sleepMeasurementsList.add(bpMeasurements);
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectLastSleepMeasurementForOverviewByUserId() - " + exception);
            log.error("selectLastSleepMeasurementForOverviewByUserId() - " + exception);

        } finally {

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }


    /**
     * Returns at most one live row of the user dated today by the device clock, or null when there
     * is none. Which row is returned when several share today is not fixed by the query.
     */
    public ArrayList<SleepMeasurements> selectLastSleepMeasurementForOverviewByUserIdForHC(int userId) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ArrayList<SleepMeasurements> sleepMeasurementsList = null;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());

            String transferPastDate = sdf.format(calendar.getTime());

            String query = String.format(Locale.getDefault(),
                    "Select * From SleepMaster where UserId = %d " +
                            "And ifNull(IsDeleted, 0) = 0 " +
                            "And date(Date) == date('%s') limit 1", userId, transferPastDate);

            String[] projection = {
                    "SleepMasterId",
                    "UserId",
                    "Date",
                    "TotalSleep",
                    "DeepSleep",
                    "LightSleep",
                    "Awake",
                    "GoalSleep",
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
                    "Source",
                    "UpdatedSource"
            };

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {

                sleepMeasurementsList = new ArrayList<>();

                while (cursor.moveToNext()) {

                    SleepMeasurements bpMeasurements = new SleepMeasurements();

                    bpMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(projection[0])));
                    bpMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(projection[1])));
                    bpMeasurements.setDate(cursor.getString(cursor.getColumnIndex(projection[2])));
                    bpMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(projection[3])));
                    bpMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(projection[4])));
                    bpMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(projection[5])));
                    bpMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(projection[6])));
                    bpMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(projection[7])));
                    bpMeasurements.setComment(cursor.getString(cursor.getColumnIndex(projection[8])));
                    bpMeasurements.setIncludeInGraph((cursor.getInt(cursor.getColumnIndex(projection[9])) == 1));
                    bpMeasurements.setIsAddedManually((cursor.getInt(cursor.getColumnIndex(projection[10])) == 1));
                    bpMeasurements.setIsUpdatedManually((cursor.getInt(cursor.getColumnIndex(projection[11])) == 1));
                    bpMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(projection[12])));

                    if (cursor.getString(cursor.getColumnIndex(projection[13])) != null) {
                        bpMeasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(projection[13])));
                    }

                    if (cursor.getString(cursor.getColumnIndex(projection[14])) != null) {
                        bpMeasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(projection[14])));
                    }

                    bpMeasurements.setRevision(cursor.getInt(cursor.getColumnIndex(projection[15])));

                    if (cursor.getString(cursor.getColumnIndex(projection[16])) != null) {
                        bpMeasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(projection[16])));
                    }

                    bpMeasurements.setIsDeleted((cursor.getInt(cursor.getColumnIndex(projection[17])) == 1));

                    if (cursor.getString(cursor.getColumnIndex(projection[18])) != null) {
                        bpMeasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(projection[18])));
                    }

                    bpMeasurements.setSource(cursor.getString(cursor.getColumnIndex(projection[19])));

                    if (cursor.getString(cursor.getColumnIndex(projection[20])) != null) {
                        bpMeasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(projection[20])));
                    }

                    sleepMeasurementsList.add(bpMeasurements);
                }
            }

            cursor.close();

        } catch (Exception exception) {

            exception.printStackTrace();

            Log.e(TAG, "selectLastSleepMeasurementForOverviewByUserIdForHC() - " + exception);
            log.error("selectLastSleepMeasurementForOverviewByUserIdForHC() - " + exception);

        } finally {

            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return sleepMeasurementsList;
    }

    // get last numOfRecords sleep details by measuredDate (excluding sleepMasterId)
    public ArrayList<SleepMeasurements> getSleepMeasurmentListByMeasurementDate(int sleepMasterId, String measuredDate, int numOfRecords) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> sleepMeasurements = new ArrayList<>();
        try {
            String orderby = "Date DESC";
            String[] sleepMasterColumn = {"SleepMasterId", "UserId", "Date", "TotalSleep",
                    "DeepSleep", "LightSleep", "Awake", "GoalSleep",
                    "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually",
                    "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};
            // Date <= measuredDate compares text, so a bare day as measuredDate sorts before every
            // timestamp on that day and leaves those rows out. The row with sleepMasterId itself
            // is always excluded, and numOfRecords becomes the LIMIT.
            Cursor sleepMasterCursor = database.query("SleepMaster", sleepMasterColumn, "UserId = " + Constants.USER_ID + " AND " + "SleepMasterId != " + sleepMasterId + " AND " + "ifnull(IsDeleted,0) = 0" + " AND " + "Date <= ?", new String[]{String.valueOf(measuredDate)}, null, null, orderby, String.valueOf(numOfRecords));
            if (sleepMasterCursor != null && sleepMasterCursor.getCount() > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                while (sleepMasterCursor.moveToNext()) {
                    SleepMeasurements sleepMeasurement = new SleepMeasurements();
                    int sleepMasterIdColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[0]);
                    sleepMeasurement.setSleepMasterId(sleepMasterCursor.getInt(sleepMasterIdColumnIndex));
                    int userIdColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[1]);
                    sleepMeasurement.setUserId(sleepMasterCursor.getInt(userIdColumnIndex));
                    int dateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[2]);
                    sleepMeasurement.setDate(sleepMasterCursor.getString(dateColumnIndex));
                    // A Date that does not parse as yyyy-MM-dd HH:mm:ss throws here. The catch
                    // ends the loop, and the rows read so far are returned.
                    sleepMeasurement.setMeasurementTimeStamp(dateFormat.parse(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[2]))).getTime());
                    int totalSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[3]);
                    sleepMeasurement.setTotalSleep(sleepMasterCursor.getInt(totalSleepColumnIndex));
                    int deepSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[4]);
                    sleepMeasurement.setDeepSleep(sleepMasterCursor.getInt(deepSleepColumnIndex));
                    int lightSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[5]);
                    sleepMeasurement.setLightSleep(sleepMasterCursor.getInt(lightSleepColumnIndex));
                    int awakeColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[6]);
                    sleepMeasurement.setAwake(sleepMasterCursor.getInt(awakeColumnIndex));
                    int goalSleepColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[7]);
                    sleepMeasurement.setGoalSleep(sleepMasterCursor.getInt(goalSleepColumnIndex));
                    int commentColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[8]);
                    sleepMeasurement.setComment(sleepMasterCursor.getString(commentColumnIndex));
                    int isIncludeInGraphColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[9]);
                    sleepMeasurement.setIncludeInGraph(sleepMasterCursor.getInt(isIncludeInGraphColumnIndex) == 1);
                    int isAddedManuallyColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[10]);
                    sleepMeasurement.setIsAddedManually(sleepMasterCursor.getInt(isAddedManuallyColumnIndex) == 1);
                    int isUpdatedManuallyColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[11]);
                    sleepMeasurement.setIsUpdatedManually(sleepMasterCursor.getInt(isUpdatedManuallyColumnIndex) == 1);
                    int deviceIdColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[12]);
                    sleepMeasurement.setDeviceId(sleepMasterCursor.getInt(deviceIdColumnIndex));

                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("CreatedDate")) != null) {
                        int createdDateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[13]);
                        sleepMeasurement.setCreatedDate(sleepMasterCursor.getString(createdDateColumnIndex));
                    }
                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("UpdatedDate")) != null) {
                        int updatedDateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[14]);
                        sleepMeasurement.setUpdatedDate(sleepMasterCursor.getString(updatedDateColumnIndex));
                    }
                    int revisionColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[15]);
                    sleepMeasurement.setRevision(sleepMasterCursor.getInt(revisionColumnIndex));

                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("DeletedDate")) != null) {
                        int deletedDateColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[16]);
                        sleepMeasurement.setDeletedDate(sleepMasterCursor.getString(deletedDateColumnIndex));
                    }
                    sleepMeasurement.setIsDeleted(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[17])) == 1);
                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("GlobalTime")) != null) {
                        int globalTimeColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[18]);
                        sleepMeasurement.setGlobalTime(sleepMasterCursor.getString(globalTimeColumnIndex));
                    }
                    int sourceColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[19]);
                    sleepMeasurement.setSource(sleepMasterCursor.getString(sourceColumnIndex));

                    if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[20])) != null) {
                        int updatedSourceColumnIndex = sleepMasterCursor.getColumnIndex(sleepMasterColumn[20]);
                        sleepMeasurement.setUpdatedSource(sleepMasterCursor.getString(updatedSourceColumnIndex));
                    }
                    sleepMeasurements.add(sleepMeasurement);
                }
            }
            sleepMasterCursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepMeasurmentListByMeasurementDate()", e);
            log.error("getSleepMeasurmentListByMeasurementDate() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurements;
    }

    // get total numbers of sleep measurements for logged in user.
    public int getMeasurementsCount() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sqlQuery;
        int measurementCount = 0;
        try {
            // count(*) always returns one row, so 0 means the current user has no live rows.
            sqlQuery = "SELECT COUNT(*) as count FROM SleepMaster WHERE UserId = ? AND ifnull(IsDeleted,0) = 0";
            String[] selectionArgs = new String[]{String.valueOf(Constants.USER_ID)};
            Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                measurementCount = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMeasurementsCount()", e);
            log.error("getMeasurementsCount() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return measurementCount;
    }

    // get latest sleep detail timestamp.
    public String getLastSleepMeasurementTimestamp() {
        String date = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] sleepMasterColumn = {"Date"};
            // IsDeleted = 0 is tested without ifnull here, so rows with a NULL flag are skipped,
            // unlike most queries in this class. Date DESC sorts the text, latest timestamp first;
            // with no rows, date keeps its initial value.
            Cursor sleepMasterCursor = database.query("SleepMaster", sleepMasterColumn, "UserId= ? AND IsDeleted = 0", new String[]{String.valueOf(Constants.USER_ID)}, null, null, "Date DESC", "1");
            if (sleepMasterCursor != null) {
                if (sleepMasterCursor.getCount() > 0) {
                    if (sleepMasterCursor.moveToFirst()) {
                        date = sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[0]));
                    }
                }
                sleepMasterCursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getLastSleepMeasurementTimestamp()", e);
            log.error("getLastSleepMeasurementTimestamp() - ", e);

        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return date;
    }

    // get sleep measurement details (SleepMeasurement object) for the given sleepMasterId
    public SleepMeasurements getSleepMeasurementBySleepMasterId(int sleepMasterId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SleepMeasurements sleepMeasurementData = null;
        try {
            String[] sleepMasterColumn = {"SleepMasterId", "UserId", "Date", "TotalSleep",
                    "DeepSleep", "LightSleep", "Awake", "GoalSleep",
                    "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually",
                    "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource", "IsPartiallyTransferData"};

            // All three must hold: the id, the current user, and IsDeleted exactly 0 (NULL does
            // not match). Otherwise null is returned.
            Cursor sleepMasterCursor = database.query("SleepMaster", sleepMasterColumn, "SleepMasterId=? AND UserId = ? AND IsDeleted = ?", new String[]{String.valueOf(sleepMasterId), String.valueOf(Constants.USER_ID), String.valueOf(0)}, null, null, null);
            if (sleepMasterCursor != null && sleepMasterCursor.getCount() > 0) {
                sleepMasterCursor.moveToFirst();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sleepMeasurementData = new SleepMeasurements();
                sleepMeasurementData.setSleepMasterId(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[0])));
                sleepMeasurementData.setUserId(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[1])));
                sleepMeasurementData.setDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[2])));
                // If Date does not parse, the exception comes after the object was created, so a
                // partly filled object with only id, user and Date set is returned instead of
                // null.
                sleepMeasurementData.setMeasurementTimeStamp(dateFormat.parse(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[2]))).getTime());
                sleepMeasurementData.setTotalSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[3])));
                sleepMeasurementData.setDeepSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[4])));
                sleepMeasurementData.setLightSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[5])));
                sleepMeasurementData.setAwake(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[6])));
                sleepMeasurementData.setGoalSleep(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[7])));
                sleepMeasurementData.setComment(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[8])));
                sleepMeasurementData.setIncludeInGraph(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[9])) == 1);
                sleepMeasurementData.setIsAddedManually(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[10])) == 1);
                sleepMeasurementData.setIsUpdatedManually(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[11])) == 1);
                sleepMeasurementData.setDeviceId(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[12])));
                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("CreatedDate")) != null) {
                    sleepMeasurementData.setCreatedDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[13])));
                }
                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("UpdatedDate")) != null) {
                    sleepMeasurementData.setUpdatedDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[14])));
                }
                sleepMeasurementData.setRevision(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[15])));
                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("DeletedDate")) != null) {
                    sleepMeasurementData.setDeletedDate(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[16])));
                }

                sleepMeasurementData.setIsDeleted(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[17])) == 1);


                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex("GlobalTime")) != null) {
                    sleepMeasurementData.setGlobalTime(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[18])));
                }
                sleepMeasurementData.setSource(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[19])));

                if (sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[20])) != null) {
                    sleepMeasurementData.setUpdatedSource(sleepMasterCursor.getString(sleepMasterCursor.getColumnIndex(sleepMasterColumn[20])));
                }
                sleepMeasurementData.setIsPartiallyTransferData(sleepMasterCursor.getInt(sleepMasterCursor.getColumnIndex(sleepMasterColumn[21])) == 1);
            }
            if (sleepMasterCursor != null) {
                sleepMasterCursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getSleepMeasurementBySleepMasterId()", e);
            log.error("getSleepMeasurementBySleepMasterId() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurementData;
    }

    // get sleep graph header ranges
    public ArrayList<SleepAverage> getSleepGraphHeaderRanges(int userId, String graphRange) {
        ArrayList<SleepAverage> dlist = new ArrayList<>();
        SleepAverage sleepAverage;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String tableName = "";
        String[] columns = null;
        String whereClause = "";
        String orderBy = "";
        try {
            // Check user get data based on selected day, week, month or year
            if (graphRange.equals("Day")) {
                tableName = "SleepMaster";
                columns = new String[]{"Date", "date(Date)"};
                // Day headers come from live SleepMaster rows dated from January 1 three years
                // before the current year; userId is placed in the SQL text.
                whereClause = "UserId=" + userId + " AND IsDeleted=0" + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
                orderBy = columns[0];
            } else if (graphRange.equals("Week")) {
                tableName = "SleepWeeklyAverages";
                columns = new String[]{"WeekStartDate", "WeekEndDate", "date(WeekStartDate) as Date"};
                orderBy = columns[0];
                // The WHERE refers to Date, the alias built in the projection, which SQLite
                // resolves from there.
                whereClause = "UserId=" + userId + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
            } else if (graphRange.equals("MONTH")) {
                tableName = "SleepMonthlyAverages";
                // The same zero-padding as in selectSleepInitialValuesByUserId turns Year and
                // Month into a first-of-month date for ordering and filtering.
                columns = new String[]{"Month", "Year", "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                orderBy = "Date";
                whereClause = "UserId=" + userId + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
            } else if (graphRange.equals("Year")) {
                tableName = "SleepYearlyAverages";
                columns = new String[]{"Year", "date(YEAR || '-01-01') as Date"};
                orderBy = columns[0];
                whereClause = "UserId=" + userId + " AND " + "Date >= " + "(SELECT date('now', 'start of year', '-3 year'))";
            }
            Cursor sleepGraphHeaderCursor = database.query(tableName, columns, whereClause, null, null, null, orderBy);
            // Each row becomes one SleepAverage holding only the fields of its range: Day the raw
            // Date, Week start, end and start day, MONTH month, year and first-of-month date, Year
            // the year and its January 1.
            if (sleepGraphHeaderCursor.getCount() > 0) {
                sleepGraphHeaderCursor.moveToFirst();
                while (!sleepGraphHeaderCursor.isAfterLast()) {
                    sleepAverage = new SleepAverage();
                    // Check user get data based on selected day, week, month or year
                    if (graphRange.equals("Day")) {
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                    } else if (graphRange.equals("Week")) {
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex("Date");
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                        int weekStartDateIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setWeekStartDate(sleepGraphHeaderCursor.getString(weekStartDateIndex));
                        int weekEndDateIndex = sleepGraphHeaderCursor.getColumnIndex(columns[1]);
                        sleepAverage.setWeekEndDate(sleepGraphHeaderCursor.getString(weekEndDateIndex));
                    } else if (graphRange.equals("MONTH")) {
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex("Date");
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                        int monthIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setMonth(sleepGraphHeaderCursor.getInt(monthIndex));
                        int yearIndex = sleepGraphHeaderCursor.getColumnIndex(columns[1]);
                        sleepAverage.setYear(sleepGraphHeaderCursor.getInt(yearIndex));
                    } else if (graphRange.equals("Year")) {
                        int dateIndex = sleepGraphHeaderCursor.getColumnIndex("Date");
                        sleepAverage.setDate(sleepGraphHeaderCursor.getString(dateIndex));
                        int yearIndex = sleepGraphHeaderCursor.getColumnIndex(columns[0]);
                        sleepAverage.setYear(sleepGraphHeaderCursor.getInt(yearIndex));
                    }
                    dlist.add(sleepAverage);
                    sleepGraphHeaderCursor.moveToNext();
                }
            }
            sleepGraphHeaderCursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepGraphHeaderRanges()", e);
            log.error("getSleepGraphHeaderRanges() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return dlist;
    }

    // get all the distinct measurement dates
    public ArrayList<String> getSleepDates(int userId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sqlQuery;
        ArrayList<String> dates = new ArrayList<>();
        try {
            // userId is put into the SQL text, and ordering by the day alias returns the dates
            // ascending.
            sqlQuery = "Select DISTINCT date(Date) AS Date from SleepMaster where UserId = " + userId + " and IsDeleted=0 order by Date";
            Cursor cursor = database.rawQuery(sqlQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int dateColumnIndex = cursor.getColumnIndex("Date");
                    String date = cursor.getString(dateColumnIndex);
                    // DISTINCT is applied to the day part, so two sleeps on one day, such as
                    // '2023-04-01 22:10:00' and '2023-04-01 23:05:00', give a single
                    // '2023-04-01'. A NULL or shorter Date throws, which ends the loop and
                    // returns the dates read so far.
                    date = date.substring(0, 10);
                    dates.add(date);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepDates()", e);
            log.error("getSleepDates() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return dates;
    }

    // get sleep master ids and dates for the sleep timeline header
    public ArrayList<GraphData> getSleepTimelineHeaderRangesByUserId(int userId) {
        ArrayList<GraphData> dlist = new ArrayList<>();
        GraphData graphData;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String[] sleepMasterColumn = {"SleepMasterId", "Date"};
            // Reads every live row of the user, ordered by Date text, one GraphData each, so two
            // sleeps on one day give two entries.
            Cursor cursor = database.query("SleepMaster", sleepMasterColumn, "UserId=" + userId + " AND IsDeleted = 0", null, null, null, "Date");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    graphData = new GraphData();
                    int sleepMasterIdIndex = cursor.getColumnIndex(sleepMasterColumn[0]);
                    graphData.setSleepMasterId(cursor.getInt(sleepMasterIdIndex));
                    int dateIndex = cursor.getColumnIndex(sleepMasterColumn[1]);
                    graphData.setDate(cursor.getString(dateIndex));
                    dlist.add(graphData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepTimelineHeaderRanges()", e);
            log.error("getSleepTimelineHeaderRanges() - ", e);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return dlist;
    }

    /**
     * Reads the sleep parts for a chart between paramFirstDate and paramLastDate: raw SleepMaster
     * rows of the current user for "Day", "Week" and "MONTH", and monthly averages for "Year". The
     * list is empty when nothing matches or the query fails.
     */
    public ArrayList<SleepAverage> getChartGraphData(String typeFilter, int groupAverage, String paramFirstDate, String paramLastDate) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String conditionQuery = "";
        String orderByDate = "";
        String tableName = "";
        String[] columns = null;
        String[] selectionArgs = null;
        ArrayList<SleepAverage> listSleepMeasurements = new ArrayList<>();
        try {
            if (typeFilter.equals("Day") || typeFilter.equals("Week") || typeFilter.equals("MONTH")) {
                tableName = "SleepMaster";
                columns = new String[]{"DeepSleep", "LightSleep", "Awake", "Date", "date(Date)"};
                // Both bounds compare as text against Date, inclusive. A bare day as paramLastDate
                // sorts before that day's timestamps, so that day's rows are left out unless a
                // time is given.
                conditionQuery += "UserId=" + Constants.USER_ID + " AND IsDeleted=0 AND Date >= ? AND Date <= ?";
                selectionArgs = new String[]{paramFirstDate, paramLastDate};
            } else if (typeFilter.equals("Year")) {
                tableName = "SleepMonthlyAverages";
                columns = new String[]{"DeepSleep", "LightSleep", "Awake", "Year",
                        "Month",
                        "date(" + "Year" + " || '-' || substr('00' || " + "Month" + ", -2, 2) || '-01') AS Date"};
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // parse reads a date from the start of the text and format writes it back as
                // yyyy-MM-dd, so a bound with a time part is cut to its day before it is compared
                // with the first-of-month Date.
                String finalFirstDate = dateFormat.format(dateFormat.parse(paramFirstDate));
                String finalSecondDate = dateFormat.format(dateFormat.parse(paramLastDate));

                conditionQuery += "UserId=" + Constants.USER_ID + " AND Date >= ? AND Date <= ?";
                selectionArgs = new String[]{finalFirstDate, finalSecondDate};
            }
            // For SleepMaster, columns[3] and [4] are Date and date(Date); for the monthly table
            // they are Year and Month, so groupAverage 2 sorts Year then Month descending. The
            // else-if adds the groupAverage -1 case for "Year". An unknown typeFilter leaves
            // columns null, which throws here and returns an empty list.
            if (groupAverage == 2) {
                orderByDate = columns[3] + " DESC, " + columns[4] + " DESC";
            } else if (typeFilter.equals("Year") && (groupAverage == 2 || groupAverage == -1)) {
                orderByDate = columns[3] + " DESC, " + columns[4] + " DESC";
            } else {
                orderByDate = columns[3] + " DESC";
            }
            Cursor cursor = database.query(tableName,
                    columns,
                    conditionQuery, selectionArgs,
                    null, null, orderByDate);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SleepAverage modelSleepAverages = new SleepAverage();

                    if (!typeFilter.equals("Day") && !typeFilter.equals("Week") && !typeFilter.equals("MONTH")) {

                        if (typeFilter.equals("Year")) {
                            // For "Year", groupAverage 3 keeps the year, and 2 or -1 keep year and
                            // month, each with the three averages read as doubles.
                            if (groupAverage == 3) {
                                modelSleepAverages.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                modelSleepAverages.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                modelSleepAverages.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));

                                modelSleepAverages.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                            } else if (groupAverage == 2 || groupAverage == -1) {
                                modelSleepAverages.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                modelSleepAverages.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                modelSleepAverages.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));

                                modelSleepAverages.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                                modelSleepAverages.setMonth(cursor.getInt(cursor.getColumnIndex(columns[4])));
                            } else {
                                modelSleepAverages.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                modelSleepAverages.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                modelSleepAverages.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));

                                modelSleepAverages.setDate(cursor.getString(cursor.getColumnIndex(columns[3])));
                            }
                        }
                    } else {
                        // For SleepMaster rows, columns[3] is the Date text. getInt reads its
                        // leading number, the year, since SQLite turns text into a number by its
                        // numeric prefix.
                        if (groupAverage == 3) {
                            modelSleepAverages.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            modelSleepAverages.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            modelSleepAverages.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));

                            modelSleepAverages.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                        } else if (groupAverage == 2) {
                            modelSleepAverages.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            modelSleepAverages.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            modelSleepAverages.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));

                            modelSleepAverages.setYear(cursor.getInt(cursor.getColumnIndex(columns[3])));
                            modelSleepAverages.setMonth(cursor.getInt(cursor.getColumnIndex(columns[4])));
                        } else {
                            modelSleepAverages.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                            modelSleepAverages.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                            modelSleepAverages.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));

                            modelSleepAverages.setDate(cursor.getString(cursor.getColumnIndex(columns[3])));
                        }

                    }
                    listSleepMeasurements.add(modelSleepAverages);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getChartGraphData() - " + e);
            log.error("getChartGraphData() - " + e);
        } finally {
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return listSleepMeasurements;
    }

    public int countSleepMeasurmentsFromStartDateToEndDate(String startDate, String endDate) {
        int countMeasurements = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            String[] columns = new String[]{"COUNT(*) as count"};
            // Counts the current user's live rows whose Date lies between the two strings
            // inclusive, by text comparison.
            Cursor cursor = db.query("SleepMaster", columns, "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0"
                            + " AND Date >= ? AND Date <= ?",
                    new String[]{startDate, endDate}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // The loop body runs once and breaks, since count(*) always gives exactly one
                    // row.
                    do {
                        countMeasurements = cursor.getInt(cursor.getColumnIndex("count"));
                        break;
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "countSleepMeasurmentsFromStartDateToEndDate()", e);
            log.error("countSleepMeasurmentsFromStartDateToEndDate() - ", e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return countMeasurements;
    }

    public ArrayList<SleepMeasurements> getSleepMeasurmentListFromStartDateToEndDate(String startDate, String endDate, int nRow) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> listMeasurements = new ArrayList<>();
        Cursor cursor = null;

        try {
            String[] columns = new String[]{"SleepMasterId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsPartiallyTransferData"};

            String whereClause = "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0"
                    + " AND Date >= ? AND Date <= ?";
            String[] whereArgs = new String[]{startDate, endDate};
            // An nRow of 0 or less reads every matching row; a positive nRow keeps only the newest
            // nRow by Date.
            if (nRow <= 0) {
                cursor = db.query(
                        "SleepMaster",
                        columns,
                        whereClause,
                        whereArgs,
                        null, null, "Date DESC", null);
            } else {
                cursor = db.query(
                        "SleepMaster",
                        columns,
                        whereClause,
                        whereArgs,
                        null, null, "Date DESC", String.valueOf(nRow));
            }

            if (cursor != null && cursor.getCount() > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                if (cursor.moveToFirst()) {
                    do {
                        SleepMeasurements model = new SleepMeasurements();

                        model.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                        model.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                        // A Date that does not match yyyy-MM-dd HH:mm:ss throws, ending the read;
                        // the rows collected before it are returned.
                        Date date = formatter.parse(cursor.getString(cursor.getColumnIndex(columns[1])));
                        model.setMeasurementTimeStamp(date.getTime());
                        model.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        model.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                        model.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                        model.setAwake(cursor.getInt(cursor.getColumnIndex(columns[5])));
                        model.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[6])));
                        model.setComment(cursor.getString(cursor.getColumnIndex(columns[7])));
                        model.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[8])) == 1);
                        model.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                        model.setIsPartiallyTransferData(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                        listMeasurements.add(model);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getSleepMeasurmentListFromStartDateToEndDate()", e);
            log.error("getSleepMeasurmentListFromStartDateToEndDate() - ", e);
        } finally {
            // Closes the cursor again only if the normal close was skipped by an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return listMeasurements;
    }

    public ArrayList<SleepMeasurements> SelectSleepMeasurementsByDate(String date, int UserId) {
        ArrayList<SleepMeasurements> listSleepMasurements = null;
        Date dateText = new Date();
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd");
        String Dates = date;
        try {
            // The input is cut to its day, so a value with a time of 22:10:00 keeps only
            // yyyy-MM-dd. If it does not parse as yyyy-MM-dd HH:mm:ss, the whole text is used as
            // given.
            dateText = dates.parse(date);
            Log.e("parsedDate", "parsedDate : " + dateText.toString());
            Dates = sdfTime.format(dateText);
            Log.e("parsedDate", "parsedDate : " + Dates);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.e("SleepCurrent User", "Current User => " + UserId + " MeasurementDate => " + Dates);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] columns = new String[]{"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};

            // LIKE with a trailing % matches every Date that starts with that day, so all sleeps
            // recorded on it are returned, the larger SleepMasterId first. UserId is placed in the
            // SQL text.
            Cursor cursor = db.rawQuery("Select * From SleepMaster where UserId = " + UserId + " and Date LIKE ? and ifnull(IsDeleted,0) = 0 Order By date(Date) desc, SleepMasterId desc", new String[]{Dates + "%"});
            listSleepMasurements = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SleepMeasurements modelSleepMasurements = new SleepMeasurements();

                    modelSleepMasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    modelSleepMasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    modelSleepMasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    modelSleepMasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    modelSleepMasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    modelSleepMasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    modelSleepMasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    modelSleepMasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    modelSleepMasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    modelSleepMasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    modelSleepMasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    modelSleepMasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    modelSleepMasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null)
                        modelSleepMasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null)
                        modelSleepMasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    modelSleepMasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null)
                        modelSleepMasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    modelSleepMasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null)
                        modelSleepMasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    modelSleepMasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null)
                        modelSleepMasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    listSleepMasurements.add(modelSleepMasurements);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepMeasurementsByUserId() - " + e);
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return listSleepMasurements;
    }

    /**
     * Returns non-deleted sleep rows of every user, not just the current one. BETWEEN is inclusive
     * and takes startDate as its lower bound and EndDate as its upper. Returns null if the query
     * throws.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurementData(String startDate, String EndDate) {

        ArrayList<SleepMeasurements> listSleepMasurements = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] columns = new String[]{"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};
            // No ORDER BY, so the rows come in whatever order SQLite returns them.
            Cursor cursor = db.rawQuery("Select * From SleepMaster WHERE ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?", new String[]{startDate, EndDate});

            listSleepMasurements = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SleepMeasurements modelSleepMasurements = new SleepMeasurements();
                    modelSleepMasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    modelSleepMasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    modelSleepMasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    modelSleepMasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    modelSleepMasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    modelSleepMasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    modelSleepMasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    modelSleepMasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    modelSleepMasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    modelSleepMasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    modelSleepMasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    modelSleepMasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    modelSleepMasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    if (cursor.getString(cursor.getColumnIndex(columns[13])) != null)
                        modelSleepMasurements.setCreatedDate(cursor.getString(cursor.getColumnIndex(columns[13])));
                    if (cursor.getString(cursor.getColumnIndex(columns[14])) != null)
                        modelSleepMasurements.setUpdatedDate(cursor.getString(cursor.getColumnIndex(columns[14])));
                    modelSleepMasurements.setRevision(cursor.getInt(cursor.getColumnIndex(columns[15])));
                    if (cursor.getString(cursor.getColumnIndex(columns[16])) != null)
                        modelSleepMasurements.setDeletedDate(cursor.getString(cursor.getColumnIndex(columns[16])));
                    modelSleepMasurements.setIsDeleted(cursor.getInt(cursor.getColumnIndex(columns[17])) == 1);
                    if (cursor.getString(cursor.getColumnIndex(columns[18])) != null)
                        modelSleepMasurements.setGlobalTime(cursor.getString(cursor.getColumnIndex(columns[18])));
                    modelSleepMasurements.setSource(cursor.getString(cursor.getColumnIndex(columns[19])));
                    if (cursor.getString(cursor.getColumnIndex(columns[20])) != null)
                        modelSleepMasurements.setUpdatedSource(cursor.getString(cursor.getColumnIndex(columns[20])));
                    listSleepMasurements.add(modelSleepMasurements);
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "selectSleepMeasurementsByUserId() - " + e);
            log.error("selectSleepMeasurementsByUserId() - " + e);
        } finally {
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return listSleepMasurements;
    }

    public ArrayList<String> getSleepDatesForDiary(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Returns each distinct full Date string of the user's live rows, in no set order. Two
        // timestamps on one day stay separate, unlike getSleepDates. No try block, so a failing
        // query throws to the caller.
        Cursor cursor = db.rawQuery("SELECT DISTINCT Date FROM SleepMaster where UserId = '" + userId + "' and ifnull(IsDeleted,0) = 0", null);
        ArrayList<String> listMeasuementDates = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String measurementDate = cursor.getString(0);
                listMeasuementDates.add(measurementDate);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return listMeasuementDates;
    }

    public ArrayList<Medication> getMedicationData(int id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Medication> modalMedicationList = new ArrayList<>();
        // Joins each live link of the sleep record with its live medication and reads the columns
        // by name, Dose and DoseUnit included. No try block, so a failing query throws to the
        // caller.
        Cursor cursor = db.rawQuery("Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + id, null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    Medication modalMedication = new Medication();
                    modalMedication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                    modalMedication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                    modalMedication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                    modalMedication.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                    modalMedication.setStrength(cursor.getDouble(cursor.getColumnIndex("Strength")));
                    modalMedication.setStrengthUnit(cursor.getString(cursor.getColumnIndex("StrengthUnit")));
                    modalMedication.setHowTaken(cursor.getString(cursor.getColumnIndex("HowTaken")));
                    modalMedication.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                    modalMedication.setReasonForTaking(cursor.getString(cursor.getColumnIndex("ReasonForTaking")));
                    modalMedication.setNote(cursor.getString(cursor.getColumnIndex("Note")));
                    modalMedication.setSource(cursor.getString(cursor.getColumnIndex("Source")));
                    modalMedicationList.add(modalMedication);
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return modalMedicationList;
    }
}
