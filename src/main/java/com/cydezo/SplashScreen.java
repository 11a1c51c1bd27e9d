/*
 * Runs the launch screen: it prepares shared app state and then sends the user to the next screen.
 * onCreate sets up the DatabaseManager singleton and fills Constants with locale-based defaults
 * and display factors. After a one-second delay it plays a logo animation, and the end of that
 * animation starts a chain of background tasks, each launched from the previous task's
 * onPostExecute. The tasks copy the bundled image folders, reset the connection flags, read the
 * release version rows and load the last active user's profile and settings into Constants. The
 * last task's result chooses TabbedActivity or WelcomeScreenNew, and this activity then finishes.
 * Every database query here goes through DatabaseManager and pairs openDatabase with
 * closeDatabase.
 */
package com.cydezo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.Utilities;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.dalnenor.bleapi.BleConstants;
import com.cydezo.healthcoach.apptour.AppTourIntroductionScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreen extends Activity {

    /**
     * Used as the Logcat tag and as the prefix of the slf4j messages.
     */
    private static final String TAG = "SplashScreen";
    /**
     * Static named logger, so the static helpers below can log; logError is an instance field and
     * is not reachable from them.
     */
    private final static Logger log = LoggerFactory
            .getLogger("api_log");
    /**
     * Put in the "From" extra of each screen this activity starts, so that screen can tell it was
     * opened from here.
     */
    public static final int FROM_SPLASH_SCREEN = 1;
    /**
     * Class-named logger. It is handed to DatabaseHelper and also records each startup routing
     * step.
     */
    private final Logger logError = LoggerFactory.getLogger(SplashScreen.class);
    // Declaring UI Components
    private ImageView logo = null;

    // Declaring Objects
    private SettingsDataHelper settingsDataHelper = null;
    /**
     * Kept as a field so it can be passed to setDetails; updateAppVersion creates a new one if it
     * is null.
     */
    private CommonDataHelper commonDataHelper = null;
    private RelativeLayout layoutRoot = null;
    /**
     * Holds the single flag that ImagesCopyTask.onPostExecute resets to false.
     */
    private SharedPreferences scaleBatteriesSharedPreferences = null;
    /**
     * Holds the per-device connection flags, which are all written as false once the asset copy
     * finishes.
     */
    private SharedPreferences connectionSharedPreferences = null;
    /**
     * These three strings are filled in onCreate and used only for the startup log line; if a
     * lookup throws, they keep whatever was set before the failure.
     */
    private String deviceName = "";
    private String androidVersion = "";
    private String applicationVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Action Bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come after requestWindowFeature, because Android rejects window features requested
        // once the content view is set.
        setContentView(R.layout.activity_splash_screen);

        // Objects Initialization
        layoutRoot = (RelativeLayout) findViewById(R.id.layout_root);

        // MODE_PRIVATE preference files are shared by name with any other code in the app that
        // opens the same name.
        scaleBatteriesSharedPreferences = getSharedPreferences(
                "ScaleBatteriesPreferences",
                Context.MODE_PRIVATE);

        connectionSharedPreferences = getSharedPreferences(
                "ConnectionPreferences",
                Context.MODE_PRIVATE);

        settingsDataHelper = new SettingsDataHelper(this);
        commonDataHelper = new CommonDataHelper(this);

        // Logo
        logo = (ImageView) findViewById(R.id.imgLogo);

        // Must run before any DatabaseManager.getInstance() call. Every later query, including
        // those in the background tasks, depends on this singleton.
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext(), logError);
        DatabaseManager.initializeInstance(databaseHelper);
        // Sets locale-based defaults now. When the last active user has a Settings row,
        // setSystemSettingsDetails later overwrites these with the stored values.
        setSystemSettingsConstants();

        // Get Device and Application Details
        try {

            // If any of these lookups throws, the rest of this block is skipped, including the
            // pairing-list setup, and onCreate carries on.
            deviceName = Utilities.getDeviceName();
            androidVersion = Utilities.getAndroidVersion();
            applicationVersion = Utilities.getCurrentApplicationVersion(this);

            Log.d(TAG, "Device Name : " + deviceName + "  ||  Android Version : " + androidVersion + "  ||  Application Version : " + applicationVersion);
            log.debug(TAG + " Device Name : " + deviceName + "  ||  Android Version : " + androidVersion + "  ||  Application Version : " + applicationVersion);
            logError.error(TAG + " Device Name : " + deviceName + "  ||  Android Version : " + androidVersion + "  ||  Application Version : " + applicationVersion);

            // Reached only when the three lookups and the log calls above all succeed.
            BleConstants.setPairingKeySupportDeviceList();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("getDeviceName", e);
        }

        // getDimension returns the resource value converted to pixels for this screen.
        // heightFactor multiplies it by 36 and truncates, so a factor of 1.5 gives 54.
        Constants.multiplicationFactor = getResources().getDimension(R.dimen.multiplicationFactor);
        Constants.heightFactor = (int) (Constants.multiplicationFactor * 36.0);

        // Last step of onCreate; everything after this happens through the animation and task
        // callbacks.
        startAnimation();
    }

    /**
     * This method animates the logo and starts copying the assets folder images once the animation ends
     */
    private void startAnimation() {

        // Loads the slide_up animation. The listener below turns its lifecycle into the start of
        // the routing chain.
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                // The background and the logo appear only when the animation starts, which is
                // about one second after onCreate.
                layoutRoot.setBackground(getResources().getDrawable(R.drawable.splash_screen));
                logo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            // The routing chain starts here. No copying, loading or navigation happens until the
            // animation completes.
            @Override
            public void onAnimationEnd(Animation arg0) {

                // Asynchronous task to copy assets folder
                new ImagesCopyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Posted with a 1000 ms delay to the logo's message queue, so the animation starts on the
        // UI thread after the view is laid out.
        logo.postDelayed(new Runnable() {

            @Override
            public void run() {
                logo.startAnimation(animation);
            }
        }, 1000);
    }

    /**
     * Asynchronous Task To Copy Assets
     * folder to File directory.
     */
    private class ImagesCopyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a pool thread. copyAssets touches only files, never views, so running it off the
         * main thread is fine.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Copying Assets folder to file Directory.
            copyAssets();
            return null;

        }

        /**
         * Runs on the main thread after copying, whether or not every file was copied, because
         * copyAssets reports no result.
         */
        @Override
        protected void onPostExecute(Void result) {

            // Clears this flag each time startup reaches this point.
            if (scaleBatteriesSharedPreferences != null) {
                SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                editor.putBoolean("ScaleBattriesMsgShowAlready", false);
                editor.commit();
            }

            // Every listed connection key is set to false, so other code reading these keys starts
            // from a not-connected state.
            if (connectionSharedPreferences != null) {
                SharedPreferences.Editor editor = connectionSharedPreferences.edit();
                editor.putBoolean("ConnectionStatus", false);
                editor.putBoolean("ConnectionStatusBP", false);
                editor.putBoolean("ConnectionStatusGlucose", false);
                editor.putBoolean("ConnectionStatusActivitySensor", false);
                editor.putBoolean("pref_connection_status_pulse_oxi", false);
                editor.commit();
            }

            // commit writes synchronously, so these values are stored before the next task in the
            // chain begins.
            updateAppVersion();
        }

    }

    /**
     * This Method is used to set all system constants like language, Time Format, Temperature Format according to
     * locale.
     */
    private void setSystemSettingsConstants() {

        // Locale.toString joins language and country with an underscore, as in "de_DE", and the
        // replace turns that into "de-DE" for matching. A locale without a country, such as "de",
        // or with extra parts matches no branch and falls to the default.
        String locale = Locale.getDefault().toString();
        locale = locale.replace("_", "-");
        // SystemLanguage keeps the hyphenated string even when the fallback branch is taken.
        Constants.SystemLanguage = locale;
        Locale loc;

        // Each branch sets the Locale, time format, unit system and first day of week (0 or 1).
        // The string comparisons ignore case.
        if (locale.equalsIgnoreCase("en-US")) {

            loc = new Locale("en", "US");
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Imperial";
            Constants.FIRST_DAY_OF_WEEK = 0;
        } else if (locale.equalsIgnoreCase("de-DE")) {

            loc = new Locale("de", "DE");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;

        } else if (locale.equalsIgnoreCase("en-GB")) {

            loc = new Locale("en", "GB");
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Imperial";
            Constants.FIRST_DAY_OF_WEEK = 0;
        } else if (locale.equalsIgnoreCase("es-ES")) {

            loc = new Locale("es", "ES");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("fr-FR")) {

            loc = new Locale("fr", "FR");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("it-IT")) {

            loc = new Locale("it", "IT");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("nl-NL")) {

            loc = new Locale("nl", "NL");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("sv-SE")) {

            loc = new Locale("sv", "SE");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("bg-BG")) {

            loc = new Locale("bg", "BG");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("cs-CZ")) {

            loc = new Locale("cs", "CZ");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("da-DK")) {

            loc = new Locale("da", "DK");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("el-GR")) {

            // This branch differs from the other metric locales by using the 12-hour format.
            loc = new Locale("el", "GR");
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("fi-FI")) {

            loc = new Locale("fi", "FI");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("hu-HU")) {

            loc = new Locale("hu", "HU");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("pl-PL")) {

            loc = new Locale("pl", "PL");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("pt-PT")) {

            // This branch pairs the 24-hour format and metric units with first day 0.
            loc = new Locale("pt", "PT");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 0;
        } else if (locale.equalsIgnoreCase("ro-RO")) {

            loc = new Locale("ro", "RO");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("sk-SK")) {

            loc = new Locale("sk", "SK");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else if (locale.equalsIgnoreCase("sl-SI")) {

            loc = new Locale("sl", "SI");
            Constants.TIME_FORMAT = "24-hours";
            Constants.METRIC_FORMAT = "Metric";
            Constants.FIRST_DAY_OF_WEEK = 1;
        } else {

            // Fallback for any locale not listed, such as "ja-JP" or plain "de": it uses the same
            // values as en-GB.
            loc = new Locale("en", "GB");
            Constants.TIME_FORMAT = "12-hours";
            Constants.METRIC_FORMAT = "Imperial";
            Constants.FIRST_DAY_OF_WEEK = 0;
        }

        // Applies the chosen Locale to this activity through Utilities.
        Utilities.setLocale(loc, SplashScreen.this);

        // Fahrenheit only when METRIC_FORMAT equals Constants.IMPERIAL, otherwise Celsius.
        // setSystemSettingsDetails recomputes it the same way.
        Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "Fahrenheit"
                : "Celsius";

    }

    private void updateAppVersion() {

        // Second task in the chain: it reads version data on a pool thread, then hands over to
        // LastActiveUserTask.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Makes sure the field is non-null before setDetails later receives it.
                if (commonDataHelper == null) {
                    commonDataHelper = new CommonDataHelper(
                            SplashScreen.this);
                }
                SQLiteDatabase db = DatabaseManager.getInstance()
                        .openDatabase();
                // Only the first row with Application='Android' is used, and its integer VersionNr
                // is turned into text by Utilities.getVersionNumber. With no matching row,
                // APP_TYPE_AND_VERSION keeps its previous value.
                Cursor cursor = db.rawQuery(
                        "Select * from ReleaseVersionMasterTable where Application='Android'", null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int AppVersion = cursor.getInt(cursor
                            .getColumnIndex("VersionNr"));
                    String version = Utilities.getVersionNumber(AppVersion);
                    Constants.APP_TYPE_AND_VERSION = version;
                }

                // Each cursor is closed before the next query opens a new one.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // ORDER BY ID LIMIT 1 takes the lowest-ID row, whatever its Application value.
                Cursor cursorOriginalVersion = db.rawQuery(
                        "Select OriginalVersion from ReleaseVersionMasterTable ORDER BY ID LIMIT 1", null);
                if (cursorOriginalVersion != null && cursorOriginalVersion.getCount() > 0) {
                    cursorOriginalVersion.moveToFirst();
                    String originalVersion = cursorOriginalVersion.getString(cursorOriginalVersion
                            .getColumnIndex("OriginalVersion"));
                    // Prefixes the stored text with "AN": a stored "2.0" becomes "AN2.0".
                    Constants.APP_TYPE_AND_ORIGINAL_VERSION = "AN"
                            + originalVersion;
                    Log.d(TAG, "AppType : " + Constants.APP_TYPE_AND_ORIGINAL_VERSION);
                }

                if (cursorOriginalVersion != null && !cursorOriginalVersion.isClosed()) {
                    cursorOriginalVersion.close();
                }

                // Uses the same lowest-ID row and stores the value unchanged.
                Cursor cursorSyncVersion = db.rawQuery(
                        "Select SyncVersion from ReleaseVersionMasterTable ORDER BY ID LIMIT 1", null);
                if (cursorSyncVersion != null && cursorSyncVersion.getCount() > 0) {
                    cursorSyncVersion.moveToFirst();
                    String syncVersion = cursorSyncVersion.getString(cursorSyncVersion
                            .getColumnIndex("SyncVersion"));
                    Constants.syncVersion = syncVersion;
                    Log.d(TAG, "SyncVersion : " + Constants.syncVersion);
                }

                if (cursorSyncVersion != null && !cursorSyncVersion.isClosed()) {
                    cursorSyncVersion.close();
                }

                // Matches the single openDatabase call at the start of this method.
                DatabaseManager.getInstance().closeDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Started only after the version constants are set, so the routing task runs after
                // them.
                new LastActiveUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Third task in the chain: it decides where to route. Its two constants are the values
     * checkLastActiveUser returns.
     */
    private class LastActiveUserTask extends AsyncTask<Void, Void, Integer> {

        public static final int START_TABBED_ACTIVITY = 1;
        public static final int START_WELCOME_ACTIVITY = 2;

        @Override
        protected Integer doInBackground(Void... params) {

            // All database reads for routing happen here, off the main thread.
            return checkLastActiveUser();
        }

        @Override
        protected void onPostExecute(Integer result) {
            SharedPreferences preference = getSharedPreferences(
                    "pref", Context.MODE_PRIVATE);
            preference.getBoolean("IS_APP_UPGRADE", false);

            // The Integer is unboxed for each comparison. A result of 0, returned when the cursor
            // is null, matches neither branch, so no screen is started and the splash screen stays
            // open.
            if (result == START_TABBED_ACTIVITY) {

                logError.error("Login to Application");
                startTabbedActivity();

            } else if (result == START_WELCOME_ACTIVITY) {

                logError.error("Select Login Option");
                startWelcomeActivity();
            }
        }
    }

    /**
     * This method copies the product overview image folders from assets
     * to the files directory if they are not there yet
     */
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        // getFilesDir is the app-private files directory; the separator is appended so folder
        // names can be concatenated directly.
        String filesDirectoryPath = getFilesDir().getPath() + File.separator;

        File file = new File(filesDirectoryPath + "ProductOverviewDetailImages");

        // Only the folder's existence is checked. If it is present, its contents are neither
        // compared nor recopied.
        if (file.exists() == false) {

            copyAssetFolder(assetManager, "ProductOverviewDetailImages", filesDirectoryPath + "ProductOverviewDetailImages");
        }

        File folder = new File(filesDirectoryPath + "ProductOverviewImages");

        if (folder.exists() == false) {

            copyAssetFolder(assetManager, "ProductOverviewImages", filesDirectoryPath + "ProductOverviewImages");
        }
    }

    /**
     * This method recursively copies sub-folders and files from assets folder
     * to data/data folder
     *
     * @return true if everything was copied
     */
    private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetFolderPath, String toDataFolderPath) {

        try {

            // Lists the entry names directly inside the asset folder, without their paths.
            String[] fileList = assetManager.list(fromAssetFolderPath);

            // mkdirs creates any missing parent folders, and an existing folder is left as it is.
            new File(toDataFolderPath).mkdirs();

            // &= evaluates the call on its right every time, so one failed entry does not stop the
            // rest. For example, with [a.png fails, b.png copies], both are attempted and false is
            // returned.
            boolean result = true;

            // Names with a dot are treated as files, others as folders
            for (String file : fileList)
                result &= file.contains(".") ? copyAsset(assetManager, fromAssetFolderPath + "/" + file, toDataFolderPath + "/" + file) : copyAssetFolder(assetManager, fromAssetFolderPath + "/" + file, toDataFolderPath + "/" + file);

            return result;
        } catch (Exception e) {
            Log.e(TAG, "copyAssetFolder()", e);
            log.error("copyAssetFolder() - " , e);
            // Any exception, such as listing failing, makes the whole folder report false.
            return false;
        }
    }

    /**
     * This method copies an individual file from the assets
     * folder to the data/data folder
     *
     * @return true if the file was copied
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            InputStream inputStreamAsset = assetManager.open(fromAssetPath);

            // FileOutputStream creates or truncates the target anyway, so an existing file is
            // overwritten.
            new File(toPath).createNewFile();

            OutputStream outputStreamDataFolder = new FileOutputStream(toPath);

            copyFile(inputStreamAsset, outputStreamDataFolder);

            inputStreamAsset.close();

            outputStreamDataFolder.flush();
            outputStreamDataFolder.close();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "copyAsset()", e);
            log.error("copyAsset() - " , e);
            return false;
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {

        // Copies in chunks of up to 1024 bytes and writes only the count actually read. A
        // 2500-byte asset is written as 1024, 1024 and 452 bytes; then read returns -1 and the
        // loop ends.
        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Start Welcome Activity if no user is available.
     */
    private void startWelcomeActivity() {

        Intent intent = new Intent(this, WelcomeScreenNew.class);
        intent.putExtra("From", FROM_SPLASH_SCREEN);
        startActivity(intent);
        // finish removes the splash screen from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    /**
     * Apply the user's language and start Tabbed Activity
     * if a last active user is available.
     */
    private void startTabbedActivity() {

        // Applies the language stored in the user's Settings row before the next screen is
        // created.
        changeLocale();
        Intent intent = new Intent(this, TabbedActivity.class);
        intent.putExtra("From", FROM_SPLASH_SCREEN);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the app tour with ACTION 1 and the "instructionstart/" URL as extras, then finishes
     * this screen.
     */
    private void startAppTourIntroductionScreen() {

        Intent intent = new Intent(SplashScreen.this, AppTourIntroductionScreen.class);
        intent.putExtra("From", FROM_SPLASH_SCREEN);
        intent.putExtra("ACTION", 1);
        intent.putExtra("ACTION_URL", "instructionstart/");
        startActivity(intent);
        finish();
    }

    /**
     * Runs on LastActiveUserTask's pool thread. It returns START_TABBED_ACTIVITY,
     * START_WELCOME_ACTIVITY, or 0 when the cursor is null.
     */
    private int checkLastActiveUser() {
        int startActivity = 0;
        String versionValue = "0.0";
        try {

            logError.error("Check Last Active User");
            final SharedPreferences preference = getSharedPreferences("pref",
                    Context.MODE_PRIVATE);
            // Reads the version saved by the previous run before it is overwritten below. It is
            // "0.0" when nothing is stored, for example on first launch.
            versionValue = preference.getString("VERSION", "0.0");

            PackageInfo pInfo = null;

            // If the package lookup throws, versionValue keeps what was read above and only the
            // save is skipped.
            pInfo = SplashScreen.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            final SharedPreferences.Editor editor = preference.edit();
            // commit writes synchronously, so the next launch sees the current versionName.
            editor.putString("VERSION", pInfo.versionName);
            editor.commit();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            log.error(TAG, "prepereItemList() " + e);
        }
        // Must run before the recalculation below, because it sets Constants.USER_ID and loads the
        // user's settings into Constants.
        setDetails(this, commonDataHelper, settingsDataHelper);
        // Uses the same condition as getUserId_2; if several rows match, the first one decides.
        String query = "Select * from User where IsLastActive = 1";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                logError.error("Last Active User Available");
                // IsGuestUser is only logged here; guest and cloud users are routed the same way.
                if (cursor.getInt(cursor.getColumnIndex("IsGuestUser")) == 1) {
                    logError.error("Last Active User : Guest User");
                } else {
                    logError.error("Last Active User : Cloud User");
                }
                // Triggered when the saved version was "0.0" or "1.3". Because VERSION now holds
                // the current versionName, this does not repeat on the next launch unless that
                // name is itself "0.0" or "1.3".
                if (versionValue.equals("0.0") || versionValue.equals("1.3")) {
                    new ActivitySensorDataHelper(SplashScreen.this).reCalculateAverages(Constants.USER_ID);
                }
                startActivity = LastActiveUserTask.START_TABBED_ACTIVITY;
            } else {
                startActivity = LastActiveUserTask.START_WELCOME_ACTIVITY;
                logError.error("No User Available");
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return startActivity;
    }

    /**
     * Runs on the main thread from startTabbedActivity. It reads Language for Constants.USER_ID,
     * which setDetails set earlier, and passes it to the String overload of Utilities.setLocale.
     * With no row, the locale chosen at startup stays.
     */
    private void changeLocale() {
        String query = "Select * From Settings where " + "UserId"
                + "=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                Constants.LANGUAGE = cursor.getString(cursor
                        .getColumnIndex("Language"));
                Utilities.setLocale(Constants.LANGUAGE, SplashScreen.this);
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }



    /**
     * Sets USER_ID first, because each loader after it queries by Constants.USER_ID. A null helper
     * is replaced only in this method; the caller's fields are unchanged. With no last active
     * user, USER_ID becomes 0 and the loaders query UserId=0, leaving Constants as they were when
     * no row matches.
     */
    public static void setDetails(Context context, CommonDataHelper commonDataHelper, SettingsDataHelper settingsDataHelper) {
        Constants.USER_ID = getUserId_2();
        if (commonDataHelper == null) {
            commonDataHelper = new CommonDataHelper(context);
        }
        if (settingsDataHelper == null) {
            settingsDataHelper = new SettingsDataHelper(context);
        }
        // Updates the language lookup data before the user and settings rows are read.
        commonDataHelper.updateLookUpDetailsForHCLanguages();
        setUserDetails();
        setSystemSettingsDetails();
        setGlucoseSettingsDetails();
        setAsSettingsDetails(settingsDataHelper);
    }

    /**
     * Get last active user id.
     *
     * @return the user id, or 0 if there is no last active user
     */

    private static int getUserId_2() {
        // Stays 0 when no user row has IsLastActive = 1.
        int id = 0;
        String selectUserQuery = "Select * from User where IsLastActive = 1";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectUserQuery, null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor
                        .getColumnIndex("UserId"));
            }
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    private static void setUserDetails() {

        // The id is an int, so concatenating it gives a plain numeric comparison.
        String selectUserQuery = "Select * from User where " + "UserId" + "="
                + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectUserQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // DOB is read as epoch milliseconds, truncated to midnight in the device's default
            // time zone and formatted with the pattern below. A value at 15:30 local time becomes
            // that day with "T00:00:00.000".
            long dob = cursor.getLong(cursor
                    .getColumnIndex("DOB"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(dob));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date dobDate = new Date(calendar.getTimeInMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            String formattedDOB = format.format(dobDate);
            Constants.DOB = formattedDOB;
            Constants.FIRST_NAME = cursor
                    .getString(cursor
                            .getColumnIndex("FirstName"));
            Constants.LAST_NAME = cursor.getString(cursor
                    .getColumnIndex("LastName"));
            Constants.Gender = cursor.getInt(cursor
                    .getColumnIndex("Gender"));
            Constants.HeightCM = cursor.getInt(cursor
                    .getColumnIndex("HeightCM"));
            Constants.HeightFeet = cursor.getInt(cursor
                    .getColumnIndex("HeightFeet"));
            Constants.HeightInch = cursor.getInt(cursor
                    .getColumnIndex("HeightInch"));
            Constants.EMAIL_ID = cursor.getString(cursor
                    .getColumnIndex("EmailId"));
            Constants.encryptedPassword = cursor.getString(cursor
                    .getColumnIndex("Password"));
            Constants.APP_DEVICE_ID = cursor.getString(cursor
                    .getColumnIndex("DeviceId"));

            // Read as a string: "1" means guest, and any other non-null value means not a guest.
            String isExistingGuestUser = cursor.getString(cursor
                    .getColumnIndex("IsGuestUser"));
            String finalIdentifier = cursor.getString(cursor
                    .getColumnIndex("FinalIdentifier"));
            if (isExistingGuestUser != null) {
                if (isExistingGuestUser.equals("1")) {
                    Constants.IS_GUEST = true;
                } else {
                    Constants.IS_GUEST = false;
                }
                // A null FinalIdentifier is replaced by "" only in this branch.
                if (finalIdentifier == null) {
                    finalIdentifier = "";
                }
                Constants.FINAL_IDENTIFIER = finalIdentifier;
            } else {
                // When IsGuestUser is null, FINAL_IDENTIFIER is stored exactly as read and may be
                // null.
                Constants.IS_GUEST = false;
                Constants.FINAL_IDENTIFIER = cursor.getString(cursor
                        .getColumnIndex("FinalIdentifier"));
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        cursor.close();
    }

    /**
     * Overwrites the locale defaults with the stored per-user values when a row exists; otherwise
     * the defaults from setSystemSettingsConstants stay.
     */
    private static void setSystemSettingsDetails() {

        String selectUserQuery = "Select * from Settings where " + "UserId" + "="
                + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectUserQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Constants.DATE_FORMAT = cursor
                    .getString(cursor
                            .getColumnIndex("DateFormat"));
            Constants.TIME_FORMAT = cursor
                    .getString(cursor
                            .getColumnIndex("TimeFormat"));
            Constants.METRIC_FORMAT = cursor
                    .getString(cursor
                            .getColumnIndex("MetricFormat"));
            // Derived again from the stored METRIC_FORMAT, in the same way as at startup.
            Constants.TEMPERATURE_FORMAT = Constants.METRIC_FORMAT.equals(Constants.IMPERIAL) ? "Fahrenheit"
                    : "Celsius";
            Constants.LANGUAGE = cursor.getString(cursor
                    .getColumnIndex("Language"));
            Constants.FIRST_DAY_OF_WEEK = cursor.getInt(cursor
                    .getColumnIndex("FirstDayOfWeek"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Set Glucose Settings details in Constants.
     */

    private static void setGlucoseSettingsDetails() {

        String selectUserQuery = "Select * from " + "GlucoseSettings"
                + " where " + "UserId" + "=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectUserQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Slashes become underscores, so "mmol/L" is stored as "mmol_L".
            Constants.DisplayUnit = cursor.getString(cursor
                    .getColumnIndex("DisplayUnit")).replaceAll("/", "_");
            Constants.TargetStartValue_mmol = cursor.getFloat(cursor
                    .getColumnIndex("TargetStartValue_mmol"));
            Constants.TargetStartValue_mgdl = cursor.getFloat(cursor
                    .getColumnIndex("TargetStartValue_mgdl"));
            Constants.TargetEndValue_mmol = cursor.getFloat(cursor
                    .getColumnIndex("TargetEndValue_mmol"));
            Constants.TargetEndValue_mgdl = cursor.getFloat(cursor
                    .getColumnIndex("TargetEndValue_mgdl"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Set Activity Sensor Details in Constants.
     */

    private static void setAsSettingsDetails(SettingsDataHelper settingsDataHelper) {

        String selectUserQuery = "Select * from " + "ASSettings"
                + " where " + "UserId" + "=" + Constants.USER_ID;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectUserQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Copies the stride and goal columns into the flat Constants fields; the same row
            // fills the settings object below.
            Constants.GoalSteps = cursor.getInt((cursor
                    .getColumnIndex("GoalSteps")));
            Constants.StrideWalkFt = cursor.getInt((cursor
                    .getColumnIndex("StrideWalkFt")));
            Constants.StrideWalkCm = cursor.getInt((cursor
                    .getColumnIndex("StrideWalkCm")));
            Constants.StrideWalkInch = cursor.getInt((cursor
                    .getColumnIndex("StrideWalkInch")));
            Constants.StrideRunCm = cursor.getInt((cursor
                    .getColumnIndex("StrideRunCm")));
            Constants.StrideRunFt = cursor.getInt((cursor
                    .getColumnIndex("StrideRunFt")));
            Constants.StrideRunInch = cursor.getInt((cursor
                    .getColumnIndex("StrideRunInch")));

            // The shared settings object is filled from the same row, so both copies agree after
            // loading.
            Constants.currentUserActivitySensorSettings
                    .setUserId(Constants.USER_ID);
            Constants.currentUserActivitySensorSettings.setGoalSteps(cursor.getInt(cursor
                    .getColumnIndex("GoalSteps")));
            Constants.currentUserActivitySensorSettings.setWeightKg(cursor.getFloat(cursor
                    .getColumnIndex("WeightKg")));
            Constants.currentUserActivitySensorSettings.setWeightPound(cursor
                    .getFloat(cursor
                            .getColumnIndex("WeightPound")));
            Constants.currentUserActivitySensorSettings
                    .setStrideWalkCM(cursor.getInt(cursor
                            .getColumnIndex("StrideWalkCm")));
            Constants.currentUserActivitySensorSettings.setStrideWalkFt(cursor.getInt(cursor
                    .getColumnIndex("StrideWalkFt")));
            Constants.currentUserActivitySensorSettings
                    .setStrideWalkInch(cursor.getInt(cursor
                            .getColumnIndex("StrideWalkInch")));
            Constants.currentUserActivitySensorSettings
                    .setStrideRunCM(cursor.getInt(cursor
                            .getColumnIndex("StrideRunCm")));
            Constants.currentUserActivitySensorSettings.setStrideRunFt(cursor.getInt(cursor
                    .getColumnIndex("StrideRunFt")));
            Constants.currentUserActivitySensorSettings
                    .setStrideRunInch(cursor.getInt(cursor
                            .getColumnIndex("StrideRunInch")));

            Constants.currentUserActivitySensorSettings
                    .setCreatedDate(cursor.getString(cursor
                            .getColumnIndex("CreatedDate")));
            Constants.currentUserActivitySensorSettings
                    .setUpdatedDate(cursor.getString(cursor
                            .getColumnIndex("UpdatedDate")));
            Constants.currentUserActivitySensorSettings
                    .setRevision(cursor.getInt(cursor
                            .getColumnIndex("Revision")));
            Constants.currentUserActivitySensorSettings
                    .setDeletedDate(cursor.getString(cursor
                            .getColumnIndex("DeletedDate")));
            // Integer flag columns map to booleans: a value above 0 is true, and 0 or a negative
            // value is false.
            Constants.currentUserActivitySensorSettings
                    .setIsDeleted(cursor.getInt(cursor
                            .getColumnIndex("IsDeleted")) > 0 ? true : false);
            Constants.currentUserActivitySensorSettings
                    .setGlobalTime(cursor.getString(cursor
                            .getColumnIndex("GlobalTime")));
            Constants.currentUserActivitySensorSettings
                    .setIsNewRecord(cursor.getInt(cursor
                            .getColumnIndex("IsNewRecord")) > 0 ? true : false);
            Constants.currentUserActivitySensorSettings
                    .setSource(cursor.getString(cursor
                            .getColumnIndex("Source")));
            Constants.currentUserActivitySensorSettings
                    .setUpdatedSource(cursor.getString(cursor
                            .getColumnIndex("UpdatedSource")));
            Constants.currentUserActivitySensorSettings
                    .setGoalUnit(cursor.getInt(cursor
                            .getColumnIndex("GoalUnit")));
            Constants.currentUserActivitySensorSettings
                    .setGoalSleep(cursor.getInt(cursor
                            .getColumnIndex("GoalSleep")));
            Constants.currentUserActivitySensorSettings
                    .setAlarmStatus(cursor.getInt(cursor
                            .getColumnIndex("AlarmStatus")) > 0 ? true : false);
            Constants.currentUserActivitySensorSettings
                    .setAlarmHour(cursor.getInt(cursor
                            .getColumnIndex("AlarmHour")));
            Constants.currentUserActivitySensorSettings
                    .setAlarmMinute(cursor.getInt(cursor
                            .getColumnIndex("AlarmMinute")));

            // A null or empty MACAddress is normalised to "".
            if (cursor.getString(cursor
                    .getColumnIndex("MACAddress")) != null
                    && cursor.getString(cursor
                    .getColumnIndex("MACAddress")).length() > 0) {
                Constants.currentUserActivitySensorSettings
                        .setMacAddress(cursor.getString(cursor
                                .getColumnIndex("MACAddress")));
            } else {
                Constants.currentUserActivitySensorSettings.setMacAddress("");
            }

            Constants.currentUserActivitySensorSettings
                    .setOver100PctGoal(cursor.getInt(cursor
                            .getColumnIndex("Over100PctGoal")) > 0 ? true : false);
            Constants.currentUserActivitySensorSettings
                    .setCalorieBurnedPerStep(cursor.getInt(cursor
                            .getColumnIndex("CalorieBurnedPerStep")));
            Constants.currentUserActivitySensorSettings
                    .setBMR(cursor.getInt(cursor
                            .getColumnIndex("BMR")));
            Constants.currentUserActivitySensorSettings
                    .setCalorieGoal(cursor.getInt(cursor
                            .getColumnIndex("CalorieGoal")));


            // Goal parameter for Activity Sensor
            Constants.currentUserActivitySensorSettings
                    .setGoal(cursor.getInt(cursor
                            .getColumnIndex("GoalSteps")));

            // Called only when an ASSettings row exists. It fills in missing defaults and may
            // write the object back.
            updateActivitySensorSettingsForNewVersion(settingsDataHelper);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Fills in defaults when the weight is zero or the sleep goal is zero, and writes the object
     * back only if at least one of those applied.
     */
    private static void updateActivitySensorSettingsForNewVersion(SettingsDataHelper settingsDataHelper) {
        boolean editSettings = false;

        // The weight default is set first, so the calorie formula below never uses a zero weight
        // that this step replaced.
        if (Constants.currentUserActivitySensorSettings.getWeightKg() == 0) {
            Constants.currentUserActivitySensorSettings.setWeightKg(70f);
            // Pounds are derived from the 70 kg default through convertKgToPound, called with
            // true.
            Constants.currentUserActivitySensorSettings.setWeightPound((float) Utilities
                    .convertKgToPound(
                            Constants.currentUserActivitySensorSettings.getWeightKg(),
                            true));
            editSettings = true;
        }

        // A zero sleep goal marks this whole group as unset, and every field in the group is reset
        // together.
        if (Constants.currentUserActivitySensorSettings.getGoalSleep() == 0) {
            Constants.currentUserActivitySensorSettings
                    .setGoalUnit(Enumeration.GoalUnit.Steps.getValue());
            Constants.currentUserActivitySensorSettings
                    .setGoalSleep(480);
            Constants.currentUserActivitySensorSettings
                    .setAlarmStatus(false);
            Constants.currentUserActivitySensorSettings
                    .setAlarmHour(8);
            Constants.currentUserActivitySensorSettings
                    .setAlarmMinute(0);
            Constants.currentUserActivitySensorSettings.setMacAddress("");
            Constants.currentUserActivitySensorSettings
                    .setOver100PctGoal(true);
            // Computed as weight × 693 − 4500. At 70 kg that is 48510 − 4500 = 44010.
            Constants.currentUserActivitySensorSettings
                    .setCalorieBurnedPerStep((Constants.currentUserActivitySensorSettings
                            .getWeightKg() * 693.0f) - 4500.0f);
            // BMR stays 0 if calculateBMR throws.
            int BMR = 0;
            try {
                BMR = Utilities
                        .calculateBMR(Constants.currentUserActivitySensorSettings
                                .getWeightKg());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Constants.currentUserActivitySensorSettings.setBMR(BMR);
            Constants.currentUserActivitySensorSettings
                    .setCalorieGoal(1000);
            editSettings = true;
        }
        if (editSettings) {
            // Saves the adjusted object through the helper, so these defaults apply only once per
            // stored row.
            settingsDataHelper.updateASSettingsForHC(Constants.currentUserActivitySensorSettings);
        }
    }

    /**
     * Makes sure the device named in the queries has a visible row in two tables. In Devices, it
     * inserts the row if missing, otherwise it sets ShowDevice to 1. In the second table, it
     * inserts only when the row is absent and leaves existing rows untouched.
     */
    private void updateDevices() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            cursor = db.rawQuery("SELECT * FROM Devices WHERE DeviceName='BM76'"
                    , null);
            // A null cursor is handled like an empty result, so the row is inserted.
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();

                    values.put("DeviceID", 6);
                    values.put("DeviceClassId", 1);
                    values.put("DeviceName", "BM76");
                    values.put("NoOfSupportedUsers", 0);
                    values.put("Sequence", 5);
                    values.put("CreatedDate", "2019-03-26 14:54:35");
                    values.put("ShowDevice", 1);

                    db.insert("Devices", null, values);
                } else {
                    ContentValues values = new ContentValues();

                    values.put("ShowDevice", 1);
                    db.update("Devices", values, "DeviceName='BM76'", null);
                }
            } else {
                ContentValues values = new ContentValues();

                values.put("DeviceID", 6);
                values.put("DeviceClassId", 1);
                values.put("DeviceName", "BM76");
                values.put("NoOfSupportedUsers", 0);
                values.put("Sequence", 5);
                values.put("CreatedDate", "2019-03-26 14:54:35");
                values.put("ShowDevice", 1);

                db.insert("Devices", null, values);
            }

            // Reuses the cursor variable for the second table's lookup.
            cursor = db.rawQuery("SELECT * FROM ObbetiaDevices WHERE DeviceCategory='BM76'"
                    , null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {

                    ContentValues values = new ContentValues();

                    values.put("ID", 6);
                    values.put("DeviceClass", 1);
                    values.put("DeviceCategory", "BM76");
                    values.put("DeviceName", "BM76");
                    values.put("CreatedDate", "2019-03-26 14:46:43.730");
                    values.put("IsDeleted", 0);
                    values.put("GlobalTime", "2019-03-26 09:16:43.723");
                    values.put("IsNewRecord", 0);
                    values.put("Source", "");
                    values.put("UpdatedSource", "");

                    db.insert("ObbetiaDevices", null, values);
                }
            } else {

                ContentValues values = new ContentValues();

                values.put("ID", 6);
                values.put("DeviceClass", 1);
                values.put("DeviceCategory", "BM76");
                values.put("DeviceName", "BM76");
                values.put("CreatedDate", "2019-03-26 14:46:43.730");
                values.put("IsDeleted", 0);
                values.put("GlobalTime", "2019-03-26 09:16:43.723");
                values.put("IsNewRecord", 0);
                values.put("Source", "");
                values.put("UpdatedSource", "");

                db.insert("ObbetiaDevices", null, values);
            }
        } catch (Exception e) {
            log.error("updateDevices", e);
        } finally {
            // Closes the last cursor, and closes the database only if openDatabase succeeded, so
            // close calls stay paired with open calls.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }
}
