/*
 * Holds one device client's record: identifiers, profile values such as birth date, gender, height
 * and activity level, sync fields such as revision, change increment and timestamps, the latest
 * weight and body-fat values, and two selection flags. Most accessors read or write their field
 * directly. getUpdatedDate and getGlobalTime instead overwrite their field with the current time
 * on every call and return that. compareTo looks only at isSelected, so sorting a list moves
 * selected entries to the front. String fields start as "", and the others at their type defaults.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceClientDetails implements Comparable<DeviceClientDetails>{
	private int ID;
	 private int DatabaseChangeIncrement;
	 private int UserId;
	 /**
	  * Because strings start as an empty string, getters return "" rather than null unless a
	  * setter is passed null.
	  */
	 private String Initial = "";
	 private String Source = "";
	 private String UpdatedSource = "";
	 private String DeviceClientRelationshipSource = "";
	 private String DOB = "";
	 private int Gender;
	 private int Height;
	 private int ActivityLevel;
	 private int UserIndex;
	 private int ConsentCode;
	 private int Status;
	 private String CreatedDate = "";
	 private String UpdatedDate = "";
	 private String GlobalTime = "";
	 private String LastWeightBFTime = "";
	 private String DeletedDate = "";
	 /**
	  * OldUUID and UUID are separate longs; setting one leaves the other unchanged.
	  */
	 private long OldUUID;
	 private int Revision;
	 private int DeviceClientRelationshipID;
	 private long UUID;
	 private boolean OfflineUser;
	 private boolean IsDeleted;
	 private boolean IsNewRecord;
	 private boolean IsMeasurementExists;
	 private double Weight;
	 private double BF;
	 /**
	  * isSelected drives compareTo; checked is a separate flag that sorting ignores.
	  */
	 private boolean isSelected;
	 private boolean checked;



	 public int getDatabaseChangeIncrement() {
			return DatabaseChangeIncrement;
		}

		public void setDatabaseChangeIncrement(int DatabaseChangeIncrement) {
			this.DatabaseChangeIncrement = DatabaseChangeIncrement;
		}

	 public int getConsentCode() {
			return ConsentCode;
		}

		public void setConsentCode(int ConsentCode) {
			this.ConsentCode = ConsentCode;
		}

		public int getUserIndex() {
			return UserIndex;
		}

		public void setUserIndex(int UserIndex) {
			this.UserIndex = UserIndex;
		}

		public int getActivityLevel() {
			return ActivityLevel;
		}

		public void setActivityLevel(int ActivityLevel) {
			this.ActivityLevel = ActivityLevel;
		}

		public int getHeight() {
			return Height;
		}

		public void setHeight(int Height) {
			this.Height = Height;
		}

		public int getGender() {
			return Gender;
		}

		public void setGender(int Gender) {
			this.Gender = Gender;
		}

	 public int getDeviceClientRelationshipId() {
		return DeviceClientRelationshipID;
	}

	public void setDeviceClientRelationshipId(int DeviceClientRelationshipId) {
		this.DeviceClientRelationshipID = DeviceClientRelationshipId;
	}
	public int getStatus() {
		return Status;
	}

	public void setStatus(int Status) {
		this.Status = Status;
	}
	 public int getId() {
			return ID;
		}

		public void setId(int ID) {
			this.ID = ID;
		}
	 public long getOldUuid() {
			return OldUUID;
		}

		public void setOldUuid(long OldUUID) {
			this.OldUUID = OldUUID;
		}
		 public int getRevision() {
				return Revision;
			}

			public void setRevision(int Revision) {
				this.Revision = Revision;
			}

	 public int getUserId() {
			return UserId;
		}

		public void setUserId(int userId) {
			this.UserId = userId;
		}

	 /**
	  * Capitalized name, unlike the other is-prefixed accessors in this class.
	  */
	 public boolean IsSelected() {
			return isSelected;
		}

		public void setIsSelected(boolean IsSelected) {
			this.isSelected = IsSelected;
		}


		public String getInitial() {
			return Initial;
		}

		public void setInitial(String Initial) {
			this.Initial = Initial;
		}
		public String getSource() {
			return Source;
		}

		public void setSource(String Source) {
			this.Source = Source;
		}
		public String getUpdatedSource() {
			return UpdatedSource;
		}

		public void setUpdatedSource(String UpdatedSource) {
			this.UpdatedSource = UpdatedSource;
		}
		public String getDeviceClientRelationshipSource() {
			return DeviceClientRelationshipSource;
		}

		public void setDeviceClientRelationshipSource(String DeviceClientRelationshipSource) {
			this.DeviceClientRelationshipSource = DeviceClientRelationshipSource;
		}
		public String getDob() {
			return DOB;
		}

		public void setDob(String dob) {
			this.DOB = dob;
		}
		public String getCreatedDate() {
			return CreatedDate;
		}

		public void setCreatedDate(String CreatedDate) {
			this.CreatedDate = CreatedDate;
		}

		/**
		 * Whatever setUpdatedDate stored is replaced on each call by the current local time in
		 * yyyy-MM-dd HH:mm:ss form, for example today's date followed by 14:05:09.
		 */
		public String getUpdatedDate() {
			Date content = new Date();
        	// Locale.getDefault decides the digits and symbols, so the formatted text can differ
        	// between devices.
        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        	setUpdatedDate(format.format(content));
			return UpdatedDate;
		}

		public void setUpdatedDate(String UpdatedDate) {
			this.UpdatedDate = UpdatedDate;
		}
		/**
		 * Like getUpdatedDate, this replaces the stored value on each call, here with the current
		 * UTC time including milliseconds, in yyyy-MM-dd'T'HH:mm:ss.SSS form.
		 */
		public String getGlobalTime() {
			Date content = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.getDefault());
			// Without this zone, the formatter would use the device's default zone.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
        	setGlobalTime(format.format(content));
			return GlobalTime;
		}

		public void setGlobalTime(String pGlobalTime) {
			this.GlobalTime = pGlobalTime;
		}
	 public String getLastWeightBfTime() {
			return LastWeightBFTime;
		}

		public void setLastWeightBfTime(String LastWeightBFTime) {
			this.LastWeightBFTime = LastWeightBFTime;
		}
	 public String getDeletedDate() {
			return DeletedDate;
		}

		public void setDeletedDate(String DeletedDate) {
			this.DeletedDate = DeletedDate;
		}

	 public long getUuid() {
		return UUID;
	}

	public void setUuid(long UUID) {
		this.UUID = UUID;
	}public boolean isOfflineUser() {
		return OfflineUser;
	}

	public void setOfflineUser(boolean OfflineUser) {
		this.OfflineUser = OfflineUser;
	}
	public boolean isDeleted() {
		return IsDeleted;
	}

	public void setDeleted(boolean IsDeleted) {
		this.IsDeleted = IsDeleted;
	}

	public boolean isNewRecord() {
		return IsNewRecord;
	}

	public void setNewRecord(boolean isNewRecord) {
		this.IsNewRecord = isNewRecord;
	}public boolean isMeasurementExists() {
		return IsMeasurementExists;
	}

	public void setMeasurementExists(boolean isMeasurementExists) {
		this.IsMeasurementExists = isMeasurementExists;
	}
	public double getWeight() {
		return Weight;
	}

	public void setWeight(double weight) {
		this.Weight = weight;
	}
	public double getBf() {
		return BF;
	}

	public void setBf(double bf) {
		this.BF = bf;
	}
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean isChecked) {
		this.checked = isChecked;
	}
	// Sorts selected entries before unselected ones.
	@Override
	public int compareTo(DeviceClientDetails another) {
		// Example: if this is selected and another is not, the result is 0 - 1 = -1, so this comes
		// first. Equal flags give 0, and Collections.sort, being stable, keeps those entries in
		// their existing order.
		int f_comp = 0;
		int s_comp = 0;

		// another must not be null, because its flag is read directly.
		if(another.IsSelected())
			f_comp = 1;

		if(this.IsSelected())
			s_comp = 1;
    // Decending order
		return f_comp - s_comp;
	}



}
