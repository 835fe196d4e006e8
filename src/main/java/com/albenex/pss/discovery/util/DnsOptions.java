package com.albenex.pss.discovery.util;

/**
 * DNS options.
 */
public class DnsOptions {

    private String dnssec;

    public DnsOptions() {
    }

    /**
     * Get the DNSSEC option.
     * 
     * @return the DNSSEC option value
     */
    public String getDnssec() {
        // Returns null unless dnssec has been given a value.
        return dnssec;
    }
}
