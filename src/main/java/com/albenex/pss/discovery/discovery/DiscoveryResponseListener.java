/*
 * Receives discovery responses on the discovery server UDP port and submits each packet to the
 * thread pool as a DiscoveryResponseHandler. Any Throwable ends the loop, closes the socket and
 * shuts the pool down.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;

public class DiscoveryResponseListener implements Runnable {
	private static Log LOG = Log.makeLog();

	private DeviceManager deviceManager;
	private DatagramSocket sock;
	private ExecutorService threadPool;

	/**
	 * Datagrams longer than this are cut to 1024 bytes by the socket receive, so the handler sees
	 * only the first 1024.
	 */
	private static final int MAX_MESSAGE_SIZE = 1024;
	private static final int SOCKET_BUFFER_SIZE = (100 * 1024);

	public DiscoveryResponseListener(
		DeviceManager deviceManager,
		ExecutorService executor)
		throws SocketException {
		this.deviceManager = deviceManager;
		threadPool = executor;
		// The socket is created unbound so that the buffer sizes are set before bind is called on
		// the next lines.
		sock = new DatagramSocket(null);
		sock.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
		sock.setSendBufferSize(SOCKET_BUFFER_SIZE);
		sock.bind(new InetSocketAddress(PlatformUtil.getDiscoveryServerPort()));
	}

	public void run() {
		try {
			LOG.info("Started listening on UDP port " + PlatformUtil.getDiscoveryServerPort());
			while (true) {
				// The buffer is allocated per packet because the handler reads it later on a pool
				// thread.
				byte[] buf = new byte[MAX_MESSAGE_SIZE];
				DatagramPacket recvPkt = new DatagramPacket(buf, buf.length);
				sock.receive(recvPkt);
				threadPool.submit(new DiscoveryResponseHandler(deviceManager, recvPkt));
			}
		} catch (Throwable e) {
			LOG.error(e, "IO exception caught");
			sock.close();
			threadPool.shutdown();
		}
	}

	public DatagramSocket getSocket() {
		return (sock);
	}
}
