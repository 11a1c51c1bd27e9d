/*
 * Runs as a bound Android service that finds a body-composition scale over Bluetooth LE, connects
 * through GATT and relays its data to one registered BleNewScaleCallBack. A repeating timer
 * switches LE scanning on and off until an advertiser matches the saved MAC address or the exact
 * model name; connectDevice then stops scanning and opens GATT. The GATT callback drives fixed
 * chains: discovery, bonding if needed, one configuration-descriptor write per characteristic, a
 * current-time write, and later the user-data write chain, the scale-info read chain and the
 * consent-code retry loop for user creation. Connection state, characteristic handles and
 * last-read values sit in static fields that other classes can read. The chains use handles that
 * onServicesDiscovered fills.
 */
package com.dalnenor.bleapi;

import android.annotation.SuppressLint;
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
import android.bluetooth.le.ScanFilter;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import static com.dalnenor.bleapi.SupportedServices.*;

public class BF720ScaleService extends Service {
    /**
     * User profile values cached by writeUserData. onCharacteristicWrite reads them one at a time
     * as each earlier write in the chain is acknowledged, so they must stay unchanged until
     * writeDataSuccess fires.
     */
    String Dob;
    int activityLevel;
    int height,gender;
    String initial;
    /**
     * Consent code stored by createUser and reused by the consent and register writes of the
     * creation retry loop.
     */
    private int consentCode;
    /**
     * Index of the user being created. It starts at 0, is replaced by byte 3 of a successful
     * register response, and is then used for the follow-up consent writes.
     */
    private int currentUserIndex;
    /**
     * isForCreateUser sends an op-2 control-point response to the creation handling instead of the
     * generic handling. isCalledFromDeleteUser turns the next generic op-2 response into a delete
     * command.
     */
    private boolean isForCreateUser,isCalledFromDeleteUser;
    private Logger log = LoggerFactory.getLogger("scale_log");
    private static final String TAG = "BF720ScaleService";
    /**
     * The callback is built once in onCreate, and stopScan must receive that same instance for the
     * running scan to end.
     */
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private ScanCallback mScanCallback = null;
    /**
     * Position in bluetoothGattCharacteristicDescriptor of the descriptor write in progress.
     * isDescriptorWrite records whether setDescriptor queued that write, and onDescriptorWrite
     * advances only when it did.
     */
    private int indexOfCharacteristicDescriptorWrite = 0;
    private boolean isDescriptorWrite = false;
    private BleNewScaleCallBack   bleNewScaleCallBack;
    private ScanSettings mScanSettings = null;
    private boolean mIsScanning = false;
    /**
     * Persistent preferences holding the saved scale MAC address, the disconnected-but-added flag
     * and the last-connection records written on connection changes.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * Set true as soon as a connection is started, not when it completes, so repeated scan results
     * for the same scale do not start a second one; reset on error statuses and on disconnect.
     */
    private boolean isDeviceConnected = false;
    /**
     * Device of the current connection, taken in onConnectionStateChange and used later for
     * createBond.
     */
    private BluetoothDevice bluetoothDevice;
    private ScaleCommonBLE scaleCommonBLE;

    private static final String BLE_DEVICE_NAME = "bf720";

    /**
     * Characteristic handles filled by onServicesDiscovered by matching UUID strings. Nothing in
     * this class clears them on disconnect, so a handle can still refer to the previous connection
     * until discovery runs again.
     */
    public static BluetoothGattCharacteristic WeightScaleFeature, WeightScaleMeasurement, BodyCompositionFeature, BodyCompositionMeasurement, DateOfBirth, Gender, Height, DatabaseChangeIncrement,
    UserIndex, UserControlPoint, CustomBF720_ScaleSetting, CustomBF720_UserList, CustomBF720_ActivityLevel, CustomBF720_TakeMeasurement, BatteryLevel,
    CurrentTime, ModelNumberString, ManufacturerNameString, HardwareRevisionString, SoftwareRevisionString, FirmwareRevisionString;
    private static BluetoothGattCharacteristic CustomBF720_ReferWeightBf, CustomBF720_UserInitial;
    /**
     * Ordered list of characteristics whose configuration descriptors are written one after
     * another, built by writeAllDescriptor.
     */
    ArrayList<BluetoothGattCharacteristic> bluetoothGattCharacteristicDescriptor;
    /**
     * True from a successful connection until the disconnect handling in onConnectionStateChange
     * has run.
     */
    public static boolean isNeedToCallDisconnectEvent = false;

    /**
     * Set by startScanningDevice and cleared by stopScanningDevice, even when no scan was actually
     * started; the timer task decides from it whether to start or stop scanning.
     */
    private static boolean  currentScanningMode = false;
    /**
     * Each descriptor gets descriptorAttemptMaxCounter calls of setDescriptor. With 2, one failure
     * retries and a second failure calls BackgroundDisconnect.
     */
    private final int descriptorAttemptMaxCounter = 2;
    private int descriptorAttemptCounter = descriptorAttemptMaxCounter;
    /**
     * Bond state captured at connection time and updated by the bond receiver.
     * onServicesDiscovered uses it to choose between bonding and writing descriptors.
     */
    private int deviceBondState;
    private TimerTask timerTask = null;
    private Timer timer = null;

    /**
     * Main-looper handler for the delayed background-disconnect and rescan checks; onDestroy
     * removes its pending callbacks.
     */
    private Handler mHandler8;
    /**
     * Static gate so that startScanningDevices schedules only one timer. It is cleared by
     * cancelTask and at the end of every timer run.
     */
    private static boolean isTimerCalledOnce = false;
    public static BluetoothGatt mBluetoothGatt;
    public static boolean isConnected = false;
    private boolean isBind;
    private ServiceConnection serviceConnection;
    /**
     * When true, a scale-setting read continues into the chained reads of refer weight, hardware
     * revision, battery, firmware revision and software revision. When false, the read ends with
     * getScaleSetting.
     */
    private boolean isReadAllScaleInfo;

    /**
     * Last values read from the scale. -1 means not read yet, and -2 means the first byte of the
     * reply was 0xFF. The disconnect methods reset several of these to fixed defaults instead.
     */
    public static int receivedActivityLevel = -1;
    public static Date receivedDateOfBirth;
    public static int receivedGender = -1;
    public static int receivedHeight = -1;
    int databaseChangeIncrement = -1;
    public static ArrayList<byte[]> receivedUserList;
    public static long receivedDatabaseChangedIncrement = -1;
    public static int receivedBatteryLevel = -1;
    public static byte[] receivedScaleSetting;
    public int receivedUserIndex = -1;
    public String receivedInitials = null;
    public Date receivedCurrentTime = null;
    public static String receivedSoftwareRevisionString = null;
    public static String receivedHardwareRevisionString = null;
    public static String receivedFirmwareRevisionString = null;
    public static byte[] receivedReferWeightBf = null;
    /**
     * Completed weight plus body-composition packages waiting to be handed to the callback;
     * sendBroadcastMeasurementReceived empties it.
     */
    private static ArrayList<ReceivedMeasurementPackage> receivedMeasurements;
    /**
     * Package started by a weight measurement and completed by the next body-composition
     * measurement.
     */
    public static ReceivedMeasurementPackage tmpMeasurement;
    /**
     * isUserWriteOnScale becomes true after a user is created, and isTimeWrite after a
     * current-time write is acknowledged. These flags and isUserWritingOnScale are cleared on each
     * connection state change.
     */
    public static boolean isUserWriteOnScale = false;
    public static boolean isTimeWrite = false;
    private boolean isUserWritingOnScale = false;
    /**
     * True while createUser's own time write is pending, so its acknowledgement does not call
     * scaleAfterWriteTime. writeDateTime sets it false for the time write that ends connection
     * setup.
     */
    private boolean isNeedToWriteTimeOnly;

    /**
     * Gets the adapter, the scanner, the preferences and a low-latency scan setting, and builds
     * the scan callback before any scan can start.
     */
    @Override
    public void onCreate() {
        addLog(" AppCycle: onCreate");
        mBluetoothAdapter         = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        log                       = LoggerFactory.getLogger("scale_log");
        receivedMeasurements      = new ArrayList<>();
        scaleCommonBLE            = new ScaleCommonBLE();
        sharedPreferences         = this.getSharedPreferences("ConnectionPreferences",MODE_PRIVATE);
        // The scanner can be null while Bluetooth is off; startScanningDevice and
        // stopScanningDevice fetch it again when needed.
        mBluetoothLeScanner       = mBluetoothAdapter.getBluetoothLeScanner();
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        mHandler8           = new Handler(getApplicationContext().getMainLooper());
        mScanSettings       = builder.build();
        initializeScanCallBack();
        isUserWriteOnScale = false;
        isUserWritingOnScale = false;
        super.onCreate();
    }



    /**
     * Reports the unbound state, disconnects if a scale is connected and stops the service.
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        addLog("onUnbind","unBind Service", true);
        isBind = false;
        if (bleNewScaleCallBack != null) {
            bleNewScaleCallBack.serviceStatus(isBind);
        }

        if(isConnected){
            disconnectDevice();
        }

        stopSelf();
        return true;
    }


    /**
     * Marks the service bound again and reports this to the callback if one is set.
     */
    @Override
    public void onRebind(Intent intent) {
        addLog("onRebind","Re-Bind Service", true);
        isBind = true;
        if (bleNewScaleCallBack != null) {
            bleNewScaleCallBack.serviceStatus(isBind);
        }
        super.onRebind(intent);
    }


