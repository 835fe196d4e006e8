/*
 * Sets which connectors, HTTP, HTTPS or both, each policy needs; every constant sets at least one
 * of the two flags.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum AcsConnectorPolicy {
    HTTP_ONLY(true, false),
    HTTP_AND_HTTPS(true, true),
    HTTPS_ONLY(false, true),
    ;

    public final boolean needHttpConnector;
    public final boolean needHttpsConnector;

    private AcsConnectorPolicy(boolean needHttpConnector, boolean needHttpsConnector) {
        this.needHttpConnector = needHttpConnector;
        this.needHttpsConnector = needHttpsConnector;
    }
}
