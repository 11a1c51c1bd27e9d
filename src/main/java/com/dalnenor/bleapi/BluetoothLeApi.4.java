/*
 * Connects an Android app to several families of Bluetooth LE devices: scales, blood pressure
 * monitors, activity sensors, glucose meters, pulse oximeters and thermometers. A device's family
 * is known only by its advertised name appearing in one of six supported-name lists. The scan
 * callbacks sort found devices into families and, for scales, decode a status byte from the
 * advertised service UUIDs. The GATT callback then runs connection, service discovery,
 * notification setup and per-family parsing through helper utility objects, and reports results to
 * optional callback interfaces. A bond-state receiver registered in the constructor resumes
 * glucose discovery after bonding and raises alerts when a bond is lost. State is shared through
 * this object's fields and static BleConstants flags.
 */
package com.dalnenor.bleapi;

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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.dalnenor.bleapi.enums.PO60Options;
import com.dalnenor.bleapi.exceptions.BleNotEnableException;
import com.dalnenor.bleapi.exceptions.BleNotSupportedException;
import com.dalnenor.bleapi.interfaces.BleActivitySensorCallBacks;
import com.dalnenor.bleapi.interfaces.BleApiCallBacks;
import com.dalnenor.bleapi.interfaces.BleBloodPressureCallbacks;
import com.dalnenor.bleapi.interfaces.BleGlucoseCallbacks;
import com.dalnenor.bleapi.interfaces.BlePulseOximeterCallBacks;
import com.dalnenor.bleapi.interfaces.BleScaleCallbacks;
import com.dalnenor.bleapi.interfaces.BleTemperatureCallbacks;
import com.dalnenor.bleapi.interfaces.UpdateContentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one current connection in mBluetoothGatt, which the GATT callbacks overwrite with the gatt
 * they receive, so handlers act on the device that raised the latest event. The family is never
 * stored. The handlers work it out again each time by testing the device name against the static
 * supported-name lists in BleConstants, with the scale list checked first.
 */
public class BluetoothLeApi {
    private static final String TAG = BluetoothLeApi.class.getSimpleName();
    /**
     * Used for the Bluetooth system service, for registering the bond receiver, for the
     * main-thread Handler and for the trusted-device lookups in BleUtilities.
     */
    public Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Optional listener that receives readable status text, such as the decoded scale status and
     * connection messages; each direct call checks it for null first.
     */
    private UpdateContentListener mUpdateContentListener = null;
    /**
     * Scale listener. The scan handlers send it code 14 when 50 or more trusted devices are
     * stored, and the disconnect path sends code 9 through didDisconnect.
     */
    private BleScaleCallbacks mBleScaleCallbacks = null;
    public BleBloodPressureCallbacks mBleBloodPressureCallbacks = null;
    /**
     * Main listener for discovery, connect and disconnect events of all families. The connect
     * fan-out runs only while it is set, so without it the per-family connected flags, the list
     * clearing and the glucose timer start are all skipped.
     */
    private BleApiCallBacks mBleApiCallBacks = null;
    /**
     * The sleep-history progress calls use this listener with no null check, so it must be set
     * before a sleep history transfer runs.
     */
    private BleActivitySensorCallBacks mBleActivitySensorCallBacks = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private BleGlucoseCallbacks mBleGlucoseCallbacks = null;
    private BlePulseOximeterCallBacks mBlePulseOximeterCallBacks = null;
    private BleTemperatureCallbacks mBleTemperatureCallbacks  = null;
    /**
     * Parsing helpers are created on the first notification of their family and kept for later
     * connections. ScaleUtilities is given the listener and scale callbacks that are current when
     * it is created.
     */
    private TemperatureUtilities mTemperatureUtilities = null;
    private ScaleUtilities mScaleUtilities;
    private BloodPressureUtilities mBloodPressureUtilities;
    public ActivitySensorUtilities mActivitySensorUtilities;
    private GlucoseUtilities mGlucoseUtilities;
    /**
     * Temperature readings handed to the temperature disconnect callback. They are cleared when a
     * temperature device connects, and null is passed instead when the list is empty.
     */
    public ArrayList<TemperatureMeasurement> temperatureMeasurements = new ArrayList<>();
    private Handler mHandler = null;
    /**
     * When true, the next activity notification on fed1 is used up and the flag is reset, so that
     * one packet is neither parsed nor used to advance history.
     */
    private boolean ignoreFirstNotification = false;
    /**
     * These five flags are static, so every instance shares them and outside code can set them.
     * Each marks a family whose bond loss should raise BleUtilities.alertOnBondNone. The bond
     * receiver clears them after BOND_NONE, a status-133 connection event clears all five, and
     * BOND_BONDED clears the matching one.
     */
    public static boolean shouldNotifyOnBondNoneBp = false;
    public static boolean shouldNotifyOnBondNoneActivity = false;
    public static boolean shouldNotifyOnBondNonePo = false;
    public static boolean shouldNotifyOnBondNoneTemp = false;
    public static boolean shouldNotifyOnBondNoneScale = false;
    /**
     * Blood pressure readings handed to the blood pressure disconnect callback. They are cleared
     * on each blood pressure connect, so a session reports only what it collected.
     */
    public ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = new ArrayList<>();
    /**
     * Glucose measurements and their context values, delivered together through
     * onGlucoseDataTransferCompleted; both maps are cleared when a glucose device connects.
     */
    public HashMap<Integer, GlucoseMeasurements> glucoseMeasurementsList = new HashMap<>();
    public HashMap<Integer, Integer> glucoseMeasurementContextMap = new HashMap<>();
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Day index for step history. It and the sleep offset below are reset to 0 on every activity
     * connect and disconnect.
     */
    private int mActivityStepDaysCounter = 0;
    /**
     * While this flag or the sleep flag below is true, fed1 notifications keep requesting the next
     * step or sleep history chunk.
     */
    private boolean historyStepDataTaskRunning = false;
    private int mActivitySleepDaysCounter = 0;
    private boolean historySleepDataTaskRunning = false;
    /**
     * Activity task selector read in onCharacteristicWrite: 0 arms the sleep status timer, 1 the
     * step one, 2 reports a settings write, 3 an alarm write; -1 matches none.
     */
    public int currentAS80Task = -1;
    //Glucose devices
    private boolean mInitInProgress;
    /**
     * Record Access Control Point. Its notifications carry either the stored-record count (op code
     * 5) or, for any other op code, the end of a record transfer.
     */
    private static final UUID RACP_CHARACTERISTIC = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    /**
     * Glucose setup requests built by initGatt. nextRequest is called after service discovery and
     * after each successful descriptor write, so the queue moves at the pace of confirmed
     * descriptor writes.
     */
    private Queue<Request> mInitQueue;

    /**
     * True from a glucose connect until the matching disconnect.
     */
    private boolean isFirstTime = false;

    //Scale
    private boolean sleepStatusFlag = false, stepStatusFlag = false, scaleStatusFlag = false;
    /**
     * Last characteristic written to one of the four specially handled scale models, kept for the
     * rescheduled scale timer.
     */
    private BluetoothGattCharacteristic characteristicScale = null;
    /**
     * Scale status byte decoded from advertised service UUIDs. Because it is an instance field, a
     * result with no matching UUID leaves the value from an earlier result in effect.
     */
    private byte advertisementByte;
    /**
     * Low-latency scan settings built once in the constructor.
     */
    private ScanSettings mScanSettings = null;
    /**
     * Static scale handshake flags. The first is raised just before the connection bytes are
     * written. The second is raised when onCharacteristicWrite sees those same bytes written.
     */
    private static boolean isCharactersticsWrite = false;
    private static boolean isConnectionByteWrite = false;
    /**
     * Two-byte scale connection value. It is kept so its write can be recognised by content and
     * repeated if a notification arrives before the write is confirmed.
     */
    private byte[] connectionData = null;

    //Pulse Oximeter
    public PO60Options po60Options;
    /**
     * Counts record packets in the current pulse oximeter batch; at 12 it resets and the next
     * batch is requested.
     */
    public int PORecordIndex = 0;
    /**
     * Pulse oximeter record bytes, 20 per notification. They are converted to model data when the
     * device disconnects.
     */
    byte[] finalByteArray = null;


    //GL50EVO
    private String gl50EvoSerialNumber = "";
    /**
     * The glucose timer is started on connect only while this field is null. It is invalidated on
     * disconnect and when the RACP reports the end of a transfer.
     */
    private Timer mGL50EvoTimer = null;
    private GL50EvoTimerTask mGL50EvoTimerTask = null;

