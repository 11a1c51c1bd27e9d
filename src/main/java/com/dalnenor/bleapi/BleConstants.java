/*
 * Collects the integer status and state codes, device model name strings and process-wide mutable
 * values that the BLE layer shares through static members. Most members are constants. The
 * connection flags, counters, current scale name and device lists are plain static fields that any
 * caller can read or overwrite. The pairing-key list starts empty and is filled by
 * setPairingKeySupportDeviceList. Until that list is filled,
 * BleUtilities.isDeviceSupportsPairingKey and alertOnBondNone find no match for any device name.
 */
package com.dalnenor.bleapi;

import java.util.ArrayList;

public class BleConstants {
	
	/**
	 * Connection states 0 to 2 reuse values that also appear among the STATUS_ codes; for example
	 * STATE_CONNECTED and STATUS_GATT_DEACTIVATED are both 2. A stored int therefore needs its
	 * context to be read correctly.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_ACTIVE_CONNECTION_EXISTS = 3;
	public static final int STATUS_NO_CONNECTION_EXISTS = 4;
	public static final int STATUS_SCANNING_DISABLED = 5;
	public static final int STATUS_UUID_NOT_TURSTED = 6;
	public static final int STATUS_CONNECTION_COMPLETED = 7;
	public static final int STATUS_CONNECTION_FAILED = 8;
	public static final int STATUS_DISCONNECTION_COMPLETED = 9;
	public static final int STATUS_DISCONNECTION_FAILED = 10;
	
	/**
	 * These two values form their own pair: STATUS_NOT_NEED_TO_CALL equals STATUS_SUCCESS (1), so
	 * they cannot be told apart from the main status codes by value alone.
	 */
	public static final int STATUS_NEED_TO_CALL = 0;
	public static final int STATUS_NOT_NEED_TO_CALL = 1;
	
	public static final int STATUS_PIN_ACCEPTED = 11;
	public static final int STATUS_PIN_REJECTED = 12;
	
	public static final int STATUS_PAIRING_TIMEDOUT = 13;
	
	public static final int STATUS_TRUSTED_LIST_FULL = 14;
	public static final int STATUS_UNKNOWN_ERROR = 15;
	
	/**
	 * Fills value 2, so the main STATUS_ codes cover 1 through 15 with no repeats.
	 */
	public static final int STATUS_GATT_DEACTIVATED = 2;
	// Current connection state of the scale operation.
	public static int currentScaleOperation = BleConstants.STATE_DISCONNECTED;
	
	public static final int TRUSTED_DEVICE_LIMIT = 50;
	
	/**
	 * Because this is true, every DEBUG_MODE check in BleUtilities takes its logging branch.
	 */
	public static final boolean DEBUG_MODE = true;
	
	/**
	 * Key of the device-name attribute in trusted_list.xml. getTrustedDeviceList reads the
	 * attribute through this constant, while addDeviceToTrustedList writes the literal "name", so
	 * the two must stay equal.
	 */
	public static final String NAME = "name";
	public static final String UUID = "uuid";
	
	public static final int SECOND = 1000;
	
	public static final String UNKNOWN_SERVICE = "Unknown Service"; 
	
	// Scale property (unit) values
	public static final int SCALE_UNIT_KG = 1;
	public static final int SCALE_UNIT_POUND = 2;
	public static final int SCALE_UNIT_STONE = 4;
	
	// User Creation responses
	public static final int USER_CREATION_SUCCESS = 0;
	public static final int USER_CREATION_NO_MORE_SLOTS = 1;
	public static final int USER_CREATION_SAME_UUID = 2;
	public static final int USER_CREATION_SAME_INITIALS = 3;
	
	// supported 'PO60' devices list
		public static ArrayList<String> supportedPODevicesList;
		
		public static final String PO60 = "PO60";
	
	// supported 'AS81' devices list
	public static ArrayList<String> supportedActivityDevicesList;
	
	public static final String AS81 = "AS81";
	
	public static final String BM81 = "BM81";
	
	public static final String SAS75 = "SAS75";
	
	public static final String BM75 = "BM75";
	
	public static final String BM76 = "BM76";
	
	public static final String FT95 = "FT95";
	
	public static final String BF70 = "BF70";
	
	public static final String SBF70 = "SBF70";
	
	public static final String OBBETIA_BC85 = "BC85";
	
