package com.dalnenor.bleapi.events.NewScalePostEvent;

/**
 * The scale information (revisions, PIN status) was read.
 */
public class GetScaleInfo {

	public GetScaleInfo() {
	}
}
