/*
 * Plain holder for one point of the temperature graph, with getters and setters and no logic. The
 * Fahrenheit and Celsius values sit side by side, and nothing converts one into the other, so a
 * caller sets both. The remaining fields place the point in time (date and hour, week start and
 * end, month, year) and carry the readings' measurement type.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

/**
 * One point of the temperature graph: average Fahrenheit and Celsius of an hour, day, week,
 * month or year, with the measurement type of the averaged readings.
 */
public class TemperatureGraphData {

    /**
     * Date and the week bounds are strings, while hour, month and year are ints that default to 0
     * until set.
     */
    private String date;
    private int hour;
    private String weekStartDate;
    private String weekEndDate;
    private int month;
    private int year;
    /**
     * Fahrenheit and celsius are independent fields: setting one leaves the other unchanged.
     */
    private double fahrenheit;
    private double celsius;
    private String measurementType;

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

    public double getFahrenheit() {
        return fahrenheit;
    }

    public void setFahrenheit(double fahrenheit) {
        this.fahrenheit = fahrenheit;
    }

    public double getCelsius() {
        return celsius;
    }

    public void setCelsius(double celsius) {
        this.celsius = celsius;
    }

    public void setMeasurementType(String measurementType) {
        this.measurementType = measurementType;
    }
}
