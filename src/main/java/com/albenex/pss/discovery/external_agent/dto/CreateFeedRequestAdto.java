/*
 * Request body for creating a feed; its one field is minEventTimeMs.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateFeedRequestAdto {
    public int minEventTimeMs;
}
