package com.dalnenor.bleapi.events;

/**
 * The scale sent the user information of the current user: initials, birth date [year, month
 * (0-11), day], height in cm, gender, activity level and the scale's status code.
 */
public class UserInfoReceived {

	private String initial;
	private int[] birthDate;
	private int height;
	private char gender;
	private int activityIndex;
	private int status;

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public int[] getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(int[] birthDate) {
		this.birthDate = birthDate;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public char getGender() {
		return gender;
	}

	public void setGender(char gender) {
		this.gender = gender;
	}

	public int getActivityIndex() {
		return activityIndex;
	}

	public void setActivityIndex(int activityIndex) {
		this.activityIndex = activityIndex;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
