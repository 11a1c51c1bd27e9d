package com.dalnenor.bleapi.events.NewScalePostEvent;

/**
 * The user data was written to the scale.
 */
public class WriteUserDataSuccess {

	public WriteUserDataSuccess() {
	}
}
