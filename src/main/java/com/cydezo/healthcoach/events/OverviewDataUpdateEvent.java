/*
 * A plain event object that carries ten independent boolean flags, each saying whether one kind of
 * overview data or setting has changed. Every flag has a matching getter and setter, and no flag
 * depends on another. A sender creates the event, sets the flags that apply and passes it on, and
 * a receiver reads only the flags it cares about. Flags never reset themselves, so a single
 * instance keeps whatever was last set.
 */
package com.cydezo.healthcoach.events;

/**
 * Instances hold no data beyond the flags, so two events with the same flag values carry the same
 * information.
 */
public class OverviewDataUpdateEvent {

    /**
     * Every flag starts false, so a newly built event reports nothing as updated until a setter is
     * called.
     */
    private boolean scaleDataUpdated =false;

    private boolean bloodPressureDataUpdated =false;

    private boolean glucoseDataUpdated =false;

    private boolean settingsUpdated =false;

    private boolean activityDataUpdated =false;

    private boolean sleepDataUpdated =false;

    /**
     * Kept apart from settingsUpdated, so a receiver can tell a glucose settings change from a
     * general settings change.
     */
    private boolean glucoseSettingsUpdated=false;

    private boolean pulseOxiDataUpdated =false;

    private boolean pulseDataUpdated =false;

    /**
     * Unlike the other flags, its setter is declared before its getter; the order has no effect on
     * behaviour.
     */
    private boolean temperatureDataUpdated =false;

    public boolean isPulseDataUpdated() {
        return pulseDataUpdated;
    }

    public void setPulseDataUpdated(boolean pulseDataUpdated) {
        this.pulseDataUpdated = pulseDataUpdated;
    }

    public boolean isGlucoseSettingsUpdated() {
        return glucoseSettingsUpdated;
    }

    public void setGlucoseSettingsUpdated(boolean glucoseSettingsUpdated) {
        this.glucoseSettingsUpdated = glucoseSettingsUpdated;
    }

    public boolean isActivityDataUpdated() {
        return activityDataUpdated;
    }

    public void setActivityDataUpdated(boolean activityDataUpdated) {
        this.activityDataUpdated = activityDataUpdated;
    }


    public boolean isScaleDataUpdated() {
        return scaleDataUpdated;
    }

    public void setScaleDataUpdated(boolean scaleDataUpdated) {
        this.scaleDataUpdated = scaleDataUpdated;
    }

    public boolean isBloodPressureDataUpdated() {
        return bloodPressureDataUpdated;
    }

    public void setBloodPressureDataUpdated(boolean bloodPressureDataUpdated) {
        this.bloodPressureDataUpdated = bloodPressureDataUpdated;
    }

    public boolean isGlucoseDataUpdated() {
        return glucoseDataUpdated;
    }

    public void setGlucoseDataUpdated(boolean glucoseDataUpdated) {
        this.glucoseDataUpdated = glucoseDataUpdated;
    }

    public boolean isSettingsUpdated() {
        return settingsUpdated;
    }

    public void setSettingsUpdated(boolean settingsUpdated) {
        this.settingsUpdated = settingsUpdated;
    }

    public boolean isSleepDataUpdated() {
        return sleepDataUpdated;
    }

    public void setSleepDataUpdated(boolean sleepDataUpdated) {
        this.sleepDataUpdated = sleepDataUpdated;
    }

    public boolean isPulseOxiDataUpdated() {
        return pulseOxiDataUpdated;
    }

    public void setPulseOxiDataUpdated(boolean pulseOxiDataUpdated) {
        this.pulseOxiDataUpdated = pulseOxiDataUpdated;
    }

    public void setTemperatureDataUpdated(boolean temperatureDataUpdated) {
        this.temperatureDataUpdated = temperatureDataUpdated;
    }

    public boolean isTemperatureDataUpdated() {
        return temperatureDataUpdated;
    }

}
