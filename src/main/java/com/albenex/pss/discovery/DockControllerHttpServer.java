/*
 * Runs an embedded Jetty server that lets a dock controller receive JSON requests: configuration
 * writes, device-agent and EMAPI session opening, mass-storage logging notices, platform change
 * requests and device list updates, plus GETs for the startup log and network info. The
 * constructor stores the controller, device manager and executor, decides device mode and calls
 * init, which builds the connectors and a handler list; start must be called afterward to bind the
 * ports. Each request goes through DockControllerHandler.handle, which dispatches by HTTP method
 * and path and marks as handled the requests it answers. Requests it leaves unhandled pass to the
 * websocket servlet context, which is added only in device mode. Delayed actions such as
 * mass-storage stop, reboot and factory reset are queued on the shared scheduled executor.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.devagent.DevagentOpenRequestAdto;
import com.albenex.pss.discovery.devagent.DevagentOpenResponseAdto;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDevicesUpdateAdto;
import com.albenex.pss.discovery.emapi.EmapiOpenRequestAdto;
import com.albenex.pss.discovery.emapi.EmapiOpenResponseAdto;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.DeviceVmelConfiguration;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocketServlet;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.InstantToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pss.com.google.gson.Gson;
import pss.com.google.gson.GsonBuilder;
import pss.com.google.gson.JsonIOException;
import pss.com.google.gson.JsonSyntaxException;
import pss.javax.servlet.ServletException;
import pss.javax.servlet.http.HttpServletRequest;
import pss.javax.servlet.http.HttpServletResponse;
import pss.org.eclipse.jetty.server.Connector;
import pss.org.eclipse.jetty.server.Handler;
import pss.org.eclipse.jetty.server.Request;
import pss.org.eclipse.jetty.server.Server;
import pss.org.eclipse.jetty.server.ServerConnector;
import pss.org.eclipse.jetty.server.handler.AbstractHandler;
import pss.org.eclipse.jetty.server.handler.HandlerList;
import pss.org.eclipse.jetty.servlet.ServletContextHandler;
import pss.org.eclipse.jetty.servlet.ServletHolder;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;
import pss.org.eclipse.jetty.util.thread.QueuedThreadPool;

public class DockControllerHttpServer {

    /**
     * Path where the device websocket servlet is mounted; it is registered only when the server
     * runs in device mode.
     */
    private static final String DEVICE_WEBSOCKET_URL = "/devices/websocket";
    private static final String STARTUP_LOG_URL = "/startuplog";
    private static final String NETINFO_LOG_URL = "/netinfo";
    /**
     * Command run with no arguments through ProcessBuilder for GET /netinfo, so it is resolved
     * from the process PATH.
     */
    private static final String PSS_NETINFO_CMD="pss-netinfo.sh";
    private static Log LOG = Log.makeLog();

    /**
     * Body of POST /mass_storage_logging, for example {"status":"stopped"}; Gson matches the enum
     * by constant name, so the values are lowercase.
     */
    public static class MassStorageLoggingStatus {
        public enum LoggingStatus {
            started, stopped, unplugged
        }
        public LoggingStatus status;
    }

    /**
     * Encapsulates the port/host and ssl context for a single connector.
     */
    public record ServerConnectorCreateInfo(
        /**
         * The name of the server connector. This parameter can be null.
         */
        String name,
        /**
         * The port to use. This parameter can be null in which case an ephemeral
         * port will be used.
         */
        Integer port,
        /**
         * If this is non-null then the connector will be configured to use SSL.
         * The callable is called when the connector is created.
         */
        Callable<SslContextFactory> secureContextFactorySupplier) {

        /**
         * Calls the supplier each time it is invoked, so a connector gets a fresh
         * SslContextFactory; an exception from the supplier propagates to createConnector, and
         * createConnectors logs it and skips that connector.
         */
        SslContextFactory safeGetSecureContextFactory() throws Exception {
            return secureContextFactorySupplier != null ? secureContextFactorySupplier.call() : null;
        }
    }

    /**
     * Encapsulates the complete set of creation info for the server.
     */
    public record ServerCreateInfo(
        /**
         * If true then permission will not be given to access proxied sessions
         * originating via 'insecure' acs connections.
         */
        boolean disableInsecureAcs,
        /**
         * This list contains descriptors for each server connector. At least one
         * item must be specified.
         */
        List<ServerConnectorCreateInfo> serverConnectorCreateInfos) {
    }

    /**
     * Returned by start with the port actually bound, which differs from the requested value when
     * an ephemeral port was asked for.
     */
    public record ServerConnectorDescriptor(String name, int port) {
    }

    /**
     * Inner class that reads the outer server's fields (dockController, deviceManager, gson,
     * deviceMode, disableInsecureAcs), so it only works inside a constructed
     * DockControllerHttpServer.
     */
    class DockControllerHandler extends AbstractHandler {
        
        void handlePost(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            // Any path not listed here is left unhandled, so the request passes to the next
            // handler in the list.
            switch (target) {
            case "/configure":
                // /configure is served only outside device mode, which also guarantees that
                // dockController is non-null inside doConfigure.
                if (!deviceMode) {
                    doConfigure(baseRequest, request, response);
                }
                break;
            case "/mass_storage_logging":
                doMassStorageLogging(baseRequest, request, response);
                break;
            case "/devagent/open":
                LOG.info("received devagent open request %s %s", disableInsecureAcs,request.isSecure());
                // When insecure ACS is disabled, only requests that arrived over TLS are served; a
                // plain-HTTP request is left unhandled rather than answered with an error.
                if (!disableInsecureAcs || request.isSecure()) {
                    doDevAgentOpen(baseRequest, request, response);
                }
                break;
            case "/emapi/open":
                doEmapiOpen(baseRequest, request, response);
                break;
            case "/dock_platform_change_request":
                doDockChangeRequest(baseRequest, request, response);
                break;                
            default:
                break;
            }
        }

        void doDevAgentOpen(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            // Returns 403 until a controller exists and reports itself configured, because the
            // response is built from its agent configuration.
            if ((dockController == null) || !dockController.isConfigured()) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                baseRequest.setHandled(true);
                return;
            }
            // Separates client errors from server errors: failures before this flag is set (bad
            // JSON, unknown did, no interface IP) give 400, and failures while writing the
            // response give 500.
            boolean requestOk = false;
            try {
                DevagentOpenRequestAdto openReq = gson.fromJson(request.getReader(), DevagentOpenRequestAdto.class);
                String did = openReq.did;
                // A null body makes openReq null, so reading did throws NullPointerException,
                // which is caught below and answered with 400.
                PssDevice device = deviceManager.findPssDevice(did);
                if (device == null) {
                    throw new IOException("devagent open request for unknown did: " + did);
                }
                InetAddress interfaceIpAddress = device.getInterfaceIpAddress();
                if (interfaceIpAddress == null) {
                    throw new IOException("devagent open request for device with unknown interface IP: " + did);
                }
                requestOk = true;
                // Status and content type are set before the writer opens the output stream,
                // because the headers are committed once the body starts.
                response.setStatus(HttpServletResponse.SC_OK);
                response.setHeader("Content-Type", "application/json");
                try (OutputStreamWriter rspWriter = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8)) {
                    AgentConfiguration agentConfiguration = dockController.getConfig().getAgentConfiguration();
                    DevagentOpenResponseAdto openRsp = new DevagentOpenResponseAdto();
                    openRsp.connectHost = interfaceIpAddress.getHostAddress();
                    openRsp.connectPort = dockController.getDevagentProxyServerPort();
                    openRsp.serverHost = agentConfiguration.getApiHost();
                    openRsp.serverPort = agentConfiguration.getApiPortNumber();
                    // SSL is requested only when BAS is not active and the agent configuration
                    // enables it; for example, apiSsl true with BAS active gives ssl false.
                    openRsp.ssl = !dockController.isBasActive() && agentConfiguration.getApiSsl();
                    openRsp.apiKey = agentConfiguration.getApiKey();
                    openRsp.apiSecret = agentConfiguration.getApiSecret();
                    openRsp.dockController = DockControllerLocationAdto.create(dockController);
                    // The proxy is marked permissive exactly when BAS is not active, the same
                    // condition used for ssl above.
                    openRsp.permissiveProxy = !dockController.isBasActive();
                    gson.toJson(openRsp, DevagentOpenResponseAdto.class, rspWriter);
                }
            } catch (Throwable e) {
                LOG.error(e);
                response.setStatus(requestOk ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST);
            }
            baseRequest.setHandled(true);
        }

        /**
         * Same flow and status rules as doDevAgentOpen, except that the reply carries the device
         * VMEL server settings instead of API credentials; the TLS check for insecure ACS applies
         * only to devagent.
         */
        void doEmapiOpen(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            if ((dockController == null) || !dockController.isConfigured()) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                baseRequest.setHandled(true);
                return;
            }
            boolean requestOk = false;
            try {
                EmapiOpenRequestAdto openReq = gson.fromJson(request.getReader(), EmapiOpenRequestAdto.class);
                String did = openReq.did;
                PssDevice device = deviceManager.findPssDevice(did);
                if (device == null) {
                    throw new IOException("emapi open request for unknown did: " + did);
                }
                InetAddress interfaceIpAddress = device.getInterfaceIpAddress();
                if (interfaceIpAddress == null) {
                    throw new IOException("emapi open request for device with unknown interface IP: " + did);
                }
                requestOk = true;
                response.setStatus(HttpServletResponse.SC_OK);
                response.setHeader("Content-Type", "application/json");
                try (OutputStreamWriter rspWriter = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8)) {
                    DeviceVmelConfiguration deviceVmelConfiguration = dockController.getConfig().getDeviceVmelConfiguration();
                    EmapiOpenResponseAdto openRsp = new EmapiOpenResponseAdto();
                    openRsp.connectHost = interfaceIpAddress.getHostAddress();
                    // Uses the same devagent proxy port as the devagent open reply.
                    openRsp.connectPort = dockController.getDevagentProxyServerPort();
                    openRsp.permissiveProxy = !dockController.isBasActive();
                    openRsp.server_url_type = deviceVmelConfiguration.getServerUrlType();
                    openRsp.server_primary_url = deviceVmelConfiguration.getServerPrimaryUrl();
                    openRsp.server_secondary_url = deviceVmelConfiguration.getServerSecondaryUrl();
                    openRsp.server_port = deviceVmelConfiguration.getServerPort();
                    openRsp.tenant_id = deviceVmelConfiguration.getTenantId();
                    openRsp.room_description = deviceVmelConfiguration.getRoomDescription();
                    openRsp.station_id = deviceVmelConfiguration.getStationId();
                    gson.toJson(openRsp, EmapiOpenResponseAdto.class, rspWriter);
                }
            } catch (Throwable e) {
                LOG.error(e);
                response.setStatus(requestOk ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST);
            }
            baseRequest.setHandled(true);
        }

        void doMassStorageLogging(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            try {
                // An empty body makes Gson return null, which is turned into a syntax error so
                // that it is answered with 400.
                MassStorageLoggingStatus massStorageLogging = gson.fromJson(request.getReader(), MassStorageLoggingStatus.class);
                if (massStorageLogging == null) {
                    throw new JsonSyntaxException("Missing mass storage logging status");
                }
                if (massStorageLogging.status == MassStorageLoggingStatus.LoggingStatus.started) {
                    dockController.setMassStorageLogging(true);
                } else if (massStorageLogging.status == MassStorageLoggingStatus.LoggingStatus.stopped) {
                    // Turning logging off is deferred 2 seconds on the executor, while starting it
                    // and the unplug notice run at once on the request thread.
                    scheduleTask(() -> dockController.setMassStorageLogging(false), 2);
                } else if (massStorageLogging.status == MassStorageLoggingStatus.LoggingStatus.unplugged) {
                    dockController.massStorageUnplugged();
                } else {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    baseRequest.setHandled(true);
                    return;
                }
                response.setStatus(HttpServletResponse.SC_OK);
            } catch (JsonSyntaxException | JsonIOException | IOException e) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            baseRequest.setHandled(true);
        }

        void doConfigure(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            // Checked again on every request, while deviceMode was fixed at construction; if the
            // controller now reports configuration disabled, the reply is 403.
            if (dockController.disableConfiguration()) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                baseRequest.setHandled(true);
                return;
            }
            try {
                DockControllerConfiguration config = gson.fromJson(request.getReader(), DockControllerConfiguration.class);
                // A false result from writeConfiguration means the configuration was rejected,
                // giving 400 and no reboot.
                if (dockController.writeConfiguration(config)) {
                    response.setStatus(HttpServletResponse.SC_OK);
                    // The reboot runs 3 seconds later on the executor, so this handler can return
                    // and the 200 response can be sent before the reboot starts.
                    scheduleTask(dockController::reboot, 3);
                } else {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
            } catch (Throwable e) {
                LOG.error(e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            baseRequest.setHandled(true);
        }

        void doDockChangeRequest(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            try {
                DockChangeRequest changeRequest = gson.fromJson(request.getReader(), DockChangeRequest.class);
                if (changeRequest == null) {
                    throw new IllegalArgumentException("Missing change request data");
                }
                // A request for another serial number still gets 200 and is only logged, so a
                // broadcast request can reach every dock without causing errors.
                if (StringUtil.areEqual(changeRequest.serial, dockController.getSerialNumber())) {
                    // A null action makes this switch throw NullPointerException, which is not in
                    // the first catch list, so the second catch answers with 500.
                    switch (changeRequest.action) {
                    case "factory-reset":
                        scheduleTask(dockController::factoryReset, 3);
                        response.setStatus(HttpServletResponse.SC_OK);
                        LOG.info("Change request successfully received : %s", changeRequest.action);
                        break;

                    default:
                        // Caught below and answered with 400, the same as a missing or malformed
                        // body.
                        throw new UnsupportedOperationException("Unknown change request action: " + changeRequest.action);
                    }

                } else {
                    response.setStatus(HttpServletResponse.SC_OK);
                    LOG.info("Ignoring change request for device : %s", changeRequest.serial);
                }
            } catch (IllegalArgumentException | JsonSyntaxException | JsonIOException | UnsupportedOperationException e) {
                LOG.error(e);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } catch (Throwable e) {
                LOG.error(e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            baseRequest.setHandled(true);
        }

        void handlePut(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            // Only /update is served for PUT; other paths are left unhandled.
            if ("/update".equals(target)) {
                try {
                    PssDevicesUpdateAdto adto = gson.fromJson(request.getReader(), PssDevicesUpdateAdto.class);
                    if (adto == null) {
                        throw new JsonSyntaxException("Missing devices update");
                    }
                    // The device manager applies the parsed update; this handler neither reads nor
                    // returns the device list.
                    deviceManager.updatePssDevices(adto);
                    response.setStatus(HttpServletResponse.SC_OK);
                } catch (IOException | JsonSyntaxException | JsonIOException e) {
                    LOG.error(e);
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                baseRequest.setHandled(true);
            }
        }

        void handleGet(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
            if (StringUtil.areEqual(STARTUP_LOG_URL, target)) {
                // 204 with no body when no startup log provider was given or it has no bytes yet.
                if ((startupLogProvider == null) || !startupLogProvider.bytesAvailable()) {
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    baseRequest.setHandled(true);
                    return;
                }
                try (OutputStream os = response.getOutputStream()) {
                    // Writes the whole byte array in a single call.
                    os.write(startupLogProvider.getBytes());
                    response.setStatus(HttpServletResponse.SC_OK);
                } catch (IOException e) {
                    LOG.error(e);
                }
                baseRequest.setHandled(true);
            } else if (StringUtil.areEqual(NETINFO_LOG_URL, target)) {
                try {
                    // Runs the netinfo script with stderr merged into stdout, so error output is
                    // also copied into the response body.
                    ProcessBuilder builder = new ProcessBuilder();
                    builder.command(PSS_NETINFO_CMD);
                    builder.redirectErrorStream(true);
                    Process process = builder.start();
                    // Copies at most buffer.length (4096) bytes of output in total; anything
                    // beyond that is not sent.
                    int total = 0;
                    byte [] buffer = new byte[4096];
                    try (OutputStream os = response.getOutputStream();InputStream is = process.getInputStream()) {
                        int count;
                        // The loop stops once the total reaches 4096 or the stream ends.
                        while (total < buffer.length && (count = is.read(buffer)) != -1) {
                            total += count;
                            // Cuts the last chunk so that exactly 4096 bytes are written; for
                            // example, total 4000 plus a read of 200 gives total 4200, and count
                            // becomes 200 - 200 = 0... rather 200 - (4200 - 4096) = 96, so 4096
                            // bytes are sent and the loop then stops.
                            if (total > buffer.length) {
                                count -= (total - buffer.length);
                            }
                            os.write(buffer, 0, count);
                        }
                        response.setStatus(HttpServletResponse.SC_OK);
                    }
                } catch (IOException e) {
                    LOG.error(e,"Error getting netinfo");
                }
                // The request is marked handled even when the script fails to start, so it does
                // not fall through to the next handler.
                baseRequest.setHandled(true);
            }
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
            // Logs the host part of the request URL together with the method, path and protocol
            // for each request at debug level.
            LOG.debug(new URL(request.getRequestURL().toString()).getHost() + ": "
                + request.getMethod() + " " + target + " " + request.getProtocol());
            // Methods other than PUT, POST and GET are not handled here and pass to the next
            // handler, the websocket servlet in device mode.
            if ("PUT".equals(request.getMethod())) {
                handlePut(target, baseRequest, request, response);
            } else if ("POST".equals(request.getMethod())) {
                handlePost(target, baseRequest, request, response);
            } else if ("GET".equals(request.getMethod())) {
                handleGet(target, baseRequest, request, response);
            }
        }
    }

    /**
     * Package-visible factory that init uses to create the first handler in the list.
     */
    Handler createDockControllerHandler() {
        return new DockControllerHandler();
    }

    /**
     * Mounts the device websocket servlet under the root context; it receives whatever
     * DockControllerHandler leaves unhandled.
     */
    private Handler createDeviceHandler(DeviceManager deviceManager, ScheduledExecutorService executor) {
        ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servletHandler.setContextPath("/");
        servletHandler.addServlet(new ServletHolder(new DeviceWebSocketServlet(deviceManager, executor)),
            DEVICE_WEBSOCKET_URL);
        return servletHandler;
    }

    private final ScheduledExecutorService executor;
    private final IntelligentChargerBaseImpl dockController;
    /**
     * True when there is no controller or configuration is disabled; it selects the bind address,
     * hides /configure and adds the websocket handler.
     */
    private final boolean deviceMode;
    private final DeviceManager deviceManager;
    private final ByteArrayProvider startupLogProvider;
    private final boolean disableInsecureAcs;

    /**
     * Assigned once in init, which the constructor calls, so start and stop depend on construction
     * having succeeded.
     */
    private Server server;

    /**
     * Shared by all handlers, with custom adapters for PssDevice and Instant values.
     */
    private final Gson gson;

    /**
     * Creates the HttpServer.
     * @param dockController - used for config-mode
     * @param deviceManager - used for device mode
     * @param startupLogProvider - used to serve the startup log
     * @param serverCreateInfo - the ServerConnectors that should be created and begin listening
     * @throws Exception
     */
    public DockControllerHttpServer(IntelligentChargerBaseImpl dockController, DeviceManager deviceManager,
            ByteArrayProvider startupLogProvider, ScheduledExecutorService executor,
            ServerCreateInfo serverCreateInfo) throws Exception {
        this.dockController = dockController;
        this.deviceManager = deviceManager;
        this.executor = executor;
        this.startupLogProvider = startupLogProvider;
        this.disableInsecureAcs = serverCreateInfo.disableInsecureAcs;
        if (serverCreateInfo.disableInsecureAcs) {
            LOG.info("Disabling insecure ACS");
        }
        // Computed before init because init and createConnectors read it to choose handlers and
        // the bind host.
        deviceMode = (dockController == null) || dockController.disableConfiguration();
        gson = new GsonBuilder()
            .registerTypeAdapter(PssDevice.class, new PssDevice.Adapter())
            .registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter())
            .create();
        // Must run last, since it reads deviceMode, deviceManager and executor, which are set
        // above.
        init(serverCreateInfo.serverConnectorCreateInfos);
    }

    private void init(List<ServerConnectorCreateInfo> serverConnectorCreateInfos) throws IOException {
        HttpUtil.initJetty();
        // Limits the server to 10 daemon threads, so Jetty's threads do not keep the JVM alive.
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setDaemon(true);
        threadPool.setName(getClass().getSimpleName());
        threadPool.setMaxThreads(10);
        server = new Server(threadPool);
        Connector[] connectors = createConnectors(serverConnectorCreateInfos);
        server.setConnectors(connectors);
        HandlerList handlers = new HandlerList();
        // The dock controller handler comes first, so its handled flag decides whether the
        // websocket handler ever sees a request.
        handlers.addHandler(createDockControllerHandler());
        if (deviceMode) {
            handlers.addHandler(createDeviceHandler(deviceManager, executor));
        }
        server.setHandler(handlers);
    }

    /**
     * Creates a ServerConnector that will listen on the port/host specified.
     * @param host
     * @param serverConnectorCreateInfo
     * @return the ServerConnector.
     * @throws Exception
     */
    private Connector createConnector(String host, ServerConnectorCreateInfo serverConnectorCreateInfo)
            throws Exception {
        SslContextFactory secureContextFactory = serverConnectorCreateInfo.safeGetSecureContextFactory();
        // Without an SSL factory the connector serves plain HTTP; with one it serves TLS, and
        // request.isSecure() is true for its requests.
        ServerConnector connector = secureContextFactory == null ? new ServerConnector(server) : new ServerConnector(server, secureContextFactory);
        connector.setHost(host);
        connector.setName(serverConnectorCreateInfo.name);
        // When no port is given the connector keeps Jetty's default, 0, and the system assigns an
        // ephemeral port when it binds.
        if (serverConnectorCreateInfo.port != null) {
            connector.setPort(serverConnectorCreateInfo.port);
        }
        return connector;
    }

    private Connector[] createConnectors(List<ServerConnectorCreateInfo> serverConnectorCreateInfos) throws IOException {
        ArrayList<Connector> connectors = new ArrayList<>();
        // Device mode binds the IPv6 wildcard; otherwise it binds the IPv4 wildcard address.
        String host = deviceMode ? "::" : "0.0.0.0";
        for (ServerConnectorCreateInfo serverConnectorCreateInfo : serverConnectorCreateInfos) {
            Serializable portDisplayName = serverConnectorCreateInfo.port == null ? "ephemeral" : serverConnectorCreateInfo.port;
            // For example, name null with port 8080 gives "null - (8080)", and a null port gives
            // "null - (ephemeral)".
            String connectorDisplayName = String.format("%s - (%s)", serverConnectorCreateInfo.name, portDisplayName);
            try {
                Connector connector = createConnector(host, serverConnectorCreateInfo);
                LOG.info("Adding connector: %s", connectorDisplayName);
                connectors.add(connector);
            } catch (Exception e) {
                // A connector that fails to build is logged and skipped, so the server can still
                // start with the others.
                LOG.error(e, "Failed to create connector: %s", connectorDisplayName);
            }
        }
        // Fails construction only when every connector failed or the list was empty.
        if (connectors.isEmpty()) {
            throw new IOException("No server connectors specified");
        }
        return connectors.toArray(new Connector[0]);
    }

    public List<ServerConnectorDescriptor> start() throws Exception {
        server.start();
        // Reads getLocalPort after start, so ephemeral ports show their real bound value; only
        // ServerConnector instances are reported.
        return Arrays.stream(server.getConnectors())
            .filter(ServerConnector.class::isInstance)
            .map(ServerConnector.class::cast)
            .map(connector -> new ServerConnectorDescriptor(connector.getName(), connector.getLocalPort()))
            .toList();
    }

    public void stop() throws Exception {
        server.stop();
    }
    
    /**
     * Runs the task once, delayed by the given number of seconds, on the executor that was passed
     * to the constructor.
     */
    void scheduleTask(Runnable runnable, int delayInSeconds) {
        executor.schedule(runnable, delayInSeconds, TimeUnit.SECONDS);
    }

}
