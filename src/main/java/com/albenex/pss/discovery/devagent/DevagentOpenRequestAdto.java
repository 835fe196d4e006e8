package com.albenex.pss.discovery.devagent;

/** Body of POST /devagent/open. */
public class DevagentOpenRequestAdto {
    /**
     * Null if the body lacks the field.
     */
    public String did;
}
