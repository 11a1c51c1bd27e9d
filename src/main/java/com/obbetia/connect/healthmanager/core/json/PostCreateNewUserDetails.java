package com.obbetia.connect.healthmanager.core.json;

import java.util.ArrayList;

/**
 * Answer of the PostCreateNewUser web call (JSON keys = field names, as in GetValidateUserDetails).
 * A null FinalIdentifier means the account was not created or the credentials were wrong;
 * IsUserExist is the text "true" when the e-mail address is taken; sendMaxFailedPasswordAttemptEmail
 * is true when the account is blocked.
 */
public class PostCreateNewUserDetails {
	private Settings Settings;
	private GlucoseSettings GlucoseSettings;
	private ActivitySensorSettings ActivitySensorSettings;
	private ArrayList<DeviceClassDurationSetting> DeviceClassDurationSetting;
	private String salt;
	private String Source;
	private String DeviceId;
	private String FirstName;
	private String LastName;
	private int Gender;
	private int HeightCm;
	private int HeightFeet;
	private int HeightInch;
	private String Email;
	private String GlobalTime;
	private int Revision;
	private String FinalIdentifier;
	private String IsUserExist;
	private String EncryptedPassword;
	private boolean sendMaxFailedPasswordAttemptEmail;

	public Settings getSettings() {
		return Settings;
	}

	public GlucoseSettings getGlucoseSettings() {
		return GlucoseSettings;
	}

	public ActivitySensorSettings getActivitySensorSettings() {
		return ActivitySensorSettings;
	}

	public String getSalt() {
		return salt;
	}

	public String getSource() {
		return Source;
	}

	public String getDeviceId() {
		return DeviceId;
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

	public String getGlobalTime() {
		return GlobalTime;
	}

	public int getRevision() {
		return Revision;
	}

	public String getFinalIdentifier() {
		return FinalIdentifier;
	}

	public String getIsUserExist() {
		return IsUserExist;
	}

	public String getEncryptedPassword() {
		return EncryptedPassword;
	}

	public boolean getsendMaxFailedPasswordAttemptEmail() {
		return sendMaxFailedPasswordAttemptEmail;
	}

	public ArrayList<DeviceClassDurationSetting> getDeviceClassDurationSetting() {
		return DeviceClassDurationSetting;
	}
}
