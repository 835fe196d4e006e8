/*
 * Starts an agent polling client that connects to an agent server on the local machine, using a
 * local dock controller and agent logic. main builds the dock controller and the agent logic
 * (which starts its own HTTP server), then creates two Jetty HTTP clients that share one executor
 * and one digest authentication. It starts both clients, passes them to the polling client with a
 * logging watchdog, and logs in.
 */
package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.util.HttpUtil;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;

/**
 * Runs an agent client with a local dock controller against an agent server on localhost.
 */
public class LocalExternalAgentClientRunner {

  private static final String URL = "http://localhost:9080";
  private static final String API_KEY = "abc";
  private static final String API_SECRET = "123";
  private static final String AGENT_ID = "local-agent-runner";
  private static final String DID = "Local-Agent-Runner";
  private static final String SERIAL = "L123456";

  public static void main(String[] args) throws Exception {
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);

    LocalIntelligentChargerBase dock = new LocalIntelligentChargerBase(DID, SERIAL);
    LocalExternalAgentLogic logic = new LocalExternalAgentLogic(dock, DID);

    // Both HTTP clients use this one digest credential, so the server must accept this key and
    // secret in the realm given by AgentConfiguration.
    DigestAuthentication digestAuth = new DigestAuthentication(new URI(URL), AgentConfiguration.API_REALM, API_KEY, API_SECRET);
    HttpClient http = HttpUtil.createHttpClient(executor, digestAuth);
    HttpClient bulk = HttpUtil.createHttpClient(executor, digestAuth);
    // Both clients are started before the polling client is built and logs in, so they are running
    // by the time it sends requests.
    http.start();
    bulk.start();

    ExternalAgentPollingClient client = new ExternalAgentPollingClient(logic, http, bulk, executor, new LocalWatchdog(),
        AGENT_ID, URL, true, AgentConfiguration.AgentFeedStrategy.WEB_SOCKET);

    client.login();
  }
}
