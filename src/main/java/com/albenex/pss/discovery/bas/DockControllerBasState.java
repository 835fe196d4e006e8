/*
 * States a dock controller can report for BAS.
 */
package com.albenex.pss.discovery.bas;

public enum DockControllerBasState {
    Unknown,
    Disabled,
    NotConfigured,
    Configured,
    Loading,
    AvailableInactive,
    Active,
    Incompatible,
    AuthFailed
    ;

}
