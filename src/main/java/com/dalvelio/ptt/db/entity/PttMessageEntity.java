/*
 * Holds one message: the callId it belongs to, the sender id, its text content, a url and a local
 * path, the creation time, an int type, directory and status, and duringTime, all behind plain
 * getters and setters.
 */
package com.dalvelio.ptt.db.entity;

public class PttMessageEntity {

	private Long id;
	private String callId;
	private String fromId;
	private String content;
	/**
	 * url and path are separate fields; neither is derived from the other, so a message may carry
	 * either, both or neither.
	 */
	private String url;
	private String path;
	/**
	 * created is a long and duringTime an int; neither is converted or checked here.
	 */
	private long created;
	private int msgType;
	private int directory;
	private int status;
	private int duringTime;

	public PttMessageEntity() {
	}

	/**
	 * Sets only the id; every string stays null and every number 0.
	 */
	public PttMessageEntity(Long id) {
		this.id = id;
	}

	/**
	 * Takes the eleven fields in declaration order; five Strings follow id, so url and path in
	 * particular can be swapped without a compile error.
	 */
	public PttMessageEntity(Long id, String callId, String fromId, String content, String url, String path, long created, int msgType, int directory, int status, int duringTime) {
		this.id = id;
		this.callId = callId;
		this.fromId = fromId;
		this.content = content;
		this.url = url;
		this.path = path;
		this.created = created;
		this.msgType = msgType;
		this.directory = directory;
		this.status = status;
		this.duringTime = duringTime;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getDirectory() {
		return directory;
	}

	public void setDirectory(int directory) {
		this.directory = directory;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDuringTime() {
		return duringTime;
	}

	public void setDuringTime(int duringTime) {
		this.duringTime = duringTime;
	}
}
