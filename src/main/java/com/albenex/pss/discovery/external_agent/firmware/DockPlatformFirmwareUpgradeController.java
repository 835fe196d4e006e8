/*
 * Downloads a dock platform upgrade as three separate sub-images into a fresh per-image directory.
 * fetchFirmware deletes the whole "dp-upgrade" directory, recreates it with an imgId subdirectory,
 * and builds the sub-image list from the device's CPU and architecture strings. Sub-images are
 * then fetched one at a time: each download's result callback closes its file, checks the outcome
 * and either starts the next entry or, once the list is empty, passes the directory to
 * fetchFirmwareComplete. Any failure stops the chain, so later sub-images are not fetched.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.util.FileOutputStream;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import pss.org.apache.commons.io.FileUtils;
import pss.org.eclipse.jetty.client.api.Result;

public class DockPlatformFirmwareUpgradeController extends FirmwareUpgradeCommandProcessor {

    private final static Log LOG = Log.makeLog();

    public DockPlatformFirmwareUpgradeController(
            ExternalAgentLogicImpl logic, ExternalAgentPollingClient client,
            ScheduledExecutorService executor, IntelligentChargerBaseImpl dockController,
            DelegateHelpers helpers) {
        super(logic, client, executor, dockController, helpers);
    }

    /**
     * One sub-image to fetch: its ID and tag within the image, the local file it is written to,
     * the status reported while downloading and its length taken from the image.
     */
    private static class SubImg {

        public final String subimgId;
        public final String tag;
        public final File file;
        public final UpgradeStatusAdto status;
        public final long length;

        public SubImg(
                Path dir,
                DeviceImageFile img,
                String subimgId, String tag,
                String stepKey,
                String stepText) throws InvalidImageException {
            this.subimgId = subimgId;
            this.tag = tag;
            // The file name joins ID and tag with a hyphen, e.g. sub-image "kernel" with tag "x"
            // is written to dir/kernel-x.
            file = dir.resolve(subimgId + "-" + tag).toFile();
            status = UpgradeStatusAdto.downloading(stepKey, "fetching " + stepText);

            final DeviceImageFile.DeviceImageFileSlice slice = img.getFile(subimgId, tag);

            // A sub-image missing from the image fails construction, and the exception leaves
            // fetchFirmware before any download begins.
            if (slice == null) {
                throw new InvalidImageException("sub-image " + subimgId + "/" + tag + " not found");
            }

            this.length = slice.length;
        }
    }

    @Override
    protected void fetchFirmware(int id, String imgId, DeviceImageFile img) throws InvalidImageException {
        Path dir = firmwareFileProvider.getFirmwarePath().resolve("dp-upgrade");
        try {
            // Removes anything left from earlier upgrades, including other images' subdirectories,
            // so only this image's files remain.
            FileUtils.deleteDirectory(dir.toFile());
        } catch (IOException e) {
            LOG.error(e, "Could not remove %s", dir);
            reportFirmwareUpgradeFailure(id, Optional.empty());
            return;
        }

        dir = dir.resolve(imgId);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOG.error(e, "Could not create %s", dir);
            reportFirmwareUpgradeFailure(id, Optional.empty());
            return;
        }

        String cpu = dockController.getUpgradeCpu();
        String arch = dockController.getUpgradeArch();

        // Fetched in list order: kernel tagged with the CPU, then the filesystem data and its
        // integrity data, both tagged with the architecture. The directory has already been reset
        // by this point even if a sub-image turns out to be missing.
        ArrayList<SubImg> subimgs = new ArrayList<SubImg>();
        subimgs.add(new SubImg(dir, img, "kernel", cpu, "upgradeFetchKernel", "kernel"));
        subimgs.add(new SubImg(dir, img, "filesystem", "usr-data-" + arch, "upgradeFetchUsr", "filesystem"));
        subimgs.add(new SubImg(dir, img, "filesystem", "usr-verity-" + arch, "upgradeFetchUsrVerity", "integrity data"));

        fetchNextSubImg(id, imgId, dir, subimgs);
    }

    /**
     * Takes the first entry off the shared list, so the list must be non-empty and shrinks by one
     * per call; with three entries the chain runs kernel, then data, then integrity data, then
     * completes.
     */
    private void fetchNextSubImg(int id, final String imgId, final Path dir, final List<SubImg> subimgs) {
        final SubImg subimg = subimgs.remove(0);
        try {
            FileOutputStream os = new FileOutputStream(subimg.file);
            // Progress is measured against the slice length recorded in the image, not the whole
            // image size.
            DownloadProgressTracker progress = new DownloadProgressTracker(subimg.status, subimg.length);

            client.getFirmware(id, imgId, subimg.subimgId, subimg.tag, os, content -> progress.bytesReceived(content.remaining()),
                    result -> handleSubimgDownloadResult(id, imgId, dir, subimgs, subimg.file, os, result));
        } catch (IOException e) {
            LOG.error(e, "Could not open %s", subimg.file);
            reportFirmwareUpgradeFailure(id, Optional.empty());
        }
    }

    private void handleSubimgDownloadResult(int id, String imgId, Path dir, List<SubImg> subimgs, File file,
            FileOutputStream os, Result result) {
        try {
            os.close();
        } catch (IOException e) {
            LOG.error(e, "Request %s: Could not close %s: %s", id, file, e.getMessage());
            reportFirmwareUpgradeFailure(id, Optional.empty());
            return;
        }
        if (successfulDownload(id, file, result)) {
            // The list is the same one fetchNextSubImg removed from, so empty here means the file
            // just checked was the last.
            if (!subimgs.isEmpty()) {
                fetchNextSubImg(id, imgId, dir, subimgs);
            } else {
                fetchFirmwareComplete(id, dir);
            }
        }
    }
}
