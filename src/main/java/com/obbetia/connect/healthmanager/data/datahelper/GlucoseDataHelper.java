/*
 * Reads and writes the glucose data in the local SQLite database through DatabaseManager, and most
 * methods open the database on entry and close it before they return. Raw readings live in
 * GlucoseMeasurements and are soft-deleted by setting IsDeleted. The daily, weekly, monthly and
 * yearly average tables are derived from those readings by paired delete and INSERT…SELECT
 * queries, which reCalculateAverages runs either for a whole user or for the periods around two
 * dates. Graph methods read those tables or the newest raw readings and pick mg/dL or mmol/L
 * columns from Constants.DisplayUnit. Device readings pass duplicate checks before a bulk insert,
 * and inserted or updated device rows and medication links are queued as JSON in
 * SynchronizationQueue.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.R;
import com.obbetia.connect.healthmanager.core.json.DuplicateCheckResponse;
import com.obbetia.connect.healthmanager.core.json.GlucoseMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlucoseDataHelper {

    /**
     * MGDL and MMOL are compared with Constants.DisplayUnit to choose between the
     * SugarLevel_mgdl/AvgValuemgdl and SugarLevel_mmol/AvgValuemmol columns. getSugarValue
     * compares ignoring case, while the graph and settings methods use exact equals, so a unit
     * string that differs only in case is handled differently in the two places.
     */
    private final String MGDL = "mg_dL";
    private final String MMOL = "mmol_L";
    /**
     * Written on every getSugarValue call from the separator string resource. Only its first
     * character is used, both as the formatter's decimal mark and as the character swapped back to
     * '.' before parsing.
     */
    private String separator;
    /**
     * WEEK, DAY, MONTH and YEAR are the accepted values of the flag argument of
     * getGlucoseGraphLandscapeData. They are compared with equals, so case matters, and the month
     * value must be the capitalised "MONTH" while the others are "Day", "Week" and "Year".
     */
    private final String WEEK = "Week";
    private final String DAY = "Day";
    private final String MONTH = "MONTH";
    private final String YEAR = "Year";
    /**
     * Filled from the time_ampm string array by getDeviceClassDurationId1 just before it parses,
     * so 12-hour input there must use exactly those AM/PM markers.
     */
    private String[] ary_ampm = null;
    /**
     * Granularity codes for the graphFlag argument: 0 day, 1 week, 2 month and 3 year. GRAPHNONE's
     * value -1 is tested as a literal and resolves to daily points for the Day/Week/MONTH flags
     * and to monthly points for the Year flag.
     */
    private final int GRAPHWEEK = 1, GRAPHDAY = 0, GRAPHMONTH = 2, GRAPHYEAR = 3, GRAPHNONE = -1;
    /**
     * graphFlag 4 selects the per-duration daily rows (DayDuration not 0) rather than the
     * whole-day rows that the average inserts write with DayDuration 0.
     */
    private final int GRAPHDAYDURATION = 4;
    private static final String TAG = GlucoseDataHelper.class.getSimpleName();
    /**
     * log receives errors and a few debug lines. log_debug is the "api_log" logger and receives
     * the step-by-step progress of the device import.
     */
    private final Logger log = LoggerFactory.getLogger(GlucoseDataHelper.class);
    private final Logger log_debug = LoggerFactory.getLogger("api_log");
    /**
     * Supplies resources (strings, string arrays, colours) and is passed to
     * CommonDataHelper.getJSONString when rows are queued for synchronization.
     */
    private Context context;

    /**
     * Only keeps the context; no database work happens until a method is called.
     */
    public GlucoseDataHelper(Context context) {
        this.context = context;
    }


    /**
     * Returns {MeasurementDate, MeasurementTime} of the current user's newest live reading with
     * the given Marking. The rows are sorted by MeasurementTime DESC, so the first row is the
     * latest. Both entries are "" when no reading matches, so callers can test for an empty string
     * instead of null.
     */
    public String[] getUserDateTime(int marker) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int currentMarker = marker;
        // The marker and USER_ID are ints concatenated straight into the filter, and IsDeleted=0
        // keeps soft-deleted readings out.
        String selection = "UserId=" + Constants.USER_ID + " AND Marking=" + currentMarker + " AND IsDeleted=" + 0;
        String field[] = {"MeasurementDate", "MeasurementTime"};
        Cursor curGlucose = db.query("GlucoseMeasurements", field, selection, null,
                null, null, "MeasurementTime DESC");

        String[] result = new String[2];
        if (curGlucose.getCount() > 0) {
            curGlucose.moveToFirst();
            if (!curGlucose.isAfterLast()) {
                result[0] = curGlucose.getString(curGlucose.getColumnIndex(field[0]));
                result[1] = curGlucose.getString(curGlucose.getColumnIndex(field[1]));
            }
        } else {
            result[0] = "";
            result[1] = "";
        }
        curGlucose.close();
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }


    /**
     * Returns the MedicationId of one live MeasurementMedicationRef row for this measurement and
     * the current user, or 0 when none exists. Every candidate row shares the same
     * GlucoseMeasurementId, so the ORDER BY does not rank them, and when several medications are
     * linked SQLite decides which one comes back.
     */
    public int getMedicationId(int glucoseMeasurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor curMedicationRef = db.query("MeasurementMedicationRef", new String[]{"MedicationId"},
                "UserId=? AND GlucoseMeasurementId=? AND IsDeleted=?", new String[]{Constants.USER_ID + "", glucoseMeasurementId + "", "0"},
                null, null, "GlucoseMeasurementId Desc");

        // 0 doubles as the "no link" result, so the caller cannot tell a missing link from a
        // MedicationId of 0.
        int medicationId = 0;
        if (curMedicationRef.getCount() > 0) {
            if (curMedicationRef.moveToFirst()) {
                medicationId = curMedicationRef.getInt(curMedicationRef.getColumnIndex("MedicationId"));
            }
        }
        curMedicationRef.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationId;
    }

    /**
     * Looks up a live Medication row of the current user by id and returns its name, or "" when
     * there is no such row.
     */
    public String getMedicationName(int medicationId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor curMedication = db.query("Medication", new String[]{"MedicationName"},
                "UserId=? AND MedicationId=? AND IsDeleted=?", new String[]{Constants.USER_ID + "", medicationId + "", "0"},
                null, null, null);

        String medicationName = "";
        if (curMedication.getCount() > 0) {
            if (curMedication.moveToFirst()) {
                medicationName = curMedication.getString(curMedication.getColumnIndex("MedicationName"));
            }
        }
        curMedication.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicationName;
    }


    /**
     * Returns the Marking of the current user's newest live reading, taken from the first row of a
     * MeasurementTime DESC sort. It returns 0 when the user has no live readings, which is also
     * what a stored Marking of 0 gives.
     */
    public int getCurrentMarker() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String selection = "UserId=" + Constants.USER_ID + " AND IsDeleted=" + 0;
        String field[] = {"Marking"};
        Cursor curGlucose = db.query("GlucoseMeasurements", field, selection, null,
                null, null, "MeasurementTime Desc");

        int marked = 0;
        if (curGlucose.getCount() > 0) {
            curGlucose.moveToFirst();
            if (!curGlucose.isAfterLast()) {
                marked = curGlucose.getInt(curGlucose.getColumnIndex(field[0]));
            }
        }
        curGlucose.close();
        DatabaseManager.getInstance().closeDatabase();
        return marked;
    }

    /**
     * Returns {value, GlucoseMeasurementID, found} for the newest live reading with this Marking.
     * The value is in the display unit. The id is held as a double. found is 1 only when a row
     * matched. With no match, or with a DisplayUnit that is neither unit, all three stay 0.
     */
    public double[] getSugarValue(int marker) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // The formatter's decimal mark and the replace() call in the mg/dL branch must use the
        // same character, or parseDouble would see a foreign separator, so both read it from this
        // field.
        separator = context.getResources().getString(R.string.separator);
        otherSymbols.setDecimalSeparator(separator.charAt(0));

        // The mg/dL value is rounded to one decimal: 123.46 becomes "123.5" and then 123.5. The
        // separator is turned back into '.' for Double.parseDouble. The mmol/L branch is not
        // rounded.
        DecimalFormat df = new DecimalFormat("#.#", otherSymbols);
        // A grouping size of 0 stops grouping marks from appearing in the formatted number,
        // because Double.parseDouble cannot read them.
        df.setGroupingSize(0);

        double result[] = new double[3];

        // Both branches run the same query and differ only in the column read and in the rounding.
        // Each branch closes its own cursor before the shared closeDatabase call.
        if (Constants.DisplayUnit.equalsIgnoreCase(MGDL)) {
            String selection = "UserId=" + Constants.USER_ID + " AND Marking=" + marker
                    + " AND IsDeleted=" + 0;
            Cursor curGlucoseData = db.query("GlucoseMeasurements", null, selection, null, null, null, "MeasurementTime Desc");
            if (curGlucoseData.getCount() > 0) {
                curGlucoseData.moveToFirst();
                if (!curGlucoseData.isAfterLast()) {
                    result[0] = Double.parseDouble(df.format(curGlucoseData.getDouble(curGlucoseData.getColumnIndex("SugarLevel_mgdl"))).replace(separator.charAt(0), '.'));
                    result[1] = curGlucoseData.getInt(curGlucoseData.getColumnIndex("GlucoseMeasurementID"));
                    result[2] = 1;
                }
            }
            curGlucoseData.close();
        } else if (Constants.DisplayUnit.equalsIgnoreCase(MMOL)) {
            String selection = "UserId=" + Constants.USER_ID
                    + " AND Marking=" + marker + " AND IsDeleted=" + 0;
            Cursor curGlucoseData = db.query("GlucoseMeasurements", null, selection, null, null, null, "MeasurementTime Desc");
            if (curGlucoseData.getCount() > 0) {
                curGlucoseData.moveToFirst();
                if (!curGlucoseData.isAfterLast()) {
                    result[0] = curGlucoseData.getDouble(curGlucoseData.getColumnIndex("SugarLevel_mmol"));
                    result[1] = curGlucoseData.getInt(curGlucoseData.getColumnIndex("GlucoseMeasurementID"));
                    result[2] = 1;
                }
            }
            curGlucoseData.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Returns up to seven of the current user's most recent plottable readings, oldest first. A
     * reading is plottable when IncludeInGraph is 1, it is live, its display-unit column is not
     * null, and its mg/dL value is between 20 and 630 inclusive. The range test always uses
     * SugarLevel_mgdl, even when mmol/L is displayed.
     */
    public ArrayList<GraphData> getGlucoseGraphData(String flag) {
        int userId = Constants.USER_ID;

        ArrayList<GraphData> graphPointValues = new ArrayList<GraphData>();
        Cursor curGlucoseData = null;
        GraphData gdata;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String field[] = null;

        // field[0] is the value column in the display unit and field[1] is MeasurementTime.
        // field[0] is also spliced into the WHERE text to drop readings that lack a value in that
        // unit.
        if (Constants.DisplayUnit.equals(MGDL)) {
            field = new String[]{"SugarLevel_mgdl", "MeasurementTime"};
        } else if (Constants.DisplayUnit.equals(MMOL)) {
            field = new String[]{"SugarLevel_mmol", "MeasurementTime"};
        }
        // The sort is newest day, then newest time, then highest id, and the string "7" is the
        // LIMIT, so only the seven newest plottable readings are fetched.
        curGlucoseData = db.query("GlucoseMeasurements", field,
                "UserId= ? AND IncludeInGraph=1 AND SugarLevel_mgdl >= ? AND SugarLevel_mgdl <= ? AND IsDeleted=0 AND " + field[0] + " IS NOT NULL",
                new String[]{String.valueOf(Constants.USER_ID),
                        String.valueOf(20),
                        String.valueOf(630)},
                null, null,
                "date(MeasurementDate) DESC, MeasurementTime DESC, GlucoseMeasurementID DESC", "7"
        );

        if (curGlucoseData.getCount() > 0) {
            // Walking from the last row back to the first reverses the DESC order. If the query
            // returns R1 (newest) to R7, the list becomes [R7 … R1], so index 0 holds the oldest
            // of the seven for left-to-right plotting.
            curGlucoseData.moveToLast();
            while (!curGlucoseData.isBeforeFirst()) {
                gdata = new GraphData();
                gdata.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                gdata.setDate(curGlucoseData.getString(curGlucoseData.getColumnIndex(field[1])));
                graphPointValues.add(gdata);
                curGlucoseData.moveToPrevious();
            }
        }
        curGlucoseData.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphPointValues;
    }

    /**
     * Builds the landscape graph series from one of the four average tables. Which table and which
     * columns are used depends on flag, graphFlag and the display unit. Only rows from the start
     * of the year three years back are read, and the points come back newest first.
     */
    public ArrayList<GraphData> getGlucoseGraphLandscapeData(String flag, int graphFlag) {
        int userId = Constants.USER_ID;
        ArrayList<GraphData> graphPointValues = new ArrayList<GraphData>();
        Cursor curGlucoseData = null;
        GraphData gGraphData;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String field[] = null;
        String averageTable = "";

        // For the Day, Week and MONTH flags, graphFlag 4, 0 or -1 reads the daily table, 1 reads
        // the weekly table, and both 2 and 3 read the monthly table. A year request under these
        // flags therefore yields monthly points, not yearly ones.
        if (flag.equals(DAY) || flag.equals(WEEK) || flag.equals(MONTH)) {
            if (graphFlag == GRAPHDAYDURATION) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    // Every field array follows the layout {value column, key column, …}. field[1]
                    // is the sort key and the text that becomes the point's date, field[2] is
                    // DayDuration (or Month for monthly tables), and the date(...) entry only adds
                    // a computed Date column to the result.
                    field = new String[]{"AvgValuemgdl", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                }
            } else if (graphFlag == -1 || graphFlag == GRAPHDAY) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    field = new String[]{"AvgValuemgdl", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                }
            } else if (graphFlag == GRAPHWEEK) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    // The weekly table is keyed by WeekStartDate. The computed "as Date" column
                    // gives the result set a Date column, which the WHERE clause below filters on.
                    field = new String[]{"AvgValuemgdl", "WeekStartDate", "DayDuration", "date(WeekStartDate) as Date"};
                    averageTable = "GlucoseWeeklyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "WeekStartDate", "DayDuration", "date(WeekStartDate) as Date"};
                    averageTable = "GlucoseWeeklyAverages";
                }
            } else if (graphFlag == GRAPHMONTH || graphFlag == GRAPHYEAR) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    // For monthly rows field[1] is Year and field[2] is Month, and the reading
                    // loop relies on those positions. The computed Date pads the month: Month 3
                    // gives '00'||3 = '003', and substr(-2, 2) gives '03'. Month 11 gives '0011'
                    // and then '11', so the result is always the first of that month.
                    field = new String[]{
                            "AvgValuemgdl", "Year", "Month", "DayDuration",
                            "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                    averageTable = "GlucoseMonthlyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{
                            "AvgValuemmol", "Year", "Month", "DayDuration",
                            "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                    averageTable = "GlucoseMonthlyAverages";
                }
            }
        } else if (flag.equals(YEAR)) {
            if (graphFlag == GRAPHDAYDURATION) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    field = new String[]{"AvgValuemgdl", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                }
            } else if (graphFlag == -1 || graphFlag == GRAPHMONTH) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    field = new String[]{"AvgValuemgdl", "Year", "Month", "DayDuration",
                            "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                    averageTable = "GlucoseMonthlyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "Year", "Month", "DayDuration",
                            "date(Year || '-' || substr('00' || Month, -2, 2) || '-01') AS Date"};
                    averageTable = "GlucoseMonthlyAverages";
                }
            } else if (graphFlag == GRAPHWEEK) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    field = new String[]{"AvgValuemgdl", "WeekStartDate", "DayDuration", "date(WeekStartDate) as Date"};
                    averageTable = "GlucoseWeeklyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "WeekStartDate", "DayDuration", "date(WeekStartDate) as Date"};
                    averageTable = "GlucoseWeeklyAverages";
                }
            } else if (graphFlag == GRAPHDAY) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    field = new String[]{"AvgValuemgdl", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "Date", "DayDuration", "date(Date)"};
                    averageTable = "GlucoseDailyAverages";
                }
            } else if (graphFlag == GRAPHYEAR) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    // Yearly rows select only the value, Year and a computed first-of-year Date.
                    // The reading loop takes just field[0] and field[1] for them.
                    field = new String[]{"AvgValuemgdl", "Year", "date(YEAR || '-01-01') as Date"};
                    averageTable = "GlucoseYearlyAverages";
                } else if (Constants.DisplayUnit.equals(MMOL)) {
                    field = new String[]{"AvgValuemmol", "Year", "date(YEAR || '-01-01') as Date"};
                    averageTable = "GlucoseYearlyAverages";
                }
            }
        }

        // graphFlag 4 keeps only per-duration rows (DayDuration != 0), and every other choice
        // keeps only whole-period rows (DayDuration = 0). The window starts at date('now','start
        // of year','-3 year'), which SQLite computes in UTC. If the current year is Y, the window
        // starts at January 1 of Y-3, so three full past years plus the current year are shown.
        if (graphFlag == GRAPHDAYDURATION) {
            curGlucoseData = db.query(averageTable, field, "UserId=" + userId
                            + " AND DayDuration!=0 AND IsDeleted=0 AND " + field[0] + " IS NOT NULL AND Date >= (SELECT date('now', 'start of year', '-3 year'))",
                    null, null, null, field[1] + " DESC");


        } else {
            // Monthly views sort by Year DESC and then Month DESC. Every other view sorts by
            // field[1] DESC alone, whether that is Date, WeekStartDate or Year. For example, flag
            // "Day" with graphFlag 3 reads the monthly table sorted by Year and then Month, while
            // flag "Year" with graphFlag 3 reads the yearly table sorted by Year only.
            curGlucoseData = db.query(averageTable, field, "UserId=" + userId
                            + " AND DayDuration=0 AND IsDeleted=0 AND " + field[0] + " IS NOT NULL AND Date >= (SELECT date('now', 'start of year', '-3 year'))",
                    null, null, null, ((graphFlag == GRAPHMONTH || (!flag.equals(YEAR) && graphFlag == GRAPHYEAR) || (flag.equals(YEAR) && (graphFlag == GRAPHMONTH || graphFlag == -1))) ? field[1] + " DESC, " + field[2] + " DESC" : field[1] + " DESC"));
        }

        // Unlike getGlucoseGraphData, the rows are added in query order, so index 0 is the newest
        // period.
        if (curGlucoseData.getCount() > 0) {
            curGlucoseData.moveToFirst();
            while (!curGlucoseData.isAfterLast()) {
                gGraphData = new GraphData();
                if (flag.equals(DAY) || flag.equals(WEEK) || flag.equals(MONTH)) {
                    // Monthly rows carry Year and Month as ints. A Month stored as the string "03"
                    // becomes 3 through getInt.
                    if (graphFlag == GRAPHMONTH || graphFlag == GRAPHYEAR) {
                        gGraphData.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                        gGraphData.setYear(curGlucoseData.getInt(curGlucoseData.getColumnIndex(field[1])));
                        gGraphData.setMonth(curGlucoseData.getInt(curGlucoseData.getColumnIndex(field[2])));

                    } else {
                        // Per-duration daily rows also carry DayDuration, so the caller can split
                        // one day's points by duration setting. The date is the table's Date text.
                        if (graphFlag == GRAPHDAYDURATION) {
                            gGraphData.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                            gGraphData.setDate(curGlucoseData.getString(curGlucoseData.getColumnIndex(field[1])));
                            gGraphData.setDayDuration(curGlucoseData.getInt(curGlucoseData.getColumnIndex(field[2])));
                        } else {
                            // Whole-period rows store the key column as the date: the Date column
                            // for daily rows and WeekStartDate for weekly rows.
                            gGraphData.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                            gGraphData.setDate(curGlucoseData.getString(curGlucoseData.getColumnIndex(field[1])));
                        }
                    }
                } else if (flag.equals(YEAR)) {
                    // Under the Year flag the yearly table supplies only the value and the Year.
                    if (graphFlag == GRAPHYEAR) {
                        gGraphData.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                        gGraphData.setYear(curGlucoseData.getInt(curGlucoseData.getColumnIndex(field[1])));
                    } else if (graphFlag == GRAPHMONTH || graphFlag == -1) {
                        gGraphData.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                        gGraphData.setYear(curGlucoseData.getInt(curGlucoseData.getColumnIndex(field[1])));
                        gGraphData.setMonth(curGlucoseData.getInt(curGlucoseData.getColumnIndex(field[2])));
                    } else {
                        if (graphFlag == GRAPHDAYDURATION) {
                            gGraphData.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                            gGraphData.setDate(curGlucoseData.getString(curGlucoseData.getColumnIndex(field[1])));
                            gGraphData.setDayDuration(curGlucoseData.getInt(curGlucoseData.getColumnIndex(field[2])));
                        } else {
                            gGraphData.setValue(curGlucoseData.getDouble(curGlucoseData.getColumnIndex(field[0])));
                            gGraphData.setDate(curGlucoseData.getString(curGlucoseData.getColumnIndex(field[1])));
                        }
                    }
                }
                graphPointValues.add(gGraphData);
                curGlucoseData.moveToNext();
            }
        }
        curGlucoseData.close();
        DatabaseManager.getInstance().closeDatabase();
        return graphPointValues;
    }

    /**
     * Returns every live reading of the current user, newest day first, then newest time, then
     * highest id. An IsDeleted of NULL counts as live through ifnull. Only the seven listed
     * columns are copied into each GlucoseMeasurements, and the result is an empty list when
     * nothing matches.
     */
    public ArrayList<GlucoseMeasurements> getGlucoseData() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String field[] = {"GlucoseMeasurementID", "MeasurementDate", "MeasurementTime", "SugarLevel_mgdl", "SugarLevel_mmol", "Marking", "IsAddedManually"};
        String selectQuery = "Select * From GlucoseMeasurements where UserId = " + Constants.USER_ID + " and ifnull(IsDeleted,0) = 0"
                + " Order By date(MeasurementDate) desc, MeasurementTime desc," +
                " GlucoseMeasurementID desc";
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<GlucoseMeasurements> mData = new ArrayList<GlucoseMeasurements>();
        if (cursor != null && cursor.getCount() > 0) {
            mData = new ArrayList<GlucoseMeasurements>();
            // A fresh cursor starts before the first row, so moveToNext visits each row exactly
            // once.
            while (cursor.moveToNext()) {
                GlucoseMeasurements glucoseData = new GlucoseMeasurements();
                glucoseData.setGlucoseMeasurementID(cursor.getInt(cursor.getColumnIndex(field[0])));
                glucoseData.setMeasurementDate(cursor.getString(cursor.getColumnIndex(field[1])));
                glucoseData.setMeasurementTime(cursor.getString(cursor.getColumnIndex(field[2])));
                glucoseData.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(field[3])));
                glucoseData.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(field[4])));
                glucoseData.setMarking(cursor.getInt(cursor.getColumnIndex(field[5])));
                glucoseData.setAddedManually(cursor.getString(cursor.getColumnIndex(field[6])));
                mData.add(glucoseData);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mData;
    }


    /**
     * Returns the StartTime of one DeviceClassDurationSettings row reduced to "HH:mm:ss", or
     * "00:00:00" when no row has that id. The stored value is parsed as "yyyy-MM-dd'T'HH:mm:ss",
     * so a StartTime whose time part is 06:30:00 returns "06:30:00".
     */
    public String getDayDurationTime(int deviceClassDuration) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor;
        String[] columns = new String[]{"Duration", "StartTime"};
        cursor = db.query("DeviceClassDurationSettings", columns, "DeviceClassDurationSettingId=" + deviceClassDuration, null, null, null, null);

        String startTime = "00:00:00";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            startTime = cursor.getString(cursor.getColumnIndex(columns[1]));
            SimpleDateFormat serverDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date serverDateTime = null;
            try {
                serverDateTime = serverDateFormat1.parse(startTime);
            } catch (ParseException e) {
                Log.e(TAG, "getDayDurationTime()", e);
                log.error("getDayDurationTime() - ", e);
            }
            SimpleDateFormat localDateFormat1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            startTime = localDateFormat1.format(serverDateTime);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return startTime;
    }

    /**
     * Returns {target start, target end} from the current user's live GlucoseSettings row, in the
     * display unit. Only an exact "mg_dL" reads the mg/dL columns, and any other unit reads the
     * mmol columns. Both stay 0 when there is no live row. getGlucoseDayDurationColor takes this
     * array as its bounds.
     */
    public float[] getGlucoseSettingsData() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor curGlucoseSettings;
        String[] columns = new String[]
                {"TargetStartValue_mmol", "TargetEndValue_mmol", "TargetStartValue_mgdl", "TargetEndValue_mgdl"};

        float[] values = new float[2];
        curGlucoseSettings = db.query("GlucoseSettings", columns,
                "UserId=? AND IsDeleted=?", new String[]{Constants.USER_ID + "", "0"},
                null, null, null);
        if (curGlucoseSettings.getCount() > 0) {
            if (curGlucoseSettings.moveToFirst()) {
                if (Constants.DisplayUnit.equals(MGDL)) {
                    values[0] = curGlucoseSettings.getFloat(curGlucoseSettings.getColumnIndex(columns[2]));
                    values[1] = curGlucoseSettings.getFloat(curGlucoseSettings.getColumnIndex(columns[3]));
                } else {
                    values[0] = curGlucoseSettings.getFloat(curGlucoseSettings.getColumnIndex(columns[0]));
                    values[1] = curGlucoseSettings.getFloat(curGlucoseSettings.getColumnIndex(columns[1]));
                }
            }
        }
        curGlucoseSettings.close();
        DatabaseManager.getInstance().closeDatabase();
        return values;
    }

    /**
     * Returns the id and name of each live medication linked to the measurement through a live
     * MeasurementMedicationRef row. The join has no UserId condition, so the measurement id alone
     * decides the result.
     */
    public ArrayList<Medication> getGlucoseMedicationName(int glucoseMeasurementID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor curMed;
        String strQuery = "Select m.MedicationId, m.MedicationName From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 " +
                "AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and GlucoseMeasurementId=" + glucoseMeasurementID;
        curMed = db.rawQuery(strQuery, null);
        ArrayList<Medication> meddata = new ArrayList<Medication>();
        if (curMed.getCount() != 0 && curMed.moveToFirst()) {
            while (!curMed.isAfterLast()) {
                Medication med = new Medication();
                med.setMedicationId(curMed.getInt(curMed.getColumnIndex("MedicationId")));
                med.setMedicationName(curMed.getString(curMed.getColumnIndex("MedicationName")));
                meddata.add(med);
                curMed.moveToNext();
            }
        }
        curMed.close();
        DatabaseManager.getInstance().closeDatabase();
        return meddata;
    }

    /**
     * Returns null, not an empty list, when no row has this id, and otherwise a one-element list
     * with the twelve listed columns. There is no IsDeleted or UserId condition, so a soft-deleted
     * reading is still returned.
     */
    public ArrayList<GlucoseMeasurements> getSelectedGlucoseMeasurement(int glucoseMeasurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;
        String[] columns = new String[]{"MeasurementDate", "MeasurementTime", "SugarLevel_mgdl", "SugarLevel_mmol", "Marking", "Comment", "Source", "DeviceId", "hBA1c", "BreadUnits", "Insulin", "InsulinLong"};
        cursor = db.query("GlucoseMeasurements", columns,
                "GlucoseMeasurementID=?", new String[]{glucoseMeasurementId + ""},
                null, null, "MeasurementTime DESC");

        ArrayList<GlucoseMeasurements> glucoseData = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            glucoseData = new ArrayList<GlucoseMeasurements>();
            GlucoseMeasurements glucoseList = new GlucoseMeasurements();
            glucoseList.setMeasurementDate(cursor.getString(cursor.getColumnIndex(columns[0])));
            glucoseList.setMeasurementTime(cursor.getString(cursor.getColumnIndex(columns[1])));
            glucoseList.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(columns[2])));
            glucoseList.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(columns[3])));
            glucoseList.setMarking(cursor.getInt(cursor.getColumnIndex(columns[4])));
            glucoseList.setComment(cursor.getString(cursor.getColumnIndex(columns[5])));
            glucoseList.setSource(cursor.getString(cursor.getColumnIndex(columns[6])));
            glucoseList.setDeviceId(cursor.getInt(cursor.getColumnIndex(columns[7])));
            glucoseList.sethBA1c(cursor.getFloat(cursor.getColumnIndex(columns[8])));
            glucoseList.setBreadUnits(cursor.getFloat(cursor.getColumnIndex(columns[9])));
            glucoseList.setInsulin(cursor.getFloat(cursor.getColumnIndex(columns[10])));
            glucoseList.setInsulinLong(cursor.getFloat(cursor.getColumnIndex(columns[11])));

            glucoseData.add(glucoseList);

        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return glucoseData;
    }

    /**
     * Counts the current user's live Medication rows by taking the row count of a one-column
     * query.
     */
    public int countMedicationRecords() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor curMedication = db.query("Medication", new String[]{"MedicationId"},
                "UserId=? AND IsDeleted=?", new String[]{Constants.USER_ID + "", "0"},
                null, null, null);

        int count = curMedication.getCount();
        curMedication.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Finds the duration setting for a time typed in the app's display format. The time is parsed
     * in 24-hour or 12-hour form, reduced to its hour, and compared with the hour of each setting
     * row's start and end. It returns the first matching row's id with DeviceClassId 2, or 0 when
     * none matches. A time string that does not fit the format throws ParseException to the
     * caller.
     */
    public int getDeviceClassDurationId1(String glucoseTime) throws ParseException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ary_ampm = context.getResources().getStringArray(R.array.time_ampm);
        SimpleDateFormat simpleDateFormat;

        // The pattern must match how the time was shown to the user. "24-hours" expects input like
        // "14:35", and any other setting expects input like "02:35 PM".
        if (Constants.TIME_FORMAT.equals("24-hours")) {
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        // The formatter uses the AM/PM strings from resources instead of the locale's own strings,
        // so the markers that the app displays parse back.
        dfs.setAmPmStrings(ary_ampm);
        simpleDateFormat.setDateFormatSymbols(dfs);
        Date dateObj = simpleDateFormat.parse(glucoseTime);
        // The parsed time is re-rendered in 24-hour form so its hour can be split out: "02:35 PM"
        // becomes "14:35:00", which gives hour 14.
        String newDate = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(dateObj);
        String[] cTime = newDate.split(":");

        int hour = Integer.parseInt(cTime[0]);

        // All of the user's setting rows are read here, and the device class filter is applied
        // inside the loop.
        Cursor cursor = db.rawQuery("Select * from DeviceClassDurationSettings where UserId=" + Constants.USER_ID, null);
        int deviceClassDurationSettingId = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
                String endTime = cursor.getString(cursor.getColumnIndex("EndTime"));
                int deviceClassId = cursor.getInt(cursor.getColumnIndex("DeviceClassId"));

                // StartTime and EndTime are stored as "yyyy-MM-dd'T'HH:mm:ss", and only their
                // hours are used below.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(startTime);
                String startDate = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
                Date date1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(endTime);
                String endDate = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date1);

                String[] sStartTime = startDate.split(":");
                int hourStart = Integer.parseInt(sStartTime[0]);

                String[] sEndTime = endDate.split(":");
                int hourEnd = Integer.parseInt(sEndTime[0]);

                // Hours are compared inclusively at both ends, and the break makes the first
                // matching row win. For example, a class-2 row from 12:00 to 17:00 matches hour 14
                // because 12 <= 14 <= 17.
                if (hour >= hourStart && hour <= hourEnd && deviceClassId == 2) {
                    deviceClassDurationSettingId = cursor.getInt(cursor.getColumnIndex("DeviceClassDurationSettingId"));
                    break;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return deviceClassDurationSettingId;
    }

    /**
     * Maps a reading's "yyyy-MM-dd HH:mm:ss" timestamp to the blood-glucose duration setting whose
     * time of day contains it, comparing seconds since midnight. The loop has no break, so when
     * ranges overlap the last matching row in cursor order wins. It returns 0 when nothing
     * matches.
     */
    public int getDeviceClassDurationId(String glucoseTime) throws ParseException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String startTime, endTime;
        int deviceClassDurationSettingId = 0;
        String[] columns = new String[]{"StartTime", "EndTime", "DeviceClassDurationSettingId"};

        Cursor curDurationSetting = db.query("DeviceClassDurationSettings", columns,
                "UserId=? AND DeviceClassId=?",
                new String[]{String.valueOf(Constants.USER_ID),
                        String.valueOf(Enumeration.DeviceClasses.BloodGlucoseClass.getValue())}, null, null, null);
        if (curDurationSetting.getCount() > 0) {
            while (curDurationSetting.moveToNext()) {
                startTime = curDurationSetting.getString(curDurationSetting.getColumnIndex(columns[0]));
                endTime = curDurationSetting.getString(curDurationSetting.getColumnIndex(columns[1]));

                // a duration whose start lies after its end spans midnight
                if (convertTimeToSecondsDevice(startTime) > convertTimeToSecondsDevice(endTime)) {
                    // The time is split into two arcs around midnight. The first accepts times
                    // from the start through 23:59:59 (86399 = 24 * 3600 - 1); the second accepts
                    // times from 00:00:00 up to the end. Example: a row from 22:00 to 06:00 is
                    // 79200 to 21600 seconds. A reading at 23:30 gives 84600 and matches the first
                    // arc, and 02:00 gives 7200 and matches the second. A reading at exactly
                    // 00:00:00 gives 0 and matches the second.
                    if ((convertTimeToSecondsDevice(startTime) <= convertTimeToSecondsGlucose(glucoseTime) && convertTimeToSecondsGlucose(glucoseTime) <= 86399)
                            || (convertTimeToSecondsGlucose(glucoseTime) >= 0 && convertTimeToSecondsGlucose(glucoseTime) <= convertTimeToSecondsDevice(endTime))) {
                        deviceClassDurationSettingId = curDurationSetting.getInt(curDurationSetting.getColumnIndex(columns[2]));
                    }
                }
                // Plain containment test, inclusive at both ends: a row from 06:00:00 to 11:59:59
                // is 21600 to 43199 seconds, and a reading at 08:15:00 is 29700, so it matches.
                // For a row that spans midnight the start exceeds the end and this test cannot
                // hold, so at most one of the two tests sets a given row.
                if (convertTimeToSecondsDevice(startTime) <= convertTimeToSecondsGlucose(glucoseTime) && convertTimeToSecondsDevice(endTime) >= convertTimeToSecondsGlucose(glucoseTime)) {
                    deviceClassDurationSettingId = curDurationSetting.getInt(curDurationSetting.getColumnIndex(columns[2]));
                }
            }
        }
        curDurationSetting.close();
        DatabaseManager.getInstance().closeDatabase();
        return deviceClassDurationSettingId;
    }

    /**
     * Converts a "yyyy-MM-dd'T'HH:mm:ss" setting time to seconds since midnight, ignoring the date
     * part. For example, 13:45:30 gives 13*3600 + 45*60 + 30 = 49530.
     */
    private int convertTimeToSecondsDevice(String getTime) {
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date d = null;
        try {
            d = dfDate.parse(getTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return (cal.get(Calendar.HOUR_OF_DAY) * 3600) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);
    }

    /**
     * Same conversion for reading timestamps in the "yyyy-MM-dd HH:mm:ss" form. The date part is
     * dropped, so only the time of day decides which duration a reading falls in.
     */
    private int convertTimeToSecondsGlucose(String getTime) {
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date d = null;
        try {
            d = dfDate.parse(getTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return (cal.get(Calendar.HOUR_OF_DAY) * 3600) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);
    }

    /**
     * Returns the highest GlucoseMeasurementID in the whole table, across all users and including
     * soft-deleted rows. The device insert uses it to build each new row's Source.
     */
    public int getGlucoseMeasurementMaxValue() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cGlucoseMeasurement = db.rawQuery("select max(GlucoseMeasurementID) from GlucoseMeasurements",
                null);

        int maxId = 0;
        // An aggregate query always yields exactly one row, so moveToFirst lands on the max value.
        if (cGlucoseMeasurement != null) {
            cGlucoseMeasurement.moveToFirst();
            maxId = cGlucoseMeasurement.getInt(0);
        }
        cGlucoseMeasurement.close();
        DatabaseManager.getInstance().closeDatabase();
        return maxId;
    }

    /**
     * Inserts the row only when checkForDuplicateByUserId finds no live row with the same user,
     * date, time and both sugar levels. It returns the new row id, 0 when a duplicate blocked the
     * insert, or -1 when SQLiteDatabase.insert fails.
     */
    public int insertGlucoseMeasurementRecord(ContentValues values) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int rowId = 0;
        // values must carry UserId, MeasurementDate, MeasurementTime, SugarLevel_mgdl and
        // SugarLevel_mmol, because those five form the duplicate key.
        if (checkForDuplicateByUserId(values.getAsInteger("UserId"), values.getAsString("MeasurementDate"),
                values.getAsString("MeasurementTime"), values.getAsDouble("SugarLevel_mgdl"), values.getAsDouble("SugarLevel_mmol")) == 0) {
            rowId = (int) db.insert("GlucoseMeasurements", null, values);
        }
        DatabaseManager.getInstance().closeDatabase();
        return rowId;
    }

    /*Method used to store sync data in local table*/
    public void manageHistory(int rowId) {
        // Serializes the entire stored row to JSON and queues it under TableName
        // "GlucoseMeasurement". Call it after the row has been written, so that the queued copy
        // holds the final values.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseMeasurements Where GlucoseMeasurementID=" + rowId, null);
        String json = CommonDataHelper.getJSONString(context, cursor);
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("TableName", "GlucoseMeasurement");
        values.put("RecordData", json);
        db.insert("SynchronizationQueue", null, values);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the MeasurementDate of a live, graph-included reading on the same calendar day as
     * date1, which is read with Constants.DATE_FORMAT. There is no ORDER BY, so which matching
     * reading comes first is up to SQLite. With none on that day, the date already parsed from
     * date1 is returned as "yyyy-MM-dd". The two outcomes can therefore differ in
     * form when MeasurementDate includes a time.
     */
    public String getDailyOldDate(String date1) throws ParseException {
        // The input is parsed with the app's display date format before any query runs, so a badly
        // formed string throws ParseException without touching the database.
        SimpleDateFormat dt = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

        Date d = dt.parse(date1);
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = dt1.format(d);
        String olddate = "";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // strftime('%Y-%m-%d', …) on both sides compares calendar days only, so readings at any
        // time on that day match.
        String selectQuery = "Select * from GlucoseMeasurements " +
                " Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d','" +
                date + "')) and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and" +
                " ifnull(IsDeleted,0) = 0";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            olddate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
        } else {
            Date d1 = d;
            SimpleDateFormat dt2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            olddate = dt2.format(d1);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return olddate;
    }

    /**
     * Like getDailyOldDate, but the match is on the week. A week is keyed by date(X,'start of
     * day','weekday 6','-6 days'): 'weekday 6' moves forward to the next Saturday, or stays on a
     * Saturday, and '-6 days' steps back to that week's Sunday. A Wednesday therefore maps to the
     * Sunday before it. This key is fixed to Sunday-start weeks whatever FIRST_DAY_OF_WEEK says.
     */
    public String getWeeklyOldDate(String date1) throws ParseException {
        SimpleDateFormat dt = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

        Date d = dt.parse(date1);
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = dt1.format(d);
        String olddate = "";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "Select * from GlucoseMeasurements " +
                " Where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date('"
                + date + "', 'start of day', 'weekday 6', '-6 days')) and UserId = " + Constants.USER_ID +
                " and IncludeInGraph = 1 and" +
                " ifnull(IsDeleted,0) = 0";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            olddate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
        } else {
            // With no reading in that week, the fallback is the input's own day as "yyyy-MM-dd",
            // not the start of the week.
            Date d1 = d;
            SimpleDateFormat dt2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            olddate = dt2.format(d1);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return olddate;
    }

    /**
     * Like getDailyOldDate, but a reading matches when both its year and its two-digit month equal
     * those of the given date. Without one, the given day comes back as "yyyy-MM-dd".
     */
    public String getMonthlyOldDate(String date1) throws ParseException {
        SimpleDateFormat dt = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

        Date d = dt.parse(date1);
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = dt1.format(d);
        String olddate = "";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "Select * from GlucoseMeasurements " +
                " where (strfTime('%Y', MeasurementDate) = strfTime('%Y','" + date + "') and strfTime('%m', MeasurementDate) =" +
                "strfTime('%m','" + date + "')) " +
                "and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            olddate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
        } else {
            Date d1 = d;
            SimpleDateFormat dt2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            olddate = dt2.format(d1);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return olddate;
    }

    /**
     * Like getDailyOldDate, but any reading in the same calendar year matches, and the given day
     * is the fallback.
     */
    public String getYearlyOldDate(String date1) throws ParseException {
        SimpleDateFormat dt = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

        Date d = dt.parse(date1);
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = dt1.format(d);
        String olddate = "";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "Select * from GlucoseMeasurements " +
                " where strfTime('%Y', MeasurementDate) in (strfTime('%Y', '" + date + "')) " +
                "and UserId = " + Constants.USER_ID + " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            olddate = cursor.getString(cursor.getColumnIndex("MeasurementDate"));
        } else {
            Date d1 = d;
            SimpleDateFormat dt2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            olddate = dt2.format(d1);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return olddate;
    }

    /**
     * Removes the current daily averages only for the day of startDate and the day of endDate. The
     * IN list holds exactly those two values, so days between them are kept. The ranged insert
     * below rebuilds the same two days, so the delete and insert stay paired.
     */
    public void deleteGlucoseDailyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // This only checks whether the user has any daily rows at all. When there are none the
        // delete is skipped, which leaves the table as it was.
        Cursor cursor = db.rawQuery("Select * from GlucoseDailyAverages where UserId=" + uid, null);
        int count = cursor.getCount();
        if (count > 0) {
            db.execSQL("Delete from GlucoseDailyAverages where Date in (strfTime('%Y-%m-%d', ?)"
                    + ",strfTime('%Y-%m-%d', ?)) and UserId = " + uid, new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the daily averages for the two days named by startDate and endDate. The first
     * SELECT writes one row per day and DeviceClassDurationSettingId, with that id as DayDuration.
     * The UNION ALL half writes one whole-day row per day with DayDuration 0. Only live,
     * graph-included readings with mg/dL between 20 and 630 are averaged. Example: readings 100
     * and 110 in duration 1 and 150 in duration 2 give rows (1, 105), (2, 150) and (0, 120).
     */
    public void insertGlucoseDailyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into GlucoseDailyAverages(UserId, Date, DayDuration, AvgValuemmol, AvgValuemgdl," +
                " IsManualRecord) " +
                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId" +
                " AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements" +
                " Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?)," +
                " strfTime('%Y-%m-%d', ?)) and UserId = ?" +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                " And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId " +

                " UNION ALL " +

                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration," +
                " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                " Where strfTime('%Y-%m-%d', MeasurementDate) in (strfTime('%Y-%m-%d', ?)," +
                " strfTime('%Y-%m-%d', ?)) and UserId = ?" +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                " And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate) Order by 2, 3";
        // The placeholders are bound by position: 1 to 5 belong to the first SELECT and 6 to 10 to
        // the second. Each half gets start, end, uid, 20 and 630, with the mg/dL limits bound as
        // doubles. Adding or moving a ? in the query means renumbering every later bind.
        SQLiteStatement sqlStatement = db.compileStatement(query);
        sqlStatement.bindString(1, startDate);
        sqlStatement.bindString(2, endDate);
        sqlStatement.bindLong(3, uid);
        sqlStatement.bindDouble(4, 20);
        sqlStatement.bindDouble(5, 630);

        sqlStatement.bindString(6, startDate);
        sqlStatement.bindString(7, endDate);
        sqlStatement.bindLong(8, uid);
        sqlStatement.bindDouble(9, 20);
        sqlStatement.bindDouble(10, 630);

        // One execution writes every grouped row at once. IsManualRecord comes from the
        // IsAddedManually of whichever reading SQLite picks for the group, because that column is
        // neither grouped nor aggregated.
        sqlStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the weekly rows whose WeekStartDate is the start of the week containing startDate or
     * endDate. With FIRST_DAY_OF_WEEK 0, 'weekday 6' then '-6 days' gives a Sunday. Otherwise
     * 'weekday 0' moves forward to Sunday and '-6 days' gives the Monday before it. The weekday
     * chosen here must match the one the weekly insert used, or stored rows will not match.
     */
    public void deleteGlucoseWeeklyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseWeeklyAverages where UserId=" + uid, null);
        int count = cursor.getCount();
        if (count > 0) {
            String weekday = Constants.FIRST_DAY_OF_WEEK == 0 ? "weekday 6" : "weekday 0";
            db.execSQL("Delete from GlucoseWeeklyAverages where WeekStartDate in (date(?"
                    + ", 'start of day', '" + weekday + "', '-6 days'), date(?, 'start of day', '" + weekday + "', '-6 days')) and UserId = " + uid,
                    new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the weekly averages for the weeks containing startDate and endDate, with the same
     * two-half layout as the daily insert. WeekEndDate is the week's last day: Saturday for
     * Sunday-start weeks, found by 'weekday 6' alone, or Sunday for Monday-start weeks, found by
     * 'weekday 0'. With Sunday-start weeks, a Wednesday gets the Sunday before it as WeekStartDate
     * and the Saturday after it as WeekEndDate.
     */
    public void insertGlucoseWeeklyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query;
        // Both branches build the same query and differ only in the weekday modifier.
        if (Constants.FIRST_DAY_OF_WEEK == 0){
            query = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl," +
                    " IsManualRecord) " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId" +
                    " AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                    " IsAddedManually AS IsManualRecord" +
                    " from GlucoseMeasurements" +
                    " where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),"
                    + "date(?, 'start of day', 'weekday 6', '-6 days'))" +
                    " and UserId = ?" +
                    " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                    " And SugarLevel_mgdl <= ? " +
                    " Group By" +
                    " date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), DeviceClassDurationSettingId" +
                    " UNION ALL " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration," +
                    " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                    " IsAddedManually AS IsManualRecord" +
                    " from GlucoseMeasurements" +
                    " where date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') in (date(?, 'start of day', 'weekday 6', '-6 days'),"
                    + "date(?, 'start of day', 'weekday 6', '-6 days'))" +
                    " and UserId = ?" +
                    " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                    " And SugarLevel_mgdl <= ? " +
                    " Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        }else {
            query = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl," +
                    " IsManualRecord) " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId" +
                    " AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                    " IsAddedManually AS IsManualRecord" +
                    " from GlucoseMeasurements" +
                    " where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),"
                    + "date(?, 'start of day', 'weekday 0', '-6 days'))" +
                    " and UserId = ?" +
                    " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                    " And SugarLevel_mgdl <= ? " +
                    " Group By" +
                    " date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), DeviceClassDurationSettingId" +
                    " UNION ALL " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration," +
                    " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                    " IsAddedManually AS IsManualRecord" +
                    " from GlucoseMeasurements" +
                    " where date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') in (date(?, 'start of day', 'weekday 0', '-6 days'),"
                    + "date(?, 'start of day', 'weekday 0', '-6 days'))" +
                    " and UserId = ?" +
                    " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                    " And SugarLevel_mgdl <= ? " +
                    " Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
        }

        // The bind layout matches the daily insert: positions 1 to 5 and 6 to 10 each take start,
        // end, uid, 20 and 630. "Order by 2,4" sorts by WeekStartDate and then DayDuration.
        SQLiteStatement sqlStatement = db.compileStatement(query);

        sqlStatement.bindString(1, startDate);
        sqlStatement.bindString(2, endDate);
        sqlStatement.bindLong(3, uid);
        sqlStatement.bindDouble(4, 20);
        sqlStatement.bindDouble(5, 630);

        sqlStatement.bindString(6, startDate);
        sqlStatement.bindString(7, endDate);
        sqlStatement.bindLong(8, uid);
        sqlStatement.bindDouble(9, 20);
        sqlStatement.bindDouble(10, 630);

        sqlStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the monthly rows whose Year and Month equal those of startDate or of endDate.
     * strftime gives a four-digit year and a two-digit month such as "03", which is the form the
     * monthly insert stores. The four placeholders take start, start, end, end.
     */
    public void deleteGlucoseMonthlyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseMonthlyAverages where UserId=" + uid, null);
        int count = cursor.getCount();
        if (count > 0) {
            db.execSQL("Delete from GlucoseMonthlyAverages where ((Year = strfTime('%Y', ?"
                    + ") and Month =strfTime('%m', ?)) or (Year == strfTime('%Y', ?"
                    + ") and Month = strfTime('%m', ?))) and UserId = " + uid,
                    new Object[]{startDate, startDate, endDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the monthly averages for the months of startDate and endDate. Year and Month are
     * stored as strftime strings, and each month gets per-duration rows plus a DayDuration 0
     * whole-month row, all limited to live, graph-included readings with mg/dL between 20 and 630.
     */
    public void insertGlucoseMonthlyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into GlucoseMonthlyAverages(UserId, Year, Month, DayDuration, AvgValuemmol, AvgValuemgdl," +
                " IsManualRecord) " +
                " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month" +
                ", DeviceClassDurationSettingId AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol," +
                " avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                " where ((strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =" +
                "strfTime('%m', ?)) or (strfTime('%Y', MeasurementDate) == strfTime('%Y', ?) and " +
                "strfTime('%m', MeasurementDate) = strfTime('%m', ?))) " +
                " and UserId = ? and IncludeInGraph = 1" +
                " and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ?" +
                " Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId" +

                " UNION ALL " +

                " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month" +
                ", 0 AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                " where ((strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and strfTime('%m', MeasurementDate) =" +
                "strfTime('%m', ?)) or (strfTime('%Y', MeasurementDate) = strfTime('%Y', ?) and " +
                "strfTime('%m', MeasurementDate) = strfTime('%m', ?)))" +
                " and UserId = ? and IncludeInGraph = 1" +
                " and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ?" +
                " Group By strfTime('%Y-%m', MeasurementDate) " +
                "Order by 2, 3, 4";
        // Fourteen placeholders, seven per half, in the order start, start, end, end, uid, 20,
        // 630, matching the two year/month pairs in each WHERE clause.
        SQLiteStatement sqlStatement = db.compileStatement(query);

        sqlStatement.bindString(1, startDate);
        sqlStatement.bindString(2, startDate);
        sqlStatement.bindString(3, endDate);
        sqlStatement.bindString(4, endDate);
        sqlStatement.bindLong(5, uid);
        sqlStatement.bindDouble(6, 20);
        sqlStatement.bindDouble(7, 630);

        sqlStatement.bindString(8, startDate);
        sqlStatement.bindString(9, startDate);
        sqlStatement.bindString(10, endDate);
        sqlStatement.bindString(11, endDate);
        sqlStatement.bindLong(12, uid);
        sqlStatement.bindDouble(13, 20);
        sqlStatement.bindDouble(14, 630);

        sqlStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Deletes the yearly rows whose Year equals the year of startDate or of endDate.
     */
    public void deleteGlucoseYearlyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseYearlyAverages where UserId=" + uid, null);
        int count = cursor.getCount();

        if (count > 0) {
            db.execSQL("Delete from GlucoseYearlyAverages where Year in (strfTime('%Y', ?"
                    + "),strfTime('%Y', ?)) and UserId = " + uid, new Object[]{startDate, endDate});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the yearly averages for the years of startDate and endDate: per-duration rows plus
     * a DayDuration 0 whole-year row, with the same reading filters as the other averages.
     */
    public void insertGlucoseYearlyAverageOfUser(int uid, String startDate, String endDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into GlucoseYearlyAverages(UserId, Year, DayDuration, AvgValuemmol, AvgValuemgdl," +
                " IsManualRecord) " +
                "Select UserId, strfTime('%Y', MeasurementDate) " +
                "AS Year, DeviceClassDurationSettingId AS DayDuration, avg(SugarLevel_mmol) " +
                "AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                "where strfTime('%Y', MeasurementDate) " +
                "in (strfTime('%Y', ?),strfTime('%Y', ?)) " +
                "and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                "and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId " +

                "UNION ALL " +

                "Select UserId, strfTime('%Y', MeasurementDate) " +
                "AS Year, 0 AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                "where strfTime('%Y', MeasurementDate) " +
                "in (strfTime('%Y', ?),strfTime('%Y', ?)) " +
                "and UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                "and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate) Order by 2, 3";
        // Positions 1 to 5 and 6 to 10 each take start, end, uid, 20 and 630, in the order the
        // placeholders appear in each half.
        SQLiteStatement sqlStatement = db.compileStatement(query);

        sqlStatement.bindString(1, startDate);
        sqlStatement.bindString(2, endDate);
        sqlStatement.bindLong(3, uid);
        sqlStatement.bindDouble(4, 20);
        sqlStatement.bindDouble(5, 630);

        sqlStatement.bindString(6, startDate);
        sqlStatement.bindString(7, endDate);
        sqlStatement.bindLong(8, uid);
        sqlStatement.bindDouble(9, 20);
        sqlStatement.bindDouble(10, 630);
        sqlStatement.executeInsert();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the highest MeasurementMedicationId in the table across all users. The aggregate
     * always yields one row.
     */
    public int getMedicationRefMaxValue() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cMedicationRef = db.rawQuery("select max(MeasurementMedicationId) from MeasurementMedicationRef",
                null);

        int maxId = 0;
        if (cMedicationRef != null) {
            cMedicationRef.moveToFirst();
            maxId = cMedicationRef.getInt(0);
        }
        cMedicationRef.close();
        DatabaseManager.getInstance().closeDatabase();
        return maxId;
    }

    /**
     * Inserts one MeasurementMedicationRef row as given, with no duplicate check, and returns its
     * row id or -1 on failure.
     */
    public int insertMedicationRefRecord(ContentValues values) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int rowId = (int) db.insert("MeasurementMedicationRef", null, values);
        DatabaseManager.getInstance().closeDatabase();
        return rowId;
    }

    /*Method used to store sync data in local table*/
    public void manageMedicationRefHistory(int rowId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The ref row with this id is serialized first. Its MedicationId and GlucoseMeasurementId
        // are then used to look up the Source of the linked reading and of the medication, and
        // both are added to the JSON before it is queued.
        Cursor cursor = db.rawQuery("Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + rowId, null);
        String json = CommonDataHelper.getJSONString(context, cursor);
        // The serialized key "MeasurementID" is renamed to "BPMeasurementId". replaceAll takes a
        // regex, but this pattern has no special characters, so it matches the quoted key
        // literally.
        json = json.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");

        // The cursor is put on the ref row before its columns are read, so the reads come from a
        // known position whatever getJSONString left it at.
        cursor.moveToFirst();
        int medicationId = cursor.getInt(cursor.getColumnIndex("MedicationId"));
        String glucoseSource = "Select Source from GlucoseMeasurements Where GlucoseMeasurementID="
                + cursor.getInt(cursor.getColumnIndex("GlucoseMeasurementId"));
        cursor.close();
        cursor = db.rawQuery(glucoseSource, null);
        cursor.moveToFirst();
        // The last character of the JSON, the closing brace, is replaced by a comma and a new
        // field written with backslash-escaped quotes. For example, text ending in …} with reading
        // Source S ends in …,\"GlucoseMeasurementRecordSource\":\"S\"} afterwards.
        json = json.substring(0, json.length() - 1) + ",";
        json += "\\\"GlucoseMeasurementRecordSource\\\":\\\"" + cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";
        String medicationSource = "Select Source from Medication Where MedicationId=" + medicationId;
        cursor.close();
        cursor = db.rawQuery(medicationSource, null);
        cursor.moveToFirst();
        // The second field is added the same way. It depends on the previous append having ended
        // the text with "}".
        json = json.substring(0, json.length() - 1) + ",";
        json += "\\\"MedicationRecordSource\\\":\\\"" + cursor.getString(cursor.getColumnIndex("Source")) + "\\\"}";
        ContentValues values = new ContentValues();
        values.put("UserId", Constants.USER_ID);
        values.put("TableName", "MeasurementMedicationRef");
        values.put("RecordData", json);
        db.insert("SynchronizationQueue", null, values);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Soft-deletes one live reading: it sets IsDeleted, stamps the local UpdatedDate and the UTC
     * GlobalTime, and rewrites UpdatedSource. An id that is missing or already deleted changes
     * nothing. This method neither queues a sync entry nor touches the average tables.
     */
    public void deleteGlucoseMeasurementRecord(int rowID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = db.query("GlucoseMeasurements", new String[]{"GlucoseMeasurementID", "Source"},
                "GlucoseMeasurementID=? AND IsDeleted=" + 0, new String[]{String.valueOf(rowID)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String source = cursor.getString(cursor.getColumnIndex("Source"));

            Date date = new Date();
            // The same instant is written twice: UpdatedDate in local time without milliseconds,
            // and GlobalTime in UTC as "yyyy-MM-dd'T'HH:mm:ss.SSS".
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globalTime = dateFormat.format(date);
            // The stored Source is cut to its part from "GLM" onward and prefixed with this app's
            // type/version and device id. For example, a Source "abcGLM0012" keeps "GLM0012" and
            // gets the app prefix in front.
            source = source.substring(source.indexOf("GLM"), source.length());
            source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source;

            ContentValues values = new ContentValues();
            values.put("IsDeleted", 1);
            values.put("UpdatedDate", timeStamp);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", source);
            db.update("GlucoseMeasurements", values, "GlucoseMeasurementID=?", new String[]{String.valueOf(rowID)});
        }
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Flags the averages touched by one day with IsDeleted = 1 instead of deleting them. Those are
     * the day's daily rows, its month's row, weekly rows that start or end on it, and its year's
     * row. sDate must be "MM/dd/yyyy".
     */
    public void deleteGlucoseMeasurementAverageRecords(String sDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("IsDeleted", 1);

        String measurementDate = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        try {
            Date newDate = simpleDateFormat.parse(sDate);
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            measurementDate = simpleDateFormat.format(newDate);
        } catch (ParseException e) {
            Log.e(TAG, "deleteGlucoseMeasurementAverageRecords()", e);
            log.error("deleteGlucoseMeasurementAverageRecords() - ", e);
        }
        // Converted to "yyyy-MM-dd" so that it equals the Date text the daily insert stores. Rows
        // of every DayDuration for that day are flagged.
        db.update("GlucoseDailyAverages", updateValues, "UserId=? and Date=?", new String[]{Constants.USER_ID + "", measurementDate});

        String month = "", year = "";
        simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        try {
            Date newDate = simpleDateFormat.parse(sDate);
            // The year is formatted as "yyyy" and the month as two-digit "MM", the same forms
            // strftime('%Y') and strftime('%m') store in the monthly and yearly tables.
            simpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
            year = simpleDateFormat.format(newDate);
            simpleDateFormat = new SimpleDateFormat("MM", Locale.getDefault());
            month = simpleDateFormat.format(newDate);
        } catch (ParseException e) {
            Log.e(TAG, "deleteGlucoseMeasurementAverageRecords()", e);
            log.error("deleteGlucoseMeasurementAverageRecords() - ", e);
        }
        db.update("GlucoseMonthlyAverages", updateValues, "UserId=? and Year=? and Month=?", new String[]{Constants.USER_ID + "", year, month});
        db.update("GlucoseWeeklyAverages", updateValues, "UserId=? and (WeekStartDate=? or WeekEndDate=?)", new String[]{Constants.USER_ID + "", measurementDate, measurementDate});
        db.update("GlucoseYearlyAverages", updateValues, "UserId=? and Year=?", new String[]{Constants.USER_ID + "", year});

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Applies the given values to the reading with this id and returns the number of rows changed:
     * 0 when the id is missing, otherwise 1 for one matching row. It does not check for
     * duplicates, queue a sync entry or recompute averages.
     */
    public int updateGlucoseMeasurementRecord(ContentValues contentValues, int rowId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selection = "GlucoseMeasurementID=" + rowId;
        int returnId = db.update("GlucoseMeasurements", contentValues, selection, null);
        DatabaseManager.getInstance().closeDatabase();
        return returnId;
    }

    /**
     * Soft-deletes every live medication link of one reading and then queues each changed link,
     * with the reading's and the medication's Source added, just as manageMedicationRefHistory
     * does for a single link.
     */
    public void deleteMedicationRef(int glucoseMeasurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId", "Source"},
                "GlucoseMeasurementId=? AND IsDeleted=" + 0, new String[]{String.valueOf(glucoseMeasurementId)}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String source = cursor.getString(cursor.getColumnIndex("Source"));
            // The first cursor is closed here because the variable is reused below. When no link
            // exists, the close after the if block closes it instead.
            cursor.close();

            Date date = new Date();
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String globalTime = dateFormat.format(date);
            // UpdatedSource is built from the first link's Source, cut at "MMR" and given the app
            // prefix, and that one value is written to every link updated below.
            source = source.substring(source.indexOf("MMR"), source.length());
            source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + source;

            ContentValues values = new ContentValues();
            values.put("IsDeleted", 1);
            values.put("UpdatedDate", timeStamp);
            values.put("GlobalTime", globalTime);
            values.put("UpdatedSource", source);
            // One update changes all live links of the reading together, so they all share the
            // same UpdatedSource and millisecond GlobalTime.
            db.update("MeasurementMedicationRef", values, "GlucoseMeasurementId=" + glucoseMeasurementId + " AND IsDeleted=0", null);

            // Those shared values identify exactly the rows just updated. Because GlobalTime
            // includes milliseconds, rows soft-deleted at another moment do not match.
            cursor = db.query("MeasurementMedicationRef", new String[]{"MeasurementMedicationId"},
                    "UpdatedSource=? AND IsDeleted=1 AND GlobalTime=?", new String[]{source, globalTime}, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // For each updated link the row is re-read and serialized, "MeasurementID" is
                // renamed, and the two Source fields are appended, following the same steps as
                // manageMedicationRefHistory.
                String json = "Select * from MeasurementMedicationRef Where MeasurementMedicationId=" + cursor.getInt(cursor.getColumnIndex("MeasurementMedicationId"));
                Cursor cursor1 = db.rawQuery(json, null);
                json = CommonDataHelper.getJSONString(context, cursor1);
                json = json.replaceAll("\"MeasurementID\"", "\"BPMeasurementId\"");

                cursor1.moveToFirst();
                int medicationId = cursor1.getInt(cursor1.getColumnIndex("MedicationId"));
                String glucoseSource = "Select Source from GlucoseMeasurements Where GlucoseMeasurementId=" + cursor1.getInt(cursor1.getColumnIndex("GlucoseMeasurementId"));
                cursor1.close();

                cursor1 = db.rawQuery(glucoseSource, null);
                cursor1.moveToFirst();
                json = json.substring(0, json.length() - 1) + ",";
                json += "\\\"GlucoseMeasurementRecordSource\\\":\\\"" + cursor1.getString(cursor1.getColumnIndex("Source")) + "\\\"}";

                String medicationSource = "Select Source from Medication Where MedicationId=" + medicationId;
                cursor1.close();
                cursor1 = db.rawQuery(medicationSource, null);
                cursor1.moveToFirst();
                json = json.substring(0, json.length() - 1) + ",";
                json += "\\\"MedicationRecordSource\\\":\\\"" + cursor1.getString(cursor1.getColumnIndex("Source")) + "\\\"}";

                ContentValues values1 = new ContentValues();
                values1.put("UserId", Constants.USER_ID);
                values1.put("TableName", "MeasurementMedicationRef");
                values1.put("RecordData", json);

                db.insert("SynchronizationQueue", null, values1);
                cursor1.close();
                cursor.moveToNext();
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Counts the live rows that equal the given user, date, time and both sugar levels, so 0 means
     * none. The doubles are passed as text through String.valueOf, for example 5.5 becomes "5.5",
     * and the date and time must be in the same text form as stored.
     */
    public int checkForDuplicateByUserId(int userId, String measurementDate, String measurementTime,
                                         double sugarLevel_mgdl, double sugarLevel_mmol) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String selection = "UserId=? AND MeasurementDate=? AND "
                + "MeasurementTime=? AND SugarLevel_mgdl=? AND "
                + "SugarLevel_mmol=? AND ifnull(IsDeleted,0) = 0";

        Cursor cursor = db.query("GlucoseMeasurements", null, selection,
                new String[]{String.valueOf(userId), measurementDate,
                        measurementTime, String.valueOf(sugarLevel_mgdl), String.valueOf(sugarLevel_mmol)}, null, null, null);

        int duplicateCount = 0;
        if (cursor.getCount() > 0) {
            duplicateCount = cursor.getCount();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return duplicateCount;
    }

    /**
     * Fills dose value, dose unit and how-often for each medication that has a live Medication
     * row, changing the passed objects in place. Medications without such a row keep their values,
     * and the same list is returned.
     */
    public ArrayList<Medication> setMedicationData(ArrayList<Medication> medications) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        for (Medication m : medications) {
            String selectQuery = "Select * from Medication where IsDeleted=0 AND MedicationId=" + m.getMedicationId();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                m.setDoseValue(cursor.getDouble(cursor.getColumnIndex("Dose")));
                m.setDoseUnit(cursor.getString(cursor.getColumnIndex("DoseUnit")));
                m.setHowOftenTaken(cursor.getString(cursor.getColumnIndex("HowOftenTaken")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return medications;
    }

    /**
     * Removes all of the user's weekly averages. The count check only skips the delete when the
     * user has none.
     */
    public void deleteGlucoseWeeklyAverageOfUser(int uid) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseWeeklyAverages where UserId=" + uid, null);
        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("GlucoseWeeklyAverages", "UserId=?", new String[]{uid + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes all of the user's daily averages, and is skipped when none exist.
     */
    public void deleteGlucoseDailyAverageOfUser(int uid) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseDailyAverages where UserId=" + uid, null);
        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("GlucoseDailyAverages", "UserId=?", new String[]{uid + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes all of the user's monthly averages, and is skipped when none exist.
     */
    public void deleteGlucoseMonthlyAverageOfUser(int uid) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseMonthlyAverages where UserId=" + uid, null);
        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("GlucoseMonthlyAverages", "UserId=?", new String[]{uid + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes all of the user's yearly averages, and is skipped when none exist.
     */
    public void deleteGlucoseYearlyAverageOfUser(int uid) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("Select * from GlucoseYearlyAverages where UserId=" + uid, null);
        if (cursor.getCount() > 0 && cursor != null) {
            db.delete("GlucoseYearlyAverages", "UserId=?", new String[]{uid + ""});
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the daily averages for every day the user has readings. This is the same two-half
     * query as the ranged version, without its day filter. It adds rows without replacing any, so
     * the matching delete must run first.
     */
    public void insertGlucoseDailyAverageOfUser(int uid) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into GlucoseDailyAverages(UserId, Date, DayDuration, AvgValuemmol, AvgValuemgdl," +
                " IsManualRecord) " +
                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, DeviceClassDurationSettingId" +
                " AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements" +
                " Where UserId = ?" +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                " And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate), DeviceClassDurationSettingId " +

                " UNION ALL " +

                " Select UserId, strfTime('%Y-%m-%d', MeasurementDate) AS Date, 0 AS DayDuration," +
                " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                " Where  UserId = ?" +
                " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                " And SugarLevel_mgdl <= ? " +
                " Group By strfTime('%Y-%m-%d', MeasurementDate) " +
                "Order by 2, 3";
        // Six placeholders, three per half: uid, 20 and 630.
        SQLiteStatement sqlStatement = db.compileStatement(query);

        sqlStatement.bindLong(1, uid);
        sqlStatement.bindDouble(2, 20);
        sqlStatement.bindDouble(3, 630);

        sqlStatement.bindLong(4, uid);
        sqlStatement.bindDouble(5, 20);
        sqlStatement.bindDouble(6, 630);

        sqlStatement.executeInsert();
        sqlStatement.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Rebuilds the weekly averages across all of the user's readings. The weekday modifier follows
     * FIRST_DAY_OF_WEEK as in the ranged version, with 0 for Sunday-start and anything else for
     * Monday-start weeks.
     */
    public void insertGlucoseWeeklyAverageOfUser(int uid) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query;
        if (Constants.FIRST_DAY_OF_WEEK == 0){
            query = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl," +
                    " IsManualRecord) " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, DeviceClassDurationSettingId" +
                    " AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                    " IsAddedManually AS IsManualRecord" +
                    " from GlucoseMeasurements" +
                    " where  UserId = ?" +
                    " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                    " And SugarLevel_mgdl <= ? " +
                    " Group By" +
                    " date(MeasurementDate, 'start of day', 'weekday 6', '-6 days'), DeviceClassDurationSettingId" +

                    " UNION ALL " +
                    " Select UserId, date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 6') AS WeekEndDate, 0 AS DayDuration," +
                    " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                    " IsAddedManually AS IsManualRecord" +
                    " from GlucoseMeasurements" +
                    " where UserId = ?" +
                    " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                    " And SugarLevel_mgdl <= ? " +
                    " Group By date(MeasurementDate, 'start of day', 'weekday 6', '-6 days') Order by 2,4";
        }else {

                query = "Insert into GlucoseWeeklyAverages(UserId, WeekStartDate, WeekEndDate, DayDuration, AvgValuemmol, AvgValuemgdl," +
                        " IsManualRecord) " +
                        " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, DeviceClassDurationSettingId" +
                        " AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                        " IsAddedManually AS IsManualRecord" +
                        " from GlucoseMeasurements" +
                        " where UserId = ?" +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                        " And SugarLevel_mgdl <= ? " +
                        " Group By" +
                        " date(MeasurementDate, 'start of day', 'weekday 0', '-6 days'), DeviceClassDurationSettingId" +

                        " UNION ALL " +
                        " Select UserId, date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') AS WeekStartDate, date(MeasurementDate, 'start of day', 'weekday 0') AS WeekEndDate, 0 AS DayDuration," +
                        " avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                        " IsAddedManually AS IsManualRecord" +
                        " from GlucoseMeasurements" +
                        " where UserId = ?" +
                        " and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ?" +
                        " And SugarLevel_mgdl <= ? " +
                        " Group By date(MeasurementDate, 'start of day', 'weekday 0', '-6 days') Order by 2,4";
            }

        // Each half takes uid, 20 and 630 at positions 1 to 3 and 4 to 6.
        SQLiteStatement sqlStatement = db.compileStatement(query);
        sqlStatement.bindLong(1, uid);
        sqlStatement.bindDouble(2, 20);
        sqlStatement.bindDouble(3, 630);

        sqlStatement.bindLong(4, uid);
        sqlStatement.bindDouble(5, 20);
        sqlStatement.bindDouble(6, 630);

        sqlStatement.executeInsert();
        sqlStatement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the monthly averages across all of the user's readings, grouped by
     * strftime('%Y-%m') with per-duration rows and a DayDuration 0 row per month.
     */
    public void insertGlucoseMonthlyAverageOfUser(int uid) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String query = "Insert into GlucoseMonthlyAverages(UserId, Year, Month, DayDuration, AvgValuemmol, AvgValuemgdl," +
                " IsManualRecord) " +
                " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month" +
                ", DeviceClassDurationSettingId AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol," +
                " avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                " where UserId = ?" +
                " and IncludeInGraph = 1" +
                " and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ?" +
                " Group By strfTime('%Y-%m', MeasurementDate), DeviceClassDurationSettingId" +
                " UNION ALL " +
                " Select UserId, strfTime('%Y', MeasurementDate) AS Year, strfTime('%m', MeasurementDate) AS Month" +
                ", 0 AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                " where UserId = ?" +
                " and IncludeInGraph = 1" +
                " and ifnull(IsDeleted,0) = 0 and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ?" +
                " Group By strfTime('%Y-%m', MeasurementDate) " +
                "Order by 2, 3, 4";
        SQLiteStatement sqlStatement = db.compileStatement(query);

        sqlStatement.bindLong(1, uid);
        sqlStatement.bindDouble(2, 20);
        sqlStatement.bindDouble(3, 630);

        sqlStatement.bindLong(4, uid);
        sqlStatement.bindDouble(5, 20);
        sqlStatement.bindDouble(6, 630);

        sqlStatement.executeInsert();
        sqlStatement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Rebuilds the yearly averages across all of the user's readings, with per-duration rows and a
     * DayDuration 0 row per year.
     */
    public void insertGlucoseYearlyAverageOfUser(int uid) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "Insert into GlucoseYearlyAverages(UserId, Year, DayDuration, AvgValuemmol, AvgValuemgdl," +
                " IsManualRecord) " +
                "Select UserId, strfTime('%Y', MeasurementDate) " +
                "AS Year, DeviceClassDurationSettingId AS DayDuration, avg(SugarLevel_mmol) " +
                "AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl, IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                "where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                "and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate), DeviceClassDurationSettingId " +

                "UNION ALL " +

                "Select UserId, strfTime('%Y', MeasurementDate) " +
                "AS Year, 0 AS DayDuration, avg(SugarLevel_mmol) AS AvgValuemmol, avg(SugarLevel_mgdl) AS AvgValuemgdl," +
                " IsAddedManually AS IsManualRecord" +
                " from GlucoseMeasurements " +
                "where UserId = ? and IncludeInGraph = 1 and ifnull(IsDeleted,0) = 0 " +
                "and SugarLevel_mgdl >= ? And SugarLevel_mgdl <= ? " +
                "Group By strfTime('%Y', MeasurementDate) Order by 2, 3";
        SQLiteStatement sqlStatement = db.compileStatement(query);

        sqlStatement.bindLong(1, uid);
        sqlStatement.bindDouble(2, 20);
        sqlStatement.bindDouble(3, 630);

        sqlStatement.bindLong(4, uid);
        sqlStatement.bindDouble(5, 20);
        sqlStatement.bindDouble(6, 630);
        sqlStatement.executeInsert();
        sqlStatement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The four deletes must run before the four inserts, because the inserts only add rows.
     * Running an insert on tables that still hold old rows would leave two rows for the same
     * period.
     */
    public void reCalculateAverages(int uid) {

        deleteGlucoseDailyAverageOfUser(uid);
        deleteGlucoseWeeklyAverageOfUser(uid);
        deleteGlucoseMonthlyAverageOfUser(uid);
        deleteGlucoseYearlyAverageOfUser(uid);

        insertGlucoseDailyAverageOfUser(uid);
        insertGlucoseWeeklyAverageOfUser(uid);
        insertGlucoseMonthlyAverageOfUser(uid);
        insertGlucoseYearlyAverageOfUser(uid);
    }

    /**
     * Same order for the ranged pair. Every delete and insert here uses the same startDate and
     * endDate, so each table loses and regains the same days, weeks, months and years.
     */
    public void reCalculateAverages(int uid, String startDate, String endDate) {

        deleteGlucoseDailyAverageOfUser(uid, startDate, endDate);
        deleteGlucoseWeeklyAverageOfUser(uid, startDate, endDate);
        deleteGlucoseMonthlyAverageOfUser(uid, startDate, endDate);
        deleteGlucoseYearlyAverageOfUser(uid, startDate, endDate);

        insertGlucoseDailyAverageOfUser(uid, startDate, endDate);
        insertGlucoseWeeklyAverageOfUser(uid, startDate, endDate);
        insertGlucoseMonthlyAverageOfUser(uid, startDate, endDate);
        insertGlucoseYearlyAverageOfUser(uid, startDate, endDate);
    }

    /**
     * Picks a colour from the value's position against the {start, end} target range, inclusive at
     * both bounds. With a target of {70, 140}, 65 is blue, 70 and 140 are green, and 141 is red.
     */
    public int getGlucoseDayDurationColor(float[] mTargetData, double value) {
        if (value < mTargetData[0]) {
            return context.getResources().getColor(R.color.round_blue);
        } else if (mTargetData[0] <= value && value <= mTargetData[1]) {
            return context.getResources().getColor(R.color.round_green);
        } else {
            return context.getResources().getColor(R.color.round_red);
        }
    }

    /**
     * Counts live readings stored with this serial number across all users. Any exception is
     * logged and 0 is returned, so a failed query looks the same as no readings.
     */
    public int getGlucoseMeasurementCount(String deviceSrNo) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int cntRecords = 0;
        try {
            Cursor cGlucoseMeasurement = db.rawQuery("select count(*) from GlucoseMeasurements where "
                            + "IsDeleted=0 AND SerialNumber=?",
                    new String[]{String.valueOf(deviceSrNo)});
            if (cGlucoseMeasurement != null) {
                cGlucoseMeasurement.moveToFirst();
                cntRecords = cGlucoseMeasurement.getInt(0);
            }
            cGlucoseMeasurement.close();
        } catch (Exception e) {
            Log.e(TAG, "getGlucoseMeasurementCount", e);
            log.error("getGlucoseMeasurementCount - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return cntRecords;
    }

    /**
     * Splits device readings into duplicates and new ones by serial number, counts the duplicates
     * in Constants.totalGlucoseDuplicateRecords, and bulk-inserts the new ones. Exceptions are
     * logged and not rethrown.
     */
    public void checkDuplicatesNew(ArrayList<com.dalnenor.bleapi.GlucoseMeasurements> glucoseList, String deviceSrNo) {
        ArrayList<com.dalnenor.bleapi.GlucoseMeasurements> glucoseListNew = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            Log.d(TAG, "Checking duplicate records Start");
            log_debug.debug("GL50 : Checking duplicate records Start");

            for (com.dalnenor.bleapi.GlucoseMeasurements glucose : glucoseList) {
                Date measurementDateTime = glucose.getMeasurementDate();
                SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Date and time are formatted identically, because the device insert stores the
                // full "yyyy-MM-dd HH:mm:ss" text in both MeasurementDate and MeasurementTime.
                String measurementDate = databaseFormat.format(measurementDateTime);
                String measurementTime = databaseFormat.format(measurementDateTime);
                // A reading is a duplicate when a live, device-imported row (IsAddedManually=0) of
                // the current user has the same timestamp, the same mmol value and this serial.
                // The mmol value is appended through Java's number-to-text conversion, so 5.5
                // becomes 5.5 in the SQL.
                Cursor cursorGLSql = db.query("GlucoseMeasurements", null,
                        "UserId=" + Constants.USER_ID
                                + " AND MeasurementDate='" + measurementDate + "'"
                                + " AND MeasurementTime='" + measurementTime + "'"
                                + " AND SugarLevel_mmol=" + glucose.getSugarLevelMMOLL()
                                + " AND SerialNumber=?"
                                + " AND IsDeleted=0" + " AND IsAddedManually=0",
                        new String[]{String.valueOf(deviceSrNo)}, null, null, null);

                boolean isDuplicate = false;
                if (cursorGLSql != null && cursorGLSql.getCount() > 0) {
                    // The counter is static shared state. It grows by one per duplicate and is not
                    // reset in this class, so it adds up across calls.
                    Constants.totalGlucoseDuplicateRecords++;
                    isDuplicate = true;
                }
                if (cursorGLSql != null && !cursorGLSql.isClosed()) {
                    cursorGLSql.close();
                }
                if (!isDuplicate) {
                    glucoseListNew.add(glucose);
                }
            }
            Log.d(TAG, "Checking duplicate records completed");
            log_debug.debug("GL50 : Checking duplicate records completed");

            Log.d(TAG, "Duplicate measurements : " + Constants.totalGlucoseDuplicateRecords);
            log.debug("GL50 : Duplicate measurements : " + Constants.totalGlucoseDuplicateRecords);

            Log.d(TAG, "New measurements : " + glucoseListNew.size());
            log_debug.debug("GL50 : New measurements : " + glucoseListNew.size());

            // Only readings not found above are inserted. That insert also queues them for
            // synchronization and recomputes the user's averages.
            if (glucoseListNew.size() > 0) {
                Log.d(TAG, "Storing measurements in database start");
                log_debug.debug("GL50 : Storing measurements in database start");

                insertGlucoseMeasurementFromGL50(glucoseListNew);

                Log.d(TAG, "Storing measurements in database completed");
                log_debug.debug("GL50 : Storing measurements in database completed");
            }

        } catch (Exception e) {
            Log.e(TAG, "checkDuplicatesNew", e);
            log.error("checkDuplicatesNew - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * Variant that matches stored readings by DeviceId instead of by serial number, so it also
     * finds readings imported without a serial. Duplicates are not inserted. They are given the
     * serial and used to update the existing rows.
     */
    public void checkDuplicatesOld(ArrayList<com.dalnenor.bleapi.GlucoseMeasurements> glucoseList, String deviceSrNo) {
        ArrayList<com.dalnenor.bleapi.GlucoseMeasurements> glucoseListNew = new ArrayList<>();
        ArrayList<com.dalnenor.bleapi.GlucoseMeasurements> glucoseListDuplicate = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            Log.d(TAG, "Checking duplicate records Start");
            log_debug.debug("GL50 : Checking duplicate records Start");

            for (com.dalnenor.bleapi.GlucoseMeasurements glucose : glucoseList) {
                Date measurementDateTime = glucose.getMeasurementDate();
                SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String measurementDate = databaseFormat.format(measurementDateTime);
                String measurementTime = databaseFormat.format(measurementDateTime);
                Cursor cursorGLSql = db.query("GlucoseMeasurements", null,
                        "UserId=" + Constants.USER_ID
                                + " AND MeasurementDate='" + measurementDate + "'"
                                + " AND MeasurementTime='" + measurementTime + "'"
                                + " AND SugarLevel_mmol=" + glucose.getSugarLevelMMOLL()
                                + " AND IsDeleted=0" + " AND IsAddedManually=0" +
                                " AND DeviceId IN(" + Enumeration.Device.GL50EVO_MGDL.getValue()
                                + " ," + Enumeration.Device.GL50EVO_MMOL.getValue() + ")",
                        null, null, null, null);

                boolean isDuplicate = false;
                if (cursorGLSql != null && cursorGLSql.getCount() > 0) {
                    // The cursor is moved to the first match so the else branch can read that
                    // row's id and Source.
                    cursorGLSql.moveToFirst();
                    Constants.totalGlucoseDuplicateRecords++;
                    isDuplicate = true;
                }

                if (!isDuplicate) {
                    glucoseListNew.add(glucose);
                } else {
                    //Update GlucoseMeasurementID and source values in the object which is used for bulk update
                    glucose.setSerialNumber(deviceSrNo);
                    // These reads must happen before the cursor is closed below. The matched row's
                    // id and Source are what the serial-number update uses.
                    glucose.setGlucoseMeasurementID(cursorGLSql.getInt(cursorGLSql.getColumnIndex("GlucoseMeasurementID")));
                    glucose.setSource(cursorGLSql.getString(cursorGLSql.getColumnIndex("Source")));
                    glucoseListDuplicate.add(glucose);
                }
                if (cursorGLSql != null && !cursorGLSql.isClosed()) {
                    cursorGLSql.close();
                }
            }
            Log.d(TAG, "Checking duplicate records completed");
            log_debug.debug("GL50 : Checking duplicate records completed");

            Log.d(TAG, "Duplicate measurements : " + glucoseListDuplicate.size());
            log_debug.debug("GL50 : Duplicate measurements : " + glucoseListDuplicate.size());

            Log.d(TAG, "New measurements : " + glucoseListNew.size());
            log_debug.debug("GL50 : New measurements : " + glucoseListNew.size());

            if (glucoseListNew.size() > 0) {
                Log.d(TAG, "Storing measurements in database start");
                log_debug.debug("GL50 : Storing measurements in database start");

                insertGlucoseMeasurementFromGL50(glucoseListNew);

                Log.d(TAG, "Storing measurements in database completed");
                log_debug.debug("GL50 : Storing measurements in database completed");

            }
            if (glucoseListDuplicate.size() > 0) {
                Log.d(TAG, "updated measurements in database start");
                log_debug.debug("GL50 : updated measurements in database start");

                // Duplicates are updated only after all new readings have been inserted.
                updateGlucoseMeasurementWithSerialNumber(glucoseListDuplicate);

                Log.d(TAG, "updated measurements in database completed");
                log_debug.debug("GL50 : updated measurements in database completed");

            }
        } catch (Exception e) {
            Log.e(TAG, "checkDuplicatesOld", e);
            log.error("checkDuplicatesOld - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * Single-reading form of the serial-based duplicate test. It returns the number of matching
     * live device rows, or 0 when there are none or when an exception was logged.
     */
    public int checkOnlyDuplicatesNew(com.dalnenor.bleapi.GlucoseMeasurements glucose, String deviceSrNo) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int cntDup = 0;
        try {
            Date measurementDateTime = glucose.getMeasurementDate();
            SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String measurementDate = databaseFormat.format(measurementDateTime);
            String measurementTime = databaseFormat.format(measurementDateTime);
            Cursor cursorGLSql = db.query("GlucoseMeasurements", null,
                    "UserId=" + Constants.USER_ID
                            + " AND MeasurementDate='" + measurementDate + "'"
                            + " AND MeasurementTime='" + measurementTime + "'"
                            + " AND SugarLevel_mmol=" + glucose.getSugarLevelMMOLL()
                            + " AND SerialNumber=?"
                            + " AND IsDeleted=0" + " AND IsAddedManually=0",
                    new String[]{String.valueOf(deviceSrNo)}, null, null, null);

            if (cursorGLSql != null && cursorGLSql.getCount() > 0) {
                cntDup = cursorGLSql.getCount();
            }
            if (cursorGLSql != null && !cursorGLSql.isClosed()) {
                cursorGLSql.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "checkOnlyDuplicatesNew", e);
            log.error("checkOnlyDuplicatesNew - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return cntDup;
    }

    /**
     * Single-reading form of the DeviceId-based test. A match fills the count and the first row's
     * id and Source together with the given serial. An exception sets the count to -1 so callers
     * can tell a failure from no match.
     */
    public DuplicateCheckResponse checkOnlyDuplicatesOld(com.dalnenor.bleapi.GlucoseMeasurements glucose, String deviceSrNo) {
        DuplicateCheckResponse duplicateCheckResponse = new DuplicateCheckResponse();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            Date measurementDateTime = glucose.getMeasurementDate();
            SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String measurementDate = databaseFormat.format(measurementDateTime);
            String measurementTime = databaseFormat.format(measurementDateTime);
            Cursor cursorGLSql = db.query("GlucoseMeasurements", null,
                    "UserId=" + Constants.USER_ID
                            + " AND MeasurementDate='" + measurementDate + "'"
                            + " AND MeasurementTime='" + measurementTime + "'"
                            + " AND SugarLevel_mmol=" + glucose.getSugarLevelMMOLL()
                            + " AND IsDeleted=0" + " AND IsAddedManually=0" +
                            " AND DeviceId IN(" + Enumeration.Device.GL50EVO_MGDL.getValue()
                            + " ," + Enumeration.Device.GL50EVO_MMOL.getValue() + ")",
                    null, null, null, null);

            if (cursorGLSql != null && cursorGLSql.getCount() > 0) {
                duplicateCheckResponse.setDuplicateCount(cursorGLSql.getCount());
                cursorGLSql.moveToFirst();
                duplicateCheckResponse.setSerialNumber(deviceSrNo);
                duplicateCheckResponse.setMeasurementId(cursorGLSql.getInt(cursorGLSql.getColumnIndex("GlucoseMeasurementID")));
                duplicateCheckResponse.setSource(cursorGLSql.getString(cursorGLSql.getColumnIndex("Source")));
            }
            if (cursorGLSql != null && !cursorGLSql.isClosed()) {
                cursorGLSql.close();
            }
        } catch (Exception e) {
            duplicateCheckResponse.setDuplicateCount(-1);
            Log.e(TAG, "checkDuplicatesOld", e);
            log.error("checkDuplicatesOld - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return duplicateCheckResponse;
    }

    /**
     * For each duplicate found by checkDuplicatesOld, writes the serial number, new update stamps
     * and a rewritten UpdatedSource to its stored row, counts each successful update, and queues
     * the updated rows for synchronization.
     */
    public void updateGlucoseMeasurementWithSerialNumber(ArrayList<com.dalnenor.bleapi.GlucoseMeasurements> glucoseListDuplicate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            if (glucoseListDuplicate != null && glucoseListDuplicate.size() > 0) {
                ArrayList<Integer> updatedMeasurementId = new ArrayList<Integer>();
                for (com.dalnenor.bleapi.GlucoseMeasurements gl : glucoseListDuplicate) {

                    Date currentDateTime = new Date();
                    SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String updatedDate = databaseFormat.format(currentDateTime);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String globalTime = dateFormat.format(currentDateTime);

                    String updatedSource = gl.getSource();
                    // Same Source rewrite as in the soft delete: keep the text from "GLM" onward
                    // and put this app's type/version and device id in front.
                    updatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID+updatedSource.substring(updatedSource.indexOf("GLM"), updatedSource.length());

                    ContentValues values = new ContentValues();
                    // SQLite column names are not case-sensitive, so the key "Serialnumber" writes
                    // the SerialNumber column.
                    values.put("Serialnumber", gl.getSerialNumber());
                    values.put("UpdatedDate",updatedDate);
                    values.put("GlobalTime",globalTime);
                    values.put("UpdatedSource",updatedSource);

                    String selection = "GlucoseMeasurementID=?";
                    int updatedId = db.update("GlucoseMeasurements", values, selection,
                            new String[]{String.valueOf(gl.getGlucoseMeasurementID())});
                    // update returns the number of rows changed. Only ids that really changed are
                    // counted and queued.
                    if (updatedId > 0) {
                        updatedMeasurementId.add(gl.getGlucoseMeasurementID());
                        Constants.totalGlucoseUpdatedRecords++;
                    }
                }
                if (updatedMeasurementId.size() > 0) {
                    manageHistoryForDeviceData(updatedMeasurementId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateGlucoseMeasurementWithSerialNumber", e);
            log.error("updateGlucoseMeasurementWithSerialNumber - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Inserts each device reading as a new GlucoseMeasurements row and queues the inserted rows
     * for synchronization. When the shared inserted-records counter is above 0, it then rebuilds
     * all of the user's averages. It returns the row id of the last insert: -1 if that insert
     * failed, and 0 for an empty or null list.
     */
    public int insertGlucoseMeasurementFromGL50(ArrayList<com.dalnenor.bleapi.GlucoseMeasurements> glucoseDeviceData) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int rowId = 0;
        try {
            if (glucoseDeviceData != null && glucoseDeviceData.size() > 0) {
                ArrayList<Integer> insertedId = new ArrayList<Integer>();
                for (com.dalnenor.bleapi.GlucoseMeasurements gl : glucoseDeviceData) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String glucoseTime = sdf.format(gl.getMeasurementDate());

                    // The Source record number comes from the current maximum id, which is read
                    // again for each reading, so every reading sees the row inserted just before
                    // it.
                    String ssourceID = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "GLM" + Utilities.getRecordNumber(getGlucoseMeasurementMaxValue());

                    ContentValues values = new ContentValues();
                    Date currentDate = new Date();
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String date = dt.format(currentDate);

                    currentDate = new Date();
                    SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
                    sdfs.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String currentUTC = sdfs.format(currentDate);

                    // MeasurementDate and MeasurementTime both hold the full "yyyy-MM-dd HH:mm:ss"
                    // timestamp. The duplicate checks rely on this form.
                    values.put("MeasurementDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(gl.getMeasurementDate()));
                    String sGlucoseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(gl.getMeasurementDate());
                    values.put("MeasurementTime", sGlucoseTime);
                    // The duration setting comes from the same timestamp string, whose form
                    // matches what convertTimeToSecondsGlucose parses.
                    int deviceClassDurationId = getDeviceClassDurationId(sGlucoseTime);
                    values.put("UserId", Constants.USER_ID);
                    // The mg/dL value is truncated by the int cast, so 123.9 is stored as 123. The
                    // mmol value is stored as given, and it is the value the duplicate checks
                    // compare.
                    values.put("SugarLevel_mgdl", (int) gl.getSugarLevelMgDL());
                    values.put("SugarLevel_mmol", gl.getSugarLevelMMOLL());
                    values.put("Marking", gl.getMarking());
                    values.put("IncludeInGraph", gl.isIncludeInGraph());
                    values.put("IsAddedManually", gl.isIsAddedManually());
                    values.put("DeviceId", Constants.GL50DeviceConfiguration.getDeviceId());
                    values.put("CreatedDate", date);
                    values.put("GlobalTime", currentUTC);
                    values.put("DeviceClassDurationSettingId", deviceClassDurationId);
                    values.put("IsNewRecord", gl.isIsNewRecord());
                    values.put("Source", ssourceID);
                    values.put("IsUpdatedManually", gl.isIsUpdatedManually());
                    values.put("DeviceClientRelationshipId", Constants.GL50DeviceConfiguration.getId());
                    values.put("SerialNumber", gl.getSerialNumber());

                    // SQLiteDatabase.insert returns -1 on failure, and such rows are left out of
                    // insertedId and of the counter.
                    rowId = (int) db.insert("GlucoseMeasurements", null, values);

                    if (rowId > 0) {
                        insertedId.add(rowId);
                        Constants.totalGlucoseInsertedRecords++;
                    }
                }
                if (insertedId.size() > 0) {
                    manageHistoryForDeviceData(insertedId);
                }
                // Constants.totalGlucoseInsertedRecords is static and is not reset in this class,
                // so an insert from an earlier call can also trigger this full rebuild.
                if (Constants.totalGlucoseInsertedRecords > 0) {
                    log.debug("GL50 : Updating average tables.");
                    reCalculateAverages(Constants.USER_ID);
                    log.debug("GL50 : Average tables updated.");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "insertGlucoseMeasurementFromGL50", e);
            log.error("insertGlucoseMeasurementFromGL50 - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return rowId;
    }


    /*Method used to store sync data in local table*/
    private void manageHistoryForDeviceData(ArrayList<Integer> rowId) {
        // Queues one JSON copy of each listed row. The try wraps the whole loop, so an exception
        // stops the remaining ids from being queued.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for (Integer id : rowId) {
                Cursor cursor = db.rawQuery("Select * from GlucoseMeasurements Where GlucoseMeasurementID=" + id, null);
                String json = CommonDataHelper.getJSONString(context, cursor);
                ContentValues values = new ContentValues();
                values.put("UserId", Constants.USER_ID);
                values.put("TableName", "GlucoseMeasurement");
                values.put("RecordData", json);
                db.insert("SynchronizationQueue", null, values);
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "manageHistoryForDeviceData - ", e);
            log.error("manageHistoryForDeviceData - ", e);
        } finally {
            if (db != null && db.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }

        }
    }

    /**
     * Returns the given user's live readings on the day of mdate, newest first. mdate is expected
     * as "yyyy-MM-dd HH:mm:ss" and all of its columns are copied into each GlucoseMeasurements. An
     * empty list comes back when nothing matches.
     */
    public ArrayList<GlucoseMeasurements> SelectGlucoseMeasurementsByDate(String mdate,int user) {
        String parsedDate = mdate;
        Date date = new Date();
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The timestamp is cut to "yyyy-MM-dd". If it does not parse, mdate itself is used as
            // the prefix below.
            parsedDate = (parseFormat.format(displayFormat.parse((mdate))));
            Log.e("parsedDate", "parsedDate : null");
        } catch (ParseException e) {
            e.printStackTrace();
        }


        Log.e("GLCurrent User", "Current User" + " => " + user + " MeasurementDate => " + parsedDate);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String field[] = {"GlucoseMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "SugarLevel_mgdl",
                "SugarLevel_mmol", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                "DeviceClassDurationSettingId", "Marking", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                "IsDeleted", "GlobalTime", "IsNewRecord", "Source", "UpdatedSource", "DeviceClientRelationshipId", "SerialNumber","hBA1c", "BreadUnits", "Insulin", "InsulinLong"};
        // LIKE 'yyyy-MM-dd%' matches every stored timestamp of that day. The user comes from the
        // argument, not from Constants.USER_ID.
        String selectQuery = "Select * From GlucoseMeasurements where UserId = " + user
                + " and MeasurementDate LIKE ?" + " and ifnull(IsDeleted,0) = 0" + " Order By date(MeasurementDate) desc, MeasurementTime desc," +
                " GlucoseMeasurementId desc";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{parsedDate + "%"});
        ArrayList<GlucoseMeasurements> mData = new ArrayList<GlucoseMeasurements>();
        GlucoseMeasurements glucoseData;
        if (cursor != null && cursor.getCount() > 0) {
            mData = new ArrayList<GlucoseMeasurements>();
            while (cursor.moveToNext()) {
                glucoseData = new GlucoseMeasurements();
                glucoseData.setGlucoseMeasurementID(cursor.getInt(cursor.getColumnIndex(field[0])));
                glucoseData.setUserId(cursor.getInt(cursor.getColumnIndex(field[1])));
                glucoseData.setMeasurementDate(cursor.getString(cursor.getColumnIndex(field[2])));
                glucoseData.setMeasurementTime(cursor.getString(cursor.getColumnIndex(field[3])));
                glucoseData.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(field[4])));
                glucoseData.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(field[5])));
                glucoseData.setComment(cursor.getString(cursor.getColumnIndex(field[6])));
                glucoseData.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(field[7])) == 1);
                glucoseData.setAddedManually(cursor.getString(cursor.getColumnIndex(field[8])));
                glucoseData.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(field[9])) == 1);
                glucoseData.setDeviceId(cursor.getInt(cursor.getColumnIndex(field[10])));
                glucoseData.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex(field[11])));
                glucoseData.setMarking(cursor.getInt(cursor.getColumnIndex(field[12])));
                // The optional text columns are passed on only when they are not null, so the
                // object keeps its own value for absent data.
                if (cursor.getString(cursor.getColumnIndex(field[13])) != null) {
                    glucoseData.setCreatedDate(cursor.getString(cursor.getColumnIndex(field[13])));
                }
                if (cursor.getString(cursor.getColumnIndex(field[14])) != null) {
                    glucoseData.setUpdatedDate(cursor.getString(cursor.getColumnIndex(field[14])));
                }
                glucoseData.setRevision(cursor.getInt(cursor.getColumnIndex(field[15])));
                if (cursor.getString(cursor.getColumnIndex(field[16])) != null) {
                    glucoseData.setDeletedDate(cursor.getString(cursor.getColumnIndex(field[16])));
                }
                glucoseData.setIsDeleted(cursor.getInt(cursor.getColumnIndex(field[17])) == 1);
                if (cursor.getString(cursor.getColumnIndex(field[18])) != null) {
                    glucoseData.setGlobalTime(cursor.getString(cursor.getColumnIndex(field[18])));
                }
                glucoseData.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(field[19])) == 1);
                glucoseData.setSource(cursor.getString(cursor.getColumnIndex(field[20])));
                glucoseData.setUpdatedSource(cursor.getString(cursor.getColumnIndex(field[21])));
                glucoseData.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(field[22])));
                if (cursor.getString(23) != null) {
                    glucoseData.setSerialNumber(cursor.getString(cursor.getColumnIndex(field[23])));
                }
                glucoseData.sethBA1c(cursor.getFloat(cursor.getColumnIndex("hBA1c")));
                glucoseData.setInsulin(cursor.getFloat(cursor.getColumnIndex("Insulin")));
                glucoseData.setBreadUnits(cursor.getFloat(cursor.getColumnIndex("BreadUnits")));
                glucoseData.setInsulinLong(cursor.getFloat(cursor.getColumnIndex("InsulinLong")));
                mData.add(glucoseData);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mData;
    }
    /**
     * Returns every live reading whose MeasurementDate lies between minDate and maxDate inclusive.
     * The filter has no UserId condition, so readings of all users in range come back.
     */
    public ArrayList<GlucoseMeasurements> getGlucoseMeasurementData(String maxDate, String minDate) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String field[] = {"GlucoseMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "SugarLevel_mgdl",
                "SugarLevel_mmol", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                "DeviceClassDurationSettingId", "Marking", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                "IsDeleted", "GlobalTime", "IsNewRecord", "Source", "UpdatedSource", "DeviceClientRelationshipId",
                "SerialNumber","hBA1c", "BreadUnits", "Insulin", "InsulinLong"};
        String selectQuery = "Select * From GlucoseMeasurements"
                + " WHERE"
                + " ifnull(IsDeleted,0) = 0 AND MeasurementDate BETWEEN ?"
                + " AND ?";

        // minDate binds to the first ? and maxDate to the second. BETWEEN compares text, so with a
        // maxDate of "D" a reading stored as "D 10:00:00" sorts after it and is left out.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{minDate, maxDate});
        ArrayList<GlucoseMeasurements> mData = new ArrayList<GlucoseMeasurements>();
        GlucoseMeasurements glucoseData;
        if (cursor != null && cursor.getCount() > 0) {
            mData = new ArrayList<GlucoseMeasurements>();
            while (cursor.moveToNext()) {
                glucoseData = new GlucoseMeasurements();
                glucoseData.setGlucoseMeasurementID(cursor.getInt(cursor.getColumnIndex(field[0])));
                glucoseData.setUserId(cursor.getInt(cursor.getColumnIndex(field[1])));
                glucoseData.setMeasurementDate(cursor.getString(cursor.getColumnIndex(field[2])));
                glucoseData.setMeasurementTime(cursor.getString(cursor.getColumnIndex(field[3])));
                glucoseData.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(field[4])));
                glucoseData.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(field[5])));
                glucoseData.setComment(cursor.getString(cursor.getColumnIndex(field[6])));
                glucoseData.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(field[7])) == 1);
                glucoseData.setAddedManually(cursor.getString(cursor.getColumnIndex(field[8])));
                glucoseData.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(field[9])) == 1);
                glucoseData.setDeviceId(cursor.getInt(cursor.getColumnIndex(field[10])));
                glucoseData.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex(field[11])));
                glucoseData.setMarking(cursor.getInt(cursor.getColumnIndex(field[12])));
                if (cursor.getString(cursor.getColumnIndex(field[13])) != null) {
                    glucoseData.setCreatedDate(cursor.getString(cursor.getColumnIndex(field[13])));
                }
                if (cursor.getString(cursor.getColumnIndex(field[14])) != null) {
                    glucoseData.setUpdatedDate(cursor.getString(cursor.getColumnIndex(field[14])));
                }
                glucoseData.setRevision(cursor.getInt(cursor.getColumnIndex(field[15])));
                if (cursor.getString(cursor.getColumnIndex(field[16])) != null) {
                    glucoseData.setDeletedDate(cursor.getString(cursor.getColumnIndex(field[16])));
                }
                glucoseData.setIsDeleted(cursor.getInt(cursor.getColumnIndex(field[17])) == 1);
                if (cursor.getString(cursor.getColumnIndex(field[18])) != null) {
                    glucoseData.setGlobalTime(cursor.getString(cursor.getColumnIndex(field[18])));
                }
                glucoseData.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(field[19])) == 1);
                glucoseData.setSource(cursor.getString(cursor.getColumnIndex(field[20])));
                glucoseData.setUpdatedSource(cursor.getString(cursor.getColumnIndex(field[21])));
                glucoseData.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(field[22])));
                if (cursor.getString(23) != null) {
                    glucoseData.setSerialNumber(cursor.getString(cursor.getColumnIndex(field[23])));
                }
                glucoseData.sethBA1c(cursor.getFloat(cursor.getColumnIndex("hBA1c")));
                glucoseData.setInsulin(cursor.getFloat(cursor.getColumnIndex("Insulin")));
                glucoseData.setBreadUnits(cursor.getFloat(cursor.getColumnIndex("BreadUnits")));
                glucoseData.setInsulinLong(cursor.getFloat(cursor.getColumnIndex("InsulinLong")));
                mData.add(glucoseData);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mData;
    }


    /**
     * Returns each distinct MeasurementDate text of the user's live readings. Where the stored
     * value includes a time, two readings on one day give two entries.
     */
    public ArrayList<String> getGlucoseDatesForDiary(int userID) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorDiary = db.rawQuery("SELECT DISTINCT MeasurementDate FROM GlucoseMeasurements where UserId = '"+ userID +"' and ifnull(IsDeleted,0) = 0", null);
        ArrayList<String> glucoseDateList = new ArrayList<>();
        if (cursorDiary != null && cursorDiary.moveToFirst()) {
            do {
                glucoseDateList.add(cursorDiary.getString(0));
            } while (cursorDiary.moveToNext());
        }
        cursorDiary.close();
        DatabaseManager.getInstance().closeDatabase();
        return glucoseDateList;
    }

    /**
     * Returns full medication details for each live medication linked to the reading through a
     * live MeasurementMedicationRef row. The join has no UserId condition.
     */
    public ArrayList<Medication> getMedicationData(int glucoseMeasurementId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor curMed;
        String strQuery = "Select * From MeasurementMedicationRef mref,Medication m where m.IsDeleted=0 AND mref.IsDeleted=0 AND m.MedicationId=mref.MedicationId and GlucoseMeasurementId=" + glucoseMeasurementId;
        curMed = db.rawQuery(strQuery, null);
        ArrayList<Medication> medData = new ArrayList<Medication>();
        if (curMed.getCount() != 0 && curMed.moveToFirst()) {
            while (!curMed.isAfterLast()) {
                Medication med = new Medication();
                med.setMedicationId(curMed.getInt(curMed.getColumnIndex("MedicationId")));
                med.setMedicationName(curMed.getString(curMed.getColumnIndex("MedicationName")));
                med.setDoseUnit(curMed.getString(curMed.getColumnIndex("DoseUnit")));
                med.setDoseValue(curMed.getDouble(curMed.getColumnIndex("Dose")));
                med.setStrength(curMed.getDouble(curMed.getColumnIndex("Strength")));
                med.setStrengthUnit((curMed.getString(curMed.getColumnIndex("StrengthUnit"))));
                med.setHowTaken(curMed.getString(curMed.getColumnIndex("HowTaken")));
                med.setHowOftenTaken(curMed.getString(curMed.getColumnIndex("HowOftenTaken")));
                med.setReasonForTaking(curMed.getString(curMed.getColumnIndex("ReasonForTaking")));
                med.setNote(curMed.getString(curMed.getColumnIndex("Note")));
                med.setSource(curMed.getString(curMed.getColumnIndex("Source")));
                medData.add(med);
                curMed.moveToNext();
            }
        }
        curMed.close();
        DatabaseManager.getInstance().closeDatabase();

        return medData;
    }

    /**
     * Same as SelectGlucoseMeasurementsByDate, but only readings with a nonzero hBA1c come back. A
     * NULL hBA1c is also excluded, because NULL != 0 is not true in SQL.
     */
    public ArrayList<GlucoseMeasurements> SelectGlucoseMeasurementswithhbA1cByDate(String mdate,int user){
        String parsedDate = mdate;
        Date date = new Date();
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            parsedDate = (parseFormat.format(displayFormat.parse((mdate))));
            Log.e("parsedDate", "parsedDate : null");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.e("GLCurrent User", "Current User" + " => " + user + " MeasurementDate => " + parsedDate);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String field[] = {"GlucoseMeasurementID", "UserId", "MeasurementDate", "MeasurementTime", "SugarLevel_mgdl",
                "SugarLevel_mmol", "Comment", "IncludeInGraph", "IsAddedManually", "IsUpdatedManually", "DeviceId",
                "DeviceClassDurationSettingId", "Marking", "CreatedDate", "UpdatedDate", "Revision", "DeletedDate",
                "IsDeleted", "GlobalTime", "IsNewRecord", "Source", "UpdatedSource", "DeviceClientRelationshipId", "SerialNumber","hBA1c", "BreadUnits", "Insulin", "InsulinLong"};
        String selectQuery = "Select * From GlucoseMeasurements where UserId = " + user
                + " and MeasurementDate LIKE ?" + " and ifnull(IsDeleted,0) = 0" + " and "
                + "hBA1c!=0" +" Order By date(MeasurementDate) desc, MeasurementTime desc," +
                " GlucoseMeasurementId desc";


        Cursor cursor = db.rawQuery(selectQuery, new String[]{parsedDate + "%"});
        ArrayList<GlucoseMeasurements> mData = new ArrayList<GlucoseMeasurements>();
        GlucoseMeasurements glucoseData;
        if (cursor != null && cursor.getCount() > 0) {
            mData = new ArrayList<GlucoseMeasurements>();
            while (cursor.moveToNext()) {
                glucoseData = new GlucoseMeasurements();
                glucoseData.setGlucoseMeasurementID(cursor.getInt(cursor.getColumnIndex(field[0])));
                glucoseData.setUserId(cursor.getInt(cursor.getColumnIndex(field[1])));
                glucoseData.setMeasurementDate(cursor.getString(cursor.getColumnIndex(field[2])));
                glucoseData.setMeasurementTime(cursor.getString(cursor.getColumnIndex(field[3])));
                glucoseData.setSugarLevelMgDL(cursor.getFloat(cursor.getColumnIndex(field[4])));
                glucoseData.setSugarLevelMMOLL(cursor.getFloat(cursor.getColumnIndex(field[5])));
                glucoseData.setComment(cursor.getString(cursor.getColumnIndex(field[6])));
                glucoseData.setIncludeInGraph(cursor.getInt(cursor.getColumnIndex(field[7])) == 1);
                glucoseData.setAddedManually(cursor.getString(cursor.getColumnIndex(field[8])));
                glucoseData.setIsUpdatedManually(cursor.getInt(cursor.getColumnIndex(field[9])) == 1);
                glucoseData.setDeviceId(cursor.getInt(cursor.getColumnIndex(field[10])));
                glucoseData.setDeviceClassDurationSettingId(cursor.getInt(cursor.getColumnIndex(field[11])));
                glucoseData.setMarking(cursor.getInt(cursor.getColumnIndex(field[12])));
                if (cursor.getString(cursor.getColumnIndex(field[13])) != null) {
                    glucoseData.setCreatedDate(cursor.getString(cursor.getColumnIndex(field[13])));
                }
                if (cursor.getString(cursor.getColumnIndex(field[14])) != null) {
                    glucoseData.setUpdatedDate(cursor.getString(cursor.getColumnIndex(field[14])));
                }
                glucoseData.setRevision(cursor.getInt(cursor.getColumnIndex(field[15])));
                if (cursor.getString(cursor.getColumnIndex(field[16])) != null) {
                    glucoseData.setDeletedDate(cursor.getString(cursor.getColumnIndex(field[16])));
                }
                glucoseData.setIsDeleted(cursor.getInt(cursor.getColumnIndex(field[17])) == 1);
                if (cursor.getString(cursor.getColumnIndex(field[18])) != null) {
                    glucoseData.setGlobalTime(cursor.getString(cursor.getColumnIndex(field[18])));
                }
                glucoseData.setIsNewRecord(cursor.getInt(cursor.getColumnIndex(field[19])) == 1);
                glucoseData.setSource(cursor.getString(cursor.getColumnIndex(field[20])));
                glucoseData.setUpdatedSource(cursor.getString(cursor.getColumnIndex(field[21])));
                glucoseData.setDeviceClientRelationshipId(cursor.getInt(cursor.getColumnIndex(field[22])));
                if (cursor.getString(23) != null) {
                    glucoseData.setSerialNumber(cursor.getString(cursor.getColumnIndex(field[23])));
                }
                glucoseData.sethBA1c(cursor.getFloat(cursor.getColumnIndex("hBA1c")));
                glucoseData.setInsulin(cursor.getFloat(cursor.getColumnIndex("Insulin")));
                glucoseData.setBreadUnits(cursor.getFloat(cursor.getColumnIndex("BreadUnits")));
                glucoseData.setInsulinLong(cursor.getFloat(cursor.getColumnIndex("InsulinLong")));
                mData.add(glucoseData);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return mData;
    }

    /**
     * Distinct MeasurementDate values of the user's live readings that have a nonzero, non-NULL
     * hBA1c.
     */
    public ArrayList<String> getGlucoseDateswithhBA1cForDiary(int userID) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursorDiary = db.rawQuery("SELECT DISTINCT MeasurementDate FROM GlucoseMeasurements where UserId = '"+ userID +"' and ifnull(IsDeleted,0) = 0 and hBA1c!=0", null);
        ArrayList<String> glucoseDateList = new ArrayList<>();
        if (cursorDiary != null && cursorDiary.moveToFirst()) {
            do {
                glucoseDateList.add(cursorDiary.getString(0));
            } while (cursorDiary.moveToNext());
        }
        cursorDiary.close();
        DatabaseManager.getInstance().closeDatabase();
        return glucoseDateList;
    }


}
