/*
 * A batch of event objects that can be tagged with an agent id.
 */
package com.albenex.pss.discovery.bas;

import java.util.List;

public interface Events {
    void setAgentId(String agentId);
    int size();
    List<Object> events();
}
