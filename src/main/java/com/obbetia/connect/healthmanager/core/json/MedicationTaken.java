/*
 * Records one intake with the medication's name, strength, dose and way of taking copied in as
 * plain values; no medication id is held, so the record does not follow later changes to a
 * medication. Fields are public and the setters only assign.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * One intake of a medication: a row of the MedicationTaken table (JSON keys = field names; the date and
 * time of the intake are the MedicationTakenDate and MedicationTakenTime columns).
 */
public class MedicationTaken {
	public int MedicationTakenId;
	public int UserId;
	public String MedicationName;
	public double Strength;
	public String StrengthUnit;
	public double Dose;
	public String DoseUnit;
	public String HowTaken;
	public String HowOftenTaken;
	public String ReasonForTaking;
	public String Note;
	public String MedicationTakenDate;
	public String MedicationTakenTime;
	public String CreatedDate;
	public String UpdatedDate;
	public int Revision;
	public String DeletedDate;
	public boolean IsDeleted;
	public String GlobalTime;
	public boolean IsNewRecord;
	public String Source;
	/**
	 * UserId, the audit dates, Revision and the flags have no setters and are written straight to
	 * the public fields.
	 */
	public String UpdatedSource;

	public void setMedicationTakenId(int value) {
		this.MedicationTakenId = value;
	}

	public void setMedicationName(String value) {
		this.MedicationName = value;
	}

	public void setStrength(double value) {
		this.Strength = value;
	}

	public void setStrengthUnit(String value) {
		this.StrengthUnit = value;
	}

	public void setDose(double value) {
		this.Dose = value;
	}

	public void setDoseUnit(String value) {
		this.DoseUnit = value;
	}

	public void setHowTaken(String value) {
		this.HowTaken = value;
	}

	public void setHowOftenTaken(String value) {
		this.HowOftenTaken = value;
	}

	public void setReasonForTaking(String value) {
		this.ReasonForTaking = value;
	}

	public void setNote(String value) {
		this.Note = value;
	}

	public void setSource(String value) {
		this.Source = value;
	}

	/**
	 * Writes MedicationTakenDate; the setter name leaves out Taken, as does setMedicationTime for
	 * MedicationTakenTime.
	 */
	public void setMedicationDate(String value) {
		this.MedicationTakenDate = value;
	}

	public void setMedicationTime(String value) {
		this.MedicationTakenTime = value;
	}
}
