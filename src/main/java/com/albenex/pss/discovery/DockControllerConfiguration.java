package com.albenex.pss.discovery;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.DeviceVmelConfiguration;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.DockVmelConfiguration;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.discovery.external_agent.dto.SecurityOptionsAdto;
import com.albenex.pss.discovery.util.DnsOptions;
import com.albenex.pss.discovery.util.StaticNetworkOptions;

public class DockControllerConfiguration {

    /**
     * The short id of the dock agent to which this configuration applies
     */
    private String shortId;

    /** The Dock Agent's own configuration, may be null */
    private AgentConfiguration agentConfiguration;

    /** The Dock's VMEL configuration, may be null */
    private DockVmelConfiguration dockVmelConfiguration;

    /**
     * The static network configuration, which if not null indicates that static
     * addressing in use instead of the default of DHCP. It is therefore null
     * for dockers using DHCP addressing.
     */
    private StaticNetworkOptions staticNetworkOptions;

    /**
     * The Device's VMEL configuration, may be null
     */
    private DeviceVmelConfiguration deviceVmelConfiguration;

    /**
     * Security options
     */
    public SecurityOptionsAdto security;
    
    /**
     * Network authentication options
     */
    public NetworkAuthAdto networkAuth;

    /** BAS Bootstrap configuration, may be null */
    private DockControllerBasConfiguration basBootstrapConfiguration;
    
    /**
     * DNS configuration
     */
    private DnsOptions dnsOptions;

    /**
     * @return the short device id of the dock agent to which this configuration
     *         applies
     */
    public String getShortId() {
        return shortId;
    }

    /**
     * @return the dock agent's configuration, if any
     */
    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    public DeviceVmelConfiguration getDeviceVmelConfiguration() {
        return deviceVmelConfiguration;
    }

    /**
     * @return the network type as String of either DHCP or STATIC
     */
    public String getNetworkType() {
        // Derived only from whether static options are present. No other field is consulted.
        return staticNetworkOptions == null ? "DHCP" : "STATIC";
    }

    /**
     * @return the static network options configured or null if DHCP addressing in
     *         use
     */
    public StaticNetworkOptions getStaticNetworkOptions() {
        return staticNetworkOptions;
    }

    /**
     * @return the BAS bootstrap configuration, or null
     */
    public DockControllerBasConfiguration getBasBootstrapConfiguration() {
        return basBootstrapConfiguration;
    }

    /**
     * Supplements this configuration with data from an existing configuration.
     * Only the agent's configuration is merged: if this object has none, the
     * existing one is taken over, otherwise the existing one is merged into it.
     * 
     * @param existingConfig the existing configuration whose fields are used to
     *                       supplement data missing from this object
     */
    public void mergeWithExistingConfig(DockControllerConfiguration existingConfig) {
    	
        // Merge Agent configuration if present
        if (agentConfiguration == null) {
            // The existing agent configuration object itself is now shared by both configurations,
            // so changes through either one are seen by the other.
            agentConfiguration = existingConfig.agentConfiguration;
        } else if (existingConfig.agentConfiguration != null) {
            // When both are present, the merge rules of AgentConfiguration decide what is kept.
            // When only this one is present, it stays unchanged.
            agentConfiguration.mergeWithExistingConfig(existingConfig.agentConfiguration);
        }

    }
    
    public void clearBasBootstrapConfiguration() {
        // After this, getBasBootstrapConfiguration() returns null until another instance is used.
        // Nothing in this class sets the field again.
        basBootstrapConfiguration = null;
    }

    public DnsOptions getDnsOptions() {
        return dnsOptions;
    }

}
