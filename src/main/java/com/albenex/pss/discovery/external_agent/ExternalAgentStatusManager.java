/*
 * Queues outgoing status for an external agent. Dock upgrade statuses, per-device records and
 * command results build up in two keyed maps and a list until getAvailableUpdates drains them into
 * one ExternalAgentStatusAdto stamped with a cycling sequence number. updateDeviceStatus merges
 * each report into the device's queued record, creating it with a discovery mode chosen from the
 * device type, and it also records connects and disconnects in a per-device history that draining
 * does not remove. Each collection is guarded by its own lock, and reset and getAvailableUpdates
 * also hold the manager's monitor. Device records stay queued while the dock controller reports
 * BAS active.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.charge.ConnectionHistoryController;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDeviceMode;
import com.albenex.pss.discovery.external_agent.dto.DiscoveryAdto;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ErrorAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalAgentStatusManager {

    private static final Log LOG = Log.makeLog();

    private final ExternalAgentLogicImpl logic;

    /**
     * Keyed by did, so each dock has at most one pending entry and a later update replaces it
     * until the next drain.
     */
    private final Map<String, ExternalAgentDockAdto> docks = new HashMap<>();
    private final Map<String, ExternalAgentDeviceAdto> devices = new HashMap<>();
    /**
     * Guarded by the devices lock. It lives apart from the queued records, so draining updates or
     * calling reset does not clear connection history.
     */
    private final Map<String, ConnectionHistoryController> deviceConnectionStatus = new HashMap<>();
    private final List<ExternalAgentCommandResponseAdto> commands = new ArrayList<>();
    /**
     * Zero means no report has been built since construction or the last reset.
     */
    private int lastStatusSequenceNumber;

    public ExternalAgentStatusManager(ExternalAgentLogicImpl logic) {
        this.logic = logic;
    }

    /**
     * The monitor is taken before each collection lock, the same order getAvailableUpdates uses.
     * The next report after a reset starts again at sequence number 1 with no last number.
     */
    public synchronized void reset() {
        lastStatusSequenceNumber = 0;
        synchronized (this.docks) {
            docks.clear();
        }
        synchronized (this.devices) {
            devices.clear();
        }
        synchronized (this.commands) {
            commands.clear();
        }
    }

    /**
     * Applied when a newly seen legacy device that is not forwarding is reported connected. The
     * record then shows mode agent and status ERROR.
     */
    private void setErrorStatus(ExternalAgentDeviceAdto adto) {
        adto.discovery.mode = PssDeviceMode.agent;
        adto.status = ExternalAgentDeviceStatus.ERROR;
    }

    /**
     * The caller must hold the docks lock and put the result back, because a newly created entry
     * is not queued until it is put.
     */
    ExternalAgentDockAdto getOrCreateDock(IntelligentChargerBaseImpl dock) {
        var dadto = docks.get(dock.getDid());
        if (dadto == null) {
            dadto = new ExternalAgentDockAdto();
            dadto.did = dock.getDid();
        }
        return dadto;
    }

    /**
     * The status only matters when a record is created; an already queued record is returned
     * unchanged. For example, a legacy device that is not forwarding gets ERROR when first
     * reported CONNECTED, but mode legacy with no error when first reported DISCONNECTED.
     */
    ExternalAgentDeviceAdto getOrCreateDevice(Device device, ExternalAgentDeviceStatus status) {
        var dadto = devices.get(device.getDid());
        if (dadto == null) {
            dadto = new ExternalAgentDeviceAdto();
            dadto.did = device.getDid();
            dadto.type = device.getType();

            switch (device.getType()) {
                case pss:
                    dadto.discovery = new DiscoveryAdto();
                    PssDevice pss = device.getPssDevice();
                    switch (pss.getMode()) {
                        case legacy:
                            if (pss.isForwarding() || status != ExternalAgentDeviceStatus.CONNECTED) {
                                dadto.discovery.mode = pss.getMode();
                            } else {
                                setErrorStatus(dadto);
                            }
                            break;
                        case discovered:
                            dadto.discovery.mode = pss.getMode();
                            break;
                        case dev_agent:
                            dadto.discovery.mode = pss.getMode();
                            break;
                        default:
                            LOG.info("unexpected state");
                            break;
                    }
                    break;
                case hipss:
                    dadto.discovery = new DiscoveryAdto();
                    dadto.discovery.mode = device.getPssDevice().getMode();
                    break;
                case dcAgentComms:
                    dadto.discovery = new DiscoveryAdto();
                    dadto.discovery.mode = PssDeviceMode.dev_agent;
                    break;
                default:
                    break;
            }
        }
        return dadto;
    }

    /**
     * A null upgradeStatus still queues the dock and keeps any status already pending for it.
     */
    public void updateDockStatus(IntelligentChargerBaseImpl dock, UpgradeStatusAdto upgradeStatus) {
        synchronized (this.docks) {
            var dadto = getOrCreateDock(dock);

            if (upgradeStatus != null) {
                dadto.upgradeStatus = upgradeStatus;
            }

            this.docks.put(dadto.did, dadto);
        }
    }

    public void updateDeviceStatus(Device device, ExternalAgentDeviceStatus status,
                                   ExternalAgentDeviceStatusChangeReason reason) {
        updateDeviceStatus(device, status, reason, null, null, null, null);
    }

    public void updateDeviceStatus(Device device, ExternalAgentDeviceStatus status,
                                   ExternalAgentDeviceStatusChangeReason statusChangeReason,
                                   ExternalAgentDeviceMetadataAdto metadata,
                                   List<ExternalAgentFileAdto> discoveredFiles, List<String> deletedFiles,
                                   BatteryStatus batteryStatus) {
        synchronized (this.devices) {
            // The incoming status is passed on so that creating the record can choose ERROR before
            // the merge below.
            var dadto = getOrCreateDevice(device, status);
            ConnectionHistoryController csc = deviceConnectionStatus.get(device.getDid());
            if (csc == null) {
                csc = newConnectionHistoryController();
                deviceConnectionStatus.put(device.getDid(), csc);
            }

            // a device in error stays so while it is reported connected
            if (status != null && !(status == ExternalAgentDeviceStatus.CONNECTED && dadto.status == ExternalAgentDeviceStatus.ERROR)) {
                dadto.status = status;
            }

            if (statusChangeReason != null) {
                dadto.statusChangeReason = statusChangeReason;
            }

            if (metadata != null) {
                dadto.metadata = metadata;
            }

            // File lists are appended to rather than replaced, so files from two reports made
            // between drains both appear, and duplicates are kept.
            if (discoveredFiles != null) {
                dadto.discoveredFiles.addAll(discoveredFiles);
            }

            if (deletedFiles != null) {
                dadto.deletedFiles.addAll(deletedFiles);
            }

            if (batteryStatus != null) {
                dadto.batteryStatus = batteryStatus;
            }

            if (dadto.type == Device.DeviceType.pss || dadto.type == Device.DeviceType.hipss) {
                // Both pss and hipss records always get a DiscoveryAdto when created, so discovery
                // is set here.
                dadto.discovery.response = device.getPssDevice().getDiscoveryResponse();
            }

            // This uses the merged status, so a record held at ERROR gets no location, hardware or
            // connect entry in its history.
            if (dadto.status == ExternalAgentDeviceStatus.CONNECTED) {
                dadto.shortId = device.getShortId();

                csc.connect();

                var loc = new ExternalAgentDeviceLocationAdto();
                loc.docked = true;

                // The location is rebuilt on every connected update. Its dockController part stays
                // null when the logic has no dock controller.
                IntelligentChargerBase dc = logic.getDockController();
                if (dc != null) {
                    loc.dockController = DockControllerLocationAdto.create(dc);
                }

                dadto.location = loc;

                if (dadto.type == Device.DeviceType.pss || dadto.type == Device.DeviceType.hipss) {
                    var hardware = new PssHardwareAdto();
                    hardware.did = device.getDid();
                    hardware.hardwareRevision = device.getHardwareRevision();
                    dadto.hardware = hardware;
                }

                if (dadto.type == Device.DeviceType.pss) {
                    dadto.deviceCapabilities = device.getCapabilities();
                }
            } else if (dadto.status == ExternalAgentDeviceStatus.DISCONNECTED) {
                // Statuses other than CONNECTED and DISCONNECTED leave the history as it is.
                csc.disconnect();
            }

            this.devices.put(dadto.did, dadto);
        }
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply its own controller.
     */
    ConnectionHistoryController newConnectionHistoryController() {
        return new ConnectionHistoryController();
    }

    /**
     * Responses are appended in arrival order, and repeated ids are kept as separate entries.
     */
    void commandComplete(int id, boolean success, ErrorAdto error) {
        synchronized (this.commands) {
            this.commands.add(new ExternalAgentCommandResponseAdto(id, success, error));
        }
    }

    private boolean isBasActive() {
        IntelligentChargerBase dc = logic.getDockController();
        return dc != null && dc.isBasActive();
    }

    /**
     * Matches getAvailableUpdates, which leaves device records in place while BAS is active, so
     * they do not count as pending then. The checks run without taking the collection locks.
     */
    public boolean updatesQueued() {
        return !docks.isEmpty() || (!devices.isEmpty() && !isBasActive()) || !commands.isEmpty();
    }

    /**
     * Collects and clears the queued dock, device and command updates.
     * Device updates are held back while BAS is active.
     */
    public synchronized ExternalAgentStatusAdto getAvailableUpdates() {
        var status = new ExternalAgentStatusAdto();

        status.agentId = logic.getAgentId();

        synchronized (this.docks) {
            status.dockStatuses = new ArrayList<>(this.docks.values());
            this.docks.clear();
        }

        synchronized (this.devices) {
            if (!isBasActive()) {
                // While BAS is active, deviceStatuses stays null and the device records wait for a
                // later drain.
                status.deviceStatuses = new ArrayList<>(this.devices.values());
                this.devices.clear();
            }
        }

        synchronized (this.commands) {
            status.commandResponses = new ArrayList<>(this.commands);
            this.commands.clear();
        }

        // Trace: the first call sends last null and sequence 1; at 98 it sends last 98 and
        // sequence 99; at 99 it sends last 99 and sequence 1.
        status.lastSequenceNumber = this.lastStatusSequenceNumber == 0 ? null : Integer.valueOf(this.lastStatusSequenceNumber);
        // sequence numbers cycle through 1..99
        this.lastStatusSequenceNumber = (this.lastStatusSequenceNumber % 99) + 1;
        status.sequenceNumber = this.lastStatusSequenceNumber;
        return status;
    }

    /**
     * @param did The DID of the device.
     * @return Connected time for device with DID provided. Null if there is no information on connection.
     */
    public Long getDeviceConnectedTime(String did) {
        synchronized (this.devices) {
            // Read under the devices lock because updateDeviceStatus fills this map while holding
            // that lock.
            ConnectionHistoryController chc = deviceConnectionStatus.get(did);
            if (chc != null) {
                return chc.getConnectedTime();
            }
            return null;
        }
    }

}
