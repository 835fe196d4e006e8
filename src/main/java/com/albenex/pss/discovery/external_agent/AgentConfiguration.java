/*
 * Holds the API host, port, SSL flag, credentials, base-station key and feed strategy, and builds
 * the API URL from them. The port falls back to 443 or 80 by the SSL flag, and the default port is
 * left out of the URL. mergeWithExistingConfig copies credentials from an older config into fields
 * that are still null.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.external_agent.dto.KeyAdto;

public class AgentConfiguration {
	public static final String API_REALM = "API Login";

	public enum AgentFeedStrategy {
		LONG_POLL,
		WEB_SOCKET
	}

	/**
	 * The only field with a default; every other field is null until it is set by the full
	 * constructor.
	 */
	Boolean enabled = true;
	String apiHost;
	Integer apiPort;
	Boolean apiSsl;
	String apiKey;
	String apiSecret;
	KeyAdto basestationKey;
	AgentFeedStrategy apiAgentFeedStrategy;

	public AgentConfiguration() {
		super();
	}

	public AgentConfiguration(
		String apiHost,
		Integer apiPort,
		Boolean apiSsl,
		String apiKey,
		String apiSecret,
		KeyAdto basestationKey,
		AgentFeedStrategy apiAgentFeedStrategy) {
		super();
		this.apiHost = apiHost;
		this.apiPort = apiPort;
		this.apiSsl = apiSsl;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.basestationKey = basestationKey;
		this.apiAgentFeedStrategy = apiAgentFeedStrategy;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public String getApiHost() {
		return apiHost;
	}

	public Integer getApiPort() {
		return apiPort;
	}

	/**
	 * A null port falls back to the protocol default, for example 443 when apiSsl is true.
	 */
	public int getApiPortNumber() {
		if (null == apiPort) {
			return getDefaultPortForProtocol();
		} else {
			return apiPort;
		}
	}

	/**
	 * Example: apiSsl null and port 8080 gives ":8080"; apiSsl true and port 443 gives "", and so
	 * does apiSsl true with a null port.
	 */
	public String getApiPortUrlSuffix() {
		int port = getApiPortNumber();
		if (port == getDefaultPortForProtocol()) {
			return "";
		}
		return ":" + port;
	}

	/**
	 * A null apiSsl counts as false, so the default is 80.
	 */
	private int getDefaultPortForProtocol() {
		return (null != apiSsl && apiSsl.booleanValue() ? 443 : 80);
	}

	/**
	 * Returns -1 in exactly the cases where getApiPortUrlSuffix returns "", and the explicit port
	 * otherwise.
	 */
	public int getApiPortOrMinusOne() {
		int port = getApiPortNumber();
		if (port == getDefaultPortForProtocol()) {
			return -1;
		}
		return port;
	}

	public Boolean getApiSsl() {
		return apiSsl;
	}

	public String getApiUrlScheme() {
		return null != apiSsl && apiSsl ? "https" : "http";
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public KeyAdto getBasestationKey() {
		return basestationKey;
	}

	public String getApiUrl() {
		return getApiUrlScheme() + "://" + apiHost + getApiPortUrlSuffix();
	}

	/**
	 * Only the key, secret and base-station key are filled, and only where this object's value is
	 * null; host, port, SSL flag and feed strategy stay as they are. existingConfiguration must be
	 * non-null whenever any of those three fields is null.
	 */
	public void mergeWithExistingConfig(AgentConfiguration existingConfiguration) {

		if (this.apiKey == null) {
			this.apiKey = existingConfiguration.apiKey;
		}
		if (this.apiSecret == null) {
			this.apiSecret = existingConfiguration.apiSecret;
		}
		if (this.basestationKey == null) {
			this.basestationKey = existingConfiguration.basestationKey;
		}
	}

	public AgentFeedStrategy getApiAgentFeedStrategy() {
		return apiAgentFeedStrategy;
	}
}
