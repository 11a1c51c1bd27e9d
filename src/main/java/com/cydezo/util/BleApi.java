package com.cydezo.util;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obbetia.connect.healthmanager.core.json.ASMeasurement;
import com.obbetia.connect.healthmanager.core.json.ASMeasurementDetail;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;
import com.obbetia.connect.healthmanager.core.json.ScaleMeasurement;
import com.obbetia.connect.healthmanager.core.json.SleepDetails;
import com.obbetia.connect.healthmanager.core.json.SleepMeasurements;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Enumeration.CVSDeviceId;
import com.obbetia.connect.healthmanager.core.util.Enumeration.DistanceUnit;
import com.obbetia.connect.healthmanager.core.util.Enumeration.GoalUnit;
import com.obbetia.connect.healthmanager.core.util.Enumeration.SleepType;
import com.obbetia.connect.healthmanager.data.datahelper.ActivitySensorDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.DeviceDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.GewichtDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.PulseDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SettingsDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.SleepDataHelper;
import com.obbetia.connect.healthmanager.data.datahelper.TemperatureDataHelper;
import com.dalnenor.bleapi.AdvertisementRecord;
import com.dalnenor.bleapi.BleConstants;
import com.dalnenor.bleapi.BleUtilities;
import com.dalnenor.bleapi.BloodPressureMeasurement;
import com.dalnenor.bleapi.BluetoothLeApi;
import com.dalnenor.bleapi.GlucoseMeasurements;
import com.dalnenor.bleapi.R;
import com.dalnenor.bleapi.TemperatureMeasurement;
import com.dalnenor.bleapi.TrustedDevice;
import com.dalnenor.bleapi.enums.POMeasurements;
import com.dalnenor.bleapi.enums.ReceivedBF800Command;
import com.dalnenor.bleapi.enums.SentBF800Command;
import com.dalnenor.bleapi.enums.WeightThreshold;
import com.dalnenor.bleapi.events.AS80DeviceConnectedSuccessfully;
import com.dalnenor.bleapi.events.AS80DeviceDisconnected;
import com.dalnenor.bleapi.events.AS80UserSettingSetSuccessfully;
import com.dalnenor.bleapi.events.ActivitySensorConnectionStatus;
import com.dalnenor.bleapi.events.ActivitySensorDataTransferStarted;
import com.dalnenor.bleapi.events.ActivitySensorDataTransfered;
import com.dalnenor.bleapi.events.AlarmSetSuccessfully;
import com.dalnenor.bleapi.events.AllInfoReceived;
import com.dalnenor.bleapi.events.AnotherScaleFound;
import com.dalnenor.bleapi.events.BF700ScaleFound;
import com.dalnenor.bleapi.events.BF70ScaleFound;
import com.dalnenor.bleapi.events.BF800ConnectionCompleted;
import com.dalnenor.bleapi.events.BM67DeviceConnected;
import com.dalnenor.bleapi.events.BM67DeviceDisconnected;
import com.dalnenor.bleapi.events.BM76DeviceBonded;
import com.dalnenor.bleapi.events.BM76DeviceConnected;
import com.dalnenor.bleapi.events.BM76DeviceDisconnected;
import com.dalnenor.bleapi.events.BM81DeviceBonded;
import com.dalnenor.bleapi.events.Bf800DeviceConnected;
import com.dalnenor.bleapi.events.Bf800DeviceDisconnected;
import com.dalnenor.bleapi.events.BloodpressureConnectionStatus;
import com.dalnenor.bleapi.events.DeviceDisconnected;
import com.dalnenor.bleapi.events.GetLiveWeight;
import com.dalnenor.bleapi.events.GetUsersList;
import com.dalnenor.bleapi.events.MeasurementCompleted;
import com.dalnenor.bleapi.events.MeasurementInsert;
import com.dalnenor.bleapi.events.MeasurementReceived;
import com.dalnenor.bleapi.events.ModuleVersionReceived;
import com.dalnenor.bleapi.events.PairingCompleted;
import com.dalnenor.bleapi.events.Po60DeviceDisconnected;
import com.dalnenor.bleapi.events.PoDeviceConnected;
import com.dalnenor.bleapi.events.PowerSavingMode;
import com.dalnenor.bleapi.events.PulseOxiDeviceBonded;
import com.dalnenor.bleapi.events.ReceivedRemoteTimeStamp;
import com.dalnenor.bleapi.events.SBF70ScaleFound;
import com.dalnenor.bleapi.events.SBM67DeviceBonded;
import com.dalnenor.bleapi.events.SBM67DeviceConnected;
import com.dalnenor.bleapi.events.SBM67DeviceDisconnected;
import com.dalnenor.bleapi.events.ScaleBatteriesEmpty;
import com.dalnenor.bleapi.events.ScaleBatteriesLow;
import com.dalnenor.bleapi.events.ScaleConnectionStatus;
import com.dalnenor.bleapi.events.ScaleDeviceFound;
import com.dalnenor.bleapi.events.ScanningStarted;
import com.dalnenor.bleapi.events.ScanningStopped;
import com.dalnenor.bleapi.events.TemperatureDeviceBonded;
import com.dalnenor.bleapi.events.TemperatureDeviceConnected;
import com.dalnenor.bleapi.events.TemperatureDeviceDisconnected;
import com.dalnenor.bleapi.events.UnknownMeasurementDeleted;
import com.dalnenor.bleapi.events.UnknownMeasurementReceived;
import com.dalnenor.bleapi.events.UnknownMeasurementsReceived;
import com.dalnenor.bleapi.events.UserCreated;
import com.dalnenor.bleapi.events.UserDeleted;
import com.dalnenor.bleapi.events.UserInfoReceived;
import com.dalnenor.bleapi.events.UserNotFoundOnScale;
import com.dalnenor.bleapi.events.UserUpdated;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.dalnenor.bleapi.interfaces.BleActivitySensorCallBacks;
import com.dalnenor.bleapi.interfaces.BleApiCallBacks;
import com.dalnenor.bleapi.interfaces.BleBloodPressureCallbacks;
import com.dalnenor.bleapi.interfaces.BlePulseOximeterCallBacks;
import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.dalnenor.bleapi.interfaces.BleTemperatureCallbacks;
import com.cydezo.healthcoach.bloodpressure.BleSBM67BloodPressureData;
import com.cydezo.healthcoach.events.OverviewDataUpdateEvent;
import com.cydezo.healthcoach.events.UpdateWeightLandscapeEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements all six library callback interfaces, so one object receives every device event. The
 * private constructor together with getInstance keeps a single instance, and the static mBleApi
 * field also lets UserListTimerTask reach it from the timer thread.
 */
public class BleApi implements BleApiCallBacks, BleScaleCallbacks, BleActivitySensorCallBacks, BleBloodPressureCallbacks, BlePulseOximeterCallBacks, BleTemperatureCallbacks {
    private static final String TAG = BleApi.class.getSimpleName();
    /**
     * SLF4J logger named "api_log". Many callbacks write the same text both here and to Logcat
     * through Log.d with TAG, so a changed message usually has to be changed in both places.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    private BluetoothLeApi mBluetoothLeApi = null;
    /**
     * Selects how scale callbacks react. BACKGROUND_MODE (0, the default) fetches measurements and
     * ends the session with forceDisconnect. SETTINGS_MODE (1) gathers users and auto-trusts
     * scales. OVERVIEW_MODE (2) connects only to the configured scale and asks for status again
     * when no measurements remain. A value other than these three matches none of the mode checks,
     * and in didGetUserInfoOfInitials it leads to a UserInfoReceived event instead.
     */
    private int currentScaleDataTransferMode = 0;
    public static final int BACKGROUND_MODE = 0;
    public static final int SETTINGS_MODE = 1;
    public static final int OVERVIEW_MODE = 2;

    /**
     * Values for currentActivityTransferMode, set through setAS80TransferMode. Only
     * ACTIVITY_SETTINGS_MODE changes what onAsDeviceFound does: in that mode a sensor can be
     * adopted when no MAC address is stored yet.
     */
    public static final int ACTIVITY_BACKGROUND_MODE = 0;
    public static final int ACTIVITY_SETTINGS_MODE = 1;

    private DeviceDataHelper mDeviceDataHelper = null;
    private GewichtDataHelper mScaleDataHelper = null;
    private SettingsDataHelper mSettingsDataHelper = null;
    private ActivitySensorDataHelper mActivitySensorDataHelper = null;
    private SleepDataHelper mSleepDataHelper = null;

    private SharedPreferences sharedPreferences = null;
    /**
     * Two separate preference files. CONNECTION_PREFERENCES receives the last-connection details
     * written for each device family. SCALE_BATTERIES is read for the ScaleBattriesMsgShowAlready
     * flag; once that flag is set, it suppresses every battery warning in this class.
     */
    private SharedPreferences scaleBatteriesSharedPreferences = null;

    public static final String CONNECTION_PREFERENCES = "ConnectionPreferences";
    public static final String SCALE_BATTERIES = "ScaleBatteriesPreferences";

    private int currentActivityTransferMode = ACTIVITY_BACKGROUND_MODE;
    /**
     * Position of the next step record in didGetStepData. didAlarmSetSuccessfully resets it to 0
     * before it requests step data, and each didGetStepData call advances it by one before it
     * decodes its record.
     */
    private int index = 0;
    /**
     * Static list of the scales known to this process. updateTrustedList rebuilds it from the
     * library's trusted list, processFoundScaleDevice updates it in place, and didConnect and
     * pairingCompletedForScale look entries up by address. Entries are matched by udid (the MAC
     * address), so processFoundScaleDevice keeps one entry per address.
     */
    public static List<DeviceClientRelationship> allScaleList = new ArrayList<DeviceClientRelationship>();
    /**
     * Static list of the stored device-client relationships for Constants.USER_ID. getInstance
     * fills it once for three device ids, and scaleFoundWithname reloads it only when it is empty.
     * pairingCompletedForScale checks it so that it does not insert a relationship for an address
     * that is already listed.
     */
    public static List<DeviceClientRelationship> allDevicesForCurrentUser = new ArrayList<DeviceClientRelationship>();
    /**
     * Counts of the step and sleep records still to transfer in the current activity-sensor
     * session. didGetActivityDataForToday clamps them, and didGetStepData and
     * didAlarmSetSuccessfully compare against them to decide when to store records, request sleep
     * data or disconnect.
     */
    public static int totalNoOfSleep = 0;
    public static int totalNoOfStep = 0;

    /**
     * Thresholds applied to a sleep sample's byte value in didGetSleepMeasurements. A value below
     * 16 counts as deep sleep, 16 to 31 as light sleep, and 32 or more as awake.
     */
    public static final int DEEPSLEEP = 16;
    public static final int LIGHTSLEEP = 32;

    /**
     * Set when didGetUUIDsListOfUsers runs. UserListTimerTask keeps requesting the user list only
     * while this flag is false. Within this class it is only ever assigned true.
     */
    public static boolean IsUserListReceived = false;
    /**
     * Timer and task behind the repeating user-list request: scheduleTimer starts them and
     * stopTimer cancels them. Both fields are static, so they are shared by everything that uses
     * this class.
     */
    private static UserListTimerTask mUserListTimerTask = null;
    private static Timer mTimer = null;
    /**
     * Id of the ongoing "Connected." notification. didConnect posts under this id and
     * didDisconnect cancels the same id, so a second scale connection replaces the notification
     * rather than adding another.
     */
    public static final int NOTIFICATION_ID = 10000;


    private TemperatureDataHelper mTemperatureDataHelper = null;

    /**
     * Activity records collected during one sensor session. didGetActivityDataForToday replaces
     * the list with a fresh one that holds today's partial record. didGetStepData then appends one
     * record per past day. The whole list is inserted when the last step record arrives or, if
     * there are no step records, in didAlarmSetSuccessfully.
     */
    private ArrayList<ASMeasurement> activityMeasurementsDataArray = new ArrayList<ASMeasurement>();
    private BleSBM67BloodPressureData bleBloodPressureData = null;

    /**
     * Singleton state kept in static fields: the instance, the event bus, the class names already
     * registered on the bus, the latest Context passed to getInstance, and a Handler on that
     * context's main looper that runs every delayed command.
     */
    private static BleApi mBleApi = null;
    private static Bus mNotification = null;
    private static ArrayList<String> notificationClasses = new ArrayList<>();
    private static Context mContext = null;
    private static Handler mHandler = null;
    /**
     * Stops a second forceConnect from being issued while one is pending. scaleFoundWithname and
     * forceConnect set it to true. forceDisconnect, disconnectDevice and didDisconnect clear it,
     * so the next advertisement can start a new connection.
     */
    private boolean isFirstTime = false;

    /**
     * Builds the data helpers, asks DeviceDataHelper for the service lists of five device
     * categories, and hands them to a new BluetoothLeApi. A BleNotEnableException or
     * BleNotSupportedException thrown on the way propagates to getInstance before mBleApi is
     * assigned, so the next getInstance call tries again from scratch.
     */
    private BleApi(Context context) throws BleNotEnableException, BleNotSupportedException {
        mContext = context;
        // The Handler is bound to the main looper, so every postDelayed command in this class runs
        // on the main thread, whichever thread delivered the library callback.
        mHandler = new Handler(mContext.getMainLooper());
        sharedPreferences = context.getSharedPreferences(CONNECTION_PREFERENCES, Context.MODE_PRIVATE);
        scaleBatteriesSharedPreferences = context.getSharedPreferences(SCALE_BATTERIES, Context.MODE_PRIVATE);
        mDeviceDataHelper = new DeviceDataHelper(context);
        mScaleDataHelper = new GewichtDataHelper(context);
        mSettingsDataHelper = new SettingsDataHelper(context);
        mActivitySensorDataHelper = new ActivitySensorDataHelper(context);
        mSleepDataHelper = new SleepDataHelper(context);
        mTemperatureDataHelper = new TemperatureDataHelper(context);
        // The lists are fetched in the order scale, blood pressure, activity, pulse oximeter,
        // temperature, but are passed to BluetoothLeApi in a different parameter order below. Keep
        // that order in mind when adding a category.
        ArrayList<String> arrayListBluetoothServices = mDeviceDataHelper.getObbetiaDevices(3); //Scale
        ArrayList<String> arrayListBluetoothServicesBloodPressure = mDeviceDataHelper.getObbetiaDevices(4);
        ArrayList<String> arrayListBluetoothServicesActivity = mDeviceDataHelper.getObbetiaDevices(1); //Activity Sensor
        ArrayList<String> arrayListBluetoothServicesPulseOximeter = mDeviceDataHelper.getObbetiaDevices(6); //Pulse oximeter
        ArrayList<String> arrayListBluetoothServicesTemperature = mDeviceDataHelper.getObbetiaDevices(7); //Temperature


        // Glucose gets an empty service list, and the glucose callbacks at the end of this class
        // do nothing.
        ArrayList<String> serviceUuidsForGlucose = new ArrayList<String>();
        mBluetoothLeApi = new BluetoothLeApi(context, arrayListBluetoothServices,
                arrayListBluetoothServicesActivity, arrayListBluetoothServicesBloodPressure, serviceUuidsForGlucose,
                arrayListBluetoothServicesPulseOximeter, arrayListBluetoothServicesTemperature);
        // These listeners are registered before updateTrustedList runs and before any scan starts,
        // so the library has a listener in place for every reply that the commands below produce.
        mBluetoothLeApi.setBleApiCallbacksListener(this);
        mBluetoothLeApi.setBleScaleCallBacksListener(this);
        mBluetoothLeApi.setBleActivitySensorCallBacksListener(this);
        mBluetoothLeApi.setBleBloodPressureCallBacksListener(this);
        mBluetoothLeApi.setBlePulseOximeterCallBacksListener(this);
        mBluetoothLeApi.setBleTemperatureCallBacksListener(this);
        // Seeds allScaleList from the library's trusted list so that the first advertisements can
        // be matched by address.
        updateTrustedList();
    }

