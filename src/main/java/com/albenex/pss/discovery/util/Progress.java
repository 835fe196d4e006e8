package com.albenex.pss.discovery.util;

/**
 * Progress of a copy: told of the bytes done, and may pause it.
 */
public interface Progress
{
    boolean isPaused();

    /**
     * n counts only the bytes finished since the previous call.
     */
    void incrementDone(int n);
}
