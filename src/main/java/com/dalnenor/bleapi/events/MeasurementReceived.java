/*
 * Event holding either a map of user info values keyed by string or an integer timestamp. Each
 * constructor sets one of them and leaves the other at its default, an empty map or 0.
 */
package com.dalnenor.bleapi.events;

import java.util.HashMap;

public class MeasurementReceived {

	HashMap<String, Integer> userInfo  = new HashMap<String, Integer>();
	int timeStamp = 0;
	
	public MeasurementReceived(){
		
	}
	
	public MeasurementReceived(HashMap<String, Integer> userInfo){
	
		this.userInfo = userInfo;
	}
	
	public HashMap<String, Integer> getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(HashMap<String, Integer> userInfo) {
		this.userInfo = userInfo;
	}
	
	public MeasurementReceived(int timeStampVal){
		this.timeStamp = timeStampVal;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}
}
