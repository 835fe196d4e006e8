/*
 * Detects the host OS once, when the class is loaded, and fronts platform operations. Most of
 * these delegate to PlatformUtil, and a few drive systemd or external commands directly. Loading
 * the class on anything other than Linux or Windows fails, so every method here runs on one of
 * those two platforms.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.platform.Systemd;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class OsUtil {
    private static enum Platform {
        Linux,
        Windows;
    }
    private static final Log LOG = Log.makeLog();
    private static Platform platform;
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
    static {
        // A missing or unrecognised os.name throws from the static initializer instead of falling
        // back to a default platform. Linux is matched as a prefix of the name, and Windows
        // anywhere in it.
        String osName = System.getProperty("os.name");
        if (StringUtil.isEmpty(osName)) {
            throw new UnsupportedOperationException("os.name is not defined");
        }
        String upper = osName.toUpperCase(Locale.ROOT);
        if (upper.startsWith("LINUX")) {
            platform = Platform.Linux;
        } else {
            if (upper.contains("WINDOWS")) {
                platform = Platform.Windows;
            } else {
                throw new UnsupportedOperationException("unsupported os.name: " + osName);
            }
        }
    }
    
    public static boolean isLinux () { return platform == Platform.Linux; }
    public static boolean isWindows () { return platform == Platform.Windows; }
    public static Path getConfigDir () { return PlatformUtil.getPath("/etc/pss"); }
    /**
     * Returns null, after logging, when the hostname cannot be read.
     */
    public static String getHostname () {
        try {
            return PlatformUtil.getHostname();
        } catch (IOException e) {
            LOG.error(e, "Error reading hostname");
            return null;
        }
    }
    public static Watchdog newWatchdog () {
        return PlatformUtil.newWatchdog();
    }
    public static void reboot (boolean factoryReset) throws IOException {
        PlatformUtil.reboot(factoryReset);
    }
    public static void restart () throws IOException {
        PlatformUtil.restart();
    }
    /**
     * Shifts the clock relative to its current value. SetTime with signature xbb takes
     * microseconds, relative=true and interactive=false, so an offset of 1500 ms is sent as
     * 1500000. timesyncd is stopped before the call and started again after it, and its saved
     * clock file is removed only when busctl exits with 0. An exception skips the remaining steps,
     * including the restart, and is only logged.
     */
    public static void setSystemTimeOffset (long offset_ms) {
        try {
            Systemd.stopUnit("systemd-timesyncd");
            int status = PlatformUtil.execForeground(ProcessCommand.withArgs(
                "busctl", "--", "call", "org.freedesktop.timedate1", "/org/freedesktop/timedate1",
                "org.freedesktop.timedate1", "SetTime", "xbb",
                Long.toString(offset_ms * 1000),
                "true",
                "false"
            ));
            if (status != 0) {
                LOG.error("Failed to set system time: busctl returned %d", status);
            } else {
                Files.deleteIfExists(PlatformUtil.getPath("/var/lib/systemd/timesync/clock"));
            }
            Systemd.startUnit("systemd-timesyncd");
        } catch (InterruptedException | IOException e) {
            LOG.error(e, "Failed to set system time");
        }
    }
    
    /**
     * Waits for both output streams, then turns any nonzero exit status into an IOException that
     * names the command.
     */
    public static void runCmd (ProcessCommand cmd) throws InterruptedException, IOException {
        int status = PlatformUtil.execForeground(cmd, null, null, true, true);
        if (status != 0) {
            throw new IOException(cmd + " returned " + status);
        }
    }
    
    /**
     * On Linux this uses NativePRNGNonBlocking, which does not block waiting for entropy. Other
     * platforms get the strong instance.
     */
    public static SecureRandom getSecureRandom () throws Throwable {
        if (platform == Platform.Linux) {
            return SecureRandom.getInstance("NativePRNGNonBlocking");
        } else {
            return SecureRandom.getInstanceStrong();
        }
    }
}
