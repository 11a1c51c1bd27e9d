/*
 * Mutable bean for one pulse oximeter session; its public fields and its accessors read and write
 * the same state, so callers may use either. writeToParcel and the Parcel constructor must stay in
 * lockstep: the same 28 values in the same order, each boolean as one byte. Both leave out
 * MedicationRefList and the four graph fields, so a bean rebuilt through CREATOR has those null or
 * zero. compareTo compares StartTime strings lexically, which agrees with time order for the
 * fixed-width "yyyy-MM-dd HH:mm:ss" layout.
 */
package com.dalnenor.bleapi.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One pulse oximeter session: start and end (dates "yyyy-MM-dd", times "yyyy-MM-dd HH:mm:ss"),
 * minimum, maximum and average of pulse and SpO2, duration in minutes, and the row bookkeeping of
 * the POMeasurements table. The public field names are the table's column names, which the sync
 * JSON uses as well. The same bean carries the graph averages per year, month or day. Sessions sort
 * newest first by start time; they travel between screens as a Parcelable (without the medication
 * list and the graph fields).
 */
public class POMeasurements implements Parcelable, Comparable<POMeasurements> {

	/**
	 * The public field names serve as column and JSON names, so renaming one, including its case,
	 * changes what it maps to; it is 0 on a bean from the no-arg constructor.
	 */
	public int POMeasurementId;
	public int UserId;
	public String StartDate;
	/**
	 * Sort key for compareTo; StartDate is not consulted, so a session with StartDate set but
	 * StartTime null sorts last.
	 */
	public String StartTime;
	public String EndDate;
	public String EndTime;
	public int PulseMaxVal;
	public int PulseMinVal;
	public int PulseAvgVal;
	public int SPO2MaxVal;
	public int SPO2MinVal;
	public int SPO2AvgVal;
	public int Duration;
	public String Comment;
	public boolean IncludeInGraph;
	public boolean IsAddedManually;
	public boolean IsUpdatedManually;
	public int DeviceId;
	public String CreatedDate;
	public String UpdatedDate;
	public String DeletedDate;
	public int Revision;
	public boolean IsDeleted;
	public String GlobalTime;
	public String Source;
	public String UpdatedSource;
	public int deviceClientRelationshipId;
	public String DeviceClientRelationshipSource;
	/**
	 * Raw ArrayList with no element type; it is not written to the parcel, so it is null after
	 * createFromParcel even when the sender had a list.
	 */
	public ArrayList MedicationRefList;

	// Graph aggregates (average per year, month or day), not columns of the table
	public transient int Year;
	/**
	 * Month, Date and DiffFromStartDate are, like Year, transient, which keeps them out of Java
	 * serialization, and none of the four is parceled.
	 */
	public transient int Month;
	public transient String Date;
	public transient long DiffFromStartDate;

	/**
	 * Leaves every int at 0, every boolean false, and every String and the list null; callers fill
	 * the fields afterwards.
	 */
	public POMeasurements() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected POMeasurements(Parcel in) {
		// Parcel data carries no field names, so each read here must match the type and position
		// of its write in writeToParcel; adding, dropping or reordering one field shifts every
		// later value.
		POMeasurementId = in.readInt();
		UserId = in.readInt();
		StartDate = in.readString();
		StartTime = in.readString();
		EndDate = in.readString();
		EndTime = in.readString();
		PulseMaxVal = in.readInt();
		PulseMinVal = in.readInt();
		PulseAvgVal = in.readInt();
		SPO2MaxVal = in.readInt();
		SPO2MinVal = in.readInt();
		SPO2AvgVal = in.readInt();
		Duration = in.readInt();
		Comment = in.readString();
		// Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
		IncludeInGraph = in.readByte() != 0;
		IsAddedManually = in.readByte() != 0;
		IsUpdatedManually = in.readByte() != 0;
		DeviceId = in.readInt();
		CreatedDate = in.readString();
		UpdatedDate = in.readString();
		DeletedDate = in.readString();
		Revision = in.readInt();
		IsDeleted = in.readByte() != 0;
		GlobalTime = in.readString();
		Source = in.readString();
		UpdatedSource = in.readString();
		deviceClientRelationshipId = in.readInt();
		DeviceClientRelationshipSource = in.readString();
	}

	public int getPOMeasurementId() {
		return POMeasurementId;
	}

	public void setPOMeasurementId(int value) {
		POMeasurementId = value;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int value) {
		UserId = value;
	}

	public String getStartDate() {
		return StartDate;
	}

	public void setStartDate(String value) {
		StartDate = value;
	}

	public String getStartTime() {
		return StartTime;
	}

	public void setStartTime(String value) {
		StartTime = value;
	}

	public String getEndDate() {
		return EndDate;
	}

	public void setEndDate(String value) {
		EndDate = value;
	}

	public String getEndTime() {
		return EndTime;
	}

	public void setEndTime(String value) {
		EndTime = value;
	}

	public int getPulseMaxVal() {
		return PulseMaxVal;
	}

	public void setPulseMaxVal(int value) {
		PulseMaxVal = value;
	}

	public int getPulseMinVal() {
		return PulseMinVal;
	}

	public void setPulseMinVal(int value) {
		PulseMinVal = value;
	}

	public int getPulseAvgVal() {
		return PulseAvgVal;
	}

	public void setPulseAvgVal(int value) {
		PulseAvgVal = value;
	}

	public int getSPO2MaxVal() {
		return SPO2MaxVal;
	}

	public void setSPO2MaxVal(int value) {
		SPO2MaxVal = value;
	}

