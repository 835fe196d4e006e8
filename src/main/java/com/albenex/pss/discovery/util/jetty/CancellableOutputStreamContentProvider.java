/*
 * Output-stream upload content that records failure. cancel() goes through failed(), so a cancel
 * and a failed request both set the flag that isFailed reports.
 */
package com.albenex.pss.discovery.util.jetty;

import java.util.concurrent.CancellationException;

import pss.org.eclipse.jetty.client.util.OutputStreamContentProvider;

/** Content written to getOutputStream(); after cancel() or a failed request, writes throw IOException. */
public class CancellableOutputStreamContentProvider extends OutputStreamContentProvider
        implements CancellableContentProvider {
    private volatile boolean failed;

    @Override
    public void cancel() {
        failed(new CancellationException("upload cancelled"));
    }

    @Override
    public void failed(Throwable failure) {
        // Set before the superclass handles the failure, so isFailed is already true for any code
        // it notifies.
        failed = true;
        super.failed(failure);
    }

    @Override
    public boolean isFailed() {
        return failed;
    }
}
