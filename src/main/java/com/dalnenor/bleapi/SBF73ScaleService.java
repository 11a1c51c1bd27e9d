/*
 * Runs a bindable Android service that scans for a BLE scale, connects over GATT, bonds, turns on
 * notifications and indications, and then handles user registration, user data writes, settings
 * and info reads and measurement delivery, reporting to a BleNewScaleCallBack. A Timer turns
 * scanning on and off. A matching scan result leads to connectDevice; the GATT callback then
 * discovers services, caches characteristics in static fields, bonds if needed, writes the
 * configuration descriptors one by one and finally the current time. Multi-step operations advance
 * from one GATT callback to the next. Connection flags, cached characteristics and values read
 * from the scale are static fields that the disconnect paths reset.
 */
package com.dalnenor.bleapi;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.dalnenor.bleapi.interfaces.BleNewScaleCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clients bind to get the instance through SBF73Binder and then register their listener with
 * setScaleCallBack. Scale results reach the app through that listener, and each call site skips
 * the report when it is null. Several paths call stopSelf, which does not end the service while a
 * client is still bound.
 */
public class SBF73ScaleService extends Service {


    private static final String TAG = "SBF73ScaleService";
    /**
     * Main-looper handlers for the create-user steps: one delays the consent-code write after
     * registration, the other fires a retry when the scale does not answer in time. Both are
     * created on first use.
     */
    Handler handlerForCreateUserResponse, handlerBeforeUserControlPoint;
    /**
     * Matched case-insensitively against advertised names: containing it is enough for the saved
     * scale, while an unsaved scale must carry exactly this name.
     */
    private static final String BLE_DEVICE_NAME = "sbf73";
    Runnable runnableForCreateUserResponse;
    Runnable runnableBeforeUserControlPoint;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Time in milliseconds to wait for a User Control Point answer after a consent-code write;
     * when it elapses, checkAndReAttempt writes again. It is public, so callers may change it
     * before starting createUser.
     */
    public long timeOutMills = 1500;
    /**
     * Index sent with consent-code writes during user creation; it starts at 0 and is replaced by
     * the index the scale returns for a registration.
     */
    private int currentUserIndex;
    private int consentCode;
    /**
     * Routes UCP 0x02 answers: true sends them to the create-user retry logic, false sends them to
     * measurement delivery, the delete step or receiveUCPCodeResponse.
     */
    private boolean isForCreateUser;
    /**
     * Main-looper handler for the delayed rescan after failed reconnects and for the delayed
     * background disconnect; onDestroy removes whatever is still queued on it.
     */
    private Handler mHandler8;
    /**
     * User values kept by writeUserData so each onCharacteristicWrite step can send the next one;
     * only databaseChangeIncrement starts at -1, the others start at 0.
     */
    int activityLevel, gender, height, databaseChangeIncrement = -1;
    String initial;
    String Dob;
    /**
     * Set once a Current Time write is confirmed and cleared on every connection state change, so
     * it reflects the present link only.
     */
    public static boolean isTimeWrite = false;


    private ServiceConnection serviceConnection;
    private BleNewScaleCallBack bleNewScaleCallBack;

    /**
     * Single binder instance handed to every client by onBind.
     */
    SBF73Binder sbf73Binder = new SBF73Binder();

    /**
     * Gives in-process clients a direct reference to the running service so they can call its
     * public methods.
     */
    public class SBF73Binder extends Binder {
        public SBF73ScaleService getService() {
            return SBF73ScaleService.this;
        }
    }

    /**
     * Shorthand overloads fill in defaults: this one has no method name, writes the extra line and
     * passes isShouldLog as true.
     */
    private void addLog(String message) {
        addLog(" ", message, true, true);
    }

    /**
     * Same defaults as above, but the caller chooses whether the extra line is written.
     */
    private void addLog(String message, boolean isNeedToShowLogs) {
        addLog("", message, isNeedToShowLogs, true);
    }

    /**
     * Method-name variant; passes isShouldLog as false to the detail writer.
     */
    private void addLog(String methodName, String message, boolean isNeedToShowLogs) {
        addLog(methodName, message, isNeedToShowLogs, false);
    }

    /**
     * Writes to the detail log through BleUtilities and to logcat. When isNeedToShowLogs is true,
     * a fixed line is written first; isShouldLog becomes the last argument of the message write.
     */
    private void addLog(String methodName, String textMsg, boolean isNeedToShowLogs, boolean isShouldLog) {
        if (isNeedToShowLogs) {
            BleUtilities.writeDetailLogs(getApplicationContext(), "ScaleLog Logs : ", TAG + " Stop scanning", 1, true);
        }
        BleUtilities.writeDetailLogs(getApplicationContext(), "ScaleLog Logs : ", TAG + ": from : " + methodName + " : textMsg : " + textMsg, 1, isShouldLog);
        Log.d(TAG, "  " + textMsg);
    }

    /**
     * slf4j logger named scale_log; onCreate assigns it again with the same name.
     */
    private Logger log = LoggerFactory.getLogger("scale_log");
    /**
     * Static, so the active GATT link is visible to other classes. The connection and discovery
     * callbacks replace it, and the disconnect paths set it to null.
     */
    public static BluetoothGatt mBluetoothGatt;
    private BluetoothLeScanner mBluetoothLeScanner = null;

    /**
     * descriptorAttemptMaxCounter is the number of tries each descriptor write gets in
     * writeNextDescriptor; with 2, a failed write is retried once.
     */
    private final int descriptorAttemptMaxCounter = 2, individualRetry = 5;


    private ScanCallback mScanCallback = null;

    /**
     * Characteristics whose configuration descriptor is written, in the order built by
     * writeAllDescriptor; indexOfCharacteristicDescriptorWrite points at the one in progress.
     */
    ArrayList<BluetoothGattCharacteristic> bluetoothGattCharacteristicDescriptor;

    /**
     * Tries left for the current descriptor; reset to the maximum before each new descriptor.
     */
    private int descriptorAttemptCounter = 2;

    private int indexOfCharacteristicDescriptorWrite = 0;

    /**
     * Result of the last setDescriptor call; onDescriptorWrite advances the sequence only while it
     * is true.
     */
    private boolean isDescriptorWrite = false;

    /**
     * Static link flag, true from a successful STATE_CONNECTED callback until a disconnect path
     * clears it. Scan callbacks refuse to connect while it is set.
     */
    public static boolean isConnected = false;

    private ScanSettings mScanSettings = null;

    private boolean isBind;

    /**
     * Guards startScanningDevice so startScan is not issued twice with the same callback; only
     * stopScanningDevice clears it, and only when the adapter is on.
     */
    private boolean mIsScanning = false;

    private ScaleCommonBLE scaleCommonBLE;

    private SharedPreferences sharedPreferences = null;

    /**
     * Set as soon as a connection attempt starts, before the link is up, so connectDevice(device,
     * result) ignores further scan hits until a disconnect path clears it.
     */
    private boolean isDeviceConnected = false;

    /**
     * Static scan-phase flag read by the timer task: true after startScanningDevice and false
     * after stopScanningDevice, whether or not the scanner call went through.
     */
    private static boolean currentScanningMode = false;
    /**
     * True from a successful connect until the disconnected branch of the GATT callback finishes
     * its teardown.
     */
    public static boolean isNeedToCallDisconnectEvent = false;

    /**
     * isUserWriteOnScale is static and turns true when a create-user round succeeds;
     * isUserWritingOnScale is the instance flag that reConnectService sets. Both are cleared in
     * onCreate and on every connection state change.
     */
    public static boolean isUserWriteOnScale = false;
    private boolean isUserWritingOnScale = false;
    /**
     * countRetry counts registration rounds (0, 1, and reaching 2 or more ends the flow);
     * countIndividualRetry counts consent-code rewrites within a round, capped at 5 by
     * checkAndReAttempt.
     */
    private int countRetry = 0;
    private int countIndividualRetry = 0; // 0 to 5


    /**
     * Characteristic handles filled by onServicesDiscovered when their UUID matches; a handle
     * stays null if the scale does not expose it. The disconnect paths do not clear them, so they
     * keep the last discovered objects.
     */
    public static BluetoothGattCharacteristic
            WeightScaleFeature,
            WeightScaleMeasurement,
            BodyCompositionFeature,
            BodyCompositionMeasurement,
            DateOfBirth,
            Gender,
            Height,
            DatabaseChangeIncrement,
            UserIndex,
            UserControlPoint,
            CustomSBF73_ScaleSetting,
            CustomSBF73_UserList,
            CustomSBF73_ActivityLevel,
            CustomSBF73_TakeMeasurement,
            CurrentTime,
            BatteryLevel,
            ManufacturerNameString,
            ModelNumberString,
            HardwareRevisionString,
            FirmwareRevisionString,
            SoftwareRevisionString;

    /**
     * Private handles for the initials and reference weight characteristics, found the same way in
     * onServicesDiscovered.
     */
    private static BluetoothGattCharacteristic
            CustomSBF73_UserInitial,
            CustomSBF73_ReferWeightBf;

    /**
     * Values decoded by onCharacteristicRead; -1 means not read yet. Activity level, gender and
     * height become -2 when the scale answers 0xFF in the first byte, and the disconnect paths set
     * them to 3, 0 and 170.
     */
    public static int receivedActivityLevel = -1, receivedBatteryLevel = -1, receivedGender = -1, receivedHeight = -1;
    public static Date receivedDateOfBirth;
    /**
     * Entries collected from user-list notifications whose first byte is 0x00; readUserList clears
     * it before a new read.
     */
    public static ArrayList<byte[]> receivedUserList;
    /**
     * Selects the read chain. When false, a scale setting read reports only the setting. When
     * true, it continues through reference weight, hardware revision, battery, firmware and
     * software revision.
     */
    private boolean isReadAllScaleInfo;
    public static long receivedDatabaseChangedIncrement = -1;
    public static byte[] receivedScaleSetting;
    public static String receivedSoftwareRevisionString;
    public int receivedUserIndex = -1;
    public String receivedInitials = null;
    public static byte[] receivedReferWeightBf;
    public static String receivedHardwareRevisionString;
    public static String receivedFirmwareRevisionString;
    public Date receivedCurrentTime = null;

