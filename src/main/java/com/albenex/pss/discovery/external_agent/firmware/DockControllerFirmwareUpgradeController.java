/*
 * Downloads a dock controller firmware image as one file into the provider's image file location.
 * The download is streamed through the polling client while a progress tracker counts received
 * bytes against the image's expected length. When the request finishes, the stream is closed, the
 * inherited successfulDownload check decides the outcome, and a successful download is handed to
 * fetchFirmwareComplete with no directory. Failures to open or close the file are reported as
 * upgrade failures with no status.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.util.FileOutputStream;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import pss.org.eclipse.jetty.client.api.Result;

public class DockControllerFirmwareUpgradeController extends FirmwareUpgradeCommandProcessor {

    private final static Log LOG = Log.makeLog();

    public DockControllerFirmwareUpgradeController(
            ExternalAgentLogicImpl logic, ExternalAgentPollingClient client,
            ScheduledExecutorService executor, IntelligentChargerBaseImpl dockController,
            DelegateHelpers helpers) {
        super(logic, client, executor, dockController, helpers);
    }

    @Override
    protected void fetchFirmware(int id, String imgId, DeviceImageFile img) {
        fetchFirmwareImage(id, imgId, img);
    }

    /**
     * Fetch the single file forming an entire firmware image.
     */
    private void fetchFirmwareImage(int id, String imgId, DeviceImageFile img) {
        // The same target file is used for every request, so a new download overwrites the
        // previous image.
        File imgFile = firmwareFileProvider.getFirmwareImageFile();
        try {
            FileOutputStream os = new FileOutputStream(imgFile);

            UpgradeStatusAdto status = UpgradeStatusAdto.downloading("upgradeFetchImage", "fetching firmware");
            DownloadProgressTracker progress = new DownloadProgressTracker(status, img.getExpectedLength());
            // Null sub-image ID and tag request the whole image rather than a slice; each received
            // content buffer adds its remaining byte count to the progress.
            client.getFirmware(
                id, imgId, null, null, os,
                content -> progress.bytesReceived(content.remaining()),
                result -> handleFirmwareDownloadResult(id, imgFile, os, result));
        } catch (IOException e) {
            LOG.error(e, "Could not open %s", imgFile);
            // No request is made when the file cannot be opened, so no result callback follows.
            reportFirmwareUpgradeFailure(id, Optional.empty());
        }
    }

    private void handleFirmwareDownloadResult(int id, File imgFile, FileOutputStream os, Result result) {
        try {
            // Closed before the outcome check so the file is complete on disk before it is judged
            // or used.
            os.close();
        } catch (IOException e) {
            LOG.error(e, "Request %s: Could not close %s: %s", id, imgFile, e.getMessage());
            reportFirmwareUpgradeFailure(id, Optional.empty());
            return;
        }
        if (successfulDownload(id, imgFile, result)) {
            // Null because the image is a single file rather than a directory of parts.
            fetchFirmwareComplete(id, null);
        }
    }
}
