package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the ObbetiaDevices table: a Bluetooth device name the app recognises, with its device class.
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class ObbetiaDevices {
	public int ID;
	public int DeviceClass;
	public String DeviceCategory;
	public String DeviceName;
	public String CreatedDate;
	public boolean IsDeleted;
	public String GlobalTime;
	public boolean IsNewRecord;
	public String Source;
	public String UpdatedSource;
}
