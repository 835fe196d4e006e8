/*
 * Holds one update of the device list, together with an optional USB-reset flag that may be null.
 */
package com.albenex.pss.discovery.device;

import java.util.List;

public class PssDevicesUpdateAdto {
    Boolean usbReset;
    List<PssDevice> devices;
    
    public PssDevicesUpdateAdto() {
        
    }
    
    public PssDevicesUpdateAdto(Boolean usbReset, List<PssDevice> devices) {
        this.usbReset = usbReset;
        this.devices = devices;
    }
}
