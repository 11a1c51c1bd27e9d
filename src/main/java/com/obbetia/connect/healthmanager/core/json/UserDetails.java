/*
 * Holds one user's profile as private fields. The first twelve fields, UserId through DeviceId,
 * have a plain getter and setter. The record-keeping fields from CreatedDate on have no accessors
 * and are reached only by code that sets or reads fields directly, such as a JSON mapper.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * A user as the sync lists carry it and as UserDataHelper reads the User table (JSON keys = field
 * names). Password holds the encrypted password.
 */
public class UserDetails {
	private int UserId;
	private String FirstName;
	private String LastName;
	private int Gender;
	private String DOB;
	/**
	 * Height is kept both in centimetres and as feet plus inches; the setters do not convert
	 * between them, so a writer must set both forms to keep them in step.
	 */
	private int HeightCm;
	private int HeightFeet;
	private int HeightInch;
	private String Email;
	private String Password;
	private String FinalIdentifier;
	/**
	 * DeviceId is a String here, while SleepDetails and SleepMeasurements hold DeviceId as an int.
	 */
	private String DeviceId;
	private String CreatedDate;
	private String UpdatedDate;
	private int Revision;
	private String DeletedDate;
	private boolean IsDeleted;
	private String GlobalTime;
	private boolean IsNewRecord;
	private String Source;
	private String UpdatedSource;

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int value) {
		this.UserId = value;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String value) {
		this.FirstName = value;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String value) {
		this.LastName = value;
	}

	public int getGender() {
		return Gender;
	}

	public void setGender(int value) {
		this.Gender = value;
	}

	public String getDOB() {
		return DOB;
	}

	public void setDOB(String value) {
		this.DOB = value;
	}

	public int getHeightCm() {
		return HeightCm;
	}

	public void setHeightCm(int value) {
		this.HeightCm = value;
	}

	public int getHeightFeet() {
		return HeightFeet;
	}

	public void setHeightFeet(int value) {
		this.HeightFeet = value;
	}

	public int getHeightInch() {
		return HeightInch;
	}

	public void setHeightInch(int value) {
		this.HeightInch = value;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String value) {
		this.Email = value;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String value) {
		this.Password = value;
	}

	public String getFinalIdentifier() {
		return FinalIdentifier;
	}

	public void setFinalIdentifier(String value) {
		this.FinalIdentifier = value;
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(String value) {
		this.DeviceId = value;
	}

}
