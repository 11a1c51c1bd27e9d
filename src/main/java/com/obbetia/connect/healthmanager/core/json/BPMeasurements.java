/*
 * Parcelable record whose Parcel constructor and writeToParcel walk all thirty fields in the same
 * order with matching types, since a Parcel holds no field names. A field added to one side must
 * go at the same position on the other, or every later value is read from the wrong bytes.
 * Booleans travel as one byte each, and strings go through writeString and readString, which carry
 * null through. Apart from setHeartRhythmDisturbance, each accessor reads or assigns the field of
 * its own name.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Blood-pressure record: one row of the Measurements table, as the data helpers read and write it and as
 * the sync lists carry it (JSON keys = field names). It is handed back to the overview in an Intent as a
 * Parcel.
 * HeartRhythm and RestIndicator hold the raw column text ("1" = yes) read for display, while
 * HeartRhythmDisorder and RestingIndicator are the flags set when a record is built for storing.
 */
public class BPMeasurements implements Parcelable {
	public int MeasurementID;
	public int UserId;
	public String MeasurementDate;
	public String MeasurementTime;
	public int Systolic;
	public int Diastolic;
	public int Pulse;
	public String Comment;
	public boolean IncludeInGraph;
	public boolean IsAddedManually;
	public boolean IsUpdatedManually;
	public int DeviceId;
	public int DeviceClassDurationSettingId;
	/**
	 * HeartRhythmDisorder is set through setHeartRhythmDisturbance, whose name differs from the
	 * field's.
	 */
	public boolean HeartRhythmDisorder;
	public boolean RestingIndicator;
	public String CreatedDate;
	public String UpdatedDate;
	public int Revision;
	public String DeletedDate;
	public boolean IsDeleted;
	public String GlobalTime;
	public boolean IsNewRecord;
	public String Source;
	public String UpdatedSource;
	public int MAD;
	public int DeviceClientRelationshipId;
	/**
	 * These text columns sit beside the boolean flags; nothing here converts between HeartRhythm
	 * and HeartRhythmDisorder, or between RestIndicator and RestingIndicator.
	 */
	public String HeartRhythm;
	public String RestIndicator;
	/**
	 * The lowercase addedManually is a string separate from the IsAddedManually flag, and
	 * setAddedManually sets only this string.
	 */
	public String addedManually;
	/**
	 * The only long field; it is written last and read last, with writeLong and readLong.
	 */
	public long MeasurementTimeStamp;

	public int getMeasurementID() {
		return MeasurementID;
	}

	public void setMeasurementID(int value) {
		this.MeasurementID = value;
	}

	/**
	 * UserId has a setter but no getter here, so readers use the public field.
	 */
	public void setUserId(int value) {
		this.UserId = value;
	}

	public String getMeasurementDate() {
		return MeasurementDate;
	}

	public void setMeasurementDate(String value) {
		this.MeasurementDate = value;
	}

	public String getMeasurementTime() {
		return MeasurementTime;
	}

	public void setMeasurementTime(String value) {
		this.MeasurementTime = value;
	}

	public int getSystolic() {
		return Systolic;
	}

	public void setSystolic(int value) {
		this.Systolic = value;
	}

	public int getDiastolic() {
		return Diastolic;
	}

	public void setDiastolic(int value) {
		this.Diastolic = value;
	}

	public int getPulse() {
		return Pulse;
	}

	public void setPulse(int value) {
		this.Pulse = value;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String value) {
		this.Comment = value;
	}

	public void setIncludeInGraph(boolean value) {
		this.IncludeInGraph = value;
	}

	/**
	 * Reads the boolean flag, not the addedManually text.
	 */
	public boolean isIsAddedManually() {
		return IsAddedManually;
	}

