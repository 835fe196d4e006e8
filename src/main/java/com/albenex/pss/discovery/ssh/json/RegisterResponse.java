package com.albenex.pss.discovery.ssh.json;

/**
 * <code>RegisterResponse</code> describes the response to a register message and
 * is used by Gson for its marshalling.
 */
public class RegisterResponse {
    /**
     * Starts with a null features array, unlike InterfaceVersion.empty(), until Gson fills it from
     * the response.
     */
    private InterfaceVersion interfaceVersion = new InterfaceVersion();

    public InterfaceVersion getInterfaceVersion() {
        return interfaceVersion;
    }

    public void setInterfaceVersion(InterfaceVersion interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public RegisterResponse interfaceVersion(InterfaceVersion interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
        return this;
    }
}
