package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the MeasurementMedicationRef table: a medication linked to one measurement, with its dose.
 * BPMeasurementId is the blood-pressure MeasurementID column under the name the sync data gives it.
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class MeasurementMedicationRef {
	public int MeasurementMedicationId;
	public int UserId;
	public int MedicationId;
	public int BPMeasurementId;
	public int ScaleMeasurementID;
	public int GlucoseMeasurementId;
	public int POMeasurementId;
	public int SleepMasterId;
	public int TemperatureMeasurementID;
	public double Dose;
	public String DoseUnit;
	public String HowOftenTaken;
	public String CreatedDate;
	public String UpdatedDate;
	public int Revision;
	public String DeletedDate;
	public boolean IsDeleted;
	public String GlobalTime;
	public boolean IsNewRecord;
	public String Source;
	public String UpdatedSource;
}
