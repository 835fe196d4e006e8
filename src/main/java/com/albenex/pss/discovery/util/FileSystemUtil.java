/*
 * Holds the program's well-known file and directory locations as public static paths, all null
 * until init assigns them. init takes the configuration directory from OsUtil and resolves the
 * serial, configuration and bootstrap files against it. Runtime, firmware, network, web server and
 * RFID locations are fixed absolute paths passed through PlatformUtil.getPath. Callers must run
 * init before reading any field; running it again reassigns every field.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.fs.PlatformUtil;

import java.nio.file.Path;

public class FileSystemUtil {
    // Config directory
    public static Path PSS_CONFIG_DIR;

    // Configuration files
    public static Path PSS_CONFIG_FILE;
    public static Path PSS_BAS_BOOTSTRAP_FILE;
    public static Path PSS_BAS_CONFIG_FILE;
    public static Path DC_SETTINGS_FILE;
    public static Path LEGACY_PSS_CONFIG_FILE;
    public static Path RFID_CONFIG_FILE;

    // In /run/icb
    public static Path PSS_ARCH_FILE;
    public static Path PSS_CPU_FILE;
    public static Path PSS_HARDWARE_FILE;
    public static Path RESTARTS_FILE;
    public static Path SERVER_ENDPOINT_FILE;
    public static Path HTTP_SERVER_READY_FILE;

    public static Path WRITE_TEST_FILE;

    // PSS serial
    public static Path PSS_SERIAL_FILE;
    public static Path PSS_DID_FILE;
    public static Path LEGACY_PSS_SERIAL_FILE;

    // Firmware
    public static Path FIRMWARE_DIR;
    public static Path FIRMWARE_FILE;

    // apache, systemd-networkd and wpa_supplicant configuration
    public static Path APACHE_CFG_DIR;
    public static Path APACHE_CFG_FILE;
    public static Path APACHE_CFG_TEMPLATE;
    public static Path SYSTEMD_NETWORKD_CFG_DIR;
    public static Path SYSTEMD_NETWORKD_CFG_FILE;
    public static Path WPA_SUPPLICANT_CFG_DIR;
    public static Path WPA_SUPPLICANT_CFG_FILE;

    public static Path USERS_RFID_INDEX_FILE;
    public static Path USERS_RFID_JSON_FILE;

    public static void init() {
        // This is assigned first because later paths resolve against it. If it were null, those
        // resolve calls would throw NullPointerException.
        PSS_CONFIG_DIR = OsUtil.getConfigDir();

        // These runtime files sit under /run/icb, whatever the configuration directory is.
        PSS_SERIAL_FILE = PlatformUtil.getPath("/run/icb/serial");
        PSS_DID_FILE = PlatformUtil.getPath("/run/icb/did");
        LEGACY_PSS_SERIAL_FILE = PSS_CONFIG_DIR.resolve("pss-serial");

        FIRMWARE_DIR = PlatformUtil.getPath("/var/tmp");
        FIRMWARE_FILE = PlatformUtil.getPath("/var/tmp/dock-controller.img");

        // Each name is resolved inside the configuration directory, so a directory D gives
        // D/configuration, D/bas-bootstrap and so on.
        PSS_CONFIG_FILE = PSS_CONFIG_DIR.resolve("configuration");
        PSS_BAS_BOOTSTRAP_FILE = PSS_CONFIG_DIR.resolve("bas-bootstrap");
        PSS_BAS_CONFIG_FILE = PSS_CONFIG_DIR.resolve("bas-config");
        DC_SETTINGS_FILE = PSS_CONFIG_DIR.resolve("dc-settings");
        LEGACY_PSS_CONFIG_FILE = PSS_CONFIG_DIR.resolve("pss-icb-config");
        RFID_CONFIG_FILE = PSS_CONFIG_DIR.resolve("rfid-config");

        PSS_ARCH_FILE = PlatformUtil.getPath("/run/icb/arch");
        PSS_CPU_FILE = PlatformUtil.getPath("/run/icb/cpu");
        PSS_HARDWARE_FILE = PlatformUtil.getPath("/run/icb/hwrev");
        RESTARTS_FILE = PlatformUtil.getPath("/run/icb/restarts");
        SERVER_ENDPOINT_FILE = PlatformUtil.getPath("/run/icb/server_endpoint");
        HTTP_SERVER_READY_FILE = PlatformUtil.getPath("/run/icb/.http-server-ready");

        WRITE_TEST_FILE = PlatformUtil.getPath("/var/log/icb-write-test");

        SYSTEMD_NETWORKD_CFG_DIR = PlatformUtil.getPath("/etc/systemd/network");
        // These files are resolved against their directory fields, so each directory is assigned
        // on the line before its file.
        SYSTEMD_NETWORKD_CFG_FILE = SYSTEMD_NETWORKD_CFG_DIR.resolve("10-eth0.network");
        WPA_SUPPLICANT_CFG_DIR = PlatformUtil.getPath("/etc/wpa_supplicant");
        WPA_SUPPLICANT_CFG_FILE = WPA_SUPPLICANT_CFG_DIR.resolve("wpa_supplicant-wired-eth0.conf");

        APACHE_CFG_DIR = PlatformUtil.getPath("/etc/apache2");
        APACHE_CFG_FILE = APACHE_CFG_DIR.resolve("httpd.conf");
        APACHE_CFG_TEMPLATE = PlatformUtil.getPath("/usr/lib/apache2/httpd.conf.in");

        // These two point into a fixed current directory under /var/pss/app instead of being
        // derived from a directory field.
        USERS_RFID_INDEX_FILE = PlatformUtil.getPath("/var/pss/app/current/rfid-users.idx");
        USERS_RFID_JSON_FILE = PlatformUtil.getPath("/var/pss/app/current/users.json");
    }
}
