/*
 * Runs a dock's external agent session end to end against a local AgentServer over HTTP with
 * digest authentication. It covers login, registration, commands through each feed strategy, a
 * fresh login after sessions end, a login asked for during a speed test, and connect time-outs. It
 * also covers dev agent comms, where a device attaches over a local socket. Each test builds a new
 * agent with startAgent, usually logs it in through connect, then drives the server and waits on
 * what it receives. stop tears down the agent, clients, server and executor after every test.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.agentComms.AgentCommsManager;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.AgentConfiguration.AgentFeedStrategy;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.local.LocalWatchdog;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.ThreadUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParser;
import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import stubs.agentserver.AgentServer;

/**
 * The dock's agent session (ExternalAgentLogicImpl and the client it makes) against the agent server stand-in, and its
 * dev agent comms (AgentCommsManager on 127.0.0.1:9264).
 */
class ExternalAgentSessionTest {
    /**
     * DID names the dock, CAM the device that attaches over agent comms, and STATUS the path whose
     * posts the tests wait on.
     */
    private static final String DID = "DC0001", CAM = "CAM0001", STATUS = "/api/external/status";
    private static final String RFID_SUCCESS = "{\"type\":\"UPDATE_RFID_STATE\",\"rfidState\":\"SUCCESS\"}";
    /**
     * Milliseconds for every wait, and also the socket read timeout in the agent comms test.
     */
    private static final long WAIT = 20_000;

    /**
     * One 14-thread pool shared by the HTTP clients, the device manager and the agent; shut down
     * in stop.
     */
    private final ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
    /**
     * The credentials abc/123 match those given to the agent configuration and to digest
     * authentication below.
     */
    private final AgentServer server = new AgentServer("abc", "123");
    private final DeviceManager devices = new DeviceManager(executor);
    private HttpClient http;
    private ContextHttpClient bulk;
    private ExternalAgentLogicImpl agent;
    private volatile int connectTimeSecs = 120; // what the dock allows the agent client to connect in
    private final Semaphore connectTimeouts = new Semaphore(0); // the dock's agentConnectionTimeout calls

    @AfterEach
    void stop() throws Exception {
        // Null checks because a test may fail before startAgent creates these; the executor goes
        // last, after everything that was built on it.
        if (agent != null) agent.stop();
        if (http != null) http.stop();
        if (bulk != null) bulk.stop();
        server.stop();
        executor.shutdownNow();
    }

    // Logs a dock in as IntelligentChargerBaseImpl.startHttpClients/startAgent/loginAgent do, and waits for its first status;
    // with dev agent comms, their bulk client's proxy is the stand-in.
    private void connect(AgentFeedStrategy feed, boolean agentComms) throws Exception {
        // server.start(0) binds a free port and returns it; the wait with count 0 returns once the
        // first status post after login arrives.
        startAgent(feed, agentComms, server.start(0));
        agent.login();
        server.awaitReceived(STATUS, 0, WAIT);
    }

    // The dock's agent for an agent server on this port, not logged in.
    private void startAgent(AgentFeedStrategy feed, boolean agentComms, int port) throws Exception {
        AgentConfiguration config = new AgentConfiguration("127.0.0.1", port, false, "abc", "123", null, feed);
        // The API client answers digest challenges for API_REALM at the configured API URL with
        // the same credentials the server expects.
        http = HttpUtil.createHttpClient(executor,
                new DigestAuthentication(new URI(config.getApiUrl()), AgentConfiguration.API_REALM, "abc", "123"));
        http.start();
        // Only dev agent comms needs the bulk client; proxying it through the server's port sends
        // relayed device requests to the same server.
        if (agentComms) {
            bulk = HttpUtil.createContextHttpClient(executor);
            HttpUtil.setProxy(bulk, "127.0.0.1", port);
            bulk.start();
        }
        // An anonymous dock fixes what the agent reads: the did, a 1 bps upload cap, no upgrade
        // scheme, the server port as dev agent proxy port, and a connect time taken from the
        // volatile field so a test can change it between logins.
        IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl("S1", executor, new LocalWatchdog(), null) {
            @Override public String getDid() { return DID; }
            @Override public Long getMaxUpload_bps() { return 1L; }
            @Override public UpgradeScheme getUpgradeScheme() { return UpgradeScheme.none; }
            @Override public int getDevagentProxyServerPort() { return port; }
            @Override public int getMaxConnectTimeSecs() { return connectTimeSecs; }
            @Override public boolean agentConnectionTimeout() { connectTimeouts.release(); return true; } // as a restart would
        };
        // The agent shares the device manager the tests inspect; bulk stays null unless agentComms
        // is set.
        agent = new ExternalAgentLogicImpl("dock_controller-" + DID, config, dock, devices, http, bulk, executor,
                new LocalWatchdog(), agentComms);
    }

    @Test
    void loginAskedForDuringTheSpeedTestFollowsIt(@TempDir Path uploads) throws Exception {
        startAgent(AgentFeedStrategy.LONG_POLL, false, server.uploadDir(uploads).start(0));
        // login is requested right after speedTest; the status wait shows that the login is still
        // carried out after the speed test.
        agent.getClient().speedTest();
        agent.login();
        server.awaitReceived(STATUS, 0, WAIT);
    }

