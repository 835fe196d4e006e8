/*
 * Stops a watchdog from firing by kicking up to two backends: writing a byte to the software
 * watchdog device, and sending WATCHDOG=1 through systemd-notify when systemd's watchdog variables
 * name this process. kick performs one kick. kickPeriodically hands a deadline to the
 * PeriodicKicker thread, which kicks about every five seconds until that deadline. expectRestart
 * stops every later kick and is never undone. restartPending is guarded by the instance lock, and
 * a kick is also withheld while the kernel taint value is non-zero without the external-module
 * bit.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Watchdog on linux, backed by the software watchdog device and/or the systemd watchdog.
 */
public class LinuxWatchdog implements Watchdog
{
    private static final Log LOG = Log.makeLog();
    private static final long NANOS_PER_SEC = 1_000_000_000L;
    private static final String KERNEL_TAINTED_PATH = "/proc/sys/kernel/tainted";
    private static final String SOFTDOG_DEVICE_PATH = "/dev/softdog";

    /**
     * Open stream to the watchdog device; null if the device was absent or could not be opened.
     */
    private OutputStream lnxWdt;
    /**
     * True only when WATCHDOG_USEC is set and WATCHDOG_PID equals this process's PID.
     */
    private boolean sdWdt;
    /**
     * Once set by expectRestart, nothing in this class clears it.
     */
    private boolean restartPending;
    private PeriodicKicker periodicKicker = new PeriodicKicker();
    private Path kernelTaintedPath;

    public LinuxWatchdog(final FileSystem fileSystem)
    {
        final File softdog = new File(SOFTDOG_DEVICE_PATH);
        // Checked before the device so that either backend on its own is enough to start the
        // kicker.
        sdWdt = isSdWatchdogEnable();

        if (softdog.exists() || sdWdt) {
            try {
                if (softdog.exists()) {
                    // Existence is checked through java.io.File on the default file system, but
                    // the device is opened through the supplied fileSystem.
                    lnxWdt = Files.newOutputStream(fileSystem.getPath(SOFTDOG_DEVICE_PATH));
                }
            }
            catch (IOException e) {
                LOG.error(e, "Could not open software watchdog");
            }
            kernelTaintedPath = fileSystem.getPath(KERNEL_TAINTED_PATH);
            // A daemon thread does not keep the JVM alive when other threads finish.
            periodicKicker.setDaemon(true);
            periodicKicker.start();
            LOG.info("Periodic kicker started");
        }
        else {
            LOG.info("No software watchdog on this device");
        }
    }

    public void kick(String who)
    {
        // Early exit without the lock; both fields are assigned only in the constructor.
        if (lnxWdt == null && !sdWdt) {
            LOG.warn(who + ": not kicking watchdog: null");
            return;
        }
        synchronized (this) {
            if (restartPending) {
                LOG.warn(who + ": not kicking watchdog: restart pending");
                return;
            }
            try {
                final int externalModuleFlag = 1 << 12;
                // The taint file holds a decimal bitmask in which bit 12 (value 4096) marks an
                // externally built module. Example: 0, 4096 and 4097 all allow the kick, while 1
                // blocks it.
                final int tainted = Integer.parseInt(IoUtil.readUtf8File(kernelTaintedPath).replace("\n", ""));
                final boolean externalModule = (tainted & externalModuleFlag) != 0;
                if (tainted > 0 && !externalModule) {
                    LOG.warn("kernel tainted (" + tainted + "): restart pending");
                    return;
                }
            }
            catch (Throwable error) {
                // A missing or unparsable taint file is logged but does not block the kick.
                LOG.error(error, "failed to read kernel taint file");
            }
        }
        // The device write and the systemd notification run outside the lock.
        try {
            if (lnxWdt != null) {
                lnxWdt.write('x'); // Writing a byte kicks the device.
            }
            if (sdWdt) {
                ProcessUtils.execForeground(ProcessCommand.withArgs("systemd-notify", "WATCHDOG=1"));
            }
        }
        catch (IOException | InterruptedException e) {
            LOG.error(e, "%s: could not kick watchdog", who);
        }
    }

    public void kickPeriodically(String who, long secs)
    {
        // The deadline uses the monotonic nanoTime clock; for example, secs 60 gives now plus
        // 60,000,000,000 ns.
        final long until = System.nanoTime() + secs*NANOS_PER_SEC;
        if (lnxWdt == null && !sdWdt) {
            LOG.warn(who + ": not updating periodic kicker: wdt null");
            return;
        }
        synchronized (this) {
            if (restartPending) {
                LOG.warn(who + ": not updating periodic kicker: restart pending");
                return;
            }
        }
        // Blocks until the kicker thread takes the update, which happens at its next poll.
        periodicKicker.setDeadline(new DeadlineUpdate(who, until));
    }

    public void expectRestart(String who)
    {
        synchronized (this) {
            restartPending = true;
        }
    }

    private static class DeadlineUpdate
    {
        public final String who;
        public final long deadline;

        public DeadlineUpdate(String who, long deadline)
        {
            this.who = who;
            this.deadline = deadline;
        }
    }

    private class PeriodicKicker extends Thread
    {
        private SynchronousQueue<DeadlineUpdate> queue = new SynchronousQueue<>();
        /**
         * Starts at construction time, so the thread kicks nothing until a deadline arrives.
         */
        private long deadline = System.nanoTime();
        private String who = "no-one";

        public PeriodicKicker()
        {
            super("watchdog-kicker");
        }

        public void run()
        {
            while (true) {
                try {
                    // The five-second poll sets the gap between periodic kicks; an update that
                    // arrives sooner replaces the deadline and triggers an immediate kick.
                    final DeadlineUpdate update = queue.poll(5, TimeUnit.SECONDS);
                    if (update != null) {
                        deadline = update.deadline;
                        who = update.who;
                    }
                }
                catch (InterruptedException e) {
                    LOG.info("Periodic kicker exiting");
                    return;
                }
                final long now = System.nanoTime();
                // The difference form stays correct if nanoTime wraps around; once the deadline
                // passes the thread stops kicking.
                if (deadline - now > 0) kick(who + "-periodic");
            }
        }

        public void setDeadline(DeadlineUpdate deadline)
        {
            try {
                // A SynchronousQueue has no capacity, so put returns only once run() has taken
                // this update.
                queue.put(deadline);
            }
            catch (InterruptedException e) {
                LOG.error(e, "%s: could not set periodic kicker deadline", deadline.who);
            }
        }
    }

    private boolean isSdWatchdogEnable() {

        // systemd sets these for a service with a watchdog configured; the PID comparison ignores
        // variables inherited from a parent process.
        final String sdWatchdogUsec = System.getenv("WATCHDOG_USEC");
        final String sdWatchdogPid = System.getenv("WATCHDOG_PID");

        if (sdWatchdogUsec != null) {
            final long pid = ProcessHandle.current().pid();
            try {
                // If WATCHDOG_PID is unset, parseLong(null) throws NumberFormatException and the
                // result is false.
                if (pid == Long.parseLong(sdWatchdogPid)) {
                    LOG.info("Systemd watchdog enabled");
                    return true;
                }
                LOG.warn("WATCHDOG_PID and the current PID does not match, therefore systemd watchdog not enabled.");
                return false;
            }
            catch (NumberFormatException e) {
                LOG.error(e, "isSdWatchdogEnable(): could not parse the PID");
                return false;
            }
        }
        LOG.warn("WATCHDOG_USEC is unset, therefore systemd watchdog not enabled.");
        return false;
    }
}
