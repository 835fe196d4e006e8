/*
 * Callback for a device whose discovery response has been updated.
 */
package com.albenex.pss.discovery.device;

public interface DiscoveryListener {
    void discoveryResponseUpdated(PssDevice device);
}
