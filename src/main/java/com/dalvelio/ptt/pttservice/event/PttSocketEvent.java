/*
 * Socket notification that names the socket by an int id and the Event that happened on it.
 * Received bytes are attached only when the three-argument constructor is used.
 */
package com.dalvelio.ptt.pttservice.event;

/***
 *  Socket事件类型
 *
 */
public class PttSocketEvent {
	public enum Event {
		NONE,                   		//空类型

		SOCKET_CONNECTED,	        	//Socket Connected

		SOCKET_DISCONNECTED,        	//Socket Disconnected

		SOCKET_RECVDATA,

		SOCKET_EXCEPTION
	}
	
	/**
	 * Tells sockets apart; no range is enforced on it.
	 */
	private int socketId;
	private Event event;
	/**
	 * Null unless the three-argument constructor or setRecvData supplied it.
	 */
	private byte[] recvData;

	public PttSocketEvent(int socketId, Event event) {
		this.socketId = socketId;
		this.event = event;
	}
	
	public PttSocketEvent(int socketId, Event event, byte[] recvData) {
		this.socketId = socketId;
		this.event = event;
		this.recvData = recvData;
	}
	
	public int getSocketId() {
		return socketId;
	}

	public void setSocketId(int socketId) {
		this.socketId = socketId;
	}

	public Event getEvent() {
		return event;
	}
	
	public void setEvent(Event event) {
		this.event = event;
	}

	public byte[] getRecvData() {
		return recvData;
	}

	public void setRecvData(byte[] recvData) {
		this.recvData = recvData;
	}

	
}
