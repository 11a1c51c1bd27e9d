/*
 * Holds one temperature reading, with separate Fahrenheit and Celsius values, record bookkeeping
 * such as revision, timestamps, source and status flags, and extra range and medication-reference
 * data. It can be passed between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel form a pair that must handle the same fields in the same order, and Android calls
 * CREATOR to rebuild an instance. Only the fields named in that pair cross a Parcel; the rest are
 * left at their defaults on the receiving side.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TemperatureMeasurements implements Parcelable,
		Comparable<TemperatureMeasurements> {
	private static final String TAG = "TemperatureMeasurements";
	public int TemperatureMeasurementID;
	public int UserId;
	public String MeasurementDate;
	public String MeasurementTime;
	public double Fahrenheit;
	public double Celsius;
	public int MeasurementType;
	public boolean HasFever;
	public int DeviceId;
	public int DeviceClientRelationshipId;
	/**
	 * This package-private String is separate from the boolean IsAddedManually. The two
	 * setAddedManually overloads write different fields, so the argument type decides which one
	 * changes.
	 */
	String addedManually;
	public int Revision;
	public String Datetime;
	public String CreatedDate;
	public String GlobalTime;
	public String Date;
	public String UpdatedDate;
	public String DeletedDate;
	public String Source;
	public String Comment;
	public String UpdatedSource;
	public boolean IncludeInGraph;
	public boolean IsNewRecord;
	public boolean IsAddedManually;
	public boolean IsUpdatedManually;
	public boolean IsDeleted;
	public boolean IsPartiallyTransferData;
	private String goalValueInJSON;
	public boolean isGoalValueAvailable;
	/**
	 * The four min and max bounds are floats, while the readings are doubles. None of them is
	 * written to or read from a Parcel, so they come back as 0 after unparcelling.
	 */
	public float FahrenheitMin;
	public float FahrenheitMax;
	public float CelsiusMin;
	public float CelsiusMax;
	/**
	 * This is a raw ArrayList with no element type, so its contents are unchecked. It is left out
	 * of the Parcel pair, so it is null after unparcelling.
	 */
	public transient ArrayList medicationRefList;

	/**
	 * Leaves every field at its Java default: 0, 0.0, false or null.
	 */
	public TemperatureMeasurements() {

	}

	public int getTemperatureMeasurementID() {
		return TemperatureMeasurementID;
	}

	public void setTemperatureMeasurementID(int Value) {
		TemperatureMeasurementID = Value;
	}

	public int getUserId() {

		return UserId;
	}

	public void setUserId(int Value) {

		UserId = Value;
	}

	public String getMeasurementDate() {

		return MeasurementDate;
	}

	public void setMeasurementDate(String Value) {

		MeasurementDate = Value;
	}

	public String getMeasurementTime() {

		return MeasurementTime;
	}

	public void setMeasurementTime(String Value) {

		MeasurementTime = Value;
	}

	// measurement value
	public double getFahrenheit() {
		return Fahrenheit;
	}

	/**
	 * Sets only Fahrenheit. Celsius is stored separately and nothing here converts one into the
	 * other, so a caller that wants both values must set both.
	 */
	public void setFahrenheit(double Value) {
		Fahrenheit = Value;
	}

	// measurement value
	public double getCelsius() {
		return Celsius;
	}

	public void setCelsius(double Value) {
		Celsius = Value;
	}

	public int getMeasurementType() {
		return MeasurementType;
	}

	public void setMeasurementType(int Value) {

		MeasurementType = Value;
	}

	public boolean isHasFever() {

		return HasFever;
	}

	public void setHasFever(boolean Value) {

		HasFever = Value;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int value) {
		DeviceId = value;
	}

	public int getDeviceClientRelationshipId() {
		return DeviceClientRelationshipId;
	}

	public void setDeviceClientRelationshipId(int value) {
		this.DeviceClientRelationshipId = value;
	}

	public int getRevision() {
		return Revision;
	}

	// Data Revision

	public void setRevision(int value) {
		Revision = value;
	}

	public String getDatetime() {
		return Datetime;
	}

	public void setDatetime(String value) {
		this.Datetime = value;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	// Created date

	public void setCreatedDate(String value) {
		this.CreatedDate = value;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	// GlobalTime

	public void setGlobalTime(String value) {
		this.GlobalTime = value;
	}

	public String getDate() {
		return Date;
	}

	// Date

	public void setDate(String value) {
		this.Date = value;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public void setUpdatedDate(String value) {
		this.UpdatedDate = value;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public void setDeletedDate(String value) {
		this.DeletedDate = value;
	}

	public String getSource() {
		return Source;
	}

	// Source of modification

	public void setSource(String value) {
		this.Source = value;
	}

	public String getComment() {
		return Comment;
	}

	// Comment

	public void setComment(String value) {
		this.Comment = value;
	}

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	// Source of modification

	public void setUpdatedSource(String value) {
		this.UpdatedSource = value;
	}

	public boolean isIncludeInGraph() {
		return IncludeInGraph;
	}

	public void setIncludeInGraph(boolean value) {
		this.IncludeInGraph = value;
	}

	public boolean isNewRecord() {
		return IsNewRecord;
	}

	// is NewRecord

	public void setNewRecord(boolean value) {
		this.IsNewRecord = value;
	}

	public boolean isAddedManually() {
		return IsAddedManually;
	}

	// is AddedManually

	public void setAddedManually(boolean value) {
		this.IsAddedManually = value;
	}

	public boolean isUpdatedManually() {
		return IsUpdatedManually;
	}

	// is UpdatedManually

	public void setUpdatedManually(boolean value) {
		this.IsUpdatedManually = value;
	}

	public boolean isDeleted() {
		return IsDeleted;
	}

	// IsDeleted

	public void setDeleted(boolean value) {
		this.IsDeleted = value;
	}

	public boolean isPartiallyTransferData() {
		return IsPartiallyTransferData;
	}

	// is Partially TransferData

	public void setPartiallyTransferData(boolean value) {
		this.IsPartiallyTransferData = value;
	}

	public String getAddedManually() {
		return addedManually;
	}

	/**
	 * This overload takes a String and sets addedManually, whereas setAddedManually(boolean) sets
	 * IsAddedManually. getAddedManually returns the String, and isAddedManually returns the
	 * boolean.
	 */
	public void setAddedManually(String addedManually) {
		this.addedManually = addedManually;
	}

	public float getFahrenheitMin() {
		return FahrenheitMin;
	}

	public void setFahrenheitMin(float fahrenheitMin) {
		this.FahrenheitMin = fahrenheitMin;
	}

	public float getFahrenheitMax() {
		return FahrenheitMax;
	}

	public void setFahrenheitMax(float fahrenheitMax) {
		this.FahrenheitMax = fahrenheitMax;
	}

	public float getCelsiusMin() {
		return CelsiusMin;
	}

	public void setCelsiusMin(float celsiusMin) {
		this.CelsiusMin = celsiusMin;
	}

	public float getCelsiusMax() {
		return CelsiusMax;
	}

	public void setCelsiusMax(float celsiusMax) {
		this.CelsiusMax = celsiusMax;
	}

	/**
	 * A Parcel has no field names, so this constructor must read fields in exactly the order
	 * writeToParcel wrote them. Reading one out of step shifts every value after it, for example a
	 * readString taken where an int was written. Each boolean comes from one byte: 1 gives true
	 * and 0 gives false.
	 */
	protected TemperatureMeasurements(Parcel in) {
		TemperatureMeasurementID = in.readInt();
		UserId = in.readInt();
		MeasurementDate = in.readString();
		MeasurementTime = in.readString();
		Fahrenheit = in.readDouble();
		Celsius = in.readDouble();
		MeasurementType = in.readInt();
		HasFever = in.readByte() != 0;
		DeviceId = in.readInt();
		DeviceClientRelationshipId = in.readInt();
		Revision = in.readInt();
		Datetime = in.readString();
		CreatedDate = in.readString();
		GlobalTime = in.readString();
		Date = in.readString();
		UpdatedDate = in.readString();
		DeletedDate = in.readString();
		Source = in.readString();
		Comment = in.readString();
		UpdatedSource = in.readString();
		IncludeInGraph = in.readByte() != 0;
		IsNewRecord = in.readByte() != 0;
		IsAddedManually = in.readByte() != 0;
		IsUpdatedManually = in.readByte() != 0;
		IsDeleted = in.readByte() != 0;
		IsPartiallyTransferData = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		// 0 means the flattened form holds no file descriptors, which is true here because only
		// ints, doubles, strings and bytes are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding a field means writing it here and reading it at the matching position in the
		// Parcel constructor. The order of the two lists is the only link between them.
		dest.writeInt(TemperatureMeasurementID);
		dest.writeInt(UserId);
		dest.writeString(MeasurementDate);
		dest.writeString(MeasurementTime);
		dest.writeDouble(Fahrenheit);
		dest.writeDouble(Celsius);
		dest.writeInt(MeasurementType);
		// Each boolean goes out as a single byte, 1 for true and 0 for false, to match the
		// readByte() != 0 test on the reading side.
		dest.writeByte((byte) (HasFever ? 1 : 0));
		dest.writeInt(DeviceId);
		dest.writeInt(DeviceClientRelationshipId);
		dest.writeInt(Revision);
		dest.writeString(Datetime);
		dest.writeString(CreatedDate);
		dest.writeString(GlobalTime);
		dest.writeString(Date);
		dest.writeString(UpdatedDate);
		dest.writeString(DeletedDate);
		dest.writeString(Source);
		dest.writeString(Comment);
		dest.writeString(UpdatedSource);
		dest.writeByte((byte) (IncludeInGraph ? 1 : 0));
		dest.writeByte((byte) (IsNewRecord ? 1 : 0));
		dest.writeByte((byte) (IsAddedManually ? 1 : 0));
		dest.writeByte((byte) (IsUpdatedManually ? 1 : 0));
		dest.writeByte((byte) (IsDeleted ? 1 : 0));
		dest.writeByte((byte) (IsPartiallyTransferData ? 1 : 0));
	}

	/**
	 * Android looks up this public static field by name when unparcelling, so renaming it stops
	 * instances from being rebuilt from a Parcel.
	 */
	public static final Parcelable.Creator<TemperatureMeasurements> CREATOR = new Parcelable.Creator<TemperatureMeasurements>() {
		@Override
		public TemperatureMeasurements createFromParcel(Parcel in) {
			return new TemperatureMeasurements(in);
		}

		@Override
		public TemperatureMeasurements[] newArray(int size) {
			// Returns an array of the requested length with every slot null; the caller fills the
			// slots.
			return new TemperatureMeasurements[size];
		}
	};

	public static Parcelable.Creator<TemperatureMeasurements> getCREATOR() {
		return CREATOR;
	}

	public ArrayList getMedicationRefList() {
		return medicationRefList;
	}

	public void setMedicationRefList(ArrayList medicationRefList) {
		this.medicationRefList = medicationRefList;
	}

	@Override
	public int compareTo(TemperatureMeasurements another) {
		return 1;
	}
}
