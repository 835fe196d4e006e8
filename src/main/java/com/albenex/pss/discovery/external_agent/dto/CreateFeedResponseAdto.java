/*
 * Reply to creating a feed: the new feed's id.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateFeedResponseAdto {
    public String feedId;
}
