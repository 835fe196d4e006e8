/*
 * Runs external processes and keeps their output flowing. startProcess builds a ProcessBuilder
 * from a ProcessCommand and starts it under a shared lock. consumeOutput then attaches two daemon
 * Consumer threads that copy stdout and stderr to System.out and System.err, through optional log
 * wrapping and filter chains. The returned Context's waitFor applies the command's join timeout
 * through a JoinThread, then joins the consumers before returning the status. The other helpers
 * record output, read stderr into a string, derive thread names and bound a wait for process exit.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class ProcessUtils {

    private static final Log LOG = Log.makeLog();
    /**
     * Serializes builder.start() calls across every thread that uses this class.
     */
    private static final Object PROCESS_START_MUTEX = new Object();

    /**
     * Each factory wraps the stream built so far, so the last factory in the array produces the
     * outermost filter.
     */
    public static interface FilterFactory {
        FilterOutputStream createFilter(OutputStream os) throws IOException;
    }
    
    public static abstract class BackgroundProcess extends Process {
        public abstract boolean isRunning();
    }
    
    private static class Context extends BackgroundProcess {
        private ProcessCommand command;
        private String threadPrefix;
        private Process process;
        private Consumer stdoutConsumer;
        private Consumer stderrConsumer;
        private JoinThread joinThread;
        
        public Context (ProcessCommand command, String threadPrefix, Process process,
        Consumer stdoutConsumer, Consumer stderrConsumer) {
            this.command = command;
            this.threadPrefix = threadPrefix;
            this.process = process;
            this.stdoutConsumer = stdoutConsumer;
            this.stderrConsumer = stderrConsumer;
        }
        
        @Override
        public InputStream getInputStream () {
            return process.getInputStream();
        }

        @Override
        public OutputStream getOutputStream () {
            return process.getOutputStream();
        }

        @Override
        public InputStream getErrorStream () {
            return process.getErrorStream();
        }
        
        /**
         * Synchronized so that isRunning and waitFor share one join thread. With start false it
         * returns whatever exists, which may be null.
         */
        private synchronized JoinThread getJoinThread (boolean start) {
            if (joinThread == null && start) {
                joinThread = new JoinThread(threadPrefix, process);
                joinThread.start();
            }
            return joinThread;
        }
        
        @Override
        public boolean isRunning () {
            // Starts the join thread if it is not already running, so later calls only check
            // whether it is still alive.
            return getJoinThread(true).isAlive();
        }
        
        /**
         * With no positive timeout and no earlier isRunning call, this blocks in process.waitFor.
         * If isRunning has already started the join thread, that thread is reused even when the
         * timeout is zero, and join(0) then waits without limit.
         */
        public int waitFor (boolean waitStdout, boolean waitStderr) throws InterruptedException {
            int status;
            try {
                long timeout = command.getJoinTimeoutMs();
                JoinThread jt = getJoinThread(timeout > 0);                
                if (jt == null) status = process.waitFor();
                else status = jt.getExitValue(timeout);
            } catch (TimeoutException e) {
                // On timeout the command either fails with an unchecked exception or, when
                // configured to, is destroyed and its real exit status collected.
                if (!command.getTerminateOnJoinTimeout()) {
                    throw new RuntimeException("Timeout waiting for " + command.getDescription(), e);
                }
                LOG.error(e, "Timeout waiting for %s - terminating", command.getDescription());
                process.destroy();
                status = process.waitFor();
            } catch (InterruptedException e) {
                // The interrupt is always rethrown; destroying the process first is optional.
                if (command.getTerminateOnInterruptedException()) {
                    LOG.error(e, "Interrupted waiting for %s - terminating", command.getDescription());
                    process.destroy();
                    process.waitFor();
                }
                throw e;
            }
            // Joining the consumers here ensures all copied output has been written when the
            // caller sees the status.
            if (waitStdout) stdoutConsumer.join();
            if (waitStderr) stderrConsumer.join();
            return status;
        }

        public int waitFor () throws InterruptedException {
            return waitFor(true, true);
        }
        
        @Override
        public int exitValue () {
            return process.exitValue();
        }
        
        @Override
        public void destroy () {
            process.destroy();
        }
    }
    
    private static class JoinThread extends Thread {
        private Process process;
        private Integer exitValue;
        
        public JoinThread (String threadPrefix, Process process) {
            super(threadPrefix + "-join");
            this.process = process;
        }
        
        @Override
        public void run () {
            try {
                exitValue = process.waitFor();
            } catch (InterruptedException swallow) { }
        }
        
        /**
         * Example: with a timeout of 5000 and the process still running after 5 s, the thread is
         * interrupted, its waitFor throws, and exitValue stays null, so TimeoutException follows.
         * The second join ensures run has finished before exitValue is read.
         */
        public int getExitValue (long timeout) throws TimeoutException, InterruptedException  {
            join(timeout);
            if (isAlive()) {
                interrupt();
                join();
            }
            if (exitValue == null) throw new TimeoutException();
            else return exitValue;
        }
    }
    
    public static BackgroundProcess execBackground (ProcessCommand command,
    FilterFactory[] stdoutFilterFactories, FilterFactory[] stderrFilterFactories)
    throws IOException {
        return startProcess(command, stdoutFilterFactories, stderrFilterFactories, true);     
    }
    
    public static int execForeground (ProcessCommand command,
    FilterFactory[] stdoutFilterFactories, FilterFactory[] stderrFilterFactories,
    boolean waitStdout, boolean waitStderr) throws InterruptedException, IOException {
        return execForeground(command, stdoutFilterFactories, stderrFilterFactories,
            waitStdout, waitStderr, true);
    }
    
    public static int execForeground (ProcessCommand command, FilterFactory[] stdoutFilterFactories,
    FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr,
    boolean wrapOsToLog) throws InterruptedException, IOException {
        return startProcess(command, stdoutFilterFactories, stderrFilterFactories, wrapOsToLog)
            .waitFor(waitStdout, waitStderr);
    }
    
    public static int execForeground (ProcessCommand command) throws InterruptedException, IOException {
        return execForeground(command, null, null, true, true);
    }
    
    /**
     * The thread prefix is the command's description or, without one, the executable's base name.
     * Extra variables are added on top of the inherited environment. A variable the builder
     * rejects is logged and skipped rather than failing the start.
     */
    private static Context startProcess (ProcessCommand command, FilterFactory[] stdoutFilterFactory,
    FilterFactory[] stderrFilterFactory, boolean wrapOsToLog) throws IOException {
        String[] commandLine = command.toStringArray();
        String threadPrefix = command.getDescription();
        if (threadPrefix == null) {
            threadPrefix = threadPrefix(commandLine[0]);
        }
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        builder.directory(command.getWorkingDir());
        Map<String, String> environmentVariables = command.getEnvironmentVariables();
        if (!environmentVariables.isEmpty()) {
            Map<String, String> environment = builder.environment();
            for (Map.Entry<String, String> var : environmentVariables.entrySet()) {
                String name = var.getKey();
                String value = var.getValue();
                try {
                    environment.put(name, value);
                } catch (Exception e) {
                    LOG.error(e, "Unable to set environment variable %s=%s for command %s",
                        name, value, command);
                }
            }
        }
        Process process;
        synchronized (PROCESS_START_MUTEX) {
            process = builder.start();
        }
        return consumeOutput(command, threadPrefix, process, stdoutFilterFactory, stderrFilterFactory,
            wrapOsToLog);
    }

    /**
     * Both consumers start before the Context is returned, so the pipes are drained from the start
     * whether or not the caller waits.
     */
    private static Context consumeOutput (ProcessCommand command, String threadPrefix, Process process,
    FilterFactory[] stdoutFilterFactories, FilterFactory[] stderrFilterFactories,
    boolean wrapOsToLog) {
        Consumer stdoutConsumer = new Consumer(
            threadPrefix + "-out", process.getInputStream(), System.out, stdoutFilterFactories,
            wrapOsToLog
        );
        Consumer stderrConsumer = new Consumer(
            threadPrefix + "-err", process.getErrorStream(), System.err, stderrFilterFactories,
            wrapOsToLog
        );
        stdoutConsumer.start();
        stderrConsumer.start();
        return new Context(command, threadPrefix, process, stdoutConsumer, stderrConsumer);
    }

    /**
     * Sends stdout and stderr into the same recordTo stream with no log wrapping or filters. The
     * consumers are not kept, so nothing waits for them to finish.
     */
    public static Process recordOutput (String threadPrefix, Process process, OutputStream recordTo) {
        new Consumer(threadPrefix + "-out", process.getInputStream(), recordTo, new FilterFactory[0], false).start();
        new Consumer(threadPrefix + "-err", process.getErrorStream(), recordTo, new FilterFactory[0], false).start();
        return process;
    }

    /**
     * Blocks until the error stream ends, then decodes the bytes with the platform default
     * charset. Whatever was read before an error is still returned.
     */
    public static String getErrorOutput (Process process) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            IoUtil.copyInputStreamToOutputStream(process.getErrorStream(), os, 1024);
        } catch (IOException e) {
            if (!isEndOfOutputException(e)) {
                LOG.error(e, "Error getting error output for process %s", process);
            }
        }
        return os.toString();
    }
    
    /**
     * Returns the text after the last separator of either kind: /usr/bin/busctl gives busctl and
     * C:\tools\run.exe gives run.exe. A command with no separator is returned unchanged.
     */
    public static String threadPrefix (String command) {
        int lastSlash = command.lastIndexOf('/');
        int lastBackSlash = command.lastIndexOf('\\');
        if (lastSlash != -1 && lastSlash > lastBackSlash)
            return command.substring(lastSlash + 1);
        else if (lastBackSlash != -1) 
            return command.substring(lastBackSlash + 1);
        else
            return command;
    }
    
    /**
     * Runs as a daemon thread, so it never keeps the JVM alive. It copies in 128-byte chunks until
     * the input ends, then flushes.
     */
    private static class Consumer extends Thread {
        
        private InputStream is;
        private OutputStream os;
        private FilterFactory[] filterFactories;
        private boolean wrapOsToLog = true;
        
        public Consumer (String name, InputStream is, OutputStream os, FilterFactory[] filterFactories) {
            this(name, is, os, filterFactories, true);
        }
        public Consumer (String name, InputStream is, OutputStream os,
        FilterFactory[] filterFactories, boolean wrapOsToLog) {
            super(name);
            this.is = is;
            this.os = os;
            this.filterFactories = filterFactories;
            this.wrapOsToLog = wrapOsToLog;
            setDaemon(true);
        }
        
        @Override
        public void run () {
            try {
                // OsToLog is applied first and the filters wrap it, so bytes pass through the
                // filters before they reach the log wrapper.
                if (wrapOsToLog) {
                    os = OsToLog.wrap(os);
                }
                if (filterFactories != null) {
                    for (FilterFactory filterFactory : filterFactories) {
                        os = filterFactory.createFilter(os);
                    }
                }
                IoUtil.copyInputStreamToOutputStream(is, os, 128);
                os.flush();
            } catch (IOException e) {
                if (!isEndOfOutputException(e)) {
                    LOG.error(e, "Error consuming input");
                }
            }
        }
    }
    
    // Errors from a stream closed at process end are expected and not logged.
    private static boolean isEndOfOutputException (IOException e) {
        return StringUtil.equalsOneOfIgnoreCase(e.getMessage(), "Bad file descriptor", "Stream Closed");
    }
    
    /**
     * Each round joins the helper thread for up to timeoutMillis and then interrupts it, and the
     * interrupted helper logs and ends. The method therefore returns about one timeout after
     * starting even if the process is still running, and it does not destroy the process. A
     * timeout of zero makes join wait until the process exits.
     */
    public static void waitFor (final Process process, final String description, long timeoutMillis)
    throws InterruptedException {
        Thread waitThread = new Thread(new Runnable() {
            @Override
            public void run () {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    LOG.error(e, "Interrupted while waiting for %s to exit", description);
                }
            }
        }, description + " shutdown");
        waitThread.start();
        while (waitThread.isAlive()) {
            waitThread.join(timeoutMillis);
            waitThread.interrupt();
        }
    }
}
