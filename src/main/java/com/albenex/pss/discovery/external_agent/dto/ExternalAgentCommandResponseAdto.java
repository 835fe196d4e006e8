/*
 * Holds one command result, made up of its id, a success flag and an optional error. The status
 * manager queues these and drains them in order.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentCommandResponseAdto {
    public int id;
    public boolean success;
    public ErrorAdto error;

    protected ExternalAgentCommandResponseAdto() {}

    public ExternalAgentCommandResponseAdto(int id, boolean success, ErrorAdto error) {
        this.id = id;
        this.success = success;
        this.error = error;
    }
}
