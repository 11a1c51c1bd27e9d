/*
 * Shows the settings screen for a paired Bluetooth scale and runs its user-assignment and
 * unpairing workflows. The scale kind comes from the "device" extra. For "BF720" and "SBF73", work
 * is handed to helper API objects whose results come back as event-bus callbacks. For "GS435", the
 * activity sends command intents to GS435ScaleService and reacts to the action broadcasts caught
 * by mGattUpdateReceiver, which is registered in onResume and unregistered in onPause. The small
 * AsyncTask subclasses only build those command intents and start the service from onPostExecute.
 * State is shared through static fields in Constants (current user, device configuration,
 * control-point success flag) and the service's static received values, while dialogs and flags
 * such as isForCreateUser and requireToOpenUserAllocationScreen link each command to the broadcast
 * that answers it.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.dalnenor.bleapi.BF720ScaleService;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.SBF73ScaleService;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.NewScalePostEvent.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetScaleInfo;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetUserList;
import com.dalnenor.bleapi.events.NewScalePostEvent.ScaleFound;
import com.dalnenor.bleapi.events.NewScalePostEvent.UserDeleteFromScale;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.Bf800DeviceInformation;
import com.cydezo.healthcoach.scale.Bf800ImperialUnitSelectionList;
import com.cydezo.healthcoach.scale.Bf800UserAllocationLimitList;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.BaseActivity;
import com.cydezo.util.BleApi;
import com.cydezo.util.Utilities;
import com.squareup.otto.Subscribe;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the click listener for the four settings rows, the activity-level row and the unpair
 * button, and dispatches them by view id in onClick.
 */
public class GS435ScaleSetting extends BaseActivity implements View.OnClickListener {

    /**
     * Also sent as the "isFromClass" extra to the activity-level screen and passed to the SBF73
     * reconnect call, so changing it changes what those callees receive.
     */
    public static final String TAG = "GS435ScaleSetting";
    boolean isUpdateScaleData = false;
    /**
     * Last height the scale reported through RECEIVED_Height. It is kept apart from
     * Constants.HeightCM, which is the value this screen writes to the scale.
     */
    int height = 0;
    /**
     * Stays empty until getData reads the "device" extra. An empty name matches none of the three
     * per-scale branches, but onResume and onPause still treat it like GS435 and register and
     * unregister the receiver.
     */
    private String CurrentScaleName = "";
    private TextView tvUserAssignment, tvUpdateUserAssignment, tvUnit;
    private TextView tvDeviceinformation, tvActivityLevel;
    private Button btnUnpairScale;
    private LinearLayout layout_inner;
    /**
     * Static, so one reference is shared across instances and holds whichever dialog was created
     * last. removeDevice, the re-create popup, the increment dialog and the consent-code dialog
     * all assign it, and closeAlertDialog dismisses only that latest dialog.
     */
    private static AlertDialog alertDialog;
    private boolean isFirstTime = false;
    private Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Created in onCreate before getData. Every relationship and client-details read or write in
     * this screen goes through this helper.
     */
    private DeviceDataHelper mDeviceDataHelper = null;
    private Utilities utility = new Utilities();
    /**
     * Extras of the launching intent, and may be null. Later code adds "currentScaleName" and
     * related keys to it, then forwards it to the activity-level and user-allocation screens.
     */
    private Bundle bndArgs;
    /**
     * Holds the per-scale connection flags and stored MAC addresses. The GS435 scan reads
     * "GS435MACAddress" from it, and the remove paths reset those keys.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Each task field keeps the latest instance so it can be passed to BaseActivity.destroyAsync
     * before a replacement task is started.
     */
    private WriteUserControlPoint writeUserControlPoint;

    /**
     * Replaced in userAssignment by the current user's GS435 relationships. Only the id of the
     * last entry is used.
     */
    private List<DeviceClientRelationship> deviceClientRelationshipsList;
    private boolean isScaleConnected = false;
    /**
     * Created lazily by progressDialog(String) and reused for every message. It is also passed to
     * the BF720 and SBF73 helpers for their recreate-user and wrong-PIN flows.
     */
    protected ProgressDialog progressDialog;
    private WriteUserOnGS435 writeUserOnGS435;
    /**
     * isForCreateUser is set while a brand-new scale user is being registered, and it makes the
     * receiver ignore consent-code responses. requireToOpenUserAllocationScreen is set when the
     * assignment row is tapped, blocks further taps, and tells the database-increment handler to
     * open the allocation screen.
     */
    private boolean isForCreateUser, requireToOpenUserAllocationScreen;
    private GS435TakeMeasurement gs435TakeMeasurement;
    private WeightScaleConnectionTask weightScaleConnectionTask;
    /**
     * Replaced, along with the timeout runnable, on every showSearchingDialog call.
     * dismissProgressDialog can only cancel a timeout that was posted on the current handler with
     * the current runnable.
     */
    private Handler handler = new Handler();
    /**
     * Set when a re-entered PIN is sent, so the next matching database increment is stored with
     * the user's details instead of opening the allocation screen.
     */
    private boolean isDatabaseChangeIncrement, isDisconnected = false;
    private boolean isUnpairRemovedDevice = false;
    /**
     * Height and index of the current user as the scale's user list reports them. It is used when
     * the user chooses to take the scale's data into the app.
     */
    private DeviceClientDetails scaleUserData;
    private GS435GetData gs435GetData = null;
    /**
     * Helper objects for the BF720 and SBF73 scales. getData creates them when a configuration
     * exists; otherwise the event handlers and remove methods create them when needed, and
     * onResume replaces them with the result of the BaseActivity connection check.
     */
    private BleApiForNewScale bleApiForNewScale;
    private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;
    /**
     * Device from the "device" extra, forwarded unchanged to the activity-level and
     * user-allocation screens.
     */
    private Device device;
    /**
     * Initial timeout runnable, posted by WeightScaleConnectionTask. showSearchingDialog swaps in
     * a new runnable, so this instance is cancelled only while it is still the current one.
     */
    private Runnable hideProgressBarOnRequestTimeOut = new Runnable() {
        @Override
        public void run() {
            closeProgressDialog();
        }
    };
    /**
     * Compares action strings case-insensitively. Most payloads are read from GS435ScaleService
     * static fields rather than from intent extras; only the response values and the registration
     * index and consent code come from the extras.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Bundle extras = new Bundle();
            extras = intent.getExtras();
            Log.d(TAG, " GattUpdateReceiver onReceive action " + action);
            log.debug(TAG + " GattUpdateReceiver onReceive action " + action);

            // The scale was found while scanning, so scaleFound changes the dialog message to the
            // connecting text.
            if ("RECEIVED_BleGS435Found".equalsIgnoreCase(action)) {
                scaleFound();
            } else if ("RECEIVED_BleConnected".equalsIgnoreCase(action)) {
                // scaleBleConnected posts a connected status and reveals the settings layout.
                scaleBleConnected();
            } else if ("RECEIVED_UcpConsentCodeResponse".equalsIgnoreCase(action)) {
                // While a new user is being created, consent responses are ignored because the
                // registration response drives that flow instead.
                if (!isForCreateUser) {
                    int responseValue = intent.getIntExtra("ResponseValue", -1);
                    ConsentCodeResponse(responseValue);
                }
            } else if ("RECEIVED_UcpRegisterUserResponse".equalsIgnoreCase(action)) {
                // If no user is in memory when the scale confirms a registration, one is created
                // first. Then the index and consent code that the scale assigned are recorded.
                if (extras != null) {
                    if (Constants.currentGS435User == null) {
                        Constants.currentGS435User = new DeviceClientDetails();
                    }
                    Constants.currentGS435User.setUserIndex(extras.getInt("UserIndex"));
                    Constants.currentGS435User.setConsentCode(extras.getInt("ConsentCode"));
                    // The details are saved before writeUserData asks the service to write
                    // HeightCM with database change increment 1. insertDeviceClientsDetail reads
                    // Constants.GS435DeviceConfiguration, so a configuration must already be
                    // loaded.
                    insertDeviceClientsDetail();
                    dismissProgressDialog();
                    writeUserData();
                }
            } else if ("RECEIVED_AllowedToWriteDateTime".equalsIgnoreCase(action)) {
                receivedAllowedDateTime();
            } else if ("RECEIVED_UserList".equalsIgnoreCase(action)) {
                // The value is -1 when the extra is absent. receiveUserList then does nothing,
                // because it handles only 1 and 2.
                int responseValue = intent.getIntExtra("ResponseValue", -1);
                receiveUserList(responseValue);
            } else if ("RECEIVED_ScaleSetting".equalsIgnoreCase(action)) {
                receiveScaleSetting();
            } else if ("RECEIVED_ReferWeightBf".equalsIgnoreCase(action)) {
                receiveWeightBF();
            } else if ("RECEIVED_BatteryLevel".equalsIgnoreCase(action)) {
                // The value is stored into Constants.GS435DeviceConfiguration, which must be
                // non-null here. The firmware, software and scale-setting handlers have the same
                // requirement.
                log.debug("BatteryLevel", "BatteryLevel => " + GS435ScaleService.receivedBatteryLevel);
                Constants.GS435DeviceConfiguration.setBetteryLevel(GS435ScaleService.receivedBatteryLevel);
            } else if ("RECEIVED_HardwareRevisionString".equalsIgnoreCase(action)) {
                log.debug("receivedHardwareRevisionString", "receivedHardwareRevisionString => " + GS435ScaleService.receivedHardwareRevisionString);
            } else if ("RECEIVED_FirmwareRevisionString".equalsIgnoreCase(action)) {
                receiveFirmWare();
            } else if ("RECEIVED_SoftwareRevisionString".equalsIgnoreCase(action)) {
                receiveSoftWare();
            } else if ("RECEIVED_UcpDeleteUserResponse".equalsIgnoreCase(action)) {
                deleteUserResponse();
            } else if ("RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
                scaleDisconnect();
            } else if ("GATT_DISCONNECTED".equalsIgnoreCase(action)) {
                // Dismisses the dialog and its timeout before BaseActivity.gattGS435Disconnect
                // runs. Unlike RECEIVED_BLEDisconnected, this path writes no preference and posts
                // no status.
                dismissProgressDialog();
                gattGS435Disconnect(GS435ScaleSetting.this);
            } else if ("RECEIVED_Height".equalsIgnoreCase(action)) {
                log.debug("RECEIVED_Height",
                        "RECEIVED_Height => " + GS435ScaleService.receivedHeight);
                log.debug("App_Height", "" + Constants.HeightCM);
                // Only stored in the field; nothing in this screen compares it with
                // Constants.HeightCM.
                height = GS435ScaleService.receivedHeight;
            } else if ("RECEIVED_DatabaseChangedIncrement".equalsIgnoreCase(action)) {
                // Returns true when the scale's increment equals the stored one or no user is
                // loaded. On a mismatch it shows a choice dialog and returns false, so nothing
                // further happens here until the user picks an option.
                boolean isRelationalDBMatches = receiveDatabaseChangeIncreament();
                if (isRelationalDBMatches) {
                    dismissProgressDialog();
                    // Reached after a new registration or a re-entered PIN. The flag is cleared
                    // first so later increment broadcasts fall through to the allocation branch.
                    if (isForCreateUser || isDatabaseChangeIncrement) {
                        isDatabaseChangeIncrement = false;
                        // Short-circuit: with no user in memory, the configuration and user are
                        // reloaded from the database, and the body runs only if that reload found
                        // a user.
                        if (Constants.currentGS435User != null || (Constants.currentGS435User == null && setDBConstantForGS435())) {
                            Constants.currentGS435User.setDatabaseChangeIncrement(GS435ScaleService.receivedDatabaseChangedIncrement);
                            insertDeviceClientsDetail(Constants.HeightCM);
                        }
                    } else if (!isForCreateUser && !isDatabaseChangeIncrement) {
                        // The assignment row set this flag, so the successful consent check and
                        // increment match now lead to the allocation screen, and the flag is
                        // cleared so that happens once.
                        if (requireToOpenUserAllocationScreen) {
                            requireToOpenUserAllocationScreen = false;
                            startUserAllocationToTakeMeasurement();
                        }
                    }
                }
            } else if ("RECEIVED_DatabaseChangedIncrement_onCharacteristicChanged".equalsIgnoreCase(action)) {
                // The scale reported a changed database, so the user list is read again through
                // GS435GetData while the searching dialog with its 40 s timeout is shown.
                BaseActivity.destroyAsync(gs435GetData);
                gs435GetData = new GS435GetData();
                gs435GetData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                showSearchingDialog();

            } else if ("RECEIVED_UpdateUserData".equalsIgnoreCase(action)) {
                // The scale confirmed writing the new user's data, which ends the create flow and
                // opens the allocation screen through GS435TakeMeasurement.
                if (isForCreateUser)
                {
                    isForCreateUser = false;
                    startUserAllocationToTakeMeasurement();
                }
            }
        }
    };

    /**
     * delayMills is final, so it is assigned here: 40000 ms, meaning the searching dialog closes
     * itself after 40 s if no response dismisses it sooner.
     */
    public GS435ScaleSetting() {
        delayMills = 40000L;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gs435_scale_settings);

