/*
 * Mutable bean holding one thermometer reading, with no logic of its own. parseFT95Data in
 * TemperatureUtilities fills the reading fields, sets comment to "" and appends the bean to
 * BluetoothLeApi.temperatureMeasurements. It leaves the bookkeeping fields at their defaults
 * (null, false or 0).
 */
package com.dalnenor.bleapi;

/**
 * One body temperature reading from a thermometer (TemperatureUtilities), in both units, with the
 * bookkeeping fields set when it is stored (TemperatureDataHelper). Dates are "yyyy-MM-dd", times
 * "yyyy-MM-dd HH:mm:ss".
 */
public class TemperatureMeasurement {

	/**
	 * Rounded to two decimals by parseFT95Data; from a Fahrenheit reading it is derived as (F -
	 * 32) * 5 / 9, so 100.4 F gives 38.0.
	 */
	private double celsius;
	/**
	 * From a Celsius reading it is derived as C * 9 / 5 + 32, so 37.0 gives 98.6; it is also
	 * rounded to two decimals.
	 */
	private double fahrenheit;
	private String measurementDate;
	/**
	 * parseFT95Data formats it from the same Calendar as measurementDate (device time stamp or
	 * time of reception), so its date part matches measurementDate.
	 */
	private String measurementTime;
	/**
	 * parseFT95Data compares the unrounded Celsius value with 38.0, so a raw 37.996 is stored as
	 * celsius 38.0 yet has no fever.
	 */
	private boolean hasFever;
	/**
	 * The raw temperature type byte (0 to 255) as parsed, or 0 when the flags announce no type.
	 */
	private int measurementType;
	private String comment;
	private String createdDate;
	private String deletedDate;
	private String globalTime;
	private boolean isUpdatedManually;
	private int revision;
	private String updatedSource;

	public double getCelsius() {
		return celsius;
	}

	public void setCelsius(double celsius) {
		this.celsius = celsius;
	}

	public double getFahrenheit() {
		return fahrenheit;
	}

	public void setFahrenheit(double fahrenheit) {
		this.fahrenheit = fahrenheit;
	}

	public String getMeasurementDate() {
		return measurementDate;
	}

	public void setMeasurementDate(String measurementDate) {
		this.measurementDate = measurementDate;
	}

	public String getMeasurementTime() {
		return measurementTime;
	}

	public void setMeasurementTime(String measurementTime) {
		this.measurementTime = measurementTime;
	}

	public boolean getHasFever() {
		return hasFever;
	}

	public void setHasFever(boolean hasFever) {
		this.hasFever = hasFever;
	}

	public int getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(int measurementType) {
		this.measurementType = measurementType;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(String deletedDate) {
		this.deletedDate = deletedDate;
	}

	public String getGlobalTime() {
		return globalTime;
	}

	public void setGlobalTime(String globalTime) {
		this.globalTime = globalTime;
	}

	public boolean getIsUpdatedManually() {
		return isUpdatedManually;
	}

	public void setIsUpdatedManually(boolean isUpdatedManually) {
		this.isUpdatedManually = isUpdatedManually;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getUpdatedSource() {
		return updatedSource;
	}

	public void setUpdatedSource(String updatedSource) {
		this.updatedSource = updatedSource;
	}
}
