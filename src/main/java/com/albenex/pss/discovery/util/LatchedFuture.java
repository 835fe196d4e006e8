package com.albenex.pss.discovery.util;

import java.util.concurrent.CompletableFuture;

/**
 * A future completed once by set(value).
 */
public class LatchedFuture<T> extends CompletableFuture<T>
{
    public void set(T value)
    {
        // Only the first set takes effect; later values are ignored.
        complete(value);
    }
}