    private BluetoothDevice bluetoothDevice;
    private int deviceBondState;
    /**
     * Measurement being assembled: a weight notification creates it and the following body
     * composition notification completes it.
     */
    public static ReceivedMeasurementPackage tmpMeasurement = null;
    /**
     * Completed measurements waiting to be handed to the callback; emptied after each delivery and
     * replaced with a new list on disconnect.
     */
    private static ArrayList<ReceivedMeasurementPackage> receivedMeasurements;
    /**
     * True while the time write belongs to createUser, so its write confirmation does not trigger
     * scaleAfterWriteTime; writeDateTime sets it back to false.
     */
    private boolean isNeedToWriteTimeOnly;
    /**
     * Handler and task for the delayed register-user write in writeConsentCodeFroNewUser.
     */
    private Handler handlerForUserControlPoint;
    private Runnable runnableForUserControlPoint;

    /**
     * Prepares the adapter, preferences, scan settings and scan callback before any client can ask
     * for a scan.
     */
    @Override
    public void onCreate() {
        addLog(" AppCycle: onCreate");
        mBluetoothAdapter = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        log = LoggerFactory.getLogger("scale_log");
        receivedMeasurements = new ArrayList<>();
        scaleCommonBLE = new ScaleCommonBLE();
        sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);

        // The scanner can be null while Bluetooth is off; startScanningDevice and
        // stopScanningDevice fetch it again when it is null.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low-latency mode gives the quickest results within each 16-second scan window that the
        // timer opens.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        mHandler8 = new android.os.Handler(getApplicationContext().getMainLooper());
        mScanSettings = builder.build();

        // The scan callback must exist before startScanningDevice and stopScanningDevice pass it
        // to the scanner.
        initializeScanCallBack();

