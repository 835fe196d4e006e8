/*
 * Client side of discovery: binds UDP port 9010, sends numbered hello requests to port 9009 and
 * matches the replies to callbacks. sendRequest stores the callback under a new sequence number
 * and then sends. On its own thread, run receives datagrams, parses them and hands each reply to
 * the executor, which removes and calls the callback for that request number. stop sets a flag and
 * closes the socket to end the loop.
 */
package com.albenex.pss.discovery.discovery;

import com.albenex.pss.discovery.DiscoveryResponse;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Discovery implements Runnable {
	private static Log LOG = Log.makeLog();

	public interface OnDiscoveryResponse {
		public void onDiscoveryResponse(DiscoveryResponse response);
	}

	private Executor executor;
	private DatagramSocket socket;

	/**
	 * Synchronized because sendRequest and executor tasks use it from different threads. An entry
	 * is removed only when a matching reply arrives, so requests that get no reply stay in the
	 * map.
	 */
	private Map<Long, OnDiscoveryResponse> requests = Collections.synchronizedMap(new HashMap<>());
	/**
	 * getAndIncrement gives each request its own number, starting at 0, even with concurrent
	 * callers.
	 */
	private AtomicLong sequenceNumber = new AtomicLong();
	private AtomicBoolean stopRequested = new AtomicBoolean();

	public Discovery(Executor executor) throws SocketException {
		super();

		this.executor = executor;
		socket = new DatagramSocket(9010);
	}

	public void sendRequest(InetAddress address, OnDiscoveryResponse callback) throws IOException {
		long n = sequenceNumber.getAndIncrement();
		final byte[] buffer = StringUtil.toUtf8("ALBENEX-PSS-HELLO,v=3,n=" + n);
		// The callback is stored before sending, so a fast reply cannot arrive before its entry
		// exists.
		requests.put(Long.valueOf(n), callback);
		socket.send(new DatagramPacket(buffer, buffer.length, address, 9009));
	}

	public void stop() {
		stopRequested.set(true);
		// Closing the socket makes a blocked receive throw, so the loop wakes and sees the flag.
		socket.close();
	}

	@Override
	public void run() {
		LOG.info("Starting Discovery UDP@9010");

		while (!stopRequested.get()) {
			// A new 1024-byte buffer for each packet; a longer datagram is cut to 1024 bytes
			// before parsing.
			final DatagramPacket rp = new DatagramPacket(new byte[1024], 1024);
			try {
				// Receive response
				socket.receive(rp);
				// Build Response object
				final DiscoveryResponse response = DiscoveryResponse.parse(new String(rp.getData(), 0, rp.getLength(), "UTF-8"), rp.getAddress().toString());
				// Datagrams that do not parse into a response are dropped.
				if(response == null) continue;

				executor.execute(new ThreadUtil.NamedRunnable(new Runnable() {
					@Override
					public void run() {
						// remove makes each callback run at most once; a duplicate reply, or one
						// with an unknown number, finds nothing.
						OnDiscoveryResponse callback = requests.remove(response.reqN);
						if(callback != null) {
							callback.onDiscoveryResponse(response);
						}
					}
				}, "dis-rsp-" + response.did, true));
			} catch(SocketTimeoutException e) {
				// Receive errors are printed and the loop goes on to the next packet, unless stop
				// was requested.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
