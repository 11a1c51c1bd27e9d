/*
 * Event with no fields, identified only by its class.
 */
package com.dalnenor.bleapi.events;

public class BM67DeviceDisconnected {
}