    @Test
    void explicitLoginAfterAConnectTimeoutRetriesInATimeOfItsOwn() throws Exception {
        int port;
        // Binding and closing a ServerSocket yields a port with nothing listening, so the first
        // connection attempts are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        connectTimeSecs = 0; // the first login has no time: the dock takes the timeout over, the client stops
        startAgent(AgentFeedStrategy.LONG_POLL, false, port);
        // With zero seconds allowed, the dock's agentConnectionTimeout must be called, which the
        // semaphore counts.
        agent.login();
        assertTrue(connectTimeouts.tryAcquire(WAIT, TimeUnit.MILLISECONDS));
        connectTimeSecs = 120;
        agent.login(); // fails while the server is not there yet, then retries
        // The pause gives the second login time to fail against the empty port before the server
        // appears there.
        Thread.sleep(500);
        server.start(port);
        server.awaitReceived(STATUS, 0, WAIT);
    }

    @ParameterizedTest
    @EnumSource(AgentFeedStrategy.class)
    void registersAndAnswersCommandFromFeed(AgentFeedStrategy feed) throws Exception {
        connect(feed, false);
        // The first register body must carry agentType dock_controller.
        assertEquals("dock_controller", server.received("/api/external/register").get(0).get("agentType").getAsString());
        // addCommand returns the id to wait on; the agent must answer UPDATE_RFID_STATE with
        // success true.
        int id = server.addCommand(RFID_SUCCESS);
        assertTrue(server.awaitCommandResponse(id, WAIT).get("success").getAsBoolean());
    }

    @Test
    void commandOfUnknownTypeFails() throws Exception {
        connect(AgentFeedStrategy.LONG_POLL, false);
        // An unknown command type must still be answered, with success false.
        int id = server.addCommand("{\"type\":\"SELF_DESTRUCT\",\"did\":\"" + DID + "\"}");
        assertFalse(server.awaitCommandResponse(id, WAIT).get("success").getAsBoolean());
    }

    @ParameterizedTest
    @EnumSource(AgentFeedStrategy.class)
    void logsInAgainWhenSessionEnds(AgentFeedStrategy feed) throws Exception {
        connect(feed, false);
        int statuses = server.received(STATUS).size();
        // After endSessions, a status beyond the previous count and exactly two logins show the
        // agent logged in once more, and the next command must still succeed.
        server.endSessions();
        server.awaitReceived(STATUS, statuses, WAIT);
        assertEquals(2, server.logins());
        int id = server.addCommand(RFID_SUCCESS);
        assertTrue(server.awaitCommandResponse(id, WAIT).get("success").getAsBoolean());
    }

    /**
     * Sends one JSON line and reads exactly one JSON line back, so every message sent must get a
     * single-line reply.
     */
    private static JsonObject call(PrintWriter out, BufferedReader in, String message) throws Exception {
        out.println(message);
        return JsonParser.parseString(in.readLine()).getAsJsonObject();
    }

    /**
     * True only if the status lists the did with the given state under type dcAgentComms; a status
     * without deviceStatuses never matches.
     */
    private static boolean reports(JsonObject status, String did, String state) {
        if (!status.has("deviceStatuses")) return false;
        for (JsonElement d : status.getAsJsonArray("deviceStatuses")) {
            JsonObject o = d.getAsJsonObject();
            if (o.get("did").getAsString().equals(did) && o.get("status").getAsString().equals(state)
                    && o.get("type").getAsString().equals("dcAgentComms")) return true;
        }
        return false;
    }

    @Test
    void deviceAttachesRelaysInItsOwnSessionAndDetachesOnClose() throws Exception {
        // No feed strategy is given; this test exercises only dev agent comms through
        // AgentCommsManager's socket.
        connect(null, true);
        try (Socket s = new Socket("127.0.0.1", AgentCommsManager.PORT)) {
            s.setSoTimeout((int) WAIT);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Before any attach, a request is answered with type error.
            assertEquals("error", call(out, in, "{\"type\":\"request\",\"id\":1,\"path\":\"/api/external/timezone\"}")
                    .get("type").getAsString());

            // attach must reply with the dock's location, add the device to the manager and make
            // the dock report it CONNECTED.
            JsonObject attached = call(out, in, "{\"type\":\"attach\",\"did\":\"" + CAM + "\"}");
            assertEquals(DID, attached.getAsJsonObject("location").getAsJsonObject("dockController").get("did").getAsString());
            assertEquals(CAM, devices.getDcAgentCommsDevices().stream().map(Device::getDid).findFirst().orElse(null));
            server.awaitReceived(STATUS, st -> reports(st, CAM, "CONNECTED"), WAIT);

            // the dock's session is not the device's: it must log in itself, then its cookie is sent
            String get = "{\"type\":\"request\",\"id\":2,\"method\":\"GET\",\"path\":\"/api/external/timezone\"}";
            // The device's GET gets 401 until its own POST to /api/account/auth succeeds; the
            // retried GET keeps id 2 and returns 200, and the two logins are the dock's and the
            // device's.
            assertEquals(401, call(out, in, get).get("status").getAsInt());
            assertEquals(200, call(out, in, "{\"type\":\"request\",\"id\":3,\"method\":\"POST\",\"path\":\"/api/account/auth\"}")
                    .get("status").getAsInt());
            JsonObject rsp = call(out, in, get);
            assertEquals(2, rsp.get("id").getAsInt());
            assertEquals(200, rsp.get("status").getAsInt());
            assertEquals(2, server.logins());
        }
        // Closing the socket detaches the device: the dock reports it DISCONNECTED and the manager
        // no longer lists it.
        server.awaitReceived(STATUS, st -> reports(st, CAM, "DISCONNECTED"), WAIT);
        assertTrue(devices.getDcAgentCommsDevices().isEmpty());
    }
}