        displayToolbar();

        // Must exist before getData, since every scale branch there loads configurations through
        // it.
        mDeviceDataHelper = new DeviceDataHelper(this);

        tvUserAssignment = (TextView) findViewById(R.id.tv_userAssignment);
        tvUpdateUserAssignment = (TextView) findViewById(R.id.tvUpdateUserAssignment);
        tvUnit = (TextView) findViewById(R.id.tvUnit);
        tvDeviceinformation = (TextView) findViewById(R.id.tvDeviceinformation);
        btnUnpairScale = (Button) findViewById(R.id.btnUnpairScale);
        tvActivityLevel = (TextView) findViewById(R.id.tvActivityLevel);
        layout_inner = (LinearLayout) findViewById(R.id.layout_inner);


        tvUserAssignment.setOnClickListener(this);
        tvUpdateUserAssignment.setOnClickListener(this);
        tvUnit.setOnClickListener(this);
        tvDeviceinformation.setOnClickListener(this);
        btnUnpairScale.setOnClickListener(this);
        // May be null when the activity is started without extras. getData then leaves
        // CurrentScaleName empty.
        bndArgs = getIntent().getExtras();

        sharedPreferences = getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        deviceClientRelationshipsList = new ArrayList<>();
        // Hands this instance to ApplicationMgmt so code outside the activity can reach it.
        ApplicationMgmt.setscaleGS435Settings(this);

