/*
 * Maps Bluetooth Low Energy service and characteristic UUID strings to readable names, and exposes
 * those UUIDs as constants. Class initialization first assigns the UUID fields in textual order. A
 * static block then fills one shared map from those fields, and lookup only reads the map
 * afterwards. Keys are compared as exact strings, so constants that hold the same UUID share a
 * single entry, and the last put for that string decides the name returned. UUIDs that are never
 * put, such as the temperature ones, make lookup return the caller's default.
 */
package com.dalnenor.bleapi;

import java.util.HashMap;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and is
 * used through the class name.
 */
public abstract class SupportedServices {
    /**
     * Filled only inside the static block, which the JVM runs once during class initialization
     * before any call to lookup can read it; being private, it is afterwards only read by lookup.
     */
    private static HashMap<String, String> supportedServices = new HashMap();
    private static final String SERVICE_CHANGED_CHARACTERISTIC = "00002A05-0000-1000-8000-00805f9b34fb";
    private static final String GENERIC_ATTRIBUTE_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";

    /**
     * Holds the same string as SERVICE_DeviceInformation, so both share one map entry; the later
     * put for SERVICE_DeviceInformation replaces "Device Information Service" with
     * "DeviceInformation".
     */
    public static final String DEVICE_INFORMATION_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * Same string as CHARACTERISITC_ManufacturerNameString, so lookup returns
     * "ManufacturerNameString", not "Manufacturer Characteristic", because that put runs later.
     */
    public static final String CHARACTERISTICS_MANUFACTURER_UUID ="00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Never put into the map, so lookup with this UUID returns the caller's default.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String BLOOD_PRESSURE_SERVICE_UUID = "00001810-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT_UUID = "00002a35-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_BLOOD_PRESSURE_FEATURE_UUID = "00002a49-0000-1000-8000-00805f9b34fb";

    /**
     * The three scale UUIDs differ only in the low 16 bits of the first group (ffe0, ffe1, ffe2),
     * and the labels put for the characteristics repeat that short value.
     */
    public static final String SCALE_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String SCALE_CHARACTERISTIC_UUID_1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String SCALE_CHARACTERISTIC_UUID_2 = "0000ffe2-0000-1000-8000-00805f9b34fb";

    /**
     * Same string as SERVICE_CurrentTime, so the later put for that field overwrites "Scale Time
     * Service" and lookup returns "CurrentTime".
     */
    public static final String SCALE_TIME_SERVICE_UUID = "00001805-0000-1000-8000-00805f9b34fb";
    public static final String SCALE_TIME_CHARACTERISTIC_UUID_1 = "0000b1e3-0000-1000-8000-00805f9b34fb";
    public static final String SCALE_TIME_CHARACTERISTIC_UUID_2 = "0000b1e4-0000-1000-8000-00805f9b34fb";

    public static final String SCALE_IMMEDIATE_ALERT_SERVICE_UUID = "00001802-0000-1000-8000-00805f9b34fb";
    public static final String SCALE_IMMEDIATE_ALERT_CHARACTERISTIC = "0000b1e0-0000-1000-8000-00805f9b34fb";

    /**
     * Unlike most constants here, these do not end in the ...-0000-1000-8000-00805f9b34fb suffix;
     * lookup still needs the whole string to match exactly.
     */
    public static final String ACTIVITY_SERVICE_UUID = "0000fed0-494c-4f47-4943-544543480000";
    public static final String CHARACTERISTICS_ACTIVITY_HISTORY_UUID = "0000fed1-494c-4f47-4943-544543480000";
    public static final String CHARACTERISTICS_ACTIVITY_USERSETTING_UUID = "0000fed2-494c-4f47-4943-544543480000";


    public static final String GLUCOSE_SERVICE_UUID = "00001808-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_GLUCOSE_MEASUREMENT_UUID = "00002a18-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_GLUCOSE_MEASUREMENT_CONTEXT_UUID = "00002a34-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_GLUCOSE_FEATURE_UUID = "00002a51-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_GLUCOSE_RECORD_ACCESS_CONTROL_UUID = "00002a52-0000-1000-8000-00805f9b34fb";

    /**
     * No put uses this constant or the notify characteristic below, so lookup falls back to the
     * default for both.
     */
    public static final String TEMPERATURE_SERIVCE_UUID = "00001809-0000-1000-8000-00805f9b34fb";
    public static final String TEMPERATURE_CHARACTERISTIC_UUID_NOTIFY = "00002a1c-0000-1000-8000-00805f9b34fb";

