/*
 * Holds one plotted point: label strings, a colour, float screen coordinates and optional
 * sleep-type text, all public and mutable.
 */
package com.cydezo.healthcoach.temperature;

public class GraphViewDataPoint {
    public String xValue;
    public String yValue;
    public int pointColor;

    public float xPoint;
    public float yPoint;
    /**
     * Both default to empty strings, but the constructor overwrites sleepType with whatever it is
     * given, and sleepTypeVal is never set here.
     */
    public String sleepType = "";
    public String sleepTypeVal = "";



    public GraphViewDataPoint(String xValue, String yValue, float xPoint, float yPoint, int pointColor, String sleepType) {
        this.xValue = xValue;
        this.yValue = yValue;
        this.xPoint = xPoint;
        this.yPoint = yPoint;
        this.pointColor = pointColor;
        this.sleepType = sleepType;
    }
}
