/*
 * Holds a login reply's message, user status and access token; the USER_ constants are the status
 * strings to compare getUserStatus against.
 */
package com.obbetia.connect.healthmanager.core.json;

public class AccessToken
{
	private String Message;
	public static final String USER_VALID = "Valid";
	/**
	 * String equality is case-sensitive, so comparisons must use the exact casing of these
	 * constants, such as "InValid".
	 */
	public static final String USER_INVALID = "InValid";
	public static final String USER_LOCKED = "Locked";
	public static final String USER_DELETED = "Deleted";
	private String UserStatus;
	private String AccessToken;

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public String getUserStatus() {
		return UserStatus;
	}

	public void setUserStatus(String userStatus) {
		UserStatus = userStatus;
	}

	public String getAccessToken() {
		return AccessToken;
	}

	public void setAccessToken(String accessToken) {
		AccessToken = accessToken;
	}
}
