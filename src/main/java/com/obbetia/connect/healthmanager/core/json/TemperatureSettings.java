/*
 * Plain holder for a temperature settings record: an int unit code, user id, revision, timestamps,
 * source values and new or deleted flags, each behind a getter and setter, plus string constants
 * used as key names.
 */
package com.obbetia.connect.healthmanager.core.json;

public class TemperatureSettings {
	int TemperatureSettingsID;
	public int getTemperatureSettingsID() {
		return TemperatureSettingsID;
	}
	public void setTemperatureSettingsID(int Value) {
		TemperatureSettingsID = Value;
	}
	int UserId;
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int Value) {
		UserId = Value;
	}
	/**
	 * Stored as a plain int with no range check; it is 0 until set.
	 */
	int TemperatureUnit ;
	public int getTemperatureUnit() {
		return TemperatureUnit;
	}
	public void setTemperatureUnit(int Value) {
		TemperatureUnit = Value;
	}
	 int Revision;
	public int getRevision() {
		return Revision;
	}
	// Data Revision
	public void setRevision(int Value) {
		Revision = Value;
	}
	String CreatedDate;
	public String getCreatedDate() {
		return CreatedDate;
	}
	public void setCreatedDate(String Value) {
		CreatedDate = Value;
	}
	String UpdatedDate;
	public String getUpdatedDate() {
		return UpdatedDate;
	}
	public void setUpdatedDate(String Value) {
		UpdatedDate = Value;
	}
	String DeletedDate;
	public String getDeletedDate() {
		return DeletedDate;
	}
	public void setDeletedDate(String Value) {
		DeletedDate = Value;
	}
	String GlobalTime;
	public String getGlobalTime() {
		return GlobalTime;
	}
	// GlobalTime
	public void setGlobalTime(String Value) {
		GlobalTime = Value;
	}
	String Source;
	public String getSource() {
		return Source;
	}
	// Source of modification
	public void setSource(String Value) {
		Source = Value;
	}
	String UpdatedSource;
	public String getUpdatedSource() {
		return UpdatedSource;
	}
	// Source of modification
	public void setUpdatedSource(String Value) {
		UpdatedSource = Value;
	}
	/**
	 * IsDeleted and IsNewRecord default to false. Their accessors drop the Is prefix, as in
	 * isDeleted and setDeleted.
	 */
	boolean IsDeleted;
	public boolean isDeleted() {
		return IsDeleted;
	}
	// IsDeleted
	public void setDeleted(boolean Value) {
		IsDeleted = Value;
	}
	boolean IsNewRecord;
	public boolean isNewRecord() {
		return IsNewRecord;
	}
	// is NewRecord
	public void setNewRecord(boolean Value) {
		IsNewRecord = Value;
	}
	
	/*****************************Key Constants**********************************/
	public static String TEMPERATURE_SETTINGS_CLASS_NAME = "TemperatureSettings";
    /**
     * Each of these values spells a member's name exactly, for example USER_ID is "UserId" and
     * TEMPERATURE_UNIT is "TemperatureUnit", while TABLE_NAME and RECORD_DATA match no field here.
     * Renaming a field does not change its key string.
     */
    public static String USER_ID = "UserId";
    public static String CREATED_DATE = "CreatedDate";
    public static String UPDATED_DATE  = "UpdatedDate";
    public static String GLOBAL_TIME  = "GlobalTime";
    public static String SOURCE  = "Source";
    public static String UPDATED_SOURCE   = "UpdatedSource";
    public static String IS_NEW_RECORD   = "IsNewRecord";
    public static String TABLE_NAME   = "TableName";
    public static String RECORD_DATA   = "RecordData";
    public static String TEMPERATURE_UNIT= "TemperatureUnit";
	
}
