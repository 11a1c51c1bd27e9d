package com.obbetia.connect.healthmanager.core.json;

/**
 * Information page of a device class in one language: a row of the DeviceClassInfo table (JSON keys =
 * field names). Info holds HTML; Type names the class, such as "ActivitySensor" or "Sleep".
 */
public class DeviceClassInfo {
	private int Id;
	private String Info;
	private String Culture;
	private String Type;
	private String CreatedDate;
	private String CreatedBy;
	private String UpdatedDate;
	private String UpdatedBy;
	private String DeletedDate;
	private String DeletedBy;
	private boolean IsDeleted;
	private int Revision;

	public int getId() {
		return Id;
	}

	public String getInfo() {
		return Info;
	}

	public String getCulture() {
		return Culture;
	}

	public String getType() {
		return Type;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getCreatedBy() {
		return CreatedBy;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public String getUpdatedBy() {
		return UpdatedBy;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public String getDeletedBy() {
		return DeletedBy;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public int getRevision() {
		return Revision;
	}

}
