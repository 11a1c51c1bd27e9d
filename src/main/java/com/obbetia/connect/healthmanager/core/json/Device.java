package com.obbetia.connect.healthmanager.core.json;

import java.io.Serializable;

/**
 * A device model from the Devices table: its id, device class, name and unit. Screens hand it on in
 * Intents and Bundles as a Serializable.
 */
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;
	private int DeviceId;
	private int DeviceClassId;
	private String DeviceName;
	private String DeviceUnit;

	public int getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(int value) {
		this.DeviceId = value;
	}

	public void setDeviceClassId(int value) {
		this.DeviceClassId = value;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String value) {
		this.DeviceName = value;
	}

	public void setDeviceUnit(String value) {
		this.DeviceUnit = value;
	}

}
