/*
 * Holds one sleep-interval record as public fields, each with a plain getter and setter that read
 * or write it directly; nothing is computed or checked, so any value, including a null string, is
 * kept as given.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * One sleep interval of a night: a row of the SleepDetails table (JSON keys = field names). ByteValue is
 * the raw value the activity sensor sent and SleepMode the state decoded from it.
 */
public class SleepDetails {
	public int SleepDetailId;
	/**
	 * Same value as SleepMeasurements.SleepMasterId of the night this interval belongs to.
	 */
	public int SleepMasterId;
	public int UserId;
	public String Datetime;
	/**
	 * Setting ByteValue does not update SleepMode; the two are stored separately, so code that
	 * changes one must set the other itself.
	 */
	public int ByteValue;
	public int SleepMode;
	public int DeviceId;
	public String CreatedDate;
	public String GlobalTime;
	public String Source;
	public boolean IsDeleted;

	public int getSleepDetailId() {
		return SleepDetailId;
	}

	public void setSleepDetailId(int value) {
		this.SleepDetailId = value;
	}

	public int getSleepMasterId() {
		return SleepMasterId;
	}

	public void setSleepMasterId(int value) {
		this.SleepMasterId = value;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int value) {
		this.UserId = value;
	}

	public String getDatetime() {
		return Datetime;
	}

	public void setDatetime(String value) {
		this.Datetime = value;
	}

	public int getByteValue() {
		return ByteValue;
	}

	public void setByteValue(int value) {
		this.ByteValue = value;
	}

	public int getSleepMode() {
		return SleepMode;
	}

	public void setSleepMode(int value) {
		this.SleepMode = value;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int value) {
		this.DeviceId = value;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public void setCreatedDate(String value) {
		this.CreatedDate = value;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public void setGlobalTime(String value) {
		this.GlobalTime = value;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String value) {
		this.Source = value;
	}

	/**
	 * There is no getter for IsDeleted; the flag is read through the public field.
	 */
	public void setIsDeleted(boolean value) {
		this.IsDeleted = value;
	}

}
