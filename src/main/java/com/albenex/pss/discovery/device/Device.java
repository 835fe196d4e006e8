package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.DiscoveryResponse;
import com.albenex.pss.discovery.ssh.json.DeviceCapability;

/**
 * A device docked on this dock: a pss/hipss device found through PUT /update (it has a PssDevice),
 * a device connected to /devices/websocket (it has a path, under which DeviceManager keeps its controller)
 * or a device attached to the dev agent comms server.
 */
public class Device {

    /** The names are those on the wire. */
    public enum DeviceType {
        pss, hipss, eh05, dcAgentComms
    }

    private final DeviceType type;
    private final String path;
    private final PssDevice pssDevice;
    private String did;
    private boolean ready;

    /**
     * A pss or hipss device: its type and did come from the PssDevice, it is always ready and it
     * has no path.
     */
    public Device(PssDevice pssDevice) {
        this.type = pssDevice.getType();
        this.did = pssDevice.getDid();
        this.path = null;
        this.ready = true;
        this.pssDevice = pssDevice;
    }

    /**
     * For the other device types. pssDevice is null, so getShortId and getHardwareRevision return
     * null.
     */
    public Device(DeviceType type, String did, String path, boolean ready) {
        this.type = type;
        this.did = did;
        this.path = path;
        this.ready = ready;
        this.pssDevice = null;
    }

    public DeviceType getType() {
        return type;
    }

    public String getDid() {
        return did;
    }

    /**
     * did can change; type, path and pssDevice cannot.
     */
    public void setDid(String did) {
        this.did = did;
    }

    public String getPath() {
        return path;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** True when DeviceManager holds a controller for this device (under its path). */
    public boolean hasDeviceManager() {
        return path != null;
    }

    public PssDevice getPssDevice() {
        return pssDevice;
    }

    /** The short id of a pss/hipss device (id= in its discovery reply), else null. */
    public String getShortId() {
        DiscoveryResponse response = getDiscoveryResponse();
        return response != null ? response.shortId : null;
    }

    /** The hardware revision of a pss/hipss device (hw= in its discovery reply), else null. */
    public String getHardwareRevision() {
        DiscoveryResponse response = getDiscoveryResponse();
        return response != null ? response.hardwareRevision : null;
    }

    /** Null: a device tells its capabilities over its ssh link (Message deviceCapabilities), which this program does not open. */
    public DeviceCapability[] getCapabilities() {
        return null;
    }

    private DiscoveryResponse getDiscoveryResponse() {
        String response = pssDevice != null ? pssDevice.getDiscoveryResponse() : null;
        // Parsed again on every call, with no cache, so the result follows the latest discovery
        // reply.
        return response != null ? DiscoveryResponse.parse(response, did) : null;
    }
}
