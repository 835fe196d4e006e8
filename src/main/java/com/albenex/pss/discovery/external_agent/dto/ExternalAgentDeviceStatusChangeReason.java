package com.albenex.pss.discovery.external_agent.dto;

/** @see com.albenex.pss.discovery.external_agent.ExternalAgentStatusManager */
public enum ExternalAgentDeviceStatusChangeReason {

    /** Device has reset over USB. */
    USB_RESET
}
