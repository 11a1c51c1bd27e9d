/*
 * Manages Android Bluetooth LE scanning and GATT connections for devices grouped by name into
 * scale, activity, blood pressure, glucose, pulse oximeter and temperature lists. A scan runs in
 * one of three ways: once with a stop timeout posted on a main-thread Handler, open-ended until
 * stopped, or restarted on a fixed schedule by a Timer. These paths coordinate through mIsScanning
 * and mScanHandlerCallback. A connect call opens a GATT client into mBluetoothGatt through
 * mBluetoothGattCallback. findSupportedGattServicesWithCharacteristics then records the recognized
 * services, picks the device family by name, checks that family's expected service and
 * characteristic, and enables notifications, closing the connection when either is absent. Static
 * per-family flags record that a device was found unbonded.
 */
package com.dalnenor.bleapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import com.dalnenor.bleapi.interfaces.BleActivitySensorCallBacks;
import com.dalnenor.bleapi.interfaces.BleApiCallBacks;
import com.dalnenor.bleapi.interfaces.BleBloodPressureCallbacks;
import com.dalnenor.bleapi.interfaces.BleGlucoseCallbacks;
import com.dalnenor.bleapi.interfaces.BlePulseOximeterCallBacks;
import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.dalnenor.bleapi.interfaces.BleTemperatureCallbacks;
import com.dalnenor.bleapi.interfaces.UpdateContentListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothLeApi {

    private static final String TAG = BluetoothLeApi.class.getSimpleName();
    /**
     * Process-wide flags, one per device family, shared by every instance.
     * findSupportedGattServicesWithCharacteristics only ever sets them to true, when it finds the
     * connected device unbonded.
     */
    public static boolean shouldNotifyOnBondNoneScale = false;
    public static boolean shouldNotifyOnBondNoneActivity = false;
    public static boolean shouldNotifyOnBondNoneBp = false;
    public static boolean shouldNotifyOnBondNoneTemp = false;
    public static boolean shouldNotifyOnBondNonePo = false;

    /**
     * Must be set before isDeviceConnected or either connectDevice runs, because both dereference
     * it.
     */
    public Context mContext = null;
    /**
     * Every scan method skips the scanner when this is null. When it is non-null and enabled,
     * mBluetoothLeScanner is used directly, so the two must be set together.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The current GATT client. connectDevice sets it, while disconnectDevice and every failed
     * service or characteristic check clear it to null.
     */
    private BluetoothGatt mBluetoothGatt = null;

    private UpdateContentListener mUpdateContentListener = null;
    private BleScaleCallbacks mBleScaleCallbacks = null;
    public BleBloodPressureCallbacks mBleBloodPressureCallbacks = null;
    private BleApiCallBacks mBleApiCallBacks = null;
    private BleActivitySensorCallBacks mBleActivitySensorCallBacks = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private BleGlucoseCallbacks mBleGlucoseCallbacks = null;
    private BlePulseOximeterCallBacks mBlePulseOximeterCallBacks = null;
    private BleTemperatureCallbacks mBleTemperatureCallbacks = null;
    /**
     * Guards the no-timeout and timed overloads against starting twice. It is set true whenever
     * the adapter exists, even if the adapter is disabled and no scan was started.
     */
    private boolean mIsScanning = false;

    public void setBleApiCallbacksListener(BleApiCallBacks callBacksListener) {
        mBleApiCallBacks = callBacksListener;
    }

    public void setBleScaleCallBacksListener(BleScaleCallbacks callBacksListener) {
        mBleScaleCallbacks = callBacksListener;
    }

    public void setBleBloodPressureCallBacksListener(BleBloodPressureCallbacks callBacksListener) {
        mBleBloodPressureCallbacks = callBacksListener;
    }

    public void setUpdateContentListener(UpdateContentListener updatescannedata) {
        mUpdateContentListener = updatescannedata;
    }

    public void setBleActivitySensorCallBacksListener(BleActivitySensorCallBacks callBacksListener) {
        mBleActivitySensorCallBacks = callBacksListener;
    }

    public void setBleGlucoseCallBacksListener(BleGlucoseCallbacks callBacksListener) {
        mBleGlucoseCallbacks = callBacksListener;
    }

    public void setBlePulseOximeterCallBacksListener(BlePulseOximeterCallBacks callBacksListener) {
        mBlePulseOximeterCallBacks = callBacksListener;
    }

    public void setBleTemperatureCallBacksListener(BleTemperatureCallbacks callBacksListener) {
        mBleTemperatureCallbacks = callBacksListener;
    }

    /**
     * Three lists that are cleared and filled together, one entry per recognized service. Index i
     * of the two nested lists therefore belongs to service i here.
     */
    private ArrayList<HashMap<String, String>> mGattServiceData = new ArrayList<HashMap<String, String>>();
    private ArrayList<ArrayList<HashMap<String, String>>> mGattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
    /**
     * The inner lists hold every characteristic of the service, while mGattCharacteristicData
     * keeps only the recognized ones. Their inner indexes do not line up.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Bound to the main looper, so scan timeouts always run on the main thread, whichever thread
     * started the scan.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout runnable. stopScanningDevice and the UUID overload remove it so that a
     * stale timeout cannot stop a later scan.
     */
    private Runnable mScanHandlerCallback = null;

    /**
     * Reset to false just before activity-device notifications are enabled.
     */
    private boolean ignoreFirstNotification = false;
    /**
     * Log lines go both to this slf4j logger named "api_log" and, in some methods, to android Log
     * under TAG.
     */
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Used only by the periodic restart pair startScanningDevices and stopScanningDevices.
     */
    private TimerTask timerTask = null;
    private Timer timer = null;

    /**
     * Runs one unfiltered scan that stops itself after scanPeriod seconds. If a scan is already
     * marked active, the call does nothing at all, not even extend the timeout.
     */
    public void startScanningDevice(int scanPeriod) {

        log.debug("startScanningDevice-->scanPeriod : " + scanPeriod);

        // Non-positive periods become one second. For example, 0 or -5 give 1, and then 1 * 1000 =
        // 1000 ms.
        if (scanPeriod <= 0)
            scanPeriod = 1;
        int scanMillisecondsPeriod = scanPeriod * 1000;

        if (!mIsScanning) {
            // Stops this function after specific time
            mScanHandlerCallback = new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null) {
                        // The scanner is only touched while Bluetooth is on, but the flag is
                        // cleared either way, so a later start is not blocked.
                        if (mBluetoothAdapter.isEnabled())
                            mBluetoothLeScanner.stopScan(mScanCallback);
                        mIsScanning = false;
                        log.debug("Ble scanning stopped.");
                    }
                }
            };
            // The timeout is posted before the scan starts, even when mBluetoothAdapter is null.
            // mHandler runs it on the main thread.
            mHandler.postDelayed(mScanHandlerCallback, scanMillisecondsPeriod);

            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled())
                    mBluetoothLeScanner.startScan(new ArrayList<ScanFilter>(), mScanSettings, mScanCallback);
                mIsScanning = true;
                log.debug("Ble scanning started.");
            }
        }
    }

    /**
     * Starts an unfiltered scan with no timeout that runs until stopScanningDevice.
     * onScanningStarted fires only when the guard lets the start through.
     */
    public void startScanningDevice() {

        log.debug("startScanningDevice");

        if (!mIsScanning && mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled())
                mBluetoothLeScanner.startScan(new ArrayList<ScanFilter>(), mScanSettings, mScanCallback);
            mIsScanning = true;
            log.debug("Ble scanning started.");
            if (mBleApiCallBacks != null)
                mBleApiCallBacks.onScanningStarted();
        }
    }

    /**
     * Restarts scanning on a java.util.Timer background thread instead of mHandler. The first
     * restart is 2000 ms after the call, then one every 6000 ms, at 2 s, 8 s, 14 s and so on.
     */
    public void startScanningDevices() {
        int scanInterval = 6000;
        int stopScanningInterval = 2000;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // restart scanning on every timer tick
                try {
                    // Stopping first clears mIsScanning, so the guard in startScanningDevice()
                    // passes. It also removes any pending timeout. Each tick fires
                    // onScanningStopped and then onScanningStarted.
                    stopScanningDevice();
                    startScanningDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                    log.debug("startScanningDevices error : " + e.getMessage());
                }


            }
        };
        // Cancels an earlier schedule so that repeated calls leave only one timer restarting the
        // scan.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, stopScanningInterval, scanInterval);
    }

    /**
     * Cancels the periodic restarts before the final stop, so no tick can start a new scan after
     * this returns.
     */
    public void stopScanningDevices() {

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            // Removes the cancelled tasks from the timer's queue. The reference is then dropped,
            // and the next startScanningDevices creates a fresh Timer.
            timer.purge();
            timer = null;
        }
        try {
            stopScanningDevice();
        } catch (Exception e) {
            e.printStackTrace();
            log.debug("stopScanningDevices error : " + e.getMessage());
        }
    }

    public void startScanningDevice(int scanPeriod, UUID[] serviceUuids) {

        // serviceUuids must be non-null with at least one element, or this log line throws. Unlike
        // the other overloads, this one starts regardless of mIsScanning and replaces any
        // pending stop timeout.
        log.debug("startScanningDevice-->scanPeriod :" + scanPeriod + ",serviceUuids :" + serviceUuids[0].toString());

        if (scanPeriod <= 0)
            scanPeriod = 1;
        // Builds one filter per service UUID. The platform reports a device that matches any one
        // of them.
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        for (UUID serviceUuid : serviceUuids)
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
        // Removing the older timeout prevents it from stopping this new scan before its own period
        // has run out.
        if (mScanHandlerCallback != null)
            mHandler.removeCallbacks(mScanHandlerCallback);
        mScanHandlerCallback = new Runnable() {
            @Override
            public void run() {
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled())
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    mIsScanning = false;
                    log.debug("Ble scanning stopped.");
                }
            }
        };
        mHandler.postDelayed(mScanHandlerCallback, scanPeriod * 1000);

        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled())
                mBluetoothLeScanner.startScan(filters, mScanSettings, mScanCallback);
            mIsScanning = true;
        }
    }

    /**
     * Stops whichever scan is running and cancels its timeout. onScanningStopped fires only when
     * an adapter exists, even if no scan was active.
     */
    public void stopScanningDevice() {

        log.debug("stopScanningDevice");

        if (mScanHandlerCallback != null)
            mHandler.removeCallbacks(mScanHandlerCallback);
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled())
                mBluetoothLeScanner.stopScan(mScanCallback);
            mIsScanning = false;
            log.debug("Ble scanning stopped.");
            if (mBleApiCallBacks != null)
                mBleApiCallBacks.onScanningStopped();
        }
    }

    /**
     * The same callback instance must reach both startScan and stopScan, because the scanner
     * identifies the scan to stop by its callback.
     */
    private ScanCallback mScanCallback = null;
    private ScanSettings mScanSettings = null;


    // Here event will be raised when we connect device through bluetooth
    private final BluetoothGattCallback mBluetoothGattCallback;

    /**
     * Returns null after a disconnect, or after a failed check in
     * findSupportedGattServicesWithCharacteristics.
     */
    public BluetoothGatt getActiveBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Returns 3 when the system already reports a GATT connection to this device. Otherwise it
     * starts a connection and returns 1 at once, before any result is known. bluetoothDevice must
     * not be null, because its name is read first.
     */
    public int forceConnect(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "forceConnect" + "-->" + "Device name : " + bluetoothDevice.getName());
        log.debug("forceConnect-->Device name : " + bluetoothDevice.getName());
        // If we are trying to connect with the device we are already connected then it will provide a message.
        if (isDeviceConnected(bluetoothDevice)) {
            // Device already connected.
            return 3;
        } else {
            // Lets try to connect device.
            connectDevice(bluetoothDevice);
            return 1;
        }
    }

    /**
     * Same return codes as forceConnect(BluetoothDevice), but the connect happens on the caller's
     * thread.
     */
    public int forceConnect(BluetoothDevice bluetoothDevice, boolean shouldNotifyBondNone) {
        Log.d(TAG, "forceConnect" + "-->" + "Device name : " + bluetoothDevice.getName());
        log.debug("forceConnect-->Device name : " + bluetoothDevice.getName());
        // If we are trying to connect with the device we are already connected then it will provide a message.
        if (isDeviceConnected(bluetoothDevice)) {
            // Device already connected.
            return 3;
        } else {
            // Lets try to connect device.
            connectDevice(bluetoothDevice, shouldNotifyBondNone);
            return 1;
        }
    }

    /**
     * Calls connectGatt directly, so mBluetoothGatt holds the new client when this returns.
     */
    private void connectDevice(final BluetoothDevice device, final boolean shouldNotifyBondNone) {

        if (device != null) {

            log.debug("connectDevice-->Connecting to device : " + device.getName());

            // With autoConnect false the platform makes one direct connection attempt, and the
            // outcome arrives through mBluetoothGattCallback.
            mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
        }
    }


    /**
     * Posts connectGatt to the main looper, so mBluetoothGatt is only replaced when that runnable
     * runs, after forceConnect has already returned 1.
     */
    private void connectDevice(final BluetoothDevice device) {

        if (device != null) {

            log.debug("connectDevice-->Connecting to device : " + device.getName());

            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
                }
            });


        }
    }

    /**
     * Acts only while BleConstants.mIsDeviceConnected is true. Otherwise mBluetoothGatt is left
     * untouched.
     */
    public void disconnectDevice() {

        log.debug("disconnectDevice");

        if (BleConstants.mIsDeviceConnected) {
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                String deviceName = mBluetoothGatt.getDevice().getName();
                // Only disconnect is called here, not close, and the reference is dropped at once,
                // so getActiveBluetoothGatt returns null from now on.
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
                log.debug("Disconnected with the device : " + deviceName);
            }
        }
    }

    /**
     * Asks the system BluetoothManager for the device's GATT state. A connecting or disconnecting
     * state returns false, because only STATE_CONNECTED counts.
     */
    public boolean isDeviceConnected(BluetoothDevice device) {

        final BluetoothManager ble = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        int state = ble.getConnectionState(device, BluetoothProfile.GATT);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            log.debug("isDeviceConnected-->Device Name: " + device.getName() + " : true");
            Log.d(TAG, "isDeviceConnected-->true");
            return true;
        }
        log.debug("isDeviceConnected-->Device Name: " + device.getName() + " : false");
        Log.d(TAG, "isDeviceConnected-->false");
        return false;
    }

    private boolean isScaleDeviceConnected() {
        log.debug("isScaleDeviceConnected");

        // The checks short-circuit in order, so the name is only looked up once the client and
        // device are known to be non-null. The system must also report the device as connected.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getName() != null && BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName()) && isDeviceConnected(mBluetoothGatt.getDevice()))
            return true;
        return false;
    }


    /**
     * Expects a non-null mBluetoothGatt whose services have already been discovered. It first
     * records the recognized services and characteristics, then enables notifications for the
     * first device family whose name list contains the device name. Families are tried in this
     * order: scale, activity, blood pressure, glucose, pulse oximeter, temperature.
     */
    private void findSupportedGattServicesWithCharacteristics() {

        log.debug("findSupportedGattServicesWithCharacteristics");

        // Clearing the service data
        mGattServiceData.clear();
        // Clearing characteristic
        mGattCharacteristics.clear();
        // Clearing the service data
        mGattCharacteristicData.clear();

        String uuid = null;
        // Fallback names for services and characteristics that are not supported
        String unknownServiceString = "Unknown Service";
        // Characteristic names are compared against this string, so any characteristic the lookup
        // does not recognize is left out of the recorded data.
        String unknownCharaString = "Unknown Service";

        BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
        bleDeviceInfo.setDeviceName(mBluetoothGatt.getDevice().getName());
        bleDeviceInfo.setDevice(mBluetoothGatt.getDevice());
        // Loop through available GATT Services.
        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
        // On this early return the lists stay empty, and no family handling or notification setup
        // takes place.
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {

            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();

            // Returns the fallback string when the UUID is not a supported one. The comparison
            // below relies on exactly that.
            String serviceName = SupportedServices.lookup(uuid, unknownServiceString);

            log.debug("Service Found : " + serviceName);
            Log.d(TAG, "Service Found : " + serviceName);

            // Unrecognized services leave no entry in any of the three lists and are not reported
            // to the listener.
            if (!serviceName.equals(unknownServiceString)) {

                if (mUpdateContentListener != null) {
                    mUpdateContentListener.onUpdateContent("\n\nService Name : " + serviceName);
                    mUpdateContentListener.onUpdateContent("\nService UUID : " + uuid);
                }
                currentServiceData.put("name", serviceName);
                currentServiceData.put("uuid", uuid);
                mGattServiceData.add(currentServiceData);

                // Browsing Characteristic
                ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                final ArrayList<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();
                // Loop through available Characteristics
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    chars.add(gattCharacteristic);
                    HashMap<String, String> currentCharaData = new HashMap<String, String>();
                    uuid = gattCharacteristic.getUuid().toString();
                    String charName = SupportedServices.lookup(uuid, unknownCharaString);

                    log.debug("Characteristic Found : " + charName);
                    Log.d(TAG, "Characteristic Found : " + charName);

                    if (!charName.equals(unknownCharaString)) {
                        if (mUpdateContentListener != null) {
                            mUpdateContentListener.onUpdateContent("\n\nCharacteristic Name : " + charName);
                            mUpdateContentListener.onUpdateContent("\nCharacteristic UUID : " + uuid);
                        }
                        currentCharaData.put("name", charName);
                        currentCharaData.put("uuid", uuid);
                        gattCharacteristicGroupData.add(currentCharaData);
                    }

                }
                // Both lists are appended in the same step as the service entry, which keeps all
                // three aligned by service index.
                mGattCharacteristics.add(chars);
                mGattCharacteristicData.add(gattCharacteristicGroupData);
            }
        }

        bleDeviceInfo.setServices(mGattServiceData);
        bleDeviceInfo.setCharacteristics(mGattCharacteristicData);


        // Matching is by exact device name. A device whose name is null or not listed gets no
        // notification setup, though its services were recorded above.
        if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {

            BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            // A listed device without its expected service or characteristic is disconnected and
            // closed, and mBluetoothGatt is cleared. Each family branch below does the same.
            if (gattService == null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                return;
            }
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
            if (gattCharacteristic == null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                return;
            }

            // For scales, only BOND_NONE raises the flag. BOND_BONDING leaves it unchanged.
            if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                log.debug(TAG+" : bond none : "+mBluetoothGatt.getDevice().getName());
                shouldNotifyOnBondNoneScale = true;
            } else if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                log.debug(TAG+" : bond bonded : "+mBluetoothGatt.getDevice().getName());
            }


            toggleCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true,true);

        } else if (BleConstants.supportedActivityDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
            // Since the name passed contains(), its exact entry always matches startsWith. Every
            // other entry that begins with the same name matches as well and repeats this block.
            // For example, with entries "A1" and "A12", a device named "A1" runs the block twice.
            for (String value : BleConstants.supportedActivityDevicesList) {
                if (value.startsWith(mBluetoothGatt.getDevice().getName())) {
                    BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("0000fed0-494c-4f47-4943-544543480000"));
                    if (gattService == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fed1-494c-4f47-4943-544543480000"));
                    if (gattCharacteristic == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }

                    if (mBluetoothGatt.getDevice() != null){
                        if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                            log.info(TAG+" : supportedScaleDevicesList : BOND_BONDED");
                        } else if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                            log.info(TAG+" : supportedScaleDevicesList : BOND_NONE");
                            shouldNotifyOnBondNoneActivity = true;
                        }
                    }

                    // Cleared just before notifications are enabled for an activity device.
                    ignoreFirstNotification = false;

                    toggleCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true,true);

                }
            }

        } else if (BleConstants.supportedBPDevicesList.contains(mBluetoothGatt.getDevice().getName())) {

            for (String value : BleConstants.supportedBPDevicesList) {
                if (value.startsWith(mBluetoothGatt.getDevice().getName())) {
                    BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("00001810-0000-1000-8000-00805f9b34fb"));
                    if (gattService == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb"));
                    if (gattCharacteristic == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    // Unlike the other families, any state other than BOND_BONDED raises this
                    // flag, including BOND_BONDING.
                    if (mBluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                        shouldNotifyOnBondNoneBp = true;
                    }
                    // The last flag passed is false here, while the scale, activity, glucose and
                    // pulse oximeter branches pass true.
                    toggleCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true,false);

                }
            }


        } else if (BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())) {

            for (String value : BleConstants.supportedGlucoseDevicesList) {
                if (value.startsWith(mBluetoothGatt.getDevice().getName())) {
                    BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"));
                    if (gattService == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb"));
                    if (gattCharacteristic == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    // The glucose branch checks no bond state and sets no bond-none flag.
                    toggleCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true,true);

                }
            }

        } else if (BleConstants.supportedPODevicesList.contains(mBluetoothGatt.getDevice().getName())) {

            for (String value : BleConstants.supportedPODevicesList) {
                if (value.startsWith(mBluetoothGatt.getDevice().getName())) {
                    BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"));
                    if (gattService == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                    if (gattCharacteristic == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    if (mBluetoothGatt.getDevice() != null) {
                        if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                            log.info(TAG + " : supportedPODevicesList : BOND_BONDED");
                        }else if(mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE){
                            log.info(TAG+" : supportedPODevicesList : BOND_NONE");
                            shouldNotifyOnBondNonePo = true;
                        }
                    }


                    toggleCharacteristicNotification(mBluetoothGatt, gattCharacteristic, true,true);
                    Log.d("pulse uuid 1 write:","pulse uuid 1");
                }
            }

        } else if (BleConstants.supportedTemperatureDevicesList.contains(mBluetoothGatt.getDevice().getName())) {

            for (String value : BleConstants.supportedTemperatureDevicesList) {
                if (value.startsWith(mBluetoothGatt.getDevice().getName())) {
                    BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString("00001809-0000-1000-8000-00805f9b34fb"));
                    if (gattService == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb"));
                    if (gattCharacteristic == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    // Notification setup comes before the bond check. A device that is already
                    // bonded then gets onTemperatureDeviceBonded right away, provided a
                    // temperature listener is set.
                    toggleCharacteristicNotificationTemperature(mBluetoothGatt, gattCharacteristic, true,false);

                    if (mBluetoothGatt.getDevice() != null) {
                        if(mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED){
                            log.info(TAG+" : supportedTemperatureDevicesList : BOND_BONDED");
                            // mBluetoothGatt is checked again here because it is read after the
                            // notification call.
                            if (mBluetoothGatt != null && BleConstants.supportedTemperatureDevicesList.contains(mBluetoothGatt.getDevice().getName()) && mBleTemperatureCallbacks != null) {
                                log.debug(TAG+" onServiceDiscovered() -> BOND_BONDED TEMPERATURE : Device bonded : bondState : "+mBluetoothGatt.getDevice().getBondState());
                                mBleTemperatureCallbacks.onTemperatureDeviceBonded();
                            }
                        }else if(mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE){
                            log.info(TAG+" : supportedTemperatureDevicesList : BOND_NONE");
                            shouldNotifyOnBondNoneTemp = true;
                        }
                    }

                }
            }

        }
    }

}
