/*
 * Data-free event class; posting it is the whole message.
 */
package com.dalnenor.bleapi.events;

public class BM76DeviceBonded {
}
