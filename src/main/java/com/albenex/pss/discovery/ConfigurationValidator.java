/*
 * Checks dock controller configurations before use and logs a message for each problem found. The
 * DockControllerConfiguration check runs every sub-check instead of stopping at the first failure,
 * so all problems are logged, and returns false if any failed. The static network, network auth
 * and DNS sections pass when null, while the agent configuration must be present. The RTA check
 * first compares versions in both directions. On a mismatch it marks the supplied state
 * Incompatible and returns at once, so key expiry and credentials are checked only after both
 * version checks pass.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.discovery.ssh.json.WifiSecurity;
import com.albenex.pss.discovery.util.DnsOptions;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

/** Validations of Dock Controller Configurations */
public class ConfigurationValidator {
	private static Log LOG = Log.makeLog();
    
	public static boolean isValid(DockControllerConfiguration configuration) {
		boolean error = false;
		if(configuration==null) {
			LOG.error("Configuration is null.");
			return false;
		}
			

		if(StringUtil.isEmpty(configuration.getShortId())) {
			LOG.error("Short ID must be non-empty.");
			error = true;
		}

		
		if(!isValid(configuration.getAgentConfiguration())) {
			error = true;
		}
		
		if(!isValid(configuration.getStaticNetworkOptions())) {
			error = true;
		}

		if(!isValid(configuration.networkAuth)) {
			error = true;
		}

		if(!isValid(configuration.getDnsOptions())) {
			error = true;
		}

		return !error;
	}
	
	private static boolean isValid(AgentConfiguration agentConfiguration) {
		boolean error = false;
		if(agentConfiguration==null) {
			LOG.error("AgentConfiguration is null.");
			error = true;
		}
		else {
			String host = agentConfiguration.getApiHost();
			if(StringUtil.isEmpty(host)) {
				LOG.error("API host is invalid.");
				error = true;
			}

			Integer port = agentConfiguration.getApiPort();
			// The range is inclusive at both ends, so 0 and 65535 pass; a null port fails too.
			if(port==null || port<0 || port>65535) {
				LOG.error("API port number is invalid.");
				error = true;
			}

			if(agentConfiguration.getApiSsl()==null) {
				LOG.error("API address scheme not specified.");
				error = true;
			}

			if(StringUtil.isEmpty(agentConfiguration.getApiKey()) || StringUtil.isEmpty(agentConfiguration.getApiSecret())) {
				LOG.error("API login credentials are invalid.");
				error = true;
			}
		}

		return !error;
	}
	
	/** checks identity conforms to allowed identity format */
	private static boolean validateIdentity(String identity) {
		// The limit counts UTF-8 bytes, so at most 255 pass: a 255-character ASCII identity passes
		// and a 256-character one fails.
		return identity!=null
				&& StringUtil.isAscii(identity)
				&& identity.getBytes(StandardCharsets.UTF_8).length < 256;
	}
	
	private static boolean validatePassword(String password) {
		// Unlike the identity, non-ASCII text is allowed, so 128 two-byte characters make 256
		// bytes and fail.
		return password!=null
				&& password.getBytes(StandardCharsets.UTF_8).length < 256;
	}

	private static boolean isValid(StaticNetworkOptions networkConfiguration) {
		boolean error = false;
		if(networkConfiguration!=null) {
			if(StringUtil.isEmpty(networkConfiguration.getIp())) {
				LOG.error("Static IP address not specified.");
				error = true;
			}

			if(StringUtil.isEmpty(networkConfiguration.getNetmask())) {
				LOG.error("Netmask not specified.");
				error = true;
			}
		}
		return !error;
	}
	
	private static boolean isValid(NetworkAuthAdto auth) {
		boolean error = false;
		if(auth!=null) {
			// Identity and password are checked only for this security mode; any other mode passes
			// this check.
			if(auth.security==WifiSecurity.wpa2_peap_mschapv2) {
				if(!validateIdentity(auth.identity)) {
					LOG.error(auth.security + ": invalid identity");
					error = true;
				}
				if(!validatePassword(auth.keyText)) {
					LOG.error(auth.security + ": invalid password");
					error = true;
				}
			}
		}
		
		return !error;
	}

