/*
 * Runs one Bluetooth LE session with personal health devices. The two scan callbacks sort
 * advertisers by name into scale, blood pressure, pulse oximeter, glucose, activity and
 * temperature groups, using the lists in BleConstants, and report each find through the registered
 * callback interfaces. After a connection, the GATT callback discovers services, moves
 * notification setup forward on each descriptor-write completion, and hands notified values to
 * per-type utility parsers. One shared BluetoothGatt reference, the static connection and
 * bond-alert flags, and the measurement collections carry state from one callback to the next. The
 * constructor must succeed first, because it installs three device lists and creates the Handler
 * that the delayed steps use.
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

public class BluetoothLeApi {

    private static final String TAG = "BluetoothLeApi";
    /**
     * On glucose devices each notified characteristic UUID is compared with this value. On a
     * match, the value is read as a response whose first byte is an op code; the glucose branch of
     * onCharacteristicChanged shows the decoding.
     */
    private static final UUID RACP_CHARACTERISTIC = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    /**
     * These flags are static, so every instance shares them. On BOND_NONE the bonding receiver
     * calls BleUtilities.alertOnBondNone only while at least one flag is true, then clears all
     * five. A BOND_BONDED clears the flag of the device type it matches, and for blood pressure
     * only for three listed names. A status-133 connection failure clears all five.
     */
    public static boolean shouldNotifyOnBondNoneBp = false, shouldNotifyOnBondNoneActivity = false, shouldNotifyOnBondNonePo = false, shouldNotifyOnBondNoneTemp = false, shouldNotifyOnBondNoneScale = false;
    /**
     * Selects how pulse oximeter notifications are handled. onCharacteristicChanged calls equals
     * on this field without a null check, so it must be assigned before notifications arrive from
     * such a device, or a NullPointerException is thrown.
     */
    public PO60Options po60Options;
    public Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The single active connection. Every GATT callback overwrites it with its gatt argument, and
     * every close path sets it to null. Code that runs later, such as Handler posts and the bond
     * receiver, must null-check it before use.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private UpdateContentListener mUpdateContentListener = null;
    private BleScaleCallbacks mBleScaleCallbacks = null;
    public BleBloodPressureCallbacks mBleBloodPressureCallbacks = null;
    private BleApiCallBacks mBleApiCallBacks = null;
    private BleActivitySensorCallBacks mBleActivitySensorCallBacks = null;
    private BleGlucoseCallbacks mBleGlucoseCallbacks = null;
    private BlePulseOximeterCallBacks mBlePulseOximeterCallBacks = null;
    private BleTemperatureCallbacks mBleTemperatureCallbacks = null;
    private TemperatureUtilities mTemperatureUtilities = null;
    private ScaleUtilities mScaleUtilities = null;
    private BloodPressureUtilities mBloodPressureUtilities = null;
    public ActivitySensorUtilities mActivitySensorUtilities = null;
    private GlucoseUtilities mGlucoseUtilities = null;
    /**
     * Cleared when a temperature device connects. On disconnect it is passed to
     * onTemperatureDeviceDisconnected only when it is non-empty; otherwise null is passed instead.
     */
    public ArrayList<TemperatureMeasurement> temperatureMeasurements = new ArrayList<>();
    private Handler mHandler = null;
    /**
     * While this is true, the next activity notification on the fed1 characteristic is dropped and
     * the flag is reset, so only that one notification is skipped.
     */
    private boolean ignoreFirstNotification = false;
    /**
     * Cleared on each blood pressure connection. The same list object is passed to
     * onBpDeviceDisconnected, so the next connection's clear() empties the object that the
     * receiver was given.
     */
    public ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = new ArrayList<>();
    /**
     * Both glucose maps are cleared on connect and delivered together through
     * onGlucoseDataTransferCompleted. The last argument is true when a non-count response ends the
     * transfer. It is false when the maps are flushed on disconnect, which happens only if the
     * measurement map is non-empty.
     */
    public HashMap<Integer, GlucoseMeasurements> glucoseMeasurementsList = new HashMap<>();
    public HashMap<Integer, Integer> glucoseMeasurementContextMap = new HashMap<>();
    private final Logger log = LoggerFactory.getLogger("api_log");
    /**
     * Paging cursor for activity step history. Each step notification raises it by one and reads
     * that index until it reaches mActivitySensorUtilities.noOfStep. It is reset to 0 on connect,
     * on disconnect and when paging ends.
     */
    private int mActivityStepDaysCounter = 0;
    private boolean historyStepDataTaskRunning = false;
    /**
     * Paging cursor for sleep history. It advances by 18 per notification instead of by one, and
     * stops once it is no longer below noOfSleep. Connect and disconnect reset it to 0.
     */
    private int mActivitySleepDaysCounter = 0;
    private boolean historySleepDataTaskRunning = false;
    /**
     * Chooses what a completed write on an activity device means. 2 on fed1 reports settings
     * written, 3 on fed2 reports the alarm set, 1 on fed1 arms the step timer, and 0 on fed1 arms
     * the sleep timer. The initial -1 matches none of these.
     */
    public int currentAS80Task = -1;
    private boolean isFirstTime = false;
    /**
     * The three status flags are set to true after a write completes, when the matching timer is
     * rescheduled. They are cleared when the notification they wait for arrives, or when the scale
     * reports all information received.
     */
    private boolean sleepStatusFlag = false;
    private boolean stepStatusFlag = false;
    private boolean scaleStatusFlag = false;
    /**
     * The last characteristic written on the four scale models that use the rescheduled scale
     * timer, kept alongside scaleStatusFlag for reScaleScheduleTimer.
     */
    private BluetoothGattCharacteristic characteristicScale = null;
    /**
     * Scan handler for the ScanResult API. It trims the advertised name before matching it against
     * the device lists. A scale match stops the checks; any other name is tested against all five
     * remaining lists.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);


            // A result without a device is logged and dropped before its scan record is parsed.
            BluetoothDevice bleDevice = result.getDevice();

            if (bleDevice == null) {
                log.info(TAG + "onScanResult-->bleDevice is null");
                return;
            }
            List<AdvertisementRecord> lstRecords = AdvertisementRecord.parseScanRecord(result.getScanRecord().getBytes());
            String deviceName = getDeviceName(result, lstRecords);

            // Names are cut before list matching. A 16-character name keeps its first 12
            // characters, and any other name longer than 14 keeps its first 14. For example, a
            // 17-character name is matched on 14 characters, while names of 14 or fewer characters
            // pass unchanged.
            if (deviceName != null && deviceName.length() == 16)
                deviceName = deviceName.substring(0, 12);
            else if (deviceName != null && deviceName.length() > 14)
                deviceName = deviceName.substring(0, 14);
            log.debug("onScanResult-->DeviceName : " + deviceName + ", Rssi : " + result.getRssi()
                    + ", ScanRecord : " + Arrays.toString(result.getScanRecord().getBytes()));
            Log.d(TAG, "onScanResult-->DeviceName : " + deviceName + ", Rssi : " + result.getRssi()
                    + ", ScanRecord : " + Arrays.toString(result.getScanRecord().getBytes()));

            // Scale names take precedence. A name in the scale list is never offered to the other
            // device callbacks, even if it also appears in their lists.
            if (BleConstants.supportedScaleDevicesList.contains(deviceName)) {
                List<ParcelUuid> serviceUUIDList = result.getScanRecord().getServiceUuids();
                // A scale is only reported when its record lists service UUIDs, because the
                // advertisement byte is read from those UUIDs.
                if (serviceUUIDList != null && serviceUUIDList.size() > 0) {
                    for (ParcelUuid serviceUUID : serviceUUIDList) {
                        log.debug("Complete device name : " + deviceName + "\nList of services : " + serviceUUID.getUuid().toString());
                        Log.d(TAG, "Complete device name : " + deviceName + "\nList of services : " + serviceUUID.getUuid().toString());
                    }
                    boolean isTrustedDevice = false;
                    // These model checks use the device's own name, not the trimmed deviceName.
                    // The first two models only have their advertisement byte extracted: they get
                    // no onScaleDeviceFound, no isTrustedDevice check and no auto-connect, so
                    // isTrustedDevice stays false.
                    if(result.getDevice().getName().equalsIgnoreCase("Obbetia GS485") || result.getDevice().getName().equalsIgnoreCase("Obbetia BF710")){
                        for (ParcelUuid serviceUUID : serviceUUIDList) {
                            String serviceUUIDString = serviceUUID.getUuid().toString();
                            // In the full UUID text, characters 4 and 5 hold the first byte of the
                            // 16-bit part. For example, a UUID text starting "0000a512" matches
                            // 'a','5', and '1','2' go to getAdvertisementByte. The field is only
                            // assigned on a match, so without one the byte from an earlier scan
                            // result remains.
                            if (serviceUUIDString.charAt(4) == 'a' && serviceUUIDString.charAt(5) == '5') {
                                advertisementByte = ScaleUtilities.getAdvertisementByte(serviceUUIDString.charAt(6), serviceUUIDString.charAt(7));
                            }
                        }
                    }
                    else {
                        if (result.getDevice().getName().equalsIgnoreCase("BF70") || result.getDevice().getName().equalsIgnoreCase("SANITAS SBF70")){
                            for (ParcelUuid serviceUUID : serviceUUIDList) {
                                String serviceUUIDString = serviceUUID.getUuid().toString();
                                if (serviceUUIDString.charAt(4) == 'a' && serviceUUIDString.charAt(5) == '5') {
                                    advertisementByte = ScaleUtilities.getAdvertisementByte(serviceUUIDString.charAt(6), serviceUUIDString.charAt(7));
                                }
                            }
                            // These two models are reported as found after their byte is
                            // extracted, but they are not checked with isTrustedDevice and not
                            // auto-connected.
                            if (mBleApiCallBacks != null)
                                mBleApiCallBacks.onScaleDeviceFound(result.getDevice(), result.getRssi(), lstRecords);
                        }else {
                            // Every other scale is reported first. Its byte is then taken from a
                            // UUID whose 16-bit part starts with "fe", in the same character
                            // positions as above.
                            if (mBleApiCallBacks != null)
                                mBleApiCallBacks.onScaleDeviceFound(result.getDevice(), result.getRssi(), lstRecords);
                            for (ParcelUuid serviceUUID : serviceUUIDList) {
                                String serviceUUIDString = serviceUUID.getUuid().toString();
                                if (serviceUUIDString.charAt(4) == 'f' && serviceUUIDString.charAt(5) == 'e') {
                                    advertisementByte = ScaleUtilities.getAdvertisementByte(serviceUUIDString.charAt(6), serviceUUIDString.charAt(7));
                                }
                            }
                            // Auto-connect rule: if isTrustedDevice is false and the advertisement
                            // byte is exactly 4, the code connects while getTrustedDeviceCount is
                            // below 50. At 50 or more it reports pairingCompletedForScale with
                            // code 14 instead. By the decoding below, a value of 4 means
                            // arrangement 0, zero unknown measurements and the pairing bit set.
                            isTrustedDevice = BleUtilities.isTrustedDevice(mContext, result.getDevice().getName(), result.getDevice().getAddress());
                            Log.d(TAG, "Trusted Device: " + isTrustedDevice);
                            if (!isTrustedDevice) {
                                if (advertisementByte == 4) {
                                    if (BleUtilities.getTrustedDeviceCount(mContext) < 50) {
                                        connectDevice(result.getDevice());
                                    } else {
                                        if (mBleScaleCallbacks != null)
                                            mBleScaleCallbacks.pairingCompletedForScale(result.getDevice().getName(), result.getDevice().getAddress(), 14);
                                    }
                                }
                            }
                        }

                    }

                    Log.d(TAG, "Advertisement Byte->" + BleUtilities.convertByteToInt(advertisementByte));
                    // The advertisement byte is split into fields. For example, 13 gives 13 % 4 =
                    // 1, so a known measurement only. 13 / 8 = 1 unknown measurement. 13 & 4 = 4,
                    // so paired.
                    byte arrangementByte = (byte) (BleUtilities.convertByteToInt(advertisementByte) % 4);  //Convert byte 6 and 7 into decimal number, and then perform modulo by 4.
                    boolean isKnownMeasurementAvailable = false;
                    boolean isUnKnownMeasurementAvailable = false;
                    switch (arrangementByte) {

                        case 0:
                            isKnownMeasurementAvailable = false;
                            isUnKnownMeasurementAvailable = false;
                            break;
                        case 1:
                            isKnownMeasurementAvailable = true;
                            isUnKnownMeasurementAvailable = false;
                            break;
                        case 2:
                            isKnownMeasurementAvailable = false;
                            isUnKnownMeasurementAvailable = true;
                            break;
                        case 3:
                            isKnownMeasurementAvailable = true;
                            isUnKnownMeasurementAvailable = true;

                    }
                    // Integer division by 8 drops the low three bits, so the remaining high bits
                    // give the count: 13 yields 1, and 4 yields 0.
                    int numberOfUnknownMeasurements = BleUtilities.convertByteToInt(advertisementByte) / 8;
                    // Only bit 2 is kept. Any non-zero result marks the scale as paired: 13 & 4 =
                    // 4 gives true, and 18 & 4 = 0 gives false.
                    byte pairingByte = (byte) (advertisementByte & 4);
                    boolean isPaired = false;
                    if (pairingByte == 0) {
                        isPaired = false;
                    } else {
                        isPaired = true;
                    }
                    // The decoded summary is logged and also pushed to the content listener as
                    // display text.
                    String str;
                    str = "Known measurement on device : " + isKnownMeasurementAvailable;
                    str += "\nUnknown measurement on device : " + isUnKnownMeasurementAvailable;
                    str += "\nNo of unknown measurement on device : " + numberOfUnknownMeasurements;
                    str += "\nPairing Bit : " + isPaired;
                    log.debug(str);
                    Log.d(TAG, str);
                    if (mUpdateContentListener != null)
                        mUpdateContentListener.onUpdateContent(str);

                    // Fires for every scale with a service UUID list, including one just passed to
                    // connectDevice, together with the decoded flags and the result's signal
                    // strength.
                    if (mBleScaleCallbacks != null)
                        mBleScaleCallbacks.scaleFoundWithname(result.getDevice(), isTrustedDevice, isKnownMeasurementAvailable, isUnKnownMeasurementAvailable, numberOfUnknownMeasurements, isPaired, result.getRssi());
                } else {
                    Log.d(TAG, "serviceUUIDList is null");
                    log.debug("serviceUUIDList is null");
                }
            } else {
                // Each remaining list is tested independently, so a name present in two lists
                // fires both callbacks, in the order blood pressure, pulse oximeter, glucose,
                // activity, temperature.
                if (BleConstants.supportedBPDevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onBpDeviceFound(result.getDevice(), result.getRssi(), lstRecords);
                }
                if (BleConstants.supportedPODevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onPoDeviceFound(result.getDevice(), result.getRssi(), lstRecords);
                }
                if (BleConstants.supportedGlucoseDevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onGlucoseDeviceFound(result.getDevice(), result.getRssi(), lstRecords);
                }
                if (BleConstants.supportedActivityDevicesList.contains(deviceName)) {
                    // Activity names containing "ble" or "aw", in any letter case, are never
                    // reported, even when they are in the activity list. For example, "XY-BLE" is
                    // skipped.
                    if (!deviceName.toLowerCase().contains("ble") && !deviceName.toLowerCase().contains("aw")) {
                        if (mBleApiCallBacks != null)
                            mBleApiCallBacks.onAsDeviceFound(result.getDevice(), result.getRssi(), lstRecords);
                    }
                }
                if (BleConstants.supportedTemperatureDevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onTemperatureDeviceFound(bleDevice, result.getRssi(), lstRecords);
                }
            }
        }


        // A failed scan is only logged. Nothing here restarts scanning or notifies a callback.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            log.debug("onScanFailed-->errorCode : " + errorCode);
            Log.d(TAG, "onScanFailed-->errorCode :" + errorCode);
        }
    };
    /**
     * The two-byte value most recently queued for the scale's ffe1 write. onCharacteristicWrite
     * compares each written value with it to confirm the handshake.
     */
    private byte[] connectionData = null;
    /**
     * These static flags form the scale handshake. isCharactersticsWrite is set just before the
     * connection bytes are written, and isConnectionByteWrite is set when a write completes with
     * those same bytes. The next scale notification checks both flags and then clears them.
     */
    private static boolean isConnectionByteWrite = false;
    private static boolean isCharactersticsWrite = false;
    /**
     * Decoded at scan time and kept on the instance, because the scale parsers read it again when
     * notifications arrive after connecting.
     */
    private byte advertisementByte;
    /**
     * Counts pulse oximeter data notifications in the current batch. At 12 it returns to 0 and the
     * next batch is requested.
     */
    public int PORecordIndex = 0;
    /**
     * The accumulated pulse oximeter payload, grown by exactly 20 bytes per data notification. It
     * is reset to null when the time-write acknowledgement arrives, and on disconnect it is given
     * to getModelData when non-empty.
     */
    byte[] finalByteArray = null;
    /**
     * Filled by a successful characteristic read on a glucose device and passed into each
     * measurement parse. Until that read happens it stays an empty string.
     */
    private String gl50EvoSerialNumber = "";
    /**
     * Created only when a glucose device connects and no timer exists. invalidateGL50Timer is
     * called on disconnect and when a non-count response ends the transfer.
     */
    private Timer mGL50EvoTimer = null;
    private GL50EvoTimerTask mGL50EvoTimerTask = null;
    /**
     * mInitQueue is built by initGatt once the glucose services are confirmed. nextRequest takes
     * the next entry, first right after discovery or later after each glucose descriptor write, so
     * the requests run one at a time.
     */
    private boolean mInitInProgress;
    private Queue<Request> mInitQueue;
    /**
     * Scan handler for the older LeScanCallback API. It works from raw scan record bytes and does
     * not trim names, so a 16-character name must match the lists whole. It otherwise applies the
     * same scale decoding and device routing as mScanCallback.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            List<AdvertisementRecord> lstRecords = AdvertisementRecord.parseScanRecord(scanRecord);
            // The device's own name is preferred. Only when it is null does getDeviceName look in
            // the parsed advertisement records.
            String deviceName = device.getName();
            if (deviceName == null) {
                deviceName = getDeviceName(null, lstRecords);
            }
            log.debug("onLeScan-->device :" + deviceName + ", rssi : " + rssi + ","
                    + "scanRecord :" + Arrays.toString(scanRecord));
            Log.d(TAG, "onLeScan-->device :" + deviceName + ", rssi : " + rssi + ","
                    + "scanRecord :" + Arrays.toString(scanRecord));
            if (BleConstants.supportedScaleDevicesList.contains(deviceName)) {
                // Starting from an empty array means the UUID loops below simply run zero times
                // when no service list record is present.
                String[] serviceUUIDList = new String[0];
                String completeDeviceName = "";
                for (AdvertisementRecord advertisementRecord : lstRecords) {

                    // Record types 0x02 and 0x03 both go through getServiceUuid_16, so whichever
                    // of them comes last replaces the list. Type 0x09 supplies the complete name,
                    // which is only used for logging and display.
                    if (advertisementRecord.getType() == 0x03) {
                        serviceUUIDList = AdvertisementRecord.getServiceUuid_16(advertisementRecord);
                    } else if (advertisementRecord.getType() == 0x09) { //Complete name of device
                        completeDeviceName = AdvertisementRecord.getName(advertisementRecord);
                    } else if (advertisementRecord.getType() == 0x02) {
                        serviceUUIDList = AdvertisementRecord.getServiceUuid_16(advertisementRecord);
                    }
                }
                log.debug("Complete device name : " + completeDeviceName + "\nList of services : " + Arrays.toString(serviceUUIDList));
                Log.d(TAG, "Complete device name : " + completeDeviceName + "\nList of services : " + Arrays.toString(serviceUUIDList));
                if (mUpdateContentListener != null)
                    mUpdateContentListener.onUpdateContent("Complete device name : " + completeDeviceName + "\nList of services : " + Arrays.toString(serviceUUIDList));
                boolean isTrustedDevice = false;
                if(deviceName.equalsIgnoreCase("Obbetia GS485") || deviceName.equalsIgnoreCase("Obbetia BF710")){
                    for (int i = 0; i < serviceUUIDList.length; i++) {
                        String serviceUUID = serviceUUIDList[i];
                        // These UUID strings are tested at positions 0 to 3, where the scan-result
                        // path tests positions 4 to 7 of the full UUID text. A string starting
                        // "a5" passes its next two characters to getAdvertisementByte.
                        if (serviceUUID.charAt(0) == 'a' && serviceUUID.charAt(1) == '5') {
                            advertisementByte = ScaleUtilities.getAdvertisementByte(serviceUUID.charAt(2), serviceUUID.charAt(3));
                        }
                    }
                }
                else{
                    if (deviceName.equalsIgnoreCase("BF70") || deviceName.equalsIgnoreCase("SANITAS SBF70")){
                        for (int i = 0; i < serviceUUIDList.length; i++) {
                            String serviceUUID = serviceUUIDList[i];
                            if (serviceUUID.charAt(0) == 'a' && serviceUUID.charAt(1) == '5') {
                                advertisementByte = ScaleUtilities.getAdvertisementByte(serviceUUID.charAt(2), serviceUUID.charAt(3));
                            }
                        }
                        if (mBleApiCallBacks != null)
                            mBleApiCallBacks.onScaleDeviceFound(device, rssi, lstRecords);
                    }else {
                        if (mBleApiCallBacks != null)
                            mBleApiCallBacks.onScaleDeviceFound(device, rssi, lstRecords);

                        for (int i = 0; i < serviceUUIDList.length; i++) {
                            String serviceUUID = serviceUUIDList[i];
                            if (serviceUUID.charAt(0) == 'f' && serviceUUID.charAt(1) == 'e') {
                                advertisementByte = ScaleUtilities.getAdvertisementByte(serviceUUID.charAt(2), serviceUUID.charAt(3));
                            }
                        }
                        // The isTrustedDevice check uses the device's own name and address, not
                        // the possibly fallback deviceName. The auto-connect rule below is the
                        // same as in onScanResult: a byte of exactly 4 and fewer than 50 stored
                        // entries.
                        isTrustedDevice = BleUtilities.isTrustedDevice(mContext, device.getName(), device.getAddress());
                        Log.d(TAG, "Trusted Device: " + isTrustedDevice);
                        if (!isTrustedDevice) {
                            if (advertisementByte == 4) {
                                if (BleUtilities.getTrustedDeviceCount(mContext) < 50) {
                                    connectDevice(device);
                                } else {
                                    if (mBleScaleCallbacks != null)
                                        mBleScaleCallbacks.pairingCompletedForScale(device.getName(), device.getAddress(), 14);
                                }
                            }
                        }
                    }

                }


                Log.d(TAG, "Advertisement Byte->" + BleUtilities.convertByteToInt(advertisementByte));
                // Same decoding as in onScanResult. For example, 18 gives 18 % 4 = 2, so an
                // unknown measurement only. 18 / 8 = 2 unknown measurements. 18 & 4 = 0, so not
                // paired.
                byte arrangementByte = (byte) (BleUtilities.convertByteToInt(advertisementByte) % 4);  //Convert byte 6 and 7 into decimal number, and then perform modulo by 4.
                boolean isKnownMeasurementAvailable = false;
                boolean isUnKnownMeasurementAvailable = false;
                switch (arrangementByte) {

                    case 0:
                        isKnownMeasurementAvailable = false;
                        isUnKnownMeasurementAvailable = false;
                        break;
                    case 1:
                        isKnownMeasurementAvailable = true;
                        isUnKnownMeasurementAvailable = false;
                        break;
                    case 2:
                        isKnownMeasurementAvailable = false;
                        isUnKnownMeasurementAvailable = true;
                        break;
                    case 3:
                        isKnownMeasurementAvailable = true;
                        isUnKnownMeasurementAvailable = true;

                }
                int numberOfUnknownMeasurements = BleUtilities.convertByteToInt(advertisementByte) / 8;
                byte pairingByte = (byte) (advertisementByte & 4);
                boolean isPaired = false;
                if (pairingByte == 0) {
                    isPaired = false;
                } else {
                    isPaired = true;
                }
                String str;
                str = "Known measurement on device : " + isKnownMeasurementAvailable;
                str += "\nUnknown measurement on device : " + isUnKnownMeasurementAvailable;
                str += "\nNo of unknown measurement on device : " + numberOfUnknownMeasurements;
                str += "\nPairing Bit : " + isPaired;
                log.debug(str);
                Log.d(TAG, str);
                if (mUpdateContentListener != null)
                    mUpdateContentListener.onUpdateContent(str);


                if (mBleScaleCallbacks != null)
                    mBleScaleCallbacks.scaleFoundWithname(device, isTrustedDevice, isKnownMeasurementAvailable, isUnKnownMeasurementAvailable, numberOfUnknownMeasurements, isPaired, rssi);
            } else {
                // In this path activity names are checked first, then blood pressure, glucose,
                // pulse oximeter and temperature. Each list fires its own callback when it
                // matches.
                if (BleConstants.supportedActivityDevicesList.contains(deviceName)) {
                    if (!deviceName.toLowerCase().contains("ble") && !deviceName.toLowerCase().contains("aw")) {
                        if (mBleApiCallBacks != null)
                            mBleApiCallBacks.onAsDeviceFound(device, rssi, lstRecords);
                    }
                }
                if (BleConstants.supportedBPDevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onBpDeviceFound(device, rssi, lstRecords);
                }
                if (BleConstants.supportedGlucoseDevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onGlucoseDeviceFound(device, rssi, lstRecords);
                }
                if (BleConstants.supportedPODevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onPoDeviceFound(device, rssi, lstRecords);
                }
                if (BleConstants.supportedTemperatureDevicesList.contains(deviceName)) {
                    if (mBleApiCallBacks != null)
                        mBleApiCallBacks.onTemperatureDeviceFound(device, rssi, lstRecords);
                }
            }

        }
    };

    /**
     * The checks run in order. A missing LE feature throws BleNotSupportedException; a null or
     * disabled adapter throws BleNotEnableException. The three lists are stored in static
     * BleConstants fields by reference, replacing those set by any earlier instance. The glucose,
     * pulse oximeter and temperature lists are not set here.
     */
    public BluetoothLeApi(Context mContext, ArrayList<String> supportedScaleDevicesList, ArrayList<String> supportedBPDevicesList, ArrayList<String> supportedActivityDevicesList) throws BleNotEnableException, BleNotSupportedException {
        this.mContext = mContext;
        if (!this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotSupportedException("Ble is not supported by this device.");
        }
        BluetoothManager mBluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            throw new BleNotEnableException("Bluetooth is not enabled.");
        }
        if (!mBluetoothAdapter.isEnabled())
            throw new BleNotEnableException("Bluetooth is not enabled.");
        BleConstants.supportedScaleDevicesList = supportedScaleDevicesList;
        BleConstants.supportedBPDevicesList = supportedBPDevicesList;
        BleConstants.supportedActivityDevicesList = supportedActivityDevicesList;
        // new Handler() binds to the calling thread's Looper. The constructor must therefore run
        // on a thread that has one, such as the main thread, or Android throws. Delayed glucose
        // discovery and the scale writes are posted through it.
        mHandler = new Handler();
    }

    /**
     * Only incremented and written to the log while connecting and discovering; no logic reads it.
     */
    int counter = 0;
    /**
     * Counts forceConnect retries after status 133. Values 0 to 3 allow a retry, so at most four
     * are made before the code only logs. It is reset on a successful connection, on other
     * failures and on disconnect.
     */
    int flagForReConnect = 0;

    /**
     * Handles bond-state broadcasts only for the current connection. The broadcast device's
     * address must equal the address of mBluetoothGatt's device, and that device must report a
     * name; every other broadcast is ignored.
     */
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            log.debug("Inside BroadcastReceiver : ");

            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getName() != null) {
                if (device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                    // An absent extra yields -1, which falls to the default case and does nothing.
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    log.debug("[Broadcast] Action received: " + BluetoothDevice.ACTION_BOND_STATE_CHANGED + ", bond state changed to: " + bondStateToString(bondState) + " (" + bondState + ")");
                    log.debug("Bond state changed for: " + device.getName() + " new state: " + bondState + " previous: " + previousBondState);

                    switch (bondState) {

                        case BluetoothDevice.BOND_BONDING:
                            log.debug("Bonding required");
                            Log.d(TAG, "Bonding required");

                            break;
                        // On BOND_BONDED only the first matching branch runs. A glucose device is
                        // told it is bonded and services are discovered again, which completes the
                        // discovery that the delayed post skips while bonding is in progress. For
                        // blood pressure, only three listed names get the callback; any other
                        // blood pressure name falls through to the later tests.
                        case BluetoothDevice.BOND_BONDED:
                            Log.d(TAG, "Device bonded");
                            log.debug("Device bonded");
                            if (mBluetoothGatt != null && BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                                if (mBleGlucoseCallbacks != null)
                                    mBleGlucoseCallbacks.onGlucoseDeviceBonded();
                                Log.d(TAG, "Discovering Services...");
                                Log.d(TAG, "gatt.discoverServices()");
                                log.debug("Discovering Services...");
                                mBluetoothGatt.discoverServices();
                            } else if (mBluetoothGatt != null && BleConstants.supportedPODevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                                shouldNotifyOnBondNonePo = false;
                                if (mBlePulseOximeterCallBacks != null) {
                                    log.debug(TAG + " BroadcastReceiver -> BOND_BONDED PULSE : Device bonded : bondState : " + bondState);
                                    mBlePulseOximeterCallBacks.onPulseOxiDeviceBonded();
                                }
                            } else if (mBluetoothGatt != null && BleConstants.supportedBPDevicesList.contains(mBluetoothGatt.getDevice().getName())
                                    && ("BM76".equalsIgnoreCase(mBluetoothGatt.getDevice().getName()) || "SBM67".equalsIgnoreCase(mBluetoothGatt.getDevice().getName()) || "BM81".equalsIgnoreCase(mBluetoothGatt.getDevice().getName()))) {
                                shouldNotifyOnBondNoneBp = false;
                                log.debug(TAG + " BroadcastReceiver -> BOND_BONDED BLOODPRESSURE : mBleBloodPressureCallbacks:" + mBleBloodPressureCallbacks + ",  Device bonded : bondState : " + bondState);
                                if (mBleBloodPressureCallbacks != null)
                                    mBleBloodPressureCallbacks.onBloodPressureDeviecBonded(mBluetoothGatt.getDevice().getName());
                            } else if (mBluetoothGatt != null && BleConstants.supportedTemperatureDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                                shouldNotifyOnBondNoneTemp = false;
                                if (mBleTemperatureCallbacks != null) {
                                    log.debug(TAG + " BroadcastReceiver -> BOND_BONDED TEMPERATURE : Device bonded : bondState : " + bondState);
                                    mBleTemperatureCallbacks.onTemperatureDeviceBonded();
                                }
                            } else if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && BleConstants.supportedActivityDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                                shouldNotifyOnBondNoneActivity = false;
                            } else if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                                shouldNotifyOnBondNoneScale = false;
                            }
                            break;

                        // On BOND_NONE the alert is raised at most once per raised flag set,
                        // because all five flags are cleared right after, whether or not the alert
                        // ran.
                        case BluetoothDevice.BOND_NONE:
                            log.debug(TAG + " BroadcastReceiver -> BOND_NONE");
                            if (mBluetoothGatt != null) {

                                log.debug(TAG + " BluetoothDevice.BOND_NONE : mBluetoothGatt.getDevice() : " + (mBluetoothGatt.getDevice() != null ? mBluetoothGatt.getDevice().getName() : ": null"));
                                log.debug(TAG + " BluetoothDevice.BOND_NONE: shouldNotifyOnBondNoneBp: " + shouldNotifyOnBondNoneBp + " : shouldNotifyOnBondNoneActivity : " + shouldNotifyOnBondNoneActivity + " : shouldNotifyOnBondNoneScale : " + shouldNotifyOnBondNoneScale + " : shouldNotifyOnBondNoneTemp : " + shouldNotifyOnBondNoneTemp + " : shouldNotifyOnBondNonePo : " + shouldNotifyOnBondNonePo);
                                if ((shouldNotifyOnBondNoneBp || shouldNotifyOnBondNoneActivity || shouldNotifyOnBondNoneScale || shouldNotifyOnBondNoneTemp || shouldNotifyOnBondNonePo)
                                        && mBluetoothGatt.getDevice() != null) {
                                    BleUtilities.alertOnBondNone(mContext, mBluetoothGatt.getDevice(), log);
                                } else {
                                    log.error(TAG + " : mBluetoothGatt.getDevice() is NULL : ");
                                }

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

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery,
     * receiving indication, etc
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log.debug("onConnectionStateChange-->status :" + status + ", newState :" + newState);
            Log.d(TAG, "onConnectionStateChange-->status :" + status + ", newState :" + newState);
            // Storing the reporting gatt first means all code below, including the status-133
            // retry, works on the connection that raised this event.
            mBluetoothGatt = gatt;

            // After a successful connect, the device is checked against BluetoothManager's list of
            // connected GATT devices by both name and address. The loop writes 0 on each mismatch
            // and 1 on a match, then stops. For a list [other, this], the value goes 0 then 1. An
            // empty list or a missing name or address gives 0.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                flagForReConnect = 0;
                BleConstants.mIsDeviceConnected = true;
                Log.d(TAG, "Device connected : " + mBluetoothGatt.getDevice().getName());
                // Check whether this device is among the currently connected GATT devices
                BluetoothManager btMgr = null;
                btMgr = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                List<BluetoothDevice> connectedDevices = btMgr.getConnectedDevices(BluetoothGatt.GATT);
                if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getName() != null && mBluetoothGatt.getDevice().getAddress() != null) {
                    if (connectedDevices.size() > 0) {
                        for (BluetoothDevice device : connectedDevices) {
                            if (mBluetoothGatt.getDevice().getName().equals(device.getName()) && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                                BleConstants.connectedDevices = 1;
                                counter++;
                                Log.e("TAG", "DeviceFound " + counter);
                                break;
                            } else {
                                BleConstants.connectedDevices = 0;
                            }
                        }
                    } else {
                        BleConstants.connectedDevices = 0;
                    }
                } else {
                    BleConstants.connectedDevices = 0;
                }
                Log.d(TAG, "onConnectionStateChange-->STATE_CONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                Log.d(TAG, "onConnectionStateChange-->STATE_CONNECTED-->connectedDevices : " + BleConstants.connectedDevices);

                log.debug("onConnectionStateChange-->STATE_CONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                log.debug("onConnectionStateChange-->STATE_CONNECTED-->connectedDevices : " + BleConstants.connectedDevices);
                // The per-type connect steps run only when mBleApiCallBacks is set. A list entry
                // matches when it starts with the device name, so an entry "ABC12" matches a
                // device named "ABC". Each list stops at its first match, and every list is
                // checked.
                if (mBleApiCallBacks != null) {
                    for (String deviceName : BleConstants.supportedBPDevicesList) {
                        if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                            // The blood pressure list is emptied here, so measurements from a
                            // previous session are not passed to the next disconnect report.
                            bloodPressureMeasurements.clear();
                            BleConstants.mIsBPDeviceConnected = true;
                            mBleApiCallBacks.onBpDeviceConnected(mBluetoothGatt.getDevice());
                            break;
                        }
                    }
                    for (String deviceName : BleConstants.supportedPODevicesList) {
                        if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                            BleConstants.mIsPO60DeviceConnected = true;
                            mBleApiCallBacks.onPoDeviceConnected(mBluetoothGatt.getDevice());
                            mBluetoothGatt.discoverServices();
                            break;
                        }
                    }
                    for (String deviceName : BleConstants.supportedActivityDevicesList) {
                        if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                            BleConstants.mIsAS80Connected = true;
                            // Both activity paging cursors restart at 0 for each new connection.
                            mActivityStepDaysCounter = 0;
                            mActivitySleepDaysCounter = 0;
                            mBleApiCallBacks.onAsDeviceConnected(mBluetoothGatt.getDevice());
                            break;
                        }
                    }
                    for (String deviceName : BleConstants.supportedGlucoseDevicesList) {
                        if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                            glucoseMeasurementsList.clear();
                            glucoseMeasurementContextMap.clear();
                            BleConstants.mIsGlucoseDeviceConnected = true;
                            // isFirstTime is raised here and lowered on disconnect.
                            isFirstTime = true;
                            mBleApiCallBacks.onGlucoseDeviceConnected(mBluetoothGatt.getDevice());
                            counter++;
                            Log.e("TAG", "DeviceFound Supported Glucose Device List " + counter);

                            // The timer is created only when none exists. It first fires after 500
                            // ms and then every 400 ms until invalidateGL50Timer is called.
                            if (mGL50EvoTimer == null) {
                                mGL50EvoTimer = new Timer();
                                mGL50EvoTimerTask = new GL50EvoTimerTask();
                                mGL50EvoTimer.scheduleAtFixedRate(mGL50EvoTimerTask, 500, 400);
                                counter++;
                                Log.e("TAG", "DeviceFound Timer " + counter);
                            }
                            break;
                        }
                    }
                    for (String deviceName : BleConstants.supportedTemperatureDevicesList) {
                        if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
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

                // A scale is kept only when the system's connected-device list confirmed it
                // (connectedDevices is 1). Otherwise both references are closed and cleared. If
                // confirmed, the scale is marked connected and service discovery starts.
                if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                    if (BleConstants.connectedDevices == 0) {
                        gatt.disconnect();
                        gatt.close();
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    } else {
                        BleConstants.mIsScaleConnected = true;
                        mBluetoothGatt.discoverServices();
                    }
                } else if (BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())) {

                    // Glucose discovery waits 600 ms. It then runs only if the connection still
                    // exists and the device is not bonding. When bonding is in progress, the
                    // BOND_BONDED branch of the bond receiver starts discovery instead.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBluetoothGatt != null) {

                                if ((mBluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING)) {
                                    Log.d(TAG, "Discovering Services...");
                                    Log.d(TAG, "gatt.discoverServices()");

                                    mBluetoothGatt.discoverServices();
                                    counter++;
                                    Log.e("TAG", "DeviceFound Handler " + counter);

                                }
                            }
                        }
                    }, 600);

                } else {
                    mBluetoothGatt.discoverServices();
                }
            } else if (status == 133)
            {
                shouldNotifyOnBondNoneBp = false;
                shouldNotifyOnBondNoneActivity = false;
                shouldNotifyOnBondNoneScale = false;
                shouldNotifyOnBondNonePo = false;
                shouldNotifyOnBondNoneTemp = false;
                BleConstants.mIsTemperatureDeviceConnected = false;
                if (flagForReConnect < 4) {
                    forceConnect(mBluetoothGatt.getDevice());
                    flagForReConnect++;
                    log.debug("flagForReConnect : " + flagForReConnect);
                } else {
                    log.debug("limit exceed for flagForReConnect : " + flagForReConnect);
                }
            } else if (newState != 0) {
                flagForReConnect = 0;
                Log.d(TAG, "command not write successfully.");
                gatt.disconnect();
                gatt.close();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            } else {
                // On disconnect every per-type connected flag is cleared before the system
                // connected list is checked again, using the same name-and-address match as on
                // connect.
                flagForReConnect = 0;
                BleConstants.mIsAllInfoReceived = false;
                BleConstants.mIsDeviceConnected = false;
                BleConstants.mIsScaleConnected = false;
                BleConstants.mIsBPDeviceConnected = false;
                BleConstants.mIsPO60DeviceConnected = false;
                BleConstants.mIsAS80Connected = false;
                BleConstants.mIsGlucoseDeviceConnected = false;
                BleConstants.mIsTemperatureDeviceConnected = false;
                BluetoothManager btMgr = null;
                btMgr = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                List<BluetoothDevice> connectedDevices = btMgr.getConnectedDevices(BluetoothGatt.GATT);
                if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getName() != null && mBluetoothGatt.getDevice().getAddress() != null) {
                    if (connectedDevices.size() > 0) {
                        for (BluetoothDevice device : connectedDevices) {
                            if (mBluetoothGatt.getDevice().getName().equals(device.getName()) && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                                BleConstants.connectedDevices = 1;
                                break;
                            } else {
                                BleConstants.connectedDevices = 0;
                            }
                        }
                    } else {
                        BleConstants.connectedDevices = 0;
                    }
                } else {
                    BleConstants.connectedDevices = 0;
                }
                Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->connectedDevices : " + BleConstants.connectedDevices);

                log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
                log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->connectedDevices : " + BleConstants.connectedDevices);

                // If the system still lists the device, both arms run the same steps. They report
                // per-type disconnects, disable the adapter, block this callback thread for one
                // second, then give the adapter to onEnableBluetooth.
                if (BleConstants.connectedDevices > 0) {
                    boolean isEnable = mBluetoothAdapter.isEnabled();
                    Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->isEnabled : " + isEnable);
                    log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->isEnabled : " + isEnable);
                    if (isEnable) {
                        BleConstants.mIsScaleConnected = false;

                        // Scales receive didDisconnect with code 9, and only when
                        // mBleScaleCallbacks is set and the name is in the scale list.
                        if (mBleScaleCallbacks != null)
                            if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName()))
                                mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);


                        if (mBleApiCallBacks != null) {
                            for (String deviceName : BleConstants.supportedBPDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsBPDeviceConnected = false;
                                    mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedActivityDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    mActivityStepDaysCounter = 0;
                                    mActivitySleepDaysCounter = 0;
                                    BleConstants.mIsAS80Connected = false;
                                    stopTimer();
                                    mBleApiCallBacks.onAsDeviceDisconnected();
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedGlucoseDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    // The glucose timer is stopped. If any measurements were
                                    // collected, they are flushed as an incomplete transfer (last
                                    // argument false) before onGlucoseDeviceDisconnected.
                                    invalidateGL50Timer();
                                    BleConstants.mIsGlucoseDeviceConnected = false;
                                    isFirstTime = false;
                                    if (mBleGlucoseCallbacks != null)
                                        if (glucoseMeasurementsList.size() > 0) {
                                            mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
                                        }
                                    mBleApiCallBacks.onGlucoseDeviceDisconnected();
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedPODevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsPO60DeviceConnected = false;
                                    // If pulse oximeter bytes were gathered, their getModelData
                                    // result is passed; otherwise null is passed.
                                    PulseOximeterUtilities pulseOximeterUtilities = new PulseOximeterUtilities();
                                    if (finalByteArray != null && finalByteArray.length > 0)
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), pulseOximeterUtilities.getModelData(finalByteArray));
                                    else
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedTemperatureDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsTemperatureDeviceConnected = false;
                                    new TemperatureUtilities(BluetoothLeApi.this);
                                    // Temperature readings go out only when the list is non-empty;
                                    // otherwise null is passed.
                                    if (temperatureMeasurements != null && temperatureMeasurements.size() > 0)
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), temperatureMeasurements);
                                    else
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    break;
                                }
                            }
                        }
                        // Disabling the adapter, sleeping one second on the callback thread, and
                        // then calling onEnableBluetooth leaves it to the listener to act on the
                        // adapter after this disconnect.
                        mBluetoothAdapter.disable();
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        if (mBleApiCallBacks != null)
                            mBleApiCallBacks.onEnableBluetooth(mBluetoothAdapter);
                    }
                    else
                    {
                        BleConstants.mIsScaleConnected = false;

                        if (mBleScaleCallbacks != null)
                            if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName()))
                                mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);


                        if (mBleApiCallBacks != null) {
                            for (String deviceName : BleConstants.supportedBPDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsBPDeviceConnected = false;
                                    mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedActivityDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    mActivityStepDaysCounter = 0;
                                    mActivitySleepDaysCounter = 0;
                                    BleConstants.mIsAS80Connected = false;
                                    stopTimer();
                                    mBleApiCallBacks.onAsDeviceDisconnected();
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedGlucoseDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsGlucoseDeviceConnected = false;
                                    isFirstTime = false;
                                    if (mBleGlucoseCallbacks != null)
                                        if (glucoseMeasurementsList.size() > 0) {
                                            mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
                                        }
                                    invalidateGL50Timer();
                                    mBleApiCallBacks.onGlucoseDeviceDisconnected();
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedPODevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsPO60DeviceConnected = false;
                                    PulseOximeterUtilities pulseOximeterUtilities = new PulseOximeterUtilities();
                                    if (finalByteArray != null && finalByteArray.length > 0)
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), pulseOximeterUtilities.getModelData(finalByteArray));
                                    else
                                        mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    break;
                                }
                            }
                            for (String deviceName : BleConstants.supportedTemperatureDevicesList) {
                                if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                    BleConstants.mIsTemperatureDeviceConnected = false;
                                    new TemperatureUtilities(BluetoothLeApi.this);
                                    if (temperatureMeasurements != null && temperatureMeasurements.size() > 0)
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), temperatureMeasurements);
                                    else
                                        mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                    break;
                                }
                            }
                        }
                        mBluetoothAdapter.disable();
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
                        if (mBleApiCallBacks != null)
                            mBleApiCallBacks.onEnableBluetooth(mBluetoothAdapter);

                    }
                } else {
                    // If the system no longer lists the device, the same per-type disconnect
                    // reports run, but the adapter is left untouched.
                    BleConstants.mIsScaleConnected = false;
                    Log.d(TAG, "Device disconnected : " + mBluetoothGatt.getDevice());
                    if (mBleScaleCallbacks != null)
                        if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName()))
                            mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);
                    if (mBleApiCallBacks != null) {
                        for (String deviceName : BleConstants.supportedBPDevicesList) {
                            if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsBPDeviceConnected = false;
                                mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
                                break;
                            }
                        }
                        for (String deviceName : BleConstants.supportedActivityDevicesList) {
                            if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsAS80Connected = false;
                                mActivityStepDaysCounter = 0;
                                mActivitySleepDaysCounter = 0;
                                stopTimer();
                                mBleApiCallBacks.onAsDeviceDisconnected();
                                break;
                            }
                        }
                        for (String deviceName : BleConstants.supportedGlucoseDevicesList) {
                            if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsGlucoseDeviceConnected = false;
                                isFirstTime = false;
                                if (mBleGlucoseCallbacks != null)
                                    if (glucoseMeasurementsList.size() > 0) {
                                        mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
                                    }
                                invalidateGL50Timer();
                                mBleApiCallBacks.onGlucoseDeviceDisconnected();
                                break;
                            }
                        }
                        for (String deviceName : BleConstants.supportedPODevicesList) {
                            if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsPO60DeviceConnected = false;
                                PulseOximeterUtilities pulseOximeterUtilities = new PulseOximeterUtilities();
                                if (finalByteArray != null && finalByteArray.length > 0)
                                    mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), pulseOximeterUtilities.getModelData(finalByteArray));
                                else
                                    mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                break;
                            }
                        }
                        for (String deviceName : BleConstants.supportedTemperatureDevicesList) {
                            if (deviceName.startsWith(mBluetoothGatt.getDevice().getName())) {
                                BleConstants.mIsTemperatureDeviceConnected = false;
                                new TemperatureUtilities(BluetoothLeApi.this);
                                if (temperatureMeasurements != null && temperatureMeasurements.size() > 0)
                                    mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), temperatureMeasurements);
                                else
                                    mBleApiCallBacks.onTemperatureDeviceDisconnected(mBluetoothGatt.getDevice(), null);
                                break;
                            }
                        }
                    }
                }

                // Every disconnect path ends by closing the reporting gatt and clearing
                // mBluetoothGatt, so the next connection starts without a stale reference.
                if (mUpdateContentListener != null)
                    mUpdateContentListener.onUpdateContent("Device Disconnected.");
                //close the Gatt
                gatt.disconnect();
                gatt.close();

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }

            }
        }

        // Runs once discoverServices completes. Glucose devices build the request queue, and every
        // other type goes to findSupportedGattServicesWithCharacteristics. A failure tears down
        // the connection for whichever device type matches.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log.debug("onServicesDiscovered-->status : " + status);
            mBluetoothGatt = gatt;
            // this will get called after the client initiates a mBluetoothGatt.discoverServices() call
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log.debug("onServiceDiscovered with status : Success");
                Log.d(TAG, "onServiceDiscovered : Success");

                if (BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
                    // If the required glucose service is absent, nothing further happens on this
                    // connection.
                    if (isRequiredServiceSupported(gatt)) {
                        Log.d(TAG, "Primary services found.");
                        mInitInProgress = true;

                        mInitQueue = initGatt();
                        counter++;
                        Log.e("TAG", "DeviceFound initGatt() " + counter);
                        // When ensureServiceChangedEnabled returns false, nextRequest starts the
                        // queue at once. Otherwise the first request waits for onDescriptorWrite,
                        // whose glucose branch calls nextRequest.
                        if (!ensureServiceChangedEnabled(gatt))
                            nextRequest();
                    }
                } else {
                    findSupportedGattServicesWithCharacteristics();
                }
            } else {
                log.debug("onServiceDiscovered with status : Fail");
                Log.d(TAG, "onServiceDiscovered : " + "Fail");
                // A failed discovery first marks nothing as connected. The per-type teardown that
                // follows runs only when mBleApiCallBacks is set, and scales also need
                // mBleScaleCallbacks, which leads to forceDisconnect instead of disconnectDevice.
                BleConstants.connectedDevices = 0;

                if (mBleApiCallBacks != null) {
                    if (mBleScaleCallbacks != null)
                        if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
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
                    for (String name : BleConstants.supportedPODevicesList) {
                        if (name.startsWith(gatt.getDevice().getName())) {
                            BleConstants.mIsPO60DeviceConnected = false;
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
                if (mUpdateContentListener != null) {
                    mUpdateContentListener.onUpdateContent("Disconvering service failed.");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            log.debug("onCharacteristicChanged-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") +
                    " --> Value : " + Arrays.toString(characteristic.getValue()));
            Log.d(TAG, "onCharacteristicChanged-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") +
                    " --> Value : " + Arrays.toString(characteristic.getValue()));

            // Notifications are routed by exact membership of the device name in the lists. Only
            // the first matching branch runs: scale, activity, blood pressure, glucose, pulse
            // oximeter, then temperature.
            if (BleConstants.supportedScaleDevicesList.contains(gatt.getDevice().getName())) {
                if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    byte[] scaleData = characteristic.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("\nRecieved data length : " + scaleData.length);
                    stringBuilder.append("\nValues : ");
                    for (int i = 0; i < scaleData.length; i++) {
                        stringBuilder.append(String.format("%X, ", scaleData[i]));
                    }
                    Log.d(TAG, stringBuilder.toString());

                    // Handshake check. If the connection bytes were being written but no write
                    // with those bytes was confirmed, the flags are cleared, the same bytes are
                    // written again to ffe1 after 100 ms, and this notification is not parsed. A
                    // confirmed write clears the flags and parsing continues.
                    if (isCharactersticsWrite) {
                        if (!isConnectionByteWrite) {
                            isCharactersticsWrite = false;
                            isConnectionByteWrite = false;
                            // The connection bytes were not confirmed yet, write them again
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
                    isCharactersticsWrite = false;
                    isConnectionByteWrite = false;
                    // The scale parser is created on first use and then reused for the rest of the
                    // instance's life.
                    if (mScaleUtilities == null)
                        mScaleUtilities = new ScaleUtilities(BluetoothLeApi.this, mUpdateContentListener, mBleScaleCallbacks);

                    // The four named models use parseDataForGS485. Once
                    // BleConstants.mIsAllInfoReceived is set, the scale status timer is stopped
                    // before parsing. Both parsers receive the advertisement byte decoded at scan
                    // time.
                    if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") || gatt.getDevice().getName().equalsIgnoreCase("BF70") || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {

                        if (BleConstants.mIsAllInfoReceived) {
                            scaleStatusFlag = false;
                            stopScaleTimer();
                        }
                        mScaleUtilities.parseDataForGS485(gatt, scaleData, advertisementByte);
                    } else {
                        mScaleUtilities.parseData(gatt, scaleData, advertisementByte);
                    }
                }
            } else if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                for (String deviceName : BleConstants.supportedActivityDevicesList) {
                    if (deviceName.startsWith(gatt.getDevice().getName())) {
                        if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000")) {
                            if (!ignoreFirstNotification) {
                                stopTimer();
                                parseActivitySensorData(characteristic);
                                // Step history is read one index per notification. With noOfStep 3
                                // and a cursor at 0, indexes 1, 2 and 3 are read; the fourth
                                // notification finds the cursor no longer below 3 and ends paging.
                                if (historyStepDataTaskRunning) {
                                    stepStatusFlag = false;
                                    if (mActivityStepDaysCounter < mActivitySensorUtilities.noOfStep) {
                                        mActivityStepDaysCounter++;
                                        readHistoryStepData(mActivityStepDaysCounter);
                                    } else {
                                        if (historyStepDataTaskRunning) {
                                            historyStepDataTaskRunning = false;
                                            mActivityStepDaysCounter = 0;
                                        }
                                    }
                                } else if (historySleepDataTaskRunning) {
                                    sleepStatusFlag = false;
                                    // Sleep history advances 18 per notification and reports
                                    // progress as a percentage. With noOfSleep 36, the cursor
                                    // becomes 18, the code reports 50 and reads from 18. Next it
                                    // becomes 36, which is not below 36, so it reports 100 and
                                    // stops.
                                    mActivitySleepDaysCounter = mActivitySleepDaysCounter + 18;
                                    if (mActivitySleepDaysCounter < mActivitySensorUtilities.noOfSleep) {
                                        mBleActivitySensorCallBacks.onUpdateSleepDataTransferDetails(mActivitySleepDaysCounter / (float) mActivitySensorUtilities.noOfSleep * 100);
                                        readHistorySleepData(mActivitySleepDaysCounter);
                                    } else {
                                        if (historySleepDataTaskRunning) {
                                            mBleActivitySensorCallBacks.onUpdateSleepDataTransferDetails(mActivitySleepDaysCounter / (float) mActivitySensorUtilities.noOfSleep * 100);
                                            historySleepDataTaskRunning = false;
                                            mActivitySleepDaysCounter = 0;
                                        }
                                    }
                                }
                            } else {
                                ignoreFirstNotification = false;
                            }
                        }
                    }
                }
            } else if (BleConstants.supportedBPDevicesList.contains(gatt.getDevice().getName())) {
                // The parser is chosen by the matching list entry's name, not by the device name.
                // An entry matches when it starts with the device name, and names without a
                // dedicated parser use parseData.
                for (String deviceName : BleConstants.supportedBPDevicesList) {
                    if (deviceName.startsWith(gatt.getDevice().getName())) {
                        byte[] measurementData = characteristic.getValue();
                        if (mBloodPressureUtilities == null)
                            mBloodPressureUtilities = new BloodPressureUtilities(BluetoothLeApi.this);
                        if (deviceName.equalsIgnoreCase("BC57") || deviceName.equalsIgnoreCase("BM67") || deviceName.equalsIgnoreCase("SBM67")) {
                            mBloodPressureUtilities.parseDataForSBM67(gatt, measurementData);
                        } else if (deviceName.equalsIgnoreCase("BM76")) {
                            mBloodPressureUtilities.parseDataForBM76(gatt, measurementData);
                        } else if (deviceName.equalsIgnoreCase("Sanitas SBM37") || deviceName.equalsIgnoreCase("BM57")) {
                            mBloodPressureUtilities.parseDataForSBM37(gatt, measurementData);
                        } else if (deviceName.equalsIgnoreCase("SBC53") || deviceName.equalsIgnoreCase("BC85") || deviceName.equalsIgnoreCase("BM77")) {
                            mBloodPressureUtilities.parseDataForSBC53(gatt, measurementData);
                        } else if (deviceName.equalsIgnoreCase("BM81")) {
                            mBloodPressureUtilities.parseDataForBM81(gatt, measurementData);
                        } else {
                            mBloodPressureUtilities.parseData(gatt, measurementData);
                        }
                    }
                }
            } else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {

                Log.d(TAG, "characteristic.getUuid():- " + characteristic.getUuid() + " RACP_CHARACTERISTIC:- " + RACP_CHARACTERISTIC);
                // The first byte is the op code. For 5, the 16-bit count at offset 2 is reported.
                // Any other op code is treated as the end of the transfer: the timer stops and the
                // maps are delivered with the last argument set to true.
                if (characteristic.getUuid().equals(RACP_CHARACTERISTIC)) {
                    int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    Log.d(TAG, "opCode:- " + opCode + " OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE:- 5");
                    if (opCode == 5) {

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
                    byte[] glucoseData = characteristic.getValue();

                    if (mGlucoseUtilities == null)
                        mGlucoseUtilities = new GlucoseUtilities(BluetoothLeApi.this);

                    mGlucoseUtilities.parseGlucoseMeasurementData(gatt, glucoseData, gl50EvoSerialNumber);
                } else if (characteristic.getUuid().toString().equals("00002a34-0000-1000-8000-00805f9b34fb")) {
                    byte[] glucoseData = characteristic.getValue();

                    if (mGlucoseUtilities == null)
                        mGlucoseUtilities = new GlucoseUtilities(BluetoothLeApi.this);

                    mGlucoseUtilities.parseGlucoseMeasurementContextData(gatt, glucoseData);
                }


            } else if (BleConstants.supportedPODevicesList.contains(gatt.getDevice().getName())) {

                if (characteristic.getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb")) {
                    byte[] glucoseData = characteristic.getValue();
                    // In getMeasurementDataPO60 mode, a notification starting F3 00 is logged as a
                    // time-write success. The buffer is reset and data is requested. Shorter or
                    // other notifications in that mode are ignored.
                    if (po60Options.equals(PO60Options.getMeasurementDataPO60) && glucoseData.length > 1 && glucoseData[0] == (byte) 0xF3 && glucoseData[1] == (byte) 0x00) {
                        Log.e("PO60 WRITE TIME", "WRITE TIME SUCCESS");
                        finalByteArray = null;
                        getMeasurementDataPO60();
                    } else if (po60Options.equals(PO60Options.getNextMeasuremenDataPO60)) {

                        // Each data notification fills a zero-initialised 20-byte slot, truncating
                        // longer values. A 14-byte notification adds 14 bytes and 6 zeros, and the
                        // buffer grows from 0 to 20 to 40 bytes.
                        PORecordIndex++;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("\nread Recieved data length : " + glucoseData.length);
                        stringBuilder.append("\nread Values : ");
                        byte[] finalArray = new byte[20];
                        for (int i = 0; i < glucoseData.length; i++) {
                            stringBuilder.append(String.format("%X, ", glucoseData[i]));
                            if (i < finalArray.length)
                                finalArray[i] = (byte) glucoseData[i];
                        }
                        Log.e("read Stringbuilder data", stringBuilder.toString());
                        if (finalByteArray == null) {
                            finalByteArray = finalArray;
                        } else {
                            //INCREASE THE SIZE BY 20.
                            byte[] temp = new byte[finalByteArray.length + 20];
                            System.arraycopy(finalByteArray, 0, temp, 0, finalByteArray.length);
                            System.arraycopy(finalArray, 0, temp, finalByteArray.length, 20);
                            finalByteArray = temp;
                        }
                        Log.e("finalbytearrayfinal", "finalbytearrayfinal" + BleUtilities.convertHexByteArrayToString(finalByteArray));
                        Log.e("sizeFinal", String.valueOf(finalByteArray.length));

                        StringBuilder builder = new StringBuilder();
                        for (byte b : glucoseData)
                            builder.append(String.format("%02X ", b));
                        String output = builder.toString();

                        // The hex text joins bytes as "%02X ", so "E9 4" matches a byte E9
                        // followed by any byte from 40 to 4F. That pattern triggers
                        // disconnectDevice.
                        if (output != null && output.contains("E9 4")) {
                            //DISCONNECT
                            disconnectDevice();
                        }
                        // After 12 data notifications the index restarts and the next batch is
                        // requested.
                        if (PORecordIndex == 12) {
                            PORecordIndex = 0;
                            getNextMeasuremenDataPO60();
                        }
                    }
                    Log.d("onCharacteristicsChanged", "onCharacteristicChanged | Device Name : " + gatt.getDevice().getName() + "  |  AllInfoReceived : " + BleConstants.mIsAllInfoReceived);

                }
            } else if (BleConstants.supportedTemperatureDevicesList.contains(gatt.getDevice().getName())) {
                for (String deviceName : BleConstants.supportedTemperatureDevicesList) {
                    if (deviceName.startsWith(gatt.getDevice().getName())) {
                        byte[] measurementData = characteristic.getValue();
                        if (mTemperatureUtilities == null)
                            mTemperatureUtilities = new TemperatureUtilities(BluetoothLeApi.this);
                        // Only the one named list entry has a parser. Other temperature names
                        // still create the utility object but leave the data unparsed.
                        if (deviceName.equalsIgnoreCase("FT95")) {
                            mTemperatureUtilities.parseFT95Data(gatt, measurementData);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.debug("onCharacteristicWrite-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") +
                    ", status :" + status);
            Log.d(TAG, "onCharacteristicWrite-->characteristic :" + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") +
                    ", status :" + status + "Data : " + Arrays.toString(characteristic.getValue()));
            boolean isWriteSucess = (status == BluetoothGatt.GATT_SUCCESS);

            Log.d(TAG, "CharacteristicWrite with status : " + isWriteSucess);
            Log.d(TAG, "Characteristic Name : " + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown"));
            // The handshake is confirmed by comparing contents with Arrays.equals, regardless of
            // the write status, so a failed write of the same bytes still counts.
            if (isCharactersticsWrite) {
                if (Arrays.equals(characteristic.getValue(), connectionData)) {
                    isConnectionByteWrite = true;
                }
            }
            // For these scales every completed write arms the status flag and reschedules the
            // scale timer with 2, keeping the written characteristic. One model does this only
            // after all information is received.
            if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") || gatt.getDevice().getName().equalsIgnoreCase("BF70") || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70")
                    || (gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710") && BleConstants.mIsAllInfoReceived)) {
                scaleStatusFlag = true;
                characteristicScale = characteristic;
                reScaleScheduleTimer(2);
            }

            // The meaning of a completed write on an activity device depends on currentAS80Task
            // and the characteristic UUID. Tasks 1 and 0 arm the step or sleep status and
            // reschedule the timer with 5; the matching notification later clears it.
            if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName()) && mBleActivitySensorCallBacks != null) {
                if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000") && currentAS80Task == 2) {
                    if (mBleActivitySensorCallBacks != null)
                        mBleActivitySensorCallBacks.didSettingWrittenSuccessfully();
                } else if (characteristic.getUuid().toString().equals("0000fed2-494c-4f47-4943-544543480000") && currentAS80Task == 3) {
                    if (mBleActivitySensorCallBacks != null)
                        mBleActivitySensorCallBacks.didAlarmSetSuccessfully();
                } else if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000") && currentAS80Task == 1) {
                    stepStatusFlag = true;
                    reScheduleTimer(5);
                } else if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000") && currentAS80Task == 0) {
                    sleepStatusFlag = true;
                    reScheduleTimer(5);
                }
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            log.debug("onCharacteristicRead : " + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") + ", status:" + status + ",  Value-->" + Arrays.toString(characteristic.getValue()));
            Log.d(TAG, "onCharacteristicRead");

            // Only successful reads are parsed. For glucose devices, the read supplies the serial
            // number used by later measurement parses.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                    parseActivitySensorData(characteristic);
                } else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {

                    gl50EvoSerialNumber = parseGlucoseDeviceInformation(characteristic);
                    if (mBleGlucoseCallbacks != null)
                        mBleGlucoseCallbacks.onReadGL50SerialNumber(gl50EvoSerialNumber);
                }
            }
            // Activity devices get onASSettingsReadSuccessfully after any read, even a failed one.
            if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                if (mBleApiCallBacks != null)
                    mBleApiCallBacks.onASSettingsReadSuccessfully();
            }

        }

        // Descriptor-write completions drive the setup sequence. Scales move from ffe1
        // notifications to ffe2 notifications, or straight to the connection write. Activity
        // devices read fed2, glucose devices take the next queued request, and pulse oximeters
        // write the date and time.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log.debug("onDescriptorWrite-->descriptor : " + SupportedServices.lookup(descriptor.getUuid().toString(), "Unknown Service") +
                    ", status :" + status);
            mBluetoothGatt = gatt;
            boolean isWriteSucess = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleConstants.supportedScaleDevicesList.contains(gatt.getDevice().getName())) {
                    isWriteSucess = true;
                    // When notifications on ffe1 are enabled, the four named models go straight to
                    // the delayed connection write. Other scales next enable ffe2 notifications,
                    // and that descriptor completion returns here to send the connection bytes.
                    if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                        if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") || gatt.getDevice().getName().equalsIgnoreCase("BF70") || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
                            byte data[] = new byte[2];
                            if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") || gatt.getDevice().getName().equalsIgnoreCase("BF70") || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
                                data[0] = (byte) 0xE6;
                                data[1] = (byte) 0x01;
                            } else {
                                data[0] = (byte) 0xF6;
                                data[1] = (byte) 0x01;
                            }

                            // connectionData keeps the bytes being written so that
                            // onCharacteristicWrite can match the completed write against them.
                            connectionData = null;
                            connectionData = new byte[2];
                            connectionData = data;
                            final byte[] finalData = data;
                            // The write is posted 100 ms later on the Handler.
                            // isCharactersticsWrite is raised just before writing, so the next
                            // notification knows a confirmation is expected.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isCharactersticsWrite = true;
                                    writeCharacteristics(finalData, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                                }
                            }, 100);
                        } else {
                            // If the ffe0 service or its ffe2 characteristic is missing, the
                            // connection is closed and cleared, and setup stops.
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
                        byte data[] = new byte[2];
                        if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") || gatt.getDevice().getName().equalsIgnoreCase("BF70") || gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") || gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
                            data[0] = (byte) 0xE6;
                            data[1] = (byte) 0x01;
                        } else {
                            data[0] = (byte) 0xF6;
                            data[1] = (byte) 0x01;
                        }

                        connectionData = null;
                        connectionData = new byte[2];
                        connectionData = data;
                        final byte[] finalData = data;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isCharactersticsWrite = true;
                                writeCharacteristics(finalData, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                            }
                        }, 100);
                    }
                } else if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
                    // After the activity descriptor completes, fed2 is read. The result arrives in
                    // onCharacteristicRead, which parses it. A missing service or characteristic
                    // closes the connection.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000fed0-494c-4f47-4943-544543480000"));
                    if (service == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }

                    BluetoothGattCharacteristic characteristic;
                    characteristic = service.getCharacteristic(UUID.fromString("0000fed2-494c-4f47-4943-544543480000"));


                    if (characteristic == null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        return;
                    }

                    mBluetoothGatt.readCharacteristic(characteristic);
                    isWriteSucess = true;

                } else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {
                    // Each completed glucose descriptor write moves the init queue forward by one
                    // request.
                    nextRequest();
                    isWriteSucess = true;
                } else if (BleConstants.supportedPODevicesList.contains(gatt.getDevice().getName())) {
                    writeDateTimeOnPO60();
                }
            }
            // The success flag is only logged. It stays false for failed writes, for pulse
            // oximeter writes and for any type not listed above.
            log.debug("DescriptorWrite with status : " + isWriteSucess);
            Log.d(TAG, "DescriptorWrite with status : " + isWriteSucess);
        }
    };

}
