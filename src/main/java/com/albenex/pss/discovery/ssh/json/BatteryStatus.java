package com.albenex.pss.discovery.ssh.json;

/** The <code>batteryStatus</code> message of a device. */
public class BatteryStatus {
    /**
     * Read through ChargerStatus.Adapter, a name not known here becomes unknown instead of failing
     * the message.
     */
    private ChargerStatus chargerStatus;

    public BatteryStatus(ChargerStatus chargerStatus) {
        this.chargerStatus = chargerStatus;
    }
}
