package com.dalnenor.bleapi.events;

/**
 * The scale's clock was read; carries its time stamp.
 */
public class ReceivedRemoteTimeStamp {

	private final long timeStamp;

	public ReceivedRemoteTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
