/*
 * Supplies the firmware directory and single-image file paths from FileSystemUtil's fixed
 * locations.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.util.FileSystemUtil;

import java.io.File;
import java.nio.file.Path;

public class FirmwareFileProvider {
    Path getFirmwarePath() {
        return FileSystemUtil.FIRMWARE_DIR;
    }

    File getFirmwareImageFile() {
        return FileSystemUtil.FIRMWARE_FILE.toFile();
    }
}
