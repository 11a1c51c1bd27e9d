/*
 * Plain mutable holder with no logic: each field has a getter and a setter, and nothing checks or
 * links them. A field that the filling query does not set keeps its Java default, so an unset
 * number reads as 0 and an unset string as null, the same as a stored 0 or null.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

/**
 * One point of a measurement graph, filled by the data helpers from a measurement or average row.
 * Which fields are set depends on the query: a value or the blood-pressure triple, and the date, hour,
 * week, month or year that the point stands for.
 */
public class GraphData {

    private double value;
    private String date;
    /**
     * Hour 0 is both the default and a value a setter can store, so a point for hour 0 looks the
     * same as a point with no hour.
     */
    private int hour;
    /**
     * The week start and end strings are set by separate calls; nothing here checks that both are
     * set or that start comes before end.
     */
    private String weekStartDate;
    private String weekEndDate;
    private int month;
    private int year;
    /**
     * Systolic, diastolic and pulse are independent doubles; on a point where only value is set,
     * all three stay 0.0.
     */
    private double systolic;
    private double diastolic;
    private double pulse;
    private int dayDuration;
    private int sleepMasterId;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getWeekStartDate() {
        return weekStartDate;
    }

    public void setWeekStartDate(String weekStartDate) {
        this.weekStartDate = weekStartDate;
    }

    public String getWeekEndDate() {
        return weekEndDate;
    }

    public void setWeekEndDate(String weekEndDate) {
        this.weekEndDate = weekEndDate;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public double getSystolic() {
        return systolic;
    }

    public void setSystolic(double systolic) {
        this.systolic = systolic;
    }

    public double getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(double diastolic) {
        this.diastolic = diastolic;
    }

    public double getPulse() {
        return pulse;
    }

    public void setPulse(double pulse) {
        this.pulse = pulse;
    }

    public int getDayDuration() {
        return dayDuration;
    }

    public void setDayDuration(int dayDuration) {
        this.dayDuration = dayDuration;
    }

    public int getSleepMasterId() {
        return sleepMasterId;
    }

    public void setSleepMasterId(int sleepMasterId) {
        this.sleepMasterId = sleepMasterId;
    }
}
