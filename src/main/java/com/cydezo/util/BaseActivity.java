/*
 * Gives every screen of the app a shared base that links Activity lifecycle callbacks to
 * process-wide state in Constants, the local SQLite User and device tables, and a chain of NFC,
 * Bluetooth and location checks. onCreate and onResume load the signed-in user's trusted devices
 * into Constants. onPause records the permission state and whether a PIN lock applies, and
 * onRestart marks a return from the background so that onResume shows the PIN dialog or starts the
 * device checks. That chain continues through onActivityResult and onRequestPermissionsResult, and
 * the Constants "opened recently" flags, cleared in each onPause, keep each prompt to once per
 * visible period. A background sync upload maps its result code to account dialogs that can reset
 * the session and return to the welcome screen; receiver registration is wrapped so
 * BaseBroadcastReceiver instances track their own state, and uncaught exceptions are routed to a
 * crash screen before the process ends.
 */
package com.cydezo.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration.CVSDeviceId;
import com.obbetia.connect.healthmanager.core.util.Enumeration.HealthCoachDeviceId;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.data.datahelper.CommonDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.dalnenor.bleapi.GS435ScaleService;
import com.cydezo.CrashDialog;
import com.cydezo.WelcomeScreenNew;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.scale.Bf800DeviceInformation;
import com.cydezo.healthcoach.scale.Bf800ImperialUnitSelectionList;
import com.cydezo.healthcoach.scale.Bf800UserAllocationLimitList;
import com.cydezo.healthcoach.scale.Gs435Scale.GS435ScaleSetting;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleExistingUserAssignPin;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleInstruction;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleUserAllocation;
import com.cydezo.healthcoach.scale.Gs435Scale.ScaleUserAssignAndCreate;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.healthcoach.settings.Synchronization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set by onRestart when the screen was not opened as a new task; onResume reads it once and
     * clears it, so the lock and device checks run only on a return to an already started screen.
     */
    private boolean isInBackground = false;
    private NfcAdapter mNfcAdapter = null;
    /**
     * Static, so one PIN dialog reference is shared by every subclass instance; the onPause of
     * whichever screen pauses next can cancel a dialog another screen opened.
     */
    private static PinDialog pinDialog;
    /**
     * Set true when the PIN dialog is shown and false on its cancel or at the end of each onPause
     * past the new-task check; onPause cancels a still-showing PIN dialog only while this is true.
     */
    private static boolean isPinDialogCancelled;
    private DeviceDataHelper deviceDataHelper = null;
    /**
     * Prefix for log lines, and the default tag passed down the checkLocationService overload
     * chain.
     */
    private String TAG = "BaseActivity";
    /**
     * Holds the NFC prompt so its own button handlers and onPause can dismiss it; onPause
     * dismisses it to avoid leaking the window.
     */
    private AlertDialog alertDialog;
    /**
     * Receives the stored PIN read from the User row each time the PIN dialog's OK is pressed.
     */
    private String pinNo = null;

    /**
     * Subclasses assign this; onDestroy dismisses it when it is still showing.
     */
    protected ProgressDialog progressDialog;
    /**
     * Password field of the current-password dialog built for upload result 3; read when its Set
     * button is clicked.
     */
    private EditText ed_Password;
    private Gson gson;
    private UserDataHelper userDataHelper = null;
    /**
     * Starts as a day/month/year pattern from onCreate; displayDialog uses it for the date line
     * and then replaces it with a time-of-day pattern.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Set by the upload task from its Context argument; showError builds its dialog on it, falling
     * back to Constants.activityContext while it is null.
     */
    private Context context = null;
    /**
     * resetConnectionPreferences writes to these preferences only while this field is non-null.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * onRestart clears the battery-message flag in these preferences only while this field is
     * non-null.
     */
    private SharedPreferences scaleBatteriesSharedPreferences = null;

    /**
     * Replaced with a new GPSTracker on every checkLocationService call.
     */
    public GPSTracker gps;

    /**
     * General logger; log_dataTransfer below writes to the separately named api_log logger used
     * for permission traces.
     */
    private final Logger log = LoggerFactory.getLogger(BaseActivity.class);

    // data transfer logger
    private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");

    // Handle actions when Base Activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 31 only, the location permission saved at the last onPause is compared with
        // the current one; finish() there does not stop the rest of onCreate from running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            checkApplicationPermissions();
        }
        // The handler is the process-wide default for all threads and is replaced by every
        // BaseActivity created, so a crash is reported through the most recently created screen.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                displayDialog(e);
            }
        });

        // Must be set before displayDialog can run, because that method formats the date line with
        // this field first.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // Clearing IS_NEW_TASK here lets this screen's next onPause and onRestart do their
        // background bookkeeping; IS_IN_BACKGROUNG starts false so no PIN prompt is pending.
        Constants.IS_NEW_TASK = false;
        Constants.IS_IN_BACKGROUNG = false;
        // Context and DeviceDataHelper
        deviceDataHelper = new DeviceDataHelper(this);
        userDataHelper = new UserDataHelper();

        // Selected devices
        try {
            // An IllegalStateException from the first attempt is handled by initializing
            // DatabaseManager with a new DatabaseHelper and retrying once; a second exception is
            // not caught here.
            showSelectedDevices(true);
        } catch (IllegalStateException e) {
            DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
            showSelectedDevices(true);
        }
        // The most recently created screen becomes the owner for dialogs built by showError and by
        // the upload and password tasks.
        Constants.activityContext = this;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A screen started as a new task skips this, so it is not treated as returning from the
        // background.
        if (!Constants.IS_NEW_TASK) {
            isInBackground = true;

            if (scaleBatteriesSharedPreferences != null) {
                final SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                // Clears the ScaleBattriesMsgShowAlready flag on each return from the background;
                // commit writes it synchronously before onResume runs.
                editor.putBoolean("ScaleBattriesMsgShowAlready", false);
                editor.commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing this on destroy means a later screen does not inherit a pending PIN prompt from
        // this one.
        Constants.IS_IN_BACKGROUNG = false;
        try {
            // The progress dialog is dismissed before super.onDestroy so its window is gone with
            // the activity; any failure is only logged.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            log.error(TAG + " " + e + "");
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hide the alert dialog before going to background, otherwise the window leaks
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            log.debug(TAG, "alertDialog dismissed");
        }

        // All background bookkeeping below is skipped while the screen is being opened as a new
        // task.
        if (!Constants.IS_NEW_TASK) {
            // Above API 31 the stored status is always 1; from API 31 down the real check result
            // is stored (0 when granted, -1 when denied), which checkApplicationPermissions later
            // compares against.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                //Context.MODE_PRIVATE gives the access only for the application that creates
                SharedPreferences sharedPreferences = getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ApplicationMode", "AppBackground");
                editor.putInt("LocationPermissionStatus", 1);
                editor.apply();
            } else {
                //Context.MODE_PRIVATE gives the access only for the application that creates
                SharedPreferences sharedPreferences = getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ApplicationMode", "AppBackground");
                editor.putInt("LocationPermissionStatus", checkSelfPermission(getLocationPermissionName()));
                editor.apply();
            }
            // Reads the current user's row to decide the PIN lock: a non-empty SafeLoginPIN sets
            // both IS_IN_BACKGROUNG and isCodeLockActive, a null or empty one clears only
            // isCodeLockActive, and with no row both flags keep their earlier values.
            SQLiteDatabase dataBaseObj = DatabaseManager.getInstance().openDatabase();
            Cursor userDetailsCursor = dataBaseObj.rawQuery("Select * from User Where UserId=" + Constants.USER_ID, null);
            if (userDetailsCursor.getCount() > 0) {
                userDetailsCursor.moveToFirst();

                if (userDetailsCursor.getString(userDetailsCursor.getColumnIndex("SafeLoginPIN")) != null) {
                    if (userDetailsCursor.getString(userDetailsCursor.getColumnIndex("SafeLoginPIN")).length() != 0) {
                        Constants.IS_IN_BACKGROUNG = true;
                        Constants.isCodeLockActive = true;
                    } else {
                        Constants.isCodeLockActive = false;
                    }
                } else {
                    Constants.isCodeLockActive = false;
                }
            }
            userDetailsCursor.close();
            DatabaseManager.getInstance().closeDatabase();

            // The flag is true only while a PIN dialog opened by showCodeLockAlertDialog is still
            // unanswered, so leaving the screen cancels it and the next return builds a fresh one.
            if (isPinDialogCancelled) {
                if (pinDialog != null && pinDialog.isShowing()) {
                    pinDialog.cancel();
                }
            }
            isPinDialogCancelled = false;
        }
        // Resetting these lets the next visible period prompt again for NFC and Bluetooth and
        // clears any edit-mode change marker.
        Constants.isBluetoothOpenedRecently = false;
        Constants.isNfcOpenedRecently = false;
        Constants.isEditModeChanged = false;
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        boolean isNewTask = Constants.IS_NEW_TASK;
        // Cleared on every resume so that the next onPause and onRestart of this screen treat it
        // as an ordinary screen.
        Constants.IS_NEW_TASK = false;
        if (isInBackground) {
            isInBackground = false;
            // IS_IN_BACKGROUNG was set in onPause only when a PIN exists, so a PIN-protected user
            // sees the lock first and the device checks run after a correct PIN.
            if (Constants.IS_IN_BACKGROUNG) {
                showCodeLockAlertDialog();
            } else {
                checkNfcBluetoothStatus();
            }
            try {
                // Errors while resetting the stored connection flags are printed and do not stop
                // the resume.
                resetConnectionPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Reloads the trusted device configuration on every resume with isFirstTime false,
            // with the same single retry after initializing DatabaseManager.
            showSelectedDevices(false);
        } catch (IllegalStateException e) {
            DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
            showSelectedDevices(false);
        }
    }

    /**
     * This method is used to check NFC and Bluetooth status
     * It will check condition:
     * 1. NFC adapter is not null
     * 2. NFC adapter is not enabled
     * 3. NFC is not opened recently
     * 4. NFC devices are added
     */
    private void checkNfcBluetoothStatus() {

        // Order of prompts: the NFC dialog wins when an adapter exists but is off, NFC devices are
        // flagged and NFC was not yet prompted; otherwise the Bluetooth step runs when Bluetooth
        // devices are flagged and not yet prompted. Example: NFC on, Bluetooth devices added, API
        // 30, Bluetooth on leads straight to checkLocationService.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                if (!Constants.isNfcOpenedRecently && (Constants.isNfcDevicesAdded)) {
                    showNFCAlertDialog();
                } else if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                    // From API 31 the nearby-device permission comes first; once granted,
                    // isEnableBluetoothPermission asks to turn Bluetooth on if it is off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (isNearByDeviceStatus(this)) {
                            log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus permission on");
                            isEnableBluetoothPermission(this);
                        } else {
                            log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus ask permission");
                            nearByDeviceRequestPermission(this);
                        }
                    } else {
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        // Below API 31, an enabled adapter continues to the GPS and location
                        // permission check; otherwise the enable request result returns through
                        // onActivityResult as ENABLE_BLUETOOTH.
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            checkLocationService();
                        } else {
                            // Marked before the request so onActivityResult and the NFC path treat
                            // Bluetooth as already prompted and do not ask twice.
                            Constants.isBluetoothOpenedRecently = true;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                        }
                    }
                }
            } else if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (isNearByDeviceStatus(this)) {
                        log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus permission on");
                        isEnableBluetoothPermission(this);
                    } else {
                        log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus ask permission");
                        nearByDeviceRequestPermission(this);
                    }
                } else {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        checkLocationService();
                    } else {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                    }
                }
            }
        } else if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isNearByDeviceStatus(this)) {
                    log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus permission on");
                    isEnableBluetoothPermission(this);
                } else {
                    log.debug("TabbedActivity: checkNfcBluetoothStatus isNearByDeviceStatus ask permission");
                    nearByDeviceRequestPermission(this);
                }
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    checkLocationService();
                } else {
                    Constants.isBluetoothOpenedRecently = true;
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                }
            }
        }
    }

    /**
     * Marks NFC as prompted before the dialog appears, so a resume while it is open does not build
     * a second one.
     */
    private void showNFCAlertDialog() {
        // Set flag as NFC is opened recently
        Constants.isNfcOpenedRecently = true;
        // Otherwise request user to turn on NFC
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.Alert_Header));
        adb.setMessage(getString(R.string.turn_on_NFC));
        // Yes opens the NFC settings screen; its result arrives in onActivityResult as ENABLE_NFC,
        // which moves on to the Bluetooth step.
        adb.setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(
                        Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, RequestIdentifier.ENABLE_NFC);
                alertDialog.dismiss();
            }
        });
        // No skips NFC and continues with the same Bluetooth step that checkNfcBluetoothStatus
        // would take.
        adb.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.dismiss();
                if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (isNearByDeviceStatus(BaseActivity.this)) {
                            log.debug("TabbedActivity: onClick isNearByDeviceStatus permission on");
                            isEnableBluetoothPermission(BaseActivity.this);
                        } else {
                            log.debug("TabbedActivity: onClick isNearByDeviceStatus ask permission");
                            nearByDeviceRequestPermission(BaseActivity.this);
                        }
                    } else {
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            checkLocationService();
                        } else {
                            Constants.isBluetoothOpenedRecently = true;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                        }
                    }
                }
            }
        });
        // Display the alert dialog
        alertDialog = adb.create();
        alertDialog.show();
    }

    private void showCodeLockAlertDialog() {
        // Without an active code lock the PIN dialog is skipped and the device checks run at once.
        if (Constants.isCodeLockActive) {
            // Marks the PIN dialog as pending so onPause cancels it if the user leaves before
            // answering.
            isPinDialogCancelled = true;
            pinDialog = new PinDialog(BaseActivity.this, new PinDialog.PinDialogListener() {
                @Override
                public void onOk(Dialog dialog, String pin) {
                    // The stored PIN is read again on each OK. A match clears the background
                    // flags, dismisses and continues; a mismatch shows a toast and keeps the
                    // dialog open; a null or empty stored PIN, or no user row, continues to the
                    // device checks without a comparison.
                    SQLiteDatabase dataBaseObj = DatabaseManager.getInstance().openDatabase();
                    Cursor userDetailsCursor = dataBaseObj.rawQuery("Select SafeLoginPIN from User where UserId=" + Constants.USER_ID, null);
                    if (userDetailsCursor.getCount() > 0) {
                        userDetailsCursor.moveToFirst();
                        pinNo = userDetailsCursor.getString(userDetailsCursor.getColumnIndex("SafeLoginPIN"));
                        if (pinNo != null) {
                            if (pinNo.length() > 0) {
                                if (pinNo.equals(pin)) {
                                    Constants.IS_IN_BACKGROUNG = false;
                                    Constants.IS_NEW_TASK = false;
                                    dialog.dismiss();
                                    checkNfcBluetoothStatus();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.SecurityPIN_Lbl_InvalidPIN), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                checkNfcBluetoothStatus();
                            }
                        } else {
                            checkNfcBluetoothStatus();
                        }
                    } else {
                        checkNfcBluetoothStatus();
                    }
                    userDetailsCursor.close();
                    DatabaseManager.getInstance().closeDatabase();
                }

                @Override
                public void onCancel(final Dialog dialog) {
                    dialog.dismiss();
                    isPinDialogCancelled = false;
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }, true, true);
            pinDialog.show();
        } else {
            checkNfcBluetoothStatus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from NFC settings counts as NFC prompted, whatever the result code, and the
        // chain moves on to Bluetooth.
        if (requestCode == RequestIdentifier.ENABLE_NFC) {
            // Set flag as NFC is opened recently
            Constants.isNfcOpenedRecently = true;
            // From API 31 the nearby-device permission step follows when Bluetooth devices are
            // flagged and Bluetooth was not yet prompted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                    if (isNearByDeviceStatus(this)) {
                        log.debug("TabbedActivity: onActivityResult isNearByDeviceStatus permission on");
                        isEnableBluetoothPermission(this);
                    } else {
                        log.debug("TabbedActivity: onActivityResult isNearByDeviceStatus ask permission");
                        nearByDeviceRequestPermission(this);
                    }
                }
            } else {
                // Below API 31 the enable request here is made only on hardware that reports
                // Bluetooth LE.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
                            && Constants.isBluetoothDevicesAdded && !Constants.isBluetoothOpenedRecently) {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                    }
                }
            }
        } else if (requestCode == RequestIdentifier.ENABLE_BLUETOOTH) {
            // Any return from the enable request marks Bluetooth as prompted, so it is not asked
            // again until the next onPause.
            Constants.isBluetoothOpenedRecently = true;
            // From API 31 no location check follows a successful enable here.
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    checkLocationService();
                }
            }
        }
    }

    /**
     * Loads each trusted device the current user has added into its Constants slot. The flag is
     * passed on to checkedBluetooth only.
     */
    private void showSelectedDevices(boolean isFirstTime) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Query should return added devices data.
        String selectQuery = "SELECT Distinct D.DeviceID, D.DeviceName FROM Devices as D join DeviceClientRelationship DCR on D.DeviceId = DCR.DeviceId Where DCR.UserId = " + Constants.USER_ID + "  And ifNull(DCR.IsTrusted, 0) = 1 Order By D.DeviceID";
        // ifNull turns a NULL IsTrusted into 0, so only relationships with IsTrusted equal to 1
        // are returned, one row per device ordered by DeviceID.
        Cursor cursor = database.rawQuery(selectQuery, null);

        ArrayList<String> deviceNames = new ArrayList<String>();

        // An empty result leaves the list empty; no Constants slot is then touched, so earlier
        // values stay in place.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                deviceNames.add(cursor.getString(cursor
                        .getColumnIndex("DeviceName")));
                cursor.moveToNext();
            }
        }

        // Bluetooth devices added.
        if (deviceNames.contains("BM67") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipBM67 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.BM67.getValue());
            if (clientRelationshipBM67 != null) {
                Constants.BM67DeviceConfiguration = clientRelationshipBM67;
                Constants.currentBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM67DeviceConfiguration.getId());
                if (Constants.BM67DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        if (deviceNames.contains("SBM67") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipSBM67 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.SBM67.getValue());
            if (clientRelationshipSBM67 != null) {
                Constants.SBM67DeviceConfiguration = clientRelationshipSBM67;
                Constants.currentSBM67User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM67DeviceConfiguration.getId());
                if (Constants.SBM67DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        if (deviceNames.contains("BM76") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipBM76 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.BM76.getValue());
            if (clientRelationshipBM76 != null) {
                Constants.BM76DeviceConfiguration = clientRelationshipBM76;
                Constants.currentBM76User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM76DeviceConfiguration.getId());
                if (Constants.BM76DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        if (deviceNames.contains("BC57") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipBC57 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.BC57.getValue());
            if (clientRelationshipBC57 != null) {
                Constants.BC57DeviceConfiguration = clientRelationshipBC57;
                Constants.currentBc57User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BC57DeviceConfiguration.getId());
                if (Constants.BC57DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        if (deviceNames.contains("BM81") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipBM81 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.BM81.getValue());
            if (clientRelationshipBM81 != null) {
                Constants.BM81DeviceConfiguration = clientRelationshipBM81;
                Constants.currentBm81User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BM81DeviceConfiguration.getId());
                if (Constants.BM81DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        if (deviceNames.contains("SBM37") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipSBM37 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, HealthCoachDeviceId.SBM37.getValue());
            if (clientRelationshipSBM37 != null) {
                Constants.SBM37DeviceConfiguration = clientRelationshipSBM37;
                Constants.currentSBM37User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBM37DeviceConfiguration.getId());
                if (Constants.SBM37DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        if (deviceNames.contains("SBC53") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipSBC53 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, HealthCoachDeviceId.SBC53.getValue());
            if (clientRelationshipSBC53 != null) {
                Constants.SBC53DeviceConfiguration = clientRelationshipSBC53;
                Constants.currentSBC53User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBC53DeviceConfiguration.getId());
                if (Constants.SBC53DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        // This device is looked up by its name string and has no current-user slot.
        if (deviceNames.contains("GL50EVO") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipGL50 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, "GL50EVO");
            if (clientRelationshipGL50 != null) {
                Constants.GL50DeviceConfiguration = clientRelationshipGL50;
                if (Constants.GL50DeviceConfiguration.isTrusted()) {
                    checkedBluetooth(isFirstTime);
                }
            }
        }
        // The last two blocks store only the configuration and make no Bluetooth call.
        if (deviceNames.contains("PO60") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipPO60 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, 4);
            if (clientRelationshipPO60 != null) {
                Constants.PO60DeviceConfiguration = clientRelationshipPO60;
            }
        }
        if (deviceNames.contains("FT95") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DeviceClientRelationship clientRelationshipFT95 = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, 10);
            if (clientRelationshipFT95 != null) {
                Constants.FT95DeviceConfiguration = clientRelationshipFT95;
            }
        }

        // The cursor and database are released only after every block above has run.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    // Only queries the adapter state; no enable request is made here
    private void checkedBluetooth(boolean isFirstTime) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.isEnabled();
            }
        }
    }

    /**
     * Uploads only when BACKGROUND_SYNC is on and either Wi-Fi sync is chosen with Wi-Fi available
     * or mobile-data sync is chosen with mobile data available. Example: Wi-Fi sync chosen, only
     * mobile data up and mobile-data sync off means no upload; the passed Context becomes the
     * owner of the result dialogs.
     */
    public void callSyncUploadRequest(Context context) {
        if (Constants.BACKGROUND_SYNC
                && (((Constants.isAutomaticSyncWifiSelected && com.obbetia.connect.healthmanager.core.util.Utilities
                .haveWifi(this)) || Constants.isAutomaticSyncMobileDataSelected
                && com.obbetia.connect.healthmanager.core.util.Utilities
                .haveMobileDataConnection(this)))) {
            SynchronizationUploadTask synchronizationUploadTask = new SynchronizationUploadTask();
            synchronizationUploadTask.execute(context);
        }
    }

    /**
     * The dialog is built on the context field, not on this activity. While that field is unset,
     * the most recently created activity is used.
     */
    private void showError(String message) {
        AlertDialog.Builder aDialog = new AlertDialog.Builder(context != null ? context : Constants.activityContext);
        aDialog.setTitle(R.string.Alert_Header);
        aDialog.setMessage(message);
        aDialog.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = aDialog.create();
        alert.show();
    }

    /**
     * Writes the current IS_GUEST value into IsGuestUser of the current user's row and returns the
     * number of rows updated; the keep-profile choice sets IS_GUEST true before calling this.
     */
    private long makeGuestuser() {
        SQLiteDatabase dataBaseObj = DatabaseManager.getInstance().openDatabase();
        Log.i("user final identfier", Constants.FINAL_IDENTIFIER);
        ContentValues contentVal = new ContentValues();
        contentVal.put("IsGuestUser", Constants.IS_GUEST);
        long id = dataBaseObj.update("User", contentVal, "UserId=" + Constants.USER_ID, null);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Removes the user through UserDataHelper, then clears the session fields in Constants; the
     * finally block opens WelcomeScreenNew, finishes this screen and closes the tabbed activity
     * even when deletion throws.
     */
    private void deleteUser() {
        try {
            userDataHelper.deleteUser(Constants.USER_ID, this.getApplicationContext());
            Constants.USER_ID = 0;
            Constants.PASSWORD = "";
            Constants.FIRST_NAME = "";
            Constants.LAST_NAME = "";
            Constants.DOB = "";
            Constants.HeightCM = 0;
            Constants.HeightFeet = 0;
            Constants.HeightInch = 0;
            Constants.IS_CLOUD = false;
            Constants.IS_GUEST = false;
            Constants.Gender = 0;
            Constants.FINAL_IDENTIFIER = "";
            Constants.APP_DEVICE_ID = null;

            Constants.BM75DeviceConfiguration = null;
            Constants.SBM67DeviceConfiguration = null;
            Constants.BM67DeviceConfiguration = null;
            Constants.BM76DeviceConfiguration = null;
            Constants.SBM37DeviceConfiguration = null;
            Constants.BC57DeviceConfiguration = null;
            Constants.BM81DeviceConfiguration = null;
            Constants.SBC53DeviceConfiguration = null;
            Constants.GL50DeviceConfiguration = null;
            Constants.PO60DeviceConfiguration = null;
            Constants.FT95DeviceConfiguration = null;
            Constants.currentSBM67User = null;
            Constants.currentBm75User = null;
            Constants.currentBM67User = null;
            Constants.currentBM76User = null;
            Constants.currentSBM37User = null;
            Constants.currentSBC53User = null;
            Constants.currentBc57User = null;
            Constants.currentBm81User = null;
            // The sensor settings end as an empty ActivitySensorSettings rather than null, unlike
            // the device slots.
            Constants.currentUserActivitySensorSettings = null;
            Constants.currentUserActivitySensorSettings = new ActivitySensorSettings();
            Constants.currentGS435User = null;
            Constants.GS435DeviceConfiguration = null;
            Constants.BF720DeviceConfiguration = null;
            Constants.currentBF720User = null;
            Constants.SBF73DeviceConfiguration = null;
            Constants.currentSBF73User = null;
        } catch (Exception e) {
            Log.e(TAG, "deleteUser()", e);
            log.error(TAG + " : deleteUser() - ", e);
        } finally {
            Intent intent = new Intent(getApplicationContext(), WelcomeScreenNew.class);
            startActivity(intent);
            finish();
            ApplicationMgmt.closeTabbedActivity();
        }
    }

    /**
     * Signs the current user out: clears IsLastActive on the user's row when it exists, resets the
     * session fields and opens the welcome screen. Returns the rows updated, or 0 when no row was
     * found.
     */
    private long updateActiveUser() {
        long id = 0;
        SQLiteDatabase dataBaseObj = DatabaseManager.getInstance().openDatabase();
        Log.i("UserId", "" + Constants.USER_ID);
        String selectQuery = "Select * from User where UserId=" + Constants.USER_ID;
        Cursor tempCur = dataBaseObj.rawQuery(selectQuery, null);
        if (tempCur != null && tempCur.getCount() != 0 && tempCur.moveToFirst()) {
            ContentValues contentVal = new ContentValues();
            contentVal.put("IsLastActive", false);
            id = dataBaseObj.update("User", contentVal, "UserId=" + Constants.USER_ID, null);
            Log.i("User IsLast Active", "true");
        }
        tempCur.close();
        DatabaseManager.getInstance().closeDatabase();

        // The session fields are reset only after the update, because the update still needs the
        // current USER_ID.
        Constants.USER_ID = 0;
        Constants.PASSWORD = "";
        Constants.FIRST_NAME = "";
        Constants.LAST_NAME = "";
        Constants.DOB = "";
        Constants.HeightCM = 0;
        Constants.HeightFeet = 0;
        Constants.HeightInch = 0;
        Constants.IS_CLOUD = false;
        Constants.IS_GUEST = false;
        Constants.Gender = 0;
        Constants.FINAL_IDENTIFIER = "";
        Constants.APP_DEVICE_ID = null;

        Constants.BM75DeviceConfiguration = null;
        Constants.BM67DeviceConfiguration = null;
        Constants.SBM67DeviceConfiguration = null;
        Constants.BM76DeviceConfiguration = null;
        Constants.SBM37DeviceConfiguration = null;
        Constants.SBC53DeviceConfiguration = null;
        Constants.GL50DeviceConfiguration = null;
        Constants.PO60DeviceConfiguration = null;
        Constants.BC57DeviceConfiguration = null;
        Constants.BM81DeviceConfiguration = null;
        Constants.FT95DeviceConfiguration = null;
        Constants.currentBm75User = null;
        Constants.currentBM67User = null;
        Constants.currentSBM67User = null;
        Constants.currentBM76User = null;
        Constants.currentSBM37User = null;
        Constants.currentSBC53User = null;
        Constants.currentBc57User = null;
        Constants.currentBm81User = null;
        Constants.currentGS435User = null;
        Constants.GS435DeviceConfiguration = null;
        Constants.BF720DeviceConfiguration = null;
        Constants.currentBF720User = null;
        Constants.SBF73DeviceConfiguration = null;
        Constants.currentSBF73User = null;

        Intent intent = new Intent(getApplicationContext(), WelcomeScreenNew.class);
        startActivity(intent);
        finish();
        ApplicationMgmt.closeTabbedActivity();

        return id;
    }

    /**
     * Checks the password typed in the current-password dialog against the server. Any exception
     * while calling the service or parsing its JSON yields null, which onPostExecute reports as a
     * failed request.
     */
    private class CheckUserTask extends AsyncTask<String, Void, GetValidateUserDetails> {
        @Override
        protected GetValidateUserDetails doInBackground(String... params) {
            GetValidateUserDetails validateUserDetails = null;
            try {
                gson = new Gson();
                String jsonString = GetValidateUserService.callWebErvice(
                        Constants.EMAIL_ID, params[0]);
                validateUserDetails = gson.fromJson(jsonString,
                        GetValidateUserDetails.class);
            } catch (Exception e) {
                Log.e(TAG, "CheckUserTask", e);
                log.error("CheckUserTask - ", e);
            }
            return validateUserDetails;
        }

        @Override
        protected void onPostExecute(GetValidateUserDetails result) {
            if (result == null) {
                showError(getString(R.string.ServerRequest_Msg_Failed));
                return;
            }
            // A response without an encrypted password is treated as a wrong password; its OK
            // button signs the user out.
            if (result.getEncryptedPassword() == null) {
                AlertDialog.Builder aDialog = new AlertDialog.Builder(
                        Constants.activityContext);
                aDialog.setTitle(R.string.Alert_Header);
                aDialog.setMessage(getResources().getString(
                        R.string.Invalid_Password));
                aDialog.setNeutralButton(R.string.Btn_Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                updateActiveUser();
                            }
                        });
                AlertDialog alert = aDialog.create();
                alert.show();
            } else {
                // The user row is updated before manageHistory snapshots it, so the queued record
                // carries the new password, times and source.
                updateAccountSettings(result.getEncryptedPassword(), result.getSalt());
                manageHistory();
            }
        }
    }

    /**
     * Serializes the current user's row to JSON, with the extra arguments giving each listed
     * column its type and, for dates, a pattern in the form the helper reads, and queues it in
     * SynchronizationQueue. Returns the new row id, or -1 when the insert fails.
     */
    private long manageHistory() {
        SQLiteDatabase dataBaseObj = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "Select * from User Where UserId=" + Constants.USER_ID;
        Cursor tempCur = dataBaseObj.rawQuery(selectQuery, null);
        String historyRecord = CommonDataHelper.getJSONString(this, tempCur, "DOB@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "CreatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "UpdatedDate@DATE@yyyy-MM-dd'T'HH:mm:ss.SSS",
                "DeviceId@String@");
        ContentValues contentVal = new ContentValues();
        contentVal.put("UserId", Constants.USER_ID);
        contentVal.put("TableName", "User");
        contentVal.put("RecordData", historyRecord);
        int clientHistoryId = (int) dataBaseObj.insert("SynchronizationQueue", null, contentVal);
        tempCur.close();
        DatabaseManager.getInstance().closeDatabase();
        return clientHistoryId;
    }

    /**
     * Stores new credentials for the current user: reads the row's Source, records the UTC update
     * time in Constants, saves email and salt in LogInUserDetails preferences and writes password,
     * times and rebuilt source to the User row. Returns the rows updated.
     */
    public long updateAccountSettings(String encryptedPassword, String salt) {
        SQLiteDatabase dataBaseObj = DatabaseManager.getInstance().openDatabase();
        String takenOnOrUpdatedSource = null;
        Cursor updatedSourceCur = dataBaseObj.query(
                "User", null,
                "UserId=?",
                new String[]{"" + Constants.USER_ID}, null, null, null);

        if (updatedSourceCur != null && updatedSourceCur.moveToFirst()) {
            takenOnOrUpdatedSource = updatedSourceCur.getString(updatedSourceCur
                    .getColumnIndex("Source"));
        }
        updatedSourceCur.close();

        Date date = new Date();
        // GLOBAL_TIME is the current instant formatted in UTC with the app locale, and UPDATE_DATE
        // is the same moment as epoch milliseconds held as a double.
        SimpleDateFormat resultformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale(Constants.SYS_LOCALE));
        resultformatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date();
        long utcMillis = d.getTime();
        Constants.UPDATE_DATE = Double.parseDouble(String.valueOf(utcMillis));

        Constants.encryptedPassword = encryptedPassword;
        Constants.GLOBAL_TIME = resultformatter.format(date);
        SharedPreferences preferences = this.getSharedPreferences("LogInUserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("E-Mail", Constants.EMAIL_ID);
        editor.putString("Salt", salt);
        // commit writes the email and salt synchronously before the database update continues.
        editor.commit();
        // The new source is APP_TYPE_AND_VERSION plus APP_DEVICE_ID plus the old Source from its
        // first USE onward; for an old Source of abcUSE7 the kept tail is USE7. The row must exist
        // with a Source that contains USE, or this line throws.
        takenOnOrUpdatedSource = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + takenOnOrUpdatedSource.substring(takenOnOrUpdatedSource.indexOf("USE"), takenOnOrUpdatedSource.length());
        ContentValues contentVal = new ContentValues();
        contentVal.put("UserId", Constants.USER_ID);
        contentVal.put("Password", encryptedPassword);
        contentVal.put("GlobalTime", Constants.GLOBAL_TIME);
        contentVal.put("UpdatedDate", Constants.UPDATE_DATE);
        contentVal.put("UpdatedSource", takenOnOrUpdatedSource);

        long id = dataBaseObj.update("User", contentVal, "UserId=" + Constants.USER_ID, null);
        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Runs one upload and turns its result code into a dialog. IS_MANUAL_SYNC_RUNNING is true from
     * onPreExecute until onPostExecute.
     */
    private class SynchronizationUploadTask extends AsyncTask<Context, Void, Integer> {

        @Override
        protected void onPreExecute() {
            Constants.IS_MANUAL_SYNC_RUNNING = true;
        }

        @Override
        protected Integer doInBackground(Context... params) {
            // Stays -1 when the version response contains the text "Message", in which case no
            // dialog follows.
            int syncResult = -1;
            try {
                String response = CheckSyncVersionService.callWebErvice();
                if (!response.contains("\"Message\"")) {
                    // Boolean.valueOf is true only for the text true in any case, so any other
                    // response counts as a version mismatch and gives 8; an exception anywhere
                    // gives 9.
                    boolean checkServerSyncVersion = Boolean.valueOf(response);
                    if (checkServerSyncVersion) {
                        // The task's Context argument becomes the owner used by showError for the
                        // following dialogs.
                        context = params[0];
                        Synchronization synchronization = new Synchronization(getApplicationContext());
                        syncResult = synchronization.uploadSynchronizationRequest();
                    } else {
                        syncResult = 8;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "SynchronizationUploadTask", e);
                log.error("SynchronizationUploadTask - ", e);
                syncResult = 9;
            }
            return syncResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Constants.IS_MANUAL_SYNC_RUNNING = false;
            // Result codes handled: 8 shows the version message, 4 offers keeping or deleting the
            // profile, 3 asks for the current password and 5 reports a blocked account; any other
            // value, including 9 and -1, shows nothing.
            if (result == 8) {
                showError(getResources().getString(
                        R.string.Synchronization_Version_NotMatched));
            } else if (result == 4) {
                AlertDialog.Builder aDialog = new AlertDialog.Builder(
                        Constants.activityContext);
                aDialog.setTitle(R.string.Alert_Header);
                aDialog.setMessage(getResources().getString(
                        R.string.Deleted_Profile_Web));
                aDialog.setPositiveButton(R.string.Alert_btn_KeepProfile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // IS_GUEST is set before makeGuestuser because that method writes
                                // this flag into the user row.
                                Constants.IS_GUEST = true;
                                makeGuestuser();

                            }
                        });
                aDialog.setNegativeButton(R.string.Alert_btn_DeleteProfile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteUser();
                            }
                        });
                // The profile dialog cannot be dismissed without choosing keep or delete.
                aDialog.setCancelable(false);
                AlertDialog alert = aDialog.create();
                alert.show();

            } else if (result == 3) {
                // A blank or whitespace-only password leaves the dialog open; otherwise the dialog
                // closes and, when internet is available, CheckUserTask runs with the text as
                // typed, untrimmed. Cancel signs the user out.
                final Dialog dialog = new Dialog(Constants.activityContext);
                dialog.setContentView(R.layout.dialog_current_password);
                dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));
                ed_Password = (EditText) dialog
                        .findViewById(R.id.edPassword);
                Button set = (Button) dialog.findViewById(R.id.buttonSet);
                Button cancel = (Button) dialog
                        .findViewById(R.id.buttonCancel);
                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ed_Password.getText().toString().trim()
                                .length() > 0) {
                            dialog.dismiss();
                            if (haveInternet()) {
                                try {
                                    CheckUserTask checkuserTask = new CheckUserTask();
                                    checkuserTask
                                            .execute(ed_Password.getText()
                                                    .toString());

                                } catch (Exception e) {
                                    Log.e(TAG, "SynchronizationUploadTask", e);
                                    log.error(TAG
                                            + " SynchronizationUploadTask - ", e);
                                }
                            } else {
                                showError(getString(R.string.ServerRequest_Msg_Failed));
                            }
                        }
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        updateActiveUser();
                    }
                });
                // The password dialog can only be left through Set or Cancel.
                dialog.setCancelable(false);
                dialog.show();
            } else if (result == 5) {
                AlertDialog.Builder aDialog = new AlertDialog.Builder(
                        Constants.activityContext);
                aDialog.setTitle(R.string.Alert_Header);
                aDialog.setMessage(getResources().getString(
                        R.string.Account_Blocked));
                aDialog.setNeutralButton(R.string.Btn_Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Acknowledging a blocked account signs the user out and returns
                                // to the welcome screen.
                                dialog.dismiss();
                                updateActiveUser();

                            }
                        });
                aDialog.setCancelable(false);
                AlertDialog alert = aDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Utilities here is the class from this package, since it is not imported; the other Utilities
     * calls in this class use the fully qualified name.
     */
    public boolean haveInternet() {
        // Check the network capability
        return Utilities.isInternetTobeUsed(this);
    }

    /**
     * Builds a device and build report, logs it, starts CrashDialog in a new task with the
     * throwable, report and process id, and then ends the process.
     */
    private void displayDialog(Throwable ex) {
        Date datetime = new Date();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Phone Model: ").append(Build.MODEL).append("\n");
        stringBuffer.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
        stringBuffer.append("Application Version: ").append(
                com.obbetia.connect.healthmanager.core.util.Utilities.getCurrentApplicationVersion(this)).append("\n");
        // The date line uses the day/month/year pattern set in onCreate; the field is then
        // replaced so the time line formats the same instant as hours and minutes.
        stringBuffer.append("Date: ").append(dateFormat.format(datetime)).append("\n");
        dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        stringBuffer.append("Time: ").append(dateFormat.format(datetime)).append("\n");
        stringBuffer.append("App Culture: ").append(Locale.getDefault().toString().replace("_", "-")).append("\n");
        stringBuffer.append("Device Culture: ").append(com.obbetia.connect.healthmanager.core.util.Utilities.getDefaultLocale()).append("\n");
        stringBuffer.append("Wi-fi: ").append(com.obbetia.connect.healthmanager.core.util.Utilities.haveWifi(this)).append("\n");
        stringBuffer.append("Mobild Data: ").append(com.obbetia.connect.healthmanager.core.util.Utilities.haveMobileDataConnection(this)).append("\n");
        stringBuffer.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        stringBuffer.append("User: ").append(Build.USER).append("\n");
        stringBuffer.append("Board: ").append(Build.BOARD).append("\n");
        stringBuffer.append("Brand: ").append(Build.BRAND).append("\n");
        stringBuffer.append("Device: ").append(Build.DEVICE).append("\n");
        stringBuffer.append("Host: ").append(Build.HOST).append("\n");
        stringBuffer.append("Build Number: ").append(Build.ID).append("\n");
        stringBuffer.append("Product: ").append(Build.PRODUCT).append("\n");
        String deviceInfo = stringBuffer.toString();
        Log.d("UncaughtError", "Unhandled exception: " + ex.getMessage());
        Log.d("UncaughtError", "Info:" + stringBuffer);
        Intent intent = new Intent(this, CrashDialog.class);
        intent.putExtra("applicationName",
                getResources().getString(com.dalnenor.bleapi.R.string.app_name));
        // The throwable travels as a Serializable extra, so the crash screen receives the
        // exception itself.
        intent.putExtra("throwable", ex);
        intent.putExtra("deviceInfo", deviceInfo);
        intent.putExtra("pid", android.os.Process.myPid());
        // NEW_TASK lets the crash screen start from this handler, which can be running on any
        // thread.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Ends the current process right after the crash screen is requested.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Marks each stored device connection as disconnected after a return from the background, and
     * only when the preferences field is set.
     */
    private void resetConnectionPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectionStatus", false);
            editor.putBoolean("ConnectionStatusBP", false);
            editor.putBoolean("ConnectionStatusGlucose", false);
            editor.putBoolean("ConnectionStatusActivitySensor", false);
            editor.putBoolean("pref_connection_status_pulse_oxi", false);
            editor.commit();
        }
    }

    /**
     * Fills in the defaults for the overload chain: the fine location permission, this activity
     * and this class's TAG.
     */
    public boolean checkLocationService() {
        return checkLocationService(getLocationPermissionName());
    }

    public boolean checkLocationService(String permissionName) {
        return checkLocationService(this, permissionName);
    }

    public boolean checkLocationService(BaseActivity baseActivity, String permissionName) {
        return checkLocationService(TAG, baseActivity, permissionName);
    }

    /**
     * A new GPSTracker is made on each call. Returns true only when location can be obtained and
     * the permission step passes; when it cannot be obtained the tracker's settings alert is shown
     * and false is returned.
     */
    public boolean checkLocationService(String TAG, BaseActivity baseActivity, String permissionName) {
        // create class object
        gps = new GPSTracker(baseActivity);
        // Check if GPS enabled
        if (gps.canGetLocation()) { // gps enabled
            return requestLocationPermission(TAG, baseActivity, permissionName);
        } else {
            // Can't get location.
            // GPS or network is not enabled.
            // Ask user to enable GPS/network in settings.
            gps.showSettingsAlert();
        }
        return false;
    }

    /**
     * Below API 31, a missing permission is requested with request code 1 and false is returned;
     * the answer arrives in onRequestPermissionsResult case 1, which only logs it. From API 31
     * true is returned without any check.
     */
    private boolean requestLocationPermission(String TAG, BaseActivity baseActivity, String permissionName) {
        Log.d(TAG, "requestLocationPermission");
        log_dataTransfer.debug(TAG + " : requestLocationPermission");
        int permissionCheck = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.d(TAG, "device with Android-M");
            log_dataTransfer.debug(TAG + " device with Android-M");
            permissionCheck = baseActivity.checkSelfPermission(permissionName);
            Log.d(TAG, "check permission(" + permissionName + ") status : " + permissionCheck);
            log_dataTransfer.debug(TAG + " : check permission(" + permissionName + ") status : " + permissionCheck);
            // permission not granted?
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "permission not granted, request for permission");
                log_dataTransfer.debug(TAG + " : permission not granted, request for permission");
                Log.d(TAG, "permission : " + permissionName + " :: requestCode: 1");
                log_dataTransfer.debug(TAG + " : permission : " + permissionName + " :: requestCode: 1");
                baseActivity.requestPermissions(new String[]{permissionName}, 1);
                return false;
            }
        } else {
            Log.d(TAG, "device without Android-M");
            log_dataTransfer.debug(TAG + " : device without Android-M");
        }
        return true;
    }

    // Logs the result once the user accepts or denies a permission request
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An interrupted request delivers empty arrays; they are logged as invalid and no case
        // runs.
        log_dataTransfer.debug(TAG + " : onRequestPermissionsResult : requestCode : " + requestCode + ((grantResults != null && permissions != null && grantResults.length != 0
                && permissions.length != 0) ? "" : " permissions or grantResults is not valid "));
        if ((grantResults != null && permissions != null && grantResults.length != 0
                && permissions.length != 0)) {
            switch (requestCode) {
                case RequestIdentifier.REQUEST_NEARBY_DEVICE:
                    // Only the first result is read, which belongs to BLUETOOTH_CONNECT, the first
                    // permission requested; a grant continues with the Bluetooth enable step.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission granted");
                        isEnableBluetoothPermission(BaseActivity.this);
                    } else {
                        log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission denied");
                    }
                    break;

                case 1:
                    // The location request result is only logged; nothing else reacts to it here.
                    addPermissionStatusIntoLog(TAG, permissions, " permission ".concat(grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Example line: [android.permission.ACCESS_FINE_LOCATION] permission granted, written both to
     * Logcat and to api_log.
     */
    protected void addPermissionStatusIntoLog(String TAG, String[] permissionNames, String permissionStatus) {
        Log.d(TAG, Arrays.toString(permissionNames) + permissionStatus);
        log_dataTransfer.debug(TAG + " : " + Arrays.toString(permissionNames) + permissionStatus);
    }

    // Closes the activities when the location permission was revoked while the app was in background
    private void checkApplicationPermissions() {
        SharedPreferences sharedPreferences = getSharedPreferences("PermissionStatus", Context.MODE_PRIVATE);
        // The mode defaults to AppStart before any onPause has saved it, and then no comparison is
        // made.
        String applicationMode = sharedPreferences.getString("ApplicationMode", "AppStart");
        if (applicationMode.equals("AppBackground")) {
            // The saved status defaults to 0 when none was stored.
            int previousLocationPermissionStatus = sharedPreferences.getInt("LocationPermissionStatus", 0);

            int currentLocationPermissionStatus = checkSelfPermission(getLocationPermissionName());
            // Granted is 0 and denied is -1, so a permission saved as granted and now denied gives
            // -1 < 0 and closes the screens; a grant since the last pause does not.
            if (currentLocationPermissionStatus < previousLocationPermissionStatus) {
                finish();
                ApplicationMgmt.closeTabbedActivity();
            }
        }
    }

    /**
     * Cancels, with interruption, only tasks whose status is RUNNING; pending or finished tasks
     * and null entries are skipped, and any exception is swallowed.
     */
    public static void destroyAsync(AsyncTask... asyncObjs) {
        try {
            if (asyncObjs != null) {
                for (AsyncTask asyncObj : asyncObjs) {
                    if (asyncObj != null) {
                        if (asyncObj.getStatus() == AsyncTask.Status.RUNNING) {
                            asyncObj.cancel(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tells GS435ScaleService to disconnect, remove the bond and stop scanning, then closes the
     * scale screens that fit the caller's type; only the first matching branch runs.
     */
    public void gattGS435Disconnect(BaseActivity baseActivity) {
        log.debug("ScaleReconnect", "Scalereconnect => ScaleConnectionStatus GATT DIsconnect");

        Intent getscaleservice = new Intent(baseActivity, GS435ScaleService.class);
        getscaleservice.putExtra("DisconnectRemoveBondStopScanning", true);
        startService(getscaleservice);

        if (baseActivity instanceof ScaleUserAssignAndCreate) {
            ApplicationMgmt.closescaleUserAssignAndCreate();
        } else if (baseActivity instanceof ScaleUserAllocation) {
            ApplicationMgmt.closescaleUserAllocation();
            ApplicationMgmt.closeDeviceAddWeightSettingActivityLevel();
            ApplicationMgmt.closescaleUserAssignAndCreate();
            // When no GS435 settings screen is open the user is sent to ScaleInstruction;
            // otherwise that settings screen is closed.
            if (ApplicationMgmt.scaleGS435Settings == null) {
                Intent intent = new Intent(baseActivity, ScaleInstruction.class);
                startActivity(intent);
            } else {
                ApplicationMgmt.closescaleGS435Settings();
            }
        } else if (baseActivity instanceof ScaleExistingUserAssignPin) {
            ApplicationMgmt.closescaleUserExistingPin();
            ApplicationMgmt.closescaleUserAssignAndCreate();

        } else if (baseActivity instanceof Bf800UserAllocationLimitList) {
            ApplicationMgmt.closeBf800UserAllocationLimit();
            ApplicationMgmt.closescaleGS435Settings();

        } else if (baseActivity instanceof Bf800ImperialUnitSelectionList) {
            ApplicationMgmt.closescaleBf800ImperialUnitSelectionList();
            ApplicationMgmt.closescaleGS435Settings();

        } else if (baseActivity instanceof Bf800DeviceInformation) {
            ApplicationMgmt.closescaleBf800DeviceInformation();
            ApplicationMgmt.closescaleGS435Settings();

        } else if (baseActivity instanceof GS435ScaleSetting) {
            ApplicationMgmt.closescaleGS435Settings();
        }
    }

    /**
     * Builds the token request body as a JSON string from the session's email, encrypted password
     * and final identifier. CurrentAccessToken is added only when isForRefreshToken is false;
     * otherwise the second argument is not used.
     */
    protected String getAccessTokenJsonData(boolean isForRefreshToken, String accessTokenOrRefreshToken) {
        String jsonData = "{\"UserName\":\"" + Constants.EMAIL_ID + "\",";
        jsonData += "\"Password\":\"" + Constants.encryptedPassword + "\",";
        jsonData += "\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\",";
        jsonData += "\"LoginPlatform\":\"Android\"";
        if (!isForRefreshToken) {
            jsonData += ",\"CurrentAccessToken\":\"" + accessTokenOrRefreshToken + "\"";
        }
        jsonData += "}";
        return jsonData;
    }

    /**
     * Marks BaseBroadcastReceiver instances as registered.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The flag is set before registration so unregisterReceiver later knows to pass this
        // receiver on.
        if (receiver instanceof BaseBroadcastReceiver) {
            BaseBroadcastReceiver baseBroadcastReceiver = (BaseBroadcastReceiver) receiver;
            baseBroadcastReceiver.setRegister(true);
        }
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }

    }

    /**
     * The flag form used from API 33 marks BaseBroadcastReceiver instances as registered too.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (receiver instanceof BaseBroadcastReceiver) {
            ((BaseBroadcastReceiver) receiver).setRegister(true);
        }
        // Registers with the caller's flags unchanged, after marking a BaseBroadcastReceiver as
        // registered.
        return super.registerReceiver(receiver, filter, flags);
    }

    /**
     * Unregisters a BaseBroadcastReceiver only if it is still registered.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Other receivers are always passed on; a BaseBroadcastReceiver whose flag is already
        // false is skipped, so a repeated unregister does not reach the platform, which throws for
        // a receiver that is not registered.
        boolean processUnregister = true;
        if (receiver instanceof BaseBroadcastReceiver) {
            BaseBroadcastReceiver baseBroadcastReceiver = (BaseBroadcastReceiver) receiver;
            processUnregister = baseBroadcastReceiver.isRegister();
        }
        if (processUnregister) {
            super.unregisterReceiver(receiver);
            if (receiver instanceof BaseBroadcastReceiver) {
                BaseBroadcastReceiver baseBroadcastReceiver = (BaseBroadcastReceiver) receiver;
                baseBroadcastReceiver.setRegister(false);
            }
        }
    }

    /**
     * this method to display progress dialog in safe way
     */
    public boolean show(String methodName, Object object) {
        // Only a ProgressDialog is shown; other objects and null are ignored. The result is false
        // on every path, and an exception is logged together with the finishing and destroyed
        // state.
        try {
            if (object != null) {
                if (object instanceof ProgressDialog) {
                    ProgressDialog dialog = (ProgressDialog) object;
                    dialog.show();
                }
            }
        } catch (Exception e) {
            log.error(TAG + methodName + "_show==> isFinishing:" + isFinishing() + ", isDestroyed:" + isDestroyed());
        }
        return false;
    }

    /**
     * this method to dismiss progress dialog in safe way
     */
    public boolean dismiss(String methodName, Object object) {
        // Returns true for a ProgressDialog while this screen is neither finishing nor destroyed,
        // even when it was not showing; null, other types, a closing screen or an exception give
        // false.
        try {
            if (object != null && !isFinishing() && !isDestroyed()) {
                if (object instanceof ProgressDialog) {
                    ProgressDialog dialog = ((ProgressDialog) object);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            log.error(TAG, methodName + "_dismiss", e);
        }
        return false;
    }

    /**
     * Acts only when the scale type is BF720, ignoring case: a null instance is created for the
     * activity, an existing one re-registers its notifications with it. Other types return the
     * argument unchanged, so callers must keep the returned value.
     */
    protected BleApiForNewScale checkBF720ConnectionStatus(String currentScaleType, BleApiForNewScale bleApiForNewScale, Activity activity) {
        if ("BF720".equalsIgnoreCase(currentScaleType)) {
            if (bleApiForNewScale == null) {
                bleApiForNewScale = new BleApiForNewScale(activity);
            } else {
                bleApiForNewScale.registerForNotifications(activity);
            }
        }
        return bleApiForNewScale;
    }

    /**
     * Same rule as the BF720 method above, for the SBF73 scale type and its own API class.
     */
    protected BleApiForNewScaleSBF73 checkSBF73ConnectionStatus(String currentScaleType, BleApiForNewScaleSBF73 bleApiForNewScaleSBF73, Activity activity) {
        if ("SBF73".equalsIgnoreCase(currentScaleType)) {
            if (bleApiForNewScaleSBF73 == null) {
                bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(activity);
            } else {
                bleApiForNewScaleSBF73.registerForNotifications(activity);
            }
        }
        return bleApiForNewScaleSBF73;
    }

    /**
     * A null activity does nothing; without a focused view a new unattached View supplies the
     * window token.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus == null) {
                currentFocus = new View(activity);
            }
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Reports only whether the device has Bluetooth LE hardware; no permission is checked, and an
     * exception gives false.
     */
    public boolean btPermissionStatus(Activity activity) {
        try {
            return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * The result arrives in onRequestPermissionsResult as 1025. Only the first grant result is
     * read there; a grant continues with the Bluetooth enable step.
     */
    public void nearByDeviceRequestPermission(Activity activity) {
        try {
            // Both Bluetooth permissions are requested together under REQUEST_NEARBY_DEVICE.
            activity.requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                    }, RequestIdentifier.REQUEST_NEARBY_DEVICE);
        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Only BLUETOOTH_CONNECT is checked; a null activity or an exception gives false.
     */
    public boolean isNearByDeviceStatus(Activity activity) {
        try {
            if (activity != null &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            log.error(TAG + " isNearByDeviceStatus - error:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Defaults to asking the user to enable Bluetooth when it is off.
     */
    public boolean isEnableBluetoothPermission(Activity activity) {
        return isEnableBluetoothPermission(activity, false);
    }

    /**
     * Returns true when the adapter exists and is on. Otherwise, unless skipped, the enable
     * request is started from this screen, not from the activity passed in, so its result reaches
     * this screen's onActivityResult; false is returned. A null skip flag throws inside the try
     * and also gives false.
     */
    public boolean isEnableBluetoothPermission(Activity activity, Boolean skipRequestBTEnableAlert) {
        try {
            // found that device with bluetooth
            BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                return true;
            }
            // user disabled Bluetooth
            if (!skipRequestBTEnableAlert) {
                Constants.isBluetoothOpenedRecently = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
            }
        } catch (Exception e) {
            log.error(TAG + " nearByDeviceRequestPermission - error:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Single source for the location permission read by onPause, checkApplicationPermissions and
     * the default checkLocationService overload, so an override here changes all three.
     */
    public String getLocationPermissionName() {
        return  Manifest.permission.ACCESS_FINE_LOCATION;
    }
}
