package com.albenex.pss.discovery.external_agent.websocket;

import java.util.ArrayList;
import java.util.List;

/**
 * A device's answer to a {@link DeviceCommand}, a JSON text frame: {@code {"id":1,"success":true}}, plus "files"
 * for list and "fileId" (of the file written) for writeFile.
 */
public class DeviceResponse {
    public int id;
    public boolean success;
    /**
     * Gson keeps this initial list when the frame has no "files", so it is empty, never null, in
     * that case.
     */
    public List<FileRecord> files = new ArrayList<>();
    /**
     * A Long so that a response without "fileId" leaves it null.
     */
    public Long fileId;

    /**
     * One entry of "files"; createTimestamp is epoch milliseconds.
     */
    public static class FileRecord {
        public long id;
        public String file;
        public long fileSize;
        public long createTimestamp; // epoch ms
    }
}
