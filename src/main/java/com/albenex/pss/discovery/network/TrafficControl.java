/*
 * Sets or clears a bandwidth limit by running an external configuration script with either the
 * rate or the reset keyword. It logs success only when the script exits with status 0.
 */
package com.albenex.pss.discovery.network;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.util.Log;

import java.io.IOException;

/**
 * Provides bandwidth control (bandwidth limiting)
 */

class TrafficControl {
    private static Log LOG = Log.makeLog();
    private static final String tc_configure = "/usr/bin/tc-configure.sh";
    private static final String tc_reset_command = "reset";

    /**
     * Synchronized so only one script run happens at a time. Returns the script's exit status, or
     * -1 when launching or waiting fails, so callers only need to test for 0.
     */
    private static synchronized int configure(String arg) {
        try {
            return PlatformUtil.execForeground(ProcessCommand.withArgs(tc_configure, arg));
        } catch (IOException | InterruptedException e) {
            LOG.error(e, "Failed to run configure-tc.sh %s", arg);
            return -1;
        }
    }

    static void limit(long kbits) {
        // The rate is passed as a decimal string, so 512 becomes the argument "512".
        if (configure(Long.toString(kbits)) == 0) {
            LOG.info("rate limited to " + kbits + "kbits/s");
        } else {
            LOG.error("failed to set bandwidth limit");
        }
    }

    static void reset() {
        if (configure(tc_reset_command) == 0) {
            LOG.info("reset bandwidth limit");
        } else {
            LOG.error("failed to reset bandwidth limit");
        }
    }
}
