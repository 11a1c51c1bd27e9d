package com.dalnenor.bleapi.enums;

/**
 * Which PO60 request is outstanding: the time write that precedes the first data request, or the
 * data requests whose replies are collected.
 */
public enum PO60Options {
	getMeasurementDataPO60,
	getNextMeasuremenDataPO60
}
