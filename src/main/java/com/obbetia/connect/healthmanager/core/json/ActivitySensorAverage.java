/*
 * Plain data holder for one user's activity summary over a period. It holds walked and run step
 * counts, normal and intensive durations and distances, a calorie figure and a manual-record flag.
 * Each getter and setter only reads or writes its field, with no conversion or checks. Numbers
 * default to 0 and strings to null until set.
 */
package com.obbetia.connect.healthmanager.core.json;

public class ActivitySensorAverage {
	/**
	 * Id and UserId start at 0, so a 0 cannot be told apart from a value that was never set.
	 */
	private int Id;
    private int UserId;
    private int DiffFromStartDate;
    private int Month;
    private int Year;
    /**
     * Date, WeekStartDate and WeekEndDate are kept as unparsed strings, so checking their format
     * is up to the caller.
     */
    private String Date;
    private String WeekStartDate;
    private String WeekEndDate;
    private int StepsWalked;
    /**
     * Both durations are doubles, and this class fixes no unit for them.
     */
    private double NormalDuration;
    /**
     * Kilometre and mile distances are stored separately; setting one never updates the other.
     */
    private double NormalDistanceKm;
    private double NormalDistanceMiles;
    /**
     * The accessor for this flag is named isIsManualRecord, following the is-plus-property
     * pattern.
     */
    private boolean IsManualRecord;
    /**
     * Steps run are kept apart from steps walked, and no total is computed.
     */
    private int StepsRun;
    private double IntensiveDuration;
    private double IntensiveDistanceKm;
    private double IntensiveDistanceMiles;
    private double CalConsumption;

	public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public int getDiffFromStartDate() {
		return DiffFromStartDate;
	}

	public void setDiffFromStartDate(int diffFromStartDate) {
		DiffFromStartDate = diffFromStartDate;
	}

	public int getMonth() {
		return Month;
	}

	public void setMonth(int month) {
		Month = month;
	}

	public int getYear() {
		return Year;
	}

	public void setYear(int year) {
		Year = year;
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String date) {
		Date = date;
	}

	public String getWeekStartDate() {
		return WeekStartDate;
	}

	public void setWeekStartDate(String weekStartDate) {
		WeekStartDate = weekStartDate;
	}

	public String getWeekEndDate() {
		return WeekEndDate;
	}

	public void setWeekEndDate(String weekEndDate) {
		WeekEndDate = weekEndDate;
	}

	public int getStepsWalked() {
		return StepsWalked;
	}

	public void setStepsWalked(int stepsWalked) {
		StepsWalked = stepsWalked;
	}

	public double getNormalDuration() {
		return NormalDuration;
	}

	public void setNormalDuration(double normalDuration) {
		NormalDuration = normalDuration;
	}

	public double getNormalDistanceKm() {
		return NormalDistanceKm;
	}

	public void setNormalDistanceKm(double normalDistanceKm) {
		NormalDistanceKm = normalDistanceKm;
	}

	public double getNormalDistanceMiles() {
		return NormalDistanceMiles;
	}

	public void setNormalDistanceMiles(double normalDistanceMiles) {
		NormalDistanceMiles = normalDistanceMiles;
	}

	public boolean isIsManualRecord() {
		return IsManualRecord;
	}

	public void setIsManualRecord(boolean isManualRecord) {
		IsManualRecord = isManualRecord;
	}

	public int getStepsRun() {
		return StepsRun;
	}

	public void setStepsRun(int stepsRun) {
		StepsRun = stepsRun;
	}

	public double getIntensiveDuration() {
		return IntensiveDuration;
	}

	public void setIntensiveDuration(double intensiveDuration) {
		IntensiveDuration = intensiveDuration;
	}

	public double getIntensiveDistanceKm() {
		return IntensiveDistanceKm;
	}

	public void setIntensiveDistanceKm(double intensiveDistanceKm) {
		IntensiveDistanceKm = intensiveDistanceKm;
	}

	public double getIntensiveDistanceMiles() {
		return IntensiveDistanceMiles;
	}

	public void setIntensiveDistanceMiles(double intensiveDistanceMiles) {
		IntensiveDistanceMiles = intensiveDistanceMiles;
	}

	public double getCalConsumption() {
		return CalConsumption;
	}

	public void setCalConsumption(double calConsumption) {
		CalConsumption = calConsumption;
	}
}
