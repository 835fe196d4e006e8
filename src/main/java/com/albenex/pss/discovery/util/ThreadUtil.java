/*
 * Temporarily renames the current thread while delegated code runs, then restores its previous
 * name, so that logs and thread dumps show a meaningful name. A ThreadNamer supplies the name;
 * FixedThreadNamer can prefix the id of whichever thread asks. A renaming Runnable and a thread
 * factory apply this for a thread's whole run. Proxy classes do the same for each Jetty HTTP
 * client request and response listener callback they forward. The "Named" subclasses are shortcuts
 * that build a FixedThreadNamer. Factory methods create scheduled executors and a Netty NIO event
 * loop group whose threads are named this way.
 */
package com.albenex.pss.discovery.util;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import pss.io.netty.channel.nio.NioEventLoopGroup;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.client.api.Result;
import pss.org.eclipse.jetty.http.HttpField;
import pss.org.eclipse.jetty.util.Callback;

/**
 * Provides utilities, including the thread naming proxy framework, that set a well-known thread name while user code
 * runs.
 */
public class ThreadUtil {

  /**
   * The previous name is restored in finally, even if the task throws. Nested calls therefore
   * unwind in reverse order, each restoring the name that was in place when it started.
   */
  private static void renameThread(Runnable r, ThreadNamer namer) {
    Thread currentThread = Thread.currentThread();
    String threadName = currentThread.getName();
    currentThread.setName(namer.getThreadName());
    try {
      r.run();
    } finally {
      currentThread.setName(threadName);
    }
  }

  /**
   * Same rename-and-restore as the Runnable form, but it returns the callable's result and lets
   * its exception propagate.
   */
  private static <T> T renameThread(Callable<T> c, ThreadNamer namer) throws Exception {
    Thread currentThread = Thread.currentThread();
    String threadName = currentThread.getName();
    currentThread.setName(namer.getThreadName());
    try {
      return c.call();
    } finally {
      currentThread.setName(threadName);
    }
  }

  public interface ThreadNamer {
    String getThreadName();
  }

  /**
   * Holds a fixed base name. The id prefix is worked out on every call, not once at construction.
   */
  public static class FixedThreadNamer implements ThreadNamer {
    private String threadName;
    private boolean prefixThreadId;

    public FixedThreadNamer(String threadName, boolean prefixThreadId) {
      this.threadName = threadName;
      this.prefixThreadId = prefixThreadId;
    }

    @Override
    public String getThreadName() {
      if (prefixThreadId) {
        // Uses the id of the thread calling getThreadName. For example, thread 42 with the base
        // name "poller" gets "42-poller".
        return Thread.currentThread().getId() + "-" + threadName;
      }
      return threadName;
    }
  }

  /**
   * Runs the wrapped task under the namer's name. Because the name is computed on the thread that
   * runs it, an id prefix matches that thread.
   */
  public static class ThreadRenamingRunnable implements Runnable {

    private Runnable r;
    private ThreadNamer namer;

    public ThreadRenamingRunnable(Runnable r, ThreadNamer namer) {
      this.r = r;
      this.namer = namer;
    }

    @Override
    public void run() {
      renameThread(r, namer);
    }
  }

  /**
   * Each created thread runs its task inside a ThreadRenamingRunnable, so the name stays in force
   * for the thread's whole run. A stackSize of 0 leaves the stack size to the JVM's default.
   */
  public static class NamedThreadFactory implements ThreadFactory {
    private ThreadNamer namer;
    private boolean daemon;
    private long stackSize;

