/*
 * Holds one contact: contactId, display and pinyin names, a phone and a short phone, an int
 * contactStatus and an int departId, each behind a getter and setter with no checks.
 */
package com.dalvelio.ptt.db.entity;

public class PttContactEntity {

	private Long id;
	private String contactId;
	private String contactName;
	private String pinyinName;
	private String phone;
	private String shortPhone;
	private int contactStatus;
	/**
	 * An int, unlike contactId, which is a String; it reads 0 whenever the entity was built by
	 * either shorter constructor and never set.
	 */
	private int departId;

	public PttContactEntity() {
	}

	/**
	 * Sets only the id and leaves every other field at its default: null strings, zero ints.
	 */
	public PttContactEntity(Long id) {
		this.id = id;
	}

	/**
	 * Five Strings follow id, so phone and shortPhone passed in the wrong order still compile.
	 */
	public PttContactEntity(Long id, String contactId, String contactName, String pinyinName, String phone, String shortPhone, int contactStatus, int departId) {
		this.id = id;
		this.contactId = contactId;
		this.contactName = contactName;
		this.pinyinName = pinyinName;
		this.phone = phone;
		this.shortPhone = shortPhone;
		this.contactStatus = contactStatus;
		this.departId = departId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getPinyinName() {
		return pinyinName;
	}

	public void setPinyinName(String pinyinName) {
		this.pinyinName = pinyinName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getShortPhone() {
		return shortPhone;
	}

	public void setShortPhone(String shortPhone) {
		this.shortPhone = shortPhone;
	}

	public int getContactStatus() {
		return contactStatus;
	}

	public void setContactStatus(int contactStatus) {
		this.contactStatus = contactStatus;
	}

	public int getDepartId() {
		return departId;
	}

	public void setDepartId(int departId) {
		this.departId = departId;
	}
}