    public static final String PULSE_OXIMETER_SERIVCE_UUID = "0000ff12-0000-1000-8000-00805f9b34fb";
    public static final String PULSE_OXIMETER_CHARACTERISTIC_UUID_WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String PULSE_OXIMETER_CHARACTERISTIC_UUID_READ = "0000ff02-0000-1000-8000-00805f9b34fb";


    /**
     * These package-private fields are not final, but the map receives their values once at class
     * initialization; reassigning a field later leaves the map entry under the old string.
     */
    static String SERVICE_BodyComposition = "0000181b-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_BodyCompositionFeature = "00002a9b-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_BodyCompositionMeasurement = "00002a9c-0000-1000-8000-00805f9b34fb";

    static String SERVICE_WeightScale = "0000181d-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_WeightScaleFeature = "00002a9e-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_WeightScaleMeasurement = "00002a9d-0000-1000-8000-00805f9b34fb";

    static String SERVICE_UserData = "0000181c-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_DateOfBirth = "00002a85-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_DatabaseChangeIncrement = "00002a99-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_UserIndex = "00002a9a-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_UserControlPoint = "00002a9f-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_Gender = "00002a8c-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_Height = "00002a8e-0000-1000-8000-00805f9b34fb";

    static String SERVICE_CustomBF600 = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * "00000000-..." is also held by the BF105, BF720 and SBF73 scale-setting fields. All four are
     * put, and the SBF73 put runs last, so lookup returns "CustomSBF73_ScaleSetting" for this key.
     */
    static String CHARACTERISTIC_CustomBF600_ScaleSetting           = "00000000-0000-1000-8000-00805f9b34fb";
    /**
     * Shares "00000001-..." with the BF105, BF720 and SBF73 user-list fields; the SBF73 put runs
     * last, so its label is the one stored.
     */
    static String CHARACTERISTIC_CustomGS435_UserList                  = "00000001-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF600_ActivityLevel          = "0000fff3-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF600_ReferWeightBf          = "0000fff5-0000-1000-8000-00805f9b34fb";


    static String SERVICE_CustomBF105 = "0000ffff-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF105_ScaleSetting           = "00000000-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF105_UserList                  = "00000001-0000-1000-8000-00805f9b34fb";
    /**
     * Same string as the BF720 and SBF73 activity-level fields; the SBF73 put runs last, so lookup
     * returns "CustomSBF73_ActivityLevel".
     */
    static String CHARACTERISTIC_CustomBF105_ActivityLevel          = "00000004-0000-1000-8000-00805f9b34fb";   // BF105, SBF73, In BF720 = 00000004
    /**
     * The BF720 and SBF73 initials fields hold the same string but are never put, so this entry
     * keeps "CustomBF105_Initials".
     */
    static String CHARACTERISTIC_CustomBF105_Initials               = "00000002-0000-1000-8000-00805f9b34fb";   // BF105, SBF73, In BF720 = 00000002
    static String CHARACTERISTIC_CustomBF105_TargetWeight           = "00000003-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF105_CopyUserMeasurementListFromMCU = "00000005-0000-1000-8000-00805f9b34fb";
    /**
     * Shares "00000006-..." with the BF720 and SBF73 take-measurement fields; the SBF73 label
     * overwrites this one.
     */
    static String CHARACTERISTIC_CustomGS435_TakeMeasurement   = "00000006-0000-1000-8000-00805f9b34fb";

    static String CHARACTERISTIC_CustomBF1000_TakeGuestMeasurement  = "00000007-0000-1000-8000-00805f9b34fb";
    /**
     * Neither this field nor Obbetia3 is put into the map, so lookup returns the default for them.
     */
    static String CHARACTERISTIC_CustomBF1000_Obbetia2               = "00000009-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF1000_Obbetia3               = "0000000a-0000-1000-8000-00805f9b34fb";

    static String CHARACTERISTIC_CustomBF105_Obbetia1                = "00000008-0000-1000-8000-00805f9b34fb";
    /**
     * Same string as the BF720 and SBF73 refer-weight fields; the last put, for SBF73, decides the
     * label.
     */
    static String CHARACTERISTIC_CustomBF105_ReferWeightBf          = "0000000b-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF950_Pregnancy_Or_Tare      = "0000000c-0000-1000-8000-00805f9b34fb";

    /**
     * Identical to SCALE_TIME_SERVICE_UUID, so the two names refer to one map entry.
     */
    static String SERVICE_CurrentTime = "00001805-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CurrentTime = "00002a2b-0000-1000-8000-00805f9b34fb";

