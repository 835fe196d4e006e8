/*
 * Runs a DockControllerHttpServer with a single plain connector and connects DockedDevice peers to
 * its /devices/websocket endpoint, then drives the DeviceController that appears in the
 * DeviceManager through listing, download, metadata, assignment, deletion and failure cases. Each
 * test gets a fresh executor, manager, server and temporary folder, which start seeds with one
 * 100000-byte file, VID0001.av, for the device to serve. The helpers turn the controller's
 * callbacks into CompletableFutures, and waitFor polls the manager, so a callback or device that
 * never comes fails the test after 10 seconds instead of hanging it.
 */
package com.albenex.pss.discovery.external_agent.websocket;

import static org.junit.jupiter.api.Assertions.*;

import com.albenex.pss.discovery.DockControllerHttpServer;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pss.com.google.gson.Gson;
import pss.org.eclipse.jetty.util.Callback;
import stubs.device.DockedDevice;

/** Devices connecting to a running DockControllerHttpServer's /devices/websocket (the docked-device stand-in as peer). */
class DeviceWebSocketTest {

    /**
     * JUnit makes a new directory for each test; it is the folder the DockedDevice works on, and
     * the assertions read it directly to check what writes and deletes did there.
     */
    @TempDir
    Path folder;

    /**
     * Filled in start from a seeded Random, so every test has the same bytes to compare downloads
     * against.
     */
    private final byte[] video = new byte[100_000];
    private ScheduledExecutorService executor;
    private DeviceManager deviceManager;
    private DockControllerHttpServer server;
    private DockedDevice device;
    private int port;

    @BeforeEach
    void start() throws Exception {
        new Random(1).nextBytes(video);
        Files.write(folder.resolve("VID0001.av"), video);
        executor = ThreadUtil.newScheduledThreadPool(4, "test");
        deviceManager = new DeviceManager(executor);
        // start returns the connectors it opened; the first and only one gives the port the
        // devices dial.
        server = new DockControllerHttpServer(null, deviceManager, null, executor, new DockControllerHttpServer.ServerCreateInfo(
                false, List.of(new DockControllerHttpServer.ServerConnectorCreateInfo("plain", null, null))));
        port = server.start().get(0).port();
    }

    @AfterEach
    void stop() throws Exception {
        // Stays null when connect threw before the assignment, as in
        // deviceThatDoesNotNameItsPathIsRefused, so there is nothing to close.
        if (device != null) {
            device.close();
        }
        server.stop();
        executor.shutdownNow();
    }

    /**
     * The query is appended as given, so tests choose which of type, did and path the device
     * announces.
     */
    private DockedDevice connect(String query) throws Exception {
        DockedDevice d = new DockedDevice(folder);
        d.connect(URI.create("ws://127.0.0.1:" + port + "/devices/websocket?" + query));
        return d;
    }

    private DeviceController connected() throws Exception {
        device = connect("type=eh05&did=CAM1&path=slot1");
        // The device shows up in the manager only some time after connect returns, so this polls
        // for it by its path.
        waitFor(() -> deviceManager.getDeviceByPath("slot1") != null);
        return deviceManager.getDeviceByPath("slot1");
    }

    /**
     * Checks the condition before each 10 ms sleep, so a condition that already holds returns at
     * once; after 10 seconds the next false check fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    private static <T> T get(CompletableFuture<T> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    private static List<ExternalAgentFileAdto> list(DeviceController c) throws Exception {
        CompletableFuture<List<ExternalAgentFileAdto>> files = new CompletableFuture<>();
        // true asks for a new listing; listGetAssignDelete also calls it with false to get the
        // listing kept from the last scan.
        c.listFiles(true, files::complete);
        return get(files);
    }

    private static CancellableContentProvider getFile(DeviceController c, String file, long offset) throws Exception {
        CompletableFuture<CancellableContentProvider> started = new CompletableFuture<>();
        // The future completes with the content provider once the transfer starts, or fails
        // through onError, which get rethrows as an ExecutionException.
        c.getFile(file, offset, null, started::complete, () -> started.completeExceptionally(new Exception("onError")));
        return get(started);
    }

    /** Reads the content the way Jetty's HTTP client does: a chunk, then its callback. */
    private static byte[] read(CancellableContentProvider content, int maxChunks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Iterator<ByteBuffer> chunks = content.iterator();
        long end = System.currentTimeMillis() + 10_000;
        // Stops when the provider has no more chunks or maxChunks non-null chunks have been taken,
        // whichever comes first.
        while (chunks.hasNext() && maxChunks > 0) {
            ByteBuffer chunk = chunks.next();
            // A null chunk means no data has come yet; the loop sleeps and asks again until the
            // overall 10-second deadline fails it as stalled.
            if (chunk == null) {
                assertTrue(System.currentTimeMillis() < end, "upload stalled");
                Thread.sleep(5);
                continue;
            }
            // Copies only the remaining bytes, counting from the backing array's offset and the
            // buffer's position, so a chunk that is a slice of a larger array is read correctly.
            out.write(chunk.array(), chunk.arrayOffset() + chunk.position(), chunk.remaining());
            ((Callback) chunks).succeeded();
            // Only chunks with data count; signalling success on each is what lets the provider
            // hand out the next one.
            maxChunks--;
        }
        return out.toByteArray();
    }

