/*
 * Carries the record of one media file: its type and description, local path, creation time, size,
 * seek, status, quality flag, resid and the position it was taken at. Every field is set only
 * through the constructor or a setter, with no checks on ranges or nulls.
 */
package com.dalvelio.ptt.db.entity;

public class MediaUploadEntity {

	/**
	 * Boxed, so null is possible; the primitive fields instead default to zero or false under the
	 * no-argument constructor.
	 */
	private Long id;
	private int mediaType;
	private String mediaDesc;
	private String path;
	private long created;
	private int size;
	/**
	 * size and seek are plain ints, and no relation between them is enforced here.
	 */
	private int seek;
	private int status;
	private boolean quality;
	private String resid;
	private double latitude;
	private double longitude;

	public MediaUploadEntity() {
	}

	/**
	 * Takes the twelve fields in declaration order; mediaType, size, seek and status are all bare
	 * ints, so two of them swapped by a caller still compile unnoticed.
	 */
	public MediaUploadEntity(Long id, int mediaType, String mediaDesc, String path, long created, int size, int seek, int status, boolean quality, String resid, double latitude, double longitude) {
		this.id = id;
		this.mediaType = mediaType;
		this.mediaDesc = mediaDesc;
		this.path = path;
		this.created = created;
		this.size = size;
		this.seek = seek;
		this.status = status;
		this.quality = quality;
		this.resid = resid;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getMediaDesc() {
		return mediaDesc;
	}

	public void setMediaDesc(String mediaDesc) {
		this.mediaDesc = mediaDesc;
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

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean getQuality() {
		return quality;
	}

	public void setQuality(boolean quality) {
		this.quality = quality;
	}

	public String getResid() {
		return resid;
	}

	public void setResid(String resid) {
		this.resid = resid;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
