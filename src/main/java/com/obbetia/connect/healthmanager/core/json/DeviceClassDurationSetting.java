package com.obbetia.connect.healthmanager.core.json;

/**
 * One time-of-day period of a device class (such as "Morning" for blood pressure): a row of the
 * DeviceClassDurationSettings table (JSON keys = field names). StartTime and EndTime are
 * yyyy-MM-dd'T'HH:mm:ss texts of which only the time counts.
 */
public class DeviceClassDurationSetting {
	private int DeviceClassDurationSettingId;
	private int UserId;
	private int DeviceClassId;
	private String Duration;
	private String StartTime;
	private String EndTime;
	private String CreatedDate;
	private String UpdatedDate;
	private int Revision;
	private String DeletedDate;
	private boolean IsDeleted;
	private String GlobalTime;
	private boolean IsNewRecord;
	private String Source;
	private String UpdatedSource;

	public int getDeviceClassId() {
		return DeviceClassId;
	}

	public String getDuration() {
		return Duration;
	}

	public String getStartTime() {
		return StartTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public String getSource() {
		return Source;
	}

}
