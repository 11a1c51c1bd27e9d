/*
 * Holds one night's sleep summary as public fields with plain accessors, plus the list of that
 * night's interval records. The accessors only read or write their field, so totals, dates and
 * flags stay exactly as a caller or a JSON mapper sets them. The interval list is shared by
 * reference between this object and whoever fills it.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

/**
 * One night of sleep: a row of the SleepMaster table (JSON keys = field names). SleepDetails holds the
 * night's SleepDetails rows; it starts as an empty list, which the readers fill, and stays out of the
 * JSON, which carries the details in a list of their own.
 */
public class SleepMeasurements {
	public int SleepMasterId;
	public int UserId;
	public String Date;
	/**
	 * TotalSleep is stored on its own: no setter derives it from DeepSleep, LightSleep and Awake
	 * or checks that they add up, so a writer that changes one part must update the total too.
	 */
	public int TotalSleep;
	public int DeepSleep;
	public int LightSleep;
	public int Awake;
	public int GoalSleep;
	public String Comment;
	public boolean IncludeInGraph;
	public boolean IsAddedManually;
	public boolean IsUpdatedManually;
	public int DeviceId;
	public String CreatedDate;
	public String UpdatedDate;
	public int Revision;
	public String DeletedDate;
	public boolean IsDeleted;
	public String GlobalTime;
	public boolean IsNewRecord;
	public String Source;
	public String UpdatedSource;
	/**
	 * Stored as given; nothing in this class sets it from the contents of the interval list.
	 */
	public boolean IsPartiallyTransferData;
	/**
	 * MeasurementTimeStamp is a long, unlike the string dates above, and has only a setter; it is
	 * read through the public field.
	 */
	public long MeasurementTimeStamp;
	/**
	 * Because the field is transient, Gson neither writes nor reads it; an object Gson builds
	 * through the implicit no-argument constructor therefore still gets this empty list rather
	 * than null.
	 */
	public transient ArrayList<SleepDetails> SleepDetails = new ArrayList<SleepDetails>();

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

	public String getDate() {
		return Date;
	}

	public void setDate(String value) {
		this.Date = value;
	}

	public int getTotalSleep() {
		return TotalSleep;
	}

	public void setTotalSleep(int value) {
		this.TotalSleep = value;
	}

	public int getDeepSleep() {
		return DeepSleep;
	}

	public void setDeepSleep(int value) {
		this.DeepSleep = value;
	}

	public int getLightSleep() {
		return LightSleep;
	}

	public void setLightSleep(int value) {
		this.LightSleep = value;
	}

	public int getAwake() {
		return Awake;
	}

	public void setAwake(int value) {
		this.Awake = value;
	}

	public int getGoalSleep() {
		return GoalSleep;
	}

	public void setGoalSleep(int value) {
		this.GoalSleep = value;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String value) {
		this.Comment = value;
	}

	public boolean isIncludeInGraph() {
		return IncludeInGraph;
	}

	public void setIncludeInGraph(boolean value) {
		this.IncludeInGraph = value;
	}

	public boolean isIsAddedManually() {
		return IsAddedManually;
	}

	public void setIsAddedManually(boolean value) {
		this.IsAddedManually = value;
	}

	public boolean isIsUpdatedManually() {
		return IsUpdatedManually;
	}

	public void setIsUpdatedManually(boolean value) {
		this.IsUpdatedManually = value;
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

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public void setUpdatedDate(String value) {
		this.UpdatedDate = value;
	}

	public int getRevision() {
		return Revision;
	}

	public void setRevision(int value) {
		this.Revision = value;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public void setDeletedDate(String value) {
		this.DeletedDate = value;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean value) {
		this.IsDeleted = value;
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

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public void setUpdatedSource(String value) {
		this.UpdatedSource = value;
	}

	public boolean isIsPartiallyTransferData() {
		return IsPartiallyTransferData;
	}

	public void setIsPartiallyTransferData(boolean value) {
		this.IsPartiallyTransferData = value;
	}

	public void setMeasurementTimeStamp(long value) {
		this.MeasurementTimeStamp = value;
	}

	/**
	 * Returns the live list, not a copy, so adding to the result changes this object's details.
	 */
	public ArrayList<SleepDetails> getSleepDetails() {
		return SleepDetails;
	}

	/**
	 * Keeps the caller's list itself rather than copying it; null is accepted, after which
	 * getSleepDetails returns null instead of an empty list.
	 */
	public void setSleepDetails(ArrayList<SleepDetails> value) {
		this.SleepDetails = value;
	}
}
