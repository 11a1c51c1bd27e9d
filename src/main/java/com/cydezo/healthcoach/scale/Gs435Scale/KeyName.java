/*
 * Declares package-private string keys for the scale device name and for user attributes: index,
 * initials, gender, date of birth, height and activity level.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

/**
 * Constant class.
 */
class KeyName {

    @SuppressWarnings("unused")
    private static final String TAG = "KeyName";

    public static final String deviceName = "deviceName";
    public static final String UserIndex = "UserIndex";

    public static final String UserInitial = "UserInitial";
    public static final String Gender = "Gender";
    public static final String DOB = "DateOfBirth";
    public static final String Height = "Height";
    public static final String ActivityLevel = "ActivityLevel";
}
