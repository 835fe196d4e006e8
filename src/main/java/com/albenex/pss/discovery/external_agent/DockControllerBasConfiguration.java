/*
 * Holds API credentials, an expiry instant, an RTA version and a minimum supported DC version. It
 * has getters only, but the fields are package-private and can be assigned from within the
 * package. Two instances compare equal when all five fields match.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.util.ObjectUtil;
import com.albenex.pss.discovery.util.StringUtil;

import java.time.Instant;

public class DockControllerBasConfiguration {
	public static final String BOOTSTRAP = "bootstrap";
	public static final String API = "api";
	/**
	 * Left null by the no-arg constructor, as are the other four fields.
	 */
	Instant expires;
	String apiKey;
	String apiSecret;
	String rtaVersion;
	String minSupportedDCVersion;

	public DockControllerBasConfiguration() {
		super();
	}

	public DockControllerBasConfiguration(String apiKey, String apiSecret, Instant expires, String rtaVersion, String minSupportedDCVersion) {
		super();
		this.expires = expires;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.rtaVersion = rtaVersion;
		this.minSupportedDCVersion = minSupportedDCVersion;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public Instant getExpires() {
		return expires;
	}

	public String getRtaVersion() {
		return rtaVersion;
	}

	public String getMinSupportedDCVersion() {
		return minSupportedDCVersion;
	}

	/**
	 * Returns false for any object that is not a DockControllerBasConfiguration, null included,
	 * and then compares expires with ObjectUtil and the four strings with StringUtil.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DockControllerBasConfiguration &&
			ObjectUtil.areEqual(this.expires, ((DockControllerBasConfiguration) obj).expires) &&
			StringUtil.areEqual(this.apiKey, ((DockControllerBasConfiguration) obj).apiKey) &&
			StringUtil.areEqual(this.apiSecret, ((DockControllerBasConfiguration) obj).apiSecret) &&
			StringUtil.areEqual(this.rtaVersion, ((DockControllerBasConfiguration) obj).rtaVersion) &&
			StringUtil.areEqual(this.minSupportedDCVersion, ((DockControllerBasConfiguration) obj).minSupportedDCVersion);
	}
}
