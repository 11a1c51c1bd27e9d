package com.dalnenor.bleapi.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Events of the scales driven through BluetoothLeApi: discovery, connection and pairing, command
 * acknowledgements and the replies decoded by ScaleUtilities. Status values are the BleConstants
 * STATUS_ codes; weights are in kg, percentages in percent. The time stamps of finished, kept and
 * assigned measurements are in milliseconds since 1970, the others (unknown measurements, user
 * weight, remote time stamp) in seconds since 1970, as the scale sends them.
 */
public interface BleScaleCallbacks {

	void scaleFoundWithname(BluetoothDevice device, boolean isTrusted, boolean isMeasurementExists, boolean isPreviousUser, int noOfUnknownMeasurementes, boolean isPairingBit, int rssi);

	void updateConnectedDeviceRSSI(String macAddress, int rssi);

	void applyDisconnect();

	void didGetScaleStatusWithBatteryLevel(float batteryLevel, float weightThreshold, float bodyFatThreshold, int unit, boolean isUserExists, boolean isUserReferWeightExists, boolean isUserMeasurementExists, float scaleVersion);

	void connectionStatus(String deviceName, String macAddress, int status);

	void didGetTrustedListOfNames(String[] names, String[] macAddresses, int count);

	void didConnect(String deviceName, String macAddress, int status);

	void didDisconnect(String deviceName, String macAddress, int status);

	void pairingCompletedForScale(String deviceName, String macAddress, int status);

	/**
	 * A command was written to the scale (status 0) or the write failed (status 1).
	 */
	void apiAcknowledgedCommand(int command, int status);

	/**
	 * The scale acknowledged a command with its own status code.
	 */
	void scaleAcknowledgedCommand(int command, int status);

	void didGetUserWithStatus(int status, long timeStamp, double weight, float bodyFat);

	void didGetUUIDsListOfUsers(long[] uuids, String[] initials, int count, int maxUsers);

	void didGetUserMeasurementsTimeStamps(long[] timestamp, double[] weight, int[] impendance, float[] bmi, float[] bodyFat, float[] waterPercentages, float[] musclePercentage, float[] boneMass, int[] bmr, int[] amr, int count);

	void didGetUnknownMeasurementsIDs(int[] idList, long[] timeStamps, double[] weights, int[] impedances, int count);

	void didAssignMeasurementFromtimeStamp(long timeStamp, double weight, int impendance, float bmi, float bodyFat, float waterPercentage, float musclePercentage, float boneMass, int bmr, int amr);

	void didFinishMeasurementOnTimestamp(long timeStamp, double weight, int impedance, float bmi, float bodyFat, float waterPercentage, float musclePercentage, float boneMass, int bmr, int amr, long uuid, int status);

	void didGetLiveWeight(double weight, boolean isWeightFixed);

	void didGetScaleSleepWithStatus(boolean status);

	void didGetUserInfoOfInitials(String initial, int[] birthDate, int height, char gender, int activityIndex, int status);

	void didGetRemoteTimeStamp(long timeStamp);

	void didGetTxPower(int txPower);

	void didGetSlowAdvertisementInterval(int interval);

	/**
	 * Every packet from the scale, announced by its reply code and length before it is decoded.
	 */
	void onIncomingData(byte replyCode, int length);

	void didGetModuleVersion(float moduleVersion);

	void scanTimeOut();
}
