package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the LegalInformation table: the disclaimer or imprint (Type) in one language (Info holds
 * HTML).
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class LegalInformation {
	public int ID;
	public String Type;
	public String Culture;
	public String Info;
	public String CreatedDate;
	public boolean IsDeleted;
}
