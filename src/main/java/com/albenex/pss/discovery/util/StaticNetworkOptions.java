/*
 * Holds static IPv4 settings as strings. Nothing in the class assigns the fields, so each getter
 * returns null unless the fields were filled reflectively, for example by a JSON reader.
 */
package com.albenex.pss.discovery.util;

/**
 * Static IPv4 network options (a null StaticNetworkOptions means DHCP).
 */
public class StaticNetworkOptions {

    private String ip;
    private String netmask;
    private String gateway;
    private String primaryDns;
    private String secondaryDns;

    public StaticNetworkOptions() {
    }

    public String getIp() {
        return ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }
}
