package com.albenex.pss.discovery.ssh.json;

/** The <code>clockSyncStatus</code> message of a device. */
public class ClockSyncStatus {
    /**
     * Read through ClockSyncClientState.Adapter, so names not known here become unknown.
     */
    private ClockSyncClientState state;
}
