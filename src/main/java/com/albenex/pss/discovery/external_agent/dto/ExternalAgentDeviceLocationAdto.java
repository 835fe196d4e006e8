/*
 * Where a device is: whether it is docked, and its dock controller, which may be null.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentDeviceLocationAdto {
    public boolean docked;
    public DockControllerLocationAdto dockController; // Nullable
}