        // Runs last because its branches use the views, listeners, bndArgs, sharedPreferences and
        // the data helper set up above.
        getData();

    }

    /**
     * Loads the current user's GS435 relationship into Constants.GS435DeviceConfiguration and that
     * relationship's client details into Constants.currentGS435User. It returns true only when a
     * user is in Constants afterwards.
     */
    private boolean setDBConstantForGS435() {
        boolean isScaleSetConstant = false;
        if (mDeviceDataHelper != null) {
            // Overwrites the static configuration, even with null. When no relationship exists,
            // the current user keeps whatever value it already had, and that value alone decides
            // the result.
            Constants.GS435DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.CVSDeviceId.GS435.getValue());
            if (Constants.GS435DeviceConfiguration != null) {
                Constants.currentGS435User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
            }

            if (Constants.currentGS435User != null)
                isScaleSetConstant = true;
        }
        return isScaleSetConstant;
    }

    /**
     * Picks the scale from the "device" extra and either resumes an existing connection or starts
     * scanning. For BF720 and SBF73, nothing happens past the row setup when the database has no
     * configuration for the current user.
     */
    private void getData() {

        if (bndArgs != null) {
            if (bndArgs.containsKey("device")) {
                device = (Device) bndArgs.getSerializable("device");
                if (device != null) {
                    // Sets the screen's own name and the library's BleConstants.currentScaleName
                    // together, so the BLE layer and this screen agree on which scale is active.
                    BleConstants.currentScaleName = CurrentScaleName = device.getDeviceName();
                }
            }
        }

        // BF720 uses the activity-level row. A connected scale shows a dialog and reads the user
        // list only once the service reports that time has been written; otherwise it scans.
        if ("BF720".equalsIgnoreCase(CurrentScaleName)) {
            ApplicationMgmt.closeScaleInstruction();
            tvActivityLevel.setVisibility(View.VISIBLE);
            tvActivityLevel.setOnClickListener(this);
            Constants.BF720DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());
            if (Constants.BF720DeviceConfiguration != null) {
                Constants.currentBF720User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());

                bleApiForNewScale = new BleApiForNewScale(this);
                BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
                // Already connected, so no scan. If isTimeWrite is false, the dialog stays up
                // until an event or the 40 s timeout dismisses it.
                if (BF720ScaleService.isConnected) {
                    isScaleConnected = true;
                    showSearchingDialog();
                    if (BF720ScaleService.isTimeWrite) {
                        layout_inner.setVisibility(View.VISIBLE);
                        bleApiForNewScale.readUserList();
                    }
                } else {
                    showSearchingDialog(getResources().getString(R.string.DeviceIntegration_SearchingForScale));
                    // The common user and configuration constants are pointed at the BF720 ones
                    // before scanning, for code that reads the common constants during pairing.
                    Constants.currentCommonUser = Constants.currentBF720User;
                    Constants.CommonDeviceConfiguration = Constants.BF720DeviceConfiguration;
                    bleApiForNewScale.startBF720ServiceAndStartScanning();
                }
            }
        } else if ("SBF73".equalsIgnoreCase(CurrentScaleName)) {
            ApplicationMgmt.closeScaleInstruction();
            tvActivityLevel.setVisibility(View.VISIBLE);
            tvActivityLevel.setOnClickListener(this);
            Constants.SBF73DeviceConfiguration = mDeviceDataHelper.
                    getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
            if (Constants.SBF73DeviceConfiguration != null) {
                Constants.currentSBF73User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
                bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
                BleConstants.currentScaleOperation = ScaleCurrentOperation.OperationFromDashboard.getScaleCurrentOperation();
                // Same as the BF720 branch with the SBF73 service, except that no dialog is shown
                // when the scale is already connected.
                if (SBF73ScaleService.isConnected) {
                    isScaleConnected = true;
                    if (SBF73ScaleService.isTimeWrite) {
                        layout_inner.setVisibility(View.VISIBLE);
                        bleApiForNewScaleSBF73.readUserList();
                    }
                } else {
                    showSearchingDialog(getResources().getString(R.string.Scale_Pairing_HUD_Message));
                    Constants.currentCommonUser = Constants.currentSBF73User;
                    Constants.CommonDeviceConfiguration = Constants.SBF73DeviceConfiguration;
                    log.debug(TAG + " : getData() : startSBF73ServiceAndStartScanning");
                    bleApiForNewScaleSBF73.startSBF73ServiceAndStartScanning();
                }
            }

        } else if (CurrentScaleName.equalsIgnoreCase("GS435")) {
            tvActivityLevel.setVisibility(View.GONE);
            setDBConstantForGS435();
            // When connected, the layout is shown at once. A pending user-list result passed in
            // the launching intent's "ResponseValue" extra is handled only while the consent check
            // has not yet succeeded.
            if (GS435ScaleService.isConnected) {
                isScaleConnected = true;
                layout_inner.setVisibility(View.VISIBLE);
                if (!Constants.isGS435UserControlPointSuccess && (getIntent() != null && getIntent().hasExtra("ResponseValue"))) {
                    int responseValue = getIntent().getIntExtra("ResponseValue", -1);
                    receiveUserList(responseValue);
                }
            } else {
                tvActivityLevel.setVisibility(View.GONE);
                // When disconnected, a dialog is shown and a scan task started. The task posts its
                // own 40 s timeout and starts the service with the stored MAC address.
                progressDialog(getResources().getString(R.string.DeviceIntegration_SearchingForScale));
                destroyAsync(weightScaleConnectionTask);
                weightScaleConnectionTask = new WeightScaleConnectionTask();
                weightScaleConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * BF720/SBF73 only: logs the find and changes an open dialog to the connecting message.
     * bndArgs is non-null here, because CurrentScaleName can match those names only after it was
     * read from the extras.
     */
    @Subscribe
    public void onScaleFound(ScaleFound event) {
        if ("BF720".equalsIgnoreCase(CurrentScaleName) || "SBF73".equalsIgnoreCase(CurrentScaleName)) {
            bndArgs.putString("currentScaleName", CurrentScaleName);
            utility.writeDetailLogs(GS435ScaleSetting.this, "Detailed Logs : Scale : DeviceInfoListScreen : ", "onNewScaleDeviceFound", 0);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.setMessage(getResources().getString(R.string.DeviceIntegration_Connecting));
        }
    }

    /**
     * Decides how to continue after the scale's user list arrives. The event is taken as BF720
     * when it carries no device name and as SBF73 when its name is "SBF73", and each is acted on
     * only if it matches this screen's scale.
     */
    @Subscribe
    public void onGetUserList(GetUserList event) {

        if ("BF720".equalsIgnoreCase(CurrentScaleName) && TextUtils.isEmpty(event.deviceName)) {

            if (bleApiForNewScale == null) {
                bleApiForNewScale = new BleApiForNewScale(this);
            }

            // The current user exists on the scale and belongs to the app.
            if (event.isUserExitOnScale() && event.isAppUser()) {

                // If the service says the user has not been written yet and a service instance
                // exists, the helper reconnects with the stored index and consent code; otherwise
                // it reads all scale info directly.
                if (!BF720ScaleService.isUserWriteOnScale && BleApiForNewScale.bf720ScaleService != null) {
                    bleApiForNewScale.reconnectService(Constants.currentBF720User.getUserIndex(), Constants.currentBF720User.getConsentCode());
                } else {
                    bleApiForNewScale.readScaleAllInfo();
                }
            } else {
                // The user is missing on the scale, so the helper starts its re-create flow, using
                // this screen's progress dialog.
                bleApiForNewScale.recreateUser(progressDialog);
            }

        } else if ("SBF73".equalsIgnoreCase(CurrentScaleName) && "SBF73".equalsIgnoreCase(event.deviceName)) {

            if (bleApiForNewScaleSBF73 == null) {
                bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
            }

            if (event.isUserExitOnScale() && event.isAppUser()) {
                // user not yet written on scale, so reconnect explicitly with the consent code
                if (!SBF73ScaleService.isUserWriteOnScale && BleApiForNewScaleSBF73.sbf73ScaleService != null) {
                    bleApiForNewScaleSBF73.reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode(), TAG);
                } else {
                    bleApiForNewScaleSBF73.readScaleAllInfo();
                }
            } else {
                // user missing on scale
                bleApiForNewScaleSBF73.recreateUser(progressDialog);
            }

        }
    }

    /**
     * Scale info has been read, so every progress dialog is cleared and the settings become
     * visible. View work is wrapped in runOnUiThread so it runs on the UI thread whatever thread
     * posted the event.
     */
    @Subscribe
    public void onGetScaleInfo(GetScaleInfo event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.debug(TAG + " : onGetScaleInfo() ");
                dismissProgressDialog();
                dismiss(TAG, progressDialog);
                layout_inner.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Result of the consent-code check. A correct PIN continues to reading all scale info; a wrong
     * PIN clears the dialogs and hands the dialog to the helper's wrong-consent flow. The SBF73
     * branch needs the event name to be exactly "SBF73" (case-sensitive), unlike onGetUserList.
     */
    @Subscribe
    public void onCheckAssignUserStatus(final CheckAssignUserStatus event) {

        if (TextUtils.isEmpty(event.deviceName)) {
            if ("BF720".equalsIgnoreCase(CurrentScaleName)) {

                if (bleApiForNewScale == null) {
                    bleApiForNewScale = new BleApiForNewScale(this);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event.isPinRight()) {
                            bleApiForNewScale.readScaleAllInfo();
                        } else {
                            dismissProgressDialog();
                            dismiss(TAG, progressDialog);
                            bleApiForNewScale.wrongConsentCode(progressDialog);
                        }
                    }
                });
            }
        } else if ("SBF73".equals(event.deviceName) && "SBF73".equalsIgnoreCase(CurrentScaleName)) {

            if (bleApiForNewScaleSBF73 == null) {
                bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.isPinRight()) {
                        bleApiForNewScaleSBF73.readScaleAllInfo();
                    } else {
                        dismissProgressDialog();
                        dismiss(TAG, progressDialog);
                        bleApiForNewScaleSBF73.wrongConsentCode(progressDialog);
                    }
                }
            });
        }
    }

    /**
     * Finishes the screen on a disconnect event only when the matching service's
     * isNeedToCallDisconnectEvent flag is set; otherwise the screen stays open.
     */
    @Subscribe
    public void onDisConnectDevice(DisConnectDevice event) {

        log.info(TAG + " : onDisConnectDevice : " + event.deviceName);
        if (TextUtils.isEmpty(event.deviceName)) {
            if ("BF720".equalsIgnoreCase(CurrentScaleName)) {

                if (BF720ScaleService.isNeedToCallDisconnectEvent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GS435ScaleSetting.this.finish();
                        }
                    });
                }
            }
        } else if ("SBF73".equals(event.deviceName) && "SBF73".equalsIgnoreCase(CurrentScaleName)) {
            if (SBF73ScaleService.isNeedToCallDisconnectEvent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GS435ScaleSetting.this.finish();
                    }
                });
            }
        }
    }

    /**
     * The scale confirmed deleting the user. The screen disconnects, marks the scale as not
     * connected in preferences, posts a disconnected status, drops the static configuration and
     * user, and closes.
     */
    @Subscribe
    public void onUserDeleteFromScale(UserDeleteFromScale event) {
        if (TextUtils.isEmpty(event.deviceName)) {
            if ("BF720".equalsIgnoreCase(CurrentScaleName)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bleApiForNewScale == null) {
                            bleApiForNewScale = new BleApiForNewScale(GS435ScaleSetting.this);
                        }

                        isFirstTime = false;
                        log.debug("RECEIVED_UcpDeleteUserResponse", "RECEIVED_UcpDeleteUserResponse => Success");
                        log.debug(TAG + " onUserDeleteFromScale BF720 UcpDeleteUserResponse => Success, so disconnect Device");

                        // The disconnect is requested before the preferences and constants are
                        // cleared, while the helper can still reach the connection.
                        bleApiForNewScale.disconnectDevice();
                        if (sharedPreferences != null) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("ConnectionStatusBF720", false);
                            editor.apply();
                        }
                        // Posted on the shared notification bus so other screens showing
                        // connection state update too.
                        ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(false);
                        BleApi.getNotificationInstance().post(scaleConnectionStatus);

                        Constants.BF720DeviceConfiguration = null;
                        Constants.currentBF720User = null;
                        GS435ScaleSetting.this.finish();
                    }
                });
            }
        } else if ("SBF73".equals(event.deviceName) && "SBF73".equalsIgnoreCase(CurrentScaleName)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bleApiForNewScaleSBF73 == null) {
                        bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(GS435ScaleSetting.this);
                    }

                    isFirstTime = false;
                    log.debug("RECEIVED_UcpDeleteUserResponse", "RECEIVED_UcpDeleteUserResponse => Success");
                    log.debug(TAG + " onUserDeleteFromScale SBF73 UcpDeleteUserResponse => Success, so disconnect Device");

                    bleApiForNewScaleSBF73.disconnectDevice();
                    if (sharedPreferences != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("ConnectionStatusSBF73", false);
                        editor.apply();
                    }
                    ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(false);
                    BleApi.getNotificationInstance().post(scaleConnectionStatus);

                    Constants.SBF73DeviceConfiguration = null;
                    Constants.currentSBF73User = null;
                    GS435ScaleSetting.this.finish();
                }
            });
        }
    }

    /**
     * Removes the BF720 from the app, and from the scale too when deleteUser is true. Missing
     * constants are reloaded first so the helper receives the real configuration and user.
     */
    private void removeDeviceBF720(boolean deleteUser) {
        isRemoveDevice = true;
        if (bleApiForNewScale == null)
            bleApiForNewScale = new BleApiForNewScale(this);

        // A configuration that is null or has id 0 is reloaded from the database.
        if (Constants.BF720DeviceConfiguration == null || Constants.BF720DeviceConfiguration.getId() == 0) {
            Constants.BF720DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());
        }

        // The user is reloaded only when a stored configuration (id > 0) exists and the in-memory
        // user is missing or unsaved (id 0).
        if (Constants.BF720DeviceConfiguration != null && Constants.BF720DeviceConfiguration.getId() > 0
                && (Constants.currentBF720User == null || Constants.currentBF720User.getId() == 0)) {
            Constants.currentBF720User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());
        }

        // Called before the constants are set to null below, because the helper receives them as
        // arguments.
        bleApiForNewScale.removeDeviceAndDeleteUser(Constants.currentBF720User, Constants.BF720DeviceConfiguration, deleteUser);
        if (deleteUser)
            closeAlertDialog();
        // Clears the connection flag, stored MAC and disconnected-but-added marker, so a later
        // visit treats the scale as not paired.
        sharedPreferences.edit().putBoolean("ConnectionStatusBF720", false).apply();
        sharedPreferences.edit().putString("BF720MACAddress", null).apply();
        sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", false).apply();
        ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(false);
        BleApi.getNotificationInstance().post(scaleConnectionStatus);
        Constants.BF720DeviceConfiguration = null;
        Constants.currentBF720User = null;
        // When the service reports a connection, the screen is not finished here;
        // onDisConnectDevice and onUserDeleteFromScale are the paths that can close it later.
        if (!BF720ScaleService.isConnected) {
            finish();
        }
    }

    /**
     * Same steps as removeDeviceBF720, using the SBF73 helper, constants and preference keys.
     */
    private void removeDeviceSBF73(boolean deleteUser) {
        isRemoveDevice = true;
        if (bleApiForNewScaleSBF73 == null)
            bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);

        if (Constants.SBF73DeviceConfiguration == null || Constants.SBF73DeviceConfiguration.getId() == 0) {
            Constants.SBF73DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
        }

        if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.getId() > 0
                && (Constants.currentSBF73User == null || Constants.currentSBF73User.getId() == 0)) {
            Constants.currentSBF73User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
        }

        bleApiForNewScaleSBF73.removeDeviceAndDeleteUser(Constants.currentSBF73User, Constants.SBF73DeviceConfiguration, deleteUser);
        if (deleteUser)
            closeAlertDialog();
        sharedPreferences.edit().putBoolean("ConnectionStatusSBF73", false).apply();
        sharedPreferences.edit().putString("SBF73MACAddress", null).apply();
        sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", false).apply();
        ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(false);
        BleApi.getNotificationInstance().post(scaleConnectionStatus);

        Constants.SBF73DeviceConfiguration = null;
        Constants.currentSBF73User = null;
        if (!SBF73ScaleService.isConnected) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_userAssignment:
                // Ignores repeated taps while an assignment is in progress. onResume clears the
                // flag when the user comes back to this screen.
                if (!requireToOpenUserAllocationScreen) {
                    userAssignment();
                }
                break;
            case R.id.tvUpdateUserAssignment:
                // OpenScreen passes only the scale name, not bndArgs or the device.
                OpenScreen(Bf800UserAllocationLimitList.class);
                break;

            case R.id.tvUnit:
                OpenScreen(Bf800ImperialUnitSelectionList.class);
                break;

            case R.id.tvDeviceinformation:
                OpenScreen(Bf800DeviceInformation.class);
                break;

            case R.id.btnUnpairScale:
                // Opens the confirmation dialog; nothing is removed until an option is tapped.
                removeDevice();
                break;

            case R.id.tvActivityLevel:
                openActivityLevelScreen();
                break;
        }
    }

    /**
     * Starts the activity-level screen with bndArgs marked as coming from this screen. Any name
     * other than BF720 is sent as "SBF73", which matches because the row is made visible only for
     * those two scales.
     */
    private void openActivityLevelScreen() {
        if (bndArgs == null)
            bndArgs = new Bundle();
        bndArgs.putString("isFromClass", TAG);
        bndArgs.putString("currentScaleName", "BF720".equalsIgnoreCase(CurrentScaleName) ?
                "BF720" : "SBF73");
        Intent intent = new Intent(this, DeviceAddWeightSettingActivityLevel.class);
        if (device != null) {
            intent.putExtra("device", device);
        }
        intent.putExtra("bndArgs", bndArgs);
        startActivity(intent);
    }

    /**
     * Starts the given settings screen with the current scale name as its only extra.
     */
    private void OpenScreen(Class<?> cls) {
        Intent i = new Intent(GS435ScaleSetting.this, cls);
        i.putExtra("currentScaleName", CurrentScaleName);
        startActivity(i);
    }

    /**
     * Defaults the stored height to the app user's Constants.HeightCM.
     */
    private void insertDeviceClientsDetail() {
        insertDeviceClientsDetail(Constants.HeightCM);
    }

    /**
     * Saves the current GS435 user's profile (date of birth, the given height, gender, offline
     * flag) against the loaded configuration. Nothing is written when the configuration id is 0 or
     * no details row exists for it yet.
     */
    private void insertDeviceClientsDetail(int Height) {
        if (Constants.GS435DeviceConfiguration.getId() > 0) {
            DeviceClientDetails exitUsers = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
            if (exitUsers != null) {
                // Keeps the existing row's relationship id when it is non-zero, otherwise uses the
                // configuration id. For example, an existing id of 0 and a configuration id of 12
                // gives 12.
                Constants.currentGS435User.setDeviceClientRelationshipId(exitUsers.getDeviceClientRelationshipId() != 0 ? exitUsers.getDeviceClientRelationshipId() : Constants.GS435DeviceConfiguration.getId());
                Constants.currentGS435User.setUuid(Constants.currentGS435User.getUuid());
                Constants.currentGS435User.setDob(Constants.DOB);
                Constants.currentGS435User.setHeight(Height);
                Constants.currentGS435User.setGender(Constants.Gender);
                Constants.currentGS435User.setOfflineUser(true);

                // A row already linked to a relationship is updated in place, reusing its id and
                // source; a row without a link leads to an insert of the in-memory user.
                if (exitUsers.getDeviceClientRelationshipId() > 0) {
                    Constants.currentGS435User.setSource(exitUsers.getSource());
                    Constants.currentGS435User.setId(exitUsers.getId());
                    mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
                } else {
                    mDeviceDataHelper.insertIntoDeviceClientDetails(Constants.currentGS435User);
                }
            }
        }
    }

    /**
     * Starts user assignment. BF720 and SBF73 go straight to ScaleUserAllocation with bndArgs and
     * the device. GS435 first makes sure the scale accepted the user's consent code.
     */
    private void userAssignment() {
        // Set before branching so onClick ignores further taps. The GS435 flow clears it when the
        // allocation screen opens, and onResume clears it on return.
        requireToOpenUserAllocationScreen = true;
        if ("BF720".equalsIgnoreCase(CurrentScaleName) || "SBF73".equalsIgnoreCase(CurrentScaleName)) {
            if (bndArgs == null)
                bndArgs = new Bundle();
            bndArgs.putString("currentScaleName", "BF720".equalsIgnoreCase(CurrentScaleName) ?
                    "BF720" : "SBF73");
            bndArgs.putBoolean("isFromActivityLevel", false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent se = new Intent(GS435ScaleSetting.this, ScaleUserAllocation.class);
                    se.putExtra("bndArgs", bndArgs);
                    if (device != null) {
                        se.putExtra("device", device);
                    }
                    se.putExtra("from", 1);
                    startActivity(se);
                }
            });

        } else {
            // The loop keeps overwriting the id, so the result is the id of the last relationship
            // in the list. For ids 4, 7 and 9, the details of relationship 9 are loaded.
            deviceClientRelationshipsList = mDeviceDataHelper.getDeviceClientRelationshipsForUserId(
                    Constants.USER_ID, Enumeration.CVSDeviceId.GS435.getValue());
            if (deviceClientRelationshipsList != null && deviceClientRelationshipsList.size() > 0) {

                int deviceRelationShipId = 0;
                for (int i = 0; i < deviceClientRelationshipsList.size(); i++) {
                    deviceRelationShipId = deviceClientRelationshipsList.get(i).getId();
                }
                Constants.currentGS435User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(deviceRelationShipId);
            }
            // After a successful consent check in this session the measurement command is sent
            // directly; otherwise the user is written to the scale again with index and consent
            // code, and the allocation screen opens only once the scale answers.
            if (Constants.isGS435UserControlPointSuccess) {
                startUserAllocationToTakeMeasurement(); // opens the user allocation screen
            } else {
                startWriteUserOnGS435(true);
            }
        }
    }

    private boolean isRemoveDevice = false;
    /**
     * Builds the unpair dialog with three actions: delete the user from the scale and remove,
     * remove from the app only, or cancel.
     */
    private void removeDevice() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View convertView = inflater.inflate(R.layout.alert_scale_remove, null);
        alertDialogBuilder.setView(convertView);
        TextView txtHeader = (TextView) convertView.findViewById(R.id.Remove_Message);
        TextView ok = (TextView) convertView.findViewById(R.id.ok);
        TextView remove_only = (TextView) convertView.findViewById(R.id.remove_only);
        TextView cancel = (TextView) convertView.findViewById(R.id.cancel);
        // When the scale is disconnected, only the "remove only" action is offered, relabelled as
        // OK, since deleting the user on the scale needs a connection.
        if ("BF720".equalsIgnoreCase(CurrentScaleName)) {
            if (!BF720ScaleService.isConnected) {
                remove_only.setText(getResources().getString(R.string.Btn_Ok));
                ok.setVisibility(View.GONE);
                txtHeader.setText(getResources().getString(R.string.GS435_Remove_deviceMsg1) + "\n" + getResources().getString(R.string.GS435_Remove_deviceMsg2));
            } else {
                remove_only.setText(getResources().getString(R.string.GS435_remove_only));
                ok.setVisibility(View.VISIBLE);
                txtHeader.setText(getResources().getString(R.string.GS435_remove_dialog));
            }
        } else if ("SBF73".equalsIgnoreCase(CurrentScaleName)) {
            if (!SBF73ScaleService.isConnected) {
                remove_only.setText(getResources().getString(R.string.Btn_Ok));
                ok.setVisibility(View.GONE);
                txtHeader.setText(getResources().getString(R.string.GS435_Remove_deviceMsg1) + "\n" + getResources().getString(R.string.GS435_Remove_deviceMsg2));
            } else {
                remove_only.setText(getResources().getString(R.string.GS435_remove_only));
                ok.setVisibility(View.VISIBLE);
                txtHeader.setText(getResources().getString(R.string.GS435_remove_dialog));
            }
        } else {
            if (!GS435ScaleService.isConnected) {
                remove_only.setText(getResources().getString(R.string.Btn_Ok));
                ok.setVisibility(View.GONE);
                txtHeader.setText(getResources().getString(R.string.GS435_Remove_deviceMsg1) + "\n" + getResources().getString(R.string.GS435_Remove_deviceMsg2));
            } else {
                remove_only.setText(getResources().getString(R.string.GS435_remove_only));
                ok.setVisibility(View.VISIBLE);
                txtHeader.setText(getResources().getString(R.string.GS435_remove_dialog));
            }
        }
        // Delete-and-remove. For GS435, the delete intent is built before
        // removeScaleUserFromApplicaiton nulls the current user, because the intent needs that
        // user's index and consent code.
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                log.debug(TAG + " Delete and Remove Device Called for scale => " + CurrentScaleName);
                // The dialog stays up until deleteUserResponse finishes the screen or the activity
                // goes away.
                GS435ScaleSetting.this.progressDialog(GS435ScaleSetting.this.getString(R.string.login_dialog_desc));
                log.debug(TAG + " DELETE USER AND SCALE : Before deleting user");
                closeAlertDialog();
                if ("BF720".equalsIgnoreCase(CurrentScaleName)) {
                    removeDeviceBF720(true);
                } else if ("SBF73".equalsIgnoreCase(CurrentScaleName)) {
                    removeDeviceSBF73(true);
                } else {
                    Intent deleteUserIntent = null;
                    // A delete command is sent only when a user is loaded and the service is
                    // connected; otherwise the dialog is dismissed and the screen simply finishes
                    // after the local removal.
                    if (Constants.currentGS435User != null && GS435ScaleService.isConnected) {
                        deleteUserIntent = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
                        deleteUserIntent.putExtra("UserIndex", Constants.currentGS435User.getUserIndex());
                        deleteUserIntent.putExtra("ConsentCode", Constants.currentGS435User.getConsentCode());
                    } else {
                        progressDialog.dismiss();
                    }

                    // The app-side removal runs whether or not the scale can be reached.
                    removeScaleUserFromApplicaiton();

                    // With a delete intent, the screen stays open until the scale's delete
                    // response reaches deleteUserResponse, which finishes it.
                    if (deleteUserIntent != null) {
                        deleteUserIntent.putExtra("DeleteUser", true);
                        isUnpairRemovedDevice = true;
                        startService(deleteUserIntent);
                    } else {
                        finish();
                    }

                    // Runs after finish() or startService, clearing the last-connected scale keys
                    // in both cases.
                    clearPreferences();

                }
            }
        });

        alertDialog = alertDialogBuilder.create();

        // Shown only while the activity is alive; showing a dialog for a finishing or destroyed
        // activity fails.
        if (alertDialog != null && !isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }

        // Remove-only for GS435 marks the scale deleted in the app, then asks a connected service
        // to disconnect, remove the bond and stop scanning, without deleting the user stored on
        // the scale.
        remove_only.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                log.debug(TAG + " Remove Device Called for scale => " + CurrentScaleName);
                closeAlertDialog();
                if ("BF720".equalsIgnoreCase(CurrentScaleName)) {
                    removeDeviceBF720(false);
                } else if ("SBF73".equalsIgnoreCase(CurrentScaleName)) {
                    removeDeviceSBF73(false);
                } else {
                    removeScaleUserFromApplicaiton();
                    if (GS435ScaleService.isConnected) {
                        Intent i = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
                        i.putExtra("DisconnectRemoveBondStopScanning", true);
                        isUnpairRemovedDevice = true;
                        startService(i);
                    } else {
                        finish();
                    }

                    clearPreferences();
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeAlertDialog();
            }
        });
    }

    /**
     * Marks the GS435 relationship untrusted and deleted, marks a saved user (id > 0) deleted,
     * then clears the static configuration and user along with the stored MAC and the
     * disconnected-but-added flag.
     */
    private void removeScaleUserFromApplicaiton() {
        if (Constants.GS435DeviceConfiguration != null) {
            Constants.GS435DeviceConfiguration.setTrusted(false);
            Constants.GS435DeviceConfiguration.setIsDeleted(true);
            mDeviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);
            if (Constants.currentGS435User != null && Constants.currentGS435User.getId() > 0) {
                Constants.currentGS435User.setDeleted(true);
                mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
            }
        }
        // Cleared even when no configuration was loaded, so later code never sees a stale GS435
        // user.
        Constants.GS435DeviceConfiguration = null;
        Constants.currentGS435User = null;
        sharedPreferences.edit().putString("GS435MACAddress", null).apply();
        sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", false).apply();
    }

    /**
     * Nulls the last-connected scale name and MAC; the null check covers a call made before
     * onCreate set the preferences.
     */
    private void clearPreferences() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("LastConnectedScaleName", null);
            editor.putString("LastConnectedScaleMac", null);
            editor.apply();
        }
    }

    /**
     * Soft-deletes the current user's saved row (id > 0) and leaves the in-memory object in place
     * for the caller to replace.
     */
    private void removeUserFromDatabase() {
        if (Constants.currentGS435User != null && Constants.currentGS435User.getId() > 0) {
            Constants.currentGS435User.setDeleted(true);
            mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
        }
    }


    /**
     * Shows the shared toolbar with an empty title and hides its info icon and save button, which
     * this screen does not use.
     */
    private void displayToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");
        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);
        TextView mDoneBtn = toolbar.findViewById(R.id.tvSave);
        mDoneBtn.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the assignment guard when returning from the allocation or other screens, so the
        // row can be tapped again.
        requireToOpenUserAllocationScreen = false;
        BleConstants.currentScaleName = CurrentScaleName;
        if ("BF720".equalsIgnoreCase(CurrentScaleName)) {
            // BaseActivity checks the connection and returns the helper to keep, possibly a new
            // instance.
            bleApiForNewScale = checkBF720ConnectionStatus(CurrentScaleName, bleApiForNewScale, this);
        } else if ("SBF73".equalsIgnoreCase(CurrentScaleName)) {
            bleApiForNewScaleSBF73 = checkSBF73ConnectionStatus(CurrentScaleName, bleApiForNewScaleSBF73, this);
        } else {
            // From Android 13, dynamically registered receivers must state whether they are
            // exported; the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter(), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, GS435ScaleService.scaleIntentFilter());
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared so the BLE layer does not treat this screen as the active scale screen while it
        // is paused.
        BleConstants.currentScaleName = "";
        log.debug(TAG, "Utilities.isAppIsInBackground(getApplicationContext()) => " + TAG);
        if ("BF720".equalsIgnoreCase(CurrentScaleName)) {
            if (bleApiForNewScale != null) {
                bleApiForNewScale.unRegisterForNotifications();
            }
        } else if ("SBF73".equalsIgnoreCase(CurrentScaleName)) {
            if (bleApiForNewScaleSBF73 != null) {
                bleApiForNewScaleSBF73.unRegisterForNotifications();
            }
        }

        // Must match onResume's register condition exactly; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (!"SBF73".equalsIgnoreCase(CurrentScaleName) && !"BF720".equalsIgnoreCase(CurrentScaleName))
            unregisterReceiver(mGattUpdateReceiver);

        // Also cancels the dialog timeout, so it cannot fire while the screen is in the
        // background.
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Parses the GS435 setting bytes into the configuration: byte 1 is the unit, and bytes 4 (low)
     * and 5 (high) form a threshold in tenths.
     */
    private void receiveScaleSetting() {
        byte[] bytes = GS435ScaleService.receivedScaleSetting;
        String[] scaleUnitArray = new String[]{"Kilo", "Pound", "Stone"};
        // The unit indexes the three-name array in the log line, so only values 0 to 2 are
        // accepted; any other value throws ArrayIndexOutOfBoundsException before anything is
        // stored.
        int Unit = (bytes[1] & 0xff);
        // Little-endian 16-bit value. For example, byte 4 = 0xF4 and byte 5 = 0x01 give 0x01F4 =
        // 500, which becomes 50.0.
        int thresholdValue = (((bytes[5] << 8) & 0xff00) | (bytes[4] & 0xff));
        double WeightThreshold = (thresholdValue / 10f);
        log.debug("ScaleUnit", "ScaleUnit => " + scaleUnitArray[Unit] + " Unit => " + Unit);
        Constants.GS435DeviceConfiguration.setDeviceUnit(Unit);
        // Round-trips through a string and then truncates with intValue, so 50.5 is stored as 50.
        Double unsignedWeightThreshold = new Double(Double.parseDouble(String.valueOf(WeightThreshold)));
        Constants.GS435DeviceConfiguration.setUserDetectionLimits(unsignedWeightThreshold.intValue());
        log.debug("WeightThreshold", "WeightThreshold => " + WeightThreshold);
    }

    /**
     * Tells the user their profile is missing on the GS435 and offers to re-create it or to remove
     * the scale. The PIN field and its label are hidden because no code is asked for.
     */
    public void showReCreateUserPopupGS435() {
        dismissProgressDialog();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GS435ScaleSetting.this);
        LayoutInflater inflater = getLayoutInflater();
        final View convertView = inflater.inflate(R.layout.alert_scale_incorrect_consentcode, null);
        alertDialogBuilder.setView(convertView);

        convertView.findViewById(R.id.et_PIN).setVisibility(View.GONE);
        convertView.findViewById(R.id.txtEnterPin).setVisibility(View.GONE);

        TextView tvOK = (TextView) convertView.findViewById(R.id.tvOK);

        TextView removeMessage = (TextView) convertView.findViewById(R.id.Remove);
        TextView tvRemove = (TextView) convertView.findViewById(R.id.tvRemove);

        tvOK.setText(getResources().getString(R.string.Scale_lbl_RecreateUser));
        alertDialog = alertDialogBuilder.create();
        // Not cancelable, so the user has to pick re-create or remove.
        alertDialog.setCancelable(false);
        // A show failure, for example when the window is gone, is logged and the click listeners
        // are still attached.
        try {
            alertDialog.show();
        } catch (Exception e) {
            log.error(TAG, e);
        }

        removeMessage.setText(getResources().getString(R.string.Scale_lbl_RecreateUserInfo_GS435));

        tvOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The old user is flagged deleted, and a fresh object keeping its UUID is used for
                // the new user.
                removeUserFromDatabase();
                // A missing user gives UUID 0 for the new object.
                long uuid = Constants.currentGS435User != null ? Constants.currentGS435User.getUuid() : 0;
                Constants.currentGS435User = new DeviceClientDetails();
                Constants.currentGS435User.setUuid(uuid);
                createUserAndTakeMeasurement();
                alertDialog.dismiss();

            }
        });

        // Removes the scale from the app, with the configuration reloaded from the database first,
        // then asks the service to disconnect, remove the bond and stop scanning. This screen
        // stays open.
        tvRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Constants.GS435DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.CVSDeviceId.GS435.getValue());
                log.debug("Constants.GS435DeviceConfiguration", "Constants.GS435DeviceConfiguration => " + Constants.GS435DeviceConfiguration);
                if (Constants.GS435DeviceConfiguration != null) {
                    Constants.GS435DeviceConfiguration.setTrusted(false);
                    Constants.GS435DeviceConfiguration.setIsDeleted(true);
                    mDeviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);
                    if (Constants.currentGS435User != null) {
                        Constants.currentGS435User.setDeleted(true);
                        mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
                    }
                    Constants.GS435DeviceConfiguration = null;
                    Constants.currentGS435User = null;
                }
                sharedPreferences.edit().putString("GS435MACAddress", null).apply();
                sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", false).apply();
                log.debug("Disconnect Called", "GS435Scale reconnect Disconnect Callled");
                if (alertDialog != null)
                    alertDialog.dismiss();
                Intent i = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
                i.putExtra("DisconnectRemoveBondStopScanning", true);
                startService(i);
            }
        });

    }

    /**
     * Shows the given message and arms a fresh delayMills timeout (40 s) that dismisses the dialog
     * if no response arrives first.
     */
    private void showSearchingDialog(String message) {
        progressDialog(message);
        // A new handler and runnable are created on every call. Because
        // dismissProgressDialog only cancels the latest timeout, the earlier one is removed first.
        if (handler != null && hideProgressBarOnRequestTimeOut != null)
            handler.removeCallbacks(hideProgressBarOnRequestTimeOut);
        handler = new Handler();
        hideProgressBarOnRequestTimeOut = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        };
        handler.postDelayed(hideProgressBarOnRequestTimeOut, delayMills);
    }

    /**
     * Milliseconds before a waiting dialog closes itself; used by showSearchingDialog and
     * WeightScaleConnectionTask.
     */
    final long delayMills;

    /**
     * Uses the generic waiting text.
     */
    private void showSearchingDialog() {
        showSearchingDialog(getString(R.string.login_dialog_desc));
    }

    /**
     * Reuses one ProgressDialog. When it is already visible only the message changes, and for a
     * finishing or destroyed activity nothing is shown.
     */
    private void progressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle("");
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing() && !this.isFinishing() && !isDestroyed())
            progressDialog.show();
    }

    /**
     * Cancels the pending timeout and then hides the dialog; closeProgressDialog only hides it.
     */
    private void dismissProgressDialog() {
        if (handler != null && hideProgressBarOnRequestTimeOut != null)
            handler.removeCallbacks(hideProgressBarOnRequestTimeOut);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows an OK-only dialog asking for the PIN when the entered text is too short.
     */
    private void EnterPinDialog() {
        AlertDialog.Builder NoInternetdialog = new AlertDialog.Builder(GS435ScaleSetting.this);
        NoInternetdialog.setTitle(getResources().getString(R.string.Scale_enter_PIN)).setMessage(getResources().getString(R.string.Scale_EnterPIN_message));
        NoInternetdialog.setCancelable(false);
        NoInternetdialog.setPositiveButton(getResources().getString(R.string.Common_btn_Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            AlertDialog alertDialog = NoInternetdialog.create();
            alertDialog.show();
        } catch (Exception e) {
            log.error(TAG, "EnterPinDialog()" + e);
        }
    }

    /**
     * Replaces any earlier measurement task. The task sends the take-measurement command and then
     * opens ScaleUserAllocation.
     */
    private void startUserAllocationToTakeMeasurement() {
        BaseActivity.destroyAsync(gs435TakeMeasurement);
        gs435TakeMeasurement = new GS435TakeMeasurement();
        gs435TakeMeasurement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the stored GS435 user to the scale again with its index and consent code.
     * isForCreateUser is cleared so the scale's consent response is handled.
     */
    private void startWriteUserOnGS435(boolean getUserListForKo) {
        // Returns early when Constants.currentGS435User is null, because it is dereferenced here
        // and in WriteUserOnGS435.
        if (Constants.currentGS435User == null) {
            log.debug(TAG + " startWriteUserOnGS435 : Constants.currentGS435User is null");
            requireToOpenUserAllocationScreen = false;
            return;
        }
        log.debug(TAG + " Constants.currentGS435User  getUserIndex() => " + Constants.currentGS435User.getUserIndex() + " getConsentCode() => " + Constants.currentGS435User.getConsentCode());
        isForCreateUser = false;
        BaseActivity.destroyAsync(writeUserOnGS435);
        writeUserOnGS435 = new WriteUserOnGS435();
        writeUserOnGS435.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Begins registering a new GS435 user. isForCreateUser makes the receiver skip consent
     * responses and finish on RECEIVED_UpdateUserData or on a matching increment instead.
     */
    private void createUserAndTakeMeasurement() {
        isForCreateUser = true;
        // Drops the old measurement task reference, so the next
        // startUserAllocationToTakeMeasurement has nothing to pass to destroyAsync.
        gs435TakeMeasurement = null;
        BaseActivity.destroyAsync(writeUserControlPoint);
        writeUserControlPoint = null;
        if (writeUserControlPoint == null) {
            writeUserControlPoint = new WriteUserControlPoint();
        }
        // An AsyncTask instance can run only once, so a new one is created above for each
        // registration.
        writeUserControlPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares the scale's database change increment with the stored one. It returns true when
     * they match or no user is loaded; on a mismatch it asks which side's data to keep.
     */
    private boolean receiveDatabaseChangeIncreament() {
        boolean isRelationalDatabaseChangeIncrement = false;
        if (Constants.currentGS435User != null) {
            log.debug(TAG + " RECEIVED_DatabaseChangedIncrement => " + GS435ScaleService.receivedDatabaseChangedIncrement);
            log.debug(TAG + " getDatabaseChangeIncrement() => " + Constants.currentGS435User.getDatabaseChangeIncrement());

            // For example, a scale reporting 7 against a stored 5 opens the dialog and returns
            // false; 5 against 5 returns true.
            if (GS435ScaleService.receivedDatabaseChangedIncrement != Constants.currentGS435User.getDatabaseChangeIncrement()) {
                closeAlertDialog();
                dismissProgressDialog();
                isUpdateScaleData = false;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GS435ScaleSetting.this);
                LayoutInflater inflater = getLayoutInflater();
                final View convertView = inflater.inflate(R.layout.alert_scale_update_data, null);
                alertDialogBuilder.setView(convertView);
                TextView ok = (TextView) convertView.findViewById(R.id.update_app);
                TextView update_scale = (TextView) convertView.findViewById(R.id.update_scale);
                TextView cancel = (TextView) convertView.findViewById(R.id.cancel);
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // Keep the scale's data: the app adopts the scale's increment and saves the
                // scale's height when the user list supplied one.
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isUpdateScaleData = false;

                        Constants.currentGS435User.setDatabaseChangeIncrement(GS435ScaleService.receivedDatabaseChangedIncrement);
                        if (scaleUserData != null) {
                            insertDeviceClientsDetail(scaleUserData.getHeight());
                        }
                        closeAlertDialog();
                    }
                });

                // Keep the app's data: the app's height and increment are written to the scale.
                update_scale.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isUpdateScaleData = true;
                        closeAlertDialog();
                        writeUserData(Constants.currentGS435User.getHeight(), Constants.currentGS435User.getDatabaseChangeIncrement());
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        closeAlertDialog();
                    }
                });
            } else {
                isRelationalDatabaseChangeIncrement = true;
            }
        } else {
            log.debug(TAG + " => Constants.currentGS435User => " + Constants.currentGS435User);
            isRelationalDatabaseChangeIncrement = true;
        }
        // On a match, every waiting dialog and the alert are closed; the timeout is left to
        // dismissProgressDialog, which the receiver calls next.
        if (isRelationalDatabaseChangeIncrement) {
            closeProgressDialog();
            closeAlertDialog();
        }
        return isRelationalDatabaseChangeIncrement;
    }

    /**
     * A newly registered user gets increment 1 together with the app's height.
     */
    private void writeUserData() {
        writeUserData(Constants.HeightCM, 1);
    }

    /**
     * Asks the service to write the user's height and database change increment. The scale answers
     * with RECEIVED_UpdateUserData.
     */
    private void writeUserData(int height, int dbincrement) {
        Intent i = new Intent(this, GS435ScaleService.class);
        i.putExtra("updateUserData", true);
        i.putExtra("Height", height);
        i.putExtra("databaseChangeIncrement", dbincrement);
        startService(i);
    }

    /**
     * Dismisses only the dialog held in the static field, and only while it is showing.
     */
    private void closeAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    /**
     * Hides the progress dialog but leaves any pending timeout posted.
     */
    private void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Handles a Bluetooth disconnect: the GS435 connection flag is cleared, a disconnected status
     * is posted, and BaseActivity.gattGS435Disconnect handles the rest.
     */
    private void scaleDisconnect() {
        isDisconnected = true;
        log.debug("Scalereconnect", "ScaleReconnect => ScaleConnectionStatus Ble Disconnect");
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectionStatusGS435", false);
            // commit writes synchronously, so the flag is on disk before the status is posted.
            editor.commit();
        }
        ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(false);
        BleApi.getNotificationInstance().post(scaleConnectionStatus);
        gattGS435Disconnect(GS435ScaleSetting.this);
    }

    /**
     * The scale confirmed the delete. The service is asked to disconnect, remove the bond and stop
     * scanning; then the connection flag is cleared, a disconnected status is posted and the
     * screen finishes.
     */
    private void deleteUserResponse() {

        isFirstTime = false;
        log.debug("RECEIVED_UcpDeleteUserResponse", "RECEIVED_UcpDeleteUserResponse => Success");
        log.debug("Disconnect Called", "Disconnect Callled Scale reconnect");
        log.debug(TAG + "Disconnect Callled Scale reconnect");
        Intent i = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
        i.putExtra("DisconnectRemoveBondStopScanning", true);
        startService(i);
        closeAlertDialog();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectionStatusGS435", false);
            editor.commit();
        }
        ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(false);
        BleApi.getNotificationInstance().post(scaleConnectionStatus);
        finish();
    }

    /**
     * Parses the software revision as a number, so "1.23" is stored as 1.23f; a non-numeric string
     * throws NumberFormatException out of the receiver.
     */
    private void receiveSoftWare() {
        log.debug("receivedSoftwareRevisionString", "receivedSoftwareRevisionString => " + GS435ScaleService.receivedSoftwareRevisionString);
        Double firmwareVersion = Double.parseDouble(GS435ScaleService.receivedSoftwareRevisionString);
        Constants.GS435DeviceConfiguration.setScaleVersion(firmwareVersion.floatValue());
    }

    /**
     * Same parsing as receiveSoftWare, for the firmware revision.
     */
    private void receiveFirmWare() {
        log.debug("receivedFirmwareRevisionString", "receivedFirmwareRevisionString => " + GS435ScaleService.receivedFirmwareRevisionString);
        Double firmwareVersion = Double.parseDouble(GS435ScaleService.receivedFirmwareRevisionString);
        Constants.GS435DeviceConfiguration.setFirmwareVersion(firmwareVersion.floatValue());
    }

    /**
     * Reads a little-endian 16-bit reference weight from bytes 0 and 1; the value is only logged.
     */
    private void receiveWeightBF() {
        byte[] bytes = GS435ScaleService.receivedReferWeightBf;
        int referWeight = (((bytes[1] << 8) & 0xff00) | (bytes[0] & 0xff));
        // Equivalent to raw × 5 / 1000 rounded to three decimals. For example, raw 14000 gives 14
        // × 5 = 70, and 70000 / 1000 = 70.0 kg.
        double weightValue = Math.round(referWeight / 1000d * 5.0 * 1000d) / 1000d;
        log.debug("ReferWeight", "ReferWeight => " + weightValue + " kg");
    }

    /**
     * Handles the GS435 user list. Response 1 with the current user's index present rewrites that
     * user to the scale. A missing index, an empty list or response 2 offers re-creation. Any
     * other value, or a list with no user in memory, does nothing.
     */
    private void receiveUserList(int responseValue) {

        if (responseValue == 1) {
            ArrayList<byte[]> userList = GS435ScaleService.receivedUserList;
            ArrayList<Integer> userIndexFromResponseArray = new ArrayList<>();
            if (userList != null && userList.size() > 0) {
                for (int i = 0; i < userList.size(); i++) {
                    byte[] responseByte = userList.get(i);
                    // Only entries longer than 8 bytes contribute an index, taken from byte 1. For
                    // example, byte 1 = 2 adds user 2.
                    if (responseByte.length > 8) {
                        int userIndex = (responseByte[1] & 0xFF);
                        userIndexFromResponseArray.add(userIndex);
                    }
                    // Stops at the first entry whose index matches the current user. With indexes
                    // 1 then 2 and a current user of 2, the second entry supplies scaleUserData.
                    if (Constants.currentGS435User != null
                            && userIndexFromResponseArray.contains(Constants.currentGS435User.getUserIndex())) {
                        setScaleCurrentUserData(responseByte);
                        break;
                    }
                }

                // After the scan, the same index check decides between re-creating the user and
                // rewriting it with its consent code.
                if (Constants.currentGS435User != null) {
                    if (!userIndexFromResponseArray.contains(Constants.currentGS435User.getUserIndex())) {
                        showReCreateUserPopupGS435();
                    } else {
                        startWriteUserOnGS435(false);
                    }
                }
            } else {
                // An empty or missing list means the user is gone from the scale.
                showReCreateUserPopupGS435();
            }

        } else if (responseValue == 2) {
            // Response 2 is treated like a missing user.
            showReCreateUserPopupGS435();
        }

    }

    /**
     * Keeps the scale's copy of the user: byte 9 as height and byte 1 as index. For example, bytes
     * 1 = 3 and 9 = 175 give user 3 at 175.
     */
    private void setScaleCurrentUserData(byte[] responseByte) {
        scaleUserData = new DeviceClientDetails();
        int height = responseByte[9] & 0xFF;
        scaleUserData.setHeight(height);
        scaleUserData.setUserIndex(responseByte[1] & 0xFF);
    }

    /**
     * The scale allows the time to be written; the write is requested only while a user is loaded.
     */
    private void receivedAllowedDateTime() {
        if (Constants.currentGS435User != null) {
            Intent i = new Intent(this, GS435ScaleService.class);
            i.putExtra("writeDateTime", true);
            startService(i);
        }
    }

    /**
     * Handles the scale's answer to the consent code: 1 marks success and reads the database
     * increment next, 5 asks for the PIN again, and other values are only logged.
     */
    private void ConsentCodeResponse(int responseValue) {
        Log.d(TAG, "ResponseValue + PIN " + "ResponseValue => " + responseValue);
        log.debug(TAG + " : =>  " + "receiveUcpConsentCodeResponse" + " : responseValue => " + responseValue);
        // The success flag lets later assignment taps skip rewriting the user, until a new scan
        // clears it.
        if (responseValue == 1) {
            Constants.isGS435UserControlPointSuccess = true;
            readDatabaseChangeIncrement();
        } else if (responseValue == 5) {
            // The waiting dialog and its timeout are cleared before the PIN dialog opens.
            dismissProgressDialog();
            log.debug("UserNotAuthorized", "UserNotAuthorized");
            log.debug(TAG + " : =>  " + "RECEIVED_UcpConsentCodeResponse" + " : User Not Authorized : ResponseValue => " + responseValue);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GS435ScaleSetting.this);
            LayoutInflater inflater = getLayoutInflater();
            final View convertView = inflater.inflate(R.layout.alert_scale_incorrect_consentcode, null);
            alertDialogBuilder.setView(convertView);
            final EditText pinEditText = (EditText) convertView.findViewById(R.id.et_PIN);
            TextView tvOK = (TextView) convertView.findViewById(R.id.tvOK);
            TextView disconnectMessage = (TextView) convertView.findViewById(R.id.Remove);
            TextView tvRemove = (TextView) convertView.findViewById(R.id.tvRemove);
            alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            if (Constants.currentGS435User != null) {
                // Puts the current user's slot index between the two message halves, with hyphens
                // removed from the first half.
                disconnectMessage.setText(getResources().getString(R.string.GS435_wrong_consentcodemessage1).replace("-", "") + Constants.currentGS435User.getUserIndex() + getResources().getString(R.string.GS435_wrong_consentcodemessage2));
            }

            tvOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Constants.currentGS435User == null) {
                        log.debug(TAG + "_mGattUpdateReceiver_responseValue:5, Constants.currentGS435User is null");
                        return;
                    }

                    // Text of three or more characters is parsed as an int and sent as the new
                    // consent code; shorter text only shows the EnterPinDialog hint.
                    if (pinEditText != null && pinEditText.getText() != null && pinEditText.getText().toString().length() > 2) {
                        int PIN = Integer.parseInt(pinEditText.getText().toString());
                        Constants.currentGS435User.setConsentCode(PIN);
                        Intent intent = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
                        intent.putExtra("CheckUserPIN", true);
                        intent.putExtra("UserIndex", Constants.currentGS435User.getUserIndex());
                        intent.putExtra("ConsentCode", PIN);
                        if (alertDialog != null)
                            alertDialog.dismiss();
                        // Makes the next matching increment save the new PIN with the user's
                        // details instead of opening the allocation screen.
                        isDatabaseChangeIncrement = true;
                        progressDialog(getResources().getString(R.string.login_dialog_desc));
                        isUpdateScaleData = true;
                        startService(intent);
                    } else {
                        log.debug(TAG + " Edittext PIN value : " + pinEditText.getText().toString());
                        EnterPinDialog();
                    }
                }
            });

            // Same app-side removal as in the re-create popup: the configuration is reloaded,
            // marked deleted, and the service is told to disconnect and remove the bond.
            tvRemove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Constants.GS435DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.CVSDeviceId.GS435.getValue());
                    log.debug("Constants.GS435DeviceConfiguration", "Constants.GS435DeviceConfiguration => " + Constants.GS435DeviceConfiguration);
                    if (Constants.GS435DeviceConfiguration != null) {
                        Constants.GS435DeviceConfiguration.setTrusted(false);
                        Constants.GS435DeviceConfiguration.setIsDeleted(true);
                        mDeviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);
                        if (Constants.currentGS435User != null) {
                            Constants.currentGS435User.setDeleted(true);
                            mDeviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
                        }
                        Constants.GS435DeviceConfiguration = null;
                        Constants.currentGS435User = null;
                    }
                    sharedPreferences.edit().putString("GS435MACAddress", null).apply();
                    sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", false).apply();
                    log.debug("Disconnect Called", "GS435Scale reconnect Disconnect Callled");
                    if (alertDialog != null)
                        alertDialog.dismiss();
                    Intent i = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
                    i.putExtra("DisconnectRemoveBondStopScanning", true);
                    startService(i);
                }
            });
        }
    }

    /**
     * Asks the service for the scale's database change increment; the answer arrives as
     * RECEIVED_DatabaseChangedIncrement.
     */
    private void readDatabaseChangeIncrement() {
        Intent intent = new Intent(this, GS435ScaleService.class);
        intent.putExtra("ReadDbInc", true);
        startService(intent);
    }

    /**
     * Posts a connected status for other screens and reveals the settings rows; the current user's
     * index is only logged.
     */
    private void scaleBleConnected() {

        log.debug(TAG + " : =>  " + "RECEIVED_BleConnected" + " : " + new Date().toString());
        ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(true);
        BleApi.getNotificationInstance().post(scaleConnectionStatus);
        log.debug("BleConnected", "BleConnected =>  " + "Broadcast received" + " + Constants.currentGS435User.getUserIndex() => " + (Constants.currentGS435User != null ? Constants.currentGS435User.getUserIndex() : " currentGS435User is null"));
        isScaleConnected = true;
        layout_inner.setVisibility(View.VISIBLE);

    }

    /**
     * Logs the find to the detailed log and changes the dialog to the connecting message.
     */
    private void scaleFound() {
        utility.writeDetailLogs(GS435ScaleSetting.this, "Detailed Logs : Scale : DeviceInfoListScreen : ", "onGS435ScaleFound", 0);
        progressDialog(getResources().getString(R.string.DeviceIntegration_Connecting));
    }

    /**
     * Asks the service to read the scale's user list; the answer arrives as RECEIVED_UserList.
     */
    private class GS435GetData extends AsyncTask<Void, Void, Void> {

        Intent scaleGS435Service;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Only the intent is built off the UI thread; the service is started in onPostExecute.
            scaleGS435Service = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("ReadUserList", true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            startService(scaleGS435Service);
        }
    }

    /**
     * Starts a GS435 scan for the MAC saved in preferences, which may be null when none is stored.
     */
    private class WeightScaleConnectionTask extends AsyncTask<Void, Void, Void> {

        Intent WatchService = null;

        /**
         * Clears the success flag so the next assignment rewrites the user, and arms the timeout
         * with the initial runnable, which dismissProgressDialog can cancel only while
         * showSearchingDialog has not replaced it.
         */
        @Override
        protected void onPreExecute() {
            Constants.isGS435UserControlPointSuccess = false;
            handler.postDelayed(hideProgressBarOnRequestTimeOut, delayMills); /* hide the progress dialog if the scale does not respond in time */
            WatchService = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            log.debug("ScaleReconenctAdded", "ScaleReconnectAdded => Before calling scale_scanning");
            WatchService.putExtra("scale_scanning", true);
            // Reads preferences off the UI thread; onPreExecute creates the intent, so it is
            // non-null here.
            WatchService.putExtra("scale_mac_address", sharedPreferences.getString("GS435MACAddress", null));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (WatchService != null) {
                startService(WatchService);
            }
        }

    }

    /**
     * Sends the take-measurement-with-date-time command and then opens ScaleUserAllocation with
     * only "from" = 1, without bndArgs or the device used on the BF720/SBF73 path.
     */
    private class GS435TakeMeasurement extends AsyncTask<Void, Void, Void> {

        Intent scaleGS435Service;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            scaleGS435Service = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("WriteTakeMeasurementWithDateTime", true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Guarded because the intent is built in doInBackground.
            if (scaleGS435Service != null)
                startService(scaleGS435Service);
            requireToOpenUserAllocationScreen = false;

            // Opened right after the command is sent, without waiting for a reply from the scale.
            Intent se = new Intent(GS435ScaleSetting.this, ScaleUserAllocation.class);
            se.putExtra("from", 1);
            startActivity(se);
        }
    }

    /**
     * Sends a reconnect command with the current user's index and consent code; the scale answers
     * with RECEIVED_UcpConsentCodeResponse.
     */
    private class WriteUserOnGS435 extends AsyncTask<Void, Void, Void> {

        Intent scaleGS435Service;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
            // Shows a waiting dialog without a timeout; only a response or onPause dismisses it.
            progressDialog(getResources().getString(R.string.login_dialog_desc));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            scaleGS435Service = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("ReconnectService", true);
            // Reads Constants.currentGS435User on a background thread; startWriteUserOnGS435
            // returns early when it is null, so it is set here unless another thread clears it
            // meanwhile.
            scaleGS435Service.putExtra("UserIndex", Constants.currentGS435User.getUserIndex());
            scaleGS435Service.putExtra("ConsentCode", Constants.currentGS435User.getConsentCode());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            startService(scaleGS435Service);
        }
    }

    /**
     * Registers a new user on the GS435 with a fresh consent code; the scale answers with
     * RECEIVED_UcpRegisterUserResponse, carrying the assigned index and code.
     */
    private class WriteUserControlPoint extends AsyncTask<Void, Void, Void> {

        Intent usercontrolpoint = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the waiting dialog with its 40 s timeout while the scale registers the user.
            showSearchingDialog();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            usercontrolpoint = new Intent(GS435ScaleSetting.this, GS435ScaleService.class);
            // four-digit consent code in the range 1000..9999
            int ConsentCode = new SecureRandom().nextInt(9000) + 1000;
            usercontrolpoint.putExtra("UserControlPoint", true);
            usercontrolpoint.putExtra("ConsentCode", ConsentCode);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the intent is built in doInBackground.
            startService(usercontrolpoint);
        }
    }

}
