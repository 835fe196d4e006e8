package com.albenex.pss.discovery.external_agent;

/** Told of the agent session's state by ExternalAgentLogicImpl. */
public interface AgentListener {

    void agentConnected();

    /**
     * Called when a connection attempt fails.
     */
    void agentConnectionFailed();

    void agentDisconnected();
}