	public static boolean isValid(AtomicReference<DockControllerBasState> basState, DockControllerBasConfiguration configuration, String name) {
		boolean error = false;
		if(configuration==null) {
			LOG.error("RTA %s Configuration is null.", name);
			return false;
		}

		// The version checks return immediately and set the state to Incompatible on failure, so
		// expiry and credentials are not checked or logged then.
		if (!checkRtaVersionValid(basState, configuration)) {
			return false;
		}

		if (!checkMinSupportedDCFirmwareVersionValid(basState, configuration)) {
			return false;
		}

		// A null expiry means the key never expires.
		if(configuration.getExpires()!=null && Instant.now().isAfter(configuration.getExpires())) {
			LOG.error("RTA %s Key has expired.", name);
			error = true;
		}

		if(StringUtil.isEmpty(configuration.getApiKey())) {
			LOG.error("RTA %s Key must be non-empty.", name);
			error = true;
		}

		if(StringUtil.isEmpty(configuration.getApiSecret())) {
			LOG.error("RTA %s Secret must be non-empty.", name);
			error = true;
		}

		return !error;
	}

	static boolean checkMinSupportedDCFirmwareVersionValid(AtomicReference<DockControllerBasState> basState, DockControllerBasConfiguration configuration) {
		if (!StringUtil.isEmpty(configuration.getMinSupportedDCVersion())) {
			VersionNumber minDCVer = VersionNumber.parse(configuration.getMinSupportedDCVersion());
			// The running DC firmware must be at least the configured minimum, and a minimum that
			// does not parse fails as well.
			if (!minDCVer.valid || !Version.getRtaDcFirmareVersion().isGreaterThanOrEqualTo(minDCVer)) {
				LOG.error("DC firmware version [%s] is less than min supported by RTA [%s]", Version.getRtaDcFirmareVersion(), configuration.getMinSupportedDCVersion());
				// basState may be null when the caller only needs the boolean result.
				if (basState != null) {
					basState.set(DockControllerBasState.Incompatible);
				}
				return false;
			}
		}
		else {
			// A missing minimum is tolerated only when the firmware version has its dev flag set.
			if (!Version.getRtaDcFirmareVersion().dev) {
				LOG.error("Min supported DC version must be non-empty");
				if (basState != null) {
					basState.set(DockControllerBasState.Incompatible);
				}
				return false;
			}
		}
		return true;
	}

	static boolean checkRtaVersionValid(AtomicReference<DockControllerBasState> basState, DockControllerBasConfiguration configuration) {
		if (!StringUtil.isEmpty(configuration.getRtaVersion())) {
			VersionNumber ver = VersionNumber.parse(configuration.getRtaVersion());
			// Here the direction is reversed: the configured RTA version must be at least the DC's
			// minimum RTA version.
			if (!ver.valid || !ver.isGreaterThanOrEqualTo(Version.getMinRtaVersion())) {
				LOG.error("Available RTA version [%s] is less than min supported version [%s] by the DC", configuration.getRtaVersion(), Version.getMinRtaVersion());
				if (basState != null) {
					basState.set(DockControllerBasState.Incompatible);
				}
				return false;
			}
		}
		else {
			// A missing RTA version is tolerated only when the minimum RTA version has its dev
			// flag set.
			if (!Version.getMinRtaVersion().dev) {
				LOG.error("RTA version must be non-empty");
				if (basState != null) {
					basState.set(DockControllerBasState.Incompatible);
				}
				return false;
			}
		}
		return true;
	}

	private static boolean isValid(DnsOptions dnsConfiguration) {
		boolean error = false;
		if(dnsConfiguration!=null) {
			if(StringUtil.isEmpty(dnsConfiguration.getDnssec())) {
				LOG.error("No DNSSEC mode specified");
				error = true;
			}
			// The accepted values are exactly allow-downgrade, true or false.
			if (! StringUtil.equalsOneOf(dnsConfiguration.getDnssec(), "allow-downgrade", "true", "false")) {
				LOG.error("Bad DNSSEC mode specified");
				error = true;
			}
		}
		return !error;
	}
}