    static String SERVICE_Battery = "0000180f-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISITC_BatteryLevel = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * Identical to DEVICE_INFORMATION_SERVICE_UUID; the put for this field comes later and sets
     * the stored name.
     */
    static String SERVICE_DeviceInformation = "0000180a-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISITC_ManufacturerNameString = "00002a29-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISITC_ModelNumberString = "00002a24-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISITC_HardwareRevisionString = "00002a27-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_FirmwareRevisionString = "00002a26-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_SoftwareRevisionString = "00002a28-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISITC_SystemID = "00002a23-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_IEEE11073_20601 = "00002a2a-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_PnP_ID = "00002a50-0000-1000-8000-00805f9b34fb";

    /**
     * Falls in the same fff0 range as the BF600 custom fields and is put separately as "BF850 User
     * Initials".
     */
    static String CHARACTERISTIC_CustomBF850_UserInitials = "0000fff6-0000-1000-8000-00805f9b34fb";

    static String CHARACTERISTIC_CustomBF720_ScaleSetting = "00000000-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF720_UserList = "00000001-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF720_Initials = "00000002-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF720_ActivityLevel = "00000004-0000-1000-8000-00805f9b34fb";   // BF105, SBF73, In BF720 = 00000004
    static String CHARACTERISTIC_CustomBF720_TakeMeasurement   = "00000006-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomBF720_ReferWeightBf    = "0000000b-0000-1000-8000-00805f9b34fb";

    ///sbf73
    static String CHARACTERISTIC_CustomSBF73_ScaleSetting = "00000000-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomSBF73_UserList = "00000001-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomSBF73_Initials = "00000002-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomSBF73_ActivityLevel = "00000004-0000-1000-8000-00805f9b34fb";   // BF105, SBF73, In BF720 = 00000004
    static String CHARACTERISTIC_CustomSBF73_TakeMeasurement   = "00000006-0000-1000-8000-00805f9b34fb";
    static String CHARACTERISTIC_CustomSBF73_ReferWeightBf    = "0000000b-0000-1000-8000-00805f9b34fb";


