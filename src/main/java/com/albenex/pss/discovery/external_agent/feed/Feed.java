package com.albenex.pss.discovery.external_agent.feed;

import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;

import java.util.function.Consumer;

/**
 * Maintains a websocket connection to the external server and feeds feed updates to feed command processors.
 */
public interface Feed {
    
    /**
     * 
     * @return feed ID, once known and ready for use
     */
    String getId();

    /**
     * Configure the feed.
     * @param baseUrl Base URL of the external system.
     */
    void setup(String baseUrl);

    /**
     * Subscribe a feed command processor to the feed.
     * @param subscriptionId ID of the subscription
     * @param eventHandler feed command processor's feed event handler callback
     */
    void addSubscription(int subscriptionId, Consumer<FeedEventAdto> eventHandler);
}
