/*
 * Holds one departId with its pinyin name, status and priority, plus an id.
 */
package com.dalvelio.ptt.db.entity;

public class PttDepartEntity {

	private Long id;
	private int departId;
	private String pinyinName;
	private int status;
	private int priority;

	/**
	 * The only constructor, so every instance is built with all five values; id may still be null
	 * since it is a boxed Long, and status and priority are ints taken without checks.
	 */
	public PttDepartEntity(Long id, int departId, String pinyinName, int status, int priority) {
		this.id = id;
		this.departId = departId;
		this.pinyinName = pinyinName;
		this.status = status;
		this.priority = priority;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getDepartId() {
		return departId;
	}

	public void setDepartId(int departId) {
		this.departId = departId;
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

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