    /**
     * Returns the shared instance and creates it on first use. mContext is overwritten on every
     * call, even when the instance already exists, so later callbacks use the most recent Context
     * for system services and notifications. allDevicesForCurrentUser is filled only when the
     * instance is created, so it reflects the user id that was current at that moment.
     */
    public static BleApi getInstance(Context context) throws BleNotEnableException, BleNotSupportedException {
        mContext = context;
        if (mBleApi == null) {
            mBleApi = null;
            mBleApi = new BleApi(context);
            allDevicesForCurrentUser.addAll(mBleApi.mDeviceDataHelper.getAllDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.BF70.getValue()));
            allDevicesForCurrentUser.addAll(mBleApi.mDeviceDataHelper.getAllDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.PO60.getValue()));
            allDevicesForCurrentUser.addAll(mBleApi.mDeviceDataHelper.getAllDeviceClientRelationshipForUserId(Constants.USER_ID, CVSDeviceId.SBF70.getValue()));

        }
        return mBleApi;
    }

    /**
     * Creates the Otto Bus lazily with ThreadEnforcer.ANY. Events may then be posted from library,
     * Timer or main threads and are handed to subscribers on the posting thread. Creating the bus
     * also resets notificationClasses, which keeps the registration record in step with the bus it
     * describes.
     */
    public static Bus getNotificationInstance() {
        if (mNotification == null) {
            mNotification = new Bus(ThreadEnforcer.ANY);
            notificationClasses = new ArrayList<>();
        }
        return mNotification;
    }

    /**
     * Registration is keyed by class name, not by instance. A second object of a class that is
     * already registered is skipped, so only the first instance of each class receives events
     * until it is unregistered.
     */
    public static void registerForNotifications(Object object) {
        if (!notificationClasses.contains(object.getClass().getName())) {
            getNotificationInstance().register(object);
            notificationClasses.add(object.getClass().getName());
        }
    }

    /**
     * Removal is keyed by class name as well. The object passed here is the one removed from the
     * bus, while the guard only compares its class name with the names recorded at registration.
     */
    public static void unRegisterForNotifications(Object object) {
        if (notificationClasses.contains(object.getClass().getName())) {
            getNotificationInstance().unregister(object);
            notificationClasses.remove(object.getClass().getName());
        }
    }

    /**
     * Scanning is skipped while BleConstants.mIsDeviceConnected is set. forceDisconnect and
     * disconnectDevice clear that flag, so scanning can start again after either of them.
     */
    public void startScanning() {
        if (!BleConstants.mIsDeviceConnected) {
            mBluetoothLeApi.startScanningDevices();
        }
    }

    public void stopScanning() {
        mBluetoothLeApi.stopScanningDevices();
    }

    public int getScaleDataTransferMode() {
        return currentScaleDataTransferMode;
    }

    public void setScaleDataTransferMode(int transferMode) {
        this.currentScaleDataTransferMode = transferMode;
    }

    /**
     * Returns whatever GATT connection the library currently holds. This class does not track that
     * connection itself.
     */
    public BluetoothGatt getActiveBluetoothDevice() {
        return mBluetoothLeApi.getActiveBluetoothGatt();
    }

    /**
     * Rebuilds allScaleList from the library's trusted devices. Every entry starts trusted and out
     * of range, and its device id is looked up from its name (0 when the name's category is
     * neither BF70 nor SBF70). Because the list is cleared first, the in-range, pairing and
     * measurement flags gathered by processFoundScaleDevice are lost until the scales advertise
     * again. BF700ScaleFound is posted only when the selected device is one of the two scale ids.
     */
    public void updateTrustedList() {
        log.debug("updateTrustedList");
        allScaleList.clear();
        List<TrustedDevice> trustedList = mBluetoothLeApi.getTrustedList();
        for (TrustedDevice td : trustedList) {
            DeviceClientRelationship details = new DeviceClientRelationship();
            details.setDeviceName(td.getDeviceName());
            details.setDeviceId(getCurrentScaleDeviceId(td.getDeviceName()));
            details.setUdid(td.getDeviceMacAddress());
            details.setTrusted(true);
            details.setInRange(false);
            allScaleList.add(details);
        }

        if (Constants.currentDeviceId == CVSDeviceId.BF70.getValue() || Constants.currentDeviceId == CVSDeviceId.SBF70.getValue()) {
            BF700ScaleFound bf700ScaleFound = new BF700ScaleFound();
            getNotificationInstance().post(bf700ScaleFound);
        }

    }


    /**
     * Handles each scale advertisement. For the two scale names checked below, the library's
     * isTrusted is replaced by a lookup in allScaleList; any other name keeps the library's value.
     * In SETTINGS_MODE an untrusted scale of the selected type is added to the trusted list. The
     * sighting is then merged into allScaleList. In BACKGROUND_MODE or OVERVIEW_MODE it may start
     * a connection through forceConnect, guarded by isFirstTime so that repeated advertisements do
     * not start a second attempt.
     */
    @Override
    public void scaleFoundWithname(BluetoothDevice device, boolean isTrusted, boolean isMeasurementExists, boolean isPreviousUser, int noOfUnknownMeasurementes,
                                   boolean isPairingBit, int rssi) {
        log.debug("scaleFoundWithname--> device :" + device.getName() + " ,device's MacAddress :" + device.getAddress() + ",isTrusted :" + isTrusted +
                ",isMeasurementExists :" + isMeasurementExists + ",noOfUnknownMeasurementes :" + noOfUnknownMeasurementes + ",isPairingBit :" + isPairingBit + ",rssi :" + rssi);
        Log.d(TAG, "scaleFoundWithname-->device :" + device.getName() + "device's MacAddress :" + device.getAddress() + ",isTrusted :" + isTrusted +
                ",isMeasurementExists :" + isMeasurementExists + ",noOfUnknownMeasurementes :" + noOfUnknownMeasurementes + ",isPairingBit :" + isPairingBit + ",rssi :" + rssi);


        boolean isTrustedForRec = false;
        int trustCount = 0;
        // The loop counts every trusted entry, not only matching ones, so trustCount is the number
        // of trusted scales and feeds the auto-trust limit below. isTrustedForRec is true only
        // when an entry with this address is trusted. Example: the list holds A (trusted), B
        // (untrusted) and C (trusted), and the advertisement comes from C; the result is
        // trustCount 2 and isTrustedForRec true.
        if (device != null && device.getName() != null && device.getAddress() != null
                && (device.getName().equals("BF70") || device.getName().equals("SANITAS SBF70"))) {
            for (DeviceClientRelationship details : allScaleList) {
                if (details == null || details.getUdid() == null) {
                    continue;
                }
                if (details.isTrusted()) {
                    trustCount += 1;
                }
                if (details.getUdid().equals(device.getAddress()) && details.isTrusted()) {
                    isTrustedForRec = true;
                }
            }
            isTrusted = isTrustedForRec;
        }


        // Auto-trust depends on the category name stored in the database for the advertised name.
        // That category and Constants.currentDeviceId must agree on BF70 or on SBF70. The scale is
        // then added to the library's trusted list and treated as trusted for the rest of this
        // call.
        if (currentScaleDataTransferMode == SETTINGS_MODE) {
            if (device != null && device.getName() != null && device.getAddress() != null) {
                String deviceName = mDeviceDataHelper.getDeviceCategoryByDeviceName(device.getName());
                // trust the scale automatically while fewer than 50 scales are trusted
                if ((deviceName.equals("BF70") && Constants.currentDeviceId == CVSDeviceId.BF70.getValue()
                        || deviceName.equals("SBF70") && Constants.currentDeviceId == CVSDeviceId.SBF70.getValue())
                        && trustCount < 50 && !isTrustedForRec) {
                    BleUtilities.addDeviceToTrustedList(mContext, device.getName(), device.getAddress());
                    isTrusted = true;
                }
            }
        }
        // A fresh relationship that describes this sighting. processFoundScaleDevice keeps this
        // object only if no entry with the same address exists; otherwise it copies these values
        // onto the existing entry.
        final DeviceClientRelationship foundDevice = new DeviceClientRelationship();
        foundDevice.setTrusted(isTrusted);
        foundDevice.setDeviceName(device.getName());
        foundDevice.setUdid(device.getAddress());
        foundDevice.setInRange(true);
        foundDevice.setPairingBit(isPairingBit);
        foundDevice.setMeasurementExists(isMeasurementExists);
        foundDevice.setUnknownMeasurementCounts(noOfUnknownMeasurementes);

        foundDevice.setRssi(rssi);
        foundDevice.setBluetoothDevice(device);
        Log.d(TAG, "scaleFoundWithname : BleConstants.mIsScaleConnected : " + BleConstants.mIsScaleConnected + "  BleConstants.connectedDevices : " + BleConstants.connectedDevices);
        // A lookup that throws is logged and leaves the id at 0. Zero matches neither scale id in
        // processFoundScaleDevice's event choice.
        int deviceId = 0;
        try {
            deviceId = getCurrentScaleDeviceId(foundDevice.getDeviceName());
        } catch (Exception e) {
            Log.e(TAG, "Unable to Get Current Scale Device Id : processFoundScaleDevice()");
        }
        foundDevice.setDeviceId(deviceId);
        if (foundDevice.getUdid() != null) {
            processFoundScaleDevice(foundDevice);
        }
        // SETTINGS_MODE stops after trusting and merging; this method issues no connect in that
        // mode.
        if (currentScaleDataTransferMode == SETTINGS_MODE) {

        } else if (currentScaleDataTransferMode == BACKGROUND_MODE) {
            Log.d(TAG, "currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE :: isFirstTime : " + isFirstTime);
            Log.d(TAG, "currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->currentBF800User.getUuid() : " + Constants.currentBF800User.getUuid() + "-->UserId : " + Constants.USER_ID);
            Log.d(TAG, "currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->isTrusted : " + isTrusted + "-->isPairingBit : " + isPairingBit + "-->isMeasurementExists : " + isMeasurementExists);
            log.debug("currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE :: isFirstTime : " + isFirstTime);
            log.debug("currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->currentBF800User.getUuid() : " + Constants.currentBF800User.getUuid() + "-->UserId : " + Constants.USER_ID);
            log.debug("currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->isTrusted : " + isTrusted + "-->isPairingBit : " + isPairingBit + "-->isMeasurementExists : " + isMeasurementExists);
            // BACKGROUND_MODE connects only when the scale is trusted, its pairing bit is clear
            // and it reports stored measurements. Each rejected case is logged and nothing else
            // happens.
            if (isTrusted) {
                if (!isPairingBit) {
                    if (isMeasurementExists) {
                        Log.d(TAG, "currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->before-->allDevicesForCurrentUser : " + allDevicesForCurrentUser.size());

                        // The per-user device list is reloaded only when it is empty. It uses the
                        // BF70 id for an exact "BF70" name and the SBF70 id for any other name.
                        if (allDevicesForCurrentUser.size() == 0) {
                            allDevicesForCurrentUser.clear();
                            CVSDeviceId currentId = CVSDeviceId.BF70;
                            if (device.getName().equals("BF70")) {
                                currentId = CVSDeviceId.BF70;
                            } else {
                                currentId = CVSDeviceId.SBF70;
                            }
                            allDevicesForCurrentUser.addAll(mBleApi.mDeviceDataHelper.getAllDeviceClientRelationshipForUserId(Constants.USER_ID, currentId.getValue()));
                        }

                        Log.d(TAG, "currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->after-->allDevicesForCurrentUser : " + allDevicesForCurrentUser.size());

                        // Connects only if this address belongs to one of the user's stored
                        // relationships, the user id is positive, and no connect is pending
                        // (isFirstTime is false). The loop stops at the first matching address
                        // even when no connect was issued, for example because the device is
                        // already connected.
                        if (device != null && device.getAddress() != null) {
                            for (DeviceClientRelationship details : allDevicesForCurrentUser) {
                                Log.d(TAG, "currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->details.getUdid() : " + details.getUdid() + "-->device.getAddress():" + device.getAddress());
                                log.debug("currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->details.getUdid() : " + details.getUdid() + "-->device.getAddress():" + device.getAddress());

                                if (details != null && details.getUdid() != null && details.getUdid().equals(device.getAddress())) {
                                    if (!mBluetoothLeApi.isDeviceConnected(device)) {
                                        if (Constants.USER_ID > 0 && !isFirstTime) {
                                            isFirstTime = true;
                                            forceConnect(device);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        log.debug("currentScaleDataTransferMode--BF70-->>BACKGROUND_MODE-->Measurement not exists");
                    }

                } else {
                    log.debug("currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->Pairing bit is 1");
                }

            } else {
                log.debug("currentScaleDataTransferMode-->BF70-->BACKGROUND_MODE-->Not Trusted");
            }
        } else if (currentScaleDataTransferMode == OVERVIEW_MODE) {
            log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->isTrusted : " + isTrusted + " :: isFirstTime : " + isFirstTime);
            Log.d(TAG, "currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->isTrusted : " + isTrusted + " :: isFirstTime : " + isFirstTime);
            // OVERVIEW_MODE does nothing for untrusted scales. When a scale is configured, a
            // different trusted address posts AnotherScaleFound instead of connecting. Only the
            // configured address connects, and only when the stored configuration is itself marked
            // trusted, no scale is connected and no connect is pending.
            if (isTrusted) {
                if (Constants.BF800DeviceConfiguration != null && Constants.BF800DeviceConfiguration.getUdid() != null) {
                    log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null");
                    log.debug("currentScaleDataTransferMode-->BF70-->" +
                            "OVERVIEW_MODE-->device address : " + device.getAddress() + "  : BF800DeviceConfiguration.getUdid : " + Constants.BF800DeviceConfiguration.getUdid() +
                            " : isTrusted : " + isTrusted + " : Constants.BF800DeviceConfiguration.isTrusted() : " + Constants.BF800DeviceConfiguration.isTrusted());

                    Log.d(TAG, "currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null");
                    if (!device.getAddress().equals(Constants.BF800DeviceConfiguration.getUdid()) && isTrusted) {
                        Log.d(TAG, "currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->Another scale found");
                        log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->Another scale found");
                        AnotherScaleFound anotherScaleFound = new AnotherScaleFound(device);
                        getNotificationInstance().post(anotherScaleFound);
                    } else if (device.getAddress().equals(Constants.BF800DeviceConfiguration.getUdid()) && Constants.BF800DeviceConfiguration.isTrusted()) {
                        Log.d(TAG, "currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->BF800DeviceConfiguration : " + Constants.BF800DeviceConfiguration.getUdid() + " : BF800DeviceConfiguration.isTrusted() : " + Constants.BF800DeviceConfiguration.isTrusted());
                        log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->BF800DeviceConfiguration : " + Constants.BF800DeviceConfiguration.getUdid() + " : BF800DeviceConfiguration.isTrusted() : " + Constants.BF800DeviceConfiguration.isTrusted());
                        if (!mBluetoothLeApi.isDeviceConnected(device)) {
                            log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->isDeviceConnected");
                            if (!BleConstants.mIsScaleConnected && !isFirstTime) {
                                log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->force connect--> BleConstants.mIsScaleConnected: " + BleConstants.mIsScaleConnected);
                                isFirstTime = true;
                                forceConnect(device);
                            } else {
                                log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->BleConstants.mIsScaleConnected : " + BleConstants.mIsScaleConnected);
                            }

                        } else {
                            log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->not null-->device connected");
                        }
                    } else {
                        log.debug("currentScaleDataTransferMode-->BF70-->" + "OVERVIEW_MODE-->condition not satisfied");
                    }

                } else {
                    // When no scale address is configured, the first trusted, unconnected scale
                    // that advertises is connected, as long as no scale is connected yet and no
                    // connect is pending.
                    Log.d(TAG, "currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->check null");
                    log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->check null");
                    if (isTrusted && !mBluetoothLeApi.isDeviceConnected(device)) {
                        log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->check null-->isTrusted : " + isTrusted);
                        if (!BleConstants.mIsScaleConnected && !isFirstTime) {
                            log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE--check null-->force connect-->BleConstants.mIsScaleConnected : " + BleConstants.mIsScaleConnected);
                            isFirstTime = true;
                            forceConnect(device);
                        } else {
                            log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->BleConstants.mIsScaleConnected : " + BleConstants.mIsScaleConnected);
                        }
                    } else {
                        log.debug("currentScaleDataTransferMode-->BF70-->OVERVIEW_MODE-->isTruested : " + isTrusted);
                    }
                }
            }
        }
    }

    /**
     * Merges one sighting into allScaleList by udid. An existing entry takes over the sighting's
     * flags, rssi and name, plus the current user id and a fresh last-found time; a new address is
     * appended. Only when isRefresh is set is BF70ScaleFound or SBF70ScaleFound posted, chosen by
     * device id. Example: after updateTrustedList an entry is trusted and out of range, so its
     * first advertisement flips it to in range and posts an event, while later identical
     * advertisements post nothing.
     */
    public void processFoundScaleDevice(DeviceClientRelationship foundDevice) {
        boolean isRefresh = false;
        log.debug("processFoundScaleDevice-->foundDevice :" + foundDevice.getDeviceName());
        Log.d(TAG, "processFoundScaleDevice-->foundDevice :" + foundDevice.getDeviceName());
        boolean existingScale = false;

        for (DeviceClientRelationship details : allScaleList) {
            if (details == null || details.getUdid() == null) {
                continue;
            }

            boolean isExist = false;
            if (details.getUdid().equals(foundDevice.getUdid())) {
                isExist = true;
            }
            if (isExist) {
                // isRefresh is set when the in-range or trusted flag differs. This comparison has
                // to run before the copy below; in the other order it would compare the entry with
                // itself and suppress every refresh event for known scales.
                if (details.isInRange() != foundDevice.isInRange() || details.isTrusted() != foundDevice.isTrusted()) {
                    isRefresh = true;
                }
                details.setTrusted(foundDevice.isTrusted());
                details.setInRange(true);
                details.setPairingBit(foundDevice.isPairingBit());
                details.setMeasurementExists(foundDevice.isMeasurementExists());
                details.setUnknownMeasurementCounts(foundDevice.getUnknownMeasurementCounts());
                details.setRssi(foundDevice.getRssi());
                details.setUserId(Constants.USER_ID);
                details.setDeviceName(foundDevice.getDeviceName());
                int deviceId = 0;
                try {
                    deviceId = getCurrentScaleDeviceId(foundDevice.getDeviceName());
                } catch (Exception e) {
                    Log.e(TAG, "Unable to Get Current Scale Device Id : processFoundScaleDevice()");
                }
                details.setDeviceId(deviceId);

                // The id is also written back to foundDevice because the event choice after the
                // loop reads foundDevice, not the list entry.
                foundDevice.setDeviceId(deviceId);
                details.setLastFoundTime(new Date().getTime());
                existingScale = true;
                break;
            }
        }

        log.debug("processFoundScaleDevice-->existingScale :" + existingScale);
        Log.d(TAG, "processFoundScaleDevice-->existingScale :" + existingScale);
        // A new address has its in-range flag, current user and timestamp set before it is
        // appended. The same object is stored, so later sightings update it in place.
        if (existingScale == false) {
            isRefresh = true;
            foundDevice.setInRange(true);
            foundDevice.setUserId(Constants.USER_ID);
            if (foundDevice != null && foundDevice.getDeviceName() != null) {
                foundDevice.setDeviceId(getCurrentScaleDeviceId(foundDevice.getDeviceName()));
            }
            foundDevice.setLastFoundTime(new Date().getTime());
            allScaleList.add(foundDevice);
        }

        if (isRefresh == true) {
            if (foundDevice.getDeviceId() == CVSDeviceId.BF70.getValue()) {
                BF70ScaleFound bf70ScaleFound = new BF70ScaleFound();
                getNotificationInstance().post(bf70ScaleFound);
            } else if (foundDevice.getDeviceId() == CVSDeviceId.SBF70.getValue()) {
                SBF70ScaleFound sbf70ScaleFound = new SBF70ScaleFound();
                getNotificationInstance().post(sbf70ScaleFound);
            }
        }
    }

    /**
     * Connects only if the system's list of GATT connections has no device with the same name and
     * address. BleConstants.connectedDevices ends at 1 when a match is found, because the loop
     * breaks there, and at 0 otherwise, including for a null device or name. Example: connected
     * devices X and Y, where Y matches, set the flag to 0 at X and then to 1 at Y, so no connect
     * is issued. When it does connect, isFirstTime is set so that scaleFoundWithname does not
     * issue another connect.
     */
    public void forceConnect(BluetoothDevice device) {
        Log.d(TAG, "forceConnect : Before : connected devices : " + BleConstants.connectedDevices);
        log.debug("forceConnect : Before : connected devices : " + BleConstants.connectedDevices);
        Log.d(TAG, "forceConnect : After : connected devices : " + BleConstants.connectedDevices);
        log.debug("forceConnect : After : connected devices : " + BleConstants.connectedDevices);
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (device == null || device.getName() == null || device == null) {
            BleConstants.connectedDevices = 0;
        } else {
            if (connectedDevices.size() > 0) {
                for (BluetoothDevice bluetoothDevice : connectedDevices) {
                    if (device.getName().equals(bluetoothDevice.getName()) && bluetoothDevice.getAddress().equals(device.getAddress())) {
                        BleConstants.connectedDevices = 1;
                        break;
                    } else {
                        BleConstants.connectedDevices = 0;
                    }
                }
            } else {
                BleConstants.connectedDevices = 0;
            }
        }
        if (BleConstants.connectedDevices == 0) {
            mBluetoothLeApi.forceConnect(device);
            isFirstTime = true;
        }
    }


    /**
     * Both disconnect methods clear mIsDeviceConnected, which lets startScanning run again, and
     * isFirstTime, which lets the next advertisement start a connection. They differ only in the
     * library call that ends the link.
     */
    public void forceDisconnect() {
        mBluetoothLeApi.forceDisconnect();
        BleConstants.mIsDeviceConnected = false;
        isFirstTime = false;
    }

    public void disconnectDevice() {
        mBluetoothLeApi.disconnectDevice();
        BleConstants.mIsDeviceConnected = false;
        isFirstTime = false;
    }

    /**
     * The scale commands from here on pass their arguments straight to the library and return its
     * int result unchanged. The data they ask for arrives later through the callback methods
     * further down.
     */
    public int getUsersList() {
        return mBluetoothLeApi.getUsersList();
    }


    public int getScaleStatusForUser(long uuid) {
        return mBluetoothLeApi.getScaleStatusForUser(uuid);
    }

    public int getTxPower() {
        return mBluetoothLeApi.getTxPower();
    }

    public int setSlowAdvertisementInterval(int interval) {
        return mBluetoothLeApi.setSlowAdvertisementInterval(interval);
    }

    public int getSlowAdvertisementInterval() {
        return mBluetoothLeApi.getSlowAdvertisementInterval();
    }

    public int getModuleVersion() {
        return mBluetoothLeApi.getModuleVersion();
    }

    public int checkUserExists(long uuid) {
        return mBluetoothLeApi.checkUserExists(uuid);
    }

    public int createUser(long uuid, String initial, int[] birthDate, int height, char gender, int activityIndex) {
        return mBluetoothLeApi.createUser(uuid, initial, birthDate, height, gender, activityIndex);
    }

    public int deleteUser(long uuid) {
        return mBluetoothLeApi.deleteUser(uuid);
    }

    public int takeUserMeasurement(long uuid) {
        return mBluetoothLeApi.takeUserMeasurement(uuid);
    }

    /**
     * Records getUserMeasurements as the last received command before sending the request.
     * didGetScaleSleepWithStatus reads this record and ends the session with forceDisconnect if
     * the scale sleeps while it is still set. Requires Constants.BF800DeviceConfiguration to be
     * non-null.
     */
    public int getUserMeasurements(long uuid) {
        Constants.BF800DeviceConfiguration.setLastReceivedCommand(ReceivedBF800Command.getUserMeasurements);
        return mBluetoothLeApi.getUserMeasurements(uuid);
    }

    public int deleteUserMeasurements(long uuid) {
        return mBluetoothLeApi.deleteUserMeasurements(uuid);
    }

    public int setUserWeight(long uuid, float weight, float bodyFat, long timestamp) {
        return mBluetoothLeApi.setUserWeight(uuid, weight, bodyFat, timestamp);
    }

    public int getUserWeightAndBodyFat(long timestamp) {
        return mBluetoothLeApi.getUserWeightAndBodyFat(timestamp);
    }

    public int getUnknownMeasurements() {
        return mBluetoothLeApi.getUnknownMeasurements();
    }

    public int saveAsUnknownMeasurementWithtimestamp(int index, float weight, int impedance) {
        return mBluetoothLeApi.saveAsUnknownMeasurementWithtimestamp(index, weight, impedance);
    }

    public int deleteUnknownMeasurement(int index) {
        return mBluetoothLeApi.deleteUnknownMeasurement(index);
    }

    public int takeGuestMeasurementWithInitials(String initial, int[] birthDate, int height, char gender, int activityIndex, int unit) {
        return mBluetoothLeApi.takeGuestMeasurementWithInitials(initial, birthDate, height, gender, activityIndex, unit);
    }

    /**
     * Sends the phone's date and time through the library's setDateTime. didConnect calls it on
     * every connection from a scale without its pairing bit, before it loads the stored
     * relationship.
     */
    public int updateDateTime() {
        return mBluetoothLeApi.setDateTime();
    }

    public int assignMeasurementToUser(long uuid, int index, float weight, int bmr, int amr) {
        return mBluetoothLeApi.assignMeasurementToUser(uuid, index, weight, bmr, amr);
    }

    public int setUnit(int unit) {
        return mBluetoothLeApi.setUnit(unit);
    }

    public int setReferDefinitionToWeightThreshold(float weightThreshold, float fatThreshold) {
        return mBluetoothLeApi.setReferDefinitionToWeightThreshold(weightThreshold, fatThreshold);
    }

    /**
     * Asks the scale to move a user from oldUuid to newUuid through changeUserFromOldUUID.
     * scaleAcknowledgedCommand's handling of code 86 with status 0 clears the stored old uuid and
     * then requests measurements.
     */
    public int updateUuid(long oldUuid, long newUuid) {
        return mBluetoothLeApi.changeUserFromOldUUID(oldUuid, newUuid);
    }

    public int updateUser(long uuid, String initial, int[] birthDate, int height, char gender, int activityIndex) {
        return mBluetoothLeApi.updateUser(uuid, initial, birthDate, height, gender, activityIndex);
    }

    public int getScaleSleepStatus() {
        return mBluetoothLeApi.getScaleSleepStatus();
    }

    public int getUserInfo(long uuid) {
        return mBluetoothLeApi.getUserInfo(uuid);
    }


    public int getRemoteTimeStamp() {
        return mBluetoothLeApi.getRemoteTimeStamp();
    }

    public void clearTrustedList() {
        mBluetoothLeApi.clearTrustedList();
    }

    public void removeFromTrustedList(String deviceName, String deviceId) {
        mBluetoothLeApi.removeFromTrustedList(deviceName, deviceId);
    }

    /**
     * Library callbacks that this class does not act on are left empty.
     */
    @Override
    public void updateConnectedDeviceRSSI(String s, int i) {


    }

    @Override
    public void applyDisconnect() {
    }

    /**
     * Handles the scale's status reply. It stores the unit, battery level, detection limit, user
     * presence and scale version on Constants.BF800DeviceConfiguration and may raise a
     * battery-empty event. It then chooses the next command according to the mode.
     */
    @Override
    public void didGetScaleStatusWithBatteryLevel(float batteryLevel, float weightThreshold, float bodyFatThreshold, int unit, boolean isUserExists, boolean isUserReferWeightExists, boolean isUserMeasurementExists, float scaleVersion) {
        log.debug("didGetScaleStatusWithBatteryLevel-->batteryLevel : " + batteryLevel +
                ", weightThreshold : " + weightThreshold + ", bodyFatThreshold : " + bodyFatThreshold + ", unit : " + unit + ", isUserExists :" + isUserExists + " , isUserReferWeightExists : " +
                isUserReferWeightExists + ", isUserMeasurementExists : " + isUserMeasurementExists + ", scaleVersion :" + scaleVersion);
        Log.d(TAG, "didGetScaleStatusWithBatteryLevel-->batteryLevel : " + batteryLevel +
                ", weightThreshold : " + weightThreshold + ", bodyFatThreshold : " + bodyFatThreshold + ", unit : " + unit + ", isUserExists :" + isUserExists + " , isUserReferWeightExists : " +
                isUserReferWeightExists + ", isUserMeasurementExists : " + isUserMeasurementExists + ", scaleVersion :" + scaleVersion);
        // Recording this reply lets didGetScaleSleepWithStatus see that a status request was
        // answered, so it does not send that request again.
        Constants.BF800DeviceConfiguration.setLastReceivedCommand(ReceivedBF800Command.didGetScaleStatusWithBatteryLevel);
        Constants.BF800DeviceConfiguration.setDeviceUnit(unit);
        Constants.currentBatteryLevel = batteryLevel;
        // Rewrites certain threshold pairs on the scale. Examples: weightThreshold 2 with
        // bodyFatThreshold 2 sends (2, 22); weightThreshold 1 with bodyFatThreshold 1.5 sends (1,
        // 2). The float comparisons are exact, so values that are merely close to these are left
        // alone.
        if (weightThreshold > 1 && bodyFatThreshold == 2) {
            setReferDefinitionToWeightThreshold(weightThreshold, 22);
        }
        if (weightThreshold == 1 && bodyFatThreshold == 1.5) {
            setReferDefinitionToWeightThreshold(weightThreshold, 2);
        }
        // Maps the reported weight threshold to a detection limit: 1 gives UD_Sensitive, 2 gives
        // UD_Normal, and 3 or 4 gives UD_Generous. Any other value leaves the stored limit
        // unchanged. The mapping uses the threshold as received, not the pair rewritten above.
        if (weightThreshold == 1) {
            Constants.BF800DeviceConfiguration.setUserDetectionLimits(WeightThreshold.UD_Sensitive.getValue());

        } else if (weightThreshold == 2) {
            Constants.BF800DeviceConfiguration.setUserDetectionLimits(WeightThreshold.UD_Normal.getValue());

        } else if (weightThreshold == 3 | weightThreshold == 4) {
            Constants.BF800DeviceConfiguration.setUserDetectionLimits(WeightThreshold.UD_Generous.getValue());
        }
        Constants.BF800DeviceConfiguration.setUserExists(isUserExists);
        Constants.BF800DeviceConfiguration.setBetteryLevel(batteryLevel);
        Constants.BF800DeviceConfiguration.setScaleVersion(scaleVersion);
        // The battery-empty event needs all three conditions: the ScaleBattriesMsgShowAlready
        // preference unset, no battery dialog visible, and a level of 5 or less. Example: level
        // 4.5 with the preference unset and no dialog posts ScaleBatteriesEmpty; level 6 posts
        // nothing.
        if (scaleBatteriesSharedPreferences != null &&
                !scaleBatteriesSharedPreferences.getBoolean("ScaleBattriesMsgShowAlready", false)) {
            if (!Constants.isScaleBatteryDialogVisible && batteryLevel <= 5) {
                ScaleBatteriesEmpty scaleBatteriesEmpty = new ScaleBatteriesEmpty();
                getNotificationInstance().post(scaleBatteriesEmpty);
            }
        }
        // SETTINGS_MODE stores the user count taken from the users list that
        // didGetUUIDsListOfUsers gathered, persists the relationship, and notes that the user has
        // measurements. It sends no further command.
        if (currentScaleDataTransferMode == SETTINGS_MODE) {
            Constants.BF800DeviceConfiguration.setNoOfUsers(Constants.BF800DeviceConfiguration.getUsersOnDevices().size());
            mDeviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
            if (isUserMeasurementExists) {
                Constants.currentBF800User.setMeasurementExists(isUserMeasurementExists);
            }
        } else if (currentScaleDataTransferMode == BACKGROUND_MODE) {
            mDeviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
            if (isUserExists) {
                if (isUserMeasurementExists) {
                    Log.d(TAG, "Uuid->" + Constants.currentBF800User.getUuid());
                    getUserMeasurements(Constants.currentBF800User.getUuid());

                } else {
                    getUserInfo(Constants.currentBF800User.getUuid());
                }
            } else {
                if (Constants.currentBF800User.getUuid() > 0) {
                    getNotificationInstance().post(new UserNotFoundOnScale());
                }
            }
        } else if (currentScaleDataTransferMode == OVERVIEW_MODE) {
            mDeviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
            if (isUserExists) {
                getUserInfo(Constants.currentBF800User.getUuid());
            } else {
                if (Constants.currentBF800User.getUuid() > 0) {
                    getNotificationInstance().post(new UserNotFoundOnScale());
                }
            }
        }
    }

    @Override
    public void connectionStatus(String s, String s1, int i) {


    }

    @Override
    public void didGetTrustedListOfNames(String[] strings, String[] strings1, int i) {

    }

    /**
     * Runs after the library connects to a scale. Without a positive user id the link is dropped
     * at once. Only status 7 goes further. Then, unless the scale's pairing bit is set, the
     * relationship for this user and address is loaded or created and marked trusted, and the
     * scale user is loaded from it. A mode-specific series of delayed commands follows, ending
     * with a connected event and an ongoing system notification.
     */
    @Override
    public void didConnect(String s, String s1, int i) {
        log.debug("didConnect-->deviceName : " + s + ", macAddress : " + s1 + ", status : " + i);
        Log.d(TAG, "didConnect: " + i + ", ScaleName: " + s + ", MacAddress: " + s1);
        if (Constants.USER_ID > 0) {
            BleConstants.connectedDeviceName = s;
            // A placeholder configuration with an empty udid prevents a null dereference when
            // lastReceivedCommand is recorded before the stored relationship has been loaded.
            if (Constants.BF800DeviceConfiguration == null) {
                Constants.BF800DeviceConfiguration = new DeviceClientRelationship();
                Constants.BF800DeviceConfiguration.setUdid("");
            }
            Constants.BF800DeviceConfiguration.setLastReceivedCommand(ReceivedBF800Command.didConnect);
            if (i == 7) {
                // The entry for this address is taken from allScaleList. If none matches, the new
                // empty relationship is used instead, with whatever pairing bit and unknown count
                // it starts with.
                DeviceClientRelationship foundDevice = new DeviceClientRelationship();

                for (DeviceClientRelationship scaleDevice : allScaleList) {
                    if (scaleDevice.getUdid().equals(s1)) {
                        foundDevice = scaleDevice;
                        break;
                    }
                }

                // For a scale whose pairing bit was set, this method does no date update, no
                // database work and posts no events.
                if (!foundDevice.isPairingBit()) {
                    updateDateTime();
                    Constants.BF800DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, s1);
                    // When no stored relationship exists (null or id 0), the sighting is inserted
                    // for this user and read back. This gives Constants.BF800DeviceConfiguration
                    // the database id that currentBF800User and later measurement rows depend on.
                    if (Constants.BF800DeviceConfiguration == null || Constants.BF800DeviceConfiguration.getId() == 0) {
                        foundDevice.setTrusted(true);
                        foundDevice.setUserId(Constants.USER_ID);
                        mDeviceDataHelper.insertIntoDeviceClientRelationship(foundDevice);
                        Constants.BF800DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, s1);
                    } else {
                        Constants.BF800DeviceConfiguration.setTrusted(true);
                        mDeviceDataHelper.updateDeviceClientRelationship(Constants.BF800DeviceConfiguration);
                    }
                    Constants.currentBF800User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF800DeviceConfiguration.getId());
                    // SETTINGS_MODE saves the connection details, copies the advertised
                    // unknown-measurement count, and posts BF800ConnectionCompleted with that
                    // count. When an old uuid is stored, it also migrates the user's uuid one
                    // second later.
                    if (currentScaleDataTransferMode == SETTINGS_MODE) {
                        if (sharedPreferences != null) {
                            BleConstants.lastConnectionTimeStamp = new Date().getTime();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                            editor.putString("LastConnectedScaleName", s);
                            editor.putString("LastConnectedScaleMac", s1);
                            editor.putBoolean("ConnectionStatus", true);
                            editor.commit();
                        }
                        Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(foundDevice.getUnknownMeasurementCounts());
                        if (Constants.currentBF800User.getUuid() > 0) {
                            // The old uuid is checked inside the delayed runnable, so it reads
                            // currentBF800User as it stands one second later, not as it was at
                            // connection time.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Constants.currentBF800User.getOldUuid() > 0) {
                                        updateUuid(Constants.currentBF800User.getOldUuid(), Constants.currentBF800User.getUuid());
                                    }
                                }
                            }, 1000);
                        }

                        // Starts the repeating user-list request every three seconds through
                        // UserListTimerTask. The requests stop when didGetUUIDsListOfUsers sets
                        // IsUserListReceived and calls stopTimer.
                        scheduleTimer(3);

                        BF800ConnectionCompleted bf800ConnectionCompleted =
                                new BF800ConnectionCompleted(foundDevice.getUnknownMeasurementCounts());
                        getNotificationInstance().post(bf800ConnectionCompleted);
                    } else if (currentScaleDataTransferMode == BACKGROUND_MODE) {

                        if (Constants.currentBF800User.getUuid() > 0) {
                            if (Constants.currentBF800User.getOldUuid() > 0) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUuid(Constants.currentBF800User.getOldUuid(), Constants.currentBF800User.getUuid());
                                    }
                                }, 1000);

                            } else {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("TTT", "BACKGROUND MODE # Uuid->" + Constants.currentBF800User.getUuid());
                                        log.debug("BACKGROUND MODE # Uuid->" + Constants.currentBF800User.getUuid());
                                        log.debug("Event -> getUserMeasurements");
                                        getUserMeasurements(Constants.currentBF800User.getUuid());
                                    }
                                }, 1000);

                            }
                            if (sharedPreferences != null) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("LastConnectedScaleName", s);
                                editor.putString("LastConnectedScaleMac", s1);
                                editor.commit();
                            }
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getScaleStatusForUser(Constants.currentBF800User.getUuid());
                                }
                            }, 1000);
                        }
                    } else if (currentScaleDataTransferMode == OVERVIEW_MODE) {
                        if (Constants.currentBF800User.getUuid() > 0) {
                            if (Constants.currentBF800User.getOldUuid() > 0) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUuid(Constants.currentBF800User.getOldUuid(), Constants.currentBF800User.getUuid());
                                    }
                                }, 1000);

                            } else {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("TTT", "OVERVIEW MODE # Uuid->" + Constants.currentBF800User.getUuid());
                                        log.debug("OVERVIEW MODE # Uuid->" + Constants.currentBF800User.getUuid());
                                        log.debug("Event -> getUserMeasurements");
                                        getUserMeasurements(Constants.currentBF800User.getUuid());
                                    }
                                }, 1000);

                            }
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getScaleStatusForUser(Constants.currentBF800User.getUuid());
                                }
                            }, 1000);
                        }

                        if (sharedPreferences != null) {
                            BleConstants.lastConnectionTimeStamp = new Date().getTime();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                            editor.putString("LastConnectedScaleName", s);
                            editor.putString("LastConnectedScaleMac", s1);
                            editor.putBoolean("ConnectionStatus", true);
                            editor.commit();
                        }
                        ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(true);
                        getNotificationInstance().post(scaleConnectionStatus);

                    }
                    // Posted in every mode once a connection from a scale without its pairing bit
                    // has been set up. The notification text prefers the optional device name the
                    // user gave over the advertised name, and shows the MAC address in
                    // parentheses.
                    Bf800DeviceConnected bf800DeviceConnected = new Bf800DeviceConnected();
                    getNotificationInstance().post(bf800DeviceConnected);
                    String deviceName = s;
                    if (Constants.BF800DeviceConfiguration != null && Constants.BF800DeviceConfiguration.getOptionalDeviceName() != null && Constants.BF800DeviceConfiguration.getOptionalDeviceName().length() > 0) {
                        deviceName = Constants.BF800DeviceConfiguration.getOptionalDeviceName();
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                    builder.setContentText(deviceName + "(" + s1 + ")" + " Connected.");
                    builder.setContentTitle(mContext.getResources().getString(R.string.app_name));
                    builder.setSmallIcon(android.R.drawable.ic_popup_sync);
                    // The notification is ongoing, so it stays until didDisconnect cancels
                    // NOTIFICATION_ID.
                    builder.setOngoing(true);
                    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }

            }
        } else {
            // Without a logged-in user (USER_ID not positive), the scale is disconnected and no
            // database work is done.
            mBluetoothLeApi.disconnectDevice();
        }
    }

    /**
     * For every status, cancels the connection notification and resets the connected name and
     * isFirstTime, so the next advertisement can start a connection. Only status 9 also stores
     * ConnectionStatus false and posts ScaleConnectionStatus(false). In that case it also posts
     * MeasurementCompleted when the last reply was a live weight, and Bf800DeviceDisconnected in
     * SETTINGS_MODE.
     */
    @Override
    public void didDisconnect(String s, String s1, int i) {
        log.debug("didDisconnect-->deviceName : " + s + ", MacAddress :" + s1 + ", status :" + i);
        Log.d(TAG, "didDisconnect-->deviceName : " + s + ", MacAddress :" + s1 + ", status :" + i);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        log.debug("EVENT - didDisconnect: " + i);
        BleConstants.connectedDeviceName = "";
        isFirstTime = false;
        if (i == 9) {
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("ConnectionStatus", false);
                editor.commit();
            }
            ScaleConnectionStatus scaleConnectionStatus = new ScaleConnectionStatus(false);
            getNotificationInstance().post(scaleConnectionStatus);
            if (Constants.BF800DeviceConfiguration.getLastReceivedCommand() == ReceivedBF800Command.didGetLiveWeight) {
                MeasurementCompleted measurementCompleted = new MeasurementCompleted();
                getNotificationInstance().post(measurementCompleted);
            }
            if (currentScaleDataTransferMode == SETTINGS_MODE) {
                Bf800DeviceDisconnected bf800DeviceDisconnected = new Bf800DeviceDisconnected();
                getNotificationInstance().post(bf800DeviceDisconnected);
            }
        }
    }

    /**
     * After pairing, marks the matching allScaleList entry trusted for the current user. It
     * inserts the entry's relationship unless allDevicesForCurrentUser already lists that address,
     * and reloads Constants.BF800DeviceConfiguration from the database. The in-memory entry's
     * trusted flag is then set back to false. PairingCompleted is posted with the address whether
     * or not an entry matched.
     */
    @Override
    public void pairingCompletedForScale(String s, String s1, int i) {
        log.debug("pairingCompletedForScale-->deviceName : " + s + ", MacAddress : " + s1 + ", status : " + i);
        log.debug("EVENT - pairingCompletedForScale: " + i);
        Constants.BF800DeviceConfiguration.setLastReceivedCommand(ReceivedBF800Command.pairingCompletedForScale);
        for (DeviceClientRelationship details : allScaleList) {
            if (details.getUdid().equals(s1)) {
                details.setTrusted(true);
                details.setUserId(Constants.USER_ID);
                boolean isFound = false;
                for (DeviceClientRelationship device : allDevicesForCurrentUser) {
                    if (device.getUdid().equals(s1)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    mDeviceDataHelper.insertIntoDeviceClientRelationship(details);
                }
                Constants.BF800DeviceConfiguration = mDeviceDataHelper.getDeviceClientRelationshipOnUserId(Constants.USER_ID, s1);
                details.setTrusted(false);
                break;
            }
        }
        PairingCompleted pairingCompleted = new PairingCompleted(s1);
        getNotificationInstance().post(pairingCompleted);
    }

    @Override
    public void apiAcknowledgedCommand(int i, int i1) {
        log.debug("apiAcknowledgedCommand-->command : " + i + ", status : " + i1);
    }

    /**
     * Maps scale acknowledgements to follow-up actions. Codes 49, 50 and 73 post events that carry
     * the status. Code 53 posts UserUpdated and ends a BACKGROUND_MODE session. Code 67 ends a
     * BACKGROUND_MODE session without an event. Code 86 with status 0 completes a uuid change. Any
     * other code is only logged.
     */
    @Override
    public void scaleAcknowledgedCommand(int i, int i1) {
        log.debug("scaleAcknowledgedCommand-->command : " + i + ", status : " + i1);
        if (i == 49) {
            UserCreated userCreated = new UserCreated(i1);
            getNotificationInstance().post(userCreated);
        } else if (i == 50) {
            UserDeleted userDeleted = new UserDeleted(i1);
            getNotificationInstance().post(userDeleted);
        } else if (i == 53) {
            UserUpdated userUpdated = new UserUpdated(i1);
            getNotificationInstance().post(userUpdated);
            if (currentScaleDataTransferMode == BACKGROUND_MODE) {
                forceDisconnect();
            }
        } else if (i == 67) {
            if (currentScaleDataTransferMode == BACKGROUND_MODE) {
                forceDisconnect();
            }
        } else if (i == 73) {
            UnknownMeasurementDeleted unknownMeasurementDeleted = new UnknownMeasurementDeleted(i1);
            getNotificationInstance().post(unknownMeasurementDeleted);
        } else if (i == 86 && i1 == 0) {
            Constants.currentBF800User.setOldUuid(0);
            Constants.currentBF800User.setOfflineUser(false);
            mDeviceDataHelper.updateDeviceClientDetails(Constants.currentBF800User);
            Log.d(TAG, "Uuid->" + Constants.currentBF800User.getUuid());
            getUserMeasurements(Constants.currentBF800User.getUuid());
        }
    }

    @Override
    public void didGetUserWithStatus(int i, long l, double v, float v1) {
        log.debug("didGetUserWithStatus-->status : " + i + ", timeStamp : " + l + ", weight : " + v + ", bodyFat : " + v1);

    }

    /**
     * Answers the user-list request. It stops the repeating request, then either asks for the
     * scale status (empty list) or rebuilds the configuration's users list from the first count
     * entries of the uuid and initial arrays. Example: uuids [11, 22], initials [A, B], count 2
     * and current uuid 22 give A unselected and B selected. The list is sorted and
     * GetUsersList(count) is posted in both cases.
     */
    @Override
    public void didGetUUIDsListOfUsers(long[] uuids, String[] strings, int i, int i1) {
        log.debug("didGetUUIDsListOfUsers-->uuids : " + Arrays.toString(uuids) + ", initials : " + Arrays.toString(strings) + ", count : " + i + ", maxUsers : " + i1);
        Log.d(TAG, "EVENT - didGetUUIDsListOfUsers: count -> " + i + ", maxUsers -> " + i1);
        Log.d(TAG, "didGetUUIDsListOfUsers-->uuids : " + Arrays.toString(uuids) + ", initials : " + Arrays.toString(strings) + ", count : " + i + ", maxUsers : " + i1);
        IsUserListReceived = true;
        stopTimer();
        // With no users on the scale, a status request follows one second later, and
        // didGetScaleStatusWithBatteryLevel decides the next step. The users list held by the
        // configuration is left as it was.
        if (i == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getScaleStatusForUser(Constants.currentBF800User.getUuid());
                }
            }, 1000);
        } else {
            Constants.BF800DeviceConfiguration.getUsersOnDevices().clear();
            boolean isSelected = false;

            for (int index = 0; index < i; index++) {
                DeviceClientDetails details = new DeviceClientDetails();
                details.setUuid(uuids[index]);
                details.setInitial(strings[index]);
                Log.d(TAG, "DeviceUuid->" + details.getUuid() + ", AppUuid->" + Constants.currentBF800User.getUuid());
                if (details.getUuid() == Constants.currentBF800User.getUuid()) {
                    isSelected = true;
                    details.setIsSelected(true);
                } else {
                    details.setIsSelected(false);
                }
                Constants.BF800DeviceConfiguration.getUsersOnDevices().add(details);
            }
            // When the current scale user is not on the scale, the registered (non-guest) app user
            // may still be there. The first of that user's stored details whose uuid appears on
            // the scale is marked selected, linked to this relationship, inserted, and reloaded as
            // the current scale user.
            if (!isSelected) {
                if (!Constants.IS_GUEST) {
                    ArrayList<DeviceClientDetails> appDetails = mDeviceDataHelper.getDeviceClientDetailsForCurrentUser(Constants.USER_ID);
                    DeviceClientDetails currentUser = null;
                    if (appDetails != null && appDetails.size() > 0) {
                        for (DeviceClientDetails details1 : appDetails) {
                            for (DeviceClientDetails details2 : Constants.BF800DeviceConfiguration.getUsersOnDevices()) {
                                if (details1.getUuid() == details2.getUuid()) {
                                    currentUser = details1;
                                    details2.setIsSelected(true);
                                    break;
                                }
                            }
                            if (currentUser != null) {
                                break;
                            }
                        }
                    }
                    if (currentUser != null) {
                        currentUser.setDeviceClientRelationshipId(Constants.BF800DeviceConfiguration.getId());
                        mDeviceDataHelper.insertIntoDeviceClientDetails(currentUser);
                        Constants.currentBF800User = mDeviceDataHelper.getDeviceClientDetailsOnRelationshipId(Constants.BF800DeviceConfiguration.getId());
                    }
                }
            }
        }
        // Sorting uses the natural ordering of DeviceClientDetails and also runs for an empty
        // reply, over whatever list the configuration already holds.
        Collections.sort(Constants.BF800DeviceConfiguration.getUsersOnDevices());
        GetUsersList getUsersList = new GetUsersList(i);
        getNotificationInstance().post(getUsersList);
    }

    /**
     * Stores the user's measurements from the scale. Each weight is rounded to one decimal (72.46
     * becomes 72.5) and turned into a row for the current user, and all rows are inserted in one
     * batch. When rows are inserted, the connection time is saved, the copy on the scale is
     * deleted one second later, and refresh flags and events are raised. With count 0,
     * BACKGROUND_MODE ends the session and OVERVIEW_MODE asks for the scale status again one
     * second later.
     */
    @Override
    public void didGetUserMeasurementsTimeStamps(long[] timestamp, double[] weight, int[] impendance, float[] bmi, float[] bodyFat, float[] waterPercentages, float[] musclePercentage, float[] boneMass, int[] bmr, int[] amr, int count) {
        log.debug("didGetUserMeasurementsTimeStamps-->timeStamps : " + Arrays.toString(timestamp) + ", weights : " + Arrays.toString(weight) +
                ", impedances : " + Arrays.toString(impendance) + ", bmis : " + Arrays.toString(bmi) + ", bodyFats : " + Arrays.toString(bodyFat) + ", waters : " + Arrays.toString(waterPercentages) + ", muscles : " +
                Arrays.toString(musclePercentage) + ", boneMasses : " + Arrays.toString(boneMass) + ", bmrs : " + Arrays.toString(bmr) + ", amrs : " + Arrays.toString(amr) + ", count : " + count);
        Log.d(TAG, "didGetUserMeasurementsTimeStamps-->timeStamps : " + Arrays.toString(timestamp) + ", weights : " + Arrays.toString(weight) +
                ", impedances : " + Arrays.toString(impendance) + ", bmis : " + Arrays.toString(bmi) + ", bodyFats : " + Arrays.toString(bodyFat) + ", waters : " + Arrays.toString(waterPercentages) + ", muscles : " +
                Arrays.toString(musclePercentage) + ", boneMasses : " + Arrays.toString(boneMass) + ", bmrs : " + Arrays.toString(bmr) + ", amrs : " + Arrays.toString(amr) + ", count : " + count);
        if (count > 0) {
            ArrayList<ContentValues> listOfMeasurements = new ArrayList<ContentValues>();
            // Every array is read up to count, so count must not exceed the length of the shortest
            // array.
            for (int index = 0; index < count; index++) {
                double exactWeight = Math.round(weight[index] * 10) / 10.0;
                listOfMeasurements.add(getScaleMeasurementRecord(timestamp[index], exactWeight, impendance[index],
                        bmi[index], bodyFat[index], waterPercentages[index], musclePercentage[index], boneMass[index], bmr[index], amr[index], Constants.USER_ID));
                ScaleMeasurement detail = null;
                // The low-battery check compares each new record with the last stored measurement
                // through Utilities.isBatteryLevelDialogNeedToShow. It is skipped once the
                // shown-already preference is set or while the dialog is visible. Because the
                // insert happens after the loop, every record in the batch is compared with the
                // same last stored measurement.
                if (scaleBatteriesSharedPreferences != null &&
                        !scaleBatteriesSharedPreferences.getBoolean("ScaleBattriesMsgShowAlready", false)
                        && !Constants.isScaleBatteryDialogVisible) {

                    if (mScaleDataHelper != null) {
                        detail = mScaleDataHelper.getLastScaleMeasurementImpedence();
                    }
                    if (detail != null) {
                        boolean isBatteryNeedToShow = com.obbetia.connect.healthmanager.core.util.Utilities.isBatteryLevelDialogNeedToShow(bodyFat[index], impendance[index], detail);
                        Log.d(TAG, "didGetUserMeasurementsTimeStamps :: BatteryLevel : " + Constants.currentBatteryLevel +
                                " ::  BodyFat : " + bodyFat[index] + " :: CurrentImpedance : " + impendance[index] + " :: LastRecordImpedence : " + detail.getImpedance() +
                                " :: IsBatteryLevelDialogShow : " + isBatteryNeedToShow);
                        if (isBatteryNeedToShow) {
                            ScaleBatteriesLow scaleBatteriesLow = new ScaleBatteriesLow();
                            getNotificationInstance().post(scaleBatteriesLow);
                        }
                    }
                } else {
                    Log.d(TAG, "didGetUserMeasurementsTimeStamps :: scale battery level msg already show");
                }
            }
            // The delete on the scale is scheduled only after a successful insert, so a failed
            // insert issues no delete; that case is only logged.
            int insertedRecords = mScaleDataHelper.insertScaleMeasurementRecord(listOfMeasurements);
            if (insertedRecords > 0) {
                if (sharedPreferences != null) {
                    BleConstants.lastConnectionTimeStamp = new Date().getTime();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                    editor.commit();
                }
                // The delete uses the current scale uuid as it reads one second later.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deleteUserMeasurements(Constants.currentBF800User.getUuid());
                    }
                }, 1000);
                Constants.UPDATE_GEWICHT_GUAGE = true;
                Constants.isGewichtGraphNeedToUpdate = true;
                Constants.isGewichtRecordAddedOrUpdated = true;
                // MeasurementInsert carries the ids that getScaleMeasurementIds reports after the
                // insert.
                MeasurementInsert measurementInsert = new MeasurementInsert(mScaleDataHelper.getScaleMeasurementIds());
                getNotificationInstance().post(measurementInsert);
                OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
                overviewDataUpdateEvent.setScaleDataUpdated(true);
                getNotificationInstance().post(overviewDataUpdateEvent);
                UpdateWeightLandscapeEvent updateWeightLandscapeEvent = new UpdateWeightLandscapeEvent();
                getNotificationInstance().post(updateWeightLandscapeEvent);
            } else {
                log.debug("Error while inserting data - didGetUserMeasurementsTimeStamps");
            }
        } else {
            if (currentScaleDataTransferMode == BACKGROUND_MODE) {
                forceDisconnect();
            } else if (currentScaleDataTransferMode == OVERVIEW_MODE) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getScaleStatusForUser(Constants.currentBF800User.getUuid());
                    }
                }, 1000);
            }
        }
    }

    /**
     * Builds ScaleMeasurement objects for the measurements the scale reports as unknown. Each
     * holds the id, Date.toString of the timestamp in both date fields, the raw timestamp, the
     * weight rounded to one decimal, and the impedance. The list is sorted by ScaleMeasurement's
     * natural ordering, replaces the configuration's unknown measurements, and is announced with
     * its count; count 0 stores an empty list.
     */
    @Override
    public void didGetUnknownMeasurementsIDs(int[] idList, long[] timeStamps, double[] weights, int[] impedances, int count) {
        log.debug("didGetUnknownMeasurementsIDs-->measurementIds : " + Arrays.toString(idList) + ", timeStamps : " + Arrays.toString(timeStamps) +
                ", weights : " + Arrays.toString(weights) + ", impedances : " + Arrays.toString(impedances) + ", count :" + count);
        Log.d(TAG, "EVENT - didGetUnknownMeasurementsIDs: Count ->  " + count);
        ScaleMeasurement detail;
        List<ScaleMeasurement> measurements = new ArrayList<ScaleMeasurement>();
        for (int index = 0; index < count; index++) {
            detail = new ScaleMeasurement();
            detail.setScaleMeasurementID(idList[index]);
            detail.setMeasurementDate(new Date(timeStamps[index]).toString());
            detail.setMeasurementTimeWithDate(new Date(timeStamps[index]).toString());
            detail.setMeasurementTimeStamp(timeStamps[index]);
            detail.setWeightKg((float) (Math.round(weights[index] * 10) / 10.0));
            detail.setImpedances(impedances[index]);
            measurements.add(detail);
        }
        Collections.sort(measurements);
        Constants.BF800DeviceConfiguration.setUnknownMeasurements(measurements);
        UnknownMeasurementReceived unknownMeasurementReceived = new UnknownMeasurementReceived(count);
        getNotificationInstance().post(unknownMeasurementReceived);
    }

    /**
     * Stores a measurement the user assigned from the unknown list. With impedance 0 the
     * body-composition values are replaced by 0.0, and getScaleMeasurementRecord then leaves them
     * out of the row because it writes those keys only when they are positive. After a successful
     * insert, the history and that date's averages are updated and the battery check runs. The
     * received and insert events are posted whether or not the insert succeeded.
     */
    @Override
    public void didAssignMeasurementFromtimeStamp(long timeStamp, double weight, int impendance, float bmi, float bodyFat, float waterPercentage, float musclePercentage, float boneMass, int bmr, int amr) {
        log.debug("didAssignMeasurementFromtimeStamp-->timeStamp : " + timeStamp + ", weight :" + weight + ", impedance : " + impendance + ", bmi : " + bmi + ", bodyFat : " + bodyFat + ", water : " +
                waterPercentage + ", muscle : " + musclePercentage + ", boneMass : " + boneMass + ", bmr : " + bmr + ", amr : " + amr);
        Log.d(TAG, "didAssignMeasurementFromtimeStamp-->timeStamp : " + timeStamp + ", weight :" + weight + ", impedance : " + impendance + ", bmi : " + bmi + ", bodyFat : " + bodyFat + ", water : " +
                waterPercentage + ", muscle : " + musclePercentage + ", boneMass : " + boneMass + ", bmr : " + bmr + ", amr : " + amr);
        ContentValues contentValues = null;
        if (impendance == 0) {
            double exactWeight = Math.round(weight * 10) / 10.0;
            contentValues = getScaleMeasurementRecord(timeStamp, exactWeight, impendance, bmi, 0.0, 0.0, 0.0, 0.0, bmr, amr, Constants.USER_ID);
        } else {
            double exactWeight = Math.round(weight * 10) / 10.0;
            contentValues = getScaleMeasurementRecord(timeStamp, exactWeight, impendance, bmi, bodyFat, waterPercentage, musclePercentage, boneMass, bmr, amr, Constants.USER_ID);
        }
        // The last stored measurement is read before the insert, so the battery check compares the
        // new impedance with the previous record and not with the new one.
        ScaleMeasurement detail = null;
        if (mScaleDataHelper != null) {
            detail = mScaleDataHelper.getLastScaleMeasurementImpedence();
        }
        int id = mScaleDataHelper.insertScaleMeasurementRecord(contentValues);
        if (id > 0) {
            mScaleDataHelper.manageHistory(id);
            java.util.Date date = new java.util.Date(timeStamp);
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String formattedDate = sdf.format(date);
            mScaleDataHelper.reCalculateAverages(Constants.USER_ID, formattedDate, formattedDate);
            /*Battery level*/
            if (scaleBatteriesSharedPreferences != null &&
                    !scaleBatteriesSharedPreferences.getBoolean("ScaleBattriesMsgShowAlready", false)
                    && !Constants.isScaleBatteryDialogVisible) {
                if (detail != null) {
                    boolean isBatteryNeedToShow = com.obbetia.connect.healthmanager.core.util.Utilities.isBatteryLevelDialogNeedToShow(bodyFat, impendance, detail);
                    Log.d(TAG, "didAssignMeasurementFromtimeStamp :: BatteryLevel : " + Constants.currentBatteryLevel +
                            " :: BodyFat : " + bodyFat + " :: CurrentImpedance : " + impendance + " :: LastRecordImpedence : " + detail.getImpedance() +
                            " :: IsBatteryLevelDialogShow : " + isBatteryNeedToShow);
                    if (isBatteryNeedToShow) {
                        ScaleBatteriesLow scaleBatteriesLow = new ScaleBatteriesLow();
                        getNotificationInstance().post(scaleBatteriesLow);
                    }
                }
            } else {
                Log.d(TAG, "didAssignMeasurementFromtimeStamp :: scale battery level msg already show");
            }
            Constants.UPDATE_GEWICHT_GUAGE = true;
            Constants.isGewichtGraphNeedToUpdate = true;
            Constants.isGewichtRecordAddedOrUpdated = true;
        } else {
            log.debug("Error while inserting data - didAssignMeasurementFromtimeStamp");
        }
        MeasurementReceived measurementReceived = new MeasurementReceived((int) timeStamp);
        getNotificationInstance().post(measurementReceived);
        getNotificationInstance().post(new MeasurementInsert(new ArrayList<Integer>(Arrays.asList(id))));
    }

    /**
     * Builds one scale-measurement row. Date and time come from the measurement timestamp in the
     * default locale and time zone, but a timestamp before the year 2000 is replaced by the
     * current time; for example, timestamp 0 (1970) yields today's date and time. CreatedDate is
     * local time and GlobalTime is the same instant in UTC. Source joins the app type and version,
     * the app device id, "SCM" and a record number derived from the current maximum.
     */
    private ContentValues getScaleMeasurementRecord(long timeStamp, double weight, int impendance, double bmi, double bodyFat, double waterPercentage, double musclePercentage, double boneMass, int bmr, int amr, int currentUserId) {
        log.debug("getScaleMeasurementRecord-->timeStamp : " + timeStamp + ", weight :" + weight + ", impedance : " + impendance + ", bmi : " + bmi + ", bodyFat : " + bodyFat + ", water : " +
                waterPercentage + ", muscle : " + musclePercentage + ", boneMass : " + boneMass + ", bmr : " + bmr + ", amr : " + amr +
                ", UserId : " + currentUserId);
        final java.text.SimpleDateFormat sdfDate = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        java.util.Date date = new java.util.Date(timeStamp);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        if (year < 2000) {
            date = new java.util.Date();
        }
        final String measurementDate = sdfDate.format(date);
        final java.text.SimpleDateFormat sdfTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String measurementTime = sdfTime.format(date);
        String updatedDate = sdfTime.format(new java.util.Date());
        int maxRecord = mScaleDataHelper.getScaleMeasurementMaxValue();

        String source = Constants.APP_TYPE_AND_VERSION + Constants.APP_DEVICE_ID + "SCM" + com.obbetia.connect.healthmanager.core.util.Utilities.getRecordNumber(maxRecord);
        java.text.SimpleDateFormat sdfCreatedDate = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        String createdDate = sdfCreatedDate.format(new java.util.Date());
        java.text.SimpleDateFormat sf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String globalTime = sf.format(new java.util.Date());
        log.debug("Date :" + measurementTime + ", weight:" + weight + ", impedance:" + impendance + ", bmi:" + bmi + ", bodyFat:" + bodyFat + ", water:" + waterPercentage + ", muscle:" + musclePercentage + ", boneMass:" + boneMass + "bmr:" + bmr + ", amr:" + amr);
        ContentValues contentValues = new ContentValues();
        contentValues.put("UserId", currentUserId);
        contentValues.put("MeasurementDate", measurementDate);
        contentValues.put("MeasurementTime", measurementTime);
        contentValues.put("UpdatedDate", updatedDate);
        contentValues.put("WeightKg", weight);
        contentValues.put("WeightPound", com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(weight, true));
        // Body fat, water, muscle and bone mass are written only when positive, so their keys are
        // left out for zero or negative values. Weight, BMI, BMR and AMR are always written.
        if (bodyFat > 0) {
            contentValues.put("BodyFatPct", bodyFat);
        }
        if (waterPercentage > 0) {
            contentValues.put("WaterPct", waterPercentage);
        }
        if (musclePercentage > 0) {
            contentValues.put("MusclePct", musclePercentage);
        }
        if (boneMass > 0) {
            contentValues.put("BoneMassKg", boneMass);
            contentValues.put("BoneMassPound", com.obbetia.connect.healthmanager.core.util.Utilities.convertKgToPound(boneMass, true));
        }
        contentValues.put("BMI", bmi);
        contentValues.put("BMRKCal", bmr);
        contentValues.put("AMRKCal", amr);
        contentValues.put("CreatedDate", createdDate);
        contentValues.put("GlobalTime", globalTime);
        // The activity grade, device id and relationship id come from Constants at build time, so
        // Constants.currentBF800User and Constants.BF800DeviceConfiguration must be set before a
        // row is built.
        contentValues.put("ActivityGrade", Constants.currentBF800User.getActivityLevel());
        contentValues.put("IncludeInGraph", true);
        contentValues.put("IsAddedManually", false);
        contentValues.put("IsUpdatedManually", false);
        contentValues.put("Impedance", impendance);
        contentValues.put("Source", source);
        contentValues.put("DeviceId", Constants.BF800DeviceConfiguration.getDeviceId());
        contentValues.put("DeviceClientRelationshipId", Constants.BF800DeviceConfiguration.getId());
        return contentValues;
    }

    /**
     * Handles a finished measurement. Each value is first rounded to one decimal (bmi 23.46
     * becomes 23.5). With uuid 0 the configuration's unknown count goes up by one while it is
     * below 20 (19 becomes 20, 20 stays 20). The current user's uuid leads to an insert with the
     * same follow-ups as a transferred measurement. Any other uuid only posts
     * MeasurementCompleted.
     */
    @Override
    public void didFinishMeasurementOnTimestamp(long timeStamp, double weight, int impedance, float bmi, float bodyFat, float waterPercentage, float musclePercentage, float boneMass, int bmr, int amr, long uuid, int status) {
        log.debug("didFinishMeasurementOnTimestamp-->timeStamp : " + timeStamp + ", weight :" + weight + ", impedance : " + impedance + ", bmi : " + bmi + ", bodyFat : " + bodyFat + ", water : " +
                waterPercentage + ", muscle : " + musclePercentage + ", boneMass : " + boneMass + ", bmr : " + bmr + ", amr : " + amr + ", uuid : " + uuid + ", status : " + status);
        Log.d(TAG, "didFinishMeasurementOnTimestamp-->timeStamp : " + timeStamp + ", weight :" + weight + ", impedance : " + impedance + ", bmi : " + bmi + ", bodyFat : " + bodyFat + ", water : " +
                waterPercentage + ", muscle : " + musclePercentage + ", boneMass : " + boneMass + ", bmr : " + bmr + ", amr : " + amr + ", uuid : " + uuid + ", status : " + status);
        Constants.BF800DeviceConfiguration.setLastReceivedCommand(ReceivedBF800Command.didFinishMeasurementOnTimestamp);
        double exactWeight = Math.round(weight * 10) / 10.0;
        float exactBmi = (float) (Math.round(bmi * 10.0) / 10.0);
        float exactBodyFat = (float) (Math.round(bodyFat * 10.0) / 10.0);
        float exactWaterPercentage = (float) (Math.round(waterPercentage * 10.0) / 10.0);
        float exactMusclePercentage = (float) (Math.round(musclePercentage * 10.0) / 10.0);
        float exactBoneMass = (float) (Math.round(boneMass * 10.0) / 10.0);
        if (uuid == 0) {
            int totalUnknownMeasurements = Constants.BF800DeviceConfiguration.getUnknownMeasurementCounts();
            if (totalUnknownMeasurements < 20) {
                Constants.BF800DeviceConfiguration.setUnknownMeasurementCounts(totalUnknownMeasurements + 1);
            }
            UnknownMeasurementsReceived unknownMeasurementsReceived = new UnknownMeasurementsReceived((int) uuid);
            getNotificationInstance().post(unknownMeasurementsReceived);
        } else if (uuid == Constants.currentBF800User.getUuid()) {
            ContentValues contentValues = getScaleMeasurementRecord(timeStamp, exactWeight, impedance, exactBmi, exactBodyFat, exactWaterPercentage, exactMusclePercentage, exactBoneMass, bmr, amr, Constants.USER_ID);
            ScaleMeasurement detail = null;
            if (mScaleDataHelper != null) {
                detail = mScaleDataHelper.getLastScaleMeasurementImpedence();
            }
            int id = mScaleDataHelper.insertScaleMeasurementRecord(contentValues);
            if (id > 0) {
                /*Battery level*/
                if (scaleBatteriesSharedPreferences != null &&
                        !scaleBatteriesSharedPreferences.getBoolean("ScaleBattriesMsgShowAlready", false)
                        && !Constants.isScaleBatteryDialogVisible) {
                    if (detail != null) {
                        boolean isBatteryNeedToShow = com.obbetia.connect.healthmanager.core.util.Utilities.isBatteryLevelDialogNeedToShow(exactBodyFat, impedance, detail);
                        Log.d(TAG, "didFinishMeasurementOnTimestamp :: BatteryLevel : " + Constants.currentBatteryLevel +
                                " :: BodyFat : " + exactBodyFat + " :: CurrentImpedance : " + impedance + " :: LastRecordImpedence : " + detail.getImpedance() +
                                " :: IsBatteryLevelDialogShow : " + isBatteryNeedToShow);
                        if (isBatteryNeedToShow) {
                            ScaleBatteriesLow scaleBatteriesLow = new ScaleBatteriesLow();
                            getNotificationInstance().post(scaleBatteriesLow);
                        }
                    }
                } else {
                    Log.d(TAG, "didFinishMeasurementOnTimestamp :: scale battery level msg already show");
                }
                if (sharedPreferences != null) {
                    BleConstants.lastConnectionTimeStamp = new Date().getTime();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                    editor.commit();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deleteUserMeasurements(Constants.currentBF800User.getUuid());
                    }
                }, 1000);

                mScaleDataHelper.manageHistory(id);
                java.util.Date date = new java.util.Date(timeStamp);
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String formattedDate = sdf.format(date);
                mScaleDataHelper.reCalculateAverages(Constants.USER_ID, formattedDate, formattedDate);
            } else {
                log.debug("Error while inserting data - didFinishMeasurementOnTimestamp");
            }

            // The refresh flags and events follow even when the insert failed; in that case
            // MeasurementInsert carries the non-positive id that the insert returned.
            Constants.UPDATE_GEWICHT_GUAGE = true;
            Constants.isGewichtGraphNeedToUpdate = true;
            Constants.isGewichtRecordAddedOrUpdated = true;
            OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
            overviewDataUpdateEvent.setScaleDataUpdated(true);
            getNotificationInstance().post(overviewDataUpdateEvent);

            MeasurementReceived measurementReceived = new MeasurementReceived();
            getNotificationInstance().post(measurementReceived);
            getNotificationInstance().post(new MeasurementInsert(new ArrayList<Integer>(Arrays.asList(id))));
        } else {
            log.debug(String.format("Measurement are not taken for this user UUID in app %d, UUID in Scale %d", Constants.currentBF800User.getUuid(), uuid));
            Log.d(TAG, String.format("Measurement are not taken for this user UUID in app %d, UUID in Scale %d", Constants.currentBF800User.getUuid(), uuid));
            MeasurementCompleted measurementCompleted = new MeasurementCompleted();
            getNotificationInstance().post(measurementCompleted);
        }
    }

    /**
     * Live weights are rounded to one decimal and forwarded. Recording didGetLiveWeight as the
     * last reply lets didDisconnect and didGetScaleSleepWithStatus post MeasurementCompleted when
     * the scale stops while a weighing is in progress.
     */
    @Override
    public void didGetLiveWeight(double weight, boolean isWeightFixed) {
        log.debug("didGetLiveWeight-->weight : " + weight + ", isWeightFixed -> " + isWeightFixed);
        Constants.BF800DeviceConfiguration.setLastReceivedCommand(ReceivedBF800Command.didGetLiveWeight);
        double exactWeight = Math.round(weight * 10) / 10.0;
        GetLiveWeight getLiveWeight = new GetLiveWeight(exactWeight, isWeightFixed);
        getNotificationInstance().post(getLiveWeight);
    }

    /**
     * Reacts only when status is true, and decides from the commands recorded on the
     * configuration. After a live weight it posts MeasurementCompleted. While getUserMeasurements
     * is still the last received command, it ends the session. When the last sent command was a
     * status request that got no status reply, it sends the request again one second later.
     */
    @Override
    public void didGetScaleSleepWithStatus(boolean status) {
        log.debug("didGetScaleSleepWithStatus-->status : " + status);
        if (status) {
            if (Constants.BF800DeviceConfiguration.getLastReceivedCommand() == ReceivedBF800Command.didGetLiveWeight) {
                MeasurementCompleted measurementCompleted = new MeasurementCompleted();
                getNotificationInstance().post(measurementCompleted);
            }
            if (Constants.BF800DeviceConfiguration.getLastReceivedCommand() == ReceivedBF800Command.getUserMeasurements) {
                forceDisconnect();
            }

            if (Constants.BF800DeviceConfiguration.getLastSendCommand() == SentBF800Command.getScaleStatusForUser) {
                if (Constants.BF800DeviceConfiguration.getLastReceivedCommand() != ReceivedBF800Command.didGetScaleStatusWithBatteryLevel) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getScaleStatusForUser(Constants.currentBF800User.getUuid());
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Compares the profile stored on the scale with the app's. In SETTINGS_MODE each scale user
     * with this initial is updated, and the current user's scale entry is rewritten with
     * updateUser if height, gender or birth date differ; AllInfoReceived follows. In
     * BACKGROUND_MODE and OVERVIEW_MODE the app-wide profile in Constants is compared: a mismatch
     * triggers updateUser, and a match in BACKGROUND_MODE ends the session. Any other mode
     * forwards the raw values as UserInfoReceived.
     */
    @Override
    public void didGetUserInfoOfInitials(String initial, int[] birthDate, int height, char gender, int activityIndex, int status) {
        Log.d(TAG, "didGetUserInfoOfInitials-->initial : " + initial + ", birthDate : " + Arrays.toString(birthDate) + ", height : " + height +
                ", gender : " + gender + ", activityIndex : " + activityIndex + ", status : " + status + " : currentScaleDataTransferMode : " + currentScaleDataTransferMode);
        log.debug("didGetUserInfoOfInitials-->initial : " + initial + ", birthDate : " + Arrays.toString(birthDate) + ", height : " + height +
                ", gender : " + gender + ", activityIndex : " + activityIndex + ", status : " + status + " : currentScaleDataTransferMode : " + currentScaleDataTransferMode);
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        // Pads a dob that has no milliseconds so that it parses with the pattern above. Example:
        // "1980-05-01T00:00:00" (19 characters) becomes "1980-05-01T00:00:00.000". Longer strings
        // are left unchanged.
        if (Constants.currentBF800User.getDob() != null && Constants.currentBF800User.getDob().length() <= 19) {
            Constants.currentBF800User.setDob(Constants.currentBF800User.getDob() + ".000");
        }
        if (currentScaleDataTransferMode == SETTINGS_MODE) {
            // Scale users are matched by initial, so two scale users who share an initial are both
            // updated, and the current user is recognised by initial rather than by uuid.
            for (DeviceClientDetails user : Constants.BF800DeviceConfiguration.getUsersOnDevices()) {
                if (user.getInitial().equals(initial)) {
                    if (Constants.currentBF800User.getInitial().equals(user.getInitial())) {
                        user.setHeight(Constants.HeightCM);
                        user.setGender(Constants.Gender);
                        user.setDob(Constants.DOB);
                    } else {
                        user.setHeight(height);
                        // Gender is stored as 2 for 'F' and 1 for anything else. It is converted
                        // back below as 1 to 'M' and any other value to 'F'.
                        user.setGender(gender == 'F' ? 2 : 1);
                        java.util.Calendar calendar = Calendar.getInstance();
                        // Calendar.set takes a zero-based month, and the comparison below reads
                        // Calendar.MONTH back. The scale's month value is therefore treated as
                        // zero-based on both sides.
                        calendar.set(birthDate[0], birthDate[1], birthDate[2]);
                        user.setDob(sdf.format(calendar.getTime()));
                    }
                    user.setActivityLevel(activityIndex);
                    user.setStatus(status);
                }
                if (Constants.currentBF800User.getInitial().equals(user.getInitial())) {
                    int varHeight = Constants.currentBF800User.getHeight();
                    int varGender = Constants.currentBF800User.getGender() == 1 ? 'M' : 'F';
                    int[] varBirthDate = new int[3];
                    try {
                        java.util.Date dob = sdf.parse(Constants.currentBF800User.getDob());
                        java.util.Calendar calendar = Calendar.getInstance();
                        calendar.setTime(dob);
                        varBirthDate[0] = calendar.get(Calendar.YEAR);
                        varBirthDate[1] = calendar.get(Calendar.MONTH);
                        varBirthDate[2] = calendar.get(Calendar.DAY_OF_MONTH);
                        // varGender holds the char code of 'M' or 'F', so it compares directly
                        // with the scale's gender char. Any difference in height, gender, year,
                        // month or day sends the app's values back to the scale. The activity
                        // index is passed through unchanged from the scale.
                        if (varHeight != height || varGender != gender || varBirthDate[0] != birthDate[0] || varBirthDate[1] != birthDate[1] ||
                                varBirthDate[2] != birthDate[2]) {
                            updateUser(Constants.currentBF800User.getUuid(), initial, varBirthDate, varHeight, (char) varGender, activityIndex);
                        }
                    } catch (Exception e) {
                        log.error("Unable to parse date", e);
                        e.printStackTrace();
                    }
                }
            }
            AllInfoReceived allInfoReceived = new AllInfoReceived();
            getNotificationInstance().post(allInfoReceived);
        } else if (currentScaleDataTransferMode == BACKGROUND_MODE || currentScaleDataTransferMode == OVERVIEW_MODE) {
            int varHeight = Constants.HeightCM;
            int varGender = Constants.Gender == 1 ? 'M' : 'F';
            int[] varBirthDate = new int[3];
            try {
                java.util.Date dob = sdf.parse(Constants.DOB);
                java.util.Calendar calendar = Calendar.getInstance();
                calendar.setTime(dob);
                varBirthDate[0] = calendar.get(Calendar.YEAR);
                varBirthDate[1] = calendar.get(Calendar.MONTH);
                varBirthDate[2] = calendar.get(Calendar.DAY_OF_MONTH);
                // A mismatch sends updateUser and does not disconnect here; a match in
                // BACKGROUND_MODE ends the session. A Constants.DOB that fails to parse is logged
                // and leaves the connection open.
                if (varHeight != height || varGender != gender || varBirthDate[0] != birthDate[0] || varBirthDate[1] != birthDate[1] ||
                        varBirthDate[2] != birthDate[2]) {
                    updateUser(Constants.currentBF800User.getUuid(), initial, varBirthDate, varHeight, (char) varGender, activityIndex);
                } else {
                    if (currentScaleDataTransferMode == BACKGROUND_MODE) {
                        Log.d(TAG, "didGetUserInfoOfInitials : currentScaleDataTransferMode : " + currentScaleDataTransferMode + " : forceDisconnect()");
                        log.debug("didGetUserInfoOfInitials : currentScaleDataTransferMode : " + currentScaleDataTransferMode + " : forceDisconnect()");
                        forceDisconnect();
                    }
                }
            } catch (Exception e) {
                log.error("Unable to parse date", e);
                e.printStackTrace();
            }
        } else {
            UserInfoReceived userInfoReceived = new UserInfoReceived();
            userInfoReceived.setInitial(initial);
            userInfoReceived.setActivityIndex(activityIndex);
            userInfoReceived.setBirthDate(birthDate);
            userInfoReceived.setGender(gender);
            userInfoReceived.setHeight(height);
            userInfoReceived.setStatus(status);
            getNotificationInstance().post(userInfoReceived);
        }
    }

    @Override
    public void didGetRemoteTimeStamp(long timeStamp) {
        log.debug("didGetRemoteTimeStamp-->timeStamp : " + timeStamp);
        ReceivedRemoteTimeStamp receivedRemoteTimeStamp = new ReceivedRemoteTimeStamp(timeStamp);
        getNotificationInstance().post(receivedRemoteTimeStamp);
    }

    @Override
    public void didGetTxPower(int txPower) {
        log.debug("didGetTxPower-->txPower : " + txPower);
    }

    @Override
    public void didGetSlowAdvertisementInterval(int interval) {
        log.debug("didGetSlowAdvertisementInterval-->interval : " + interval);
        PowerSavingMode powerSavingMode = new PowerSavingMode(interval);
        getNotificationInstance().post(powerSavingMode);
    }

    @Override
    public void onIncomingData(byte b, int i) {
        log.debug("onIncomingData-->data : " + b + ", length : " + i);
    }

    /**
     * The event is posted before the version is stored, so a subscriber that reads the
     * configuration while handling the event still sees the previous version.
     */
    @Override
    public void didGetModuleVersion(float moduleVersion) {
        ModuleVersionReceived moduleVersionReceived = new ModuleVersionReceived(moduleVersion);
        getNotificationInstance().post(moduleVersionReceived);
        Constants.BF800DeviceConfiguration.setFirmwareVersion(moduleVersion);
        log.debug("didGetModuleVersion-->moduleVersion : " + moduleVersion);
    }

    @Override
    public void onScanningStarted() {
        log.debug("onScanningStarted");
        ScanningStarted scanningStarted = new ScanningStarted();
        getNotificationInstance().post(scanningStarted);
    }

    @Override
    public void onScanningStopped() {
        log.debug("onScanningStopped");
        ScanningStopped scanningStopped = new ScanningStopped();
        getNotificationInstance().post(scanningStopped);
    }

    @Override
    public void scanTimeOut() {
    }

    @Override
    public void onScaleDeviceDisconnected() {
        log.debug("onScaleDeviceDisconnected");

    }

    @Override
    public void onScaleDeviceConnected(BluetoothDevice device) {
        log.debug("onScaleDeviceConnected-->device : " + device.getName() + ", device's MacAddress : " + device.getAddress());
    }

    @Override
    public void onScaleDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> advertisementRecord) {
        log.debug("onScaleDeviceFound-->device : " + device.getName() + ", rssi : " + rssi + ", records : " + advertisementRecord.size());
        ScaleDeviceFound scaleDeviceFound = new ScaleDeviceFound(device, rssi, advertisementRecord, false);
        getNotificationInstance().post(scaleDeviceFound);
    }


    @Override
    public void onStopReadingSleepData() {

    }

    /**
     * Resolves a device name to a scale id through its database category. "BF70" gives the BF70 id
     * and "SBF70" the SBF70 id; a null, empty or other category gives 0.
     */
    private int getCurrentScaleDeviceId(String scaleName) {
        String deviceName = mDeviceDataHelper.getDeviceCategoryByDeviceName(scaleName);
        if (deviceName != null) {
            if (deviceName.length() > 0) {
                if (deviceName.equals("BF70")) {
                    return CVSDeviceId.BF70.getValue();
                } else if (deviceName.equals("SBF70")) {
                    return CVSDeviceId.SBF70.getValue();
                }
            }
        }
        return 0;
    }

    /**
     * Half a second later, on the main thread, resets the connected-device flag, asks the adapter
     * to enable Bluetooth, and posts DeviceDisconnected. The log line reads isEnabled right after
     * the request, and BluetoothAdapter.enable works asynchronously, so the logged value may still
     * be false.
     */
    @Override
    public void onEnableBluetooth(BluetoothAdapter bluetoothAdapter) {
        Log.d(TAG, "onConnectionStateChange-->inside onEnableBluetooth : " + bluetoothAdapter.isEnabled());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleConstants.connectedDevices = 0;
                bluetoothAdapter.enable();
                log.debug("onEnableBluetooth-->isEnabled : " + bluetoothAdapter.isEnabled());
                DeviceDisconnected deviceDisconnected = new DeviceDisconnected();
                getNotificationInstance().post(deviceDisconnected);
            }
        }, 500);
    }


    @Override
    public void onStartReadingSleepData() {
        log.debug("Sleep Data Transfer Start");


    }

    /**
     * Only a case-insensitive "BC57" gets a device id; every other name, BM81 included, gives 0.
     */
    private int getCurrentBPDeviceId(String bpName) {
        if (bpName.equalsIgnoreCase("BC57")) {
            return CVSDeviceId.BC57.getValue();
        }
        return 0;
    }

    /**
     * Stores blood-pressure readings when a monitor disconnects, choosing the insert method by
     * device name; an unrecognised name stores nothing. It then resets the shared counters and the
     * library's measurement list, sets the refresh flags, clears the BP connected flag and
     * restarts scanning. Disconnected events for three monitor families are posted whatever the
     * model was.
     */
    @Override
    public void onBpDeviceDisconnected(BluetoothDevice deiceBP, ArrayList<BloodPressureMeasurement> dataReceived) {

        Log.d(TAG, "onBpDeviceDisconnected-->dataReceived : " + dataReceived.size());
        log.debug("onBpDeviceDisconnected-->dataReceived : " + dataReceived.size());
        bleBloodPressureData = new BleSBM67BloodPressureData(mContext);
        if (deiceBP != null && deiceBP.getName() != null) {
            if ("Sanitas SBM37".equalsIgnoreCase(deiceBP.getName())) {
                bleBloodPressureData.insertSBM37BloodPressureMeasurements(dataReceived);
            } else if ("BM67".equalsIgnoreCase(deiceBP.getName())) {
                bleBloodPressureData.insertSBM67BloodPressureMeasurements(dataReceived, CVSDeviceId.BM67.getValue());
            } else if ("SBM67".equalsIgnoreCase(deiceBP.getName())) {
                bleBloodPressureData.insertSBM67BloodPressureMeasurements(dataReceived, CVSDeviceId.SBM67.getValue());
            } else if ("SBC53".equalsIgnoreCase(deiceBP.getName())) {
                bleBloodPressureData.insertSBC53BloodPressureMeasurements(dataReceived);
            } else if ("BC57".equalsIgnoreCase(deiceBP.getName())) {
                int deviceId = getCurrentBPDeviceId(deiceBP.getName());
                bleBloodPressureData.insertBloodPressureMeasurements(dataReceived, deviceId);
            } else if ("BM81".equalsIgnoreCase(deiceBP.getName())) {
                int deviceId = getCurrentBPDeviceId(deiceBP.getName());
                bleBloodPressureData.insertBM81BloodPressureMeasurements(dataReceived, deviceId);

            } else if ("BM76".equalsIgnoreCase(deiceBP.getName())) {
                bleBloodPressureData.insertBM76BloodPressureMeasurements(dataReceived);
            }
        }
        // The counters are static on BleSBM67BloodPressureData, so they are reset after every
        // disconnect, whatever model was inserted.
        BleSBM67BloodPressureData.totalBloodPressureRecords = 0;
        BleSBM67BloodPressureData.totalBloodPressureDuplicateRecords = 0;
        BleSBM67BloodPressureData.totalBloodPressureInsertedRecords = 0;
        Constants.isBlutDruckGraphNeedToUpdate = true;
        Constants.isBlutDruckRecordAddedOrUpdated = true;
        Constants.UPDATE_BLUTDRUCK_GUAGE = true;

        // Clearing mIsBPDeviceConnected lets onBpDeviceFound connect again on the next
        // advertisement. The library's list is cleared only after the inserts above have read
        // dataReceived.
        BleConstants.mIsBPDeviceConnected = false;
        mBluetoothLeApi.bloodPressureMeasurements.clear();

        log.info("BloodPressue DataTransfer : Notification sent for updating displayed data after datatransfer.");
        try {
            // BM81 restarts scanning after two seconds and other models at once. If posting
            // throws, the catch block starts the scan at once. startScanning itself does nothing
            // while mIsDeviceConnected is set.
            if (deiceBP != null && "BM81".equalsIgnoreCase(deiceBP.getName())) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScanning();
                    }
                }, 2000);

            } else {
                startScanning();
            }
        } catch (Exception e) {
            log.error(TAG + " : condition for startScanning() after 2 Second delay for BM81 : Error : " + e.getMessage());
            e.printStackTrace();
            startScanning();
        }
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectionStatusBP", false);
            editor.commit();
        }
        OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
        overviewDataUpdateEvent.setBloodPressureDataUpdated(true);
        getNotificationInstance().post(overviewDataUpdateEvent);
        getNotificationInstance().post(new BloodpressureConnectionStatus(false));
        getNotificationInstance().post(new BM67DeviceDisconnected());
        getNotificationInstance().post(new SBM67DeviceDisconnected());
        getNotificationInstance().post(new BM76DeviceDisconnected());
    }

    /**
     * Saves the monitor's name, address and connection time, and posts a status event plus
     * connected events for three monitor families, each carrying the device name.
     */
    @Override
    public void onBpDeviceConnected(BluetoothDevice deviceBP) {
        Log.d(TAG, "onBpDeviceConnected-->device : " + deviceBP.getName() + "device's MacAddress :" + deviceBP.getAddress());
        log.debug("onBpDeviceConnected-->device : " + deviceBP.getName() + "device's MacAddress :" + deviceBP.getAddress());
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("LastConnectionTimeStampBP", new Date().getTime());
            editor.putString("LastConnectedDeviceNameBP", deviceBP.getName());
            editor.putString("LastConnectedDeviceMacBP", deviceBP.getAddress());
            editor.putBoolean("ConnectionStatusBP", true);
            editor.commit();
        }
        getNotificationInstance().post(new BloodpressureConnectionStatus(true));
        getNotificationInstance().post(new BM67DeviceConnected(deviceBP.getName()));
        getNotificationInstance().post(new SBM67DeviceConnected(deviceBP.getName()));
        getNotificationInstance().post(new BM76DeviceConnected(deviceBP.getName()));
    }

    @Override
    public void onBloodPressureMeasurementRead(BloodPressureMeasurement bloodPressureMeasurement) {

    }


    /**
     * Each recognised monitor name is connected only when four conditions hold: its configuration
     * exists and is marked trusted, no BP monitor is connected, its current user exists, and that
     * user's uuid is non-zero. The flag is set before scanning stops, so advertisements that
     * arrive before onBpDeviceDisconnected are ignored. Any existing library connection is dropped
     * before forceConnect.
     */
    @Override
    public void onBpDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> advertisementRecord) {
        Log.d(TAG, "onBpDeviceFound-->device : " + device.getName() + ", rssi : " + rssi + ", advertisementRecord : " + advertisementRecord.size());
        log.debug("onBpDeviceFound-->device : " + device.getName() + ", rssi : " + rssi + ", advertisementRecord : " + advertisementRecord.size());
        if (device != null && device.getName() != null) {
            if ("Sanitas SBM37".equalsIgnoreCase(device.getName())) {
                if (Constants.SBM37DeviceConfiguration != null) {
                    Log.d(TAG, "onBpDeviceFound-->SBM37DeviceConfiguration.isTrusted() : " + Constants.SBM37DeviceConfiguration.isTrusted());
                    log.debug("onBpDeviceFound-->SBM37DeviceConfiguration.isTrusted() : " + Constants.SBM37DeviceConfiguration.isTrusted());
                }
                if (Constants.currentSBM37User != null) {
                    Log.d(TAG, "onBpDeviceFound-->currentSBM37User.getUuid() : " + Constants.currentSBM37User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                    log.debug("onBpDeviceFound-->currentSBM37User.getUuid() : " + Constants.currentSBM37User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                }
                if (Constants.SBM37DeviceConfiguration != null && !BleConstants.mIsBPDeviceConnected && Constants.SBM37DeviceConfiguration.isTrusted() && Constants.currentSBM37User != null && Constants.currentSBM37User.getUuid() != 0) {
                    BleConstants.mIsBPDeviceConnected = true;
                    stopScanning();
                    mBluetoothLeApi.disconnectDevice();
                    mBluetoothLeApi.forceConnect(device);
                }
            } else if ("SBM67".equalsIgnoreCase(device.getName())) {

                if (Constants.SBM67DeviceConfiguration != null) {
                    Log.d(TAG, "onBpDeviceFound-->SBM67DeviceConfiguration.isTrusted() : " + Constants.SBM67DeviceConfiguration.isTrusted());
                    log.debug("onBpDeviceFound-->SBM67DeviceConfiguration.isTrusted() : " + Constants.SBM67DeviceConfiguration.isTrusted());
                }
                if (Constants.currentSBM67User != null) {
                    Log.d(TAG, "onBpDeviceFound-->currentSBM67User.getUuid() : " + Constants.currentSBM67User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                    log.debug("onBpDeviceFound-->currentSBM67User.getUuid() : " + Constants.currentSBM67User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                }
                if (Constants.SBM67DeviceConfiguration != null && !BleConstants.mIsBPDeviceConnected && Constants.SBM67DeviceConfiguration.isTrusted() && Constants.currentSBM67User != null && Constants.currentSBM67User.getUuid() != 0) {
                    BleConstants.mIsBPDeviceConnected = true;
                    stopScanning();
                    mBluetoothLeApi.disconnectDevice();
                    mBluetoothLeApi.forceConnect(device);
                }
            } else if ("BM76".equalsIgnoreCase(device.getName())) {

                if (Constants.BM76DeviceConfiguration != null) {
                    Log.d(TAG, "onBpDeviceFound-->BM76DeviceConfiguration.isTrusted() : " + Constants.BM76DeviceConfiguration.isTrusted());
                    log.debug("onBpDeviceFound-->BM76DeviceConfiguration.isTrusted() : " + Constants.BM76DeviceConfiguration.isTrusted());
                }
                if (Constants.currentBM76User != null) {
                    Log.d(TAG, "onBpDeviceFound-->currentBM76User.getUuid() : " + Constants.currentBM76User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                    log.debug("onBpDeviceFound-->currentBM76User.getUuid() : " + Constants.currentBM76User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                }
                if (Constants.BM76DeviceConfiguration != null && !BleConstants.mIsBPDeviceConnected && Constants.BM76DeviceConfiguration.isTrusted() && Constants.currentBM76User != null && Constants.currentBM76User.getUuid() != 0) {
                    BleConstants.mIsBPDeviceConnected = true;
                    stopScanning();
                    mBluetoothLeApi.disconnectDevice();
                    mBluetoothLeApi.forceConnect(device);
                }
            } else if ("BM67".equalsIgnoreCase(device.getName())) {

                if (Constants.BM67DeviceConfiguration != null) {
                    Log.d(TAG, "onBpDeviceFound-->BM67DeviceConfiguration.isTrusted() : " + Constants.BM67DeviceConfiguration.isTrusted());
                    log.debug("onBpDeviceFound-->BM67DeviceConfiguration.isTrusted() : " + Constants.BM67DeviceConfiguration.isTrusted());
                }
                if (Constants.currentBM67User != null) {
                    Log.d(TAG, "onBpDeviceFound-->currentBM67User.getUuid() : " + Constants.currentBM67User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                    log.debug("onBpDeviceFound-->currentBM67User.getUuid() : " + Constants.currentBM67User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                }
                if (Constants.BM67DeviceConfiguration != null && !BleConstants.mIsBPDeviceConnected && Constants.BM67DeviceConfiguration.isTrusted() && Constants.currentBM67User != null && Constants.currentBM67User.getUuid() != 0) {
                    BleConstants.mIsBPDeviceConnected = true;
                    stopScanning();
                    mBluetoothLeApi.disconnectDevice();
                    mBluetoothLeApi.forceConnect(device);
                }
            } else if ("SBC53".equalsIgnoreCase(device.getName())) {

                if (Constants.SBC53DeviceConfiguration != null) {
                    Log.d(TAG, "onBpDeviceFound-->SBC53DeviceConfiguration.isTrusted() : " + Constants.SBC53DeviceConfiguration.isTrusted());
                    log.debug("onBpDeviceFound-->SBC53DeviceConfiguration.isTrusted() : " + Constants.SBC53DeviceConfiguration.isTrusted());
                }
                if (Constants.currentSBC53User != null) {
                    Log.d(TAG, "onBpDeviceFound-->currentSBC53User.getUuid() : " + Constants.currentSBC53User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                    log.debug("onBpDeviceFound-->currentSBC53User.getUuid() : " + Constants.currentSBC53User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                }
                if (Constants.SBC53DeviceConfiguration != null && !BleConstants.mIsBPDeviceConnected && Constants.SBC53DeviceConfiguration.isTrusted() && Constants.currentSBC53User != null && Constants.currentSBC53User.getUuid() != 0) {
                    BleConstants.mIsBPDeviceConnected = true;
                    stopScanning();
                    mBluetoothLeApi.disconnectDevice();
                    mBluetoothLeApi.forceConnect(device);
                }
            } else if ("BC57".equalsIgnoreCase(device.getName())) {

                if (Constants.BC57DeviceConfiguration != null) {
                    Log.d(TAG, "onBpDeviceFound-->BC57DeviceConfiguration.isTrusted() : " + Constants.BC57DeviceConfiguration.isTrusted());
                    log.debug("onBpDeviceFound-->BC57DeviceConfiguration.isTrusted() : " + Constants.BC57DeviceConfiguration.isTrusted());
                }
                if (Constants.currentBc57User != null) {
                    Log.d(TAG, "onBpDeviceFound-->currentBc57User.getUuid() : " + Constants.currentBc57User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                    log.debug("onBpDeviceFound-->currentBc57User.getUuid() : " + Constants.currentBc57User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                }
                if (Constants.BC57DeviceConfiguration != null && !BleConstants.mIsBPDeviceConnected && Constants.BC57DeviceConfiguration.isTrusted() && Constants.currentBc57User != null && Constants.currentBc57User.getUuid() != 0) {
                    BleConstants.mIsBPDeviceConnected = true;
                    stopScanning();
                    mBluetoothLeApi.disconnectDevice();
                    mBluetoothLeApi.forceConnect(device);
                }
            } else if ("BM81".equalsIgnoreCase(device.getName())) {

                if (Constants.BM81DeviceConfiguration != null) {
                    Log.d(TAG, "onBpDeviceFound-->BM81DeviceConfiguration.isTrusted() : " + Constants.BM81DeviceConfiguration.isTrusted());
                    log.debug("onBpDeviceFound-->BM81DeviceConfiguration.isTrusted() : " + Constants.BM81DeviceConfiguration.isTrusted());
                }
                if (Constants.currentBm81User != null) {
                    Log.d(TAG, "onBpDeviceFound-->currentBm81User.getUuid() : " + Constants.currentBm81User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                    log.debug("onBpDeviceFound-->currentBm81User.getUuid() : " + Constants.currentBm81User.getUuid() + " :: BleConstants.mIsBPDeviceConnected : " + BleConstants.mIsBPDeviceConnected);
                }
                if (Constants.BM81DeviceConfiguration != null && !BleConstants.mIsBPDeviceConnected && Constants.BM81DeviceConfiguration.isTrusted() && Constants.currentBm81User != null && Constants.currentBm81User.getUuid() != 0) {
                    BleConstants.mIsBPDeviceConnected = true;

                    stopScanning();
                    mBluetoothLeApi.disconnectDevice();
                    mBluetoothLeApi.forceConnect(device);
                }
            }
        }
    }

    /**
     * In ACTIVITY_SETTINGS_MODE the first sensor seen is adopted when no MAC address is stored:
     * its address is saved to the settings and the sensor is connected. A stored address blocks
     * any connection in that mode. In other modes only the sensor with the stored address is
     * connected.
     */
    @Override
    public void onAsDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> advertisementRecord) {
        Log.d(TAG, "Device Found : " + device.getName());
        if (currentActivityTransferMode == ACTIVITY_SETTINGS_MODE) {
            if (Constants.currentUserActivitySensorSettings.getMacAddress() == null
                    || Constants.currentUserActivitySensorSettings.getMacAddress().length() == 0) {
                Constants.currentUserActivitySensorSettings.setMacAddress(device.getAddress());
                mSettingsDataHelper.updateASSettingsForHC(Constants.currentUserActivitySensorSettings);
                mBluetoothLeApi.disconnectDevice();
                mBluetoothLeApi.forceConnect(device);
            }
        } else if (Constants.currentUserActivitySensorSettings.getMacAddress() != null && Constants.currentUserActivitySensorSettings.getMacAddress().equals(device.getAddress())) {
            mBluetoothLeApi.disconnectDevice();
            mBluetoothLeApi.forceConnect(device);
        }
    }

    /**
     * Ignores a device without an address. Otherwise it records the connection in the preferences,
     * posts the connection events and sets Constants.isAS80Connected.
     */
    @Override
    public void onAsDeviceConnected(BluetoothDevice device) {
        Log.d(TAG, "Device Connected : " + device.getName());
        if (device == null || device.getAddress() == null || device.getAddress().length() == 0) {
            return;
        }
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("LastConnectionTimeStampActivitySensor", new Date().getTime());
            editor.putString("LastConnectedDeviceNameActivitySensor", device.getName());
            editor.putString("LastConnectedDeviceMacActivitySensor", device.getAddress());
            editor.putBoolean("ConnectionStatusActivitySensor", true);
            editor.commit();
        }
        getNotificationInstance().post(new ActivitySensorConnectionStatus(true));
        AS80DeviceConnectedSuccessfully as80DeviceConnectedSuccessfully = new AS80DeviceConnectedSuccessfully();
        getNotificationInstance().post(as80DeviceConnectedSuccessfully);
        Constants.isAS80Connected = true;
    }

    /**
     * Raises every activity and sleep refresh flag, clears both connected flags, and posts status,
     * transfer-finished, overview and disconnected events. Screens are therefore refreshed after
     * every sensor disconnect, whether or not the transfer finished.
     */
    @Override
    public void onAsDeviceDisconnected() {
        Log.d(TAG, "Device DisConnected");
        Constants.isAS80Connected = false;
        Constants.isSleepRecordAddedOrUpdated = true;
        Constants.isSleepGraphNeedToUpdate = true;
        Constants.UPDATE_SLEEP_GUAGE = true;
        Constants.isSleepDataFragmentUpdate = true;
        Constants.isSleepTimelineGraphNeedToUpdate = true;
        Constants.isActivityRecordAddedOrUpdated = true;
        Constants.isActivityGraphNeedToUpdate = true;
        Constants.UPDATE_ACTIVITY_GUAGE = true;
        Constants.isActivityDataFragmentUpdate = true;
        BleConstants.mIsAS80Connected = false;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ConnectionStatusActivitySensor", false);
            editor.commit();
        }
        getNotificationInstance().post(new ActivitySensorConnectionStatus(false));
        ActivitySensorDataTransfered activitySensorDataTransfered = new ActivitySensorDataTransfered();
        getNotificationInstance().post(activitySensorDataTransfered);
        OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
        overviewDataUpdateEvent.setActivityDataUpdated(true);
        overviewDataUpdateEvent.setSleepDataUpdated(true);
        getNotificationInstance().post(overviewDataUpdateEvent);
        AS80DeviceDisconnected as80DeviceDisconnected = new AS80DeviceDisconnected();
        getNotificationInstance().post(as80DeviceDisconnected);

    }

    @Override
    public void onASSettingsReadSuccessfully() {
        ActivitySensorDataTransferStarted activitySensorDataTransferStarted = new ActivitySensorDataTransferStarted();
        getNotificationInstance().post(activitySensorDataTransferStarted);
    }

    @Override
    public void onPulseOxiDeviceBonded() {
        getNotificationInstance().post(new PulseOxiDeviceBonded());
    }

    public void setAS80TransferMode(int transferMode) {
        this.currentActivityTransferMode = transferMode;
    }

    @Override
    public void onUpdateSleepDataTransferDetails(float v) {
        log.debug("Sleep Data Transfer: " + Math.round(v) + " %");
    }

    /**
     * Stores one night per map entry, keyed by its date string. Each sample adds 10 to deep, light
     * or awake, and total sleep is deep plus light. Example: samples 5, 20 and 40 give deep 10,
     * light 10, awake 10 and total 20. Stored partial nights with the same date are deleted before
     * the insert; averages are then recalculated and the sensor disconnected.
     */
    @Override
    public void didGetSleepMeasurements(Map<String, Map<String, Integer>> map) {
        Log.d(TAG, map.toString());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        ArrayList<SleepMeasurements> measurements = new ArrayList<SleepMeasurements>();
        SleepMeasurements detail;
        for (Map.Entry<String, Map<String, Integer>> sleepData : map.entrySet()) {
            detail = new SleepMeasurements();
            detail.setUserId(Constants.USER_ID);
            detail.setDate(sleepData.getKey());
            detail.setDeviceId(CVSDeviceId.AS81.getValue());
            detail.setDeepSleep(0);
            detail.setLightSleep(0);
            detail.setAwake(0);
            detail.setGoalSleep(Constants.currentUserActivitySensorSettings.getGoalSleep());
            detail.setIncludeInGraph(true);
            detail.setIsAddedManually(false);
            detail.setIsUpdatedManually(false);
            // A night whose key falls on today's date is marked partial, so that the next transfer
            // deletes and replaces it. A key that does not parse as "yyyy-MM-dd HH:mm:ss" is
            // stored as complete.
            try {
                Date dateToday = new Date();
                Date dateSleep = sdf.parse(sleepData.getKey());
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateToday);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                dateToday = cal.getTime();

                cal.setTime(dateSleep);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                dateSleep = cal.getTime();

                if (dateToday.getTime() == dateSleep.getTime()) {
                    detail.setIsPartiallyTransferData(true);
                } else {
                    detail.setIsPartiallyTransferData(false);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                detail.setIsPartiallyTransferData(false);
            }
            ArrayList<SleepDetails> detailsList = new ArrayList<SleepDetails>();
            SleepDetails details;
            for (Map.Entry<String, Integer> sleepDetails : sleepData.getValue().entrySet()) {
                details = new SleepDetails();
                details.setDatetime(sleepDetails.getKey());
                details.setDeviceId(CVSDeviceId.AS81.getValue());
                details.setByteValue(sleepDetails.getValue());
                details.setUserId(Constants.USER_ID);
                // Example: byte value 15 is deep sleep, 16 and 31 are light sleep, and 32 is
                // awake.
                if (details.getByteValue() < DEEPSLEEP) {
                    detail.setDeepSleep(detail.getDeepSleep() + 10);
                    details.setSleepMode(SleepType.DEEPSLEEP.getValue());
                } else if (details.getByteValue() < LIGHTSLEEP) {
                    detail.setLightSleep(detail.getLightSleep() + 10);
                    details.setSleepMode(SleepType.LIGHTSLEEP.getValue());
                } else {
                    detail.setAwake(detail.getAwake() + 10);
                    details.setSleepMode(SleepType.AWAKE.getValue());
                }
                detailsList.add(details);
            }
            detail.setSleepDetails(detailsList);
            detail.setTotalSleep(detail.getDeepSleep() + detail.getLightSleep());
            measurements.add(detail);
        }
        // Only stored records flagged as partial can be deleted, and only when the new data
        // contains the same date string.
        ArrayList<SleepMeasurements> tempSleepMeasurementList = mSleepDataHelper.selectPartiallySleepMeasurementByMeasurementId(Constants.USER_ID);
        for (SleepMeasurements sm : tempSleepMeasurementList) {
            for (SleepMeasurements sm1 : measurements) {
                if (sm.getDate().equals(sm1.getDate())) {
                    mSleepDataHelper.deleteSleepMeasurement(sm);
                }
            }
        }
        mSleepDataHelper.insertSleepMeasurements(measurements);
        mSleepDataHelper.reCalculateAverages(Constants.USER_ID);
        log.debug("Sleep Data Transfer Completed");
        // Sleep data is the last stage of a sensor session, so the link is closed here and every
        // refresh flag and event is raised.
        disconnectDevice();
        Constants.isSleepRecordAddedOrUpdated = true;
        Constants.isSleepGraphNeedToUpdate = true;
        Constants.UPDATE_SLEEP_GUAGE = true;
        Constants.isSleepDataFragmentUpdate = true;
        Constants.isSleepTimelineGraphNeedToUpdate = true;
        Constants.isActivityRecordAddedOrUpdated = true;
        Constants.isActivityGraphNeedToUpdate = true;
        Constants.UPDATE_ACTIVITY_GUAGE = true;
        Constants.isActivityDataFragmentUpdate = true;
        ActivitySensorDataTransfered activitySensorDataTransfered = new ActivitySensorDataTransfered();
        getNotificationInstance().post(activitySensorDataTransfered);
        OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
        overviewDataUpdateEvent.setActivityDataUpdated(true);
        overviewDataUpdateEvent.setSleepDataUpdated(true);
        getNotificationInstance().post(overviewDataUpdateEvent);
    }

    /**
     * Decodes one day of step history from bytes[index], the record that the index field points
     * at, and appends it to activityMeasurementsDataArray. The last step record triggers storage.
     * A call past the step count starts the sleep transfer, and a session without sleep records
     * ends after the last step record.
     */
    @Override
    public void didGetStepData(byte[][] bytes) {
        // record handled by this call; the field already points to the next one
        int index = this.index;
        // The date below uses the field after it has been advanced, so record 0 is dated
        // yesterday, record 1 the day before, and so on.
        this.index = index + 1;
        // Each multi-byte field is rebuilt by copying the record's bytes in reverse order behind
        // leading zero bytes and passing them to BleUtilities.convertBytesToInt. Steps come from
        // bytes 0 to 2.
        byte[] byteArray = new byte[4]; // array
        byteArray[0] = (byte) 0x00;
        byteArray[1] = bytes[index][2];
        byteArray[2] = bytes[index][1];
        byteArray[3] = bytes[index][0];
        int steps = BleUtilities.convertBytesToInt(byteArray);

        byte[] byteArray1 = new byte[4]; // array
        byteArray1[0] = (byte) 0x00;
        // The top bit of byte 7 is masked out of the goal and kept separately below as goalUnit,
        // so the goal uses only the remaining 23 bits of its three bytes.
        byteArray1[1] = (byte) (bytes[index][7] & (byte) 0x7F);
        byteArray1[2] = bytes[index][6];
        byteArray1[3] = bytes[index][5];
        int goal = BleUtilities.convertBytesToInt(byteArray1);

        byte[] byteArray2 = new byte[4]; // array
        byteArray2[0] = (byte) 0x00;
        byteArray2[1] = (byte) 0x00;
        byteArray2[2] = bytes[index][4];
        byteArray2[3] = bytes[index][3];
        int durationInMinutes = BleUtilities.convertBytesToInt(byteArray2);
        byte[] byteArray3 = new byte[4]; // array
        byteArray3[0] = (byte) 0x00;
        // Byte 12 serves two fields: its lower seven bits are the top of caloriesBurned, and the
        // whole byte becomes distanceType.
        byteArray3[1] = (byte) (bytes[index][12] & (byte) 0x7F);
        byteArray3[2] = bytes[index][11];
        byteArray3[3] = bytes[index][10];
        int caloriesBurned = BleUtilities.convertBytesToInt(byteArray3);

        byte[] byteArray7 = new byte[4]; // array
        byteArray7[0] = (byte) 0x00;
        byteArray7[1] = (byte) 0x00;
        byteArray7[2] = (byte) 0x00;
        byteArray7[3] = bytes[index][12];
        int distanceType = BleUtilities.convertBytesToInt(byteArray7);

        byte[] byteArray4 = new byte[4]; // array
        byteArray4[0] = (byte) 0x00;
        byteArray4[1] = (byte) 0x00;
        byteArray4[2] = bytes[index][9];
        byteArray4[3] = bytes[index][8];
        int strideRunInCM = BleUtilities.convertBytesToInt(byteArray4);

        byte[] byteArray5 = new byte[4]; // array
        byteArray5[0] = (byte) 0x00;
        byteArray5[1] = bytes[index][15];
        byteArray5[2] = bytes[index][14];
        byteArray5[3] = bytes[index][13];
        int bmr = BleUtilities.convertBytesToInt(byteArray5);
        int goalUnit = bytes[index][7] & 0x80;
        // Worked example: caloriesBurned 500 and steps 8000 give 500*8000/10000 = 400. With bmr
        // 150000, enr is 150400. The record then stores BMR 150000/100 = 1500 and a daily
        // consumption of 150400/100000 = 1.504.
        int enr = (caloriesBurned * steps) / 10000;
        enr += bmr;
        int achieveRate = 0;
        if (goal > 0) {
            if ((bytes[index][7] & (byte) 0x80) != 0) {
                achieveRate = enr / goal;
            } else {
                achieveRate = (steps * 100) / goal;
            }
        }
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // Hour, minute and second are set to zero; milliseconds are not, but the format below
        // drops them.
        cal.set(java.util.Calendar.DATE, cal.get(java.util.Calendar.DATE) - this.index);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        java.text.SimpleDateFormat sdfTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String measurementDate = sdfTime.format(cal.getTime());
        ASMeasurement activitySensorMeasurementMaster = new ASMeasurement();
        activitySensorMeasurementMaster.setUserId(Constants.USER_ID);
        activitySensorMeasurementMaster.setStrideRunCm(Constants.currentUserActivitySensorSettings.getStrideRunCM());
        activitySensorMeasurementMaster.setBMR(bmr / 100);
        activitySensorMeasurementMaster.setDailyCalConsumption(((float) enr) / 100000);
        activitySensorMeasurementMaster.setGoalUnit(goalUnit);
        // goalUnit is either 0 or 0x80 here. When it equals GoalUnit.Calories the goal is stored
        // as a calorie goal, otherwise as a step goal.
        if (activitySensorMeasurementMaster.getGoalUnit() == GoalUnit.Calories.getValue()) {
            activitySensorMeasurementMaster.setCalorieGoal(goal);
        } else {
            activitySensorMeasurementMaster.setGoal(goal);
        }
        activitySensorMeasurementMaster.setDeviceId(CVSDeviceId.AS81.getValue());
        activitySensorMeasurementMaster.setMeasurementDate(measurementDate);
        activitySensorMeasurementMaster.setIsPartiallyTransferData(false);
        // When distanceType equals 0x80, the stride is divided by 100 for StrideWalkCm and the
        // distance is stored in km. Example: strideRunInCM 7000 and steps 10000 give StrideWalkCm
        // 70 and 7000*10000/10000000 = 7.0 km, with miles converted from that. Otherwise the same
        // product is stored as miles, and km is converted from it.
        if (distanceType == 0x80) {
            activitySensorMeasurementMaster.setStrideWalkCm(strideRunInCM / 100);
            activitySensorMeasurementMaster.setTotalNormalDistanceKm(((double) strideRunInCM * steps) / 10000000);
            activitySensorMeasurementMaster.setTotalDistanceKm(activitySensorMeasurementMaster.getTotalNormalDistanceKm());
            activitySensorMeasurementMaster.setTotalNormalDistanceMiles(com.obbetia.connect.healthmanager.core.util.Utilities.convertKmToMiles(activitySensorMeasurementMaster.getTotalDistanceKm()));
            activitySensorMeasurementMaster.setTotalDistanceMiles(activitySensorMeasurementMaster.getTotalNormalDistanceMiles());
        } else {
            activitySensorMeasurementMaster.setStrideWalkCm((int) (strideRunInCM / 62.1371192));
            activitySensorMeasurementMaster.setTotalNormalDistanceMiles(((double) strideRunInCM * steps) / 10000000);
            activitySensorMeasurementMaster.setTotalDistanceMiles(activitySensorMeasurementMaster.getTotalNormalDistanceMiles());
            activitySensorMeasurementMaster.setTotalNormalDistanceKm(com.obbetia.connect.healthmanager.core.util.Utilities.convertMilesToKm(activitySensorMeasurementMaster.getTotalDistanceMiles()));
            activitySensorMeasurementMaster.setTotalDistanceKm(activitySensorMeasurementMaster.getTotalNormalDistanceKm());
        }

        ASMeasurementDetail activitySensorMeasurementDetail = new ASMeasurementDetail();
        activitySensorMeasurementDetail.setMeasurementDate(activitySensorMeasurementMaster.getMeasurementDate());
        activitySensorMeasurementDetail.setMeasurementTime(activitySensorMeasurementMaster.getMeasurementDate());
        activitySensorMeasurementDetail.setUserId(Constants.USER_ID);
        activitySensorMeasurementDetail.setMeasurementTimeWithDate(activitySensorMeasurementMaster.getMeasurementDate());
        activitySensorMeasurementDetail.setNormalDuration(durationInMinutes * 60);
        activitySensorMeasurementDetail.setIntensiveDuration(0);
        activitySensorMeasurementDetail.setStepWalked(steps);
        activitySensorMeasurementDetail.setDeviceId(CVSDeviceId.AS81.getValue());
        activitySensorMeasurementDetail.setIncludeInGraph(true);
        activitySensorMeasurementDetail.setIsAddedManually(false);
        activitySensorMeasurementDetail.setIsUpdatedManually(false);
        ArrayList<ASMeasurementDetail> measurementDetails = new ArrayList<ASMeasurementDetail>();
        measurementDetails.add(activitySensorMeasurementDetail);
        activitySensorMeasurementMaster.setASMeasurementDetails(measurementDetails);

        // Records are kept only if they contain steps or duration. Example with totalNoOfStep 3:
        // the calls for records 0 and 1 only collect. The call for record 2 replaces partial
        // details with matching dates, inserts the list (including today's record from
        // didGetActivityDataForToday) and recalculates averages.
        if (index < totalNoOfStep) {
            Log.d(TAG, "Step walked: " + activitySensorMeasurementDetail.getStepWalked() + ", Duration: " + activitySensorMeasurementDetail.getNormalDuration());
            if (activitySensorMeasurementDetail.getStepWalked() > 0 || activitySensorMeasurementDetail.getNormalDuration() > 0) {
                activityMeasurementsDataArray.add(activitySensorMeasurementMaster);
            }
            if (index == totalNoOfStep - 1) {
                ArrayList<ASMeasurement> tempActivitySensorMeasurementList = mActivitySensorDataHelper.SelectPartiallyTransferASMeasurementsByUserId(Constants.USER_ID);
                for (ASMeasurement asMeasurementMaster : tempActivitySensorMeasurementList) {
                    for (ASMeasurement asMeasurementMasterNew : activityMeasurementsDataArray) {
                        if (asMeasurementMaster.getMeasurementDate().equals(asMeasurementMasterNew.getMeasurementDate())) {
                            ArrayList<ASMeasurementDetail> measurementDetailList = mActivitySensorDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurementMaster.getASMeasurementId());
                            if (measurementDetailList.size() > 0) {
                                mActivitySensorDataHelper.deleteASMeasurementDetail(measurementDetailList.get(0));
                            }
                        }
                    }
                }
                mActivitySensorDataHelper.insertASMeasurementList(activityMeasurementsDataArray);
                mActivitySensorDataHelper.reCalculateAverages(Constants.USER_ID);
                log.debug("Step Data Transfer Completed");
            }
        } else {
            // A call at or past totalNoOfStep asks the sensor for sleep data when any sleep
            // records are pending.
            if (totalNoOfSleep > 0) {
                mBluetoothLeApi.getSleepData();
                mBluetoothLeApi.currentAS80Task = 0;
            }
        }
        Log.d(TAG, "No of Sleep : " + totalNoOfSleep);
        // With no sleep records, the session ends once the last step record has been handled. With
        // sleep records, didGetSleepMeasurements ends it.
        if (totalNoOfSleep == 0 && index >= totalNoOfStep - 1) {
            disconnectDevice();
            Constants.isSleepRecordAddedOrUpdated = true;
            Constants.isSleepGraphNeedToUpdate = true;
            Constants.UPDATE_SLEEP_GUAGE = true;
            Constants.isSleepDataFragmentUpdate = true;
            Constants.isSleepTimelineGraphNeedToUpdate = true;
            Constants.isActivityRecordAddedOrUpdated = true;
            Constants.isActivityGraphNeedToUpdate = true;
            Constants.UPDATE_ACTIVITY_GUAGE = true;
            Constants.isActivityDataFragmentUpdate = true;
            ActivitySensorDataTransfered activitySensorDataTransfered = new ActivitySensorDataTransfered();
            getNotificationInstance().post(activitySensorDataTransfered);
            OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
            overviewDataUpdateEvent.setActivityDataUpdated(true);
            overviewDataUpdateEvent.setSleepDataUpdated(true);
            getNotificationInstance().post(overviewDataUpdateEvent);
        }
    }

    /**
     * After the user settings are written, sends the alarm using today's date with the stored hour
     * and minute, and moves currentAS80Task to 3.
     */
    @Override
    public void didSettingWrittenSuccessfully() {
        AS80UserSettingSetSuccessfully as80UserSettingSetSuccessfully = new AS80UserSettingSetSuccessfully();
        getNotificationInstance().post(as80UserSettingSetSuccessfully);
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Constants.currentUserActivitySensorSettings.getAlarmHour());
        calendar.set(java.util.Calendar.MINUTE, Constants.currentUserActivitySensorSettings.getAlarmMinute());
        // The calendar keeps today's date and the current seconds; only the hour and minute come
        // from the settings.
        mBluetoothLeApi.setAlaram(Constants.currentUserActivitySensorSettings.getAlarmStatus(), calendar.getTime());
        mBluetoothLeApi.currentAS80Task = 3;
    }

    /**
     * First reply of a sensor session. The step and sleep counts are capped by database-derived
     * values: 7 days of steps on the sensor with the helper returning 3 gives 3, while a helper
     * value of 10 leaves 7. On an exception the sensor's own counts are used. Today's totals
     * become a partial record that starts activityMeasurementsDataArray, and the user settings are
     * written to the sensor.
     */
    @Override
    public void didGetActivityDataForToday(byte[] bytes, int noOfSteps, int noOfSleep) {
        totalNoOfSleep = noOfSleep;
        totalNoOfStep = noOfSteps;
        try {
            Log.d(TAG, "Before : TotalNoOfStep : " + totalNoOfStep + " || TotalNoOfSleep : " + totalNoOfSleep);
            log.debug("Before || Total No of Step : " + totalNoOfStep + "   ||  Total No of Sleep : " + totalNoOfSleep);
            int lastActualStepInDB = mActivitySensorDataHelper.selectHCLastASMeasurementsFordataTransferByUserId(Constants.USER_ID, noOfSteps);
            int lastActualSleepInDB = mSleepDataHelper.selectHCLastSleepMeasurementsFordataTransferByUserId(Constants.USER_ID, noOfSleep);
            if (lastActualStepInDB > noOfSteps) {
                totalNoOfStep = noOfSteps;
            } else {
                totalNoOfStep = lastActualStepInDB;
            }

            if (lastActualSleepInDB > noOfSleep) {
                totalNoOfSleep = noOfSleep;
            } else {
                totalNoOfSleep = lastActualSleepInDB;
            }
            Log.d(TAG, "After : TotalNoOfStep : " + totalNoOfStep + " || TotalNoOfSleep : " + totalNoOfSleep);
            log.debug("After || Total No of Step : " + totalNoOfStep + "   ||  Total No of Sleep : " + totalNoOfSleep);

            // The capped counts are also written into the library's activity-sensor utilities, so
            // the library holds the same counts that this class checks.
            mBluetoothLeApi.mActivitySensorUtilities.noOfStep = totalNoOfStep;
            mBluetoothLeApi.mActivitySensorUtilities.noOfSleep = totalNoOfSleep;

        } catch (Exception e) {
            e.printStackTrace();
            totalNoOfSleep = noOfSleep;
            totalNoOfStep = noOfSteps;
            mBluetoothLeApi.mActivitySensorUtilities.noOfStep = totalNoOfStep;
            mBluetoothLeApi.mActivitySensorUtilities.noOfSleep = totalNoOfSleep;
            log.error("Total No of Step : " + totalNoOfStep + "   -- Total No of Sleep : " + totalNoOfSleep + "  :  error : " + e.getMessage());
        }
        byte[] byteArray = new byte[4]; // array
        byteArray[0] = (byte) 0x00;
        byteArray[1] = bytes[2];
        byteArray[2] = bytes[1];
        byteArray[3] = bytes[0];
        int steps = BleUtilities.convertBytesToInt(byteArray);

        byte[] byteArray1 = new byte[4]; // array
        byteArray1[0] = (byte) 0x00;
        byteArray1[1] = (byte) 0x00;
        byteArray1[2] = bytes[4];
        byteArray1[3] = bytes[3];
        int durationInMinutes = BleUtilities.convertBytesToInt(byteArray1);

        byte[] byteArray2 = new byte[4]; // array
        byteArray2[0] = (byte) 0x00;
        byteArray2[1] = (byte) 0x00;
        byteArray2[2] = (byte) 0x00;
        byteArray2[3] = bytes[5];
        int intensiveDurationInMinutes = BleUtilities.convertBytesToInt(byteArray2);

        byte[] byteArray3 = new byte[4]; // array
        byteArray3[0] = (byte) 0x00;
        byteArray3[1] = (byte) 0x00;
        byteArray3[2] = bytes[7];
        byteArray3[3] = bytes[6];
        int calories = BleUtilities.convertBytesToInt(byteArray3);
        int goalStatus = bytes[8];
        int goalType = bytes[9];

        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        java.text.SimpleDateFormat sdfDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String measurementDate = sdfDate.format(cal.getTime());

        ASMeasurement activitySensorMeasurementMaster = new ASMeasurement();
        activitySensorMeasurementMaster.setUserId(Constants.USER_ID);
        activitySensorMeasurementMaster.setStrideWalkCm(Constants.currentUserActivitySensorSettings.getStrideWalkCM());
        activitySensorMeasurementMaster.setStrideRunCm(Constants.currentUserActivitySensorSettings.getStrideRunCM());
        activitySensorMeasurementMaster.setGoal(Constants.currentUserActivitySensorSettings.getGoalSteps());
        activitySensorMeasurementMaster.setBMR(Constants.currentUserActivitySensorSettings.getBMR());
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Daily consumption adds a BMR share for the minutes since midnight to calorie-per-step
        // times steps. Example at 12:30 (750 minutes) with BMR 1500: 1500*100*750/18 = 6250000,
        // times 125 = 781250000. With no steps, 781250000/1E06/1000.0 gives 0.78125.
        long p = ((calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60) + (calendar.get(java.util.Calendar.MINUTE)));
        long p1 = ((activitySensorMeasurementMaster.getBMR() * 100 * p) / 18);
        p1 = p1 * 125;
        activitySensorMeasurementMaster.setDailyCalConsumption((Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep() * steps + p1) / 1E06 / 1000.0);
        activitySensorMeasurementMaster.setGoalUnit(Constants.currentUserActivitySensorSettings.getGoalUnit());
        if (activitySensorMeasurementMaster.getGoalUnit() == GoalUnit.Calories.getValue()) {
            activitySensorMeasurementMaster.setCalorieGoal(Constants.currentUserActivitySensorSettings.getCalorieGoal());
        }
        activitySensorMeasurementMaster.setDeviceId(CVSDeviceId.AS81.getValue());
        activitySensorMeasurementMaster.setMeasurementDate(measurementDate);
        activitySensorMeasurementMaster.setIsPartiallyTransferData(true);
        // Distance uses the configured walking stride. Example with 10000 steps and a 70 cm
        // stride: metric gives 10000*70*100/10000000 = 7.0 km, and imperial gives
        // 10000*70*62.1371192/10000000, about 4.35 miles. The other unit is converted from the one
        // computed.
        if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
            activitySensorMeasurementMaster.setTotalNormalDistanceMiles(
                    ((double) steps * activitySensorMeasurementMaster.getStrideWalkCm() * 62.1371192) / 10000000);
            activitySensorMeasurementMaster.setTotalDistanceMiles(activitySensorMeasurementMaster.getTotalNormalDistanceMiles());
            activitySensorMeasurementMaster.setTotalNormalDistanceKm(com.obbetia.connect.healthmanager.core.util.Utilities.convertMilesToKm(activitySensorMeasurementMaster.getTotalDistanceMiles()));
            activitySensorMeasurementMaster.setTotalDistanceKm(activitySensorMeasurementMaster.getTotalNormalDistanceKm());
        } else {
            activitySensorMeasurementMaster.setTotalNormalDistanceKm(
                    ((double) steps * activitySensorMeasurementMaster.getStrideWalkCm() * 100.0) / 10000000);
            activitySensorMeasurementMaster.setTotalDistanceKm(activitySensorMeasurementMaster.getTotalNormalDistanceKm());
            activitySensorMeasurementMaster.setTotalNormalDistanceMiles(com.obbetia.connect.healthmanager.core.util.Utilities.convertKmToMiles(activitySensorMeasurementMaster.getTotalDistanceKm()));
            activitySensorMeasurementMaster.setTotalDistanceMiles(activitySensorMeasurementMaster.getTotalNormalDistanceMiles());
        }

        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String measurementDateTime = sdfTime.format(java.util.Calendar.getInstance().getTime());
        ASMeasurementDetail activitySensorMeasurementDetail = new ASMeasurementDetail();
        activitySensorMeasurementDetail.setMeasurementDate(activitySensorMeasurementMaster.getMeasurementDate());
        activitySensorMeasurementDetail.setMeasurementTime(measurementDateTime);
        activitySensorMeasurementDetail.setUserId(Constants.USER_ID);
        activitySensorMeasurementDetail.setMeasurementTimeWithDate(activitySensorMeasurementMaster.getMeasurementDate());
        activitySensorMeasurementDetail.setNormalDuration(durationInMinutes * 60);
        activitySensorMeasurementDetail.setIntensiveDuration(0);
        activitySensorMeasurementDetail.setStepWalked(steps);
        activitySensorMeasurementDetail.setDeviceId(CVSDeviceId.AS81.getValue());
        activitySensorMeasurementDetail.setIncludeInGraph(true);

        ArrayList<ASMeasurementDetail> measurementDetails = new ArrayList<ASMeasurementDetail>();
        measurementDetails.add(activitySensorMeasurementDetail);
        activitySensorMeasurementMaster.setASMeasurementDetails(measurementDetails);
        // The list is replaced rather than cleared, so each session starts with at most today's
        // record. A day with no steps and no duration adds nothing.
        activityMeasurementsDataArray = new ArrayList<ASMeasurement>();
        if (activitySensorMeasurementDetail.getStepWalked() > 0 || activitySensorMeasurementDetail.getNormalDuration() > 0) {
            activityMeasurementsDataArray.add(activitySensorMeasurementMaster);
        }
        Constants.currentUserActivitySensorSettings.setTrusted(true);
        Constants.currentUserActivitySensorSettings.setInRange(true);
        if (Constants.METRIC_FORMAT.equals(Constants.IMPERIAL)) {
            Constants.currentUserActivitySensorSettings.setDistanceUnit(DistanceUnit.Mile.getValue());
        } else {
            Constants.currentUserActivitySensorSettings.setDistanceUnit(DistanceUnit.KM.getValue());
        }
        // Time format 1 is sent when Constants.TIME_FORMAT starts with "24", and 0 otherwise.
        // Smart wake is 1 when the over-100-percent goal setting is on.
        int timeFormat = 0;
        if (Constants.TIME_FORMAT.startsWith("24")) {
            timeFormat = 1;
        }
        int smartWake = Constants.currentUserActivitySensorSettings.getOver100PctGoal() ? 1 : 0;
        mBluetoothLeApi.setUserSettingWithGoal(
                Constants.currentUserActivitySensorSettings.getGoalSteps(),
                Constants.currentUserActivitySensorSettings.getStrideWalkCM(),
                (int) Constants.currentUserActivitySensorSettings.getCalorieBurnedPerStep(),
                Constants.currentUserActivitySensorSettings.getBMR(),
                smartWake,
                timeFormat,
                Constants.currentUserActivitySensorSettings.getDistanceUnit(),
                Constants.currentUserActivitySensorSettings.getGoalUnit()
        );
        // Writing the settings moves the session to task 2, and didSettingWrittenSuccessfully
        // continues it.
        mBluetoothLeApi.currentAS80Task = 2;
    }


    /**
     * Half a second after the alarm is confirmed, pending step records start the step transfer.
     * With none, today's record (if any) replaces a partial record with the same date and is
     * stored. Sleep data is then requested, or, if there are no sleep records, the sensor is
     * disconnected.
     */
    @Override
    public void didAlarmSetSuccessfully() {
        AlarmSetSuccessfully alarmSetSuccessfully = new AlarmSetSuccessfully();
        getNotificationInstance().post(alarmSetSuccessfully);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (totalNoOfStep > 0) {
                    AS80DeviceConnectedSuccessfully as80DeviceConnectedSuccessfully = new AS80DeviceConnectedSuccessfully();
                    getNotificationInstance().post(as80DeviceConnectedSuccessfully);
                    // Resetting index here makes didGetStepData start at record 0 in every
                    // session.
                    index = 0;
                    log.debug("Step Data Transfer Start");
                    mBluetoothLeApi.getStepData();
                    mBluetoothLeApi.currentAS80Task = 1;
                } else {
                    if (activityMeasurementsDataArray.size() > 0) {
                        ArrayList<ASMeasurement> tempActivitySensorMeasurementList = mActivitySensorDataHelper.SelectPartiallyTransferASMeasurementsByUserId(Constants.USER_ID);
                        for (ASMeasurement asMeasurementMaster : tempActivitySensorMeasurementList) {
                            for (ASMeasurement asMeasurementMasterNew : activityMeasurementsDataArray) {
                                if (asMeasurementMaster.getMeasurementDate().equals(asMeasurementMasterNew.getMeasurementDate())) {
                                    ArrayList<ASMeasurementDetail> measurementDetailList = mActivitySensorDataHelper.getAllMeasurementDetailsByASMeasurementMasterId(asMeasurementMaster.getASMeasurementId());
                                    if (measurementDetailList.size() > 0) {
                                        mActivitySensorDataHelper.deleteASMeasurementDetail(measurementDetailList.get(0));
                                    }
                                }
                            }
                        }
                        mActivitySensorDataHelper.insertASMeasurementList(activityMeasurementsDataArray);
                        mActivitySensorDataHelper.reCalculateAverages(Constants.USER_ID);
                        log.debug("Step Data Transfer Completed");
                    }

                    if (totalNoOfSleep > 0) {
                        mBluetoothLeApi.getSleepData();
                        mBluetoothLeApi.currentAS80Task = 0;
                    } else {
                        disconnectDevice();
                    }
                }
            }
        }, 500);
    }

    /**
     * Any name other than SBM67 or BM76 (compared case-insensitively) posts BM81DeviceBonded.
     */
    @Override
    public void onBloodPressureDeviecBonded(String deviceName) {
        if (deviceName.equalsIgnoreCase("SBM67")) {
            getNotificationInstance().post(new SBM67DeviceBonded());
        } else if (deviceName.equalsIgnoreCase("BM76")) {
            getNotificationInstance().post(new BM76DeviceBonded());
        } else {
            getNotificationInstance().post(new BM81DeviceBonded());
        }

    }

    private int getCurrentPulseOxiDeviceId(String pulseName) {
        if (pulseName.equalsIgnoreCase("PO60")) {
            return CVSDeviceId.PO60.getValue();
        }
        return 0;
    }

    @Override
    public void onPoDeviceConnected(BluetoothDevice devicePulse) {
        Log.d(TAG, "onPO60DeviceConnected-->device : " + devicePulse.getName() + "device's MacAddress :" + devicePulse.getAddress());
        log.debug("onPO60DeviceConnected-->device : " + devicePulse.getName() + "device's MacAddress :" + devicePulse.getAddress());

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("pref_last_connection_timestamp_pulse_oxi", new Date().getTime());
            editor.putString("pref_last_connected_device_name_pulse_oxi", devicePulse.getName());
            editor.putString("pref_last_connected_device_mac_pulse_oxi", devicePulse.getAddress());
            editor.putBoolean("pref_connection_status_pulse_oxi", true);
            editor.commit();
        }
        getNotificationInstance().post(new PoDeviceConnected(devicePulse.getName()));
    }

    /**
     * Only a device named PO60 (case-insensitive) is considered. It is connected when its
     * configuration exists, is marked trusted, and no pulse oximeter is marked connected. The flag
     * is set after the connect call and cleared in onPoDeviceDisconnected.
     */
    @Override
    public void onPoDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> advertisementRecord) {
        if ("PO60".equalsIgnoreCase(device.getName())) {
            if (Constants.PO60DeviceConfiguration != null) {
                Log.e("onPO60DeviceFound-->PO60DeviceConfiguration.isTrusted()", "onPO60DeviceFound-->PO60DeviceConfiguration.isTrusted() : " + Constants.PO60DeviceConfiguration.isTrusted());
                log.debug("onPO60DeviceFound-->PO60DeviceConfiguration.isTrusted() : " + Constants.PO60DeviceConfiguration.isTrusted());
            }
            if (Constants.currentPO60User != null) {
                Log.e("onPO60DeviceFound-->", "onPO60DeviceFound-->PO60DeviceConfiguration.isTrusted() : " + " :: BleConstants.mIsPO60DeviceConnected : " + BleConstants.mIsPO60DeviceConnected);
                log.debug("onPO60DeviceFound :: BleConstants.mIsPO60DeviceConnected : " + BleConstants.mIsPO60DeviceConnected);
            }
            if (Constants.PO60DeviceConfiguration != null && Constants.PO60DeviceConfiguration.isTrusted() && !BleConstants.mIsPO60DeviceConnected) {
                Log.e("onPO60DeviceFound-->", "onPO60DeviceFound-->PO60DeviceConfiguration.isTrusted() :  :: BleConstants.mIsPO60DeviceConnected : " + BleConstants.mIsPO60DeviceConnected);
                log.debug("onPO60DeviceFound :: onPO60DeviceFound-->PO60DeviceConfiguration.isTrusted() :  :: BleConstants.mIsPO60DeviceConnected : " + BleConstants.mIsPO60DeviceConnected);
                mBluetoothLeApi.disconnectDevice();
                mBluetoothLeApi.forceConnect(device);

                BleConstants.mIsPO60DeviceConnected = true;
            }
        }
    }

    /**
     * Clears the connected flag first, so the next advertisement can reconnect. Readings are
     * stored only when the list is non-empty. Then the disconnected status is saved and the events
     * are posted; the device id is only logged.
     */
    @Override
    public void onPoDeviceDisconnected(BluetoothDevice device, ArrayList<POMeasurements> dataReceived) {
        BleConstants.mIsPO60DeviceConnected = false;
        int deviceId = getCurrentPulseOxiDeviceId(device.getName());
        log.info("PO60 DataTransfer : DeviceId : " + deviceId);
        if (dataReceived != null && dataReceived.size() > 0) {
            Log.e("SIZE_OF_DATA", "PO_MEASUREMENTS " + dataReceived.size());
            PulseDataHelper pulseDataHelper = new PulseDataHelper(mContext);
            pulseDataHelper.insertPOMeasurementsFromSlaveDevice(dataReceived, mContext);
        }
        log.info("PO60 DataTransfer : Notification sent for updating displayed data after datatransfer.");
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pref_connection_status_pulse_oxi", false);
            editor.commit();
        }
        getNotificationInstance().post(new Po60DeviceDisconnected());
        OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
        overviewDataUpdateEvent.setPulseDataUpdated(true);
        getNotificationInstance().post(overviewDataUpdateEvent);
    }


    /**
     * Stores readings through a new TemperatureDataHelper, which replaces the field.
     * TemperatureDeviceDisconnected reports the value the insert returned, or 0 when nothing was
     * received.
     */
    @Override
    public void onTemperatureDeviceDisconnected(BluetoothDevice deviceTemperature, ArrayList<TemperatureMeasurement> dataReceived) {
        BleConstants.mIsTemperatureDeviceConnected = false;
        int id = 0;
        if (dataReceived != null && dataReceived.size() > 0) {
            log.debug(TAG + " onTemperatureDeviceDisconnected-->onTemperatureDeviceDisconnected : " + dataReceived.size());
            log.error("SIZE_OF_DATA", "TEMPRATURE_MEASUREMENTS " + dataReceived.size());
            mTemperatureDataHelper = new TemperatureDataHelper(mContext);
            id = mTemperatureDataHelper.insertTemperatureMeasurementsFromSlaveDevice(dataReceived, mContext);

        }
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pref_connection_status_temperature", false);
            editor.commit();
        }
        getNotificationInstance().post(new TemperatureDeviceDisconnected(id));
        OverviewDataUpdateEvent overviewDataUpdateEvent = new OverviewDataUpdateEvent();
        overviewDataUpdateEvent.setTemperatureDataUpdated(true);
        getNotificationInstance().post(overviewDataUpdateEvent);

    }

    @Override
    public void onTemperatureDeviceConnected(BluetoothDevice deviceTemperature) {
        log.debug(TAG + " onFT95DeviceConnected-->device : " + deviceTemperature.getName() + "device's MacAddress :" + deviceTemperature.getAddress());
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("pref_last_connection_timestamp_temperature", new Date().getTime());
            editor.putString("pref_last_connected_device_name_temperature", deviceTemperature.getName());
            editor.putString("pref_last_connected_device_mac_temperature", deviceTemperature.getAddress());
            editor.putBoolean("pref_connection_status_temperature", true);
            editor.commit();
        }
        getNotificationInstance().post(new TemperatureDeviceConnected(deviceTemperature.getName()));
    }

    /**
     * Unlike the other found callbacks, this one checks no name: any device reported here is
     * connected when the FT95 configuration exists, is marked trusted, and no thermometer is
     * marked connected.
     */
    @Override
    public void onTemperatureDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> advertisementRecord) {
        if (Constants.FT95DeviceConfiguration != null) {
            log.error(TAG, "onTemperatureDeviceFound-->FT95DeviceConfiguration.isTrusted() : " + Constants.FT95DeviceConfiguration.isTrusted());
        }
        if (Constants.FT95DeviceConfiguration != null && Constants.FT95DeviceConfiguration.isTrusted() && !BleConstants.mIsTemperatureDeviceConnected) {
            log.debug(TAG + " onTemperatureDeviceFound :: onTemperatureDeviceFound-->FT95DeviceConfiguration.isTrusted() : " + Constants.FT95DeviceConfiguration.isTrusted() + " :: BleConstants.mIsTemperatureDeviceConnected : " + BleConstants.mIsTemperatureDeviceConnected);
            mBluetoothLeApi.disconnectDevice();
            mBluetoothLeApi.forceConnect(device);

            BleConstants.mIsTemperatureDeviceConnected = true;
        }
    }

    @Override
    public void onTemperatureDeviceBonded() {
        getNotificationInstance().post(new TemperatureDeviceBonded());
    }

    @Override
    public void onGetGlucoseMeasurement(GlucoseMeasurements glucoseMeasurements) {
    }

    @Override
    public void onGlucoseDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onGlucoseDeviceDisconnected() {
    }

    @Override
    public void onGlucoseDeviceFound(BluetoothDevice device, int rssi, List<AdvertisementRecord> advertisementRecord) {
    }

    /**
     * Starts a new Timer that runs UserListTimerTask at once and then every mInterval seconds.
     * Example: 3 gives runs at 0, 3000 and 6000 ms, and so on. didGetUUIDsListOfUsers calls
     * stopTimer when the list arrives.
     */
    private void scheduleTimer(int mInterval) {
        mTimer = new Timer();
        mUserListTimerTask = new UserListTimerTask();
        mTimer.scheduleAtFixedRate(mUserListTimerTask, 0, mInterval * 1000L);
    }

    /**
     * Cancels the task, then cancels and purges the timer, and clears both fields. The null checks
     * make it do nothing when nothing is scheduled.
     */
    public void stopTimer() {
        if (mUserListTimerTask != null) {
            mUserListTimerTask.cancel();
            mUserListTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer's thread. While no user list has arrived, it posts getUsersList to the
     * main-thread Handler 100 ms later through the static singleton, so each tick sends at most
     * one request.
     */
    private class UserListTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!IsUserListReceived) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBleApi.getUsersList();
                    }
                }, (long) 100);
            }
        }
    }
}
