package com.dalnenor.bleapi.events;

/**
 * The scale acknowledged deleting a user; carries the scale status code.
 */
public class UserDeleted {

	private final int status;

	public UserDeleted(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
