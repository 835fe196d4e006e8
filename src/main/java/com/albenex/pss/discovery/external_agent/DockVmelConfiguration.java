/*
 * Mutable holder of an API host, port, SSL flag and enabled flag. All four are boxed types, so
 * each one can be null when unset.
 */
package com.albenex.pss.discovery.external_agent;

public class DockVmelConfiguration {
	private String apiHost;
	private Integer apiPort;
	private Boolean apiSsl;
	/**
	 * Unlike AgentConfiguration, enabled has no default here, so the no-arg constructor leaves it
	 * null.
	 */
	private Boolean enabled;

	public DockVmelConfiguration() {
		super();
	}

	public DockVmelConfiguration(String apiHost, Integer apiPort, Boolean apiSsl, Boolean enabled) {
		super();
		this.apiHost = apiHost;
		this.apiPort = apiPort;
		this.apiSsl = apiSsl;
		this.enabled = enabled;
	}

	public String getApiHost() {
		return apiHost;
	}

	public void setApiHost(String apiHost) {
		this.apiHost = apiHost;
	}

	public Integer getApiPort() {
		return apiPort;
	}

	public void setApiPort(Integer apiPort) {
		this.apiPort = apiPort;
	}

	public Boolean getApiSsl() {
		return apiSsl;
	}

	public void setApiSsl(Boolean apiSsl) {
		this.apiSsl = apiSsl;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
