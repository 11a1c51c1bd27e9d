/*
 * Plain data holder with no transient field, so Gson maps every field to a JSON key of the same
 * name. Each accessor reads or assigns its own field. ASMeasurementId has a setter but no getter,
 * and the bookkeeping fields from CreatedDate to UpdatedSource have no accessors at all.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * One interval of an activity-sensor day: a row of the ASMeasurementDetails table (JSON keys = field
 * names), with the steps walked and the normal and intensive durations of the interval.
 */
public class ASMeasurementDetail {
	public int ASMeasurementDetailId;
	/**
	 * Key of the owning ASMeasurement day; it keeps the default 0 until setASMeasurementId or Gson
	 * assigns it.
	 */
	public int ASMeasurementId;
	public int UserId;
	public String MeasurementDate;
	/**
	 * The time and the time-with-date are independent strings; nothing in this class builds one
	 * from the other or from MeasurementDate.
	 */
	public String MeasurementTime;
	public String MeasurementTimeWithDate;
	public int StepWalked;
	/**
	 * NormalDuration and IntensiveDuration are two separate ints; the class neither sums them nor
	 * checks them against each other.
	 */
	public int NormalDuration;
	public int IntensiveDuration;
	public int DeviceId;
	/**
	 * IncludeInGraph and the two manual-edit flags are false on a new object until their setters
	 * or Gson set them.
	 */
	public boolean IncludeInGraph;
	public boolean IsAddedManually;
	public boolean IsUpdatedManually;
	public String CreatedDate;
	public String UpdatedDate;
	public int Revision;
	public String DeletedDate;
	public boolean IsDeleted;
	public String GlobalTime;
	public boolean IsNewRecord;
	public String Source;
	public String UpdatedSource;

	public int getASMeasurementDetailId() {
		return ASMeasurementDetailId;
	}

	public void setASMeasurementDetailId(int value) {
		this.ASMeasurementDetailId = value;
	}

	public void setASMeasurementId(int value) {
		this.ASMeasurementId = value;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int value) {
		this.UserId = value;
	}

	public String getMeasurementDate() {
		return MeasurementDate;
	}

	public void setMeasurementDate(String value) {
		this.MeasurementDate = value;
	}

	public String getMeasurementTime() {
		return MeasurementTime;
	}

	public void setMeasurementTime(String value) {
		this.MeasurementTime = value;
	}

	public String getMeasurementTimeWithDate() {
		return MeasurementTimeWithDate;
	}

	public void setMeasurementTimeWithDate(String value) {
		this.MeasurementTimeWithDate = value;
	}

	public int getStepWalked() {
		return StepWalked;
	}

	public void setStepWalked(int value) {
		this.StepWalked = value;
	}

	public int getNormalDuration() {
		return NormalDuration;
	}

	public void setNormalDuration(int value) {
		this.NormalDuration = value;
	}

	public int getIntensiveDuration() {
		return IntensiveDuration;
	}

	public void setIntensiveDuration(int value) {
		this.IntensiveDuration = value;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int value) {
		this.DeviceId = value;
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

}
