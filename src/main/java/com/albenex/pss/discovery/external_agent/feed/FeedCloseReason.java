/*
 * Reasons passed to the feed's close callback, identifying what ended the connection.
 */
package com.albenex.pss.discovery.external_agent.feed;

public enum FeedCloseReason {
    INITIAL_CONNECTION_FAILED,
    CONNECTION_CLOSED,
    SESSION_EXPIRED,
    CONNECTION_IDLE,
    BAD_EVENT_DATA,
}
