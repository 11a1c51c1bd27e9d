package com.cydezo.healthcoach.overview;

/**
 * Kind of chart GraphView draws; its name is handed to GraphView.setGraphTitle.
 */
public enum GraphTitle {
	WEIGHT, BLOODPRESSURE, PULSEOXIMETER, TEMPERATURE, SLEEP, ACTIVITY
}
