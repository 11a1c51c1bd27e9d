/*
 * Holds one blood-glucose reading as public fields that double as JSON keys; the setters only
 * assign, so code may write a field directly or through its setter with the same effect. No
 * getters exist, so readers take values straight from the fields. Both sugar units are kept side
 * by side and nothing here converts one into the other, so code that sets one level must set the
 * other for the record to agree with itself.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * Blood-glucose record: one row of the GlucoseMeasurements table. The sugar levels use the JSON keys
 * SugarLevelMgDL and SugarLevelMMOLL, the names CommonDataHelper gives the SugarLevel_mgdl and
 * SugarLevel_mmol columns in the sync data.
 */
public class GlucoseMeasurements {
	public int GlucoseMeasurementID;
	public int UserId;
	public String MeasurementDate;
	public String MeasurementTime;
	/**
	 * Paired with SugarLevelMMOLL; each is a plain float and a value left unset reads as 0.
	 */
	public float SugarLevelMgDL;
	public float SugarLevelMMOLL;
	public String Comment;
	public boolean IncludeInGraph;
	/**
	 * Has no setter, unlike IsUpdatedManually; it is a boolean kept apart from the String field
	 * addedManually, and writing one leaves the other unchanged.
	 */
	public boolean IsAddedManually;
	public boolean IsUpdatedManually;
	public int DeviceId;
	/**
	 * Holds an id of the same kind as a DeviceClassDurationSetting row's own id; 0 when no period
	 * is set.
	 */
	public int DeviceClassDurationSettingId;
	public int Marking;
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
	 * Holds an id of the kind DeviceClientRelationship returns from getId; 0 when the reading has
	 * no paired device.
	 */
	public int DeviceClientRelationshipId;
	public String SerialNumber;
	public float hBA1c;
	public float BreadUnits;
	public float Insulin;
	public float InsulinLong;
	public String addedManually;

	public void setGlucoseMeasurementID(int value) {
		this.GlucoseMeasurementID = value;
	}

	public void setUserId(int value) {
		this.UserId = value;
	}

	public void setMeasurementDate(String value) {
		this.MeasurementDate = value;
	}

	public void setMeasurementTime(String value) {
		this.MeasurementTime = value;
	}

	public void setSugarLevelMgDL(float value) {
		this.SugarLevelMgDL = value;
	}

	public void setSugarLevelMMOLL(float value) {
		this.SugarLevelMMOLL = value;
	}

	public void setComment(String value) {
		this.Comment = value;
	}

	public void setIncludeInGraph(boolean value) {
		this.IncludeInGraph = value;
	}

	public void setIsUpdatedManually(boolean value) {
		this.IsUpdatedManually = value;
	}

	public void setDeviceId(int value) {
		this.DeviceId = value;
	}

	public void setDeviceClassDurationSettingId(int value) {
		this.DeviceClassDurationSettingId = value;
	}

	public void setMarking(int value) {
		this.Marking = value;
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

	public void setSource(String value) {
		this.Source = value;
	}

	public void setUpdatedSource(String value) {
		this.UpdatedSource = value;
	}

	public void setDeviceClientRelationshipId(int value) {
		this.DeviceClientRelationshipId = value;
	}

	public void setSerialNumber(String value) {
		this.SerialNumber = value;
	}

	/**
	 * The setter keeps the field's lower-case h, so the name is sethBA1c rather than the usual
	 * capitalised form.
	 */
	public void sethBA1c(float value) {
		this.hBA1c = value;
	}

	public void setBreadUnits(float value) {
		this.BreadUnits = value;
	}

	public void setInsulin(float value) {
		this.Insulin = value;
	}

	public void setInsulinLong(float value) {
		this.InsulinLong = value;
	}

	public void setAddedManually(String value) {
		this.addedManually = value;
	}

}
