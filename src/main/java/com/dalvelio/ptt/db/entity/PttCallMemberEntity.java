/*
 * Holds one member of a call: the callId it is filed under, the member's id, name and pinyin name,
 * and an int status, with plain getters and setters.
 */
package com.dalvelio.ptt.db.entity;

public class PttCallMemberEntity {

	private Long id;
	private String callId;
	private String memberId;
	private String memberName;
	private String pinyinName;
	private int status;

	public PttCallMemberEntity() {
	}

	/**
	 * Sets only the id; callId, memberId and the names stay null and status 0 until set.
	 */
	public PttCallMemberEntity(Long id) {
		this.id = id;
	}

	/**
	 * Fills every field in declaration order; the four Strings after id are positional, so swapped
	 * ids or names compile unnoticed.
	 */
	public PttCallMemberEntity(Long id, String callId, String memberId, String memberName, String pinyinName, int status) {
		this.id = id;
		this.callId = callId;
		this.memberId = memberId;
		this.memberName = memberName;
		this.pinyinName = pinyinName;
		this.status = status;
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

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getPinyinName() {
		return pinyinName;
	}

	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
