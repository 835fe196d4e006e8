/*
 * Holds firmware details for a device; svnRevision starts at 0 even though it is marked nullable.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

public class PssFirmwareAdto {
    public String svnUrlTail; // Nullable
    public Integer svnRevision = 0; // Nullable
    public String imgUuid; // Nullable
    public List<String> upgradeExtraHwRevs; // Nullable
}