    /**
     * Marks the service bound, reports this if a callback is already set, and returns the local
     * binder.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        addLog("onBind","bind Service", true);
        isBind = true;
        if (bleNewScaleCallBack != null) {
            bleNewScaleCallBack.serviceStatus(isBind);
        }
        return bf720Binder;
    }


    private BluetoothAdapter mBluetoothAdapter;

    public void setServiceConnection(ServiceConnection serviceConnection){
        this.serviceConnection = serviceConnection;
    }

    /**
     * Sole receiver of all results. Each delivery checks it for null, so results that arrive while
     * it is unset are dropped.
     */
    public void setScaleCallBack(BleNewScaleCallBack  bleNewScaleCallBack){
        this.bleNewScaleCallBack = bleNewScaleCallBack;
    }

    /**
     * Schedules the scan timer once, with the first run after 2000 ms and then one every 6000 ms.
     * Each run toggles scanning, so starting from a stopped scan it runs about 6 s on and 6 s off:
     * started at 2 s, stopped at 8 s, started again at 14 s. A connection or unbinding ends this.
     */
    public void startScanningDevices(){
        if(!isTimerCalledOnce) {
            cancelTask();
            cancelTimer();
            isTimerCalledOnce = true;
            if (timer == null) {
                timer = new Timer();
            }
            timer.scheduleAtFixedRate(initializeTimerTask(), 2000, 6000);
        }
    }

    /**
     * Cancels the pending task and reopens the gate, so a later startScanningDevices can schedule
     * a fresh timer.
     */
    private void cancelTask(){
        // Cancel and clear the timer task
        if (timerTask != null ) {
            timerTask.cancel();
            timerTask = null;
        }
        isTimerCalledOnce = false;
    }

    /**
     * A cancelled Timer cannot schedule again, so it is dropped here and startScanningDevices
     * creates a new one.
     */
    private void cancelTimer(){
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }


    public  void setBindService(boolean bind){
        isBind = bind;
    }

    /**
     * Builds the repeating task and stores it in timerTask so that cancelTask can stop it.
     */
    private TimerTask initializeTimerTask() {
         return  timerTask = new TimerTask() {
            public void run() {
                try {
                    // If scanning is off, scanning restarts when there is no connection and the
                    // service is bound; if unbound, the timer is torn down and the service stops.
                    // If scanning is on, it is only stopped, which gives the alternating pattern.
                    if (currentScanningMode == false) {
                        stopScanningDevice();
                        log.debug(TAG + " Before Calling startScanningDevice(): isConnected => " + isConnected);
                        if (!isConnected)  {
                            if(isBind) {
                                startScanningDevice();
                            }else{
                                cancelTask();cancelTimer();
                                stopScanningDevice();
                                stopSelf();
                            }
                        }
                    } else {
                        stopScanningDevice();
                    }
                }catch (Exception e) {
                    log.error(TAG,"startScanningDevices"+e.getMessage());
                }
                // Clearing the gate after every run means that a later startScanningDevices call
                // cancels this timer and schedules a new one.
                isTimerCalledOnce = false;
            }
        };
    }

    /**
     * Stops the timer and the current scan; called when a connection starts and on the disconnect
     * paths.
     */
    public void stopScanningDevices(){
        cancelTask();
        cancelTimer();
        try {
            stopScanningDevice();
        }catch(Exception e){
            log.error(TAG,"stopScanningDevices"+e.getMessage());
        }
    }

