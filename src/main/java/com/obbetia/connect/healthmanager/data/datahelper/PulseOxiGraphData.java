package com.obbetia.connect.healthmanager.data.datahelper;

/**
 * One point of the pulse oximeter graph: average pulse and SpO2 of a day, week, month or year.
 * dayDuration is 0: pulse oximeter averages are not split by part of the day.
 */
public class PulseOxiGraphData {

    private String date;
    private String weekStartDate;
    private String weekEndDate;
    private int month;
    private int year;
    private int pulse;
    private int spo2;
    private int dayDuration;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setWeekStartDate(String weekStartDate) {
        this.weekStartDate = weekStartDate;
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

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public int getSpo2() {
        return spo2;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public int getDayDuration() {
        return dayDuration;
    }
}
