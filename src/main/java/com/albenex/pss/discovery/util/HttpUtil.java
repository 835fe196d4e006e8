/*
 * Builds Jetty HTTP clients that run on a caller-supplied ScheduledExecutorService, and adds
 * helpers for setting a proxy, logging SSL settings and aborting stalled transfers.
 * createHttpClient and createContextHttpClient both get their SSL setup from getSslContextFactory
 * and their timeouts and executor from applyDefaultClientConfiguration. Only createHttpClient also
 * sends Jetty's timed tasks through ConfigurableScheduler and registers digest authentication.
 * setupContentInactivityTimeout attaches listeners and a repeating check to a single request,
 * sharing a two-flag array between them.
 */
package com.albenex.pss.discovery.util;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.HttpProxy;
import pss.org.eclipse.jetty.client.ProxyConfiguration;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.client.api.Result;
import pss.org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.util.component.AbstractLifeCycle;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;
import pss.org.eclipse.jetty.util.thread.Scheduler;

public class HttpUtil
{
    private static Log LOG = Log.makeLog();

    /**
     * Seconds; applyDefaultClientConfiguration multiplies by 1000 because Jetty takes
     * milliseconds, giving a 20000 ms connect timeout.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_SECS = 20;
    /**
     * Seconds, likewise converted to a 90000 ms client idle timeout.
     */
    private static final int CONNECTION_IDLE_TIMEOUT = 90;

    /**
     * Jetty scheduler that runs its tasks on a supplied ScheduledExecutorService.
     */
    private static class ConfigurableScheduler extends AbstractLifeCycle implements Scheduler
    {
        /**
         * When built by createHttpClient this is the same executor the client runs its work on;
         * the scheduler only submits tasks to it.
         */
        private ScheduledExecutorService executor;

        public ConfigurableScheduler(ScheduledExecutorService executor)
        {
            this.executor = executor;
        }

        @Override
        public Task schedule(Runnable task, long delay, TimeUnit units)
        {
            // Each task is a one-shot delayed run, and its future is wrapped so Jetty can cancel
            // it through its own Task interface.
            ScheduledFuture<?> result = executor.schedule(task, delay, units);
            return new ScheduledFutureTask(result);
        }

        private class ScheduledFutureTask implements Scheduler.Task
        {
            private final ScheduledFuture<?> scheduledFuture;

            public ScheduledFutureTask(ScheduledFuture<?> scheduledFuture)
            {
                this.scheduledFuture = scheduledFuture;
            }

            @Override
            public boolean cancel()
            {
                // Passing false lets a task that has already started run to completion, so only
                // runs that have not begun are stopped; it returns false if the task already ran
                // or was already cancelled.
                return scheduledFuture.cancel(false);
            }
        }
    }

    /**
     * Builds an SSL context factory that uses the platform's default trust managers.
     */
    private static SslContextFactory getSslContextFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        // The client-side factory's default protocol name chooses the SSLContext algorithm
        // requested below.
        SslContextFactory ssl = new SslContextFactory.Client();

