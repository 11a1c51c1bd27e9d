/*
 * Bean with private fields: Gson reads and writes them directly by name through reflection, while
 * app code uses the getters and setters, each of which only reads or assigns the field of its own
 * name. Metric and imperial values sit side by side (WeightKg and WeightPound, and stride in CM
 * and in Ft plus Inch), and no method converts between them, so whoever changes one must set the
 * others too. The two transient flags have setters but no getters here, and Gson neither writes
 * nor fills them.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * Activity-sensor settings of a user: a row of the ASSettings table, and the ActivitySensorSettings
 * object of the login and registration answers (JSON keys = field names). Constants keeps the current
 * user's copy. trusted and inRange only tell, while the app runs, whether the user's sensor is paired
 * and currently seen.
 */
public class ActivitySensorSettings {
	private int UserId;
	private int GoalSteps;
	private int GoalUnit;
	private int GoalSleep;
	private int Goal;
	/**
	 * Both weights are floats set independently; nothing here checks that they describe the same
	 * weight.
	 */
	private float WeightKg;
	private float WeightPound;
	/**
	 * The walking stride is held as three independent ints; the Ft and Inch fields are not derived
	 * from StrideWalkCM.
	 */
	private int StrideWalkCM;
	private int StrideWalkFt;
	private int StrideWalkInch;
	/**
	 * The running stride follows the same three-field pattern as the walking one, with no link
	 * between the values.
	 */
	private int StrideRunCM;
	private int StrideRunFt;
	private int StrideRunInch;
	/**
	 * Alarm on/off plus its time; the hour and minute are plain ints with no range check in this
	 * class.
	 */
	private boolean AlarmStatus;
	private int AlarmHour;
	private int AlarmMinute;
	/**
	 * Stored exactly as given, with no format check or normalisation.
	 */
	private String MacAddress;
	private boolean Over100PctGoal;
	/**
	 * A float per step, unlike the int BMR and CalorieGoal; no calorie total is computed here.
	 */
	private float CalorieBurnedPerStep;
	private int BMR;
	private int CalorieGoal;
	private int ActiveMode;
	private int DistanceUnit;
	private String CreatedDate;
	private String UpdatedDate;
	/**
	 * Revision and the date strings are carried unchanged; no method here advances the revision or
	 * stamps a date.
	 */
	private int Revision;
	private String DeletedDate;
	private boolean IsDeleted;
	private String GlobalTime;
	private boolean IsNewRecord;
	private String Source;
	private String UpdatedSource;
	/**
	 * Because these are transient, Gson leaves them out of both output and input, so a parsed
	 * object starts with both flags false.
	 */
	private transient boolean trusted;
	private transient boolean inRange;

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int value) {
		this.UserId = value;
	}

	public int getGoalSteps() {
		return GoalSteps;
	}

	public void setGoalSteps(int value) {
		this.GoalSteps = value;
	}

	public int getGoalUnit() {
		return GoalUnit;
	}

	public void setGoalUnit(int value) {
		this.GoalUnit = value;
	}

	public int getGoalSleep() {
		return GoalSleep;
	}

	public void setGoalSleep(int value) {
		this.GoalSleep = value;
	}

	public int getGoal() {
		return Goal;
	}

	public void setGoal(int value) {
		this.Goal = value;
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

	public int getStrideWalkCM() {
		return StrideWalkCM;
	}

	public void setStrideWalkCM(int value) {
		this.StrideWalkCM = value;
	}

	public int getStrideWalkFt() {
		return StrideWalkFt;
	}

	public void setStrideWalkFt(int value) {
		this.StrideWalkFt = value;
	}

	public int getStrideWalkInch() {
		return StrideWalkInch;
	}

	public void setStrideWalkInch(int value) {
		this.StrideWalkInch = value;
	}

	public int getStrideRunCM() {
		return StrideRunCM;
	}

	public void setStrideRunCM(int value) {
		this.StrideRunCM = value;
	}

	public int getStrideRunFt() {
		return StrideRunFt;
	}

	public void setStrideRunFt(int value) {
		this.StrideRunFt = value;
	}

	public int getStrideRunInch() {
		return StrideRunInch;
	}

	public void setStrideRunInch(int value) {
		this.StrideRunInch = value;
	}

	/**
	 * Boolean getters in this class use the get prefix, as in getAlarmStatus and getIsDeleted,
	 * rather than is.
	 */
	public boolean getAlarmStatus() {
		return AlarmStatus;
	}

	public void setAlarmStatus(boolean value) {
		this.AlarmStatus = value;
	}

	public int getAlarmHour() {
		return AlarmHour;
	}

	public void setAlarmHour(int value) {
		this.AlarmHour = value;
	}

	public int getAlarmMinute() {
		return AlarmMinute;
	}

	public void setAlarmMinute(int value) {
		this.AlarmMinute = value;
	}

	public String getMacAddress() {
		return MacAddress;
	}

	public void setMacAddress(String value) {
		this.MacAddress = value;
	}

	public boolean getOver100PctGoal() {
		return Over100PctGoal;
	}

	public void setOver100PctGoal(boolean value) {
		this.Over100PctGoal = value;
	}

	public float getCalorieBurnedPerStep() {
		return CalorieBurnedPerStep;
	}

	public void setCalorieBurnedPerStep(float value) {
		this.CalorieBurnedPerStep = value;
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

	public int getActiveMode() {
		return ActiveMode;
	}

	public void setActiveMode(int value) {
		this.ActiveMode = value;
	}

	public int getDistanceUnit() {
		return DistanceUnit;
	}

	public void setDistanceUnit(int value) {
		this.DistanceUnit = value;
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

	public boolean getIsDeleted() {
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

	public boolean getIsNewRecord() {
		return IsNewRecord;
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

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public void setUpdatedSource(String value) {
		this.UpdatedSource = value;
	}

	/**
	 * Only assigns the flag; with no getter, nothing in this class reads trusted or inRange back.
	 */
	public void setTrusted(boolean value) {
		this.trusted = value;
	}

	public void setInRange(boolean value) {
		this.inRange = value;
	}

}
