package com.albenex.pss.discovery.external_agent.websocket;

/**
 * A command to a device, sent as a JSON text frame, e.g. {@code {"id":3,"command":"uploadFile","uploadId":4,
 * "fileId":7,"offset":0}} (null fields left out). The device answers with a {@link DeviceResponse} of the same id.
 */
public class DeviceCommand {
    /**
     * A byte, so ids run from -128 to 127. The device's answer carries the same id.
     */
    public final byte id;
    public final String command;
    public Byte uploadId;
    public Long fileId;
    public Long offset;
    public Long length;
    public String file;
    public String data;

    /**
     * Private, so commands come only from the factories below, and each sets only its own fields.
     */
    private DeviceCommand(byte id, String command) {
        this.id = id;
        this.command = command;
    }

    public static DeviceCommand list(byte id) {
        return new DeviceCommand(id, "list");
    }

    public static DeviceCommand cancelUpload(byte id, byte uploadId) {
        DeviceCommand c = new DeviceCommand(id, "cancelUpload");
        c.uploadId = uploadId;
        return c;
    }

    /** The device answers, then sends the bytes from offset (length of them, or to the end) as binary frames. */
    public static DeviceCommand uploadFile(byte id, byte uploadId, Long fileId, long offset, Long length) {
        DeviceCommand c = new DeviceCommand(id, "uploadFile");
        c.uploadId = uploadId;
        c.fileId = fileId;
        c.offset = offset;
        c.length = length;
        return c;
    }

    public static DeviceCommand writeFile(byte id, String file, String data) {
        DeviceCommand c = new DeviceCommand(id, "writeFile");
        c.file = file;
        c.data = data;
        return c;
    }

    public static DeviceCommand deleteFile(byte id, Long fileId) {
        DeviceCommand c = new DeviceCommand(id, "deleteFile");
        c.fileId = fileId;
        return c;
    }
}
