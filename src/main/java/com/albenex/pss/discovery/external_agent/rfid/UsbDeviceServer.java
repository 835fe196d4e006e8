/*
 * Runs a Netty server on the loopback interface, at the platform's USB device manager port, on a
 * single event loop thread. Each accepted connection gets its own pipeline, which cuts the input
 * into lines and decodes them as ASCII strings. Those strings go to a fresh UsbDeviceHandler built
 * with the listener and executor. start and shutdown are synchronized, and a failed start releases
 * what it created before rethrowing.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;

import pss.io.netty.bootstrap.ServerBootstrap;
import pss.io.netty.channel.Channel;
import pss.io.netty.channel.ChannelInitializer;
import pss.io.netty.channel.nio.NioEventLoopGroup;
import pss.io.netty.channel.socket.SocketChannel;
import pss.io.netty.channel.socket.nio.NioServerSocketChannel;
import pss.io.netty.handler.codec.LineBasedFrameDecoder;
import pss.io.netty.handler.codec.string.StringDecoder;
import pss.io.netty.handler.codec.string.StringEncoder;

/**
 * Accepts the USB bridge on the loopback port: one connection per USB device, lines ending in CR LF (or LF),
 * the first line naming the device type (RFID_TWN3, RFID_TWN4), then the device's own messages.
 */
public class UsbDeviceServer {

    private static final Log LOG = Log.makeLog();
    /**
     * LineBasedFrameDecoder raises an error for a longer line instead of passing it on. It accepts
     * LF or CR LF and strips the ending.
     */
    private static final int MAX_LINE_LENGTH = 1024;

    private final ScheduledExecutorService executor;
    private final RfidReaderControllerListener listener;
    private NioEventLoopGroup group;
    private Channel serverChannel;

    public UsbDeviceServer(ScheduledExecutorService executor, RfidReaderControllerListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public synchronized void start() throws IOException {
        group = ThreadUtil.newNioEventLoopGroup(1, "usb-device-server");
        int port = PlatformUtil.getUsbDeviceManagerPort();
        try {
            serverChannel = new ServerBootstrap()
                    .group(group)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // The order matters: inbound bytes pass the frame decoder, then the
                            // string decoder, before reaching the handler; outbound strings are
                            // encoded to ASCII bytes.
                            ch.pipeline().addLast(
                                    new LineBasedFrameDecoder(MAX_LINE_LENGTH),
                                    new StringDecoder(StandardCharsets.US_ASCII),
                                    new StringEncoder(StandardCharsets.US_ASCII),
                                    new UsbDeviceHandler(listener, executor));
                        }
                    })
                    .bind(InetAddress.getLoopbackAddress(), port).sync().channel();
            LOG.info("USB device server listening on port %s", port);
        } catch (Exception e) {
            // Frees the event loop group after a failed start; shutdown skips the channel, which
            // is still null.
            shutdown();
            throw new IOException("Unable to start USB device server on port " + port, e);
        }
    }

    public synchronized void shutdown() {
        if (serverChannel != null) {
            serverChannel.close();
            serverChannel = null;
        }
        if (group != null) {
            // shutdownGracefully returns without waiting for the loop thread to end.
            group.shutdownGracefully();
            group = null;
        }
    }
}
