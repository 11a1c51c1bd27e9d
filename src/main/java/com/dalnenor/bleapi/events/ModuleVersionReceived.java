package com.dalnenor.bleapi.events;

/**
 * The scale's module (firmware) version was read.
 */
public class ModuleVersionReceived {

	private final float status;

	public ModuleVersionReceived(float status) {
		this.status = status;
	}

	public float getStatus() {
		return status;
	}
}
