package com.albenex.pss.discovery.bas;

/**
 * Callbacks signalled when BAS is activated or deactivated.
 */
public interface BasStatusListener {
    void basActivated();
    void basDeactivated();
}
