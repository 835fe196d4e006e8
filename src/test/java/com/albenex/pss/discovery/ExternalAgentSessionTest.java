package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.AgentConfiguration.AgentFeedStrategy;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.local.LocalWatchdog;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.ThreadUtil;

import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import stubs.agentserver.AgentServer;

/** The dock's agent session (ExternalAgentLogicImpl and the client it makes) against the agent server stand-in. */
class ExternalAgentSessionTest {
    private static final String DID = "DC0001";
    private static final String STATUS = "/api/external/status";
    private static final String RFID_SUCCESS = "{\"type\":\"UPDATE_RFID_STATE\",\"rfidState\":\"SUCCESS\"}";
    private static final long WAIT = 20_000;

    private final ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
    private final AgentServer server = new AgentServer("abc", "123");
    private HttpClient http;

    @AfterEach
    void stop() throws Exception {
        if (http != null) http.stop();
        server.stop();
        executor.shutdownNow();
    }

    // Logs a dock in as IntelligentChargerBaseImpl.startHttpClients/startAgent/loginAgent do, and waits for its first status.
    private void connect(AgentFeedStrategy feed) throws Exception {
        AgentConfiguration config = new AgentConfiguration("127.0.0.1", server.start(0), false, "abc", "123", null, feed);
        http = HttpUtil.createHttpClient(executor,
                new DigestAuthentication(new URI(config.getApiUrl()), AgentConfiguration.API_REALM, "abc", "123"));
        http.start();
        IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl("S1", executor, new LocalWatchdog(), null) {
            @Override public String getDid() { return DID; }
            @Override public Long getMaxUpload_bps() { return 1L; }
            @Override public UpgradeScheme getUpgradeScheme() { return UpgradeScheme.none; }
        };
        ExternalAgentLogicImpl agent = new ExternalAgentLogicImpl("dock_controller-" + DID, config, dock,
                new DeviceManager(executor), http, null, executor, new LocalWatchdog(), false);
        agent.login();
        server.awaitReceived(STATUS, 0, WAIT);
    }

    @ParameterizedTest
    @EnumSource(AgentFeedStrategy.class)
    void registersAndAnswersCommandFromFeed(AgentFeedStrategy feed) throws Exception {
        connect(feed);
        assertEquals("dock_controller", server.received("/api/external/register").get(0).get("agentType").getAsString());
        int id = server.addCommand(RFID_SUCCESS);
        assertTrue(server.awaitCommandResponse(id, WAIT).get("success").getAsBoolean());
    }

    @Test
    void commandOfUnknownTypeFails() throws Exception {
        connect(AgentFeedStrategy.LONG_POLL);
        int id = server.addCommand("{\"type\":\"SELF_DESTRUCT\",\"did\":\"" + DID + "\"}");
        assertFalse(server.awaitCommandResponse(id, WAIT).get("success").getAsBoolean());
    }

    @ParameterizedTest
    @EnumSource(AgentFeedStrategy.class)
    void logsInAgainWhenSessionEnds(AgentFeedStrategy feed) throws Exception {
        connect(feed);
        int statuses = server.received(STATUS).size();
        server.endSessions();
        server.awaitReceived(STATUS, statuses, WAIT);
        assertEquals(2, server.logins());
        int id = server.addCommand(RFID_SUCCESS);
        assertTrue(server.awaitCommandResponse(id, WAIT).get("success").getAsBoolean());
    }
}
