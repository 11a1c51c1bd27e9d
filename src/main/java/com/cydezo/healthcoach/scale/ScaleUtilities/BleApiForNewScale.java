/*
 * Connects the app's screens to a bound Bluetooth scale service. It binds the service, registers
 * itself as the service's callback, and turns each callback into local database updates, dialogs
 * and events posted on a shared Otto bus. A request made before the service is bound is recorded
 * in lastTaskType and replayed from onServiceConnected. Scale users and configurations live in
 * static Constants fields (currentCommonUser, currentBF720User, BF720DeviceConfiguration,
 * CommonDeviceConfiguration), which many methods read and overwrite, so the order of calls
 * matters. A consent-code reply leads either to checkUserData or to a database-increment read, and
 * those paths save the user through insertIntoDeviceClientDetails or post CheckAssignUserStatus
 * directly.
 */
package com.cydezo.healthcoach.scale.ScaleUtilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obbetia.connect.healthcoach.R;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleDataTableEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScaleGuageEvent;
import com.obbetia.connect.healthmanager.core.events.UpdateScalePortraitGraphEvent;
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
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalnenor.bleapi.BF720ScaleService;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.dalnenor.bleapi.enums.ScaleCurrentOperation;
import com.dalnenor.bleapi.events.NewScalePostEvent.CheckAssignUserStatus;
import com.dalnenor.bleapi.events.NewScalePostEvent.CloseDialog;
import com.dalnenor.bleapi.events.NewScalePostEvent.CreateNewUserResponse;
import com.dalnenor.bleapi.events.NewScalePostEvent.DisConnectDevice;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetScaleInfo;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetScaleSetting;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetUnknownMeasurement;
import com.dalnenor.bleapi.events.NewScalePostEvent.GetUserList;
import com.dalnenor.bleapi.events.NewScalePostEvent.ReceivedMeasurement;
import com.dalnenor.bleapi.events.NewScalePostEvent.RefreshScaleDataComplete;
import com.dalnenor.bleapi.events.NewScalePostEvent.ScaleFound;
import com.dalnenor.bleapi.events.NewScalePostEvent.ShowConsentCodeStatus;
import com.dalnenor.bleapi.events.NewScalePostEvent.TakeMeasurementResponse;
import com.dalnenor.bleapi.events.NewScalePostEvent.UserDeleteFromScale;
import com.dalnenor.bleapi.events.NewScalePostEvent.WriteUserDataSuccess;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.dalnenor.bleapi.interfaces.BleNewScaleCallBack;
import com.cydezo.healthcoach.scale.Gs435Scale.DeviceAddWeightSettingActivityLevel;
import com.cydezo.util.BleApi;
import com.cydezo.util.Utilities;
import com.squareup.otto.Bus;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the service's callback interface. Overrides that build dialogs or touch views wrap
 * that work in runOnUiThread; the others run on whatever thread the service calls them from.
 */
public class BleApiForNewScale implements BleNewScaleCallBack {

    private static final String TAG = "BleApiForNewScale";
    /**
     * Static, so every instance shares the last Activity passed to a constructor or to
     * registerForNotifications. Dialogs, preferences access and service binding all go through it.
     */
    private static Activity activity;
    /**
     * Logger named "scale_log"; messages carry TAG as a hand-written prefix.
     */
    private static Logger log = LoggerFactory.getLogger("scale_log");
    /**
     * Static, so the bound service is shared across instances. It is set in onServiceConnected and
     * cleared in stopService and afterServiceUnbind. Most public methods check it for null and
     * only log when it is missing.
     */
    public static BF720ScaleService bf720ScaleService;
    /**
     * Created once per bind in initServiceConnection and handed to the service through
     * setServiceConnection; stopService unbinds with it.
     */
    public static ServiceConnection bf720ServiceConnection;
    /**
     * Static scale-side copy of the current user, filled by setScaleCurrentUserData from the user
     * list. CheckUserDataMisMatch reads it when the app adopts the scale's data.
     */
    private static DeviceClientDetails deviceClientDetails;
    private SharedPreferences sharedPreferences;
    private SharedPreferences synchronizationPreferences;
    private SharedPreferences scaleBatteriesSharedPreferences;
    /**
     * True once a bind was requested or the service was found already running. It blocks a second
     * bindService call until stopService or serviceStatus(false) clears it.
     */
    private boolean isStartServiceCalled;
    /**
     * Set when the user retries with a typed PIN. If that PIN fails, the next reply shows the
     * wrong-PIN notice instead of the PIN form; if it succeeds, the accepted consent code is
     * copied onto the stored scale user.
     */
    private boolean isForWrongConsentCode;
    /**
     * Marks an assign-user check started by a 0x01 consent reply. Whichever path finishes first
     * posts CheckAssignUserStatus(true) and clears the flag, so that event is sent once per check.
     */
    private boolean isCheckUserData;
    private boolean isBindService;
    /**
     * Counts user-list rereads for the from == 2 case of getUserListData; initVariable resets it
     * to 0.
     */
    private int attemptReconnect = 0;
    /**
     * Holds the LastTask value of the request issued last. remainingTASKExecute replays it after
     * binding and then resets it to None.
     */
    private int lastTaskType = 0;
    /**
     * Single slot for the visible alert. Each new alert dismisses the one held here before
     * replacing it, so at most one alert of this slot is shown at a time.
     */
    private AlertDialog alertDialog;
    private Bundle bnd;
    /**
     * Working user record that receiveUCpCodeResponse fills and the UUID logic saves.
     * removeDeviceAndDeleteUser also uses it as a fallback source of the user index and consent
     * code.
     */
    private DeviceClientDetails deviceData = new DeviceClientDetails();
    private CheckSyncVersion checkSyncVersion;
    private GetMaxUuidTask getMaxUuidTask;
    int recordCount = 0;
    /**
     * Raw response of the max-UUID request. GetMaxUuidTask sets it to empty before its calls, so
     * an empty value after the task means no UUID was received and nothing is saved.
     */
    private String uuidReceivedFromServer = " ";
    /**
     * When set, this fragment rather than the activity is the bus subscriber, both when
     * registering and when unregistering.
     */
    private Fragment currentFrg;
    /**
     * Prevents registering or unregistering the bus subscriber twice.
     */
    private boolean isRegisterForNotifications;
    private Bus busEventInstance;
    private GewichtDataHelper scaleDataHelper;
    private DeviceDataHelper deviceDataHelper;
    private AlertDialog pinDialog;
    private Handler handler;

    /**
     * Same as the two-argument form with no fragment, so the activity itself becomes the bus
     * subscriber.
     */
    public BleApiForNewScale(Activity activity) {
        this(activity, null);
    }

