package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the Devices table: a device model the app supports.
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class Devices {
	public int DeviceID;
	public int DeviceClassId;
	public String DeviceName;
	public int NoOfSupportedUsers;
	public int Sequence;
	public String CreatedDate;
	public boolean ShowDevice;
	public String Unit;
	public boolean IsDeleted;
}
