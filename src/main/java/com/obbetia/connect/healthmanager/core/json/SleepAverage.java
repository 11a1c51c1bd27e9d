package com.obbetia.connect.healthmanager.core.json;

/**
 * One point of a sleep chart: the average minutes of deep sleep, light sleep and awake time of a day,
 * week, month or year, with the period it covers.
 */
public class SleepAverage {
	private String Date;
	private String WeekStartDate;
	private String WeekEndDate;
	private int Month;
	private int Year;
	private int DiffFromStartDate;
	private double DeepSleep;
	private double LightSleep;
	private double Awake;

	public void setDate(String value) {
		this.Date = value;
	}

	public void setWeekStartDate(String value) {
		this.WeekStartDate = value;
	}

	public void setWeekEndDate(String value) {
		this.WeekEndDate = value;
	}

	public void setMonth(int value) {
		this.Month = value;
	}

	public void setYear(int value) {
		this.Year = value;
	}

	public void setDiffFromStartDate(int value) {
		this.DiffFromStartDate = value;
	}

	public void setDeepSleep(double value) {
		this.DeepSleep = value;
	}

	public void setLightSleep(double value) {
		this.LightSleep = value;
	}

	public void setAwake(double value) {
		this.Awake = value;
	}

}
