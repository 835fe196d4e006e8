/*
 * Matches a discovery response to a known device by the sender's address and gives that device the
 * packet's payload as UTF-8 text. Senders with no matching device are only logged.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class DiscoveryResponseHandler implements Runnable {
	private static Log LOG = Log.makeLog();

	private DeviceManager deviceManager;
	private DatagramPacket packet;

	public DiscoveryResponseHandler(
		DeviceManager deviceManager,
		DatagramPacket packet) {
		this.deviceManager = deviceManager;
		this.packet = packet;
	}

	public void run() {
		InetAddress address = packet.getAddress();
		PssDevice device = deviceManager.findPssDevice(address);

		if (device == null) {
			LOG.error("Got a response from a device that doesn't exist " + address);
		} else {
			// Only getLength() bytes are decoded, because the receive buffer is larger than most
			// messages and the bytes past the length are unused.
			device.updateDiscoveryResponse(StringUtil.fromUtf8(
				packet.getData(), 0, packet.getLength()));
		}
	}
}
