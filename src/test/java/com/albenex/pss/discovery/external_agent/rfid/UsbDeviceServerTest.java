package com.albenex.pss.discovery.external_agent.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;
import com.albenex.pss.discovery.external_agent.dto.RfidReaderConfigAdto;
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
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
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
    private static final BlockingQueue<RfidReaderController> connected = new LinkedBlockingQueue<>();
    private static volatile int mode; // the RFID mode a reader is set to when it connects
    /**
     * Shared by the server and the simulated readers that plug starts, one per connection.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
    private static UsbDeviceServer server;
    private static int port;

    @BeforeAll
    static void start() throws IOException {
        // Asks for a free loopback port and releases it at once, so the server can bind that
        // number through the platform provider below.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        PlatformUtil.init(new DefaultPlatformProvider() {
            @Override
            public int getUsbDeviceManagerPort() {
                return port;
            }
        });
        // plays ExternalAgentLogicImpl: configures and enables a reader when it connects, takes the tags it reports
        server = new UsbDeviceServer(executor, new RfidReaderControllerListener() {
            // Runs on a server thread, which is why mode is volatile.
            public void rfidDeviceConnected(RfidReaderController controller) {
                RfidReaderConfigAdto config = new RfidReaderConfigAdto();
                config.mode = mode;
                controller.setConfig(config);
                controller.enableDevice(true);
                connected.add(controller);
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
        // An array, so the lambda can count tag searches across calls.
        int[] scans = {0};
        // TWN4 simple protocol: hex requests ending in CR, "00..." answers; the first tag search finds nothing
        assertEquals("A1B2C3D4", session("RFID_TWN4", cmd -> !cmd.equals("050020") ? "0001"
                : scans[0]++ == 0 ? "0000" : "0001802004" + "A1B2C3D4"));
    }

    @Test
    void twn4ReaderSearchesOnAfterAFailedSearch() throws Exception {
        int[] scans = {0};
        // the first tag search is answered with an error: the reader is reset, and the search goes on
        assertEquals("A1B2C3D4", session("RFID_TWN4", cmd -> !cmd.equals("050020") ? "0001"
                : scans[0]++ == 0 ? "0100" : "0001802004" + "A1B2C3D4"));
    }

    @Test
    void twn4ReaderInMode4ReportsAShortUidInDecimal() throws Exception {
        mode = 4; // the UID's bytes reversed, in decimal: its last 8 digits, or all of fewer
        try {
            // D2040000 with its bytes reversed is 0x000004D2 = 1234, fewer than 8 digits, so every
            // digit is reported.
            assertEquals("1234", session("RFID_TWN4", cmd -> !cmd.equals("050020") ? "0001" : "0001802004" + "D2040000"));
        } finally {
            // mode is static and read on every connect, so later tests must see 0 again.
            mode = 0;
        }
    }

    @Test
    void twn3ReaderReportsTag() throws Exception {
        // TWN3 ASCII protocol: "." stops, "v" version, ":.." commands answered "S", "c" reads a tag
        assertEquals("04A1B2C3", session("RFID_TWN3", cmd -> cmd.equals(".") ? null
                : cmd.equals("v") ? "MultiISO 1.20" : cmd.equals("c") ? "04A1B2C3" : "S"));
    }

    @Test
    void twn3ReaderToldTwiceToAwaitTagsReportsNoTagItHasNotRead() throws Exception {
        int[] reads = {0};
        try (Socket bridge = plug("RFID_TWN3", cmd -> cmd.equals(".") ? null : cmd.equals("v") ? "MultiISO 1.20"
                : cmd.equals("c") ? (reads[0]++ == 0 ? "04A1B2C3" : null) : "S")) {
            assertEquals("04A1B2C3", tags.poll(10, TimeUnit.SECONDS));
            RfidReaderController controller = connected.poll(10, TimeUnit.SECONDS);
            controller.awaitTag(); // reads again: no card there
            controller.awaitTag(); // told again while reading
            // Waits 2 s to make sure neither awaitTag produced a second report of the old tag.
            assertNull(tags.poll(2, TimeUnit.SECONDS));
        }
    }

    @Test
    void twn3ReaderShutsDownWhileWaitingForTheReader() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        try (Socket bridge = plug("RFID_TWN3", cmd -> {
            if (cmd.equals("v")) {
                // Every command, "v" included, goes unanswered, so the controller stays blocked
                // waiting.
                asked.countDown(); // the controller waits for the version, which does not come
            }
            return null;
        })) {
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            RfidReaderController controller = connected.poll(10, TimeUnit.SECONDS);
            // Fails if shutdown is still blocked on the silent reader after 10 s.
            assertTimeoutPreemptively(Duration.ofSeconds(10), controller::shutdown);
        }
    }

    private static String session(String deviceType, Function<String, String> reader) throws Exception {
        try (Socket bridge = plug(deviceType, reader)) {
            // Closing the socket unplugs the reader; gives null when no tag came within 10 s.
            return tags.poll(10, TimeUnit.SECONDS);
        }
    }

    /** Plugs a reader of this type into the bridge, answering each command as given (null: no answer); close it to unplug. */
    private static Socket plug(String deviceType, Function<String, String> reader) throws IOException {
        // Clears what earlier tests left behind, so each poll only sees this connection.
        tags.clear();
        connected.clear();
        Socket bridge = new Socket(InetAddress.getLoopbackAddress(), port);
        InputStream in = bridge.getInputStream();
        OutputStream out = bridge.getOutputStream();
        // The bridge names the device type in its first line, before any command.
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
        return bridge;
    }

    /** One command from the controller: a single-letter TWN3 command, or a line ending in CR. */
    private static String readCommand(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // A lone CR, never CRLF, ends a line; a bare LF would be kept as part of the command.
        for (int b = in.read(); b != '\r'; b = in.read()) {
            if (b < 0) {
                throw new IOException("bridge connection closed");
            }
            line.write(b);
            // Only a first byte of ".", "v" or "c" ends the command without a CR.
            if (line.size() == 1 && ".vc".indexOf(b) >= 0) {
                break;
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
