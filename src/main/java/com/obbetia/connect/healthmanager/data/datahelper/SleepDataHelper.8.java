/*
 * Reads sleep records, and the medications linked to them, from the local SQLite database for
 * charts, counts, lists and diary dates. Each method takes a handle from the DatabaseManager
 * singleton, runs one query, maps the cursor rows onto SleepAverage, SleepMeasurements or
 * Medication objects, and then hands the handle back through DatabaseManager. Five methods catch
 * every exception, log it and return what they had built, so callers get an empty list, zero or
 * null instead of an error. The other two let exceptions reach the caller. No state is shared
 * between calls apart from the two logger fields.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.SleepAverage;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepDataHelper {

    /**
     * Tag for android.util.Log. The outer catch blocks write each error both here and to the slf4j
     * logger below, so failures show in logcat and under "api_log".
     */
    private static final String TAG = SleepDataHelper.class.getSimpleName();
    private final Logger log = LoggerFactory.getLogger("api_log");

    /**
     * Builds chart points for a date range. "Day", "Week" and "MONTH" read single rows from
     * SleepMaster, while "Year" reads SleepMonthlyAverages and builds a Date column from Year and
     * Month. groupAverage chooses how rows are sorted and which fields each SleepAverage gets. Any
     * other filter leaves columns null, so the ordering step throws, the catch logs it, and the
     * empty list is returned.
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
            // The filter names are matched case-sensitively, so "Month" or "month" counts as an
            // unrecognized filter.
            if (typeFilter.equals("Day") || typeFilter.equals("Week") || typeFilter.equals("MONTH")) {
                tableName = "SleepMaster";
                columns = new String[]{"DeepSleep", "LightSleep", "Awake", "Date", "date(Date)"};
                // The user id is concatenated into the SQL while the two bounds are bound as
                // arguments. IsDeleted=0 also leaves out rows whose flag is NULL, since NULL=0 is
                // not true, whereas the other queries use ifnull.
                conditionQuery += "UserId=" + Constants.USER_ID + " AND IsDeleted=0 AND Date >= ? AND Date <= ?";
                selectionArgs = new String[]{paramFirstDate, paramLastDate};
            } else if (typeFilter.equals("Year")) {
                tableName = "SleepMonthlyAverages";
                // The last column builds a first-of-month string from Year and Month. '00' ||
                // Month is cut to its last two characters, so Month 4 gives '004' and then '04',
                // and Month 11 gives '0011' and then '11'. The result is named Date.
                columns = new String[]{"DeepSleep", "LightSleep", "Awake", "Year",
                        "Month",
                        "date(" + "Year" + " || '-' || substr('00' || " + "Month" + ", -2, 2) || '-01') AS Date"};
                // Both bounds are reduced to yyyy-MM-dd so they compare with the first-of-month
                // strings. parse reads only the leading date, so an input of "Y-04-05 23:59:59"
                // comes out as "Y-04-05". A string that does not parse throws ParseException, and
                // the catch turns that into an empty result.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                String finalFirstDate = dateFormat.format(dateFormat.parse(paramFirstDate));
                String finalSecondDate = dateFormat.format(dateFormat.parse(paramLastDate));

                // Unlike the daily branch, this one applies no IsDeleted condition to the monthly
                // table.
                conditionQuery += "UserId=" + Constants.USER_ID + " AND Date >= ? AND Date <= ?";
                selectionArgs = new String[]{finalFirstDate, finalSecondDate};
            }
            // With groupAverage 2 the sort uses columns[3] then columns[4]: Date then date(Date)
            // for the daily filters, and Year then Month for "Year". "Year" with -1 gets the same
            // two-key sort. Every other case sorts by columns[3] alone, descending.
            if (groupAverage == 2) {
                orderByDate = columns[3] + " DESC, " + columns[4] + " DESC";
            } else if (typeFilter.equals("Year") && (groupAverage == 2 || groupAverage == -1)) {
                orderByDate = columns[3] + " DESC, " + columns[4] + " DESC";
            } else {
                orderByDate = columns[3] + " DESC";
            }
            // groupBy and having are null, so SQLite does no aggregation here. groupAverage only
            // affects the ordering and which fields are copied.
            Cursor cursor = database.query(tableName,
                    columns,
                    conditionQuery, selectionArgs,
                    null, null, orderByDate);

            // An empty cursor skips the loop. Otherwise rows are walked from the first until
            // isAfterLast.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SleepAverage modelSleepAverages = new SleepAverage();

                    // Only "Year" reaches this branch, because an unrecognized filter has already
                    // thrown at the ordering step.
                    if (!typeFilter.equals("Day") && !typeFilter.equals("Week") && !typeFilter.equals("MONTH")) {

                        if (typeFilter.equals("Year")) {
                            // For "Year" the columns are DeepSleep, LightSleep, Awake, Year and
                            // Month. So 3 copies the year, 2 or -1 copies the year and month, and
                            // anything else falls through to the date case.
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
                                // Here columns[3] is the Year column, so setDate receives the year
                                // read as a string.
                                modelSleepAverages.setDeepSleep(cursor.getDouble(cursor.getColumnIndex(columns[0])));
                                modelSleepAverages.setLightSleep(cursor.getDouble(cursor.getColumnIndex(columns[1])));
                                modelSleepAverages.setAwake(cursor.getDouble(cursor.getColumnIndex(columns[2])));

                                modelSleepAverages.setDate(cursor.getString(cursor.getColumnIndex(columns[3])));
                            }
                        }
                    } else {
                        // For the daily filters columns[3] is Date and columns[4] is date(Date).
                        // getInt reads these text values through SQLite's text-to-integer
                        // conversion.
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
                    // Every row yields one SleepAverage, and the three sleep values are always set
                    // whichever groupAverage branch ran.
                    listSleepMeasurements.add(modelSleepAverages);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getChartGraphData() - " + e);
            log.error("getChartGraphData() - " + e);
        } finally {
            // The handle is returned through DatabaseManager in finally, so it is released on the
            // error path too. The isOpen check skips the call when the database is already closed.
            if (database != null && database.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }

        return listSleepMeasurements;
    }

    /**
     * Counts the current user's (Constants.USER_ID) non-deleted SleepMaster rows whose Date lies
     * between the bounds, both ends inclusive. It returns 0 when nothing matches or the query
     * fails. If Date holds text such as yyyy-MM-dd HH:mm:ss, an end bound of only yyyy-MM-dd sorts
     * before that day's rows and leaves them out.
     */
    public int countSleepMeasurmentsFromStartDateToEndDate(String startDate, String endDate) {
        int countMeasurements = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try {
            String[] columns = new String[]{"COUNT(*) as count"};
            // ifnull(IsDeleted,0) counts rows whose flag is NULL as not deleted.
            Cursor cursor = db.query("SleepMaster", columns, "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0"
                            + " AND Date >= ? AND Date <= ?",
                    new String[]{startDate, endDate}, null, null, null, null);
            // COUNT(*) returns exactly one row, so the do-while reads it and breaks at once
            // without advancing.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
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

    /**
     * Returns the current user's non-deleted SleepMaster rows in the inclusive range, newest
     * first. If nRow is above 0, the result is capped with a LIMIT clause (nRow 7 becomes "7").
     * Zero or a negative value returns every match.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurmentListFromStartDateToEndDate(String startDate, String endDate, int nRow) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<SleepMeasurements> listMeasurements = new ArrayList<>();

        try {
            String[] columns = new String[]{"SleepMasterId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsPartiallyTransferData"};
            Cursor cursor;

            String whereClause = "UserId = " + Constants.USER_ID + " AND ifnull(IsDeleted,0) = 0"
                    + " AND Date >= ? AND Date <= ?";
            String[] whereArgs = new String[]{startDate, endDate};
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
                // The pattern must match the stored Date text. Parsing uses the device's default
                // locale and time zone, so measurementTimeStamp is the epoch milliseconds of that
                // local time.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                if (cursor.moveToFirst()) {
                    do {
                        SleepMeasurements model = new SleepMeasurements();

                        model.setSleepMasterId(cursor.getInt(cursor.getColumnIndex(columns[0])));
                        model.setDate(cursor.getString(cursor.getColumnIndex(columns[1])));
                        Date date;
                        try {
                            date = formatter.parse(cursor.getString(cursor.getColumnIndex(columns[1])));
                        } catch (ParseException pe) {
                            cursor.close();
                            throw pe;
                        }
                        model.setMeasurementTimeStamp(date.getTime());
                        model.setTotalSleep(cursor.getInt(cursor.getColumnIndex(columns[2])));
                        model.setDeepSleep(cursor.getInt(cursor.getColumnIndex(columns[3])));
                        model.setLightSleep(cursor.getInt(cursor.getColumnIndex(columns[4])));
                        model.setAwake(cursor.getInt(cursor.getColumnIndex(columns[5])));
                        model.setGoalSleep(cursor.getInt(cursor.getColumnIndex(columns[6])));
                        model.setComment(cursor.getString(cursor.getColumnIndex(columns[7])));
                        // Flags are stored as integers and only 1 maps to true, so 0, NULL or any
                        // other value reads as false.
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
            if (db != null && db.isOpen())
                DatabaseManager.getInstance().closeDatabase();
        }
        return listMeasurements;
    }

    /**
     * Returns the given user's non-deleted SleepMaster rows whose Date starts with the day of the
     * given timestamp. They are sorted by day descending, then by SleepMasterId descending. The
     * user comes from the parameter rather than Constants.USER_ID. The result is null only when
     * the query throws inside the try; otherwise it is a list, possibly empty.
     */
    public ArrayList<SleepMeasurements> SelectSleepMeasurementsByDate(String date, int UserId) {
        ArrayList<SleepMeasurements> listSleepMasurements = null;
        Date dateText = new Date();
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd");
        String Dates = date;
        try {
            // The input is expected as yyyy-MM-dd HH:mm:ss and is cut to the day, so "Y-04-05
            // 22:30:00" becomes "Y-04-05". On a parse failure Dates keeps the raw input, and the
            // whole string becomes the LIKE prefix.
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
            // These names are used only to look up indexes in the SELECT * result, so their order
            // here is what the index-based lookups below rely on.
            String[] columns = new String[]{"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};

            // The trailing % turns the day into a prefix match, so a row matches at any stored
            // time on that day.
            Cursor cursor = db.rawQuery("Select * From SleepMaster where UserId = " + UserId + " and Date LIKE ? and ifnull(IsDeleted,0) = 0 Order By date(Date) desc, SleepMasterId desc", new String[]{Dates + "%"});
            listSleepMasurements = new ArrayList<>();
            if (cursor != null && cursor.getCount() > 0) {
                // A new cursor sits before the first row, so moveToNext alone visits every row,
                // and an empty result skips the loop.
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
                    // Optional text columns are copied only when they are not NULL, so otherwise
                    // the model keeps its own default.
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
     * Returns non-deleted SleepMaster rows with Date BETWEEN ? AND ?. The first placeholder is
     * bound to EndDate and the second to startDate, so a row matches only when EndDate <= Date <=
     * startDate. The query has no user condition and no ORDER BY. Rows are mapped the same way as
     * in SelectSleepMeasurementsByDate. It returns null if the query throws, and a possibly empty
     * list otherwise.
     */
    public ArrayList<SleepMeasurements> getSleepMeasurementData(String startDate, String EndDate) {

        ArrayList<SleepMeasurements> listSleepMasurements = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            String[] columns = new String[]{"SleepMasterId", "UserId", "Date", "TotalSleep", "DeepSleep", "LightSleep", "Awake", "GoalSleep", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate", "IsDeleted", "GlobalTime", "Source", "UpdatedSource"};
            Cursor cursor = db.rawQuery("Select * From SleepMaster WHERE ifnull(IsDeleted,0) = 0 AND Date BETWEEN ? AND ?", new String[]{EndDate, startDate});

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
     * Lists each distinct Date value among the user's non-deleted rows. DISTINCT compares whole
     * stored values, so two records on the same day at different times both appear. There is no
     * ORDER BY, and exceptions reach the caller instead of being logged.
     */
    public ArrayList<String> getSleepDatesForDiary(int userId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT Date FROM SleepMaster where UserId = '" + userId + "' and ifnull(IsDeleted,0) = 0", null);
        ArrayList<String> listMeasuementDates = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column 0 is the only selected column, Date.
                String measurementDate = cursor.getString(0);
                listMeasuementDates.add(measurementDate);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return listMeasuementDates;
    }

    /**
     * Returns the non-deleted medications linked to one sleep record. MeasurementMedicationRef
     * rows for the given SleepMasterId are joined to Medication on MedicationId, and both tables
     * are filtered by IsDeleted=0. Each matching pair gives one Medication, an empty join gives an
     * empty list, and exceptions reach the caller.
     */
    public ArrayList<Medication> getMedicationData(int id) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<Medication> modalMedicationList = new ArrayList<>();
        Cursor cursor = db.rawQuery("Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and SleepMasterId=" + id, null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    Medication modalMedication = new Medication();
                    // The join makes MedicationId equal in both tables, so whichever column the
                    // name lookup finds gives the same value.
                    modalMedication.setMedicationId(cursor.getInt(cursor.getColumnIndex("MedicationId")));
                    modalMedication.setMedicationName(cursor.getString(cursor.getColumnIndex("MedicationName")));
                    modalMedication.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                    // The Dose column fills doseValue.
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