        SBF73ScaleService.isUserWriteOnScale = false;
        isUserWritingOnScale = false;
        super.onCreate();
    }

    /**
     * Reports the unbind, drops any live link and stops the service. Returning true makes the
     * system call onRebind rather than onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        addLog("onUnbind", "unBind Service", true);
        isBind = false;
        if (bleNewScaleCallBack != null)
            bleNewScaleCallBack.serviceStatus(false);
        if (SBF73ScaleService.isConnected) {
            disconnectDevice();
        }
        stopSelf();
        return true;
    }

    /**
     * Reached because onUnbind returned true; restores the bound flag that the timer task checks
     * before it scans.
     */
    @Override
    public void onRebind(Intent intent) {
        addLog("onRebind", "Re-Bind Service", true);
        isBind = true;
        if (bleNewScaleCallBack != null)
            bleNewScaleCallBack.serviceStatus(true);
        super.onRebind(intent);
    }

    /**
     * Marks the service as bound so the scan timer keeps scanning, and returns the shared binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        addLog("onBind", "bind Service", true);
        isBind = true;
        if (bleNewScaleCallBack != null)
            bleNewScaleCallBack.serviceStatus(true);
        return sbf73Binder;
    }

    public void setServiceConnection(ServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    /**
     * Replaces the single listener for scale events; passing null stops all reports.
     */
    public void setScaleCallBack(BleNewScaleCallBack bleNewScaleCallBack) {
        this.bleNewScaleCallBack = bleNewScaleCallBack;
    }

    /**
     * Timer driving the scan cycle. cancelTimer cancels it and sets it to null, so the next start
     * creates a fresh one, because a cancelled Timer cannot be scheduled again.
     */
    private Timer timer;
    private TimerTask timerTask = null;


    /**
     * Starts the periodic scan cycle unless one is already pending. The first run comes after 2000
     * ms and later runs every 16000 ms. Each run flips between starting and stopping the scan, so
     * with no connection the scanner runs for about 16 s, rests for 16 s, and so on.
     */
    public void startScanningDevices() {
        if (!isTimerCalledOnce) {
            log.debug(TAG + " : startScanningDevices() scheduleAtFixedRate ");
            cancelTask();
            cancelTimer();
            // Set before scheduling so a second call in the meantime does nothing. The task clears
            // it at the end of each run, after which a new call cancels and reschedules the cycle.
            isTimerCalledOnce = true;
            if (timer == null)
                timer = new Timer();
            timer.scheduleAtFixedRate(initializeTimerTask(), 2000, 16000);
        }
    }

    /**
     * Static, so every instance of the service shares it.
     */
    private static boolean isTimerCalledOnce = false;

    /**
     * Also clears isTimerCalledOnce, so the next startScanningDevices call can schedule again.
     */
    private void cancelTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        isTimerCalledOnce = false;
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Lets a client set the bound flag directly; when it is false, the next timer run ends the
     * scan cycle and stops the service.
     */
    public void setBindService(boolean isBindService) {
        isBind = isBindService;
    }

    /**
     * Builds the task and keeps it in timerTask so cancelTask can cancel it. It runs on the
     * Timer's own thread.
     */
    private TimerTask initializeTimerTask() {

        return timerTask = new TimerTask() {
            public void run() {
                try {
                    // Not scanning now: restart the scanner, or, when no client is bound, shut
                    // down the whole cycle and stop the service. Nothing is started while
                    // connected.
                    if (!currentScanningMode) {
                        log.debug(TAG + " : currentScanningMode stopScanningDevice : ");
                        stopScanningDevice();
                        log.debug(TAG + " Before Calling startScanningDevice(): isConnected => " + isConnected);
                        if (!isConnected) {
                            if (isBind)
                                startScanningDevice();
                            else {
                                cancelTask();
                                cancelTimer();
                                log.debug(TAG + " : currentScanningMode else stopScanningDevice : ");
                                stopScanningDevice();
                                stopSelf();
                            }
                        }
                    } else {
                        // Scanning now: this run closes the scan window.
                        log.debug(TAG + " : currentScanningMode not null stopScanningDevice : ");
                        stopScanningDevice();
                    }
                } catch (Exception e) {
                    // A failure in one run is logged and the cycle carries on.
                    log.error(TAG, "startScanningDevices" + e.getMessage());
                }
                // Cleared after each run, so startScanningDevices can replace this schedule later.
                isTimerCalledOnce = false;
            }
        };
    }

    /**
     * Cancels the cycle and stops the current scan; called on connect, on disconnect and before
     * reading the user list.
     */
    public void stopScanningDevices() {
        cancelTask();
        cancelTimer();
        try {
            log.debug(TAG + " : stopScanningDevices() stopScanningDevice : ");
            stopScanningDevice();
        } catch (Exception e) {
            log.error(TAG, "stopScanningDevices" + e.getMessage());
        }
    }

    /**
     * Starts one scan if none is running. currentScanningMode turns true even when Bluetooth is
     * off and nothing starts, so the next timer run treats this as a scan window to close.
     */
    public void startScanningDevice() {
        currentScanningMode = true;
        log.debug(TAG + " : startScanningDevice : mIsScanning => " + mIsScanning + " isConnected => " + isConnected);
        if (!mIsScanning) {
            try {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    if (mBluetoothLeScanner == null) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                    log.debug(TAG + " Ble scanning started. mScanCallback");
                    // An empty filter list reports every advertiser; mScanCallback picks out the
                    // scale by name and saved address.
                    mBluetoothLeScanner.startScan(new ArrayList<>(), mScanSettings, mScanCallback);
                    mIsScanning = true;
                }

            } catch (Exception e) {
                log.error(TAG + " startScanningDevice - error:" + e.getMessage());
            }

        }
    }

    /**
     * Stops the scan and clears both scan flags. With Bluetooth off, only currentScanningMode is
     * cleared and mIsScanning keeps its value.
     */
    public void stopScanningDevice() {
        currentScanningMode = false;
        log.debug(TAG + " : stopScanningDevice");
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            Log.d(TAG, "SBF73ScaleService : Before calling stopScan ");
            mBluetoothLeScanner.stopScan(mScanCallback);
            log.debug(TAG + " Ble scanning stopped.");
            mIsScanning = false;
        }
    }

    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Implements the older LeScanCallback interface with the same two matching rules as
        // mScanCallback, taking the name from the device object and trimming it.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null) {
                return;
            }
            String deviceName = device.getName();
            if (TextUtils.isEmpty(deviceName)) {
                log.debug(TAG + " onLeScan : deviceName is empty or null");
                return;
            }
            deviceName = deviceName.trim();
            log.debug(TAG + " : SBF73MACAddress => " + sharedPreferences.getString("SBF73MACAddress", null) + " isConnected => " + isConnected + " isSBF73DisconnectedButAdded => " + sharedPreferences.getBoolean("isSBF73DisconnectedButAdded", false));

            // First rule: the name contains sbf73 and the address equals the saved SBF73MACAddress
            // preference. isSBF73DisconnectedButAdded is then stored as true, which blocks the
            // second rule until it is cleared.
            if (!isConnected &&
                    deviceName.toLowerCase().contains(BLE_DEVICE_NAME) &&
                    sharedPreferences.getString("SBF73MACAddress", null) != null &&
                    device.getAddress() != null &&
                    device.getAddress().equals(sharedPreferences.getString("SBF73MACAddress", null))) {
                sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", true).apply();
                BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(sharedPreferences.getString("SBF73MACAddress", null));
                connectDevice(remoteDevice, null);
            } else if (!isConnected && deviceName.toLowerCase().contains(BLE_DEVICE_NAME) && !sharedPreferences.getBoolean("isSBF73DisconnectedButAdded", false)) {
                // Second rule, used only while isSBF73DisconnectedButAdded is false: connect to a
                // device whose trimmed, lower-cased name is exactly sbf73. A name such as sbf73-2
                // is skipped.
                if (deviceName.toLowerCase().equals(BLE_DEVICE_NAME))
                    connectDevice(device, null);
            }
        }
    };


    /**
     * Creates the scan callback used by startScanningDevice and stopScanningDevice. Each result is
     * logged and then matched against the same two rules as mLeScanCallback.
     */
    private void initializeScanCallBack() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                // Advertisement records are parsed so getDeviceName can fall back to the complete
                // local name record.
                List<AdvertisementRecord> records = AdvertisementRecord.parseScanRecord(result.getScanRecord().getBytes());
                String DeviceName = getDeviceName(result, records);
                Log.d(TAG, "onScanResult-->DeviceName : " + DeviceName + ", Rssi : " + result.getRssi() + ", ScanRecord : " + Arrays.toString(result.getScanRecord().getBytes()));

                List<ParcelUuid> serviceUUIDs = result.getScanRecord().getServiceUuids();
                if (serviceUUIDs != null && serviceUUIDs.size() > 0) {
                    for (ParcelUuid serviceUuid : serviceUUIDs) {
                        Log.d("DeviceName", "Complete device name : " + DeviceName + "\nList of services : " + serviceUuid.getUuid().toString());
                    }
                }


                log.debug(TAG + " : SBF73MACAddress => " + sharedPreferences.getString("SBF73MACAddress", null) + " isConnected => " + isConnected + " isSBF73DisconnectedButAdded => " + sharedPreferences.getBoolean("isSBF73DisconnectedButAdded", false));

                // Saved scale: the name contains sbf73 and the advertiser address equals the
                // stored SBF73MACAddress. Names are not trimmed here, unlike in mLeScanCallback.
                if (result.getDevice().getName() != null && !isConnected &&
                        result.getDevice().getName().toLowerCase().contains(BLE_DEVICE_NAME) &&
                        sharedPreferences.getString("SBF73MACAddress", null) != null &&
                        result.getDevice().getAddress() != null &&
                        result.getDevice().getAddress().equals(sharedPreferences.getString("SBF73MACAddress", null))) {
                    sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", true).apply();
                    String macaddress = result.getDevice().getName();
                    // The device is fetched again from the adapter by the saved address; result is
                    // passed on for its signal strength.
                    BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(sharedPreferences.getString("SBF73MACAddress", null));
                    connectDevice(bluetoothDevice, result);
                } else if (result.getDevice().getName() != null && !isConnected && result.getDevice().getName().toLowerCase().contains(BLE_DEVICE_NAME) && !sharedPreferences.getBoolean("isSBF73DisconnectedButAdded", false)) {
                    // New scale: only a device named exactly sbf73, ignoring case, and only while
                    // isSBF73DisconnectedButAdded is false.
                    if (result.getDevice().getName().toLowerCase().equals(BLE_DEVICE_NAME))
                        connectDevice(result.getDevice(), result);
                }
            }
        };
    }

    /**
     * Picks a name for logging in this order: the scan record name, then the device name, then the
     * first 0x09 advertisement record. Any exception yields an empty string, and the result is
     * trimmed.
     */
    private String getDeviceName(ScanResult result, List<AdvertisementRecord> records) {
        String deviceName = "";
        try {
            if (result != null) {
                deviceName = result.getScanRecord().getDeviceName();
                if (deviceName == null) {
                    deviceName = result.getDevice().getName();
                }
                if (deviceName == null) {
                    // 0x09: complete local name advertisement record
                    for (AdvertisementRecord record : records) {
                        if (record.getType() == 0x09) {
                            deviceName = AdvertisementRecord.getName(record);
                            break;
                        }
                    }
                }
            } else {
                // Without a scan result, only the parsed records can supply a name; if none has
                // type 0x09, the name stays empty.
                for (AdvertisementRecord record : records) {
                    if (record.getType() == 0x09) {
                        deviceName = AdvertisementRecord.getName(record);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.error("SBF73ScaleService", e.getMessage());
            deviceName = "";
        }
        return deviceName != null ? deviceName.trim() : "";

    }

    /**
     * Reports the find to the callback and connects, unless a connection attempt is already under
     * way. Without a scan result, the signal strength is reported as 0.
     */
    private void connectDevice(BluetoothDevice bluetoothDevice, ScanResult result) {
        if (!isDeviceConnected) {
            if (bleNewScaleCallBack != null) {
                if (bluetoothDevice != null)
                    bleNewScaleCallBack.scaleFound(bluetoothDevice.getAddress(), bluetoothDevice.getName(), result != null ? result.getRssi() : 0);
            }

            connectDevice(bluetoothDevice);
        }
    }

    /**
     * Opens a fresh GATT link to the device. Any previous link is disconnected and the scan cycle
     * is cancelled before the new attempt.
     */
    private void connectDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        Log.d(TAG, "connectDevice-->device : " + device.getName());
        log.debug(TAG + " : Inside_Connectdevice -> Connecting to device : " + device.getName() + " device address : " + device.getAddress());
        // Set before connectGatt so scan results arriving in the meantime do not start a second
        // attempt.
        isDeviceConnected = true;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        BleUtilities.writeDetailLogs(getApplicationContext(), "Detailed Logs : ", TAG + " Stop scanning", 1, true);
        Log.d(TAG, "stopScanningDevices from isDeviceConnected");
        stopScanningDevices();
        final BluetoothDevice localDevice = device;
        // connectGatt is posted to the main looper, so it runs on the main thread even when this
        // method is called from a scan or timer thread. autoConnect is false, so a single direct
        // attempt is made and its outcome reaches mBluetoothGattCallback.
        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt = localDevice.connectGatt(getApplicationContext(), false, mBluetoothGattCallback);
            }
        });
    }


    /**
     * Connects when the system reports no GATT connection to this device. Unlike
     * connectDevice(device, result), it does not look at isDeviceConnected.
     */
    public void forceConnect(BluetoothDevice device) {
        if (!isDeviceConnected(device)) {
            connectDevice(device);
        }
    }

    /**
     * Asks BluetoothManager for the GATT profile state of this device; only STATE_CONNECTED
     * counts, so connecting and disconnecting both give false.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        BluetoothManager mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Closes the link and resets the link flags and cached scale values. The scan cycle is stopped
     * in every case; the return value is false only when an exception is thrown.
     */
    public boolean disconnectDevice() {
        log.debug(TAG + " disconnectDevice called : mBluetoothGatt => " + mBluetoothGatt);
        try {
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                String deviceName = mBluetoothGatt.getDevice().getName();
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                isConnected = false;
                isDeviceConnected = false;
                shouldNotifyOnBondNone = false;
                // Cached profile values go back to the defaults of activity level 3, gender 0 and
                // height 170, not to the -1 used before any read.
                receivedActivityLevel = 3;
                receivedDateOfBirth = null;
                receivedGender = 0;
                receivedHeight = 170;
                receivedUserList = null;
                receivedDatabaseChangedIncrement = -1L;
                receivedScaleSetting = null;
                receivedSoftwareRevisionString = null;
                receivedReferWeightBf = null;
                receivedFirmwareRevisionString = null;
                receivedMeasurements = new ArrayList<>();
                mBluetoothGatt = null;
                log.debug("Disconnected with the device : " + deviceName);
            }
            stopScanningDevices();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "disconnectDevice:5", e);
            log.error(TAG + e.getMessage());
        }
        return false;
    }


    /**
     * Disconnects without closing, resets the same cached values as disconnectDevice, then cancels
     * the scan cycle. isConnected and isDeviceConnected are left for the disconnected callback to
     * clear.
     */
    public void BackgroundDisconnect() {
        log.debug(TAG + " BackgroundDisconnect called : mBluetoothGatt => " + mBluetoothGatt);
        try {
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                String deviceName = mBluetoothGatt.getDevice().getName();
                // Only disconnect is called here; the STATE_DISCONNECTED branch of
                // mBluetoothGattCallback receives the same gatt object and closes it.
                mBluetoothGatt.disconnect();
                addLog("Disconnected with the device : " + deviceName, " MAC Address => " + mBluetoothGatt.getDevice().getAddress(), true);
            }
        } catch (Exception e) {
            Log.e(TAG, "BackgroundDisconnect", e);
            log.error(TAG + e.getMessage());
        }
        cancelTask();
        cancelTimer();
        isTimerCalledOnce = false;
        receivedActivityLevel = 3;
        receivedDateOfBirth = null;
        receivedGender = 0;
        receivedHeight = 170;
        receivedUserList = null;
        receivedDatabaseChangedIncrement = -1L;
        receivedScaleSetting = null;
        receivedSoftwareRevisionString = null;
        receivedReferWeightBf = null;
        receivedFirmwareRevisionString = null;
        receivedMeasurements = new ArrayList<>();
        // The disconnect callback stores its gatt in mBluetoothGatt again before tearing it down.
        mBluetoothGatt = null;
        stopScanningDevices();
    }

    /**
     * Builds a text dump of every service, characteristic and descriptor with their ids, types,
     * properties and permissions; returns an empty string when gatt is null.
     */
    private String checkServicesCharacteristicsDescriptors(BluetoothGatt gatt) {
        String ret = "";
        if (gatt != null) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService gattService : gattServices) {
                ret += "\n\n\nservice => " + gattService.getUuid().toString() + " (InstanceId = " + gattService.getInstanceId() + ")  (Type = " + gattService.getType() + ") \n";
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    ret += "characteristic => " + gattCharacteristic.getUuid().toString() + " (InstanceId = " + gattCharacteristic.getInstanceId() + ")  (WriteType = " + gattCharacteristic.getWriteType() + ")  (Properties = " + gattCharacteristic.getProperties() + ")  (Permissions = " + gattCharacteristic.getPermissions() + ") \n";
                    List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                        ret += "descriptor => " + gattDescriptor.getUuid().toString() + " (Permissions = " + gattDescriptor.getPermissions() + ") \n";
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Follows the bonding started in onServicesDiscovered. Once bonded, it discovers services
     * again; the new onServicesDiscovered then sees BOND_BONDED and writes the descriptors.
     * BOND_NONE may show the pairing alert once.
     */
    BroadcastReceiver bondStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBluetoothGatt == null || mBluetoothGatt.getDevice() == null) {
                return;
            }
            // The state is taken from the connected device, not from the broadcast intent.
            deviceBondState = mBluetoothGatt.getDevice().getBondState();        //BluetoothDevice.BOND_NONE, BONDING, BONDED
            switch (deviceBondState) {
                case BluetoothDevice.BOND_BONDING:
                    addLog(TAG, "Bonding Device", true);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    shouldNotifyOnBondNone = false;
                    addLog(TAG, "Device Bonded", true);
                    mBluetoothGatt.discoverServices();
                    // Unregistered once bonded, so later bond changes, including removal, no
                    // longer trigger service discovery.
                    unregisterReceiverBondStateChangeReceiver();
                    break;
                case BluetoothDevice.BOND_NONE:
                    log.info(TAG + " : SBF73 : bondStateChangeReceiver : BOND_NONE : shouldNotifyOnBondNone : " + shouldNotifyOnBondNone);
                    checkAndShowPasskeyAlert("bondStateChangeReceiver");
                    break;
            }
        }
    };

    /**
     * Tracks registration so register and unregister each run at most once per cycle;
     * unregistering a receiver that is not registered throws.
     */
    boolean isBondStateChangeReceiverRegister = false;

    private void unregisterReceiverBondStateChangeReceiver() {
        if (isBondStateChangeReceiverRegister) {
            isBondStateChangeReceiverRegister = false;
            unregisterReceiver(bondStateChangeReceiver);
        }
    }

    private void registerReceiverBondStateChangeReceiver() {
        if (!isBondStateChangeReceiverRegister) {
            isBondStateChangeReceiverRegister = true;
            registerReceiver(bondStateChangeReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
    }

    /**
     * Armed when bonding starts in onServicesDiscovered; checkAndShowPasskeyAlert clears it on
     * first use. It is also cleared when bonding succeeds, by disconnectDevice, and in the
     * failed-connect branch.
     */
    private boolean shouldNotifyOnBondNone = false;
    /**
     * Makes the next 0x02 UCP answer continue with the delete-user write instead of reporting the
     * answer.
     */
    private boolean isCalledFromDeleteUser;

    /**
     * Counts reconnect attempts after status 133, 257 or 34; reset on every successful connection.
     */
    int flagForReConnect = 0;

    /**
     * Receives every link event; the connection and discovery callbacks store the gatt they
     * receive in mBluetoothGatt.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        // Three cases: success with STATE_CONNECTED, the listed error statuses, and everything
        // else. The write-in-progress and time flags are cleared first in every case.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            addLog("onConnectionStateChange", " status :" + status + ", newState :" + newState, true);
            mBluetoothGatt = gatt;
            SBF73ScaleService.isUserWriteOnScale = false;
            isUserWritingOnScale = false;
            isTimeWrite = false;
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {

                stopScanningDevices();
                // A good connection resets the reconnect budget and stores the time, name and
                // address in preferences before discovery starts.
                flagForReConnect = 0;
                isConnected = true;
                isNeedToCallDisconnectEvent = true;

                if (sharedPreferences != null) {
                    // BleConstants.lastConnectionTimeStamp is updated in memory as well as in the
                    // preferences file.
                    BleConstants.lastConnectionTimeStamp = new Date().getTime();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                    editor.putString("LastConnectedScaleName", mBluetoothGatt.getDevice().getName());
                    editor.putString("LastConnectedScaleMac", mBluetoothGatt.getDevice().getAddress());
                    editor.putBoolean("ConnectionStatusSBF73", true);
                    editor.apply();
                }
                Log.d("device_connected", "Device connected : " + mBluetoothGatt.getDevice().getName());
                bluetoothDevice = mBluetoothGatt.getDevice();
                deviceBondState = bluetoothDevice.getBondState();
                if (mBluetoothGatt != null) {
                    addLog("Before sending RECEIVED_BleConnected broadcast");
                }

                if (bleNewScaleCallBack != null)
                    bleNewScaleCallBack.connectDevice();
                // The discovery result arrives in onServicesDiscovered, which starts either
                // bonding or the descriptor writes.
                mBluetoothGatt.discoverServices();

            } else if (status == 133 || status == 257 || status == 34) {
                // Statuses 133, 257 and 34 are retried: the gatt is closed and a new attempt is
                // made while the counter is below 6. Trace: counter values 0 through 5 each
                // reconnect, so there are six retries. At 6 the link is torn down and scanning
                // restarts after 1 s if the app is in the foreground.
                Log.d("Reconnect 133", "flagForReConnect : " + flagForReConnect);
                isConnected = false;
                isDeviceConnected = false;
                shouldNotifyOnBondNone = false;
                if (flagForReConnect < 6) {
                    gatt.close();
                    // mBluetoothGatt was set to this gatt at the top, so it still names the same
                    // device after close.
                    forceConnect(mBluetoothGatt.getDevice());
                    flagForReConnect++;
                    Log.d("Reconnect 133", "flagForReConnect : " + flagForReConnect);
                    log.debug(TAG + " flagForReConnect : " + flagForReConnect);
                } else {

                    // disconnectDevice resets state and stops the scan cycle; the delayed task
                    // then starts the cycle again, but only in the foreground.
                    disconnectDevice();
                    if (mHandler8 != null) {
                        mHandler8.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!BleUtilities.isAppIsInBackground(getApplicationContext())) {
                                    startScanningDevices();
                                }
                            }
                        }, 1000);
                    }

                    Log.d("Reconnect 133", "limit exceed for flagForReConnect : " + flagForReConnect);
                    log.debug(TAG + " limit exceed for flagForReConnect : " + flagForReConnect);
                }

            } else {
                // With a saved scale, scanning resumes in the foreground. Without one, the
                // "disconnected but added" flag is cleared so name-only matching works again.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Shows the pairing alert if bonding was under way and fell back to none, then
                    // tells the client before the flags are cleared.
                    checkAndShowPasskeyAlert("onConnectionStateChanged");
                    if (bleNewScaleCallBack != null)
                        bleNewScaleCallBack.disconnectDeviceSBF73();
                    // stopSelf does not end the service while a client is still bound; the
                    // teardown below continues either way.
                    stopSelf();
                    log.debug(TAG + " : onConnectionStateChange--> STATE_DISCONNECTED" + " status :" + status + ", newState :" + newState);
                    isConnected = false;
                    isDeviceConnected = false;
                    log.debug(TAG + " isApp is in Background => " + BleUtilities.isAppIsInBackground(getApplicationContext()));
                    if (sharedPreferences.getString("SBF73MACAddress", null) != null) {
                        sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", true).apply();
                        log.debug(TAG + " StartScanningDevice" + " => Before Calling StartScanningDevice/stopScanningDevice STATE_DICONNECTED");
                        if (!BleUtilities.isAppIsInBackground(getApplicationContext())) {
                            startScanningDevices();
                        } else
                            stopScanningDevice();

                    } else {
                        sharedPreferences.edit().putBoolean("isSBF73DisconnectedButAdded", false).apply();
                        stopScanningDevices();
                    }
                    // mBluetoothGatt still holds this gatt, so the last name and address are
                    // stored together with a disconnected status.
                    if (sharedPreferences != null && mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                        BleConstants.lastConnectionTimeStamp = new Date().getTime();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("ConnectionStatusSBF73", false);
                        editor.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                        editor.putString("LastConnectedScaleName", mBluetoothGatt.getDevice().getName());
                        editor.putString("LastConnectedScaleMac", mBluetoothGatt.getDevice().getAddress());
                        editor.apply();
                    }
                    // The gatt from the callback is disconnected and closed, then mBluetoothGatt
                    // is cleared.
                    gatt.disconnect();
                    gatt.close();
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt = null;
                    }

                    isNeedToCallDisconnectEvent = false;
                } else {
                    // Any other state change without success, such as a non-disconnect state with
                    // an error status, only closes the link; no flags change and no scan starts.
                    Log.d("commandnotwrite", "command not write successfully.");
                    gatt.disconnect();
                    gatt.close();
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }
                    isNeedToCallDisconnectEvent = false;
                }
            }
        }

        // Caches characteristic handles by UUID, then starts bonding or, when already bonded, the
        // descriptor writes. An empty service list disconnects and rescans in the foreground; a
        // failed discovery is only logged.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Log.d(TAG, "onServicesDiscovered-->status : " + status);
            log.debug(TAG + " onServicesDiscovered-->status : " + status);
            mBluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("onService : Success", "onServiceDiscovered : Success");
                log.debug(TAG + " onServicesDiscovered-->status : " + "Success");
                try {
                    List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();

                    // A null service list ends the handler with no further action.
                    if (gattServices == null) {
                        return;
                    }

                    if (gattServices.size() > 0) {
                        for (int i = 0; i < gattServices.size(); i++) {
                            String uuid = gattServices.get(i).getUuid().toString();
                            log.debug(TAG + " : " + i + ": " + SupportedServices.lookup(uuid, "Unknown Service"));
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattServices.get(i).getCharacteristics();
                            for (int j = 0; j < gattCharacteristics.size(); j++) {
                                String characteristicUUID = gattCharacteristics.get(j).getUuid().toString();
                                log.debug(TAG + "   " + j + ": " + SupportedServices.lookup(characteristicUUID, "Unknown " + "Service"));
                                // Each UUID string from the scale is compared with the
                                // SupportedServices constants, and unmatched characteristics are
                                // only logged. A UUID that appears twice keeps its last match.
                                if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_WeightScaleFeature)) {
                                    WeightScaleFeature = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_WeightScaleMeasurement)) {
                                    WeightScaleMeasurement = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_BodyCompositionFeature)) {
                                    BodyCompositionFeature = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_BodyCompositionMeasurement)) {
                                    BodyCompositionMeasurement = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_DateOfBirth)) {
                                    DateOfBirth = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_Gender)) {
                                    Gender = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_Height)) {
                                    Height = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement)) {
                                    DatabaseChangeIncrement = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_UserIndex)) {
                                    UserIndex = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_UserControlPoint)) {
                                    UserControlPoint = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_ScaleSetting)) {
                                    CustomSBF73_ScaleSetting = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_UserList)) {
                                    CustomSBF73_UserList = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_ActivityLevel)) {
                                    CustomSBF73_ActivityLevel = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_TakeMeasurement)) {
                                    CustomSBF73_TakeMeasurement = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_ReferWeightBf)) {
                                    CustomSBF73_ReferWeightBf = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_Initials)) {
                                    CustomSBF73_UserInitial = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_CurrentTime)) {
                                    CurrentTime = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISITC_BatteryLevel)) {
                                    BatteryLevel = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISITC_ManufacturerNameString)) {
                                    ManufacturerNameString = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISITC_ModelNumberString)) {
                                    ModelNumberString = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISITC_HardwareRevisionString)) {
                                    HardwareRevisionString = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_FirmwareRevisionString)) {
                                    FirmwareRevisionString = gattCharacteristics.get(j);
                                } else if (characteristicUUID.equals(SupportedServices.CHARACTERISTIC_SoftwareRevisionString)) {
                                    SoftwareRevisionString = gattCharacteristics.get(j);
                                }
                            }
                        }
                        addLog("---------------------------------------");
                        // deviceBondState comes from the connect callback or from the bond
                        // receiver. In BOND_BONDING neither branch runs.
                        if (deviceBondState == BluetoothDevice.BOND_NONE) {
                            shouldNotifyOnBondNone = true;
                            addLog("SYSTEM INFO: Device is not bonded - createBond");
                            registerReceiverBondStateChangeReceiver();
                            // The progress of createBond is followed through
                            // bondStateChangeReceiver, which rediscovers services once the device
                            // is bonded.
                            bluetoothDevice.createBond();
                        } else if (deviceBondState == BluetoothDevice.BOND_BONDED) {
                            addLog("SYSTEM INFO: Device is bonded ");
                            writeAllDescriptor();
                        }

                    } else {
                        // No services at all: the link is dropped and scanning resumes in the
                        // foreground.
                        addLog(TAG + " : did not get Services : Services NULL");
                        BackgroundDisconnect();
                        Log.d("StartScanningDevice", "StartScanningDevice" + " => Before Calling StartScanningDevice Service Null");
                        if (!BleUtilities.isAppIsInBackground(getApplicationContext())) {
                            startScanningDevices();
                        }
                    }


                } catch (Exception ex) {
                    addLog("EXCEPTION: in receiveGattServiceDiscovered");
                }
            } else {
                addLog("onServicesDiscovered Failed");
            }
        }


        // Drives the user data chain: each confirmed write starts the next one, in the order date
        // of birth, gender, height, activity level, initials, database change increment, and the
        // last reports writeDataSuccess. Time and scale setting writes report their own events.
        // Failures other than 133 are only logged, and the chain stops there.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, TAG + " onCharacteristicWrite" + " => " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    String uuidAsFullString = characteristic.getUuid().toString();
                    byte[] byteArr = characteristic.getValue();
                    // The time write is the last step after descriptor setup; scaleAfterWriteTime
                    // is skipped when the write came from createUser.
                    if (uuidAsFullString.equalsIgnoreCase(SupportedServices.CHARACTERISTIC_CurrentTime)) {
                        isTimeWrite = true;
                        addLog("SBF73 Workflow Change: Write Current Time Response, bleNewScaleCallBack: " + bleNewScaleCallBack + ", isNeedToWriteTimeOnly: " + isNeedToWriteTimeOnly, true);
                        if (bleNewScaleCallBack != null && !isNeedToWriteTimeOnly) {
                            bleNewScaleCallBack.scaleAfterWriteTime("SBF73");
                        }
                    } else if (uuidAsFullString.equalsIgnoreCase(DateOfBirth.getUuid().toString())) {
                        addLog("SBF73 Workflow Change: Write Date of birth", true);
                        // Gender is sent as 1 when the stored value is 2, and as 0 for any other
                        // value.
                        scaleCommonBLE.writeGender(getApplicationContext(), TAG, mBluetoothGatt, Gender, (gender == 2 ? 1 : 0));
                    } else if (uuidAsFullString.equalsIgnoreCase(Gender.getUuid().toString())) {
                        addLog("SBF73 Workflow Change: Write gender", true);
                        scaleCommonBLE.writeHeight(getApplicationContext(), TAG, mBluetoothGatt, Height, height);
                    } else if (uuidAsFullString.equalsIgnoreCase(Height.getUuid().toString())) {
                        addLog("SBF73 Workflow Change: Write Height", true);
                        scaleCommonBLE.writeActivityLevel(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_ActivityLevel, activityLevel);
                    } else if (uuidAsFullString.equalsIgnoreCase(CustomSBF73_ActivityLevel.getUuid().toString())) {
                        addLog("SBF73 Workflow Change: Write Activity level", true);
                        scaleCommonBLE.writeUserInitials(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_UserInitial, initial);
                    } else if (uuidAsFullString.equalsIgnoreCase(CustomSBF73_UserInitial.getUuid().toString())) {
                        addLog("SBF73 Workflow Change: Write Database Change increment", true);
                        // Uses the increment saved by writeUserData.
                        scaleCommonBLE.writeDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt, DatabaseChangeIncrement, databaseChangeIncrement);
                    } else if (uuidAsFullString.equalsIgnoreCase(DatabaseChangeIncrement.getUuid().toString())) {
                        if (bleNewScaleCallBack != null)
                            bleNewScaleCallBack.writeDataSuccess();
                    } else if (uuidAsFullString.equalsIgnoreCase(CustomSBF73_ScaleSetting.getUuid().toString())) {
                        if (bleNewScaleCallBack != null)
                            bleNewScaleCallBack.writeScaleDataSuccess();
                    }
                    addLog("RECEIVE: (Write-Response) SUCCESS: " + SupportedServices.lookup(uuidAsFullString, "Unknown Service") + "  DATA: " + byteArrayToString(byteArr));
                } catch (Exception ex) {
                    addLog("EXCEPTION: in receiveCharacteristicWrite ", ex.getMessage(), true);
                }
            } else if (status != 133)
                addLog(TAG + " : onCharacteristicWrite : Error : Status => " + status);
        }

        // Decodes read responses into the received fields. When isReadAllScaleInfo is set, several
        // branches start the next read from here, in the order scale setting, reference weight,
        // hardware revision, battery level, firmware revision, software revision, then
        // getScaleInfo.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead" + " => " + characteristic.getUuid());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String uuidAsFullString = characteristic.getUuid().toString();
                byte[] byteArr = characteristic.getValue();
                try {
                    addLog("RECEIVE: (Read-Response) " + SupportedServices.lookup(uuidAsFullString, "Unknown Service"));
                    addLog("   DATA: " + byteArrayToString(byteArr));
                    if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_WeightScaleFeature)) {
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_BodyCompositionFeature)) {
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement)) {
                        // A first byte of 0xFF (-1 as a signed byte) marks the value as unset and
                        // gives -2.
                        if (byteArr[0] == -1) {
                            receivedDatabaseChangedIncrement = -2;
                        } else {
                            // Four bytes, lowest first, each masked into its own position.
                            // Example: bytes 0x10 0x27 0x00 0x00 give 0x00002710 = 10000.
                            receivedDatabaseChangedIncrement = ((byteArr[3] << 24) & 0xff000000) + ((byteArr[2] << 16) & 0x00ff0000) + ((byteArr[1] << 8) & 0x0000ff00) + (byteArr[0] & 0x000000ff);
                        }
                        if (bleNewScaleCallBack != null) {
                            // The long is cast to int for the callback, so -2 arrives as -2.
                            bleNewScaleCallBack.getDbIncrement((int) receivedDatabaseChangedIncrement);
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_DateOfBirth)) {
                        if (byteArr[0] == -1) {
                            receivedDateOfBirth = null;
                        } else {
                            Calendar cal = Calendar.getInstance();
                            // The year is two bytes, lowest first, so the year equals byte1 * 256
                            // + byte0. The month is 1-based on the wire and 0-based in Calendar,
                            // so a month byte of 1 becomes Calendar.MONTH 0. The time-of-day
                            // fields keep the current clock.
                            cal.set(Calendar.YEAR, ((byteArr[1] << 8) & 0xff00) + (byteArr[0] & 0x00ff));
                            cal.set(Calendar.MONTH, (byteArr[2] & 0xff) - 1);
                            cal.set(Calendar.DATE, byteArr[3] & 0xff);
                            receivedDateOfBirth = cal.getTime();
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_Gender)) {
                        // Gender, height, user index and activity level are single unsigned bytes,
                        // 0 to 255, with 0xFF in the first byte treated as unset.
                        if (byteArr[0] == -1) {
                            receivedGender = -2;
                        } else {
                            receivedGender = byteArr[0] & 0xff;
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_Height)) {
                        if (byteArr[0] == -1) {
                            receivedHeight = -2;
                        } else {
                            receivedHeight = byteArr[0] & 0xff;
                        }

                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_UserIndex)) {
                        if (byteArr[0] == -1) {
                            receivedUserIndex = -2;
                        } else {
                            receivedUserIndex = byteArr[0] & 0xff;
                        }

                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_ActivityLevel)) {
                        if (byteArr[0] == -1) {
                            receivedActivityLevel = -2;
                        } else {
                            receivedActivityLevel = byteArr[0] & 0xff;
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_Initials)) {
                        if (byteArr[0] == -1) {
                            receivedInitials = null;
                        } else {
                            // Initials are built from all returned bytes with the platform default
                            // charset.
                            receivedInitials = new String(byteArr);
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_ScaleSetting)) {
                        // The raw bytes are stored as read; the flag decides between reporting
                        // them now and continuing the info chain.
                        receivedScaleSetting = byteArr;
                        addLog("SBF73 Workflow Change: read scale setting response data : " + Arrays.toString(receivedScaleSetting), true);
                        if (!isReadAllScaleInfo) {
                            if (bleNewScaleCallBack != null) {
                                bleNewScaleCallBack.getScaleSetting(byteArr);
                            }
                        } else {
                            scaleCommonBLE.readReferWeightBf(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_ReferWeightBf);
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_ReferWeightBf)) {
                        receivedReferWeightBf = byteArr;
                        addLog("SBF73 Workflow Change: read refer weight data : " + Arrays.toString(receivedReferWeightBf), true);
                        if (isReadAllScaleInfo) {
                            if (HardwareRevisionString != null && mBluetoothGatt != null) {
                                // Next step of the chain. When the handle is missing, the chain
                                // ends here without getScaleInfo.
                                mBluetoothGatt.readCharacteristic(HardwareRevisionString);
                            }
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_CurrentTime)) {
                        // Seven bytes: a two-byte year, lowest first, then month (1-based), day,
                        // hour, minute and second. Milliseconds keep the value of the current
                        // instant.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, ((byteArr[1] << 8) & 0xff00) + (byteArr[0] & 0x00ff));
                        cal.set(Calendar.MONTH, (byteArr[2] & 0xff) - 1);
                        cal.set(Calendar.DATE, byteArr[3] & 0xff);
                        cal.set(Calendar.HOUR_OF_DAY, byteArr[4] & 0xff);
                        cal.set(Calendar.MINUTE, byteArr[5] & 0xff);
                        cal.set(Calendar.SECOND, byteArr[6] & 0xff);
                        receivedCurrentTime = cal.getTime();
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISITC_BatteryLevel)) {
                        receivedBatteryLevel = byteArr[0] & 0xff;
                        if (isReadAllScaleInfo) {
                            if (mBluetoothGatt != null && FirmwareRevisionString != null) {
                                mBluetoothGatt.readCharacteristic(FirmwareRevisionString);
                            }
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISITC_HardwareRevisionString)) {
                        receivedHardwareRevisionString = new String(byteArr);
                        if (isReadAllScaleInfo) {
                            if (mBluetoothGatt != null && BatteryLevel != null) {
                                mBluetoothGatt.readCharacteristic(BatteryLevel);
                            }
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_FirmwareRevisionString)) {
                        receivedFirmwareRevisionString = new String(byteArr);
                        if (isReadAllScaleInfo) {
                            if (mBluetoothGatt != null && SoftwareRevisionString != null) {
                                mBluetoothGatt.readCharacteristic(SoftwareRevisionString);
                            }
                        }
                    } else if (uuidAsFullString.equals(SupportedServices.CHARACTERISTIC_SoftwareRevisionString)) {
                        // Last link of the chain: reports everything gathered so far, including
                        // values left from earlier reads. It reports even when the read was not
                        // part of the chain.
                        receivedSoftwareRevisionString = new String(byteArr);
                        if (bleNewScaleCallBack != null) {
                            bleNewScaleCallBack.getScaleInfo(receivedScaleSetting, receivedReferWeightBf, receivedHardwareRevisionString, receivedBatteryLevel, receivedFirmwareRevisionString, receivedSoftwareRevisionString);
                        }
                    } else {
                        addLog("   INFO: Unknown characteristic");
                    }
                } catch (Exception ex) {
                    addLog("EXCEPTION: in receiveCharacteristicRead ", ex.getMessage(), true);
                }
            } else {
                addLog(" : onCharacteristicRead : Error ", " Status => " + status, true);
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            try {
                String uuidAsString = descriptor.getUuid().toString();
            } catch (Exception ex) {
                addLog("EXCEPTION: in receiveDescriptorRead ", ex.getMessage(), true);

            }
        }

        // Advances the descriptor sequence. On success, the next characteristic in the list is
        // written with a fresh try count; after the last one, the current time is written. A
        // failed status leaves the sequence where it is.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            addLog(" : onDescriptorWrite" + " : status => " + status);
            try {
                if (isDescriptorWrite) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // With 7 entries, success at indices 0 to 5 moves on; success at index 6
                        // ends the sequence with writeDateTime.
                        if (indexOfCharacteristicDescriptorWrite < bluetoothGattCharacteristicDescriptor.size() - 1) {
                            indexOfCharacteristicDescriptorWrite++;
                            descriptorAttemptCounter = descriptorAttemptMaxCounter;
                            writeNextDescriptor(bluetoothGattCharacteristicDescriptor.get(indexOfCharacteristicDescriptorWrite));
                        } else {
                            writeDateTime();
                        }
                    }
                }
            } catch (Exception ex) {
                addLog("onDescriptorWrite", "EXCEPTION: in receiveDescriptorWrite" + ex.getMessage(), true);
            }
        }


        // Handles notifications and indications: user list entries, UCP answers, take-measurement
        // answers, and the weight plus body composition pair.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            try {
                String uuidAsString = characteristic.getUuid().toString();
                byte[] byteArr = characteristic.getValue();
                addLog("onCharacteristicChanged", "RECEIVE: (Ind/Not) " + SupportedServices.lookup(uuidAsString, "Unknown Service"), true);
                addLog("onCharacteristicChanged", "   DATA: " + byteArrayToString(byteArr), true);
                Log.d(TAG, " Alex - before CustomSBF73_UserList");
                if (uuidAsString.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_UserList)) {
                    Log.d(TAG, " Alex - CustomSBF73_UserList");
                    if (receivedUserList == null) {
                        receivedUserList = new ArrayList<byte[]>();
                    }
                    // User list frames: 0x00 adds one entry; 0x11 or 0x12 asks the client to show
                    // a consent code with that value; any other first byte hands the collected
                    // entries over, with that byte as a status.
                    if (byteArr[0] == 0x00) {
                        receivedUserList.add(byteArr);
                    } else if (byteArr[0] == 0x11 || byteArr[0] == 0x12) {
                        log.debug(TAG + " onShowConsentCode " + byteArr[0]);
                        if (bleNewScaleCallBack != null) {
                            bleNewScaleCallBack.onShowConsentCode(byteArr[0] & 0xff);
                        }
                    } else {
                        if (bleNewScaleCallBack != null) {
                            addLog("SBF73 Workflow Change: receive user list, size: " + receivedUserList.size(), true);
                            bleNewScaleCallBack.getUserListData(byteArr[0] & 0xff, receivedUserList);
                        }
                    }
                } else if (uuidAsString.equals(SupportedServices.CHARACTERISTIC_UserControlPoint)) {
                    Log.d(TAG, " Alex - CHARACTERISTIC_UserControlPoint");
                    // Only frames whose first byte is 0x20 are handled; byte 1 selects the case
                    // below and byte 2 is read as the result code.
                    if (byteArr[0] == 0x20) {
                        Log.d(TAG, " Alex - inside if CHARACTERISTIC_UserControlPoint");
                        int responseCode = byteArr[2] & 0xFF;
                        switch (byteArr[1]) {
                            case 0x01: {
                                Log.d(TAG, " Alex - inside if CHARACTERISTIC_UserControlPoint 0x01");
                                // Case 0x01 with result 1: byte 3 is the index the scale assigned,
                                // and it replaces currentUserIndex.
                                if (byteArr[2] == 1 && responseCode == 1) {
                                    int tempCurrentUserIndex;
                                    if (currentUserIndex >= 0) {
                                        tempCurrentUserIndex = currentUserIndex;
                                        currentUserIndex = byteArr[3] & 0xff;
                                        isForCreateUser = true;
                                        addLog("SBF73 Workflow Change: UserIndex: " + currentUserIndex + ", ConsentCode: " + consentCode + ", isCreateNewUser: " + isForCreateUser, true);
                                        addLog("SBF73 Workflow Change: Create user , Retry:" + countRetry + ", attempt:" + countIndividualRetry, true);
                                        // In round 1 the new index is compared with the previous
                                        // one. The same index schedules the consent write again in
                                        // round 2; a different one gives up and asks the client to
                                        // reset the scale. In other rounds the consent write is
                                        // scheduled after 2 s.
                                        if (countRetry == 1) {
                                            addLog("SBF73 Workflow Change: Current UserIndex: " + currentUserIndex + ", Previous UserIndex: " + tempCurrentUserIndex, true);
                                            if (tempCurrentUserIndex == currentUserIndex) {
                                                countRetry++;
                                                countIndividualRetry = 0;
                                                startBeforeUserControlPoint();
                                            } else {
                                                countIndividualRetry = 0;
                                                countRetry = 0;
                                                if (bleNewScaleCallBack != null)
                                                    bleNewScaleCallBack.isNeedToResetScale();
                                                addLog("SBF73 Workflow Change: Scale reset dialog after all retries", true);
                                            }
                                        } else {
                                            startBeforeUserControlPoint();
                                        }
                                    }
                                }
                            }
                            break;
                            case 0x02: {
                                Log.d(TAG, " Alex - inside if CHARACTERISTIC_UserControlPoint 0x02");
                                // During creation, result 0x05 is logged as not authorized and
                                // retried. Result 0x01 ends creation, cancels both timers and
                                // reports the index and consent code. Other results do nothing
                                // here, so the pending timeout retries.
                                if (isForCreateUser) {
                                    if (byteArr[2] == 0x05) {
                                        addLog("SBF73 Workflow Change: Not authorized ,Retry:" + countRetry + ",  attempt:" + countIndividualRetry, true);
                                        checkAndReAttempt();
                                    } else if (byteArr[2] == 0x01) {
                                        addLog("SBF73 Workflow Change: Create user success,Retry:" + countRetry + ", attempt:" + countIndividualRetry, true);
                                        stopForCreateUserResponse();
                                        stopHandlerBeforeUserControlPoint();
                                        countRetry = 0;
                                        countIndividualRetry = 0;
                                        isForCreateUser = false;
                                        isUserWritingOnScale = false;
                                        SBF73ScaleService.isUserWriteOnScale = true;
                                        if (bleNewScaleCallBack != null) {
                                            bleNewScaleCallBack.createUserResponse(currentUserIndex, consentCode, responseCode);
                                        }
                                    }
                                    break;
                                } else {
                                    Log.d(TAG, " Alex - inside if CHARACTERISTIC_UserControlPoint sendBroadcast");
                                    sendBroadcastMeasurementReceived();
                                    if (isCalledFromDeleteUser) {
                                        isCalledFromDeleteUser = false;
                                        scaleCommonBLE.writeUcpDeleteUser(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint);
                                    } else {
                                        if (bleNewScaleCallBack != null)
                                            bleNewScaleCallBack.receiveUCPCodeResponse(responseCode, byteArr);
                                    }
                                }
                            }
                            break;
                            // Case 0x03 confirms a deletion started by deleteUser.
                            case 0x03:
                                if (bleNewScaleCallBack != null) {
                                    Log.d(TAG, " Alex - inside if CHARACTERISTIC_UserControlPoint 0x03");
                                    bleNewScaleCallBack.userDeleteFromScaleResponse();
                                }
                                break;
                        }
                    }
                } else if (uuidAsString.equals(SupportedServices.CHARACTERISTIC_CustomSBF73_TakeMeasurement)) {
                    Log.d(TAG, " Alex - CHARACTERISTIC_CustomSBF73_TakeMeasurement");
                    // The first byte, read as unsigned, is passed through as the take-measurement
                    // answer.
                    int response = byteArr[0] & 0xFF;
                    if (bleNewScaleCallBack != null) {
                        bleNewScaleCallBack.takeMeasurementResponse(response);
                    }
                } else if (uuidAsString.equals(SupportedServices.CHARACTERISTIC_WeightScaleMeasurement)) {
                    Log.d(TAG, " Alex - inside CHARACTERISTIC_WeightScaleMeasurement");
                    // A weight frame starts a new package stamped with the phone's clock; any
                    // unfinished package is replaced.
                    Date timeStamp = new Date(System.currentTimeMillis());
                    tmpMeasurement = new ReceivedMeasurementPackage();
                    tmpMeasurement.receivedTimeStamp = timeStamp;
                    tmpMeasurement.weightMeasurementData = byteArr;
                } else if (uuidAsString.equals(SupportedServices.CHARACTERISTIC_BodyCompositionMeasurement)) {
                    Log.d(TAG, " Alex - inside CHARACTERISTIC_BodyCompositionMeasurement");
                    // A body composition frame without a preceding weight frame is ignored.
                    if (tmpMeasurement == null) {
                        Log.d(TAG, " Alex - inside CHARACTERISTIC_BodyCompositionMeasurement : tmpMeasurement == null ");
                        return;
                    }
                    tmpMeasurement.bodyCompositionData = byteArr;
                    // The package joins the pending list, and the list is delivered right away.
                    receivedMeasurements.add(tmpMeasurement);
                    Log.d(TAG, " Alex - inside CHARACTERISTIC_BodyCompositionMeasurement : receivedMeasurements - " + receivedMeasurements.size());
                    Log.d(TAG, " Alex - inside CHARACTERISTIC_BodyCompositionMeasurement : sendBroadcast ");
                    sendBroadcastMeasurementReceived();
                } else {
                    Log.d(TAG, " Alex - inside INFO: Unknown characteristic : uuidAsString - " + uuidAsString);
                    addLog("   INFO: Unknown characteristic");
                }
            } catch (Exception ex) {
                Log.d(TAG, " Alex - onCharacteristicChanged Error : " + ex);
                addLog("EXCEPTION: in receiveCharacteristicChanged => " + ex.getMessage());
            }
        }
    };

    /**
     * Shows the pairing alert through BleUtilities only when shouldNotifyOnBondNone was armed and
     * the device has a name. The flag is cleared before the name check, so one armed bonding gives
     * at most one alert.
     */
    private void checkAndShowPasskeyAlert(String methodName) {
        BluetoothDevice device = mBluetoothGatt != null ? mBluetoothGatt.getDevice() : null;
        addLog(methodName + " : checkAndShowPasskeyAlert :" + " shouldNotifyOnBondNone: " +
                shouldNotifyOnBondNone + (device != null ? ", device:" + device.getName() : ", bleDevice is null"), true);
        if (!shouldNotifyOnBondNone)
            return;
        shouldNotifyOnBondNone = false;
        if (device == null || device.getName() == null)
            return;
        BleUtilities.alertOnBondNone(this, device, log);
    }

    /**
     * Schedules the consent-code write for the current index 2 s later on the main looper,
     * replacing any pending one; once the write is sent, it starts the response timeout.
     */
    private void startBeforeUserControlPoint() {
        stopHandlerBeforeUserControlPoint();
        runnableBeforeUserControlPoint = new Runnable() {
            @Override
            public void run() {
                addLog("SBF73 Workflow Change:  write UserControlPoint, user index :" + currentUserIndex + ", consent code : " + consentCode, true);
                scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, currentUserIndex, consentCode);
                startForCreateUserResponse();
            }
        };
        if (handlerBeforeUserControlPoint == null)
            handlerBeforeUserControlPoint = new Handler(Looper.getMainLooper());

        handlerBeforeUserControlPoint.postDelayed(runnableBeforeUserControlPoint, 2000);
    }

    private void stopHandlerBeforeUserControlPoint() {
        if (handlerBeforeUserControlPoint != null)
            handlerBeforeUserControlPoint.removeCallbacks(runnableBeforeUserControlPoint);
        runnableBeforeUserControlPoint = null;
    }

    /**
     * Arms the timeout that calls checkAndReAttempt after timeOutMills when no answer arrives; any
     * earlier timeout from this handler is removed first.
     */
    private void startForCreateUserResponse() {
        stopForCreateUserResponse();
        runnableForCreateUserResponse = new Runnable() {
            @Override
            public void run() {
                addLog("SBF73 Workflow Change: No response, Retry :" + countRetry + ", attempt :" + countIndividualRetry, true);
                checkAndReAttempt();
            }
        };
        if (handlerForCreateUserResponse == null)
            handlerForCreateUserResponse = new Handler(Looper.getMainLooper());

        handlerForCreateUserResponse.postDelayed(runnableForCreateUserResponse, timeOutMills);
    }

    private void stopForCreateUserResponse() {
        if (handlerForCreateUserResponse != null)
            handlerForCreateUserResponse.removeCallbacks(runnableForCreateUserResponse);
        runnableForCreateUserResponse = null;
    }


    /**
     * Retry policy for a consent-code write that got no answer or was refused, with up to 5
     * rewrites per round, each with a new timeout. Trace: after the first write, five timeouts
     * cause five rewrites; the sixth moves to round 1, which registers the user again. When a
     * later round also runs out, the counters reset and the client is asked to reset the scale.
     */
    private void checkAndReAttempt() {
        Log.d(TAG, " Alex : checkAndReAttempt : ");
        if (countIndividualRetry < 5) {
            addLog("SBF73 Workflow Change:  write UserControlPoint, User index :" + currentUserIndex + ", consent code :" + consentCode, true);
            scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, currentUserIndex, consentCode);
            countIndividualRetry++;
            startForCreateUserResponse();
        } else {
            countRetry += 1;
            if (countRetry == 1) {
                writeConsentCodeFroNewUser();
                countIndividualRetry = 0;
            } else if (countRetry >= 2) {
                countIndividualRetry = 0;
                countRetry = 0;
                if (bleNewScaleCallBack != null)
                    bleNewScaleCallBack.isNeedToResetScale();
                addLog("SBF73 Workflow Change: Scale reset dialog after all retries", true);
            }
        }
    }

    /**
     * Registers a new user: after cancelling any pending timeout and register write, it writes the
     * current time first and the register command later.
     */
    private void writeConsentCodeFroNewUser() {
        stopHandlerForUserControlPoint();
        Log.d(TAG, " Alex : writeConsentCodeFroNewUser : ");
        addLog("SBF73 Workflow Change: Characteristic: write CurrentTime", true);
        scaleCommonBLE.writeCurrentTime(getApplicationContext(), TAG, mBluetoothGatt, CurrentTime, new Date(System.currentTimeMillis()));
        handlerForUserControlPoint = new Handler(Looper.getMainLooper());
        runnableForUserControlPoint = new Runnable() {
            @Override
            public void run() {
                addLog("SBF73 Workflow Change: Characteristic: write UserControlPoint, ConsentCode :" + consentCode + ", retry :" + countRetry, true);
                scaleCommonBLE.writeUcpRegisterUser(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, consentCode);
            }
        };
        // The register write is posted 1500 ms after the time write, so the two are not issued
        // back to back.
        handlerForUserControlPoint.postDelayed(runnableForUserControlPoint, 1500);
    }

    /**
     * Cancels the pending response timeout and the pending register write; the before-consent
     * handler is left alone.
     */
    private void stopHandlerForUserControlPoint() {
        if (handlerForCreateUserResponse != null)
            handlerForCreateUserResponse.removeCallbacks(runnableForCreateUserResponse);
        runnableForCreateUserResponse = null;
        if (handlerForUserControlPoint != null)
            handlerForUserControlPoint.removeCallbacks(runnableForUserControlPoint);
    }

    /**
     * Hands the pending list to the callback and then clears it. The callback receives the same
     * list object, so it must copy any entries it keeps past the call.
     */
    private void sendBroadcastMeasurementReceived() {
        Log.d(TAG, " Alex - inside sendBroadcastMeasurementReceived : ");
        if (receivedMeasurements != null && receivedMeasurements.size() > 0) {
            Log.d(TAG, " Alex - inside sendBroadcastMeasurementReceived : receivedMeasurements : " + receivedMeasurements.size());
            if (bleNewScaleCallBack != null)
                bleNewScaleCallBack.receivedMeasurement(receivedMeasurements);
            receivedMeasurements.clear();
        }
    }

    /**
     * Writes one configuration descriptor. On failure it retries the same characteristic while
     * tries remain; with two tries, a second failure drops the link through BackgroundDisconnect.
     */
    private void writeNextDescriptor(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if (indexOfCharacteristicDescriptorWrite == bluetoothGattCharacteristicDescriptor.size())
            return;
        isDescriptorWrite = setDescriptor(bluetoothGattCharacteristic);  //write descriptor

        if (isDescriptorWrite) {
            addLog("writeNextDescriptor", SupportedServices.lookup(bluetoothGattCharacteristic.getUuid().toString(), "Unknown Service") + " SUCCESS", false);
        } else {
            addLog("writeNextDescriptor", SupportedServices.lookup(bluetoothGattCharacteristic.getUuid().toString(), "Unknown Service") + " FAILED", false);
            if (--descriptorAttemptCounter > 0)
                writeNextDescriptor(bluetoothGattCharacteristicDescriptor.get(indexOfCharacteristicDescriptorWrite));
            else {
                BackgroundDisconnect();
            }
        }
    }

    /**
     * Final step after descriptor setup; clearing isNeedToWriteTimeOnly lets the write
     * confirmation report scaleAfterWriteTime.
     */
    private void writeDateTime() {
        Log.d(TAG, " Alex : writeDateTime : ");
        isNeedToWriteTimeOnly = false;
        scaleCommonBLE.writeCurrentTime(getApplicationContext(), TAG, mBluetoothGatt, CurrentTime, new Date(System.currentTimeMillis()));
    }

    /**
     * Stops an active scan window first, then clears the old entries so the notifications from
     * this read build a fresh list.
     */
    public void readUserList() {
        if (currentScanningMode) {
            stopScanningDevices();
        }
        if (receivedUserList != null) {
            receivedUserList.clear();
        }
        scaleCommonBLE.readUserList(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_UserList);
    }

    /**
     * Reads the scale setting and reports only that, through getScaleSetting.
     */
    public void readScaleSetting() {
        isReadAllScaleInfo = false;
        scaleCommonBLE.readScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_ScaleSetting);
    }

    /**
     * The write confirmation arrives as writeScaleDataSuccess in onCharacteristicWrite.
     */
    public void writeScaleData(int lbsKgValue, int lightSoundOnOffValue, int weightBfOnOffValue, String talkingLengthValue, String talkingVolumeValue) {
        scaleCommonBLE.writeScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_ScaleSetting, lbsKgValue, lightSoundOnOffValue, weightBfOnOffValue, talkingLengthValue, talkingVolumeValue);
    }

    /**
     * Starts user creation: stores the consent code, marks the flow as create-user, and suppresses
     * the after-time event for the time write that comes before registration.
     */
    public void createUser(int consentCode) {
        Log.d(TAG, " Alex : createUser : consentCode : " + consentCode);
        this.consentCode = consentCode;
        isForCreateUser = true;
        isNeedToWriteTimeOnly = true;
        writeConsentCodeFroNewUser();
    }

    /**
     * Stores every value for the write chain and starts it with the date of birth; the other
     * writes follow from onCharacteristicWrite.
     */
    public void writeUserData(String initials, int heightValue, int genderValue, int actLevelValue, String dobValue, int dbIncrementValue) {
        this.initial = initials;
        this.height = heightValue;
        this.gender = genderValue;
        this.activityLevel = actLevelValue;
        this.Dob = dobValue;
        this.databaseChangeIncrement = dbIncrementValue;

        String strYear = "";
        String strMonth = " ";
        String strDate = " ";
        String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        // dobValue must match yyyy-MM-dd'T'HH:mm:ss.SSS. If parsing fails, the year stays empty,
        // parseInt throws, the error is logged, and the calendar keeps the current date, which is
        // then written.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        try {
            Date dt = simpleDateFormat.parse(dobValue);
            strYear = new SimpleDateFormat("yyyy").format(dt);
            strMonth = new SimpleDateFormat("MM").format(dt);
            strDate = new SimpleDateFormat("dd").format(dt);
        } catch (Exception e) {
            log.error(TAG + " receiveUcpConsentCodeResponse writeUserData", e);
        }
        // Only year, month and day are set; the time-of-day fields keep the current clock values.
        Calendar c = Calendar.getInstance();
        try {
            c.set(Integer.parseInt(strYear), Integer.parseInt(strMonth) - 1, Integer.parseInt(strDate));
        } catch (NumberFormatException bnd) {
            log.error(TAG + "_writeUserData- bnd:", bnd);
        }
        Date today = c.getTime();

        scaleCommonBLE.writeDateOfBirth(getApplicationContext(), TAG, mBluetoothGatt, DateOfBirth, today);
    }

    /**
     * The answer arrives as a notification and is reported through takeMeasurementResponse.
     */
    public void takeRefMeasurement() {
        scaleCommonBLE.writeTakeMeasurement(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_TakeMeasurement);
    }

    /**
     * Sends the consent code for an existing user. Because isForCreateUser is false, the 0x02
     * answer goes to receiveUCPCodeResponse. Returns false in every case.
     */
    public boolean reConnectService(int userIndex, int consentCode) {
        isForCreateUser = false;
        isUserWritingOnScale = true;
        scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, userIndex, consentCode);
        return false;
    }

    /**
     * Starts the full info read chain from the scale setting; getScaleInfo fires at the end.
     */
    public void readScaleSettingAndInfo() {
        isReadAllScaleInfo = true;
        scaleCommonBLE.readScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_ScaleSetting);
    }

    /**
     * Sends the consent code first; the 0x02 answer then triggers the delete write, and the 0x03
     * answer reports userDeleteFromScaleResponse.
     */
    public void deleteUser(int userIndex, int consentCode) {
        isCalledFromDeleteUser = true;
        scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, userIndex, consentCode);
    }

    /**
     * False when scaleCommonBLE is missing; otherwise whatever ScaleCommonBLE returns.
     */
    public boolean showConsentCodeForExistingUser(int userIndex){
        return scaleCommonBLE != null && scaleCommonBLE.showConsentCodeForExistingUser(getApplicationContext(), TAG, mBluetoothGatt, CustomSBF73_UserList,userIndex);
    }


    /**
     * Disconnects when linked; otherwise just stops the service and returns true.
     */
    public boolean disconnectDeviceSBF73() {
        if (isConnected) {
            return disconnectDevice();
        } else {
            stopSelf();
            return true;
        }
    }

    /**
     * Waits 1 s, then disconnects only if still linked and the app is still in the background;
     * when not linked, the service is stopped. Returns true at once, before the check runs.
     */
    public boolean disconnectDeviceSBF73OnlyAPPInBackground() {
        if (mHandler8 == null) {
            mHandler8 = new android.os.Handler(getApplicationContext().getMainLooper());
        }
        mHandler8.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    if (BleUtilities.isAppIsInBackground(getApplicationContext()))
                        BackgroundDisconnect();
                } else {
                    stopSelf();
                }
            }
        }, 1000);
        return true;

    }

    /**
     * The result arrives in onCharacteristicRead and is reported through getDbIncrement.
     */
    public void readDBIncrement() {
        scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt, DatabaseChangeIncrement);
    }

    /**
     * Starts descriptor setup for seven characteristics in a fixed order. It does nothing when all
     * seven are missing; otherwise the missing ones stay in the list as null entries.
     */
    private void writeAllDescriptor() {
        if (WeightScaleMeasurement == null && BodyCompositionMeasurement == null &&
                DatabaseChangeIncrement == null
                && UserControlPoint == null
                && CustomSBF73_UserList == null
                && CustomSBF73_TakeMeasurement == null
                && CurrentTime == null)
            return;
        bluetoothGattCharacteristicDescriptor = new ArrayList<>();
        bluetoothGattCharacteristicDescriptor.add(WeightScaleMeasurement);
        bluetoothGattCharacteristicDescriptor.add(DatabaseChangeIncrement);
        bluetoothGattCharacteristicDescriptor.add(BodyCompositionMeasurement);
        bluetoothGattCharacteristicDescriptor.add(UserControlPoint);
        bluetoothGattCharacteristicDescriptor.add(CustomSBF73_UserList);
        bluetoothGattCharacteristicDescriptor.add(CustomSBF73_TakeMeasurement);
        bluetoothGattCharacteristicDescriptor.add(CurrentTime);
        indexOfCharacteristicDescriptorWrite = 0;
        descriptorAttemptCounter = descriptorAttemptMaxCounter;
        writeNextDescriptor(bluetoothGattCharacteristicDescriptor.get(indexOfCharacteristicDescriptorWrite));
    }

    /**
     * Turns on local delivery of changes and writes the configuration descriptor. Weight, body
     * composition and UCP get indications; database increment, user list, take measurement and
     * current time get notifications. Returns false when there is no adapter or link, or when
     * anything throws.
     */
    public boolean setDescriptor(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return false;

        try {
            mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            // Standard Client Characteristic Configuration descriptor UUID.
            UUID uuidDes = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(uuidDes);
            if (bluetoothGattCharacteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_WeightScaleMeasurement) ||
                    bluetoothGattCharacteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_BodyCompositionMeasurement) ||
                    bluetoothGattCharacteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_UserControlPoint)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else if (bluetoothGattCharacteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement) ||
                    bluetoothGattCharacteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_CustomSBF73_UserList) ||
                    bluetoothGattCharacteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_CustomSBF73_TakeMeasurement) ||
                    bluetoothGattCharacteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_CurrentTime)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // True only means the write was queued; onDescriptorWrite reports the outcome.
            return mBluetoothGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            log.error(TAG + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Hex dump for logs: each byte becomes two upper-case digits and a space, so bytes 0x0A and -1
     * give 0A FF with a trailing space.
     */
    private String byteArrayToString(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length);
        for (byte b : a)
            sb.append(String.format("%02X ", b));
        return sb.toString();
    }


    /**
     * Clears the delayed tasks on mHandler8 and the bond receiver before the service goes away.
     */
    @Override
    public void onDestroy() {
        addLog("onDestroy", "destroy Service", false);
        if (mHandler8 != null)
            mHandler8.removeCallbacksAndMessages(null);
        stopForeground(true);
        unregisterReceiverBondStateChangeReceiver();
        stopSelf();
        super.onDestroy();
    }

}