        try {
            SSLContext context = SSLContext.getInstance(ssl.getProtocol());
            // Null key managers, trust managers and random source make JSSE fall back to its
            // defaults, so server certificates are checked against the platform's default trust
            // store.
            context.init(null, null, null);
            ssl.setSslContext(context);
        }
        catch(NoSuchAlgorithmException | KeyManagementException e) {
            LOG.error(e, "Error on creting SSLContextFactory");
            // Rethrown after logging, and both client creators wrap it in an IOException.
            throw e;
        }
        return ssl;
    }

    /**
     * Applies the default timeouts and executor. Safe to call multiple times.
     *
     * @param httpClient
     *            The Jetty web client.
     */
    private static void applyDefaultClientConfiguration(HttpClient httpClient, ScheduledExecutorService executor)
    {
        httpClient.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_SECS * 1000);

        httpClient.setIdleTimeout(CONNECTION_IDLE_TIMEOUT * 1000);

        httpClient.setExecutor(executor);
    }

    /**
     * Creates our version of the Jetty web client.
     *
     * @return The Jetty web client.
     */
    public static HttpClient createHttpClient(ScheduledExecutorService executor, DigestAuthentication digestAuthentication) throws Exception
    {
        initJetty();
        try {
            // HttpClientTransportOverHTTP(1) asks for a single selector.
            HttpClient httpClient = new HttpClient(new HttpClientTransportOverHTTP(1), getSslContextFactory());
            // Sends Jetty's timed tasks, such as timeout checks, to the caller's executor through
            // ConfigurableScheduler.
            httpClient.setScheduler(new ConfigurableScheduler(executor));
            applyDefaultClientConfiguration(httpClient, executor);
            // Null means no authentication is registered; a non-null digest entry is added to the
            // client's authentication store.
            if (digestAuthentication != null) httpClient.getAuthenticationStore().addAuthentication(digestAuthentication);
            return httpClient;
        }
        catch (Exception e) {
            // Any construction failure, including the SSL errors from getSslContextFactory,
            // surfaces as an IOException with the cause attached.
            throw new IOException("Can't start HTTP client", e);
        }
    }

    /**
     * Creates our version of the Jetty web client with strict event ordering.
     *
     * @return The Jetty web client.
     */
    public static ContextHttpClient createContextHttpClient(ScheduledExecutorService executor) throws Exception
    {
        try {
            // Same transport and SSL setup as createHttpClient, but Jetty's own scheduler is kept
            // and no authentication is added.
            ContextHttpClient httpClient = new ContextHttpClient(new HttpClientTransportOverHTTP(1), getSslContextFactory());
            // Allows up to 128 connections to each destination.
            httpClient.setMaxConnectionsPerDestination(128);
            // Asks Jetty to keep request and response events strictly ordered with respect to
            // connection use.
            httpClient.setStrictEventOrdering(true);
            applyDefaultClientConfiguration(httpClient, executor);
            return httpClient;
        }
        catch (Exception e) {
            throw new IOException("Can't start HTTP client", e);
        }
    }

    public static void printSecurity(HttpClient httpClient)
    {
        SslContextFactory sslContextFactory = httpClient.getSslContextFactory();
        // A fresh engine is created only to read which protocols and cipher suites are enabled.
        // The factory must already hold an SSLContext, which both creators set.
        SSLEngine engine = sslContextFactory.newSSLEngine();
        LOG.info("SSL: provider=" + sslContextFactory.getSslContext().getProvider().getName() + ",protocols=" + StringUtil.cList(engine.getEnabledProtocols()) + ",cipherSuites=" + StringUtil.cList(engine.getEnabledCipherSuites()));
    }

    /**
     * Currently does nothing.
     */
    public static void initJetty()
    {
    }

    public static void setProxy(HttpClient client, String host, int port) {
        List<ProxyConfiguration.Proxy> currentProxies = client.getProxyConfiguration().getProxies();
        // Emptying the list first means the client ends up with exactly one proxy, host:port, in
        // place of any configured before.
        currentProxies.clear();
        currentProxies.add(new HttpProxy(host, port));
    }

    public static void setupContentInactivityTimeout(ScheduledExecutorService executor, Request r, String operation, boolean upload, boolean download)
    {
        // Index 0 records request-body activity and index 1 response-body activity since the last
        // check; the content listeners set them and the checker clears them.
        final boolean progress[] = { false, false };
        final ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(new Runnable()
        {
            public void run() {
                // Only the directions asked for are watched, so with upload and download both
                // false nothing is ever aborted. Example: with upload true and no request content
                // sent during the 30 s since the previous check, the request is aborted.
                if ( (upload && !progress[0]) || (download && !progress[1])) {
                    r.abort(new IOException(operation + " has been stuck for 30 seconds"));
                }
                // Clearing the flags after the test makes each check look only at the interval
                // just ended.
                if (progress[0]) progress[0] = false;
                if (progress[1]) progress[1] = false;
            }
        }, "agent-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        r.onRequestContent(new ThreadUtil.NamedRequestContentListener(new Request.ContentListener()
        {
            public void onContent(Request request, ByteBuffer content) {
                progress[0] = true;
            }
        }, "agent-content-activity-up", true));

        r.onResponseContent(new ThreadUtil.NamedResponseContentListener(new Response.ContentListener()
        {
            public void onContent(Response response, ByteBuffer content) {
                progress[1] = true;
            }
        }, "agent-content-activity-down", true));

        // Completion, whether successful or failed, stops the repeating check; otherwise the
        // fixed-rate task would keep running on the executor.
        r.onComplete(new ThreadUtil.NamedResponseCompleteListener(new Response.CompleteListener()
        {
            public void onComplete(Result result) {
                checker.cancel(true);
            }
        }, "agent", true));
    }

    /**
     * Seconds; used as both the first delay and the period of the inactivity check, which matches
     * the 30 seconds in the abort message.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;
}