    /**
     * Constructor.
     */
    public BluetoothLeApi(Context mContext, ArrayList<String> supportedScaleDevicesList,
                          ArrayList<String> supportedBPDevicesList,
                          ArrayList<String> supportedActivityDevicesList,
                          ArrayList<String> supportedGlucoseDevicesList,
                          ArrayList<String> supportedPODevicesList,
                          ArrayList<String> supportedTemperatureDevicesList) throws BleNotEnableException, BleNotSupportedException {
        this.mContext = mContext;

        // Checks run in order. A missing LE feature throws BleNotSupportedException before the
        // adapter is touched. A missing or disabled adapter then throws BleNotEnableException, so
        // a constructed object starts with an enabled adapter.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotSupportedException("Ble is not supported by this device.");
        }

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            throw new BleNotEnableException("Bluetooth is not enabled.");
        }

        if (mBluetoothAdapter != null) {
            // The scanner and its settings are fetched once, after the adapter has been found
            // enabled.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            mScanSettings = builder.build();
        }
        // Each construction registers the bond receiver on mContext, so each instance gets its own
        // registration.
        mContext.registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // The name lists are stored in static BleConstants fields, so the most recently
        // constructed instance's lists apply everywhere. The scan, GATT and bond handlers all read
        // them from there.
        BleConstants.supportedScaleDevicesList = supportedScaleDevicesList;
        BleConstants.supportedBPDevicesList = supportedBPDevicesList;
        BleConstants.supportedActivityDevicesList = supportedActivityDevicesList;
        BleConstants.supportedGlucoseDevicesList = supportedGlucoseDevicesList;
        BleConstants.supportedPODevicesList = supportedPODevicesList;
        BleConstants.supportedTemperatureDevicesList = supportedTemperatureDevicesList;
        // Main-looper handler. The 100 ms scale writes and the 600 ms glucose discovery both run
        // on the main thread through it.
        mHandler = new Handler(mContext.getMainLooper());
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Legacy scan callback. It parses the raw scan record itself and reads each 16-bit service
        // UUID as a string: the first two characters pick the record and the next two feed
        // getAdvertisementByte.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // When the device has no cached name, the name is recovered from the advertisement
            // records, because every list lookup below is by name.
            List<AdvertisementRecord> advertisements = AdvertisementRecord.parseScanRecord(scanRecord);
            String name = device.getName();
            if (name == null) {
                name = getDeviceName(null, advertisements);
            }

            log.debug("onLeScan-->device :" + name + ", rssi : "+rssi+",scanRecord :" + Arrays.toString(scanRecord));
            Log.d(TAG, "onLeScan-->device :" + name + ", rssi : "+rssi+",scanRecord :" + Arrays.toString(scanRecord));
            // Scale names take this branch alone; the other families are checked only when the
            // name is not on the scale list.
            if (BleConstants.supportedScaleDevicesList.contains(name)) {
                String[] serviceUUIDList = new String[0];
                String completeDeviceName = "";
                // Record types 2 and 3 both fill the 16-bit UUID list and type 9 gives the
                // complete name. If both UUID types are present, the record that comes later
                // replaces the earlier list.
                for (AdvertisementRecord adv : advertisements) {
                    if (adv.getType() == 3) {
                        serviceUUIDList = AdvertisementRecord.getServiceUuid_16(adv);
                    } else if (adv.getType() == 9) {
                        completeDeviceName = AdvertisementRecord.getName(adv);
                    } else if (adv.getType() == 2) {
                        serviceUUIDList = AdvertisementRecord.getServiceUuid_16(adv);
                    }
                }
                log.debug("Complete device name : "+completeDeviceName+"\nList of services : "+Arrays.toString(serviceUUIDList));
                Log.d(TAG, "Complete device name : "+completeDeviceName+"\nList of services : "+Arrays.toString(serviceUUIDList));
                if (mUpdateContentListener != null) {
                    mUpdateContentListener.onUpdateContent("Complete device name : "+completeDeviceName+"\nList of services : "+Arrays.toString(serviceUUIDList));
                }

                boolean isTrustedDevice = false;
                // First model pair: the status byte comes from a UUID starting "a5". These models
                // skip the trust lookup, so they are reported as untrusted, and they are not
                // passed to onScaleDeviceFound.
                if (name.equalsIgnoreCase("Obbetia GS485")
                        || name.equalsIgnoreCase("Obbetia BF710")) {
                    isTrustedDevice = false;
                    // For example, a UUID string "a5c9" passes 'c' and '9' to
                    // getAdvertisementByte. UUIDs with any other prefix leave the status byte
                    // unchanged.
                    for (int i = 0; i < serviceUUIDList.length; i++) {
                        String serviceUUID = serviceUUIDList[i];
                        char zeroChar = serviceUUID.charAt(0);
                        char oneChar = serviceUUID.charAt(1);
                        if (zeroChar == 'a' && oneChar == '5') {
                            char thirdCharOfUUID = serviceUUID.charAt(2);
                            char fourthCharOfUUID = serviceUUID.charAt(3);
                            advertisementByte = ScaleUtilities.getAdvertisementByte(thirdCharOfUUID, fourthCharOfUUID);
                        }
                    }
                }
                else if(name.equalsIgnoreCase("BF70") || name.equalsIgnoreCase("SANITAS SBF70")){
                    // Second model pair: the same "a5" decoding, but the device is also reported
                    // through onScaleDeviceFound. Trust is still reported as false.
                    isTrustedDevice = false;
                    for (int i = 0; i < serviceUUIDList.length; i++) {
                        String serviceUUID = serviceUUIDList[i];
                        char zeroChar = serviceUUID.charAt(0);
                        char oneChar = serviceUUID.charAt(1);
                        if (zeroChar == 'a' && oneChar == '5') {
                            char thirdCharOfUUID = serviceUUID.charAt(2);
                            char fourthCharOfUUID = serviceUUID.charAt(3);
                            advertisementByte = ScaleUtilities.getAdvertisementByte(thirdCharOfUUID, fourthCharOfUUID);
                        }
                    }
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onScaleDeviceFound(device, rssi, advertisements);
                    }
                }
                else {
                    // Every other scale name is reported first. It is then decoded from a UUID
                    // starting "fe" and checked against the stored trusted devices.
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onScaleDeviceFound(device, rssi, advertisements);
                    }

                    for (int i = 0; i < serviceUUIDList.length; i++) {
                        String serviceUUID = serviceUUIDList[i];
                        char zeroChar = serviceUUID.charAt(0);
                        char oneChar = serviceUUID.charAt(1);
                        if (zeroChar == 'f' && oneChar == 'e') {
                            char thirdCharOfUUID = serviceUUID.charAt(2);
                            char fourthCharOfUUID = serviceUUID.charAt(3);
                            advertisementByte = ScaleUtilities.getAdvertisementByte(thirdCharOfUUID, fourthCharOfUUID);
                        }
                    }
                    // Trust is looked up by the device's cached name and address, not by the
                    // advertisement name recovered above.
                    isTrustedDevice = BleUtilities.isTrustedDevice(mContext, device.getName(), device.getAddress());
                    Log.d(TAG, "Trusted Device: " + isTrustedDevice);
                    // Auto-connect only when the device is untrusted and the status byte is
                    // exactly 4, meaning the pairing bit alone with no measurement bits and a zero
                    // unknown count. Values such as 5 or 12 do not qualify.
                    if(!isTrustedDevice && advertisementByte == 4){
                        // Up to 49 stored trusted devices allow a new connection. At 50 or more,
                        // the scale listener gets code 14 instead.
                        if (BleUtilities.getTrustedDeviceCount(mContext) < 50) {
                            connectDevice(device);
                        } else {
                            if (mBleScaleCallbacks != null)
                                mBleScaleCallbacks.pairingCompletedForScale(device.getName(), device.getAddress(), 14);
                        }
                    }
                }
                Log.d(TAG, "Advertisement Byte->"+BleUtilities.convertByteToInt(advertisementByte));
                boolean isKnownMeasurementAvailable = false;
                boolean isUnknownMeasurementAvailable = false;
                int noOfUnknownMeasurements = 0;
                boolean isPairingBitSet = false;

                // Status byte decoding, for example with 13. 13 % 4 = 1 gives known measurements
                // only, 13 / 8 = 1 unknown measurement, and 13 & 4 = 4 sets the pairing bit. The
                // mod-4 chain covers all four combinations of the low two bits, and 0 makes every
                // flag false.
                byte advertisementMod = (byte) (BleUtilities.convertByteToInt(advertisementByte) % 4);
                if(advertisementMod == 0) {
                    isKnownMeasurementAvailable  = false;
                    isUnknownMeasurementAvailable = false;
                }
                else if(advertisementMod == 1)  {
                    isKnownMeasurementAvailable = true;
                    isUnknownMeasurementAvailable = false;
                }
                else if(advertisementMod == 2){
                    isKnownMeasurementAvailable = false;
                    isUnknownMeasurementAvailable = true;
                }
                else if(advertisementMod == 3){
                    isKnownMeasurementAvailable = true;
                    isUnknownMeasurementAvailable = true;
                }
                // Integer division drops the low three bits, so values 0 to 7 all report zero
                // unknown measurements.
                noOfUnknownMeasurements = BleUtilities.convertByteToInt(advertisementByte) / 8;
                isPairingBitSet = ((advertisementByte & 4) == 0)? false : true;
                String scaleData = "Known measurement on device : "+isKnownMeasurementAvailable;
                scaleData += "\nUnknown measurement on device : "+isUnknownMeasurementAvailable;
                scaleData += "\nNo of unknown measurement on device : "+noOfUnknownMeasurements;
                scaleData += "\nPairing Bit : "+isPairingBitSet;
                log.debug(scaleData);
                Log.d(TAG, scaleData);
                if (mUpdateContentListener != null) {
                    mUpdateContentListener.onUpdateContent(scaleData);
                }
                // Sent for every scale-name result, trusted or not, whether or not a connection
                // was just started.
                if (mBleScaleCallbacks != null) {
                    mBleScaleCallbacks.scaleFoundWithname(device, isTrustedDevice, isKnownMeasurementAvailable, isUnknownMeasurementAvailable, noOfUnknownMeasurements, isPairingBitSet, rssi);
                }
            } else {
                // Activity names that contain "ble" or "aw" in any case are excluded. The
                // remaining families are checked independently, so a name on several lists fires
                // several callbacks.
                if (BleConstants.supportedActivityDevicesList.contains(name) && !name.toLowerCase().contains("ble") && !name.toLowerCase().contains("aw")) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onAsDeviceFound(device, rssi, advertisements);
                    }
                }
                if (BleConstants.supportedBPDevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onBpDeviceFound(device, rssi, advertisements);
                    }
                }
                if (BleConstants.supportedGlucoseDevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onGlucoseDeviceFound(device, rssi, advertisements);
                    }
                }
                if (BleConstants.supportedPODevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onPoDeviceFound(device, rssi, advertisements);
                    }
                }
                if (BleConstants.supportedTemperatureDevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onTemperatureDeviceFound(device, rssi, advertisements);
                    }
                }
            }
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        // Newer scan API callback. It mirrors onLeScan but works on full 128-bit UUID strings and
        // takes the service UUIDs from the framework's parsed scan record.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Results with no device are logged and dropped before any parsing.
            if (device == null) {
                log.info(TAG + "onScanResult-->bleDevice is null");
                return;
            }
            List<AdvertisementRecord> advertisements = AdvertisementRecord.parseScanRecord(result.getScanRecord().getBytes());
            String name = getDeviceName(result, advertisements);
            // Names are shortened before lookup. Exactly 16 characters keep the first 12, while 15
            // or more than 16 keep the first 14: a 20-character name becomes its first 14, and a
            // 14-character name is unchanged. The exact-16 test has to come first, or those names
            // would take the 14 case.
            if (name != null && name.length() == 16) {
                name = name.substring(0, 12);
            } else if (name != null && name.length() > 14) {
                name = name.substring(0, 14);
            }
            log.debug("onScanResult-->DeviceName : " + name + ", Rssi : " + result.getRssi() + ", ScanRecord : " + Arrays.toString(result.getScanRecord().getBytes()));
            Log.d(TAG, "onScanResult-->DeviceName : " + name + ", Rssi : " + result.getRssi() + ", ScanRecord : " + Arrays.toString(result.getScanRecord().getBytes()));
            if (BleConstants.supportedScaleDevicesList.contains(name)) {
                List<ParcelUuid> serviceUUIDList = result.getScanRecord().getServiceUuids();
                // A scale name that advertises no service UUIDs produces no callbacks at all, only
                // the log line in the else branch.
                if (serviceUUIDList != null && serviceUUIDList.size() > 0) {
                    String serviceUUID;
                    for (ParcelUuid p : serviceUUIDList) {
                        serviceUUID = p.getUuid().toString();
                        log.debug("Complete device name : "+name+"\nList of services : "+serviceUUID);
                        Log.d(TAG, "Complete device name : "+ name + "\nList of services : " + serviceUUID);
                    }
                    boolean isTrustedDevice = false;
                    // First model pair: the status byte comes from a UUID whose 16-bit part starts
                    // "a5"; there is no onScaleDeviceFound call and no trust lookup.
                    if (name.equalsIgnoreCase("Obbetia GS485")
                            || name.equalsIgnoreCase("Obbetia BF710")) {
                        isTrustedDevice = false;
                        for (ParcelUuid p : serviceUUIDList) {
                            serviceUUID = p.getUuid().toString();
                            // In the full form "0000xxxx-0000-1000-8000-00805f9b34fb" the 16-bit
                            // value sits at characters 4 to 7. So "0000a5c9-..." matches the
                            // 'a','5' prefix and passes 'c','9' on.
                            char zeroChar = serviceUUID.charAt(4);
                            char oneChar = serviceUUID.charAt(5);
                            if (zeroChar == 'a' && oneChar == '5') {
                                char thirdCharOfUUID = serviceUUID.charAt(6);
                                char fourthCharOfUUID = serviceUUID.charAt(7);
                                advertisementByte = ScaleUtilities.getAdvertisementByte(thirdCharOfUUID, fourthCharOfUUID);
                            }
                        }
                    }
                    else if(name.equalsIgnoreCase("BF70") ||
                            name.equalsIgnoreCase("SANITAS SBF70")){
                        // Second model pair: the same decoding, and the device is also reported
                        // through onScaleDeviceFound.
                        isTrustedDevice = false;
                        for (ParcelUuid p : serviceUUIDList) {
                            serviceUUID = p.getUuid().toString();
                            char zeroChar = serviceUUID.charAt(4);
                            char oneChar = serviceUUID.charAt(5);
                            if (zeroChar == 'a' && oneChar == '5') {
                                char thirdCharOfUUID = serviceUUID.charAt(6);
                                char fourthCharOfUUID = serviceUUID.charAt(7);
                                advertisementByte = ScaleUtilities.getAdvertisementByte(thirdCharOfUUID, fourthCharOfUUID);
                            }
                        }
                        if (mBleApiCallBacks != null) {
                            mBleApiCallBacks.onScaleDeviceFound(result.getDevice(), result.getRssi(), advertisements);
                        }
                    }
                    else {
                        // Other scale names: reported first, decoded from a 16-bit part starting
                        // "fe", then checked for trust as in onLeScan.
                        if (mBleApiCallBacks != null) {
                            mBleApiCallBacks.onScaleDeviceFound(result.getDevice(), result.getRssi(), advertisements);
                        }

                        for (ParcelUuid p : serviceUUIDList) {
                            serviceUUID = p.getUuid().toString();
                            char zeroChar = serviceUUID.charAt(4);
                            char oneChar = serviceUUID.charAt(5);
                            if (zeroChar == 'f' && oneChar == 'e') {
                                char thirdCharOfUUID = serviceUUID.charAt(6);
                                char fourthCharOfUUID = serviceUUID.charAt(7);
                                advertisementByte = ScaleUtilities.getAdvertisementByte(thirdCharOfUUID, fourthCharOfUUID);
                            }
                        }
                        isTrustedDevice = BleUtilities.isTrustedDevice(mContext, result.getDevice().getName(), result.getDevice().getAddress());
                        Log.d(TAG, "Trusted Device: " + isTrustedDevice);
                        // Same auto-connect rule as the legacy path: untrusted and status byte
                        // exactly 4, limited by the 50 trusted-device cap.
                        if(!isTrustedDevice && advertisementByte == 4){
                            if (BleUtilities.getTrustedDeviceCount(mContext) < 50) {
                                connectDevice(result.getDevice());
                            } else {
                                if (mBleScaleCallbacks != null)
                                    mBleScaleCallbacks.pairingCompletedForScale(result.getDevice().getName(), result.getDevice().getAddress(), 14);
                            }
                        }
                    }
                    Log.d(TAG, "Advertisement Byte->"+BleUtilities.convertByteToInt(advertisementByte));
                    boolean isKnownMeasurementAvailable = false;
                    boolean isUnknownMeasurementAvailable = false;
                    int noOfUnknownMeasurements = 0;
                    boolean isPairingBitSet = false;

                    // Same decoding as onLeScan. A status byte of 10 gives 10 % 4 = 2 (unknown
                    // only), 10 / 8 = 1 unknown measurement, and 10 & 4 = 0, so no pairing bit.
                    byte advertisementMod = (byte) (BleUtilities.convertByteToInt(advertisementByte) % 4);
                    if(advertisementMod == 0) {
                        isKnownMeasurementAvailable  = false;
                        isUnknownMeasurementAvailable = false;
                    }
                    else if(advertisementMod == 1)  {
                        isKnownMeasurementAvailable = true;
                        isUnknownMeasurementAvailable = false;
                    }
                    else if(advertisementMod == 2){
                        isKnownMeasurementAvailable = false;
                        isUnknownMeasurementAvailable = true;
                    }
                    else if(advertisementMod == 3){
                        isKnownMeasurementAvailable = true;
                        isUnknownMeasurementAvailable = true;
                    }
                    noOfUnknownMeasurements = BleUtilities.convertByteToInt(advertisementByte) / 8;
                    isPairingBitSet = ((advertisementByte & 4) == 0)? false : true;
                    String scaleData = "Known measurement on device : "+isKnownMeasurementAvailable;
                    scaleData += "\nUnknown measurement on device : "+isUnknownMeasurementAvailable;
                    scaleData += "\nNo of unknown measurement on device : "+noOfUnknownMeasurements;
                    scaleData += "\nPairing Bit : "+isPairingBitSet;
                    log.debug(scaleData);
                    Log.d(TAG, scaleData);
                    if (mUpdateContentListener != null) {
                        mUpdateContentListener.onUpdateContent(scaleData);
                    }
                    if (mBleScaleCallbacks != null) {
                        mBleScaleCallbacks.scaleFoundWithname(result.getDevice(), isTrustedDevice, isKnownMeasurementAvailable, isUnknownMeasurementAvailable, noOfUnknownMeasurements, isPairingBitSet, result.getRssi());
                    }
                } else {
                    Log.d(TAG, "serviceUUIDList is null");
                    log.debug("serviceUUIDList is null");
                }
            } else {
                // Non-scale families are checked independently here, in a different order from
                // onLeScan, with the same activity name exclusions.
                if (BleConstants.supportedBPDevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onBpDeviceFound(result.getDevice(), result.getRssi(), advertisements);
                    }
                }
                if (BleConstants.supportedPODevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onPoDeviceFound(result.getDevice(), result.getRssi(), advertisements);
                    }
                }
                if (BleConstants.supportedGlucoseDevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onGlucoseDeviceFound(result.getDevice(), result.getRssi(), advertisements);
                    }
                }
                if (BleConstants.supportedActivityDevicesList.contains(name) && !name.toLowerCase().contains("ble") && !name.toLowerCase().contains("aw")) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onAsDeviceFound(result.getDevice(), result.getRssi(), advertisements);
                    }
                }
                if (BleConstants.supportedTemperatureDevicesList.contains(name)) {
                    if (mBleApiCallBacks != null) {
                        mBleApiCallBacks.onTemperatureDeviceFound(device, result.getRssi(), advertisements);
                    }
                }
            }
        }

        // Scan failures are only logged; no listener is told and no retry is made.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            log.debug("onScanFailed-->errorCode : " + errorCode);
            Log.d(TAG, "onScanFailed-->errorCode :" + errorCode);
        }
    };

    /**
     * Debug counter bumped at several connect steps; it only feeds log lines.
     */
    int counter = 0;
    /**
     * Number of consecutive reconnects made after status 133. It is reset on a successful connect,
     * on a disconnect and on any other state change.
     */
    int flagForReConnect = 0;
    //Implements callback methods for GATT events that the app cares about.  For example,
    //connection change and services discovered.
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        // One GATT callback serves every connection and routes each event by device name. RSSI
        // reads are passed to the framework and not stored.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        // Outcomes in priority order: a successful connect; status 133, which is retried; a
        // disconnect with any other status; and any remaining change, which closes the connection.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log.debug("onConnectionStateChange-->status :" + status + ", newState :" + newState);
            Log.d(TAG, "onConnectionStateChange-->status :" + status + ", newState :" + newState);
            // Stored first so the retry, the delayed glucose discovery and the bond receiver all
            // see this connection.
            mBluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                flagForReConnect = 0;
                BleConstants.mIsDeviceConnected = true;
                Log.d(TAG, "Device connected : " + mBluetoothGatt.getDevice().getName());
                List<BluetoothDevice> connectedDevices;
                // Confirms that the system's GATT-connected list holds a device with the same name
                // and address. The loop writes 0 on each mismatch and 1 on a match, then stops.
                // With two listed devices where the second matches, the result is 1. A null name
                // or address on the current device gives 0.
                BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if(mBluetoothGatt != null && mBluetoothGatt.getDevice() != null &&
                        mBluetoothGatt.getDevice().getName() != null && mBluetoothGatt.getDevice().getAddress() != null) {
                    if(connectedDevices.size() > 0){
                        for (int i = 0; i < connectedDevices.size(); i++) {
                            if (mBluetoothGatt.getDevice().getName().equals(connectedDevices.get(i).getName())
                                    && connectedDevices.get(i).getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                                BleConstants.connectedDevices = 1;
                                counter++;
                                Log.e("TAG", "DeviceFound "+counter);
                                break;
                            }else {
                                BleConstants.connectedDevices = 0;
                            }
                        }
                    }else {
                        BleConstants.connectedDevices = 0;
                    }
                }else {
                    BleConstants.connectedDevices = 0;
                }
                Log.d(TAG, "onConnectionStateChange-->STATE_CONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                Log.d(TAG, "onConnectionStateChange-->STATE_CONNECTED-->connectedDevices : " + BleConstants.connectedDevices);
                log.debug("onConnectionStateChange-->STATE_CONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                log.debug("onConnectionStateChange-->STATE_CONNECTED-->connectedDevices : " + BleConstants.connectedDevices);
                // Family setup runs only while the main listener is set. A device can match more
                // than one family loop, and each loop stops at its first matching entry.
                if (mBleApiCallBacks != null) {
                    // Matching means "list entry starts with the device name", so a device
                    // reporting "AB" matches an entry "ABC". The device name must be non-null
                    // here, since startsWith is called with it.
                    for (String name : BleConstants.supportedBPDevicesList) {
                        if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                            bloodPressureMeasurements.clear();
                            BleConstants.mIsBPDeviceConnected = true;
                            mBleApiCallBacks.onBpDeviceConnected(mBluetoothGatt.getDevice());
                            break;
                        }
                    }
                    // Pulse oximeters start service discovery inside this loop.
                    for (String name : BleConstants.supportedPODevicesList) {
                        if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                            BleConstants.mIsPO60DeviceConnected = true;
                            mBleApiCallBacks.onPoDeviceConnected(mBluetoothGatt.getDevice());
                            mBluetoothGatt.discoverServices();
                            break;
                        }
                    }
                    // Activity sensors restart both history counters on each connect.
                    for (String name : BleConstants.supportedActivityDevicesList) {
                        if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                            BleConstants.mIsAS80Connected = true;
                            mActivityStepDaysCounter = 0;
                            mActivitySleepDaysCounter = 0;
                            mBleApiCallBacks.onAsDeviceConnected(mBluetoothGatt.getDevice());
                            break;
                        }
                    }
                    // A glucose connect clears both result maps and starts the timer only when
                    // none is held. It first runs after 500 ms and then every 400 ms.
                    for (String name : BleConstants.supportedGlucoseDevicesList) {
                        if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                            glucoseMeasurementsList.clear();
                            glucoseMeasurementContextMap.clear();
                            BleConstants.mIsGlucoseDeviceConnected = true;
                            isFirstTime = true;
                            mBleApiCallBacks.onGlucoseDeviceConnected(mBluetoothGatt.getDevice());
                            counter++;
                            Log.e("TAG", "DeviceFound Supported Glucose Device List "+counter);
                            if (mGL50EvoTimer == null) {
                                mGL50EvoTimer = new Timer();
                                mGL50EvoTimerTask = new GL50EvoTimerTask();
                                mGL50EvoTimer.scheduleAtFixedRate(mGL50EvoTimerTask, 500, 400);
                                counter++;
                                Log.e("TAG", "DeviceFound Timer "+counter);
                            }
                            break;
                        }
                    }
                    // Temperature readings from an earlier session are dropped on connect.
                    for (String name : BleConstants.supportedTemperatureDevicesList) {
                        if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                            temperatureMeasurements.clear();
                            BleConstants.mIsTemperatureDeviceConnected = true;
                            mBleApiCallBacks.onTemperatureDeviceConnected(mBluetoothGatt.getDevice());
                            break;
                        }
                    }
                }

                if (mUpdateContentListener != null) {
                    mUpdateContentListener.onUpdateContent("Connected with device : " + mBluetoothGatt.getDevice().getName());
                    mUpdateContentListener.onUpdateContent("Discovering Services...");
                }
                // Scales continue only when the system list confirmed the connection; otherwise
                // the connection is closed at once and no scale flag is raised. This test uses
                // exact list membership, not prefix matching.
                if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                    if(BleConstants.connectedDevices == 0){
                        gatt.disconnect();
                        gatt.close();
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }else {
                        BleConstants.mIsScaleConnected = true;
                        mBluetoothGatt.discoverServices();
                    }
                }  else if(BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())){
                    // Delay service discovery and skip it while bonding is in progress.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 600 ms later on the main thread. It is skipped if the
                            // connection was cleared in the meantime or the device is still
                            // bonding; in that case the BOND_BONDED broadcast starts discovery
                            // instead.
                            if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                                Log.d(TAG, "Discovering Services...");
                                Log.d(TAG, "gatt.discoverServices()");
                                mBluetoothGatt.discoverServices();
                                counter++;
                                Log.e("TAG", "DeviceFound Handler "+counter);
                            }
                        }
                    }, 600);
                }
                else {
                    // Families other than scales and glucose discover services straight away.
                    mBluetoothGatt.discoverServices();
                }
            } else if (status == 133) {
                // Clearing all five bond-loss flags keeps a failed connection from raising a bond
                // alert later.
                shouldNotifyOnBondNoneBp = false;
                shouldNotifyOnBondNoneActivity = false;
                shouldNotifyOnBondNoneScale = false;
                shouldNotifyOnBondNonePo = false;
                shouldNotifyOnBondNoneTemp = false;
                BleConstants.mIsTemperatureDeviceConnected = false;
                // Up to four reconnects are made, while the count is 0, 1, 2 and 3. The fifth
                // consecutive 133 closes the connection and returns without notifying any
                // listener.
                if(flagForReConnect < 4){
                    forceConnect(mBluetoothGatt.getDevice());
                    flagForReConnect++;
                    log.debug("flagForReConnect : " + flagForReConnect);
                    }else{
                    log.debug("limit exceed for flagForReConnect : " + flagForReConnect);
                    gatt.disconnect();
                    gatt.close();
                    mBluetoothGatt = null;
                    return;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnect path: the system list is checked again, and a device still listed as
                // connected leads to the adapter reset below.
                flagForReConnect = 0;
                BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                if(mBluetoothGatt != null && mBluetoothGatt.getDevice() != null &&
                        mBluetoothGatt.getDevice().getName() != null && mBluetoothGatt.getDevice().getAddress() != null) {
                    if(connectedDevices.size() > 0){
                        for (int i = 0; i < connectedDevices.size(); i++) {
                            if (connectedDevices.get(i).getName().equals(mBluetoothGatt.getDevice().getName())
                                    && connectedDevices.get(i).getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                                BleConstants.connectedDevices = 1;
                                break;
                            } else {
                                BleConstants.connectedDevices = 0;
                            }
                        }
                    }else {
                        BleConstants.connectedDevices = 0;
                    }
                }else {
                    BleConstants.connectedDevices = 0;
                }

                // These connection flags all drop before the listeners run, so listeners see every
                // family as disconnected.
                BleConstants.mIsAllInfoReceived = false;
                BleConstants.mIsDeviceConnected = false;
                BleConstants.mIsScaleConnected = false;
                BleConstants.mIsBPDeviceConnected = false;
                BleConstants.mIsPO60DeviceConnected = false;
                BleConstants.mIsAS80Connected = false;
                BleConstants.mIsGlucoseDeviceConnected = false;
                BleConstants.mIsTemperatureDeviceConnected = false;
                Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->connectedDevices : " + BleConstants.connectedDevices);
                log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->connectedDevices : " + BleConstants.connectedDevices);
                // A device still listed as connected gets the full listener fan-out, then the
                // adapter is switched off, the thread waits one second and onEnableBluetooth
                // receives the adapter. The two inner branches notify the same listeners. They
                // differ only in whether the glucose timer is stopped before or after the
                // completion callback.
                if (BleConstants.connectedDevices > 0){
                    boolean isEnabled = mBluetoothAdapter.isEnabled();
                    Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->isEnabled : " + isEnabled);
                    log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->isEnabled : " + isEnabled);
                    if (isEnabled) {
                        BleConstants.mIsScaleConnected = false;
                        if (mBleScaleCallbacks != null && BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                            mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);
                        }
                        if (mBleApiCallBacks != null) {
                            for (String name : BleConstants.supportedBPDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsBPDeviceConnected = false;
                                    mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
                                    break;
                                }
                            }
                            for (String name : BleConstants.supportedActivityDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    mActivityStepDaysCounter = 0;
                                    mActivitySleepDaysCounter = 0;
                                    BleConstants.mIsAS80Connected = false;
                                    stopTimer();
                                    mBleApiCallBacks.onAsDeviceDisconnected();
                                    break;
                                }
                            }
                            // Partial glucose results are delivered, with false as the last
                            // argument, before the disconnect callback; nothing is delivered when
                            // the map is empty.
                            for (String name : BleConstants.supportedGlucoseDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    invalidateGL50Timer();
                                    BleConstants.mIsGlucoseDeviceConnected = false;
                                    isFirstTime = false;
                                    if (mBleGlucoseCallbacks != null) {
                                        if (glucoseMeasurementsList.size() > 0)
                                            mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
                                    }
                                    mBleApiCallBacks.onGlucoseDeviceDisconnected();
                                    break;
                                }
                            }
                            // Collected pulse oximeter bytes are converted by getModelData, and
                            // null is passed when nothing was collected. The buffer itself is not
                            // cleared here.
                            for (String name : BleConstants.supportedPODevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsPO60DeviceConnected = false;
                                    PulseOximeterUtilities utilitiesPO = new PulseOximeterUtilities();
                                    if (finalByteArray != null && finalByteArray.length > 0) {
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), utilitiesPO.getModelData(finalByteArray));
                                    } else {
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    }
                                    break;
                                }
                            }
                            // Temperature readings are passed only when the list is non-empty;
                            // otherwise null is passed.
                            for (String name : BleConstants.supportedTemperatureDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsTemperatureDeviceConnected = false;
                                    new TemperatureUtilities(BluetoothLeApi.this);
                                    if (temperatureMeasurements != null && temperatureMeasurements.size() > 0) {
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), temperatureMeasurements);
                                    } else {
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    }
                                    break;
                                }
                            }
                        }

                        // The adapter is disabled only after the listeners have been notified. The
                        // one-second sleep blocks this callback thread before onEnableBluetooth
                        // runs.
                        mBluetoothAdapter.disable();
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        mBleApiCallBacks.onEnableBluetooth(mBluetoothAdapter);
                    }
                    else {
                        // Same notifications as the enabled branch; here the glucose timer is
                        // stopped after the completion callback.
                        BleConstants.mIsScaleConnected = false;
                        if (mBleScaleCallbacks != null
                                && BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                            mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);
                        }
                        if (mBleApiCallBacks != null) {
                            for (String name : BleConstants.supportedBPDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsBPDeviceConnected = false;
                                    mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
                                    break;
                                }
                            }
                            for (String name : BleConstants.supportedActivityDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    mActivityStepDaysCounter = 0;
                                    mActivitySleepDaysCounter = 0;
                                    BleConstants.mIsAS80Connected = false;
                                    stopTimer();
                                    mBleApiCallBacks.onAsDeviceDisconnected();
                                    break;
                                }
                            }
                            for (String name : BleConstants.supportedGlucoseDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsGlucoseDeviceConnected = false;
                                    isFirstTime = false;
                                    if (mBleGlucoseCallbacks != null) {
                                        if (glucoseMeasurementsList.size() > 0)
                                            mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
                                    }
                                    invalidateGL50Timer();
                                    mBleApiCallBacks.onGlucoseDeviceDisconnected();
                                    break;
                                }
                            }
                            for (String name : BleConstants.supportedPODevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsPO60DeviceConnected = false;
                                    PulseOximeterUtilities utilitiesPO = new PulseOximeterUtilities();
                                    if (finalByteArray != null && finalByteArray.length > 0) {
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), utilitiesPO.getModelData(finalByteArray));
                                    } else {
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    }
                                    break;
                                }
                            }
                            for (String name : BleConstants.supportedTemperatureDevicesList) {
                                if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsTemperatureDeviceConnected = false;
                                    new TemperatureUtilities(BluetoothLeApi.this);
                                    if (temperatureMeasurements != null && temperatureMeasurements.size() > 0) {
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), temperatureMeasurements);
                                    } else {
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    }
                                    break;
                                }
                            }
                        }

                        mBluetoothAdapter.disable();
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        mBleApiCallBacks.onEnableBluetooth(mBluetoothAdapter);
                    }
                }
                else {
                    // Normal disconnect: listeners are notified and the adapter is left as it is.
                    BleConstants.mIsScaleConnected = false;
                    Log.d(TAG, "Device disconnected : " + mBluetoothGatt.getDevice());
                    if (mBleScaleCallbacks != null && BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName()))
                        mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);

                    if (mBleApiCallBacks != null) {
                        for (String name : BleConstants.supportedBPDevicesList) {
                            if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsBPDeviceConnected = false;
                                mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
                                break;
                            }
                        }
                        for (String name : BleConstants.supportedActivityDevicesList) {
                            if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsAS80Connected = false;
                                mActivityStepDaysCounter = 0;
                                mActivitySleepDaysCounter = 0;
                                stopTimer();
                                mBleApiCallBacks.onAsDeviceDisconnected();
                                break;
                            }
                        }
                        for (String name : BleConstants.supportedGlucoseDevicesList) {
                            if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsGlucoseDeviceConnected = false;
                                isFirstTime = false;
                                if (mBleGlucoseCallbacks != null) {
                                    if (glucoseMeasurementsList.size() > 0)
                                        mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
                                }
                                invalidateGL50Timer();
                                mBleApiCallBacks.onGlucoseDeviceDisconnected();
                                break;
                            }
                        }
                        for (String name : BleConstants.supportedPODevicesList) {
                            if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsPO60DeviceConnected = false;
                                PulseOximeterUtilities utilitiesPO = new PulseOximeterUtilities();
                                if (finalByteArray != null && finalByteArray.length > 0) {
                                    mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), utilitiesPO.getModelData(finalByteArray));
                                } else {
                                    mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                }
                                break;
                            }
                        }
                        for (String name : BleConstants.supportedTemperatureDevicesList) {
                            if (name.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsTemperatureDeviceConnected = false;
                                new TemperatureUtilities(BluetoothLeApi.this);
                                if (temperatureMeasurements != null && temperatureMeasurements.size() > 0) {
                                    mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), temperatureMeasurements);
                                } else {
                                    mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                }
                                break;
                            }
                        }
                    }
                }

                // Both the callback's gatt and the stored one are closed. The field is cleared so
                // later handlers and the bond receiver see no connection.
                if (mUpdateContentListener != null)
                    mUpdateContentListener.onUpdateContent("Device Disconnected.");
                gatt.disconnect();
                gatt.close();
                if(mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            } else {
                // Any other state change closes the connection.
                flagForReConnect = 0;
                // Reached for a change that is not a successful connect, not status 133 and not a
                // disconnect, for example a connect with a failure status; the retry count is
                // reset.
                Log.d(TAG, "command not write successfully.");
                gatt.disconnect();
                gatt.close();
                if(mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        }

        // On success, glucose devices go through the queued setup and the other families through
        // one shared setup routine. On failure the device is disconnected by family.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log.debug("onServicesDiscovered-->status : " + status);
            mBluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log.debug("onServiceDiscovered with status : Success");
                Log.d(TAG, "onServiceDiscovered : Success");
                // Glucose setup starts only if isRequiredServiceSupported accepts the services;
                // otherwise nothing more happens on this connection.
                if (BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                    boolean requiredServicesFound = isRequiredServiceSupported(gatt);
                    if (requiredServicesFound) {
                        Log.d(TAG, "Primary services found.");
                        mInitInProgress = true;
                        mInitQueue = initGatt();
                        counter++;
                        Log.e("TAG", "DeviceFound initGatt() "+counter);
                        // When ensureServiceChangedEnabled returns true, the queue waits and the
                        // next descriptor-write callback calls nextRequest.
                        if (ensureServiceChangedEnabled(gatt))
                            return;
                        nextRequest();
                    }
                } else {
                    findSupportedGattServicesWithCharacteristics();
                }
            } else {
                log.debug("onServiceDiscovered with status : Fail");
                Log.d(TAG, "onServiceDiscovered : Fail");
                // On failure the confirmed-connection marker is reset before the per-family
                // teardown.
                BleConstants.connectedDevices = 0;
                if (mBleApiCallBacks != null) {
                    // Scales are force-disconnected only when both listeners are set. Blood
                    // pressure, glucose, activity and temperature names use disconnectDevice, and
                    // all of this runs only while the main listener is set.
                    if (mBleScaleCallbacks != null
                            && BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                        BleConstants.mIsScaleConnected = false;
                        forceDisconnect();
                    }
                    for (String name : BleConstants.supportedBPDevicesList) {
                        if (name.startsWith(gatt.getDevice().getName())) {
                            BleConstants.mIsBPDeviceConnected = false;
                            disconnectDevice();
                            break;
                        }
                    }
                    for (String name : BleConstants.supportedGlucoseDevicesList) {
                        if (name.startsWith(gatt.getDevice().getName())) {
                            BleConstants.mIsGlucoseDeviceConnected = false;
                            disconnectDevice();
                            break;
                        }
                    }
                    for (String name : BleConstants.supportedActivityDevicesList) {
                        if (name.startsWith(gatt.getDevice().getName())) {
                            BleConstants.mIsAS80Connected = false;
                            disconnectDevice();
                            break;
                        }
                    }
                    for (String name : BleConstants.supportedTemperatureDevicesList) {
                        if (name.startsWith(gatt.getDevice().getName())) {
                            BleConstants.mIsTemperatureDeviceConnected = false;
                            disconnectDevice();
                            break;
                        }
                    }
                }
                if (mUpdateContentListener != null)
                    mUpdateContentListener.onUpdateContent("Disconvering service failed.");
            }
        }

        // Routes each notification by family, testing the scale, activity, blood pressure,
        // glucose, pulse oximeter and temperature lists in that order; only the first matching
        // family handles it.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            log.debug("onCharacteristicChanged-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(),"Unknown Service") + " --> Value : " + Arrays.toString(characteristic.getValue()));
            Log.d(TAG, "onCharacteristicChanged-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(),"Unknown Service") + " --> Value : " + Arrays.toString(characteristic.getValue()));
            if (BleConstants.supportedScaleDevicesList.contains(gatt.getDevice().getName())) {
                // Scales only use notifications on ffe1; notifications from any other
                // characteristic are logged and ignored.
                if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    final byte[] incomingData = characteristic.getValue();
                    StringBuilder data = new StringBuilder();
                    data.append("\nRecieved data length : " + incomingData.length);
                    data.append("\nValues : ");
                    for (int i = 0; i < incomingData.length; i++) {
                        data.append(String.format("%X, ", incomingData[i]));
                    }

                    Log.d(TAG, data.toString());
                    // Handshake: after a descriptor write, connectionData is written with the
                    // first flag raised. If a notification arrives before onCharacteristicWrite
                    // confirms those bytes, this notification is dropped and the write is repeated
                    // 100 ms later. Once the bytes are confirmed, both flags are cleared and
                    // parsing goes ahead.
                    if (isCharactersticsWrite) {
                        if (!isConnectionByteWrite) {
                            isCharactersticsWrite = false;
                            isConnectionByteWrite = false;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isCharactersticsWrite = true;
                                    writeCharacteristics(connectionData, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                                }
                            }, 100);
                            return;
                        } else {
                            isCharactersticsWrite = false;
                            isConnectionByteWrite = false;
                        }
                    }

                    // Cleared again so every notification after the handshake goes straight to
                    // parsing.
                    isCharactersticsWrite = false;
                    isConnectionByteWrite = false;
                    if (mScaleUtilities == null) {
                        mScaleUtilities = new ScaleUtilities(BluetoothLeApi.this, mUpdateContentListener, mBleScaleCallbacks);
                    }
                    // The four specially handled models use their own parser. Once all information
                    // has been received, each notification first drops the scale status flag and
                    // calls stopScaleTimer, answering the timer armed by the last write.
                    if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485")
                            || gatt.getDevice().getName().equalsIgnoreCase("BF70")
                            || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70")
                            || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
                        if (BleConstants.mIsAllInfoReceived) {
                            scaleStatusFlag = false;
                            stopScaleTimer();
                        }
                        mScaleUtilities.parseDataForGS485(gatt, incomingData, advertisementByte);
                    } else {
                        mScaleUtilities.parseData(gatt, incomingData, advertisementByte);
                    }
                }
            }
            else if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                // Only the fed1 characteristic is handled. stopTimer runs first, answering the
                // timer armed when the step or sleep request was written.
                for (String name : BleConstants.supportedActivityDevicesList) {
                    if (name.startsWith(gatt.getDevice().getName())) {
                        if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000")) {
                            if (!ignoreFirstNotification) {
                                stopTimer();
                                parseActivitySensorData(characteristic);
                                if (historyStepDataTaskRunning) {
                                    stepStatusFlag = false;
                                    // Step history reads one day per notification. With noOfStep
                                    // 3, notifications request days 1, 2 and 3, and the fourth
                                    // finds 3 not below 3, which ends the transfer and resets the
                                    // counter to 0.
                                    if (mActivityStepDaysCounter < mActivitySensorUtilities.noOfStep) {
                                        readHistoryStepData(++mActivityStepDaysCounter);
                                    } else {
                                        if (historyStepDataTaskRunning) {
                                            historyStepDataTaskRunning = false;
                                            mActivityStepDaysCounter = 0;
                                        }
                                    }
                                } else if (historySleepDataTaskRunning) {
                                    sleepStatusFlag = false;
                                    // Sleep history moves 18 entries per notification and reports
                                    // progress as a percentage. With noOfSleep 36, the first
                                    // notification moves to 18 and reports 50.0; the second
                                    // reaches 36, reports 100.0 and ends the transfer.
                                    mActivitySleepDaysCounter = mActivitySleepDaysCounter + 18;
                                    if (mActivitySleepDaysCounter < mActivitySensorUtilities.noOfSleep) {
                                        mBleActivitySensorCallBacks.onUpdateSleepDataTransferDetails(((float) mActivitySleepDaysCounter / mActivitySensorUtilities.noOfSleep) * 100);
                                        readHistorySleepData(mActivitySleepDaysCounter);
                                    } else {
                                        if (historySleepDataTaskRunning) {
                                            mBleActivitySensorCallBacks.onUpdateSleepDataTransferDetails(((float) mActivitySleepDaysCounter / mActivitySensorUtilities.noOfSleep) * 100);
                                            historySleepDataTaskRunning = false;
                                            mActivitySleepDaysCounter = 0;
                                        }
                                    }
                                }
                            } else {
                                // The skipped notification only resets the flag; the timer and
                                // counters are left alone.
                                ignoreFirstNotification = false;
                            }
                        }
                    }
                }
            }
            else if (BleConstants.supportedBPDevicesList.contains(gatt.getDevice().getName())) {
                // The blood pressure parser is chosen by the matching list entry name, compared
                // case-insensitively; entries with no dedicated parser use parseData.
                for (String name : BleConstants.supportedBPDevicesList) {
                    if (name.startsWith(gatt.getDevice().getName())) {
                        final byte[] airValues = characteristic.getValue();
                        if (mBloodPressureUtilities == null) {
                            mBloodPressureUtilities = new BloodPressureUtilities(BluetoothLeApi.this);
                        }
                        if (name.equalsIgnoreCase("BC57") || name.equalsIgnoreCase("BM67")  || name.equalsIgnoreCase("SBM67")) {
                            mBloodPressureUtilities.parseDataForSBM67(gatt, airValues);
                        }
                        else if (name.equalsIgnoreCase("BM76")) {
                            mBloodPressureUtilities.parseDataForBM76(gatt, airValues);
                        }
                        else if(name.equalsIgnoreCase("Sanitas SBM37")  || name.equalsIgnoreCase("BM57")){
                            mBloodPressureUtilities.parseDataForSBM37(gatt, airValues);
                        }
                        else if (name.equalsIgnoreCase("SBC53") || name.equalsIgnoreCase("BC85") || name.equalsIgnoreCase("BM77")) {
                            mBloodPressureUtilities.parseDataForSBC53(gatt, airValues);
                        } else if (name.equalsIgnoreCase("BM81")) {
                            mBloodPressureUtilities.parseDataForBM81(gatt, airValues);
                        } else {
                            mBloodPressureUtilities.parseData(gatt, airValues);
                        }
                    }
                }
            }
            else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {
                // Glucose notifications are routed by characteristic: the RACP, measurement
                // records (2a18) and measurement context records (2a34).
                Log.d(TAG, "characteristic.getUuid():- " + characteristic.getUuid() + " RACP_CHARACTERISTIC:- " + RACP_CHARACTERISTIC);
                // Any RACP op code other than 5 is treated as the end of the transfer: the glucose
                // timer is invalidated and the results are delivered with true as the last
                // argument.
                if (characteristic.getUuid().equals(RACP_CHARACTERISTIC)) {
                    int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    Log.d(TAG, "opCode:- " + opCode + " OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE:- 5");
                    // 5: number of stored records response
                    if (opCode == 5) {
                        // The count is read as a little-endian 16-bit value that skips the first
                        // two bytes; for example, bytes 5, 0, 10, 0 give 10 records.
                        int numberOfRecords = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                        Log.d(TAG, "Number of records:- " + numberOfRecords);
                        if (mBleGlucoseCallbacks != null) {
                            mBleGlucoseCallbacks.onGlucoseMeasurementCountReceived(numberOfRecords);
                        }
                    } else {
                        invalidateGL50Timer();
                        if (mBleGlucoseCallbacks != null) {
                            mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, true);
                        }
                    }
                } else if (characteristic.getUuid().toString().equals("00002a18-0000-1000-8000-00805f9b34fb")) {
                    // Measurement records are parsed with the serial number read earlier, which is
                    // still empty if that read has not completed.
                    final byte[] incomindData = characteristic.getValue();
                    if (mGlucoseUtilities == null) {
                        mGlucoseUtilities = new GlucoseUtilities(BluetoothLeApi.this);
                    }
                    mGlucoseUtilities.parseGlucoseMeasurementData(gatt, incomindData, gl50EvoSerialNumber);
                } else if (characteristic.getUuid().toString().equals("00002a34-0000-1000-8000-00805f9b34fb")) {
                    final byte[] incomindData = characteristic.getValue();
                    if (mGlucoseUtilities == null) {
                        mGlucoseUtilities = new GlucoseUtilities(BluetoothLeApi.this);
                    }
                    mGlucoseUtilities.parseGlucoseMeasurementContextData(gatt, incomindData);
                }
            }
            else if (BleConstants.supportedPODevicesList.contains(gatt.getDevice().getName())) {
                // Only ff02 notifications are handled. The current option value decides whether a
                // packet starts the measurement download or carries record data.
                if (characteristic.getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb")) {
                    final byte[] incomindData = characteristic.getValue();
                    // Reply to the date-time write while the download is starting: the buffer is
                    // cleared and measurement data is requested.
                    if ((po60Options.equals(PO60Options.getMeasurementDataPO60)) && incomindData.length > 1 && incomindData[0] == (byte) 0xF3 && incomindData[1] == 0) {
                        Log.e("PO60 WRITE TIME", "WRITE TIME SUCCESS");
                        finalByteArray = null;
                        getMeasurementDataPO60();
                    } else if (po60Options.equals(PO60Options.getNextMeasuremenDataPO60)) {

                        // The index is counted before the end-marker check, so a packet that ends
                        // the data still advances it.
                        PORecordIndex++;
                        StringBuilder data = new StringBuilder();
                        data.append("\nread Recieved data length : " + incomindData.length);
                        data.append("\nread Values : ");
                        // Each notification adds exactly 20 bytes, zero-padded if shorter and cut
                        // if longer. Packets of 20, 20 and 14 bytes make a 60-byte buffer ending
                        // in six zeros.
                        byte[] newArray = new byte[20];
                        for (int i = 0; i < incomindData.length; i++) {
                            data.append(String.format("%X, ", incomindData[i]));
                            if (i < newArray.length) {
                                newArray[i] = incomindData[i];
                            }
                        }
                        Log.e("read Stringbuilder data", data.toString());

                        // The buffer grows by copying into a new array each time, so its length is
                        // always a multiple of 20.
                        if (finalByteArray == null) {
                            finalByteArray = newArray;
                        } else {
                            byte[] concatByteArray = new byte[finalByteArray.length + 20];
                            System.arraycopy(finalByteArray, 0, concatByteArray, 0, finalByteArray.length);
                            System.arraycopy(newArray, 0, concatByteArray, finalByteArray.length, 20);
                            finalByteArray = concatByteArray;
                        }
                        Log.e("finalbytearrayfinal", "finalbytearrayfinal" + BleUtilities.convertHexByteArrayToString(finalByteArray));
                        Log.e("sizeFinal", String.valueOf(finalByteArray.length));
                        StringBuilder stringBuilder = new StringBuilder();
                        for (byte b : incomindData)
                            stringBuilder.append(String.format("%02X ", b));
                        String test = stringBuilder.toString();
                        // The end of data is found in the hex text. The first "E9" must be
                        // followed by a byte whose first hex digit is 4: in "E9 41 " the character
                        // three places after the start of "E9" is '4'. Only the first "E9" in the
                        // packet is tested. The disconnect then lets the disconnect path convert
                        // the buffer.
                        if ((test != null) && (test.contains("E9")) && (test.startsWith("4", (test.indexOf("E9")) + 3))) {
                            disconnectDevice();
                        }
                        // After 12 record packets the index resets and the next batch is
                        // requested.
                        if (PORecordIndex == 12) {
                            PORecordIndex = 0;
                            getNextMeasuremenDataPO60();
                        }
                    }
                    Log.d("onCharacteristicsChanged", "onCharacteristicChanged | Device Name : " + gatt.getDevice().getName() + "  |  AllInfoReceived : " + BleConstants.mIsAllInfoReceived);
                }
            }
            else if (BleConstants.supportedTemperatureDevicesList.contains(gatt.getDevice().getName())) {
                // Only one list entry name has a temperature parser; notifications that match
                // other entries are ignored.
                for(String name : BleConstants.supportedTemperatureDevicesList){
                    if(name.startsWith(gatt.getDevice().getName())){
                        final byte[] airValues = characteristic.getValue();
                        if(mTemperatureUtilities == null){
                            mTemperatureUtilities = new TemperatureUtilities(BluetoothLeApi.this);
                        }
                        if(name.equalsIgnoreCase("FT95") ){
                            mTemperatureUtilities.parseFT95Data(gatt,airValues);
                        }
                    }
                }
            }
        }

        // Completes the scale handshake, arms the scale timer for the four specially handled
        // models once all information is received, and turns activity writes into callbacks or
        // timers according to the task selector.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.debug("onCharacteristicWrite-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(),"Unknown Service") + ", status :" + status);
            Log.d(TAG, "onCharacteristicWrite-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(),"Unknown Service") + ", status :" + status + "Data : " + Arrays.toString(characteristic.getValue()));
            boolean writeSuccessful = (status == BluetoothGatt.GATT_SUCCESS);
            Log.d(TAG, "CharacteristicWrite with status : " + writeSuccessful);
            Log.d(TAG, "Characteristic Name : " + SupportedServices.lookup(characteristic.getUuid().toString(),"Unknown"));
            // Marks the connection bytes as confirmed when the written value matches
            // connectionData by content.
            if (isCharactersticsWrite) {
                if (Arrays.equals(characteristic.getValue(), connectionData)) {
                    isConnectionByteWrite = true;
                }
            }
            // Every write to one of the four specially handled scale models after all information
            // is received saves the characteristic and calls reScaleScheduleTimer(2); the next
            // notification stops that timer.
            if ((gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485")
                    || gatt.getDevice().getName().equalsIgnoreCase("BF70")
                    || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70")
                    || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) && BleConstants.mIsAllInfoReceived) {
                scaleStatusFlag = true;
                characteristicScale = characteristic;
                reScaleScheduleTimer(2);
            }
            if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                if (mBleActivitySensorCallBacks != null) {
                    // The result depends on the characteristic and the task selector. fed1 with 2
                    // reports settings and fed2 with 3 reports an alarm. fed1 with 1 or 0 raises
                    // the step or sleep flag and calls reScheduleTimer(5). The write status is not
                    // checked here.
                    if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000") && currentAS80Task == 2) {
                        if (mBleActivitySensorCallBacks != null) {
                            mBleActivitySensorCallBacks.didSettingWrittenSuccessfully();
                        }
                    } else if (characteristic.getUuid().toString().equals("0000fed2-494c-4f47-4943-544543480000") && currentAS80Task == 3) {
                        if (mBleActivitySensorCallBacks != null) {
                            mBleActivitySensorCallBacks.didAlarmSetSuccessfully();
                        }
                    } else if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000") && currentAS80Task == 1) {
                        stepStatusFlag = true;
                        reScheduleTimer(5);
                    } else if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000") && currentAS80Task == 0) {
                        sleepStatusFlag = true;
                        reScheduleTimer(5);
                    }
                }
            }
        }

        // Successful reads feed the activity parser or the glucose serial number. The activity
        // settings callback fires after any read from an activity device, whatever the status.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.debug("onCharacteristicRead : " + SupportedServices.lookup(characteristic.getUuid().toString(),"Unknown Service") + ", status:" + status + ",  Value-->" + Arrays.toString(characteristic.getValue()));
            Log.d(TAG, "onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                    parseActivitySensorData(characteristic);
                } else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {
                    // The parsed serial is kept for later measurement parsing and is also reported
                    // to the glucose listener.
                    gl50EvoSerialNumber = parseGlucoseDeviceInformation(characteristic);
                    if (mBleGlucoseCallbacks != null) {
                        mBleGlucoseCallbacks.onReadGL50SerialNumber(gl50EvoSerialNumber);
                    }
                }
            }
            if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName()) && mBleApiCallBacks != null) {
                mBleApiCallBacks.onASSettingsReadSuccessfully();
            }
        }

        // Moves each family's setup on after a notification descriptor is written; a failed write
        // is only logged.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log.debug("onDescriptorWrite-->descriptor : " + SupportedServices.lookup(descriptor.getUuid().toString(),"Unknown Service") + ", status :" + status);
            // Refreshes the stored connection from this callback before the family handling.
            mBluetoothGatt = gatt;
            boolean writeSuccess = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleConstants.supportedScaleDevicesList.contains(gatt.getDevice().getName())) {
                    // Scale descriptor on ffe1. The four specially handled models write the
                    // connection bytes straight away. Other scales first enable notifications on
                    // ffe2, and that descriptor write then triggers the connection bytes.
                    if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                        if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485")
                                || gatt.getDevice().getName().equalsIgnoreCase("BF70")
                                || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70")
                                || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
                            // Sent 100 ms later on the main thread, with isCharactersticsWrite
                            // raised just before, so onCharacteristicWrite and the notification
                            // handler can track the handshake.
                            final byte[] data = new byte[2];
                            if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485")
                                    || gatt.getDevice().getName().equalsIgnoreCase("BF70")
                                    || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70")
                                    || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
                                data[0] = (byte) 0xE6;
                                data[1] = (byte) 0x01;
                            } else {
                                data[0] = (byte) 0xF6;
                                data[1] = (byte) 0x01;
                            }
                            // Kept so the written value can be compared by content in
                            // onCharacteristicWrite and rewritten if a notification arrives first.
                            connectionData = null;
                            connectionData = new byte[2];
                            connectionData = data;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isCharactersticsWrite = true;
                                    writeCharacteristics(data, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                                }
                            }, 100);
                        } else {
                            // A missing ffe0 service or ffe2 characteristic closes the connection
                            // and clears the field.
                            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                            if (service == null) {
                                mBluetoothGatt.disconnect();
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                                return;
                            }
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
                            if (characteristic == null) {
                                mBluetoothGatt.disconnect();
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                                return;
                            }
                            toggleCharacteristicNotification(mBluetoothGatt, characteristic, true, true);
                        }
                    } else if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("0000ffe2-0000-1000-8000-00805f9b34fb")) {
                        // Once the ffe2 descriptor is confirmed, the model's connection bytes go
                        // to ffe1 after 100 ms, the same way as for the four specially handled
                        // models.
                        final byte[] data = new byte[2];
                        if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485")
                                || gatt.getDevice().getName().equalsIgnoreCase("BF70")
                                || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70")
                                || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
                            data[0] = (byte) 0xE6;
                            data[1] = (byte) 0x01;
                        } else {
                            data[0] = (byte) 0xF6;
                            data[1] = (byte) 0x01;
                        }
                        connectionData = null;
                        connectionData = new byte[2];
                        connectionData = data;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isCharactersticsWrite = true;
                                writeCharacteristics(data, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                            }
                        }, 100);
                    }
                    writeSuccess = true;
                }
                else if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                    // Activity sensors read the fed2 characteristic once notifications are on, and
                    // the result arrives in onCharacteristicRead. A missing service or
                    // characteristic closes the connection.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000fed0-494c-4f47-4943-544543480000"));
                    if (service == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000fed2-494c-4f47-4943-544543480000"));
                    if (characteristic == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }
                    mBluetoothGatt.readCharacteristic(characteristic);
                    writeSuccess = true;
                }
                else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {
                    // Each confirmed glucose descriptor write releases the next queued setup
                    // request.
                    nextRequest();
                    writeSuccess = true;
                }
                else if (BleConstants.supportedPODevicesList.contains(gatt.getDevice().getName())) {
                    // Pulse oximeters send the date and time next; the device's reply notification
                    // then starts the measurement download.
                    writeDateTimeOnPO60();
                }
            }
            log.debug("DescriptorWrite with status : " + writeSuccess);
            Log.d(TAG, "DescriptorWrite with status : " + writeSuccess);
        }
    };

    /**
     * Acts on bond changes only for the device of the stored connection; when no connection is
     * stored, or the address differs, the event is ignored.
     */
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Missing extras default to -1, which matches no case below.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            log.debug("Inside BroadcastReceiver : ");
            if((mBluetoothGatt != null) && (mBluetoothGatt.getDevice() != null) && (mBluetoothGatt.getDevice().getName() != null) && (device.getAddress().equals(mBluetoothGatt.getDevice().getAddress()))) {

                log.debug("[Broadcast] Action received: " + BluetoothDevice.ACTION_BOND_STATE_CHANGED + ", bond state changed to: " + bondStateToString(bondState) + " (" + bondState + ")");
                log.debug("Bond state changed for: " + device.getName() + " new state: " + bondState + " previous: " + previousBondState);
                switch (bondState) {
                    // Bonding in progress is only logged. The delayed glucose discovery checks for
                    // this state and leaves discovery to BOND_BONDED.
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "Bonding required");
                        log.debug("Bonding required");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "Device bonded");
                        log.debug("Device bonded");

                        // Families are tested in order and only the first match is handled:
                        // glucose, pulse oximeter, three named blood pressure models, temperature,
                        // activity, then scale.
                        if ((mBluetoothGatt != null) && (BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName()))) {
                            if (mBleGlucoseCallbacks != null) {
                                mBleGlucoseCallbacks.onGlucoseDeviceBonded();
                            }
                            Log.d(TAG, "Discovering Services...");
                            Log.d(TAG, "gatt.discoverServices()");
                            log.debug("Discovering Services...");
                            // Service discovery starts on every bonded event for a glucose device.
                            // This covers the case where the delayed attempt after connecting was
                            // skipped during bonding.
                            mBluetoothGatt.discoverServices();

                        } else if ((mBluetoothGatt != null) && (BleConstants.supportedPODevicesList.contains(mBluetoothGatt.getDevice().getName()))) {
                            // Successful bonding clears this family's bond-loss flag, so a later
                            // BOND_NONE does not alert for it.
                            shouldNotifyOnBondNonePo = false;
                            if (mBlePulseOximeterCallBacks != null) {
                                log.debug(TAG + " BroadcastReceiver -> BOND_BONDED PULSE : Device bonded : bondState : " + bondState);
                                mBlePulseOximeterCallBacks.onPulseOxiDeviceBonded();
                            }

                        } else if ((mBluetoothGatt != null) && (BleConstants.supportedBPDevicesList.contains(mBluetoothGatt.getDevice().getName()))
                                && (("BM76".equalsIgnoreCase(mBluetoothGatt.getDevice().getName())) || ("SBM67".equalsIgnoreCase(mBluetoothGatt.getDevice().getName())) || ("BM81".equalsIgnoreCase(mBluetoothGatt.getDevice().getName())))) {
                            // Only three blood pressure names, compared case-insensitively, are
                            // handled; other blood pressure devices get no bonded callback and
                            // keep their flag.
                            shouldNotifyOnBondNoneBp = false;
                            log.debug(TAG + " BroadcastReceiver -> BOND_BONDED BLOODPRESSURE : mBleBloodPressureCallbacks:" + mBleBloodPressureCallbacks + ", " + " Device bonded : bondState : " + bondState);
                            if (mBleBloodPressureCallbacks != null) {
                                mBleBloodPressureCallbacks.onBloodPressureDeviecBonded(mBluetoothGatt.getDevice().getName());
                            }

                        } else if ((mBluetoothGatt != null) && (BleConstants.supportedTemperatureDevicesList.contains(mBluetoothGatt.getDevice().getName())))
                        {
                            shouldNotifyOnBondNoneTemp = false;
                            if (mBleTemperatureCallbacks != null) {
                                log.debug(TAG + " BroadcastReceiver -> BOND_BONDED TEMPERATURE : Device bonded : bondState : " + bondState);
                                mBleTemperatureCallbacks.onTemperatureDeviceBonded();
                            }
                        }
                        else if ((mBluetoothGatt != null) && (mBluetoothGatt.getDevice() != null) && (BleConstants.supportedActivityDevicesList.contains(mBluetoothGatt.getDevice().getName()))) {
                            // Activity and scale devices only clear their flag; no callback is
                            // raised.
                            shouldNotifyOnBondNoneActivity = false;
                        }
                        else if ((mBluetoothGatt != null) && (mBluetoothGatt.getDevice() != null) && (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName()))) {
                            shouldNotifyOnBondNoneScale = false;
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        log.debug(TAG + " BroadcastReceiver -> BOND_NONE");
                        if (mBluetoothGatt != null) {
                            log.debug(TAG + " BluetoothDevice.BOND_NONE : mBluetoothGatt.getDevice() : " + mBluetoothGatt.getDevice() != null ? mBluetoothGatt.getDevice().getName() : ": null");
                            log.debug(TAG + " BluetoothDevice.BOND_NONE: shouldNotifyOnBondNoneBp: " + shouldNotifyOnBondNoneBp + " : shouldNotifyOnBondNoneActivity : " + shouldNotifyOnBondNoneActivity + " : shouldNotifyOnBondNoneScale : " + shouldNotifyOnBondNoneScale + " : shouldNotifyOnBondNoneTemp : " + shouldNotifyOnBondNoneTemp + " : shouldNotifyOnBondNonePo : " + shouldNotifyOnBondNonePo);
                            // One alert is raised when any family flag is set and the stored
                            // connection still has a device.
                            if ((shouldNotifyOnBondNoneBp || shouldNotifyOnBondNoneActivity || shouldNotifyOnBondNoneScale || shouldNotifyOnBondNoneTemp || shouldNotifyOnBondNonePo) && mBluetoothGatt.getDevice() != null) {
                                BleUtilities.alertOnBondNone(mContext, mBluetoothGatt.getDevice(), log);
                            } else {
                                log.error(TAG + " : mBluetoothGatt.getDevice() is NULL : ");
                            }
                            // Each set flag is cleared, so all five are false afterwards,
                            // whichever ones triggered the alert.
                            if (shouldNotifyOnBondNoneBp) {
                                shouldNotifyOnBondNoneBp = false;
                            }
                            if (shouldNotifyOnBondNoneActivity) {
                                shouldNotifyOnBondNoneActivity = false;
                            }
                            if (shouldNotifyOnBondNoneScale) {
                                shouldNotifyOnBondNoneScale = false;
                            }
                            if (shouldNotifyOnBondNoneTemp) {
                                shouldNotifyOnBondNoneTemp = false;
                            }
                            if (shouldNotifyOnBondNonePo) {
                                shouldNotifyOnBondNonePo = false;
                            }
                        } else {
                            log.debug(TAG + " BroadcastReceiver -> mBluetoothGatt is null");
                        }
                }
            }
        }
    };

}