    /**
     * Starts an unfiltered LE scan with the low-latency settings, but only when none is running
     * and the adapter is on. mIsScanning stays false if startScan throws, so the next timer run
     * tries again.
     */
    @SuppressLint("MissingPermission")
    public void startScanningDevice() {
        currentScanningMode = true;
        log.debug(TAG + " : startScanningDevice : mIsScanning => " + mIsScanning + " isConnected => " + isConnected);
        if(!mIsScanning) {
            try {
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    if (mBluetoothLeScanner==null) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                    log.debug(TAG +" Ble scanning started. mScanCallback");
                    // The empty filter list delivers every advertiser; the choice of device is
                    // made in onScanResult.
                    mBluetoothLeScanner.startScan(new ArrayList<ScanFilter>(), mScanSettings,mScanCallback);

                    mIsScanning = true;
                }
            }catch (Exception e) {
                log.error(TAG +" startScanningDevice - error:" + e.getMessage());
            }
        }
    }

    /**
     * Stops the scan through the same callback instance that started it. With the adapter missing
     * or off, only currentScanningMode is cleared.
     */
    @SuppressLint("MissingPermission")
    public void stopScanningDevice(){
        currentScanningMode = false;
        log.debug(TAG + " : stopScanningDevice");
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            if (mBluetoothLeScanner==null) {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            Log.d(TAG,"BF720ScaleService : Before calling stopScan ");
            mBluetoothLeScanner.stopScan(mScanCallback);
            log.debug(TAG + " Ble scanning stopped.");
            mIsScanning = false;
        }
    }

    /**
     * Builds the scan callback that decides which advertiser to connect to.
     */
    private void initializeScanCallBack() {
        mScanCallback = new ScanCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                // The raw advertisement records are parsed so that getDeviceName can fall back to
                // the type-9 name record.
                final List<AdvertisementRecord> records = AdvertisementRecord.parseScanRecord(result.getScanRecord().getBytes());
                final String deviceName = getDeviceName(result, records);
                Log.d(TAG,"onScanResult-->DeviceName : "+deviceName+", Rssi : "+result.getRssi()+", ScanRecord : "+Arrays.toString(result.getScanRecord().getBytes()));

                List<ParcelUuid> parcelUuidList = result.getScanRecord().getServiceUuids();
                if (parcelUuidList!=null && parcelUuidList.size()>0){
                    for (ParcelUuid parcelUuid : parcelUuidList) {
                        Log.d("DeviceName","Complete device name : "+deviceName+"\nList of services : "+parcelUuid.getUuid().toString());
                    }
                }

                log.debug(TAG + " : BF720MACAddress => " + sharedPreferences.getString("BF720MACAddress", null) + " isConnected => " + isConnected + " isBF720DisconnectedButAdded => " + sharedPreferences.getBoolean("isBF720DisconnectedButAdded",false));
                // Reconnect case: the name contains the model string and the address equals the
                // saved MAC preference. The disconnected-but-added flag is set so that the
                // first-time branch below stops matching other scales.
                if(result.getDevice().getName() != null && !isConnected && result.getDevice().getName().toLowerCase().contains("bf720") && sharedPreferences.getString("BF720MACAddress", null) != null && result.getDevice().getAddress() != null && result.getDevice().getAddress().equals(sharedPreferences.getString("BF720MACAddress", null))){
                    sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", true).apply();
                    result.getDevice().getName();
                    // The device is looked up from the saved address rather than taken from the
                    // result; here both carry the same address.
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(sharedPreferences.getString("BF720MACAddress", null));
                    connectDevice(device, result);
                }
                else if(result.getDevice().getName() != null && !isConnected && result.getDevice().getName().toLowerCase().contains("bf720") && !sharedPreferences.getBoolean("isBF720DisconnectedButAdded", false) && result.getDevice().getName().toLowerCase().equals("bf720")){
                    connectDevice(result.getDevice(),result);
                }
            }
        };
    }

    /**
     * Legacy-API scan callback with the same two matching rules. It has no ScanResult, so
     * scaleFound reports an RSSI of 0.
     */
    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                String deviceName = device.getName();
                if (!TextUtils.isEmpty(deviceName)) {
                    String name = deviceName.trim();
                    log.debug(TAG + " : BF720MACAddress => " + sharedPreferences.getString("BF720MACAddress", null) + " isConnected => " + isConnected + " isBF720DisconnectedButAdded => " + sharedPreferences.getBoolean("isBF720DisconnectedButAdded", false));
                    if (!isConnected && name.toLowerCase().contains("bf720") && sharedPreferences.getString("BF720MACAddress", null) != null && device.getAddress() != null && device.getAddress().equals(sharedPreferences.getString("BF720MACAddress", null))) {
                        sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", true).apply();
                        BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(sharedPreferences.getString("BF720MACAddress", null));
                        connectDevice(remoteDevice, null);
                    } else if (!isConnected && name.toLowerCase().contains("bf720") && !sharedPreferences.getBoolean("isBF720DisconnectedButAdded", false) && name.toLowerCase().equals("bf720")) {
                        connectDevice(device, null);
                    }
                } else {
                    log.debug(TAG + " onLeScan : deviceName is empty or null");
                }
            }
        }
    };

    /**
     * Reports scaleFound and connects once per attempt; isDeviceConnected blocks the duplicate
     * results that a running scan keeps delivering.
     */
    private void connectDevice(BluetoothDevice device, ScanResult scanResult) {
        if (!isDeviceConnected) {

            if(bleNewScaleCallBack != null && device != null) {
                bleNewScaleCallBack.scaleFound(device.getAddress(),device.getName(), scanResult != null ? scanResult.getRssi():0);
            }

            connectDevice(device);
        }
    }

    /**
     * Marks the attempt as started, drops any previous GATT link, stops the timer and the scan,
     * then posts connectGatt to the main looper. mBluetoothGatt is therefore assigned only after
     * the post runs. autoConnect false asks for a direct connection.
     */
    private void connectDevice(BluetoothDevice device) {
        if (device != null) {
            Log.d(TAG, "connectDevice-->device : " + device.getName());
            log.debug(TAG + " : Inside_Connectdevice -> Connecting to device : " + device.getName() + " device address : " + device.getAddress());
            isDeviceConnected = true;
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }

            BleUtilities.writeDetailLogs(getApplicationContext(),"Detailed Logs : ",TAG + " Stop scanning",1,true);
            Log.d(TAG,"stopScanningDevices from isDeviceConnected");
            stopScanningDevices();
            Handler handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mBluetoothGattCallback);
                }
            });
        }
    }

    /**
     * Starts user creation: stores the consent code, enters creation mode and writes the current
     * time, then registers the user 1.5 s later. The register response and the retries are handled
     * in onCharacteristicChanged and checkAndReAttempt.
     */
    public void createUser(int consentCode){
        this.consentCode = consentCode;
        isForCreateUser = true;
        isNeedToWriteTimeOnly = true;
        writeConsentCodeFroNewUser();
    }

    /**
     * Caches the profile and starts the write chain with the date of birth. As each write is
     * acknowledged, onCharacteristicWrite writes gender, height, activity level, initials and the
     * database change increment, in that order.
     */
    public void writeUserData(String initial, int height, int gender, int activityLevel,  String dob, int databaseChangeIncrement){
        this.initial = initial;
        this.height = height;
        this.gender = gender;
        this.activityLevel = activityLevel;
        this.Dob = dob;
        this.databaseChangeIncrement = databaseChangeIncrement;

        // dob must look like 1990-05-17T00:00:00.000, which gives year 1990, month 05 and day 17.
        // The month is later set as Calendar month 4 because Calendar months start at 0.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        String calYear = "", calMonth = " ", calDay = " ";

        try {
            Date previouslySelectedDate = date.parse(dob);
            calYear = new SimpleDateFormat("yyyy").format(previouslySelectedDate);
            calMonth = new SimpleDateFormat("MM").format(previouslySelectedDate);
            calDay = new SimpleDateFormat("dd").format(previouslySelectedDate);
        }
        catch (Exception e){
            log.error(TAG+" receiveUcpConsentCodeResponse writeUserData",e);
        }
        // The Calendar starts at the current instant and only year, month and day are replaced, so
        // the time of day stays. If parsing failed, calYear is empty and parseInt throws; the
        // catch logs it and the current date is written as the date of birth.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.set(Integer.parseInt(calYear),Integer.parseInt(calMonth)-1,Integer.parseInt(calDay));
        } catch (NumberFormatException e) {
            log.error(TAG+"_writeUserData- bnd:",e);
        }
        Date dateOfBirth = calendar.getTime();
        scaleCommonBLE.writeDateOfBirth(getApplicationContext(),  TAG, mBluetoothGatt,  DateOfBirth,  dateOfBirth);
    }

    /**
     * Sends the consent code for an existing user outside creation mode, so the op-2 response goes
     * to receiveUCPCodeResponse. The return value is false in every case and carries no result.
     */
    public boolean reConnectService(int userIndex, int consentCode){
        isForCreateUser = false;
        isUserWritingOnScale = true;
        scaleCommonBLE.writeUcpConsentCode(getApplicationContext(),  TAG, mBluetoothGatt,  UserControlPoint,userIndex,consentCode);
        return false;
    }

    /**
     * Reads only the scale setting; the reply is delivered through getScaleSetting.
     */
    public void readScaleSetting(){
        isReadAllScaleInfo = false;
        scaleCommonBLE.readScaleSetting(getApplicationContext(),  TAG, mBluetoothGatt, CustomBF720_ScaleSetting);
    }

    /**
     * Stops any scan and empties the previous list first, because user-list notifications are
     * appended to receivedUserList as they arrive.
     */
    public void readUserList(){
        if(currentScanningMode){
            stopScanningDevices();
        }
        if(receivedUserList != null) {
            receivedUserList.clear();
        }
        scaleCommonBLE.readUserList(getApplicationContext(), TAG, mBluetoothGatt, CustomBF720_UserList);
    }

    /**
     * Success is reported through writeScaleDataSuccess when the scale-setting write is
     * acknowledged.
     */
    public void writeScaleData(int scaleLed, int scaleUnit, int listSize, String referWeight, String referBf){
        scaleCommonBLE.writeScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomBF720_ScaleSetting, scaleLed, scaleUnit, listSize, referWeight, referBf);
    }

    /**
     * The scale answers with a notification on the same characteristic, which is delivered through
     * takeMeasurementResponse.
     */
    public void takeRefMeasurement(){
        scaleCommonBLE.writeTakeMeasurement(getApplicationContext(), TAG, mBluetoothGatt, CustomBF720_TakeMeasurement);
    }

    /**
     * Starts the info chain: scale setting, refer weight, hardware revision, battery level,
     * firmware revision and software revision, ending in getScaleInfo. A null hardware, battery,
     * firmware or software handle ends the chain without getScaleInfo.
     */
    public void readScaleSettingAndInfo(){
        isReadAllScaleInfo = true;
        scaleCommonBLE.readScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomBF720_ScaleSetting);
    }

    /**
     * The value arrives in onCharacteristicRead and is passed on through getDbIncrement.
     */
    public void readDBIncrement(){
        scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt, DatabaseChangeIncrement);
    }

    /**
     * Sends the consent code first. The generic op-2 response then triggers the delete command,
     * and its op-3 response calls userDeleteFromScaleResponse.
     */
    public void deleteUser(int userIndex,int consentCode){
        isCalledFromDeleteUser = true;
        scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,userIndex,consentCode);
    }

    /**
     * Returns false without any call when scaleCommonBLE is null; otherwise it returns the result
     * of the user-list write.
     */
    public boolean showConsentCodeForExistingUser(int userIndex){
        return scaleCommonBLE != null && scaleCommonBLE.showConsentCodeForExistingUser(getApplicationContext(), TAG, mBluetoothGatt, CustomBF720_UserList,userIndex);
    }

    /**
     * Disconnects when connected and returns that result; otherwise it stops the service and
     * returns true.
     */
    public boolean disconnectDeviceBF720(){
        if(isConnected){
            return disconnectDevice();
        } else {
            stopSelf();
        }
        return true;
    }

    /**
     * Returns true at once and checks again 1 s later. A connected scale is then disconnected with
     * the bond kept, but only if the app is in the background by that time. Without a connection,
     * the service is stopped.
     */
    public boolean disconnectDeviceBF720OnlyAPPInBackground(){

        if (mHandler8 == null) {
            mHandler8 = new Handler(getApplicationContext().getMainLooper());
        }
        mHandler8.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isConnected) {
                    if (BleUtilities.isAppIsInBackground(getApplicationContext())) {
                        BackgroundDisconnect();
                    }
                }else {
                    stopSelf();
                }
            }
        }, 1000);
        return true;
    }



    /**
     * How long startForCreateUserResponse waits for a control-point answer before
     * checkAndReAttempt runs.
     */
    public long timeOutMills = 1500;
    Handler handlerForCreateUserResponse;
    private Handler handlerForUserControlPoint;
    Handler handlerBeforeUserControlPoint;
    Runnable runnableForCreateUserResponse;
    Runnable runnableBeforeUserControlPoint;
    private Runnable runnableForUserControlPoint;
    /**
     * Guards registration so these methods never register the receiver twice or unregister it
     * while it is not registered, which Android rejects with an exception.
     */
    boolean isBondStateChangeReceiverRegister = false;

    /**
     * Local binder that gives clients in the same process direct access to this service instance.
     */
    public class BF720Binder extends Binder {

        public BF720ScaleService getService() {
            return BF720ScaleService.this;
        }
    }


    BF720Binder bf720Binder = new BF720Binder();

    private void unregisterReceiverBondStateChangeReceiver() {
        if (isBondStateChangeReceiverRegister == true) {
            isBondStateChangeReceiverRegister = false;
            unregisterReceiver(bondStateChangeReceiver);
        }
    }

    private void registerReceiverBondStateChangeReceiver() {
        if (isBondStateChangeReceiverRegister == false) {
            isBondStateChangeReceiverRegister = true;
            registerReceiver(bondStateChangeReceiver, new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
        }
    }

    /**
     * Reads the bond state from the device of the current GATT link rather than from the
     * broadcast, so any bond broadcast re-checks that device. On BOND_BONDED it updates
     * deviceBondState and reruns discovery, so onServicesDiscovered now takes the bonded branch
     * and writes the descriptors; then the receiver unregisters itself.
     */
    BroadcastReceiver bondStateChangeReceiver = new BroadcastReceiver() {

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, final Intent intent) {
            final BluetoothDevice bluetoothDevice;

            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                bluetoothDevice = mBluetoothGatt.getDevice();
                deviceBondState = bluetoothDevice.getBondState();
            } else {
                return;
            }

            switch (deviceBondState) {
                case BluetoothDevice.BOND_BONDING:
                    addLog(TAG, "Bonding Device", true);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    addLog(TAG, "Device Bonded", true);

                    mBluetoothGatt.discoverServices();
                    unregisterReceiverBondStateChangeReceiver();
                    break;
            }
        }
    };

    /**
     * Creation retries: up to individualRetry (5) consent writes per round, counted by
     * countIndividualRetry, with rounds counted by countRetry.
     */
    private final int individualRetry = 5;
    private int countRetry = 0;
    private int countIndividualRetry = 0;

    /**
     * Reconnect attempts after the listed error statuses; reset to 0 on a successful connection.
     */
    int flagForReConnect = 0;

    /**
     * Receives the GATT events of the connection and drives the setup, write, read and
     * notification chains.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            addLog("onConnectionStateChange", " status :" + status + ", newState :" + newState,true);
            mBluetoothGatt = gatt;
            isUserWriteOnScale = false;
            isUserWritingOnScale = false;
            isTimeWrite = false;
            // Connected: stop scanning, save the connection time, name and MAC, capture the bond
            // state, notify the callback and start service discovery.
            if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                stopScanningDevices();
                flagForReConnect = 0;
                isConnected = true;
                isNeedToCallDisconnectEvent = true;
                if(sharedPreferences != null) {
                    BleConstants.lastConnectionTimeStamp = new Date().getTime();
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                    edit.putString("LastConnectedScaleName", mBluetoothGatt.getDevice().getName());
                    edit.putString("LastConnectedScaleMac", mBluetoothGatt.getDevice().getAddress());
                    edit.putBoolean("ConnectionStatusBF720",true);
                    edit.apply();
                }
                Log.d("device_connected", "Device connected : "+ mBluetoothGatt.getDevice().getName());
                bluetoothDevice = mBluetoothGatt.getDevice();
                // The bond state is read before discovery because onServicesDiscovered decides
                // from it whether to bond first.
                deviceBondState = bluetoothDevice.getBondState();
                if (mBluetoothGatt != null) {
                    addLog("Before sending RECEIVED_BleConnected broadcast");
                }
                if (bleNewScaleCallBack != null) {
                    bleNewScaleCallBack.connectDevice();
                }

                mBluetoothGatt.discoverServices();
            }
            else if(status == 133 || status == 257 || status == 34){
                Log.d("Reconnect 133", "flagForReConnect : "+flagForReConnect);
                isConnected = false;
                isDeviceConnected = false;
                gatt.close();
                if(flagForReConnect < 6){
                    // Uses the device of the gatt just closed, since mBluetoothGatt was set to
                    // that gatt at the top of this method.
                    forceConnect(mBluetoothGatt.getDevice());
                    flagForReConnect++;
                    Log.d("Reconnect 133", "flagForReConnect : "+flagForReConnect);
                    log.debug(TAG+" flagForReConnect : "+flagForReConnect);
                }else {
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
                    Log.d("Reconnect 133", "limit exceed for flagForReConnect : "+flagForReConnect);
                    log.debug(TAG+" limit exceed for flagForReConnect : "+flagForReConnect);
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (bleNewScaleCallBack != null) {
                    bleNewScaleCallBack.disconnectDeviceBF720();
                }
                // stopSelf does not end the service while clients are still bound, so the rescan
                // below can still run.
                stopSelf();
                log.debug(TAG + " : onConnectionStateChange--> STATE_DISCONNECTED status :" + status + ", newState :" + newState);
                isConnected = false;
                isDeviceConnected = false;
                log.debug(TAG +" isApp is in Background => " + BleUtilities.isAppIsInBackground(getApplicationContext()));
                // A saved MAC marks the scale as added, which limits later scan matches to that
                // address.
                if (sharedPreferences.getString("BF720MACAddress", null) != null){
                    sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", true).apply();
                    log.debug(TAG + " StartScanningDevice => Before Calling StartScanningDevice/stopScanningDevice STATE_DICONNECTED");
                    if (BleUtilities.isAppIsInBackground(getApplicationContext()) == false) {
                        startScanningDevices();
                    }
                    else{
                        stopScanningDevice();
                    }
                }else{
                    sharedPreferences.edit().putBoolean("isBF720DisconnectedButAdded", false).apply();
                    stopScanningDevices();
                }
                if(sharedPreferences != null && mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                    BleConstants.lastConnectionTimeStamp = new Date().getTime();
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putBoolean("ConnectionStatusBF720",false);
                    edit.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);
                    edit.putString("LastConnectedScaleName", mBluetoothGatt.getDevice().getName());
                    edit.putString("LastConnectedScaleMac", mBluetoothGatt.getDevice().getAddress());
                    edit.apply();
                }
                gatt.disconnect();
                gatt.close();
                if(mBluetoothGatt != null){
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt = null;
                }

                isNeedToCallDisconnectEvent = false;
            } else if(newState != BluetoothGatt.STATE_DISCONNECTED){
                Log.d("commandnotwrite", "command not write successfully.");
                gatt.disconnect();
                gatt.close();
                if(mBluetoothGatt != null){
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }

                isNeedToCallDisconnectEvent = false;
            }

        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            Log.d(TAG,"onServicesDiscovered-->status : "+status);
            log.debug(TAG + " onServicesDiscovered-->status : " + status);
            mBluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("onService : Success", "onServiceDiscovered : Success");
                log.debug(TAG + " onServicesDiscovered-->status : Success");
                try {
                    List<BluetoothGattService> services = mBluetoothGatt.getServices();
                    if (services == null) {
                        return;
                    }
                    if (services.size() > 0) {
                        for (int s = 0; s < services.size(); s++) {
                            String service = services.get(s).getUuid().toString();
                            log.debug(TAG + " : " + s + ": " + SupportedServices.lookup(service, "Unknown Service"));

                            List<BluetoothGattCharacteristic> characteristics = services.get(s).getCharacteristics();
                            for (int c = 0; c < characteristics.size(); c++) {
                                // UUID.toString yields lowercase text and the comparisons below
                                // are exact, so the SupportedServices constants must be lowercase
                                // to match.
                                String characteristic = characteristics.get(c).getUuid().toString();
                                log.debug(TAG + "   " + c + ": " + SupportedServices.lookup(characteristic, "Unknown Service"));

                                if (characteristic.equals(CHARACTERISTIC_WeightScaleFeature)) {
                                    WeightScaleFeature = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_WeightScaleMeasurement)) {
                                    WeightScaleMeasurement = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_BodyCompositionFeature)) {
                                    BodyCompositionFeature = characteristics.get(c); //Body Composition Feature
                                } else if (characteristic.equals(CHARACTERISTIC_BodyCompositionMeasurement)) {
                                    BodyCompositionMeasurement = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_DateOfBirth)) {
                                    DateOfBirth = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_Gender)) {
                                    Gender = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_Height)) {
                                    Height = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_DatabaseChangeIncrement)) {
                                    DatabaseChangeIncrement = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_UserIndex)) {
                                    UserIndex = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_UserControlPoint)) {
                                    UserControlPoint = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_CustomBF720_ScaleSetting)) {
                                    CustomBF720_ScaleSetting = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_CustomBF720_UserList)) {
                                    CustomBF720_UserList = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_CustomBF720_ActivityLevel)) {
                                    CustomBF720_ActivityLevel = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_CustomBF720_TakeMeasurement)) {
                                    CustomBF720_TakeMeasurement = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_CustomBF720_ReferWeightBf)) {
                                    CustomBF720_ReferWeightBf = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_CustomBF720_Initials)) {
                                    CustomBF720_UserInitial = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_CurrentTime)) {
                                    CurrentTime = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISITC_BatteryLevel)) {
                                    BatteryLevel = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISITC_ManufacturerNameString)) {
                                    ManufacturerNameString = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISITC_ModelNumberString)) {
                                    ModelNumberString = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISITC_HardwareRevisionString)) {
                                    HardwareRevisionString = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_FirmwareRevisionString)) {
                                    FirmwareRevisionString = characteristics.get(c);
                                } else if (characteristic.equals(CHARACTERISTIC_SoftwareRevisionString)) {
                                    SoftwareRevisionString = characteristics.get(c);
                                }
                            }
                        }

                        addLog("---------------------------------------");

                        // Not bonded: register the bond receiver, which reruns discovery once
                        // bonding finishes. Bonded: write the descriptors now. While the device is
                        // still bonding, neither branch runs and this discovery ends here.
                        if (deviceBondState == BluetoothDevice.BOND_NONE) {
                            addLog("SYSTEM INFO: Device is not bonded - createBond");
                            registerReceiverBondStateChangeReceiver();
                            bluetoothDevice.createBond();
                        } else if (deviceBondState == BluetoothDevice.BOND_BONDED) {
                            addLog("SYSTEM INFO: Device is bonded ");
                            writeAllDescriptor();
                        }
                    } else {
                        addLog(TAG +" : did not get Services : Services NULL");
                        BackgroundDisconnect();
                        Log.d("StartScanningDevice", "StartScanningDevice => Before Calling StartScanningDevice Service Null");
                        if (BleUtilities.isAppIsInBackground(getApplicationContext()) == false) {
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

        /* Called when a characteristic write completes; drives the user data write sequence */
        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.d(TAG,TAG + " onCharacteristicWrite => " + status);
            // Only successful writes move a chain on. Each branch starts the next write of the
            // user-data chain or reports the end of a chain.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    String serviceUUID = characteristic.getUuid().toString();
                    byte[] dataReceived = characteristic.getValue();               // get data
                    if (serviceUUID.equalsIgnoreCase(CHARACTERISTIC_CurrentTime)) {

                        isTimeWrite = true;
                        addLog("BF720 Workflow Change: Write Current Time Response, bleNewScaleCallBack: "+bleNewScaleCallBack +", isNeedToWriteTimeOnly: "+isNeedToWriteTimeOnly,true);
                        // Only the time write issued by writeDateTime at the end of setup calls
                        // scaleAfterWriteTime; the one issued during createUser is skipped.
                        if (bleNewScaleCallBack != null && isNeedToWriteTimeOnly == false) {
                            bleNewScaleCallBack.scaleAfterWriteTime("BF720");
                        }

                    } else if (serviceUUID.equalsIgnoreCase(DateOfBirth.getUuid().toString())) {
                        addLog("BF720 Workflow Change: Write Date of birth",true);
                        // Gender 2 is written as 1 and any other value as 0.
                        scaleCommonBLE.writeGender(getApplicationContext(),  TAG, mBluetoothGatt,  Gender,  gender == 2 ? 1 : 0);
                    }else if(serviceUUID.equalsIgnoreCase(Gender.getUuid().toString())){
                        addLog("BF720 Workflow Change: Write gender",true);
                        scaleCommonBLE.writeHeight(getApplicationContext(),  TAG, mBluetoothGatt, Height, height);
                    } else if(serviceUUID.equalsIgnoreCase(Height.getUuid().toString())){
                        addLog("BF720 Workflow Change: Write Height",true);
                        scaleCommonBLE.writeActivityLevel(getApplicationContext(),  TAG, mBluetoothGatt,  CustomBF720_ActivityLevel,  activityLevel);
                    }else if(serviceUUID.equalsIgnoreCase(CustomBF720_ActivityLevel.getUuid().toString())){
                        addLog("BF720 Workflow Change: Write Activity level",true);
                        scaleCommonBLE.writeUserInitials(getApplicationContext(),  TAG, mBluetoothGatt,  CustomBF720_UserInitial,  initial);
                    }else if(serviceUUID.equalsIgnoreCase(CustomBF720_UserInitial.getUuid().toString())){
                        addLog("BF720 Workflow Change: Write Database Change increment",true);
                        scaleCommonBLE.writeDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt, DatabaseChangeIncrement, databaseChangeIncrement);

                    }else if(serviceUUID.equalsIgnoreCase(DatabaseChangeIncrement.getUuid().toString())){
                        if (bleNewScaleCallBack != null) {
                            bleNewScaleCallBack.writeDataSuccess();
                        }
                    }else if(serviceUUID.equalsIgnoreCase(CustomBF720_ScaleSetting.getUuid().toString())){
                        if (bleNewScaleCallBack != null) {
                            bleNewScaleCallBack.writeScaleDataSuccess();
                        }
                    }
                    // Runs after every successful write, whichever branch matched.
                    addLog("RECEIVE: (Write-Response) SUCCESS: " + SupportedServices.lookup(serviceUUID, "Unknown Service") + "  DATA: " + byteArrayToString(dataReceived));
                } catch (Exception ex) {
                    addLog("EXCEPTION: in receiveCharacteristicWrite ", ex.getMessage(), true);
                }
            } else if (status != 133) {
                addLog(TAG + " : onCharacteristicWrite : Error : Status => " + status);
            }
        }

        /* Called when a characteristic read completes */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG,"onCharacteristicRead => " + characteristic.getUuid());
            int offset = 0;
            String serviceUUID;
            // Failed reads are only logged, which also stops any read chain in progress.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                serviceUUID = characteristic.getUuid().toString();
                byte[] dataReceived = characteristic.getValue();
                try {
                    addLog("RECEIVE: (Read-Response) " + SupportedServices.lookup(serviceUUID, "Unknown Service"));
                    addLog("   DATA: " + byteArrayToString(dataReceived));

                    if (serviceUUID.equals(CHARACTERISTIC_WeightScaleFeature)) {
                        // feature characteristics are not evaluated

                    } else if (serviceUUID.equals(CHARACTERISTIC_BodyCompositionFeature)) {
                        // feature characteristics are not evaluated
                    } else if (serviceUUID.equals(CHARACTERISTIC_DatabaseChangeIncrement)) {
                        // A first byte of 0xFF reads as -1 in Java and is stored as -2. Otherwise
                        // four bytes are combined little-endian; for example, 05 01 00 00 gives 5
                        // + 1*256 = 261.
                        if (dataReceived[offset] == -1) {
                            receivedDatabaseChangedIncrement = -2;
                        } else {
                            receivedDatabaseChangedIncrement = ((dataReceived[offset + 3] << 24) & 0xff000000) + ((dataReceived[offset + 2] << 16) & 0xff0000) + ((dataReceived[offset + 1] << 8) & 0xff00) + (dataReceived[offset] & 0xff);
                        }
                        if (bleNewScaleCallBack != null) {
                            // The long is narrowed to int for the callback.
                            bleNewScaleCallBack.getDbIncrement((int) receivedDatabaseChangedIncrement);
                        }

                    } else if (serviceUUID.equals(CHARACTERISTIC_DateOfBirth)) {
                        // Date of birth is a 16-bit little-endian year followed by month and day.
                        // C6 07 05 11 gives year 0x07C6 = 1990, month 5 (Calendar month 4) and day
                        // 17. The time of day is kept from the current instant.
                        if (dataReceived[offset] == -1) {
                            receivedDateOfBirth = null;
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            int receivedYear = ((dataReceived[offset + 1] << 8) & 0xff00) + (dataReceived[offset] & 0xff);
                            offset += 2;
                            int receivedMonth = dataReceived[offset] & 0xff;
                            offset += 1;
                            int receivedDay = dataReceived[offset] & 0xff;
                            offset += 1;
                            calendar.set(Calendar.YEAR, receivedYear);
                            calendar.set(Calendar.MONTH, (receivedMonth - 1));
                            calendar.set(Calendar.DAY_OF_MONTH, receivedDay);
                            receivedDateOfBirth = calendar.getTime();
                        }
                    } else if (serviceUUID.equals(CHARACTERISTIC_Gender)) {
                        // Single-byte fields are read unsigned, so height covers 0 to 254, with
                        // 0xFF stored as -2.
                        if (dataReceived[offset] == -1) {
                            receivedGender = -2;
                        } else {
                            receivedGender = dataReceived[offset] & 0xff;
                        }
                    } else if (serviceUUID.equals(CHARACTERISTIC_Height)) {
                        if (dataReceived[offset] == -1) {
                            receivedHeight = -2;
                        } else {
                            receivedHeight = dataReceived[offset] & 0xff;
                        }
                    } else if (serviceUUID.equals(CHARACTERISTIC_UserIndex)) {
                        if (dataReceived[offset] == -1) {
                            receivedUserIndex = -2;
                        } else {
                            receivedUserIndex = dataReceived[offset] & 0xff;
                        }

                    } else if (serviceUUID.equals(CHARACTERISTIC_CustomBF720_ActivityLevel)) {
                        if (dataReceived[offset] == -1) {
                            receivedActivityLevel = -2;
                        } else {
                            receivedActivityLevel = dataReceived[offset] & 0xff;
                        }

                    } else if (serviceUUID.equals(CHARACTERISTIC_CustomBF720_Initials)) {
                        if (dataReceived[offset] == -1) {
                            receivedInitials = null;
                        } else {
                            // Initials are the whole value, decoded with the platform default
                            // charset.
                            receivedInitials = new String(dataReceived);
                        }

                    } else if (serviceUUID.equals(CHARACTERISTIC_CustomBF720_ScaleSetting)) {
                        receivedScaleSetting = dataReceived;
                        addLog("BF720 Workflow Change: read scale setting response data : " + Arrays.toString(receivedScaleSetting),true);

                        // Outside the info chain, the setting goes straight to the callback;
                        // inside it, the chain continues with the refer-weight read.
                        if(!isReadAllScaleInfo) {
                            if (bleNewScaleCallBack != null) {
                                bleNewScaleCallBack.getScaleSetting(receivedScaleSetting);
                            }
                        }else {
                            scaleCommonBLE.readReferWeightBf(getApplicationContext(), TAG, mBluetoothGatt, CustomBF720_ReferWeightBf);
                        }

                    } else if (serviceUUID.equals(CHARACTERISTIC_CustomBF720_ReferWeightBf)) {
                        receivedReferWeightBf = dataReceived;
                        addLog("BF720 Workflow Change: read refer weight data : " + Arrays.toString(receivedReferWeightBf),true);
                        // isReadAllScaleInfo stays true until readScaleSetting clears it, so any
                        // read of these characteristics while it is true continues the chain.
                        if (isReadAllScaleInfo) {
                            if (HardwareRevisionString != null && mBluetoothGatt != null) {
                                mBluetoothGatt.readCharacteristic(HardwareRevisionString);
                            }
                        }
                    } else if (serviceUUID.equals(CHARACTERISTIC_CurrentTime)) {

                        // Current time is a 16-bit little-endian year, then month, day, hour,
                        // minute and second at one byte each. Bytes after the seventh are ignored,
                        // and the milliseconds come from the current instant.
                        Calendar calendar = Calendar.getInstance();
                        int receivedYear = ((dataReceived[offset + 1] << 8) & 0xff00) + (dataReceived[offset] & 0xff);
                        offset += 2;
                        int receivedMonth = dataReceived[offset] & 0xff;
                        offset += 1;
                        int receivedDay = dataReceived[offset] & 0xff;
                        offset += 1;
                        int hoursOfDay = dataReceived[offset] & 0xff;
                        offset += 1;
                        int minute = dataReceived[offset] & 0xff;
                        offset += 1;
                        int second = dataReceived[offset] & 0xff;
                        offset += 1;
                        calendar.set(Calendar.YEAR, receivedYear);
                        calendar.set(Calendar.MONTH, (receivedMonth - 1));
                        calendar.set(Calendar.DAY_OF_MONTH, receivedDay);
                        calendar.set(Calendar.HOUR_OF_DAY, hoursOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, second);
                        receivedCurrentTime = calendar.getTime();
                    } else if (serviceUUID.equals(CHARACTERISITC_BatteryLevel)) {
                        receivedBatteryLevel = (dataReceived[0] & 0xff);
                        if (isReadAllScaleInfo) {
                            if (mBluetoothGatt != null && FirmwareRevisionString != null) {
                                mBluetoothGatt.readCharacteristic(FirmwareRevisionString);
                            }
                        }
                    } else if (serviceUUID.equals(CHARACTERISITC_HardwareRevisionString)) {
                        receivedHardwareRevisionString = new String(dataReceived);
                        if (isReadAllScaleInfo) {
                            if (mBluetoothGatt != null && BatteryLevel != null ) {
                                mBluetoothGatt.readCharacteristic(BatteryLevel);
                            }
                        }
                    } else if (serviceUUID.equals(CHARACTERISTIC_FirmwareRevisionString)) {
                        receivedFirmwareRevisionString = new String(dataReceived);
                        if (isReadAllScaleInfo) {
                            if (mBluetoothGatt != null && SoftwareRevisionString != null) {
                                mBluetoothGatt.readCharacteristic(SoftwareRevisionString);
                            }
                        }
                    } else if (serviceUUID.equals(CHARACTERISTIC_SoftwareRevisionString)) {
                        receivedSoftwareRevisionString = new String(dataReceived);
                        // The software-revision read delivers getScaleInfo whether or not the
                        // chain flag is set, using whatever the earlier steps stored.
                        if (bleNewScaleCallBack != null) {
                            bleNewScaleCallBack.getScaleInfo(receivedScaleSetting, receivedReferWeightBf, receivedHardwareRevisionString, receivedBatteryLevel, receivedFirmwareRevisionString,receivedSoftwareRevisionString);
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

        /* Called when a descriptor read completes */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
            try {
                String serviceUUID = descriptor.getUuid().toString();
            } catch (Exception ex) {
                addLog("EXCEPTION: in receiveDescriptorRead ", ex.getMessage(), true);
            }
        }

        /* Called when a descriptor write completes; writes the next descriptor or, after the last one, the current time */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
            addLog(" : onDescriptorWrite : status => " + status);
            try {
                // Only a successful write of a descriptor that setDescriptor reported as queued
                // moves on. Any other status ends the sequence here with no retry.
                if(isDescriptorWrite && status == BluetoothGatt.GATT_SUCCESS) {
                    // With seven characteristics, the index moves from 0 to 6. Each success below
                    // the last index writes the next descriptor with a fresh attempt budget.
                    // Success on the last one, CurrentTime, writes the current time.
                    if(indexOfCharacteristicDescriptorWrite < bluetoothGattCharacteristicDescriptor.size() -1) {
                        indexOfCharacteristicDescriptorWrite++;
                        descriptorAttemptCounter = descriptorAttemptMaxCounter;
                        writeNextDescriptor(bluetoothGattCharacteristicDescriptor.get(indexOfCharacteristicDescriptorWrite));
                    }
                    else {
                        writeDateTime();
                    }
                }
            } catch (Exception ex) {
                addLog("onDescriptorWrite","EXCEPTION: in receiveDescriptorWrite" + ex.getMessage(), true);
            }
        }

        /* Called when the scale sends a notification or indication */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            try {
                String serviceUUID = characteristic.getUuid().toString();
                byte[] dataReceived = characteristic.getValue();               // get data
                addLog("onCharacteristicChanged", "RECEIVE: (Ind/Not) " + SupportedServices.lookup(serviceUUID, "Unknown Service"), true);
                addLog("onCharacteristicChanged", "   DATA: " + byteArrayToString(dataReceived), true);

                // User-list notifications: a first byte of 0 appends an entry; 0x11 or 0x12 passes
                // that byte to onShowConsentCode; any other first byte hands the collected entries
                // and that byte to getUserListData.
                if (serviceUUID.equals(CHARACTERISTIC_CustomBF720_UserList)) {
                    if(receivedUserList == null){
                        receivedUserList = new ArrayList<>();
                    }
                    // The byte is signed here, so values from 0x80 up are negative and fall
                    // through to the default case.
                    int packetCounter = dataReceived[0];
                    if(packetCounter == 0) {
                        receivedUserList.add(dataReceived);
                    } else {
                        switch (packetCounter) {
                            case 0x12:
                            case 0x11:
                                log.debug(TAG + " onShowConsentCode " + dataReceived[0]);
                                if (bleNewScaleCallBack != null) {
                                    bleNewScaleCallBack.onShowConsentCode(((dataReceived[0]) & (0xff)));
                                }
                                break;
                            default:
                                if (bleNewScaleCallBack != null) {
                                    addLog("BF720 Workflow Change: receive user list, size: " + receivedUserList.size(), true);
                                    bleNewScaleCallBack.getUserListData(dataReceived[0] & 0xff, receivedUserList);
                                }

                                break;
                        }
                    }
                } else if (serviceUUID.equals(CHARACTERISTIC_UserControlPoint)) {
                    // Only control-point packets whose first byte is 32 are handled. Byte 1
                    // selects the case and byte 2 is the result code.
                    if (dataReceived[0] == 32) {
                        int opCode = dataReceived[2];
                        int responseCode = opCode & 0xff;

                        switch (dataReceived[1]) {
                            case 1:
                                // UCP response for writeUcpConsentCode
                                if (opCode == 1 && responseCode == 1 && currentUserIndex >= 0) {
                                    int preUserIndex = currentUserIndex;
                                    currentUserIndex = dataReceived[3] & 0xff;
                                    // Forcing creation mode here sends the following op-2 response
                                    // into the creation branch.
                                    isForCreateUser = true;
                                    addLog("BF720 Workflow Change: UserIndex: " + currentUserIndex + ", ConsentCode: " + consentCode + ", isCreateNewUser: " + isForCreateUser,true);
                                    addLog("BF720 Workflow Change: Create user , Retry:" + countRetry + ", attempt:" + countIndividualRetry,true);
                                    if (countRetry == 1) {
                                        addLog("BF720 Workflow Change: Current UserIndex: " + currentUserIndex + ", Previous UserIndex: " + preUserIndex,true);
                                        if (preUserIndex == currentUserIndex) {
                                            countRetry++;
                                            countIndividualRetry = 0;
                                            startBeforeUserControlPoint();
                                        } else {
                                            countIndividualRetry = 0;
                                            countRetry = 0;
                                            if (bleNewScaleCallBack != null) {
                                                bleNewScaleCallBack.isNeedToResetScale();
                                            }
                                            addLog("BF720 Workflow Change: Scale reset dialog after all retries",true);
                                        }
                                    } else {
                                        startBeforeUserControlPoint();
                                    }
                                }
                                break;
                            case 2:
                                // Consent response during creation: result 5 retries. Result 1
                                // stops both timers, resets the counters and reports the user
                                // index, consent code and result. Other results are ignored and
                                // the timeout stays armed.
                                if (isForCreateUser) {      // for user creation
                                    if (dataReceived[2] == 5) {
                                        addLog("BF720 Workflow Change: Not authorized ,Retry:" + countRetry + ",  attempt:" + countIndividualRetry,true);
                                        checkAndReAttempt();
                                    } else if(dataReceived[2] == 1){
                                         addLog("BF720 Workflow Change: Create user success,Retry:" +countRetry + ", attempt:" + countIndividualRetry,true);
                                        stopForCreateUserResponse();
                                        stopHandlerBeforeUserControlPoint();
                                        countRetry  = 0;
                                        countIndividualRetry = 0;
                                        isForCreateUser = false;
                                        isUserWritingOnScale = false;
                                        isUserWriteOnScale = true;
                                         if (bleNewScaleCallBack != null) {
                                             bleNewScaleCallBack.createUserResponse(currentUserIndex,consentCode,responseCode);
                                         }
                                     }
                                    break;
                                } else {
                                    sendBroadcastMeasurementReceived();
                                    if (isCalledFromDeleteUser) {
                                        isCalledFromDeleteUser = false;
                                        scaleCommonBLE.writeUcpDeleteUser(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint);
                                        break;
                                    } else {
                                        if (bleNewScaleCallBack != null) {
                                            bleNewScaleCallBack.receiveUCPCodeResponse(responseCode,dataReceived);
                                            break;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            case 3:
                                if (bleNewScaleCallBack != null) {
                                    bleNewScaleCallBack.userDeleteFromScaleResponse();
                                }
                                break;
                        }
                    }
                } else if (serviceUUID.equals(CHARACTERISTIC_CustomBF720_TakeMeasurement)) {
                    int result = dataReceived[0] & 0xff;
                    if (bleNewScaleCallBack != null) {
                        bleNewScaleCallBack.takeMeasurementResponse(result);
                    }
                } else if (serviceUUID.equals(CHARACTERISTIC_WeightScaleMeasurement)) {
                    // A weight measurement starts a new package stamped with the local receive
                    // time, and any earlier unpaired package is discarded.
                    Date date = new Date(System.currentTimeMillis());
                    tmpMeasurement = new ReceivedMeasurementPackage();
                    tmpMeasurement.receivedTimeStamp = date;
                    tmpMeasurement.weightMeasurementData = dataReceived;

                } else if (serviceUUID.equals(CHARACTERISTIC_BodyCompositionMeasurement)) {
                    // Body composition without a preceding weight is dropped; otherwise the pair
                    // is queued and handed over at once.
                    if (tmpMeasurement == null) {
                        return;
                    }
                    tmpMeasurement.bodyCompositionData = dataReceived;

                    receivedMeasurements.add(tmpMeasurement);
                    sendBroadcastMeasurementReceived();
                } else {
                    addLog("   INFO: Unknown characteristic");
                }
            } catch (Exception ex) {
                addLog("EXCEPTION: in receiveCharacteristicChanged " + "=> " + ex.getMessage());
            }
        }
    };

    /**
     * Hands the queued packages to the callback and then clears that same list, so a callback that
     * keeps the list must copy it before returning. Nothing is sent when the list is empty.
     */
    private void sendBroadcastMeasurementReceived() {
        if(receivedMeasurements != null && receivedMeasurements.size() > 0){
            if (bleNewScaleCallBack != null) {
                bleNewScaleCallBack.receivedMeasurement(receivedMeasurements);
            }
            receivedMeasurements.clear();
        }
    }

    /**
     * Queues one descriptor write; on success, the next step waits for onDescriptorWrite. On
     * failure it retries at once while attempts remain, and otherwise drops the link with the bond
     * kept.
     */
    private void writeNextDescriptor(BluetoothGattCharacteristic characteristic) {
        // Guard against an index past the end of the list.
        if(indexOfCharacteristicDescriptorWrite == bluetoothGattCharacteristicDescriptor.size()){
            return;
        }

        isDescriptorWrite = setDescriptor(characteristic);
        if (isDescriptorWrite == true) {
            addLog("writeNextDescriptor",SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") + " SUCCESS",false);
        } else {
            addLog("writeNextDescriptor",SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") + " FAILED",false);
            descriptorAttemptCounter--;
            if (descriptorAttemptCounter > 0) {
                writeNextDescriptor(bluetoothGattCharacteristicDescriptor.get(indexOfCharacteristicDescriptorWrite));
            }
            else {
                BackgroundDisconnect();
            }
        }
    }

    /**
     * Clears isNeedToWriteTimeOnly so that the acknowledgement of this write calls
     * scaleAfterWriteTime, then writes the current time.
     */
    private void writeDateTime() {
        isNeedToWriteTimeOnly = false;
        scaleCommonBLE.writeCurrentTime(getApplicationContext(), TAG, mBluetoothGatt, CurrentTime, new Date(System.currentTimeMillis()));
    }

    /**
     * Builds a text dump of every service, characteristic and descriptor with their ids, types,
     * properties and permissions. Returns an empty string when no gatt is given.
     */
    private String checkServicesCharacteristicsDescriptors(BluetoothGatt mBluetoothGatt) {

        String strCheckCharacteristic = "";

        if (mBluetoothGatt != null) {
            for (BluetoothGattService gs : mBluetoothGatt.getServices()) {
                strCheckCharacteristic += "\n\n\nservice => " + gs.getUuid().toString() + " (InstanceId = " + gs.getInstanceId() + ")  (Type = " + gs.getType() + ") \n";

                for (BluetoothGattCharacteristic characteristic : gs.getCharacteristics()) {
                    strCheckCharacteristic += "characteristic => " + characteristic.getUuid().toString() + " (InstanceId = " + characteristic.getInstanceId() + ")  (WriteType = " + characteristic.getWriteType() + ")  (Properties = " + characteristic.getProperties() + ")  (Permissions = " + characteristic.getPermissions() + ") \n";

                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        strCheckCharacteristic += "descriptor => " + descriptor.getUuid().toString() + " (Permissions = " + descriptor.getPermissions() + ") \n";
                    }
                }
            }
        }

        return strCheckCharacteristic;
    }

    /**
     * Formats each byte as two uppercase hex digits plus a space. Formatter treats a negative byte
     * as unsigned, so 0x0A and -1 give "0A FF ".
     */
    private String byteArrayToString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte byteChar : data)
            sb.append(String.format("%02X ", byteChar));

        return sb.toString();
    }

    /**
     * Builds the fixed order of configuration writes, ending with CurrentTime so that the last
     * completion triggers writeDateTime, and starts at index 0 with a full attempt budget. It runs
     * if at least one handle is set, and null handles are still placed in the list.
     */
    private void writeAllDescriptor() {
        if(WeightScaleMeasurement != null || BodyCompositionMeasurement != null || DatabaseChangeIncrement != null|| UserControlPoint != null
                || CustomBF720_UserList != null || CustomBF720_TakeMeasurement != null || CurrentTime != null) {
            bluetoothGattCharacteristicDescriptor = new ArrayList<>();
            bluetoothGattCharacteristicDescriptor.add(WeightScaleMeasurement);
            bluetoothGattCharacteristicDescriptor.add(DatabaseChangeIncrement);
            bluetoothGattCharacteristicDescriptor.add(BodyCompositionMeasurement);
            bluetoothGattCharacteristicDescriptor.add(UserControlPoint);
            bluetoothGattCharacteristicDescriptor.add(CustomBF720_UserList);
            bluetoothGattCharacteristicDescriptor.add(CustomBF720_TakeMeasurement);
            bluetoothGattCharacteristicDescriptor.add(CurrentTime);
            indexOfCharacteristicDescriptorWrite = 0;
            descriptorAttemptCounter = descriptorAttemptMaxCounter;
            writeNextDescriptor(bluetoothGattCharacteristicDescriptor.get(0));           //descriptor enabled for  all Characteristics here
        }
    }


    @SuppressLint("MissingPermission")
    public boolean setDescriptor(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {

            try {
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

                if (characteristic.getUuid().toString().equals(CHARACTERISTIC_WeightScaleMeasurement) || characteristic.getUuid().toString().equals(CHARACTERISTIC_BodyCompositionMeasurement))
                {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);                  //Indication Enable
                }else if (characteristic.getUuid().toString().equals(CHARACTERISTIC_UserControlPoint)) {

                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);                  //Indication Enable

                } else if (characteristic.getUuid().toString().equals(CHARACTERISTIC_DatabaseChangeIncrement)) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);                 //Notify Enable

                } else if (characteristic.getUuid().toString().equals(CHARACTERISTIC_CustomBF720_UserList)) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);                  //Notify Enable

                } else if (characteristic.getUuid().toString().equals(CHARACTERISTIC_CustomBF720_TakeMeasurement)) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);                  //Notify Enable

                } else if (characteristic.getUuid().toString().equals(CHARACTERISTIC_CurrentTime)) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);                  //Notify Enable

                }
                // The stack runs one GATT operation at a time, which is why the next descriptor is
                // written only from onDescriptorWrite.
                return mBluetoothGatt.writeDescriptor(descriptor);
            }catch (Exception e) {
                log.error(TAG + " " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Cancels the delayed checks on mHandler8, leaves the foreground state and unregisters the
     * bond receiver if it is registered.
     */
    @Override
    public void onDestroy() {
        addLog("onDestroy","destroy Service", false);
        if(mHandler8 != null) {
            mHandler8.removeCallbacksAndMessages(null);
        }
        stopForeground(true);
        unregisterReceiverBondStateChangeReceiver();
        stopSelf();
        super.onDestroy();
    }

    /**
     * Writes to both the global and the detailed log, with a blank source.
     */
    private void addLog(String textMsg){
        addLog(" ",textMsg, true,true);
    }

    private void addLog(String textMsg, boolean writeGlobalLog){
        addLog("",textMsg, writeGlobalLog,true);
    }

    private void addLog(String sourceMethod,String textMsg, boolean writeGlobalLog){
        addLog(sourceMethod,textMsg, writeGlobalLog,false);
    }

    /**
     * With writeGlobalLog set, a fixed entry is written first. The message itself goes to the
     * detail log with writeDetailedLog as the final flag, and also to logcat.
     */
    private void addLog(String sourceMethod,String textMsg, boolean writeGlobalLog, boolean writeDetailedLog) {
        if (writeGlobalLog) {
            BleUtilities.writeDetailLogs(getApplicationContext(),"ScaleLog Logs : ",TAG + " Stop scanning",1,true);
        }
        BleUtilities.writeDetailLogs(getApplicationContext(),"ScaleLog Logs : ",TAG + ": from : "+sourceMethod+" : textMsg : "+textMsg,1,writeDetailedLog);
        Log.d(TAG,"  "+textMsg);
    }


    /**
     * Picks a name in this order: scan-record name, system device name, then the first type-9
     * advertisement record. With no ScanResult, only the records are searched. Any exception is
     * logged, and the name found so far is returned trimmed, or empty.
     */
    private String getDeviceName(ScanResult scanResult, List<AdvertisementRecord> records) {
        String advertisedName = "";
        try {
            if (scanResult != null) {

                if (scanResult.getScanRecord().getDeviceName() != null) {
                    advertisedName = scanResult.getScanRecord().getDeviceName();
                } else if (null != scanResult.getDevice().getName()) {
                    advertisedName = scanResult.getDevice().getName();
                } else {
                    // fall back to the complete local name record (type 9)
                    for (AdvertisementRecord advertisement : records) {
                        if (advertisement.getType() == 9) {
                            advertisedName = AdvertisementRecord.getName(advertisement);
                            break;
                        }
                    }
                }

            } else {
                for (AdvertisementRecord advertisement : records) {
                    if (advertisement.getType() == 9) {
                        advertisedName = AdvertisementRecord.getName(advertisement);
                        break;
                    }
                }
            }
        }catch (Exception e){
            log.error(this.getClass().getSimpleName(),e.getMessage());
        }
        return advertisedName != null ? advertisedName.trim() : "";
    }


    /**
     * Connects only when the system does not already report a GATT connection to the device.
     */
    public void forceConnect(BluetoothDevice device) {
        if (!isDeviceConnected(device)) {
            connectDevice(device);
        }
    }

    /**
     * Asks BluetoothManager for the GATT connection state. Unlike the isDeviceConnected field,
     * this reflects the system's view of an established connection.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {
        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        int state = bluetoothManager.getConnectionState(device,BluetoothProfile.GATT);

        boolean isConnected = false;
        if (state == BluetoothProfile.STATE_CONNECTED)
            isConnected = true;
        return isConnected;
    }

    /**
     * Replaces any pending consent write with one that runs 2 s later for currentUserIndex and
     * then arms the response timeout.
     */
    private void startBeforeUserControlPoint() {
        stopHandlerBeforeUserControlPoint();
        runnableBeforeUserControlPoint = new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                addLog("BF720 Workflow Change:  write UserControlPoint, user index :"+currentUserIndex+", consent code : "+consentCode,true);
                scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, currentUserIndex, consentCode);

                startForCreateUserResponse();
            }
        };
        if(handlerBeforeUserControlPoint == null){
            handlerBeforeUserControlPoint = new Handler(Looper.getMainLooper());
        }
        handlerBeforeUserControlPoint.postDelayed(runnableBeforeUserControlPoint,2000);
    }

    /**
     * Cancels the pending delayed consent write, if there is one.
     */
    private void stopHandlerBeforeUserControlPoint() {
        if(handlerBeforeUserControlPoint != null){
            handlerBeforeUserControlPoint.removeCallbacks(runnableBeforeUserControlPoint);
        }
        runnableBeforeUserControlPoint = null;
    }

    /**
     * Arms a timeout of timeOutMills (1500 ms); if no creation response cancels it,
     * checkAndReAttempt runs.
     */
    private void startForCreateUserResponse() {
        stopForCreateUserResponse();
        runnableForCreateUserResponse = new Runnable() {
            @Override
            public void run() {
                addLog("BF720 Workflow Change: No response, Retry :"+countRetry +", attempt :"+countIndividualRetry,true);
                checkAndReAttempt();
            }
        };

        if(handlerForCreateUserResponse == null){
            handlerForCreateUserResponse = new Handler(Looper.getMainLooper());
        }
        handlerForCreateUserResponse.postDelayed(runnableForCreateUserResponse,timeOutMills);
    }

    private void stopForCreateUserResponse() {
        if(handlerForCreateUserResponse != null){
            handlerForCreateUserResponse.removeCallbacks(runnableForCreateUserResponse);
        }
        runnableForCreateUserResponse = null;
    }

    /**
     * While fewer than 5 attempts have been made in the current round, the consent code is
     * rewritten and the timeout rearmed. Attempts 0 to 4 write, and the sixth call raises
     * countRetry to 1, which registers the user again and resets the attempt count. When a later
     * round is exhausted, countRetry reaches 2, both counters are reset and the app is asked to
     * reset the scale.
     */
    private void checkAndReAttempt() {
        if(countIndividualRetry < individualRetry){
            addLog("BF720 Workflow Change:  write UserControlPoint, User index :"+currentUserIndex+", consent code :"+consentCode,true);
            scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, currentUserIndex, consentCode);
            countIndividualRetry++;
            startForCreateUserResponse();
        }else {
            countRetry++;
            if(countRetry == 1){
                writeConsentCodeFroNewUser();
                countIndividualRetry = 0;
            }else if(countRetry == 2){
                countIndividualRetry = 0;
                countRetry = 0;
                if (bleNewScaleCallBack != null) {
                    bleNewScaleCallBack.isNeedToResetScale();
                }
                addLog("BF720 Workflow Change: Scale reset dialog after all retries",true);
            }
        }
    }

    /**
     * Cancels the pending timeout and register runnables and writes the current time. The register
     * command follows 1.5 s later, leaving room for the time write to finish because only one GATT
     * operation runs at a time.
     */
    private void writeConsentCodeFroNewUser() {
        stopHandlerForUserControlPoint();
        addLog("BF720 Workflow Change: Characteristic: write CurrentTime",true);
        scaleCommonBLE.writeCurrentTime(getApplicationContext(), TAG, mBluetoothGatt, CurrentTime, new Date(System.currentTimeMillis()));

        handlerForUserControlPoint = new Handler(Looper.getMainLooper());
        runnableForUserControlPoint = new Runnable() {
            @Override
            public void run() {
                addLog("BF720 Workflow Change: Characteristic: write UserControlPoint, ConsentCode :"+consentCode+", retry :"+countRetry,true);
                scaleCommonBLE.writeUcpRegisterUser(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint, consentCode);
            }
        };

        handlerForUserControlPoint.postDelayed(runnableForUserControlPoint, 1500);
    }

    /**
     * Cancels the response timeout and the pending register write; the delayed consent write in
     * handlerBeforeUserControlPoint is not touched.
     */
    private void stopHandlerForUserControlPoint() {
        if(handlerForCreateUserResponse != null){
            handlerForCreateUserResponse.removeCallbacks(runnableForCreateUserResponse);
        }
        runnableForCreateUserResponse = null;
        if(handlerForUserControlPoint != null){
            handlerForUserControlPoint.removeCallbacks(runnableForUserControlPoint);
        }
    }

    /**
     * Full disconnect: removes the bond, disconnects, resets the cached values and forgets the
     * gatt without closing it, then stops scanning. The disconnect branch of
     * onConnectionStateChange closes the gatt it receives. Returns false only if something outside
     * the reflection block throws.
     */
    public boolean disconnectDevice() {
        // Disconnect from the connected scale
        log.debug(TAG +" disconnectDevice called : mBluetoothGatt => "+ mBluetoothGatt);
        try {
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                String deviceName = mBluetoothGatt.getDevice().getName();

                // removeBond is not public API, so it is called through reflection
                try
                {
                    BluetoothDevice btDevice = mBluetoothGatt.getDevice();
                    // Each reflection failure is only logged and the disconnect continues. Without
                    // the bond, the next connection starts unbonded, so onServicesDiscovered pairs
                    // again.
                    Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(btDevice, (Object[]) null);
                }
                catch (NoSuchMethodException e) {
                    Log.e(TAG, "disconnectDevice:1", e);
                    log.error(TAG + " : NoSuchMethodException => " + e.getMessage().toString());
                }
                catch (IllegalAccessException e) {
                    Log.e(TAG, "disconnectDevice:2", e);
                    log.error(TAG + " : IllegalAccessException => " + e.getMessage().toString());
                }
                catch (IllegalArgumentException e) {
                    Log.e(TAG, "disconnectDevice:3", e);
                    log.error(TAG + " : IllegalArgumentException => " + e.getMessage().toString());
                }
                catch (InvocationTargetException e) {
                    Log.e(TAG, "disconnectDevice:4", e);
                    log.error(TAG + " : InvocationTargetException => " + e.getMessage().toString());
                }


                mBluetoothGatt.disconnect();


                // Defaults written back after disconnect are activity level 3, gender 0 and height
                // 170; the other listed fields return to null or -1. receivedBatteryLevel and the
                // hardware revision are left unchanged.
                receivedActivityLevel = 3;
                receivedDateOfBirth = null;
                receivedGender = 0;
                receivedHeight = 170;
                receivedUserList = null;
                receivedDatabaseChangedIncrement = -1;
                receivedScaleSetting = null;
                receivedSoftwareRevisionString = null;
                receivedReferWeightBf = null;

                receivedFirmwareRevisionString = null;

                receivedMeasurements = new ArrayList<>();

                // With the reference dropped, later calls that use mBluetoothGatt see no link.
                mBluetoothGatt = null;
            }
            stopScanningDevices();
            return  true;
        } catch (Exception e){
            Log.e(TAG,"disconnectDevice:5",e);
            log.error(TAG + e.getMessage());
            return false;
        }

    }


    /**
     * Disconnect that keeps the bond: it stops the timer and the scan in every case, resets the
     * same cached values as disconnectDevice, and forgets the gatt without closing it.
     */
    public void BackgroundDisconnect() {
        log.debug(TAG +" BackgroundDisconnect called : mBluetoothGatt => "+ mBluetoothGatt);
        try {
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                String ss = mBluetoothGatt.getDevice().getName();

                mBluetoothGatt.disconnect();
                addLog("Disconnected with the device : " + ss, " MAC Address => "+mBluetoothGatt.getDevice().getAddress(),true);

            }
        } catch (Exception e){
            Log.e(TAG,"BackgroundDisconnect",e);
            log.error(TAG + e.getMessage());
        }
        cancelTask();cancelTimer();
        isTimerCalledOnce = false;

        receivedActivityLevel = 3;
        receivedDateOfBirth = null;
        receivedGender = 0;
        receivedHeight = 170;
        receivedUserList = null;
        receivedDatabaseChangedIncrement = -1;
        receivedScaleSetting = null;
        receivedSoftwareRevisionString = null;
        receivedReferWeightBf = null;
        receivedFirmwareRevisionString = null;

        receivedMeasurements = new ArrayList<>();

        mBluetoothGatt = null;
        stopScanningDevices();
    }


}
