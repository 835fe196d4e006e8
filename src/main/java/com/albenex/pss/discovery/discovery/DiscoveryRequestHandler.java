/*
 * Answers one received discovery hello, replying to the sender's address on the socket it arrived
 * on. run decodes the packet, drops anything without the hello prefix and parses the
 * comma-separated key=value fields. While the dock controller is unconfigured, it sends one reply
 * per device that supplies one. For request version 3 or newer it also sends a reply describing
 * the controller itself. An instance is built per packet and run once, and errors after the prefix
 * check are logged, not thrown.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.DiscoveryResponseBuilder;
import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class DiscoveryRequestHandler implements Runnable {
	private static final String REQUEST_PREFIX = "ALBENEX-PSS-HELLO,v=";
	private static Log LOG = Log.makeLog();

	private IntelligentChargerBaseImpl dockController;
	private DeviceManager deviceManager;
	private DatagramSocket socket;
	/**
	 * Holds both the request bytes and the address every reply is sent to.
	 */
	private DatagramPacket recvPacket;

	public DiscoveryRequestHandler(IntelligentChargerBaseImpl dockController, DatagramSocket socket, DatagramPacket packet) {
		this.dockController = dockController;
		deviceManager = dockController.getDeviceManager();
		this.socket = socket;
		recvPacket = packet;
	}

	private void sendDeviceResponses(DiscoveryRequest request) {
		for (PssDevice device : deviceManager.getPssDevices()) {
			// Each device decides from the request whether to answer; a null builder means that
			// device sends nothing.
			DiscoveryResponseBuilder response = device.getDiscoveryResponse(request);
			if (response == null) {
				continue;
			}
			response.append("icbMac", dockController.getDid());

			byte[] bytes = response.getBytes();
			try {
				// A failed send is logged, and the remaining devices are still answered.
				socket.send(new DatagramPacket(bytes, bytes.length, recvPacket.getSocketAddress()));
			} catch (IOException e) {
				LOG.error(e, "IOException sending discovery response");
			}
		}
	}

	/**
	 * Identity, mode and network type are always included; the image UUID is added only when set.
	 * Once configured, the reply also carries the static network settings and agent API settings,
	 * each only when that section exists.
	 */
	private void sendIcbResponse() {
		DiscoveryResponseBuilder response = new DiscoveryResponseBuilder(dockController.getDid())
				.append("hw", dockController.getHardwareRevision())
				.append("svnUrlTail", dockController.getSvnUrlTail())
				.append("id", dockController.getShortId())
				.append("serial", dockController.getSerialNumber())
				.append("dcMode", dockController.getMode())
				.append("nwType", dockController.getNetworkType())
		;

		if (dockController.getImgUuid() != null) {
			response.append("imgUuid", dockController.getImgUuid());
		}

		if (dockController.isConfigured()) {
			DockControllerConfiguration configuration = dockController.getConfig();
			StaticNetworkOptions networkOptions = configuration.getStaticNetworkOptions();
			AgentConfiguration agentConfiguration = configuration.getAgentConfiguration();

			if (networkOptions != null) {
				response.append("staticIp", networkOptions.getIp())
						.append("netmask", networkOptions.getNetmask())
						.append("gateway", networkOptions.getGateway())
						.append("primaryDns", networkOptions.getPrimaryDns())
						.append("secondaryDns", networkOptions.getSecondaryDns());
			}

			if (agentConfiguration != null) {
				// apiPort and apiSsl are unboxed, so a null value throws NullPointerException; run
				// logs it as an unexpected error and sends no controller reply. apiSsl is sent as
				// "y" or "n".
				response.append("agentId", dockController.getAgentId())
								.append("apiHost", agentConfiguration.getApiHost())
								.append("apiPort", agentConfiguration.getApiPort().intValue())
								.append("apiSsl", agentConfiguration.getApiSsl().booleanValue() ? "y":"n");
			}
		}

		byte[] responseBytes = response.getBytes();
		try {
			socket.send(new DatagramPacket(responseBytes, responseBytes.length, recvPacket.getSocketAddress()));
		} catch (IOException e) {
			LOG.error(e, "IOException sending discovery response");
		}
	}

	@Override
	public void run() {
		String rawRequest = StringUtil.fromUtf8(recvPacket.getData(), 0, recvPacket.getLength());
		// Needs the 20-character prefix plus at least 3 more characters. So
		// "ALBENEX-PSS-HELLO,v=3" (21 characters) is ignored, while "ALBENEX-PSS-HELLO,v=3,n=7"
		// (25) is handled.
		if (rawRequest == null || !rawRequest.startsWith(REQUEST_PREFIX) || rawRequest.length() < REQUEST_PREFIX.length()+3) {
			return;
		}

		// Catch everything so that exceptions do not crash this thread.
		try {
			DiscoveryRequest request = new DiscoveryRequest(rawRequest);

			// Device replies go out only while unconfigured; the controller's own reply depends
			// only on the request version.
			if (!dockController.isConfigured()) {
				sendDeviceResponses(request);
			}

			// A missing or non-numeric version leaves version null and skips the controller reply.
			if (request.version != null && request.version >= 3) {
				sendIcbResponse();
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Failed to parse discovery request");
		} catch (Throwable e) {
			LOG.error(e, "Unexpected error");
		}
	}

	public class DiscoveryRequest {
		public Integer version;
		public String seqNum;

		/**
		 * Splits on commas and then on "=". A field without exactly one "=", such as the prefix
		 * word, "x", "v=" or "a=b=c", is skipped. Unknown keys are ignored, and a repeated key
		 * keeps its last value.
		 */
		public DiscoveryRequest(String request) {
			for (String field : request.split(",")) {
				String keyValue[] = field.split("=");
				if (keyValue.length != 2) {
					continue;
				}

				String key = keyValue[0];
				String value = keyValue[1];
				switch (key) {
					case "v":
						try {
							// For example, "v=x" is logged and sets version to null; a later valid
							// v field would still overwrite it.
							version = Integer.parseInt(value);
						} catch (NumberFormatException e) {
							version = null;
							LOG.warn(e, "Failed to parse discovery request version (have '%s')", value);
						}
						break;
					case "n":
						try {
							// The sequence number is kept as raw text, with no numeric parsing.
							seqNum = value;
						} catch (NumberFormatException e) {
							seqNum = null;
							LOG.warn(e, "Failed to parse discovery request sequence number (have '%s')", value);
						}
						break;
				}
			}
		}
	}
}
