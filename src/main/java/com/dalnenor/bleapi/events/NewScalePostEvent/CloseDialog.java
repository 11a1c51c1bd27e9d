/*
 * Event to close a dialog; the no-argument constructor leaves isForScaleData false.
 */
package com.dalnenor.bleapi.events.NewScalePostEvent;

public class CloseDialog {
	
	boolean isForScaleData = false;
	
	public CloseDialog(){}
	
	
	public boolean isForScaleData() {
		return isForScaleData;
	}
	
	public CloseDialog(boolean isForScaleData){
		
		this.isForScaleData = isForScaleData;
	}
}
