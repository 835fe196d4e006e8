/*
 * Holds one drained report. deviceStatuses is null while BAS is active, and lastSequenceNumber is
 * null in the first report.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

public class ExternalAgentStatusAdto {
    public String agentId;
    public Integer lastSequenceNumber; // Nullable
    public int sequenceNumber;
    public List<ExternalAgentCommandResponseAdto> commandResponses;
    public List<ExternalAgentDeviceAdto> deviceStatuses;
    public List<ExternalAgentDockAdto> dockStatuses;
}
