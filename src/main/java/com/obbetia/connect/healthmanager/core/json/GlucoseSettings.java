package com.obbetia.connect.healthmanager.core.json;

/**
 * Blood-glucose settings of a user: a row of the GlucoseSettings table, and the GlucoseSettings object of
 * the login and registration answers (JSON keys = field names): the display unit and the target range
 * in both units.
 */
public class GlucoseSettings {
	private int UserId;
	private String DisplayUnit;
	private float TargetStartValue_mmol;
	private float TargetEndValue_mmol;
	private float TargetStartValue_mgdl;
	private float TargetEndValue_mgdl;
	private String CreatedDate;
	private String UpdatedDate;
	private int Revision;
	private String DeletedDate;
	private boolean IsDeleted;
	private String GlobalTime;
	private boolean IsNewRecord;
	private String Source;
	private String UpdatedSource;

	public String getDisplayUnit() {
		return DisplayUnit;
	}

	public void setDisplayUnit(String value) {
		this.DisplayUnit = value;
	}

	public float getTargetStartValue_mmol() {
		return TargetStartValue_mmol;
	}

	public void setTargetStartValue_mmol(float value) {
		this.TargetStartValue_mmol = value;
	}

	public float getTargetEndValue_mmol() {
		return TargetEndValue_mmol;
	}

	public void setTargetEndValue_mmol(float value) {
		this.TargetEndValue_mmol = value;
	}

	public float getTargetStartValue_mgdl() {
		return TargetStartValue_mgdl;
	}

	public void setTargetStartValue_mgdl(float value) {
		this.TargetStartValue_mgdl = value;
	}

	public float getTargetEndValue_mgdl() {
		return TargetEndValue_mgdl;
	}

	public void setTargetEndValue_mgdl(float value) {
		this.TargetEndValue_mgdl = value;
	}

	public int getRevision() {
		return Revision;
	}

	public boolean getIsDeleted() {
		return IsDeleted;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public boolean getIsNewRecord() {
		return IsNewRecord;
	}

	public String getSource() {
		return Source;
	}

}
