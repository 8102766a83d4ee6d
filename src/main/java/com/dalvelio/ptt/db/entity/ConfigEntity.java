/*
 * Holds one named setting value together with the service it belongs to, as plain fields with a
 * getter and setter each and no checks.
 */
package com.dalvelio.ptt.db.entity;

public class ConfigEntity {

	/**
	 * Boxed, so it can stay null until one is assigned; the no-argument constructor leaves it and
	 * every string null.
	 */
	private Long id;
	private String serviceName;
	private String configName;
	private String configValue;

	public ConfigEntity() {
	}

	public ConfigEntity(Long id, String serviceName, String configName, String configValue) {
		this.id = id;
		this.serviceName = serviceName;
		this.configName = configName;
		this.configValue = configValue;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getConfigValue() {
		return configValue;
	}

	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}
}
