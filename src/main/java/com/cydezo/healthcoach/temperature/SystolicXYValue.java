/*
 * Plain holder for one systolic point as a float x and y pair, assigned once by the constructor.
 */
package com.cydezo.healthcoach.temperature;

public class SystolicXYValue {
    public float systolicXValue;
    public float systolicYValue;

    public SystolicXYValue(float systolicXValue, float systolicYValue){
        this.systolicXValue=systolicXValue;
        this.systolicYValue=systolicYValue;
    }
}
