/*
 * Starts the discovery service. It selects a platform provider, then, inside the platform's
 * startup callback, sets logging and version overrides, makes sure the device has a serial number,
 * and launches the dock controller and its discovery threads. The serial comes from the serial
 * file. If that file is empty, it comes from a legacy file or a USB keyboard, and is then written
 * to the EEPROM and the machine rebooted instead of continuing. Thread and listener references are
 * kept in static fields so the second callback can close the response socket, stop the executor
 * and interrupt the threads.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.discovery.DeviceDiscoveryRequester;
import com.albenex.pss.discovery.discovery.DiscoveryRequestListener;
import com.albenex.pss.discovery.discovery.DiscoveryResponseListener;
import com.albenex.pss.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.discovery.fs.PlatformProvider;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.albenex.pss.discovery.util.FileSystemUtil.LEGACY_PSS_SERIAL_FILE;
import static com.albenex.pss.discovery.util.FileSystemUtil.PSS_SERIAL_FILE;

public class Main {
    private static Log LOG = Log.makeLog();

    /**
     * Shared by the LED controller, the dock controller and the listeners; created in the startup
     * callback.
     */
    private static ScheduledExecutorService executor;
    private static Thread responseThread;
    private static Thread deviceDiscoveryThread;
    private static Thread listenerThread;
    /**
     * Its socket is handed to the discovery requester and closed in the shutdown callback.
     */
    private static DiscoveryResponseListener responseListener;

    /**
     * Tries each /sys/class/input entry named input* as a keyboard and reads from the first one
     * that qualifies. Entries that are not keyboards are logged at debug level and skipped.
     * Returns null when none qualifies or the listing fails.
     */
    private static String readInputs(int bits, boolean littleEndian, Watchdog watchdog) {
        watchdog.kick("serial-keyboard-detect");
        try {
            try (Stream<Path> stream = Files.list(PlatformUtil.getPath("/sys/class/input"))) {
                List<Path> ps = stream.filter(p -> p.getFileName().toString().startsWith("input")).collect(Collectors.toList());
                for (Path input : ps) {
                    try {
                        KeyboardController keyboard = new KeyboardController(input, bits, littleEndian);

                        Thread thread = new Thread(keyboard);
                        thread.start();
                        // Joins in 10-second slices so the watchdog keeps being kicked while
                        // someone types; an interruption here moves on to the next input entry.
                        while (thread.isAlive()) {
                            watchdog.kick("serial-keyboard-read");
                            thread.join(10000);
                        }
                        return keyboard.getSerial();

                    } catch (IsNotAKeyboardException e) {
                        LOG.debug(e);
                    } catch (InterruptedException e) {
                        LOG.error(e, "KeyboardController thread interrupted");
                    }
                }
            }
        } catch (IOException e) {
            // Ignore...
        }
        return null;
    }

    /**
     * Returns only when the serial file holds a value. Every other path writes the EEPROM and
     * reboots, throws Error, or loops once a second until a keyboard delivers a serial.
     */
    private static String checkSerial(Watchdog watchdog) {
        String serial = null;
        final String arch = System.getProperty("os.arch");
        // amd64 and aarch64 count as 64-bit, and any other or missing os.arch counts as 32-bit;
        // this sets the event timestamp width.
        final int bits = (arch == null) ? 32 : ("amd64".equals(arch) || "aarch64".equals(arch)) ? 64 : 32;
        // Uses sun.cpu.endian, then gnu.cpu.endian, and assumes little-endian when neither is set.
        final boolean littleEndian = "little".equals(System.getProperty("sun.cpu.endian",
                System.getProperty("gnu.cpu.endian", "little")));

        serial = FileUtil.readFile(PSS_SERIAL_FILE);
        if (StringUtil.isNotEmpty(serial)) {
            LOG.info("Serial number: " + serial);
            // Once the current file holds a serial, the legacy copy is removed.
            if (Files.exists(LEGACY_PSS_SERIAL_FILE)) {
                try {
                    LOG.warn("Deleting unused legacy serial file " + LEGACY_PSS_SERIAL_FILE);
                    Files.delete(LEGACY_PSS_SERIAL_FILE);
                } catch (IOException e) {
                    LOG.error(e, "Error deleting " + LEGACY_PSS_SERIAL_FILE);
                }
            }
            return serial;
        }
        serial = FileUtil.readFile(LEGACY_PSS_SERIAL_FILE);
        if (StringUtil.isNotEmpty(serial)) {
            LOG.warn("Found legacy serial number " + serial + " in " + LEGACY_PSS_SERIAL_FILE);
            // writeSerial does not return unless the EEPROM write or the wait fails; the Error
            // then stops startup rather than letting it continue.
            writeSerial(serial, watchdog);
            throw new Error("Reboot expected");
        }

        do {
            LOG.info("No serial number - reading keyboard");
            // An empty or null keyboard result waits one second and scans the input devices again.
            serial = readInputs(bits, littleEndian, watchdog);
            if (StringUtil.isNotEmpty(serial)) {
                writeSerial(serial, watchdog);
                throw new Error("Reboot expected");
            } else {
                try {
                    LOG.info("No input device");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOG.error(e);
                }
            }
        } while (true);
    }

    /**
     * The EEPROM write runs to completion first, then the watchdog is told to expect a restart,
     * then the reboot is requested and the thread sleeps until the process ends. It returns only
     * on an IOException or an interruption, after logging it.
     */
    private static void writeSerial(String serial, Watchdog watchdog) {
        try {
            LOG.info("Writing serial " + serial + " to EEPROM");
            PlatformUtil.execForeground(ProcessCommand.withArgs("/usr/bin/icb-eeprom", "write", "--serial", serial, "/run/icb/eeprom"));
            watchdog.expectRestart("serial-updated");
            OsUtil.reboot(false);
            while (true) {
                Thread.sleep(500);
                LOG.info("Waiting for reboot after writing EEPROM");
            }
        } catch (IOException | InterruptedException e) {
            LOG.error(e, "Failed to update EEPROM.");
        }
    }

    /**
     * The platform.provider property names a PlatformProvider class with a no-argument
     * constructor, and any loading failure is logged and rethrown as IllegalArgumentException.
     * main calls this before anything else uses PlatformUtil.
     */
    public static void initPlatform() {
        PlatformProvider provider = null;
        final String providerName = System.getProperty("platform.provider");
        if (providerName != null) {
            try {
                final Class<? extends PlatformProvider> cls = Class.forName(providerName).asSubclass(PlatformProvider.class);
                final Constructor<? extends PlatformProvider> ctor = cls.getDeclaredConstructor();
                provider = ctor.newInstance();
            } catch (InvocationTargetException | NoSuchMethodException | InstantiationException |
                    IllegalAccessException | ClassNotFoundException e) {
                LOG.error(e, "Unable to load provider : %s", providerName);
                throw new IllegalArgumentException("initPlatform failed");
            }
        } else {
            provider = new DefaultPlatformProvider();
        }
        PlatformUtil.init(provider);
    }

    public static void main(String[] args) {
        initPlatform();

        final Watchdog watchdog = OsUtil.newWatchdog();
        // The first lambda performs startup and the second releases what it created.
        PlatformUtil.startup(() -> {
            watchdog.kickPeriodically("startup", 300);

            final List<String> argsList = Arrays.asList(args);
            // --debug anywhere in the arguments enables FINEST logging.
            Log.setLevel(argsList.contains("--debug") ? Level.FINEST : Level.INFO);
            checkForOverrideVersion(args);
            LOG.info("pss-discovery starting up");
            LOG.info("networkaddress.cache.ttl=" + Security.getProperty("networkaddress.cache.ttl"));
            LOG.info("networkaddress.cache.negative.ttl=" + Security.getProperty("networkaddress.cache.negative.ttl"));
            LOG.info("RTA: dcVersion %s, dcMinRtaVersion %s, rtaApiVersion %s",
                    Version.getRtaDcFirmareVersion(), Version.getMinRtaVersion(), Version.getRtaApiVersion());

            executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
            LedController leds = new LedController(executor);

            // Blocks until a serial is available; the LEDs show serialized only after it returns.
            final String serial = checkSerial(watchdog);
            leds.setSerialized(true);
            try {
                kickoffDc(watchdog, leds, serial);

            } catch (Throwable e) {
                LOG.error(e, "Error starting up");
                System.exit(-1);
            }
        }, () -> {
            executor.shutdownNow();
            // The null checks cover a shutdown that happens before kickoffDc has created these.
            if (responseListener != null) {
                responseListener.getSocket().close();
            }
            if (responseThread != null) {
                responseThread.interrupt();
            }
            if (deviceDiscoveryThread != null) {
                deviceDiscoveryThread.interrupt();
            }
            if (listenerThread != null) {
                listenerThread.interrupt();
            }
        });
    }

    /**
     * Accepts --dcVersion=, --minRtaVersion= and --rtaApiVersion=. Splitting with limit 2 keeps
     * any further '=' in the value, so --dcVersion=1.2=x passes "1.2=x". Version ignores these
     * unless the build version is unknown or dev.
     */
    private static void checkForOverrideVersion(String[] args) {
        // For allowing override on dev machines
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--dcVersion") && args[i].contains("=")) {
                Version.setRtaDcFirmareVersion(args[i].split("=", 2)[1]);
            } else if (args[i].startsWith("--minRtaVersion") && args[i].contains("=")) {
                Version.setMinRtaVersion(args[i].split("=", 2)[1]);
            } else if (args[i].startsWith("--rtaApiVersion") && args[i].contains("=")) {
                Version.setRtaApiVersion(args[i].split("=", 2)[1]);
            }
        }
    }

    /**
     * The response listener is created and started before the requester, because the requester is
     * given the listener's socket. The request listener thread starts only when the dock
     * controller reports that network discovery is enabled.
     */
    private static void kickoffDc(Watchdog watchdog, LedController leds, String serial) throws Throwable {
        final IntelligentChargerBaseImpl dockController = new IntelligentChargerBaseImpl(serial, executor, watchdog, leds);
        dockController.init();

        responseListener = new DiscoveryResponseListener(dockController.getDeviceManager(), executor);
        responseThread = new Thread(responseListener, "DiscoveryResponseListener");
        responseThread.start();

        final DeviceDiscoveryRequester requester = new DeviceDiscoveryRequester(
                dockController, dockController.getAcsPorts(), responseListener.getSocket());
        deviceDiscoveryThread = new Thread(requester, "DeviceDiscoveryRequester");
        deviceDiscoveryThread.start();

        if (dockController.runNetworkDiscovery()) {
            listenerThread = new Thread(new DiscoveryRequestListener(dockController, executor, watchdog, leds),
                    "DiscoveryRequestListener");
            listenerThread.start();
        }
    }
}
