/*
 * Holds one member of a group: the groupId it is filed under, the member's id, name and pinyin
 * name, plus an id.
 */
package com.dalvelio.ptt.db.entity;

public class PttGroupMemberEntity {

	private Long id;
	private String groupId;
	private String memberId;
	private String memberName;
	private String pinyinName;

	/**
	 * Sets only the id; the four strings stay null until their setters run. With no no-argument
	 * constructor, an instance always starts from an id, which may itself be null.
	 */
	public PttGroupMemberEntity(Long id) {
		this.id = id;
	}

	public PttGroupMemberEntity(Long id, String groupId, String memberId, String memberName, String pinyinName) {
		this.id = id;
		this.groupId = groupId;
		this.memberId = memberId;
		this.memberName = memberName;
		this.pinyinName = pinyinName;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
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
}
