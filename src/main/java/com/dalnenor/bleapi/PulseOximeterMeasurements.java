package com.dalnenor.bleapi;

import com.dalnenor.bleapi.enums.POMeasurements;

/**
 * A pulse oximeter session under the library's own name; it carries the same values as
 * POMeasurements, which PulseOximeterUtilities builds from the PO60 records.
 */
public class PulseOximeterMeasurements extends POMeasurements {
}
