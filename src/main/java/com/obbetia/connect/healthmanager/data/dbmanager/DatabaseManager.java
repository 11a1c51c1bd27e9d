/*
 * Gives the process one shared writable SQLiteDatabase, opened on first use and closed once every
 * opener has closed it. initializeInstance must run before getInstance, and every openDatabase
 * must be paired with a closeDatabase. Also provides a fixed sync-date string and a routine that
 * empties every non-master table and resets its AUTOINCREMENT counter.
 */
package com.obbetia.connect.healthmanager.data.dbmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static DatabaseManager instance;
    private static DatabaseHelper mDatabaseHelper;

    private SQLiteDatabase mDatabase;

    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Only the first call sets the helper; later calls with another helper are ignored.
     */
    public static synchronized void initializeInstance(DatabaseHelper dbHelper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = dbHelper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Reference counted: two opens and one close leave the database open, and the second close
     * closes it. A later open reopens it through the helper.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    // Returns the fixed last DB sync date in the default date format
    public static String getLastDBSyncDate() {
        try {
            // Parses the constant and formats it back with the same pattern, so the result equals
            // the constant text, or "" if parsing throws.
            final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            String SyncData = "2023-03-13T00:00:00.000";
            return defaultDateFormat.format(defaultDateFormat.parse(SyncData));
        } catch (Exception ex) {
            Log.e(TAG, "getLastDBSyncDate" + ex);
        }
        return "";
    }

    // Clears all data tables except the master tables and returns the cleared table names, or null on error
    public static String clearTablesForSyncDateChange(SQLiteDatabase db) {
        Cursor cursor = null;
        String table_names = null;
        SQLiteDatabase database = db;
        try {
            // Tables named in this list are kept. Every other table in sqlite_master is emptied
            // below.
            String clearDBQuery = "WITH RECURSIVE Tables(name) AS " +
                    "(SELECT name FROM sqlite_master where type = 'table' and name not in " +
                    "('AppConfig', 'BPInfo', 'ObbetiaDevices', 'DeviceClassInfo', 'DeviceClasses', 'Devices', 'GlucoseInfo'," +
                    " 'LegalInformation', 'LookUpMaster', 'LookupDetails', 'ReleaseVersionMasterTable'," +
                    "'ScaleInfo', 'android_metadata', 'sqlite_sequence') order by name)" +
                    "select * from Tables";

            // With a null argument, the method opens and closes the shared database itself. With a
            // caller's database, it begins a transaction it never ends, so the caller must end it.
            if (db == null) {
                database = DatabaseManager.getInstance().openDatabase();
            }
            // The recursive CTE has no recursive step; it only lists table names in name order.
            cursor = database.rawQuery(clearDBQuery, null);
            database.beginTransaction();
            table_names = "";
            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Builds ",'A','B'" one quoted name at a time; the leading comma is cut below,
                    // leaving "'A','B'".
                    table_names += ",'" + cursor.getString(cursor.getColumnIndex("name")) + "'";
                    database.execSQL("DELETE FROM " + cursor.getString(cursor.getColumnIndex("name")) + ";");
                }
            }
            if (table_names.length() > 1) {
                table_names = table_names.substring(1);
                // Clears the AUTOINCREMENT counters of the emptied tables, so their new rows start
                // numbering again.
                String XXSequenceQuery = "DELETE FROM sqlite_sequence WHERE name in (" + table_names + ");";
                database.execSQL(XXSequenceQuery);
            }
            // Marks the transaction for commit; endTransaction in the finally then keeps the
            // deletes, while an exception before this rolls them back.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "clearTablesForSyncDateChange", ex);
            table_names = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db == null && database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        // Returns quoted, comma-separated names, "" when nothing was cleared, or null on error.
        return table_names;
    }

}
