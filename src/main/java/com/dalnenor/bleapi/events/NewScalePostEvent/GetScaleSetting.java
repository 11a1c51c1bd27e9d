/*
 * Event carrying scale settings: a unit value, a body-fat threshold and a detection limit. The
 * constructor takes them as unit, threshold, limit, which is not the order the fields are declared
 * in.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class GetScaleSetting {


    public double bodyFatThreshold;
    public int unit, detectionLimit;

    public GetScaleSetting(int unit, double bodyFatThreshold, int detectionLimit)
    {
        this.bodyFatThreshold = bodyFatThreshold;
        this.unit = unit;
        this.detectionLimit = detectionLimit;
    }


    public double getBodyFatThreshold() {
        return bodyFatThreshold;
    }

    public int getUnit() {
        return unit;
    }

    public int getDetectionLimit() {
        return detectionLimit;
    }
}
