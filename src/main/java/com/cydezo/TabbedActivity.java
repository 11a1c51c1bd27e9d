/*
 * Hosts the app's main screen: a navigation drawer whose four entries swap the overview,
 * medication, more and settings fragments in one container, while the activity also runs
 * background synchronization for logged-in users and drives several Bluetooth health devices.
 * Synchronization is a chain started by connectivity changes or the auto-sync result:
 * CheckServerTime, then CheckSyncVersion (retrying on failure), then either a one-off login sync
 * or checkUserSynchSettings, which starts a Timer that calls Synchronization repeatedly. The GS435
 * scale is driven by service intents and answered through the receiverGS435Scale broadcast
 * receiver, the BF720 and SBF73 scales through helper objects, and other devices through
 * @Subscribe event-bus handlers that show a progress dialog and hold a wake lock during transfers.
 * Receivers and bus registrations are added in onStart/onResume and removed in onPause/onDestroy,
 * and much of the shared state lives in static Constants fields.
 */
package com.cydezo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.GetValidateUserDetails;
import com.obbetia.connect.healthmanager.core.json.UserSynchronizationSettings;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.core.webservices.CheckServerTimeService;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.GetValidateUserService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnenor.bleapi.BF720ScaleService;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.dalnenor.bleapi.SBF73ScaleService;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.dalnenor.bleapi.events.BM67DeviceConnected;
import com.dalnenor.bleapi.events.BM67DeviceDisconnected;
import com.dalnenor.bleapi.events.BM76DeviceBonded;
import com.dalnenor.bleapi.events.BM76DeviceConnected;
import com.dalnenor.bleapi.events.BM76DeviceDisconnected;
import com.dalnenor.bleapi.events.BM81DeviceBonded;
import com.dalnenor.bleapi.events.NewScalePostEvent.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetUnknownMeasurement;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetUserList;
import com.dalnenor.bleapi.events.NewScalePostEvent.ReceivedMeasurement;
import com.dalnenor.bleapi.events.Po60DeviceDisconnected;
import com.dalnenor.bleapi.events.PoDeviceConnected;
import com.dalnenor.bleapi.events.PulseOxiDeviceBonded;
import com.dalnenor.bleapi.events.SBC53DeviceConnected;
import com.dalnenor.bleapi.events.SBC53DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM37DeviceConnected;
import com.dalnenor.bleapi.events.SBM37DeviceDisconnected;
import com.dalnenor.bleapi.events.SBM67DeviceBonded;
import com.dalnenor.bleapi.events.SBM67DeviceConnected;
import com.dalnenor.bleapi.events.SBM67DeviceDisconnected;
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.dalnenor.bleapi.events.TemperatureDeviceBonded;
import com.dalnenor.bleapi.events.TemperatureDeviceDisconnected;
import com.dalnenor.bleapi.events.UserNotFoundOnScale;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.controls.PinDialog;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.medication.MedicationDataListFragment;
import com.cydezo.healthcoach.more.MoreListViewFragment;
import com.cydezo.healthcoach.overview.OverviewScreenNew;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.healthcoach.services.ApplicationStatusService;
import com.cydezo.healthcoach.services.NotificationCheckService;
import com.cydezo.healthcoach.settings.SettingsListViewFragment;
import com.cydezo.healthcoach.settings.Synchronization;
import com.cydezo.util.AppRater;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BaseBroadcastReceiver;
import com.cydezo.util.BaseFragmentActivity;
import com.cydezo.util.BleApi;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mBleApi field and the helpers checkLocationService, isNearByDeviceStatus,
 * nearByDeviceRequestPermission, isEnableBluetoothPermission, updateActiveUser, makeGuestuser,
 * deleteUser, updateAccountSettings, manageHistory and addPermissionStatusIntoLog are not declared
 * in this class, so they come from BaseFragmentActivity or its ancestors.
 */
public class TabbedActivity extends BaseFragmentActivity {
    /**
     * Result codes of CheckServerTime.doInBackground; a parse or network failure returns 9
     * instead. Only SERVER_TIME_NOT_OK changes what onPostExecute does (an extra error dialog);
     * every result then continues with CheckSyncVersion.
     */
    private final int SERVER_TIME_OK = 2;
    private final int SERVER_TIME_NOT_OK = 3;
    private final Logger log = LoggerFactory.getLogger(TabbedActivity.class);
    /**
     * Named logger "api_log", used here only for permission-request results so they are kept apart
     * from the class logger.
     */
    private final Logger log_dataTransfer = LoggerFactory.getLogger("api_log");
    /**
     * Retry timer for CheckSyncVersion: created when a check returns 9, and cancelled and cleared
     * as soon as a check returns anything else.
     */
    Timer timer2;
    private String TAG = TabbedActivity.class.getSimpleName();
    /**
     * Value of the "From" launch extra, 0 when the extra is absent; onCreate runs the code-lock
     * check only when it is 1.
     */
    private int from = 0;
    public DrawerLayout mDrawerLayout = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private List<SideBarListItem> listItems = null;
    private SideBarListAdapter leftDrawerAdapter = null;
    private ListView leftDrawer = null;
    /**
     * Timer and task of the repeating background sync built by runSyncBackground. Several
     * receivers and status branches cancel them; a cancelled Timer cannot be scheduled again,
     * which is why runSyncBackground always creates a new one.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Index of the drawer entry last chosen, matching the switch in the drawer click listener (0
     * Home, 1 Medication, 2 More, 3 Settings). onDrawerSlide only tracks the drawer state while it
     * is 0, and onBackPressed resets it to 0.
     */
    private int currentFragmentPosition = 0;
    Handler mHandler = new Handler();
    private ProgressDialog progressDialog = null;
    /**
     * Captured while the object is constructed and overwritten in onAS80DeviceConnected just
     * before the screen is forced to portrait, so the AS80 disconnect and transfer-finished
     * handlers can restore whatever orientation was requested before.
     */
    private int requestedOrientation = getRequestedOrientation();
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Shared by the AS80, temperature and BM76 handlers: a connect or bond event sets it false,
     * and a finish handler that sees false restarts scanning. Only the AS80 transfer-finished and
     * temperature finished handlers set it back to true.
     */
    private boolean isStartScanCalled = false;
    /**
     * Set from the ApplicationStatusReceiver extra or forced true by ScreenOffReceiver; whenever
     * it becomes true the sync timer is cancelled.
     */
    private boolean isInBackgroundMode = false;
    private BroadcastReceiver mDataConnectivityChangeListener = null;
    public static String APPLICATION_STATUS_ACTION = "com.obbetia.connect.healthmanager.TabbedActivity.ApplicationStatusReceiver";
    private ApplicationStatusReceiver applicationStatusReceiver = new ApplicationStatusReceiver();
    private ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
    private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
    private ProgressDialogHideReceiver progressDialogHideReceiver = new ProgressDialogHideReceiver();
    private SharedPreferences scaleBatteriesSharedPreferences = null;
    private SharedPreferences synchronizationPreferences = null;
    private MoreListViewFragment mMoreListViewFragment;
    private SettingsListViewFragment mSettingsListViewFragment;
    private MedicationDataListFragment mMedicationDataListFragment;
    /**
     * Copied from the "FirstTimeSynchronization" preference by
     * runSyncBackgroundForDownloadOnlyTables; GetDownloadOnlyTablesTask shows its blocking
     * progress dialog only while it is true and clears it when the download ends with 0 or 1.
     */
    private boolean isFirstTime = false;
    /**
     * Gate for the sync TimerTask: a tick runs only when it is true, sets it false while it works
     * and restores it once the user-settings row was found. CheckUserTask sets it true again
     * before recreating the timer after a password re-entry.
     */
    private boolean isCompleted = true;
    /**
     * Ensures the guest download of read-only tables is started at most once per activity
     * instance, on the first connectivity broadcast that reports a connection.
     */
    private boolean isGuestSyncCompleted = false;
    /**
     * Sync period in seconds for scheduleAtFixedRate; stays 10 until a SyncTimeInterval value is
     * read from UserSyncSettings. Example: 10 gives a 10000 ms period, 300 gives 300000 ms.
     */
    private int seconds = 10;
    private ProgressDialog syncProgressDialog = null;
    public static final String EXTENDED_BLUETOOTH_STATE_CHANGED_ACTION = "android.bluetooth.adapter.action.STATE_CHANGED";
    private NfcAdapter mNfcAdapter = null;
    private AlertDialog alertDialog;
    private boolean isDrawerOpen = false;
    /**
     * Last slide offset seen by onDrawerSlide, compared with the new offset to tell opening from
     * closing.
     */
    private float drawerOffset = 0f;
    private OverviewScreenNew mOverviewScreen;
    private SettingsDataHelper mSettingsDataHelper = null;
    private GewichtDataHelper gewichtDataHelper;
    private Gson gson;
    private EditText ed_Password;
    /**
     * Most recent transaction; every navigation method begins a fresh one, so this field only
     * holds the last transaction built.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * The "ConnectionPreferences" store, also opened by parseData; holds flags such as
     * IsOfflineLogin, IsFreshLogin, the BF720/SBF73 connection status and the GS435 MAC address.
     */
    private SharedPreferences sharedPreferences = null;

    private ProgressDialog mProgressDialog;
    private DeviceDataHelper mDeviceDataHelper;

    /**
     * BF720 and SBF73 helpers, created on demand by the checkAndConnect methods or the
     * unknown-measurement dialog; onResume and onPause register and unregister them for
     * notifications only when they already exist.
     */
    public BleApiForNewScale bleApiForNewScale;
    public BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;
    /**
     * Async tasks that each send one command to GS435ScaleService; before a new one is created,
     * BaseActivity.destroyAsync is called on the previous instance.
     */
    private WriteUserControlPoint writeUserControlPoint;
    private GS435TakeMeasurement gs435TakeMeasurement;

    /**
     * Height and user index of the current user as read from the scale's user list by
     * setScaleCurrentUserData; used when the app adopts the scale's data after a
     * database-increment mismatch.
     */
    private DeviceClientDetails scaleUserData;
    /**
     * PIN prompt built by EnterPinDialog; dismissed in onPause together with alertDialogGS435.
     */
    private AlertDialog pinAlertDialog;
    private WriteUserOnGS435 writeUserOnGS435;
    /**
     * True while a new scale user is being created through createUserAndTakeMeasurement. While
     * set, consent-code responses are ignored and an update-user-data response triggers a
     * measurement; checkAndConnectScaleGS435 and receiveUserList set it back to false.
     */
    private boolean isForCreateUser;

    /**
     * Main-thread handlers for the delayed reconnects posted by onDisConnectDevice; a new handler
     * is created on each event.
     */
    private Handler handlerForBF720ReCoonectDevice;
    private Handler handlerForSBF73ReCoonectDevice;

    /**
     * Reconnect attempt for the BF720 scale, posted 700 ms after a DisConnectDevice event with an
     * empty device name; it reruns the same decision logic that onResume uses.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkAndConnectBF720();
        }
    };

    /**
     * SBF73 counterpart, posted 700 ms after a DisConnectDevice event named "SBF73".
     */
    Runnable runnableSbf73 = new Runnable() {
        @Override
        public void run() {
            checkAndConnectSBF73();
        }
    };

