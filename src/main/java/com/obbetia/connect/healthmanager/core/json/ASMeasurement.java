/*
 * Plain data holder whose public fields Gson maps to and from JSON by name, while app code may use
 * either the fields or the accessors. Every accessor reads or assigns the field of its own name
 * except getDailyCalConsumption and setDailyCalConsumption, which work on DailyKKcal. The sync
 * bookkeeping fields from CreatedDate to UpdatedSource have no accessors and are used as fields
 * directly.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

/**
 * One day of an activity sensor: a row of the ASMeasurements table (JSON keys = field names; the daily
 * calorie consumption travels as DailyKKcal, the name CommonDataHelper gives the DailyCalConsumption
 * column). ASMeasurementDetails holds the day's detail rows while a transfer is stored; the JSON
 * carries them in a list of their own.
 */
public class ASMeasurement {
	public int ASMeasurementId;
	public int UserId;
	public String MeasurementDate;
	public int TotalSteps;
	/**
	 * The kilometre and mile totals are separate fields, and nothing in this class converts one
	 * into the other, so a writer must set both.
	 */
	public double TotalDistanceKm;
	public double TotalDistanceMiles;
	/**
	 * The Normal totals are a second pair under the same rule: each is set on its own and none is
	 * derived here.
	 */
	public double TotalNormalDistanceKm;
	public double TotalNormalDistanceMiles;
	public int TotalDuration;
	public int StrideWalkCm;
	public int StrideRunCm;
	public int Goal;
	public int GoalUnit;
	public int BMR;
	public int CalorieGoal;
	/**
	 * The field name is the JSON key, so renaming it to match its accessors would change what is
	 * sent and read.
	 */
	public double DailyKKcal;
	public int DeviceId;
	public boolean IsPartiallyTransferData;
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
	 * Because it is transient, Gson neither writes nor fills this list, so it stays null on an
	 * object parsed from JSON until setASMeasurementDetails assigns it.
	 */
	public transient ArrayList<ASMeasurementDetail> ASMeasurementDetails;

	public int getASMeasurementId() {
		return ASMeasurementId;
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

	public int getTotalSteps() {
		return TotalSteps;
	}

	public void setTotalSteps(int value) {
		this.TotalSteps = value;
	}

	public double getTotalDistanceKm() {
		return TotalDistanceKm;
	}

	public void setTotalDistanceKm(double value) {
		this.TotalDistanceKm = value;
	}

	public double getTotalDistanceMiles() {
		return TotalDistanceMiles;
	}

	public void setTotalDistanceMiles(double value) {
		this.TotalDistanceMiles = value;
	}

	public double getTotalNormalDistanceKm() {
		return TotalNormalDistanceKm;
	}

	public void setTotalNormalDistanceKm(double value) {
		this.TotalNormalDistanceKm = value;
	}

	public double getTotalNormalDistanceMiles() {
		return TotalNormalDistanceMiles;
	}

	public void setTotalNormalDistanceMiles(double value) {
		this.TotalNormalDistanceMiles = value;
	}

	public int getTotalDuration() {
		return TotalDuration;
	}

	public void setTotalDuration(int value) {
		this.TotalDuration = value;
	}

	public int getStrideWalkCm() {
		return StrideWalkCm;
	}

	public void setStrideWalkCm(int value) {
		this.StrideWalkCm = value;
	}

	public int getStrideRunCm() {
		return StrideRunCm;
	}

	public void setStrideRunCm(int value) {
		this.StrideRunCm = value;
	}

	public int getGoal() {
		return Goal;
	}

	public void setGoal(int value) {
		this.Goal = value;
	}

	public int getGoalUnit() {
		return GoalUnit;
	}

	public void setGoalUnit(int value) {
		this.GoalUnit = value;
	}

	public int getBMR() {
		return BMR;
	}

	public void setBMR(int value) {
		this.BMR = value;
	}

	public int getCalorieGoal() {
		return CalorieGoal;
	}

	public void setCalorieGoal(int value) {
		this.CalorieGoal = value;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int value) {
		this.DeviceId = value;
	}

	/**
	 * The doubled Is comes from putting the boolean prefix is before a field name that already
	 * starts with Is.
	 */
	public boolean isIsPartiallyTransferData() {
		return IsPartiallyTransferData;
	}

	public void setIsPartiallyTransferData(boolean value) {
		this.IsPartiallyTransferData = value;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller alter this
	 * object's details.
	 */
	public ArrayList<ASMeasurementDetail> getASMeasurementDetails() {
		return ASMeasurementDetails;
	}

	public double getDailyCalConsumption() {
		return DailyKKcal;
	}

	public void setASMeasurementDetails(ArrayList<ASMeasurementDetail> value) {
		this.ASMeasurementDetails = value;
	}

	public void setDailyCalConsumption(double value) {
		this.DailyKKcal = value;
	}
}
