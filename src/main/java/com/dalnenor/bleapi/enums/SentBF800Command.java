package com.dalnenor.bleapi.enums;

/**
 * The last command sent to a BF800 type scale.
 */
public enum SentBF800Command {
	getScaleStatusForUser
}
