/*
 * Holds a device's name, list position and visibility flag. getViewType maps the name to one of
 * seven view-type constants, and compareTo orders instances by index for list sorting.
 */
package com.cydezo.util;

public class DeviceClass implements Comparable<DeviceClass>{
	public static final int WEIGHT = 0;
	public static final int BLOODPRESSURE = 1;
	public static final int BLOODGLUCOSE = 2;
	public static final int ACTIVITY = 3;
	public static final int SLEEP = 4;
	public static final int PULSE = 5;
	public static final int TEMPERATURE= 6;
	
	private String name;
	private int index;
	private boolean showDevice;
	
	public boolean isShowDevice() {
		return showDevice;
	}
	public void setShowDevice(boolean showDevice) {
		this.showDevice = showDevice;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setIndex(int index){
		this.index = index;
	}
	public int getIndex(){
		return index;
	}
	/**
	 * Exact, case-sensitive name match: "BloodGlucose" gives 2, "Scale" gives WEIGHT 0, and any
	 * other name gives -1. A null name throws NullPointerException.
	 */
	public int getViewType(){
		if (name.equals("Scale"))
			return WEIGHT;
		else if (name.equals("BloodPressure"))
			return BLOODPRESSURE;
		else if (name.equals("BloodGlucose"))
			return BLOODGLUCOSE;
		else if (name.equals("Activity"))
			return ACTIVITY;
		else if (name.equals("Sleep"))
			return SLEEP;
		else if (name.equals("PulseOximeter"))
			return PULSE;
		else if (name.equals("Temperature"))
			return TEMPERATURE;
		
		return -1;
	}
	
	
	// Comparator for sorting the list 
    public int compareTo(DeviceClass dc) { 
        // Sorts ascending by index: index 2 against 5 gives -3, so the device with index 2 comes
        // first.
        return this.index - dc.index;
    
	}
	
}
