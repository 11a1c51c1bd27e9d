package com.dalnenor.bleapi.events;

/**
 * The users list was read from the scale; carries the number of users.
 */
public class GetUsersList {

	private final int userCount;

	public GetUsersList(int userCount) {
		this.userCount = userCount;
	}

	public int getUserCount() {
		return userCount;
	}
}
