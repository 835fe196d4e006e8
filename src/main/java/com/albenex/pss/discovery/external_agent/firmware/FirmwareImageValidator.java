/*
 * Checks that a firmware image header matches what the device expects before the image is used.
 * The header is parsed from the given bytes, allowing unknown entries, and must be of dock
 * controller type, carry the requested image ID, and list every hardware revision the device
 * reports. The first failing check throws InvalidImageException with both values in the message;
 * otherwise the parsed image is returned.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.img.DeviceImageByteArrayAccessor;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.DeviceImageFileLoadMode;
import com.albenex.pss.discovery.device.img.DeviceImageType;
import com.albenex.pss.discovery.device.img.AlbenexDeviceImageFile;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.discovery.util.CollectionUtil;
import com.albenex.pss.discovery.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FirmwareImageValidator {
    /**
     * Only the header is parsed, so the bytes need not hold the whole image.
     */
    DeviceImageFile checkFirmwareImageHeader(String imgId, byte[] bytes,
                                             IntelligentChargerBaseImpl dockController) throws InvalidImageException, IOException {
        AlbenexDeviceImageFile img = new AlbenexDeviceImageFile(
            new DeviceImageByteArrayAccessor(bytes),
            "header",
            DeviceImageFileLoadMode.HEADER_ALLOW_UNKNOWN);

        // The expected type is always dock_controller, whichever processor calls this.
        DeviceImageType type = DeviceImageType.dock_controller;
        if (type != img.getFileType()) {
            throw new InvalidImageException("Image type mismatch. Expected " + type + ", got " + img.getFileType());
        }

        if (!imgId.equals(img.getId())) {
            throw new InvalidImageException("Image ID mismatch. Requested " + imgId + ", got " + img.getId());
        }

        // The device's revisions are its primary upgrade revision followed by any extra ones.
        List<String> hwRevs = new ArrayList<String>();
        hwRevs.add(dockController.getUpgradeHwRev());
        hwRevs.addAll(dockController.getUpgradeExtraHwRevs());

        List<String> imgRevs = img.getHwRevisions();
        // Only revisions the device has but the image lacks count; extra revisions in the image
        // are allowed. Example: device [A, B] and image [A, C] leave {B} missing, so the image is
        // rejected.
        Set<String> missingRevs = CollectionUtil.subtract(hwRevs, imgRevs);
        if (!missingRevs.isEmpty()) {
            throw new InvalidImageException(
                String.format("Image hardware revisions missing. Expected %s, got %s, missing %s",
                    StringUtil.cList(hwRevs),
                    StringUtil.cList(imgRevs),
                    StringUtil.cList(missingRevs)));
        }
        return img;
    }
}
