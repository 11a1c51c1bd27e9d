/*
 * Lets the user pick an existing user slot on a connected body scale or create a new one. For
 * BF720 and SBF73 scales, raw user records passed in the launch bundle are decoded on a background
 * task into a list. Picking one of those users opens the PIN screen and creating one opens the
 * activity-level setup screen, both carrying a shared argument bundle. For any other scale name
 * the GS435 path is taken: users come from the static Constants.GS435DeviceConfiguration, and
 * creating one picks a scale uuid (locally, or from the server after a sync-version check), then
 * asks GS435ScaleService to register the user with a random consent code. The service answers by
 * broadcast, and the receiver, registered only between onResume and onPause, saves the
 * relationship and client rows, requests the database change increment, and on that reply starts a
 * measurement and opens ScaleUserAllocation; much of this state lives in static Constants fields
 * shared with other screens.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.json.AccessToken;
import com.obbetia.connect.healthmanager.core.json.Device;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration;
import com.obbetia.connect.healthmanager.core.webservices.CheckSyncVersionService;
import com.obbetia.connect.healthmanager.core.webservices.ExpireAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetAccessTokenService;
import com.obbetia.connect.healthmanager.core.webservices.GetMaxUUIDfromUserDevicesService;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.UserDataHelper;
import com.google.gson.Gson;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.GS435ScaleService;
import com.dalnenor.bleapi.enums.WeightThreshold;
import com.cydezo.healthcoach.application.ApplicationMgmt;
import com.cydezo.healthcoach.scale.Gs435Scale.Model.ExistingUser;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScale;
import com.cydezo.healthcoach.scale.ScaleUtilities.BleApiForNewScaleSBF73;
import com.cydezo.util.Utilities;
import com.cydezo.util.BaseActivity;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the click listener for the create-user row and the adapter's item callback, so
 * this one instance receives all list and row events.
 */
public class ScaleUserAssignAndCreate extends BaseActivity implements View.OnClickListener, ExistUserDataListAdapter.OnRecyclerItemClick {
    private ScaleUserDataFetchAsync scaleUserDataFetchAsync;
    /**
     * Holds the launch arguments; after initVariable it is the nested "bndArgs" bundle when one
     * was passed, otherwise the intent extras themselves, and it is extended and forwarded to the
     * next screens.
     */
    private Bundle bndArgs;
    /**
     * The same list instance is handed to the adapter for BF720/SBF73, so ScaleUserDataFetchAsync
     * refills it in place instead of replacing it.
     */
    private ArrayList<ExistingUser> receivedUserData;
    private ExistUserDataListAdapter existUserDataListAdapter;
    private SimpleDateFormat simpleDateFormat;
    private ProgressBar progressBar;

    private String currentScaleName;
    private BleApiForNewScale bleApiForNewScale;
    private BleApiForNewScaleSBF73 bleApiForNewScaleSBF73;
    private WriteUserControlPoint writeUserControlPoint;
    private static final String TAG = ScaleUserAssignAndCreate.class.getSimpleName();
    private Logger log = null;
    private ProgressDialog progressDialog;
    /**
     * Recreated on each showSearchingDialog call; dismissProgressDialog removes the current
     * runnable so the timeout does not fire after a normal dismissal.
     */
    private Handler handler;
    private Runnable hideProgressBarOnRequestTimeOut;
    private ArrayList<ExistingUser> existingUsersList;

    private DeviceDataHelper deviceDataHelper = null;
    private SharedPreferences sharedPreferences = null;

    private TextView tvUserAlreadyExist;
    private LinearLayout ll_CreateNewUser;
    private View view1, view2, view3;
    private Button btnGuestmode;