    public NamedThreadFactory(ThreadNamer namer, boolean daemon, long stackSize) {
      this.namer = namer;
      this.daemon = daemon;
      this.stackSize = stackSize;
    }

    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(null, new ThreadRenamingRunnable(r, namer), namer.getThreadName(), stackSize); // the new thread names itself, so a prefixed id is its own
      thread.setDaemon(daemon);
      return thread;
    }
  }

  public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize, String threadName) {
    // With the id prefix switched on, each pool thread shows its own id while it runs, which tells
    // threads in the same pool apart.
    return Executors.newScheduledThreadPool(corePoolSize, new NamedThreadFactory(new FixedThreadNamer(threadName, true), false, 0));
  }

  public static class NamedRunnable extends ThreadRenamingRunnable {
    public NamedRunnable(Runnable r, String threadName, boolean prefixThreadId) {
      super(r, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  /**
   * Base class for the listener wrappers. Each wrapper forwards every callback to the wrapped
   * instance through run or call, so the callback runs under the namer's name.
   */
  public static class ThreadRenamingProxy<T> {

    protected T instance;
    private ThreadNamer namer;

    public ThreadRenamingProxy(T instance, ThreadNamer namer) {
      this.instance = instance;
      this.namer = namer;
    }

    protected void run(Runnable r) {
      renameThread(r, namer);
    }

    protected <R> R call(Callable<R> c) throws Exception {
      return renameThread(c, namer);
    }

    /**
     * For callbacks that must return a value but cannot throw checked exceptions. Any exception
     * from the callable, checked or not, is rethrown wrapped in an Error.
     */
    protected <R> R callCatch(Callable<R> c) {
      try {
        return call(c);
      } catch (Exception e) {
        throw new Error(e);
      }
    }

  }

  /**
   * Each listener wrapper implements one Jetty listener interface and sends its single callback
   * through run. The matching "Named" subclass only builds a FixedThreadNamer from a name and a
   * prefix flag.
   */
  public static class ThreadRenamingResponseBeginListener extends ThreadRenamingProxy<Response.BeginListener> implements Response.BeginListener {
    public ThreadRenamingResponseBeginListener(Response.BeginListener l, ThreadNamer namer) {
      super(l, namer);
    }

    @Override
    public void onBegin(Response response) {
      run(() -> instance.onBegin(response));
    }
  }

  public static class NamedResponseBeginListener extends ThreadRenamingResponseBeginListener {
    public NamedResponseBeginListener(Response.BeginListener l, String threadName, boolean prefixThreadId) {
      super(l, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  public static class ThreadRenamingResponseHeadersListener extends ThreadRenamingProxy<Response.HeadersListener> implements Response.HeadersListener {
    public ThreadRenamingResponseHeadersListener(Response.HeadersListener l, ThreadNamer namer) {
      super(l, namer);
    }

    @Override
    public void onHeaders(Response response) {
      run(() -> instance.onHeaders(response));
    }
  }

  public static class NamedResponseHeadersListener extends ThreadRenamingResponseHeadersListener {
    public NamedResponseHeadersListener(Response.HeadersListener l, String threadName, boolean prefixThreadId) {
      super(l, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  public static class ThreadRenamingResponseCompleteListener extends ThreadRenamingProxy<Response.CompleteListener> implements Response.CompleteListener {
    public ThreadRenamingResponseCompleteListener(Response.CompleteListener l, ThreadNamer namer) {
      super(l, namer);
    }

    @Override
    public void onComplete(Result result) {
      run(() -> instance.onComplete(result));
    }
  }

  public static class NamedResponseCompleteListener extends ThreadRenamingResponseCompleteListener {
    public NamedResponseCompleteListener(Response.CompleteListener l, String threadName, boolean prefixThreadId) {
      super(l, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  public static class ThreadRenamingRequestContentListener extends ThreadRenamingProxy<Request.ContentListener> implements Request.ContentListener {
    public ThreadRenamingRequestContentListener(Request.ContentListener l, ThreadNamer namer) {
      super(l, namer);
    }

    @Override
    public void onContent(Request request, ByteBuffer content) {
      run(() -> instance.onContent(request, content));
    }
  }

  public static class NamedRequestContentListener extends ThreadRenamingRequestContentListener {
    public NamedRequestContentListener(Request.ContentListener l, String threadName, boolean prefixThreadId) {
      super(l, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  public static class ThreadRenamingResponseContentListener extends ThreadRenamingProxy<Response.ContentListener> implements Response.ContentListener {
    public ThreadRenamingResponseContentListener(Response.ContentListener l, ThreadNamer namer) {
      super(l, namer);
    }

    @Override
    public void onContent(Response response, ByteBuffer content) {
      run(() -> instance.onContent(response, content));
    }
  }

  public static class NamedResponseContentListener extends ThreadRenamingResponseContentListener {
    public NamedResponseContentListener(Response.ContentListener l, String threadName, boolean prefixThreadId) {
      super(l, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  public static class ThreadRenamingResponseAsyncContentListener extends ThreadRenamingProxy<Response.AsyncContentListener> implements Response.AsyncContentListener {
    public ThreadRenamingResponseAsyncContentListener(Response.AsyncContentListener l, ThreadNamer namer) {
      super(l, namer);
    }

    @Override
    public void onContent(Response response, ByteBuffer content, Callback callback) {
      run(() -> instance.onContent(response, content, callback));
    }
  }

  public static class NamedResponseAsyncContentListener extends ThreadRenamingResponseAsyncContentListener {
    public NamedResponseAsyncContentListener(Response.AsyncContentListener l, String threadName, boolean prefixThreadId) {
      super(l, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  /**
   * Wraps a full Response.Listener.Adapter so that every response event it forwards runs under the
   * namer's name.
   */
  public static class ThreadRenamingResponseAdapter extends ThreadRenamingProxy<Response.Listener.Adapter> implements Response.Listener {

    public ThreadRenamingResponseAdapter(Response.Listener.Adapter instance, ThreadNamer namer) {
      super(instance, namer);
    }

    @Override
    public void onBegin(Response response) {
      run(() -> instance.onBegin(response));
    }

    @Override
    public boolean onHeader(Response response, HttpField field) {
      // onHeader must return a boolean, so it goes through callCatch rather than run.
      return callCatch(() -> instance.onHeader(response, field));
    }

    @Override
    public void onHeaders(Response response) {
      run(() -> instance.onHeaders(response));
    }

    @Override
    public void onContent(Response response, ByteBuffer content) {
      run(() -> instance.onContent(response, content));
    }

    @Override
    public void onContent(Response response, ByteBuffer content, Callback callback) {
      run(() -> instance.onContent(response, content, callback));
    }

    @Override
    public void onSuccess(Response response) {
      run(() -> instance.onSuccess(response));
    }

    @Override
    public void onFailure(Response response, Throwable failure) {
      run(() -> instance.onFailure(response, failure));
    }

    @Override
    public void onComplete(Result result) {
      run(() -> instance.onComplete(result));
    }
  }

  public static class NamedResponseAdapter extends ThreadRenamingResponseAdapter {
    public NamedResponseAdapter(Response.Listener.Adapter l, String threadName, boolean prefixThreadId) {
      super(l, new FixedThreadNamer(threadName, prefixThreadId));
    }
  }

  public static NioEventLoopGroup newNioEventLoopGroup(int nThreads, String threadName) {
    // Without the id prefix, every event loop thread carries the same name.
    ThreadNamer poolThreadNamer = new FixedThreadNamer(threadName, false);
    NamedThreadFactory poolThreadFactory = new NamedThreadFactory(poolThreadNamer, false, 0);
    return new NioEventLoopGroup(nThreads, poolThreadFactory);
  }

  /**
   * Creates a scheduled executor that runs at most one task at a time on a single named thread.
   */
  public static ScheduledExecutorService newSingleThreadScheduledExecutor(String threadName, long stackSize, boolean removeOnCancel, boolean continueAfterShutdown) {
    ThreadUtil.ThreadNamer poolThreadNamer = new ThreadUtil.FixedThreadNamer(threadName, false);
    ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, false, stackSize);
    // Core size 1 with a factory that creates named threads. Tasks run one at a time on that
    // single thread.
    ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1);
    e.setThreadFactory(poolThreadFactory);
    e.setMaximumPoolSize(1);
    // optionally remove cancelled tasks from the work queue
    e.setRemoveOnCancelPolicy(removeOnCancel);
    // allow periodic scheduling to continue even after shutdown()
    e.setContinueExistingPeriodicTasksAfterShutdownPolicy(continueAfterShutdown);
    // allow scheduling of one-off delayed tasks to continue past shutdown()
    e.setExecuteExistingDelayedTasksAfterShutdownPolicy(continueAfterShutdown);
    // The same flag governs both periodic and one-off delayed tasks, so after shutdown() either
    // both kinds keep running or both are dropped.
    return e;
  }
}
