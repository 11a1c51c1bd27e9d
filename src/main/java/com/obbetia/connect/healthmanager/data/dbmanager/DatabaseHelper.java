/*
 * SQLite helper for the bundled "Healthcoach.db", opened through SQLiteAssetHelper at schema
 * version 15. On upgrade, it lets the library run its own upgrade first. Then, for installs older
 * than version 11, it moves old log files from a shared external-storage folder into the app's own
 * external files directory. The logger is optional, so each log call checks it for null.
 */
package com.obbetia.connect.healthmanager.data.dbmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.obbetia.connect.healthmanager.core.util.AppZip;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;

import org.slf4j.Logger;

public class DatabaseHelper extends SQLiteAssetHelper {
    /**
     * Raising this makes SQLiteAssetHelper call onUpgrade with the stored and new versions.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = "Healthcoach.db";
    private Context context;
    private Logger logInstance;
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Leaves logInstance null, so migration runs without logging.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public DatabaseHelper(Context context, Logger logInstance) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.logInstance = logInstance;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        // An upgrade from 10 to 15 runs the migration; an upgrade from 12 to 15 does not.
        if (oldVersion < 11) {
            migrateFiles();
        }
    }

    /**
     * Copies log files from the shared external "Obbetia HealthCoach" folder into the app-specific
     * external files directory. Every exception is logged and swallowed, so a failed copy never
     * aborts the database upgrade.
     */
    private void migrateFiles() {
        try {
            if (logInstance != null)
                logInstance.info(TAG + " migrateFiles - started");
            // Old log folder at the root of shared external storage.
            String appLogFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Obbetia HealthCoach";
            File appLogFolder = new File(appLogFolderPath);
            if (appLogFolder.exists()) {
                File newAppLogsPath = context.getExternalFilesDir(null).getAbsoluteFile();
                AppZip logZip = new AppZip(appLogFolderPath);
                logZip.generateFileList(appLogFolder);
                // If listing the folder found nothing, four known file names are tried one by one
                // instead.
                if (logZip.getFileListCount() == 0) {
                    if (logInstance != null)
                        logInstance.info(TAG + " migrateFiles - log folder found but files are not found so checking by each file");
                    logZip.generateFileList(new File(appLogFolderPath + File.separator + "errors.log"));
                    logZip.generateFileList(new File(appLogFolderPath + File.separator + "data_transfer.log"));
                    logZip.generateFileList(new File(appLogFolderPath + File.separator + "api_log_walgreen.log"));
                    logZip.generateFileList(new File(appLogFolderPath + File.separator + "crash_report.txt"));
                    if (logInstance != null)
                        logInstance.info(TAG + " migrateFiles - after checking by each file, file list count:" + logZip.getFileListCount());
                }
                try {
                    if (!newAppLogsPath.exists()) {
                        if (logInstance != null)
                            logInstance.info(TAG + " migrateFiles - newAppLogsPath not found so creating folders:"
                                    + newAppLogsPath.mkdirs());
                    }
                } catch (Exception ex) {
                    if (logInstance != null)
                        logInstance.error(TAG + " migrateFiles - error:", ex);
                }
                // The target is the app-specific directory and the source is the old folder path.
                logZip.copyFile(newAppLogsPath.toString(), appLogFolderPath);

            } else {
                if (logInstance != null)
                    logInstance.info(TAG + " migrateFiles - log folder not found");
            }
        } catch (Exception ex) {
            // The exception stops here, so onUpgrade carries on.
            if (logInstance != null)
                logInstance.error(TAG + " migrateFiles - error:", ex);
        }
    }

}
