/*
 * Carries one call record: ids and names, creation time, call type, priority and status, a burst
 * with its own id, name, status, creation time and reason, a sub id and status, member counts, the
 * last content and its time, attach and keep-connect flags and an owner. All state is in private
 * fields, each read and written through one getter and setter, with no checks, derived values or
 * links between fields.
 */
package com.dalvelio.ptt.db.entity;

public class PttCallEntity {

	/**
	 * Boxed Long, so it may be null, unlike sessionId, which is a primitive int and reads 0 until
	 * set, so an unset value cannot be told from a real 0.
	 */
	private Long id;
	private int sessionId;
	private String callId;
	private String callName;
	private String from;
	private String pinyinName;
	private long created;
	private int callType;
	/**
	 * Held as an int rather than a boolean, so any value passes through the getter and setter
	 * unchanged.
	 */
	private int isPriority;
	private int status;
	private String burstId;
	private String burstName;
	private int burstStatus;
	/**
	 * burstCreate, like created and lastTime, is a long; the class does not convert or compare
	 * these times.
	 */
	private long burstCreate;
	private int burstReason;
	private int subId;
	private int subStatus;
	private int directory;
	/**
	 * memberCount and inCallMemberCount are stored independently; nothing here keeps the second at
	 * or below the first.
	 */
	private int memberCount;
	private int inCallMemberCount;
	private String lastContent;
	/**
	 * lastTime and lastContent have separate setters, so a caller updating one must also set the
	 * other to keep them paired.
	 */
	private long lastTime;
	/**
	 * A primitive boolean, false under the no-argument constructor; its accessors are getIsAttach
	 * and setIsAttach.
	 */
	private boolean isAttach;
	private String ownerId;
	/**
	 * Defaults to false under the no-argument constructor, as the int fields default to 0 and the
	 * strings to null.
	 */
	private boolean keepConnect;

	public PttCallEntity() {
	}

	/**
	 * Takes all 25 fields in declaration order. Neighbouring parameters often share a type (runs
	 * of ints and of Strings), so arguments swapped within a run still compile; keep the order in
	 * step with the fields when adding one.
	 */
	public PttCallEntity(Long id, int sessionId, String callId, String callName, String from, String pinyinName, long created, int callType, int isPriority, int status, String burstId, String burstName, int burstStatus, long burstCreate, int burstReason, int subId, int subStatus, int directory, int memberCount, int inCallMemberCount, String lastContent, long lastTime, boolean isAttach, String ownerId, boolean keepConnect) {
		this.id = id;
		this.sessionId = sessionId;
		this.callId = callId;
		this.callName = callName;
		this.from = from;
		this.pinyinName = pinyinName;
		this.created = created;
		this.callType = callType;
		this.isPriority = isPriority;
		this.status = status;
		this.burstId = burstId;
		this.burstName = burstName;
		this.burstStatus = burstStatus;
		this.burstCreate = burstCreate;
		this.burstReason = burstReason;
		this.subId = subId;
		this.subStatus = subStatus;
		this.directory = directory;
		this.memberCount = memberCount;
		this.inCallMemberCount = inCallMemberCount;
		this.lastContent = lastContent;
		this.lastTime = lastTime;
		this.isAttach = isAttach;
		this.ownerId = ownerId;
		this.keepConnect = keepConnect;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getCallName() {
		return callName;
	}

	public void setCallName(String callName) {
		this.callName = callName;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getPinyinName() {
		return pinyinName;
	}

	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public int getIsPriority() {
		return isPriority;
	}

	public void setIsPriority(int isPriority) {
		this.isPriority = isPriority;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getBurstId() {
		return burstId;
	}

	public void setBurstId(String burstId) {
		this.burstId = burstId;
	}

	public String getBurstName() {
		return burstName;
	}

	public void setBurstName(String burstName) {
		this.burstName = burstName;
	}

	public int getBurstStatus() {
		return burstStatus;
	}

	public void setBurstStatus(int burstStatus) {
		this.burstStatus = burstStatus;
	}

	public long getBurstCreate() {
		return burstCreate;
	}

	public void setBurstCreate(long burstCreate) {
		this.burstCreate = burstCreate;
	}

	public int getBurstReason() {
		return burstReason;
	}

	public void setBurstReason(int burstReason) {
		this.burstReason = burstReason;
	}

	public int getSubId() {
		return subId;
	}

	public void setSubId(int subId) {
		this.subId = subId;
	}

	public int getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}

	public int getDirectory() {
		return directory;
	}

	public void setDirectory(int directory) {
		this.directory = directory;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getInCallMemberCount() {
		return inCallMemberCount;
	}

	public void setInCallMemberCount(int inCallMemberCount) {
		this.inCallMemberCount = inCallMemberCount;
	}

	public String getLastContent() {
		return lastContent;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public boolean getIsAttach() {
		return isAttach;
	}

	public void setIsAttach(boolean isAttach) {
		this.isAttach = isAttach;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public boolean getKeepConnect() {
		return keepConnect;
	}

	public void setKeepConnect(boolean keepConnect) {
		this.keepConnect = keepConnect;
	}
}
