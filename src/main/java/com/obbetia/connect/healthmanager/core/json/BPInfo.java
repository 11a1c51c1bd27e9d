package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the BPInfo table: the blood-pressure information page in one language (Info holds HTML).
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class BPInfo {
	public int ID;
	public String Info;
	public String Culture;
	public String CreatedDate;
	public boolean IsDeleted;
}
