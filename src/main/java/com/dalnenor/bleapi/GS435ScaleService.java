/*
 * Runs an Android service that finds a GS435 scale over Bluetooth LE, keeps one GATT connection to
 * it, and reports the scale's data to the app through broadcasts limited to this package. Commands
 * arrive as boolean extras on intents sent to onStartCommand, which issues reads and writes
 * through ScaleCommonBLE and spaces multi-step commands with Handler delays of one or more
 * seconds. A Timer switches LE scanning on and off, and a matching scan result leads to
 * connectGatt, then service discovery, then bonding if needed, and finally a chain of descriptor
 * writes that turns on notifications. The GATT callback decodes reads and notifications into
 * fields, many of them static, and sends an action listed in scaleIntentFilter; most of these
 * broadcasts carry no value, so receivers read the field. The saved scale address, the connection
 * status and the isGS435DisconnectedButAdded flag live in the ConnectionPreferences store and are
 * shared by the scan, connect and disconnect paths.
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
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
 * Many fields are public static, so other classes can read the last decoded values and the
 * discovered characteristics without a binding; onServicesDiscovered and the read and notify
 * callbacks overwrite them on each connection.
 */
public class GS435ScaleService extends Service {

	private static final String TAG = "GS435ScaleService";
	private Logger log = null;
	/**
	 * Counts back-to-back connection failures with status 133, 257 or 34. It is reset to 0 on a
	 * successful connect, and once it reaches 6 the service stops retrying and scans instead.
	 */
	int flagForReConnect;
	/**
	 * Set by the DeleteUser command so that the next consent-code response on the user control
	 * point sends the delete-user request instead of a consent broadcast; cleared when that
	 * response arrives.
	 */
	private boolean isCalledFromDeleteUser = false;
	private boolean isScanningBluetooth = false;

	/**
	 * Unit codes passed to the scale-setting write; writeUnit falls back to lb (1) when the intent
	 * has no Unit extra.
	 */
	public static enum Unit {
		kg(0), lb(1);

		int unitValue;

		private Unit(final int unitValue) {
			this.unitValue = unitValue;
		}

		public int getUnitValue() {
			return unitValue;
		}
	}

	/**
	 * Scan results are compared with this name after lower-casing and trimming: as a substring for
	 * the saved scale and as an exact match for a new one.
	 */
	private static final String DEVICE_NAME = "GS435";
	/**
	 * Used only by the legacy LE scan callback, which matches advertisers by this name.
	 */
	static final String BF600_NAME = "BF600";

	// Broadcast actions sent by this service
	public static final String RECEIVED_BleConnected = "RECEIVED_BleConnected";
	public static final String RECEIVED_BleDisconnected = "RECEIVED_BLEDisconnected";
	public static final String RECEIVED_BleGS435Found = "RECEIVED_BleGS435Found";
	public static final String RECEIVED_AllowedToWriteDateTime = "RECEIVED_AllowedToWriteDateTime";
	public static final String RECEIVED_UcpRegisterUserResponse = "RECEIVED_UcpRegisterUserResponse";
	public static final String RECEIVED_UcpConsentCodeResponse = "RECEIVED_UcpConsentCodeResponse";
	public static final String RECEIVED_UcpDeleteUserResponse = "RECEIVED_UcpDeleteUserResponse";
	public static final String RECEIVED_TakeMeasurementResponse = "RECEIVED_TakeMeasurementResponse";
	public static final String RECEIVED_WeightScaleFeature = "RECEIVED_WeightScaleFeature";
	public static final String RECEIVED_BodyCompositionFeature = "RECEIVED_BodyCompositionFeature";
	public static final String RECEIVED_DatabaseChangedIncrement = "RECEIVED_DatabaseChangedIncrement";
	public static final String RECEIVED_DateOfBirth = "RECEIVED_DateOfBirth";
	public static final String RECEIVED_Gender = "RECEIVED_Gender";
	public static final String RECEIVED_Height = "RECEIVED_Height";
	public static final String RECEIVED_UserIndex = "RECEIVED_UserIndex";
	public static final String RECEIVED_ActivityLevel = "RECEIVED_ActivityLevel";
	public static final String RECEIVED_Initials = "RECEIVED_Initials";
	public static final String RECEIVED_TargetWeight = "RECEIVED_TargetWeight";
	public static final String RECEIVED_ScaleSetting = "RECEIVED_ScaleSetting";
	public static final String RECEIVED_UserList = "RECEIVED_UserList";
	public static final String RECEIVED_ReferWeightBf = "RECEIVED_ReferWeightBf";
	public static final String RECEIVED_CurrentTime = "RECEIVED_CurrentTime";
	public static final String RECEIVED_BatteryLevel = "RECEIVED_BatteryLevel";
	public static final String RECEIVED_HardwareRevisionString = "RECEIVED_HardwareRevisionString";
	public static final String RECEIVED_FirmwareRevisionString = "RECEIVED_FirmwareRevisionString";
	public static final String RECEIVED_SoftwareRevisionString = "RECEIVED_SoftwareRevisionString";
	public static final String RECEIVED_UpdateUserData = "RECEIVED_UpdateUserData";
	public static final String RECEIVED_Measurement = "RECEIVED_Measurement";
	public static final String RECEIVED_DataUpdated = "RECEIVED_DataUpdated";
	public static final String UpdateWeightOverview = "UpdateWeightOverview";
	public static final String AllowToWriteUserControlPoint = "AllowToWriteUserControlPoint";
	public static final String RECEIVED_DatabaseChangedIncrement_onCharacteristicChanged = "RECEIVED_DatabaseChangedIncrement_onCharacteristicChanged";
	public final static String GATT_CONNECTED = "GATT_CONNECTED";
	public final static String GATT_CONNECTING = "GATT_CONNECTING";
	public final static String GATT_DISCONNECTED = "GATT_DISCONNECTED";
	public final static String GATT_SERVICE_DISCOVERED = "GATT_SERVICE_DISCOVERED";
	public final static String GATT_CHARACTERISTIC_WRITE = "GATT_CHARACTERISTIC_WRITE";
	public final static String GATT_CHARACTERISTIC_READ = "GATT_CHARACTERISTIC_READ";
	public final static String GATT_CHARACTERISTIC_CHANGED = "GATT_CHARACTERISTIC_CHANGED";
	public final static String GATT_DESCRIPTOR_WRITE = "GATT_DESCRIPTOR_WRITE";
	public final static String GATT_DESCRIPTOR_READ = "GATT_DESCRIPTOR_READ";

	/**
	 * Return codes of forceConnect: success when a connection attempt is started,
	 * active-connection when BluetoothManager already reports the device as connected, unknown
	 * error for a null device.
	 */
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_GATT_DEACTIVATED = 2;
	public static final int STATUS_ACTIVE_CONNECTION_EXISTS = 3;
	public static final int STATUS_ACTIVE_CONNECTI = 3;
	public static final int STATUS_UNKNOWN_ERROR = 15;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice bluetoothDevice;

	/**
	 * Last weight-measurement package built in onCharacteristicChanged; the same object is also
	 * appended to receivedMeasurements.
	 */
	public static ReceivedMeasurementPackage tmpMeasurement;

	/**
	 * Starts in background-or-take-measurement mode and is set to OTHER when a consent-code
	 * response or a take-measurement response arrives.
	 */
	public static int scaleDataTransferMode = BleConstants.SCALEDATATRANSFERMODE.BACKGROUND_OR_TAKE_MEASUREMENT
			.getMode();
	/**
	 * True only between a successful STATE_CONNECTED callback and the next disconnect or failure;
	 * both scan callbacks refuse to connect while it is set, and the timer task uses it to choose
	 * between scanning and reconnecting.
	 */
	public static boolean isConnected = false;

	/**
	 * The single GATT client. Each connection callback replaces it, and it is set to null after
	 * disconnectRemove closes it. Every command in onStartCommand passes it to ScaleCommonBLE as
	 * it stands when the command or its delayed step runs.
	 */
	public static BluetoothGatt mBluetoothGatt = null;
	/**
	 * Tracks whether this service believes an LE scan is running; startScanningDevice starts a
	 * scan only while it is false.
	 */
	private boolean mIsScanning = false;

	// Bluetooth Characteristics
	public static BluetoothGattCharacteristic WeightScaleFeature;
	/**
	 * Each characteristic field is set in onServicesDiscovered by comparing UUID strings. A
	 * characteristic the scale does not expose keeps whatever it held before, which is null until
	 * the first discovery.
	 */
	public static BluetoothGattCharacteristic WeightScaleMeasurement;
	public static BluetoothGattCharacteristic BodyCompositionFeature;
	public static BluetoothGattCharacteristic BodyCompositionMeasurement;
	public static BluetoothGattCharacteristic DateOfBirth;
	public static BluetoothGattCharacteristic Gender;
	public static BluetoothGattCharacteristic Height;
	public static BluetoothGattCharacteristic DatabaseChangeIncrement;
	public static BluetoothGattCharacteristic UserIndex;
	public static BluetoothGattCharacteristic UserControlPoint;
	public static BluetoothGattCharacteristic CustomBF600_ScaleSetting;
	public static BluetoothGattCharacteristic CustomGS435_UserList;
	public static BluetoothGattCharacteristic CustomBF600_ActivityLevel;
	private static BluetoothGattCharacteristic CustomGS435_TakeMeasurement;
	private static BluetoothGattCharacteristic CustomBF600_ReferWeightBf;
	public static BluetoothGattCharacteristic CurrentTime;
	public static BluetoothGattCharacteristic BatteryLevel;
	public static BluetoothGattCharacteristic ManufacturerNameString;
	public static BluetoothGattCharacteristic ModelNumberString;
	public static BluetoothGattCharacteristic SoftwareRevisionString;
	public static BluetoothGattCharacteristic HardwareRevisionString;
	public static BluetoothGattCharacteristic FirmwareRevisionString;
	private BluetoothGattCharacteristic SystemID;
	private BluetoothGattCharacteristic IEEE11073_20601;
	private BluetoothGattCharacteristic PnP_ID;

	/**
	 * Buffer of measurement packages not yet broadcast. sendBroadcastMeasurementReceived
	 * serializes and empties it, and the disconnect paths set it to null, so code that uses it
	 * checks for null first.
	 */
	public static ArrayList<ReceivedMeasurementPackage> receivedMeasurements = null;

	/**
	 * Last values decoded in onCharacteristicRead: -1 means nothing has been read yet, and -2
	 * means the scale answered with 0xFF in the first byte. The matching RECEIVED_* broadcasts
	 * carry no value, so receivers read these fields.
	 */
	public static int receivedDatabaseChangedIncrement = -1;
	public static Date receivedDateOfBirth = null;
	public static int receivedGender = -1;
	public static int receivedHeight = -1;
	public static int receivedActivityLevel = -1;
	public static byte[] receivedScaleSetting = null;
	public static ArrayList<byte[]> receivedUserList = null;
	public static byte[] receivedReferWeightBf = null;
	public static int receivedBatteryLevel = -1;
	public static String receivedHardwareRevisionString = null;
	public static String receivedFirmwareRevisionString = null;
	public static String receivedSoftwareRevisionString = null;

	/**
	 * Unlike the static fields above, these belong to the service instance, so readers need the
	 * object returned by LocalBinder.getService.
	 */
	public byte[] receivedWeightScaleFeature = null;
	public byte[] receivedBodyCompositionFeature = null;
	public int receivedUserIndex = -1;
	public String receivedInitials = null;
	public int receivedTargetWeight = -1;
	public Date receivedCurrentTime = null;

	/**
	 * Consent code used for the next user-control-point consent write. Every command that sends a
	 * consent code overwrites it, and it is reused for the follow-up write after a user is
	 * registered and for the resend after a write fails with 133.
	 */
	private static int consentcode = 1234;

	/**
	 * A Handler built with no Looper binds to the thread that constructs the service. Each
	 * descriptor step has its own Handler, so removeHandlers can cancel every pending step of
	 * writeAllDescriptor and the delayed scan restart.
	 */
	Handler mHandlerDatabaseChangeIncrement = new Handler();
	Handler mHandlerUserControlPoint = new Handler();
	Handler mHandlerUserList = new Handler();
	Handler mHandlerTakeMeasurement = new Handler();
	Handler mHandlerCurrentTime = new Handler();
	Handler mHandlerWeightScaleMeasurement = new Handler();
	Handler mHandlerStartScanningDevice = new Handler();
	Runnable runnableDatabaseChangeIncrement;
	Runnable runnableUserControlPoint;
	Runnable runnableUserList;
	Runnable runnableTakeMeasurement;
	Runnable runnableCurrentTime;
	Runnable runnableWeightScaleMeasurement;
	Runnable runnableStartScanningDevice;