    static {
        // characteristics
        supportedServices.put(
                CHARACTERISTICS_MANUFACTURER_UUID, "Manufacturer Characteristic");


        // Device Information Service
        supportedServices.put(DEVICE_INFORMATION_SERVICE_UUID, "Device Information Service");
        supportedServices.put(CHARACTERISTIC_IEEE11073_20601, "IEEE11073_20601");
        supportedServices.put(CHARACTERISTIC_PnP_ID, "PnP_ID");

        // Blood Pressure Service
        supportedServices.put(BLOOD_PRESSURE_SERVICE_UUID, "Blood Pressure Service");
        supportedServices.put(CHARACTERISTIC_BLOOD_PRESSURE_MEASUREMENT_UUID, "Measurement Characteristic 0x2a35");
        supportedServices.put(CHARACTERISTIC_BLOOD_PRESSURE_FEATURE_UUID, "Feature Characteristic 0x2a49");

        // Scale Service
        supportedServices.put(SCALE_SERVICE_UUID, "Scale Service");
        // Each label repeats the 16-bit short form taken from the first group: "0000ffe1-..."
        // gives 0xffe1.
        supportedServices.put(SCALE_CHARACTERISTIC_UUID_1, "Scale Characteristic 0xffe1");
        supportedServices.put(SCALE_CHARACTERISTIC_UUID_2, "Scale Characteristic 0xffe2");

        // Time Service
        supportedServices.put(SCALE_TIME_SERVICE_UUID, "Scale Time Service");
        supportedServices.put(SCALE_TIME_CHARACTERISTIC_UUID_1, "Scale Time Characteristic 0xb1e3");
        supportedServices.put(SCALE_TIME_CHARACTERISTIC_UUID_2, "Scale Time Characteristic 0xb1e4");

        // Immediate Alert Service
        supportedServices.put(SCALE_IMMEDIATE_ALERT_SERVICE_UUID, "Scale Immediate Alert Service");
        supportedServices.put(SCALE_IMMEDIATE_ALERT_CHARACTERISTIC, "Scale Immediate Characteristic 0xb1e0");


        // Activity Service
        supportedServices.put(ACTIVITY_SERVICE_UUID, "Activity Service");
        supportedServices.put(CHARACTERISTICS_ACTIVITY_HISTORY_UUID, "Activity History");
        supportedServices.put(CHARACTERISTICS_ACTIVITY_USERSETTING_UUID, "Activity Usersettings");


        // PulseOximeter
        supportedServices.put(PULSE_OXIMETER_SERIVCE_UUID, "PulseOximeter Service");
        supportedServices.put(PULSE_OXIMETER_CHARACTERISTIC_UUID_WRITE, "PulseOximeter Characteristic write UUID");
        supportedServices.put(PULSE_OXIMETER_CHARACTERISTIC_UUID_READ, "PulseOximeter Characteristic read UUID");

        // Glucose Meter
        supportedServices.put(GLUCOSE_SERVICE_UUID, "Glucose Service");
        supportedServices.put(CHARACTERISTIC_GLUCOSE_MEASUREMENT_UUID, "Glucose Characterstic UUID");
        supportedServices.put(CHARACTERISTIC_GLUCOSE_MEASUREMENT_CONTEXT_UUID, "Glucose Characterstic Context UUID");
        supportedServices.put(CHARACTERISTIC_GLUCOSE_FEATURE_UUID, "Glucose Characterstic Feature UUID");
        supportedServices.put(CHARACTERISTIC_GLUCOSE_RECORD_ACCESS_CONTROL_UUID, "Glucose Characterstic Record Access Control UUID");


        //// bf105
        supportedServices.put(SERVICE_WeightScale, "WeightScale");
        supportedServices.put(CHARACTERISTIC_WeightScaleFeature, "WeightScaleFeature");
        supportedServices.put(CHARACTERISTIC_WeightScaleMeasurement, "WeightScaleMeasurement");

        supportedServices.put(SERVICE_BodyComposition, "BodyComposition");
        supportedServices.put(CHARACTERISTIC_BodyCompositionFeature, "BodyCompositionFeature");
        supportedServices.put(CHARACTERISTIC_BodyCompositionMeasurement, "BodyCompositionMeasurement");

        supportedServices.put(SERVICE_UserData, "UserData");
        supportedServices.put(CHARACTERISTIC_DateOfBirth, "DateOfBirth");
        supportedServices.put(CHARACTERISTIC_Gender, "Gender");
        supportedServices.put(CHARACTERISTIC_Height, "Height");
        supportedServices.put(CHARACTERISTIC_DatabaseChangeIncrement, "DatabaseChangeIncrement");
        supportedServices.put(CHARACTERISTIC_UserIndex, "UserIndex");
        supportedServices.put(CHARACTERISTIC_UserControlPoint, "UserControlPoint");


        // Starts the custom scale entries. Later blocks put some of the same short keys again, so
        // the order of these blocks decides which label survives.
        supportedServices.put(SERVICE_CustomBF600, "CustomBF600");
        supportedServices.put(CHARACTERISTIC_CustomBF600_ScaleSetting, "CustomBF600_ScaleSetting");
        // Key "00000001-..." is written again for BF105, BF720 and SBF73 further down, so this
        // GS435 label is not what lookup returns.
        supportedServices.put(CHARACTERISTIC_CustomGS435_UserList, "CustomGS435_UserList");
        supportedServices.put(CHARACTERISTIC_CustomBF600_ActivityLevel, "CustomBF600_ActivityLevel");
        supportedServices.put(CHARACTERISTIC_CustomBF600_ReferWeightBf, "CustomBF600_ReferWeightBf");


        // Key "00000000-..." from the first put of this block was already put by the BF600 block
        // and is overwritten again later; moving blocks changes the names returned.
        supportedServices.put(SERVICE_CustomBF105, "CustomBF105");
        supportedServices.put(CHARACTERISTIC_CustomBF105_ScaleSetting, "CustomBF105_ScaleSetting");
        supportedServices.put(CHARACTERISTIC_CustomBF105_UserList, "CustomBF105_UserList");
        supportedServices.put(CHARACTERISTIC_CustomBF105_Initials, "CustomBF105_Initials");
        supportedServices.put(CHARACTERISTIC_CustomBF105_TargetWeight, "CustomBF105_TargetWeight");
        supportedServices.put(CHARACTERISTIC_CustomBF105_ActivityLevel, "CustomBF105_ActivityLevel");
        supportedServices.put(CHARACTERISTIC_CustomBF105_CopyUserMeasurementListFromMCU, "CustomBF105_CopyUserMeasurementListFromMCU");
        // "00000006-..." gets the GS435 label here, and the BF720 and SBF73 puts below overwrite
        // it.
        supportedServices.put(CHARACTERISTIC_CustomGS435_TakeMeasurement, "CustomGS435_TakeMeasurement");
        supportedServices.put(CHARACTERISTIC_CustomBF1000_TakeGuestMeasurement, "CustomBF1000_TakeGuestMeasurement");
        supportedServices.put(CHARACTERISTIC_CustomBF105_Obbetia1, "CustomBF105_Obbetia1");
        supportedServices.put(CHARACTERISTIC_CustomBF105_ReferWeightBf, "CustomBF105_ReferWeightBf");
        // "0000000c-..." is held only by this constant, so this label is the one lookup returns.
        supportedServices.put(CHARACTERISTIC_CustomBF950_Pregnancy_Or_Tare, "Custom BF950 Advanced user setting");


        // Overwrites the "Scale Time Service" label put earlier for the same string. The service
        // and the characteristic both receive "CurrentTime", so the name alone does not tell them
        // apart.
        supportedServices.put(SERVICE_CurrentTime, "CurrentTime");
        supportedServices.put(CHARACTERISTIC_CurrentTime, "CurrentTime");

        supportedServices.put(SERVICE_Battery, "Battery");
        supportedServices.put(CHARACTERISITC_BatteryLevel, "BatteryLevel");
        // Replaces "Device Information Service" from the earlier put under the same string.
        // lookup("0000180a-0000-1000-8000-00805f9b34fb", "x") therefore returns
        // "DeviceInformation".
        supportedServices.put(SERVICE_DeviceInformation, "DeviceInformation");
        // Overwrites "Manufacturer Characteristic", which was put first under the same UUID.
        supportedServices.put(CHARACTERISITC_ManufacturerNameString, "ManufacturerNameString");
        supportedServices.put(CHARACTERISITC_ModelNumberString, "ModelNumberString");
        supportedServices.put(CHARACTERISITC_HardwareRevisionString, "HardwareRevisionString");
        supportedServices.put(CHARACTERISTIC_FirmwareRevisionString, "FirmwareRevisionString");
        supportedServices.put(CHARACTERISTIC_SoftwareRevisionString, "SoftwareRevisionString");
        supportedServices.put(CHARACTERISITC_SystemID, "SystemID");



        supportedServices.put(CHARACTERISTIC_CustomBF850_UserInitials, "BF850 User Initials");

        // Every key in this block was already put by the BF600 or BF105 block, so these puts only
        // change labels and add no entries.
        supportedServices.put(CHARACTERISTIC_CustomBF720_ScaleSetting, "CustomBF720_ScaleSetting");
        supportedServices.put(CHARACTERISTIC_CustomBF720_UserList, "CustomBF720_UserList");
        supportedServices.put(CHARACTERISTIC_CustomBF720_ActivityLevel, "CustomBF720_ActivityLevel");
        supportedServices.put(CHARACTERISTIC_CustomBF720_TakeMeasurement, "CustomBF720_TakeMeasurement");
        supportedServices.put(CHARACTERISTIC_CustomBF720_ReferWeightBf, "CustomBF720_ReferWeightBf");

        // Runs last among the custom blocks, so its labels win for 00000000, 00000001, 00000004,
        // 00000006 and 0000000b. "00000002-..." keeps "CustomBF105_Initials" because no SBF73
        // initials put exists.
        supportedServices.put(CHARACTERISTIC_CustomSBF73_ScaleSetting, "CustomSBF73_ScaleSetting");
        supportedServices.put(CHARACTERISTIC_CustomSBF73_UserList, "CustomSBF73_UserList");
        supportedServices.put(CHARACTERISTIC_CustomSBF73_ActivityLevel, "CustomSBF73_ActivityLevel");
        supportedServices.put(CHARACTERISTIC_CustomSBF73_TakeMeasurement, "CustomSBF73_TakeMeasurement");
        supportedServices.put(CHARACTERISTIC_CustomSBF73_ReferWeightBf, "CustomSBF73_ReferWeightBf");

    }

    /**
     * Returns the stored name for an exact, case-sensitive string match, otherwise defaultName,
     * which is returned as given, even when null. Example: "00001810-0000-1000-8000-00805f9b34fb"
     * gives "Blood Pressure Service", while the same UUID with "1810" in upper case finds no key
     * and gives defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        // HashMap.get accepts null and returns null here because no null key is ever put, so a
        // null uuid also yields defaultName.
        String name = supportedServices.get(uuid);
        // A null result can only mean a missing key, since every put stores a non-null string
        // literal.
        return name == null?defaultName:name;
    }
}