    @Test
    void deviceConnectsAndItsDidSurvivesAQuickReconnect() throws Exception {
        DeviceController c = connected();
        assertEquals("CAM1", c.getDid());
        assertTrue(c.isReady());

        // The new connection names no did, so the did CAM1 asserted below can only come from the
        // earlier device on the same path.
        device.close();
        device = connect("type=eh05&path=slot1");
        // Waits for a different controller instance on slot1, not just any, because the old one
        // may still be registered.
        waitFor(() -> deviceManager.getDeviceByPath("slot1") != c);
        assertEquals("CAM1", deviceManager.getDeviceByPath("slot1").getDid());
    }

    @Test
    void deviceBackWithItsDidOutlastsTheOldDevicesTimedRemoval() throws Exception {
        DeviceController c = connected();
        DockedDevice old = device;
        deviceManager.removeDevice("slot1"); // as the old socket's close does: removed in 5 s unless it comes back
        device = connect("type=eh05&did=CAM1&path=slot1");
        waitFor(() -> deviceManager.getDeviceByPath("slot1") != c);
        old.close();
        // 5.5 seconds outlasts the 5-second removal window with half a second to spare; the device
        // on slot1 must still be there.
        Thread.sleep(5_500);
        assertNotNull(deviceManager.getDeviceByPath("slot1"));
    }

    @Test
    void deviceThatDoesNotNameItsPathIsRefused() {
        // Without a path the connection is refused, so connect throws and the device field is
        // never set.
        assertThrows(Exception.class, () -> device = connect("type=eh05&did=CAM1"));
        assertTrue(deviceManager.getConnectedDevices().isEmpty());
    }

    @Test
    void listGetAssignDelete() throws Exception {
        DeviceController c = connected();
        // Written after connecting; the fresh listing below must still leave it out.
        Files.writeString(folder.resolve("FIELDTRP.jsn"), "{\"fieldTrip\":7}");

        List<ExternalAgentFileAdto> files = list(c);
        assertEquals(1, files.size(), "metadata files are not reported");
        assertEquals("VID0001.av", files.get(0).deviceFile);
        // The import name differs from the device name: VID0001.av is imported as VID0001.avi.
        assertEquals("VID0001.avi", files.get(0).importFile);
        assertEquals(video.length, files.get(0).size);
        CompletableFuture<List<ExternalAgentFileAdto>> cached = new CompletableFuture<>();
        c.listFiles(false, cached::complete);
        assertEquals(1, get(cached).size(), "nor in the listing kept from the last scan");

        // From offset 1000 the expected content is bytes 1000 to 99999, 99000 bytes, read within
        // at most 100 chunks.
        assertArrayEquals(Arrays.copyOfRange(video, 1000, video.length), read(getFile(c, "VID0001.av", 1000), 100));

        CompletableFuture<ExternalAgentDeviceMetadataAdto> before = new CompletableFuture<>();
        c.readMetadata(before::complete);
        // The metadata read back must serialise to exactly the JSON written to FIELDTRP.jsn above.
        assertEquals("{\"fieldTrip\":7}", new Gson().toJson(get(before)));

        ExternalAgentDeviceMetadataAdto metadata = new Gson().fromJson("{\"fieldTrip\":8,\"reassign\":true}",
                ExternalAgentDeviceMetadataAdto.class);
        CompletableFuture<Void> assigned = new CompletableFuture<>();
        c.assign(metadata, false, () -> assigned.complete(null), () -> assigned.completeExceptionally(new Exception()));
        get(assigned);
        // Assigning rewrites FIELDTRP.jsn with the new metadata, and with reassign true a file
        // named reassign also appears in the folder.
        assertEquals("{\"fieldTrip\":8,\"reassign\":true}", Files.readString(folder.resolve("FIELDTRP.jsn")));
        assertTrue(Files.exists(folder.resolve("reassign")));

        CompletableFuture<Void> deleted = new CompletableFuture<>();
        c.deleteFile("VID0001.av", () -> deleted.complete(null), () -> deleted.completeExceptionally(new Exception()));
        get(deleted);
        assertFalse(Files.exists(folder.resolve("VID0001.av")));
    }

    @Test
    void failuresReachOnError() throws Exception {
        DeviceController c = connected();
        // The listing is taken while the file exists; deleting it afterwards leaves the controller
        // naming a file the device can no longer send.
        list(c);
        Files.delete(folder.resolve("VID0001.av"));

        CompletableFuture<String> upload = new CompletableFuture<>();
        // Both callbacks complete the same future with a label, so the assertion shows which one
        // fired instead of timing out.
        c.getFile("VID0001.av", 0, null, p -> upload.complete("started"), () -> upload.complete("error"));
        assertEquals("error", get(upload), "the device cannot send a file it no longer has");

        CompletableFuture<String> delete = new CompletableFuture<>();
        c.deleteFile("VID0001.av", () -> delete.complete("deleted"), () -> delete.complete("error"));
        assertEquals("error", get(delete));
    }

    @Test
    void cancelledUploadFailsAndFreesTheSocket() throws Exception {
        DeviceController c = connected();
        list(c);
        CancellableContentProvider content = getFile(c, "VID0001.av", 0);
        // One chunk proves the transfer started before it is cancelled in the middle.
        assertTrue(read(content, 1).length > 0);
        content.cancel();
        assertTrue(content.isFailed());
        // A fresh listing after the cancel still gets an answer, showing the device connection is
        // usable again.
        assertEquals(1, list(c).size(), "the device is read again after the cancel");
    }
}
