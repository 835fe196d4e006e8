/*
 * Records the wall-clock time in epoch milliseconds of the latest connect or disconnect. Each call
 * clears the other field, so whichever time is non-null shows the current state.
 */
package com.albenex.pss.discovery.charge;

import java.time.Instant;

public class ConnectionHistoryController {
    private Long connectedTime;
    private Long disconnectedTime;

    public void connect() {
        this.connectedTime = Instant.now().toEpochMilli();
        this.disconnectedTime = null;
    }

    public void disconnect() {
        this.disconnectedTime = Instant.now().toEpochMilli();
        this.connectedTime = null;
    }

    public Long getConnectedTime() {
        return this.connectedTime;
    }

    public Long getDisconnectedTime() {
        return this.disconnectedTime;
    }
}