	public int getSPO2MinVal() {
		return SPO2MinVal;
	}

	public void setSPO2MinVal(int value) {
		SPO2MinVal = value;
	}

	public int getSPO2AvgVal() {
		return SPO2AvgVal;
	}

	public void setSPO2AvgVal(int value) {
		SPO2AvgVal = value;
	}

	public int getDuration() {
		return Duration;
	}

	public void setDuration(int value) {
		Duration = value;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String value) {
		Comment = value;
	}

	public boolean isIncludeInGraph() {
		return IncludeInGraph;
	}

	public void setIncludeInGraph(boolean value) {
		IncludeInGraph = value;
	}

	public boolean isIsAddedManually() {
		return IsAddedManually;
	}

	public void setIsAddedManually(boolean value) {
		IsAddedManually = value;
	}

	public boolean isIsUpdatedManually() {
		return IsUpdatedManually;
	}

	public void setIsUpdatedManually(boolean value) {
		IsUpdatedManually = value;
	}

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int value) {
		DeviceId = value;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public void setCreatedDate(String value) {
		CreatedDate = value;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public void setUpdatedDate(String value) {
		UpdatedDate = value;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public void setDeletedDate(String value) {
		DeletedDate = value;
	}

	public int getRevision() {
		return Revision;
	}

	public void setRevision(int value) {
		Revision = value;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean value) {
		IsDeleted = value;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public void setGlobalTime(String value) {
		GlobalTime = value;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String value) {
		Source = value;
	}

	public String getUpdatedSource() {
		return UpdatedSource;
	}

	public void setUpdatedSource(String value) {
		UpdatedSource = value;
	}

	public int getDeviceClientRelationshipId() {
		return deviceClientRelationshipId;
	}

	public void setDeviceClientRelationshipId(int value) {
		deviceClientRelationshipId = value;
	}

	public String getDeviceClientRelationshipSource() {
		return DeviceClientRelationshipSource;
	}

	public void setDeviceClientRelationshipSource(String value) {
		DeviceClientRelationshipSource = value;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show through this bean.
	 */
	public ArrayList getMedicationRefList() {
		return MedicationRefList;
	}

	/**
	 * Stores the reference given, so the caller and this bean share one list.
	 */
	public void setMedicationRefList(ArrayList value) {
		MedicationRefList = value;
	}

	public int getYear() {
		return Year;
	}

	public void setYear(int value) {
		Year = value;
	}

	public int getMonth() {
		return Month;
	}

	public void setMonth(int value) {
		Month = value;
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String value) {
		Date = value;
	}

	public long getDiffFromStartDate() {
		return DiffFromStartDate;
	}

	public void setDiffFromStartDate(long value) {
		DiffFromStartDate = value;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the same 28 values the Parcel constructor reads, in the same order; the flags
		// argument is not used.
		dest.writeInt(POMeasurementId);
		dest.writeInt(UserId);
		dest.writeString(StartDate);
		dest.writeString(StartTime);
		dest.writeString(EndDate);
		dest.writeString(EndTime);
		dest.writeInt(PulseMaxVal);
		dest.writeInt(PulseMinVal);
		dest.writeInt(PulseAvgVal);
		dest.writeInt(SPO2MaxVal);
		dest.writeInt(SPO2MinVal);
		dest.writeInt(SPO2AvgVal);
		dest.writeInt(Duration);
		dest.writeString(Comment);
		// Each boolean goes out as one byte, 1 for true and 0 for false, because the constructor
		// reads bytes back.
		dest.writeByte((byte) (IncludeInGraph ? 1 : 0));
		dest.writeByte((byte) (IsAddedManually ? 1 : 0));
		dest.writeByte((byte) (IsUpdatedManually ? 1 : 0));
		dest.writeInt(DeviceId);
		dest.writeString(CreatedDate);
		dest.writeString(UpdatedDate);
		dest.writeString(DeletedDate);
		dest.writeInt(Revision);
		dest.writeByte((byte) (IsDeleted ? 1 : 0));
		dest.writeString(GlobalTime);
		dest.writeString(Source);
		dest.writeString(UpdatedSource);
		dest.writeInt(deviceClientRelationshipId);
		dest.writeString(DeviceClientRelationshipSource);
	}

	/**
	 * Android unparcels through a public static field with exactly this name, so renaming it or
	 * making it non-static breaks reading a POMeasurements back from a Parcel.
	 */
	public static final Parcelable.Creator<POMeasurements> CREATOR = new Parcelable.Creator<POMeasurements>() {
		@Override
		public POMeasurements createFromParcel(Parcel in) {
			// Delegates to the protected Parcel constructor, which consumes the values in write
			// order.
			return new POMeasurements(in);
		}

		@Override
		public POMeasurements[] newArray(int size) {
			// Returns an array of the requested size that holds only nulls.
			return new POMeasurements[size];
		}
	};

	/**
	 * Newest first: a later start time sorts before an earlier one; a missing start time sorts last.
	 */
	@Override
	public int compareTo(POMeasurements another) {
		// Puts missing start times last: this null with the other set gives 1, this set with the
		// other null gives -1, and both null gives 0.
		if (StartTime == null || another.StartTime == null) {
			return StartTime == null ? (another.StartTime == null ? 0 : 1) : -1;
		}
		// The operands are reversed to sort newest first. For the same date, this at "10:00:00"
		// against another at "09:30:00" compares '0' with '1' first and returns a negative value,
		// so this session sorts ahead. Equal times return 0, with no tie-break.
		return another.StartTime.compareTo(StartTime);
	}
}
