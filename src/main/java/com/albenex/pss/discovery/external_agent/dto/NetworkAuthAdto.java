package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.ssh.json.WifiSecurity;

/** Network (802.1X) authentication options of the dock's configuration. */
public class NetworkAuthAdto {
    /**
     * Gson maps this by WifiSecurity constant name.
     */
    public WifiSecurity security;
    public String identity;
    public String keyText;
}
