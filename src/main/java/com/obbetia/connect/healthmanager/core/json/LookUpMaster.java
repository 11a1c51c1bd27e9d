package com.obbetia.connect.healthmanager.core.json;

/**
 * A row of the LookUpMaster table: one list of lookup values (such as dose units).
 * Filled by Gson from the sync answer (JSON keys = field names = columns of the table); the
 * synchronisation writes it back into its table.
 */
public class LookUpMaster {
	public int LookupMasterId;
	public String Name;
	public boolean IsDeleted;
}