    /**
     * Null until the first database-increment broadcast after a create; the receiver starts the
     * measurement only while it is null, and createUserAndTakeMeasurement resets it before each
     * attempt.
     */
    private GS435TakeMeasurement gs435TakeMeasurement;
    private Device device;
    private RecyclerView rvScaleUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scale_user_assign_and_create);

        btnGuestmode = findViewById(R.id.btnGuestmode);
        tvUserAlreadyExist = findViewById(R.id.tvUserAlreadyExist);
        ll_CreateNewUser = findViewById(R.id.ll_CreateNewUser);
        rvScaleUser = findViewById(R.id.rvScaleUser);

        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);

        // initVariable must run after the views are found because it sets the recycler's layout
        // manager, and before fetchData, which branches on the scale name it reads.
        initVariable();
        fetchData();
        setListener();

        // Registers this instance with ApplicationMgmt.
        ApplicationMgmt.setscaleUserAssignAndCreate(this);
    }

    private void setListener() {
        ll_CreateNewUser.setOnClickListener(this);
    }

    private void initVariable() {
        // Arguments are taken from the intent only when not already set.
        if (bndArgs == null)
            bndArgs = getIntent().getExtras();
        // The Device and its name are read from the outer extras; the name is also published in
        // the static BleConstants.currentScaleName, which onDestroy clears.
        if (bndArgs != null && bndArgs.containsKey("device")) {
            device = (Device) bndArgs.getSerializable("device");
            if (device != null) {
                currentScaleName = device.getDeviceName();
                BleConstants.currentScaleName = currentScaleName;
            }
        }
        // From here on the nested bundle replaces the extras, so later reads such as the MAC
        // address and the received user records come from it.
        if (bndArgs != null && bndArgs.containsKey("bndArgs"))
            bndArgs = bndArgs.getBundle("bndArgs");

        // Only the helper for the named scale is created; the other stays null, which onPause and
        // onBackPressed check before using it.
        if ("BF720".equalsIgnoreCase(currentScaleName))
            bleApiForNewScale = new BleApiForNewScale(this);
        if ("SBF73".equalsIgnoreCase(currentScaleName))
            bleApiForNewScaleSBF73 = new BleApiForNewScaleSBF73(this);

        receivedUserData = new ArrayList<>();
        simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMAT,  Locale.getDefault());
        existingUsersList = new ArrayList<>();
        progressBar = new ProgressBar(this);
        log = LoggerFactory.getLogger(ScaleUserAssignAndCreate.class);
        deviceDataHelper = new DeviceDataHelper(this);
        rvScaleUser.setLayoutManager(new LinearLayoutManager(this));
        // Read later for the GS435 address stored under GS435MACAddress.
        sharedPreferences = getSharedPreferences("ConnectionPreferences",
                Context.MODE_PRIVATE);
        displayToolbar();
    }

    private void fetchData() {
        // For BF720/SBF73 the adapter is bound to the still empty shared list and filled when the
        // background decode finishes; without arguments the list stays empty.
        if ("BF720".equalsIgnoreCase(currentScaleName) || "SBF73".equalsIgnoreCase(currentScaleName))
        {
            existUserDataListAdapter = new ExistUserDataListAdapter(this, this, receivedUserData, currentScaleName);
            rvScaleUser.setAdapter(existUserDataListAdapter);

            if (bndArgs != null) {
                scaleUserDataFetchAsync = new ScaleUserDataFetchAsync();
                scaleUserDataFetchAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        } else {
            // GS435 path: existing users come from the static configuration, and the user count is
            // synced to the list size because createUserAndTakeMeasurement uses it to refuse a
            // ninth user.
            if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.getUsersOnDevices() != null
                    && Constants.GS435DeviceConfiguration.getUsersOnDevices().size() > 0) {
                tvUserAlreadyExist.setVisibility(View.VISIBLE);
                Constants.GS435DeviceConfiguration.setNoOfUsers(Constants.GS435DeviceConfiguration.getUsersOnDevices().size());
                setUsersData();
            } else {
                tvUserAlreadyExist.setVisibility(View.GONE);
            }
        }

    }

    private void setUsersData() {
        // Builds the GS435 rows from each stored client's user id, slot index and height and binds
        // a fresh adapter over them; existingUsersList is not cleared, so a second call would
        // append.
        for (DeviceClientDetails deviceClientDetails : Constants.GS435DeviceConfiguration.getUsersOnDevices()) {
            existingUsersList.add(new ExistingUser(deviceClientDetails.getUserId(), deviceClientDetails.getUserIndex(), deviceClientDetails.getHeight()));
        }
        if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.getUsersOnDevices() != null
                && Constants.GS435DeviceConfiguration.getUsersOnDevices().size() > 0)
            Constants.GS435DeviceConfiguration.setNoOfUsers(Constants.GS435DeviceConfiguration.getUsersOnDevices().size());

        existUserDataListAdapter = new ExistUserDataListAdapter(this, this, existingUsersList, "GS435");
        rvScaleUser.setAdapter(existUserDataListAdapter);
    }

    private void displayToolbar() {
        // Shows the shared toolbar with its info, save and back icons hidden and uses the action
        // bar's up arrow instead, which routes through onBackPressed so the scale gets
        // disconnected.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle("");

        ImageView ivInfo = toolbar.findViewById(R.id.ivInfo);
        ivInfo.setVisibility(View.GONE);

        TextView tvSave = toolbar.findViewById(R.id.tvSave);
        tvSave.setVisibility(View.GONE);

        ImageView ivBack = toolbar.findViewById(R.id.ivBack);

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        toolbar.setNavigationOnClickListener(v -> {
            log.debug(TAG + "onBackPressed toolbar.setNavigationOnClickListener");
            onBackPressed();
        });

        ivBack.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Both the create-user row and the create-user button ids lead to the same creation flow.
        switch (v.getId()) {
            case R.id.ll_CreateNewUser:
            case R.id.btnCreateNewUser:
                createUserAndTakeMeasurement();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        log.debug(TAG + "onBackPressed");
        // Asks GS435ScaleService to disconnect, remove the bond and stop scanning before leaving,
        // then disconnects whichever new-scale helper was created.
        Intent intent = new Intent(this, GS435ScaleService.class);
        intent.putExtra("DisconnectRemoveBondStopScanning", true);
        startService(intent);
        if (bleApiForNewScale != null)
            bleApiForNewScale.disconnectDevice();
        if (bleApiForNewScaleSBF73 != null)
            bleApiForNewScaleSBF73.disconnectDevice();
        super.onBackPressed();
    }

    private boolean isOfflineUser = true;
    /**
     * Holds the chosen scale uuid as text for whichever path set it; insertDeviceClientsDetail
     * parses it into the saved row, and GetMaxUuidTask empties it before asking the server.
     */
    private String uuidReceivedFromServer = "";
    /**
     * Kept between calls and passed when requesting a new token; GetMaxUuidTask overwrites it with
     * each Valid response.
     */
    private String currentAccessToken = "";

    private void createUserAndTakeMeasurement() {
        // A missing bundle is replaced by an empty one so the keys below can be added.
        if (bndArgs == null)
            bndArgs = new Bundle();

        // BF720/SBF73 users are created from DeviceAddWeightSettingActivityLevel; this screen only
        // forwards the scale name, this class's tag as caller, the device and the bundle.
        if ("BF720".equalsIgnoreCase(currentScaleName) || "SBF73".equalsIgnoreCase(currentScaleName)) {
            log.debug("createUserAndTakeMeasurement : device currentScaleName" + currentScaleName);
            bndArgs.putString("isFromClass", TAG);
            if ("BF720".equalsIgnoreCase(currentScaleName))
                bndArgs.putString("currentScaleName", "BF720");
            else
                bndArgs.putString("currentScaleName", "SBF73");
            if ("BF720".equalsIgnoreCase(currentScaleName) && bndArgs.containsKey("BF720MACAddress"))
                bndArgs.putString("BF720MACAddress", bndArgs.getString("BF720MACAddress"));
            if ("SBF73".equalsIgnoreCase(currentScaleName) && bndArgs.containsKey("SBF73MACAddress"))
                bndArgs.putString("SBF73MACAddress", bndArgs.getString("SBF73MACAddress"));
            Intent intent = new Intent(this, DeviceAddWeightSettingActivityLevel.class);
            log.debug("createUserAndTakeMeasurement : device bndArgs => " + device + "===" + bndArgs.toString());
            if (device != null) {
                intent.putExtra("device", device);
            }
            intent.putExtra("bndArgs", bndArgs);
            startActivity(intent);
        } else {

            // The GS435 has eight user slots; with eight or more users counted, creation stops
            // with an alert.
            if (Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.getNoOfUsers() >= 8) {
                showAlertDialog(getApplicationContext().getResources().getString(R.string.Validations_NoMoreSlotsOnDevice));
            } else {
                // Reset before each attempt: the flag is cleared only on the server path, and a
                // null task lets the next database-increment broadcast start a new measurement.
                isOfflineUser = true;
                gs435TakeMeasurement = null;
                List<DeviceClientDetails> deviceClientDetailsList = Constants.GS435DeviceConfiguration != null && Constants.GS435DeviceConfiguration.getUsersOnDevices() != null
                        ? Constants.GS435DeviceConfiguration.getUsersOnDevices() : new ArrayList<DeviceClientDetails>();
                // A nonzero result means the current user already has a stored scale uuid; zero
                // means none.
                int alreadyExistForCurrentUser = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);
                if (Constants.IS_GUEST) {
                    // Guest users get a local UUID in the range 101..999
                    long tempUuid = 101;
                    // With no stored uuid the result is one more than the largest entry in
                    // 101..998, or 101 if there is none, because the running value only rises past
                    // entries at or above it. Example: uuids 110 then 105 give 111; a lone 50 or
                    // 999 leaves 101.
                    if (alreadyExistForCurrentUser == 0) {
                        for (DeviceClientDetails item : deviceClientDetailsList) {
                            if (item.getUuid() >= tempUuid&&item.getUuid()<999) {
                                tempUuid = item.getUuid() + 1;
                            }
                        }
                    } else {
                        // The stored uuid is reused and bumped by one until no entry equals the
                        // current value. Example: stored 105 with entries 106, 105 gives 107.
                        tempUuid = Utilities.firstFreeUuid(alreadyExistForCurrentUser, deviceClientDetailsList);
                    }

                    // Every branch leaves the uuid in uuidReceivedFromServer, which
                    // insertDeviceClientsDetail later copies into the saved client row; the write
                    // request itself does not carry it.
                    uuidReceivedFromServer = String.valueOf(tempUuid);
                    log.debug("ScaleUUID uuidReceivedFromServer for Local user => " + uuidReceivedFromServer);
                    startCreateUserAsync();
                } else if (haveInternet()) {

                    // Online with no stored uuid, the user counts as a cloud user and the uuid
                    // comes from the server through CheckSyncVersion and GetMaxUuidTask; with a
                    // stored uuid it is reused directly and isOfflineUser keeps its true value.
                    if (alreadyExistForCurrentUser == 0) {
                        isOfflineUser = false;
                        new CheckSyncVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        uuidReceivedFromServer = String.valueOf(alreadyExistForCurrentUser);
                        log.debug("ScaleUUID uuidReceivedFromServer for user => " + uuidReceivedFromServer);
                        startCreateUserAsync();
                    }
                } else {
                    // Cloud users without connection get a local UUID in the range 1001..9999
                    long tempUuid = 1001;
                    if (alreadyExistForCurrentUser == 0) {
                        for (DeviceClientDetails item : deviceClientDetailsList) {
                            // An entry must be at or above the running value, and below 9999,
                            // to move it. Example: uuids 1005 and 1200 in that order give 1006,
                            // then 1201.
                            if (item.getUuid() >= tempUuid&&item.getUuid()<9999) {
                                tempUuid = item.getUuid()+1;
                            }
                        }
                    } else {
                        tempUuid = Utilities.firstFreeUuid(alreadyExistForCurrentUser, deviceClientDetailsList);
                    }

                    uuidReceivedFromServer = String.valueOf(tempUuid);
                    log.debug("ScaleUUID uuidReceivedFromServer for cloud user have not Internet => " + uuidReceivedFromServer);
                    startCreateUserAsync();
                }


            }
        }
    }

    /**
     * Plain OK alert; unlike showAlertMessage it does not check whether the activity is finishing.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.Btn_Ok), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setTitle(getString(R.string.Alert_Header));
        builder.setMessage(message);
        builder.create().show();
    }

    private void showSearchingDialog() {
        showSearchingDialog(true);
    }

    /**
     * The dialog is built once and reused, and it is not cancelable, so it only closes through
     * dismissProgressDialog. With dismiss true a timeout also closes it: WriteUserControlPoint
     * shows it this way, so without a reply it closes after 30,000 ms, while CheckSyncVersion
     * passes false and the server calls get no timeout.
     */
    private void showSearchingDialog(boolean dismiss) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_dialog_desc));
        }

        // Showing a dialog on a finishing or destroyed activity is skipped; the dialog object is
        // still created.
        if (isFinishing() || isDestroyed())
            return;

        progressDialog.show();

        handler = new Handler();
        hideProgressBarOnRequestTimeOut = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        };

        if (dismiss)
            handler.postDelayed(hideProgressBarOnRequestTimeOut, 30 * 1000);
    }

    /**
     * Removes the pending timeout first, then dismisses only a showing dialog, so it can be called
     * repeatedly or before any dialog exists.
     */
    private void dismissProgressDialog() {
        if (handler != null)
            handler.removeCallbacks(hideProgressBarOnRequestTimeOut);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onRecyclerItemClick(int position, ExistingUser item) {
        // Negative positions and null items are ignored.
        if (position >= 0 && item != null) {
            Intent intent = new Intent(this, ScaleExistingUserAssignPin.class);
            log.debug("ScaleUserAssignAndCreate onRecyclerItemClick currentScaleName=> " + currentScaleName);
            // For BF720/SBF73 the picked user's profile is added to the shared bundle for the PIN
            // screen; gender 0 maps to 1 and any other value to 2, and the birth date is formatted
            // with Constants.DATE_FORMAT.
            if ("BF720".equalsIgnoreCase(currentScaleName) || "SBF73".equalsIgnoreCase(currentScaleName)) {
                bndArgs.putString("currentScaleName", "BF720".equalsIgnoreCase(currentScaleName) ? "BF720" : "SBF73");
                bndArgs.putString("UserInitial", existUserDataListAdapter.getItem(position).initials);
                if ("BF720".equalsIgnoreCase(currentScaleName) && bndArgs.containsKey("BF720MACAddress"))
                    bndArgs.putString("BF720MACAddress", bndArgs.getString("BF720MACAddress"));
                if (!"BF720".equalsIgnoreCase(currentScaleName) && bndArgs.containsKey("SBF73MACAddress"))
                    bndArgs.putString("SBF73MACAddress", bndArgs.getString("SBF73MACAddress"));
                bndArgs.putInt("UserIndex", item.userIndex);
                bndArgs.putInt("Gender", existUserDataListAdapter.getItem(position).gender == 0 ? 1 : 2);
                bndArgs.putInt("Height", existUserDataListAdapter.getItem(position).height);
                bndArgs.putInt("ActivityLevel", existUserDataListAdapter.getItem(position).activityLevel);
                bndArgs.putString("DateOfBirth", simpleDateFormat.format(existUserDataListAdapter.getItem(position).dateOfBirth));
                log.debug("ScaleUserAssignAndCreate onRecyclerItemClick => " + bndArgs.toString());
                intent.putExtra("bndArgs", bndArgs);
            } else {
                // GS435 users carry only slot index, device name and height, as separate extras.
                intent.putExtra("UserIndex", item.userIndex);
                intent.putExtra("deviceName", "GS435");
                intent.putExtra("Height", item.height);
            }
            startActivity(intent);
        }
    }

    /**
     * Drives the GS435 creation after WriteUserControlPoint: the register reply arrives first and
     * requests the increment, whose reply continues the flow; both disconnect actions go to
     * gattGS435Disconnect.
     */
    private BroadcastReceiver receiverGS435Scale = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bnd = new Bundle();
            bnd = intent.getExtras();
            if (action != null) {
                // The reply carries the assigned slot index and consent code. The relationship
                // must be saved before the client details, since insertDeviceClientsDetail needs
                // the configuration id that insertDeviceClientRelationShip reloads from the
                // database.
                if ("RECEIVED_UcpRegisterUserResponse".equalsIgnoreCase(action)) {
                    if (bnd != null) {
                        Constants.currentGS435User.setUserIndex(bnd.getInt("UserIndex"));
                        Constants.currentGS435User.setConsentCode(bnd.getInt("ConsentCode"));
                        insertDeviceClientRelationShip();
                        insertDeviceClientsDetail();
                        readDatabaseIncrement();
                    }
                } else if ("RECEIVED_DatabaseChangedIncrement".equalsIgnoreCase(action)) {
                    // The increment is read from the service's static field, not from the intent,
                    // and the client row is saved again so it includes the increment.
                    Constants.currentGS435User.setDatabaseChangeIncrement(GS435ScaleService.receivedDatabaseChangedIncrement);
                    insertDeviceClientsDetail();

                    // The null check lets only the first increment broadcast per creation start
                    // the measurement and the navigation.
                    if (gs435TakeMeasurement == null) {
                        gs435TakeMeasurement = new GS435TakeMeasurement();
                        gs435TakeMeasurement.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if ("RECEIVED_BLEDisconnected".equalsIgnoreCase(action)) {
                    gattGS435Disconnect(ScaleUserAssignAndCreate.this);
                } else if ("GATT_DISCONNECTED".equalsIgnoreCase(action)) {
                    gattGS435Disconnect(ScaleUserAssignAndCreate.this);
                }
            }
        }
    };

    /**
     * Requests the scale's database change increment and asks the service to update the user data
     * with the height in Constants.HeightCM; the receiver's RECEIVED_DatabaseChangedIncrement
     * branch then continues the flow.
     */
    private void readDatabaseIncrement() {
        Intent intent = new Intent(this, GS435ScaleService.class);
        intent.putExtra("ReadDbInc", true);
        intent.putExtra("updateUserData", true);
        intent.putExtra("Height", Constants.HeightCM);
        intent.putExtra("databaseChangeIncrement", 0);
        startService(intent);
    }

    private void goToUserAllocation() {
        Intent intent = new Intent(this, ScaleUserAllocation.class);
        startActivity(intent);
    }

    private void insertDeviceClientsDetail() {
        // Does nothing until the relationship row has an id, or when no detail row is found for
        // it. The current user gets the relationship id from the detail row, falling back to the
        // configuration id when that is 0, plus the uuid chosen earlier (kept as is if the string
        // is empty) and the profile held in Constants.
        if (Constants.GS435DeviceConfiguration.getId() > 0) {
            DeviceClientDetails deviceClientDetails = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.GS435DeviceConfiguration.getId());
            if (deviceClientDetails != null) {
                Constants.currentGS435User.setDeviceClientRelationshipId(deviceClientDetails.getDeviceClientRelationshipId() != 0 ? deviceClientDetails.getDeviceClientRelationshipId() : Constants.GS435DeviceConfiguration.getId());
                Constants.currentGS435User.setUuid(!TextUtils.isEmpty(uuidReceivedFromServer) ? Long.parseLong(uuidReceivedFromServer) : Constants.currentGS435User.getUuid());
                Constants.currentGS435User.setDob(Constants.DOB);
                Constants.currentGS435User.setHeight(Constants.HeightCM);
                Constants.currentGS435User.setGender(Constants.Gender);
                Constants.currentGS435User.setOfflineUser(isOfflineUser);
                // A detail row with a relationship id above 0 already exists, so its id and source
                // are kept and it is updated; otherwise a new row is inserted.
                if (deviceClientDetails.getDeviceClientRelationshipId() > 0) {
                    Constants.currentGS435User.setSource(deviceClientDetails.getSource());
                    Constants.currentGS435User.setId(deviceClientDetails.getId());
                    deviceDataHelper.updateDeviceClientDetails(Constants.currentGS435User);
                } else {
                    deviceDataHelper.insertIntoDeviceClientDetails(Constants.currentGS435User);
                }
            }
        }
    }

    private void insertDeviceClientRelationShip() {
        // The user id is resolved from the local database when it is still 0.
        if (Constants.USER_ID == 0)
            Constants.USER_ID = new UserDataHelper().getUserId();
        Constants.GS435DeviceConfiguration.setDeviceId(Enumeration.CVSDeviceId.GS435.getValue());
        Constants.GS435DeviceConfiguration.setTrusted(true);
        Constants.GS435DeviceConfiguration.setUserId(Constants.USER_ID);
        // Unit follows the app's metric setting: kg when METRIC_FORMAT equals METRIC, otherwise
        // lb.
        Constants.GS435DeviceConfiguration.setDeviceUnit(Constants.METRIC.equals(Constants.METRIC_FORMAT) ? GS435ScaleService.Unit.kg.getUnitValue() : GS435ScaleService.Unit.lb.getUnitValue());
        Constants.GS435DeviceConfiguration.setUserDetectionLimits(WeightThreshold.UD_Normal.getValue());
        // The scale address saved under GS435MACAddress identifies the device; "0" is used when
        // none is saved.
        Constants.GS435DeviceConfiguration.setUdid(sharedPreferences.getString("GS435MACAddress", "0"));
        DeviceClientRelationship deviceClientRelation = deviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, Constants.GS435DeviceConfiguration.getUdid());
        // An id of 0 means no row exists yet for this user and scale, so one is inserted;
        // otherwise its id and source are kept and it is updated. The lookup must not return null.
        if (deviceClientRelation.getId() == 0) {
            deviceDataHelper.insertIntoDeviceClientRelationship(Constants.GS435DeviceConfiguration);
        } else {
            Constants.GS435DeviceConfiguration.setId(deviceClientRelation.getId());
            Constants.GS435DeviceConfiguration.setSource(deviceClientRelation.getSource());
            deviceDataHelper.updateDeviceClientRelationship(Constants.GS435DeviceConfiguration);
        }
        // Reloading from the database gives the static configuration the stored row id, which
        // insertDeviceClientsDetail requires.
        Constants.GS435DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, Constants.GS435DeviceConfiguration.getUdid());
    }

    /**
     * Builds the take-measurement request off the main thread; on completion it starts the
     * request, closes the progress dialog and moves to ScaleUserAllocation.
     */
    private class GS435TakeMeasurement extends AsyncTask<Void, Void, Void> {
        Intent scaleGS435Service = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleGS435Service = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            scaleGS435Service = new Intent(ScaleUserAssignAndCreate.this, GS435ScaleService.class);
            scaleGS435Service.putExtra("WriteTakeMeasurementWithDateTime", true);
            log.info(TAG + "GS435TakeMeasurement - , GS435DeviceConfiguration.DeviceUnit:" +
                    (Constants.GS435DeviceConfiguration != null ? Constants.GS435DeviceConfiguration.getDeviceUnit() : "null") + ", GS435DeviceConfiguration.UserDetectionLimits:" +
                    (Constants.GS435DeviceConfiguration != null ? Constants.GS435DeviceConfiguration.getUserDetectionLimits() : "null") + ", currentGS435User.Bf:" +
                    (Constants.currentGS435User != null ? Constants.currentGS435User.getBf() : "null") + ", Constants.METRIC_FORMAT:" + Constants.METRIC_FORMAT);
            // Each setting falls back when its source is null: the unit follows the metric
            // setting, detection limits default to UD_Normal and body fat to 0.0.
            scaleGS435Service.putExtras(GS435ScaleService.getUnitBundle(log, "Create user", true, Constants.LANGUAGE, Constants.TIME_FORMAT, Constants.GS435DeviceConfiguration != null ? Constants.GS435DeviceConfiguration.getDeviceUnit() : Constants.METRIC.equals(Constants.METRIC_FORMAT) ? GS435ScaleService.Unit.kg.getUnitValue() : GS435ScaleService.Unit.lb.getUnitValue(), Constants.GS435DeviceConfiguration != null ? Constants.GS435DeviceConfiguration.getUserDetectionLimits() : WeightThreshold.UD_Normal.getValue(), Constants.currentGS435User != null ? Constants.currentGS435User.getBf() : 0.0));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            startService(scaleGS435Service);
            dismissProgressDialog();
            goToUserAllocation();
        }
    }

    @Override
    protected void onPause() {
        // Stops notifications from the new-scale helper, passes the measurement and write tasks to
        // destroyAsync and unregisters the receiver, so broadcasts arriving while paused are not
        // handled here.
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
        destroyAsync(gs435TakeMeasurement, writeUserControlPoint);
        unregisterReceiver(receiverGS435Scale);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android 13 and later require an export flag; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverGS435Scale, GS435ScaleService.scaleIntentFilter());
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog so it does not outlive the window, hands the fetch task to
        // destroyAsync and clears the global scale name set in initVariable.
        dismissProgressDialog();

        destroyAsync(scaleUserDataFetchAsync);
        BleConstants.currentScaleName = "";
        super.onDestroy();
    }

    /**
     * Shown only while the activity is alive; used for server and sync failures.
     */
    private void showAlertMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Alert_Header));
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.Ok), null);
        AlertDialog dialog = builder.create();
        if (!isFinishing() && !isDestroyed())
            dialog.show();
    }

    private void startCreateUserAsync() {
        // The previous write task is handed to destroyAsync before a new one replaces the field.
        destroyAsync(writeUserControlPoint);
        writeUserControlPoint = new WriteUserControlPoint();
        writeUserControlPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks that the app's sync version matches the server before a uuid is requested; 7 (match),
     * 8 (mismatch) and 9 (server message or error) are the only values doInBackground returns.
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            showSearchingDialog(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String json = CheckSyncVersionService.callWebErvice();
                // A body containing a "Message" key is treated as an error reply; otherwise
                // Boolean.valueOf gives true only for "true" in any letter case, so any other text
                // counts as a mismatch.
                if (!json.contains("\"Message\"")) {
                    Boolean resultFromJson = Boolean.valueOf(json);
                    if (resultFromJson)
                        return 7;
                    else if (!resultFromJson) {
                        return 8;
                    }
                }
            } catch (Exception e) {
                log.error(TAG + " CheckSyncVersion - ", e);
            }
            return 9;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Only a match keeps the dialog open and continues to GetMaxUuidTask, which dismisses
            // it.
            if (result == 8) {
                dismissProgressDialog();
                showAlertMessage(getResources().getString(R.string.Synchronization_Version_NotMatched));
            } else if (result == 7) {
                new GetMaxUuidTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result == 9) {
                dismissProgressDialog();
                showAlertMessage(getResources().getString(R.string.ServerRequest_Msg_Failed));
            } else {
                dismissProgressDialog();
            }
        }
    }

    /**
     * Gets a fresh access token, asks the server for the uuid to use for this scale user, then
     * expires the token.
     */
    private class GetMaxUuidTask extends AsyncTask<Long, Void, Integer> {
        @Override
        protected Integer doInBackground(Long... arg0) {
            try {
                uuidReceivedFromServer = "";
                String accessToken = GetAccessTokenService.callWebErvice(getAccessTokenJsonData(true, currentAccessToken));
                AccessToken response = new Gson().fromJson(accessToken, AccessToken.class);

                // Only a Valid status stores the token and goes on to the uuid request; a null
                // response throws here and is caught below.
                if (response.getUserStatus().equals("Valid")) {
                    currentAccessToken = response.getAccessToken();
                } else {
                    log.error(TAG + "GetMaxUuidTask Error while getting maxuuid for scale user  token.getUserStatus() => " + response.getUserStatus() + "");
                    if (response.getUserStatus().equals("Deleted"))
                        return 4;
                    else if (response.getUserStatus().equals("InValid"))
                        return 3;
                    else if (response.getUserStatus().equals("Locked"))
                        return 5;
                    else
                        return 6;
                }

                String result = GetMaxUUIDfromUserDevicesService.callWebErvice(currentAccessToken);
                // The raw service body is stored unparsed; onPostExecute parses it as a long, and
                // a non-numeric body only logs an error, without starting the write or showing an
                // alert.
                uuidReceivedFromServer = result;
                ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(false, currentAccessToken));
            } catch (Exception ex) {
                log.error(TAG + " Error while getting maxuuid for scale user", ex);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            dismissProgressDialog();
            long scaleUUID = 0;
            // Only uuidReceivedFromServer decides whether the user is written to the scale. It is
            // cleared at the start of doInBackground, so any failed step leaves it empty,
            // nothing is started and a failure message is shown. The returned status code is not
            // read here.
            if (!uuidReceivedFromServer.equals("")) {
                try {
                    scaleUUID = Long.parseLong(uuidReceivedFromServer);
                    log.debug(TAG + " ScaleUUID => " + scaleUUID);
                    startCreateUserAsync();
                } catch (Exception ex) {
                    log.error(TAG + " Error while parsing uuid", ex);
                }
            } else {
                showAlertMessage(getResources().getString(R.string.ServerRequest_Msg_Failed));
            }
        }
    }

    /**
     * Asks GS435ScaleService to register a new user on the scale with a fresh consent code; the
     * progress dialog with its timeout is shown first, and the service is started from
     * onPostExecute on the main thread.
     */
    private class WriteUserControlPoint extends AsyncTask<Void, Void, Void> {
        Intent usercontrolpoint = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSearchingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            usercontrolpoint = new Intent(ScaleUserAssignAndCreate.this, GS435ScaleService.class);
            // Four-digit consent code in the range 1000..9999
            int consentCode = new SecureRandom().nextInt(9000) + 1000;
            usercontrolpoint.putExtra("UserControlPoint", true);
            usercontrolpoint.putExtra("ConsentCode", consentCode);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            startService(usercontrolpoint);
        }
    }

    /**
     * Decodes the raw user records passed in the bundle into ExistingUser rows off the main thread
     * and swaps them into the adapter's list.
     */
    private class ScaleUserDataFetchAsync extends AsyncTask<Boolean, Void, ArrayList<ExistingUser>> {
        Boolean status;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ExistingUser> doInBackground(Boolean... booleans) {
            status = booleans[0];
            ArrayList<ExistingUser> receivedUserData = new ArrayList<ExistingUser>();

            // A scale name in the bundle overrides the one from the Device; this field write
            // happens on the background thread.
            if (!TextUtils.isEmpty(bndArgs.getString("currentScaleName"))) {
                currentScaleName = bndArgs.getString("currentScaleName");
            }

            // Records are stored as ReceivedData0 up to ReceivedData(n-1), with n under
            // ReceivedUserData_Size; a missing size gives 0 and an empty list.
            int receivedDataSize = bndArgs.getInt("ReceivedUserData_Size", 0);
            log.debug(TAG + " ScaleUserDataFetchAsync receivedDataSize => " + receivedDataSize);

            if (receivedDataSize > 0) {
                ArrayList<byte[]> list = new ArrayList<>();
                for (int i = 0; i < receivedDataSize; i++) {
                    list.add(bndArgs.getByteArray("ReceivedData" + (i)));
                }

                for (Iterator<byte[]> iterator = list.iterator(); iterator.hasNext(); ) {
                    boolean isUserExist = false;
                    byte[] receivedDataBytes = iterator.next();

                    Calendar calendar = Calendar.getInstance();
                    // Byte 1 is the user index; masking with 0xff reads it unsigned, so 0xFF gives
                    // 255 rather than -1.
                    int userIndex = (receivedDataBytes[1] & 0xff);

                    // Skip entries for a user index that was already added
                    for (int i = 0; i < receivedUserData.size(); i++) {
                        if (receivedUserData.get(i).userIndex == userIndex) {
                            isUserExist = true;
                            break;
                        }
                    }

                    // The first record for each index is kept and later ones are dropped.
                    if (isUserExist) continue;
                    // Bytes 5-6: year (little endian), 7: month, 8: day, 9: height, 10: gender, 11: activity level
                    int year = (((receivedDataBytes[6] << 8) & 0xff00) + (receivedDataBytes[5] & 0xff));
                    calendar.set(Calendar.YEAR, year);
                    // Calendar months are zero-based, so month byte 3 becomes 2 (March); the
                    // calendar starts from now, so the time of day is the current one.
                    calendar.set(Calendar.MONTH, (receivedDataBytes[7] & 0xff) - 1);
                    calendar.set(Calendar.DATE, (receivedDataBytes[8] & 0xff));
                    Date dob = calendar.getTime();
                    int userGender = (receivedDataBytes[10] & 0xff);
                    int activityLevel = (receivedDataBytes[11] & 0xff);
                    int height = (receivedDataBytes[9] & 0xff);

                    log.debug(TAG + " ScaleUserDataFetchAsync currentScaleName => " + currentScaleName);
                    String initials = "";
                    if (currentScaleName.equalsIgnoreCase("BF720") || currentScaleName.equalsIgnoreCase("SBF73")) {
                        // Bytes 2-4 hold the initials; all 0xFF means none are set
                        if (receivedDataBytes[2] != (byte) 255
                                || receivedDataBytes[3] != (byte) 255 || receivedDataBytes[4] != (byte) 255) {
                            byte[] initialsNumerical = new byte[]{receivedDataBytes[2], receivedDataBytes[3], receivedDataBytes[4]};
                            // Decoded with the platform default charset; if only some of the three
                            // bytes are 0xFF they are still included.
                            initials = new String(initialsNumerical);
                        }
                    }
                    receivedUserData.add(new ExistingUser(userIndex, dob, userGender, activityLevel, height, initials));
                }
            }
            return receivedUserData;
        }

        @Override
        protected void onPostExecute(ArrayList<ExistingUser> result) {
            // The field list is cleared and refilled rather than replaced because the adapter
            // holds that same instance; the local list in doInBackground only shadows it.
            ScaleUserAssignAndCreate.this.receivedUserData.clear();
            receivedUserData.addAll(result);
            log.debug(TAG + " ScaleUserDataFetchAsync receivedUserData => Side--->" + receivedUserData.size());
            // The create-user row and its dividers are hidden when eight records were passed,
            // counting raw records before duplicates were dropped. Example: 8 records with two
            // sharing an index show 7 rows and no create row.
            if (bndArgs.getInt("ReceivedUserData_Size", 0) > 0) {
                int size = bndArgs.getInt("ReceivedUserData_Size", 0);
                view1.setVisibility(size == 8 ? View.GONE : View.VISIBLE);
                view2.setVisibility(size == 8 ? View.GONE : View.VISIBLE);
                ll_CreateNewUser.setVisibility(size == 8 ? View.GONE : View.VISIBLE);
            }

            existUserDataListAdapter.notifyDataSetChanged();
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }
}
