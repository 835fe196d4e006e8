package com.albenex.pss.discovery.agentComms;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.DcCommsAsyncSocketServer;
import com.albenex.devAgentComms.impl.DcCommsServerInfo;
import com.albenex.devAgentComms.impl.DcCommsServerMessageHandler;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.util.Log;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import pss.com.google.gson.Gson;

public class AgentCommsManager {
    public static final int PORT = 9264;
    public static final Log LOG = Log.makeLog();

    private DevicesListener devicesListener;

    private DcCommsAsyncSocketServer server;

    public AgentCommsManager(ExternalAgentLogicImpl logic, ContextHttpClient httpClient, ScheduledExecutorService executor,
                             AgentConfiguration configuration) {
        devicesListener = logic;
        try {
            final URI serverUri = new URI(configuration.getApiSsl() ? "https" : "http", null,
                    configuration.getApiHost(), configuration.getApiPortOrMinusOne(),
                    null, null, null);

            final ExternalAgentDeviceLocationAdto loc = new ExternalAgentDeviceLocationAdto();
            final IntelligentChargerBase dc = logic.getDockController();
            // Without a dock controller the location stays empty; Gson skips null fields by
            // default, so it serializes as "{}".
            if(dc != null) {
                loc.dockController = DockControllerLocationAdto.create(dc);
            }

            final String locationOpaque = new Gson().toJson(loc);

            DcCommsServerInfo serverInfo = new DcCommsServerInfo(serverUri.toString(), configuration.getApiKey(),
                    configuration.getApiSecret(), locationOpaque);

            // Both socket buffers are 16 KiB (16384 bytes) and a single request may be up to 64
            // KiB (65536 bytes).
            final int recBufferSize = 16 * 1024;
            final int sendBufferSize = 16 * 1024;
            final int maxRequestSize = 64 * 1024;
            // The second address uses the dock controller's devagent proxy port when there is one,
            // else the RTA server port from PlatformUtil.
            server = new DcCommsAsyncSocketServer(new InetSocketAddress("127.0.0.1", PORT), httpClient, executor,
                                                  new InetSocketAddress("127.0.0.1",
                                          dc != null ? dc.getDevagentProxyServerPort() : PlatformUtil.getRTAServerPort()),
                                                  true, new DcCommsLogger(), recBufferSize, sendBufferSize,
                                                  maxRequestSize);
            // The listener and server info are set before start() is called.
            server.setAttachmentListener(new AgentAttachmentListener());
            server.setDcCommsServerInfo(serverInfo);
            server.start();
        } catch (Throwable t) {
            // Catches Throwable, so even errors during setup leave the constructor returning
            // normally.
            LOG.error(t, "Failed to start DC comms server");
        }
    }

    public void stop() {
        if(server != null) {
            server.shutdown();
        }
    }

    /**
     * Keeps the devices currently attached, keyed by id; both methods are synchronized, so attach
     * and detach never touch the map at the same time.
     */
    private class AgentAttachmentListener implements DcCommsServerMessageHandler.AttachmentListener {
        HashMap<String, Device> devices = new HashMap<>();

        @Override
        public synchronized void deviceAttached(String did) {
            Device d = new Device(Device.DeviceType.dcAgentComms, did, null, true);
            // put returns the previous entry, so only the first attach of an id notifies the
            // listener; a repeat attach replaces the stored Device silently.
            if(devices.put(did, d) == null) {
                devicesListener.deviceConnected(d);
            }
        }

        @Override
        public synchronized void deviceDetached(String did) {
            // Detaching an id that is not attached does nothing; a known one is reported with a
            // null second argument.
            Device d = devices.remove(did);
            if(d != null) devicesListener.deviceDisconnected(d, null);
        }
    }

    /**
     * Adapts DevAgentLogger calls one-to-one onto this class's LOG.
     */
    private static class DcCommsLogger implements DevAgentLogger {
        @Override
        public void trace(String msg) {
            LOG.trace(msg);
        }

        @Override
        public void info(String msg) {
            LOG.info(msg);
        }

        @Override
        public void error(String msg) {
            LOG.error(msg);
        }

        @Override
        public void error(Throwable t, String msg) {
            LOG.error(t, msg);
        }
    }
}
