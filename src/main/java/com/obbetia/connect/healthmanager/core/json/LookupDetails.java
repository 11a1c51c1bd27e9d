package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the LookupDetails table: one value of a lookup list in one language, with its display
 * text.
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class LookupDetails {
	public int LookupDetailsId;
	public int LookupMasterId;
	public String Value;
	public String DisplayText;
	public String Culture;
	public boolean IsDeleted;
}
