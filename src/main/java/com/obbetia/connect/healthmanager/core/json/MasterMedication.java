package com.obbetia.connect.healthmanager.core.json;

/**
 * Element of the medicationsMaster list of a sync answer. The app keeps no table for it and reads no
 * value of it (the user's own medications come in the medication list), so it carries no fields.
 */
public class MasterMedication {
}