    /**
     * Builds the toolbar, drawer and first fragment, prepares BLE and the data helpers, chooses
     * the guest or logged-in start-up path, creates but does not register the connectivity
     * receiver, starts the notification alarm, and finally runs the code-lock check when launched
     * with From = 1. Receivers are registered later in onStart and onResume, so anything they use
     * must already be set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        mainToolbar.setVisibility(View.VISIBLE);
        ImageView ivInfo = (ImageView) mainToolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView tvSave = (TextView) mainToolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);
        if (mainToolbar != null) {
            setSupportActionBar(mainToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Screen-bright wake lock acquired by the device connected/bonded handlers and released by
        // the disconnect/finished handlers and onPause. A WakeLock is reference-counted by
        // default, so isHeld stays true until releases match the number of acquires.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WakeUp");
        scaleBatteriesSharedPreferences = getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);

        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        mDeviceDataHelper = new DeviceDataHelper(TabbedActivity.this);
        gewichtDataHelper = new GewichtDataHelper(TabbedActivity.this);
        mSettingsDataHelper = new SettingsDataHelper(TabbedActivity.this);

        // BLE setup only runs on hardware with the LE feature. If Bluetooth is off or unsupported
        // the exceptions are logged and mBleApi stays null, which is why later code null-checks
        // it; onResume and the Bluetooth-on receiver try again.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                mBleApi = BleApi.getInstance(getApplicationContext());
                // Transfer mode 1 is set whenever the BleApi instance is first obtained, here, in
                // onResume or on Bluetooth on; navigation later switches it to 2 for the overview
                // and 0 for the other screens.
                mBleApi.setScaleDataTransferMode(1);
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled. : " + e.getMessage());
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported. : " + e.getMessage());
                e.printStackTrace();
            }
        }

        mOverviewScreen = new OverviewScreenNew();
        mMoreListViewFragment = new MoreListViewFragment();
        mMedicationDataListFragment = new MedicationDataListFragment();
        mSettingsListViewFragment = new SettingsListViewFragment();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.blank,
                R.string.blank) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (currentFragmentPosition == 0) {
                    // Detects the drawer's direction from consecutive offsets: while closed, a
                    // growing offset marks it open; while open, a shrinking one marks it closed,
                    // and the options menu is rebuilt once per change. Example: 0.1 then 0.3 flips
                    // to open; 0.3 then 0.2 flips back to closed.
                    if (!isDrawerOpen && drawerOffset < slideOffset) {
                        isDrawerOpen = true;
                        invalidateOptionsMenu();
                    } else if (isDrawerOpen && drawerOffset > slideOffset) {
                        isDrawerOpen = false;
                        invalidateOptionsMenu();
                    }
                    drawerOffset = slideOffset;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The list is filled before the adapter is built because the adapter keeps this same list
        // object; later refills clear and re-add into it, so notifyDataSetChanged is enough to
        // redraw.
        prepareLeftDrawerData();

        leftDrawer = (ListView) findViewById(R.id.left_drawer);
        leftDrawerAdapter = new SideBarListAdapter(TabbedActivity.this,
                R.layout.list_item_new_with_image, listItems);
        leftDrawer.setAdapter(leftDrawerAdapter);
        leftDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View clickedView, int position, long arg3) {
                // Positions follow the order in prepareLeftDrawerData; changing that order
                // requires changing these cases too.
                switch (position) {
                    case 0: // Home
                        onHomeClick();
                        break;
                    case 1: // Medication
                        onMedicationClick();
                        break;
                    case 2: // More
                        onMoreClick();
                        break;
                    case 3:
                        onSettingsClick();
                        break;

                }
                // The menu is rebuilt 100 ms later, after the fragment transaction committed by
                // the chosen handler has had time to run, so menu state matches the new screen.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        invalidateOptionsMenu();
                    }
                }, 100);

                mDrawerLayout.closeDrawer(leftDrawer);
            }
        });

        // Applies Constants.LANGUAGE and rebuilds the drawer labels in that language before the
        // first layout pass.
        changeLocale();

        // On recreation the fragment manager restores its own fragments, so the overview is only
        // added on a fresh start; adding it again would place a second copy in the container.
        if (savedInstanceState == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            fragmentTransaction.commit();
        }
        // Guests only get their sync flags set here; the download of read-only tables itself
        // starts from the connectivity receiver once a connection is reported.
        if (Constants.IS_GUEST) {
            try {
                runSyncBackgroundForDownloadOnlyTables();
            } catch (Exception e) {
                Log.e(TAG, "onCreate()", e);
                log.error("onCreate() - ", e);
            }
        } else if (Constants.IS_GUEST == false && haveInternet() == false) {
            // A logged-in user without network is told once about offline login: the
            // IsOfflineLogin flag is cleared before the dialog is shown, so later launches skip
            // it.
            if (sharedPreferences != null && sharedPreferences.contains("IsOfflineLogin") && sharedPreferences.getBoolean("IsOfflineLogin", false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("IsOfflineLogin", false);
                editor.commit();
                showError(getResources().getString(R.string.offline_login_information_message));
            }
        }

        // Reacts to connectivity broadcasts while registered (onResume to onPause). A connection
        // for a guest starts the read-only table download once; a connection for a logged-in user
        // starts the server-time check chain, or cancels the sync timer if haveInternet still
        // reports no network; a lost connection, or a guest already handled, marks the guest sync
        // as completed.
        mDataConnectivityChangeListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the connectivity action is handled; EXTRA_NO_CONNECTIVITY defaults to
                // false, meaning connected, when the extra is absent.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    if (noConnectivity == false && Constants.IS_GUEST == true && isGuestSyncCompleted == false) {
                        isGuestSyncCompleted = true;
                        Constants.isGuestUserSynchronizationCompleted = false;
                        if(haveInternet()) {
                            // Runs on the thread pool so it does not queue behind other AsyncTasks
                            // on the default serial executor.
                            GetDownloadOnlyTablesTask getDownloadOnlyTablesTask = new GetDownloadOnlyTablesTask();
                            getDownloadOnlyTablesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else if (noConnectivity == false && Constants.IS_GUEST == false) {
                        if (haveInternet()) {
                            callServerTimeCheckForSync();
                        } else {
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }

                            if (timerTask != null) {
                                timerTask.cancel();

                            }
                        }
                    } else {
                        Constants.isGuestUserSynchronizationCompleted = true;
                    }

                }
            }

        };
        Utilities.checkAddedBluetoothDevices();

        try {
            // The rating prompt is offered only on the first launch of the process; the static
            // flag is cleared so later activity instances skip it.
            if (Constants.isFirstTimeLaunch == true) {
                AppRater.rateApplication(TabbedActivity.this);
                Constants.isFirstTimeLaunch = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(TAG + " :: onCreate() :: rateApplication", e);
        }
        // Schedules the repeating notification check and also runs it once right away.
        startNotificationCheckService();

        Bundle arg = getIntent().getExtras();

        if (arg != null && arg.containsKey("From")) {
            from = arg.getInt("From");

        }

        // Only a launch with From = 1 runs the code-lock check, which in turn leads to the
        // NFC/Bluetooth prompts; other launches reach neither from here.
        if (from == 1) {
            try {
                checkForCodeLock();
            } catch (Exception e) {
                e.printStackTrace();
                log.error(TAG + " :: onCreate() :: checkForCodeLock", e);
            }
        }

        if (Constants.IS_GUEST == false) {
            // Copies the stored auto-sync switches into Constants, for logged-in users only.
            setUserAutomaticSyncSettings();
        }

        // Registers this instance globally; onDestroy clears the reference again.
        ApplicationMgmt.setTabbedActivity(this);
    }

    /**
     * Hides the shared transfer progress dialog if it is visible; used by the GS435 user-list and
     * register-user handlers.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Decides which radio prompt to show after login or the PIN check. An NFC prompt wins when NFC
     * devices are added, NFC is off and the prompt was not shown recently; otherwise, if Bluetooth
     * devices are added and the Bluetooth prompt was not shown recently, S (Android 12) and later
     * go through the nearby-devices permission, while older versions check location services when
     * the adapter is on or ask to enable Bluetooth.
     */
    private void checkNfcBLEStatus() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(TabbedActivity.this);

