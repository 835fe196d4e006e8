/*
 * The agent types, written on the wire by these names: dock_controller or test.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentType {
    dock_controller,
    test,
}
