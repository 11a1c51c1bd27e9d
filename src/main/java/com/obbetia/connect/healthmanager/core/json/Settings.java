package com.obbetia.connect.healthmanager.core.json;

/**
 * System settings of a user: a row of the Settings table, and the Settings object of the login and
 * registration answers (JSON keys = field names). DateFormat is a Java date pattern, TimeFormat
 * "12-hours" or "24-hours", MetricFormat "Metric" or "Imperial", Language a tag such as "en-GB".
 */
public class Settings {
	private int UserId;
	private String DateFormat;
	private String TimeFormat;
	private String MetricFormat;
	private String Language;
	private int FirstDayOfWeek;
	private String Version;
	private String CreatedDate;
	private String UpdatedDate;
	private int Revision;
	private String DeletedDate;
	private boolean IsDeleted;
	private String GlobalTime;
	private boolean IsNewRecord;
	private String Source;
	private String UpdatedSource;

	public String getDateFormat() {
		return DateFormat;
	}

	public void setDateFormat(String value) {
		this.DateFormat = value;
	}

	public String getTimeFormat() {
		return TimeFormat;
	}

	public void setTimeFormat(String value) {
		this.TimeFormat = value;
	}

	public String getMetricFormat() {
		return MetricFormat;
	}

	public void setMetricFormat(String value) {
		this.MetricFormat = value;
	}

	public String getLanguage() {
		return Language;
	}

	public void setLanguage(String value) {
		this.Language = value;
	}

	public String getVersion() {
		return Version;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getUpdatedDate() {
		return UpdatedDate;
	}

	public int getRevision() {
		return Revision;
	}

	public String getDeletedDate() {
		return DeletedDate;
	}

	public boolean getIsDeleted() {
		return IsDeleted;
	}

	public String getGlobalTime() {
		return GlobalTime;
	}

	public boolean getIsNewRecord() {
		return IsNewRecord;
	}

	public String getSource() {
		return Source;
	}

}
