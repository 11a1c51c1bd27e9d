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
	 * Used for system services, the package manager and the trusted-device store that BleUtilities
	 * reads, so it must stay valid for the life of this object.
	 */
	public Context mContext = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The one link this object works on; callbacks replace it with the gatt they receive and
	 * teardown paths set it to null, so readers other than the callbacks must check for null
	 * first.
	 */
	private BluetoothGatt mBluetoothGatt = null;


	/**
	 * Optional listeners: most call sites check for null first, so a missing listener only
	 * silences that kind of event.
	 */
	private UpdateContentListener mUpdateContentListener = null;
	private BleScaleCallbacks mBleScaleCallbacks = null;
	public BleBloodPressureCallbacks mBleBloodPressureCallbacks = null;
	private BleApiCallBacks mBleApiCallBacks = null;
	
	private BleActivitySensorCallBacks mBleActivitySensorCallBacks = null;
	private BleGlucoseCallbacks mBleGlucoseCallbacks = null;
	private BlePulseOximeterCallBacks mBlePulseOximeterCallBacks = null;
	private BleTemperatureCallbacks mBleTemperatureCallbacks = null;

	/**
	 * Parsers are created lazily on the first notification of their device type and then reused,
	 * so any state they keep carries over between connections; mActivitySensorUtilities also
	 * supplies the noOfStep and noOfSleep totals that bound history paging.
	 */
	private TemperatureUtilities mTemperatureUtilities = null;
	private ScaleUtilities mScaleUtilities = null;
	private BloodPressureUtilities mBloodPressureUtilities = null;
	public ActivitySensorUtilities mActivitySensorUtilities = null;
	private GlucoseUtilities mGlucoseUtilities = null;

	/**
	 * Cleared when a thermometer connects and handed to onTemperatureDeviceDisconnected on
	 * disconnect, or null is passed instead when it is empty.
	 */
	public  ArrayList<TemperatureMeasurement> temperatureMeasurements = new ArrayList<TemperatureMeasurement>();

	private Handler mHandler = null;

	/**
	 * When true, the next activity notification on fed1 is dropped and the flag is cleared, so
	 * exactly one notification is skipped.
	 */
	private boolean ignoreFirstNotification = false;

	/**
	 * Cleared when a blood pressure device connects and passed to onBpDeviceDisconnected as it
	 * stands, even when empty.
	 */
	public  ArrayList<BloodPressureMeasurement> bloodPressureMeasurements = new ArrayList<BloodPressureMeasurement>();
	/**
	 * Cleared on glucose connect and passed with the context map to
	 * onGlucoseDataTransferCompleted; the disconnect paths report only when this map is non-empty.
	 */
	public  HashMap<Integer, GlucoseMeasurements> glucoseMeasurementsList = new HashMap<Integer, GlucoseMeasurements>();

	/**
	 * Cleared together with glucoseMeasurementsList, so both maps always describe the same
	 * connection.
	 */
	public  HashMap<Integer, Integer> glucoseMeasurementContextMap = new HashMap<Integer, Integer>();

	/**
	 * Notifications whose UUID equals this value are read as record access control responses, with
	 * the opcode in byte 0; every other glucose characteristic is matched by its UUID string.
	 */
	private static final UUID RACP_CHARACTERISTIC;
	
	/**
	 * Events go both to this slf4j logger and to android.util.Log under TAG; the two outputs are
	 * independent.
	 */
	private final Logger log =  LoggerFactory.getLogger("api_log");
	
	/**
	 * Index of the next history step day to request; it climbs by one per notification until it
	 * reaches noOfStep and is reset to 0 on connect, on disconnect and when paging ends.
	 */
	private int mActivityStepDaysCounter = 0;
	private boolean historyStepDataTaskRunning = false;
	
	/**
	 * Offset of the next sleep block; it climbs by 18 per notification and is compared against
	 * noOfSleep.
	 */
	private int mActivitySleepDaysCounter = 0;
	private boolean historySleepDataTaskRunning = false;

	/**
	 * Selects which request a completed write belongs to: 0 sleep history, 1 step history, 2
	 * settings on fed1, 3 alarm on fed2; -1 matches none of them.
	 */
	public int currentAS80Task = -1;

	private boolean isFirstTime = false;
	/**
	 * Set true when the write that starts a step, sleep or scale exchange completes, and cleared
	 * when the matching notification arrives, so it tells whether a reply is still pending.
	 */
	private boolean sleepStatusFlag = false;

	private boolean stepStatusFlag = false;
	private boolean scaleStatusFlag = false;
	/**
	 * Last scale characteristic whose write completed, kept with scaleStatusFlag when the scale
	 * timer is rescheduled.
	 */
	private BluetoothGattCharacteristic characteristicScale = null;

	/**
	 * Status byte from the scale's service UUID. It is an instance field, so a scan result without
	 * a matching UUID keeps the value from an earlier result.
	 */
	private byte advertisementByte;

	/**
	 * Static, so all instances share the handshake state. isCharactersticsWrite marks a
	 * connection-byte write in flight, and isConnectionByteWrite records that
	 * onCharacteristicWrite saw those exact bytes go out.
	 */
	private static boolean isConnectionByteWrite = false;
	private static boolean isCharactersticsWrite = false;
	/**
	 * The two connection bytes last sent to ffe1; onCharacteristicWrite compares written values
	 * against it, and the resend after a missed confirmation reuses it.
	 */
	private byte[] connectionData = null;

	/**
	 * Counts notifications in the current PO60 batch; at 12 it wraps to 0 and the next batch is
	 * requested.
	 */
	public int PORecordIndex = 0;
	/**
	 * PO60 payload built from 20-byte slices, one per notification; it is reset when the time
	 * write is acknowledged and decoded by getModelData on disconnect.
	 */
	byte[] finalByteArray = null;

	/**
	 * Chooses how ff02 notifications are read: the time-write acknowledgement or the record
	 * stream.
	 */
	public PO60Options po60Options;
	/**
	 * Glucose setup requests from initGatt, sent one at a time by nextRequest; onDescriptorWrite
	 * calls nextRequest again after each completed glucose descriptor write.
	 */
	private Queue<Request> mInitQueue;
	/**
	 * Filled from the glucose device information read and passed to every glucose measurement
	 * parse, so records parsed before that read get the empty default.
	 */
	private String gl50EvoSerialNumber = "";

	/**
	 * Created on the first glucose connect if none exists and invalidated on glucose disconnect or
	 * on a record access control response other than opcode 5.
	 */
	private Timer mGL50EvoTimer = null;
	private GL50EvoTimerTask mGL50EvoTimerTask = null;


	/**
	 * Static flags shared by all instances; each is cleared on BOND_BONDED for its device type, on
	 * a status 133 connection event, and after a BOND_NONE alert, so an alert fires at most once
	 * per setting.
	 */
	public static boolean shouldNotifyOnBondNoneBp = false;
	public static boolean shouldNotifyOnBondNoneActivity = false;
	public static boolean shouldNotifyOnBondNoneScale = false;
	public static boolean shouldNotifyOnBondNoneTemp = false;
	public static boolean shouldNotifyOnBondNonePo = false;
	private boolean mInitInProgress;

	/**
	 * Only feeds log messages; its value drives no logic.
	 */
	int counter = 0;
	/**
	 * Number of back-to-back reconnect attempts after status 133; any other connection outcome
	 * resets it to 0.
	 */
	int flagForReConnect = 0;

	/**
	 * Fails fast: it throws BleNotSupportedException without the BLE system feature and
	 * BleNotEnableException when there is no adapter or the adapter is off, so a constructed
	 * object has an enabled adapter at that moment.
	 */
	public BluetoothLeApi(final Context context, ArrayList<String> supportedScaleDevicesList, ArrayList<String> supportedBPDevicesList ) throws BleNotEnableException, BleNotSupportedException {
		mContext = context;

		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new BleNotSupportedException("Ble is not supported by this device.");
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			throw new BleNotEnableException("Bluetooth is not enabled.");
		}

		// The lists are stored in static fields, so a second instance replaces the lists the first
		// one relies on.
		BleConstants.supportedScaleDevicesList = supportedScaleDevicesList;
		BleConstants.supportedBPDevicesList = supportedBPDevicesList;

		// The no-argument Handler binds to the constructing thread's Looper, so that thread must
		// have one, and every delayed write or discovery posted below runs there.
		mHandler = new Handler();
	}

	/**
	 * Legacy scan path: it gets the raw scan record, parses it into advertisement records, and
	 * classifies the device by name the same way mScanCallback does.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice bleDevice, int rssi, byte[] device) {
			String deviceName = "";
			List<AdvertisementRecord> advertisementRecordList = AdvertisementRecord.parseScanRecord(device); // AdvertisementRecord parser
			// When the device reports no name, the name is taken from the advertisement records
			// instead, so devices can still be matched on their first advertisement.
			if (bleDevice.getName() != null) {
				deviceName = bleDevice.getName();
			} else {
				deviceName = getDeviceName(null, advertisementRecordList);
			}

			log.debug("onLeScan-->device :" + deviceName + ", rssi : " + rssi + ",scanRecord :" + Arrays.toString(device));
			Log.d(TAG, "onLeScan-->device :" + deviceName + ", rssi : " + rssi + ",scanRecord :" + Arrays.toString(device));

			// A scale name takes this branch alone; names not on the scale list fall through to
			// the other device lists below.
			if (BleConstants.supportedScaleDevicesList.contains(deviceName)) {
				String[] serviceUUIDList = new String[0];

				String completeDeviceName = "";
				// AD types 2 and 3 are the incomplete and complete lists of 16-bit service UUIDs
				// and 9 is the complete local name; if both UUID lists appear, the later record
				// wins.
				for (AdvertisementRecord advertisementRecord : advertisementRecordList) {
					if (advertisementRecord.getType() == 3) {
						serviceUUIDList = AdvertisementRecord.getServiceUuid_16(advertisementRecord);
					} else if (advertisementRecord.getType() == 9) {
						completeDeviceName = AdvertisementRecord.getName(advertisementRecord);
					} else if (advertisementRecord.getType() == 2) {
						serviceUUIDList = AdvertisementRecord.getServiceUuid_16(advertisementRecord);
					}
				}

				log.debug("Complete device name : " + completeDeviceName +
						"\nList of services : " +
						Arrays.toString(serviceUUIDList));
				Log.d(TAG, "Complete device name : " + completeDeviceName +
						"\nList of services : " +
						Arrays.toString(serviceUUIDList));

				if (mUpdateContentListener != null) {
					mUpdateContentListener.onUpdateContent("Complete device name : " + completeDeviceName +
							"\nList of services : " +
							Arrays.toString(serviceUUIDList));
				}


				// Only the last branch checks the trusted-device store; the two named-model
				// branches report the scale as untrusted.
				boolean isTrustedDevice = false;
				// For these two models only the status byte is refreshed; no onScaleDeviceFound
				// callback is raised here.
				if (deviceName.equalsIgnoreCase("Obbetia GS485") || deviceName.equalsIgnoreCase("Obbetia BF710")) {
					for (int i = 0; i < serviceUUIDList.length; i++) {
						String uuid = serviceUUIDList[i];
						char[] arr = uuid.toCharArray();
						// A short UUID string starting with "a5" carries the status byte in its
						// third and fourth hex characters; for example "a50d" passes '0' and 'd'
						// to getAdvertisementByte.
						if (arr[0] == 'a' && arr[1] == '5') {
							advertisementByte = ScaleUtilities.getAdvertisementByte(arr[2], arr[3]);
						}

					}
				} else if (deviceName.equalsIgnoreCase("BF70") || deviceName.equalsIgnoreCase("SANITAS SBF70")) {
					for (int i = 0; i < serviceUUIDList.length; i++) {
						String uuid = serviceUUIDList[i];
						char[] arr = uuid.toCharArray();
						if (arr[0] == 'a' && arr[1] == '5') {
							advertisementByte = ScaleUtilities.getAdvertisementByte(arr[2], arr[3]);
						}
					}

					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onScaleDeviceFound(bleDevice, rssi, advertisementRecordList);
					}
				} else {
					// Other scales are reported first, and their status byte sits behind an "fe"
					// prefix rather than "a5".
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onScaleDeviceFound(bleDevice, rssi, advertisementRecordList);
					}
					for (int i = 0; i < serviceUUIDList.length; i++) {
						String uuid = serviceUUIDList[i];
						char[] arr = uuid.toCharArray();
						if (arr[0] == 'f' && arr[1] == 'e') {
							advertisementByte = ScaleUtilities.getAdvertisementByte(arr[2], arr[3]);
						}
					}

					isTrustedDevice = BleUtilities.isTrustedDevice(mContext,
							bleDevice.getName(),
							bleDevice.getAddress());
					Log.d(TAG, "Trusted Device: " + isTrustedDevice);

					// An untrusted scale advertising a status byte of exactly 0x04 is connected to
					// at once, as long as fewer than 50 devices are trusted; at 50 or more the
					// pairing callback is sent with code 14 and no connection is made.
					if (!isTrustedDevice && advertisementByte == 0x04) {
						int deviceCount = BleUtilities.getTrustedDeviceCount(mContext);
						if (deviceCount < 50) {
							connectDevice(bleDevice);
						} else {
							if (mBleScaleCallbacks != null) {
								mBleScaleCallbacks.pairingCompletedForScale(bleDevice.getName(), bleDevice.getAddress(), 14);
							}
						}
					}
				}

				Log.d(TAG, "Advertisement Byte->" + BleUtilities.convertByteToInt(advertisementByte));
				boolean isKnownMeasurementOnDevice = false;
				boolean isUnknownMeasurementOnDevice = false;
				// The low two bits give the measurement flags, bit 2 the pairing flag and the
				// value divided by 8 the count; for example, if convertByteToInt yields 13, then
				// 13 % 4 = 1 (known only), 13 & 4 = 4 (pairing set) and 13 / 8 = 1 unknown
				// measurement.
				byte value = (byte) (BleUtilities.convertByteToInt(advertisementByte) % 4);
				switch (value) {
					case 0:
						break;
					case 1:
						isKnownMeasurementOnDevice = true;
						isUnknownMeasurementOnDevice = false;
						break;
					case 2:
						isKnownMeasurementOnDevice = false;
						isUnknownMeasurementOnDevice = true;
						break;
					case 3:
						isKnownMeasurementOnDevice = true;
						isUnknownMeasurementOnDevice = true;
						break;
				}

				int noOfUnknownMeasurementOnDevice = (BleUtilities.convertByteToInt(advertisementByte) / 8);
				// The mask is applied to the raw byte, so it gives the same result whether the
				// byte is signed or not.
				boolean isPairingBit = (byte) (advertisementByte & 0x04) != 0;
				String consoleContent = "Known measurement on device : " + isKnownMeasurementOnDevice +
						"\nUnknown measurement on device : " + isUnknownMeasurementOnDevice +
						"\nNo of unknown measurement on device : " + noOfUnknownMeasurementOnDevice +
						"\nPairing Bit : " + isPairingBit;

				log.debug(consoleContent);
				Log.d(TAG, consoleContent);

				if (mUpdateContentListener != null) {
					mUpdateContentListener.onUpdateContent(consoleContent);
				}

				// Fires for every advertisement from a scale, not only for new devices, with the
				// flags decoded from the current status byte.
				if (mBleScaleCallbacks != null) {
					mBleScaleCallbacks.scaleFoundWithname(bleDevice, isTrustedDevice, isKnownMeasurementOnDevice,
							isUnknownMeasurementOnDevice, noOfUnknownMeasurementOnDevice, isPairingBit, rssi);
				}
			} else {
				/**
				 * Activity Sensor
				 */
				if (BleConstants.supportedActivityDevicesList.contains(deviceName) &&
						!deviceName.toLowerCase().contains("ble") &&
						!deviceName.toLowerCase().contains("aw")) {
					// Each list is checked on its own, so a name on several lists raises several
					// callbacks; activity names containing "ble" or "aw" in any case are skipped.
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onAsDeviceFound(bleDevice, rssi, advertisementRecordList);
					}
				}

				/**
				 * Blood Pressure
				 */
				if (BleConstants.supportedBPDevicesList.contains(deviceName)) {
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onBpDeviceFound(bleDevice, rssi, advertisementRecordList);
					}

				}
				/**
				 * Glucose
				 */
				if (BleConstants.supportedGlucoseDevicesList.contains(deviceName)) {
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onGlucoseDeviceFound(bleDevice, rssi, advertisementRecordList);
					}

				}

				/**
				 * Pulse Oximeter
				 */

				if (BleConstants.supportedPODevicesList.contains(deviceName)) {
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onPoDeviceFound(bleDevice, rssi, advertisementRecordList);
					}
				}
				/**
				 * Temperature
				 */
				if (BleConstants.supportedTemperatureDevicesList.contains(deviceName)) {
					if (mBleApiCallBacks != null) {

						mBleApiCallBacks.onTemperatureDeviceFound(bleDevice, rssi, advertisementRecordList);
					}
				}

			}
		}
	};

	/**
	 * Newer scan path; unlike onLeScan, it takes the UUIDs as parsed full UUIDs from the
	 * ScanRecord.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			super.onScanResult(callbackType, result);

			final BluetoothDevice bleDevice = result.getDevice();
			// A result without a device is only logged and dropped.
			if (bleDevice == null) {
				log.info(TAG + "onScanResult-->bleDevice is null");
				return;
			}
			final List<AdvertisementRecord> advertisementRecordList = AdvertisementRecord
					.parseScanRecord(result.getScanRecord().getBytes()); // AdvertisementRecord parser
			String deviceName = getDeviceName(result, advertisementRecordList);
			// Long names are cut before matching: a 16-character name keeps its first 12
			// characters and any other name longer than 14 keeps its first 14, so a 15-character
			// name loses one character.
			if (deviceName != null && deviceName.length() == 16) {
				deviceName = deviceName.substring(0, 12);
			} else if (deviceName != null && deviceName.length() > 14) {
				deviceName = deviceName.substring(0, 14);
			}
			log.debug("onScanResult-->DeviceName : " + deviceName
					+ ", Rssi : " + result.getRssi()
					+ ", ScanRecord : " + Arrays.toString(result.getScanRecord().getBytes()));
			Log.d(TAG, "onScanResult-->DeviceName : " + deviceName
					+ ", Rssi : " + result.getRssi()
					+ ", ScanRecord : " + Arrays.toString(result.getScanRecord().getBytes()));
			// Only scale results that carry service UUIDs are decoded; the rest just log
			// "serviceUUIDList is null".
			if (BleConstants.supportedScaleDevicesList.contains(deviceName)) {
				List<ParcelUuid> serviceUUIDList = result.getScanRecord().getServiceUuids();
				if (serviceUUIDList != null && serviceUUIDList.size() > 0) {

					for (ParcelUuid parcelUuid : serviceUUIDList) {
						log.debug("Complete device name : " + deviceName +
								"\nList of services : " +
								parcelUuid.getUuid().toString());
						Log.d(TAG, "Complete device name : " + deviceName +
								"\nList of services : " +
								parcelUuid.getUuid().toString());
					}

					boolean isTrustedDevice = false;
					if (deviceName.equalsIgnoreCase("Obbetia GS485")
							|| deviceName.equalsIgnoreCase("Obbetia BF710")) {
						for (ParcelUuid parcelUuid : serviceUUIDList) {
							String uuid = parcelUuid.getUuid().toString();
							char[] arr = uuid.toCharArray();
							// A 16-bit UUID expanded to the Bluetooth base UUID reads
							// "0000xxxx-0000-1000-8000-00805f9b34fb", so characters 4 to 7 are the
							// short form; "0000a50d-..." matches, and '0' and 'd' become the
							// status byte.
							if (arr[4] == 'a' && arr[5] == '5') {
								advertisementByte = ScaleUtilities.getAdvertisementByte(arr[6], arr[7]);
							}

						}
					} else if (deviceName.equalsIgnoreCase("BF70") || deviceName.equalsIgnoreCase("SANITAS SBF70")) {
						for (ParcelUuid parcelUuid : serviceUUIDList) {
							String uuid = parcelUuid.getUuid().toString();
							char[] arr = uuid.toCharArray();
							if (arr[4] == 'a' && arr[5] == '5') {
								advertisementByte = ScaleUtilities.getAdvertisementByte(arr[6], arr[7]);
							}

						}
						if (mBleApiCallBacks != null) {
							mBleApiCallBacks.onScaleDeviceFound(result.getDevice(), result.getRssi(), advertisementRecordList);
						}

					} else {
						if (mBleApiCallBacks != null) {
							mBleApiCallBacks.onScaleDeviceFound(result.getDevice(), result.getRssi(), advertisementRecordList);
						}
						for (ParcelUuid parcelUuid : serviceUUIDList) {
							String uuid = parcelUuid.getUuid().toString();
							char[] arr = uuid.toCharArray();
							if (arr[4] == 'f' && arr[5] == 'e') {
								advertisementByte = ScaleUtilities.getAdvertisementByte(arr[6], arr[7]);
							}
						}

						isTrustedDevice = BleUtilities.isTrustedDevice(mContext,
								result.getDevice().getName(),
								result.getDevice().getAddress());
						Log.d(TAG, "Trusted Device: " + isTrustedDevice);

						// The same auto-connect rule as the legacy path: untrusted, status byte
						// 0x04 and fewer than 50 trusted devices.
						if (!isTrustedDevice && advertisementByte == 0x04) {
							int deviceCount = BleUtilities.getTrustedDeviceCount(mContext);
							if (deviceCount < 50) {
								connectDevice(result.getDevice());
							} else {
								if (mBleScaleCallbacks != null) {
									mBleScaleCallbacks.pairingCompletedForScale(result.getDevice().getName(), result.getDevice().getAddress(), 14);
								}
							}
						}
					}

					Log.d(TAG, "Advertisement Byte->" + BleUtilities.convertByteToInt(advertisementByte));
					boolean isKnownMeasurementOnDevice = false;
					boolean isUnknownMeasurementOnDevice = false;
					// The status byte is decoded exactly as in onLeScan: the low two bits, bit 2,
					// and the value divided by 8.
					byte value = (byte) (BleUtilities.convertByteToInt(advertisementByte) % 4);
					switch (value) {
						case 0:
							break;
						case 1:
							isKnownMeasurementOnDevice = true;
							isUnknownMeasurementOnDevice = false;
							break;
						case 2:
							isKnownMeasurementOnDevice = false;
							isUnknownMeasurementOnDevice = true;
							break;
						case 3:
							isKnownMeasurementOnDevice = true;
							isUnknownMeasurementOnDevice = true;
							break;
					}
					int noOfUnknownMeasurementOnDevice = (BleUtilities.convertByteToInt(advertisementByte) / 8);
					boolean isPairingBit = (byte) (advertisementByte & 0x04) != 0;

					String consoleContent = "Known measurement on device : " + isKnownMeasurementOnDevice +
							"\nUnknown measurement on device : " + isUnknownMeasurementOnDevice +
							"\nNo of unknown measurement on device : " + noOfUnknownMeasurementOnDevice +
							"\nPairing Bit : " + isPairingBit;

					log.debug(consoleContent);
					Log.d(TAG, consoleContent);

					if (mUpdateContentListener != null) {
						mUpdateContentListener.onUpdateContent(consoleContent);
					}

					if (mBleScaleCallbacks != null) {
						mBleScaleCallbacks.scaleFoundWithname(result.getDevice(), isTrustedDevice, isKnownMeasurementOnDevice,
								isUnknownMeasurementOnDevice, noOfUnknownMeasurementOnDevice, isPairingBit, result.getRssi());
					}
				} else {
					Log.d(TAG, "serviceUUIDList is null");
					log.debug("serviceUUIDList is null");

				}
			} else {


				/**
				 * BP
				 */
				if (BleConstants.supportedBPDevicesList.contains(deviceName)) {
					// A name that is not a scale is tested against every other list in turn, so a
					// name on two lists gets two callbacks.
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onBpDeviceFound(result.getDevice(), result.getRssi(), advertisementRecordList);
					}
				}

				/**
				 * Pulse Oximeter
				 */

				if (BleConstants.supportedPODevicesList.contains(deviceName)) {
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onPoDeviceFound(result.getDevice(), result.getRssi(), advertisementRecordList);
					}
				}

				/**
				 * Glucose
				 */

				if (BleConstants.supportedGlucoseDevicesList.contains(deviceName)) {
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onGlucoseDeviceFound(result.getDevice(), result.getRssi(), advertisementRecordList);
					}
				}

				/**
				 * Activity Sensor
				 */
				if (BleConstants.supportedActivityDevicesList.contains(deviceName) &&
						!deviceName.toLowerCase().contains("ble") &&
						!deviceName.toLowerCase().contains("aw")) {
					if (mBleApiCallBacks != null) {
						mBleApiCallBacks.onAsDeviceFound(result.getDevice(), result.getRssi(), advertisementRecordList);
					}
				}


				/**
				 * Temperature
				 */
				if (BleConstants.supportedTemperatureDevicesList.contains(deviceName)) {
					if (mBleApiCallBacks != null) {
						// Here bleDevice is the same object as result.getDevice(), checked
						// non-null above.
						mBleApiCallBacks.onTemperatureDeviceFound(bleDevice, result.getRssi(), advertisementRecordList);
					}
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			log.debug("onScanFailed-->errorCode : " + errorCode);
			Log.d(TAG, "onScanFailed-->errorCode :" + errorCode);
		}
	};

	/**
	 * Every connection event, discovery result, notification and write for the single active link
	 * arrives here; most branches choose the device type by looking up the current device name in
	 * the BleConstants lists.
	 */
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			log.debug("onConnectionStateChange-->status :" + status + ", newState :" + newState);
			Log.d(TAG, "onConnectionStateChange-->status :" + status + ", newState :" + newState);
			// Replaces the shared link before anything else, so a second device's callback takes
			// over mBluetoothGatt.
			mBluetoothGatt = gatt;
			// On a successful connect the reconnect budget is reset, and
			// BleConstants.connectedDevices is set to 1 only if the system's GATT connected list
			// holds a device with the same name and address.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				flagForReConnect = 0;
				BleConstants.mIsDeviceConnected = true;
				Log.d(TAG, "Device connected : " + mBluetoothGatt.getDevice().getName());

				List<BluetoothDevice> mConnectedDevices = ((BluetoothManager)mContext
						.getSystemService(Context.BLUETOOTH_SERVICE))
						.getConnectedDevices(BluetoothProfile.GATT);

				if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null &&
						mBluetoothGatt.getDevice().getName() != null &&
						mBluetoothGatt.getDevice().getAddress() != null) {
					if (mConnectedDevices.size() > 0) {
						// Each mismatch writes 0, but the break on the first match stops the loop,
						// so the final value is 1 exactly when some entry matches.
						for (BluetoothDevice bd : mConnectedDevices) {
							if (mBluetoothGatt.getDevice().getName().equals(bd.getName()) &&
									bd.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
								BleConstants.connectedDevices = 1;
								counter++;
								Log.e("TAG","DeviceFound "+counter);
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

				Log.d(TAG, "onConnectionStateChange-->STATE_CONNECTED-->Device Name : " +
						mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " +
						mBluetoothGatt.getDevice().getAddress());
				Log.d(TAG, "onConnectionStateChange-->STATE_CONNECTED-->connectedDevices : " + BleConstants.connectedDevices);
				log.debug("onConnectionStateChange-->STATE_CONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
				log.debug("onConnectionStateChange-->STATE_CONNECTED-->connectedDevices : " + BleConstants.connectedDevices);

				// Per-type matching uses startsWith on the list entry, so a device named "BM"
				// would match an entry "BM57"; each loop handles at most one entry, because of the
				// break.
				if (mBleApiCallBacks != null && mBluetoothGatt.getDevice().getName() != null) {
					for (String bpDevice : BleConstants.supportedBPDevicesList) {
						if (bpDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
							bloodPressureMeasurements.clear();
							BleConstants.mIsBPDeviceConnected = true;
							mBleApiCallBacks.onBpDeviceConnected(mBluetoothGatt.getDevice());
							break;
						}
					}


					for (String podevice : BleConstants.supportedPODevicesList) {
						if (podevice.startsWith(mBluetoothGatt.getDevice().getName())) {
							BleConstants.mIsPO60DeviceConnected = true;
							mBleApiCallBacks.onPoDeviceConnected(mBluetoothGatt.getDevice());
							// Pulse oximeters start service discovery right away, inside this
							// loop.
							mBluetoothGatt.discoverServices();
							break;
						}
					}

					for (String asDevice : BleConstants.supportedActivityDevicesList) {
						if (asDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
							BleConstants.mIsAS80Connected = true;
							// Step and sleep paging restart from zero on every activity connect.
							mActivityStepDaysCounter = 0;
							mActivitySleepDaysCounter = 0;
							mBleApiCallBacks.onAsDeviceConnected(mBluetoothGatt.getDevice());
							break;
						}
					}

					for (String glucoseDevice : BleConstants.supportedGlucoseDevicesList) {
						if (glucoseDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
							// A glucose connect starts with empty maps so that records from an
							// earlier session are not reported again.
							glucoseMeasurementsList.clear();
							glucoseMeasurementContextMap.clear();
							BleConstants.mIsGlucoseDeviceConnected = true;
							isFirstTime = true;
							mBleApiCallBacks.onGlucoseDeviceConnected(mBluetoothGatt.getDevice());
							counter++;
							Log.e("TAG","DeviceFound Supported Glucose Device List "+counter);
							// The timer is created only once while this field is non-null; it
							// first runs after 500 ms and then every 400 ms.
							if (mGL50EvoTimer == null) {
								mGL50EvoTimer = new Timer();
								mGL50EvoTimerTask = new GL50EvoTimerTask();
								mGL50EvoTimer.scheduleAtFixedRate(mGL50EvoTimerTask, 500, 400);
								counter++;
								Log.e("TAG","DeviceFound Timer "+counter);
							}
							break;
						}
					}

					for (String temperatureDevice : BleConstants.supportedTemperatureDevicesList) {
						if (temperatureDevice.startsWith(mBluetoothGatt.getDevice().getName())) {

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

				if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
					// A scale that the system does not list as GATT-connected is dropped at once;
					// only a confirmed scale sets mIsScaleConnected and starts discovery.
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
					// Glucose discovery waits 600 ms and is skipped while bonding is in progress;
					// the bond receiver starts discovery once BOND_BONDED arrives.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mBluetoothGatt != null
									&& mBluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
								Log.d(TAG, "Discovering Services...");
								Log.d(TAG, "gatt.discoverServices()");
								mBluetoothGatt.discoverServices();
								counter++;
								Log.e("TAG","DeviceFound Handler "+counter);
							}
						}
					}, 600);
				} else {
					mBluetoothGatt.discoverServices();
				}

			} else if (status == 133) {
				shouldNotifyOnBondNoneBp = false;
				shouldNotifyOnBondNoneActivity = false;
				shouldNotifyOnBondNoneScale = false;
				shouldNotifyOnBondNonePo = false;
				shouldNotifyOnBondNoneTemp = false;

				BleConstants.mIsTemperatureDeviceConnected = false;


				// flagForReConnect values 0 to 3 each trigger forceConnect, so at most four
				// retries are made before it only logs.
				if(flagForReConnect<4) {
					forceConnect(mBluetoothGatt.getDevice());
					flagForReConnect=flagForReConnect+1;
					log.debug("flagForReConnect : " + flagForReConnect);
				} else {
					log.debug("limit exceed for flagForReConnect : " + flagForReConnect);
				}

			} else {
				// A failed event that does not report DISCONNECTED tears the link down without any
				// callbacks.
				if (newState != BluetoothProfile.STATE_DISCONNECTED) {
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

					// For a disconnect, the GATT connected list is checked again by name and
					// address, and the result decides the branch below.
					flagForReConnect = 0;

					List<BluetoothDevice> mConnectedDevices = ((BluetoothManager)mContext
							.getSystemService(Context.BLUETOOTH_SERVICE))
							.getConnectedDevices(BluetoothProfile.GATT);

					if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null &&
							mBluetoothGatt.getDevice().getName() != null &&
							mBluetoothGatt.getDevice().getAddress() != null) {
						if (mConnectedDevices.size() > 0) {
							for (BluetoothDevice bd : mConnectedDevices) {
								if (mBluetoothGatt.getDevice().getName().equals(bd.getName()) &&
										bd.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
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

					// Every per-type connection flag is cleared before the callbacks, so listeners
					// see the disconnected state.
					BleConstants.mIsAllInfoReceived = false;
					BleConstants.mIsDeviceConnected = false;
					BleConstants.mIsScaleConnected = false;
					BleConstants.mIsBPDeviceConnected = false;
					BleConstants.mIsPO60DeviceConnected = false;
					BleConstants.mIsAS80Connected = false;
					BleConstants.mIsGlucoseDeviceConnected = false;
					BleConstants.mIsTemperatureDeviceConnected = false;


					Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->Device Name : " +
							mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " +
							mBluetoothGatt.getDevice().getAddress());
					Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->connectedDevices : " + BleConstants.connectedDevices);

					log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->Device Name : " + mBluetoothGatt.getDevice().getName() + "  ::  Device Address : " + mBluetoothGatt.getDevice().getAddress());
					log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->connectedDevices : " + BleConstants.connectedDevices);

					// Both inner branches, adapter enabled or not, send the same per-type
					// disconnect callbacks, turn the adapter off, wait one second and then hand
					// the adapter to onEnableBluetooth.
					if (BleConstants.connectedDevices > 0) {
						boolean checkEnableStatus = mBluetoothAdapter.isEnabled();

						Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->isEnabled : " + checkEnableStatus);
						log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->isEnabled : " + checkEnableStatus);
						if (checkEnableStatus) {

							BleConstants.mIsScaleConnected = false;

							if (mBleScaleCallbacks != null) {
								if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
									// Scales get didDisconnect with code 9 whenever the name is on
									// the scale list.
									mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);
								}
							}

							if (mBleApiCallBacks != null) {
								for (String device : BleConstants.supportedBPDevicesList) {
									if (device.startsWith(mBluetoothGatt.getDevice().getName())) {
										BleConstants.mIsBPDeviceConnected = false;
										mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
										break;
									}
								}


								for (String asDevice : BleConstants.supportedActivityDevicesList) {
									if (asDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
										mActivityStepDaysCounter = 0;
										mActivitySleepDaysCounter = 0;
										BleConstants.mIsAS80Connected = false;
										// The activity timer is stopped so it cannot fire for a
										// link that is gone.
										stopTimer();
										mBleApiCallBacks.onAsDeviceDisconnected();
										break;
									}
								}

								for (String asDevice : BleConstants.supportedGlucoseDevicesList) {
									if (asDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
										invalidateGL50Timer();
										BleConstants.mIsGlucoseDeviceConnected = false;
										isFirstTime = false;
										// The glucose data collected so far is reported with
										// false, set apart from the true sent after a record
										// access control response.
										if (mBleGlucoseCallbacks != null && glucoseMeasurementsList.size() > 0) {
											mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
										}
										mBleApiCallBacks.onGlucoseDeviceDisconnected();
										break;
									}
								}

								for (String podevice : BleConstants.supportedPODevicesList) {
									if (podevice.startsWith(mBluetoothGatt.getDevice().getName())) {
										BleConstants.mIsPO60DeviceConnected = false;
										// The oximeter callback gets the decoded model of
										// finalByteArray only when bytes were collected; otherwise
										// it gets null.
										PulseOximeterUtilities pulseOximeterUtilities = new PulseOximeterUtilities();
										if (finalByteArray != null && finalByteArray.length > 0) {
											mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(),
													pulseOximeterUtilities.getModelData(finalByteArray));
										} else {
											mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
										}
										break;
									}
								}

								for (String temperatureDevice : BleConstants.supportedTemperatureDevicesList) {
									if (temperatureDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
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

							// The adapter is turned off, then the callback thread sleeps for one
							// second before onEnableBluetooth is called, so the callback sees the
							// adapter after that wait.
							mBluetoothAdapter.disable();
							Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
							log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called before : " + mBluetoothAdapter.isEnabled());
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
							log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());

							if (mBleApiCallBacks != null) {
								mBleApiCallBacks.onEnableBluetooth(mBluetoothAdapter);
							}


						} else {
							BleConstants.mIsScaleConnected = false;

							if (mBleScaleCallbacks != null) {
								if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
									mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);
								}
							}
							if (mBleApiCallBacks != null) {
								for (String device : BleConstants.supportedBPDevicesList) {
									if (device.startsWith(mBluetoothGatt.getDevice().getName())) {
										BleConstants.mIsBPDeviceConnected = false;
										mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
										break;
									}
								}


								for (String asDevice : BleConstants.supportedActivityDevicesList) {
									if (asDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
										mActivityStepDaysCounter = 0;
										mActivitySleepDaysCounter = 0;
										BleConstants.mIsAS80Connected = false;
										stopTimer();
										mBleApiCallBacks.onAsDeviceDisconnected();
										break;
									}
								}

								for (String asDevice : BleConstants.supportedGlucoseDevicesList) {
									if (asDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
										BleConstants.mIsGlucoseDeviceConnected = false;
										isFirstTime = false;
										if (mBleGlucoseCallbacks != null && glucoseMeasurementsList.size() > 0) {
											mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
										}
										invalidateGL50Timer();
										mBleApiCallBacks.onGlucoseDeviceDisconnected();
										break;
									}
								}

								for (String podevice : BleConstants.supportedPODevicesList) {
									if (podevice.startsWith(mBluetoothGatt.getDevice().getName())) {
										BleConstants.mIsPO60DeviceConnected = false;

										PulseOximeterUtilities pulseOximeterUtilities = new PulseOximeterUtilities();
										if (finalByteArray != null && finalByteArray.length > 0) {
											mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), pulseOximeterUtilities.getModelData(finalByteArray));
										} else {
											mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
										}
										break;
									}
								}

								for (String temperatureDevice : BleConstants.supportedTemperatureDevicesList) {
									if (temperatureDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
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
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.d(TAG, "onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());
							log.debug("onConnectionStateChange-->STATE_DISCONNECTED-->onEnableBluetooth called after : " + mBluetoothAdapter.isEnabled());

							if (mBleApiCallBacks != null) {
								mBleApiCallBacks.onEnableBluetooth(mBluetoothAdapter);
							}

						}

					} else {
						// When the system no longer lists the device as connected, the same
						// per-type callbacks run but the adapter is left on.
						BleConstants.mIsScaleConnected = false;

						Log.d(TAG, "Device disconnected : " + mBluetoothGatt.getDevice());
						if (mBleScaleCallbacks != null) {
							if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
								mBleScaleCallbacks.didDisconnect(mBluetoothGatt.getDevice().getName(), mBluetoothGatt.getDevice().getAddress(), 9);
							}
						}

						if (mBleApiCallBacks != null) {
							for (String device : BleConstants.supportedBPDevicesList) {
								if (device.startsWith(mBluetoothGatt.getDevice().getName())) {
									BleConstants.mIsBPDeviceConnected = false;
									mBleApiCallBacks.onBpDeviceDisconnected(mBluetoothGatt.getDevice(), bloodPressureMeasurements);
									break;
								}
							}

							for (String asDevice : BleConstants.supportedActivityDevicesList) {
								if (asDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
									BleConstants.mIsAS80Connected = false;
									mActivityStepDaysCounter = 0;
									mActivitySleepDaysCounter = 0;
									stopTimer();
									mBleApiCallBacks.onAsDeviceDisconnected();
									break;
								}
							}

							for (String asDevice : BleConstants.supportedGlucoseDevicesList) {
								if (asDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
									BleConstants.mIsGlucoseDeviceConnected = false;
									isFirstTime = false;
									if (mBleGlucoseCallbacks != null && glucoseMeasurementsList.size() > 0) {
										mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, false);
									}
									invalidateGL50Timer();
									mBleApiCallBacks.onGlucoseDeviceDisconnected();
									break;
								}
							}

							for (String podevice : BleConstants.supportedPODevicesList) {
								if (podevice.startsWith(mBluetoothGatt.getDevice().getName())) {
									BleConstants.mIsPO60DeviceConnected = false;

									PulseOximeterUtilities pulseOximeterUtilities = new PulseOximeterUtilities();
									if (finalByteArray != null && finalByteArray.length > 0) {
										mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), pulseOximeterUtilities.getModelData(finalByteArray));
									} else {
										mBleApiCallBacks.onPoDeviceDisconnected(mBluetoothGatt.getDevice(), null);
									}
									break;
								}
							}

							for (String temperatureDevice : BleConstants.supportedTemperatureDevicesList) {
								if (temperatureDevice.startsWith(mBluetoothGatt.getDevice().getName())) {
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

					if (mUpdateContentListener != null) {
						mUpdateContentListener.onUpdateContent("Device Disconnected.");
					}
					// Both the gatt passed in and the stored link are disconnected and closed, and
					// the field is nulled, so no later call reuses a closed object.
					gatt.disconnect();
					gatt.close();
					if (mBluetoothGatt != null) {
						mBluetoothGatt.disconnect();
						mBluetoothGatt.close();
						mBluetoothGatt = null;
					}


				}


			}
		}

		// On success, glucose meters start the queued setup and all other devices go to
		// findSupportedGattServicesWithCharacteristics; on failure the link is dropped for its
		// device type.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			log.debug("onServicesDiscovered-->status : " + status);
			mBluetoothGatt = gatt;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				log.debug("onServiceDiscovered with status : Success");
				Log.d(TAG, "onServiceDiscovered : Success");

				if (BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
					// If isRequiredServiceSupported is false, nothing further runs, and the link
					// stays open with no requests sent.
					if (isRequiredServiceSupported(gatt)) {
						Log.d(TAG, "Primary services found.");
						mInitInProgress = true;
						mInitQueue = initGatt();
						counter++;
						Log.e("TAG","DeviceFound initGatt() "+counter);
						// When ensureServiceChangedEnabled starts a descriptor write, the queue
						// waits for onDescriptorWrite to call nextRequest; otherwise the first
						// request is sent now.
						if (ensureServiceChangedEnabled(gatt)) {
							return;
						}
						nextRequest();
					}
				} else {
					findSupportedGattServicesWithCharacteristics();
				}

			} else {
				log.debug("onServiceDiscovered with status : Fail");
				Log.d(TAG, "onServiceDiscovered : Fail");


				// A failed discovery clears connectedDevices, so a later disconnect takes the path
				// without the adapter toggle.
				BleConstants.connectedDevices = 0;

				if (mBleApiCallBacks != null) {
					// Scales are only disconnected when both callback objects are set, and pulse
					// oximeters are not handled in this branch.
					if (mBleScaleCallbacks != null) {
						if (BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
							BleConstants.mIsScaleConnected = false;
							forceDisconnect();
						}
					}

					for (String device : BleConstants.supportedBPDevicesList) {
						if (device.startsWith(gatt.getDevice().getName())) {
							BleConstants.mIsBPDeviceConnected = false;
							disconnectDevice();
							break;
						}
					}

					for (String device : BleConstants.supportedGlucoseDevicesList) {
						if (device.startsWith(gatt.getDevice().getName())) {
							BleConstants.mIsGlucoseDeviceConnected = false;
							disconnectDevice();
							break;
						}
					}

					for (String device : BleConstants.supportedActivityDevicesList) {
						if (device.startsWith(gatt.getDevice().getName())) {
							BleConstants.mIsAS80Connected = false;
							disconnectDevice();
							break;
						}
					}
					for (String device : BleConstants.supportedTemperatureDevicesList) {
						if (device.startsWith(gatt.getDevice().getName())) {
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


		// Routing follows the list order (scale, activity, blood pressure, glucose, oximeter,
		// thermometer), so a name on more than one list only reaches the first matching branch.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			log.debug("onCharacteristicChanged-->characteristic :"
					+ SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service")
					+ " --> Value : " + Arrays.toString(characteristic.getValue()));
			Log.d(TAG, "onCharacteristicChanged-->characteristic :"
					+ SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service")
					+ " --> Value : " + Arrays.toString(characteristic.getValue()));
			if (BleConstants.supportedScaleDevicesList.contains(gatt.getDevice().getName())) {



				// Scale data arrives only on ffe1; notifications on other characteristics are
				// ignored.
				if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
					byte[] data = characteristic.getValue();
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("\nRecieved data length : " + data.length);
					stringBuilder.append("\nValues : ");
					for (int i = 0; i < data.length; i++) {
						stringBuilder.append(String.format("%X, ", data[i]));
					}
					Log.d(TAG, stringBuilder.toString());

					// If the connection-byte write was started but never confirmed in
					// onCharacteristicWrite, this notification is not parsed; the bytes in
					// connectionData are resent after 100 ms and the method returns.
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

					// Both handshake flags end cleared here, so the next notification is parsed
					// normally.
					isCharactersticsWrite = false;
					isConnectionByteWrite = false;

					if (mScaleUtilities == null) {
						mScaleUtilities = new ScaleUtilities(BluetoothLeApi.this, mUpdateContentListener, mBleScaleCallbacks);
					}

					// These four models use the GS485 parser; once all device info has arrived,
					// the pending-reply flag and the scale timer are cleared first.
					if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") ||
							gatt.getDevice().getName().equalsIgnoreCase("BF70") ||
							gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") ||
							gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
						if (BleConstants.mIsAllInfoReceived) {
							scaleStatusFlag = false;
							stopScaleTimer();
						}
						mScaleUtilities.parseDataForGS485(gatt, data, advertisementByte);
					} else {
						mScaleUtilities.parseData(gatt, data, advertisementByte);
					}
				}
			} else if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
				for (String asDevice : BleConstants.supportedActivityDevicesList) {
					if (asDevice.startsWith(gatt.getDevice().getName())) {
						if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000")) {
							// A notification stops the activity timer, since the reply it was
							// waiting for has arrived.
							if (!ignoreFirstNotification) {
								stopTimer();
								parseActivitySensorData(characteristic);

								// Step history pages one day at a time: with noOfStep at 3, days
								// 1, 2 and 3 are requested in turn, and the notification after day
								// 3 ends paging.
								if (historyStepDataTaskRunning) {
									stepStatusFlag = false;
									if (mActivityStepDaysCounter < mActivitySensorUtilities.noOfStep) {
										mActivityStepDaysCounter++;
										readHistoryStepData(mActivityStepDaysCounter);
									} else if (historyStepDataTaskRunning) {
										historyStepDataTaskRunning = false;
										mActivityStepDaysCounter = 0;
									}
								} else if (historySleepDataTaskRunning) {
									// Sleep history moves 18 entries per notification and reports
									// progress as a percentage; with noOfSleep at 36, the first
									// reply reports 50% and requests offset 18, and the second
									// reports 100% and ends paging.
									sleepStatusFlag = false;
									mActivitySleepDaysCounter += 18;
									if (mActivitySleepDaysCounter < mActivitySensorUtilities.noOfSleep) {
										mBleActivitySensorCallBacks.onUpdateSleepDataTransferDetails(((mActivitySleepDaysCounter / (float) mActivitySensorUtilities.noOfSleep) * 100));
										readHistorySleepData(mActivitySleepDaysCounter);
									} else if (historySleepDataTaskRunning) {
										mBleActivitySensorCallBacks.onUpdateSleepDataTransferDetails(((mActivitySleepDaysCounter / (float) mActivitySensorUtilities.noOfSleep) * 100));
										historySleepDataTaskRunning = false;
										mActivitySleepDaysCounter = 0;
									}
								}
							} else {
								ignoreFirstNotification = false;
							}
						}
					}
				}
			} else if (BleConstants.supportedBPDevicesList.contains(gatt.getDevice().getName())) {

				// Every list entry that starts with the device name gets its own parse, and the
				// parser is chosen by that exact entry, not by the device name.
				for (String device : BleConstants.supportedBPDevicesList) {
					if (device.startsWith(gatt.getDevice().getName())) {
						byte[] data = characteristic.getValue();
						if (mBloodPressureUtilities == null) {
							mBloodPressureUtilities = new BloodPressureUtilities(BluetoothLeApi.this);
						}

						// BC57, BM67 and SBM67 use the SBM67 parser, BM76 and BM81 have their own,
						// SBM37 and BM57 share one, SBC53, BC85 and BM77 share one, and any other
						// entry uses the generic parse.
						if (!device.equalsIgnoreCase("BC57") && !device.equalsIgnoreCase("BM67") && !device.equalsIgnoreCase("SBM67")) {
							if (device.equalsIgnoreCase("BM76")) {
								mBloodPressureUtilities.parseDataForBM76(gatt, data);
							} else {
								if (device.equalsIgnoreCase("Sanitas SBM37") || device.equalsIgnoreCase("BM57")) {
									mBloodPressureUtilities.parseDataForSBM37(gatt, data);
								} else {
									if (device.equalsIgnoreCase("SBC53") || device.equalsIgnoreCase("BC85") || device.equalsIgnoreCase("BM77")) {
										mBloodPressureUtilities.parseDataForSBC53(gatt, data);
									} else {
										if (device.equalsIgnoreCase("BM81")) {
											mBloodPressureUtilities.parseDataForBM81(gatt, data);
										} else {
											mBloodPressureUtilities.parseData(gatt, data);
										}
									}
								}
							}

						} else {
							mBloodPressureUtilities.parseDataForSBM67(gatt, data);
						}
					}
				}
			} else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {
				Log.d(TAG, "characteristic.getUuid():- " + characteristic.getUuid()
						+ " RACP_CHARACTERISTIC:- " + RACP_CHARACTERISTIC);
				if (characteristic.getUuid().equals(RACP_CHARACTERISTIC)) {
					int opCode;
					opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);
					Log.d(TAG, "opCode:- " + opCode
							+ " OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE:- 5");
					// 5: number of stored records response
					if (opCode == 5) {
						// FORMAT_UINT16 reads bytes 2 and 3 little-endian; for example, a value of
						// [5, 0, 0x0A, 0x00] reports 10 stored records.
						int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
						Log.d(TAG, "Number of records:- " + value);
						if (mBleGlucoseCallbacks != null)
							mBleGlucoseCallbacks.onGlucoseMeasurementCountReceived(value);
					} else {
						// Any other opcode is taken as the end of the transfer: the timer stops
						// and the collected maps are reported with true.
						invalidateGL50Timer();
						if (mBleGlucoseCallbacks != null)
							mBleGlucoseCallbacks.onGlucoseDataTransferCompleted(glucoseMeasurementsList, glucoseMeasurementContextMap, true);
					}
				} else {
					// 2a18 is the standard glucose measurement characteristic and 2a34 its
					// measurement context; both go to the same lazily created parser.
					if (characteristic.getUuid().toString().equals("00002a18-0000-1000-8000-00805f9b34fb")) {
						byte[] data = characteristic.getValue();
						if (mGlucoseUtilities == null) {
							mGlucoseUtilities = new GlucoseUtilities(BluetoothLeApi.this);
						}
						mGlucoseUtilities.parseGlucoseMeasurementData(gatt, data, gl50EvoSerialNumber);
					} else if (characteristic.getUuid().toString().equals("00002a34-0000-1000-8000-00805f9b34fb")) {
						byte[] data = characteristic.getValue();
						if (mGlucoseUtilities == null) {
							mGlucoseUtilities = new GlucoseUtilities(BluetoothLeApi.this);
						}
						mGlucoseUtilities.parseGlucoseMeasurementContextData(gatt, data);
					}
				}
			} else if (BleConstants.supportedPODevicesList.contains(gatt.getDevice().getName())) {
				// Only ff02 notifications are handled for oximeters; the log line below runs only
				// for ff02 notifications.
				if (characteristic.getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb")) {
					byte[] data = characteristic.getValue();
					// An acknowledgement starting f3 00, while the time write is pending, clears
					// earlier data and requests the measurements.
					if (po60Options.equals(PO60Options.getMeasurementDataPO60) && data.length > 1 && data[0] == (byte) (0xf3) && data[1] == 0x00) {
						Log.e("PO60 WRITE TIME", "WRITE TIME SUCCESS");
						finalByteArray = null;
						getMeasurementDataPO60();
					} else if (po60Options.equals(PO60Options.getNextMeasuremenDataPO60)) {



						// Each notification in record mode counts toward the batch of 12 and adds
						// one fixed 20-byte slice.
						PORecordIndex++;
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("\nread Recieved data length : " + data.length);
						stringBuilder.append("\nread Values : ");

						// Bytes past 20 are dropped, and a shorter notification leaves zero bytes
						// at the end, so every slice is exactly 20 bytes.
						byte[] twenty_ByteCopyArray = new byte[20];
						for (int i = 0; i < data.length; i++) {
							stringBuilder.append(String.format("%X, ", data[i]));
							if (i < twenty_ByteCopyArray.length) {
								twenty_ByteCopyArray[i] = data[i];
							}
						}

						Log.e("read Stringbuilder data", stringBuilder.toString());

						// The slices are appended by copying into a new array: after three
						// notifications finalByteArray holds 60 bytes.
						if (finalByteArray == null) {
							finalByteArray = twenty_ByteCopyArray;
						} else {
							byte[] copynewbytearrayData = new byte[finalByteArray.length + twenty_ByteCopyArray.length];
							//copy old array elements to new array
							System.arraycopy(finalByteArray, 0, copynewbytearrayData, 0, finalByteArray.length);
							//copy new array elements to new array
							System.arraycopy(twenty_ByteCopyArray, 0, copynewbytearrayData, finalByteArray.length, twenty_ByteCopyArray.length);
							finalByteArray = copynewbytearrayData;
						}

						Log.e("finalbytearrayfinal", "finalbytearrayfinal" + BleUtilities.convertHexByteArrayToString(finalByteArray));
						Log.e("sizeFinal", String.valueOf(finalByteArray.length));
						// Each byte is written as two hex digits and a space, so "E9" can only
						// match a whole byte, and indexOf + 3 is the first digit of the next byte;
						// the device is disconnected when that digit is 4, that is, when the byte
						// after the first 0xE9 lies from 0x40 to 0x4F.
						StringBuilder builder = new StringBuilder();
						for (byte b : data) {
							builder.append(String.format("%02X ", b));
						}
						String lastPolData = builder.toString();
						if (lastPolData != null && lastPolData.contains("E9")) {
							if (String.valueOf(lastPolData.charAt(lastPolData.indexOf("E9") + 3)).equalsIgnoreCase("4")) {
								disconnectDevice();
							}
						}
						// After 12 notifications the counter wraps to 0 and the next batch is
						// requested.
						if (PORecordIndex == 12) {
							PORecordIndex = 0;
							getNextMeasuremenDataPO60();
						}
					}
					Log.d("onCharacteristicsChanged", "onCharacteristicChanged | Device Name : " + gatt.getDevice().getName() + "  |  AllInfoReceived : " + BleConstants.mIsAllInfoReceived);
				}
			} else if (BleConstants.supportedTemperatureDevicesList.contains(gatt.getDevice().getName())) {
				// Only entries equal to FT95, ignoring case, are parsed; other thermometer names
				// create the parser but parse nothing.
				for (String temperatureDevice : BleConstants.supportedTemperatureDevicesList) {
					if (temperatureDevice.startsWith(gatt.getDevice().getName())) {
						byte[] data = characteristic.getValue();
						if (mTemperatureUtilities == null) {
							mTemperatureUtilities = new TemperatureUtilities(BluetoothLeApi.this);
						}

						if (temperatureDevice.equalsIgnoreCase("FT95")) {
							mTemperatureUtilities.parseFT95Data(gatt, data);
						}
					}
				}
			}
		}

		// Write results drive three things: confirming the scale connection bytes, rescheduling
		// the scale timer, and acknowledging or timing activity requests by characteristic and
		// currentAS80Task.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			log.debug("onCharacteristicWrite-->characteristic :"
					+ SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service") + ", status :" + status);
			Log.d(TAG, "onCharacteristicWrite-->characteristic :"
					+ SupportedServices.lookup(characteristic.getUuid().toString(),
					"Unknown Service") + ", status :" + status + "Data : " + Arrays.toString(characteristic.getValue()));
			boolean isSuccess = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				isSuccess = true;
			}
			Log.d(TAG, "CharacteristicWrite with status : " + isSuccess);
			Log.d(TAG, "Characteristic Name : " + SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown"));

			// A write counts as the connection bytes only when a handshake write is in flight and
			// the written value equals connectionData byte for byte.
			if (isCharactersticsWrite) {
				if (Arrays.equals(characteristic.getValue(), connectionData)) {
					isConnectionByteWrite = true;
				}
			}


			// The BF710 restarts the scale timer only after all info has arrived; the other three
			// models restart it after every write, whatever the status.
			if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") ||
					gatt.getDevice().getName().equalsIgnoreCase("BF70") ||
					gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") ||
					(gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710") &&
							BleConstants.mIsAllInfoReceived)) {
				scaleStatusFlag = true;
				characteristicScale = characteristic;
				reScaleScheduleTimer(2);
			}

			// Activity outcomes are keyed on characteristic plus currentAS80Task, so a write on
			// fed1 with no task set to 0, 1 or 2 has no effect; step and sleep requests start a
			// 5-unit timer that the next notification stops.
			if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
				if (mBleActivitySensorCallBacks != null) {
					if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000")
							&& currentAS80Task == 2) {
						if (mBleActivitySensorCallBacks != null) {
							mBleActivitySensorCallBacks.didSettingWrittenSuccessfully();
						}
					} else if (characteristic.getUuid().toString().equals("0000fed2-494c-4f47-4943-544543480000")
							&& currentAS80Task == 3) {
						if (mBleActivitySensorCallBacks != null) {
							mBleActivitySensorCallBacks.didAlarmSetSuccessfully();
						}
					} else if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000")
							&& currentAS80Task == 1) {
						stepStatusFlag = true;
						reScheduleTimer(5);
					} else if (characteristic.getUuid().toString().equals("0000fed1-494c-4f47-4943-544543480000")
							&& currentAS80Task == 0) {
						sleepStatusFlag = true;
						reScheduleTimer(5);
					}
				}
			}
		}
		
		// Successful reads feed the activity parser or set the glucose serial number.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			log.debug("onCharacteristicRead : "
					+ SupportedServices.lookup(characteristic.getUuid().toString(), "Unknown Service")
					+ ", status:" + status + ",  Value-->" + Arrays.toString(characteristic.getValue()));
			Log.d(TAG, "onCharacteristicRead");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
					parseActivitySensorData(characteristic);
				} else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {
					// The glucose serial is stored before the callback, so every later measurement
					// parse receives it.
					gl50EvoSerialNumber = parseGlucoseDeviceInformation(characteristic);
					if (mBleGlucoseCallbacks != null)
						mBleGlucoseCallbacks.onReadGL50SerialNumber(gl50EvoSerialNumber);
				}
			}
			
			// Activity devices get onASSettingsReadSuccessfully after any read, including a failed
			// one.
			if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
				if (mBleApiCallBacks != null) {
					mBleApiCallBacks.onASSettingsReadSuccessfully();
				}
			}
			
			
		}
		
		// Descriptor writes chain setup steps: for scales they lead to the connection-byte write,
		// for activity sensors to reading fed2, for glucose to the next queued request, and for
		// oximeters to the date and time write.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			log.debug("onDescriptorWrite-->descriptor : "
					+ SupportedServices.lookup(descriptor.getUuid().toString(), "Unknown Service")
					+ ", status :" + status);
			mBluetoothGatt = gatt;
			boolean isSuccess = false;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (BleConstants.supportedScaleDevicesList.contains(gatt.getDevice().getName())) {
					// Enabling ffe1 on the four named scales goes straight to the connection
					// bytes; other scales must first enable ffe2, and their bytes are sent when
					// that descriptor write completes.
					if (descriptor.getCharacteristic().getUuid().toString().
							equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {
						if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") ||
								gatt.getDevice().getName().equalsIgnoreCase("BF70") ||
								gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") ||
								gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
							// These models get 0xe6 0x01 as their connection bytes.
							final byte[] data = new byte[2];
							if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") ||
									gatt.getDevice().getName().equalsIgnoreCase("BF70") ||
									gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") ||
									gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
								data[0] = (byte) 0xe6;
								data[1] = (byte) 0x01;
							} else {
								data[0] = (byte) 0xf6;
								data[1] = (byte) 0x01;
							}
							// The bytes are saved first so that onCharacteristicWrite can
							// recognise them and onCharacteristicChanged can resend them.
							connectionData = null;
							connectionData = new byte[2];
							connectionData = data;
							// The write is posted 100 ms later, and the in-flight flag is set only
							// when it runs, so the two handshake flags describe the write that was
							// actually sent.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									isCharactersticsWrite = true;
									writeCharacteristics(data, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
								}
							}, 100);
						} else {
							// If the ffe0 service or its ffe2 characteristic is missing, the link
							// is closed and nulled with no callback.
							BluetoothGattService asService = mBluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
							if (asService == null) {
								mBluetoothGatt.disconnect();
								mBluetoothGatt.close();
								mBluetoothGatt = null;
								return;
							} else {
								BluetoothGattCharacteristic charAs =
										asService.getCharacteristic(UUID.
												fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
								if (charAs == null) {
									mBluetoothGatt.disconnect();
									mBluetoothGatt.close();
									mBluetoothGatt = null;
									return;
								} else {
									toggleCharacteristicNotification(mBluetoothGatt, charAs, true, true);
								}
							}
						}
					} else if (descriptor.getCharacteristic().getUuid().toString().
							equalsIgnoreCase("0000ffe2-0000-1000-8000-00805f9b34fb")) {
						// Scales outside the four named models get 0xf6 0x01 as their connection
						// bytes.
						final byte[] data = new byte[2];
						if (gatt.getDevice().getName().equalsIgnoreCase("Obbetia GS485") ||
								gatt.getDevice().getName().equalsIgnoreCase("BF70") ||
								gatt.getDevice().getName().equalsIgnoreCase("SANITAS SBF70") ||
								gatt.getDevice().getName().equalsIgnoreCase("Obbetia BF710")) {
							data[0] = (byte) 0xe6;
							data[1] = (byte) 0x01;
						} else {
							data[0] = (byte) 0xf6;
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
					isSuccess = true;
				} else if (BleConstants.supportedActivityDevicesList.contains(gatt.getDevice().getName())) {
					// Activity sensors read fed2 once notifications are on; if the service or
					// characteristic is missing, the link is closed without a callback.
					BluetoothGattService asService = gatt.getService(UUID.fromString("0000fed0-494c-4f47-4943-544543480000"));
					if (asService == null) {
						mBluetoothGatt.disconnect();
						mBluetoothGatt.close();
						mBluetoothGatt = null;
						return;
					} else {
						BluetoothGattCharacteristic charAs = asService.getCharacteristic(UUID.fromString("0000fed2-494c-4f47-4943-544543480000"));
						if (charAs == null) {
							mBluetoothGatt.disconnect();
							mBluetoothGatt.close();
							mBluetoothGatt = null;
							return;
						} else {
							mBluetoothGatt.readCharacteristic(charAs);
						}
					}
					isSuccess = true;
				} else if (BleConstants.supportedGlucoseDevicesList.contains(gatt.getDevice().getName())) {
					// Each completed glucose descriptor write releases the next request from
					// mInitQueue.
					nextRequest();
					isSuccess = true;
				} else if (BleConstants.supportedPODevicesList.contains(gatt.getDevice().getName())) {

					// Oximeters move on to writing the date and time, but isSuccess stays false,
					// so the log reports false.
					writeDateTimeOnPO60();
				}
			}
			log.debug("DescriptorWrite with status : " + isSuccess);
			Log.d(TAG, "DescriptorWrite with status : " + isSuccess);
		}
	};

	/**
	 * Bond changes are acted on only for the device of the current link, matched by address, and
	 * only while that link has a named device.
	 */
	private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			log.debug("Inside BroadcastReceiver : ");
				if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null &&
						mBluetoothGatt.getDevice().getName() != null &&
						device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
				final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

				log.debug("[Broadcast] Action received: android.bluetooth.device.action.BOND_STATE_CHANGED,"
						+ " bond state changed to: " + bondStateToString(bondState)
						+ " (" + bondState + ")");
				log.debug("Bond state changed for: " + device.getName() + " new state: " + bondState
						+ " previous: " + previousBondState);

				// BONDING is only logged; BONDED resumes the flow for the device type; NONE may
				// raise one alert and then clears the notify flags.
				switch (bondState) {
					case BluetoothDevice.BOND_BONDING:
						Log.d(TAG, "Bonding required");
						log.debug("Bonding required");
						break;
					case BluetoothDevice.BOND_BONDED:
						Log.d(TAG, "Device bonded");
						log.debug("Device bonded");

						// A bonded glucose meter gets its service discovery here, since the
						// delayed discovery on connect skips the bonding state.
						if (mBluetoothGatt != null && BleConstants.supportedGlucoseDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
							if (mBleGlucoseCallbacks != null) {
								mBleGlucoseCallbacks.onGlucoseDeviceBonded();
							}
							
							Log.d(TAG, "Discovering Services...");
							Log.d(TAG, "gatt.discoverServices()");
							log.debug("Discovering Services...");
							mBluetoothGatt.discoverServices();
						} else if (mBluetoothGatt != null &&
								BleConstants.supportedPODevicesList.contains(mBluetoothGatt.getDevice().getName())) {
							shouldNotifyOnBondNonePo = false;
							if (mBlePulseOximeterCallBacks != null) {
								log.debug(TAG + " BroadcastReceiver -> "
										+ "BOND_BONDED PULSE : " +
										"Device bonded : bondState : " + bondState);
								mBlePulseOximeterCallBacks.onPulseOxiDeviceBonded();
							}
						} else if (mBluetoothGatt != null && BleConstants.supportedBPDevicesList.contains(mBluetoothGatt.getDevice().getName())
								&& ("BM76".equalsIgnoreCase(mBluetoothGatt.getDevice().getName()) ||
									"SBM67".equalsIgnoreCase(mBluetoothGatt.getDevice().getName()) ||
									"BM81".equalsIgnoreCase(mBluetoothGatt.getDevice().getName()))) {
							shouldNotifyOnBondNoneBp = false;

							log.debug(TAG + " BroadcastReceiver -> BOND_BONDED" + " BLOODPRESSURE : " + "mBleBloodPressureCallbacks:" + mBleBloodPressureCallbacks + ",  Device bonded : bondState : " + bondState);
							if (mBleBloodPressureCallbacks != null) {

								mBleBloodPressureCallbacks.onBloodPressureDeviecBonded(mBluetoothGatt.getDevice().getName());
							}
						} else if (mBluetoothGatt != null &&
								BleConstants.supportedTemperatureDevicesList.contains(mBluetoothGatt.getDevice().getName())) {



							shouldNotifyOnBondNoneTemp = false;


							if (mBleTemperatureCallbacks != null) {
								log.debug(TAG + " BroadcastReceiver -> "
										+ "BOND_BONDED TEMPERATURE : " +
										"Device bonded : bondState : " + bondState);

								mBleTemperatureCallbacks.onTemperatureDeviceBonded();
							}


						} else {
							// Activity and scale bonds only clear their notify flag, and no
							// callback is sent.
							if (mBluetoothGatt != null &&
									mBluetoothGatt.getDevice() != null &&
									BleConstants.supportedActivityDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
								shouldNotifyOnBondNoneActivity = false;
							} else {
								if (mBluetoothGatt != null &&
										mBluetoothGatt.getDevice() != null &&
										BleConstants.supportedScaleDevicesList.contains(mBluetoothGatt.getDevice().getName())) {
									shouldNotifyOnBondNoneScale = false;

								}
							}
						}
						break;
					case BluetoothDevice.BOND_NONE:
						log.debug(TAG + " BroadcastReceiver -> BOND_NONE");
						if (mBluetoothGatt != null) {
							log.debug(TAG + " BluetoothDevice.BOND_NONE : mBluetoothGatt.getDevice() : "
									+ (mBluetoothGatt.getDevice() != null ? mBluetoothGatt.getDevice().getName() : ": null"));

							log.debug(TAG + " BluetoothDevice.BOND_NONE: shouldNotifyOnBondNoneBp: "
									+ shouldNotifyOnBondNoneBp + " : shouldNotifyOnBondNoneActivity : "
									+ shouldNotifyOnBondNoneActivity + " : shouldNotifyOnBondNoneScale : "
									+ shouldNotifyOnBondNoneScale + " : shouldNotifyOnBondNoneTemp : "
									+ shouldNotifyOnBondNoneTemp + " : shouldNotifyOnBondNonePo : "
									+ shouldNotifyOnBondNonePo);
							// One alert is shown if any notify flag is set; otherwise the error
							// branch is logged.
							if ((shouldNotifyOnBondNoneBp || shouldNotifyOnBondNoneActivity ||
									shouldNotifyOnBondNoneScale || shouldNotifyOnBondNoneTemp ||
									shouldNotifyOnBondNonePo) && mBluetoothGatt.getDevice() != null) {
								BleUtilities.alertOnBondNone(mContext, mBluetoothGatt.getDevice(), log);
							} else {
								log.error(TAG + " : mBluetoothGatt.getDevice() is NULL : ");
							}

							// Every set flag is cleared afterwards, so the same device gets no
							// repeat alert until a flag is set again.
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
	};
}
