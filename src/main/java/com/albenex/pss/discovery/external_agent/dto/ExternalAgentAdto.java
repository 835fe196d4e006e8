/*
 * Describes this agent to the server: its id, type and capabilities, plus hardware, firmware and
 * dock controller configuration, each of which may be null.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.DockControllerConfiguration;

/** Body of the register call. */
public class ExternalAgentAdto {
    public String agentId;
    public ExternalAgentType agentType;
    public ExternalAgentCapability[] agentCapabilities;
    public PssHardwareAdto hardware; // Nullable
    public PssFirmwareAdto firmware; // Nullable
    public DockControllerConfiguration dockControllerConfiguration; // Nullable
}
