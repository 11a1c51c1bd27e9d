/*
 * Walks the user through switching on a body-composition scale and pairing it. It then opens
 * either a scale settings screen, when a trusted relationship already exists, or a user
 * assign/create screen. The launch extras carry a device whose name selects one of three paths.
 * BF720 and SBF73 go through BLE API wrappers whose results arrive as @Subscribe event callbacks;
 * any other name, such as GS435, starts GS435ScaleService and listens to its broadcasts through a
 * local receiver. A tap on Next, or initVariable, checks Bluetooth and permissions;
 * setScaleAttemptConnect then starts scanning and arms a timeout Runnable that dismisses the
 * progress dialog and offers a retry. checkAndCreate resets the shared static configuration in
 * Constants, which is then filled from the local database and from scale replies; the guard flags
 * activityOpen, isUserAssignAndCreateCall and isActivityCall are set when a next screen is started
 * and checked before another is started.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.util.RequestIdentifier;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.dalnenor.bleapi.BF720ScaleService;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.SBF73ScaleService;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetUserList;
import com.dalnenor.bleapi.events.NewScalePostEvent.ScaleFound;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BaseBroadcastReceiver;
import com.cydezo.util.GPSTracker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.droidsonroids.gif.GifImageView;

public class ScaleInstruction extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ScaleInstruction";
    private Button tvNext;
    private Bundle bndArgs;
    private Device device;
    private Handler handler;
    private Logger log = null;
    private Logger log_dataTransfer = null;
    private ProgressDialog progressDialog;
    private UserDataHelper userDataHelper = null;
    private AlertDialog alertDialog;
    private GifImageView gifImageScaleInstructionTurnOnScale;
    /**
     * Counts user-list re-reads after a status-2 reply. The check allows two: values 0 and 1 pass
     * the <= 1 test and become 1 and 2, and a third status-2 reply then accepts the list as it is.
     */
    private int attepmtReconnect = 0;
    private BleApiForNewScale bleApiForNewScale;
    private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;
    private BluetoothStateChangeReceiver bluetoothStateChangeReceiver = new BluetoothStateChangeReceiver();
    private WriteDateTime writeDateTime;
    private GS435GetData gs435GetData;
    private DeviceDataHelper deviceDataHelper = null;
    private Runnable hideProgressBarOnRequestTimeOut;
    /**
     * Incremented each time one of the three openSettingScreen methods starts the settings screen.
     * Any nonzero value makes all three return false, and only onDestroy sets it back to 0.
     */
    int activityOpen = 0; // 0 = no activity, 1 = activity open
    /**
     * When false, setScaleAttemptConnect starts a fresh scan; when true, it only re-shows the
     * searching dialog and, if Next was tapped, re-reads the user list.
     */
    private boolean isScanningRunning;
    private boolean isServiceRunning = false;
    /**
     * Timeout in milliseconds for the searching dialog. setScaleAttemptConnect raises it to 50000
     * for BF720 and SBF73, and the found or connected event handlers set it back to 30000 before
     * restarting the dialog.
     */
    private long delayMills = 30000;//30 sec.

    /**
     * Handles GS435ScaleService broadcasts. It is registered only on the GS435 path of
     * setScaleAttemptConnect, with the service's own intent filter, and is unregistered in onPause
     * and after a scan timeout.
     */
    private BaseBroadcastReceiver receiverGS435Scale = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle args = new Bundle();
            Bundle bundle = intent.getExtras();
            if (action != null) {
                if ("RECEIVED_BleGS435Found".equalsIgnoreCase(action)) {
                    if (bundle != null) {
                        // bundle.getInt returns 0 when the RSSI key is absent, so 0 is stored in
                        // that case.
                        Constants.GS435DeviceConfiguration.setRssi(bundle.getInt("RSSI"));
                    }

                    // Show connecting progress once the scale is found
                    showProgressDialog(getString(R.string.DeviceIntegration_Connecting), false, true);
                }
                // Starts a second if chain; each action string can match at most one branch, so
                // splitting the chains here does not change which branch runs.
                if ("RECEIVED_BleConnected".equalsIgnoreCase(action)) {
                    if (bundle != null) {
                        // The scale's MAC address becomes the UDID of the shared GS435
                        // configuration, along with a fixed device name and the enumeration's
                        // device id.
                        Constants.GS435DeviceConfiguration.setUdid(bundle.getString("MACAddress"));
                        Constants.GS435DeviceConfiguration.setDeviceName("GS435");
                        Constants.GS435DeviceConfiguration.setDeviceId(Enumeration.CVSDeviceId.GS435.getValue());
                    }
                } else if ("RECEIVED_AllowedToWriteDateTime".equalsIgnoreCase(action)) {
                    // Any earlier WriteDateTime task is passed to BaseActivity.destroyAsync before
                    // the field is replaced by a new task started on the thread pool executor.
                    BaseActivity.destroyAsync(writeDateTime);
                    writeDateTime = new WriteDateTime();
                    writeDateTime.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if ("RECEIVED_UserList".equalsIgnoreCase(action)) {
                    // The default -1 matches neither status 1 nor status 2, so a reply without
                    // ResponseValue changes nothing here.
                    int requestStatus = intent.getIntExtra("ResponseValue", -1);

                    log_dataTransfer.debug("RECEIVED_UserList " + GS435ScaleService.receivedUserList.size() +
                            ", ResponseValue => " + requestStatus + " , attepmtReconnect => " + attepmtReconnect);

                    // The list is read from the service's static field rather than from the
                    // intent; setDeviceClientData casts each element to byte[].
                    ArrayList userList = GS435ScaleService.receivedUserList;
                    // Status 1 cancels the timeout, parses any users into the shared
                    // configuration, and always ends in openCreateUserScreen, with or without
                    // users.
                    if (requestStatus == 1) {
                        removeHandlerProgressBarOnRequestTimeOut();
                        if (userList != null && userList.size() > 0) {
                            log.debug(TAG + " ReceievedData => " + userList.size());
                            Constants.GS435DeviceConfiguration.setDeviceName("GS435");
                            setDeviceClientData(userList);
                            openCreateUserScreen(intent);
                        } else {
                            openCreateUserScreen(intent);
                        }
                    } else if (requestStatus == 2) {
                        if (userList != null && userList.size() > 0) {
                            if (attepmtReconnect <= 1) {
                                attepmtReconnect++;
                                BaseActivity.destroyAsync(gs435GetData);
                                gs435GetData = new GS435GetData();
                                gs435GetData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                removeHandlerProgressBarOnRequestTimeOut();
                                setDeviceClientData(userList);
                                openCreateUserScreen(intent);
                            }
                        } else {
                            // Status 2 with an empty or missing list goes straight to the next
                            // screen without a retry.
                            openCreateUserScreen(intent);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scale_instruction);
        // The static GS435 settings are cleared only on a fresh create, not when onRestart re-runs
        // initVariable.
        ApplicationMgmt.scaleGS435Settings = null;
        // Passing true makes initVariable always start the Bluetooth flow; onRestart passes false,
        // so there the flow starts only when the service is already connected and no next screen
        // opened.
        initVariable(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initVariable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same "device" key that initVariable reads from the launch extras.
        if (device != null) {
            outState.putSerializable("device", device);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize all variable
     * - Set toolbar and its title
     * - Get bundle and accordingly create user and assign to those user
     */
    private void initVariable(boolean isFromCreate) {
        // Get Intent
        bndArgs = getIntent().getExtras();

        // The device is replaced only when the extras hold the key, so on restart without it the
        // earlier value stays.
        if (bndArgs != null && bndArgs.containsKey("device"))
            device = (Device) bndArgs.getSerializable("device");

        // Publishes this activity through ApplicationMgmt; onDestroy sets
        // ApplicationMgmt.scaleInstruction back to null.
        ApplicationMgmt.setScaleInstruction(this);

        log = org.slf4j.LoggerFactory.getLogger(ScaleInstruction.class);
        // The "api_log" logger records raw user-list replies separately from the class logger.
        log_dataTransfer = org.slf4j.LoggerFactory.getLogger("api_log");
        userDataHelper = new UserDataHelper();
        log.debug(TAG + " initVariable device.getDeviceName() => " + device.getDeviceName());

        displayToolbar();
        // Must run before the branch below, because the openSettingScreen methods decide by the
        // trusted configurations that checkAndCreate loads.
        checkAndCreate();
        tvNext = findViewById(R.id.tvNext);
        tvNext.setOnClickListener(this);
        gifImageScaleInstructionTurnOnScale = findViewById(R.id.gifImageScaleInstructionTurnOnScale);
        // Cleared on every create and restart so that openCreateUserScreen can run once more after
        // the activity comes back.
        isUserAssignAndCreateCall = false;

        if (device != null) {
            if (device.getDeviceName().equalsIgnoreCase("BF720")) {
                gifImageScaleInstructionTurnOnScale.setVisibility(View.INVISIBLE);
                // The left operand runs first, so when the service is connected
                // openSettingScreenBF720 may already start the settings screen. On create the
                // dialog is then still shown, because isFromCreate alone satisfies the condition.
                if ((BF720ScaleService.isConnected && !openSettingScreenBF720(false)) || isFromCreate) {
                    showBluetoothAlertDialog(false);
                }
                // The disconnect-event flag simply mirrors the connection state at this moment.
                BF720ScaleService.isNeedToCallDisconnectEvent = BF720ScaleService.isConnected;
            } else if (device.getDeviceName().equalsIgnoreCase("SBF73")) {
                gifImageScaleInstructionTurnOnScale.setVisibility(View.INVISIBLE);
                // Same order as for BF720: openSettingScreenSBF73 is evaluated only while the
                // service is connected, and isFromCreate still forces the Bluetooth flow.
                if ((SBF73ScaleService.isConnected && !openSettingScreenSBF73(false)) || isFromCreate) {
                    showBluetoothAlertDialog(false);
                }
                SBF73ScaleService.isNeedToCallDisconnectEvent = SBF73ScaleService.isConnected;
                log.debug(TAG + " initVariable SBF73ScaleService.isConnected => " + SBF73ScaleService.isConnected);
            } else if (device.getDeviceName().equalsIgnoreCase("GS435")) {
                gifImageScaleInstructionTurnOnScale.setVisibility(View.VISIBLE);
                // isFromCreate is tested first here, so on create openCreateUserScreen is never
                // called. On restart with a connected service it runs and finishes the activity on
                // its first call, which skips the dialog.
                if (isFromCreate || (GS435ScaleService.isConnected && !openCreateUserScreen(null))) {
                    showBluetoothAlertDialog(false);
                }
            }
        }
    }

    private boolean isUserAssignAndCreateCall = false;

    /**
     * Opens the settings screen when the BF720 relationship is trusted, otherwise the user
     * assign/create screen, then finishes. It returns false without doing anything once the guard
     * flag is set.
     */
    private boolean openCreateUserScreenBF720() {
        removeHandlerProgressBarOnRequestTimeOut();
        if (!isUserAssignAndCreateCall) { // block multiple call
            isUserAssignAndCreateCall = true;
            dismissProgressDialog();
            if (!openSettingScreenBF720(false)) {
                Intent intent = new Intent(ScaleInstruction.this, ScaleUserAssignAndCreate.class);
                if (device != null)
                    intent.putExtra("device", device);
                if (bndArgs != null)
                    intent.putExtra("bndArgs", bndArgs);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return false;
    }

    /**
     * Shows the toolbar with an empty title and the Up arrow, and hides its info, save and custom
     * back views.
     */
    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        // Handling tool bar click
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up navigation goes through onBackPressed so that scanning is cancelled and an
                // untrusted scale is disconnected, just as with the system back key.
                onBackPressed();
            }
        });

        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

        // Hide the toolbar's own back icon
        ImageView ivBack = toolbar.findViewById(R.id.ivBack);
        ivBack.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The Next button passes true, which lets setScaleAttemptConnect open the settings screen
        // directly and makes the searching dialog visible.
        if (id == R.id.tvNext) {
            showBluetoothAlertDialog(true);
        }
    }

    private void checkAndCreate() {
        // Stores the current user id globally, because the relationship lookups below and other
        // screens read Constants.USER_ID.
        Constants.USER_ID = userDataHelper.getUserId();

        if (device != null) {
            if (device.getDeviceName().equalsIgnoreCase("BF720")) {
                // The shared configuration and user are first set to fresh objects, so later code
                // finds non-null objects even when no trusted relationship is stored.
                Constants.BF720DeviceConfiguration = new DeviceClientRelationship();
                Constants.currentBF720User = new DeviceClientDetails();
                deviceDataHelper = new DeviceDataHelper(this);
                DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.CVSDeviceId.BF720.getValue());
                // Only a trusted stored relationship replaces the fresh objects; an untrusted one
                // is ignored and the user details are not loaded.
                if (relationship != null && relationship.isTrusted()) {
                    Constants.BF720DeviceConfiguration = relationship;
                    Constants.currentBF720User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());
                }
            } else if (device.getDeviceName().equalsIgnoreCase("SBF73")) {
                Constants.SBF73DeviceConfiguration = new DeviceClientRelationship();
                Constants.currentSBF73User = new DeviceClientDetails();
                deviceDataHelper = new DeviceDataHelper(this);
                DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.CVSDeviceId.SBF73.getValue());
                if (relationship != null && relationship.isTrusted()) {
                    Constants.SBF73DeviceConfiguration = relationship;
                    Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
                }
            } else if (device.getDeviceName().equalsIgnoreCase("GS435")) {
                Constants.GS435DeviceConfiguration = new DeviceClientRelationship();
                Constants.currentGS435User = new DeviceClientDetails();
                deviceDataHelper = new DeviceDataHelper(this);
                DeviceClientRelationship relationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.CVSDeviceId.GS435.getValue());
                if (relationship != null && relationship.isTrusted()) {
                    Constants.GS435DeviceConfiguration = relationship;
                    Constants.currentGS435User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
                }
            }
        }
    }

    /**
     * Shows bluetooth alert dialog
     */
    private void showBluetoothAlertDialog(final boolean flag) {
        // From Android 12 on, the nearby-devices permission governs the scan; older versions check
        // the adapter state and location permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            //if nearby device status on
            if (isNearByDeviceStatus(this)) {
                log.debug("TabbedActivity:  onClick isNearByDeviceStatus permission on");
                // if nearby device status on
                if (isEnableBluetoothPermission(this)) {
                    // Connection starts only when both the nearby-devices status and the Bluetooth
                    // permission check pass; otherwise nothing happens here.
                    setScaleAttemptConnect(flag);
                }
            } else {
                // Without the nearby-devices permission the request is made and no connection is
                // attempted in this call.
                log.debug("TabbedActivity:  onClick isNearByDeviceStatus ask permission");
                //if nearby device status off then ask nearby device permission
                nearByDeviceRequestPermission(this);
            }
        } else {
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();

            // Check if the device has bluetooth enabled or not, If not ask user to enable bluetooth
            if (adapter != null && adapter.isEnabled()) {
                //If bluetooth enabled in the device then check for fine location permission
                gps = new GPSTracker(ScaleInstruction.this);
                String permission = getLocationPermissionName();
                // returns {-1=PERMISSION_DENIED, 0=PERMISSION_GRANTED}
                int permissionCheck = checkSelfPermission(permission);

                log.debug(TAG + " check location permission status : " + permissionCheck);

                //If permission granted then check for location enabled or not, if not ask to enable location
                if ((permissionCheck != 0) || !gps.canGetLocation()) {
                    checkLocationService(TAG, this, permission);
                } else {
                    setScaleAttemptConnect(flag);
                }
            } else {
                // The flag is set before the system enable prompt, which is started for a result
                // under RequestIdentifier.ENABLE_BLUETOOTH.
                Constants.isBluetoothOpenedRecently = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, RequestIdentifier.ENABLE_BLUETOOTH);
            }
        }
    }

    /**
     * set Scale Attempt Connect
     *
     * @param flag
     */
    private void setScaleAttemptConnect(boolean flag) {
        // Any pending timeout is removed first, so only the Runnable armed by the coming
        // showSearchingDialog call can fire.
        removeHandlerProgressBarOnRequestTimeOut();
        log.debug(TAG + " setScaleAttemptConnect : " + device.getDeviceName());

        if ("BF720".equalsIgnoreCase(device.getDeviceName())) {
            // BF720 and SBF73 get a 50-second timeout instead of the default 30 seconds.
            delayMills = 50000; // 50 seconds.
            // if clicked on next then move to scale setting else continue to search scale
            if (flag && openSettingScreenBF720(flag)) {
                log.debug(TAG + " finish() BleConstants.BF720  openSettingScreenBF720 return true : " + flag);
                finish();
            } else {
                if (!isScanningRunning) {
                    showSearchingDialog(flag);
                    // The wrapper is created lazily and registered once here; onResume also
                    // registers it on each resume, after onPause has unregistered it.
                    if (bleApiForNewScale == null) {
                        bleApiForNewScale = new BleApiForNewScale(ScaleInstruction.this);
                        bleApiForNewScale.registerForNotifications(this);
                    }
                    bleApiForNewScale.startBF720ServiceAndStartScanning();
                } else {
                    if (flag) {
                        showSearchingDialog(flag);
                        // During a running scan, Next re-shows the dialog and, if the scale is
                        // already connected, asks it for its user list again.
                        if (BF720ScaleService.isConnected && bleApiForNewScale != null) {
                            bleApiForNewScale.readUserList();
                        }
                    }
                }
            }
        } else if ("SBF73".equalsIgnoreCase(device.getDeviceName())) {
            delayMills = 50000; // 50 seconds.
            if (flag && openSettingScreenSBF73(flag)) {  // if clicked on next then move to scale setting else continue to search scale
                log.debug(TAG + " finish() BleConstants.SBF73  openSettingScreenSBF73 return true : " + flag);
                finish();
            } else {
                log.debug(TAG + " setScaleAttemptConnect  isScanningRunning : " + isScanningRunning);
                if (!isScanningRunning) {
                    showSearchingDialog(flag, getString(R.string.Scale_Pairing_HUD_Message));
                    if (bleApiForNewScaleSBF73 == null) {
                        bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(ScaleInstruction.this);
                        bleApiForNewScaleSBF73.registerForNotifications(this);
                    }
                    bleApiForNewScaleSBF73.startSBF73ServiceAndStartScanning();
                } else {
                    if (flag) {
                        showSearchingDialog(flag, getString(R.string.Scale_Pairing_HUD_Message));
                        if (SBF73ScaleService.isConnected && bleApiForNewScaleSBF73 != null) {
                            bleApiForNewScaleSBF73.readUserList();
                        }
                    }
                }
            }
        } else {
            // This branch serves every device name other than BF720 and SBF73, GS435 included.
            if (flag && openSettingScreen(null, flag)) {// if clicked on next then move to scale setting else continue to search scale
                finish();
            } else {
                // Any pending user-list read task is dropped before a new scan or settings screen
                // starts.
                destroyAsync(gs435GetData);
                gs435GetData = null;

                if (!isScanningRunning) {
                    showSearchingDialog(flag);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13 and later need an explicit export flag on registerReceiver;
                        // NOT_EXPORTED limits the receiver to broadcasts from this app.
                        registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
                    }
                    // Starts GS435ScaleService with the boolean extra scale_scanning set to true.
                    connectAndGetDataGS435("scale_scanning", true);
                } else {
                    if (flag) {
                        showSearchingDialog(flag);
                    }
                }
            }
        }
    }

    /**
     * Starts GS435ScaleSetting for a trusted GS435 relationship when Next was tapped, when a
     * broadcast intent is given, or when the service is connected. Trace: flag false, intent null
     * and not connected returns false. It never finishes this activity; callers decide that.
     */
    private boolean openSettingScreen(Intent intent, boolean flag) {
        if (activityOpen == 0 && Constants.GS435DeviceConfiguration != null
                && Constants.GS435DeviceConfiguration.isTrusted()) {
            if (flag || (intent != null) || (!flag && GS435ScaleService.isConnected)) {
                activityOpen++;
                removeHandlerProgressBarOnRequestTimeOut();
                // The user-control-point success flag is reset before the settings screen opens.
                Constants.isGS435UserControlPointSuccess = false;

                Intent intentScaleSetting = new Intent(ScaleInstruction.this, GS435ScaleSetting.class);
                if (device != null)
                    intentScaleSetting.putExtra("device", device);
                // The scale's ResponseValue is forwarded when the triggering broadcast carried
                // one.
                if (intent != null && intent.hasExtra("ResponseValue"))
                    intentScaleSetting.putExtra("ResponseValue", intent.getIntExtra("ResponseValue", -1));

                startActivity(intentScaleSetting);

                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as openSettingScreen for the BF720 configuration, but without an intent argument;
     * it opens the same GS435ScaleSetting screen class.
     */
    private boolean openSettingScreenBF720(boolean flag) {
        if (activityOpen == 0 && Constants.BF720DeviceConfiguration != null &&
                Constants.BF720DeviceConfiguration.isTrusted()) {
            if (flag || (!flag && BF720ScaleService.isConnected)) {
                activityOpen++;
                removeHandlerProgressBarOnRequestTimeOut();
                Constants.isBF720UserControlPointSuccess = false;
                Intent intentScaleSetting = new Intent(ScaleInstruction.this, GS435ScaleSetting.class);
                if (device != null) {
                    intentScaleSetting.putExtra("device", device);
                }
                startActivity(intentScaleSetting);
                return true;
            }
        }
        return false;
    }

    /**
     * SBF73 counterpart of openSettingScreenBF720, resetting the SBF73 control-point flag.
     */
    private boolean openSettingScreenSBF73(boolean flag) {
        if (activityOpen == 0 && Constants.SBF73DeviceConfiguration != null &&
                Constants.SBF73DeviceConfiguration.isTrusted()) {
            if (flag || (!flag && SBF73ScaleService.isConnected)) {
                activityOpen++;
                removeHandlerProgressBarOnRequestTimeOut();
                Constants.isSBF73UserControlPointSuccess = false;
                Intent intentScaleSetting = new Intent(ScaleInstruction.this, GS435ScaleSetting.class);
                if (device != null) {
                    intentScaleSetting.putExtra("device", device);
                }
                startActivity(intentScaleSetting);
                return true;
            }
        }
        return false;
    }

    /**
     * show Searching Dialog
     *
     * @param flag
     */
    private void showSearchingDialog(boolean flag) {
        // Uses the default searching message; the overload below arms the timeout.
        showSearchingDialog(flag, getString(R.string.DeviceIntegration_SearchingForScale));
    }

    /**
     * Shows or updates the progress dialog and arms a fresh timeout of delayMills. When it fires
     * it disconnects a connected BF720 or SBF73 scale, or else cancels the GS435 search, and then
     * shows the retry flow.
     */
    private void showSearchingDialog(final boolean flag, String msgTitle) {
        isServiceRunning = true;
        showProgressDialog(msgTitle, false, flag);
        // The old Runnable must be removed from the old Handler before both fields are replaced;
        // otherwise the earlier timeout would still fire with no reference left to cancel it.
        if (handler != null && hideProgressBarOnRequestTimeOut != null) {
            handler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        }
        handler = new Handler();
        // progressDialog is non-null here because showProgressDialog creates it when it is
        // missing.
        progressDialog.setCanceledOnTouchOutside(false);

        // block progressDialog until connect or timeout (delayMills)
        hideProgressBarOnRequestTimeOut = new Runnable() {

            @Override
            public void run() {
                // Hide progress bar if already showing
                dismissProgressDialog();
                if (BF720ScaleService.isConnected && device != null && "BF720".equalsIgnoreCase(device.getDeviceName())) {
                    bleApiForNewScale.disconnectDevice();
                } else if (SBF73ScaleService.isConnected && device != null && "SBF73".equalsIgnoreCase(device.getDeviceName())) {
                    bleApiForNewScaleSBF73.disconnectDevice();
                    log.debug(TAG + " bleApiForNewScaleSBF73.disconnectDevice()");
                } else {
                    cancelSearchingScale();
                }
                // After a timeout the flag passed in at arm time decides whether the user sees the
                // retry alert or the search restarts silently.
                showDialogAfterScanningScale(flag);
            }
        };

        // Example: on the BF720 path delayMills is 50000, so the Runnable fires 50 seconds after
        // this post unless it is removed first.
        handler.postDelayed(hideProgressBarOnRequestTimeOut, delayMills);
    }

    /**
     * Asks GS435ScaleService to disconnect, remove the bond and stop scanning, using one boolean
     * extra, and cancels the timeout.
     */
    private void cancelSearchingScale() {
        isServiceRunning = false;
        // Ask the service to disconnect, remove bond and stop scanning
        Intent serviceIntent = new Intent(ScaleInstruction.this, GS435ScaleService.class);
        serviceIntent.putExtra("DisconnectRemoveBondStopScanning", true);
        startService(serviceIntent);
        removeHandlerProgressBarOnRequestTimeOut();
    }

    private void showDialogAfterScanningScale(boolean flag) {
        // The scan flag is reset before a retry so that setScaleAttemptConnect starts a new scan
        // rather than only re-showing the dialog.
        isScanningRunning = false; // reset
        unregisterReceiver(receiverGS435Scale);

        // The alert message is built from three string resources joined with no separator.
        String description = getResources().getString(R.string.Scale_Pairing_Alert_Message1);
        description += getResources().getString(R.string.Scale_Pairing_Alert_Message2);
        description += getResources().getString(R.string.Scale_Pairing_Alert_Message3);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Scale_Pairing_Alert_Header));
        builder.setMessage(description);
        builder.setNeutralButton(getResources().getString(R.string.Btn_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissAlertDialog();
                // OK repeats the whole Bluetooth and permission check with the same flag, which
                // leads to a new scan.
                showBluetoothAlertDialog(flag);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAlertDialog();
            }
        });
        alertDialog = builder.create();
        // Only a user-started search (flag true) shows the alert. An automatic search retries at
        // once through showBluetoothAlertDialog(false), so scanning repeats every timeout period
        // until a scale answers or the activity leaves.
        if (flag) {
            if (!isFinishing() && !isDestroyed())
                alertDialog.show();
        } else {
            showBluetoothAlertDialog(flag);
        }
    }

    /**
     * Dismiss Alert Dialog
     */
    private void dismissAlertDialog() {
        // Skipped while the activity is finishing or destroyed, since the window may already be
        // gone.
        if (!isFinishing() && !isDestroyed()) {
            if (alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();
        }
    }

    /**
     * Dismiss Progress Dialog
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Dismissing also cancels the timeout, so a closed dialog cannot later trigger the retry
        // flow.
        removeHandlerProgressBarOnRequestTimeOut();
    }

    private void removeHandlerProgressBarOnRequestTimeOut() {
        if (handler != null && hideProgressBarOnRequestTimeOut != null) {
            handler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        }
    }

    /**
     * connect and get data from gs435 scale
     *
     * @param serviceName
     * @param serviceValue
     */
    private void connectAndGetDataGS435(String serviceName, boolean serviceValue) {
        // Starts the scale service, adding one boolean extra as the command when serviceName is
        // not null.
        Intent serviceIntent = new Intent(ScaleInstruction.this, GS435ScaleService.class);
        if (serviceName != null) {
            serviceIntent.putExtra(serviceName, serviceValue);
        }
        // Start Service to get scale data
        startService(serviceIntent);
    }

    /**
     * On its first call it opens the settings screen or the user assign/create screen and finishes
     * this activity, returning true. Later calls return false and only cancel the timeout.
     */
    private boolean openCreateUserScreen(Intent intent) {

        removeHandlerProgressBarOnRequestTimeOut();

        if (!isUserAssignAndCreateCall) { // block multiple call
            isUserAssignAndCreateCall = true;
            dismissProgressDialog();

            // if the scale is already trusted then move to scale setting else move to user assignment
            if (!openSettingScreen(intent, false)) {
                Intent intentUser = new Intent(ScaleInstruction.this, ScaleUserAssignAndCreate.class);
                if (device != null)
                    intentUser.putExtra("device", device);
                if (bndArgs != null)
                    intentUser.putExtra("bndArgs", bndArgs);
                // Forwards the scale's ResponseValue to the user screen when the triggering
                // broadcast carried it.
                if (intent != null && intent.hasExtra("ResponseValue"))
                    intentUser.putExtra("ResponseValue", intent.getIntExtra("ResponseValue", -1));

                startActivity(intentUser);
            }
            // The activity finishes whichever screen was opened, so the scan flow does not come
            // back to it.
            finish();
            return true;
        }
        return false;
    }

    /**
     * Turns raw user records from the scale into DeviceClientDetails and replaces the GS435
     * configuration's user list with them. Entries of 8 bytes or fewer are skipped, and a repeated
     * user index keeps only its first record.
     */
    private void setDeviceClientData(ArrayList userArrayList) {

        int userIndex;
        ArrayList<DeviceClientDetails> usersOnDevice = new ArrayList<>();
        ArrayList<ExistingUserModel> existingUserModel = new ArrayList<>();
        Iterator itr = userArrayList.iterator();
        while (itr.hasNext()) {

            byte[] userData = (byte[]) itr.next();
            Calendar birthDate = Calendar.getInstance();
            DeviceClientDetails user = new DeviceClientDetails();
            if (userData.length > 8) {
                boolean isUserExist = false;
                // Byte 1 holds the user index, read as unsigned: a byte of 0x82 is -126 in Java,
                // and & 0xff turns it into 130.
                userIndex = userData[1] & 0xff;

                for (int i = 0; i < existingUserModel.size(); i++) {

                    if (existingUserModel.get(i).userIndex == userIndex) {
                        isUserExist = true;
                        break;
                    }
                }
                //Check If User Already Exist Then Do Not Add Same User
                if (isUserExist)
                    continue;

                // Byte 9 holds the height, read unsigned the same way, so values run from 0 to
                // 255.
                int height = userData[9] & 0xff;// user.getHeight

                //constructing a new user object
                user.setUserId(userIndex);
                user.setUserIndex(userIndex);
                user.setHeight(height);

                usersOnDevice.add(user);

                // These entries are used only for the duplicate-index check above.
                existingUserModel.add(new ExistingUserModel(userIndex, userIndex, height));
            }
        }

        // Set user list to device
        Constants.GS435DeviceConfiguration.setUsersOnDevices(usersOnDevice);
    }

    /**
     * Builds the writeDateTime command intent in the background and starts the service from
     * onPostExecute on the UI thread. A cancelled task does not reach onPostExecute, so no command
     * is sent.
     */
    private class WriteDateTime extends AsyncTask<Void, Void, Void> {
        Intent scaleGS435Service;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            scaleGS435Service = new Intent(ScaleInstruction.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("writeDateTime", true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (scaleGS435Service != null)
                startService(scaleGS435Service);
        }
    }

    /**
     * Same pattern as WriteDateTime, but sends the ReadUserList command; the receiver starts it
     * for each status-2 retry.
     */
    private class GS435GetData extends AsyncTask<Void, Void, Void> {
        Intent scaleGS435Service;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            scaleGS435Service = new Intent(ScaleInstruction.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("ReadUserList", true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            startService(scaleGS435Service);
        }
    }

    @Override
    protected void onPause() {
        // Pending tasks are dropped and the GS435 receiver is unregistered when the activity
        // leaves the foreground.
        destroyAsync(gs435GetData, writeDateTime);
        // Unregister broadcast receiver if added
        unregisterReceiver(receiverGS435Scale);

        dismissAlertDialog();
        // Dismissing the progress dialog also removes the pending timeout Runnable.
        dismissProgressDialog();

        // Event notifications are unregistered here and registered again in onResume, so the
        // @Subscribe handlers run only while the activity is resumed.
        if (device != null && device.getDeviceName().equalsIgnoreCase("BF720")) {
            if (bleApiForNewScale != null) {
                bleApiForNewScale.unRegisterForNotifications();
            }
        }
        if (device != null && device.getDeviceName().equalsIgnoreCase("SBF73")) {
            if (bleApiForNewScaleSBF73 != null) {
                bleApiForNewScaleSBF73.unRegisterForNotifications();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so that a new user-list event can open a next screen after the user returns from
        // one.
        isActivityCall = false;
        if (handler != null && hideProgressBarOnRequestTimeOut != null) {
            if (progressDialog != null && progressDialog.isShowing()) {
                // A dialog still showing on resume gets a full new timeout period instead of the
                // time that was left.
                handler.removeCallbacks(hideProgressBarOnRequestTimeOut);
                handler.postDelayed(hideProgressBarOnRequestTimeOut, delayMills);
            }
        }
        if (device != null && device.getDeviceName().equalsIgnoreCase("BF720")) {
            if (bleApiForNewScale == null) {
                bleApiForNewScale = new BleApiForNewScale(ScaleInstruction.this);
            }
            // Registered on every resume, pairing with the unregister call in onPause.
            bleApiForNewScale.registerForNotifications(this);
        }
        if (device != null && device.getDeviceName().equalsIgnoreCase("SBF73")) {
            if (bleApiForNewScaleSBF73 == null) {
                bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(ScaleInstruction.this);
            }
            bleApiForNewScaleSBF73.registerForNotifications(this);
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissAlertDialog();
        // Clears the static reference and all guard flags so that a later instance starts from a
        // clean state.
        ApplicationMgmt.scaleInstruction = null;
        activityOpen = 0;
        isUserAssignAndCreateCall = false;
        isScanningRunning = false;

        if (this.bluetoothStateChangeReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws, so the exception is
                // caught and only printed.
                unregisterReceiver(this.bluetoothStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        log.debug(TAG + " onBackPressed");
        // A visible progress dialog means a search or connection is in progress, which is
        // cancelled first.
        if (progressDialog != null && progressDialog.isShowing())
            cancelSearchingScale();
        // A BF720 scale is disconnected on leave only when it is connected and its relationship is
        // missing or untrusted; a trusted pairing keeps its connection.
        if ((Constants.BF720DeviceConfiguration == null || !Constants.BF720DeviceConfiguration.isTrusted()) && (BF720ScaleService.isConnected && bleApiForNewScale != null && "BF720".equalsIgnoreCase(device.getDeviceName())))
            bleApiForNewScale.disconnectDevice();
        // Same rule for SBF73: only an untrusted, connected scale is disconnected before the
        // activity closes.
        if ((Constants.SBF73DeviceConfiguration == null || !Constants.SBF73DeviceConfiguration.isTrusted()) && (SBF73ScaleService.isConnected && bleApiForNewScaleSBF73 != null && "SBF73".equalsIgnoreCase(device.getDeviceName())))
            bleApiForNewScaleSBF73.disconnectDevice();
        super.onBackPressed();
    }

    /**
     * Shows progress dialog for scanning the near by devices
     *
     * @param title title to be set
     */
    private void showProgressDialog(String title, boolean isCancelable, boolean flag) {
        // A single dialog instance is created once and reused, so later calls only change its
        // message.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(ScaleInstruction.this);

        progressDialog.setTitle("");
        progressDialog.setMessage(title);
        // Only shown when flag is true. Trace: an automatic search passes false, so the message is
        // updated but the dialog stays hidden, while the timeout is still armed.
        if (flag && (!progressDialog.isShowing()) && !isFinishing() && !isDestroyed()) {
            progressDialog.show();
        }
    }

    /**
     * Called through the event bus, possibly off the UI thread, so dialog work is posted with
     * runOnUiThread. The MAC address and name are stored in bndArgs, which is forwarded to the
     * next screen.
     */
    @Subscribe
    public void onScaleFound(ScaleFound event) {
        bndArgs.putString("BF720MACAddress", event.macAddress);
        bndArgs.putString("currentScaleName", event.deviceName);
        BleUtilities.writeDetailLogs(this, TAG, "Detailed Logs : Scale : DeviceInfoListScreen : onNewScaleDeviceFound ", 0, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timeout returns to 30 seconds and restarts with the Connecting message once
                // a scale is found.
                delayMills = 30000;
                showSearchingDialog(true, getResources().getString(R.string.DeviceIntegration_Connecting));
            }
        });
    }

    @Subscribe
    public void onScaleConnectionStatus(ScaleConnectionStatus event) {
        // Only a connected status restarts the dialog; a false status is ignored here.
        if (event.getScaleConnectionStatus()) {
            BleUtilities.writeDetailLogs(this, TAG, "Detailed Logs : Scale : DeviceInfoListScreen : Scale connected ", 0, true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delayMills = 30000;
                    showSearchingDialog(true, getResources().getString(R.string.DeviceIntegration_Connecting));
                }
            });
        }
    }

    @Subscribe
    public void onDisConnectDevice(DisConnectDevice event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A disconnect event closes the dialog, which also cancels the pending timeout.
                dismissProgressDialog();
            }
        });
    }

    @Subscribe
    public void onGetUserList(GetUserList event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();

                // An empty device name is handled as BF720; SBF73 events carry their name, and
                // other names are ignored.
                if (TextUtils.isEmpty(event.deviceName)) {
                    // A trusted relationship goes straight to the settings screen and the received
                    // user list is not used.
                    if ((Constants.BF720DeviceConfiguration != null) && Constants.BF720DeviceConfiguration.isTrusted()) {
                        openSettingScreenBF720(true);
                    } else {
                        if (event.isUserExitOnScale()) {
                            // Each user record is stored under an indexed key with a separate
                            // count. Example: two users give ReceivedData0, ReceivedData1 and
                            // ReceivedUserData_Size 2.
                            for (int i = 0; i < event.getUserArrayList().size(); i++)
                                bndArgs.putByteArray("ReceivedData" + i, event.getUserArrayList().get(i));
                            bndArgs.putInt("ReceivedUserData_Size", event.getUserArrayList().size());
                            // isActivityCall stops a second event from starting the next screen
                            // again until onResume clears the flag.
                            if (!isActivityCall) {
                                openCreateUserOrExsistingUserScreen(true);
                            }
                        } else {
                            // With no users on the scale the count is 0 and the activity-level
                            // screen opens instead of user assignment.
                            bndArgs.putInt("ReceivedUserData_Size", 0);
                            if (!isActivityCall) {
                                openCreateUserOrExsistingUserScreen(false);
                            }
                        }
                    }
                } else if ("SBF73".equalsIgnoreCase(event.deviceName)) {
                    if ((Constants.SBF73DeviceConfiguration != null) && Constants.SBF73DeviceConfiguration.isTrusted()) {
                        openSettingScreenSBF73(true);
                    } else {
                        if (event.isUserExitOnScale()) {
                            for (int i = 0; i < event.getUserArrayList().size(); i++)
                                bndArgs.putByteArray("ReceivedData" + i, event.getUserArrayList().get(i));
                            bndArgs.putInt("ReceivedUserData_Size", event.getUserArrayList().size());
                            if (!isActivityCall) {
                                openCreateUserOrExsistingUserScreen(true);
                            }
                        } else {
                            bndArgs.putInt("ReceivedUserData_Size", 0);
                            if (!isActivityCall) {
                                openCreateUserOrExsistingUserScreen(false);
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean isActivityCall = false;

    /**
     * Opens the user assign/create screen or the activity-level screen with the device and
     * bndArgs. Unlike openCreateUserScreen it does not finish this activity, so back navigation
     * can return here.
     */
    private void openCreateUserOrExsistingUserScreen(boolean isCreateUserScreen) {
        dismissProgressDialog();
        isActivityCall = true;
        Intent intent;
        if (isCreateUserScreen) {
            intent = new Intent(ScaleInstruction.this, ScaleUserAssignAndCreate.class);
        } else {
            intent = new Intent(ScaleInstruction.this, DeviceAddWeightSettingActivityLevel.class);
        }
        if (device != null)
            intent.putExtra("device", device);
        if (bndArgs != null)
            intent.putExtra("bndArgs", bndArgs);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on every start to follow adapter state changes; onDestroy unregisters it.
        if (this.bluetoothStateChangeReceiver != null) {
            IntentFilter filter1 = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            this.registerReceiver(this.bluetoothStateChangeReceiver, filter1);
        }
    }

    private class BluetoothStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                Log.d(TAG, "Bluetooth State Changed");
                // Reads the system bluetooth_on setting with a default of 0, so a missing value
                // counts as off.
                int bluetoothValue = Settings.System.getInt(context.getContentResolver(), "bluetooth_on", 0);

                if (bluetoothValue > 0) {
                    Log.d(TAG, "Bluetooth on");
                    boolean isBluetoothLe = getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
                }
                else {
                    Log.d(TAG, "Bluetooth off");
                    // Turning Bluetooth off leaves the screen through onBackPressed, which also
                    // cancels any search and disconnects an untrusted scale.
                    onBackPressed();
                }
            }
        }
    }
}
