package com.albenex.pss.discovery.device;

/** How a device talks to the agent: not yet known, legacy, through its dev agent, or through the dock's agent. */
public enum PssDeviceMode {
    /**
     * Gson writes these by constant name, so renaming one changes the wire form.
     */
    discovered, legacy, dev_agent, agent
}
