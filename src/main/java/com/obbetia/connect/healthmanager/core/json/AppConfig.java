package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the AppConfig table: one app setting (Type, Key, Value).
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class AppConfig {
	public int ID;
	public String Type;
	public String Key;
	public String Value;
	public boolean IsDeleted;
}
