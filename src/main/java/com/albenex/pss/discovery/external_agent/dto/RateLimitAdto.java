/*
 * A rate limit setting: enabled or not, with an optional kilobits value.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class RateLimitAdto {
    public boolean enable;
    public Long kilobits; // Nullable
}
