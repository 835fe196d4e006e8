/*
 * Holds the pending state of one dock, keyed by did, carrying its latest upgrade status.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentDockAdto {
    public String did;
    public UpgradeStatusAdto upgradeStatus;
}
