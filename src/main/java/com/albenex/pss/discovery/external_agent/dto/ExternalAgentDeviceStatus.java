/*
 * The three states of a device: connected, disconnected or in error.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentDeviceStatus {
    CONNECTED,
    DISCONNECTED,
    ERROR,
}
