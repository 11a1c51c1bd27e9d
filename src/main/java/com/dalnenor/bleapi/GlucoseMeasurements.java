package com.dalnenor.bleapi;

import java.util.Date;

/**
 * One Glucose Measurement (0x2A18) record as parsed by GlucoseUtilities: sequence number, base
 * time (plus time offset), concentration in both units, type and sample location nibbles, sensor
 * status annunciation and the serial number of the meter that sent it. The remaining fields are
 * the row bookkeeping used when the record is stored (GlucoseDataHelper); a record from a meter
 * starts as a new record shown in the graph.
 */
public class GlucoseMeasurements {

	private int sequenceNumber;
	private Date measurementDate;
	private double sugarLevelMgDL;
	private double sugarLevelMMOLL;
	private int type;
	private int sampleLocation;
	private int sensorStatus;
	private String serialNumber;
	private int glucoseMeasurementID;
	private String source;
	private int marking;
	private boolean includeInGraph = true;
	private boolean isAddedManually;
	private boolean isNewRecord = true;
	private boolean isUpdatedManually;

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Date getMeasurementDate() {
		return measurementDate;
	}

	public void setMeasurementDate(Date measurementDate) {
		this.measurementDate = measurementDate;
	}

	public double getSugarLevelMgDL() {
		return sugarLevelMgDL;
	}

	public void setSugarLevelMgDL(double sugarLevelMgDL) {
		this.sugarLevelMgDL = sugarLevelMgDL;
	}

	public double getSugarLevelMMOLL() {
		return sugarLevelMMOLL;
	}

	public void setSugarLevelMMOLL(double sugarLevelMMOLL) {
		this.sugarLevelMMOLL = sugarLevelMMOLL;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSampleLocation() {
		return sampleLocation;
	}

	public void setSampleLocation(int sampleLocation) {
		this.sampleLocation = sampleLocation;
	}

	public int getSensorStatus() {
		return sensorStatus;
	}

	public void setSensorStatus(int sensorStatus) {
		this.sensorStatus = sensorStatus;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getGlucoseMeasurementID() {
		return glucoseMeasurementID;
	}

	public void setGlucoseMeasurementID(int glucoseMeasurementID) {
		this.glucoseMeasurementID = glucoseMeasurementID;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getMarking() {
		return marking;
	}

	public void setMarking(int marking) {
		this.marking = marking;
	}

	public boolean isIncludeInGraph() {
		return includeInGraph;
	}

	public void setIncludeInGraph(boolean includeInGraph) {
		this.includeInGraph = includeInGraph;
	}

	public boolean isIsAddedManually() {
		return isAddedManually;
	}

	public void setIsAddedManually(boolean isAddedManually) {
		this.isAddedManually = isAddedManually;
	}

	public boolean isIsNewRecord() {
		return isNewRecord;
	}

	public void setIsNewRecord(boolean isNewRecord) {
		this.isNewRecord = isNewRecord;
	}

	public boolean isIsUpdatedManually() {
		return isUpdatedManually;
	}

	public void setIsUpdatedManually(boolean isUpdatedManually) {
		this.isUpdatedManually = isUpdatedManually;
	}
}
