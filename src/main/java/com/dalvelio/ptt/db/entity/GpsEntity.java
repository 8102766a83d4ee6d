/*
 * Holds one position fix (latitude, longitude and the time it was taken) plus an id.
 */
package com.dalvelio.ptt.db.entity;

public class GpsEntity {

	/**
	 * CwtGpsManager leaves this null when it stores a fix, then passes the value read back to
	 * deleteGps once the fix is sent.
	 */
	private Long id;
	private double latitude;
	private double longitude;
	/**
	 * Filled from Location.getTime(), so milliseconds since the epoch in UTC.
	 */
	private long created;

	public GpsEntity() {
	}

	public GpsEntity(Long id, double latitude, double longitude, long created) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.created = created;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}
}
