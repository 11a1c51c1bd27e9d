package com.dalnenor.bleapi.interfaces;

import java.util.Map;

/**
 * Activity sensor (AS80) events: history transfer progress and results, and write confirmations.
 */
public interface BleActivitySensorCallBacks {

	void onStartReadingSleepData();

	void onStopReadingSleepData();

	/**
	 * Progress of the sleep history transfer in percent.
	 */
	void onUpdateSleepDataTransferDetails(float progress);

	void didGetSleepMeasurements(Map<String, Map<String, Integer>> sleepMeasurements);

	void didGetStepData(byte[][] stepData);

	void didSettingWrittenSuccessfully();

	void didGetActivityDataForToday(byte[] data, int noOfSteps, int noOfSleep);

	void didAlarmSetSuccessfully();
}
