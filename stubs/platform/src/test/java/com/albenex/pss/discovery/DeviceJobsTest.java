package com.albenex.pss.discovery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.discovery.DeviceDiscoveryRequester;
import com.albenex.pss.discovery.discovery.DiscoveryResponseListener;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.ThreadUtil;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParser;
import stubs.agentserver.AgentServer;
import stubs.device.DockedDevice;

/**
 * Docked devices on a configured dock (IntelligentChargerBaseImpl.init on the stand-in platform, logged in to the agent
 * server stand-in): the discovery poller, PUT /update, /devagent/open and /emapi/open, device commands from the agent.
 */
@Timeout(120)
class DeviceJobsTest {
	private static final String STATUS = "/api/external/status";
	private static final String MAC = "02:00:00:00:00:01";
	private static final String PSS = "{\"device\":\"usb0\",\"type\":\"pss\",\"mac\":\"" + MAC
			+ "\",\"sshPort\":2222,\"httpPort\":8888,\"ip4Local\":\"127.0.0.1\",\"ip4Remote\":\"127.0.0.1\"}";
	private static final String OPEN = "{\"did\":\"" + MAC + "\"}";
	private static final long WAIT = 20_000;

	@TempDir
	Path root;
	@TempDir
	Path uploads;
	@TempDir
	Path camFolder;
	private final ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
	private DatagramSocket device; // a docked pss device's discovery socket
	private AgentServer agent;
	private IntelligentChargerBaseImpl dock;
	private DiscoveryResponseListener responses;
	private Thread poller;
	private DockedDevice camera;
	private int http; // the dock's HTTP port

	@BeforeEach
	void startAgentAndPlatform() throws Throwable {
		device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		device.setSoTimeout((int) WAIT);
		agent = new AgentServer("abc", "123").uploadDir(uploads);
		agent.start(0);
		try (ServerSocket free = new ServerSocket(0)) {
			http = free.getLocalPort();
		}
		PlatformUtil.init(new Docks.Platform(root, http) {
			@Override
			public int getDiscoveryClientPort() { // where docked devices take hellos
				return device.getLocalPort();
			}

			@Override
			public int getDiscoveryServerPort() {
				return 0;
			}
		});
	}

	/** A dock configured for the agent server (what /configure leaves), with these DC settings (null: none). */
	private void startDock(String settings) throws Throwable {
		dock = Docks.newDock(executor, new LedController(executor));
		Docks.configure(dock, agent.getPort(), ",\"deviceVmelConfiguration\":{\"server_url_type\":\"ip\",\"server_primary_url\":\"127.0.0.1\","
				+ "\"server_port\":7443,\"tenant_id\":\"t1\",\"station_id\":\"s1\"}");
		if (settings != null) {
			dock.writeEncryptedFile(FileSystemUtil.DC_SETTINGS_FILE, settings);
		}
		dock.init();
		agent.awaitReceived(STATUS, 0, WAIT);
	}

	@AfterEach
	void stop() throws Exception {
		if (camera != null) {
			camera.close();
		}
		if (poller != null) {
			poller.interrupt();
			responses.getSocket().close();
		}
		if (dock != null) {
			dock.stopApache();
			dock.shutdown();
		}
		executor.shutdownNow();
		agent.stop();
		device.close();
	}

