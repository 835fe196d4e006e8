package com.albenex.pss.discovery.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed once by set(value).
 */
public class LatchedFuture<T> implements Future<T>
{
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T value;

    public synchronized void set(T value)
    {
        if (latch.getCount() == 0) return;
        this.value = value;
        latch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return false;
    }

    @Override
    public boolean isCancelled()
    {
        return false;
    }

    @Override
    public boolean isDone()
    {
        return latch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException
    {
        latch.await();
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
    {
        if (!latch.await(timeout, unit)) throw new TimeoutException();
        return value;
    }
}
