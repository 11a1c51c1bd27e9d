/*
 * Empty event class; its type alone carries the message.
 */
package com.dalnenor.bleapi.events;

public class BF70ScaleFound {


	public BF70ScaleFound(){}
	
}
