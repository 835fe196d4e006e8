/*
 * Holds device hardware details; the status manager fills in only did and hardwareRevision.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class PssHardwareAdto {
    public String did;
    public String serial;
    public String macAddress;
    public String hardwareRevision;
    public Long maxUploadSpeed_bps;
    public String batteryId;
}
