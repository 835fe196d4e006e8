package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;

public interface JavaAgentController {
    void notifyReady();
    void restartService();
    Long deviceConnectedTime(String relay);
    String getDockControllerId();
    AgentConfiguration agentConfiguration();
}
