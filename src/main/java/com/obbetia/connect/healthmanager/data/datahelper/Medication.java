/*
 * Mutable holder that carries a medication between screens, with getters and setters only and no
 * checks. It implements Serializable, so every field is written when an instance is serialized,
 * the checked flag included. Each field is a primitive or a String, so serialization needs no
 * extra code.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import java.io.Serializable;

/**
 * A medication as the measurement screens list and link it: a row of the Medication table, with the
 * dose of its MeasurementMedicationRef link and the selection flag of the list it is shown in.
 */
public class Medication implements Serializable {

    /**
     * Fixed version id. Without it Java derives one from the shape of the class, and a field
     * change would make instances serialized before the change fail to read back with
     * InvalidClassException. Keep it at 1 for compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private int medicationId;
    private String medicationName;
    /**
     * Strength and doseValue default to 0.0 and their unit strings to null, so a 0 amount with a
     * null unit is what an unset pair looks like.
     */
    private double strength;
    private String strengthUnit;
    private double doseValue;
    private String doseUnit;
    private String howTaken;
    private String howOftenTaken;
    private String reasonForTaking;
    private String note;
    private String source;
    /**
     * Defaults to false, so a new instance starts unselected; it is serialized along with the data
     * fields.
     */
    private boolean checked;

    public int getMedicationId() {
        return medicationId;
    }

    public void setMedicationId(int medicationId) {
        this.medicationId = medicationId;
    }

    public String getMedicationName() {
        return medicationName;
    }

    public void setMedicationName(String medicationName) {
        this.medicationName = medicationName;
    }

    public double getStrength() {
        return strength;
    }

    public void setStrength(double strength) {
        this.strength = strength;
    }

    public String getStrengthUnit() {
        return strengthUnit;
    }

    public void setStrengthUnit(String strengthUnit) {
        this.strengthUnit = strengthUnit;
    }

    public double getDoseValue() {
        return doseValue;
    }

    public void setDoseValue(double doseValue) {
        this.doseValue = doseValue;
    }

    public String getDoseUnit() {
        return doseUnit;
    }

    public void setDoseUnit(String doseUnit) {
        this.doseUnit = doseUnit;
    }

    public String getHowTaken() {
        return howTaken;
    }

    public void setHowTaken(String howTaken) {
        this.howTaken = howTaken;
    }

    public String getHowOftenTaken() {
        return howOftenTaken;
    }

    public void setHowOftenTaken(String howOftenTaken) {
        this.howOftenTaken = howOftenTaken;
    }

    public String getReasonForTaking() {
        return reasonForTaking;
    }

    public void setReasonForTaking(String reasonForTaking) {
        this.reasonForTaking = reasonForTaking;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
