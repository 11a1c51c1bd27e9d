/*
 * Read-only model of a user-validation reply. It holds credential and key data, profile fields,
 * three settings objects, a list of duration settings, sync fields, and several yes/no flags
 * stored as strings. There are no setters: public fields can be written from anywhere, and the
 * rest only from code in this package. Unset strings and objects stay null and numbers stay 0, and
 * the getters return them unchanged.
 */
package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

public class GetValidateUserDetails {

   /**
    * The field has the same name as its type; in declarations within this class, Settings still
    * names the type.
    */
   public Settings Settings;
   String salt;
   String KeyIdentifier;
   String Source;
   String DeviceId;
   int UserId;
   String FirstName;
   String LastName;
   int Gender;
   String DOB;
   int HeightCm;
   /**
    * Height is held in centimetres and, separately, as feet plus inches; nothing here keeps the
    * two consistent.
    */
   int HeightFeet;
   int HeightInch;
   String Email;
   String Password;
   String CreatedDate;
   String UpdatedDate;
   String DeletedDate;
   int RevisionCount;
   /**
    * getDeviceClassDurationSetting returns this same list, so changes made through it change this
    * object.
    */
   public ArrayList<DeviceClassDurationSetting> DeviceClassDurationSetting;
   public GlucoseSettings GlucoseSettings;
   public ActivitySensorSettings ActivitySensorSettings;
   String RecordIdentifier;
   String Duration;
   String GlobalTime;
   int Revision;
   /**
    * These flags are Strings, not booleans, so callers must compare text and handle null.
    */
   String IsDeleted;
   /**
    * Weights are strings too, and must be parsed before any arithmetic.
    */
   String WeightPound;
   String WeightKg;
   String FinalIdentifier;
   String IsValidUser;
   String IsUserExist;
   String IsNewRecord;
   String IsUpdateSiteUser;
   String IsCreateFromIPhone;
   String IsSendMail;
   String Role;
   String UserName;
   String EncryptedPassword;
    /**
     * Stays false unless it is written.
     */
    boolean sendMaxFailedPasswordAttemptEmail;

    public String getSalt() {
        return salt;
    }

    public String getKeyIdentifier() {
        return KeyIdentifier;
    }

    public String getSource() {
        return Source;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public int getUserId() {
        return UserId;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public int getGender() {
        return Gender;
    }

    public String getDOB() {
        return DOB;
    }

    public int getHeightCm() {
        return HeightCm;
    }

    public int getHeightFeet() {
        return HeightFeet;
    }

    public int getHeightInch() {
        return HeightInch;
    }

    public String getEmail() {
        return Email;
    }

    public String getPassword() {
        return Password;
    }

    public String getCreatedDate() {
        return CreatedDate;
    }

    public String getUpdatedDate() {
        return UpdatedDate;
    }

    public String getDeletedDate() {
        return DeletedDate;
    }

    public int getRevisionCount() {
        return RevisionCount;
    }

    public Settings getSettings() {
        return Settings;
    }

    public ArrayList<DeviceClassDurationSetting> getDeviceClassDurationSetting() {
        return DeviceClassDurationSetting;
    }

    public GlucoseSettings getGlucoseSettings() {
        return GlucoseSettings;
    }

    public ActivitySensorSettings getActivitySensorSettings() {
        return ActivitySensorSettings;
    }

    public String getRecordIdentifier() {
        return RecordIdentifier;
    }

    public String getDuration() {
        return Duration;
    }

    public String getGlobalTime() {
        return GlobalTime;
    }

    public int getRevision() {
        return Revision;
    }

    public String getIsDeleted() {
        return IsDeleted;
    }

    public String getWeightPound() {
        return WeightPound;
    }

    public String getWeightKg() {
        return WeightKg;
    }

    public String getFinalIdentifier() {
        return FinalIdentifier;
    }

    public String getIsValidUser() {
        return IsValidUser;
    }

    public String getIsUserExist() {
        return IsUserExist;
    }

    public String getIsNewRecord() {
        return IsNewRecord;
    }

    public String getIsUpdateSiteUser() {
        return IsUpdateSiteUser;
    }

    public String getIsCreateFromIPhone() {
        return IsCreateFromIPhone;
    }

    public String getIsSendMail() {
        return IsSendMail;
    }

    public String getRole() {
        return Role;
    }

    public String getUserName() {
        return UserName;
    }

    public String getEncryptedPassword() {
        return EncryptedPassword;
    }
    /**
     * The lower-case letter after "get" matches the field name.
     */
    public boolean getsendMaxFailedPasswordAttemptEmail() {
        return sendMaxFailedPasswordAttemptEmail;
    }
}
