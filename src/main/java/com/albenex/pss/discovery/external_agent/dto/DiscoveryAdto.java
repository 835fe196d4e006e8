package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.device.PssDeviceMode;

public class DiscoveryAdto {
    /**
     * Gson writes this by constant name, for example dev_agent.
     */
    public PssDeviceMode mode;
    public String response; // Nullable: the device's last discovery response
}