    /**
     * Loads three private preference files and the two database helpers, then subscribes to the
     * bus, and only after that starts or reuses the service binding, which the other fields must
     * be ready for. Assigning the static activity here replaces the activity that any earlier
     * instance was using.
     */
    public BleApiForNewScale(Activity activity, Fragment currentFrg) {
        this.activity = activity;
        this.currentFrg = currentFrg;
        handler = new Handler(activity.getMainLooper());
        sharedPreferences = activity.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        synchronizationPreferences = activity.getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
        scaleBatteriesSharedPreferences = activity.getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);
        deviceDataHelper = new DeviceDataHelper(activity);
        scaleDataHelper = new GewichtDataHelper(activity);
        isBindService = false;
        isCheckUserData = false;
        log.debug(TAG + " BleApiForNewScale - bf720ScaleService service " + (bf720ScaleService != null ? "" : "not") + " found");
        initRegisterForNotifications();
        startService();
    }

    /**
     * Clears the registered flag, fetches the shared bus and subscribes. Returns false only when
     * fetching or registering throws, and that exception is swallowed.
     */
    public boolean initRegisterForNotifications() {
        log.debug(TAG, "initRegisterForNotifications isRegisterForNotifications " + isRegisterForNotifications + " this.currentFrg " + currentFrg);
        boolean isInitiallized = false;
        isRegisterForNotifications = false;
        try {
            busEventInstance = BleApi.getNotificationInstance();
            registerForNotifications();
            isInitiallized = true;
        } catch (Exception e) {
        }
        return isInitiallized;
    }

    public boolean registerForNotifications() {
        return registerForNotifications(activity, currentFrg);
    }

    public boolean registerForNotifications(Activity mActivity) {
        activity = mActivity;
        if (activity != null)
            return registerForNotifications(activity, null);
        return false;
    }

    /**
     * Subscribes only when not already subscribed and a bus exists, and returns true only for the
     * call that actually subscribes. The subscriber is currentFrg when the constructor was given
     * one, otherwise the activity passed here.
     */
    public boolean registerForNotifications(Activity mActivity, Fragment fragment) {
        activity = mActivity;
        if (!isRegisterForNotifications && busEventInstance != null) {
            isRegisterForNotifications = true;
            BleApi.registerForNotifications(currentFrg != null ? currentFrg : activity);
            return true;
        } else {
            return false;
        }
    }

    public boolean unRegisterForNotifications() {
        return unRegisterForNotifications(activity, currentFrg);
    }

    /**
     * The argument is only null-checked; the target that is unsubscribed still comes from
     * currentFrg or the activity field.
     */
    public boolean unRegisterForNotifications(Activity mActivity) {
        if (mActivity != null)
            return unRegisterForNotifications(mActivity, null);
        return false;
    }

    /**
     * Passes a null activity on; as with the other overloads, the target that is unsubscribed
     * comes from currentFrg or the activity field.
     */
    public boolean unRegisterForNotifications(Fragment fragment) {
        if (fragment != null)
            return unRegisterForNotifications(null, fragment);
        return false;
    }

    /**
     * Mirrors registerForNotifications and unsubscribes the same target (currentFrg, else
     * activity) only while subscribed. The flag is cleared before the call, so a failure is logged
     * and the method still returns true.
     */
    public boolean unRegisterForNotifications(Activity mActivity, Fragment fragment) {
        if (isRegisterForNotifications && busEventInstance != null) {
            isRegisterForNotifications = false;
            try {
                BleApi.unRegisterForNotifications(currentFrg != null ? currentFrg : activity);
            } catch (Exception e) {
                log.error(TAG + "unRegisterForNotifications==>" + e.getMessage());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the service's static isConnected flag through the field, so the service must be bound
     * when this is called.
     */
    public boolean isConnectedBF720() {
        return bf720ScaleService.isConnected;
    }

    /**
     * Returns true only when there is no usable activity (null, destroyed or finishing) and false
     * in every other case, including when a bind has just started. With no service and no earlier
     * request it binds with BIND_AUTO_CREATE. With an existing service it only marks that service
     * bound. While a bind is still pending it does nothing.
     */
    private boolean startService() {
        if (activity == null || activity.isDestroyed() || activity.isFinishing())
            return true;
        else if (bf720ScaleService == null && !isStartServiceCalled) {
            isStartServiceCalled = true;
            initServiceConnection();
            activity.bindService(new Intent(activity, BF720ScaleService.class), bf720ServiceConnection, Context.BIND_AUTO_CREATE);
        } else if (bf720ScaleService != null) {
            isStartServiceCalled = true;
            isBindService = true;
            bf720ScaleService.setBindService(true);
        }
        return false;
    }

    /**
     * On connect, the callback stores the service, resets the shared common user and
     * configuration, and wires up the callbacks in initVariable. Only after that does it replay
     * the pending request, because the replay calls into the service.
     */
    private void initServiceConnection() {
        bf720ServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                bf720ScaleService = ((BF720ScaleService.BF720Binder) service).getService();
                log.debug(TAG + " initServiceConnection - bf720ScaleService service " + (bf720ScaleService != null ? "" : "not") + " found");
                isBindService = true;
                bf720ScaleService.setBindService(isBindService);
                Constants.currentCommonUser = new DeviceClientDetails();
                Constants.CommonDeviceConfiguration = new DeviceClientRelationship();
                initVariable();
                remainingTASKExecute();
            }

            public void onServiceDisconnected(ComponentName arg0) {
                afterServiceUnbind();
            }
        };
    }

    /**
     * Acts only while the service is bound. The bound flag is cleared on the service before
     * unbinding; then the service is stopped and the reference dropped. Clearing
     * isStartServiceCalled lets a later startService bind again.
     */
    public void stopService() {
        if (bf720ScaleService != null && isBindService) {
            isBindService = false;
            bf720ScaleService.setBindService(isBindService);
            activity.unbindService(bf720ServiceConnection);
            bf720ScaleService.stopSelf();
            isStartServiceCalled = false;
            bf720ScaleService = null;
            log.debug(TAG + " stopService - bf720ScaleService service " + (bf720ScaleService != null ? "" : "not") + " found");
        }
    }

    /**
     * With no usable activity the scan is attempted at once, and with a bound service it also
     * starts at once. Otherwise SCAN is recorded, and onServiceConnected starts the scan after
     * binding.
     */
    public void startBF720ServiceAndStartScanning() {
        if (startService())
            startScanningScale();
        else if (isBindService)
            startScanningScale();
        else
            lastTaskType = LastTask.SCAN.getValue();
    }

    /**
     * Runs on a service disconnect or when the service reports that it stopped. It acts only if a
     * start had been requested: it drops the service and resets the shared user and configuration
     * objects.
     */
    private void afterServiceUnbind() {
        if (isStartServiceCalled) {
            isBindService = false;
            if (bf720ScaleService != null)
                bf720ScaleService.setBindService(isBindService);
            bf720ScaleService = null;
            log.debug(TAG + " afterServiceUnbind - bf720ScaleService service " + (bf720ScaleService != null ? "" : "not") + " found");
            Constants.currentCommonUser = new DeviceClientDetails();
            Constants.CommonDeviceConfiguration = new DeviceClientRelationship();
        }
    }

    /**
     * Registers this object as the service callback, passes the connection to the service and
     * resets the reconnect counter. The common user is then seeded from the profile values in
     * Constants, with change increment 1 and activity level 2, so later writes carry complete
     * data.
     */
    private void initVariable() {
        setScaleBackListener();
        bf720ScaleService.setServiceConnection(bf720ServiceConnection);
        attemptReconnect = 0;
        if (Constants.currentCommonUser == null)
            Constants.currentCommonUser = new DeviceClientDetails();
        if (Constants.CommonDeviceConfiguration == null)
            Constants.CommonDeviceConfiguration = new DeviceClientRelationship();
        Constants.currentCommonUser.setDob(Constants.DOB);
        Constants.currentCommonUser.setGender(Constants.Gender);
        Constants.currentCommonUser.setHeight(Constants.HeightCM);
        Constants.currentCommonUser.setDatabaseChangeIncrement(1);
        Constants.currentCommonUser.setActivityLevel(2);
    }

    private void setScaleBackListener() {
        if (bf720ScaleService != null)
            bf720ScaleService.setScaleCallBack(this);
    }

    /**
     * Records SCAN as the last task before calling the service, as the read methods below also do.
     * A request made while a bind is pending is therefore replayed once the service connects.
     */
    public void startScanningScale() {
        lastTaskType = LastTask.SCAN.getValue();
        if (bf720ScaleService != null)
            bf720ScaleService.startScanningDevices();
        else
            log.debug(TAG + " startScanningScale bf720ScaleService service not found");
    }

    public void readUserList() {
        lastTaskType = LastTask.USER_LIST.getValue();
        if (bf720ScaleService != null)
            bf720ScaleService.readUserList();
        else
            log.debug(TAG + " readUserList bf720ScaleService service not found");
    }

    public void readScaleAllInfo() {
        lastTaskType = LastTask.SCALE_INFO.getValue();
        if (bf720ScaleService != null)
            bf720ScaleService.readScaleSettingAndInfo();
        else
            log.debug(TAG + " readScaleAllInfo bf720ScaleService service not found");
    }

    public void readScaleSetting() {
        lastTaskType = LastTask.SCALE_SETTING.getValue();
        if (bf720ScaleService != null)
            bf720ScaleService.readScaleSetting();
        else
            log.debug(TAG + " readScaleSetting bf720ScaleService service not found");
    }

    /**
     * The unit argument is 1 when the metric-format setting differs from METRIC and 0 otherwise.
     * The limit is fixed at 30, and the cast truncates body fat, so 22.7 is sent as 22.
     */
    public void writeScaleData(double bodyfat) {
        lastTaskType = LastTask.WRITE_SCALE_DATA.getValue();
        if (bf720ScaleService != null)
            bf720ScaleService.writeScaleData(!Constants.METRIC_FORMAT.equals(Constants.METRIC) ? 1 : 0, 30, (int) bodyfat, Constants.LANGUAGE, Constants.TIME_FORMAT);
        else
            log.debug(TAG + " writeScaleData bf720ScaleService service not found");
    }

    /**
     * With isUnit false only the detection limit changes: 2, 3 and 4 are kept, and every other
     * value becomes 3. With isUnit true only the unit changes. The limit is multiplied by 10 when
     * written, so 3 is sent as 30.
     */
    public void writeScaleData(int bodyFatDetectionLimitsValue, int deviceUnit, boolean isUnit) {

        if (!isUnit) {
            if (bodyFatDetectionLimitsValue == 2) {
                Constants.BF720DeviceConfiguration.setUserDetectionLimits(2);
            } else if (bodyFatDetectionLimitsValue == 3) {
                Constants.BF720DeviceConfiguration.setUserDetectionLimits(3);
            } else if (bodyFatDetectionLimitsValue == 4) {
                Constants.BF720DeviceConfiguration.setUserDetectionLimits(4);
            } else {
                Constants.BF720DeviceConfiguration.setUserDetectionLimits(3);
            }
        } else {
            Constants.BF720DeviceConfiguration.setDeviceUnit(deviceUnit);
        }

        // The configuration is saved and read back so that it carries its database id. That id
        // then links the user record, which is saved and read back in turn. The service is called
        // without a null check, so it must be bound here.
        deviceDataHelper.updateDeviceClientRelationship(Constants.BF720DeviceConfiguration);
        log.debug(TAG + "writeScaleData : updateDeviceClientDetails => " + Constants.currentBF720User.getId());
        Constants.BF720DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());
        Constants.currentBF720User.setDeviceClientRelationshipId(Constants.BF720DeviceConfiguration.getId());
        deviceDataHelper.updateDeviceClientDetails(Constants.currentBF720User);
        Constants.currentBF720User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());
        bf720ScaleService.writeScaleData(Constants.BF720DeviceConfiguration.getDeviceUnit(), (Constants.BF720DeviceConfiguration.getUserDetectionLimits() * 10),
                (int) Constants.currentBF720User.getBf(), Constants.LANGUAGE, Constants.TIME_FORMAT);
    }

    /**
     * Stores the chosen activity level on the common user before the scale user is created, so
     * later writes of that user carry it.
     */
    public void creteNewUser(int activityLevel) {
        Constants.currentCommonUser.setActivityLevel(activityLevel);
        createNewUser();
    }

    public void createNewUser() {
        if (bf720ScaleService != null)
            // four-digit consent code between 1000 and 9999
            bf720ScaleService.createUser(new SecureRandom().nextInt(9000) + 1000);
        else
            log.debug(TAG + " createNewUser bf720ScaleService service not found");
    }

    /**
     * Same as the seven-argument form with saving to the database enabled.
     */
    public void writeUserData(String initial, int height, int gender, int activityLevel, String dob, int dbIncrement) {
        writeUserData(initial, height, gender, activityLevel, dob, dbIncrement, true);
    }

    /**
     * The common user is updated even when the service is missing; only the scale write and the
     * database save are skipped then. If a stored scale user with an index above 0 exists, its
     * index and consent code are copied onto the common user so the saved record keeps them.
     */
    public void writeUserData(String initial, int height, int gender, int activityLevel, String dob, int dbIncrement, boolean isInsertDeviceClientDetails) {
        Constants.currentCommonUser.setDob(dob);
        Constants.currentCommonUser.setGender(gender);
        Constants.currentCommonUser.setHeight(height);
        Constants.currentCommonUser.setDatabaseChangeIncrement(dbIncrement);
        Constants.currentCommonUser.setActivityLevel(activityLevel);
        Constants.currentCommonUser.setInitial(initial);
        if (bf720ScaleService != null) {
            bf720ScaleService.writeUserData(initial, height, gender, activityLevel, dob, dbIncrement);
            if (isInsertDeviceClientDetails) {
                if (Constants.currentBF720User != null && Constants.BF720DeviceConfiguration != null && Constants.currentBF720User.getUserIndex() > 0) {
                    Constants.currentBF720User.setActivityLevel(activityLevel);
                    Constants.currentCommonUser.setUserIndex(Constants.currentBF720User.getUserIndex());
                    Constants.currentCommonUser.setConsentCode(Constants.currentBF720User.getConsentCode());
                }
                // Saves the common user's own values; receiveUCpCodeResponse then upserts both the
                // configuration and the user records.
                insertDeviceClientdetails(Constants.currentCommonUser.getDob(), Constants.currentCommonUser.getHeight(), Constants.currentCommonUser.getGender());
            }
        }
    }

    public void disconnectDevice() {
        if (bf720ScaleService != null) {
            log.debug(TAG + "Disconnect device call");
            bf720ScaleService.disconnectDeviceBF720();
        }
    }

    /**
     * Delegates to the service's background-only disconnect; does nothing while unbound.
     */
    public void disconnectDeviceOnlyWhenAppInBackground() {
        if (bf720ScaleService != null) {
            log.debug(TAG + "Disconnect device call");
            bf720ScaleService.disconnectDeviceBF720OnlyAPPInBackground();
        }
    }

    /**
     * Calls the service directly, so it must be bound.
     */
    public void takeRefMeasurement() {
        bf720ScaleService.takeRefMeasurement();
    }

    /**
     * Stores the index and consent code on the common user before reconnecting, so a later save
     * uses them even if the reconnect fails. Returns false while unbound.
     */
    public boolean reconnectService(int userIndex, int consentCode) {
        Constants.currentCommonUser.setUserIndex(userIndex);
        Constants.currentCommonUser.setConsentCode(consentCode);
        if (bf720ScaleService != null)
            return bf720ScaleService.reConnectService(userIndex, consentCode);
        else
            return false;
    }

    /**
     * Soft-deletes both records: the relationship becomes untrusted and deleted, and the details
     * are marked deleted. The deviceData field takes the argument only if the field is null. With
     * isDelete, a missing index (below 1) or consent code (below 1000) on the field is taken from
     * the argument when the argument's value is valid. The scale user is then deleted only while
     * connected and with both values positive. Without isDelete, a connected scale is simply
     * disconnected.
     */
    public void removeDeviceAndDeleteUser(DeviceClientDetails deviceData, DeviceClientRelationship deviceClientDetails, boolean isDelete) {
        if (deviceClientDetails != null) {
            deviceClientDetails.setTrusted(false);
            deviceClientDetails.setIsDeleted(true);
            deviceDataHelper.updateDeviceClientRelationship(deviceClientDetails);
        }
        if (deviceData != null) {
            if (this.deviceData == null)
                this.deviceData = deviceData;
            deviceData.setDeleted(true);
            deviceDataHelper.updateDeviceClientDetails(deviceData);
        }
        if (isDelete && this.deviceData != null) {
            if (this.deviceData.getUserIndex() < 1 && deviceData.getUserIndex() > 0)
                this.deviceData.setUserIndex(deviceData.getUserIndex());
            if (this.deviceData.getConsentCode() < 1000 && deviceData.getConsentCode() > 999)
                this.deviceData.setConsentCode(deviceData.getConsentCode());
            if (BF720ScaleService.isConnected && this.deviceData.getUserIndex() > 0 && this.deviceData.getConsentCode() > 0) {
                bf720ScaleService.deleteUser(this.deviceData.getUserIndex(), this.deviceData.getConsentCode());
            }
        } else if (BF720ScaleService.isConnected) {
            disconnectDevice();
        }
    }

    /**
     * Stores the profile fields on the common user first, so the data written after reconnecting
     * matches the caller's values.
     */
    public void reconnectService(int userIndex, int consentCode, String userDOB, int userGender, int activityLevel, int userHeight, String userinitial) {
        Constants.currentCommonUser.setDob(userDOB);
        Constants.currentCommonUser.setGender(userGender);
        Constants.currentCommonUser.setHeight(userHeight);
        Constants.currentCommonUser.setActivityLevel(activityLevel);
        Constants.currentCommonUser.setInitial(userinitial);
        reconnectService(userIndex, consentCode);
    }

    /**
     * Replays the request recorded before binding; the case numbers match the LastTask values.
     * Tasks 4 and 5 (the writes) are cleared without being run. The task is reset to None
     * afterwards, so each recorded request is replayed at most once.
     */
    private void remainingTASKExecute() {
        switch (lastTaskType) {
            case 0:// None
                break;
            case 1:// Scan
                startScanningScale();
                break;
            case 2:// USER_LIST
                readUserList();
                break;
            case 3:// SCALE_SETTING
                readScaleSetting();
                break;
            case 4:// WRITE_SCALE_DATA
                break;
            case 5:// WRITE_USER
                break;
            case 6:// SCALE_INFO
                readScaleAllInfo();
                break;
        }
        lastTaskType = LastTask.None.getValue();
    }

    /**
     * The OK button reopens the PIN form. wrongConsentCode clears isForWrongConsentCode right
     * after showing this notice, so its second call takes the PIN branch.
     */
    private void showWrongPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.Scale_wrong_PIN))
                .setMessage(activity.getResources().getString(R.string.Scale_wrongPIN_Message));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.Common_btn_Ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int arg1) {
                        wrongConsentCode(null);
                    }
                });
        dismiss(alertDialog);
        alertDialog = builder.create();
        show(alertDialog);
    }

    /**
     * If isForWrongConsentCode is set (a typed PIN just failed), a short notice is shown.
     * Otherwise the PIN form opens, and when a stored user exists the scale is asked to display
     * that user's consent code. OK reconnects with the typed PIN; an empty PIN only shows a
     * reminder; Remove drops the scale from the app.
     */
    public void wrongConsentCode(final ProgressDialog progress) {
        log.debug(TAG + " : =>  RECEIVED_UcpConsentCodeResponse : User Not Authorized : ResponseValue => 5");
        if (isForWrongConsentCode) {
            showWrongPinDialog();
            isForWrongConsentCode = false;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = activity.getLayoutInflater().inflate(R.layout.alert_scale_incorrect_consentcode, null);
            builder.setView(view);

            final EditText et_PIN = (EditText) view.findViewById(R.id.et_PIN);
            TextView viewInstruction = (TextView) view.findViewById(R.id.tvOK);
            TextView viewModify = (TextView) view.findViewById(R.id.Remove);
            TextView viewRemove = (TextView) view.findViewById(R.id.tvRemove);

            dismiss(progress);
            dismiss(alertDialog);
            alertDialog = builder.create();
            alertDialog.setCancelable(false);
            show(alertDialog);

            if (Constants.currentBF720User != null) {
                viewModify.setText(activity.getResources().getString(R.string.BF720_PIN_Info));
                showConsentCodeForExistingUser(Constants.currentBF720User.getUserIndex());
            }

            viewInstruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Constants.currentBF720User == null) {
                        log.debug(TAG + "_mGattUpdateReceiver_responseValue:5, Constants.currentBF720User is null");
                    } else {
                        if (!TextUtils.isEmpty(et_PIN.getText().toString().trim())) {
                            dismiss(alertDialog);
                            isForWrongConsentCode = true;
                            // Setting the flag before reconnecting lets receiveUCPCodeResponse
                            // copy an accepted code onto the stored user, or lets the next failure
                            // show the notice.
                            reconnectService(Constants.currentBF720User.getUserIndex(), Integer.parseInt(et_PIN.getText().toString()));
                        } else {
                            EnterPinDialog();
                        }
                    }
                }
            });

            viewRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss(alertDialog);
                    removeScale();
                }
            });
        }
    }

    /**
     * Checks the most specific dialog type first, since ProgressDialog extends AlertDialog, which
     * extends Dialog. Does nothing without an activity or when the dialog is not showing, and logs
     * errors instead of throwing.
     */
    private void dismiss(Object dialog) {
        try {
            if (dialog != null && activity != null) {
                if (dialog instanceof ProgressDialog) {
                    if (((ProgressDialog) dialog).isShowing())
                        ((ProgressDialog) dialog).dismiss();
                } else if (dialog instanceof AlertDialog) {
                    if (((AlertDialog) dialog).isShowing())
                        ((AlertDialog) dialog).dismiss();
                } else if (dialog instanceof Dialog) {
                    if (((Dialog) dialog).isShowing())
                        ((Dialog) dialog).dismiss();
                }
            }
        } catch (Exception e) {
            log.error(TAG + " dismissDialog error : " + e);
        }
    }

    /**
     * Uses the same type order as dismiss. A dialog is shown only if it is not already visible, so
     * repeated calls do not stack it.
     */
    private void show(Object dialog) {
        try {
            if (dialog != null && activity != null) {
                if (dialog instanceof ProgressDialog) {
                    if (!((ProgressDialog) dialog).isShowing())
                        ((ProgressDialog) dialog).show();
                } else if (dialog instanceof AlertDialog) {
                    if (!((AlertDialog) dialog).isShowing())
                        ((AlertDialog) dialog).show();
                } else if (dialog instanceof Dialog) {
                    if (!((Dialog) dialog).isShowing())
                        ((Dialog) dialog).show();
                }
            }
        } catch (Exception e) {
            log.error(TAG + " dismissDialog error : " + e);
        }
    }

    /**
     * Kept in pinDialog so its own OK button can dismiss it. The PIN form is not dismissed first,
     * so it stays open behind this reminder.
     */
    private void EnterPinDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.Scale_enter_PIN))
                .setMessage(activity.getResources().getString(R.string.Scale_EnterPIN_message));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.Common_btn_Ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dismiss(pinDialog);
            }
        });
        pinDialog = builder.create();
        try {
            show(pinDialog);
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the UI thread so callers on other threads can use it. Reuses the wrong-PIN layout
     * with the PIN input and its label hidden. The first button opens the activity-level setup
     * screen to register the user again; the other removes the scale.
     */
    public void recreateUser(final ProgressDialog progressDialog) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View view = activity.getLayoutInflater().inflate(R.layout.alert_scale_incorrect_consentcode, null);
                builder.setView(view);

                view.findViewById(R.id.et_PIN).setVisibility(View.GONE);
                view.findViewById(R.id.txtEnterPin).setVisibility(View.GONE);

                TextView viewInstruction = (TextView) view.findViewById(R.id.tvOK);
                TextView viewModify = (TextView) view.findViewById(R.id.Remove);
                TextView viewRemove = (TextView) view.findViewById(R.id.tvRemove);

                viewInstruction.setText(activity.getResources().getString(R.string.Scale_lbl_RecreateUser));

                dismiss(progressDialog);
                dismiss(alertDialog);
                alertDialog = builder.create();
                alertDialog.setCancelable(false);
                try {
                    show(alertDialog);
                } catch (Exception e) {
                    log.error(TAG + " error : " + e.getMessage());
                }

                viewModify.setText(activity.getResources().getString(R.string.Scale_lbl_RecreateUserInfo_BF720));

                viewInstruction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss(alertDialog);
                        Device device = new Device();
                        device.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.getValue());
                        device.setDeviceId(Enumeration.Device.BF720.getValue());
                        device.setDeviceName("BF720");
                        Bundle bundle = new Bundle();
                        // The bundle names this class as the caller and BF720 as the scale for the
                        // setup screen.
                        bundle.putString("isFromClass", BleApiForNewScale.TAG);
                        bundle.putString("currentScaleName", "BF720");
                        Intent intent = new Intent(activity, DeviceAddWeightSettingActivityLevel.class);
                        intent.putExtra("device", device);
                        intent.putExtra("bndArgs", bundle);
                        activity.startActivity(intent);
                    }
                });
                viewRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss(alertDialog);
                        removeScale();
                    }
                });
            }
        });
    }

    /**
     * Soft-deletes the stored records first, while the configuration can still be loaded. Then it
     * clears the static references, the saved address and both connection flags, and disconnects.
     */
    private void removeScale() {
        removeUserDataFromApp();
        Constants.BF720DeviceConfiguration = null;
        Constants.currentBF720User = null;

        sharedPreferences.edit().putString("BF720MACAddress", null).apply();
        sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", false).apply();
        sharedPreferences.edit().putBoolean("ConnectionStatusBF720", false).apply();

        disconnectDevice();
    }

    /**
     * Address and signal strength are copied only when a configuration already exists, and
     * CommonDeviceConfiguration must then exist too. The ScaleFound event is posted whether or not
     * a configuration exists.
     */
    @Override
    public void scaleFound(String devicaAddress, String deviceName, int rssi) {
        if (Constants.BF720DeviceConfiguration != null) {
            Constants.BF720DeviceConfiguration.setUdid(devicaAddress);
            Constants.BF720DeviceConfiguration.setRssi(rssi);
            Constants.CommonDeviceConfiguration.setUdid(devicaAddress);
            Constants.CommonDeviceConfiguration.setRssi(rssi);
        }
        busEventInstance.post(new ScaleFound(devicaAddress, deviceName, rssi));
    }

    @Override
    public void connectDevice() {
        updateConnectionStatus(true);
    }

    @Override
    public void disconnectDeviceSBF73() {

    }

    /**
     * Reloads the configuration for the signed-in user and this scale, marks it untrusted and
     * deleted, then marks its linked user record deleted. The static references are left pointing
     * at the reloaded records.
     */
    private void removeUserDataFromApp() {
        Constants.BF720DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());
        log.debug("Constants.BF720DeviceConfiguration", "Constants.BF720DeviceConfiguration => " + Constants.BF720DeviceConfiguration);
        if (Constants.BF720DeviceConfiguration != null && Constants.BF720DeviceConfiguration.getId() > 0) {
            Constants.BF720DeviceConfiguration.setTrusted(false);
            Constants.BF720DeviceConfiguration.setIsDeleted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.BF720DeviceConfiguration);
            Constants.currentBF720User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());
            if (Constants.currentBF720User != null && Constants.currentBF720User.getId() > 0) {
                Constants.currentBF720User.setDeleted(true);
                deviceDataHelper.updateDeviceClientDetails(Constants.currentBF720User);
            }
        }
    }

    /**
     * Queues readUserList on the main looper after the service's timeOutMills delay, or after 1500
     * ms when no service is bound, instead of reading at once.
     */
    @Override
    public void scaleAfterWriteTime(String from) {
        Log.d(TAG, " Alex : scaleAfterWriteTime : from - " + from);
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.debug(TAG + " scaleAfterWriteTime : inside delay " + (bf720ScaleService != null ? ("value: " + bf720ScaleService.timeOutMills + " mills ") : " service not found ") + " readUserList call");
                    readUserList();
                }
            }, bf720ScaleService != null ? bf720ScaleService.timeOutMills : 1500);
            log.debug(TAG + " scaleAfterWriteTime : inside delay " + (bf720ScaleService != null ? ("value: " + bf720ScaleService.timeOutMills + " mills ") : " service not found, so call is not") + " start for readUserList");
        } catch (Exception e) {
            log.error(TAG, "scaleAfterWriteTime", e);
            log.error(TAG + " scaleAfterWriteTime : delay " + bf720ScaleService.timeOutMills + " mills error: " + e.getMessage());
        }
    }

    /**
     * A non-empty list updates the user count on both configurations. For from == 1, the first
     * entry whose index matches the stored user is parsed into the static scale user, and the
     * event reports it as found. For from == 2, a non-empty list triggers up to two rereads before
     * failure is posted: counter values 0 and 1 reread, and 2 posts GetUserList(false).
     */
    @Override
    public void getUserListData(int from, ArrayList<byte[]> userList) {
        if (userList != null && userList.size() > 0 && Constants.BF720DeviceConfiguration != null) {
            Constants.BF720DeviceConfiguration.setNoOfUsers(userList.size());
            Constants.CommonDeviceConfiguration.setNoOfUsers(userList.size());
        }
        if (from == 1) {
            if (userList != null && userList.size() > 0) {
                ArrayList<Integer> userIdIndexArray = new ArrayList<>();
                boolean guestUserExistsOnDevice = false;
                byte[] userData = null;
                for (int i = 0; i < userList.size(); i++) {
                    userData = userList.get(i);
                    if (userData.length > 8)
                        userIdIndexArray.add(0xFF & userData[1]);
                    if (Constants.currentBF720User != null) {
                        // The check runs right after the entry's index is added, so a match always
                        // refers to the current entry's data.
                        if (userIdIndexArray.contains(Constants.currentBF720User.getUserIndex())) {
                            setScaleCurrentUserData(userData);
                            guestUserExistsOnDevice = true;
                            break;
                        }
                    }
                }
                busEventInstance.post(new GetUserList(true, userList, guestUserExistsOnDevice, ""));
            } else {
                busEventInstance.post(new GetUserList(false, userList, false, ""));
            }
        } else if (from == 2) {
            if (userList != null && userList.size() > 0) {
                if (attemptReconnect <= 1) {
                    attemptReconnect++;
                    bf720ScaleService.readUserList();
                } else {
                    busEventInstance.post(new GetUserList(false, userList, false, ""));
                }
            } else {
                busEventInstance.post(new GetUserList(false, userList, false, ""));
            }
        }
    }

    /**
     * Posts true only for the value 0x11; any other value posts false.
     */
    @Override
    public void onShowConsentCode(int consentCode) {
        if (busEventInstance != null)
            busEventInstance.post(new ShowConsentCodeStatus(consentCode == 0x11));
    }

    @Override
    public void isNeedToResetScale() {

    }

    /**
     * Parses one user-list entry longer than 8 bytes: byte 9 is height, byte 10 is gender (0 maps
     * to 1, anything else to 2), byte 11 is activity level, bytes 2 to 4 are initials, and bytes 5
     * to 8 are the birth date. Shorter entries leave a blank record.
     */
    private void setScaleCurrentUserData(byte[] userData) {
        deviceClientDetails = new DeviceClientDetails();
        if (userData.length > 8) {
            deviceClientDetails.setGender((0xFF & userData[10]) == 0 ? 1 : 2);
            deviceClientDetails.setActivityLevel((0xFF & userData[11]));
            deviceClientDetails.setHeight((0xFF & userData[9]));
            // initials are unset only when all three bytes are 0xFF
            if (userData[2] != (byte) 0xFF || userData[3] != (byte) 0xFF || userData[4] != (byte) 0xFF) {
                byte[] intialData = {userData[2], userData[3], userData[4]};
                String initial = new String(intialData);
                deviceClientDetails.setInitial(initial);
            }
            Calendar calendar = Calendar.getInstance();
            // The year is little-endian over bytes 5 and 6, so 0xC6, 0x07 gives 0x07C6 = 1990.
            calendar.set(Calendar.YEAR, (userData[5] & 0xFF) + (((userData[6] << 8) & 0xFF00)));
            // The month byte is 1-based while Calendar months start at 0, so 3 becomes MARCH.
            calendar.set(Calendar.MONTH, (userData[7] & 0xFF) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, (userData[8] & 0xFF));
            // Time-of-day fields keep the current time; only year, month and day are replaced.
            deviceClientDetails.setDob(Constants.DATE_FORMAT_YYYYMMDDTHHMMSSSSS.format(calendar.getTime()));
        }
    }

    public void removeFrgTillFrgName() {
    }

    @Override
    public void getScaleSetting(byte[] sBuffer) {
        String[] ScaleUnit = {"Kilo", "Pound", "Stone"};

        // Kilo = 0, Pound = 1, Stone = 2
        int unit = sBuffer[1] & 0xff;
        // The unit byte must be 0, 1 or 2 here, or the array lookup throws.
        log.debug(TAG + "ScaleUnit => " + ScaleUnit[unit] + " Unit => " + unit);
        // Loaded from the database when missing or not yet saved (id 0).
        if (Constants.BF720DeviceConfiguration == null || Constants.BF720DeviceConfiguration.getId() == 0)
            Constants.BF720DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());

        if (Constants.BF720DeviceConfiguration != null) {

            Constants.BF720DeviceConfiguration.setDeviceUnit(unit);

            // Little-endian tenths: bytes 0x2C, 0x01 give 300, so 30.0, stored as 30 after
            // intValue drops any fraction.
            float weightLimit = ((((sBuffer[5] << 8) & 0xFF00) + (sBuffer[4] & 0xFF)) / 10f);
            Double db = new Double(Double.parseDouble(String.valueOf(weightLimit)));
            Constants.BF720DeviceConfiguration.setUserDetectionLimits(db.intValue());
            log.debug(TAG + "WeightThreshold => " + Double.toString(weightLimit));

            // Same encoding: bytes 0xE8, 0x03 give 1000, so 100.0. The value is stored as bf on
            // the scale user, which must exist.
            float referWeight = ((((sBuffer[7] << 8) & 0xFF00) + (sBuffer[6] & 0xFF)) / 10f);
            Constants.currentBF720User.setBf(referWeight);

            busEventInstance.post(new GetScaleSetting(unit, referWeight, db.intValue()));
        }
    }

    /**
     * Soft-deletes the previous records first, then puts the new index and consent code on both
     * user objects. It saves fresh records through receiveUCpCodeResponse before telling
     * subscribers.
     */
    @Override
    public void createUserResponse(int userIndex, int consentCode, int statusCode) {
        removeUserDataFromApp();
        Constants.currentCommonUser.setUserIndex(userIndex);
        Constants.currentCommonUser.setConsentCode(consentCode);
        Constants.currentBF720User.setUserIndex(userIndex);
        Constants.currentBF720User.setConsentCode(consentCode);
        receiveUCpCodeResponse();
        busEventInstance.post(new CreateNewUserResponse(userIndex, consentCode, statusCode, ""));
    }

    /**
     * Posts success; when an assign check is pending, it also posts CheckAssignUserStatus(true)
     * once.
     */
    @Override
    public void writeDataSuccess() {
        busEventInstance.post(new WriteUserDataSuccess());
        if (isCheckUserData) {
            isCheckUserData = false;
            busEventInstance.post(new CheckAssignUserStatus(true, ""));
        }
    }

    @Override
    public void writeScaleDataSuccess() {
        busEventInstance.post(new CloseDialog(true));
    }

    /**
     * Marks the scale disconnected, notifies subscribers and stops the service, so a new bind is
     * needed before the next scale call.
     */
    @Override
    public void disconnectDeviceBF720() {
        updateConnectionStatus(false);
        busEventInstance.post(new DisConnectDevice(""));
        stopService();
    }

    /**
     * Saves the flag under ConnectionStatusBF720 when preferences exist, and posts
     * ScaleConnectionStatus on the shared bus on every call.
     */
    public void updateConnectionStatus(boolean isConnected) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectionStatusBF720", isConnected);
            editor.apply();
        }
        ScaleConnectionStatus connectionStatus = new ScaleConnectionStatus(isConnected);
        BleApi.getNotificationInstance().post(connectionStatus);
    }

    @Override
    public void receivedMeasurement(ArrayList<ReceivedMeasurementPackage> measurementRecord) {
        insertMeasurement(measurementRecord);
    }

    /**
     * Forwards the value to takeCustomMeasurementResponse on the UI thread.
     */
    @Override
    public void takeMeasurementResponse(final int responseValue) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                takeCustomMeasurementResponse(responseValue);
            }
        });
    }

    /**
     * 0x01 starts an assign check. From the settings operation, app and scale data are compared in
     * checkUserData. Otherwise a pending PIN retry first copies the accepted consent code, and
     * readDb then asks the service for the database increment. 0x05 reports failure; other values
     * are ignored.
     */
    @Override
    public void receiveUCPCodeResponse(int responseValue, byte[] byte_values) {
        log.debug("ResponseValue", "PIN ResponseValue => " + responseValue);
        log.debug(TAG + " : =>  receiveUcpConsentCodeResponse : responseValue => " + responseValue);

        if (responseValue == 0x01) {
            isCheckUserData = true;
            if (BleConstants.currentScaleOperation == ScaleCurrentOperation.OperationFromSettings.getScaleCurrentOperation()) {
                checkUserData();
            } else {
                if (isForWrongConsentCode)
                    Constants.currentBF720User.setConsentCode(Constants.currentCommonUser.getConsentCode());
                readDb();
            }
        } else if (responseValue == 0x05) {
            busEventInstance.post(new CheckAssignUserStatus(false, ""));
        }
    }

    /**
     * Hands the scale's database change increment to CheckUserDataMisMatch.
     */
    @Override
    public void getDbIncrement(final int dbIncrement) {
        CheckUserDataMisMatch(dbIncrement);
    }

    /**
     * Mirrors the service's started state. On a stop the shared state is reset, and
     * isStartServiceCalled follows the state so that the next startService binds again.
     */
    @Override
    public void serviceStatus(boolean isServiceStarted) {
        isBindService = isServiceStarted;
        if (!isBindService)
            afterServiceUnbind();
        isStartServiceCalled = isBindService;
    }

    /**
     * On the UI thread, posts RefreshScaleDataComplete and makes the common user the same object
     * as the stored scale user, so later setters change both. If the scale's increment differs
     * from the stored one, the user chooses: keep the scale's values (parsed into
     * deviceClientDetails), write the app's values to the scale, or cancel. Equal increments skip
     * the dialog and finish the pending flow as cancel does.
     */
    public void CheckUserDataMisMatch(final int dbIncrement) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    busEventInstance.post(new RefreshScaleDataComplete());
                    Constants.currentCommonUser = Constants.currentBF720User;
                    if (dbIncrement != Constants.currentBF720User.getDatabaseChangeIncrement()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        View view = activity.getLayoutInflater().inflate(R.layout.alert_scale_update_data, null);
                        builder.setView(view);
                        TextView viewInstruction = (TextView) view.findViewById(R.id.update_app);
                        TextView viewModify = (TextView) view.findViewById(R.id.update_scale);
                        TextView viewRemove = (TextView) view.findViewById(R.id.cancel);
                        dismiss(alertDialog);
                        alertDialog = builder.create();
                        viewInstruction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss(alertDialog);
                                // Taking the scale's increment makes the stored value match it, so
                                // the next comparison passes.
                                Constants.currentCommonUser.setDatabaseChangeIncrement(dbIncrement);
                                if (deviceClientDetails != null) {
                                    Constants.currentCommonUser.setGender(deviceClientDetails.getGender());
                                    Constants.currentCommonUser.setActivityLevel(deviceClientDetails.getActivityLevel());
                                    Constants.currentCommonUser.setHeight(deviceClientDetails.getHeight());
                                    Constants.currentCommonUser.setInitial(deviceClientDetails.getInitial());
                                    Constants.currentCommonUser.setDob(deviceClientDetails.getDob());
                                    insertIntoDeviceClientDetails(Constants.currentCommonUser);
                                }
                            }
                        });
                        viewModify.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss(alertDialog);
                                // Only writes to the scale here; nothing is saved on this path,
                                // and writeDataSuccess finishes a pending check.
                                bf720ScaleService.writeUserData(Constants.currentCommonUser.getInitial(), Constants.currentCommonUser.getHeight(), Constants.currentCommonUser.getGender(),
                                        Constants.currentCommonUser.getActivityLevel(), Constants.currentCommonUser.getDob(), Constants.currentCommonUser.getDatabaseChangeIncrement());
                            }
                        });
                        viewRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss(alertDialog);
                                // A PIN retry saves the user; otherwise a pending assign check is
                                // reported as done.
                                if (isForWrongConsentCode) {
                                    isForWrongConsentCode = false;
                                    insertIntoDeviceClientDetails(Constants.currentCommonUser);
                                } else if (isCheckUserData) {
                                    isCheckUserData = false;
                                    busEventInstance.post(new CheckAssignUserStatus(true, ""));
                                }
                            }
                        });
                        show(alertDialog);
                    } else {
                        if (isForWrongConsentCode) {
                            isForWrongConsentCode = false;
                            insertIntoDeviceClientDetails(Constants.currentCommonUser);
                        } else if (isCheckUserData) {
                            isCheckUserData = false;
                            busEventInstance.post(new CheckAssignUserStatus(true, ""));
                        }
                    }
                }
            });
        } else {
            log.debug(TAG + " CheckUserDataMisMatch activity " + activity);
        }
    }

    /**
     * The setting and reference-weight arrays are parsed first, which loads the configuration when
     * it is missing. Then battery level, firmware and scale version are stored; both version
     * strings must parse as numbers. A user count from the last user list replaces the stored
     * count before the configuration is saved and GetScaleInfo is posted.
     */
    @Override
    public void getScaleInfo(byte[] settingByteArray, byte[] weightByteArray, String batteryStatus, int betteryLevel, String str, String scaleVersion) {
        getScaleSetting(settingByteArray);
        getRefWeight(weightByteArray);
        Constants.BF720DeviceConfiguration.setBetteryLevel(betteryLevel);
        Constants.BF720DeviceConfiguration.setFirmwareVersion((float) Double.parseDouble(str));
        Constants.BF720DeviceConfiguration.setScaleVersion((float) Double.parseDouble(scaleVersion));

        if (Constants.CommonDeviceConfiguration != null && Constants.CommonDeviceConfiguration.getNoOfUsers() > 0)
            Constants.BF720DeviceConfiguration.setNoOfUsers(Constants.CommonDeviceConfiguration.getNoOfUsers());

        insertDeviceClientRelationShip(Constants.BF720DeviceConfiguration);

        busEventInstance.post(new GetScaleInfo());
    }

    @Override
    public void userDeleteFromScaleResponse() {
        busEventInstance.post(new UserDeleteFromScale(""));
    }

    private void readDb() {
        bf720ScaleService.readDBIncrement();
    }

    /**
     * Little-endian raw value in steps of 5 g: bytes 0x10, 0x27 give 10000, and 10000 / 1000 × 5 =
     * 50.0 kg, rounded to three decimals. The result is only logged.
     */
    private void getRefWeight(byte[] sBuffer) {
        double dRawWeight = ((sBuffer[1] << 8) & 0xFF00) + (sBuffer[0] & 0xFF);

        double dRef = (dRawWeight / 1000) * 5;
        double dRoundedWeight = Math.round(dRef * 1000) / 1000.0;

        log.debug(TAG + "ReferWeight => " + Double.toString(dRoundedWeight) + " kg");
    }

    /**
     * Forces the change increment to 1 and fills a missing initial and activity level from the
     * stored scale user. If the profile's gender, birth date and height equal the scale's values,
     * they are saved as they are. Otherwise open dialogs are closed and the user picks: write the
     * profile values to the scale, which also saves them, or keep and save the scale's values.
     */
    private void checkUserData() {
        Constants.currentCommonUser.setDatabaseChangeIncrement(1);
        if (TextUtils.isEmpty(Constants.currentCommonUser.getInitial()) && Constants.currentBF720User != null && !TextUtils.isEmpty(Constants.currentBF720User.getInitial())) {
            Constants.currentCommonUser.setInitial(Constants.currentBF720User.getInitial());
            Constants.currentCommonUser.setActivityLevel(Constants.currentBF720User.getActivityLevel());
        }
        // Each check needs an exact match; a null profile birth date counts as a mismatch.
        if (Constants.Gender == Constants.currentCommonUser.getGender() && Constants.DOB != null && Constants.DOB.equals(Constants.currentCommonUser.getDob())
                && Constants.HeightCM == Constants.currentCommonUser.getHeight()) {
            insertDeviceClientdetails(Constants.DOB, Constants.HeightCM, Constants.Gender);
        } else {
            busEventInstance.post(new CloseDialog());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View view = activity.getLayoutInflater().inflate(R.layout.alert_scale_wrong_data, null);
                    builder.setView(view);

                    TextView viewInstruction = (TextView) view.findViewById(R.id.ok);
                    TextView viewModify = (TextView) view.findViewById(R.id.cancel);
                    // A local dialog rather than the alertDialog field, so other alerts do not
                    // replace or dismiss it.
                    final AlertDialog alertDialog = builder.create();

                    viewInstruction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss(alertDialog);
                            writeUserData(Constants.currentCommonUser.getInitial(), Constants.HeightCM, Constants.Gender,
                                    Constants.currentCommonUser.getActivityLevel(), Constants.DOB, Constants.currentCommonUser.getDatabaseChangeIncrement());
                        }
                    });

                    viewModify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss(alertDialog);
                            insertDeviceClientdetails(Constants.currentCommonUser.getDob(), Constants.currentCommonUser.getHeight(), Constants.currentCommonUser.getGender());
                        }
                    });
                    alertDialog.setCancelable(false);
                    show(alertDialog);
                }
            });
        }
    }

    /**
     * Upsert keyed by user id and device id: an existing row keeps its id and source; otherwise a
     * new row is inserted. The row is read back so Constants.BF720DeviceConfiguration carries the
     * stored id.
     */
    public void insertDeviceClientRelationShip(DeviceClientRelationship deviceClientRelationship) {
        deviceClientRelationship.setDeviceName("BF720");
        deviceClientRelationship.setDeviceId(Enumeration.Device.BF720.getValue());
        deviceClientRelationship.setRssi(Constants.BF720DeviceConfiguration.getRssi());
        deviceClientRelationship.setUserId(Constants.USER_ID);
        DeviceClientRelationship mTempDeviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, deviceClientRelationship.getDeviceId());
        if (mTempDeviceClientRelationship == null) {
            deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);
        } else {
            deviceClientRelationship.setId(mTempDeviceClientRelationship.getId());
            deviceClientRelationship.setSource(mTempDeviceClientRelationship.getSource());
            deviceDataHelper.updateDeviceClientRelationship(deviceClientRelationship);
        }
        Constants.BF720DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());
    }

    /**
     * Stores the three arguments as the common user's birth date, height and gender, then saves
     * the configuration and user through receiveUCpCodeResponse.
     */
    public void insertDeviceClientdetails(String issoLanguageCode, int msgLen, int reservedLen) {
        Constants.currentCommonUser.setDob(issoLanguageCode);
        Constants.currentCommonUser.setHeight(msgLen);
        Constants.currentCommonUser.setGender(reservedLen);
        receiveUCpCodeResponse();
    }

    /**
     * 0x02 and 0x03 go to subscribers. 0x04 reconnects with the stored index and consent code when
     * a stored user exists. 0x11 reports an unknown measurement. Other values are ignored.
     */
    public void takeCustomMeasurementResponse(int responseValue) {
        if (responseValue == 0x02 || responseValue == 0x03) {
            busEventInstance.post(new TakeMeasurementResponse(responseValue));
        } else if (responseValue == 0x04 && Constants.currentBF720User != null) {
            reconnectService(Constants.currentBF720User.getUserIndex(), Constants.currentBF720User.getConsentCode());
        } else if (responseValue == 0x11) {
            busEventInstance.post(new GetUnknownMeasurement(""));
        }
    }

    /**
     * Restart runs a reference measurement through the service; cancel only closes the dialog.
     */
    public void showRestartScaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.Scale_initial_measurement))
                .setMessage(activity.getResources().getString(R.string.Scale_initialMeasurement_Message));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.Scale_Restart), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int arg1) {
                dismiss(alertDialog);
                takeRefMeasurement();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.CrashDialog_CancelButton), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int arg1) {
                dismiss(dialogInterface);
            }
        });
        dismiss(alertDialog);
        alertDialog = builder.create();
        show(alertDialog);
    }

    /**
     * Inserts the records with the stored user's activity level and counts the new rows. Only when
     * at least one row was added are the overview broadcast, redraw events and redraw flags issued
     * on the UI thread; ReceivedMeasurement is posted at once from the calling thread. An empty
     * list does nothing.
     */
    private void insertMeasurement(ArrayList<ReceivedMeasurementPackage> measurementRecord) {
        recordCount = 0;
        if (measurementRecord.size() > 0) {
            log.debug(TAG + "Insert Mea");
            recordCount = scaleDataHelper.insertMeasurementReceivedByScale(Constants.currentBF720User.getActivityLevel(), measurementRecord, Enumeration.Device.BF720.getValue());
            if (activity != null && recordCount > 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("BF720ScaleServiceInsert Data" + recordCount);
                        broadcastUpdateWeightOverview("UpdateWeightOverview");
                        OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
                        overviewDataUpdateEvent.setScaleDataUpdated(true);
                        BleApi.getNotificationInstance().post(overviewDataUpdateEvent);
                        BleApi.getNotificationInstance().post(new UpdateScaleGuageEvent());
                        BleApi.getNotificationInstance().post(new UpdateScalePortraitGraphEvent());
                        BleApi.getNotificationInstance().post(new UpdateScaleDataTableEvent());
                        Constants.isGewichtGraphNeedToUpdate = true;
                        Constants.isGewichtRecordAddedOrUpdated = true;
                        Constants.isScaleLandscapeGraphNeedToUpdate = true;
                        Constants.UPDATE_GEWICHT_GUAGE = true;
                    }
                });
                busEventInstance.post(new ReceivedMeasurement());
            }
        }
    }

    /**
     * Sends the given action with the ids of all stored scale measurements.
     */
    private void broadcastUpdateWeightOverview(String action) {
        Intent intent = new Intent(action);
        intent.putIntegerArrayListExtra("MeasurementsId", scaleDataHelper.getScaleMeasurementIds());
        activity.sendBroadcast(intent);
    }

    /**
     * Picks the scale address. A saved configuration with an id and an address is reused whole;
     * otherwise the address and signal strength of the discovered scale go into a new record. The
     * address is written to preferences and read back, so with neither source the last saved
     * address is used.
     */
    private void receiveUCpCodeResponse() {
        DeviceClientRelationship deviceClientRelationship = new DeviceClientRelationship();
        if (Constants.BF720DeviceConfiguration != null && Constants.BF720DeviceConfiguration.getId() > 0 && Constants.BF720DeviceConfiguration.getUdid() != null) {
            sharedPreferences.edit().putString("BF720MACAddress", Constants.BF720DeviceConfiguration.getUdid()).apply();
            deviceClientRelationship = Constants.BF720DeviceConfiguration;
        } else if (Constants.CommonDeviceConfiguration != null && Constants.CommonDeviceConfiguration.getUdid() != null) {
            sharedPreferences.edit().putString("BF720MACAddress", Constants.CommonDeviceConfiguration.getUdid()).apply();
            deviceClientRelationship.setRssi(Constants.CommonDeviceConfiguration.getRssi());
        }
        deviceClientRelationship.setUdid(sharedPreferences.getString("BF720MACAddress", null));
        deviceClientRelationship.setDeviceName("BF720");
        deviceClientRelationship.setDeviceId(Enumeration.Device.BF720.getValue());
        deviceClientRelationship.setUserId(Constants.USER_ID);
        // The record is marked trusted and not deleted, upserted and reloaded; its id then links
        // deviceData before a UUID is assigned.
        deviceClientRelationship.setTrusted(true);
        deviceClientRelationship.setIsDeleted(false);


        DeviceClientRelationship mTempDeviceClientRelationship = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, deviceClientRelationship.getDeviceId());
        if (mTempDeviceClientRelationship == null) {
            deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);
        } else {
            deviceClientRelationship.setId(mTempDeviceClientRelationship.getId());
            deviceClientRelationship.setSource(mTempDeviceClientRelationship.getSource());
            deviceDataHelper.updateDeviceClientRelationship(deviceClientRelationship);
        }
        Constants.BF720DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());
        deviceData.setDeviceClientRelationshipId(Constants.BF720DeviceConfiguration.getId());
        deviceData.setInitial(Constants.currentCommonUser.getInitial());
        deviceData.setActivityLevel(Constants.currentCommonUser.getActivityLevel());
        checkUUIDAndInsertDeviceClientDetail(deviceData);
    }

    /**
     * Assigns a UUID and saves the user. Guests and offline users get a local value, from a helper
     * when a UUID is already stored, or else one above the existing ones. Online users reuse a
     * stored UUID; with none, they ask the server through CheckSyncVersion and GetMaxUuidTask,
     * which save the user later.
     */
    private void checkUUIDAndInsertDeviceClientDetail(DeviceClientDetails deviceClientDetails) {
        long newUuid = 0;
        List<DeviceClientDetails> deviceClientDetails_db = new ArrayList<DeviceClientDetails>();
        deviceClientDetails_db = Constants.BF720DeviceConfiguration.getUsersOnDevices();
        int uuidAvailableInDb = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);

        if (Constants.IS_GUEST) {
            if (uuidAvailableInDb == 0) {
                newUuid = (long) 101;
                // Ends one above the largest UUID in [101, 999): 101 and 103 give 104, and with
                // none in range the result is 101.
                for (DeviceClientDetails dcd : deviceClientDetails_db) {
                    if ((dcd.getUuid() >= newUuid) && (dcd.getUuid() < 999))
                        newUuid = dcd.getUuid() + 1;
                }
            } else {
                newUuid = Utilities.firstFreeUuid(uuidAvailableInDb, deviceClientDetails_db);
            }
            deviceClientDetails.setOfflineUser(true);
            deviceClientDetails.setUuid(newUuid);
            insertIntoDeviceClientDetails(deviceClientDetails);
        } else {
            if (haveInternet()) {
                if (uuidAvailableInDb == 0) {
                    deviceClientDetails.setOfflineUser(false);
                    if (activity != null) {
                        destroyAsync(checkSyncVersion);
                        checkSyncVersion = new CheckSyncVersion();
                        // The user is saved later, in GetMaxUuidTask.onPostExecute, and only if a
                        // UUID comes back.
                        checkSyncVersion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    newUuid = uuidAvailableInDb;
                    deviceClientDetails.setUuid(newUuid);
                    insertIntoDeviceClientDetails(deviceClientDetails);
                }
            } else {
                if (uuidAvailableInDb == 0) {
                    newUuid = 1001;
                    // Same scan over [1001, 9999): UUIDs 1001 and 1005 give 1006, and with none in
                    // range the result is 1001.
                    for (DeviceClientDetails dcd : deviceClientDetails_db) {
                        if ((dcd.getUuid() >= newUuid) && (dcd.getUuid() < 9999))
                            newUuid = dcd.getUuid() + 1;
                    }
                } else {
                    newUuid = Utilities.firstFreeUuid(uuidAvailableInDb, deviceClientDetails_db);
                }
                deviceClientDetails.setOfflineUser(true);
                deviceClientDetails.setUuid(newUuid);
                insertIntoDeviceClientDetails(deviceClientDetails);
            }
        }
    }

    public boolean haveInternet() {
        return Utilities.isInternetTobeUsed(activity);
    }

    /**
     * Asks the server whether the sync version matches. A response containing "Message", or an
     * exception, yields 9 and a server-error alert. "true" in any letter case yields 7 and starts
     * GetMaxUuidTask. Any other response yields 8 and a synchronization alert.
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
        }

        protected Integer doInBackground(Void... params) {
            int result = 9;
            try {
                String serviceresponse = CheckSyncVersionService.callWebErvice();

                if (!serviceresponse.contains("\"Message\"")) {
                    if (Boolean.valueOf(serviceresponse).booleanValue()) {
                        result = 7;
                    } else if (!Boolean.valueOf(serviceresponse).booleanValue()) {
                        result = 8;
                    } else {
                        result = 9;
                    }
                }
            } catch (Exception e) {
                BleApiForNewScale.log.error(TAG + "_CheckSyncVersion - ", e);
            }

            return result;
        }

        protected void onPostExecute(Integer result) {
            if (result == 9) {
                //Query is not successful so Show Server Error Message
                showAlertMessage((activity.getResources().getString(R.string.ServerRequest_Msg_Failed)));
            } else if (result == 7) {
                getMaxUuidTask = new GetMaxUuidTask();
                getMaxUuidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result == 8) {
                // Device need to synchronize
                showAlertMessage(activity.getResources().getString(R.string.Synchronization_Version_NotMatched));
            }
        }
    }

    /**
     * Gets an access token using the stored credentials. A user status other than Valid returns 3
     * to 6 early. Otherwise it fetches the maximum UUID into uuidReceivedFromServer and expires
     * the token. onPostExecute ignores the returned code and saves the user only when that field
     * parses as a number.
     */
    private class GetMaxUuidTask extends AsyncTask<Long, Void, Integer> {

        protected Integer doInBackground(Long... tabId) {
            int result = -1;
            try {
                // Cleared first, so an early return or an exception leaves no UUID behind.
                uuidReceivedFromServer = "";

                //---- Get AccessToken
                String accessToken = null;
                String strAccessToken = synchronizationPreferences.getString("AccessToken_" + Constants.USER_ID, "");

                // The first request leaves out CurrentAccessToken because its flag is true; the
                // expiry call later includes the new token.
                String serviceresponse = GetAccessTokenService.callWebErvice(getAccessTokenJsonData(true, strAccessToken));

                Gson gson = new Gson();
                AccessToken accessTokenObj = gson.fromJson(serviceresponse, AccessToken.class);

                if (accessTokenObj.getUserStatus().equals("Valid")) {
                    accessToken = accessTokenObj.getAccessToken();
                } else if (accessTokenObj.getUserStatus().equals("Deleted")) {
                    return 4;
                } else if (accessTokenObj.getUserStatus().equals("InValid")) {
                    return 3;
                } else if (accessTokenObj.getUserStatus().equals("Locked")) {
                    return 5;
                } else {
                    return 6;
                }

                //---- Get uuidReceivedFromServer from ServerComponent
                serviceresponse = GetMaxUUIDfromUserDevicesService.callWebErvice(accessToken);
                uuidReceivedFromServer = serviceresponse;

                //---- Expire AccessToken
                ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(false, accessToken));

            } catch (Exception e) {
                log.error(TAG + "_Error while getting maxuuid for scale user", e);
            }

            return result;
        }


        protected void onPostExecute(Integer result) {
            if (!uuidReceivedFromServer.equals("")) {
                try {
                    long uuidReceived = Long.parseLong(uuidReceivedFromServer);
                    deviceData.setUuid(uuidReceived);
                    insertIntoDeviceClientDetails(deviceData);
                } catch (Exception e) {
                    log.debug(TAG, "Error while parsing uuid error : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reloads the configuration when its id is not positive, then copies birth date, height,
     * gender, increment, initial, consent code and user index from the common user. It also marks
     * the record offline and links the configuration's source. The record is upserted by
     * configuration id, currentBF720User is reloaded, and a pending assign check is reported once.
     */
    private void insertIntoDeviceClientDetails(DeviceClientDetails deviceClientDetails) {
        if (Constants.BF720DeviceConfiguration != null && Constants.BF720DeviceConfiguration.getId() <= 0) {
            Constants.BF720DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.BF720.getValue());
        }
        deviceClientDetails.setDob(Constants.currentCommonUser.getDob());
        deviceClientDetails.setDeviceClientRelationshipSource(Constants.BF720DeviceConfiguration.getSource());
        deviceClientDetails.setHeight(Constants.currentCommonUser.getHeight());
        deviceClientDetails.setGender(Constants.currentCommonUser.getGender());
        deviceClientDetails.setOfflineUser(true);
        deviceClientDetails.setDatabaseChangeIncrement(Constants.currentCommonUser.getDatabaseChangeIncrement());
        deviceClientDetails.setInitial(Constants.currentCommonUser.getInitial());
        log.debug(TAG + " ScleUserActivity : insertIntoDeviceClientDetails");
        deviceClientDetails.setConsentCode(Constants.currentCommonUser.getConsentCode());
        deviceClientDetails.setUserIndex(Constants.currentCommonUser.getUserIndex());
        log.debug(TAG + " : insertIntoDeviceClientDetails");
        DeviceClientDetails tempDeviceClientDetails = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());
        // A missing row or one with id 0 counts as new; an existing row keeps its id and source.
        if (tempDeviceClientDetails == null || tempDeviceClientDetails.getId() == 0) {
            deviceDataHelper.insertIntoDeviceClientDetails(deviceClientDetails);
        } else {
            deviceClientDetails.setSource(tempDeviceClientDetails.getSource());
            deviceClientDetails.setId(tempDeviceClientDetails.getId());
            deviceDataHelper.updateDeviceClientDetails(deviceClientDetails);
        }
        Constants.currentBF720User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF720DeviceConfiguration.getId());
        if (isCheckUserData) {
            isCheckUserData = false;
            busEventInstance.post(new CheckAssignUserStatus(true, ""));
        }
    }

    /**
     * Not stored in alertDialog, so it is not dismissed when other alerts replace that slot. Its
     * title comes from the scale library's app_name resource.
     */
    private void showAlertMessage(final String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(com.dalnenor.bleapi.R.string.app_name));
        builder.setCancelable(true);
        builder.setMessage(message);

        builder.setPositiveButton(activity.getResources().getString(R.string.Common_btn_Ok), null);
        builder.create().show();

    }

    /**
     * Cancels, with interruption, only tasks that are currently running; pending or finished tasks
     * are left alone. Errors are logged.
     */
    public static void destroyAsync(AsyncTask... asyncs) {
        try {
            if (asyncs != null) {
                for (AsyncTask asyncTask : asyncs) {
                    if (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        asyncTask.cancel(true);
                    }
                }
            }
        } catch (Exception e) {
            log.error(TAG, "destroyAsync", e);
        }
    }

    /**
     * Builds the token request body from the stored credentials, adding CurrentAccessToken only
     * when the flag is false. String.valueOf turns a null field into the text "null".
     */
    String getAccessTokenJsonData(boolean isFirstTimeCallWithNULLToken, String strAccessToken) {
        // values are escaped by the JSON writer
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("UserName", String.valueOf(Constants.EMAIL_ID));
        jsonData.addProperty("Password", String.valueOf(Constants.encryptedPassword));
        jsonData.addProperty("FinalIdentifier", String.valueOf(Constants.FINAL_IDENTIFIER));
        jsonData.addProperty("LoginPlatform", "Android");
        if (!isFirstTimeCallWithNULLToken) {
            jsonData.addProperty("CurrentAccessToken", String.valueOf(strAccessToken));
        }
        return jsonData.toString();
    }

    /**
     * Asks the scale to display the consent code for that index; the service must be bound.
     */
    public boolean showConsentCodeForExistingUser(int userIndex) {
        return bf720ScaleService.showConsentCodeForExistingUser(userIndex);
    }

    /**
     * Request kinds recorded while the service is unbound; the numbers are the cases handled in
     * remainingTASKExecute.
     */
    private enum LastTask {

        None(0), SCAN(1), USER_LIST(2), SCALE_SETTING(3), WRITE_SCALE_DATA(4), WRITE_USER(5), SCALE_INFO(6);

        private int value;

        LastTask(int Value) {
            this.value = Value;
        }

        public int getValue() {
            return value;
        }
    }
}
