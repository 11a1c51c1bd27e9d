package com.dalnenor.bleapi.events;

/**
 * The scale acknowledged updating a user; carries the scale status code.
 */
public class UserUpdated {

	private final int status;

	public UserUpdated(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
