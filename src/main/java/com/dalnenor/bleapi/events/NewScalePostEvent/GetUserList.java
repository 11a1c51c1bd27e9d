/*
 * Event carrying a user list as raw byte arrays, the isUserExitOnScale and isAppUser flags, and a
 * device name. The constructor takes isUserExitOnScale first, before the list, which is not the
 * order the fields are declared in. The list is stored as the caller passed it, and the setters
 * can replace the list or the flag later.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

import java.util.ArrayList;

public class GetUserList {

	public ArrayList<byte[]> userArrayList = null;
	public boolean isUserExitOnScale = false;
	public boolean isAppUser;
	public String deviceName;


	public boolean isAppUser() {
		return isAppUser;
	}


	public GetUserList(boolean isUserExitOnScale, ArrayList<byte[]> userArrayList, boolean isAppUser, String deviceName) {

		this.userArrayList = userArrayList;
		this.isUserExitOnScale = isUserExitOnScale;
		this.isAppUser = isAppUser;
		this.deviceName = deviceName;
	}
	public ArrayList<byte[]> getUserArrayList() {


		return userArrayList;
	}


	public void setUserArrayList(ArrayList<byte[]> userArrayList) {
		this.userArrayList = userArrayList;
	}


	public boolean isUserExitOnScale() {
		return isUserExitOnScale;
	}


	public void setUserExitOnScale(boolean isUserExitOnScale) {
		this.isUserExitOnScale = isUserExitOnScale;
	}

}
