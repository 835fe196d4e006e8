/*
 * Listens on the discovery client UDP port and hands each datagram to a DiscoveryRequestHandler on
 * the shared executor. Each packet also restarts two timers: one turns the discovery LED off 10
 * seconds after the latest packet, and the other reboots the controller 120 seconds after it. The
 * constructor arms the reboot timer at once, so a device that never hears a request still reboots.
 * run loops until an IOException, then closes the socket and shuts down the executor it was given.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DiscoveryRequestListener implements Runnable {
	private static Log LOG = Log.makeLog();
	private static final long DISCOVERY_TIMEOUT_SECS = 10;

	private DatagramSocket sock;
	private ScheduledExecutorService executor;
	private Watchdog watchdog;
	private IntelligentChargerBaseImpl dockController;
	private LedController ledController;
	private Future<?> ledTask, rebootTask;

	public DiscoveryRequestListener(
		final IntelligentChargerBaseImpl controller,
		ScheduledExecutorService executor,
		Watchdog watchdog,
		LedController ledController)
		throws SocketException {
		sock = new DatagramSocket(PlatformUtil.getDiscoveryClientPort());
		this.executor = executor;
		this.watchdog = watchdog;
		this.dockController = controller;
		this.ledController = ledController;

		kickRebootTimeout();
	}

	/**
	 * Runs only if no packet arrives within DISCOVERY_TIMEOUT_SECS of the last one, because each
	 * packet cancels and replaces the pending task.
	 */
	private Runnable doLedTimeout = new Runnable() {
		@Override
		public void run() {
			ledController.setDiscovery(false);
		}
	};

	/**
	 * Fires 120 seconds after the latest packet, or after construction if none came; the logged
	 * 120 is a literal and must be kept in step with the delay in kickRebootTimeout.
	 */
	private Runnable doReboot = new Runnable() {
		@Override
		public void run() {
			LOG.info(String.format(
				"No discovery messages received for %s seconds, rebooting.", 120));
			dockController.reboot();
		}
	};

	private void kickLedTimeout() {
		ledController.setDiscovery(true);
		// Cancelling the previous task first leaves at most one pending LED-off task, so the LED
		// stays lit while packets keep arriving.
		if (ledTask != null) {
			ledTask.cancel(true);
		}
		ledTask = executor.schedule(doLedTimeout, DISCOVERY_TIMEOUT_SECS, TimeUnit.SECONDS);
	}

	private void kickRebootTimeout() {
		if (rebootTask != null) {
			rebootTask.cancel(true);
		}
		// The watchdog is called with 180, which is larger than the 120-second reboot delay
		// scheduled next.
		watchdog.kickPeriodically("discovery", 180L);
		rebootTask = executor.schedule(doReboot, 120L, TimeUnit.SECONDS);
	}

	private void discoveryPacketReceived(DatagramPacket data) {
		kickLedTimeout();
		kickRebootTimeout();
		executor.submit(new DiscoveryRequestHandler(dockController, sock, data));
	}

	public void run() {
		try {
			LOG.info("Started listening on UDP port " + PlatformUtil.getDiscoveryClientPort());
			while (true) {
				// A fresh buffer is made for each packet because the packet is processed on
				// another thread, and reusing one buffer would overwrite data still being read.
				byte[] buf = new byte[16384];
				DatagramPacket recvPkt =
						new DatagramPacket(buf, buf.length);
				sock.receive(recvPkt);
				discoveryPacketReceived(recvPkt);
			}
		} catch (IOException e) {
			LOG.error(e, "IO exception caught");
			sock.close();
			executor.shutdown();
		}
	}

}
