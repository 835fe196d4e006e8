package com.albenex.pss.discovery.external_agent.websocket.upload;

import java.util.function.Consumer;

import pss.org.eclipse.jetty.util.Callback;

/** Called with null when offered bytes are passed on, with the failure otherwise. */
public class UploadCallback implements Callback {
    /**
     * Gets null on success and the failure otherwise, so one consumer handles both outcomes.
     */
    private final Consumer<Throwable> done;

    public UploadCallback(Consumer<Throwable> done) {
        this.done = done;
    }

    @Override
    public void succeeded() {
        done.accept(null);
    }

    @Override
    public void failed(Throwable x) {
        done.accept(x);
    }
}
