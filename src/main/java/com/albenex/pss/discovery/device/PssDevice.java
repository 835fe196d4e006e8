/*
 * Models one discovered device reached through a network interface, identified by MAC or serial,
 * with its addresses, forwarded SSH/HTTP ports and last discovery response. Equality and hashing
 * use only the interface name, so two instances on the same interface are treated as the same
 * device. updateDiscoveryResponse stores a new raw response, derives the mode from it and notifies
 * registered listeners. getDiscoveryResponse later rebuilds that response with the current ports
 * and an optional request sequence number spliced in. The nested Adapter builds instances from
 * JSON objects.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.DiscoveryResponse;
import com.albenex.pss.discovery.DiscoveryResponseBuilder;
import com.albenex.pss.discovery.discovery.DiscoveryRequestHandler;
import com.albenex.pss.util.Log;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParseException;

public class PssDevice {

	private static final Log LOG = Log.makeLog();

	private final byte[] mac;
	private final String serial;
	private final String ifName;
	private final boolean ipv6Only;
	private Device.DeviceType type;
	private InetAddress ip4Address;
	private InetAddress ip6Address;
	private InetAddress interfaceIp4Address; 
	private InetAddress interfaceIp6Address;
	/**
	 * -1 means no port has been set; getDiscoveryResponse refuses to build a response while either
	 * port is -1.
	 */
	private int sshPort = -1;	
	private int httpPort = -1;
	/**
	 * Raw response text as last received; null until the first updateDiscoveryResponse call.
	 */
	private String discoveryResponse;
	private List<DiscoveryListener> listeners = new ArrayList<>();
	private PssDeviceMode mode;
	/**
	 * True only when both ports are positive; recomputed on every setPorts call.
	 */
	private boolean forwarding; 


	public PssDevice(String ifName, String type, String mac, String serial, int sshPort, int httpPort, boolean ipv6Only,
			String ip4Local, String ip6Local, String ip4Remote) {
		this.ifName = ifName;
		// valueOf throws IllegalArgumentException unless the string exactly matches a DeviceType
		// constant name.
		this.type = Device.DeviceType.valueOf(type);

		this.mac = decodeMacString(mac);
		this.serial = serial;
		this.ipv6Only = ipv6Only;

		this.ip4Address = decodeIpString(ip4Remote);
		this.interfaceIp4Address = decodeIpString(ip4Local);
		this.interfaceIp6Address = decodeIpString(ip6Local);
		// ip6Address is left null here and built lazily by getDiscoveryAddress; mode starts as
		// discovered until a response arrives.
		this.mode = PssDeviceMode.discovered;
		setPorts(sshPort, httpPort);
	}

	public String getIfName() {
		return ifName;
	}

	/**
	 * A device with neither a MAC nor a serial has no identifier, because getDid falls back from
	 * MAC to serial.
	 */
	public boolean isUnusable() {
		return getDid() == null;
	}

	public Device.DeviceType getType() {
		return type;
	}

	public PssDeviceMode getMode() {
		return mode;
	}

	@Override
	public String toString() {
		return ifName;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof PssDevice) {
			PssDevice otherDevice = (PssDevice) other;
			return otherDevice.ifName.equals(this.ifName);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return ifName.hashCode();
	}

	/**
	 * Parses six colon-separated hex octets, e.g. "0a:1b:2c:3d:4e:5f" becomes bytes 0x0a..0x5f;
	 * fewer than six parts throws ArrayIndexOutOfBoundsException and a non-hex part throws
	 * NumberFormatException.
	 */
	private byte[] decodeMacString(String macStr) {
		if (macStr == null) {
			return null;
		}
		
		byte[] mac = new byte[6];
		String[] splits = macStr.split(":");
		for (int i = 0; i < 6; i++) {
			mac[i] = (byte) Integer.parseInt(splits[i], 16);
		}

		return mac;
	}

	/**
	 * Accepts a literal address or a host name; an UnknownHostException is rethrown as an Error,
	 * so a bad address aborts construction.
	 */
	private static InetAddress decodeIpString(String str) {
		try {
			return str != null ? InetAddress.getByName(str) : null;
		} catch (UnknownHostException e) {
			throw new Error(e);
		}
	}

	public InetAddress getIp4Address() {
		return ip4Address;
	}

	public void setIp4Address(InetAddress ip4Address) {
		this.ip4Address = ip4Address;
	}

	public InetAddress getInterfaceIp4Address() {
		return interfaceIp4Address;
	}

	public void setInterfaceIp4Address(InetAddress interfaceIp4Address) {
		this.interfaceIp4Address = interfaceIp4Address;
	}

	public InetAddress getInterfaceIp6Address() {
		return interfaceIp6Address;
	}

	public void setInterfaceIp6Address(InetAddress interfaceIp6Address) {
		this.interfaceIp6Address = interfaceIp6Address;
	}

	/**
	 * In IPv6-only mode this builds the link-local all-nodes multicast address scoped to the
	 * interface, e.g. "ff02::1%eth0", and caches it; if resolution fails it returns null and the
	 * next call tries again.
	 */
	public InetAddress getDiscoveryAddress() {
		if (ipv6Only) {
			if (ip6Address == null) {
				String allNodesAddress = "ff02::1%" + ifName;

				try {
					ip6Address = InetAddress.getByName(allNodesAddress);
				} catch (UnknownHostException e) {
					LOG.error(e, "Failed to create address: [%s]: interface removed?", allNodesAddress);
					return null;
				}
			}

			return ip6Address;
		} else {
			return ip4Address;
		}

	}

	/**
	 * Prefers the interface's IPv4 address and falls back to IPv6, except in IPv6-only mode, which
	 * always uses IPv6.
	 */
	public InetAddress getInterfaceIpAddress() {
		if (ipv6Only) {
			return interfaceIp6Address;
		}

		return interfaceIp4Address != null ? interfaceIp4Address : interfaceIp6Address;
	}

	/**
	 * Formats the MAC as lowercase colon-separated hex; %02x prints a negative byte unsigned, so
	 * byte -1 becomes "ff" and the result looks like "00:1a:ff:...". Without a MAC the serial,
	 * possibly null, is returned.
	 */
	public String getDid() {
		if (mac == null) {
			return serial;
		}
		
		StringBuilder macAddrBuilder = new StringBuilder(18);
		for (int i = 0; i < mac.length; i++) {
			macAddrBuilder.append(String.format("%02x", mac[i]));
			if (i < mac.length - 1) {
				macAddrBuilder.append(":");
			}
		}

		return macAddrBuilder.toString();
	}

	public synchronized void setPorts(int sshPort, int httpPort) {
	    // For example setPorts(22, 0) stores both ports but leaves forwarding false.
	    this.forwarding = ((httpPort > 0) && (sshPort > 0));
		this.httpPort = httpPort;
		this.sshPort = sshPort;
	}

	public int getSshPort() {
		return sshPort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public boolean isForwarding() {
	    return forwarding;
	}

	/**
	 * The compare, parse and store happen under the lock so concurrent updates cannot interleave;
	 * listeners are notified afterwards, outside the lock, and only when the text actually
	 * changed.
	 */
	public void updateDiscoveryResponse(String response) {
		boolean updated = false;

		synchronized (this) {
			if (!DiscoveryResponse.areEqual(discoveryResponse, response)) {
				DiscoveryResponse dr = DiscoveryResponse.parse(response, null);
				// A response flagged devAgent switches the device to dev_agent mode; any other
				// response switches it to legacy.
				PssDeviceMode newMode = dr.devAgent ? PssDeviceMode.dev_agent : PssDeviceMode.legacy;
				if (!mode.equals(newMode)) {
					mode = newMode;
				}
				discoveryResponse = response;
				updated = true;
			}
		}

		if (updated) {
			notifyDiscoveryResponseUpdated();
		}
	}

	public String getDiscoveryResponse() {
		DiscoveryResponseBuilder drb = getDiscoveryResponse(null);
		return drb != null ? drb.toString() : null;
	}

	/**
	 * Returns null when no response is stored yet or when either port is still -1. Otherwise the
	 * stored response gets httpPort and sshPort appended, plus reqn from the request's sequence
	 * number when the request has one and the stored response has no reqn of its own.
	 */
	public DiscoveryResponseBuilder getDiscoveryResponse(DiscoveryRequestHandler.DiscoveryRequest request) {
		synchronized (this) {
			if (discoveryResponse == null) {
				LOG.debug("[" + getDid() + "] - No discovery response received yet.");
				return null;
			}

			DiscoveryResponseBuilder newResponse = new DiscoveryResponseBuilder(discoveryResponse);
			{
				DiscoveryResponse discovery = DiscoveryResponse.parse(discoveryResponse, null);

				// Splice in the forwarded ports.
				if (httpPort == -1) {
					LOG.warn("[" + getDid() + "] - No http port");
					return null;
				}

				newResponse.append("httpPort", httpPort);

				if (sshPort == -1) {
					LOG.warn("[" + getDid() + "] - No SSH port");
					return null;
				}

				newResponse.append("sshPort", sshPort);

				if ((request != null) && (request.seqNum != null)) {
					if (discovery.reqN == null) {
						newResponse.append("reqn", request.seqNum);
					} else {
						LOG.warn(
								"[" + getDid() + "] - Failed to splice sequence response sequence number, reqn field already present");
					}
				}
			}

			return newResponse;
		}
	}

	public void addListener(DiscoveryListener listener) {
		listeners.add(listener);
	}

	private void notifyDiscoveryResponseUpdated() {
		for (DiscoveryListener listener : listeners) {
			listener.discoveryResponseUpdated(this);
		}
	}

	/**
	 * Reads the JSON field "device" as the interface name; device, type, sshPort and httpPort must
	 * be present, while the other fields default to null, and ipv6Only defaults to false.
	 */
	public static class Adapter implements JsonDeserializer<PssDevice> {

		@Override
		public PssDevice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonObject object = (JsonObject)json;

			JsonElement mac = object.get("mac");
			JsonElement serial = object.get("serial");
			JsonElement ipv6Only = object.get("ipv6Only");
			JsonElement ip4Local = object.get("ip4Local");
			JsonElement ip6Local = object.get("ip6Local");
			JsonElement ip4Remote = object.get("ip4Remote");
			
			return new PssDevice(
				object.get("device").getAsString(),
				object.get("type").getAsString(),
				mac != null ? mac.getAsString() : null,
				serial != null ? serial.getAsString() : null,
				object.get("sshPort").getAsInt(),
				object.get("httpPort").getAsInt(),
				ipv6Only != null ? ipv6Only.getAsBoolean() : false,
				ip4Local != null ? ip4Local.getAsString() : null,
				ip6Local != null ? ip6Local.getAsString() : null,
				ip4Remote != null ? ip4Remote.getAsString() : null
			);
		}
	}

}
