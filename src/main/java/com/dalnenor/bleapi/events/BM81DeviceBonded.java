/*
 * Marker event with no fields, matched only by its type.
 */
package com.dalnenor.bleapi.events;

public class BM81DeviceBonded {
}
