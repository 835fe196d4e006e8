/*
 * Sets up java.util.logging once, in the static block, when the class is first loaded. That block
 * removes the configured handlers, adds a console handler and a FixedSizeHandler writing into a
 * capped in-memory buffer, and sets the root level to INFO. Each Log instance wraps the logger
 * named after the class that called makeLog. Every message is checked against that logger's level
 * before any formatting. getStartupLog flushes the memory handler and copies out what it has kept.
 */
package com.albenex.pss.util;

import java.io.ByteArrayOutputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.albenex.pss.discovery.util.FixedSizeHandler;

/**
 * printf-style logging over java.util.logging; a message is formatted only when arguments are given.
 * The first records after start-up are also kept in memory (see {@link #getStartupLog()}).
 */
public class Log {
    private static final int STARTUP_LOG_MAX = 1024 * 1024;
    private static final ByteArrayOutputStream startupBytes = new ByteArrayOutputStream();
    private static final FixedSizeHandler startupHandler;
    private static final Logger root = Logger.getLogger("");

    static {
        // A format given as a system property is kept; otherwise each line is date, time with
        // milliseconds, level, logger name, message and any throwable. It is set before the
        // formatters below are created.
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT.%1$tL %4$s %3$s: %5$s%6$s%n");
        // reset drops the handlers LogManager had configured, so the root logger ends up with just
        // the two added below.
        LogManager.getLogManager().reset();
        ConsoleHandler console = new ConsoleHandler();
        // Both handlers accept every level, which leaves filtering to the logger levels.
        console.setLevel(Level.ALL);
        root.addHandler(console);
        // STARTUP_LOG_MAX of 1024 * 1024 caps the in-memory copy at one mebibyte.
        startupHandler = new FixedSizeHandler(STARTUP_LOG_MAX, startupBytes, new SimpleFormatter());
        startupHandler.setLevel(Level.ALL);
        root.addHandler(startupHandler);
        root.setLevel(Level.INFO);
    }

    private final Logger logger;
    private final String prefix;

    private Log(Logger logger, String prefix) {
        this.logger = logger;
        // The trailing space separates the prefix from the message; a null prefix adds nothing.
        this.prefix = prefix == null ? "" : prefix + " ";
    }

    /** A log named after the calling class. */
    public static Log makeLog() {
        return makeLog(null);
    }

    /** A log named after the calling class, whose messages start with the prefix (if not null). */
    public static Log makeLog(String prefix) {
        // Walks the stack to the first frame whose class is not Log, i.e. the caller of makeLog;
        // RETAIN_CLASS_REFERENCE is required or getDeclaringClass throws
        // UnsupportedOperationException.
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(
                s -> s.map(f -> f.getDeclaringClass()).filter(c -> c != Log.class).findFirst().get().getName());
        return new Log(Logger.getLogger(caller), prefix);
    }

    public static void setLevel(Level level) {
        root.setLevel(level);
    }

    /** What was logged since start-up (capped). */
    public static byte[] getStartupLog() {
        synchronized (startupHandler) {
            // Flushed before copying so output still held by the handler reaches startupBytes.
            startupHandler.flush();
            return startupBytes.toByteArray();
        }
    }

    public boolean doTrace() {
        // Lets callers skip building costly trace output when FINEST records would be discarded.
        return logger.isLoggable(Level.FINEST);
    }

    private void log(Level level, Throwable t, String fmt, Object... args) {
        // Checked before formatting so disabled levels never pay for String.format.
        if (!logger.isLoggable(level))
            return;
        // Without arguments fmt is used verbatim, so info("50%") logs 50%, while info("%d%%", 50)
        // formats to the same text.
        String msg = prefix + (args == null || args.length == 0 ? fmt : String.format(fmt, args));
        logger.log(level, msg, t);
    }

    public void trace(String fmt, Object... args) { log(Level.FINEST, null, fmt, args); }
    public void trace(Throwable t, String fmt, Object... args) { log(Level.FINEST, t, fmt, args); }
    public void trace(Object o) { logObject(Level.FINEST, o); }

    public void debug(String fmt, Object... args) { log(Level.FINE, null, fmt, args); }
    public void debug(Throwable t, String fmt, Object... args) { log(Level.FINE, t, fmt, args); }
    public void debug(Object o) { logObject(Level.FINE, o); }

    public void info(String fmt, Object... args) { log(Level.INFO, null, fmt, args); }
    public void info(Throwable t, String fmt, Object... args) { log(Level.INFO, t, fmt, args); }
    public void info(Object o) { logObject(Level.INFO, o); }

    public void warn(String fmt, Object... args) { log(Level.WARNING, null, fmt, args); }
    public void warn(Throwable t, String fmt, Object... args) { log(Level.WARNING, t, fmt, args); }
    public void warn(Object o) { logObject(Level.WARNING, o); }

    public void error(String fmt, Object... args) { log(Level.SEVERE, null, fmt, args); }
    public void error(Throwable t, String fmt, Object... args) { log(Level.SEVERE, t, fmt, args); }
    public void error(Object o) { logObject(Level.SEVERE, o); }

    /**
     * fatal logs at SEVERE, the highest java.util.logging level, and is set apart only by the
     * FATAL: text.
     */
    public void fatal(String fmt, Object... args) { log(Level.SEVERE, null, "FATAL: " + fmt, args); }
    public void fatal(Throwable t, String fmt, Object... args) { log(Level.SEVERE, t, "FATAL: " + fmt, args); }
    public void fatal(Object o) { logObject(Level.SEVERE, o); }

    /** A throwable logged alone keeps its stack trace. */
    private void logObject(Level level, Object o) {
        // String.valueOf yields "null" for a null object, and the text goes in as fmt with no
        // arguments, so it is never formatted.
        if (o instanceof Throwable)
            log(level, (Throwable) o, String.valueOf(o));
        else
            log(level, null, String.valueOf(o));
    }
}