	public static final String OBBETIA_BC57 = "BC57";
	
	public static final String SBC53 = "SBC53";
	
	public static final String SBM37 = "SBM37";
	
	public static final String BF710 = "Obbetia BF710";
	
	public static final String GS485 = "Obbetia GS485";
	
	public static final String OBBETIA_BM77 = "BM77";
	
	public static final String OBBETIA_BM57 = "BM57";
	
	public static final String GS435 = "GS435";
	
	public static final String OBBETIA_BM85 = "Obbetia BM85";
	
	public static final String BF720 = "BF720";
	
	public static final String BM67 = "BM67";
	
	/**
	 * Holds the same text as BF70, and SANITAS_SBC53 matches SBC53, so string comparisons cannot
	 * tell these pairs apart.
	 */
	public static final String SANITAS_BF70 = "BF70";
			
	public static final String SANITAS_SBF70 = "SANITAS SBF70";
	
	public static final String SANITAS_SBC53 = "SBC53";
	
	public static final String SANITAS_SBM37 = "Sanitas SBM37";
	
	public static String currentScaleName = "";
	
	public static final String SBF73 = "SBF73";
	
	public static final String SBM67 = "SBM67";
	
	public static boolean mIsAS80Connected;
	
	public static final int ACTIVITY_TIMESLOT = 0x0A;
	public static final int ACTIVITY_DEEPSLEEP = 0x10;
	public static final int ACTIVITY_LIGHTSLEEP = 0x20;
	/**
	 * Each constant stores the int passed to its constructor, and getMode returns it:
	 * BACKGROUND_OR_TAKE_MEASUREMENT gives 0 and OTHER gives 1.
	 */
	public enum SCALEDATATRANSFERMODE {
		BACKGROUND_OR_TAKE_MEASUREMENT(0), OTHER(1); 
		private int mode;
		private SCALEDATATRANSFERMODE(int mode) {
			this.mode=mode;
	    }
		public int getMode(){
			return this.mode;
		}
	}
	
	// Devices that use a pairing pin/ pass code
	public static ArrayList<String> pairingKeySupportDeviceList = new ArrayList<String>();
	
	/**
	 * Returns the field itself rather than a copy, so any change a caller makes to the returned
	 * list changes what isDeviceSupportsPairingKey sees.
	 */
	public static ArrayList<String> getPairingKeySupportDeviceList()
	{
		return pairingKeySupportDeviceList;
	}
	
	// This structure contains information about the connected devices of corresponding device type
	public static boolean mIsPO60DeviceConnected = false;
	public static boolean mIsBPDeviceConnected = false;
	public static boolean mIsGlucoseDeviceConnected = false;
	public static boolean mIsTemperatureDeviceConnected = false;
	public static boolean mIsDeviceConnected = false;
	public static boolean mIsScaleConnected = false;
	
	public static int connectedDevices = 0;
	public static long lastConnectionTimeStamp = 0;
	public static String connectedDeviceName = "";
	public static boolean mIsAllInfoReceived = false;

	// supported 'BloodPressure' devices list
	public static ArrayList<String> supportedBPDevicesList;

	// supported 'Temperature meter' devices list
	public static ArrayList<String> supportedTemperatureDevicesList;
	
	// supported scale 
	public static ArrayList<String> supportedScaleDevicesList;
	
	// supported glucose meter 
	public static ArrayList<String> supportedGlucoseDevicesList;
	/**
	 * Clears the list before adding, so repeated calls leave exactly these nine names without
	 * duplicates. Lookups use exact, case-sensitive equality, so "BM67" matches but "bm67" or
	 * "Sanitas SBM67" does not, and a model such as BM77 never counts as a pairing-key device.
	 */
	public static void setPairingKeySupportDeviceList()
	{
		pairingKeySupportDeviceList.clear();
		pairingKeySupportDeviceList.add(AS81);
		pairingKeySupportDeviceList.add(BM67);
		pairingKeySupportDeviceList.add(BM76);
		pairingKeySupportDeviceList.add(BM81);
		pairingKeySupportDeviceList.add(SBM67);
		pairingKeySupportDeviceList.add(FT95);
		pairingKeySupportDeviceList.add(GS435);
		pairingKeySupportDeviceList.add(SBF73);
		pairingKeySupportDeviceList.add(PO60);
	}
}
