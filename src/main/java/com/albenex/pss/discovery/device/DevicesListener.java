package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;

/**
 * DeviceManager calls these on the thread that caused the change. That is the caller of
 * updatePssDevices, addDevice or removeDevice, or the scheduler thread for timed removals.
 */
public interface DevicesListener {

    /**
     * Called when a device is attached and new/existing/reconnect.
     *
     * @param device - the new device
     */
    void deviceConnected (Device device);

    /**
     * Called when the discovery response of a device has been updated.
     *
     * @param device - the updated device
     */

    void discoveryResponseUpdated (Device device);

    /**
     * Called on battery or charger status update.
     *
     * @param device - the device
     * @param status - device status
     */
    void chargeStatusUpdated (final Device device, final BatteryStatus status);

    /**
     * Called when a device is removed to allow cleaning up after it has gone away.
     *
     * @param device - the removed device
     * @param reason - reason for device disconnection, may be null
     */
    void deviceDisconnected (Device device, ExternalAgentDeviceStatusChangeReason reason);
}
