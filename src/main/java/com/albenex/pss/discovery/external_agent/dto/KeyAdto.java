package com.albenex.pss.discovery.external_agent.dto;

/** A shareable key of the server (the base station key), found by its fingerprint. */
public class KeyAdto {
    /**
     * Identifies which key the text in key is.
     */
    public String fingerprint;
    public String key;
}
