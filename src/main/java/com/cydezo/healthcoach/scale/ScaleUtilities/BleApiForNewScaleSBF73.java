/*
 * Connects app screens to a bound scale service for user-managed body scales. It binds the
 * service, forwards commands to it (scan, read the user list or settings, write scale or user
 * data, create or delete a scale user), and receives the service's replies through the callback
 * interface. Replies become event-bus posts, dialogs and database writes through DeviceDataHelper
 * and GewichtDataHelper. State is shared through the static service and activity fields and
 * through the global user and configuration objects in Constants. A command issued before binding
 * finishes is remembered in lastTaskType and replayed once onServiceConnected runs. An accepted
 * consent code leads through checkUserData or readDb, getDbIncrement and CheckUserDataMisMatch to
 * insertIntoDeviceClientDetails, where a UUID is assigned offline or fetched from the server.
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
import android.view.LayoutInflater;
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
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.ReceivedMeasurementPackage;
import com.dalnenor.bleapi.SBF73ScaleService;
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
 * One instance serves one screen, but the service, its connection and the activity are static, so
 * every instance drives the same bound service and shows dialogs on whichever activity was stored
 * last.
 */
public class BleApiForNewScaleSBF73 implements BleNewScaleCallBack
{
    /**
     * Null until onServiceConnected delivers the binder. stopService and afterServiceUnbind set it
     * back to null, and every command method checks it before use, except takeRefMeasurement,
     * writeScaleData(int, int, boolean) and showConsentCodeForExistingUser.
     */
    public static SBF73ScaleService sbf73ScaleService;
    /**
     * Created in initServiceConnection and passed to the service in initVariable, so the service
     * holds the same connection object that bound it.
     */
    public static ServiceConnection sbf73ServiceConnection;
    private Bundle bnd;
    private Fragment currentFrg;
    private boolean isRegisterForNotifications;
    /**
     * Overwritten by each constructor and by the registerForNotifications overloads that take an
     * activity, so dialogs, broadcasts and runOnUiThread calls use the activity of the latest
     * caller.
     */
    private static Activity activity;
    private DeviceDataHelper deviceDataHelper;
    /**
     * Counts repeated readUserList calls after a responseType 2 reply and is reset in
     * initVariable. Values 0 and 1 pass the <= 1 test, so at most two retries happen before
     * failure is posted.
     */
    private int attemptReconnect = 0;
    private GewichtDataHelper scaleDataHelper;
    private static final String TAG = "BleApiForNewScaleSBF73";
    private Bus busEventInstance;
    private Handler handler;
    /**
     * Static copy of the profile parsed from the matching user-list entry. The "update app" button
     * in CheckUserDataMisMatch reads it.
     */
    private static DeviceClientDetails deviceClientDetails;
    private static Logger log = LoggerFactory.getLogger("scale_log");
    /**
     * True while the service reports itself bound; set in onServiceConnected and serviceStatus and
     * cleared by stopService and afterServiceUnbind.
     */
    private boolean isBindService;
    /**
     * Stops startService from binding twice while a bind is pending. afterServiceUnbind only
     * clears state while it is true.
     */
    private boolean isStartServiceCalled;
    /**
     * Task codes stored as ints in lastTaskType. remainingTASKExecute only handles SCAN,
     * USER_LIST, SCALE_SETTING and SCALE_INFO; no case there matches WRITE_SCALE_DATA or
     * WRITE_USER.
     */
    private enum LastTask
    {
        None(0), SCAN(1), USER_LIST(2), SCALE_SETTING(3), WRITE_SCALE_DATA(4), WRITE_USER(5), SCALE_INFO(6);
        private int value;

