package com.obbetia.connect.healthmanager.core.json;

/**
 * A medication as the sync lists carry it: a row of the Medication table (JSON keys = field names).
 * SleepMasterId names the night it is linked to when SleepDataHelper stores the link as a
 * MeasurementMedicationRef row with this medication's dose.
 */
public class Medication {
	public int MedicationId;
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
	public String CreatedDate;
	public String UpdatedDate;
	public int Revision;
	public String DeletedDate;
	public boolean IsDeleted;
	public String GlobalTime;
	public boolean IsNewRecord;
	public String Source;
	public String UpdatedSource;
	public int SleepMasterId;

	public int getMedicationId() {
		return MedicationId;
	}

	public int getUserId() {
		return UserId;
	}

	public double getDose() {
		return Dose;
	}

	public String getDoseUnit() {
		return DoseUnit;
	}

	public String getHowOftenTaken() {
		return HowOftenTaken;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public int getRevision() {
		return Revision;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public String getSource() {
		return Source;
	}

	public int getSleepMasterId() {
		return SleepMasterId;
	}

}
