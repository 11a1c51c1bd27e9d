/*
 * Keeps each body value in paired metric and imperial fields, such as WeightKg and WeightPound,
 * and nothing here converts between them, so code that fills one must fill its partner. Ordering
 * rests on MeasurementTimeStamp alone: the date and time strings play no part in it, so the stamp
 * must be set before sorting. Two readings with the same stamp compare as 0 even when their other
 * values differ, because equals is not overridden.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * Scale record: one row of the ScaleMeasurements table (JSON keys = field names), or an unknown
 * measurement that a scale reports before it is assigned to a user (MeasurementTimeWithDate,
 * Impedances).
 * Sorting puts the newest MeasurementTimeStamp first, the order the weight lists keep (index 0 =
 * latest).
 */
public class ScaleMeasurement implements Comparable<ScaleMeasurement> {
	public int ScaleMeasurementID;
	public int UserId;
	public String MeasurementDate;
	public String MeasurementTime;
	/**
	 * Paired with WeightPound; both are stored as given, so one can be set while the other stays
	 * 0.
	 */
	public float WeightKg;
	public float WeightPound;
	public float BodyFatPct;
	/**
	 * The upper and lower bounds of body fat and muscle have setters but no getters and are read
	 * from the public fields.
	 */
	public float BodyFatPctUpper;
	public float BodyFatPctLower;
	public float WaterPct;
	public float MusclePct;
	public float MusclePctUpper;
	public float MusclePctLower;
	public float BoneMassKg;
	public float BoneMassPound;
	public float BMI;
	public int BMRKCal;
	public int AMRKCal;
	public int ActivityGrade;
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
	 * Impedance and Impedances are two separate ints with their own accessors; setting one leaves
	 * the other unchanged.
	 */
	public int Impedance;
	public int DeviceClientRelationshipId;
	/**
	 * A String kept apart from the boolean IsAddedManually, so the two can disagree.
	 */
	public String addedManually;
	/**
	 * The only sort key; an unset stamp stays 0 and sorts after every reading with a positive
	 * stamp.
	 */
	public long MeasurementTimeStamp;
	/**
	 * A String kept apart from MeasurementDate and MeasurementTime; it has a setter but no getter.
	 */
	public String MeasurementTimeWithDate;
	public int Impedances;

	public int getScaleMeasurementID() {
		return ScaleMeasurementID;
	}

	public void setScaleMeasurementID(int value) {
		this.ScaleMeasurementID = value;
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

	public float getWeightKg() {
		return WeightKg;
	}

	public void setWeightKg(float value) {
		this.WeightKg = value;
	}

	public float getWeightPound() {
		return WeightPound;
	}

	public void setWeightPound(float value) {
		this.WeightPound = value;
	}

	public float getBodyFatPct() {
		return BodyFatPct;
	}

	public void setBodyFatPct(float value) {
		this.BodyFatPct = value;
	}

	public void setBodyFatPctUpper(float value) {
		this.BodyFatPctUpper = value;
	}

	public void setBodyFatPctLower(float value) {
		this.BodyFatPctLower = value;
	}

	public float getWaterPct() {
		return WaterPct;
	}

	public void setWaterPct(float value) {
		this.WaterPct = value;
	}

	public float getMusclePct() {
		return MusclePct;
	}

	public void setMusclePct(float value) {
		this.MusclePct = value;
	}

	public void setMusclePctUpper(float value) {
		this.MusclePctUpper = value;
	}

	public void setMusclePctLower(float value) {
		this.MusclePctLower = value;
	}

	public float getBoneMassKg() {
		return BoneMassKg;
	}

	public void setBoneMassKg(float value) {
		this.BoneMassKg = value;
	}

	public float getBoneMassPound() {
		return BoneMassPound;
	}

	public void setBoneMassPound(float value) {
		this.BoneMassPound = value;
	}

	public float getBMI() {
		return BMI;
	}

	public void setBMI(float value) {
		this.BMI = value;
	}

	public int getBMRKCal() {
		return BMRKCal;
	}

	public void setBMRKCal(int value) {
		this.BMRKCal = value;
	}

	public int getAMRKCal() {
		return AMRKCal;
	}

	public void setAMRKCal(int value) {
		this.AMRKCal = value;
	}

	public void setActivityGrade(int value) {
		this.ActivityGrade = value;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String value) {
		this.Comment = value;
	}

	public void setIncludeInGraph(boolean value) {
		this.IncludeInGraph = value;
	}

	/**
	 * Returns the boolean IsAddedManually, not the String addedManually.
	 */
	public boolean getIsAddedManually() {
		return IsAddedManually;
	}

	public void setIsAddedManually(boolean value) {
		this.IsAddedManually = value;
	}

	public void setIsUpdatedManually(boolean value) {
		this.IsUpdatedManually = value;
	}

	public void setDeviceId(int value) {
		this.DeviceId = value;
	}

	public void setCreatedDate(String value) {
		this.CreatedDate = value;
	}

	public void setUpdatedDate(String value) {
		this.UpdatedDate = value;
	}

	public void setRevision(int value) {
		this.Revision = value;
	}

	public void setDeletedDate(String value) {
		this.DeletedDate = value;
	}

	public void setIsDeleted(boolean value) {
		this.IsDeleted = value;
	}

	public void setGlobalTime(String value) {
		this.GlobalTime = value;
	}

	public void setIsNewRecord(boolean value) {
		this.IsNewRecord = value;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String value) {
		this.Source = value;
	}

	public void setUpdatedSource(String value) {
		this.UpdatedSource = value;
	}

	public int getImpedance() {
		return Impedance;
	}

	public void setImpedance(int value) {
		this.Impedance = value;
	}

	public void setDeviceClientRelationshipId(int value) {
		this.DeviceClientRelationshipId = value;
	}

	public void setAddedManually(String value) {
		this.addedManually = value;
	}

	public long getMeasurementTimeStamp() {
		return MeasurementTimeStamp;
	}

	public void setMeasurementTimeStamp(long value) {
		this.MeasurementTimeStamp = value;
	}

	public void setMeasurementTimeWithDate(String value) {
		this.MeasurementTimeWithDate = value;
	}

	public int getImpedances() {
		return Impedances;
	}

	public void setImpedances(int value) {
		this.Impedances = value;
	}

	// Newest first.
	@Override
	public int compareTo(ScaleMeasurement another) {
		// The arguments are swapped so that larger stamps come first: for this = 100 and another =
		// 300, Long.compare(300, 100) returns 1, so this reading sorts after the newer one, and
		// stamps 100, 300 and 200 sort as 300, 200, 100. Long.compare does not overflow the way an
		// int cast of a subtraction could.
		return Long.compare(another.MeasurementTimeStamp, MeasurementTimeStamp);
	}
}
