/*
 * Holds one raw message byte array and returns the same array it was given.
 */
package com.dalvelio.ptt.pttservice.event;

/**
 * APPX 事件 
 *
 */
public class AppXEvent {
	private byte[] msgData;
	
	public AppXEvent(byte[] msgData) {
		this.msgData = msgData;
	}
	
	public byte[] getMsgData() {
		return this.msgData;
	}
}
