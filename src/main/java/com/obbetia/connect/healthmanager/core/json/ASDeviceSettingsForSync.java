package com.obbetia.connect.healthmanager.core.json;

/**
 * Element of the asDeviceSettings list of a sync answer. The app keeps no table for it and reads no
 * value of it: the activity-sensor settings it stores come in the asSettings list
 * (ActivitySensorSettings), so this element carries no fields.
 */
public class ASDeviceSettingsForSync {
}