	@Test
	void pollerSendsHellosToDockedDevicesAndTheirRepliesSetTheirMode() throws Throwable {
		startDock(null);
		final DatagramPacket hello = pollDockedDevice();
		assertEquals("ALBENEX-PSS-HELLO,v=3,acsp=" + http, new String(hello.getData(), 0, hello.getLength(), UTF_8));
		final byte[] reply = (MAC + ",id=CAM7,hw=e1,devagent=y").getBytes(UTF_8);
		device.send(new DatagramPacket(reply, reply.length, hello.getSocketAddress()));
		final JsonObject discovery = awaitDevice(MAC, d -> is(d.getAsJsonObject("discovery"), "mode", "dev_agent"))
				.getAsJsonObject("discovery");
		assertEquals(MAC + ",id=CAM7,hw=e1,devagent=y,httpPort=8888,sshPort=2222", discovery.get("response").getAsString());

		// the platform forwards another port: the agent is told
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[" + PSS.replace("8888", "8890") + "]}"));
		awaitDevice(MAC, d -> is(d.getAsJsonObject("discovery"), "response", MAC + ",id=CAM7,hw=e1,devagent=y,httpPort=8890,sshPort=2222"));
	}

	@Test
	void legacyDeviceWhosePortsAreNotForwardedIsReportedInError() throws Throwable {
		startDock(null);
		final DatagramPacket hello = pollDockedDevice();
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[" + PSS.replace("2222", "0").replace("8888", "0") + "]}"));
		final byte[] reply = (MAC + ",id=CAM7,hw=e1").getBytes(UTF_8); // no dev agent: legacy
		device.send(new DatagramPacket(reply, reply.length, hello.getSocketAddress()));
		awaitDevice(MAC, d -> is(d.getAsJsonObject("discovery"), "mode", "legacy"));
		agent.endSessions(); // logged in again, the dock reports it connected
		awaitDevice(MAC, d -> is(d, "status", "ERROR") && is(d.getAsJsonObject("discovery"), "mode", "agent"));
	}

	@Test
	void httpsOnlyAcsIsAdvertisedToDevicesAndDevagentOpenOverPlainHttpIsRefused() throws Throwable {
		startDock("{\"acsConnectorPolicy\":\"HTTPS_ONLY\"}");
		final int https = dock.getAcsPorts().acsSecurePort();
		final DatagramPacket hello = pollDockedDevice();
		assertEquals("ALBENEX-PSS-HELLO,v=3,acssp=" + https, new String(hello.getData(), 0, hello.getLength(), UTF_8));
		assertEquals(405, http("POST", "/devagent/open", OPEN), "left to the device web socket servlet");

		final SSLContext tls = SSLContext.getInstance("TLS"); // the dock's certificate is self-signed
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		final HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + https + "/devagent/open").openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		assertEquals("abc", answer(Docks.send(c, "POST", OPEN)).get("apiKey").getAsString());
	}

	/** Starts the discovery threads as Main.kickoffDc does, docks the pss device through PUT /update; its first hello. */
	private DatagramPacket pollDockedDevice() throws Exception {
		responses = new DiscoveryResponseListener(dock.getDeviceManager(), executor);
		new Thread(responses, "DiscoveryResponseListener").start();
		poller = new Thread(new DeviceDiscoveryRequester(dock, dock.getAcsPorts(), responses.getSocket()), "DeviceDiscoveryRequester");
		poller.start();
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[" + PSS + "]}"));
		final DatagramPacket hello = new DatagramPacket(new byte[1024], 1024);
		device.receive(hello);
		return hello;
	}

	@Test
	void updateFromThePlatformDocksAndUndocksPssDevices() throws Throwable {
		startDock(null);
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[" + PSS + "]}"));
		final JsonObject docked = awaitDevice(MAC, d -> is(d, "status", "CONNECTED"));
		assertEquals("discovered", docked.getAsJsonObject("discovery").get("mode").getAsString());
		assertEquals(dock.getDid(), docked.getAsJsonObject("location").getAsJsonObject("dockController").get("did").getAsString());

		// the same interface without MAC or serial: the device can no longer be used and is reported gone
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[" + PSS.replace("\"mac\":", "\"x\":") + "]}"));
		awaitDevice(MAC, d -> is(d, "status", "DISCONNECTED"));
		assertTrue(dock.getDeviceManager().noPssDevices());

		// docked again, then gone in a USB reset
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[" + PSS + "]}"));
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":true,\"devices\":[]}"));
		awaitDevice(MAC, d -> is(d, "statusChangeReason", "USB_RESET"));
	}

	@Test
	void openRequestsGiveADockedDeviceItsConnectionDetails() throws Throwable {
		startDock(null);
		assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[" + PSS + "]}"));
		final JsonObject devagent = answer(Docks.request(http, "POST", "/devagent/open", OPEN));
		assertEquals("127.0.0.1", devagent.get("connectHost").getAsString());
		assertEquals(8081, devagent.get("connectPort").getAsInt());
		assertEquals(agent.getPort(), devagent.get("serverPort").getAsInt());
		assertEquals("abc", devagent.get("apiKey").getAsString());
		assertEquals("123", devagent.get("apiSecret").getAsString());
		assertFalse(devagent.get("ssl").getAsBoolean());
		assertEquals("D1", devagent.getAsJsonObject("dockController").get("shortId").getAsString());

		final JsonObject emapi = answer(Docks.request(http, "POST", "/emapi/open", OPEN));
		assertEquals("127.0.0.1", emapi.get("connectHost").getAsString());
		assertEquals(7443, emapi.get("server_port").getAsInt());
		assertEquals("t1", emapi.get("tenant_id").getAsString());

		assertEquals(400, http("POST", "/devagent/open", "{\"did\":\"02:00:00:00:00:09\"}"), "not docked here");
	}

	@Test
	void deviceCommandsFromTheAgentReachTheDockedDeviceAndAreAnswered() throws Throwable {
		startDock(null);
		final byte[] video = new byte[200_000];
		new Random(5).nextBytes(video);
		Files.write(camFolder.resolve("VID0001.av"), video);
		camera = new DockedDevice(camFolder);
		camera.connect(URI.create("ws://127.0.0.1:" + http + "/devices/websocket?type=eh05&did=CAM1&path=slot1"));
		awaitDevice("CAM1", d -> d.has("discoveredFiles") && d.getAsJsonArray("discoveredFiles").size() == 1);

		assertTrue(command("UPLOAD", "CAM1", "\"file\":\"VID0001.av\",\"url\":\"/uploads/CAM1/VID0001.avi\""));
		assertArrayEquals(video, Files.readAllBytes(uploads.resolve("uploads/CAM1/VID0001.avi")));

		assertTrue(command("ASSIGN", "CAM1", "\"metadata\":{\"fieldTrip\":5,\"reassign\":true}"));
		assertEquals("{\"fieldTrip\":5,\"reassign\":true}", Files.readString(camFolder.resolve("FIELDTRP.jsn")));
		assertTrue(Files.exists(camFolder.resolve("reassign")));
		assertTrue(command("UNASSIGN", "CAM1", null));
		assertFalse(Files.exists(camFolder.resolve("FIELDTRP.jsn")) || Files.exists(camFolder.resolve("reassign")));

		assertTrue(command("DELETE_FILE", "CAM1", "\"file\":\"VID0001.av\""));
		assertFalse(Files.exists(camFolder.resolve("VID0001.av")));
		awaitDevice("CAM1", d -> d.has("deletedFiles") && d.getAsJsonArray("deletedFiles").toString().equals("[\"VID0001.av\"]"));
		assertTrue(command("DEVICE_IDLE", "CAM1", null));
		assertFalse(command("DEVICE_IDLE", "CAM2", null), "no such device");
	}

	private boolean command(String type, String did, String fields) throws Exception {
		final int id = agent.addCommand("{\"type\":\"" + type + "\",\"did\":\"" + did + "\"" + (fields == null ? "" : "," + fields) + "}");
		return agent.awaitCommandResponse(id, WAIT).get("success").getAsBoolean();
	}

	/** The device status for this did in a status the agent received, matching. */
	private JsonObject awaitDevice(String did, Predicate<JsonObject> match) throws Exception {
		final JsonObject[] found = new JsonObject[1];
		agent.awaitReceived(STATUS, s -> {
			for (JsonElement e : s.has("deviceStatuses") ? s.getAsJsonArray("deviceStatuses") : new pss.com.google.gson.JsonArray()) {
				final JsonObject d = e.getAsJsonObject();
				if (d.has("did") && d.get("did").getAsString().equals(did) && match.test(d)) {
					found[0] = d;
				}
			}
			return found[0] != null;
		}, WAIT);
		return found[0];
	}

	private static boolean is(JsonObject o, String key, String value) {
		return o.has(key) && o.get(key).getAsString().equals(value);
	}

	private static JsonObject answer(HttpURLConnection c) throws Exception {
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
		}
	}

	private int http(String method, String path, String body) throws Exception {
		return Docks.request(http, method, path, body).getResponseCode();
	}
}
