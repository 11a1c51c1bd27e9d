/*
 * Event with no data; only its type matters to receivers.
 */
package com.dalnenor.bleapi.events;

public class BM76DeviceDisconnected {
}
