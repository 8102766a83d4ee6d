/*
 * Holds one group: its groupId, display and pinyin names, int type, a file name, an owner id, a
 * member count and two flags, read and written through getters and setters with no checks.
 */
package com.dalvelio.ptt.db.entity;

public class PttGroupEntity {

	private Long id;
	private String groupId;
	private String groupName;
	private String pinyinName;
	private int groupType;
	private String fileName;
	private String ownerId;
	/**
	 * A plain int set by the caller; this class does not count members itself.
	 */
	private int memberCount;
	private boolean isAttach;
	/**
	 * isAttach and isExist are primitive booleans, read through getIsAttach and getIsExist.
	 */
	private boolean isExist;

	/**
	 * Sets only the id; strings stay null, groupType and memberCount 0, and both flags false.
	 * There is no no-argument constructor, so every instance starts from an id or from the full
	 * field list.
	 */
	public PttGroupEntity(Long id) {
		this.id = id;
	}

	/**
	 * Takes the ten fields in declaration order.
	 */
	public PttGroupEntity(Long id, String groupId, String groupName, String pinyinName, int groupType, String fileName, String ownerId, int memberCount, boolean isAttach, boolean isExist) {
		this.id = id;
		this.groupId = groupId;
		this.groupName = groupName;
		this.pinyinName = pinyinName;
		this.groupType = groupType;
		this.fileName = fileName;
		this.ownerId = ownerId;
		this.memberCount = memberCount;
		this.isAttach = isAttach;
		this.isExist = isExist;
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

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getPinyinName() {
		return pinyinName;
	}

	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public boolean getIsAttach() {
		return isAttach;
	}

	public void setIsAttach(boolean isAttach) {
		this.isAttach = isAttach;
	}

	public boolean getIsExist() {
		return isExist;
	}

	public void setIsExist(boolean isExist) {
		this.isExist = isExist;
	}
}
