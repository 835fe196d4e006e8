package com.albenex.pss.discovery.external_agent.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;
import com.albenex.pss.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.discovery.fs.PlatformUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The USB bridge port: a loopback client plays the bridge (device type line) and the reader behind it. */
class UsbDeviceServerTest {
    private static final BlockingQueue<String> tags = new LinkedBlockingQueue<>();
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
    private static UsbDeviceServer server;
    private static int port;

    @BeforeAll
    static void start() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        PlatformUtil.init(new DefaultPlatformProvider() {
            @Override
            public int getUsbDeviceManagerPort() {
                return port;
            }
        });
        // plays ExternalAgentLogicImpl: enables a reader when it connects, takes the tags it reports
        server = new UsbDeviceServer(executor, new RfidReaderControllerListener() {
            public void rfidDeviceConnected(RfidReaderController controller) {
                controller.enableDevice(true);
            }

            public void rfidDeviceTagDiscovered(String tagId, TouchAssignInitiator triggerEvent) {
                tags.add(tagId);
            }

            public void rfidDeviceDisconnected(RfidReaderController controller) {
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
        executor.shutdownNow();
    }

    @Test
    void twn4ReaderReportsTag() throws Exception {
        int[] scans = {0};
        // TWN4 simple protocol: hex requests ending in CR, "00..." answers; the first tag search finds nothing
        assertEquals("A1B2C3D4", session("RFID_TWN4", cmd -> !cmd.equals("050020") ? "0001"
                : scans[0]++ == 0 ? "0000" : "0001802004" + "A1B2C3D4"));
    }

    @Test
    void twn3ReaderReportsTag() throws Exception {
        // TWN3 ASCII protocol: "." stops, "v" version, ":.." commands answered "S", "c" reads a tag
        assertEquals("04A1B2C3", session("RFID_TWN3", cmd -> cmd.equals(".") ? null
                : cmd.equals("v") ? "MultiISO 1.20" : cmd.equals("c") ? "04A1B2C3" : "S"));
    }

    private static String session(String deviceType, Function<String, String> reader) throws Exception {
        tags.clear();
        try (Socket bridge = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = bridge.getInputStream();
            OutputStream out = bridge.getOutputStream();
            out.write((deviceType + "\r\n").getBytes(StandardCharsets.US_ASCII));
            executor.execute(() -> {
                try {
                    while (true) {
                        String answer = reader.apply(readCommand(in));
                        if (answer != null) {
                            out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (IOException closed) {
                }
            });
            return tags.poll(10, TimeUnit.SECONDS);
        }
    }

    /** One command from the controller: a single-letter TWN3 command, or a line ending in CR. */
    private static String readCommand(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\r'; b = in.read()) {
            if (b < 0) {
                throw new IOException("bridge connection closed");
            }
            line.write(b);
            if (line.size() == 1 && ".vc".indexOf(b) >= 0) {
                break;
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
