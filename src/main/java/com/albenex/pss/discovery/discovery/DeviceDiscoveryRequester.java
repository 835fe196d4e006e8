/*
 * Keeps sending a UDP discovery hello to every managed device that has a discovery address, on a
 * socket the caller supplies. The payload is built once in the constructor. It advertises the ACS
 * ports only if the dock controller was configured at that moment. Each round sends one packet per
 * device, 50 ms apart, and rounds start at least one second apart. run loops until the thread is
 * interrupted.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.AcsPorts;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class DeviceDiscoveryRequester implements Runnable {
	private static Log LOG = Log.makeLog();
	private static final boolean STAGGER_REQUESTS = true;

	// minimum time between the starts of two rounds of requests
	private static final int MINIMUM_DELAY_NS = 1000*1000*1000; // 1s
	// staggers requests
	private static final int STAGGER_REQUESTS_DELAY_MS = 50;

	private DatagramSocket socket;
	private DeviceManager deviceManager;
	private byte[] payloadBytes;

	public DeviceDiscoveryRequester(IntelligentChargerBaseImpl dockController, AcsPorts acsPorts, DatagramSocket socket) {
		deviceManager = dockController.getDeviceManager();

		this.socket = socket;

		// Fixed at construction, so later configuration or port changes are not reflected. For
		// example, a configured controller with only plain port 8080 sends
		// "ALBENEX-PSS-HELLO,v=3,acsp=8080".
		StringBuilder sb = new StringBuilder();
		sb.append("ALBENEX-PSS-HELLO,v=3");
		if (dockController.isConfigured()) {
			if (acsPorts.acsPlainPort() != null) {
				sb.append(",acsp=").append(acsPorts.acsPlainPort());
			}

			if (acsPorts.acsSecurePort() != null) {
				sb.append(",acssp=").append(acsPorts.acsSecurePort());
			}
		}

		payloadBytes = StringUtil.toUtf8(sb.toString());
	}

	@Override
	public void run() {
		LOG.debug("DeviceDiscoveryRequester started");

		try {
			while (true) {
				long start = System.nanoTime();

				for (PssDevice device : deviceManager.getPssDevices()) {
					InetAddress address = device.getDiscoveryAddress();
					// Devices without a known address get no packet and cause no delay.
					if (address == null) {
						continue;
					}

					try {
						socket.send(new DatagramPacket(payloadBytes, payloadBytes.length, address, PlatformUtil.getDiscoveryClientPort()));

						// The stagger sleep follows the send inside the try, so a failed send
						// skips it and the next device is tried at once.
						if (STAGGER_REQUESTS) {
							Thread.sleep(STAGGER_REQUESTS_DELAY_MS);
						}
					} catch (IOException e) {
						LOG.error(e, "%s: Error sending discovery request (%s)", device.getDid(), address);
					}
				}

				long now = System.nanoTime();
				// At least 1s between starts of each round of requests
				if (now < start + MINIMUM_DELAY_NS) {
					// The remaining time is truncated to whole milliseconds; for example, 400.7 ms
					// left sleeps 400 ms. When the staggered sends alone take over a second, the
					// next round starts at once.
					Thread.sleep(TimeUnit.MILLISECONDS.convert(start + MINIMUM_DELAY_NS - now, TimeUnit.NANOSECONDS));
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during either sleep leaves the loop and returns from run.
			LOG.info("DeviceDiscoveryRequester thread interrupted");
		}
	}
}
