/*
 * Control surface of the agent logic that BasLogicImpl loads by reflection: start, shutdown,
 * activation, readiness and touch-assign scans.
 */
package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;

public interface Logic {
    void shutdown();

    void start() throws Exception;

    boolean isActive();

    void deactivate();

    void activate();

    boolean isReady();

    void touchAssignScan(String deviceId, TouchAssignInitiator touchAssignInitiator);
}
