/*
 * Event carrying a create-user response: user index, consent code, response value and device name,
 * all set by the constructor.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class CreateNewUserResponse {

	public int userIndex, consentCode, responseValue;
	public String deviceName;

	public CreateNewUserResponse(int userIndex, int consentCode,int responseValue, String deviceName) {
		this.userIndex = userIndex;
		this.consentCode = consentCode;
		this.responseValue = responseValue;
		this.deviceName = deviceName;
	}
}
