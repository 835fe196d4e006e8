/*
 * Implements the agent logic callbacks for local runs by logging each event instead of acting on
 * it. The constructor starts a dock controller HTTP server with a plain connector on port 8080 and
 * a TLS connector whose context is self-signed for the device id, and it throws if the server
 * cannot start. Getters return the dock controller passed in, a fixed agent id, and no BAS
 * support. Device manager and BAS status listener lookups throw UnsupportedOperationException, so
 * local runs must avoid code paths that need them.
 */
package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.discovery.DockControllerHttpServer;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.bas.BasStatusListener;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.util.ServerCertificateUtil;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

public class LocalExternalAgentLogic implements ExternalAgentLogic {

  private static final Log LOG = Log.makeLog();
  private final IntelligentChargerBase dockController;
  private final DockControllerHttpServer server;

  public LocalExternalAgentLogic(IntelligentChargerBase dockController, String did) throws Exception {
    this.dockController = dockController;
    DockControllerHttpServer.ServerCreateInfo serverCreationInfo = getServerCreationInfo(did);

    // The server gets its own single-thread scheduler. start returns the bound connectors, and
    // each one is logged so its port is visible, including the TLS connector, which has no fixed
    // port.
    server = new DockControllerHttpServer(null, null, null, Executors.newSingleThreadScheduledExecutor(), serverCreationInfo);
    List<DockControllerHttpServer.ServerConnectorDescriptor> connectors = server.start();
    connectors.forEach((c) -> LOG.info("Connector: name (%s), port (%s)", c.name(), c.port()));
  }

  private static DockControllerHttpServer.ServerCreateInfo getServerCreationInfo(String did) {
    // The TLS context is passed as a Callable, so the self-signed certificate for did is created
    // when the server calls it, not while this method builds the connector list.
    Callable<SslContextFactory> contextFactorySupplier = () -> ServerCertificateUtil.createSelfSignedSecureContextFactory(did);

    // create non-tls connector on port 8080
    DockControllerHttpServer.ServerConnectorCreateInfo nonTlsConnector = new DockControllerHttpServer.ServerConnectorCreateInfo("non-tls", 8080,
        null);

    // create tls connector without a fixed port
    DockControllerHttpServer.ServerConnectorCreateInfo tlsConnector = new DockControllerHttpServer.ServerConnectorCreateInfo("tls", null,
        contextFactorySupplier);

    // create server with these connectors
    List<DockControllerHttpServer.ServerConnectorCreateInfo> connectors = List.of(nonTlsConnector, tlsConnector);
    return new DockControllerHttpServer.ServerCreateInfo(false, connectors);
  }


  @Override
  public int getMaxConnectTimeSecs() {
    // Reuses the polling client's default maximum connect time rather than setting a local limit.
    return ExternalAgentPollingClient.MAX_CONNECT_TIME_SECONDS;
  }

  @Override
  public void connectionFailed() {
    LOG.info("connectionFailed");
  }

  @Override
  public void statusReceived() {
    LOG.info("statusReceived");
  }

  @Override
  public void commandsReceived(FeedEventAdto event) {
    LOG.info("commandsReceived %s", event);
  }

  @Override
  public void commandComplete(int id, boolean success) {
    LOG.info("commandComplete %s %s", id, success);
  }

  @Override
  public String getAgentId() {
    // This fixed id is not the AGENT_ID the runner passes to the polling client, so the two ids
    // differ in local runs.
    return "my-agent-id";
  }

  @Override
  public IntelligentChargerBase getDockController() {
    return dockController;
  }

  @Override
  public void setBasSupported(boolean basSupported) {
    LOG.info("setBasSupported %s", basSupported);
  }

  @Override
  public void connected() {
    LOG.info("connected");
  }

  @Override
  public void disconnected() {
    LOG.info("disconnected");  }

  @Override
  public boolean isBasSupported() {
    return false;
  }

  @Override
  public boolean shouldClientLogConnectionErrors() {
    return true;
  }

  /**
   * BAS is reported as unsupported, so there is no BAS client and this returns null.
   */
  @Override
  public ExternalAgentPollingClient getBasClient() {
    return null;
  }

  @Override
  public DeviceManager getDeviceManager() {
    throw new UnsupportedOperationException("getDeviceManager not implemented for local agent logic");
  }

  @Override
  public BasStatusListener getBasStatusListener() {
    throw new UnsupportedOperationException("getBasStatusListener not implemented for local agent logic");
  }
}