	/**
	 * Fetched from the adapter in onCreate and fetched again wherever it is found null before use.
	 */
	private BluetoothLeScanner mBluetoothLeScanner = null;
	/**
	 * Number of consent-code resends after a write failed with status 133.
	 */
	private int reWriteOn133 = 0;
	/**
	 * User slot sent with consent codes and returned as UserIndex in the consent-response
	 * broadcast.
	 */
	private int userIndex = 0;
	SharedPreferences sharedPreferencesDetailLogging;
	private ScanSettings mScanSettings = null;
	private boolean fromScale = false;
	/**
	 * Tag copied into the next user-list broadcast as the userListFor extra and reset to empty
	 * once that broadcast is sent. ReadBatteryLevel with a UserListFor extra sets it to
	 * DeviceInformation.
	 */
	private String userListFor = "";
	/**
	 * Set as soon as connectDevice starts an attempt and cleared by disconnectRemove and the
	 * disconnect callbacks; the scan callbacks and connectOldScale do not connect while it is set.
	 */
	private boolean isDeviceConnected = false;
	/**
	 * Bond state read when the link comes up and refreshed by bondStateChangeReceiver;
	 * onServicesDiscovered chooses between enabling notifications and bonding first based on it.
	 */
	private int deviceBondState;
	private byte advertisementByte;
	/**
	 * Guards startScanningDevices against scheduling a second timer; cancelTask and every timer
	 * tick clear it.
	 */
	private static boolean isTimerCalledOnce = false;
	/**
	 * Delay in milliseconds between descriptor steps and between retries of a step;
	 * writeAllDescriptor sets it to 100.
	 */
	private long descriptorWriteDelays;
	/**
	 * Set by startScanningDevice and cleared by stopScanningDevice; each timer tick reads it to
	 * choose between starting a scan and ending one.
	 */
	private static boolean currentScanningMode = false;
	/**
	 * Each descriptor step gets this many attempts. The shared counter is reset to 2 before the
	 * chain starts and after every success, and each failure decrements it. With 2, a first
	 * failure retries and a second failure drops the connection.
	 */
	private final int descriptorAttemptMaxCounter = 2;
	private int descriptorAttemptCounter = descriptorAttemptMaxCounter;
	private ScaleCommonBLE scaleCommonBLE;
	/**
	 * Set when bonding is started for an unbonded scale. If the bond ends in BOND_NONE or the link
	 * drops while it is still set, checkAndShowPasskeyAlert shows one alert and clears it. A
	 * successful bond, disconnectDevice and disconnectRemove clear it first.
	 */
	private boolean shouldNotifyOnBondNone = false;
	LocalBinder iLocalBinder = new LocalBinder();

	private static int rssi = 0;
	/**
	 * Timer and current task behind the scan cycle of startScanningDevices; cancelTask and
	 * cancelTimer always run together in the stop paths.
	 */
	private TimerTask timerTask = null;
	private Timer timer = null;
	/**
	 * ConnectionPreferences store. It holds GS435MACAddress, the isGS435DisconnectedButAdded flag
	 * and the status keys written by updateLastConnectionDate.
	 */
	private SharedPreferences sharedPreferences = null;

	/**
	 * Binder returned to local clients; gives access to the service object.
	 */
	public class LocalBinder extends Binder {
		public GS435ScaleService getService() {
			return GS435ScaleService.this;
		}
	}

	/**
	 * Binder giving package access to the service object.
	 */
	public class MyBinder extends Binder {
		GS435ScaleService getService() {
			return GS435ScaleService.this;
		}
	}

	/**
	 * Every bind gets the same LocalBinder instance; MyBinder is never handed out here.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return iLocalBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Prepares the adapter, logger, measurement buffer, ScaleCommonBLE and both preference stores.
	 * The scanner and low-latency scan settings are built only when an adapter exists; the scan
	 * methods check the adapter before they touch the scanner.
	 */
	@Override
	public void onCreate() {

		mBluetoothAdapter = ((BluetoothManager) getApplicationContext().getSystemService(
				Context.BLUETOOTH_SERVICE)).getAdapter();

		log = LoggerFactory.getLogger("api_log");

		// Each service instance starts with an empty measurement buffer, replacing any list left
		// in the static field.
		receivedMeasurements = new ArrayList<ReceivedMeasurementPackage>();
		scaleCommonBLE = new ScaleCommonBLE();

		sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);

		if (mBluetoothAdapter != null) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

