package com.obbetia.connect.healthmanager.core.json;

/**
 * Automatic-synchronisation settings of a user (UserSyncSettings table): whether sync runs by itself,
 * and over Wi-Fi and over mobile data.
 */
public class UserSynchronizationSettings {
	private boolean IsAutoSync;
	private boolean Wireless;
	private boolean MobileDataConnection;

	public boolean isIsAutoSync() {
		return IsAutoSync;
	}

	public void setIsAutoSync(boolean value) {
		this.IsAutoSync = value;
	}

	public boolean isWireless() {
		return Wireless;
	}

	public void setWireless(boolean value) {
		this.Wireless = value;
	}

	public boolean isMobileDataConnection() {
		return MobileDataConnection;
	}

	public void setMobileDataConnection(boolean value) {
		this.MobileDataConnection = value;
	}

}
