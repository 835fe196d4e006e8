package com.albenex.devAgentComms.impl;

/**
 * The agent server that attached devices' calls are relayed to: its URL, the credentials the relay
 * authenticates with and the location (opaque JSON) handed to each device when it attaches.
 */
public class DcCommsServerInfo {
	private final String serverUrl;
	private final String apiKey;
	private final String apiSecret;
	/**
	 * Parsed as JSON on every attach, so it must hold valid JSON.
	 */
	private final String locationOpaqueJson;

	public DcCommsServerInfo(String serverUrl, String apiKey, String apiSecret, String locationOpaqueJson) {
		this.serverUrl = serverUrl;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.locationOpaqueJson = locationOpaqueJson;
	}

	public String getServerUrl() { return serverUrl; }
	public String getApiKey() { return apiKey; }
	public String getApiSecret() { return apiSecret; }
	public String getLocationOpaqueJson() { return locationOpaqueJson; }
}
