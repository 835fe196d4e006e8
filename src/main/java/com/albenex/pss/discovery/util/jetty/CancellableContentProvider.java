package com.albenex.pss.discovery.util.jetty;

import pss.org.eclipse.jetty.client.api.ContentProvider;

/** Upload content whose producer can be stopped; isFailed() tells whether it was stopped or failed. */
public interface CancellableContentProvider extends ContentProvider {
    void cancel();

    /**
     * True after cancel() as well as after a real failure.
     */
    boolean isFailed();
}
