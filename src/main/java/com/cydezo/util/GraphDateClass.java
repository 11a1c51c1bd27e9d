package com.cydezo.util;

/**
 * One tab of a graph: the period from startDate to endDate (both "yyyy-MM-dd", inclusive) and the
 * text shown on the tab.
 */
public class GraphDateClass {
	private String startDate;
	private String endDate;
	private String showDate;

	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getShowDate() {
		return showDate;
	}
	public void setShowDate(String showDate) {
		this.showDate = showDate;
	}
}
