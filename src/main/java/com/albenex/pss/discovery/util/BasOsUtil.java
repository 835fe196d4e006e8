/*
 * Provides the application's fixed data, code, configuration and download directories. Each getter
 * passes its absolute location through PlatformUtil.getPath on every call instead of caching it,
 * so any platform-specific path mapping applies to all four alike.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.fs.PlatformUtil;

import java.nio.file.Path;

public class BasOsUtil {
    private final static String DATA_PATH = "/var/pss/app";
    private final static String CONFIG_PATH = "/etc/pss/app";
    private final static String CODE_PATH = "/opt/pss/app";
    private final static String DOWNLOAD_PATH = "/var/tmp/rta";

    public static Path getDataPath() {
        return PlatformUtil.getPath(DATA_PATH);
    }

    public static Path getCodePath() {
        return PlatformUtil.getPath(CODE_PATH);
    }

    public static Path getConfigPath() {
        return PlatformUtil.getPath(CONFIG_PATH);
    }

    public static Path getDownloadPath() {
        return PlatformUtil.getPath(DOWNLOAD_PATH);
    }
}