        if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !Constants.isNfcOpenedRecently && Constants.isNfcDevicesAdded) {

            showAlertDialog();

        }
        else if (Constants.isBluetoothDevicesAdded == true && Constants.isBluetoothOpenedRecently == false) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                if(isNearByDeviceStatus(TabbedActivity.this)){
                    log.debug("TabbedActivity: checkNfcBLEStatus isNearByDeviceStatus permission on");
                    isEnableBluetoothPermission(TabbedActivity.this);
                }else{
                    log.debug("TabbedActivity: checkNfcBLEStatus isNearByDeviceStatus ask permission");
                    nearByDeviceRequestPermission(TabbedActivity.this);
                }

            }else{
                BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter bAdapter = manager.getAdapter();
                if (bAdapter != null && bAdapter.isEnabled()) {
                    checkLocationService(TabbedActivity.this);

                } else {
                    // Marking the prompt as shown before starting the request keeps it from being
                    // raised again by the next caller; onActivityResult sets the same flag
                    // whatever the result.
                    Constants.isBluetoothOpenedRecently = true;
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                }
            }

        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * For guests: flags a background sync and records whether the read-only tables were ever
     * downloaded. A missing "FirstTimeSynchronization" preference counts as true, so a fresh
     * install shows the blocking progress dialog during its first download.
     */
    public void runSyncBackgroundForDownloadOnlyTables() {
        Constants.BACKGROUND_SYNC = true;
        synchronizationPreferences = getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
        if (synchronizationPreferences.getBoolean("FirstTimeSynchronization", true)) {
            isFirstTime = true;
        } else {
            isFirstTime = false;
        }

    }

    /**
     * First step of the logged-in sync chain: CheckServerTime, then CheckSyncVersion, then the
     * login sync or checkUserSynchSettings. Runs on the thread pool executor.
     */
    public void callServerTimeCheckForSync() {
        CheckServerTime checkServerTime = new CheckServerTime();
        checkServerTime.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the user to open NFC settings. The flag is set first so the prompt is not repeated;
     * choosing No falls through to the same Bluetooth and permission logic as checkNfcBLEStatus,
     * while Yes leaves Bluetooth for a later call.
     */
    private void showAlertDialog() {
        Constants.isNfcOpenedRecently = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
        builder.setTitle(getResources().getString(R.string.Alert_Header));
        builder.setMessage(getString(R.string.turn_on_NFC));
        builder.setPositiveButton(R.string.btn_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, RequestIdentifier.ENABLE_NFC);
                // Dismisses through the field assigned below, which already holds this dialog by
                // the time a button can be pressed.
                alertDialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.btn_No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.dismiss();
                if (Constants.isBluetoothDevicesAdded == true && Constants.isBluetoothOpenedRecently == false) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

                        if(isNearByDeviceStatus(TabbedActivity.this)){
                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                            isEnableBluetoothPermission(TabbedActivity.this);
                        }else{
                            log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                            nearByDeviceRequestPermission(TabbedActivity.this);
                        }

                    }else {
                        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                        BluetoothAdapter bAdapter = manager.getAdapter();
                        if (bAdapter != null && bAdapter.isEnabled()) {
                            checkLocationService(TabbedActivity.this);

                        } else {
                            Constants.isBluetoothOpenedRecently = true;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                        }
                    }
                }
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a simple alert with one OK button; used for the user-facing error messages in this
     * class.
     */
    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
        builder.setTitle(R.string.Alert_Header);
        builder.setMessage(message);

        builder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Check user synchronization settings
     */

    public void checkUserSynchSettings() {
        // Starts or stops the background sync timer from the user's UserSyncSettings row, and only
        // while some network is available. The timer runs when auto-sync is on and the current
        // network type is allowed: Wireless above 0 with Wi-Fi up, or MobileDataConnection above 0
        // with mobile data up. Example: Wireless = 1 and MobileDataConnection = 0 while only on
        // mobile data stops the timer. With auto-sync off or no row, the timer is left as it is.
        if (haveInternet()) {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            Cursor dataCursor = database.rawQuery("SELECT * FROM UserSyncSettings WHERE UserId=" + Constants.USER_ID, null);
            if (dataCursor.getCount() > 0 && dataCursor.moveToFirst()) {
                if (dataCursor.getInt(dataCursor.getColumnIndex("IsAutoSync")) > 0) {
                    int drop = dataCursor.getInt(dataCursor.getColumnIndex("Wireless"));
                    int temp = dataCursor.getInt(dataCursor.getColumnIndex("MobileDataConnection"));

                    if ((drop > 0 && haveWifi()) || (temp > 0 && haveMobileDataConnection())) {
                        // The interval is read before runSyncBackground so the new timer is
                        // scheduled with it.
                        seconds = dataCursor.getInt(dataCursor.getColumnIndex("SyncTimeInterval"));
                        runSyncBackground();
                    } else {
                        if (timer != null && timerTask != null) {
                            timer.cancel();
                            timer.purge();
                            timerTask.cancel();
                        }
                    }
                }

            }
            dataCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Replaces any existing sync timer with a new one that fires at once and then every `seconds`
     * seconds. Each tick re-reads UserSyncSettings, stops itself when auto-sync has been switched
     * off, skips while a manual sync runs or the network is down, and otherwise calls
     * Synchronization.startSynchronization on the timer thread. Statuses 3, 4 and 5 stop the timer
     * and ask the user on the UI thread how to continue.
     */
    public void runSyncBackground() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // A tick that finds the gate closed does nothing, so no sync starts while the
                // previous run still holds it.
                if (isCompleted) {
                    isCompleted = false;

                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                    Cursor cursor = database.rawQuery("SELECT * FROM UserSyncSettings WHERE UserId="
                            + Constants.USER_ID, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // The refreshed interval only affects the next call to runSyncBackground;
                        // the running schedule keeps the period it was created with.
                        seconds = cursor.getInt(cursor.getColumnIndex("SyncTimeInterval"));

                        // Auto-sync was switched off since the timer started: the task cancels
                        // itself and the timer, and clears both fields so a later
                        // runSyncBackground starts from nothing.
                        if (cursor.getInt(cursor
                                .getColumnIndex("IsAutoSync")) <= 0) {
                            Constants.BACKGROUND_SYNC = false;
                            if (timerTask != null) {
                                timerTask.cancel();
                                timerTask = null;
                            }
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                        } else {
                            // A running manual sync suppresses this tick; the timer itself keeps
                            // running.
                            if (!Constants.IS_MANUAL_SYNC_RUNNING) {
                                if (haveInternet()) {
                                    Log.i(TAG, "SyncStart");
                                    Constants.BACKGROUND_SYNC = true;
                                    // Runs synchronously on the Timer thread, so the next tick
                                    // cannot start until it returns; the dialogs below are posted
                                    // to the UI thread with runOnUiThread.
                                    int status = new Synchronization(TabbedActivity.this).startSynchronization();
                                    // Status 3 (invalid user): the timer is stopped and a
                                    // non-cancelable password dialog is shown. An entered password
                                    // goes to CheckUserTask when online, which recreates the timer
                                    // on success; Cancel calls updateActiveUser.
                                    if (status == 3) { // invalid user
                                        if (timer != null && timerTask != null) {
                                            timer.cancel();
                                            timer.purge();
                                            timerTask.cancel();
                                        }

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    final Dialog dialog = new Dialog(TabbedActivity.this);
                                                    dialog.setContentView(R.layout.dialog_current_password);
                                                    dialog.setTitle(getString(com.dalnenor.bleapi.R.string.app_name));

                                                    ed_Password = (EditText) dialog.findViewById(R.id.edPassword);
                                                    Button buttonSet = (Button) dialog.findViewById(R.id.buttonSet);
                                                    Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);

                                                    buttonSet.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            // An empty or blank password does nothing and keeps
                                                            // the dialog open.
                                                            if (ed_Password.getText().toString().trim().length() > 0) {
                                                                dialog.dismiss();
                                                                if (haveInternet()) {
                                                                    CheckUserTask checkUserTask = new CheckUserTask();
                                                                    checkUserTask
                                                                            .execute(ed_Password.getText().toString());
                                                                } else {
                                                                    showError(getString(R.string.ServerRequest_Msg_Failed));
                                                                }

                                                            }
                                                        }
                                                    });
                                                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                            updateActiveUser();
                                                        }
                                                    });
                                                    dialog.setCancelable(false);
                                                    dialog.show();

                                                } catch (Exception e) {
                                                    Log.e(TAG, "runSyncBackground()", e);
                                                    log.error("runSyncBackground() - ", e);
                                                }
                                            }
                                        });

                                    } else if (status == 4) { // deleted user
                                        // Status 4 (deleted user): the timer is stopped and the
                                        // user may keep the profile locally as a guest or delete
                                        // it.
                                        if (timer != null && timerTask != null) {
                                            timer.cancel();
                                            timer.purge();
                                            timerTask.cancel();
                                        }

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
                                                    builder.setTitle(R.string.Alert_Header);
                                                    builder.setMessage(getResources()
                                                            .getString(R.string.Deleted_Profile_Web));
                                                    builder.setPositiveButton(R.string.Alert_btn_KeepProfile,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.dismiss();
                                                                    Constants.IS_GUEST = true;
                                                                    makeGuestuser();
                                                                    // After switching to guest, a visible settings
                                                                    // screen is replaced by a fresh instance; when it is
                                                                    // not visible only the cached instance is replaced,
                                                                    // so the next Settings click shows a new one.
                                                                    if (mSettingsListViewFragment != null && mSettingsListViewFragment.isAdded()) {
                                                                        mSettingsListViewFragment = new SettingsListViewFragment();
                                                                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                                                        fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mSettingsListViewFragment);
                                                                        fragmentTransaction.addToBackStack("SettingsListViewFragment");
                                                                        fragmentTransaction.commit();
                                                                    } else if (mSettingsListViewFragment != null) {
                                                                        mSettingsListViewFragment = new SettingsListViewFragment();
                                                                    }
                                                                }
                                                            });
                                                    builder.setNegativeButton(R.string.Alert_btn_DeleteProfile,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.dismiss();
                                                                    deleteUser();
                                                                    // The timer was already stopped above; calling
                                                                    // cancel again on a cancelled Timer or TimerTask has
                                                                    // no further effect.
                                                                    if (timer != null && timerTask != null) {
                                                                        timer.cancel();
                                                                        timer.purge();
                                                                        timerTask.cancel();
                                                                    }
                                                                }
                                                            });
                                                    builder.setCancelable(false);
                                                    AlertDialog alert11 = builder.create();
                                                    alert11.show();

                                                } catch (Exception e) {
                                                    Log.e(TAG, "runSyncBackground()", e);
                                                    log.error("runSyncBackground() - ", e);
                                                }
                                            }
                                        });

                                    } else if (status == 5) { // user locked
                                        // Status 5 (user locked): the timer is stopped, the
                                        // blocked-account message is shown, and updateActiveUser
                                        // runs when it is confirmed.
                                        if (timer != null && timerTask != null) {
                                            timer.cancel();
                                            timer.purge();
                                            timerTask.cancel();
                                        }

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
                                                    builder.setTitle(R.string.Alert_Header);
                                                    builder.setMessage(getResources().getString(R.string.Account_Blocked));
                                                    builder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            updateActiveUser();
                                                        }
                                                    });
                                                    builder.setCancelable(false);
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();

                                                } catch (Exception e) {
                                                    Log.e(TAG, "runSyncBackground()", e);
                                                    log.error("runSyncBackground() - ", e);
                                                }

                                            }
                                        });

                                    } else if (status == 0) { // synchronization successful
                                        // Status 0 (success) only clears the background-sync flag;
                                        // other statuses not handled here leave it as set above.
                                        Constants.BACKGROUND_SYNC = false;
                                    }

                                    Log.i(TAG, "SyncStop");

                                }

                            }
                        }
                        // Reopened only when the settings row existed; with no row the flag stays
                        // false and later ticks do nothing until CheckUserTask sets it again.
                        isCompleted = true;
                    }
                    cursor.close();
                    DatabaseManager.getInstance().closeDatabase();
                }

            }

        };
        // The first run starts immediately (delay 0), then every seconds × 1000 ms; with the
        // default of 10 that is every 10000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, (seconds * 1000));
    }

    /**
     * True only when the mobile network entry exists and reports connected; used to honour the
     * MobileDataConnection setting.
     */
    private boolean haveMobileDataConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ninternetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ninternetInfo != null && ninternetInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check for the Wi-Fi network, used for the Wireless setting.
     */
    private boolean haveWifi() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ninternetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ninternetInfo != null && ninternetInfo.isConnected()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Shows the overview without a back-stack entry, so Back from the overview finishes the
     * activity. When the overview was not already visible, BLE transfer mode 2 is set and any
     * current connection is forced closed before the swap.
     */
    public void onHomeClick() {
        currentFragmentPosition = 0;
        if (mOverviewScreen == null) {
            mOverviewScreen = new OverviewScreenNew();
        }
        // Only if the OverviewScreen is not added
        if (!mOverviewScreen.isAdded()) {

            if (mBleApi != null) {
                mBleApi.setScaleDataTransferMode(2);
                mBleApi.forceDisconnect();
            }

            // Create and start a new FragmentTransaction
            fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Replace the current Fragment with the OverviewScreen
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);

            // Commit the transcation
            fragmentTransaction.commit();
        }
    }

    /**
     * Same swap to the overview as onHomeClick but leaves the BLE mode and connection alone;
     * onResume uses it when returning with the activity, blood-pressure or tab flags set.
     */
    public void onHomeClickForActivityAndBP() {
        currentFragmentPosition = 0;
        if (mOverviewScreen == null) {
            mOverviewScreen = new OverviewScreenNew();
        }
        // Only if the OverviewScreen is not added
        if (!mOverviewScreen.isAdded()) {

            // Create and start a new FragmentTransaction
            fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Replace the current Fragment with the OverviewScreen
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);

            // Commit the transcation
            fragmentTransaction.commit();
        }
    }

    /**
     * Overview swap used when returning with the pulse-oximeter flag; it also leaves the BLE state
     * alone.
     */
    public void onHomeClickForPulse() {
        currentFragmentPosition = 0;
        if (mOverviewScreen == null) {
            mOverviewScreen = new OverviewScreenNew();
        }
        // Only if the OverviewScreen is not added
        if (!mOverviewScreen.isAdded()) {
            // Create and start a new FragmentTransaction
            fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Replace the current Fragment with the OverviewScreen
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            // Commit the transcation
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows settings with a back-stack entry. When the screen was not already shown, BLE transfer
     * mode 0 is set and the connection is closed first. The More and Medication screens work the
     * same way and reuse the same back-stack name.
     */
    public void onSettingsClick() {
        currentFragmentPosition = 3;
        if (mSettingsListViewFragment == null) {
            mSettingsListViewFragment = new SettingsListViewFragment();
        }
        if (!mSettingsListViewFragment.isAdded()) {
            if (mBleApi != null) {
                mBleApi.setScaleDataTransferMode(0);
                mBleApi.forceDisconnect();
            }

            // Create and start a new FragmentTransaction
            fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Replace the current Fragment with the settings list
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mSettingsListViewFragment);
            fragmentTransaction.addToBackStack("SettingsListViewFragment");
            // Commit the transcation
            fragmentTransaction.commit();
        }
    }

    public void onMoreClick() {
        currentFragmentPosition = 2;
        if (mMoreListViewFragment == null) {
            mMoreListViewFragment = new MoreListViewFragment();
        }
        if (!mMoreListViewFragment.isAdded()) {
            if (mBleApi != null) {
                mBleApi.setScaleDataTransferMode(0);
                mBleApi.forceDisconnect();
            }

            // Create and start a new FragmentTransaction
            fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Replace the current Fragment with the "More" list
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mMoreListViewFragment);
            fragmentTransaction.addToBackStack("SettingsListViewFragment");
            // Commit the transcation
            fragmentTransaction.commit();
        }
    }

    public void onMedicationClick() {
        currentFragmentPosition = 1;
        if (mMedicationDataListFragment == null) {
            mMedicationDataListFragment = new MedicationDataListFragment();
        }
        if (!mMedicationDataListFragment.isAdded()) {
            if (mBleApi != null) {
                mBleApi.setScaleDataTransferMode(0);
                mBleApi.forceDisconnect();
            }

            // Create and start a new FragmentTransaction
            fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Replace the current Fragment with the medication list
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mMedicationDataListFragment);
            fragmentTransaction.addToBackStack("SettingsListViewFragment");
            // Commit the transcation
            fragmentTransaction.commit();
        }
    }

    /**
     * Reads SafeLogin and SafeLoginPIN for the current user with a bound parameter. A value of 1
     * with a non-empty PIN shows the PIN dialog, which continues to checkNfcBLEStatus only after a
     * correct entry; otherwise checkNfcBLEStatus runs at once. The cursor and database are
     * released in finally on every path, including errors.
     */
    private void checkForCodeLock() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("User", new String[]{"SafeLogin",
                            "SafeLoginPIN"}, "UserId=?",
                    new String[]{String.valueOf(Constants.USER_ID)}, null, null, null);

            int isSafeForApp = 0;
            String passCode = null;

            // With no row the defaults 0 and null apply, so the lock is skipped.
            if (cursor.getCount() != 0 && cursor.moveToFirst() && !cursor.isAfterLast()) {
                isSafeForApp = cursor.getInt(cursor.getColumnIndex("SafeLogin"));
                passCode = cursor.getString(cursor.getColumnIndex("SafeLoginPIN"));
            }

            if (isSafeForApp == 1 && passCode != null && passCode.length() > 0) {
                showCodeLockAlertDialog(passCode);
            } else {
                checkNfcBLEStatus();
            }
        } catch (Exception e) {
            Log.e(TAG, "checkForCodeLock()", e);
            log.error("checkForCodeLock() - ", e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }

            if (database != null && database.isOpen()) {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    /**
     * A wrong PIN only shows a toast and leaves the dialog open for another try; a correct one
     * dismisses it and moves on to the radio prompts. Cancel sends the user to the home screen
     * without finishing this activity; checkForCodeLock is called only from onCreate.
     */
    private void showCodeLockAlertDialog(final String pinNo) {

        PinDialog pinDialog = new PinDialog(TabbedActivity.this, new PinDialog.PinDialogListener() {

            @Override
            public void onOk(Dialog dialog, String pin) {
                if (pinNo != null && pinNo.length() > 0) {
                    if (pinNo.equals(pin)) {
                        dialog.dismiss();
                        checkNfcBLEStatus();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.SecurityPIN_Lbl_InvalidPIN),
                                Toast.LENGTH_SHORT).show();
                    }

                }

            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, true, true);

        pinDialog.show();
    }

    /**
     * Applies the saved language and then rebuilds the drawer labels, since the labels are read
     * from resources in the current locale.
     */
    private void changeLocale() {
        com.obbetia.connect.healthmanager.core.util.Utilities.setLocale(Constants.LANGUAGE, this);

        prepareLeftDrawerData();
    }

    /**
     * Refills the shared list in place with the four drawer entries. The order defines the
     * positions used by the drawer click switch and by currentFragmentPosition.
     */
    private void prepareLeftDrawerData() {
        if (listItems == null) {
            listItems = new ArrayList<SideBarListItem>();
        }

        listItems.clear();

        SideBarListItem item = new SideBarListItem();
        item.itemText = getString(R.string.title_Home);
        item.resourceId = R.drawable.home;
        listItems.add(item);

        item = new SideBarListItem();
        item.itemText = getString(R.string.title_Medication);
        item.resourceId = R.drawable.medication;
        listItems.add(item);

        item = new SideBarListItem();
        item.itemText = getString(R.string.title_More);
        item.resourceId = R.drawable.website;
        listItems.add(item);

        item = new SideBarListItem();
        item.itemText = getString(R.string.title_Settings);
        item.resourceId = R.drawable.setting;
        listItems.add(item);
    }

    /**
     * Returns to the overview when any other screen, or an overview sub-screen (weight, blood
     * pressure, temperature, activity, sleep, pulse), is showing. The replace is added to the back
     * stack like the other navigation steps. All four fragment fields must be non-null, which
     * onCreate ensures.
     */
    private void clearBackStack() {

        if (mSettingsListViewFragment.isAdded() || mMoreListViewFragment.isAdded()
                || mMedicationDataListFragment.isAdded() || mOverviewScreen.isWeightScreenVisible()
                || mOverviewScreen.isBloodPressureScreenVisible() || mOverviewScreen.isTemperatureScreenVisible()
                || mOverviewScreen.isActivityScreenVisible() || mOverviewScreen.isSleepScreenVisible()
                || mOverviewScreen.isPulseScreenVisible()) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(com.dalnenor.bleapi.R.id.container, mOverviewScreen);
            fragmentTransaction.addToBackStack("SettingsListViewFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Back closes the drawer first; on the overview it finishes the activity; anywhere else it
     * returns to the overview and resets the drawer state, rebuilding the menu 200 ms later once
     * the transaction has run.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(leftDrawer)) {
            mDrawerLayout.closeDrawer(leftDrawer);
        } else if (mOverviewScreen.isAdded()) {
            finish();
        } else {
            clearBackStack();
            currentFragmentPosition = 0;
            isDrawerOpen = false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    invalidateOptionsMenu();
                }
            }, 200);
        }
    }


    /**
     * Undoes the registrations made in onResume and releases BLE resources. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, hence the try blocks; the
     * application-status and screen-off receivers are registered only for logged-in users, so only
     * then are they removed.
     */
    @Override
    protected void onPause() {
        Constants.isEditModeChanged = false;
        if (mBleApi != null) {
            BleApi.unRegisterForNotifications(this);
        }
        if (mDataConnectivityChangeListener != null) {
            unregisterReceiver(mDataConnectivityChangeListener);
        }

        if (Constants.IS_GUEST == false) {
            if (applicationStatusReceiver != null) {
                try {
                    unregisterReceiver(applicationStatusReceiver);
                } catch (Exception e) {

                }
            }

            if (screenOffReceiver != null) {
                try {
                    unregisterReceiver(screenOffReceiver);
                } catch (Exception e) {

                }
            }
        }

        if (progressDialogHideReceiver != null) {
            try {
                unregisterReceiver(progressDialogHideReceiver);
            } catch (Exception e) {

            }
        }

        // Releases the transfer wake lock so it is not held while the activity is paused.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The receiver unregisters itself when the scale disconnects
        try {
            unregisterReceiver(receiverGS435Scale);
        } catch (IllegalArgumentException e) {

        }
        // The GS435 scale is disconnected on every pause; onResume starts scanning for it again
        // through checkAndConnectScaleGS435.
        disconnectGS435();
        if (bleApiForNewScale != null) {
            bleApiForNewScale.unRegisterForNotifications(this);
            bleApiForNewScale.disconnectDeviceOnlyWhenAppInBackground();
        }

        if (bleApiForNewScaleSBF73 != null) {
            bleApiForNewScaleSBF73.unRegisterForNotifications(this);
            bleApiForNewScaleSBF73.disconnectDeviceOnlyWhenAppInBackground();
        }
        // Scale dialogs are dismissed so none stays on screen over a paused activity.
        dismissAlertDialogForScale(alertDialogGS435);
        dismissAlertDialogForScale(pinAlertDialog);
        super.onPause();
    }


    /**
     * Only a GS435 configuration whose isTrusted() is true is disconnected; the service receives
     * the DisconnectRemoveBondStopScanning extra. Failures are logged and swallowed so onPause
     * always completes.
     */
    private void disconnectGS435() {
        try {
            log.debug(TAG + " disconnectGS435 Disconnect Callled : Constants.GS435DeviceConfiguration => " + Constants.GS435DeviceConfiguration);

            if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.isTrusted()) {
                Intent disconnectService = new Intent(this, GS435ScaleService.class);
                disconnectService.putExtra("DisconnectRemoveBondStopScanning", true);
                startService(disconnectService);
            }
        } catch (Exception e) {
            log.error(TAG + "_disconnectGS435",e);
        }
    }



    @Subscribe
    public void ReceivedMeasurement(ReceivedMeasurement receivedMeasurement) {
    }

    /**
     * Answers the scale's user-list check on the UI thread. An empty device name addresses the
     * BF720 helper and "SBF73" (any letter case) the SBF73 helper. When the user exists on the
     * scale and belongs to the app, the helper reconnects with the stored user index and consent
     * code; otherwise it recreates the user on the scale. Events for a helper that does not exist
     * yet are ignored.
     */
    @Subscribe
    public void onGetUserList(GetUserList event) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(event.deviceName)) {
                    if (bleApiForNewScale != null) {
                        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
                        if (event.isUserExitOnScale() && event.isAppUser()) {
                            bleApiForNewScale.reconnectService(Constants.currentBF720User.getUserIndex(), Constants.currentBF720User.getConsentCode());
                        } else {
                            bleApiForNewScale.recreateUser(progressDialog);
                        }

                    }
                } else if (event.deviceName.equalsIgnoreCase("SBF73")) {
                    if (bleApiForNewScaleSBF73 != null) {
                        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
                        if (event.isUserExitOnScale() && event.isAppUser()) {
                            bleApiForNewScaleSBF73.reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode(), "SBF73");
                        } else {
                            bleApiForNewScaleSBF73.recreateUser(progressDialog);
                        }
                    }
                }
            }
        });
    }

    /**
     * Result of the consent-code check, routed by device name (empty for BF720, exactly "SBF73"
     * for SBF73): a correct PIN reads all scale information, a wrong one lets the helper handle
     * the wrong consent code using the shared progress dialog.
     */
    @Subscribe
    public void onCheckAssignUserStatus(CheckAssignUserStatus event) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(event.deviceName)) {
                    if (bleApiForNewScale != null) {
                        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
                        if (event.isPinRight()) {
                            bleApiForNewScale.readScaleAllInfo();
                        } else {
                            bleApiForNewScale.wrongConsentCode(progressDialog);
                        }
                    }
                } else if ("SBF73".equals(event.deviceName)) {
                    if (bleApiForNewScaleSBF73 != null) {
                        BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
                        if (event.isPinRight()) {
                            bleApiForNewScaleSBF73.readScaleAllInfo();
                        } else {
                            bleApiForNewScaleSBF73.wrongConsentCode(progressDialog);
                        }
                    }
                }
            }
        });
    }


    /**
     * Schedules a reconnect 700 ms after the scale reports a disconnect, using the same
     * checkAndConnect logic as onResume. Each event schedules its own attempt on a new handler.
     */
    @Subscribe
    public void onDisConnectDevice(DisConnectDevice event) {
        runOnUiThread(new Runnable() {
            public void run() {
                BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
                if (TextUtils.isEmpty(event.deviceName)) {
                    handlerForBF720ReCoonectDevice = new Handler();
                    handlerForBF720ReCoonectDevice.postDelayed(runnable, 700);

                } else if ("SBF73".equals(event.deviceName)) {
                    handlerForSBF73ReCoonectDevice = new Handler();
                    handlerForSBF73ReCoonectDevice.postDelayed(runnableSbf73, 700);
                }
            }
        });
    }

    /**
     * Offers a new reference measurement when the scale reports a measurement it cannot assign. An
     * empty device name is checked against the BF720 state and any other name against the SBF73
     * state; the dialog appears only when the configuration's isTrusted() is true, a current user
     * exists and that scale's service is connected.
     */
    @Subscribe
    public void onGetUnknownMeasurement(GetUnknownMeasurement event) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(event.deviceName)) {
                    if (Constants.BF720DeviceConfiguration != null && Constants.BF720DeviceConfiguration.isTrusted()
                            && Constants.currentBF720User != null && BF720ScaleService.isConnected) {
                        showUnknownMeasurementDialog("BF720");
                    }
                } else {
                    if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.isTrusted()
                            && Constants.currentSBF73User != null && SBF73ScaleService.isConnected) {
                        showUnknownMeasurementDialog("SBF73");
                    }
                }
            }
        });
    }

    /**
     * Reuses the shared alertDialog field, dismissing whatever it held first. The take-measurement
     * button creates the matching helper if needed and asks it for a reference measurement; both
     * buttons close the dialog.
     */
    private void showUnknownMeasurementDialog(final String deviceName) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TabbedActivity.this);
        View v = getLayoutInflater().inflate(R.layout.alert_take_new_measurent, null);
        dialogBuilder.setView(v);

        TextView btnCloseNewMeasurement = (TextView) v.findViewById(R.id.btnCloseNewMeasurement);
        TextView btnNewMeasurement = (TextView) v.findViewById(R.id.btnNewMeasurement);
        dismissAlertDialogForScale(alertDialog);
        alertDialog = dialogBuilder.create();


        btnCloseNewMeasurement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAlertDialogForScale(alertDialog);
            }
        });

        btnNewMeasurement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                if (deviceName.equalsIgnoreCase("BF720")) {
                    if (bleApiForNewScale == null) {
                        bleApiForNewScale = new BleApiForNewScale(TabbedActivity.this);
                    }
                    bleApiForNewScale.takeRefMeasurement();
                } else if (deviceName.equalsIgnoreCase("SBF73")) {
                    if (bleApiForNewScaleSBF73 == null) {
                        bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(TabbedActivity.this);
                    }
                    bleApiForNewScaleSBF73.takeRefMeasurement();
                }
                dismissAlertDialogForScale(alertDialog);
            }
        });

        showAlertDialogForScale(alertDialog);
    }


    /**
     * Re-establishes what onPause removed, in this order: BleApi if it failed earlier, the
     * connectivity receiver, navigation requested by static Constants.isGoto flags, bus
     * registration, locale and drawer labels, status and screen-off receivers, then the GS435
     * receiver followed by the scale connection attempts. The GS435 receiver is registered before
     * checkAndConnectScaleGS435 so broadcasts from the new scan reach it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                if (mBleApi == null) {
                    mBleApi = BleApi.getInstance(getApplicationContext());
                    mBleApi.setScaleDataTransferMode(1);
                }
            } catch (BleNotEnableException e) {
                log.error("Ble feature is not enabled."+e.getMessage());
                e.printStackTrace();
            } catch (BleNotSupportedException e) {
                log.error("Ble feature is not supported."+e.getMessage());
                e.printStackTrace();
            }
        }

        if (mDataConnectivityChangeListener != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mDataConnectivityChangeListener, intentFilter);
        }

        // Only isGotoTabActivity is cleared here; the other isGoto flags are left as they are.
        if (Constants.isGotoPulseOxi) {
            onHomeClickForPulse();
        }

        if (Constants.isGotoScale) {
            onHomeClick();
        }

        if (Constants.isGotoActivity || Constants.isGotoBloodPressure) {
            onHomeClickForActivityAndBP();
        }

        if(Constants.isGotoTabActivity){
            Constants.isGotoTabActivity = false;
            isDrawerOpen = false;
            onHomeClickForActivityAndBP();
        }


        if (mBleApi != null) {
            BleApi.registerForNotifications(this);
        }

        changeLocale();

        // After a language change the drawer list is rebuilt and the adapter is told to redraw it.
        if (Constants.IS_LANGUAGE == true) {
            prepareLeftDrawerData();
            leftDrawerAdapter.notifyDataSetChanged();
        }


        // Logged-in users get the repeating application-status check and the receivers that stop
        // the sync timer when the app goes to background or the screen turns off.
        if (Constants.IS_GUEST == false) {
            startApplicationStatusCheckService();
            if (applicationStatusReceiver != null) {
                IntentFilter statusIntentFilter = new IntentFilter(APPLICATION_STATUS_ACTION);
                // On TIRAMISU (Android 13) and later the receiver is registered as not exported,
                // so only broadcasts from this app reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(applicationStatusReceiver, statusIntentFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(applicationStatusReceiver, statusIntentFilter);
                }
            }
            if (screenOffReceiver != null) {
                IntentFilter screenOffIntentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
                registerReceiver(screenOffReceiver, screenOffIntentFilter);
            }
        }

        if (progressDialogHideReceiver != null) {
            // The same SCREEN_OFF broadcast also hides any transfer progress dialog, for guests as
            // well.
            IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
            registerReceiver(progressDialogHideReceiver, intentFilter);

        }

        invalidateOptionsMenu();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
        }
        checkAndConnectScaleGS435();

        if (bleApiForNewScale != null) {
            bleApiForNewScale.registerForNotifications(this);
        }

        if (bleApiForNewScaleSBF73 != null) {
            bleApiForNewScaleSBF73.registerForNotifications(this);
        }

        // Both new-scale helpers are checked on every resume; each either connects, reconnects or
        // disconnects depending on its configuration and current user.
        checkAndConnectBF720();
        checkAndConnectSBF73();
    }

    /**
     * Shows a one-time reminder once detailed logging has been on for a day. The start time is
     * kept in Prefs_detailed_log; 86400000 ms is 24 × 60 × 60 × 1000. Example: enabled 25 hours
     * ago gives 90000000 ms, so the alert shows and the timestamp is removed, preventing a repeat.
     * Math.abs makes a clock set back by a day count too. A missing timestamp reads as 0 and does
     * nothing.
     */
    public void checkDetailedLoggingOn() {
        try {
            SharedPreferences mDetailedLogSharedPreferences = getSharedPreferences("Prefs_detailed_log", Context.MODE_PRIVATE);
            if (mDetailedLogSharedPreferences == null)
                return;

            long timestamp = mDetailedLogSharedPreferences.getLong("DetailedLoggingOn_TimeStamp", 0);
            if (timestamp > 0) {
                long currentTimestamp = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
                long differenceInMilis = Math.abs(currentTimestamp - timestamp);
                // detailed logging has been on for at least one day
                if (differenceInMilis >= 86400000L) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.Alert_Header));
                    builder.setMessage(getResources().getString(R.string.Detailedlooging_Alert));
                    String ok = getResources().getString(R.string.Common_btn_Ok);
                    builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialog.dismiss();
                        }
                    });
                    try {
                        alertDialog = builder.create();
                        alertDialog.show();
                        mDetailedLogSharedPreferences.edit().remove("DetailedLoggingOn_TimeStamp").apply();
                    }catch (Exception exc){
                        log.error(TAG,"checkDetailedLoggingOn",exc);
                    }
                }
            }
        } catch (Exception exc) {
            log.error(TAG,"onStart:checkDetailedLoggingOn",exc);
        }

    }

    /**
     * Starts or reconnects the BF720 scale service when a trusted BF720 user is configured,
     * otherwise disconnects the scale.
     */
    public void checkAndConnectBF720() {
        if (Constants.BF720DeviceConfiguration != null && Constants.BF720DeviceConfiguration.isTrusted()
                && Constants.currentBF720User != null && Constants.currentBF720User.getId() > 0) {
            log.debug("DashboardActivity", "DashboardActivity => startScanning : Constants.BF720DeviceConfiguration => " + Constants.BF720DeviceConfiguration.isTrusted() + " Constants.currentBF720User => " + Constants.currentBF720User);
            log.debug(TAG + "startScanning : Constants.BF720DeviceConfiguration => " + Constants.BF720DeviceConfiguration.isTrusted() + " Constants.currentBF720User => " + Constants.currentBF720User);
            log.debug(TAG + "startScanning : Constants.BF720DeviceConfiguration => " + Constants.BF720DeviceConfiguration.isTrusted() + " Constants.currentBF720User => " + Constants.currentBF720User);

            // Created on demand so the first resume with a configured BF720 works without earlier
            // setup.
            if (bleApiForNewScale == null) {
                bleApiForNewScale = new BleApiForNewScale(TabbedActivity.this);
            }

            BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
            // With the service already connected, a reconnect with the stored user index and
            // consent code is sent unless a user write to the scale is in progress; otherwise the
            // BF720 user and configuration are published as the common ones before the service is
            // started and scanning begins.
            if (BF720ScaleService.isConnected) {
                if (!BF720ScaleService.isUserWriteOnScale) {
                    bleApiForNewScale.reconnectService(Constants.currentBF720User.getUserIndex(), Constants.currentBF720User.getConsentCode());
                }
            } else {
                Constants.currentCommonUser = Constants.currentBF720User;
                Constants.CommonDeviceConfiguration = Constants.BF720DeviceConfiguration;

                bleApiForNewScale.startBF720ServiceAndStartScanning();
            }
        }
        else {
            // Command for UI to show scale status as "Disconnected".
            if (sharedPreferences != null && sharedPreferences.getBoolean("ConnectionStatusBF720", false)) {
                sharedPreferences.edit().putBoolean("ConnectionStatusBF720", false).apply();
            }
            // A connected service is disconnected and stopped when the BF720 no longer has a
            // configuration with isTrusted() true or a current user with an id above 0.
            if (BF720ScaleService.isConnected) {
                if (bleApiForNewScale == null) {
                    bleApiForNewScale = new BleApiForNewScale(TabbedActivity.this);
                }
                bleApiForNewScale.disconnectDevice();
                bleApiForNewScale.stopService();
            }

        }
    }

    /**
     * Starts or reconnects the SBF73 scale service when a trusted SBF73 user is configured,
     * otherwise disconnects the scale.
     */
    public void checkAndConnectSBF73() {
        if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.isTrusted()
                && Constants.currentSBF73User != null && Constants.currentSBF73User.getId() > 0) {
            log.debug("DashboardActivity", "DashboardActivity => startScanning : Constants.SBF73DeviceConfiguration => " + Constants.SBF73DeviceConfiguration.isTrusted() + " Constants.currentSBF73User => " + Constants.currentSBF73User);
            log.debug(TAG + "startScanning : Constants.SBF73DeviceConfiguration => " + Constants.SBF73DeviceConfiguration.isTrusted() + " Constants.currentSBF73User => " + Constants.currentSBF73User);
            log.debug(TAG + "startScanning : Constants.SBF73DeviceConfiguration => " + Constants.SBF73DeviceConfiguration.isTrusted() + " Constants.currentSBF73User => " + Constants.currentSBF73User);
            if (bleApiForNewScaleSBF73 == null) {
                bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(TabbedActivity.this);
            }
            BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
            if (SBF73ScaleService.isConnected) {
                if (!SBF73ScaleService.isUserWriteOnScale) {
                    // Unlike onGetUserList, which passes "SBF73", this reconnect passes TAG as the
                    // third argument.
                    bleApiForNewScaleSBF73.reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode(), TAG);
                }
            } else {
                Constants.currentCommonUser = Constants.currentSBF73User;
                Constants.CommonDeviceConfiguration = Constants.SBF73DeviceConfiguration;
                bleApiForNewScaleSBF73.startSBF73ServiceAndStartScanning();
            }
        }
        else {
            // Command for UI to show scale status as "Disconnected".
            if (sharedPreferences != null && sharedPreferences.getBoolean("ConnectionStatusSBF73", false)) {
                sharedPreferences.edit().putBoolean("ConnectionStatusSBF73", false).apply();
            }
            if (SBF73ScaleService.isConnected) {
                log.debug(TAG + "DisconnectDevice ()");
                if (bleApiForNewScaleSBF73 == null) {
                    bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
                }
                bleApiForNewScaleSBF73.disconnectDevice();
                bleApiForNewScaleSBF73.stopService();
            }
        }
    }


    /**
     * Starts GS435 scanning through the service when the configuration's isTrusted() is true and a
     * current user exists, unless the service reports a connection with a GATT object. Both
     * create-user fields are reset first, so consent-code responses are handled again and an
     * update-user-data response does not start a measurement.
     */
    private void checkAndConnectScaleGS435() {
        if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.isTrusted()
                && Constants.currentGS435User != null) {
            isForCreateUser = false;
            writeUserOnGS435 = null;
            log.debug("TabbedActivity", "TabbedActivity => startScanning : Constants.GS435DeviceConfiguration => " + Constants.GS435DeviceConfiguration.isTrusted() + " Constants.currentGS435User => " + Constants.currentGS435User);
            if (!GS435ScaleService.isConnected || GS435ScaleService.mBluetoothGatt == null) {
                Intent intent = new Intent(this, GS435ScaleService.class);
                intent.putExtra("scale_scanning", true);
                // Only a non-null UDID is saved; otherwise the previously saved GS435MACAddress
                // stays.
                if (Constants.GS435DeviceConfiguration.getUdid() != null) {
                    sharedPreferences.edit().putString("GS435MACAddress", Constants.GS435DeviceConfiguration.getUdid()).apply();
                }
                startService(intent);
            }
        }
    }


    /**
     * Turns GS435 service broadcasts into the next step: a connection posts a connected status and
     * fills in the configuration; date/time write permission sends the date and time; a user list
     * with a match starts a reconnect with the stored consent code; a consent response of 0x01
     * reads the database increment, whose comparison may ask which side to update; measurements
     * are parsed and stored. A disconnect posts the status and unregisters this receiver, which
     * onResume registers again.
     */
    private final BaseBroadcastReceiver receiverGS435Scale = new BaseBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Bundle bundleData = new Bundle();
            bundleData = intent.getExtras();
            if (action != null) {
                // The discovery broadcast only updates the signal strength; it uses a separate if,
                // so the else-if chain below is still evaluated and matches nothing for this
                // action.
                if ("RECEIVED_BleGS435Found".equalsIgnoreCase(action)) {
                    if (bundleData != null) {
                        if (Constants.GS435DeviceConfiguration != null) {
                            Constants.GS435DeviceConfiguration.setRssi(bundleData.getInt("RSSI"));
                        } else {
                            log.error(TAG + "action:" + action + " , " + "Constants.GS435DeviceConfiguration is null");
                        }
                    } else {
                        log.error(TAG + "action:" + action + " , " + "bundleData is null");
                    }
                }
                if ("RECEIVED_BleConnected".equalsIgnoreCase(action)) {
                    BleApi.getNotificationInstance().post(
                            new ScaleConnectionStatus(true));

                    if (bundleData != null) {
                        if (Constants.GS435DeviceConfiguration != null) {
                            Constants.GS435DeviceConfiguration.setUdid(bundleData.getString("MACAddress"));
                            Constants.GS435DeviceConfiguration.setDeviceName("GS435");
                            Constants.GS435DeviceConfiguration.setDeviceId(Enumeration.CVSDeviceId.GS435.getValue());
                        } else {
                            log.error(TAG + "action:" + action + " , " + "Constants.GS435DeviceConfiguration is null");
                        }

                    } else {
                        log.error(TAG + "action:" + action + " , " + "bundleData is null");
                    }

                } else if ("RECEIVED_AllowedToWriteDateTime".equalsIgnoreCase(action) || "AllowToWriteUserControlPoint".equalsIgnoreCase(action)) {
                    receivedAllowedDateTime();
                } else if ("RECEIVED_UserList".equalsIgnoreCase(action)) {
                    int responseValue = intent.getIntExtra("ResponseValue", -1);
                    receiveUserList(responseValue);
                } else if ("RECEIVED_UcpConsentCodeResponse".equalsIgnoreCase(action) && !isForCreateUser) {
                    // Skipped while a new user is being created, since that path gets its consent
                    // code through the register-user response instead.
                    receiveUcpConsentCodeResponse(intent);
                } else if ("RECEIVED_UcpRegisterUserResponse".equalsIgnoreCase(action)) {
                    // Stores the index and consent code the scale assigned, saves the user record,
                    // and writes the user's data with Constants.HeightCM and database increment 1.
                    if (bundleData != null) {
                        Constants.currentGS435User.setUserIndex(bundleData.getInt("UserIndex"));
                        Constants.currentGS435User.setConsentCode(bundleData.getInt("ConsentCode"));
                        insertDeviceClientsDetail();
                        dismissProgressDialog();
                        writeUserData();
                    }
                } else if ("RECEIVED_DatabaseChangedIncrement".equalsIgnoreCase(action)) {

                    // Only when the increments agree (or there is no user) is the scale's
                    // increment stored and the record saved with HeightCM; a mismatch leaves the
                    // decision to the dialog shown by receiveDatabaseChangeIncrement.
                    if (receiveDatabaseChangeIncrement()) {
                        Constants.currentGS435User.setDatabaseChangeIncrement(GS435ScaleService.receivedDatabaseChangedIncrement);
                        insertDeviceClientsDetail(Constants.HeightCM);
                    }

                } else if ("RECEIVED_UpdateUserData".equalsIgnoreCase(action)) {
                    // Only the create-user path follows an update-user-data response with a
                    // measurement command.
                    if (isForCreateUser) {
                        BaseActivity.destroyAsync(gs435TakeMeasurement);
                        gs435TakeMeasurement = new GS435TakeMeasurement();
                        gs435TakeMeasurement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if ("RECEIVED_Measurement".equalsIgnoreCase(action)) {
                    if (intent.getStringExtra("Measurements") != null) {
                        parseData(intent.getStringExtra("Measurements"));
                    }
                } else if ("RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
                    BleApi.getNotificationInstance().post(
                            new ScaleConnectionStatus(false));
                    // Unregistering here is why onPause tolerates IllegalArgumentException when it
                    // unregisters the same receiver.
                    unregisterReceiver(receiverGS435Scale);
                }
            }
        }
    };

    /**
     * Compares the scale's database increment with the one stored for the current user. If they
     * differ, a dialog lets the user copy the scale's data into the app, write the app's data to
     * the scale, or cancel, and false is returned so the caller does nothing more. Example: scale
     * 5, app 3: Update app stores 5 and saves the scale's height; Update scale writes the app's
     * height with increment 3. Equal values, or no current user, return true.
     */
    private boolean receiveDatabaseChangeIncrement() {
        if (Constants.currentGS435User != null) {
            log.debug("RECEIVED_DatabaseChangedIncrement", "RECEIVED_DatabaseChangedIncrement => " + GS435ScaleService.receivedDatabaseChangedIncrement);
            log.debug("getDatabaseChangeIncrement()", "getDatabaseChangeIncrement() => " + Constants.currentGS435User.getDatabaseChangeIncrement());
            log.debug(TAG + " RECEIVED_DatabaseChangedIncrement => " + GS435ScaleService.receivedDatabaseChangedIncrement);
            log.debug(TAG + " getDatabaseChangeIncrement() => " + Constants.currentGS435User.getDatabaseChangeIncrement());
            dismissAlertDialogForScale(alertDialogGS435);
            if (GS435ScaleService.receivedDatabaseChangedIncrement != Constants.currentGS435User.getDatabaseChangeIncrement()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                View v = getLayoutInflater().inflate(R.layout.alert_scale_update_data, null);
                dialogBuilder.setView(v);

                TextView update_app = (TextView) v.findViewById(R.id.update_app);
                TextView update_scale = (TextView) v.findViewById(R.id.update_scale);
                TextView cancel = (TextView) v.findViewById(R.id.cancel);

                alertDialogGS435 = dialogBuilder.create();
                alertDialogGS435.show();

                update_app.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Constants.currentGS435User.setDatabaseChangeIncrement(GS435ScaleService.receivedDatabaseChangedIncrement);
                        if (scaleUserData != null) {
                            insertDeviceClientsDetail(scaleUserData.getHeight());
                        }
                        dismissAlertDialogForScale(alertDialogGS435);
                    }
                });

                update_scale.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        writeUserData(Constants.currentGS435User.getHeight(), Constants.currentGS435User.getDatabaseChangeIncrement());
                        dismissAlertDialogForScale(alertDialogGS435);
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        dismissAlertDialogForScale(alertDialogGS435);
                    }
                });
                return false;
            } else {
                dismissAlertDialogForScale(alertDialogGS435);
            }
        } else {
            log.debug(TAG + " => Constants.currentGS435User => " + Constants.currentGS435User);
            dismissAlertDialogForScale(alertDialogGS435);
        }
        return true;
    }

    /**
     * Builds the take-measurement intent off the UI thread and starts the service from
     * onPostExecute on the UI thread.
     */
    private class GS435TakeMeasurement extends AsyncTask<Void, Void, Void> {
        Intent scaleGS435Service = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            scaleGS435Service = new Intent(TabbedActivity.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("WriteTakeMeasurementWithDateTime", true);
            return null;
        }

        protected void onPostExecute(Void result) {
            startService(scaleGS435Service);
        }
    }

    /**
     * Asks the service to read the scale's database change increment; the answer arrives as
     * RECEIVED_DatabaseChangedIncrement.
     */
    private void readDatabaseChangeIncrement() {
        Intent intent = new Intent(this, GS435ScaleService.class);
        intent.putExtra("ReadDbInc", true);
        startService(intent);
    }

    private void writeUserData(int height, int updatedDbInc) {
        Intent intent = new Intent(this, GS435ScaleService.class);
        intent.putExtra("updateUserData", true);
        intent.putExtra("Height", height);
        intent.putExtra("databaseChangeIncrement", updatedDbInc);
        startService(intent);
    }

    /**
     * Values used for a freshly registered user: Constants.HeightCM and database increment 1.
     */
    private void writeUserData() {
        writeUserData(Constants.HeightCM, 1);
    }

    /**
     * Only responses 0x01 and 0x05 are acted on; anything else, including the -1 default for a
     * missing extra, is ignored.
     */
    private void receiveUcpConsentCodeResponse(Intent i) {
        int responseValue = i.getIntExtra("ResponseValue", -1);
        log.debug("ResponseValue", "PIN ResponseValue => " + responseValue);
        log.debug(TAG + " : =>  receiveUcpConsentCodeResponse : responseValue => " + responseValue);
        if (responseValue == 0x01) {
            readDatabaseChangeIncrement();
        } else if (responseValue == 0x05) {
            showIncorrectConsentCode();
        }
    }

    /**
     * Single slot for GS435 dialogs: each new dialog first dismisses the one held here, so at most
     * one of them is shown at a time.
     */
    private AlertDialog alertDialogGS435;

    /**
     * Lets the user retry the consent code or remove the scale user. The message is the first text
     * with every '-' removed, followed by the user index and the second text. OK closes the dialog
     * only when CheckConsentCode accepted the input; Remove deletes the scale user locally and
     * asks the service to disconnect, remove the bond and stop scanning. The dialog cannot be
     * cancelled with Back.
     */
    private void showIncorrectConsentCode() {
        if (Constants.currentGS435User != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.alert_scale_incorrect_consentcode, null);
            dialogBuilder.setView(v);

            final EditText et_PIN = (EditText) v.findViewById(R.id.et_PIN);
            TextView tvOK = (TextView) v.findViewById(R.id.tvOK);
            TextView wrong_consentcodemessage = (TextView) v.findViewById(R.id.Remove);
            TextView tvRemove = (TextView) v.findViewById(R.id.tvRemove);
            dismissAlertDialogForScale(alertDialogGS435);
            wrong_consentcodemessage.setText(getResources().getString(R.string.GS435_wrong_consentcodemessage1).replace("-", "") + Constants.currentGS435User.getUserIndex() + getResources().getString(R.string.GS435_wrong_consentcodemessage2));

            tvOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (CheckConsentCode(et_PIN)) {
                        dismissAlertDialogForScale(alertDialogGS435);
                    }

                }
            });

            tvRemove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeScaleUserFromApplication();
                    log.debug("Disconnect Called", "GS435Scale reconnect Disconnect Callled");
                    Intent disconnectService = new Intent(TabbedActivity.this, GS435ScaleService.class);
                    disconnectService.putExtra("DisconnectRemoveBondStopScanning", true);
                    startService(disconnectService);
                    dismissAlertDialogForScale(alertDialogGS435);

                }
            });
            alertDialogGS435 = dialogBuilder.create();
            alertDialogGS435.setCancelable(false);
              try {
            		showAlertDialogForScale(alertDialogGS435);
              }catch(Exception e){
                	log.error(TAG,e);
              }
        }
    }

    /**
     * Sets trusted to false and marks the GS435 configuration and the scale user deleted,
     * reloading each from the database first when the in-memory copy has no source or id 0. The
     * static references and the saved MAC address are then cleared and isGS435DisconnectedButAdded
     * is reset, whether or not a database record was found.
     */
    private void removeScaleUserFromApplication() {

        if (Constants.GS435DeviceConfiguration == null
                || TextUtils.isEmpty(Constants.GS435DeviceConfiguration.getSource())
                || Constants.GS435DeviceConfiguration.getId() == 0) {
            Constants.GS435DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,
                    Enumeration.CVSDeviceId.GS435.getValue());
        }

        if (Constants.GS435DeviceConfiguration != null) {
            Constants.GS435DeviceConfiguration.setTrusted(false);
            Constants.GS435DeviceConfiguration.setIsDeleted(true);
            mDeviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);
            if(Constants.currentGS435User == null || TextUtils.isEmpty(Constants.currentGS435User.getSource())
                    || Constants.currentGS435User.getId() == 0) {
                Constants.currentGS435User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
            }
            if (Constants.currentGS435User != null) {
                Constants.currentGS435User.setDeleted(true);
                mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
            }
        }

        Constants.GS435DeviceConfiguration = null;
        Constants.currentGS435User = null;

        sharedPreferences.edit().putString("GS435MACAddress", null).apply();
        sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", false).apply();
    }

    /**
     * Null-tolerant show for dialogs that may not have been built.
     */
    private void showAlertDialogForScale(AlertDialog alDialog) {
        if (alDialog != null) {
            alDialog.show();
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so it can be called on null or already
     * closed references.
     */
    private void dismissAlertDialogForScale(AlertDialog alDialog) {
        if (alDialog != null && alDialog.isShowing()) {
            alDialog.dismiss();
        }
    }

    /**
     * A non-blank entry becomes the user's consent code and is sent with the user index for
     * checking, returning true; blank input shows the enter-PIN prompt and returns false so the
     * consent dialog stays open.
     */
    private boolean CheckConsentCode(EditText et_PIN) {
        if (et_PIN != null && !TextUtils.isEmpty(et_PIN.getText().toString().trim())) {
            Constants.currentGS435User.setConsentCode(Integer.parseInt(et_PIN.getText().toString().trim()));
            Intent intent = new Intent(this, GS435ScaleService.class);
            intent.putExtra("UserIndex", Constants.currentGS435User.getUserIndex());
            intent.putExtra("CheckUserPIN", true);
            intent.putExtra("ConsentCode", Constants.currentGS435User.getConsentCode());
            startService(intent);
            return true;
        } else {
            EnterPinDialog();
        }
        return false;
    }

    /**
     * Builds the enter-PIN notice; a showing previous one is dismissed first. The dialog that is
     * shown is the second one created, after the OK button was added; its listener is empty
     * because pressing an AlertDialog button closes the dialog by itself.
     */
    private void EnterPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Scale_enter_PIN)).setMessage(getResources().getString(R.string.Scale_EnterPIN_message));
        builder.setCancelable(false);
        if (pinAlertDialog != null && pinAlertDialog.isShowing()) {
            pinAlertDialog.dismiss();
        }

        pinAlertDialog = builder.create();

        builder.setPositiveButton(getResources().getString(R.string.Common_btn_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        pinAlertDialog = builder.create();
        try {
            pinAlertDialog.show();
        } catch (Exception e) {
            log.error(TAG, e);
        }
    }

    /**
     * Sends the date/time write only when a GS435 user is known.
     */
    private void receivedAllowedDateTime() {
        if (Constants.currentGS435User != null) {
            Intent intent = new Intent(TabbedActivity.this, GS435ScaleService.class);
            intent.putExtra("writeDateTime", true);
            startService(intent);
        }
    }

    private void insertDeviceClientsDetail() {
        insertDeviceClientsDetail(Constants.HeightCM);
    }


    /**
     * Saves the current GS435 user against the configuration's relationship. Nothing happens
     * unless the configuration has an id above 0 and a details row exists for it;
     * Constants.currentGS435User must be non-null. The row's relationship id is used when
     * non-zero, else the configuration id. Date of birth, the given height and gender are copied
     * and the user is flagged offline; a row with a relationship id above 0 is updated with its
     * source and id, otherwise the user is inserted.
     */
    private void insertDeviceClientsDetail(int height) {
        if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.getId() > 0) {
            DeviceClientDetails deviceClientDetails = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
            if (deviceClientDetails != null) {
                Constants.currentGS435User.setDeviceClientRelationshipId(deviceClientDetails.getDeviceClientRelationshipId() != 0 ? deviceClientDetails.getDeviceClientRelationshipId() : Constants.GS435DeviceConfiguration.getId());
                Constants.currentGS435User.setDob(Constants.DOB);
                Constants.currentGS435User.setHeight(height);
                Constants.currentGS435User.setGender(Constants.Gender);
                Constants.currentGS435User.setOfflineUser(true);
                if (deviceClientDetails.getDeviceClientRelationshipId() > 0) {
                    Constants.currentGS435User.setSource(deviceClientDetails.getSource());
                    Constants.currentGS435User.setId(deviceClientDetails.getId());
                    mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
                } else {
                    mDeviceDataHelper.insertIntoDeviceClientDetails(Constants.currentGS435User);
                }

            }
        }


    }


    /**
     * Handles the scale's user-list reply. With 0x01, each entry longer than 8 bytes contributes
     * its byte 1 as a user index, and the walk stops at the first match for the current user after
     * taking its data. A match reconnects with the stored consent code; no match or an empty list
     * offers to recreate the user, as does 0x02. Example: entries with indexes 1 and 3 and a
     * current index of 3 stop at the second entry. Other values only hide the progress dialog.
     */
    private void receiveUserList(int responseValue) {
        dismissProgressDialog();
        if (responseValue == 0x01) {
            ArrayList<byte[]> userList = GS435ScaleService.receivedUserList;
            ArrayList<Integer> foundIndex = new ArrayList<Integer>();
            if (userList != null && userList.size() > 0) {      //Received  Userlist
                if (Constants.GS435DeviceConfiguration != null) {
                    Constants.GS435DeviceConfiguration.setNoOfUsers(userList.size());
                }
                for (int i = 0; i < userList.size(); i++) {
                    byte[] response = userList.get(i);
                    if (response.length > 8) {
                        // & 0xFF turns the signed byte into 0–255, so a byte of -1 becomes 255 and
                        // compares correctly with stored indexes.
                        foundIndex.add(response[1] & 0xFF);
                        if (Constants.currentGS435User != null && foundIndex.contains(Constants.currentGS435User.getUserIndex())) {
                            setScaleCurrentUserData(response);
                            break;
                        }
                    }
                }
                if (Constants.currentGS435User != null) {
                    if (foundIndex.contains(Constants.currentGS435User.getUserIndex())) {
                        log.debug("Constants.currentGS435User.getUserIndex()", "Constants.currentGS435User.getUserIndex() => " + Constants.currentGS435User.getUserIndex());
                        log.debug("Constants.currentGS435User.getConsentCode()", "Constants.currentGS435User.getConsentCode() => ****");
                        isForCreateUser = false;
                        BaseActivity.destroyAsync(writeUserOnGS435);
                        writeUserOnGS435 = new WriteUserOnGS435();
                        writeUserOnGS435.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showReCreateUserPopupGS435();
                    }
                }
            } else {
                showReCreateUserPopupGS435();
            }
        } else if (responseValue == 0x02) { // Not Success
            showReCreateUserPopupGS435();
        }
    }

    /**
     * Keeps byte 9 as the height and byte 1 as the user index, both read as unsigned values.
     */
    private void setScaleCurrentUserData(byte[] response) {
        scaleUserData = new DeviceClientDetails();
        scaleUserData.setHeight(response[9] & 0xFF);
        scaleUserData.setUserIndex(response[1] & 0xFF);
    }

    /**
     * Builds the reconnect intent with the current user index and consent code off the UI thread
     * and starts the service on the UI thread; Constants.currentGS435User must be set when it
     * runs.
     */
    private class WriteUserOnGS435 extends AsyncTask<Void, Void, Void> {
        Intent scaleGS435Service = null;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            scaleGS435Service = new Intent(TabbedActivity.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("ReconnectService", true);
            scaleGS435Service.putExtra("UserIndex", Constants.currentGS435User.getUserIndex());
            scaleGS435Service.putExtra("ConsentCode", Constants.currentGS435User.getConsentCode());
            return null;
        }

        protected void onPostExecute(Void result) {
            startService(scaleGS435Service);
        }
    }

    /**
     * Offers to recreate the user on the scale, reusing the consent-code layout with the PIN field
     * and its label hidden. Recreate starts the create-user sequence and marks the old user record
     * deleted; Remove reloads the configuration from the database, removes the scale user locally
     * and asks the service to disconnect. The dialog cannot be cancelled with Back.
     */
    public void showReCreateUserPopupGS435() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.alert_scale_incorrect_consentcode, null);
        dialogBuilder.setView(v);

        View et_PIN = v.findViewById(R.id.et_PIN);
        et_PIN.setVisibility(View.GONE);
        View txtEnterPin = v.findViewById(R.id.txtEnterPin);
        txtEnterPin.setVisibility(View.GONE);

        TextView tvOK = (TextView) v.findViewById(R.id.tvOK);
        TextView wrong_consentcodemessage = (TextView) v.findViewById(R.id.Remove);
        TextView tvRemove = (TextView) v.findViewById(R.id.tvRemove);

        tvOK.setText(getResources().getString(R.string.Scale_lbl_RecreateUser));
        dismissAlertDialogForScale(alertDialogGS435);
        alertDialogGS435 = dialogBuilder.create();
        alertDialogGS435.setCancelable(false);
        try {
            alertDialogGS435.show();
        } catch (Exception e) {
            log.error(TAG, e);
        }

        wrong_consentcodemessage.setText(getResources().getString(R.string.Scale_lbl_RecreateUserInfo_GS435));

        tvOK.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                createUserAndTakeMeasurement();
                removeUserFromDatabase();
                alertDialogGS435.dismiss();
            }
        });

        tvRemove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Constants.GS435DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID,
                        Enumeration.CVSDeviceId.GS435.getValue());

                removeScaleUserFromApplication();
                log.debug("Disconnect Called", "GS435Scale reconnect Disconnect Callled");
                dismissAlertDialogForScale(alertDialogGS435);
                Intent disconnectService = new Intent(TabbedActivity.this, GS435ScaleService.class);
                disconnectService.putExtra("DisconnectRemoveBondStopScanning", true);
                startService(disconnectService);
            }
        });

    }

    /**
     * Starts creating a new scale user. isForCreateUser makes the receiver skip consent responses
     * and take a measurement after RECEIVED_UpdateUserData; a new WriteUserControlPoint is always
     * built because an AsyncTask instance can be executed only once.
     */
    private void createUserAndTakeMeasurement() {
        isForCreateUser = true;
        gs435TakeMeasurement = null;
        BaseActivity.destroyAsync(writeUserControlPoint);
        writeUserControlPoint = null;
        if(writeUserControlPoint == null) {
            writeUserControlPoint = new WriteUserControlPoint();
        }
        writeUserControlPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the register-user command with a new random consent code; the receiver later stores
     * the index and code reported back in RECEIVED_UcpRegisterUserResponse.
     */
    private class WriteUserControlPoint extends AsyncTask<Void, Void, Void> {
        Intent usercontrolpoint = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            usercontrolpoint = new Intent(TabbedActivity.this, GS435ScaleService.class);
            // Random four-digit consent code
            int consentCode = new SecureRandom().nextInt(9000) + 1000;
            // nextInt(9000) yields 0–8999, so adding 1000 gives 1000–9999; for example 0 becomes
            // 1000 and 8999 becomes 9999.
            usercontrolpoint.putExtra("UserControlPoint", true);
            usercontrolpoint.putExtra("ConsentCode", consentCode);
            return null;
        }

        protected void onPostExecute(Void result) {
            startService(usercontrolpoint);
        }
    }

    /**
     * Flags the stored user as deleted only when it has a database id above 0.
     */
    private void removeUserFromDatabase() {
        if (Constants.currentGS435User != null && Constants.currentGS435User.getId() > 0) {
            Constants.currentGS435User.setDeleted(true);
            mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
        }
    }

    /**
     * Converts the service's JSON array into measurement packages and stores them for GS435. The
     * last connection time is only logged. The weight overview is told to refresh only when at
     * least one measurement was inserted; an empty list skips the insert entirely.
     */
    private void parseData(String data) {
        ArrayList<ReceivedMeasurementPackage> mListOfData = new Gson().fromJson(data, new TypeToken<ArrayList<ReceivedMeasurementPackage>>() {
        }.getType());
        SharedPreferences sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        if (sharedPreferences.getLong("LastConnectionTimeStamp", 0) > 0) {
            Date date = new Date(sharedPreferences.getLong("LastConnectionTimeStamp", 0));
            log.debug(TAG + " GS435 parseData lastConnectedScaleDeviceDate=>" + date.toString() + ",LastConnectionTimeStamp=>" + sharedPreferences.getLong("LastConnectionTimeStamp", 0));
        }
        if (mListOfData.size() > 0 && gewichtDataHelper.insertMeasurementReceivedByScale(mListOfData, Enumeration.CVSDeviceId.GS435.getValue()) > 0) {
            broadcastUpdateWeightOverview("UpdateWeightOverview");
        }
    }

    /**
     * The broadcast carries the scale measurement ids and is limited to this app's package.
     */
    private void broadcastUpdateWeightOverview(String action) {
        Intent intent = new Intent(action);
        intent.putIntegerArrayListExtra("MeasurementsId", gewichtDataHelper.getScaleMeasurementIds());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * AS80DeviceConnectedSuccessfully
     *
     * @param as80DeviceConnectedSuccessfully
     */
    @Subscribe
    public void onAS80DeviceConnected(AS80DeviceConnectedSuccessfully as80DeviceConnectedSuccessfully) {
        // Enters transfer mode for an AS80 device: shows the non-cancelable progress dialog, saves
        // the orientation and locks it to portrait, holds the wake lock and stops BLE scanning,
        // clearing isStartScanCalled so a finish handler restarts it.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);

                if (!progressDialog.isShowing())
                    progressDialog.show();

                requestedOrientation = getRequestedOrientation();

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                if (wakeLock != null) {
                    wakeLock.acquire();
                }

                isStartScanCalled = false;

                if (mBleApi != null) {
                    mBleApi.stopScanning();
                }
            }
        });
    }

    /**
     * AS80DeviceDisconnected
     *
     * @param as80DeviceDisconnected
     */
    @Subscribe
    public void onAS80DeviceDisconnected(AS80DeviceDisconnected as80DeviceDisconnected) {
        // Leaves transfer mode: orientation and wake lock are restored only when the progress
        // dialog was still showing. Scanning is restarted when no finish handler has done so yet;
        // this handler does not set the flag itself.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    setRequestedOrientation(requestedOrientation);
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }

                if (isStartScanCalled == false) {
                    if (mBleApi != null) {
                        mBleApi.startScanning();
                    }
                }
            }
        });
    }

    /**
     * ActivitySensorDataTransfered
     *
     * @param activitySensorDataTransfered
     */
    @Subscribe
    public void onAS80DataTransferFinish(ActivitySensorDataTransfered activitySensorDataTransfered) {
        // Same cleanup as the disconnect handler, but it sets isStartScanCalled before restarting,
        // so later finish handlers in the same cycle do not start scanning again.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    setRequestedOrientation(requestedOrientation);
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }

                if (isStartScanCalled == false) {
                    isStartScanCalled = true;
                    if (mBleApi != null) {
                        mBleApi.startScanning();

                    }
                }
            }
        });
    }

    /**
     * Routes results of activities started from here and its fragments. An accepted auto-sync
     * screen checks location services below S (Android 12), then starts or stops background sync
     * from the AutoSyncStatus extra. Bluetooth and NFC requests mark their prompt as shown
     * whatever the outcome; password and medication results are ignored; everything else is
     * forwarded to the overview fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == RequestIdentifier.AUTOMATIC_SYNC) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                checkLocationService(TabbedActivity.this);
            }
            if (data != null) {
                boolean isAutoSyncSatus = data.getBooleanExtra("AutoSyncStatus", false);
                Log.i(TAG, "AutoSyncStatus : " + isAutoSyncSatus);
                if (isAutoSyncSatus) {
                    Constants.BACKGROUND_SYNC = true;
                    callServerTimeCheckForSync();
                } else {
                    Constants.BACKGROUND_SYNC = false;
                }
            }
        } else if (requestCode == RequestIdentifier.CHANGE_PASSWORD) {

        } else if (requestCode == RequestIdentifier.ENABLE_BLUETOOTH) { //Discoverable mode is not enabled
            Constants.isBluetoothOpenedRecently = true;
        } else if (requestCode == RequestIdentifier.ENABLE_NFC) { //NFC does not opened
            Constants.isNfcOpenedRecently = true;
        } else if (requestCode == RequestIdentifier.MEDICATION_ADD_RECORD || requestCode == RequestIdentifier.MEDICATION_UPDATE_RECORD ) {

        } else {
            mOverviewScreen.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The Bluetooth-state receiver is registered here and unregistered in onDestroy, so it keeps
     * reacting while the activity is paused.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (bluetoothStateChangeReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(EXTENDED_BLUETOOTH_STATE_CHANGED_ACTION);
            registerReceiver(bluetoothStateChangeReceiver, intentFilter);
        }

        checkDetailedLoggingOn();
    }

    /**
     * Clears the static temperature-connected flag and the global activity reference, and removes
     * the Bluetooth receiver, tolerating one that is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (log != null) {
            log.error("Application Close");
        }

        BleConstants.mIsTemperatureDeviceConnected = false;
        if (bluetoothStateChangeReceiver != null) {
            try {
                unregisterReceiver(bluetoothStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ApplicationMgmt.tabbedActivity = null;
    }

    /**
     * Schedules NotificationCheckService with an RTC_WAKEUP alarm starting now and repeating every
     * 1000 × 5 = 5000 ms, then also starts it directly. The PendingIntent uses request code 0 and
     * the same explicit intent, so stopNotificationCheckService can rebuild an equal one to cancel
     * the alarm.
     */
    private void startNotificationCheckService() {
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(getBaseContext(), NotificationCheckService.class);
        PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
                Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                1000 * 5, pintent);
        // Immediate execution
        Intent i = new Intent(getBaseContext(), NotificationCheckService.class);
        try {
            // Starting the immediate service
            startService(i);
        } catch (Exception ex) {
            log.error(TAG + " startNotificationCheckService- error:" + ex.getMessage(), ex);
        }

    }

    /**
     * Cancels the alarm through a PendingIntent equal to the scheduled one (same component,
     * request code 0); a running service is not stopped here.
     */
    private void stopNotificationCheckService() {
        Log.d(TAG, "stopNotificationCheckService called...");
        Intent intent = new Intent(getBaseContext(), NotificationCheckService.class);
        PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
                Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }

    /**
     * Same scheduling as the notification check, for ApplicationStatusService; started on each
     * resume for logged-in users and stopped by finish or by the screen-off receiver.
     */
    private void startApplicationStatusCheckService() {
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(getBaseContext(), ApplicationStatusService.class);
        PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
                Context.ALARM_SERVICE);

        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                1000 * 5, pintent);
        // Immediate execution
        Intent i = new Intent(getBaseContext(), ApplicationStatusService.class);
        try {
            // Starting the immediate service
            startService(i);
        } catch (Exception ex) {
            log.error(TAG + " startApplicationStatusCheckService- error:" + ex.getMessage(), ex);
        }

    }

    /**
     * Cancels the application-status alarm through an equal PendingIntent.
     */
    private void stopApplicationStatusCheckService() {
        Log.d(TAG, "stopApplicationStatusCheckService called...");
        Intent intent = new Intent(getBaseContext(), ApplicationStatusService.class);
        PendingIntent pintent = PendingIntent.getService(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getBaseContext().getSystemService(
                Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }

    /**
     * ScaleBatteriesEmpty
     *
     * @param scaleBatteriesEmpty
     */
    @Subscribe
    public void onScaleBatteriesEmpty(ScaleBatteriesEmpty scaleBatteriesEmpty) {
        // Shows the very-low battery alert. The static flag is set before the dialog is posted and
        // cleared on OK, when ScaleBattriesMsgShowAlready is also saved; scaleBatteryDialog holds
        // whichever battery dialog was built last.
        Log.d(TAG, "onScaleBatteriesEmpty");
        Constants.isScaleBatteryDialogVisible = true;
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setCancelable(false);
                builder.setMessage(R.string.Scale_Battery_Level_Very_Low_Message);

                builder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Constants.isScaleBatteryDialogVisible = false;
                        if (scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                            editor.putBoolean("ScaleBattriesMsgShowAlready", true);
                            editor.commit();
                        }

                        dialog.dismiss();
                    }
                });

                scaleBatteryDialog = builder.create();
                scaleBatteryDialog.show();
            }
        });
    }

    /**
     * Static, so it keeps the last battery dialog across activity instances.
     */
    private static AlertDialog scaleBatteryDialog;

    /**
     * ScaleBatteriesLow
     *
     * @param scaleBatteriesLow
     */
    @Subscribe
    public void onScaleBatteriesLow(ScaleBatteriesLow scaleBatteriesLow) {
        // Low-battery variant with the same flag and preference handling as onScaleBatteriesEmpty.
        Log.d(TAG, "onScaleBatteriesLow");
        Constants.isScaleBatteryDialogVisible = true;
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setCancelable(false);
                builder.setMessage(R.string.Scale_Battery_Level_Low_Message);

                builder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Constants.isScaleBatteryDialogVisible = false;
                        if (scaleBatteriesSharedPreferences != null) {
                            SharedPreferences.Editor editor = scaleBatteriesSharedPreferences.edit();
                            editor.putBoolean("ScaleBattriesMsgShowAlready", true);
                            editor.commit();
                        }

                        dialog.dismiss();
                    }
                });

                scaleBatteryDialog = builder.create();
                scaleBatteryDialog.show();
            }
        });
    }

    /**
     * UserNotFoundOnScale
     *
     * @param userNotFoundOnScale
     */
    @Subscribe
    public void onUserNotFoundOnScale(UserNotFoundOnScale userNotFoundOnScale) {
        // Tells the user they are not on the scale; OK forces the BLE connection closed, so
        // mBleApi must be non-null when the button is pressed.
        Log.d(TAG, "onUserNotFoundOnScale");
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setCancelable(false);
                builder.setMessage(R.string.User_Not_Found_onScale);

                builder.setPositiveButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mBleApi.forceDisconnect();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Besides finishing, stops the sync timer and BLE scanning, removes the notification with id
     * 10000 and cancels the repeating service alarms; the application-status alarm exists only for
     * logged-in users.
     */
    @Override
    public void finish() {
        super.finish();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        if (mBleApi != null) {
            mBleApi.stopScanning();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10000);
        stopNotificationCheckService();
        if (Constants.IS_GUEST == false) {
            stopApplicationStatusCheckService();
        }

    }

    /**
     * A settings change on the bus re-applies the language and redraws the drawer on the UI
     * thread.
     */
    @Subscribe
    public void onOverviewDataUpdate(OverviewDataUpdateEvent event) {
        if (event.isSettingsUpdated()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    changeLocale();
                    leftDrawerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * First sync after a fresh login, run from CheckSyncVersion when IsFreshLogin is set. It shows
     * a blocking progress dialog, runs one synchronization, then checks the user's sync settings,
     * clears IsFreshLogin so later chains go straight to checkUserSynchSettings, and shows the
     * same NFC/Bluetooth prompts as checkNfcBLEStatus. Status 3, 1 and 6 show error dialogs; 4, 5
     * and 0 are only logged.
     */
    private class LoginUserSynchronizationTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(TabbedActivity.this);
            }
            mProgressDialog.setMessage(getResources().getString(R.string.Progress_Synchronization));
            mProgressDialog.setCancelable(false);
            showProgressDialog("LoginUserSynchronizationTask onPreExecute");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return new Synchronization(TabbedActivity.this).startSynchronization();
            } catch (Exception e) {
                Log.e(TAG, "LoginUserSynchronizationTask : UnknownError", e);
                log.error("LoginUserSynchronizationTask : UnknownError", e);
                // Any exception maps to status 6, which onPostExecute reports as a failed server
                // request.
                return 6;
            }
        }

        protected void onPostExecute(Integer result) {
            hideProgressDialog("LoginUserSynchronizationTask onPostExecute");
            checkUserSynchSettings();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IsFreshLogin", false);
            editor.commit();

            Utilities.checkAddedBluetoothDevices();
            mNfcAdapter = NfcAdapter.getDefaultAdapter(TabbedActivity.this);

            if (mNfcAdapter != null && !mNfcAdapter.isEnabled() && !Constants.isNfcOpenedRecently && Constants.isNfcDevicesAdded) {
                showAlertDialog();
            } else if (Constants.isBluetoothDevicesAdded == true && Constants.isBluetoothOpenedRecently == false) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    if(isNearByDeviceStatus(TabbedActivity.this)){
                        log.debug("TabbedActivity:  onPostExecute isNearByDeviceStatus permission on");
                        isEnableBluetoothPermission(TabbedActivity.this);
                    }else{
                        log.debug("TabbedActivity:  onPostExecute isNearByDeviceStatus ask permission");
                        nearByDeviceRequestPermission(TabbedActivity.this);
                    }

                }else{
                    BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    BluetoothAdapter bAdapter = manager.getAdapter();
                    if (bAdapter != null && bAdapter.isEnabled()) {
                        checkLocationService(TabbedActivity.this);

                    } else {
                        Constants.isBluetoothOpenedRecently = true;
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
                    }
                }
            }

            if (result == 3) {
                log.error("LoginUserSynchronizationTask : INVALID_USER");
                showError(getString(R.string.Validations_InvalidCredentials));
            } else if (result == 4) {
                log.error("LoginUserSynchronizationTask : DELETED_USER");
            } else if (result == 5) {
                log.error("LoginUserSynchronizationTask : USER_LOKED");
            } else if (result == 0) {
                log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_SUCCESSFUL");
            } else if (result == 1) {
                log.error("LoginUserSynchronizationTask : SYNCHRONIZATION_UNSUCCESSFUL");
                showError(getString(R.string.ServerRequest_Msg_Failed));
            } else if (result == 6) {
                log.error("LoginUserSynchronizationTask : UNKNOWN_ERROR");
                showError(getString(R.string.ServerRequest_Msg_Failed));
            }

        }
    }

    /**
     * Validates the entered password against the server and resumes background sync on success
     */
    private class CheckUserTask extends AsyncTask<String, Void, GetValidateUserDetails> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(TabbedActivity.this);
            }
            progressDialog.setMessage(getResources().getString(R.string.login_dialog_desc));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected GetValidateUserDetails doInBackground(String... params) {
            try {
                gson = new Gson();
                // The password from the dialog is checked together with the stored e-mail; any
                // failure, including an unparsable response, returns null.
                String response = GetValidateUserService.callWebErvice(Constants.EMAIL_ID, params[0]);
                return gson.fromJson(response, GetValidateUserDetails.class);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "CheckUserTask", e);
                log.error("CheckUserTask - ", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(GetValidateUserDetails result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null result or one without an encrypted password counts as rejected: the user is
            // told and updateActiveUser runs on OK. Otherwise the returned encrypted password and
            // salt are saved, history is managed, and the sync gate is reopened before the timer
            // is recreated so its first tick runs.
            if (result == null || result.getEncryptedPassword() == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TabbedActivity.this);
                builder.setTitle(R.string.Alert_Header);
                builder.setMessage(getResources().getString(R.string.Invalid_Password));
                builder.setNeutralButton(R.string.Btn_Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateActiveUser();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            } else {
                updateAccountSettings(result.getEncryptedPassword(), result.getSalt());
                manageHistory();
                isCompleted = true;
                runSyncBackground();
            }
        }
    }

    /**
     * SideBarListItem is a class for each item of the left side bar list view
     */
    private class SideBarListItem {
        public String itemText;
        public int resourceId;
    }

    /*Adapter for the left drawer side bar list*/
    private class SideBarListAdapter extends ArrayAdapter<SideBarListItem> {
        private LayoutInflater inflater = null;
        private List<SideBarListItem> data = null;

        public SideBarListAdapter(Context context, int resource, List<SideBarListItem> objects) {
            super(context, resource, objects);
            // Initialize data
            data = objects;

            // Initialize inflater
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rows use the ViewHolder pattern, so findViewById runs only when a row is first inflated;
         * the text and icon come from the activity's listItems list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Get current item
            SideBarListItem item = data.get(position);

            // A recycled row already carries its holder in the tag; only new rows are inflated and
            // looked up.
            if (convertView == null) {
                // convertView is not a recycled view, we have to initialize it
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.list_item_new_with_image, parent, false);

                holder.txtItemName = (TextView) convertView.findViewById(R.id.txtItemText);
                holder.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtItemName.setText(item.itemText);
            holder.imgItem.setImageResource(item.resourceId);

            return convertView;
        }

        /**
         * ViewHolder is a class to hold widgets of a single row of the list view
         */
        private class ViewHolder {
            public TextView txtItemName;
            public ImageView imgItem;
        }
    }

    /**
     * Minimal fragment that only inflates fragment_weight.
     */
    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_weight, container, false);
        }

    }

    /**
     * Registered for SCREEN_OFF in onResume, so turning the screen off hides the transfer progress
     * dialog.
     */
    private class ProgressDialogHideReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Receives APPLICATION_STATUS_ACTION broadcasts; when the BackgroungMode extra is true the
     * sync timer is cancelled. A false value leaves the timer as it is.
     */
    private class ApplicationStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(APPLICATION_STATUS_ACTION)) {
                isInBackgroundMode = intent.getBooleanExtra("BackgroungMode", false);
                if (isInBackgroundMode == true) {
                    if (timer != null && timerTask != null) {
                        timer.cancel();
                        timer.purge();
                        timerTask.cancel();

                    }
                }
            }
        }
    }

    /**
     * On screen off, stops the application-status alarm, marks background mode and cancels the
     * sync timer. The alarm is scheduled again on the next onResume.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopApplicationStatusCheckService();
            isInBackgroundMode = true;
            if (isInBackgroundMode) {
                if (timer != null && timerTask != null) {
                    timer.cancel();
                    timer.purge();
                    timerTask.cancel();
                }
            }
        }
    }

    /**
     * Watches Bluetooth state changes from onStart to onDestroy. The on/off state is read from
     * Settings.System.BLUETOOTH_ON rather than from the broadcast's extras. When Bluetooth is on
     * and LE is supported, BleApi is created and registered if it was missing and GS435 scanning
     * is retried; turning it off is only logged.
     */
    private class BluetoothStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BluetoothStateChangeReceiver Action: " + action);

            if (action.equals(EXTENDED_BLUETOOTH_STATE_CHANGED_ACTION) == true) {
                Log.d(TAG, "Bluetooth State Changed");
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON, 0) > 0) {
                    Log.d(TAG, "Bluetooth on");
                    if (TabbedActivity.this.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_BLUETOOTH_LE)) {

                        try {
                            if (mBleApi == null) {
                                mBleApi = BleApi.getInstance(getApplicationContext());
                                mBleApi.setScaleDataTransferMode(1);
                                BleApi.registerForNotifications(TabbedActivity.this);
                            }
                            checkAndConnectScaleGS435();
                        } catch (BleNotEnableException e) {
                            log.error("Ble feature is not enabled." + e.getMessage());
                            e.printStackTrace();
                        } catch (BleNotSupportedException e) {
                            log.error("Ble feature is not supported." + e.getMessage());
                            e.printStackTrace();
                        }


                    }
                } else {
                    Log.d(TAG, "Bluetooth off");

                }
            }
        }
    }

    /*
     * Checks the server's synchronization version; on failure retries every 30 seconds
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                //  Checking for Sync Version

                String res = CheckSyncVersionService.callWebErvice();
                // A response containing a "Message" key is treated like a failure (9); otherwise
                // Boolean.valueOf maps "true" in any letter case to 7 and every other text, such
                // as "false" or "1", to 8.
                if (res.contains("\"Message\"")) {
                    return 9;
                } else{
                    if (Boolean.valueOf(res)) {
                        return 7;
                    } else if(!Boolean.valueOf(res)) {
                        return 8;
                    }else{
                        return 9;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "CheckSyncVersion", e);
                log.error("CheckSyncVersion - ", e);
                return 9;
            }
        }

        protected void onPostExecute(Integer result) {
            // Any definite answer (7 or 8) ends the retry timer.
            if (result != 9 && timer2 != null) {
                timer2.cancel();
                timer2 = null;
            }
            if (result == 8) {
                showError(getResources().getString(R.string.Synchronization_Version_NotMatched));
            } else if (result == 7) {
                // A fresh login gets the one-off full sync; otherwise only the periodic sync
                // settings are applied.
                if (sharedPreferences != null && sharedPreferences.contains("IsFreshLogin") && sharedPreferences.getBoolean("IsFreshLogin", false)) {
                    LoginUserSynchronizationTask loginUserSynch = new LoginUserSynchronizationTask();
                    loginUserSynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    checkUserSynchSettings();
            } else if (result == 9) {

                // The previous retry timer is cancelled before a new one replaces it, so only the
                // newest timer schedules retries.
                if (timer2 != null) {
                    timer2.cancel();
                }

                timer2 = new Timer();


                // The first retry runs at once (delay 0), then every 1000 * 30 = 30000 ms until
                // the next result cancels or replaces the timer.
                timer2.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            public void run() {
                                CheckSyncVersion checkSyncVersion = new CheckSyncVersion();
                                checkSyncVersion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                    }
                }, 0, 1000 * 30);

            }

        }
    }

    /**
     * Compares the device clock with the server's UTC time. A response longer than 20 characters
     * drops its first character and keeps the next 19, the length of yyyy-MM-dd'T'HH:mm:ss.
     * Example: server 10:00:00 and device 10:01:30 give 90 s, at least 60, so NOT_OK; a device
     * behind the server gives a negative difference and counts as OK. Failures return 9.
     */
    private class CheckServerTime extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                String res = CheckServerTimeService.callWebErvice();
                if (res.length() > 20) {
                    res = res.substring(1, 20);
                }
                // Parsing in UTC makes the server value comparable with the epoch milliseconds of
                // new Date().
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale(Constants.SYS_LOCALE));
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date currentDate = new Date();
                Date serverDate = sdf.parse(res);

                // Integer division truncates, so a difference of 59900 ms becomes 59 s and still
                // counts as OK.
                long diffInSec = (currentDate.getTime() - serverDate.getTime()) / 1000;
                if (diffInSec >= 60) { // if the time difference is at least one minute,
                    // show the message
                    return SERVER_TIME_NOT_OK;
                } else {
                    return SERVER_TIME_OK;
                }
            } catch (Exception e) {
                Log.e(TAG, "CheckServerTime", e);
                log.error("CheckServerTime - ", e);
                return 9;
            }
        }

        protected void onPostExecute(Integer result) {
            if (result == SERVER_TIME_NOT_OK) {
                showError(getResources().getString(R.string.ServerTime_Difference));
            }

            CheckSyncVersion checkSyncVersion = new CheckSyncVersion();
            checkSyncVersion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Downloads the download-only tables for a guest user
     */

    public class GetDownloadOnlyTablesTask extends AsyncTask<Void, String, Integer> {

        /**
         * Downloads guest read-only tables when connectivity first appears. The progress dialog is
         * shown only while isFirstTime is true. Result 0 records that the first download happened;
         * result 1 only hides the dialog; every result clears BACKGROUND_SYNC and marks the guest
         * sync completed.
         */
        @Override
        protected void onPreExecute() {
            if (isFirstTime) {
                if (syncProgressDialog == null) {
                    syncProgressDialog = new ProgressDialog(TabbedActivity.this);
                }

                syncProgressDialog.setMessage(getResources().getString(R.string.GuestUser_Synchronization));
                syncProgressDialog.setCancelable(false);
                syncProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Synchronization sync = new Synchronization(TabbedActivity.this);
            Log.d(TAG, "Donwloading Donwload only tables");
            return sync.synchronizeDownloadOnlyTables();
        }

        protected void onPostExecute(Integer result) {
            Log.d(TAG, "Donwload Donwload only tables successfully");
            // Only result 0 writes FirstTimeSynchronization = false, so a failed first download
            // shows the dialog again on the next attempt in a new activity.
            if (result == 0) {

                if (isFirstTime) {
                    isFirstTime = false;
                    if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
                        syncProgressDialog.dismiss();
                    }
                }

                if (synchronizationPreferences == null) {
                    synchronizationPreferences = getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
                }
                if (synchronizationPreferences.getBoolean("FirstTimeSynchronization", true)) {
                    SharedPreferences.Editor editor = synchronizationPreferences.edit();
                    editor.putBoolean("FirstTimeSynchronization", false);
                    editor.commit();
                }
                Constants.BACKGROUND_SYNC = false;

            } else if (result == 1) {
                if (isFirstTime) {
                    isFirstTime = false;
                    if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
                        syncProgressDialog.dismiss();
                    }
                }

            }
            Constants.BACKGROUND_SYNC = false;
            Constants.isGuestUserSynchronizationCompleted = true;
        }
    }

    /**
     * Logs the request and ignores empty or missing arrays, then looks only at the first grant
     * result. Code 1 is only logged; a granted nearby-devices permission continues into the
     * Bluetooth-enable flow, while a denial is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        String TAG_REQUEST = TAG +" : onRequestPermissionsResult : requestCode : "+requestCode+
                (grantResults != null && permissions != null && grantResults.length != 0 && permissions.length != 0 ? ""
                        : " permissions or grantResults is not valid ");

        log_dataTransfer.debug(TAG_REQUEST);
        if (grantResults == null || permissions == null || grantResults.length == 0 || permissions.length == 0)
            return;

        switch (requestCode) {
            case 1: {
                addPermissionStatusIntoLog(TAG, permissions, " permission " + (grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            }
            break;

            case RequestIdentifier.REQUEST_NEARBY_DEVICE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission granted");
                    isEnableBluetoothPermission(TabbedActivity.this);
                } else {
                    log_dataTransfer.debug(TAG + " : REQUEST_NEARBY_DEVICE permission denied");
                }
                break;
        }
    }

    /**
     * Public hook to stop the sync timer; both timer and task must exist. It does not clear the
     * fields, so runSyncBackground still replaces them later.
     */
    public void stopSyncTimer() {
        if (timer != null && timerTask != null) {
            timer.cancel();
            timer.purge();
            timerTask.cancel();
        }
    }

    // Automatic sync settings of the current user
    private void setUserAutomaticSyncSettings() {
        UserSynchronizationSettings userSynchronizationSettings = mSettingsDataHelper.getAutomaticSynchronizationSettingsForUser();
        // Null settings leave the Constants flags as they were.
        if (userSynchronizationSettings != null) {
            Constants.isAutomaticSyncStart = userSynchronizationSettings.isIsAutoSync();
            Constants.isAutomaticSyncWifiSelected = userSynchronizationSettings.isWireless();
            Constants.isAutomaticSyncMobileDataSelected = userSynchronizationSettings.isMobileDataConnection();
        }
    }

    /**
     * Shows or hides mProgressDialog, logging any exception together with the caller name passed
     * in.
     */
    private void showProgressDialog(String methodName) {
        try {
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            log.error(TAG + " " + methodName + " showProgressDialog - error:" + e.getMessage() + ", " + e.getCause());
        }
    }

    private void hideProgressDialog(String methodName) {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            log.error(TAG + " " + methodName + " hideProgressDialog - error:" + e.getMessage() + ", " + e.getCause());
        }
    }

    /**
     * Po60DeviceDisconnected
     *
     * @param po60DeviceDisconnected
     */
    @Subscribe
    public void onPO60DataTransferFinish(final Po60DeviceDisconnected po60DeviceDisconnected) {
        // Ends a PO60 transfer: hides the progress dialog and releases the wake lock; scanning is
        // not restarted here.
        Log.d(TAG, "Po60DeviceDisconnected disconnect in transfer finished");
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    /**
     * PoDeviceConnected
     *
     * @param pODeviceConnected
     */
    @Subscribe
    public void onPO60DeviceConnected(PoDeviceConnected pODeviceConnected) {
        // Starts a PO60 transfer with the non-cancelable progress dialog and the wake lock.
        Log.d(TAG, "PoDeviceConnected Connect");
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.P060_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * PulseOxiDeviceBonded
     *
     * @param pulseOxiDeviceBonded
     */
    @Subscribe
    public void onPulseOxiBonded(PulseOxiDeviceBonded pulseOxiDeviceBonded) {
        // Bonding shows the same PO60 transfer message and also holds the wake lock.
        Log.d(TAG, "PulseOxiDeviceBonded Connect");
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.P060_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * TemperatureDeviceDisconnected
     *
     * @param temperatureDeviceDisconnected
     */
    @Subscribe
    public void onTemperatureDataTransferFinish(TemperatureDeviceDisconnected temperatureDeviceDisconnected) {
        // Marks a temperature record as added or updated, then, on the UI thread, hides the
        // dialog, releases the wake lock and restarts scanning once. The inner runOnUiThread runs
        // immediately because the outer runnable is already on the UI thread.
        log.debug(TAG, "FT95DeviceDisconnected disconnect in transfer finished");
        Constants.isTemperatureRecordAddedOrUpdated = true;
        runOnUiThread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }

                        if (isStartScanCalled == false) {
                            isStartScanCalled = true;

                            if (mBleApi != null) {
                                mBleApi.startScanning();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * TemperatureDeviceBonded
     *
     * @param temperatureDeviceBonded
     */
    @Subscribe
    public void onTemperatureDeviceBonded(TemperatureDeviceBonded temperatureDeviceBonded) {
        // Temperature bonding starts transfer mode and stops scanning, clearing isStartScanCalled
        // so the finished handler restarts it.
        log.debug(TAG, "onTemperatureDeviceBonded Connect");
        runOnUiThread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(TabbedActivity.this);
                        }

                        progressDialog.setMessage(getString(R.string.P060_DataTransfer));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        if (wakeLock != null) {
                            wakeLock.acquire();
                        }

                        isStartScanCalled = false;

                        if (mBleApi != null) {
                            mBleApi.stopScanning();
                        }
                    }
                });
            }
        });
    }

    /**
     * BM67DeviceConnected
     *
     * @param bm67DeviceConnected
     */
    @Subscribe
    public void onSBM67DeviceConnected(BM67DeviceConnected bm67DeviceConnected) {
        // BM67 connect starts transfer mode with the BM85 transfer message.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * SBM67DeviceBonded
     *
     * @param sbm67DeviceBonded
     */
    @Subscribe
    public void onSBM67DeviceBonded(SBM67DeviceBonded sbm67DeviceBonded) {
        // SBM67 bonding uses the PO60 transfer message, while the connect events use the BM85 one.
        Log.d(TAG, "SBM67DeviceBonded Bonded");
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.P060_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * SBM67DeviceConnected
     *
     * @param sbm67DeviceConnected
     */
    @Subscribe
    public void onSBM67DeviceConnected(SBM67DeviceConnected sbm67DeviceConnected) {
        // SBM67 connect starts transfer mode with the BM85 message and the wake lock.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * BM76DeviceConnected
     *
     * @param bm76DeviceConnected
     */
    @Subscribe
    public void onBM76DeviceConnected(BM76DeviceConnected bm76DeviceConnected) {
        // BM76 connect also clears isStartScanCalled so its finish handler restarts scanning.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }

                isStartScanCalled = false;
            }
        });
    }

    /**
     * BM76DeviceDisconnected
     *
     * @param bm76DeviceDisconnected
     */
    @Subscribe
    public void onBM76DataTransferFinish(BM76DeviceDisconnected bm76DeviceDisconnected) {
        // BM76 finish restarts scanning when the flag is still false, without setting it.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }

                if (isStartScanCalled == false) {
                    if (mBleApi != null) {
                        mBleApi.startScanning();
                    }
                }
            }
        });
    }

    /**
     * BM76DeviceBonded
     *
     * @param bm76DeviceBonded
     */
    @Subscribe
    public void onBM76DeviceBonded(BM76DeviceBonded bm76DeviceBonded) {
        // BM76 bonding shows the PO60 transfer message and holds the wake lock.
        Log.d(TAG, "BM76DeviceBonded Bonded");
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.P060_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * BM81DeviceBonded
     *
     * @param bm81DeviceBonded
     */
    @Subscribe
    public void onBM81DeviceBonded(BM81DeviceBonded bm81DeviceBonded) {
        // BM81 bonding behaves like the other bonded handlers: PO60 message and wake lock.
        Log.d(TAG, "onBM81DeviceBonded Bonded");
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.P060_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * BM67DeviceDisconnected
     *
     * @param bm67DeviceDisconnected
     */
    @Subscribe
    public void onSBM67DataTransferFinish(BM67DeviceDisconnected bm67DeviceDisconnected) {
        // Two handlers share this name; the bus tells them apart by parameter type,
        // BM67DeviceDisconnected here and SBM67DeviceDisconnected below.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    /**
     * SBM67DeviceDisconnected
     *
     * @param sbm67DeviceDisconnected
     */
    @Subscribe
    public void onSBM67DataTransferFinish(SBM67DeviceDisconnected sbm67DeviceDisconnected) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    /**
     * SBM37DeviceConnected
     *
     * @param sbm37DeviceConnected
     */
    @Subscribe
    public void onSBM37DeviceConnected(SBM37DeviceConnected sbm37DeviceConnected) {
        // SBM37 connect starts transfer mode with the BM85 message.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * SBM37DeviceDisconnected
     *
     * @param sbm37DeviceDisconnected
     */
    @Subscribe
    public void onSBM37DataTransferFinish(SBM37DeviceDisconnected sbm37DeviceDisconnected) {
        // SBM37 finish hides the dialog and releases the wake lock without touching scanning.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    /**
     * SBC53DeviceConnected
     *
     * @param sbc53DeviceConnected
     */
    @Subscribe
    public void onSBC53DeviceConnected(SBC53DeviceConnected sbc53DeviceConnected) {
        // SBC53 connect starts transfer mode with the BM85 message.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TabbedActivity.this);
                }

                progressDialog.setMessage(getString(R.string.BM85_DataTransfer));
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * SBC53DeviceDisconnected
     *
     * @param sbc53DeviceDisconnected
     */
    @Subscribe
    public void onSBC53DataTransferFinish(SBC53DeviceDisconnected sbc53DeviceDisconnected) {
        // SBC53 finish hides the dialog and releases the wake lock without touching scanning.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

}
