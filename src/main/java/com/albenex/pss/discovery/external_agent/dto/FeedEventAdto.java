/*
 * A feed event's payload: the agent commands it carries.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

public class FeedEventAdto {
    public List<ExternalAgentCommandAdto> agentCommands;
}
