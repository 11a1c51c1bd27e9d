package com.dalnenor.bleapi.events;

/**
 * The scale acknowledged creating a user; carries the scale status code.
 */
public class UserCreated {

	private final int status;

	public UserCreated(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
