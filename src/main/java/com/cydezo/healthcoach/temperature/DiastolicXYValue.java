/*
 * Plain holder for one diastolic point as a float x and y pair, assigned once by the constructor.
 */
package com.cydezo.healthcoach.temperature;

public class DiastolicXYValue {
    public float diastolicXValue;
    public float diastolicYValue;

    public DiastolicXYValue(float diastolicXValue, float diastolicYValue){
        this.diastolicXValue=diastolicXValue;
        this.diastolicYValue=diastolicYValue;
    }
}
