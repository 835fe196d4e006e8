package com.albenex.pss.discovery.external_agent.dto;

import java.util.Date;

/** A file on a device; flags: 0 ignore, 1 import, 2 delete. */
public class ExternalAgentFileAdto {
    public String deviceFile;
    public String importFile;
    public long size;
    public Date startTimestamp; // Nullable
    public int flags;

    public ExternalAgentFileAdto() {}

    /**
     * The file is imported under its device name, and flags stay 0 (ignore).
     */
    public ExternalAgentFileAdto(String file, long size) {
        this.deviceFile = file;
        this.importFile = file;
        this.size = size;
    }
}
