/*
 * A mutable value object with a setter for each field and no checks. Every field stays at zero,
 * false or null until it is set.
 */
package com.dalnenor.bleapi;

import java.util.Date;

/**
 * One blood pressure reading as parsed by BloodPressureUtilities: pressures in mmHg, pulse per
 * minute, the memory slot (user) and the raw measurement status with the two flags taken from it.
 */
public class BloodPressureMeasurement {

	private int systolic;
	private int diastolic;
	private int mad;
	private int pulse;
	/**
	 * Null until set.
	 */
	private Date measurementDate;
	private int userOnMemory;
	/**
	 * The raw status byte is kept next to the two flags taken from it. The setters do not keep
	 * them in step, so changing one leaves the others as they were.
	 */
	private byte measurementStatus;
	private boolean heartRhythmDisorder;
	private boolean restingIndicator;

	public int getSystolic() {
		return systolic;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public int getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(int diastolic) {
		this.diastolic = diastolic;
	}

	public int getMad() {
		return mad;
	}

	public void setMad(int mad) {
		this.mad = mad;
	}

	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	public Date getMeasurementDate() {
		return measurementDate;
	}

	public void setMeasurementDate(Date measurementDate) {
		this.measurementDate = measurementDate;
	}

	public int getUserOnMemory() {
		return userOnMemory;
	}

	public void setUserOnMemory(int userOnMemory) {
		this.userOnMemory = userOnMemory;
	}

	public byte getMeasurementStatus() {
		return measurementStatus;
	}

	public void setMeasurementStatus(byte measurementStatus) {
		this.measurementStatus = measurementStatus;
	}

	public boolean isHeartRhythmDisorder() {
		return heartRhythmDisorder;
	}

	public void setHeartRhythmDisorder(boolean heartRhythmDisorder) {
		this.heartRhythmDisorder = heartRhythmDisorder;
	}

	public boolean isRestingIndicator() {
		return restingIndicator;
	}

	public void setRestingIndicator(boolean restingIndicator) {
		this.restingIndicator = restingIndicator;
	}
}
