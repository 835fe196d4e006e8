/*
 * Controls whether the pssifd service forwards packets. Forwarding is turned off by writing one
 * option line into its environment file in the config directory and turned back on by deleting
 * that file; after either change the service is restarted. The current state is cached in a static
 * flag, read from the file when the class loads. configure only acts when the requested state
 * differs from that cache.
 */
package com.albenex.pss.discovery.platform;

import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Configures packet forwarding of the pssifd service through its environment file.
 */
public class Pssifd {
    private static Log LOG = Log.makeLog();

    private static final String PSSIFD_SERVICE_NAME = "pssifd";
    private static final String PSSIFD_ENV_FILE = "pssifd.env";

    private static final boolean PSSIFD_FORWARDING_DEFAULT = false;
    private static final String PSSIFD_NO_FORWARD_OPTION = "PSSIFD_FORWARDING=--no-forwarding";

    /**
     * Forwarding counts as enabled unless the file content equals the no-forward option exactly.
     */
    private static boolean forwarding = isForwarding();

    /**
     * Has no initializer, so the value set by getEnvFile while forwarding is being initialized is
     * kept. An initializer here would run after that point and overwrite it.
     */
    private static Path PSSIFD_ENV_PATH;

    private static Path getEnvFile() {
        if (PSSIFD_ENV_PATH == null) {
            PSSIFD_ENV_PATH = FileSystemUtil.PSS_CONFIG_DIR.resolve(PSSIFD_ENV_FILE);
        }
        return PSSIFD_ENV_PATH;
    }

    private static boolean isForwarding() {
        return !StringUtil.areEqual(FileUtil.readFile(getEnvFile()), PSSIFD_NO_FORWARD_OPTION);
    }

    public static void configure(boolean enableForwarding) {
        // Compares against the cached flag, not the file, so edits made to the file from outside
        // are not seen.
        if (forwarding == enableForwarding) {
            LOG.info("Not updating: forwarding("+forwarding+")");
            return;
        }

        StringBuilder b = new StringBuilder("");
        if (!enableForwarding) {
            b.append(PSSIFD_NO_FORWARD_OPTION);
        }
         LOG.info("Updating: forwarding("+enableForwarding+")");
        // restart pssifd
        String options = b.toString();
        // The options are empty only when enabling, so enabling deletes the file and disabling
        // writes the single option line.
        if (StringUtil.isEmpty(options)) {
            if (deleteEnvFile() && restart()) {
                // The cache changes only if both the file step and the restart succeed. After a
                // failure the old value stays, and the next call with the same argument tries
                // again.
                forwarding = true;
            }
        } else {
            if (writeEnvFile(options) && restart()) {
                forwarding = false;
            }
        }
    }

    public static void restoreDefaults() {
        // The default is false, so this turns forwarding off by writing the no-forward file.
        configure(PSSIFD_FORWARDING_DEFAULT);
    }

    private static boolean deleteEnvFile() {
        boolean success = false;
        try {
            Files.deleteIfExists(getEnvFile());
            success = true;
        } catch (IOException e) {
            LOG.error(e, "Failed to remove environment options");
        }
        return success;
    }

    private static boolean writeEnvFile(String options) {
        boolean success = false;

        try {
            FileUtil.atomicWrite(getEnvFile(), options);
            success = true;
        } catch (IOException e) {
            LOG.error(e, "Failed to write environment options");
        }

        return success;
    }

    private static boolean restart() {
        boolean success = false;
        try {
            Systemd.restartUnit(PSSIFD_SERVICE_NAME);
            success = true;
        } catch (IOException | InterruptedException e) {
            LOG.error("Failed to restart pssifd");
        }
        return success;
    }

}
