package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.discovery.util.CollectionUtil;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The <code>interfaceVersion</code> message describes which JSON messages (and
 * therefore card features) the device supports.
 */
public class InterfaceVersion implements Serializable {
    private static final long serialVersionUID = 318738987041940126L;

    /**
     * Feature names are matched by exact, case-sensitive string equality, and the set mixes
     * camelCase ("touchAssign") with snake_case ("caps_configuration"), so each literal below must
     * be spelled exactly as listed.
     */
    private String[] features;

    /**
     * Protected no-arg constructor used by GSON and by {@link #empty()}.
     */
    protected InterfaceVersion() {
    }

    /**
     * Factory method for an empty <code>InterfaceVersion</code>.
     * @return an empty <code>InterfaceVersion</code>
     */
    public static InterfaceVersion empty() {
        // A zero-length array makes every is*Supported check return false instead of working on an
        // unset array.
        InterfaceVersion empty = new InterfaceVersion();
        empty.features = new String[0];
        return empty;
    }

    @Override
    public String toString() {
        return String.format("%s features=%s", getClass().getSimpleName(),
                Arrays.toString(features));
    }

    /**
     * Each check is a linear scan of the feature array; there is no cached set.
     */
    public boolean isBluetoothSupported() {
        return Arrays.asList(features).contains("bluetooth");
    }

    public boolean isWifiSupported() {
        return Arrays.asList(features).contains("wifi");
    }

    public boolean isIpSupported() {
        return Arrays.asList(features).contains("ip");
    }

    public boolean isPingSupported() {
        return Arrays.asList(features).contains("ping");
    }

    public boolean isUpgradeSupported() {
        return Arrays.asList(features).contains("upgrade");
    }

    public boolean isCapsConfigurationSupported() {
        return Arrays.asList(features).contains("caps_configuration");
    }

    public boolean isTouchAssignSupported() {
        return Arrays.asList(features).contains("touchAssign");
    }

    public boolean isBatteryStatusSupported() {
        return Arrays.asList(features).contains("batteryStatus");
    }

    public boolean isRtspSupported() {
        return Arrays.asList(features).contains("rtsp");
    }

    public boolean isBoardOptionsSupported() {
        return Arrays.asList(features).contains("board_options");
    }

    public boolean isReAssignSupported() {
        return Arrays.asList(features).contains("reAssign");
    }

    public boolean isHeartbeatSupported() {
        return Arrays.asList(features).contains("heartbeat");
    }

    public boolean isDiscoveryConfigSupported() {
        return Arrays.asList(features).contains("discovery_config");
    }

    public boolean isClockSyncSupported() {
        return Arrays.asList(features).contains("clock_sync");
    }

    public boolean isRtaSupported() {
        return Arrays.asList(features).contains("rta");
    }

    /**
     * Determine whether or not the device is operating in recovery mode.
     * @return true if the device supports no features other than upgrade and
     *         heartbeat; otherwise false.
     */
    public boolean isRecoveryMode() {
        // Example: [upgrade, heartbeat] or just [heartbeat] counts as recovery mode, while adding
        // "wifi" does not. Per the contract above, an empty list also has no other features.
        return CollectionUtil.subtract(Arrays.asList(features), Arrays.asList(
                new String[]{"upgrade", "heartbeat"})).isEmpty();
    }
}
