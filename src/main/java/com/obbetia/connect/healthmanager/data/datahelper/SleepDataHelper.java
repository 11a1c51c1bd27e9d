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

/**
 * Reads sleep records from the SleepMaster table. Each query method opens the shared database
 * through DatabaseManager and releases it in its finally block, so every open is paired with a
 * close even when the query throws.
 */
public class SleepDataHelper {
    private static final String TAG = "SleepDataHelper";
    private Context context;

    private final Logger log = LoggerFactory.getLogger("api_log");

    private final int GRAPHWEEK = 1;
    private final int GRAPHDAY = 0;
    private final int GRAPHMONTH = 2;
    private final int GRAPHYEAR = 3;
    private final int GRAPHNONE = -1;
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";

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

    public SleepDataHelper(Context mContext) {
        context = mContext;
    }

    /**
     * Returns every non-deleted SleepMaster row from the query below, ordered by the calendar day
     * of CreatedDate with the newest first. The list is empty when no row matches. It is null only
     * if an exception is thrown before the list is created.
     */
    public ArrayList<SleepMeasurements> selectSleepMeasurementsByUserId(int userId, Date startDate, Date endDate) {
        ArrayList<SleepMeasurements> sleepMeasurementsArrayList = null;
        // Taken from the shared manager rather than opened directly, so the matching closeDatabase
        // call in finally is what releases it.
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
            // ifnull treats a NULL IsDeleted as 0, so rows that never had the flag set still count
            // as live. Only rows flagged deleted are left out.
            String selection = "UserId=? AND ifnull(IsDeleted,0) = 0";
            String[] selectionArgs = new String[]{String.valueOf(Constants.USER_ID)};
            String groupBy = null;
            String having = null;
            // date() drops the time part, so rows created on the same day come back in no defined
            // order among themselves. In SQLite a NULL sorts below every value, so rows whose
            // CreatedDate date() cannot parse come last in DESC order.
            String orderBy = "date(CreatedDate) DESC";

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            // Created before the row check, so a query with no rows returns an empty list rather
            // than null.
            sleepMeasurementsArrayList = new ArrayList<SleepMeasurements>();

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SleepMeasurements sleepMeasurements = new SleepMeasurements();
                    // Column positions are looked up by name, so the columns array order only has
                    // to agree with the indexes used in these lines, not with the table layout.
                    sleepMeasurements.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                    sleepMeasurements.setUserId(cursor.getInt(cursor.getColumnIndex(columns[1])));
                    sleepMeasurements.setDate(cursor.getString(cursor.getColumnIndex(columns[2])));
                    sleepMeasurements.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                    sleepMeasurements.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                    sleepMeasurements.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[5])));
                    sleepMeasurements.setAwake(cursor.getInt(cursor.getColumnIndex(columns[6])));
                    sleepMeasurements.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[7])));
                    sleepMeasurements.setComment(cursor.getString(cursor.getColumnIndex(columns[8])));
                    // Flags are stored as integers and only 1 counts as true. A NULL reads as 0
                    // and becomes false.
                    sleepMeasurements.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(columns[9])) == 1);
                    sleepMeasurements.setIsAddedManually(cursor.getInt(cursor.getColumnIndex(columns[10])) == 1);
                    sleepMeasurements.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(columns[11])) == 1);
                    sleepMeasurements.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    // Nullable text columns are copied only when present, so a NULL leaves
                    // whatever default SleepMeasurements holds. Date, Comment and Source are
                    // copied unconditionally and can be set to null.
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
            // closeDatabase is only called while the handle is still open. A handle already closed
            // elsewhere is not released a second time.
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return sleepMeasurementsArrayList;
    }

    /**
     * Same row mapping as the overload above, but ordered by the measurement Date instead of
     * CreatedDate. The empty-versus-null rules are the same: the list is empty when nothing
     * matches and null only when the query fails before it is built.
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
            String[] selectionArgs = new String[]{String.valueOf(Constants.USER_ID)};
            String groupBy = null;
            String having = null;
            // Several records on the same day are ordered with the highest SleepMasterId first, so
            // same-day rows come back in a stable order.
            String orderBy = "date(Date) DESC, SleepMasterId DESC";


            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            // Created before the row check, so an empty result is an empty list, not null.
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
     * Returns the ids of the user's non-deleted records, oldest day first. Unlike the list methods
     * above, this returns null when there are no rows, so callers must check for null as well as
     * for an empty list.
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
            // Binds the userId parameter, so this query is scoped to the caller-supplied user.
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            String groupBy = null;
            String having = null;
            // Ascending by day only, with no tie-breaker. Ids of records sharing a day come back
            // in no defined order.
            String orderBy = "date(Date)";

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            if (cursor != null && cursor.getCount() > 0) {
                // The list exists only when at least one row matched. With zero rows the method
                // returns null.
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
     * Returns the most recent record by Date that is both live and included in the graph. Returns
     * null when no such record exists or the query fails.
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
            // A NULL IncludeInGraph counts as 0. Such rows are skipped here even though the list
            // queries return them.
            String selection = "UserId=? AND ifNull(IncludeInGraph,0) = 1 and ifnull(IsDeleted,0) = 0";
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            String groupBy = null;
            String having = null;
            String orderBy = "date(Date) DESC";
            // LIMIT 1 means the loop below runs at most once. When several records share the
            // latest day, which one is returned is not defined, because there is no tie-breaker in
            // the ordering.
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
     * Looks up one record by its SleepMasterId. Returns null when the id does not exist or the
     * query fails.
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
            // There is no IsDeleted filter here, so a soft-deleted record is still returned, with
            // IsDeleted set to true and DeletedDate filled in if present.
            String selection = "SleepMasterId=?";
            String[] selectionArgs = new String[]{String.valueOf(sleepMeasurementId)};
            String groupBy = null;
            String having = null;
            String orderBy = null;

            Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

            if (cursor != null && cursor.getCount() > 0) {
                // Each matching row overwrites sleepMeasurements. If more than one row matched,
                // the last row read is the one returned.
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

}
