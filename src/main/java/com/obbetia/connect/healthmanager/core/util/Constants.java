package com.obbetia.connect.healthmanager.core.util;

import android.content.Context;

import com.obbetia.connect.healthmanager.core.json.ActivitySensorSettings;
import com.obbetia.connect.healthmanager.core.json.DeviceClientDetails;
import com.obbetia.connect.healthmanager.core.json.DeviceClientRelationship;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Application wide state: the active user and profile, the user's settings (formats, units,
 * language), the configurations of the paired devices and the flags the screens use to tell each
 * other what changed. SplashScreen and LogInScreenNew fill it from the database and the server;
 * BaseActivity, BaseFragmentActivity and SettingsListViewFragment reset it on logout.
 */
public class Constants {

    /** Root of every web service address; a setting so a run can point the app at another host. */
    public static String SERVER_ROOT = "https://sync.vendorcloud.example";

    // ---- unit systems, compared with Settings.MetricFormat ----
    public static final String METRIC = "Metric";
    public static final String IMPERIAL = "Imperial";

    /** Language of the fixed-format timestamps (GlobalTime, server times), so digits stay ASCII. */
    public static final String SYS_LOCALE = "en";

    /** Key of the legacy local password check in LogInScreenNew. */
    public static final String MD5_HASH_KEY = "HealthCoachLocalPasswordKey";

    // ---- fixed date formats ----
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDD_HHMMSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDDTHHMMSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    public static final SimpleDateFormat DATE_FORMAT_YYYYMMDDTHHMMSSSSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
    /** Month labels of the year graphs. */
    public static final String DATE_FORMAT_WITHOUT_DAY = "MM-yyyy";
    /** Day labels of the week graphs. */
    public static final String DATE_FORMAT_WITHOUT_YEAR = "dd-MM";

    // ---- application and sync ----
    /** "AN" + release number from ReleaseVersionMasterTable; prefix of every record Source. */
    public static String APP_TYPE_AND_VERSION = "";
    public static String APP_TYPE_AND_ORIGINAL_VERSION = "";
    /** Server device id of this installation ("******" for a guest); part of every record Source. */
    public static String APP_DEVICE_ID = "";
    public static String syncVersion = "";
    public static boolean BACKGROUND_SYNC = false;
    public static boolean IS_MANUAL_SYNC_RUNNING = false;
    public static boolean isAutomaticSyncStart = false;
    public static boolean isAutomaticSyncWifiSelected = false;
    public static boolean isAutomaticSyncMobileDataSelected = false;
    public static boolean isGuestUserSynchronizationCompleted = false;

    // ---- active user ----
    public static int USER_ID = 0;
    public static String FINAL_IDENTIFIER = "";
    public static String KEY_IDENTIFIER = "";
    public static String EMAIL_ID = "";
    public static String PASSWORD = "";
    public static String encryptedPassword = "";
    public static String FIRST_NAME = "";
    public static String LAST_NAME = "";
    public static String INITIALS = "";
    /** Date of birth as yyyy-MM-dd'T'HH:mm:ss.SSS. */
    public static String DOB = "";
    public static int Gender = 0;
    public static int HeightCM = 0;
    public static int HeightFeet = 0;
    public static int HeightInch = 0;
    public static String GLOBAL_TIME = "";
    public static double UPDATE_DATE = 0;
    public static boolean IS_GUEST = false;
    public static boolean IS_CLOUD = false;
    public static boolean IS_UPDATE_SITE_USER = false;

    // ---- user settings ----
    /** Java date pattern chosen by the user, e.g. dd.MM.yyyy. */
    public static String DATE_FORMAT = "dd.MM.yyyy";
    /** "12-hours" or "24-hours". */
    public static String TIME_FORMAT = "24-hours";
    /** METRIC or IMPERIAL. */
    public static String METRIC_FORMAT = METRIC;
    /** "Celsius" or "Fahrenheit". */
    public static String TEMPERATURE_FORMAT = "Celsius";
    /** Language tag such as en-GB; empty until a user's settings are loaded. */
    public static String LANGUAGE = "";
    /** Device language tag at start, e.g. en-US. */
    public static String SystemLanguage = "";
    public static boolean IS_LANGUAGE = false;
    /** 0 = week starts on Sunday, 1 = on Monday. */
    public static int FIRST_DAY_OF_WEEK = 1;
    /** Glucose unit, "mg_dL" or "mmol_L". */
    public static String DisplayUnit = "mg_dL";
    public static float TargetStartValue_mmol = 0f;
    public static float TargetEndValue_mmol = 0f;
    public static float TargetStartValue_mgdl = 0f;
    public static float TargetEndValue_mgdl = 0f;
    public static int GoalSteps = 0;
    public static int StrideWalkCm = 0;
    public static int StrideWalkFt = 0;
    public static int StrideWalkInch = 0;
    public static int StrideRunCm = 0;
    public static int StrideRunFt = 0;
    public static int StrideRunInch = 0;
    public static ActivitySensorSettings currentUserActivitySensorSettings = new ActivitySensorSettings();

    // ---- settings changed, screens reload ----
    public static boolean isDateFormatChanged = false;
    public static boolean isTimeFormatChanged = false;
    public static boolean isDateTimeFormatChange = false;
    public static boolean isUnitFormatChanged = false;
    public static boolean isLanguageChanged = false;

