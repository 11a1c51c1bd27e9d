/*
 * Keeps a user's link to one device in two layers: the non-transient fields match the table
 * columns and carry the stored record, while the transient fields are set by app code during
 * scanning and scale talks and are left out by any serialiser that skips transient fields. Every
 * method only reads or writes one field, so no value is checked, derived or kept in step with
 * another, and whatever a setter receives is stored as it is.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.bluetooth.BluetoothDevice;
import com.dalnenor.bleapi.enums.ReceivedBF800Command;
import com.dalnenor.bleapi.enums.SentBF800Command;
import java.util.ArrayList;
import java.util.List;

/**
 * A device paired with (or found for) a user: a row of the DeviceClientRelationship table (JSON keys =
 * field names; isTrusted, scaleVersion, firmwareVersion, batteryLevel and NoOfUsers are the names
 * CommonDataHelper gives the IsTrusted, ScaleFirmwareVersion, BTFirmwareVersion, BetteryLevel and
 * NoOfCreatedUsers columns in the sync data).
 * The transient fields describe the device while the app runs (the Bluetooth device found in a scan,
 * its signal strength, whether it is in range, the last scale command, the users and unassigned
 * measurements on a scale) and are never stored.
 */
public class DeviceClientRelationship {
	private int DeviceClientRelationshipId;
	private int UserId;
	private int DeviceId;
	private String UDID;
	private String DeviceName;
	private String OptionalDeviceName;
	/**
	 * An int here, while Device keeps its unit as a String, so the two cannot be copied across
	 * without a conversion.
	 */
	private int DeviceUnit;
	private int NoOfUsers;
	private int UserDetectionLimits;
	private float scaleVersion;
	private float firmwareVersion;
	private float batteryLevel;
	/**
	 * The field and the accessor isTrusted() share one name; the JSON key follows the field, not
	 * the accessor.
	 */
	private boolean isTrusted;
	private String CreatedDate;
	private String UpdatedDate;
	private int Revision;
	private String DeletedDate;
	private boolean IsDeleted;
	private String GlobalTime;
	private boolean IsNewRecord;
	private String Source;
	private String UpdatedSource;
	/**
	 * Null until a scan result is stored through setBluetoothDevice; a record read only from
	 * stored data has no Bluetooth device.
	 */
	private transient BluetoothDevice bluetoothDevice;
	/**
	 * Stays 0 until a scan sets it, so 0 cannot be told apart from a signal never measured.
	 */
	private transient int rssi;
	private transient boolean inRange;
	private transient boolean pairingBit;
	private transient long lastFoundTime;
	private transient boolean measurementExists;
	private transient boolean userExists;
	/**
	 * Kept apart from unknownMeasurements: setting one does not change the other, so the count and
	 * the list's size can differ.
	 */
	private transient int unknownMeasurementCounts;
	private transient List<ScaleMeasurement> unknownMeasurements;
	/**
	 * Starts as an empty list for objects built by the constructor, so callers can add users
	 * without a null check; unknownMeasurements, by contrast, starts null until it is set.
	 */
	private transient ArrayList<DeviceClientDetails> usersOnDevices = new ArrayList<DeviceClientDetails>();
	private transient ReceivedBF800Command lastReceivedCommand;
	private transient SentBF800Command lastSendCommand;

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int value) {
		this.UserId = value;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int value) {
		this.DeviceId = value;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String value) {
		this.DeviceName = value;
	}

	public String getOptionalDeviceName() {
		return OptionalDeviceName;
	}

	public void setOptionalDeviceName(String value) {
		this.OptionalDeviceName = value;
	}

	public int getDeviceUnit() {
		return DeviceUnit;
	}

	public void setDeviceUnit(int value) {
		this.DeviceUnit = value;
	}

	public int getNoOfUsers() {
		return NoOfUsers;
	}

	public void setNoOfUsers(int value) {
		this.NoOfUsers = value;
	}

	public int getUserDetectionLimits() {
		return UserDetectionLimits;
	}

	public void setUserDetectionLimits(int value) {
		this.UserDetectionLimits = value;
	}

	public float getScaleVersion() {
		return scaleVersion;
	}

	public void setScaleVersion(float value) {
		this.scaleVersion = value;
	}

	public float getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(float value) {
		this.firmwareVersion = value;
	}

	public void setIsDeleted(boolean value) {
		this.IsDeleted = value;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String value) {
		this.Source = value;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice value) {
		this.bluetoothDevice = value;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int value) {
		this.rssi = value;
	}

	public boolean isInRange() {
		return inRange;
	}

	public void setInRange(boolean value) {
		this.inRange = value;
	}

	public boolean isPairingBit() {
		return pairingBit;
	}

	public void setPairingBit(boolean value) {
		this.pairingBit = value;
	}

	public void setLastFoundTime(long value) {
		this.lastFoundTime = value;
	}

	public boolean isMeasurementExists() {
		return measurementExists;
	}

	public void setMeasurementExists(boolean value) {
		this.measurementExists = value;
	}

	public void setUserExists(boolean value) {
		this.userExists = value;
	}

	public int getUnknownMeasurementCounts() {
		return unknownMeasurementCounts;
	}

	public void setUnknownMeasurementCounts(int value) {
		this.unknownMeasurementCounts = value;
	}

	public ReceivedBF800Command getLastReceivedCommand() {
		return lastReceivedCommand;
	}

	public void setLastReceivedCommand(ReceivedBF800Command value) {
		this.lastReceivedCommand = value;
	}

	public SentBF800Command getLastSendCommand() {
		return lastSendCommand;
	}

	/**
	 * Returns batteryLevel; the accessor pair keeps the spelling Bettery while the field does not.
	 */
	public float getBetteryLevel() {
		return batteryLevel;
	}

	/**
	 * Reads DeviceClientRelationshipId; the accessor name is shorter than the field name, and
	 * setId writes the same field.
	 */
	public int getId() {
		return DeviceClientRelationshipId;
	}

	public String getUdid() {
		return UDID;
	}

	/**
	 * Hands back the stored list itself, so a caller that changes it changes this object, and it
	 * may be null.
	 */
	public List<ScaleMeasurement> getUnknownMeasurements() {
		return unknownMeasurements;
	}

	/**
	 * Returns the live list, so adding users through the result updates this object directly.
	 */
	public ArrayList<DeviceClientDetails> getUsersOnDevices() {
		return usersOnDevices;
	}

	/**
	 * Reads IsDeleted, which only setIsDeleted writes; the getter drops the Is prefix the setter
	 * keeps.
	 */
	public boolean isDeleted() {
		return IsDeleted;
	}

	public boolean isTrusted() {
		return isTrusted;
	}

	public void setBetteryLevel(float value) {
		this.batteryLevel = value;
	}

	public void setId(int value) {
		this.DeviceClientRelationshipId = value;
	}

	public void setTrusted(boolean value) {
		this.isTrusted = value;
	}

	public void setUdid(String value) {
		this.UDID = value;
	}

	public void setUnknownMeasurements(List<ScaleMeasurement> value) {
		this.unknownMeasurements = value;
	}

	/**
	 * Replaces the whole list, including the empty one from construction; a null value is stored
	 * and later returned by getUsersOnDevices.
	 */
	public void setUsersOnDevices(ArrayList<DeviceClientDetails> value) {
		this.usersOnDevices = value;
	}
}
