package com.dalnenor.bleapi.events;

/**
 * The current user is not stored on the scale.
 */
public class UserNotFoundOnScale {

	public UserNotFoundOnScale() {
	}
}
