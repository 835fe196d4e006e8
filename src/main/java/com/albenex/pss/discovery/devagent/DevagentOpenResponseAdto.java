package com.albenex.pss.discovery.devagent;

import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;

/** Answer to POST /devagent/open: where the device's dev agent connects, and the agent server behind it. */
public class DevagentOpenResponseAdto {
    /**
     * connectHost and connectPort are where the dev agent connects. serverHost and serverPort are
     * the agent server behind it.
     */
    public String connectHost;
    public int connectPort;
    public String serverHost;
    public int serverPort;
    public boolean ssl;
    public String apiKey;
    public String apiSecret;
    public DockControllerLocationAdto dockController;
    public boolean permissiveProxy;
}
