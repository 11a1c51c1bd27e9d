/*
 * Reads and writes configuration and lookup rows in the app's SQLite database, and turns query
 * cursors into escaped JSON-like text. Most instance methods take the shared database from
 * DatabaseManager, run one query or a pair of updates, and release it in a finally block. When no
 * row matches or an exception is caught and logged, they return 0, an empty string, false or an
 * empty list. Locale selection runs from changeLocale through getLocaleFromDateFormat to
 * selectLocaleByDateFormat, which reads AppConfig, and Utilities applies the result. The static
 * getJSONString overloads walk every row and column of a caller's cursor, renaming some columns
 * and adding derived fields, and may query the database again for duration text.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only a Context; all database state lives in the DatabaseManager singleton, which each
 * method opens and closes itself.
 */
public class CommonDataHelper {

    private static final String TAG = CommonDataHelper.class.getSimpleName();
    /**
     * Instance methods write each caught exception both here and to Android's Log under TAG.
     */
    private final Logger log = LoggerFactory.getLogger(CommonDataHelper.class);

    public static final String TYPE_STRING = "@String@";
    public static final String TYPE_NUMBER = "@Number@";
    public static final String TYPE_DATE = "@DATE@";
    /**
     * Used only by changeLocale, which applies the chosen locale to this context.
     */
    private Context mContext;

    public CommonDataHelper(Context context) {
        mContext = context;
    }


