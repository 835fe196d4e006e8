/*
 * Serializes one device's tasks on a shared executor. Tasks queue up and at most one runTasks loop
 * per device drains them in order, so two tasks of the same device never run at once.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/** Runs one device's tasks one after another, in order, on the shared executor. */
public class DeviceExecutor implements Executor {

    private static final Log LOG = Log.makeLog();

    private final String did;
    private final ScheduledExecutorService executor;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    public DeviceExecutor(String did, ScheduledExecutorService executor) {
        this.did = did;
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
            // A drain loop is already scheduled or running and will pick this task up.
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(this::runTasks);
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
                // running is cleared under the same lock as the poll, so a task added right after
                // this starts a new loop.
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                LOG.error(t, "Task of device %s failed", did);
            }
        }
    }
}
