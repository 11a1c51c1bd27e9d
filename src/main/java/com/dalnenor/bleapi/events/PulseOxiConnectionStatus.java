/*
 * Event holding one connection flag, set in the constructor and read through its getter.
 */
package com.dalnenor.bleapi.events;

public class PulseOxiConnectionStatus {

	private boolean mConnectionStatus;
	
	public PulseOxiConnectionStatus(boolean connectionStatus){
		
		this.mConnectionStatus = connectionStatus;
	}
	
	public boolean getPulseOxiConnectionStatus(){
		return mConnectionStatus;
	}
	
	
}
