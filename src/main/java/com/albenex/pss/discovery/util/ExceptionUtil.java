package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.channels.UnresolvedAddressException;

/**
 * Exception support.
 */
public class ExceptionUtil {
    /**
     * t must not be null. Returns t itself when it has no cause.
     */
    public static Throwable rootCause(Throwable t) {
        while (t.getCause() != null)
            t = t.getCause();
        return t;
    }

    /**
     * Log the message followed by the exception's message, with the exception itself
     * unless its root cause is a well-known network or EOF error.
     * 
     * @param log
     *            Log object
     * @param msg
     *            message
     * @param t
     *            Throwable
     */
    public static void log(Log log, String msg, Throwable t) {
        if (t != null) {
            Throwable cause = rootCause(t);
            // Prefers the outer message, then the root cause's, then class names such as
            // "IOException/EOFException".
            String m = t.getMessage();
            if (m == null && cause != t)
                m = cause.getMessage();
            if (m == null) {
                m = t.getClass().getSimpleName();
                if (cause != t)
                    m += "/" + cause.getClass().getSimpleName();
            }
            msg = msg == null ? m : msg + ": " + m;

            // For these root causes only the message line is logged, without a stack trace.
            if (cause instanceof ConnectException
                    || cause instanceof UnresolvedAddressException
                    || (cause instanceof SocketException
                            && "Network is unreachable".equals(cause.getMessage()))
                    || cause instanceof EOFException)
                /* known short exceptions with reasonably clear messages */
                t = null;
        }

        // If both msg and t are null, nothing is logged.
        if (t != null)
            log.error(t, msg);
        else if (msg != null)
            log.error(msg);
    }
}
