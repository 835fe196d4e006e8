package com.albenex.pss.discovery.external_agent.dto;

import java.util.Map;

/** A feed event: long poll answers carry nextId, web socket events carry id; data is keyed by subscription id. */
public class FeedEventSetAdto {
    /**
     * A missing field reads as 0, so read the one your transport sets.
     */
    public int nextId;
    public int id;
    public Map<Integer, FeedEventAdto> data;
}
