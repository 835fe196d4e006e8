/*
 * Holds the queued status of one device. updateDeviceStatus merges reports into it, and
 * getAvailableUpdates sends it in deviceStatuses.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.DeviceCapability;

import java.util.ArrayList;
import java.util.List;

public class ExternalAgentDeviceAdto {
    public String did;
    public Device.DeviceType type;
    public PssHardwareAdto hardware; // Nullable
    public PssFirmwareAdto firmware; // Nullable
    public DiscoveryAdto discovery; // Nullable
    public String shortId; // Nullable
    public ExternalAgentDeviceMetadataAdto metadata; // Nullable
    public ExternalAgentDeviceStatus status;
    public Boolean touchAssigning; // Nullable
    /**
     * Both file lists start empty and are only appended to, so they gather entries from every
     * report until the record is drained.
     */
    public List<ExternalAgentFileAdto> discoveredFiles = new ArrayList<>();
    public List<String> deletedFiles = new ArrayList<>();
    public ExternalAgentDeviceLocationAdto location; // Nullable
    public BatteryStatus batteryStatus;
    public ExternalAgentDeviceStatusChangeReason statusChangeReason;
    public DeviceCapability[] deviceCapabilities;
}