			ScanSettings.Builder builder = new ScanSettings.Builder();
			builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			mScanSettings = builder.build();
		}
		sharedPreferencesDetailLogging = getSharedPreferences("Prefs_detailed_log", MODE_PRIVATE);

		super.onCreate();
	}

	/**
	 * Works as a command dispatcher: each boolean extra that is true runs its block in the order
	 * written, so one intent can carry several commands. Commands that need several GATT
	 * operations post them on fresh Handlers with fixed delays, because Android's GATT client
	 * accepts one request at a time. START_NOT_STICKY keeps the system from recreating the service
	 * after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Starts the periodic scan cycle and does not connect by itself; a matching scan result
		// does that.
		if (intent.getBooleanExtra("scale_scanning", false)) {
			fromScale = false;
			Log.d("StartScanningDevice", "StartScanningDevice => Before Calling StartScanningDevice onStartCommand");
			startScanningDevices();
		}
		// disconnectDevice removes the bond, closes GATT and calls stopSelf; stop and
		// stopScanningDevices then make sure no scan or timer keeps running.
		if (intent.getBooleanExtra("RemoveAndDisconnect", false)) {

			disconnectDevice();
			stop();
			stopScanningDevices();
		}
		// Runs both teardown paths. After disconnectDevice has nulled mBluetoothGatt,
		// BackgroundDisconnect skips the close but still resets the cached values, broadcasts
		// RECEIVED_BleDisconnected and stops the service.
		if (intent.getBooleanExtra("DisconnectRemoveBondStopScanning", false)) {

			disconnectDevice();
			BackgroundDisconnect();
			stop();
		}
		if (intent.getBooleanExtra("StopScanning", false)) {
			stopScanningDevices();
		}
		if (intent.getBooleanExtra("writeDateTime", false)) {

			// Writes the phone's current time, then starts a user-list read 4 s later. The list is
			// recreated first because the user-list callbacks append to it and broadcast when it
			// holds 8 entries.
			scaleCommonBLE.writeCurrentTime(getApplicationContext(), TAG, mBluetoothGatt, CurrentTime, new Date(
					System.currentTimeMillis()));
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d("ReaduserList", "ReaduserList");
					receivedUserList = new ArrayList<byte[]>();
					scaleCommonBLE.readUserList(getApplicationContext(), TAG, mBluetoothGatt, CustomGS435_UserList);
				}
			}, 4000);
		}

		if (intent.getBooleanExtra("ReconnectUserData", false)) {
			Log.d("ReconnectUserData", "ReconnectUserData");
			// A missing ConsentCode or UserIndex falls back to the getIntExtra defaults. Both are
			// stored in fields so a 133 write failure can resend the same pair.
			int consentCode = intent.getIntExtra("ConsentCode", 1234);
			consentcode = consentCode;
			userIndex = intent.getIntExtra("UserIndex", 0);
			scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,
					userIndex, consentCode);

		}
		if (intent.getBooleanExtra("ReadDbInc", false)) {

			// The result arrives in onCharacteristicRead as receivedDatabaseChangedIncrement
			// together with a RECEIVED_DatabaseChangedIncrement broadcast.
			scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
					DatabaseChangeIncrement);
		}

		if (intent.getBooleanExtra("ReconnectService", false)) {

			// Writes the time first and sends the consent code 3 s later, so the two GATT writes
			// are not issued together. The delayed runnable reads the fields when it runs, so a
			// command that changes consentcode or userIndex within those 3 s changes what is sent.
			scaleCommonBLE.writeCurrentTime(getApplicationContext(), TAG, mBluetoothGatt, CurrentTime, new Date(
					System.currentTimeMillis()));

			consentcode = intent.getIntExtra("ConsentCode", 1234);
			userIndex = intent.getIntExtra("UserIndex", 0);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,
							userIndex, consentcode);
				}
			}, 3000);
		}
		if (intent.getBooleanExtra("isForceToRetrive", false)) {

			// Same delayed consent write as ReconnectService without the time write; this block
			// reads the lower-case keys consentCode and userIndex, unlike the other consent
			// commands.
			consentcode = intent.getIntExtra("consentCode", 1234);
			userIndex = intent.getIntExtra("userIndex", 0);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,
							userIndex, consentcode);
				}
			}, 3000);

		}
		if (intent.getBooleanExtra("UserControlPoint", false)) {
			// Registers a new user with this consent code. The scale answers in
			// onCharacteristicChanged, which sends the consent code for the new user index and
			// broadcasts RECEIVED_UcpRegisterUserResponse.
			int consentCode = intent.getIntExtra("ConsentCode", 1234);
			Log.d(TAG, TAG + " OnStartCommand : ConsentCode == " + consentCode);
			consentcode = consentCode;

			scaleCommonBLE.writeUcpRegisterUser(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,
					consentCode);
		}
		if (intent.getBooleanExtra("updateScaleUserData", false)) {

			// Writes the whole profile one field per second: birth date at 0 s, gender at 1 s,
			// height at 2 s, activity level at 3 s and the database change increment at 4 s, then
			// reads the increment back at 10 s. Missing extras default to gender 0, height 185,
			// activity level 3 and increment 0.
			final int gender = intent.getIntExtra("Gender", 0);
			final int height = intent.getIntExtra("Height", 185);
			final int activityLevel = intent.getIntExtra("ActivityLevel", 3);
			final int databaseChangeIncrement = intent.getIntExtra("databaseChangeIncrement", 0);

			String year = intent.getStringExtra("Year");
			String month = intent.getStringExtra("Month");
			String day = intent.getStringExtra("Day");

			// Year, Month and Day arrive as strings. Month is 1-based while Calendar months are
			// 0-based, so "1990", "3", "15" becomes 15 March 1990, with the time of day kept from
			// now. A missing or non-numeric part makes parseInt throw; the error is logged and cal
			// keeps today's date, which is then written as the birth date.
			Calendar cal = Calendar.getInstance();
			try {
				cal.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
			} catch (NumberFormatException nEx) {
				log.error(TAG + "_updateScaleUserData- bnd:" + (intent.getExtras() != null ? intent.getExtras().toString() : ""), nEx);
			}
			Date dateOfBirth = cal.getTime();
			cal = null;

			Handler handler = new Handler();
			scaleCommonBLE.writeDateOfBirth(getApplicationContext(), TAG, mBluetoothGatt, DateOfBirth, dateOfBirth);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeGender(getApplicationContext(), TAG, mBluetoothGatt, Gender, gender);
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeHeight(getApplicationContext(), TAG, mBluetoothGatt, Height, height);
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeActivityLevel(getApplicationContext(), TAG, mBluetoothGatt,
							CustomBF600_ActivityLevel, activityLevel);
				}
			}, 3000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement, databaseChangeIncrement);
				}
			}, 4000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement);
				}
			}, 10000);

		}
		if (intent.getBooleanExtra("updateUserProfileData", false)) {
			// Same timed sequence as updateScaleUserData without the activity-level write, which
			// leaves the 3 s slot empty; the increment is still read back at 10 s.
			final int gender = intent.getIntExtra("Gender", 0);
			final int height = intent.getIntExtra("Height", 185);
			final int databaseChangeIncrement = intent.getIntExtra("databaseChangeIncrement", 0);

			String year = intent.getStringExtra("Year");
			String month = intent.getStringExtra("Month");
			String day = intent.getStringExtra("Day");

			// Parsed as in updateScaleUserData, so bad or missing parts again produce today's
			// date.
			Calendar cal = Calendar.getInstance();
			try {
				cal.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
			} catch (NumberFormatException nEx) {
				log.error(TAG + "_updateUserProfileData- bnd:" + (intent.getExtras() != null ? intent.getExtras().toString() : ""), nEx);
			}
			Date dateOfBirth = cal.getTime();
			cal = null;

			Handler handler = new Handler();
			scaleCommonBLE.writeDateOfBirth(getApplicationContext(), TAG, mBluetoothGatt, DateOfBirth, dateOfBirth);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeGender(getApplicationContext(), TAG, mBluetoothGatt, Gender, gender);
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeHeight(getApplicationContext(), TAG, mBluetoothGatt, Height, height);
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement, databaseChangeIncrement);
				}
			}, 4000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement);
				}
			}, 10000);

		}

		if (intent.getBooleanExtra("updateUserData", false)) {
			// Writes only height, which defaults to 170 here, and the increment.
			// RECEIVED_UpdateUserData follows at 3 s on a timer; nothing ties it to the result of
			// either write.
			final int height = intent.getIntExtra("Height", 170);
			final int databaseChangeIncrement = intent.getIntExtra("databaseChangeIncrement", 0);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeHeight(getApplicationContext(), TAG, mBluetoothGatt, Height, height);
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement, databaseChangeIncrement);
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					broadcastUpdate(GS435ScaleService.RECEIVED_UpdateUserData);
				}
			}, 3000);

		}

		if (intent.getBooleanExtra("writeUserData", false)) {

			// Writes the profile in the same one-second steps but always sets the database change
			// increment to 1. At 7 s it broadcasts RECEIVED_TakeMeasurementResponse with no
			// ResponseValue extra, so receivers get whatever default they pass when reading it.
			final int gender = intent.getIntExtra("Gender", 0);
			final int height = intent.getIntExtra("Height", 185);
			final int activityLevel = intent.getIntExtra("ActivityLevel", 3);

			String year = intent.getStringExtra("Year");
			String month = intent.getStringExtra("Month");
			String day = intent.getStringExtra("Day");

			// Parsed as in updateScaleUserData; bad or missing parts produce today's date.
			Calendar cal = Calendar.getInstance();
			try {
				cal.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));
			} catch (NumberFormatException nEx) {
				log.error(TAG + "_writeUserData- bnd:" + (intent.getExtras() != null ? intent.getExtras().toString() : ""), nEx);
			}
			Date dateOfBirth = cal.getTime();
			cal = null;

			Handler handler = new Handler();
			scaleCommonBLE.writeDateOfBirth(getApplicationContext(), TAG, mBluetoothGatt, DateOfBirth, dateOfBirth);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeGender(getApplicationContext(), TAG, mBluetoothGatt, Gender, gender);
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeHeight(getApplicationContext(), TAG, mBluetoothGatt, Height, height);
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeActivityLevel(getApplicationContext(), TAG, mBluetoothGatt,
							CustomBF600_ActivityLevel, activityLevel);
				}
			}, 3000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement, 1L);
				}
			}, 4000);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					broadcastUpdate(GS435ScaleService.RECEIVED_TakeMeasurementResponse);
				}
			}, 7000);
		}

		if (intent.getBooleanExtra("WriteTakeMeasurement", false)) {

			// Requests a measurement after 1 s; the scale's answer arrives as a take-measurement
			// notification.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeTakeMeasurement(getApplicationContext(), TAG, mBluetoothGatt,
							CustomGS435_TakeMeasurement);
				}
			}, 1000);
		}
		if (intent.getBooleanExtra("WriteTakeMeasurementWithDateTime", false)) {
			// Writes the time at once. With WriteUnit set, the scale settings follow at 2 s and
			// the take-measurement request at 4 s; without it, the request follows at 2 s.
			log.info(TAG + " WriteTakeMeasurementWithDateTime- writeCurrentTime call, WriteUnit:" + intent.getBooleanExtra("WriteUnit", false) );
			scaleCommonBLE.writeCurrentTime(getApplicationContext(), TAG, mBluetoothGatt, CurrentTime, new Date(
					System.currentTimeMillis()));

			long delay = 0;
			if (intent.getBooleanExtra("WriteUnit", false)) {
				// Clearing the extra keeps the WriteUnit block further down this method from
				// writing the settings at once, so they are written only after the time write.
				intent.putExtra("WriteUnit", false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						log.info(TAG + " WriteTakeMeasurementWithDateTime- WriteUnit call" );
						// writeUnit reads the unit, thresholds, language and time format from this
						// intent when the runnable runs.
						writeUnit("WriteTakeMeasurementWithDateTime", true, intent);
					}
				}, 2000);
				delay = 2000;
			}

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					log.info(TAG + " WriteTakeMeasurementWithDateTime- writeTakeMeasurement call" );
					scaleCommonBLE.writeTakeMeasurement(getApplicationContext(), TAG, mBluetoothGatt,
							CustomGS435_TakeMeasurement);
				}
			}, delay + 2000);
		}

		if (intent.getBooleanExtra("writeUcpConsentCode", false)) {
			// The consent code falls back to 0 here, unlike the register commands. The database
			// change increment is read 5 s after the consent write.
			userIndex = intent.getIntExtra("UserIndex", 0);
			final int consentCode = intent.getIntExtra("ConsentCode", 0);
			consentcode = consentCode;

			Log.d("ConsentCode == ", " OnStartCommand : ConsentCode == " + consentCode);
			scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,
					userIndex, consentCode);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement);
				}
			}, 5000);
		}

		if (intent.getBooleanExtra("CheckUserPIN", false)) {
			// Sends only the consent code. The outcome returns as RECEIVED_UcpConsentCodeResponse,
			// with ResponseValue from the scale and UserIndex from the field set here.
			userIndex = intent.getIntExtra("UserIndex", 0);
			final int consentCode = intent.getIntExtra("ConsentCode", 0);
			consentcode = consentCode;
			Log.d("ConsentCode == ", " OnStartCommand : ConsentCode == " + consentCode);
			scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,
					userIndex, consentCode);

		}
		if (intent.getBooleanExtra("writeActivityLevel", false)) {

			// Activity level is written at 0 s, the increment at 1 s, and the increment is read
			// back at 4 s.
			final int activityLevel = intent.getIntExtra("ActivityLevel", 3);
			final int databaseChangeIncrement = intent.getIntExtra("databaseChangeIncrement", 0);

			scaleCommonBLE.writeActivityLevel(getApplicationContext(), TAG, mBluetoothGatt, CustomBF600_ActivityLevel,
					activityLevel);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.writeDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement, databaseChangeIncrement);
				}
			}, 1000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt,
							DatabaseChangeIncrement);
				}
			}, 4000);

		}

		if (intent.getBooleanExtra("ReadScaleSetting", false)) {
			// Reads the scale settings now and CustomBF600_ReferWeightBf 2 s later; each result
			// lands in its own static byte array and gets its own broadcast.
			Handler handler = new Handler();
			scaleCommonBLE.readScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomBF600_ScaleSetting);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaleCommonBLE.readReferWeightBf(getApplicationContext(), TAG, mBluetoothGatt,
							CustomBF600_ReferWeightBf);
				}
			}, 2000);
		}
		if (intent.getBooleanExtra("ReadScaleUnit", false)) {
			// Reads only the scale settings; the raw bytes end up in receivedScaleSetting.
			scaleCommonBLE.readScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomBF600_ScaleSetting);
		}

		if (intent.getBooleanExtra("ReadBatteryLevel", false)) {

			// getExtras cannot be null here because the ReadBatteryLevel extra was just found in
			// it. Any UserListFor key, whatever its value, tags the later user-list broadcast as
			// DeviceInformation.
			final boolean userListForDeviceInformation = intent.getExtras().containsKey("UserListFor");

			Handler handler = new Handler();
			// readBatteryLevel also receives the three revision-string characteristics; a
			// user-list read follows 7 s later, again starting from an empty list.
			scaleCommonBLE.readBatteryLevel(getApplicationContext(), TAG, mBluetoothGatt, HardwareRevisionString
					, FirmwareRevisionString, SoftwareRevisionString, BatteryLevel);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (userListForDeviceInformation)
						userListFor = "DeviceInformation";
					receivedUserList = new ArrayList<byte[]>();
					scaleCommonBLE.readUserList(getApplicationContext(), TAG, mBluetoothGatt, CustomGS435_UserList);
				}
			}, 7000);
		}

		if (intent.getBooleanExtra("WriteUnit", false)) {
			// Writes the settings from this intent at once; WriteTakeMeasurementWithDateTime
			// clears this extra so that only its own delayed write runs.
			writeUnit("onStartCommand", true, intent);
		}

		if (intent.getBooleanExtra("ReadUserList", false)) {
			// Starts a user-list read after 3 s, from an empty list, so entries left from an
			// earlier read do not count toward the 8 that complete it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					receivedUserList = new ArrayList<byte[]>();
					scaleCommonBLE.readUserList(getApplicationContext(), TAG, mBluetoothGatt, CustomGS435_UserList);
				}
			}, 3000);
		}

		if (intent.getBooleanExtra("DeleteUser", false)) {
			// Deleting takes two round trips: the consent code for the user is written here, and
			// when the scale's consent response arrives in onCharacteristicChanged,
			// isCalledFromDeleteUser makes it send the delete-user command instead of broadcasting
			// the consent result.
			userIndex = intent.getIntExtra("UserIndex", 0);
			consentcode = intent.getIntExtra("ConsentCode", 0);

			isCalledFromDeleteUser = true;
			scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt, UserControlPoint,
					userIndex, consentcode);
		}

		if (intent.getBooleanExtra("readUserData", false)) {
			// Reads birth date, gender, height, user index and activity level; each arrives
			// separately in onCharacteristicRead with its own broadcast.
			scaleCommonBLE.readUserData(getApplicationContext(), TAG, mBluetoothGatt, DateOfBirth, Gender, Height,
					UserIndex, CustomBF600_ActivityLevel);
		}

		if (intent.getBooleanExtra("readUserDataAfterUserAssign", false)) {
			// Same reads as readUserData, plus a read of the database change increment 5 s later.
			scaleCommonBLE.readUserData(getApplicationContext(), TAG, mBluetoothGatt, DateOfBirth, Gender, Height,
					UserIndex, CustomBF600_ActivityLevel);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					scaleCommonBLE.readDatabaseChangeIncrement(getApplicationContext(), TAG, mBluetoothGatt, DatabaseChangeIncrement);
				}
			}, 5000);

		}

		if (intent.getBooleanExtra("GetActivityLevel", false)) {
			// Reads the characteristic directly on the GATT client instead of going through
			// ScaleCommonBLE; the value arrives as RECEIVED_ActivityLevel.
			mBluetoothGatt.readCharacteristic(CustomBF600_ActivityLevel);
		}

		return Service.START_NOT_STICKY;

	}

	/**
	 * Does nothing when writeUnit is false. Otherwise the settings are read from the intent at
	 * call time and sent in one scale-setting write. Thresholds are passed on unchanged, so values
	 * built by getUnitBundle arrive already multiplied by 10. Missing thresholds become 0, and a
	 * missing Language or TimeFormat reaches writeScaleSetting as null.
	 */
	private void writeUnit(String createdBy, boolean writeUnit, final Intent intent) {
		if (writeUnit) {

			final int unit = intent.getIntExtra("Unit", Unit.lb.getUnitValue());
			log.debug(TAG + " Unit => " + unit);
			final int weightThreshold = intent.getIntExtra("weightThreshold", 0);
			log.debug(TAG + " weightThreshold => " + weightThreshold);
			final int bodyFatThreshold = intent.getIntExtra("bodyFatThreshold", 0);
			log.debug(TAG + " bodyFatThreshold => " + bodyFatThreshold);
			final String language = intent.getStringExtra("Language");
			final String timeFormat = intent.getStringExtra("TimeFormat");

			log.info(TAG + " " + createdBy + " writeUnit- unit:" + unit +
					", weightThreshold:" + weightThreshold + ", bodyFatThreshold:" + bodyFatThreshold);

			scaleCommonBLE.writeScaleSetting(getApplicationContext(), TAG, mBluetoothGatt, CustomBF600_ScaleSetting,
					unit, weightThreshold, bodyFatThreshold, language, timeFormat);
		}
	}

	/**
	 * Thresholds are sent to the scale multiplied by 10. The body-fat value keeps its decimal, so
	 * 2.5 becomes 25. A weight threshold of 2 becomes 20. WriteUnit in the
	 * bundle selects the writeUnit path in onStartCommand.
	 */
	public static Bundle getUnitBundle(Logger log, String createdBy, boolean writeUnitEnabled, String language, String timeFormat,
			int unit, int weightThreshold,
			double bodyFatThreshold) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("WriteUnit", writeUnitEnabled);
		bundle.putString("Language", language);
		bundle.putString("TimeFormat", timeFormat);
		bundle.putInt("Unit", unit);
		bundle.putInt("weightThreshold", weightThreshold * 10);

		try {
			// Math.round gives the nearest whole number of tenths: 2.56 gives 25.6 and then 26,
			// while 2.54 gives 25.
			Double dbFt = Double.valueOf("" + bodyFatThreshold);
			bundle.putInt("bodyFatThreshold", (int) Math.round(dbFt * 10));
		} catch (NumberFormatException nfEx) {
			bundle.putInt("bodyFatThreshold", 0);
		}

		// The logger is optional; a null log only skips this entry.
		if(log!=null){
			log.info(TAG + " "+createdBy+" getUnitBundle- " + bundle.toString());
		}
		return bundle;
	}


	/**
	 * Tears the connection down without removing the bond. It cancels pending descriptor steps and
	 * the scan timer, closes the GATT client, stops scanning, resets the cached user values,
	 * broadcasts RECEIVED_BleDisconnected and stops the service. The descriptor chain also ends
	 * here when a step fails twice.
	 */
	private void BackgroundDisconnect() {
		removeHandlers();
		cancelTask();
		cancelTimer();

		addLog(" BackgroundDisconnect called : mBluetoothGatt => " + mBluetoothGatt);
		BluetoothDevice device = null;
		try {
			if (mBluetoothGatt != null) {
				device = mBluetoothGatt.getDevice();
			}
			// If the device is connected, disconnect it
			if (device != null) {
				log.debug(TAG, "Disconnected with the device : " + device.getName() + " MAC Address => " + device.getAddress());
				if (disconnectRemove(mBluetoothGatt)) {
					mBluetoothGatt = null;
				}
			}
		} catch (Exception e) {
			addLog("BackgroundDisconnect " + e.getMessage());
		}
		stopScanningDevices();
		// The same defaults as in disconnectDevice: activity level 3, gender 0 and height 170, so
		// after a teardown readers see these numbers instead of the -1 initial values.
		GS435ScaleService.this.receivedActivityLevel = 3;
		GS435ScaleService.this.receivedDateOfBirth = null;
		GS435ScaleService.this.receivedGender = 0;
		GS435ScaleService.this.receivedHeight = 170;
		GS435ScaleService.this.receivedUserList = null;
		GS435ScaleService.this.receivedDatabaseChangedIncrement = -1;
		GS435ScaleService.this.receivedScaleSetting = null;
		GS435ScaleService.this.receivedSoftwareRevisionString = null;
		GS435ScaleService.this.receivedReferWeightBf = null;
		GS435ScaleService.this.receivedFirmwareRevisionString = null;
		GS435ScaleService.this.receivedMeasurements = null;
		// Cleared even when the close above failed or was skipped, so the next connection always
		// starts with a new client.
		mBluetoothGatt = null;
		broadcastUpdate(RECEIVED_BleDisconnected);
		stopSelf();

	}

	// Connects to the scale whose address is stored in the preferences
	private void connectOldScale(final ScanResult scanResult) {
		// Needs a saved address: getRemoteDevice throws IllegalArgumentException for a null or
		// malformed one, and both callers check GS435MACAddress first. Called from the timer there
		// is no scan result, so the found broadcast uses the saved device with a fixed RSSI of 1.
		BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(sharedPreferences.getString("GS435MACAddress", null));
		if (!isDeviceConnected) {
			if (scanResult != null) {
				broadcastUpdateAfterDeviceFound(GS435ScaleService.RECEIVED_BleGS435Found, scanResult.getDevice()
						.getAddress(), scanResult.getDevice().getName(), scanResult.getRssi());
			} else {
				if (bluetoothDevice != null) {
					broadcastUpdateAfterDeviceFound(GS435ScaleService.RECEIVED_BleGS435Found, bluetoothDevice
							.getAddress(), bluetoothDevice.getName(), 1);
				}
			}
			connectDevice(bluetoothDevice);
		}
	}

	/**
	 * Starts a GATT connection: flags the attempt, closes any previous client, stops all scanning
	 * and pending descriptor steps, then calls connectGatt on the main looper. autoConnect is
	 * false, so the stack tries a direct connection, and the result arrives in
	 * onConnectionStateChange. mBluetoothGatt is set only when the posted runnable runs.
	 */
	private void connectDevice(final BluetoothDevice device) {
		if (device != null) {
			isDeviceConnected = true;

			log.debug(TAG + " : Inside_Connectdevice -> Connecting to device : " + device.getName()
					+ " device address : " + device.getAddress());
			if (disconnectRemove(mBluetoothGatt)) {
				mBluetoothGatt = null;
			}
			// stopScanningDevices also removes any descriptor chain still pending from an earlier
			// link, so old steps cannot run against the new client.
			stopScanningDevices();
			new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mBluetoothGatt = device.connectGatt(getApplicationContext(), false, mBluetoothGattCallback);
				}
			});
		}
	}

	/**
	 * Disconnects and closes the given client and clears the connection and alert flags. Returns
	 * true only when gatt was non-null and both calls returned normally; callers null
	 * mBluetoothGatt only on true, so a null argument does nothing and returns false.
	 */
	private boolean disconnectRemove(BluetoothGatt gatt) {

		if (gatt != null) {

			try {
				gatt.disconnect();
				gatt.close();
				isConnected = false;
				isDeviceConnected = false;
				shouldNotifyOnBondNone = false;
				return true;
			} catch (Exception e) {
				addLog("disconnectRemove " + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Legacy scan callback for advertisers named BF600. It applies the same two rules as
	 * mScanCallback, but matches on the BF600 name while still comparing the address with
	 * GS435MACAddress.
	 */
	final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			if (scanRecord.length > 0) {
				try {
					Log.d(TAG, TAG + " : onLeScan-->device :" + ",scanRecord :" + Arrays.toString(scanRecord)
							+ " isConnected => " + isConnected + " isGS435DisconnectedButAdded => "
							+ sharedPreferences.getBoolean("isGS435DisconnectedButAdded", false));
					log.debug(TAG + " : onLeScan-->device :" + ",scanRecord :" + Arrays.toString(scanRecord));
					List<AdvertisementRecord> advertisementRecords = AdvertisementRecord.parseScanRecord(scanRecord);
					// Nameless advertisers are ignored before any matching.
					if (device.getName() == null || device.getName().equals("")) {
						return;
					} else if (device.getName().equalsIgnoreCase(BF600_NAME)) {
						// The values returned by the AdvertisementRecord getters are not kept;
						// only the log line uses the record, and the decision below rests on name,
						// address and preference flags.
						for (AdvertisementRecord advertisementRecord : advertisementRecords) {
							if (advertisementRecord.getType() == 3) {
								// complete list of 16-bit service UUIDs
								AdvertisementRecord.getServiceUuid_16(advertisementRecord);
							} else if (advertisementRecord.getType() == 9) {
								// complete local name
								AdvertisementRecord.getName(advertisementRecord);
							} else if (advertisementRecord.getType() == 2) {
								// incomplete list of 16-bit service UUIDs
								AdvertisementRecord.getServiceUuid_16(advertisementRecord);
							} else if (advertisementRecord.getType() == 22) {
								// 16-bit service data
								Log.d("TYPE_SERVICEDATA", "TYPE_SERVICEDATA ");
								AdvertisementRecord.getServiceData(advertisementRecord);
							}
							Log.d("AdvertisementRecord", "AdvertisementRecord =>" + advertisementRecord.toString());

						}
						log.debug(TAG + " : " + BF600_NAME + "MACAddress => "
								+ sharedPreferences.getString("BF600MACAddress", null) + " isConnected => "
								+ isConnected + " isBF600DisconnectedButAdded => "
								+ sharedPreferences.getBoolean("isBF600DisconnectedButAdded", false));
						// Saved scale: a BF600-named device at the saved address is reconnected
						// through the saved address, and the flag set here keeps the new-scale
						// branch from adopting a different scale later.
						if (device.getName() != null && !isConnected
								&& device.getName().toLowerCase().contains(BF600_NAME.toLowerCase())
								&& sharedPreferences.getString("GS435MACAddress", null) != null
								&& device.getAddress() != null
								&& sharedPreferences.getString("GS435MACAddress", null).equals(device.getAddress())) {
							sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", true).apply();
							device.getName();
							BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(sharedPreferences
									.getString("GS435MACAddress", null));
							if (!isDeviceConnected) {
								broadcastUpdateAfterDeviceFound(GS435ScaleService.RECEIVED_BleGS435Found,
										device.getAddress(), device.getName(), rssi);
								connectDevice(bluetoothDevice);
							}
						} else if (device.getName() != null && !isConnected
								&& device.getName().toLowerCase().contains(BF600_NAME.toLowerCase())
								&& !sharedPreferences.getBoolean("isGS435DisconnectedButAdded", false)
								&& device.getName().toLowerCase().equals(BF600_NAME.toLowerCase()) && !isDeviceConnected) {
							// New scale: the name is exactly BF600, no saved scale is flagged as
							// added, and no attempt is in progress.
							broadcastUpdateAfterDeviceFound(GS435ScaleService.RECEIVED_BleGS435Found,
									device.getAddress(), device.getName(), rssi);
							connectDevice(device);
						}
					}
				} catch (Exception e) {
					log.error(TAG, "BluetoothAdapter.LeScanCallback :onLeScan", e);
				}
			}
		}
	};

	/**
	 * Receives results of the unfiltered low-latency scan and decides whether to connect. Rule one
	 * reconnects the saved scale: the name contains gs435, isConnected is false and the address
	 * equals GS435MACAddress. Rule two adopts a new scale: the trimmed name equals gs435 in any
	 * case, isGS435DisconnectedButAdded is false and no attempt is in progress. Once a scale is
	 * saved and flagged, another GS435 matches neither rule.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult scanResult) {
			super.onScanResult(callbackType, scanResult);

			// The parsed records and the derived name feed only the log lines; matching uses
			// scanResult.getDevice().getName().
			List<AdvertisementRecord> advertisementRecords = AdvertisementRecord.parseScanRecord(scanResult.getScanRecord()
					.getBytes());
			String name = getDeviceName(scanResult, advertisementRecords);
			addLog(" onScanResult-->DeviceName :" + name + ", Rssi : " + scanResult.getRssi() + ", ScanRecord : " + Arrays.toString(scanResult.getScanRecord().getBytes()));

			List<ParcelUuid> list = scanResult.getScanRecord().getServiceUuids();
			if (list != null && list.size() > 0) {
				for (ParcelUuid parcelUuid : list) {
					Log.d("DeviceName", "Complete device name : " + name + "\n" + "List of services : " + parcelUuid
							.getUuid().toString());
				}
			}

			addLog(" : " + DEVICE_NAME + "MACAddress=>" + sharedPreferences.getString("GS435MACAddress", null)
					+ ",isConnected=>" + isConnected + ",isDeviceConnected=>" + isDeviceConnected
					+ ",isGS435DisconnectedButAdded=>"
					+ sharedPreferences.getBoolean("isGS435DisconnectedButAdded", false) + ",scanResult.getDevice()"
					+ ".getName=>" + scanResult.getDevice().getName() + ",scanResult.getDevice().getAddress=>"
					+ scanResult.getDevice().getAddress(), true);

			if (scanResult.getDevice().getName() != null && !isConnected
					&& scanResult.getDevice().getName().toLowerCase().trim().contains(DEVICE_NAME.toLowerCase())
					&& sharedPreferences.getString("GS435MACAddress", null) != null
					&& scanResult.getDevice().getAddress() != null
					&& scanResult.getDevice().getAddress()
					.equals(sharedPreferences.getString("GS435MACAddress", null))) {
				// Marking the saved scale as known but disconnected also blocks rule two for any
				// other GS435 that is seen later.
				sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", true).apply();
				name = scanResult.getDevice().getName();
				connectOldScale(scanResult);
			} else if (scanResult.getDevice().getName() != null && !isConnected
					&& scanResult.getDevice().getName().toLowerCase().trim().contains(DEVICE_NAME.toLowerCase())
					&& !sharedPreferences.getBoolean("isGS435DisconnectedButAdded", false)
					&& scanResult.getDevice().getName().toLowerCase().trim().equals(DEVICE_NAME.toLowerCase())
					&& !isDeviceConnected) {
				// Announces the new scale with its address, name and RSSI before connecting to it.
				broadcastUpdateAfterDeviceFound(GS435ScaleService.RECEIVED_BleGS435Found, scanResult.getDevice()
						.getAddress(), scanResult.getDevice().getName(), scanResult.getRssi());
				connectDevice(scanResult.getDevice());
			}
		}
	};

	/**
	 * Saves the connection state under two status keys, together with the time of this call, both
	 * in BleConstants and in preferences. When a device is given, its name and address are saved
	 * too. Writing GS435MACAddress here is what makes the scan callback treat this scale as the
	 * saved one on later scans.
	 */
	private void updateLastConnectionDate(BluetoothDevice bluetoothDevice, boolean isDeviceConnected) {

		BleConstants.lastConnectionTimeStamp = new Date().getTime();
		if (sharedPreferences == null) {
			// Loaded again if onCreate has not set the field yet.
			sharedPreferences = getSharedPreferences("ConnectionPreferences", MODE_PRIVATE);
		}
		if (sharedPreferences != null) {
			// save the connection state, timestamp and scale name/address
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("ConnectionStatusGS435", isDeviceConnected);
			editor.putBoolean("ConnectionStatus", isDeviceConnected);
			editor.putLong("LastConnectionTimeStamp", BleConstants.lastConnectionTimeStamp);

			if (bluetoothDevice != null) {
				if (bluetoothDevice.getName() != null) {
					editor.putString("LastConnectedScaleName", bluetoothDevice.getName());
				}
				if (bluetoothDevice.getAddress() != null) {
					editor.putString("LastConnectedScaleMac", bluetoothDevice.getAddress());
					editor.putString("GS435MACAddress", bluetoothDevice.getAddress());
				}
			}
			editor.apply();
		} else {
			log.debug(TAG + " unable to update lastConnectionTimeStamp ");
		}

	}

	/**
	 * Shows the alert at most once: it returns unless shouldNotifyOnBondNone is set, clears the
	 * flag before alerting, and alerts only when the current GATT device has a name. A BOND_NONE
	 * event followed by a disconnect therefore produces at most one alert.
	 */
	private void checkAndShowPasskeyAlert(String createdBy) {
		BluetoothDevice gs435BluetoothDevice = null;
		if (mBluetoothGatt != null) {
			gs435BluetoothDevice = mBluetoothGatt.getDevice();
		}

		addLog(createdBy + " : checkAndShowPasskeyAlert : shouldNotifyOnBondNone: "+shouldNotifyOnBondNone+(gs435BluetoothDevice != null ? ", device:"+gs435BluetoothDevice.getName() : ", bleDevice is null"), true);

		if (!shouldNotifyOnBondNone) {
			return;
		}

		shouldNotifyOnBondNone = false;
		if (gs435BluetoothDevice != null && gs435BluetoothDevice.getName() != null) {
			BleUtilities.alertOnBondNone(this, gs435BluetoothDevice,log);
		}
	}

	/**
	 * Turns on notifications or indications one descriptor at a time, in a fixed order:
	 * DatabaseChangeIncrement, UserControlPoint, CustomGS435_UserList,
	 * CustomGS435_TakeMeasurement, WeightScaleMeasurement and CurrentTime. Each step runs 100 ms
	 * after the previous success. After CurrentTime succeeds, RECEIVED_AllowedToWriteDateTime is
	 * sent with the device address and name.
	 */
	private void writeAllDescriptor() {

		// The chain starts when at least one of these was found. A step whose characteristic is
		// null fails inside setDescriptor, so it is retried once and then the connection is
		// dropped.
		if (WeightScaleMeasurement != null || DatabaseChangeIncrement != null || UserControlPoint != null
				|| CustomGS435_UserList != null || CustomGS435_TakeMeasurement != null || CurrentTime != null) {
			// Descriptors are written one after another, each step scheduling the next
			descriptorWriteDelays = 100L;

			runnableDatabaseChangeIncrement = new Runnable() {
				@Override
				public void run() {
					// Every step follows this pattern: success resets the shared counter and
					// schedules the next step; failure decrements the counter and retries on the
					// same Handler, or calls BackgroundDisconnect once the counter reaches 0.
					if (setDescriptor(DatabaseChangeIncrement)) {
						addLog("DatabaseChangeIncrement SUCCESS");
						descriptorAttemptCounter = descriptorAttemptMaxCounter;
						mHandlerUserControlPoint.postDelayed(runnableUserControlPoint, descriptorWriteDelays);
					} else {
						descriptorAttemptCounter--;
						addLog("DatabaseChangeIncrement FAILED  descriptorAttemptCounter: "
								+ descriptorAttemptCounter);
						if (descriptorAttemptCounter > 0) {
							mHandlerDatabaseChangeIncrement.postDelayed(runnableDatabaseChangeIncrement,
									descriptorWriteDelays);
						} else {
							BackgroundDisconnect();
						}
					}
				}
			};
			// The first step is posted here, and the runnables it chains to are assigned further
			// down in this same call.
			descriptorAttemptCounter = descriptorAttemptMaxCounter;
			mHandlerDatabaseChangeIncrement.postDelayed(runnableDatabaseChangeIncrement, descriptorWriteDelays);

			runnableUserControlPoint = new Runnable() {
				@Override
				public void run() {
					if (setDescriptor(UserControlPoint)) {
						addLog("UserControlPoint SUCCESS");
						descriptorAttemptCounter = descriptorAttemptMaxCounter;
						mHandlerUserList.postDelayed(runnableUserList, descriptorWriteDelays);
					} else {
						descriptorAttemptCounter--;
						addLog("UserControlPoint FAILED  descriptorAttemptCounter: " + descriptorAttemptCounter);
						if (descriptorAttemptCounter > 0) {
							mHandlerUserControlPoint.postDelayed(runnableUserControlPoint, descriptorWriteDelays);
						} else {
							BackgroundDisconnect();
						}
					}
				}
			};

			runnableUserList = new Runnable() {
				@Override
				public void run() {
					if (setDescriptor(CustomGS435_UserList)) {
						addLog("CustomGS435_UserList SUCCESS");
						descriptorAttemptCounter = descriptorAttemptMaxCounter;
						mHandlerTakeMeasurement.postDelayed(runnableTakeMeasurement, descriptorWriteDelays);
					} else {
						descriptorAttemptCounter--;
						addLog("CustomGS435_UserList FAILED  descriptorAttemptCounter: " + descriptorAttemptCounter);
						if (descriptorAttemptCounter > 0) {
							mHandlerUserList.postDelayed(runnableUserList, descriptorWriteDelays);
						} else {
							BackgroundDisconnect();
						}
					}
				}
			};

			runnableTakeMeasurement = new Runnable() {
				@Override
				public void run() {
					if (setDescriptor(CustomGS435_TakeMeasurement)) {
						addLog("CustomGS435_TakeMeasurement SUCCESS");
						descriptorAttemptCounter = descriptorAttemptMaxCounter;
						mHandlerWeightScaleMeasurement.postDelayed(runnableWeightScaleMeasurement,
								descriptorWriteDelays);
					} else {
						descriptorAttemptCounter--;
						addLog("CustomGS435_TakeMeasurement FAILED  descriptorAttemptCounter: "
								+ descriptorAttemptCounter);
						if (descriptorAttemptCounter > 0) {
							mHandlerTakeMeasurement.postDelayed(runnableTakeMeasurement, descriptorWriteDelays);
						} else {
							BackgroundDisconnect();
						}
					}
				}
			};

			runnableWeightScaleMeasurement = new Runnable() {
				@Override
				public void run() {
					if (setDescriptor(WeightScaleMeasurement)) {
						addLog("WeightScaleMeasurement SUCCESS");
						descriptorAttemptCounter = descriptorAttemptMaxCounter;
						mHandlerCurrentTime.postDelayed(runnableCurrentTime, descriptorWriteDelays);
					} else {
						descriptorAttemptCounter--;
						addLog("WeightScaleMeasurement FAILED  descriptorAttemptCounter: "
								+ descriptorAttemptCounter);
						if (descriptorAttemptCounter > 0) {
							mHandlerWeightScaleMeasurement.postDelayed(runnableWeightScaleMeasurement,
									descriptorWriteDelays);
						} else {
							BackgroundDisconnect();
						}
					}
				}
			};

			runnableCurrentTime = new Runnable() {
				@Override
				public void run() {
					// Last step: it schedules nothing more and only reports success.
					if (setDescriptor(CurrentTime)) {
						BluetoothDevice bluetoothDevice = null;
						if (mBluetoothGatt != null) {
							bluetoothDevice = mBluetoothGatt.getDevice();
						}
						addLog("CurrentTime SUCCESS" + (bluetoothDevice != null ? bluetoothDevice.getName() : " null"));
						if (bluetoothDevice != null) {
							addLog("Before sending RECEIVED_BleConnected broadcast");
							broadcastUpdateConnected(GS435ScaleService.RECEIVED_AllowedToWriteDateTime, bluetoothDevice.getAddress(), bluetoothDevice.getName());
						}
						descriptorAttemptCounter = descriptorAttemptMaxCounter;
					} else {
						descriptorAttemptCounter--;
						addLog("CurrentTime FAILED  descriptorAttemptCounter: " + descriptorAttemptCounter);
						if (descriptorAttemptCounter > 0) {
							mHandlerCurrentTime.postDelayed(runnableCurrentTime, descriptorWriteDelays);
						} else {
							BackgroundDisconnect();
						}
					}
				}
			};

		}

	}

	private void unregisterReceiverBondStateChangeReceiver() {

		// The flag keeps registration and unregistration paired; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, and onDestroy calls this
		// method unconditionally.
		if (isBondStateChangeReceiverRegister) {
			isBondStateChangeReceiverRegister = false;
			unregisterReceiver(bondStateChangeReceiver);
		}
	}

	private void registerReceiverBondStateChangeReceiver() {
		// Registers for bond-state changes only once, however many times bonding is started.
		if (!isBondStateChangeReceiverRegister) {
			isBondStateChangeReceiverRegister = true;
			registerReceiver(bondStateChangeReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		}
	}

	/**
	 * Handles every GATT event for the client, storing decoded values in fields and turning events
	 * into broadcasts.
	 */
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		// Chooses among four outcomes. The failure statuses are checked before newState, so a
		// disconnect that reports 133, 257 or 34 goes down the reconnect path, not the
		// STATE_DISCONNECTED path.
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			Log.d(TAG, TAG + " onConnectionStateChange" + "-->status :" + status + ", newState :" + newState);
			log.debug(TAG + " : onConnectionStateChange--> status :" + status + ", newState :" + newState);
			// The client that reported becomes the current one, so the steps below act on this
			// connection.
			mBluetoothGatt = gatt;
			// On a good connect, scanning stops, the retry counter resets, the device is saved as
			// the last scale, RECEIVED_BleConnected is sent with its address and name, and service
			// discovery begins.
			if (mBluetoothGatt != null && status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				stopScanningDevices();
				flagForReConnect = 0;
				isConnected = true;
				isDeviceConnected = true;
				updateLastConnectionDate(mBluetoothGatt != null ? mBluetoothGatt.getDevice() : null, isConnected);
				addLog("Device connected : " +
						(mBluetoothGatt!=null ? ( mBluetoothGatt.getDevice()!=null ? mBluetoothGatt.getDevice().getName() : "") : "mBluetoothGatt is null "+mBluetoothGatt));
				bluetoothDevice = mBluetoothGatt.getDevice();
				// Captured before discovery because onServicesDiscovered branches on it.
				deviceBondState = bluetoothDevice.getBondState();
				if (mBluetoothGatt != null) {
					addLog("Before sending RECEIVED_BleConnected broadcast");
					broadcastUpdateConnected(GS435ScaleService.RECEIVED_BleConnected, mBluetoothGatt.getDevice()
							.getAddress().toString(), mBluetoothGatt.getDevice().getName());
				}
				mBluetoothGatt.discoverServices();
			} else if (status == 133 || status == 257 || status == 34) {
				// Each failure with flagForReConnect from 0 to 5 allows one forceConnect, so six
				// reconnects follow in a row. The seventh such failure closes the client and
				// starts a scan 1 s later.
				Log.d("Reconnect 133", "flagForReConnect : " + flagForReConnect);
				isConnected = false;
				isDeviceConnected = false;
				shouldNotifyOnBondNone = false;
				if (flagForReConnect < 6) {
					if (mBluetoothGatt != null) {
						// forceConnect does not reconnect when BluetoothManager still reports the
						// device as connected.
						forceConnect(mBluetoothGatt.getDevice());
					}
					flagForReConnect = flagForReConnect + 1;
					Log.d("Reconnect 133", "flagForReConnect : " + flagForReConnect);
					log.debug(TAG + " flagForReConnect : " + flagForReConnect);

				} else {
					if (disconnectRemove(mBluetoothGatt)) {
						mBluetoothGatt = null;
					}
					// This one-off runnable starts a single scan, not the periodic timer;
					// removeHandlers cancels it if it is still pending.
					runnableStartScanningDevice = new Runnable() {
						@Override
						public void run() {
							startScanningDevice();
						}
					};

					mHandlerStartScanningDevice.postDelayed(runnableStartScanningDevice, 1000);
					Log.d("Reconnect 133", "limit exceed for flagForReConnect : " + flagForReConnect);
					log.debug(TAG + " limit exceed for flagForReConnect : " + flagForReConnect);
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A disconnect with any other status lands here, and the passkey alert is checked
				// first while shouldNotifyOnBondNone still reflects an unfinished bond.
				checkAndShowPasskeyAlert("onConnectionStateChanged");
				Log.d("GS435ScaleService", "STATE_DISCONNECTED");
				log.debug(TAG + " : onConnectionStateChange--> STATE_DISCONNECTED status :"
						+ status + ", newState :" + newState);
				isConnected = false;
				isDeviceConnected = false;

				Log.d("ScaleServiceAppBack", "ScaleServiceAppBack : GS435ScaleService isApp is in Background => " +
						BleUtilities.isAppIsInBackground(getApplicationContext()));
				log.debug(TAG + " isApp is in Background => " + BleUtilities.isAppIsInBackground(getApplicationContext()));
				// With a saved scale, the flag marks it as known but disconnected. Periodic
				// scanning resumes while the app is in the foreground; in the background the
				// current scan is stopped and no timer is started.
				if (sharedPreferences.getString("GS435MACAddress", null) != null) {
					sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", true).apply();
					log.debug(TAG + " StartScanningDevice => Before Calling StartScanningDevice/stopScanningDevice STATE_DICONNECTED");

					if (!BleUtilities.isAppIsInBackground(getApplicationContext())) {
						startScanningDevices();
					} else {
						stopScanningDevice();
					}
				} else {
					sharedPreferences.edit().putBoolean("isGS435DisconnectedButAdded", false).apply();
					stopScanningDevices();
				}

				Log.d("STATE_DISCONNECTED", "STATE_DISCONNECTED");
				// isConnected is already false, so the stored status is disconnected; the device
				// name and address are saved before the client is closed.
				updateLastConnectionDate(mBluetoothGatt != null ? mBluetoothGatt.getDevice() : null, isConnected);
				disconnectRemove(gatt);
				if (disconnectRemove(mBluetoothGatt)) {
					mBluetoothGatt = null;
				}

				// The disconnect status is sent as ResponseValue.
				broadcastUpdate(GATT_DISCONNECTED, status);

			} else {
				// Any other combination, such as a connect reported with a status not handled
				// above, closes the client without a broadcast.
				isConnected = false;
				isDeviceConnected = false;
				shouldNotifyOnBondNone = false;
				addLog("commandnotwrite command not write successfully.");
				disconnectRemove(gatt);

				if (disconnectRemove(mBluetoothGatt)) {

					mBluetoothGatt = null;
				}
			}
		}

		// Maps the discovered characteristics to fields by UUID string, then continues setup based
		// on the bond state captured at connect time. An unbonded scale gets the bond receiver and
		// createBond; once bonded, the receiver runs discovery again, which re-enters this method
		// on the bonded path. A scale that was still bonding at connect time takes neither path
		// here.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered-->status : " + status);
			log.debug(TAG + " onServicesDiscovered-->status : " + status);
			mBluetoothGatt = gatt;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d("onService : Success", "onServiceDiscovered : Success");
				log.debug(TAG + " onServicesDiscovered-->status : Success");
				try {

					// A null service list ends setup with no further step.
					List<BluetoothGattService> services = mBluetoothGatt.getServices();
					String serviceName;
					List<BluetoothGattCharacteristic> characteristic;

					if (services == null) {
						return;
					}

					if (services.size() > 0) {

						for (int i = 0; i < services.size(); i++) {
							serviceName = services.get(i).getUuid().toString();

							log.debug(TAG + " : " + i + ": "
									+ SupportedServices.lookup(serviceName, "Unknown Service"));
							characteristic = services.get(i).getCharacteristics();

							for (int j = 0; j < characteristic.size(); j++) {
								String characteristicName = characteristic.get(j).getUuid().toString();

								log.debug(TAG + "   " + j + ": "
										+ SupportedServices.lookup(characteristicName, "Unknown Service"));

								// Each UUID matches at most one branch; characteristics not listed
								// are ignored.
								if (characteristicName.equals(SupportedServices.CHARACTERISTIC_WeightScaleFeature)) {
									GS435ScaleService.WeightScaleFeature = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_WeightScaleMeasurement)) {
									GS435ScaleService.WeightScaleMeasurement = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_BodyCompositionFeature)) {
									GS435ScaleService.BodyCompositionFeature = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_BodyCompositionMeasurement)) {
									GS435ScaleService.BodyCompositionMeasurement = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_DateOfBirth)) {
									GS435ScaleService.DateOfBirth = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_Gender)) {
									GS435ScaleService.Gender = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_Height)) {
									GS435ScaleService.Height = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement)) {
									GS435ScaleService.DatabaseChangeIncrement = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_UserIndex)) {
									GS435ScaleService.UserIndex = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_UserControlPoint)) {
									GS435ScaleService.UserControlPoint = characteristic.get(j);
								}
								else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_CustomBF600_ScaleSetting)) {
									GS435ScaleService.CustomBF600_ScaleSetting = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_CustomGS435_UserList)) {
									GS435ScaleService.CustomGS435_UserList = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_CustomBF600_ActivityLevel)) {
									GS435ScaleService.CustomBF600_ActivityLevel = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_CustomGS435_TakeMeasurement)) {
									GS435ScaleService.CustomGS435_TakeMeasurement = characteristic.get(j);
								} else if (characteristicName
										.equals(SupportedServices.CHARACTERISTIC_CustomBF600_ReferWeightBf)) {
									GS435ScaleService.CustomBF600_ReferWeightBf = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_CurrentTime)) {
									GS435ScaleService.CurrentTime = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISITC_BatteryLevel)) {
									GS435ScaleService.BatteryLevel = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISITC_ManufacturerNameString)) {
									GS435ScaleService.ManufacturerNameString = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISITC_ModelNumberString)) {
									GS435ScaleService.ModelNumberString = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISITC_HardwareRevisionString)) {
									GS435ScaleService.HardwareRevisionString = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_FirmwareRevisionString)) {
									GS435ScaleService.FirmwareRevisionString = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_SoftwareRevisionString)) {
									GS435ScaleService.SoftwareRevisionString = characteristic.get(j);
								} else if (characteristicName.equals(SupportedServices.CHARACTERISITC_SystemID)) {
									SystemID = characteristic.get(j);
								} else if (!characteristicName.equals(SupportedServices.CHARACTERISTIC_IEEE11073_20601)) {
									if (characteristicName.equals(SupportedServices.CHARACTERISTIC_IEEE11073_20601)) {
										IEEE11073_20601 = characteristic.get(j);
									} else if (characteristicName.equals(SupportedServices.CHARACTERISTIC_PnP_ID)) {
										PnP_ID = characteristic.get(j);
									}
								}
							}
						}
						addLog("------------------------------------------");
						// Enable notifications when bonded, otherwise start bonding first
						if (deviceBondState == BluetoothDevice.BOND_BONDED) {
							addLog("SYSTEM INFO: Device is bonded");
							writeAllDescriptor();
						} else if (deviceBondState == BluetoothDevice.BOND_NONE) {
							// createBond runs asynchronously; the outcome arrives in
							// bondStateChangeReceiver, which then continues or ends the setup.
							shouldNotifyOnBondNone = true;
							addLog("SYSTEM INFO: Device is not bonded - createBond");
							registerReceiverBondStateChangeReceiver();
							bluetoothDevice.createBond();
						}
					} else {
						// An empty service list restarts periodic scanning, but only while the app
						// is in the foreground.
						addLog(TAG + " : did not get Services : Services NULL");
						Log.d("StartScanningDevice", "StartScanningDevice => Before Calling StartScanningDevice " +
								"Service Null");
						if (!BleUtilities.isAppIsInBackground(getApplicationContext())) {
							startScanningDevices();
						}
					}
				} catch (Exception e) {
					// Any exception ends setup here with only a log entry.
					addLog("EXCEPTION: in receiveGattServiceDiscovered");
				}

			} else {
				addLog("onServicesDiscovered Failed");
			}
		}

		// Acts on two cases only: successful user-list writes feed the same list logic as
		// notifications, and status 133 resends the stored consent code. Other statuses are
		// logged.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, TAG + " onCharacteristicWrite " + characteristic.getUuid().toString() + " status => " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					String uuid = characteristic.getUuid().toString();
					byte[] value = characteristic.getValue();
					if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomGS435_UserList)) {
						// A first byte of 0 marks one user entry, kept when it has more than that
						// byte. Eight entries complete the list and broadcast ResponseValue 1 and
						// UserIndex 8. Any other first byte ends the list and is sent as
						// ResponseValue together with the number of entries collected: three
						// entries and then a value starting with 2 broadcast 2 and 3.
						int position = value[0] & 0xFF;
						if (position == 0) {
							if (receivedUserList == null) {
								receivedUserList = new ArrayList<byte[]>();
							}
							if (value.length > 1) {
								receivedUserList.add(value);
							}
							// The broadcast fires only when the count is exactly 8. Each read
							// request starts the list afresh.
							if (receivedUserList.size() == 8) {
								broadcastUpdateForUserList(RECEIVED_UserList, 01, 8, userListFor);
								userListFor = "";
							}
						} else {
							int numUsers = value[0] & 0xFF;
							if (receivedUserList == null) {
								receivedUserList = new ArrayList<byte[]>();
							}
							broadcastUpdateForUserList(RECEIVED_UserList, numUsers, receivedUserList.size(), userListFor);
							userListFor = "";
						}
					}
				} catch (Exception e) {
					addLog("EXCEPTION: in receiveCharacteristicWrite");
				}
			} else if (status == 133) {

				// The counter is not reset anywhere in this class, so at most two resends happen
				// over the life of the service instance.
				reWriteOn133++;
				if (reWriteOn133 <= 2) {
					scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt,
							UserControlPoint, userIndex, consentcode);
				}
			} else {
				addLog(TAG + " : onCharacteristicWrite : Error : Status => " + status);
			}

		}

		// Decodes each known characteristic into its field and broadcasts the matching action
		// without the value. Multi-byte numbers are little-endian. An exception while decoding,
		// such as a value shorter than the bytes read, is logged and no broadcast is sent for that
		// read.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicRead => " + characteristic.getUuid());
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String uuid = characteristic.getUuid().toString();
				byte[] value = characteristic.getValue();
				try {
					addLog("RECEIVE: (Read-Response) " + SupportedServices.lookup(uuid, "Unknown Service"));
					addLog("   DATA: " + byteArrayToString(value));
					if (uuid.equals(SupportedServices.CHARACTERISTIC_WeightScaleFeature)) {
						GS435ScaleService.this.receivedWeightScaleFeature = value;
						broadcastUpdate(RECEIVED_WeightScaleFeature);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_BodyCompositionFeature)) {
						GS435ScaleService.this.receivedBodyCompositionFeature = value;
						broadcastUpdate(RECEIVED_BodyCompositionFeature);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement)) {
						// 0xFF in the first byte stores -2; otherwise the four bytes are combined
						// low byte first, so 05 01 00 00 gives 0x00000105 = 261.
						if (value[0] == (byte) 0xFF) {
							receivedDatabaseChangedIncrement = -2;
						} else {
							receivedDatabaseChangedIncrement = (((int) value[3]) << 24) & 0xFF000000
									| (((int) value[2]) << 16) & 0x00FF0000 | (((int) value[1]) << 8) & 0x0000FF00
									| (((int) value[0])) & 0x000000FF;
						}
						broadcastUpdate(RECEIVED_DatabaseChangedIncrement);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_DateOfBirth)) {
						// The year is two bytes with the low byte first, then month 1 to 12, then
						// day: C6 07 03 0F gives 1990, month index 2 (March) and day 15. The time
						// of day stays at the moment of the read.
						if (value[0] == (byte) 0xFF) {
							receivedDateOfBirth = null;
						} else {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.YEAR, ((int) value[1] << 8) & 0xFF00 | ((int) value[0]) & 0xFF);
							calendar.set(Calendar.MONTH, ((int) value[2] & 0xFF) - 1);
							calendar.set(Calendar.DAY_OF_MONTH, ((int) value[3]) & 0xFF);
							receivedDateOfBirth = calendar.getTime();
						}
						broadcastUpdate(RECEIVED_DateOfBirth);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_Gender)) {
						if (value[0] == (byte) 0xFF) {
							receivedGender = -2;
						} else {
							// A single unsigned byte, so values run from 0 to 254; 255 would
							// already have been caught above as 0xFF.
							receivedGender = (((int) value[0])) & 0xFF;
						}
						broadcastUpdate(RECEIVED_Gender);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_Height)) {
						// Height is one unsigned byte, so it cannot exceed 255; 0xFF stores -2.
						if (value[0] == (byte) 0xFF) {
							receivedHeight = -2;
						} else {
							receivedHeight = (((int) value[0])) & 0xFF;
						}
						broadcastUpdate(RECEIVED_Height);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_UserIndex)) {
						if (value[0] == (byte) 0xFF) {
							receivedUserIndex = -2;
						} else {
							receivedUserIndex = (((int) value[0])) & 0xFF;
						}
						broadcastUpdate(RECEIVED_UserIndex);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF600_ActivityLevel)
							|| uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF105_ActivityLevel)) {
						// The BF600 and BF105 activity-level characteristics are decoded the same
						// way into the same field.
						if (value[0] == (byte) 0xFF) {
							receivedActivityLevel = -2;
						} else {
							receivedActivityLevel = (((int) value[0])) & 0xFF;
						}
						broadcastUpdate(RECEIVED_ActivityLevel);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF105_Initials)) {
						if (value[0] == (byte) 0xFF) {
							receivedInitials = null;
						} else {
							// Decoded with the platform's default charset, all bytes included.
							receivedInitials = new String(value);
						}
						broadcastUpdate(RECEIVED_Initials);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF105_TargetWeight)) {
						// Only byte 0 is tested for 0xFF; the weight is bytes 1 and 2 with the low
						// byte first, so 00 2C 01 gives 0x012C = 300.
						if (value[0] == (byte) 0xFF) {
							receivedTargetWeight = -2;
						} else {
							receivedTargetWeight = (((int) value[2] << 8) & 0xFF00) | (((int) value[1]) & 0xFF);
						}
						broadcastUpdate(RECEIVED_TargetWeight);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF600_ScaleSetting)
							|| uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF105_ScaleSetting)) {
						// Kept raw; receivers decode the settings bytes themselves.
						GS435ScaleService.receivedScaleSetting = value;
						broadcastUpdate(RECEIVED_ScaleSetting);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF600_ReferWeightBf)
							|| uuid.equals(SupportedServices.CHARACTERISTIC_CustomBF105_ReferWeightBf)) {
						GS435ScaleService.receivedReferWeightBf = value;
						broadcastUpdate(RECEIVED_ReferWeightBf);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_CurrentTime)) {

						// The same date layout as DateOfBirth, followed by hour, minute and second
						// in bytes 4 to 6; any later bytes are not read.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, ((int) value[1] << 8) & 0xFF00 | ((int) value[0]) & 0xFF);
						calendar.set(Calendar.MONTH, ((int) value[2] & 0xFF) - 1);
						calendar.set(Calendar.DAY_OF_MONTH, ((int) value[3]) & 0xFF);
						calendar.set(Calendar.HOUR_OF_DAY, ((int) value[4] & 0xFF));
						calendar.set(Calendar.MINUTE, ((int) value[5] & 0xFF));
						calendar.set(Calendar.SECOND, ((int) value[6] & 0xFF));
						receivedCurrentTime = calendar.getTime();

						broadcastUpdate(RECEIVED_CurrentTime);
					} else if (uuid.equals(SupportedServices.CHARACTERISITC_BatteryLevel)) {
						// One unsigned byte, stored as read.
						receivedBatteryLevel = (((int) value[0]) & 0xFF);
						broadcastUpdate(RECEIVED_BatteryLevel);
					} else if (uuid.equals(SupportedServices.CHARACTERISITC_HardwareRevisionString)) {
						// The revision strings are decoded with the platform's default charset.
						receivedHardwareRevisionString = new String(value);
						broadcastUpdate(RECEIVED_HardwareRevisionString);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_FirmwareRevisionString)) {
						receivedFirmwareRevisionString = new String(value);
						broadcastUpdate(RECEIVED_FirmwareRevisionString);
					} else if (uuid.equals(SupportedServices.CHARACTERISTIC_SoftwareRevisionString)) {
						receivedSoftwareRevisionString = new String(value);
						broadcastUpdate(RECEIVED_SoftwareRevisionString);
					} else {
						addLog("   INFO: Unknown characteristic");
					}
				} catch (Exception e) {
					addLog("EXCEPTION: in receiveCharacteristicRead");
				}
			} else {
				addLog(TAG + " : onCharacteristicRead : Error : Status => " + status);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			try {
				descriptor.getUuid().toString();
			} catch (Exception e) {
				addLog("EXCEPTION: in receiveDescriptorRead");
			}
		}

		// The descriptor chain does not wait for this callback; it relies on the value returned by
		// writeDescriptor and on its fixed delay.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d("onDescriptorWrite", "onDescriptorWrite");
			log.debug(TAG + " : onDescriptorWrite " + descriptor.getUuid().toString() +
					" :  status => " + status);
			try {
				descriptor.getUuid().toString();
			} catch (Exception e) {
				addLog("EXCEPTION: in receiveDescriptorWrite");
			}
		}

		// Handles notifications and indications: user-list entries, user control point responses,
		// take-measurement responses, weight measurements and database change increments. Other
		// characteristics are logged as unknown, and any exception, such as a value that is too
		// short, is caught and logged.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.d(TAG, TAG + " onCharacteristicChanged");
			try {
				String uuid = characteristic.getUuid().toString();
				byte[] value = characteristic.getValue();
				addLog("RECEIVE: (Ind/Not) " + SupportedServices.lookup(uuid, "Unknown Service"));
				addLog("   DATA: " + byteArrayToString(value));

				// Same list logic as onCharacteristicWrite, so entries may arrive by either
				// callback and count toward the same list.
				if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomGS435_UserList)) {
					int position = value[0] & 0xFF;

					if (position == 0) {
						if (receivedUserList == null) {
							receivedUserList = new ArrayList<byte[]>();
						}
						if (value.length > 1) {
							receivedUserList.add(value);
						}
						if (receivedUserList.size() == 8) {
							broadcastUpdateForUserList(RECEIVED_UserList, 01, 8, userListFor);
							userListFor = "";
						}
					} else {
						int numUsers = value[0] & 0xFF;
						if (receivedUserList == null) {
							receivedUserList = new ArrayList<byte[]>();
						}
						broadcastUpdateForUserList(RECEIVED_UserList, numUsers, receivedUserList.size(), userListFor);
						userListFor = "";
					}
				} else if (uuid.equals(SupportedServices.CHARACTERISTIC_UserControlPoint)) {
					// Only values whose first byte is 32 are handled; byte 1 tells which request
					// is being answered and byte 2 carries the result.
					if (value[0] == 32) {
						int responseValue = value[2] & 0xFF;
						if (value[1] == 1) { // register user

							// A register response with result 1 carries the new user's index in
							// byte 3.
							if (value[2] == 1) {

								int UserIndex = value[3] & 0xFF;

								if (responseValue == 1 && UserIndex >= 0) {
									Log.d("UserIndex", "UserIndex => " + UserIndex);
									log.debug(TAG + " UserIndex => " + UserIndex);
									Log.d("ConsentCode == ", " onCharacteristicChanged if : ConsentCode == " +
											GS435ScaleService.consentcode);
									log.debug(TAG + " onCharacteristicChanged if : ConsentCode == " +
											GS435ScaleService.consentcode);

									// The consent code goes out at once for the new index, and the
									// app learns of the registration from the broadcast that
									// follows.
									scaleCommonBLE.writeUcpConsentCode(getApplicationContext(), TAG, mBluetoothGatt,
											UserControlPoint, UserIndex, GS435ScaleService.consentcode);
									broadcastUpdateForUcpRegister(RECEIVED_UcpRegisterUserResponse,
											GS435ScaleService.consentcode, UserIndex);
								}
							}

						} else if (value[1] == 2) { // consent code response

							// Buffered measurements are flushed and the transfer mode set to OTHER
							// before the consent result is acted on.
							sendBroadcastMeasurementReceived();

							GS435ScaleService.scaleDataTransferMode = BleConstants.SCALEDATATRANSFERMODE.OTHER.getMode();

							log.debug(TAG + " isCalledFromDeleteUser => " + isCalledFromDeleteUser + " , responseValue => " + responseValue + " , userIndex => " + userIndex);

							if (isCalledFromDeleteUser) {
								isCalledFromDeleteUser = false;

								// Second half of DeleteUser: the scale has answered the consent
								// write, so the delete request follows; its answer comes back on
								// the delete-user path below.
								scaleCommonBLE.writeUcpDeleteUser(getApplicationContext(), TAG, mBluetoothGatt,
										UserControlPoint);

							} else {
								// userIndex here is the field, set by every intent that sends a
								// consent code.
								broadcastUpdate(RECEIVED_UcpConsentCodeResponse, responseValue, userIndex);

							}

						} else if (value[1] == 3) { // delete user response

							// The delete result from byte 2 is sent as ResponseValue.
							broadcastUpdate(RECEIVED_UcpDeleteUserResponse, responseValue);
						}
					}

				} else if (uuid.equals(SupportedServices.CHARACTERISTIC_CustomGS435_TakeMeasurement)) {
					// The first byte is the result; buffered measurements are flushed before it is
					// broadcast as ResponseValue.
					int responseValue = value[0] & 0xFF;

					sendBroadcastMeasurementReceived();

					scaleDataTransferMode = BleConstants.SCALEDATATRANSFERMODE.OTHER.getMode();
					broadcastUpdate(RECEIVED_TakeMeasurementResponse, responseValue);
				} else if (uuid.equals(SupportedServices.CHARACTERISTIC_WeightScaleMeasurement)) {
					// Raw bytes are stored with the phone's receive time, not a time decoded from
					// the value, and flushed at once, so each broadcast carries the package just
					// received.
					Date date = new Date(System.currentTimeMillis());
					tmpMeasurement = new ReceivedMeasurementPackage();
					tmpMeasurement.receivedTimeStamp = date;
					tmpMeasurement.weightMeasurementData = value;
					if (receivedMeasurements == null) {
						receivedMeasurements = new ArrayList<ReceivedMeasurementPackage>();
					}
					receivedMeasurements.add(tmpMeasurement);
					sendBroadcastMeasurementReceived();
				} else if (uuid.equals(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement)) {

					// The value is not decoded here; a separate read fills
					// receivedDatabaseChangedIncrement.
					broadcastUpdate(RECEIVED_DatabaseChangedIncrement_onCharacteristicChanged);

				} else {
					addLog("   INFO: Unknown characteristic");
				}

			} catch (Exception e) {
				addLog("EXCEPTION: in receiveCharacteristicChanged => " + e.getMessage());
			}

		}
	};

	/**
	 * Sends all buffered packages as one JSON array under Measurements, then empties the buffer so
	 * no package is sent twice; a null or empty buffer sends nothing.
	 */
	private void sendBroadcastMeasurementReceived() {
		if (receivedMeasurements != null && receivedMeasurements.size() > 0) {
			broadcastUpdateReceivedMeasurement(GS435ScaleService.RECEIVED_Measurement, receivedMeasurements);
			receivedMeasurements.clear();
		}
	}

	/**
	 * Stops the current scan only and leaves the timer running, unlike stopScanningDevices.
	 */
	public void stop() {
		scanLeDevice(false);
	}

	/**
	 * A scan starts only when enable is true and no scan is flagged. Every other call, including
	 * enable true while a scan is already flagged, takes the stop branch.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable && !mIsScanning) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				if (mBluetoothLeScanner == null)
					mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
				mBluetoothLeScanner.startScan(new ArrayList<android.bluetooth.le.ScanFilter>(), mScanSettings, mScanCallback);
			}
			log.debug(TAG + " Ble scanning started.");
			mIsScanning = true;
		} else {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				if (mBluetoothLeScanner == null)
					mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
				mBluetoothLeScanner.stopScan(mScanCallback);
				log.debug(TAG + " Ble scanning stopped.");
			}
			mIsScanning = false;
		}
	}

	/**
	 * Used by the reconnect path in onConnectionStateChange; it starts a new attempt through
	 * connectDevice only when BluetoothManager does not report the device as connected.
	 */
	public int forceConnect(BluetoothDevice device) {
		if (device == null) {
			return STATUS_UNKNOWN_ERROR;
		}

		int status = STATUS_SUCCESS;
		if (isDeviceConnected(device)) {
			status = STATUS_ACTIVE_CONNECTION_EXISTS;
		} else {
			connectDevice(device);
		}
		return status;

	}

	/**
	 * Asks BluetoothManager for the GATT connection state of this device; it does not read the
	 * isDeviceConnected field of the same name.
	 */
	public boolean isDeviceConnected(BluetoothDevice device) {
		BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(
				Context.BLUETOOTH_SERVICE);
		int state = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);

		return state == BluetoothProfile.STATE_CONNECTED;
	}

	// ---------------------------------------------BROADCASTING---------------------------------------------

	private void addLog(String value) {
		log.debug(TAG + " => " + value);
	}

	/**
	 * Detailed entries are written only when is_detailed_logging_on is true in the
	 * Prefs_detailed_log store; with isDetailedLog false nothing is logged.
	 */
	private void addLog(String value, boolean isDetailedLog) {
		if (isDetailedLog && sharedPreferencesDetailLogging.getBoolean("is_detailed_logging_on",false)) {
			log.debug(TAG + " Detail Logging => " + value);
		}
	}

	/**
	 * Formats each byte as two upper-case hex digits and a space: {0x0A, (byte) 0xFF} gives "0A FF
	 * ", and %02X prints a negative byte in its unsigned form.
	 */
	private String byteArrayToString(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length);
		for (byte b : a) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void broadcastUpdateReceivedMeasurement(final String action, ArrayList<ReceivedMeasurementPackage> measurements) {
		final Intent intent = new Intent(action);
		Gson gson = new Gson();

		// The whole list is serialized with Gson into a single JSON string extra.
		intent.putExtra("Measurements", gson.toJson(measurements));
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void broadcastUpdateConnected(final String action, String address, String deviceName) {
		final Intent intent = new Intent(action);
		intent.putExtra("MACAddress", address);
		intent.putExtra("DeviceName", deviceName);

		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, int responseValue) {
		final Intent intent = new Intent(action);
		intent.putExtra("ResponseValue", responseValue);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, int responseValue, int userIndex) {
		final Intent intent = new Intent(action);
		intent.putExtra("ResponseValue", responseValue);
		intent.putExtra("UserIndex", userIndex);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Reuses the ResponseValue and UserIndex keys: ResponseValue holds the user count from the
	 * scale, and UserIndex holds the number of entries collected.
	 */
	private void broadcastUpdateForUserList(final String action, int numUsers, int countUsers, String userListFor) {
		final Intent intent = new Intent(action);
		intent.putExtra("ResponseValue", numUsers);
		intent.putExtra("UserIndex", countUsers);
		intent.putExtra("userListFor", userListFor);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void broadcastUpdateForUcpRegister(final String action, int ConsentCode, int UserIndex) {
		final Intent intent = new Intent(action);
		intent.putExtra("ConsentCode", ConsentCode);
		intent.putExtra("UserIndex", UserIndex);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Announces a matching scale before connecting, with its address, name and RSSI.
	 */
	private void broadcastUpdateAfterDeviceFound(final String action, final String address, String deviceName,
			int rssi) {
		final Intent intent = new Intent(action);
		intent.putExtra("MACAddress", address);
		intent.putExtra("DeviceName", deviceName);
		intent.putExtra("RSSI", rssi);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);

	}

	/**
	 * Teardown that also removes the bond through BluetoothDevice.removeBond, which is not public
	 * API and is reached by reflection; a failure there is logged and the disconnect goes on. The
	 * value reset and RECEIVED_BleDisconnected happen only when a GATT client with a device
	 * exists, while scanning is stopped and stopSelf is called in every case that does not throw.
	 */
	public void disconnectDevice() {
		log.debug(TAG + " disconnectDevice called : mBluetoothGatt => " + mBluetoothGatt);
		shouldNotifyOnBondNone = false;
		try {
			if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
				String deviceName = mBluetoothGatt.getDevice().getName();
				try {
					Method m = mBluetoothGatt.getDevice().getClass().getMethod("removeBond", (Class[]) null);
					m.invoke(mBluetoothGatt.getDevice(), (Object[]) null);
				} catch (NoSuchMethodException e) {
					log.error(TAG + " : NoSuchMethodException => " + e.getMessage().toString());
				} catch (IllegalAccessException e) {
					log.error(TAG + " : IllegalAccessException => " + e.getMessage().toString());
				} catch (IllegalArgumentException e) {
					log.error(TAG + " : IllegalArgumentException => " + e.getMessage().toString());
				} catch (InvocationTargetException e) {
					log.error(TAG + " : InvocationTargetException => " + e.getMessage().toString());
				}

				if (disconnectRemove(mBluetoothGatt)) {
					mBluetoothGatt = null;
				}

				GS435ScaleService.this.receivedActivityLevel = 3;
				GS435ScaleService.this.receivedDateOfBirth = null;
				GS435ScaleService.this.receivedGender = 0;
				GS435ScaleService.this.receivedHeight = 170;
				GS435ScaleService.this.receivedUserList = null;
				GS435ScaleService.this.receivedDatabaseChangedIncrement = -1;
				GS435ScaleService.this.receivedScaleSetting = null;
				GS435ScaleService.this.receivedSoftwareRevisionString = null;
				GS435ScaleService.this.receivedReferWeightBf = null;
				GS435ScaleService.this.receivedFirmwareRevisionString = null;
				GS435ScaleService.this.receivedMeasurements = null;
				mBluetoothGatt = null;
				broadcastUpdate(RECEIVED_BleDisconnected);
			}

			stopScanningDevices();
			stopSelf();

		} catch (Exception ex) {
			Log.e(TAG, "disconnectDevice:5", ex);
			log.error(TAG + ex.getMessage());
		}
	}

	/**
	 * Unregisters the bond receiver, stops scanning and pending steps, closes GATT and stores a
	 * disconnected status with no device, so the saved scale name and address are kept for the
	 * next start.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiverBondStateChangeReceiver();
		stopScanningDevices();
		if (disconnectRemove(mBluetoothGatt)) {
			mBluetoothGatt = null;
		}
		stopForeground(true);
		updateLastConnectionDate(null, false);
		stopSelf();
		super.onDestroy();
	}

	/**
	 * Takes the first name available: the scan record's name, then the device's name, then the
	 * first complete-local-name record. The result is trimmed and never null, and an exception
	 * such as a null scan record leaves whatever name was found so far, normally empty.
	 */
	private String getDeviceName(ScanResult result, List<AdvertisementRecord> advertisementRecords) {
		String name = "";
		try {
			if (result != null) {
				if (result.getScanRecord().getDeviceName() != null) {
					name = result.getScanRecord().getDeviceName();
				} else if (result.getDevice().getName() != null) {
					name = result.getDevice().getName();
				} else {
					// 0x09: complete local name
					for (AdvertisementRecord advertisementRecord : advertisementRecords) {
						if (advertisementRecord.getType() == 9) {
							name = AdvertisementRecord.getName(advertisementRecord);
							break;
						}
					}
				}
			} else {
				// 0x09: complete local name
				for (AdvertisementRecord advertisementRecord : advertisementRecords) {
					if (advertisementRecord.getType() == 9) {
						name = AdvertisementRecord.getName(advertisementRecord);
						break;
					}
				}
			}
		} catch (Exception ex) {
			log.error("GS435ScaleService", ex.getMessage());
		}
		name = name != null ? name : ("");
		name = name.trim();
		return name;
	}

	/**
	 * Intent filter with all actions broadcast by this service.
	 */
	public static IntentFilter scaleIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GATT_CONNECTED);
		intentFilter.addAction(GATT_CONNECTING);
		intentFilter.addAction(GATT_DISCONNECTED);
		intentFilter.addAction(GATT_SERVICE_DISCOVERED);
		intentFilter.addAction(GATT_CHARACTERISTIC_WRITE);
		intentFilter.addAction(GATT_CHARACTERISTIC_READ);
		intentFilter.addAction(GATT_CHARACTERISTIC_CHANGED);
		intentFilter.addAction(GATT_DESCRIPTOR_WRITE);
		intentFilter.addAction(GATT_DESCRIPTOR_READ);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		intentFilter.addAction(RECEIVED_BleConnected);
		intentFilter.addAction(RECEIVED_BleDisconnected);
		intentFilter.addAction(RECEIVED_BleGS435Found);
		intentFilter.addAction(RECEIVED_AllowedToWriteDateTime);

		intentFilter.addAction(RECEIVED_UcpRegisterUserResponse);
		intentFilter.addAction(RECEIVED_UcpConsentCodeResponse);
		intentFilter.addAction(RECEIVED_UcpDeleteUserResponse);
		intentFilter.addAction(RECEIVED_TakeMeasurementResponse);

		intentFilter.addAction(RECEIVED_WeightScaleFeature);
		intentFilter.addAction(RECEIVED_BodyCompositionFeature);
		intentFilter.addAction(RECEIVED_DatabaseChangedIncrement);
		intentFilter.addAction(RECEIVED_DateOfBirth);
		intentFilter.addAction(RECEIVED_Gender);
		intentFilter.addAction(RECEIVED_Height);
		intentFilter.addAction(RECEIVED_UserIndex);
		intentFilter.addAction(RECEIVED_ActivityLevel);
		intentFilter.addAction(RECEIVED_Initials);
		intentFilter.addAction(RECEIVED_TargetWeight);
		intentFilter.addAction(RECEIVED_ScaleSetting);
		intentFilter.addAction(RECEIVED_UserList);
		intentFilter.addAction(RECEIVED_ReferWeightBf);
		intentFilter.addAction(RECEIVED_CurrentTime);
		intentFilter.addAction(RECEIVED_BatteryLevel);
		intentFilter.addAction(RECEIVED_HardwareRevisionString);
		intentFilter.addAction(RECEIVED_FirmwareRevisionString);
		intentFilter.addAction(RECEIVED_SoftwareRevisionString);

		intentFilter.addAction(GS435ScaleService.RECEIVED_UpdateUserData);
		intentFilter.addAction(GS435ScaleService.RECEIVED_Measurement);
		intentFilter.addAction(GS435ScaleService.RECEIVED_DataUpdated);
		intentFilter.addAction(GS435ScaleService.UpdateWeightOverview);

		intentFilter.addAction(GS435ScaleService.AllowToWriteUserControlPoint);

		intentFilter.addAction(RECEIVED_DatabaseChangedIncrement_onCharacteristicChanged);
		return intentFilter;
	}

	/**
	 * Clears currentScanningMode even when Bluetooth is off, but stops the scan and clears
	 * mIsScanning only when the adapter is enabled.
	 */
	public void stopScanningDevice() {
		currentScanningMode = false;
		log.debug(TAG + " : stopScanningDevice");
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			if (mBluetoothLeScanner == null)
				mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			addLog("GS435ScaleService : Before calling stopScan ");
			mBluetoothLeScanner.stopScan(mScanCallback);
			addLog(" Ble scanning stopped.");
			mIsScanning = false;

		}
	}

	/**
	 * Sets currentScanningMode before anything else, so the next timer tick ends this scan window
	 * even when the adapter is off and no scan started. The scan has no filters; mScanCallback
	 * decides by name and address.
	 */
	public void startScanningDevice() {

		currentScanningMode = true;
		log.debug(TAG + " : startScanningDevice : mIsScanning => " +
				mIsScanning + " isConnected => " + isConnected);
		if (!mIsScanning) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				if (mBluetoothLeScanner == null)
					mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
				Log.d(TAG, "GS435ScaleService : Before calling startScan => ");
				mBluetoothLeScanner.startScan(new ArrayList<android.bluetooth.le.ScanFilter>(),
						mScanSettings,
						mScanCallback);
				mIsScanning = true;
				log.debug(TAG + " Ble scanning started.");
			}
		}
	}

	/**
	 * Turns on notification locally, then writes the Client Characteristic Configuration
	 * descriptor. Indications are used for weight measurement, body composition measurement and
	 * the user control point; notifications for the database change increment, user list, take
	 * measurement and current time. Any other characteristic keeps its descriptor value. Returns
	 * true only when writeDescriptor accepted the request; a null characteristic or missing
	 * descriptor throws inside the try and returns false.
	 */
	public boolean setDescriptor(final BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			addLog(" setDescriptor gatt=>" + mBluetoothGatt + ", mBluetoothAdapter=>" + mBluetoothAdapter, true);
			return false;
		}

		try {
			mBluetoothGatt.setCharacteristicNotification(characteristic, true);

			// Client Characteristic Configuration descriptor
			BluetoothGattDescriptor mDescriptor = characteristic.getDescriptor(UUID
					.fromString("00002902-0000-1000-8000-00805f9b34fb"));

			if (characteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_WeightScaleMeasurement)
					|| characteristic.getUuid().toString()
					.equals(SupportedServices.CHARACTERISTIC_BodyCompositionMeasurement)
					|| characteristic.getUuid().toString()
					.equals(SupportedServices.CHARACTERISTIC_UserControlPoint)) {
				mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			} else if (characteristic.getUuid().toString()
					.equals(SupportedServices.CHARACTERISTIC_DatabaseChangeIncrement)
					|| characteristic.getUuid().toString()
					.equals(SupportedServices.CHARACTERISTIC_CustomGS435_UserList)
					|| characteristic.getUuid().toString()
					.equals(SupportedServices.CHARACTERISTIC_CustomGS435_TakeMeasurement)
					|| characteristic.getUuid().toString().equals(SupportedServices.CHARACTERISTIC_CurrentTime)) {
				mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}

			// The return value only says the request was queued; the scale's answer arrives later
			// in onDescriptorWrite.
			boolean isWritten = mBluetoothGatt.writeDescriptor(mDescriptor);
			if (isWritten) {
				return true;
			}
		} catch (Exception e) {
			addLog(" setDescriptor " + e.getMessage());
		}

		return false;
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so the field is nulled and startScanningDevices
	 * builds a new one.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Starts the scan cycle: first tick after 2 s, then one every 6 s. From idle, the tick at 2 s
	 * finds currentScanningMode false and starts a scan, the tick at 8 s finds it true and stops
	 * the scan, and the tick at 14 s starts again, so while disconnected the phone scans 6 s out
	 * of every 12 s. The guard blocks only calls made before the first tick, since every tick
	 * clears it.
	 */
	public void startScanningDevices() {

		if (!isTimerCalledOnce) {
			cancelTask();
			cancelTimer();

			isTimerCalledOnce = true;
			if (timer == null) {
				timer = new Timer();
			}
			timer.scheduleAtFixedRate(initializeTimerTask(), 2 * 1000, 6 * 1000);
		}
	}

	/**
	 * Also clears the guard, so startScanningDevices can schedule a fresh timer afterwards.
	 */
	private void cancelTask() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		isTimerCalledOnce = false;
	}

	/**
	 * Each tick runs on the Timer's own thread, not on the main thread. When connected, a tick
	 * does not scan; with a saved address it calls connectOldScale, which connects only if no
	 * attempt is flagged. Exceptions are logged so the timer keeps running.
	 */
	private TimerTask initializeTimerTask() {
		timerTask = new TimerTask() {
			@Override
			public void run() {

				try {
					if (!currentScanningMode) {
						// Stopping first resets the scan state before a new scan starts in the
						// same tick.
						stopScanningDevice();
						log.debug(TAG + " Before Calling startScanningDevice(): isConnected => " + isConnected);
						if (!isConnected) {
							startScanningDevice();
						} else {
							addLog(" initializeTimerTask currentScanningMode:"+currentScanningMode +", isConnected:"+isConnected +",isDeviceConnected:"+isDeviceConnected);
							if (!TextUtils.isEmpty(sharedPreferences.getString("GS435MACAddress", null))) {
								connectOldScale(null);
							}
						}
					} else {
						stopScanningDevice();
					}
				} catch (Exception ex) {

					log.error(TAG, "startScanningDevices" + ex.getMessage());
				}
				isTimerCalledOnce = false;

			}
		};
		return timerTask;
	}

	/**
	 * Full stop: cancels the timer, removes every pending descriptor step and the delayed scan
	 * restart, then stops the current scan. connectDevice calls it as well, so starting a
	 * connection cancels anything left from an earlier link.
	 */
	public void stopScanningDevices() {
		cancelTask();
		cancelTimer();
		removeHandlers();
		try {
			Log.d(TAG, "Inside StopScanningDevices");
			stopScanningDevice();
		} catch (Exception ex) {
			log.error(TAG, "stopScanningDevices" + ex.getMessage());
		}
	}

	/**
	 * Cancels each pending step of writeAllDescriptor and the delayed scan restart posted after
	 * repeated connection failures.
	 */
	public void removeHandlers() {
		mHandlerDatabaseChangeIncrement.removeCallbacks(runnableDatabaseChangeIncrement);
		mHandlerUserControlPoint.removeCallbacks(runnableUserControlPoint);
		mHandlerUserList.removeCallbacks(runnableUserList);
		mHandlerTakeMeasurement.removeCallbacks(runnableTakeMeasurement);
		mHandlerCurrentTime.removeCallbacks(runnableCurrentTime);
		mHandlerWeightScaleMeasurement.removeCallbacks(runnableWeightScaleMeasurement);
		mHandlerStartScanningDevice.removeCallbacks(runnableStartScanningDevice);
	}

	/**
	 * Tracks whether bondStateChangeReceiver is registered, so register and unregister are each
	 * called only once.
	 */
	boolean isBondStateChangeReceiverRegister = false;
	/**
	 * Listens for bond changes of any device but reads the bond state of the current GATT device,
	 * not the device in the intent. On BOND_BONDED it unregisters itself and runs discovery again,
	 * so onServicesDiscovered takes the bonded path and enables notifications. On BOND_NONE it may
	 * show the passkey alert.
	 */
	BroadcastReceiver bondStateChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(mBluetoothGatt == null || mBluetoothGatt.getDevice() == null ){
				return;
			}
			deviceBondState = mBluetoothGatt.getDevice().getBondState();
			switch (deviceBondState) {
				case BluetoothDevice.BOND_BONDING:
					addLog("Bonding required");
					break;
				case BluetoothDevice.BOND_BONDED:
					shouldNotifyOnBondNone = false;
					unregisterReceiverBondStateChangeReceiver();
					// Discovery is repeated because the earlier pass ended after createBond
					// without writing any descriptor.
					mBluetoothGatt.discoverServices();
					break;
				case BluetoothDevice.BOND_NONE:
					log.info(TAG + " : GS435 : bondStateChangeReceiver : BOND_NONE : shouldNotifyOnBondNone : "+shouldNotifyOnBondNone);
					checkAndShowPasskeyAlert("bondStateChangeReceiver");
					break;
				default:
					break;
			}
		}
	};
}
