/*
 * Accepts TCP connections on one address and gives each a Connection. The Connection splits
 * incoming bytes into newline-ended UTF-8 lines, hands each non-blank line to its own
 * DcCommsServerMessageHandler, and sends the handler's replies back as lines. Reads are chained: a
 * read's bytes are parsed on the shared executor, and only then is the next read issued, so one
 * connection's lines reach its handler in order. Writes go through a per-connection queue because
 * the channel takes one write at a time. The listener and server info should be set before start,
 * since each Connection reads them when it is built.
 */
package com.albenex.devAgentComms.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;

/**
 * Socket server for devices' dev agents. Wire format: one JSON object per line (UTF-8, '\n'), each way:
 * device -> dock {"type":"attach","did":D}, {"type":"request","id":N,"method":M,"path":"/...","headers":{..},"body":base64},
 * {"type":"detach"}; dock -> device {"type":"attached","did":D,"location":{..}}, {"type":"response","id":N,"status":S,
 * "headers":{..},"body":base64}, {"type":"error","id":N,"error":text}. Closing the connection detaches.
 */
public class DcCommsAsyncSocketServer {
	private final InetSocketAddress listenAddress;
	private final ContextHttpClient httpClient;
	private final ScheduledExecutorService executor;
	private final DevAgentLogger log;
	private final int recvBufferSize;
	private final int sendBufferSize;
	private final int maxRequestSize;
	/**
	 * Open connections: a Connection adds itself when built and removes itself in close, so
	 * shutdown reaches only live ones.
	 */
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
	private DcCommsServerMessageHandler.AttachmentListener attachmentListener;
	private DcCommsServerInfo serverInfo;
	private AsynchronousServerSocketChannel serverChannel;

	// proxy: the one httpClient already has (HttpUtil.setProxy where the bulk client is made)
	public DcCommsAsyncSocketServer(InetSocketAddress listenAddress, ContextHttpClient httpClient, ScheduledExecutorService executor,
			InetSocketAddress proxy, boolean useProxy, DevAgentLogger log, int recvBufferSize, int sendBufferSize, int maxRequestSize) {
		this.listenAddress = listenAddress;
		this.httpClient = httpClient;
		this.executor = executor;
		this.log = log;
		this.recvBufferSize = recvBufferSize;
		this.sendBufferSize = sendBufferSize;
		this.maxRequestSize = maxRequestSize;
	}

	public void setAttachmentListener(DcCommsServerMessageHandler.AttachmentListener attachmentListener) {
		this.attachmentListener = attachmentListener;
	}

	public void setDcCommsServerInfo(DcCommsServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public synchronized void start() throws IOException {
		serverChannel = AsynchronousServerSocketChannel.open().bind(listenAddress);
		log.info("dc comms server listening on " + listenAddress);
		accept(serverChannel);
	}

	public synchronized void shutdown() {
		try {
			if(serverChannel != null) serverChannel.close();
		}
		catch(IOException e) {}
		serverChannel = null;
		for(Connection c : connections) c.close();
	}

	private void accept(AsynchronousServerSocketChannel server) {
		server.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {
			@Override
			public void completed(AsynchronousSocketChannel channel, Void a) {
				// Accept is re-armed first, so the next device can still connect if setting up
				// this channel fails.
				accept(server);
				try {
					channel.setOption(StandardSocketOptions.SO_RCVBUF, recvBufferSize);
					channel.setOption(StandardSocketOptions.SO_SNDBUF, sendBufferSize);
					new Connection(channel).read();
				}
				catch(IOException e) {
					log.error(e, "dc comms: cannot set up connection");
				}
			}

			@Override
			public void failed(Throwable t, Void a) {
				// Closing the server channel in shutdown fails the pending accept; that failure is
				// logged only while the server is still open.
				if(server.isOpen()) log.error(t, "dc comms: accept failed");
			}
		});
	}

	private class Connection {
		private final AsynchronousSocketChannel channel;
		private final DcCommsServerMessageHandler handler;
		/**
		 * One buffer per connection suffices because the next read is issued only after the
		 * previous bytes have been drained.
		 */
		private final ByteBuffer readBuffer = ByteBuffer.allocate(recvBufferSize);
		/**
		 * Bytes of the current line, kept across reads because a line can span several of them.
		 */
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private final ArrayDeque<ByteBuffer> writes = new ArrayDeque<>();
		private boolean closed;

		Connection(AsynchronousSocketChannel channel) {
			this.channel = channel;
			this.handler = new DcCommsServerMessageHandler(httpClient, serverInfo, attachmentListener, log, this::send, this::close);
			connections.add(this);
		}

		void read() {
			readBuffer.clear();
			channel.read(readBuffer, null, new CompletionHandler<Integer, Void>() {
				@Override
				public void completed(Integer n, Void a) {
					// A negative count is end of stream: the device closed its side, and closing
					// here detaches it.
					if(n < 0) {
						close();
						return;
					}
					// The bytes are parsed on the executor, and read() is called again only at the
					// end of that task, so no second read overwrites readBuffer before it is
					// drained.
					executor.execute(() -> {
						readBuffer.flip();
						while(readBuffer.hasRemaining() && !isClosed()) {
							byte b = readBuffer.get();
							// The newline is checked before the size limit, so a line of exactly
							// maxRequestSize bytes passes. With a limit of 4, "abcd\n" is handed
							// on, while "abcde" closes the connection when the 'e' arrives.
							if(b == '\n') {
								// Trimming drops a trailing carriage return, and the blank lines
								// this leaves are skipped.
								String text = line.toString(StandardCharsets.UTF_8).trim();
								line.reset();
								if(!text.isEmpty()) handler.onMessage(text);
							}
							else if(line.size() >= maxRequestSize) {
								log.error("dc comms: message over " + maxRequestSize + " bytes");
								close();
								return;
							}
							else line.write(b);
						}
						// The next read is chained only if neither the handler nor the size limit
						// closed the connection.
						if(!isClosed()) read();
					});
				}

				@Override
				public void failed(Throwable t, Void a) {
					close();
				}
			});
		}

		synchronized boolean isClosed() {
			return closed;
		}

		/**
		 * Can be called from any thread, since the handler also replies from HTTP callbacks. A
		 * write is started only when the queue was empty; otherwise the running write chain picks
		 * the message up.
		 */
		synchronized void send(String message) {
			if(closed) return;
			writes.add(ByteBuffer.wrap((message + "\n").getBytes(StandardCharsets.UTF_8)));
			if(writes.size() == 1) write();
		}

		private void write() {
			channel.write(writes.peek(), null, new CompletionHandler<Integer, Void>() {
				@Override
				public void completed(Integer n, Void a) {
					synchronized(Connection.this) {
						if(closed) return;
						// After a partial write the head stays in place and the next write()
						// continues it; the head is removed only once fully written.
						if(!writes.peek().hasRemaining()) writes.remove();
						if(!writes.isEmpty()) write();
					}
				}

				@Override
				public void failed(Throwable t, Void a) {
					close();
				}
			});
		}

		/**
		 * Only the first call closes the channel and detaches the handler. The channel close and
		 * the detach run outside the lock.
		 */
		void close() {
			synchronized(this) {
				if(closed) return;
				closed = true;
				// Pending writes are dropped; a write that completes after this sees closed and
				// stops its chain.
				writes.clear();
			}
			connections.remove(this);
			try {
				channel.close();
			}
			catch(IOException e) {}
			handler.detach();
		}
	}
}
