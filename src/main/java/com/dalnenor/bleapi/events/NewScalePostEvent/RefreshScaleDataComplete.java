package com.dalnenor.bleapi.events.NewScalePostEvent;

/**
 * The scale data shown was refreshed.
 */
public class RefreshScaleDataComplete {

	public RefreshScaleDataComplete() {
	}
}