    // ---- screens and process state ----
    public static Context activityContext;
    public static boolean IS_NEW_TASK = false;
    public static boolean IS_IN_BACKGROUNG = false;
    public static boolean isCodeLockActive = false;
    public static boolean isFirstTimeLaunch = true;
    public static boolean isEditModeChanged = false;
    public static int defaultOverviewScreen = 0;
    /** Screen density factor from R.dimen.multiplicationFactor. */
    public static float multiplicationFactor = 1f;
    public static int heightFactor = 36;
    public static boolean isGotoTabActivity = false;
    public static boolean isGotoScale = false;
    public static boolean isGotoBloodPressure = false;
    public static boolean isGotoGlucose = false;
    public static boolean isGotoActivity = false;
    public static boolean isGotoSleep = false;
    public static boolean isGotoPulseOxi = false;
    public static boolean isGotoTemperature = false;

    // ---- records added or updated, graphs and gauges to refresh ----
    public static boolean isGewichtRecordAddedOrUpdated = false;
    public static boolean isGewichtGraphNeedToUpdate = false;
    public static boolean isScaleLandscapeGraphNeedToUpdate = false;
    public static boolean UPDATE_GEWICHT_GUAGE = false;
    public static boolean isBlutDruckRecordAddedOrUpdated = false;
    public static boolean isBlutDruckGraphNeedToUpdate = false;
    public static boolean UPDATE_BLUTDRUCK_GUAGE = false;
    public static boolean isActivityRecordAddedOrUpdated = false;
    public static boolean isActivityGraphNeedToUpdate = false;
    public static boolean isActivityDataFragmentUpdate = false;
    public static boolean UPDATE_ACTIVITY_GUAGE = false;
    public static boolean isSleepRecordAddedOrUpdated = false;
    public static boolean isSleepGraphNeedToUpdate = false;
    public static boolean isSleepTimelineGraphNeedToUpdate = false;
    public static boolean isSleepDataFragmentUpdate = false;
    public static boolean UPDATE_SLEEP_GUAGE = false;
    public static boolean isPulseRecordAddedOrUpdated = false;
    public static boolean isPulsetGraphNeedToUpdate = false;
    public static boolean isPulseDataFragmentUpdate = false;
    public static boolean UPDATE_PULSE_GUAGE = false;
    public static boolean pulse_record_delete = false;
    public static int pulse_list_itemposition = -1;
    public static boolean isTemperatureRecordAddedOrUpdated = false;
    public static boolean isTemperatureGraphNeedToUpdate = false;
    public static boolean isTemperatureDataFragmentUpdate = false;
    public static boolean UPDATE_TEMPERATURE_GUAGE = false;
    public static boolean isMedicationRecordAddedOrUpdated = false;
    public static boolean isMedicationDataActivityUpdate = false;
    public static String categoryDate = "";
    public static int totalGlucoseInsertedRecords = 0;
    public static int totalGlucoseUpdatedRecords = 0;
    public static int totalGlucoseDuplicateRecords = 0;
    /** Measurement ids stored during the live weight screen. */
    public static ArrayList<Integer> mInsertedMeasurmentList = new ArrayList<Integer>();
    public static boolean isFromLiveWeightScreen = false;

    // ---- Bluetooth / NFC ----
    public static boolean isBluetoothDevicesAdded = false;
    public static boolean isBluetoothOpenedRecently = false;
    public static boolean isNfcDevicesAdded = false;
    public static boolean isNfcOpenedRecently = false;
    public static boolean isAS80Connected = false;
    public static boolean isScaleBatteryDialogVisible = false;
    public static float currentBatteryLevel = 0f;
    public static int currentDeviceId = 0;
    public static boolean isGS435UserControlPointSuccess = false;
    public static boolean isBF720UserControlPointSuccess = false;
    public static boolean isSBF73UserControlPointSuccess = false;

    // ---- paired device configurations of the active user and the user slot on each device ----
    public static DeviceClientRelationship BM67DeviceConfiguration;
    public static DeviceClientRelationship SBM67DeviceConfiguration;
    public static DeviceClientRelationship BM75DeviceConfiguration;
    public static DeviceClientRelationship BM76DeviceConfiguration;
    public static DeviceClientRelationship BM81DeviceConfiguration;
    public static DeviceClientRelationship SBM37DeviceConfiguration;
    public static DeviceClientRelationship BC57DeviceConfiguration;
    public static DeviceClientRelationship SBC53DeviceConfiguration;
    public static DeviceClientRelationship GL50DeviceConfiguration;
    public static DeviceClientRelationship PO60DeviceConfiguration;
    public static DeviceClientRelationship FT95DeviceConfiguration;
    /** Empty until a BF70 / SBF70 is found; Bf800DeviceInformation fills its fields from it first. */
    public static DeviceClientRelationship BF800DeviceConfiguration = new DeviceClientRelationship();
    public static DeviceClientRelationship BF105DeviceConfiguration;
    public static DeviceClientRelationship GS435DeviceConfiguration;
    public static DeviceClientRelationship BF720DeviceConfiguration;
    public static DeviceClientRelationship SBF73DeviceConfiguration;
    /** The configuration of whichever of BF720 / SBF73 is being handled. */
    public static DeviceClientRelationship CommonDeviceConfiguration;

    public static DeviceClientDetails currentBM67User;
    public static DeviceClientDetails currentSBM67User;
    public static DeviceClientDetails currentBm75User;
    public static DeviceClientDetails currentBM76User;
    public static DeviceClientDetails currentBm81User;
    public static DeviceClientDetails currentSBM37User;
    public static DeviceClientDetails currentBc57User;
    public static DeviceClientDetails currentSBC53User;
    public static DeviceClientDetails currentPO60User;
    public static DeviceClientDetails currentBF800User;
    public static DeviceClientDetails currentGS435User;
    public static DeviceClientDetails currentBF720User;
    public static DeviceClientDetails currentSBF73User;
    /** The user slot of whichever of BF720 / SBF73 is being handled. */
    public static DeviceClientDetails currentCommonUser;
}
