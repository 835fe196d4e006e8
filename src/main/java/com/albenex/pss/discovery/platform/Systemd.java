/*
 * Wraps systemctl subcommands, each logged and then run through OsUtil.runCmd, with failures
 * thrown to the caller. isEnabled checks for the unit's entry under the multi-user target's wants
 * directory instead of calling systemctl.
 */
package com.albenex.pss.discovery.platform;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.util.Log;

import java.io.IOException;

public class Systemd {
    private static Log LOG = Log.makeLog();

    public static void enableUnit(String name) throws IOException, InterruptedException {
        LOG.info("Enabling: " + name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "enable", name));
    }

    public static void disableUnit(String name) throws IOException, InterruptedException {
        LOG.info("Disabling: " + name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "disable", name));
    }

    public static void startUnit(String name) throws IOException, InterruptedException {
        LOG.info("Starting: " +name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "start", name));
    }

    public static void restartUnit(String name) throws IOException, InterruptedException {
        LOG.info("Restarting: "+name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "restart", name));
    }

    public static void stopUnit(String name) throws IOException, InterruptedException {
        LOG.info("Stopping: " + name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "stop", name));
    }

    /**
     * The name is resolved as given, so it must match the file name in the wants directory.
     */
    public static boolean isEnabled(String name) {
        return PlatformUtil.isServiceEnabled(
                PlatformUtil.getPath("/etc/systemd/system/multi-user.target.wants").resolve(name));
    }
}