	public void setIsAddedManually(boolean value) {
		this.IsAddedManually = value;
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

	public void setRestingIndicator(boolean value) {
		this.RestingIndicator = value;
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

	public String getSource() {
		return Source;
	}

	public void setSource(String value) {
		this.Source = value;
	}

	public void setUpdatedSource(String value) {
		this.UpdatedSource = value;
	}

	public int getMAD() {
		return MAD;
	}

	public void setMAD(int value) {
		this.MAD = value;
	}

	public void setDeviceClientRelationshipId(int value) {
		this.DeviceClientRelationshipId = value;
	}

	public String getHeartRhythm() {
		return HeartRhythm;
	}

	public void setHeartRhythm(String value) {
		this.HeartRhythm = value;
	}

	public String getRestIndicator() {
		return RestIndicator;
	}

	public void setRestIndicator(String value) {
		this.RestIndicator = value;
	}

	public void setAddedManually(String value) {
		this.addedManually = value;
	}

	public void setMeasurementTimeStamp(long value) {
		this.MeasurementTimeStamp = value;
	}

	/**
	 * Writes only HeartRhythmDisorder; the HeartRhythm text stays as it was.
	 */
	public void setHeartRhythmDisturbance(boolean value) {
		this.HeartRhythmDisorder = value;
	}

	/**
	 * Declaring the Parcel constructor removes Java's implicit no-argument one, so this empty
	 * constructor keeps new BPMeasurements() possible for code that builds records field by field.
	 */
	public BPMeasurements() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them.
	 */
	protected BPMeasurements(Parcel in) {
		MeasurementID = in.readInt();
		UserId = in.readInt();
		MeasurementDate = in.readString();
		MeasurementTime = in.readString();
		Systolic = in.readInt();
		Diastolic = in.readInt();
		Pulse = in.readInt();
		Comment = in.readString();
		// Any non-zero byte counts as true. writeToParcel writes only 1 or 0, so true goes out as
		// 1 and comes back as 1 != 0.
		IncludeInGraph = in.readByte() != 0;
		IsAddedManually = in.readByte() != 0;
		IsUpdatedManually = in.readByte() != 0;
		DeviceId = in.readInt();
		DeviceClassDurationSettingId = in.readInt();
		HeartRhythmDisorder = in.readByte() != 0;
		RestingIndicator = in.readByte() != 0;
		CreatedDate = in.readString();
		UpdatedDate = in.readString();
		Revision = in.readInt();
		DeletedDate = in.readString();
		IsDeleted = in.readByte() != 0;
		GlobalTime = in.readString();
		IsNewRecord = in.readByte() != 0;
		Source = in.readString();
		UpdatedSource = in.readString();
		MAD = in.readInt();
		DeviceClientRelationshipId = in.readInt();
		HeartRhythm = in.readString();
		RestIndicator = in.readString();
		addedManually = in.readString();
		// Read as a long to match writeLong; reading an int here would take only four of its eight
		// bytes.
		MeasurementTimeStamp = in.readLong();
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * flags is ignored: the fields are written the same way for every kind of write.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each write here pairs with the read at the same position in the Parcel constructor.
		dest.writeInt(MeasurementID);
		dest.writeInt(UserId);
		dest.writeString(MeasurementDate);
		dest.writeString(MeasurementTime);
		dest.writeInt(Systolic);
		dest.writeInt(Diastolic);
		dest.writeInt(Pulse);
		dest.writeString(Comment);
		dest.writeByte((byte) (IncludeInGraph ? 1 : 0));
		dest.writeByte((byte) (IsAddedManually ? 1 : 0));
		dest.writeByte((byte) (IsUpdatedManually ? 1 : 0));
		dest.writeInt(DeviceId);
		dest.writeInt(DeviceClassDurationSettingId);
		dest.writeByte((byte) (HeartRhythmDisorder ? 1 : 0));
		dest.writeByte((byte) (RestingIndicator ? 1 : 0));
		dest.writeString(CreatedDate);
		dest.writeString(UpdatedDate);
		dest.writeInt(Revision);
		dest.writeString(DeletedDate);
		dest.writeByte((byte) (IsDeleted ? 1 : 0));
		dest.writeString(GlobalTime);
		dest.writeByte((byte) (IsNewRecord ? 1 : 0));
		dest.writeString(Source);
		dest.writeString(UpdatedSource);
		dest.writeInt(MAD);
		dest.writeInt(DeviceClientRelationshipId);
		dest.writeString(HeartRhythm);
		dest.writeString(RestIndicator);
		dest.writeString(addedManually);
		dest.writeLong(MeasurementTimeStamp);
	}

	/**
	 * Android looks up this public static field named CREATOR when unparcelling, so its name and
	 * modifiers must stay as they are.
	 */
	public static final Parcelable.Creator<BPMeasurements> CREATOR = new Parcelable.Creator<BPMeasurements>() {
		@Override
		public BPMeasurements createFromParcel(Parcel in) {
			return new BPMeasurements(in);
		}

		@Override
		public BPMeasurements[] newArray(int size) {
			// Returns an array of the given size with every slot null, for the platform to fill.
			return new BPMeasurements[size];
		}
	};

}
