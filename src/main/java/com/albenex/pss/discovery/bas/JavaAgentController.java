/*
 * Host callbacks: signal readiness, restart the service, and look up connection times, the dock
 * controller id and the agent configuration.
 */
package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;

public interface JavaAgentController {
    void notifyReady();
    void restartService();
    Long deviceConnectedTime(String did);
    String getDockControllerId();
    AgentConfiguration agentConfiguration();
}
