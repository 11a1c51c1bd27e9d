/*
 * Event carrying only the name of the device it refers to.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class GetUnknownMeasurement {

	public String deviceName;

	public GetUnknownMeasurement(String deviceName) {
		this.deviceName = deviceName;
	}
}