    /**
     * Counts rows of table whose column field equals userID. field is concatenated into the
     * selection, so it must be a real column name, while userID is bound as text through the ?
     * placeholder. A table with no matching rows, or a failed query, yields 0.
     */
    public int getCounterForTable(int userID, String table, String field) {
        Cursor cursor = null;
        int counter = 0;

        // Opened before the try so the finally block can release it; each openDatabase here is
        // matched by one closeDatabase.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query(table,
                    new String[]{"ID"},
                    field + "=?",
                    new String[]{"" + userID},
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // getCount gives the number of matching rows, e.g. three rows with that id give 3;
                // moveToFirst only guards against an empty cursor.
                counter = cursor.getCount();
            }
        } catch (Exception exception) {
            Log.e(TAG, "getCounterForTable()", exception);
            log.error("getCounterForTable() - ", exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // The isOpen test skips closeDatabase when the handle is no longer open.
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return counter;
    }

    /**
     * Returns the total number of rows in DeviceClientDetails. The cursor and database are closed
     * straight after counting, with no catch block, so a query failure propagates to the caller.
     */
    public int getCounterForDeviceClientDetail(int userID, String table, String field) {
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select DeviceClientRelationshipID from DeviceClientDetails", null);
        int counter = 0;

        if (cursor != null) {
            cursor.moveToFirst();
            counter = cursor.getCount();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return counter;
    }

    /**
     * Reads the AppConfig row keyed UseCount and returns its Value as an int, or 0 when the row is
     * missing or the read fails. Unlike getRateAppValue, it does not filter on Type or IsDeleted.
     */
    public int getRateAppUseCount() {

        Cursor cursor = null;
        int appUseCount = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query(
                    "AppConfig",
                    new String[]{"Value"},
                    "Key=?",
                    new String[]{"UseCount"}, null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                appUseCount = cursor.getInt(cursor.getColumnIndex("Value"));
            }
        } catch (Exception exception) {
            Log.e(TAG, "getRateAppUseCount()", exception);
            log.error("getRateAppUseCount() - ", exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return appUseCount;
    }

    /**
     * Same lookup as getRateAppUseCount, but for the ReminderDay key; returns 0 when the row is
     * absent.
     */
    public int getRateAppReminderDay() {
        Cursor cursor = null;
        int day = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query("AppConfig",
                    new String[]{"Value"},
                    "Key=?",
                    new String[]{"ReminderDay"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                day = cursor.getInt(cursor.getColumnIndex("Value"));
            }
        } catch (Exception exception) {
            Log.e(TAG, "getRateAppReminderDay()", exception);
            log.error("getRateAppReminderDay() - ", exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return day;
    }

    /**
     * Returns the Value text of the non-deleted AppConfig row matching both type and key, or an
     * empty string when none matches. With several matches, the first row the cursor returns wins.
     */
    public String getRateAppValue(String type, String key) {
        Cursor cursor = null;
        String date = "";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query(
                    "AppConfig",
                    new String[]{"Value"},
                    "Type=? AND Key=? AND IsDeleted=0",
                    new String[]{type, key}, null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                date = cursor.getString(cursor.getColumnIndex("Value"));
            }
        } catch (Exception exception) {
            Log.e(TAG, "getRateAppValue()", exception);
            log.error("getRateAppValue() - ", exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return date;
    }


    /**
     * When the device locale is supported, the locale is looked up in AppConfig from the
     * configured date format and language; otherwise the language constant alone is turned into a
     * Locale. A null result leaves the current locale unchanged.
     */
    public void changeLocale(boolean isDeviceLocaleSupported) {
        Locale locale;
        if (isDeviceLocaleSupported) {
            locale = getLocaleFromDateFormat(Constants.DATE_FORMAT, Constants.LANGUAGE);
        } else {
            locale = Utilities.getLocale(Constants.LANGUAGE);
        }
        if (locale != null) {
            Utilities.setLocale(locale, mContext);
        }
    }

    /**
     * Converts the stored tag to underscore form before Utilities.getLocale, e.g. "en-US" becomes
     * "en_US". The null check covers a row whose Value column is NULL.
     */
    private Locale getLocaleFromDateFormat(final String dateFormat, final String language) {
        Locale pc;
        String parsedlocale = selectLocaleByDateFormat(dateFormat, language);
        if (parsedlocale != null) {
            parsedlocale = parsedlocale.replace("-", "_");
        }
        pc = Utilities.getLocale(parsedlocale);
        Log.d(TAG, "AppConfig Locale " + parsedlocale);
        return pc;
    }

    /**
     * Strips one kind of separator from the date format and uses the result as the AppConfig Type,
     * with the language as the Key. Returns the matching Value, or an empty string when nothing
     * matches or the query fails.
     */
    private String selectLocaleByDateFormat(String dateFormat, String language) {
        Cursor cursor = null;
        String locale = "";

        // Only the first separator kind found is removed: "dd/MM/yyyy" becomes "ddMMyyyy", but
        // "dd.MM-yyyy" loses only its dots and becomes "ddMM-yyyy", which must then match the
        // stored Type as is.
        if (dateFormat.contains("/")) {
            dateFormat = dateFormat.replace("/", "");
        } else if (dateFormat.contains(".")) {
            dateFormat = dateFormat.replace(".", "");
        } else if (dateFormat.contains("-")) {
            dateFormat = dateFormat.replace("-", "");
        }
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // LOWER on the columns plus lower-cased arguments makes both comparisons
            // case-insensitive, so a stored Type "DDMMYYYY" matches the format "ddMMyyyy".
            cursor = database.query("AppConfig",
                    new String[]{"Value"},
                    "LOWER(Type)=? AND LOWER(Key)=? AND IsDeleted = 0",
                    new String[]{dateFormat.toLowerCase(), language.toLowerCase()}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                locale = cursor.getString(cursor.getColumnIndex("Value"));
            }
        } catch (Exception exception) {
            Log.e(TAG, "selectLocaleByDateFormat()", exception);
            log.error("selectLocaleByDateFormat() - ", exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return locale;
    }

    /**
     * True when any non-deleted AppConfig row has a Value equal to deviceLocale ignoring case,
     * whatever its Key or Type. A null deviceLocale throws inside the try when lower-cased, so it
     * is logged and gives false.
     */
    public boolean checkDeviceLocaleSupported(String deviceLocale) {
        Cursor cursor = null;
        int count = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query("AppConfig",
                    new String[]{"Value"},
                    "LOWER(Value)=? AND IsDeleted = 0",
                    new String[]{deviceLocale.toLowerCase()}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } catch (Exception exception) {
            Log.e(TAG, "checkDeviceLocaleSupported()", exception);
            log.error("checkDeviceLocaleSupported() - ", exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return (count > 0);
    }

    /**
     * Returns the DeviceClassPrefix of each class with ShowInPlatform = 1, in ascending Sequence
     * order. The list is empty on no rows or a caught error.
     */
    public ArrayList<String> getDeviceClasses() {

        Cursor cursor = null;
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query("DeviceClasses",
                    new String[]{"DeviceClassPrefix", "DeviceClassName"},
                    "ShowInPlatform=?",
                    new String[]{String.valueOf(1)}, null, null, "Sequence");

            if (cursor != null && cursor.moveToFirst()) {
                // moveToFirst has already placed the cursor on the first row, so the loop reads
                // before advancing and stops once past the last row.
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getString(cursor.getColumnIndex("DeviceClassPrefix")));
                    cursor.moveToNext();
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "getDeviceClasses()", exception);
            log.error("getDeviceClasses() - ", exception);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return list;
    }

    /**
     * Sets IsDeleted = 0 on LookupDetails rows for five locale values under lookupmasterId 9 and
     * two date format values under lookupmasterId 4. The statements share no transaction, so if
     * the second throws, rows changed by the first stay changed.
     */
    public void updateLookUpDetailsForLanguages() {
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String updateQuery = "Update LookupDetails set IsDeleted = 0 where lookupmasterId = 9 And (value = 'es-ES' or value = 'it-IT' or value = 'fr-FR' or value = 'nl-NL' or value = 'sv-SE')";
            SQLiteStatement statement = database
                    .compileStatement(updateQuery);
            statement.execute();

            // AND binds tighter than OR, so this reads as (lookupmasterId = 4 AND Value =
            // 'dd-MM-yyyy') OR (lookupmasterId = 4 AND Value = 'yyyy-MM-dd'), and neither format
            // matches rows with other ids.
            updateQuery = "Update LookupDetails set IsDeleted = 0 where lookupmasterId = 4 And Value = 'dd-MM-yyyy' OR lookupmasterId = 4 And Value = 'yyyy-MM-dd'";

            SQLiteStatement statement2 = database
                    .compileStatement(updateQuery);
            statement2.execute();

        } catch (Exception exception) {
            Log.e(TAG, "updateLookUpDetailsForLanguages()", exception);
            log.error("updateLookUpDetailsForLanguages() - ", exception);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Same two updates as updateLookUpDetailsForLanguages, but the locale list grows to sixteen
     * values by adding eleven more.
     */
    public void updateLookUpDetailsForHCLanguages() {
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String updateQuery = "Update LookupDetails set IsDeleted = 0 where lookupmasterId = 9 And (value = 'es-ES' or value = 'it-IT' or value = 'fr-FR' or value = 'nl-NL' or value = 'sv-SE' or value = 'pl-PL' or value = 'pt-PT' or value = 'da-DK' or value = 'fi-FI' or value = 'cs-CZ' or value = 'sl-SI' or value = 'hu-HU' or value = 'ro-RO' or value = 'sk-SK' or value = 'el-GR' or value = 'bg-BG')";
            SQLiteStatement statement = database
                    .compileStatement(updateQuery);
            statement.execute();

            updateQuery = "Update LookupDetails set IsDeleted = 0 where lookupmasterId = 4 And Value = 'dd-MM-yyyy' OR lookupmasterId = 4 And Value = 'yyyy-MM-dd'";

            SQLiteStatement statement2 = database
                    .compileStatement(updateQuery);
            statement2.execute();

        } catch (Exception exception) {
            Log.e(TAG, "updateLookUpDetailsForLanguages()", exception);
            log.error("updateLookUpDetailsForLanguages() - ", exception);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * The sixteen locales of updateLookUpDetailsForHCLanguages plus en-US and de-DE, eighteen in
     * all, with the same date format update. Each statement only sets the flag to 0, so repeating
     * a call or running several variants leaves the union of their rows enabled.
     */
    public void updateLookUpDetailsForHMLanguages() {
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        try {
            String updateQuery = "Update LookupDetails set IsDeleted = 0 where lookupmasterId = 9 And" +
                    " (value = 'es-ES' or value = 'it-IT' or value = 'fr-FR' or value = 'nl-NL' or value = 'sv-SE' or value = 'pl-PL' or value = 'pt-PT'" +
                    " or value = 'da-DK' or value = 'fi-FI' or value = 'cs-CZ' or value = 'sl-SI' or value = 'hu-HU' or value = 'ro-RO' or value = 'sk-SK' " +
                    "or value = 'el-GR' or value = 'bg-BG' or value = 'en-US' or value = 'de-DE')";
            SQLiteStatement statement = database
                    .compileStatement(updateQuery);
            statement.execute();

            updateQuery = "Update LookupDetails set IsDeleted = 0 where lookupmasterId = 4 And Value = 'dd-MM-yyyy' OR lookupmasterId = 4 And Value = 'yyyy-MM-dd'";

            SQLiteStatement statement2 = database
                    .compileStatement(updateQuery);
            statement2.execute();

        } catch (Exception exception) {
            Log.e(TAG, "updateLookUpDetailsForLanguages()", exception);
            log.error("updateLookUpDetailsForLanguages() - ", exception);
        } finally {
            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Java picks the fixed three-argument overload over the var-args one for a single String
     * argument. The empty name means a MeasurementTime column takes the non-temperature path.
     */
    public static String getJSONString(Context context, Cursor cursor) {
        String DataString = "";
        return getJSONString(context, cursor, DataString);
    }

    /**
     * Builds one brace-wrapped text from every row and column, with keys and string values wrapped
     * in backslash-quote pairs, so the printed result is JSON escaped for embedding in another
     * string. All rows are appended into the same object, separated only by commas, so a multi-row
     * cursor repeats keys. Returns null for a null or empty cursor.
     */
    public static String getJSONString(Context context, Cursor cursor, String tableName) {
        String DataString = null;
        if (cursor != null && cursor.getCount() >= 1) {

            DataString = "{";
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int iCount = cursor.getColumnCount();

                for (int i = 0; i < iCount; i++) {
                    String col = cursor.getColumnName(i);
                    if (col != null) {
                        String temp = cursor.getString(i);
                        if (temp != null) {

                            // Numeric values are written bare; a few columns are renamed and two
                            // gain an extra derived field.
                            if (isNumeric(temp)) {

                                if (col.equals("DeviceClassDurationSettingId")) {
                                    DataString = DataString + "\\\"" + col + "\\\"" + ":" + temp + ",";
                                    // DeviceDuration comes from getDeviceDurationBP, which for id
                                    // 0 gives "RESTOFTHEDAY" without a query.
                                    DataString = DataString + "\\\"DeviceDuration\\\"" + ":" + "\\\"" + getDeviceDurationBP(Integer.parseInt(temp), context) + "\\\"" + ",";
                                } else if (col.equals("SugarLevel_mgdl")) {
                                    DataString = DataString + "\\\"SugarLevelMgDL\\\""+ ":" + temp + ",";
                                    // IsInvalidData is 1 outside the 20 to 630 range, e.g. 15
                                    // gives 1 and 120 gives 0.
                                    DataString = DataString + "\\\"IsInvalidData\\\"" + ":" + isInvalidValue(Integer.parseInt(temp)) + ",";
                                }else if(col.equals("SugarLevel_mmol")){
                                    DataString = DataString + "\\\"SugarLevelMMOLL\\\""+ ":" + temp + ",";
                                }
                                else if (col.equals("IsTrusted")) {
                                    DataString = DataString + "\\\"isTrusted\\\"" + ":" + temp + ",";
                                }
                                else if (col.equals("ScaleFirmwareVersion")) {
                                    DataString = DataString + "\\\"scaleVersion\\\"" + ":" + temp + ",";
                                }else if (col.equals("BTFirmwareVersion")) {
                                    DataString = DataString + "\\\"firmwareVersion\\\"" + ":" + temp + ",";
                                }else if (col.equals( "BetteryLevel")) {
                                    DataString = DataString + "\\\"batteryLevel\\\"" + ":" + temp + ",";
                                }else if (col.equals("NoOfCreatedUsers")) {
                                    DataString = DataString + "\\\"NoOfUsers\\\"" + ":" + temp + ",";
                                }
                                else if (col.equals( "BetteryLevel")) {
                                    DataString = DataString + "\\\"batteryLevel\\\"" + ":" + temp + ",";
                                }
                                else if (col.equals("DailyCalConsumption")) {
                                    DataString = DataString + "\\\"DailyKKcal\\\""+ ":" + temp + ",";
                                }
                                else {
                                    DataString = DataString + "\\\"" + col + "\\\"" + ":" + temp + ",";
                                }

                            } else {

                                // For non-numeric text, MeasurementTime is reformatted, DeviceName
                                // becomes deviceName, and everything else is quoted under its own
                                // name.
                                if (col.equals("MeasurementTime")) {

                                    // Temperature rows replace MeasurementTime with the
                                    // T-separated form. Other tables keep the key with a null
                                    // value and add MeasurementTimeWithDate holding that form.
                                    if ("TemperatureMeasurements".equalsIgnoreCase(tableName)) {
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + "\\\"" + getMeasurementTimeWithDate(temp) + "\\\"" + ",";
                                    } else {
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + null + ",";
                                        DataString = DataString + "\\\"MeasurementTimeWithDate\\\"" + ":" + "\\\"" + getMeasurementTimeWithDate(temp) + "\\\"" + ",";
                                    }
                                }else if(col.equals("DeviceName")){
                                    DataString = DataString + "\\\"deviceName\\\"" + ":" + "\\\"" + temp + "\\\"" + ",";
                                }else {

                                    if (col.equals("DailyCalConsumption")) {
                                        DataString = DataString + "\\\"DailyKKcal\\\""+ ":" + temp + ",";
                                    }
                                    else {
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + "\\\"" + temp + "\\\"" + ",";
                                    }
                                }
                            }
                        } else {
                            // A NULL column writes the word null, since concatenating a null
                            // reference yields "null"; DailyCalConsumption is still renamed to
                            // DailyKKcal.
                            if (col.equals("DailyCalConsumption")) {
                                DataString = DataString + "\\\"DailyKKcal\\\""+ ":" +temp + ",";
                            }
                            else {
                                DataString = DataString + "\\\"" + col + "\\\"" + ":" + null + ",";
                            }

                        }
                    }
                }
                cursor.moveToNext();
            }
            // Drops the comma left by the last field before the closing brace is appended.
            if (DataString.endsWith(",")) {
                DataString = DataString.substring(0, DataString.length() - 1);
            }

        }
        return DataString == null ? null : DataString + "}";
    }

    public static String getJSONString(Context context, Cursor cursor, String... type) {
        String DataString = null;
        if (cursor != null && cursor.getCount() >= 1) {

            DataString = "{";
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int iCount = cursor.getColumnCount();

                for (int i = 0; i < iCount; i++) {
                    String col = cursor.getColumnName(i);
                    if (col != null) {
                        String temp = cursor.getString(i);
                        if (temp != null) {
                            boolean isFind = false;
                            // The first type entry naming this column decides how its value is written
                            for (String idx : type) {
                                // Markers are tested in the order number, string, date, so an
                                // entry holding more than one is treated as the first of these it
                                // contains.
                                if (idx.contains(col) && idx.contains(TYPE_NUMBER)) {
                                    isFind = true;
                                    DataString = DataString + "\\\"" + col + "\\\"" + ":" + temp + ",";
                                    break;
                                } else if (idx.contains(col) && idx.contains(TYPE_STRING)) {
                                    isFind = true;
                                    DataString = DataString + "\\\"" + col + "\\\"" + ":" + "\\\"" + temp + "\\\"" + ",";
                                    break;
                                } else if (idx.contains(col) && idx.contains(TYPE_DATE)) {
                                    isFind = true;
                                    // Splitting on the marker leaves the pattern in element 1,
                                    // e.g. "Created@DATE@dd-MM-yyyy" gives {"Created",
                                    // "dd-MM-yyyy"}. An entry with nothing after the marker has no
                                    // element 1, and the resulting exception is caught below.
                                    String[] value = idx.split(TYPE_DATE);
                                    try {
                                        // DOB is never formatted from the row; the value held in
                                        // Constants.DOB replaces it.
                                        if(col.equals("DOB")){
                                            temp = Constants.DOB;
                                            Log.d("Robin",temp);
                                        }else {
                                            // The stored text is read as milliseconds since the
                                            // epoch, through Double so fractional text also
                                            // parses, then truncated to long and formatted in the
                                            // device's default locale.
                                            Date localDate = new Date(Double.valueOf(temp).longValue());
                                            SimpleDateFormat sdf = new SimpleDateFormat(value[1], Locale.getDefault());
                                            temp = sdf.format(localDate);

                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "getJSONString()", e);
                                    } finally {
                                        // Runs even after a parse or format failure, so the column
                                        // is then written with its raw stored text, quoted.
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + "\\\"" + temp + "\\\"" + ",";
                                    }
                                    break;
                                }
                            }

                            // This fallback applies only part of the other overload's renaming:
                            // IsTrusted, the firmware, battery, user count and DailyCalConsumption
                            // columns keep their own names here.
                            if (!isFind) {
                                if (isNumeric(temp)) {
                                    if (col.equals("DeviceClassDurationSettingId")) {
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + temp + ",";
                                        DataString = DataString + "\\\"DeviceDuration\\\"" + ":" + "\\\"" + getDeviceDurationBP(Integer.parseInt(temp), context) + "\\\"" + ",";
                                    } else if (col.equals("SugarLevel_mgdl")) {
                                        DataString = DataString + "\\\"SugarLevelMgDL\\\""+ ":" + temp + ",";
                                        DataString = DataString + "\\\"IsInvalidData\\\"" + ":" + isInvalidValue(Integer.parseInt(temp)) + ",";
                                    }else if (col.equals("SugarLevel_mmol")) {
                                        DataString = DataString + "\\\"SugarLevelMMOLL\\\""+ ":" + temp + ",";
                                    } else {
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + temp + ",";
                                    }
                                } else {
                                    // MeasurementTime always takes the
                                    // null-plus-MeasurementTimeWithDate form here, since this
                                    // overload has no table name.
                                    if (col.equals("MeasurementTime")) {
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + null + ",";
                                        DataString = DataString + "\\\"MeasurementTimeWithDate\\\"" + ":" + "\\\"" + getMeasurementTimeWithDate(temp) + "\\\"" + ",";
                                    } else {
                                        DataString = DataString + "\\\"" + col + "\\\"" + ":" + "\\\"" + temp + "\\\"" + ",";
                                    }
                                }
                            }
                        } else {
                            DataString = DataString + "\\\"" + col + "\\\"" + ":" + null + ",";
                        }
                    }
                }
                cursor.moveToNext();
            }
            if (DataString.endsWith(",")) {
                DataString = DataString.substring(0, DataString.length() - 1);
            }

        }
        return DataString == null ? null : DataString + "}";
    }

    /**
     * True for an optional sign, optional digits and an optional point followed by at least one
     * digit: "42", "-3.5" and ".5" match, while "5.", "1e3" and "" do not.
     */
    private static boolean isNumeric(String str) {
        return str.matches("[-+]?\\d*\\.?\\d+");
    }


    /**
     * Returns "RESTOFTHEDAY" for id 0 without touching the database. Otherwise it returns the
     * Duration text of the setting with this id for Constants.USER_ID, or an empty string when
     * none exists. The database opened here is closed before returning.
     */
    private static String getDeviceDurationBP(int durationID, Context context) {
        String duration = null;
        if (durationID == 0) {
            duration = "RESTOFTHEDAY";
        } else {

            Cursor cursor;

            String[] columns = new String[]{
                    "Duration"
            };

            cursor = DatabaseManager.getInstance().openDatabase().query
                    ("DeviceClassDurationSettings", columns,
                            "UserId=? and DeviceClassDurationSettingId=?"
                            , new String[]{""+ Constants.USER_ID,""+durationID}, null, null, null, null);


            if (cursor.getCount() > 0 && cursor != null) {
                cursor.moveToFirst();
                duration = cursor.getString(cursor.getColumnIndex
                        ("Duration"));

            } else {
                duration = "";
            }

            cursor.close();
            DatabaseManager.getInstance().closeDatabase();

        }
        return duration;
    }


    /**
     * Reparses "yyyy-MM-dd HH:mm:ss" text into "yyyy-MM-dd'T'HH:mm:ss", which swaps the space for
     * a T. Text that fails to parse is logged and gives an empty string.
     */
    private static String getMeasurementTimeWithDate(String measurementTime) {
        SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String MeasurementTimeWithDate = "";
        try {
            Date parsedDate = oldFormat.parse(measurementTime);
            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            MeasurementTimeWithDate = newFormat.format(parsedDate);
        } catch (ParseException e) {
            Log.e(TAG, "getMeasurementTimeWithDate()", e);
        }
        return MeasurementTimeWithDate;
    }

    /**
     * Returns 1 when the level is below 20 or above 630, else 0; both bounds count as valid, so 20
     * and 630 give 0.
     */
    private static int isInvalidValue(int sugerlevel) {
        return sugerlevel < 20 || sugerlevel > 630 ? 1 : 0;
    }

}
