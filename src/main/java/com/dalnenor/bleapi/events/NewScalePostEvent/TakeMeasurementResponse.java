/*
 * Event wrapping one integer response value, fixed at construction and read through its getter.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class TakeMeasurementResponse {

    int responseValue;

    public int getResponseValue() {
        return responseValue;
    }

    public TakeMeasurementResponse(int responseValue){
        this.responseValue = responseValue;
    }
}
