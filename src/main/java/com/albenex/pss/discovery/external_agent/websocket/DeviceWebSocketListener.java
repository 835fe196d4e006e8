package com.albenex.pss.discovery.external_agent.websocket;

public interface DeviceWebSocketListener {
    /** A binary frame from the device: {@code [uploadId][bytes of that upload]}. */
    void onBinary(byte[] payload, int offset, int len);

    /**
     * A text frame parsed as a DeviceResponse; called for every response, whatever its id.
     */
    void onDeviceResponse(DeviceResponse response);
}