        LastTask(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
    /**
     * Set by every command that can be replayed. remainingTASKExecute reads it after binding and
     * then resets it to None.
     */
    private int lastTaskType = LastTask.None.getValue();

    public BleApiForNewScaleSBF73(Activity activity)
    {
        this(activity, null);
    }

    /**
     * Order matters: the static activity is stored first, because registration and startService
     * read it. The bus is registered before the bind starts, so callbacks that arrive after
     * binding find a registered subscriber.
     */
    public BleApiForNewScaleSBF73(Activity activity, Fragment currentFrg)
    {
        BleApiForNewScaleSBF73.activity = activity;
        this.currentFrg = currentFrg;
        handler = new Handler(activity.getMainLooper());
        sharedPreferences = activity.getSharedPreferences("ConnectionPreferences", Context.MODE_PRIVATE);
        synchronizationPreferences = activity.getSharedPreferences("Synchronization", Context.MODE_PRIVATE);
        scaleBatteriesSharedPreferences = activity.getSharedPreferences("ScaleBatteriesPreferences", Context.MODE_PRIVATE);
        deviceDataHelper = new DeviceDataHelper(activity);
        scaleDataHelper = new GewichtDataHelper(activity);
        isBindService = false;
        isCheckUserData=false;
        log.debug(TAG + " BleApiForNewScale - sbf73ScaleService service " + (sbf73ScaleService == null ? "not" : "") + " found");
        initRegisterForNotifications();
        startService();
    }

    /**
     * Clears the registered flag before registering, so a call on an already registered instance
     * registers again. Any exception, for example from the bus lookup, is swallowed and the method
     * returns false.
     */
    public boolean initRegisterForNotifications()
    {
        log.debug(TAG, "initRegisterForNotifications isRegisterForNotifications "+isRegisterForNotifications+" this.currentFrg "+this.currentFrg);
        isRegisterForNotifications = false;
        boolean success = false;
        try
        {
            busEventInstance = BleApi.getNotificationInstance();
            registerForNotifications();
            success = true;
        }
        catch (Exception e) {}
        return success;
    }

    public boolean registerForNotifications()
    {
        return registerForNotifications(activity,this.currentFrg);
    }

    public boolean registerForNotifications(Activity activity)
    {
        // Stored even when the argument is null, so a null call clears the shared activity used by
        // dialogs.
        BleApiForNewScaleSBF73.activity = activity;
        if (activity != null)
        {
            return registerForNotifications(activity, null);
        }
        return false;
    }

    /**
     * The subscriber registered is this instance's currentFrg when present, otherwise the given
     * activity; the fragment argument does not choose the target. The call returns true only when
     * a registration actually happened.
     */
    public boolean registerForNotifications(Activity activity, Fragment fragment)
    {
        BleApiForNewScaleSBF73.activity = activity;
        // Prevents registering the same subscriber twice; a second call returns false until
        // unregistration clears the flag.
        if (!isRegisterForNotifications && busEventInstance != null)
        {
            isRegisterForNotifications = true;
            BleApi.registerForNotifications(this.currentFrg != null ? this.currentFrg : activity);
            return true;
        }
        return false;
    }

    public boolean unRegisterForNotifications()
    {
        return unRegisterForNotifications(activity, currentFrg);
    }

    public boolean unRegisterForNotifications(Activity activity)
    {
        if (activity != null)
        {
           return unRegisterForNotifications(activity, null);
        }
        return false;
    }

    public boolean unRegisterForNotifications(Fragment currentFrg)
    {
        if (currentFrg != null)
        {
            return unRegisterForNotifications(null, currentFrg);
        }
        return false;
    }

    /**
     * Unregisters currentFrg when set, otherwise the static activity, whatever arguments were
     * passed. The flag is cleared before the call, so the result is true even when unregistering
     * throws and the error is logged.
     */
    public boolean unRegisterForNotifications(Activity activity, Fragment fragment)
    {
        if (isRegisterForNotifications && busEventInstance != null)
        {
            isRegisterForNotifications = false;
            try
            {
                BleApi.unRegisterForNotifications(this.currentFrg == null ? BleApiForNewScaleSBF73.activity : this.currentFrg);
            }
            catch (Exception e)
            {
                log.error(TAG+"unRegisterForNotifications==>" + e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Reads a static flag on the service class, so it answers even when this instance has no bound
     * service.
     */
    public boolean isConnectedSBF73()
    {
        return SBF73ScaleService.isConnected;
    }

    /**
     * Returns true only when the activity is null, destroyed or finishing. Both the "bind started"
     * and "already bound" paths return false, so a false result does not mean binding failed.
     */
    private boolean startService()
    {
        if (activity == null || activity.isDestroyed() || activity.isFinishing())
        {
            return true;
        }

        // Binds only once: isStartServiceCalled stays true until stopService or
        // serviceStatus(false), so repeated constructor calls while the bind is pending do not
        // start a second bind.
        if (sbf73ScaleService == null && !isStartServiceCalled)
        {
            isStartServiceCalled = true;
            initServiceConnection();
            Intent startService = new Intent(activity, SBF73ScaleService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected later
            // arrives on the main thread and finishes the setup.
            activity.bindService(startService, sbf73ServiceConnection, Context.BIND_AUTO_CREATE); // BIND_AUTO_CREATE
        }
        else if (sbf73ScaleService != null)
        {
            // With a service already bound by an earlier instance, this instance only marks itself
            // bound; its callback is not registered with the service on this path.
            isStartServiceCalled = true;
            isBindService = true;
            sbf73ScaleService.setBindService(isBindService);
        }
        return false;
    }

    private void initServiceConnection()
    {
        sbf73ServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder)
            {
                // Unwraps the service from the local binder. This works only because the service
                // runs in the same process and returns its own binder subclass.
                sbf73ScaleService = ((SBF73ScaleService.SBF73Binder) iBinder).getService();
                log.debug(TAG + " initServiceConnection - sbf73ScaleService service "+ (sbf73ScaleService == null ? "not" : "") + " found");
                isBindService = true;
                sbf73ScaleService.setBindService(isBindService);
                // Fresh shared user and configuration objects are created before initVariable
                // fills them, so data from an earlier connection does not carry over.
                Constants.currentCommonUser = new DeviceClientDetails();
                Constants.CommonDeviceConfiguration = new DeviceClientRelationship();
                initVariable();
                // Runs the command that was requested before the binding finished, for example a
                // scan started by startSBF73ServiceAndStartScanning.
                remainingTASKExecute();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                // Android calls this when the connection is lost, for example when the service's
                // process dies; the shared state is cleared the same way as for an explicit
                // unbind.
                afterServiceUnbind();
            }
        };
    }

    /**
     * Acts only when this instance considers itself bound. The service is told it is unbound,
     * stopped with stopSelf, and the static reference cleared, so the next startService binds
     * again.
     */
    public void stopService()
    {
        if (sbf73ScaleService != null && isBindService)
        {
            isBindService = false;
            sbf73ScaleService.setBindService(isBindService);
            sbf73ScaleService.stopSelf();
            isStartServiceCalled = false;
            sbf73ScaleService = null;
            log.debug(TAG + " stopService - sbf73ScaleService service "+ (sbf73ScaleService == null ? "not" : "") + " found");
        }
    }

    /**
     * Case example: on the first call with no service, startService begins the bind and returns
     * false, isBindService is still false, so SCAN is stored and remainingTASKExecute starts the
     * scan after onServiceConnected. With a bound service the scan starts at once.
     */
    public void startSBF73ServiceAndStartScanning()
    {
        if (startService())
        {
            startScanningScale();
        }
        else if (isBindService)
        {
            startScanningScale();
        }
        else
        {
            lastTaskType = LastTask.SCAN.getValue();
        }
    }

    /**
     * Only clears state after a bind was started here. The service is told before the reference is
     * dropped, and the shared user and configuration objects are replaced with empty ones.
     */
    private void afterServiceUnbind()
    {
        if (isStartServiceCalled)
        {
            isBindService = false;
            if (sbf73ScaleService != null)
                sbf73ScaleService.setBindService(isBindService);
            sbf73ScaleService = null;
            log.debug(TAG + " afterServiceUnbind - sbf73ScaleService service "+ (sbf73ScaleService == null ? "not" : "") + " found");
            Constants.currentCommonUser = new DeviceClientDetails();
            Constants.CommonDeviceConfiguration = new DeviceClientRelationship();
        }
    }

    /**
     * Registers this object as the service's callback, hands over the connection, resets the retry
     * counter, and seeds the shared user from the profile values in Constants with change
     * increment 1 and activity level 2.
     */
    private void initVariable()
    {
        setScaleBackListener();
        setScaleBackListenerSBF73();
        sbf73ScaleService.setServiceConnection(sbf73ServiceConnection);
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

    /**
     * Same body as setScaleBackListenerSBF73; initVariable calls both, so the callback is simply
     * set twice.
     */
    private void setScaleBackListener()
    {
        if (sbf73ScaleService != null)
            sbf73ScaleService.setScaleCallBack(this);
    }

    /**
     * lastTaskType is set even when the service exists, so if the bind completes later the scan is
     * replayed once and then the field is reset.
     */
    public void startScanningScale()
    {
        lastTaskType = LastTask.SCAN.getValue();
        log.debug(TAG + " : startScanningScale() startScanningDevices.. : ");
        if (sbf73ScaleService != null)
            sbf73ScaleService.startScanningDevices();
        else
            log.debug(TAG + " startScanningScale sbf73ScaleService service not found");
    }

    private void setScaleBackListenerSBF73()
    {
        if (sbf73ScaleService != null)
            sbf73ScaleService.setScaleCallBack(this);
    }

    public void startScanningScaleSBF73()
    {
        lastTaskType = LastTask.SCAN.getValue();
        if (sbf73ScaleService != null)
            sbf73ScaleService.startScanningDevices();
        else
            log.debug(TAG + " startScanningScale sbf73ScaleService service not found");
    }

    /**
     * The list arrives asynchronously in getUserListData; with no service only the task code is
     * kept for replay after binding.
     */
    public void readUserList()
    {
        lastTaskType = LastTask.USER_LIST.getValue();
        if (sbf73ScaleService != null)
            sbf73ScaleService.readUserList();
        else
            log.debug(TAG + " readUserList sbf73ScaleService service not found");
    }

    /**
     * The service replies through getScaleInfo, which also runs the setting parser and saves the
     * configuration.
     */
    public void readScaleAllInfo()
    {
        lastTaskType = LastTask.SCALE_INFO.getValue();
        if (sbf73ScaleService != null)
            sbf73ScaleService.readScaleSettingAndInfo();
        else
            log.debug(TAG + " readScaleAllInfo sbf73ScaleService service not found");
    }

    /**
     * The reply arrives in getScaleSetting.
     */
    public void readScaleSetting()
    {
        lastTaskType = LastTask.SCALE_SETTING.getValue();
        if (sbf73ScaleService != null)
            sbf73ScaleService.readScaleSetting();
        else
            log.debug(TAG + " readScaleSetting sbf73ScaleService service not found");
    }

    /**
     * Unit code 0 is sent for metric and 1 otherwise. The fixed 30 is the detection-limit slot:
     * the other overload sends the limit times ten, so 30 stands for a limit of 3. The weight
     * argument is truncated to int and fills the slot that the other overload fills with body fat.
     */
    public void writeScaleData(double weight)
    {
        lastTaskType = LastTask.WRITE_SCALE_DATA.getValue();
        if (sbf73ScaleService != null)
        {
            int deviceUnit = 1;
            if (Constants.METRIC_FORMAT.equals(Constants.METRIC))
            {
                deviceUnit = 0;
            }
            sbf73ScaleService.writeScaleData(deviceUnit, 30, (int) weight, Constants.LANGUAGE, Constants.TIME_FORMAT);
        }
        else
        {
            log.debug(TAG + " writeScaleData sbf73ScaleService service not found");
        }

    }

    /**
     * Changes either the user-detection limit or the display unit, saves both records and then
     * writes the full setting set to the scale. Example: userDetectionLimits 5 is not 2, 3 or 4,
     * so 3 is stored and 30 is sent.
     */
    public void writeScaleData(int userDetectionLimits, int deviceUnit, boolean isNeedUnitChange)
    {
        if (!isNeedUnitChange)
        {
            if (userDetectionLimits == 2)
                Constants.SBF73DeviceConfiguration.setUserDetectionLimits(2);
            else if (userDetectionLimits == 3)
                Constants.SBF73DeviceConfiguration.setUserDetectionLimits(3);
            else if (userDetectionLimits == 4)
                Constants.SBF73DeviceConfiguration.setUserDetectionLimits(4);
            else Constants.SBF73DeviceConfiguration.setUserDetectionLimits(3);
        }
        else
        {
            Constants.SBF73DeviceConfiguration.setDeviceUnit(deviceUnit);
        }
        // The configuration is saved and read back so the database id is used when relinking the
        // user record in the next lines.
        deviceDataHelper.updateDeviceClientRelationship(Constants.SBF73DeviceConfiguration);
        log.debug(TAG + "writeScaleData : updateDeviceClientDetails => " + Constants.currentSBF73User.getId());
        Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
        Constants.currentSBF73User.setDeviceClientRelationshipId(Constants.SBF73DeviceConfiguration.getId());
        deviceDataHelper.updateDeviceClientDetails(Constants.currentSBF73User);
        Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
        // Sends the unit, limit times ten, body fat truncated to int, language and time format.
        // The service is used here without a null check, so it must be bound.
        sbf73ScaleService.writeScaleData(Constants.SBF73DeviceConfiguration.getDeviceUnit(), Constants.SBF73DeviceConfiguration.getUserDetectionLimits() * 10, (int) Constants.currentSBF73User.getBf(), Constants.LANGUAGE, Constants.TIME_FORMAT);
    }

    /**
     * Stores the chosen activity level on the shared user before creation, so createUserResponse
     * and the later save pick it up.
     */
    public void creteNewUser(int activityLevel)
    {
        Constants.currentCommonUser.setActivityLevel(activityLevel);
        createNewUser();
    }

    public void createNewUser()
    {
        if (sbf73ScaleService != null)
        {
            // four-digit consent code in the range 1000..9999
            int consentCode = new SecureRandom().nextInt(9000) + 1000;
            // The service answers asynchronously through createUserResponse with the index and
            // code the scale accepted.
            sbf73ScaleService.createUser(consentCode);
        }
        else
        {
            log.debug(TAG + " createNewUser sbf73ScaleService service not found");
        }
    }

    /**
     * Convenience form that also saves the user in the app database after writing.
     */
    public void writeUserData(String initial, int height, int gender, int activityLevel, String dob, int databaseChangeIncrement)
    {
        writeUserData(initial, height, gender, activityLevel, dob, databaseChangeIncrement, true);
    }

    /**
     * The shared user is updated before the service check, so the values are kept even when no
     * service is bound and nothing is written.
     */
    public void writeUserData(String initial, int height, int gender, int activityLevel, String dob, int databaseChangeIncrement, boolean isForInsertNewUser)
    {
        Constants.currentCommonUser.setDob(dob);
        Constants.currentCommonUser.setGender(gender);
        Constants.currentCommonUser.setHeight(height);
        Constants.currentCommonUser.setDatabaseChangeIncrement(databaseChangeIncrement);
        Constants.currentCommonUser.setActivityLevel(activityLevel);
        Constants.currentCommonUser.setInitial(initial);
        if (sbf73ScaleService != null)
        {
            sbf73ScaleService.writeUserData(initial, height, gender, activityLevel, dob, databaseChangeIncrement);
            if (isForInsertNewUser)
            {
                // When a saved scale user with a positive index exists, its index and consent code
                // are copied to the shared user so the save that follows links to the same scale
                // slot.
                if (Constants.currentSBF73User != null && Constants.SBF73DeviceConfiguration != null && Constants.currentSBF73User.getUserIndex() > 0)
                {
                    Constants.currentSBF73User.setActivityLevel(activityLevel);
                    Constants.currentCommonUser.setUserIndex(Constants.currentSBF73User.getUserIndex());
                    Constants.currentCommonUser.setConsentCode(Constants.currentSBF73User.getConsentCode());
                }
                // Saves through receiveUCpCodeResponse, which stores the relationship, then the
                // UUID and details record.
                insertDeviceClientdetails(Constants.currentCommonUser.getDob(), Constants.currentCommonUser.getHeight(), Constants.currentCommonUser.getGender());
            }
        }
    }

    public void disconnectDevice()
    {
        if (sbf73ScaleService != null)
        {
            log.debug(TAG + "Disconnect device call");
            sbf73ScaleService.disconnectDeviceSBF73();
        }
    }

    /**
     * The service decides whether the app is in the background; this only forwards the request.
     */
    public void disconnectDeviceOnlyWhenAppInBackground()
    {
        if (sbf73ScaleService != null)
        {
            log.debug(TAG + "Disconnect device call");
            sbf73ScaleService.disconnectDeviceSBF73OnlyAPPInBackground();
        }
    }

    @Override
    public void disconnectDeviceBF720(){}

    @Override
    public void isNeedToResetScale(){}

    /**
     * Forwards directly to the service, so callers must make sure the service is bound.
     */
    public void takeRefMeasurement()
    {
        sbf73ScaleService.takeRefMeasurement();
    }

    /**
     * The index and code are stored on the shared user first, because the following consent-code
     * reply and the save in insertIntoDeviceClientDetails read them from there. new Handler() uses
     * the calling thread's Looper, so this must run on a Looper thread; the UI-thread wrapper in
     * takeMeasurementResponse covers that path.
     */
    public void reconnectService(int usrIndex, int consentCode, String from)
    {
        Log.d(" Robin ", " : reConnectService - " + from);
        Constants.currentCommonUser.setUserIndex(usrIndex);
        Constants.currentCommonUser.setConsentCode(consentCode);
        if (sbf73ScaleService != null)
        {
            new Handler().postDelayed(() ->
            {
                // Runs 100 ms later on that Looper, with the index and code captured at call time.
                sbf73ScaleService.reConnectService(usrIndex, consentCode);
            }, 100);
        }
    }

    /**
     * Details record shared by receiveUCpCodeResponse, the UUID assignment and GetMaxUuidTask, so
     * the server UUID is applied to the same object that was prepared before the request.
     */
    private DeviceClientDetails deviceData = new DeviceClientDetails();
    /**
     * Marks the stored relationship untrusted and deleted, marks the details deleted, then either
     * deletes the user on the scale or only disconnects, depending on needToDeleteUser.
     */
    public void removeDeviceAndDeleteUser(DeviceClientDetails currentDeviceData, DeviceClientRelationship CurrentDeviceRel,boolean needToDeleteUser)
    {
        if(CurrentDeviceRel != null)
        {
            CurrentDeviceRel.setTrusted(false);
            CurrentDeviceRel.setIsDeleted(true);
            deviceDataHelper.updateDeviceClientRelationship(CurrentDeviceRel);
        }

        if(currentDeviceData != null)
        {
            // deviceData starts as a new object, so this branch only takes effect after the field
            // has been set to null elsewhere.
            if(deviceData == null)
            {
                deviceData = currentDeviceData;
            }
            currentDeviceData.setDeleted(true);
            deviceDataHelper.updateDeviceClientDetails(currentDeviceData);
        }

        if(needToDeleteUser && deviceData != null)
        {
            // An index below 1 counts as unset and is taken from the record being removed, for
            // example 0 becomes 2 when the removed record holds index 2.
            if(deviceData.getUserIndex() < 1 && currentDeviceData.getUserIndex() > 0)
            {
                deviceData.setUserIndex(currentDeviceData.getUserIndex());
            }
            // Codes below 1000 count as unset; valid codes are four digits, matching the 1000 to
            // 9999 range createNewUser draws from.
            if(deviceData.getConsentCode() < 1000 && currentDeviceData.getConsentCode() > 999)
            {
                deviceData.setConsentCode(currentDeviceData.getConsentCode());
            }
            // The delete command is sent only while connected and with a known index and code; its
            // reply arrives in userDeleteFromScaleResponse.
            if(SBF73ScaleService.isConnected && deviceData.getUserIndex() > 0 && deviceData.getConsentCode() > 0)
            {
                sbf73ScaleService.deleteUser(deviceData.getUserIndex(), deviceData.getConsentCode());
            }

        }
        else
        {
            // Without a user deletion, an open connection is closed instead.
            if(SBF73ScaleService.isConnected)
            {
                disconnectDevice();
            }
        }
    }

    /**
     * Stores the full profile on the shared user before reconnecting, so a later save or scale
     * write uses these values.
     */
    public void reconnectService(int usrIndex, int consentCode, String dob, int gender, int activityLevel, int height, String initial)
    {
        Constants.currentCommonUser.setDob(dob);
        Constants.currentCommonUser.setGender(gender);
        Constants.currentCommonUser.setHeight(height);
        Constants.currentCommonUser.setActivityLevel(activityLevel);
        Constants.currentCommonUser.setInitial(initial);
        reconnectService(usrIndex, consentCode, "reconnectService");
    }

    /**
     * The methods called here set lastTaskType again, so the reset after the switch is what stops
     * the same task from being replayed on the next connection. Codes 0, 4 and 5 match no case and
     * are simply cleared.
     */
    private void remainingTASKExecute()
    {
        switch (lastTaskType)
        {
            case 1: // SCAN
            {
                startScanningScale();
                break;
            }
            case 2: // USER_LIST
            {
                readUserList();
                break;
            }
            case 3: // Scale setting
            {
                readScaleSetting();
                break;
            }
            case 6: // SCALE_INFO
            {
                readScaleAllInfo();
                break;
            }
        }
        lastTaskType = LastTask.None.getValue();
    }

    /**
     * Single slot for the main dialog: each new dialog dismisses the one stored here first, so at
     * most one of these is shown through this field.
     */
    private AlertDialog alertDialog;
    /**
     * Kept apart from alertDialog so the "enter PIN" notice can sit on top of the PIN form without
     * replacing it.
     */
    private AlertDialog pinDialog;
    /**
     * True after the user typed a PIN and a reconnect was sent. receiveUCPCodeResponse,
     * CheckUserDataMisMatch and wrongConsentCode read it to tell a typed PIN from a stored one.
     */
    private boolean isForWrongConsentCode;

    /**
     * Shown after a typed PIN is rejected. Its OK button reopens the PIN form through
     * wrongConsentCode(null), and the flag is already cleared by then, so the form is shown rather
     * than this dialog again.
     */
    private void showWrongPinDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.Scale_wrong_PIN))
                .setMessage(activity.getResources().getString(R.string.Scale_wrongPIN_Message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.Common_btn_Ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                wrongConsentCode(null);
            }
        });
        dismiss(alertDialog);
        alertDialog = alertDialogBuilder.create();
        show(alertDialog);
    }

    /**
     * Called when the scale rejects the consent code. The first rejection shows the PIN form with
     * Remove and OK actions; a rejection of a typed PIN shows showWrongPinDialog instead and
     * clears the flag.
     */
    public void wrongConsentCode(final ProgressDialog pDialog)
    {
        log.debug(TAG + " : =>  RECEIVED_UcpConsentCodeResponse : User Not Authorized : ResponseValue => 5");
        if (isForWrongConsentCode)
        {
            showWrongPinDialog();
            isForWrongConsentCode = false;
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.alert_scale_incorrect_consentcode, null);
        alertDialogBuilder.setView(layout);
        EditText et_PIN = (EditText) layout.findViewById(R.id.et_PIN);
        TextView tvOK = (TextView) layout.findViewById(R.id.tvOK);
        TextView tvscale_incorrectPIN_Info = (TextView) layout.findViewById(R.id.Remove);
        TextView tvRemoveScale = (TextView) layout.findViewById(R.id.tvRemove);
        dismiss(pDialog);
        dismiss(alertDialog);
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        show(alertDialog);

        // With a saved scale user, the info text is set and the scale is asked to display that
        // user's code so it can be read off the scale.
        if (Constants.currentSBF73User != null)
        {
            tvscale_incorrectPIN_Info.setText(activity.getResources().getString(R.string.BF720_PIN_Info));
            showConsentCodeForExistingUser(Constants.currentSBF73User.getUserIndex());
        }
        tvOK.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // Without a saved user there is no index to reconnect with, so the tap is only
                // logged and the form stays open.
                if (Constants.currentSBF73User == null)
                {
                    log.debug(TAG + "_mGattUpdateReceiver_responseValue:5, Constants.currentSBF73User is null");
                    return;
                }
                // A non-empty PIN closes the form, marks the next reply as for a typed PIN and
                // reconnects with the saved index. An empty field shows the "enter PIN" notice
                // over the still-open form.
                if (!TextUtils.isEmpty(et_PIN.getText().toString().trim()))
                {
                    dismiss(alertDialog);
                    isForWrongConsentCode = true;
                    reconnectService(Constants.currentSBF73User.getUserIndex(), Integer.parseInt(et_PIN.getText().toString()), "onClick");
                }
                else
                {
                    EnterPinDialog();
                }
            }
        });
        // Remove drops the scale from the app database, clears the saved address and flags, and
        // disconnects.
        tvRemoveScale.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                log.debug(TAG + "removebutton Click ");
                dismiss(alertDialog);
                removeScale();
            }
        });

    }

    /**
     * ProgressDialog and AlertDialog are both Dialog subclasses, so the last branch covers any
     * other Dialog. Only showing dialogs are dismissed, and errors such as a detached window are
     * logged rather than thrown.
     */
    private void dismiss(Object dialog)
    {
        try
        {
            if (dialog != null && activity != null)
            {
                if (dialog instanceof ProgressDialog)
                {
                    if (((ProgressDialog) dialog).isShowing())
                    {
                        ((ProgressDialog) dialog).dismiss();
                    }
                }
                else if (dialog instanceof AlertDialog)
                {
                    if (((AlertDialog) dialog).isShowing())
                    {
                        ((AlertDialog) dialog).dismiss();
                    }
                }
                else if (dialog instanceof Dialog && ((Dialog) dialog).isShowing())
                {
                    ((Dialog) dialog).dismiss();
                }
            }
        }
        catch (Exception e)
        {
            log.error(TAG + " dismissDialog error : " + e);
        }
    }

    /**
     * The mirror of dismiss: only dialogs not already showing are shown, and errors are logged.
     */
    private void show(Object dialog)
    {
        try
        {
            if (dialog != null && activity != null)
            {
                if (dialog instanceof ProgressDialog)
                {
                    if (!((ProgressDialog) dialog).isShowing())
                    {
                        ((ProgressDialog) dialog).show();
                    }
                }
                else if (dialog instanceof AlertDialog)
                {
                    if (!((AlertDialog) dialog).isShowing())
                    {
                        ((AlertDialog) dialog).show();
                    }
                }
                else if (dialog instanceof Dialog && !((Dialog) dialog).isShowing())
                {
                    ((Dialog) dialog).show();
                }
            }
        }
        catch (Exception e)
        {
            log.error(TAG + " dismissDialog error : " + e);
        }
    }

    /**
     * Informs the user that a PIN is required; its OK button only closes this notice, leaving the
     * PIN form underneath.
     */
    private void EnterPinDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.Scale_enter_PIN))
                .setMessage(activity.getResources().getString(R.string.Scale_EnterPIN_message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.Common_btn_Ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dismiss(pinDialog);
            }
        });
        pinDialog = alertDialogBuilder.create();
        try
        {
            show(pinDialog);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Built on the UI thread because callers may run on a service thread. It reuses the
     * incorrect-code layout with the PIN input hidden and OK relabelled. OK opens the
     * activity-level settings screen with a scale device descriptor and this class's tag as
     * origin; Remove removes the scale.
     */
    public void recreateUser(final ProgressDialog pDialog)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View updateScaleLayout = null;

                updateScaleLayout = inflater.inflate(R.layout.alert_scale_incorrect_consentcode, null);
                alertDialogBuilder.setView(updateScaleLayout);
                EditText et_PIN = updateScaleLayout.findViewById(R.id.et_PIN);
                View txtEnterPin = updateScaleLayout.findViewById(R.id.txtEnterPin);
                et_PIN.setVisibility(View.GONE);
                txtEnterPin.setVisibility(View.GONE);
                TextView tvOK = updateScaleLayout.findViewById(R.id.tvOK);
                TextView tvscale_incorrectPIN_Info = updateScaleLayout.findViewById(R.id.Remove);
                TextView tvRemoveScale = updateScaleLayout.findViewById(R.id.tvRemove);

                tvOK.setText(activity.getResources().getString(R.string.Scale_lbl_RecreateUser));
                dismiss(pDialog);
                dismiss(alertDialog);
                alertDialog = alertDialogBuilder.create();
                alertDialog.setCancelable(false);
                try
                {
                    show(alertDialog);
                }
                catch (Exception ex)
                {
                    log.error(TAG + " error : " + ex.getMessage());
                }
                tvscale_incorrectPIN_Info.setText(activity.getResources().getString(R.string.Scale_lbl_RecreateUserInfo_SBF73));
                tvOK.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View arg0)
                    {
                        dismiss(alertDialog);
                        Device device = new Device();
                        device.setDeviceClassId(Enumeration.DeviceClasses.DiagnosticScaleClass.getValue());
                        device.setDeviceId(Enumeration.Device.SBF73.getValue());
                        device.setDeviceName("SBF73");
                        Bundle bnd = new Bundle();
                        bnd.putString("isFromClass", TAG);
                        bnd.putString("currentScaleName", "SBF73");
                        Intent intent = new Intent(activity, DeviceAddWeightSettingActivityLevel.class);
                        intent.putExtra("device", device);
                        intent.putExtra("bndArgs", bnd);
                        activity.startActivity(intent);
                    }
                });

                tvRemoveScale.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View arg0)
                    {
                        log.debug(TAG + "tvRemoveScale.setOnClickListener()");
                        dismiss(alertDialog);
                        removeScale();
                    }
                });
            }
        });


    }

    private SharedPreferences sharedPreferences;
    private SharedPreferences synchronizationPreferences;

    /**
     * Marks the stored records deleted, clears the global scale configuration and user, resets the
     * saved address and both connection flags, and disconnects. Each preference is written in its
     * own apply call.
     */
    private void removeScale()
    {
        log.debug(TAG + "removeScale()");
        removeUserDataFromApp();
        Constants.SBF73DeviceConfiguration = null;
        Constants.currentSBF73User = null;
        sharedPreferences.edit().putString("SBF73MACAddress", null).apply();
        sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", false).apply();
        sharedPreferences.edit().putBoolean("ConnectionStatusSBF73", false).apply();
        disconnectDevice();
    }

    /* METHODS for GETTING RESPONSES/CALLBACKS FROM FRAMEWORK */

    @Override
    public void scaleFound(String udid, String scaleName, int winfineRssi)
    {
        // udid and RSSI are copied into both configurations only when a saved configuration
        // exists; the event is posted in every case so scan screens can list the scale.
        if (Constants.SBF73DeviceConfiguration != null)
        {
            Constants.SBF73DeviceConfiguration.setUdid(udid);
            Constants.SBF73DeviceConfiguration.setRssi(winfineRssi);
            Constants.CommonDeviceConfiguration.setUdid(udid);
            Constants.CommonDeviceConfiguration.setRssi(winfineRssi);
        }
        busEventInstance.post(new ScaleFound(udid,scaleName,winfineRssi));
    }


    /**
     * Saves the connected flag and posts a connection-status event.
     */
    @Override
    public void connectDevice()
    {
        updateConnectionStatus(true);
    }

    /**
     * Reloads the stored relationship and its details from the database and marks both deleted.
     * The globals are left pointing at these deleted records until callers replace them.
     */
    private void removeUserDataFromApp()
    {
        Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
        log.debug("Constants.SBF73DeviceConfiguration Constants.SBF73DeviceConfiguration => " + Constants.SBF73DeviceConfiguration);
        if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.getId() > 0)
        {
            Constants.SBF73DeviceConfiguration.setTrusted(false);
            Constants.SBF73DeviceConfiguration.setIsDeleted(true);
            deviceDataHelper.updateDeviceClientRelationship(Constants.SBF73DeviceConfiguration);
            Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
            if (Constants.currentSBF73User != null && Constants.currentSBF73User.getId() > 0)
            {
                Constants.currentSBF73User.setDeleted(true);
                deviceDataHelper.updateDeviceClientDetails(Constants.currentSBF73User);
            }
        }
    }

    /**
     * Waits the service's timeOutMills, or 1500 ms with no service, on the main looper before
     * reading the user list. The delay is chosen when the task is posted, not when it runs.
     */
    @Override
    public void scaleAfterWriteTime(String from)
    {
        Log.d(TAG, " Robin : scaleAfterWriteTime : from - " + from);
        try
        {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    log.debug(TAG + " scaleAfterWriteTime : inside delay " + (sbf73ScaleService != null ? "value: " + sbf73ScaleService.timeOutMills + " mills " : " service not found ") + " readUserList call");
                    readUserList();
                }
            }, sbf73ScaleService != null ? sbf73ScaleService.timeOutMills : 1500);
            log.debug(TAG + " scaleAfterWriteTime : inside delay " + (sbf73ScaleService != null ? "value: " + sbf73ScaleService.timeOutMills + " mills " : " service not found, so call is not") + " start for readUserList");
        }
        catch (Exception e)
        {
            log.error(TAG, "scaleAfterWriteTime", e);
            log.error(TAG + " scaleAfterWriteTime : delay " + sbf73ScaleService.timeOutMills + " mills error: " + e.getMessage());
        }
    }

    /**
     * responseType 1 is a successful list; responseType 2 leads to a retry while attemptReconnect
     * is 0 or 1. The user count is stored first whenever a list with entries arrives and a saved
     * configuration exists.
     */
    @Override
    public void getUserListData(int responseType, ArrayList<byte[]> userData)
    {
        if (userData != null && userData.size() > 0 && Constants.SBF73DeviceConfiguration != null)
        {
            Constants.SBF73DeviceConfiguration.setNoOfUsers(userData.size());
            Constants.CommonDeviceConfiguration.setNoOfUsers(userData.size());
        }
        if (responseType == 1)
        {
            if (userData != null && userData.size() > 0)
            {
                boolean userFound = false;
                ArrayList<Integer> userIndexes = new ArrayList<>();

                // The user index is byte 1 of each entry longer than 8 bytes. Example: a saved
                // user with index 3 and an entry whose byte 1 is 3 parse that entry's profile and
                // set userFound; the loop stops at the first match.
                for (int itr = 0; itr < userData.size(); itr++)
                {
                    byte[] userBytes = userData.get(itr);

                    if (userBytes.length > 8)
                    {
                        userIndexes.add((int) userBytes[1] & 0x00FF);
                    }

                    if (Constants.currentSBF73User != null && userIndexes.contains(Constants.currentSBF73User.getUserIndex()))
                    {
                        setScaleCurrentUserData(userBytes);
                        userFound = true;
                        break;
                    }
                }
                busEventInstance.post(new GetUserList(true, userData, userFound, "SBF73"));
            }
            else
            {
                busEventInstance.post(new GetUserList(false, userData, false, "SBF73"));
            }
        }
        else if (responseType == 2)
        {
            if (userData != null && userData.size() > 0)
            {
                // Example: counter 0 gives a retry and becomes 1; 1 gives a retry and becomes 2; 2
                // posts a failed list.
                if (attemptReconnect <= 1)
                {
                    attemptReconnect++;
                    sbf73ScaleService.readUserList();
                }
                else
                {
                    busEventInstance.post(new GetUserList(false, userData, false, "SBF73"));
                }
            }
            else
            {
                busEventInstance.post(new GetUserList(false, userData, false, "SBF73"));
            }
        }
    }


    @Override
    public void onShowConsentCode(int responseValue)
    {
        // The event carries true only when responseValue is 17; any other value posts false.
        if(busEventInstance != null)
        {
            busEventInstance.post(new ShowConsentCodeStatus(responseValue == 17));
        }
    }

    /**
     * Rows saved by the last insertMeasurement; read later in the UI-thread log line.
     */
    int recordCount = 0;
    /**
     * Holds the server's reply. GetMaxUuidTask sets it to "" before its request, so it stays empty
     * on failure and onPostExecute skips the save.
     */
    private String uuidReceivedFromServer = " ";

    /**
     * Parses one user-list entry into deviceClientDetails. The layout read here is: bytes 2 to 4
     * initial, 5 and 6 year, 7 month, 8 day, 9 height, 10 gender, 11 activity level.
     */
    private void setScaleCurrentUserData(byte[] userBytes)
    {
        deviceClientDetails = new DeviceClientDetails();
        if (userBytes.length > 8)
        {
            // Gender byte 0 maps to app value 1 and any other byte to 2.
            deviceClientDetails.setGender(((userBytes[10] & 0x00FF) == 0 ? 1 : 2));
            deviceClientDetails.setActivityLevel((userBytes[11] & 0x00FF));
            deviceClientDetails.setHeight((userBytes[9] & 0x00FF));
            // initial is stored in bytes 2 to 4, all 0xFF when unset
            byte[] bytes = new byte[3];
            // A signed byte of -1 is 0xFF; the initial is kept only when at least one of the three
            // bytes is set, and the String uses the platform default charset.
            if (userBytes[2] != -1 || userBytes[3] != -1 || userBytes[4] != -1)
            {
                bytes[0] = userBytes[2];
                bytes[1] = userBytes[3];
                bytes[2] = userBytes[4];
                deviceClientDetails.setInitial(new String(bytes));
            }

            Calendar calender = Calendar.getInstance();
            // The year is little-endian. Example: byte 5 = 0xCF and byte 6 = 0x07 give 0x0700 +
            // 207 = 1999.
            int year = (((userBytes[6] << 8) & 0xFF00) + (userBytes[5] & 0x00FF));
            int month = userBytes[7] & 0x00FF;
            int day = userBytes[8] & 0x00FF;
            calender.set(Calendar.YEAR, year);
            // The scale's month is 1-based and Calendar.MONTH is 0-based, so March (3) becomes 2.
            // The time of day stays at the current time.
            calender.set(Calendar.MONTH, (month - 1));
            calender.set(Calendar.DAY_OF_MONTH, day);
            String dob = Constants.DATE_FORMAT_YYYYMMDDTHHMMSSSSS.format(calender.getTime());
            deviceClientDetails.setDob(dob);
        }
    }


    /**
     * Reads the unit from byte 1, the user-detection limit from bytes 4 and 5, and a minimum
     * body-fat value from bytes 6 and 7, both in tenths, then saves them on the configuration and
     * posts them.
     */
    @Override
    public void getScaleSetting(byte[] settingData)
    {
        String[] units = {"Kilo", "Pound", "Stone"};

        // The unit code indexes units: 0 is Kilo, 1 Pound, 2 Stone.
        int scaleUnit = settingData[1] & 0x00FF;
        log.debug(TAG + "ScaleUnit => " + units[scaleUnit] + " Unit => " + scaleUnit);

        // Loads the stored configuration when none is held or it has no database id yet, so values
        // attach to the saved row.
        if (Constants.SBF73DeviceConfiguration == null ||  Constants.SBF73DeviceConfiguration.getId() == 0)
        {
            Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
        }
        if (Constants.SBF73DeviceConfiguration != null)
        {
            Constants.SBF73DeviceConfiguration.setDeviceUnit(scaleUnit);
            //decimal
            double WeightLimitDisplay = ((float) ((settingData[5] << 8) & 0xFF00) + (settingData[4] & 0x00FF)) / 10f;
            Double weightLimitDisplay = new Double(Double.parseDouble(String.valueOf(WeightLimitDisplay)));
            // intValue truncates, so 3.5 is stored as 3.
            Constants.SBF73DeviceConfiguration.setUserDetectionLimits(weightLimitDisplay.intValue());
            log.debug(TAG + "WeightThreshold => " + Double.toString(WeightLimitDisplay));

            //decimal
            double mininumFatDisplay = ((float) ((settingData[7] << 8) & 0xFF00) + (settingData[6] & 0x00FF)) / 10f;
            // Stored as body fat on the saved scale user, which must therefore be non-null here.
            Constants.currentSBF73User.setBf(mininumFatDisplay);
            busEventInstance.post(new GetScaleSetting(scaleUnit, mininumFatDisplay, weightLimitDisplay.intValue()));
        }
    }

    /**
     * Clears the previous stored user first, then puts the new index and code on both the shared
     * user and the saved scale user before saving, so the saved records carry them.
     */
    @Override
    public void createUserResponse(int userIndex, int userIdentificationCode, int responseValue)
    {
        removeUserDataFromApp();
        Constants.currentCommonUser.setUserIndex(userIndex);
        Constants.currentCommonUser.setConsentCode(userIdentificationCode);
        Constants.currentSBF73User.setUserIndex(userIndex);
        Constants.currentSBF73User.setConsentCode(userIdentificationCode);
        receiveUCpCodeResponse();
        busEventInstance.post(new CreateNewUserResponse(userIndex, userIdentificationCode, responseValue, "SBF73"));
    }


    @Override
    public void writeDataSuccess()
    {
        busEventInstance.post(new WriteUserDataSuccess());
        // A consent check was waiting for this write, so success is reported once and the flag
        // cleared to prevent a second report.
        if(isCheckUserData)
        {
            isCheckUserData = false;
            busEventInstance.post(new CheckAssignUserStatus(true, "SBF73"));
        }
    }

    @Override
    public void writeScaleDataSuccess()
    {
        busEventInstance.post(new CloseDialog(true));
    }

    /**
     * The service reports the disconnect: the status is saved and posted, a disconnect event
     * follows, and the service is stopped.
     */
    @Override
    public void disconnectDeviceSBF73()
    {
        updateConnectionStatus(false);
        busEventInstance.post(new DisConnectDevice("SBF73"));
        stopService();
    }

    /**
     * The preference keeps the last known state for screens that read it later; the status is also
     * posted on the notification bus.
     */
    public void updateConnectionStatus(boolean isConnected)
    {
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectionStatusSBF73", isConnected);
            editor.apply();
        }

        ScaleConnectionStatus connectionStatus = new ScaleConnectionStatus(isConnected);
        BleApi.getNotificationInstance().post(connectionStatus);
    }

    @Override
    public void receivedMeasurement(ArrayList<ReceivedMeasurementPackage> measurementPackage)
    {
        Log.d(TAG, " Robin - inside receivedMeasurement : ");
        insertMeasurement(measurementPackage);
    }

    /**
     * Runs on the UI thread so that reconnectService, reached for state 4, creates its Handler on
     * the main looper and dialogs can be shown.
     */
    @Override
    public void takeMeasurementResponse(int state)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                takeCustomMeasurementResponse(state);
            }
        });
    }


    /**
     * responseValue 1 means the code was accepted; 5 posts a failed assignment; other values are
     * only logged.
     */
    @Override
    public void receiveUCPCodeResponse(int responseValue, byte[] bytes)
    {
        log.debug("ResponseValue PIN ResponseValue => " + responseValue);
        log.debug(TAG + " : =>  receiveUcpConsentCodeResponse : responseValue => " + responseValue);
        if (responseValue == 1)
        {
            isCheckUserData = true;
            // From the settings flow the scale profile is compared with the app profile; otherwise
            // the scale's change increment is read, which continues in getDbIncrement.
            if (BleConstants.currentScaleOperation == ScaleCurrentOperation.OperationFromSettings.getScaleCurrentOperation())
            {
                checkUserData();
            }
            else
            {
                if (isForWrongConsentCode)
                {
                    // The typed PIN, stored on the shared user by reconnectService, is now known
                    // to be correct and is copied to the saved user.
                    Constants.currentSBF73User.setConsentCode(Constants.currentCommonUser.getConsentCode());
                }
                readDb();
            }
        }
        else if (responseValue == 5)
        {
            busEventInstance.post(new CheckAssignUserStatus(false, "SBF73"));
        }
    }

    @Override
    public void getDbIncrement(int dbIncrement)
    {
        CheckUserDataMisMatch(dbIncrement);
    }

    /**
     * The service reports its binding. isStartServiceCalled is updated after afterServiceUnbind,
     * because that method only clears state while the old value is still true.
     */
    @Override
    public void serviceStatus(boolean status)
    {
        isBindService = status;
        if (!isBindService)
        {
            afterServiceUnbind();
        }
        isStartServiceCalled = status;
    }

    /**
     * Compares the scale's change increment with the saved user's. A difference opens a dialog to
     * update the app, update the scale or cancel; equal values go straight to finishing a pending
     * typed PIN or consent check.
     */
    public void CheckUserDataMisMatch(final int dbIncrement)
    {
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    busEventInstance.post(new RefreshScaleDataComplete());
                    // From here the shared user and the saved user are the same object, so later
                    // setters on the shared user also change the saved user.
                    Constants.currentCommonUser = Constants.currentSBF73User;
                    // Example: the scale reports 3 while the saved user holds 2, so the dialog
                    // opens; with 2 on both sides nothing is shown.
                    if (dbIncrement != Constants.currentSBF73User.getDatabaseChangeIncrement())
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View updateScaleLayout = null;
                        updateScaleLayout = inflater.inflate(R.layout.alert_scale_update_data, null);
                        alertDialogBuilder.setView(updateScaleLayout);
                        TextView tvUpdateApp = (TextView) updateScaleLayout.findViewById(R.id.update_app);
                        TextView tvUpdateScale = (TextView) updateScaleLayout.findViewById(R.id.update_scale);
                        TextView tvCancel = (TextView) updateScaleLayout.findViewById(R.id.cancel);
                        dismiss(alertDialog);
                        alertDialog = alertDialogBuilder.create();
                        tvUpdateApp.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                dismiss(alertDialog);
                                // Takes the scale's increment and the profile parsed from the user
                                // list, then saves, which also reports a pending consent check.
                                Constants.currentCommonUser.setDatabaseChangeIncrement(dbIncrement);
                                if (deviceClientDetails != null)
                                {
                                    Constants.currentCommonUser.setGender(deviceClientDetails.getGender());
                                    Constants.currentCommonUser.setActivityLevel(deviceClientDetails.getActivityLevel());
                                    Constants.currentCommonUser.setHeight(deviceClientDetails.getHeight());
                                    Constants.currentCommonUser.setInitial(deviceClientDetails.getInitial());
                                    Constants.currentCommonUser.setDob(deviceClientDetails.getDob());
                                    insertIntoDeviceClientDetails(Constants.currentCommonUser);
                                }
                            }
                        });

                        tvUpdateScale.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                dismiss(alertDialog);
                                // Writes the app profile to the scale; writeDataSuccess then
                                // reports a pending consent check.
                                sbf73ScaleService.writeUserData(Constants.currentCommonUser.getInitial(), Constants.currentCommonUser.getHeight(), Constants.currentCommonUser.getGender(), Constants.currentCommonUser.getActivityLevel(), Constants.currentCommonUser.getDob(), Constants.currentCommonUser.getDatabaseChangeIncrement());
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View arg0)
                            {
                                dismiss(alertDialog);
                                // A typed PIN is saved even on cancel; otherwise a pending consent
                                // check is reported as successful.
                                if (isForWrongConsentCode)
                                {
                                    isForWrongConsentCode = false;
                                    insertIntoDeviceClientDetails(Constants.currentCommonUser);
                                }
                                else if(isCheckUserData)
                                {
                                    isCheckUserData = false;
                                    busEventInstance.post(new CheckAssignUserStatus(true, "SBF73"));
                                }
                            }
                        });

                        show(alertDialog);
                    }
                    else
                    {
                        if (isForWrongConsentCode)
                        {
                            isForWrongConsentCode = false;
                            insertIntoDeviceClientDetails(Constants.currentCommonUser);
                        }
                        else if(isCheckUserData)
                        {
                            isCheckUserData = false;
                            busEventInstance.post(new CheckAssignUserStatus(true, "SBF73"));
                        }
                    }
                }
            });
        }
        else
        {
            log.debug(TAG + " CheckUserDataMisMatch activity " + activity);
        }
    }

    /**
     * Parses settings and reference weight, adds battery level and versions, keeps the user count
     * seen in the user list, saves the configuration and posts completion.
     */
    @Override
    public void getScaleInfo(byte[] settingData, byte[] refWeight, String info, int batteryLevel, String firmwareRevision, String softwareRevision)
    {
        getScaleSetting(settingData);
        getRefWeight(refWeight);
        Constants.SBF73DeviceConfiguration.setBetteryLevel(batteryLevel);
        // Both revision strings must parse as decimal numbers, since Double.parseDouble throws on
        // anything else.
        Constants.SBF73DeviceConfiguration.setFirmwareVersion((float) Double.parseDouble(firmwareRevision));
        Constants.SBF73DeviceConfiguration.setScaleVersion((float) Double.parseDouble(softwareRevision));
        if (activity != null)
        {
            BleUtilities.writeDetailLogs(activity, TAG + " getScaleInfo ", " : receivedFirmwareRevisionString : " + firmwareRevision + " : FirmwareVersion : " + Constants.SBF73DeviceConfiguration.getFirmwareVersion() + " : receivedSoftwareRevisionString : " + softwareRevision + " : ScaleVersion : " + Constants.SBF73DeviceConfiguration.getScaleVersion(), 0, true);
        }
        else
        {
            log.info(TAG + " : receivedFirmwareRevisionString : " + firmwareRevision + " : FirmwareVersion : " + Constants.SBF73DeviceConfiguration.getFirmwareVersion() + " : receivedSoftwareRevisionString : " + softwareRevision + " : ScaleVersion : " + Constants.SBF73DeviceConfiguration.getScaleVersion());
        }
        // The user count from the last user list is kept only when positive, so a zero does not
        // overwrite a stored count.
        if (Constants.CommonDeviceConfiguration != null && Constants.CommonDeviceConfiguration.getNoOfUsers() > 0)
        {
            Constants.SBF73DeviceConfiguration.setNoOfUsers(Constants.CommonDeviceConfiguration.getNoOfUsers());
        }
        insertDeviceClientRelationShip(Constants.SBF73DeviceConfiguration);
        busEventInstance.post(new GetScaleInfo());
    }

    @Override
    public void userDeleteFromScaleResponse()
    {
        busEventInstance.post(new UserDeleteFromScale("SBF73"));
    }

    private void readDb()
    {
        // The service replies through getDbIncrement.
        sbf73ScaleService.readDBIncrement();
    }

    private void getRefWeight(byte[] refWeihgt)
    {
        // Raw little-endian units of 5 g. Example: raw 14000 gives 14000 / 1000 * 5 * 1000 = 70000
        // g, rounded and divided by 1000 to 70.0 kg. The value is only logged.
        double weight = ((double) (((refWeihgt[1] << 8) & 0xFF00) + (refWeihgt[0] & 0x00FF)) / 1000) * 5 * 1000;
        double ReferWeight = Math.round(weight) / 1000.0;
        log.debug(TAG + "ReferWeight => " + Double.toString(ReferWeight) + " kg");
    }

    /**
     * Set when a consent code is accepted. Cleared by whichever of writeDataSuccess,
     * insertIntoDeviceClientDetails or the mismatch dialog's cancel reports success first, so
     * CheckAssignUserStatus(true) is posted once per check.
     */
    private boolean isCheckUserData;
    /**
     * Checks the user's initial, date of birth, height and gender against the profile data of the app
     */
    private void checkUserData()
    {
        // Reset to 1 before the comparison, so a save from either button stores increment 1.
        Constants.currentCommonUser.setDatabaseChangeIncrement(1);
        // An empty initial is filled from the saved scale user, together with its activity level.
        if ((TextUtils.isEmpty(Constants.currentCommonUser.getInitial())) && Constants.currentSBF73User != null && !TextUtils.isEmpty(Constants.currentSBF73User.getInitial()))
        {
            Constants.currentCommonUser.setInitial(Constants.currentSBF73User.getInitial());
            Constants.currentCommonUser.setActivityLevel(Constants.currentSBF73User.getActivityLevel());
        }
        // Gender, date of birth and height must all equal the app profile for a direct save; any
        // difference asks the user which side to keep.
        if (Constants.Gender == Constants.currentCommonUser.getGender() && Constants.DOB != null && Constants.DOB.equals(Constants.currentCommonUser.getDob()) && Constants.HeightCM == Constants.currentCommonUser.getHeight())
        {
            insertDeviceClientdetails(Constants.DOB, Constants.HeightCM, Constants.Gender);
        }
        else
        {
            // Closes the caller's progress dialog before the question is shown.
            busEventInstance.post(new CloseDialog());
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View updateScaleLayout = null;

                    updateScaleLayout = inflater.inflate(R.layout.alert_scale_wrong_data, null);
                    alertDialogBuilder.setView(updateScaleLayout);

                    TextView tvOK = (TextView) updateScaleLayout.findViewById(R.id.ok);
                    TextView tvCancel = (TextView) updateScaleLayout.findViewById(R.id.cancel);
                    // A local dialog, not the field, so other dialogs do not dismiss it; only its
                    // own buttons close it.
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    tvOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            dismiss(alertDialog);
                            // For write user data
                            writeUserData(Constants.currentCommonUser.getInitial(), Constants.HeightCM, Constants.Gender, Constants.currentCommonUser.getActivityLevel(), Constants.DOB, Constants.currentCommonUser.getDatabaseChangeIncrement());
                        }
                    });

                    tvCancel.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            dismiss(alertDialog);
                            // Cancel keeps the values already on the shared user and saves them
                            // without writing to the scale.
                            insertDeviceClientdetails(Constants.currentCommonUser.getDob(), Constants.currentCommonUser.getHeight(), Constants.currentCommonUser.getGender());
                        }
                    });

                    alertDialog.setCancelable(false);
                    show(alertDialog);
                }// End run
            });// End activity.runOnUiThread
        }
    }

    /**
     * Insert-or-update keyed on user id and device id: an existing row keeps its id and source.
     * The global is reloaded from the database afterwards so it carries the saved id.
     */
    public void insertDeviceClientRelationShip(DeviceClientRelationship SBF73DeviceConfig)
    {
        SBF73DeviceConfig.setDeviceName("SBF73");
        SBF73DeviceConfig.setDeviceId(Enumeration.Device.SBF73.getValue());
        // When called from getScaleInfo the argument and the global are the same object, so this
        // reassigns the same RSSI.
        SBF73DeviceConfig.setRssi(Constants.SBF73DeviceConfiguration.getRssi());
        SBF73DeviceConfig.setUserId(Constants.USER_ID);

        DeviceClientRelationship device = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, SBF73DeviceConfig.getDeviceId());
        if (device == null)
        {
            deviceDataHelper.insertIntoDeviceClientRelationship(SBF73DeviceConfig);

        }
        else
        {
            SBF73DeviceConfig.setId(device.getId());
            SBF73DeviceConfig.setSource(device.getSource());
            deviceDataHelper.updateDeviceClientRelationship(SBF73DeviceConfig);
        }
        Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
    }

    /**
     * Puts the profile on the shared user and saves the relationship, UUID and details record.
     */
    public void insertDeviceClientdetails(String dob, int height, int gender)
    {
        Constants.currentCommonUser.setDob(dob);
        Constants.currentCommonUser.setHeight(height);
        Constants.currentCommonUser.setGender(gender);
        receiveUCpCodeResponse();
    }

    public void takeCustomMeasurementResponse(int state)
    {
        // States 2 and 3 are forwarded; 4 reconnects with the saved index and code; 17 reports an
        // unknown measurement; other states are ignored.
        switch (state)
        {
            case 2:
            case 3:
                busEventInstance.post(new TakeMeasurementResponse(state));
                break;
            case 4:
            {
                if (Constants.currentSBF73User != null)
                {
                    reconnectService(Constants.currentSBF73User.getUserIndex(), Constants.currentSBF73User.getConsentCode(), "takeCustomMeasurementResponse");
                }
                break;
            }
            case 17:
            {
                busEventInstance.post(new GetUnknownMeasurement("SBF73"));
                break;
            }
        }
    }

    /**
     * Restart starts a reference measurement on the scale; Cancel only closes the dialog.
     */
    public void showRestartScaleDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.Scale_initial_measurement))
                .setMessage(activity.getResources().getString(R.string.Scale_initialMeasurement_Message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.Scale_Restart), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dismiss(alertDialog);
                takeRefMeasurement();
            }

        });
        alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.CrashDialog_CancelButton), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The DialogInterface passes through dismiss's type checks, so the dialog is
                // closed like any other.
                dismiss(dialog);
            }
        });
        dismiss(alertDialog);
        alertDialog = alertDialogBuilder.create();
        show(alertDialog);
    }

    /**
     * Saves received measurements with the saved user's activity level. Only when at least one row
     * is saved are the screens refreshed and ReceivedMeasurement posted; an empty list does
     * nothing. ReceivedMeasurement is posted from the calling thread and may arrive before the
     * UI-thread runnable runs.
     */
    private void insertMeasurement(ArrayList<ReceivedMeasurementPackage> scalePackageData)
    {
        recordCount = 0;
        if (scalePackageData.size() > 0)
        {

            log.debug(TAG + "Insert Mea");

            recordCount = scaleDataHelper.insertMeasurementReceivedByScale(Constants.currentSBF73User.getActivityLevel(), scalePackageData, Enumeration.Device.SBF73.getValue());

            if (activity != null && recordCount > 0)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        log.debug("SBF73ScaleService" + "Insert Data" + recordCount);
                        broadcastUpdateWeightOverview("UpdateWeightOverview");
                        OverviewDataUpdateEvent event = new OverviewDataUpdateEvent();
                        event.setScaleDataUpdated(true);
                        BleApi.getNotificationInstance().post(event);
                        BleApi.getNotificationInstance().post(new UpdateScaleGuageEvent());
                        BleApi.getNotificationInstance().post(new UpdateScalePortraitGraphEvent());
                        BleApi.getNotificationInstance().post(new UpdateScaleDataTableEvent());
                        // Global flags tell weight screens not subscribed to the events to reload
                        // their graphs and gauge.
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
     * Sends an intent with the given action carrying the ids of stored scale measurements.
     */
    private void broadcastUpdateWeightOverview(String action)
    {
        final Intent intent = new Intent(action);
        ArrayList<Integer> foundGewichtIds = scaleDataHelper.getScaleMeasurementIds();
        intent.putIntegerArrayListExtra("MeasurementsId", foundGewichtIds);
        activity.sendBroadcast(intent);
    }

    /**
     * Saves the scale relationship as trusted, then prepares deviceData and assigns its UUID. The
     * address comes from the saved configuration when it has an id and udid, otherwise from the
     * scan result.
     */
    private void receiveUCpCodeResponse()
    {
        DeviceClientRelationship deviceClientRelationship = new DeviceClientRelationship();
        if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.getId() > 0 && Constants.SBF73DeviceConfiguration.getUdid() != null)
        {
            sharedPreferences.edit().putString("SBF73MACAddress", Constants.SBF73DeviceConfiguration.getUdid()).apply();
            deviceClientRelationship = Constants.SBF73DeviceConfiguration;
        }
        else if (Constants.CommonDeviceConfiguration != null && Constants.CommonDeviceConfiguration.getUdid() != null)
        {
            sharedPreferences.edit().putString("SBF73MACAddress", Constants.CommonDeviceConfiguration.getUdid()).apply();
            deviceClientRelationship.setRssi(Constants.CommonDeviceConfiguration.getRssi());
        }
        // Read back from preferences, so with neither source available the previously saved
        // address is used, or null if none.
        deviceClientRelationship.setUdid(sharedPreferences.getString("SBF73MACAddress", null));
        deviceClientRelationship.setDeviceName("SBF73");
        deviceClientRelationship.setDeviceId(Enumeration.Device.SBF73.getValue());
        deviceClientRelationship.setUserId(Constants.USER_ID);
        deviceClientRelationship.setTrusted(true);
        deviceClientRelationship.setIsDeleted(false);
        DeviceClientRelationship device = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, deviceClientRelationship.getDeviceId());
        if (device == null)
        {
            deviceDataHelper.insertIntoDeviceClientRelationship(deviceClientRelationship);
        }
        else
        {
            deviceClientRelationship.setId(device.getId());
            deviceClientRelationship.setSource(device.getSource());
            deviceDataHelper.updateDeviceClientRelationship(deviceClientRelationship);
        }

        // Reloaded so deviceData links to the database id of the row just saved.
        Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
        deviceData.setDeviceClientRelationshipId(Constants.SBF73DeviceConfiguration.getId());
        deviceData.setInitial(Constants.currentCommonUser.getInitial());
        deviceData.setActivityLevel(Constants.currentCommonUser.getActivityLevel());
        checkUUIDAndInsertDeviceClientDetail(deviceData);
    }

    /**
     * Chooses a UUID for the new details record. Guests and offline users get a local number;
     * online users without a local UUID ask the server, and saving then happens in GetMaxUuidTask.
     */
    private void checkUUIDAndInsertDeviceClientDetail(DeviceClientDetails deviceDetail)
    {
        long maxUUID = 0;
        List<DeviceClientDetails> deviceClientDetails = new ArrayList<DeviceClientDetails>();
        deviceClientDetails = Constants.SBF73DeviceConfiguration.getUsersOnDevices();
        int localUUID = deviceDataHelper.GetUuidIfAlreadyExists(Constants.USER_ID);
        if (Constants.IS_GUEST)
        {
            // Guest UUIDs start at 101 and move past each stored UUID at or above the candidate
            // and below 999, in one pass. Example: stored 105 then 101 give 106.
            if (localUUID == 0)
            {
                maxUUID = 101;
                for (DeviceClientDetails userData : deviceClientDetails)
                {
                    if (userData.getUuid() >= maxUUID && userData.getUuid() < 999)
                    {
                        maxUUID = userData.getUuid() + 1;
                    }
                }
            }
            else
            {
                // A known local UUID is raised by one for each stored entry equal to the current
                // candidate, until no entry equals it. Example: local 5, stored 6 and 5 give 7.
                maxUUID = Utilities.firstFreeUuid(localUUID, deviceClientDetails);
            }
            deviceDetail.setOfflineUser(true);
            deviceDetail.setUuid(maxUUID);
            insertIntoDeviceClientDetails(deviceDetail);
        }
        else
        {
            if (haveInternet())
            {

                // No local UUID while online: the record is saved only after CheckSyncVersion and
                // GetMaxUuidTask return, using the deviceData field.
                if (localUUID == 0)
                {
                    deviceDetail.setOfflineUser(false);
                    if (activity != null)
                    {
                        destroyAsync(checkSyncVersion);
                        checkSyncVersion = (CheckSyncVersion) new CheckSyncVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                else
                {
                    // A known local UUID is reused as it is while online.
                    deviceDetail.setUuid(localUUID);
                    insertIntoDeviceClientDetails(deviceDetail);
                }
            }
            else
            {
                if (localUUID == 0)
                {
                    // Offline UUIDs for signed-in users start at 1001 and move past each stored
                    // UUID at or above the candidate and below 9999. Example: stored 1001 and 1005
                    // give 1002, then 1006.
                    maxUUID = 1001;
                    for (DeviceClientDetails userData : deviceClientDetails)
                    {
                        if (userData.getUuid() >= maxUUID && userData.getUuid() < 9999)
                        {
                            maxUUID = userData.getUuid() + 1;
                        }
                    }
                }
                else
                {
                    maxUUID = Utilities.firstFreeUuid(localUUID, deviceClientDetails);
                }
                deviceDetail.setOfflineUser(true);
                deviceDetail.setUuid(maxUUID);
                insertIntoDeviceClientDetails(deviceDetail);
            }
        }
    }

    public boolean haveInternet()
    {
        return Utilities.isInternetTobeUsed(activity);
    }

    private GetMaxUuidTask getMaxUuidTask;

    /**
     * Reloads the configuration when it has no id, copies the shared user's profile, index and
     * code, then inserts or updates the single details row keyed on the relationship id. The
     * offline flag is set to true here on every path.
     */
    private void insertIntoDeviceClientDetails(DeviceClientDetails deviceDetail)
    {
        if (Constants.SBF73DeviceConfiguration != null && Constants.SBF73DeviceConfiguration.getId() <= 0)
        {
            Constants.SBF73DeviceConfiguration = deviceDataHelper.getDeviceClientRelationshipForUserId(Constants.USER_ID, Enumeration.Device.SBF73.getValue());
        }
        deviceDetail.setDob(Constants.currentCommonUser.getDob());
        deviceDetail.setDeviceClientRelationshipSource(Constants.SBF73DeviceConfiguration.getSource());
        deviceDetail.setHeight(Constants.currentCommonUser.getHeight());
        deviceDetail.setGender(Constants.currentCommonUser.getGender());
        deviceDetail.setOfflineUser(true);
        deviceDetail.setDatabaseChangeIncrement(Constants.currentCommonUser.getDatabaseChangeIncrement());
        deviceDetail.setInitial(Constants.currentCommonUser.getInitial());

        log.debug(TAG + " ScleUserActivity : insertIntoDeviceClientDetails");

        deviceDetail.setConsentCode(Constants.currentCommonUser.getConsentCode());
        deviceDetail.setUserIndex(Constants.currentCommonUser.getUserIndex());
        log.debug(TAG + " : insertIntoDeviceClientDetails");


        DeviceClientDetails existingDeviceDetail = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
        if (existingDeviceDetail == null || existingDeviceDetail.getId() == 0)
        {
            deviceDataHelper.insertIntoDeviceClientDetails(deviceDetail);
        }
        else
        {
            deviceDetail.setSource(existingDeviceDetail.getSource());
            deviceDetail.setId(existingDeviceDetail.getId());
            deviceDataHelper.updateDeviceClientDetails(deviceDetail);
        }
        // Reloaded so the global saved user carries the database id and source.
        Constants.currentSBF73User = deviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.SBF73DeviceConfiguration.getId());
        if(isCheckUserData)
        {
            isCheckUserData = false;
            busEventInstance.post(new CheckAssignUserStatus(true, "SBF73"));
        }
    }

    private CheckSyncVersion checkSyncVersion;
    private SharedPreferences scaleBatteriesSharedPreferences;

    /**
     * Cancelable notice with only an OK button; the title comes from the BLE library's resources.
     */
    private void showAlertMessage(String message)
    {
        AlertDialog.Builder alertDialogAlert = new AlertDialog.Builder(activity);
        alertDialogAlert.setTitle(activity.getResources().getString(com.dalnenor.bleapi.R.string.app_name));
        alertDialogAlert.setCancelable(true);
        alertDialogAlert.setMessage(message);
        alertDialogAlert.setPositiveButton(activity.getResources().getString(R.string.Common_btn_Ok), null);
        AlertDialog alert11 = alertDialogAlert.create();
        alert11.show();
    }

    /**
     * Cancels only tasks in the RUNNING state, with interruption; pending or finished tasks are
     * left alone.
     */
    public static void destroyAsync(AsyncTask... tasks)
    {
        if (tasks != null)
        {
            try
            {
                for (AsyncTask task : tasks)
                {
                    if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        task.cancel(true);
                    }
                }
            }
            catch (Exception e)
            {
                log.error(TAG, "destroyAsync", e);
            }
        }
    }

    /**
     * Asks the server whether the app's sync version matches. 7 means it matches and a UUID
     * request follows; 8 shows a mismatch message; 9 covers error replies containing a Message key
     * and exceptions.
     */
    private class CheckSyncVersion extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            try
            {
                String web_response = CheckSyncVersionService.callWebErvice();

                if (!web_response.contains("\"Message\""))
                {

                    // Boolean.valueOf is true only for the text "true", ignoring case, so any
                    // other reply without a Message key yields 8.
                    if (Boolean.valueOf(web_response))
                    {
                        return 7;
                    }
                    else if (!Boolean.valueOf(web_response))
                    {
                        return 8;
                    }
                    else
                    {
                        return 9;
                    }
                }
                else
                {
                    return 9;
                }

            }
            catch (Exception ex)
            {
                log.error(TAG + "_CheckSyncVersion - ", ex);

            }


            return 9;

        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (result == 8)
            {
                showAlertMessage(activity.getResources().getString(R.string.Synchronization_Version_NotMatched));

            }
            else if (result == 7)
            {
                getMaxUuidTask = new GetMaxUuidTask();
                getMaxUuidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if (result == 9)
            {
                showAlertMessage(activity.getResources().getString(R.string.ServerRequest_Msg_Failed));
            }
        }
    }

    /**
     * Gets an access token with the stored credentials, fetches the highest UUID when the account
     * is Valid, then expires the token. Deleted, InValid and Locked map to 4, 3 and 5, other
     * statuses to 6, and exceptions to -1.
     */
    private class GetMaxUuidTask extends AsyncTask<Long, Void, Integer>
    {

        @Override
        protected Integer doInBackground(Long... arg0)
        {
            String maxUuid;
            try
            {
                uuidReceivedFromServer = "";
                String Access_Token = "";

                Access_Token = synchronizationPreferences.getString("AccessToken_" + (Constants.USER_ID), "");

                String web_response = GetAccessTokenService.callWebErvice(getAccessTokenJsonData(true, Access_Token));

                AccessToken accessToken = new Gson().fromJson(web_response, AccessToken.class);
                if (accessToken.getUserStatus().equals("Valid"))
                {

                    Access_Token = accessToken.getAccessToken();
                    maxUuid = GetMaxUUIDfromUserDevicesService.callWebErvice(Access_Token);
                    uuidReceivedFromServer = maxUuid;
                    ExpireAccessTokenService.callWebErvice(getAccessTokenJsonData(false, Access_Token));
                }
                else
                {
                    if (accessToken.getUserStatus().equals("Deleted"))
                    {
                        return 4;
                    }
                    else if (accessToken.getUserStatus().equals("InValid"))
                    {
                        return 3;
                    }
                    else if (accessToken.getUserStatus().equals("Locked"))
                    {
                        return 5;
                    }
                    else
                    {
                        return 6;
                    }
                }

            }
            catch (Exception ex)
            {
                log.error(TAG + "_Error while getting maxuuid for scale user", ex);

            }
            return -1;
        }


        @Override
        protected void onPostExecute(Integer arg0)
        {
            // Only a non-empty server value is parsed as a long and saved on deviceData; a parse
            // failure is logged and nothing is saved.
            if (!uuidReceivedFromServer.equals(""))
            {
                try
                {
                    long uuid = Long.parseLong(uuidReceivedFromServer);
                    deviceData.setUuid(uuid);
                    insertIntoDeviceClientDetails(deviceData);
                }
                catch (Exception ex)
                {
                    log.debug(TAG, "Error while parsing uuid error : " + ex.getMessage());
                }

            }
        }
    }

    /**
     * Builds the token JSON by string concatenation. For example, with isGetAccessToken false the
     * CurrentAccessToken field is added, which is the form used to expire the token.
     */
    String getAccessTokenJsonData(boolean isGetAccessToken, String AccessToken)
    {
        String accessTokenJsonData = "{\"UserName\":\"" + Constants.EMAIL_ID + "\",";

        accessTokenJsonData += "\"Password\":\"" + Constants.encryptedPassword + "\",";

        accessTokenJsonData += "\"FinalIdentifier\":\"" + Constants.FINAL_IDENTIFIER + "\",";

        accessTokenJsonData += "\"LoginPlatform\":\"Android\"";

        if (!isGetAccessToken)
        {
            accessTokenJsonData += ",\"CurrentAccessToken\":\"" + AccessToken + "\"";
        }

        accessTokenJsonData += "}";

        return accessTokenJsonData;
    }

    // asks the scale to display the consent code of an existing user
    public boolean showConsentCodeForExistingUser(int userIndex)
    {
       // Returns the service's result directly; the service must be bound, since it is used
       // without a null check.
       return sbf73ScaleService.showConsentCodeForExistingUser(userIndex);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public void removeFrgTillFrgName(){}
}
