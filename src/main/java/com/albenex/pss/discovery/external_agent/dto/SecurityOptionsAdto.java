package com.albenex.pss.discovery.external_agent.dto;

public class SecurityOptionsAdto {
    /**
     * Boxed, so a missing field stays null and differs from false.
     */
    public Boolean enableSSH; // Nullable
    public Boolean allowDeviceForwarding; // Nullable: allowed when null
}
