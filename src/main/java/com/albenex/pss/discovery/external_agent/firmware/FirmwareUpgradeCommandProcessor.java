package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.VersionWrapper;
import com.albenex.pss.discovery.device.img.DeviceImageFile;
import com.albenex.pss.discovery.device.img.InvalidImageException;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.ErrorAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pss.org.eclipse.jetty.client.api.Result;

/**
 * Base class that executes firmware upgrades from the external agent.
 * <p>
 * Some functionality related to this, such as how to verify the signature or where to store the firmware, can vary depending on the dock /
 * gateway platform being used.
 */
public abstract class FirmwareUpgradeCommandProcessor {

  private static final Log LOG = Log.makeLog();
  public static final String FIRMWARE_UPGRADE_FAILED_ALREADY_IN_PROGRESS = "firmwareUpgradeFailedAlreadyInProgress";
  protected final ExternalAgentLogicImpl logic;
  protected final ExternalAgentPollingClient client;
  private final ScheduledExecutorService executor;
  protected final IntelligentChargerBaseImpl dockController;
  private final VersionWrapper version;
  private final FirmwareImageValidator firmwareImageValidator;
  protected final FirmwareFileProvider firmwareFileProvider;
  /**
   * The image currently being upgraded to. It is set at kickoff and reset to null whenever a
   * failure is reported or the header is rejected.
   */
  private String mostRecentUpgradeImgId;
  // escalating delay before reporting a failed upgrade of the same image
  private int upgradeBackoffSecs;
  /**
   * True from the start of doTheUpgrade until success is reported, failure is reported, or the
   * dock controller has accepted the firmware directory. While true, getConnectedUpgradeStatus
   * reports unavailable.
   */
  private final AtomicBoolean isUpgrading = new AtomicBoolean(false);

  public FirmwareUpgradeCommandProcessor(
          ExternalAgentLogicImpl logic,
          ExternalAgentPollingClient client,
          ScheduledExecutorService executor,
          IntelligentChargerBaseImpl dockController,
          DelegateHelpers helpers) {
    this.logic = logic;
    this.client = client;
    this.executor = executor;
    this.dockController = dockController;
    this.version = helpers.version;
    this.firmwareImageValidator = helpers.firmwareImageValidator;
    this.firmwareFileProvider = helpers.firmwareFileProvider;
  }

  /**
   * Returns whether the gateway is in a mode that is capable of receiving and processing remote commands from the external agent.
   */
  public UpgradeStatusAdto getConnectedUpgradeStatus() {
    return isUpgrading.get() ? UpgradeStatusAdto.unavailable() : UpgradeStatusAdto.idle();
  }

  /**
   * Depending on the existing state, will either execute an upgrade, or respond as though the upgrade had been successful.
   *
   * @param id    The ID of the command
   * @param imgId The ID of the image to install
   */
  public void doDockControllerUpgrade(int id, String imgId) {
    LOG.info("Request %s: Executing upgrade to %s, upgrade in progress? %s", id, imgId, isUpgrading.get());
    // This is checked first, so a request for the image already running succeeds even while
    // another upgrade is in progress.
    boolean alreadyRunning = imgId.equals(version.getImgUuid());
    boolean alreadyUpgradingToVersion = isUpgrading.get() && imgId.equals(mostRecentUpgradeImgId);
    if (alreadyRunning) {
      // We are already running the desired version
      LOG.warn("Request %s: Already running requested firmware: %s", id, imgId);
      reportSuccess(id);
    } else if (alreadyUpgradingToVersion) {
      // We are already upgrading to this version, so we can do nothing.
      LOG.warn("Request %s: Already upgrading to requested firmware: %s", id, imgId);
    } else if (isUpgrading.get()) {
      // If we are upgrading but not to the requested version, we avoid re-entering by returning an error.
      LOG.warn("Request %s: Currently upgrading to another version %s, rejecting upgrade to %s", id, mostRecentUpgradeImgId, imgId);
      // The dedicated error key separates a busy rejection from a failed download or a rejected
      // image.
      ErrorAdto err = new ErrorAdto(ErrorAdto.Code.FIRMWARE_UPGRADE_FAILED, FIRMWARE_UPGRADE_FAILED_ALREADY_IN_PROGRESS,
              new String[]{"Upgrade to " + mostRecentUpgradeImgId + " already in progress"});
      reportFirmwareUpgradeFailure(id, Optional.of(err));
    } else {
      doTheUpgrade(id, imgId);
    }
  }

  private void doTheUpgrade(int id, String imgId) {
    LOG.info("Request %s: kickoff upgrade to %s - in progress? %s", id, imgId, isUpgrading.get());
    // Set before the header request, so another request arriving while the header downloads is
    // treated as a duplicate or rejected.
    isUpgrading.set(true);
    if (isANewImageId(imgId)) {
    // clear backoff if we're doing a new version
      upgradeBackoffSecs = 0;
    }
    // Recorded before the fetch so the duplicate check in doDockControllerUpgrade matches requests
    // for this image.
    mostRecentUpgradeImgId = imgId;
    fetchFirmwareImageHeader(id, imgId);
  }

  private boolean isANewImageId(String imgId) {
    return mostRecentUpgradeImgId == null || !mostRecentUpgradeImgId.equals(imgId);
  }

  private void fetchFirmwareImageHeader(int id, String imgId) {
    // 1024 is only the initial capacity; the buffer grows to fit a larger header.
    ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
    // The callback runs asynchronously, so fetchFirmware and any failure report happen on the
    // client's callback thread.
    client.getFirmware(id, imgId, "header", null, os, null, result -> {
      Throwable failure = result.getFailure();
      if (failure != null) {
        LOG.error(failure, "Request %s: Could not download firmware header: %s", id, failure.getMessage());
        // Transport failures are reported at once, with no error detail and no backoff.
        reportFirmwareUpgradeFailure(id, Optional.empty());
      } else {
        int status = result.getResponse().getStatus();
        if (status != 200) {
          LOG.error("Request %s: Could not download firmware header, status=%s", id, status);
          reportFirmwareUpgradeFailure(id, Optional.empty());
        } else {
          try {
            DeviceImageFile img = firmwareImageValidator.checkFirmwareImageHeader(imgId, os.toByteArray(), dockController);
            fetchFirmware(id, imgId, img);
          } catch (InvalidImageException | IOException e) {
            // do not persist failed image id
            mostRecentUpgradeImgId = null;
            handleFailedFirmwareUpgrade(id, e);
          }
        }
      }
    });
    // Sent once the request has been issued, without waiting for the header to arrive.
    logic.upgradeStatusUpdated(UpgradeStatusAdto.downloading("upgradeFetchImageHeader", "fetching image header"));
  }

  private void reportSuccess(int id) {
    logic.commandComplete(id, true);
    isUpgrading.set(false);
  }

  protected void reportFirmwareUpgradeFailure(int id, Optional<ErrorAdto> err) {
    LOG.info("Request %s: failed %s", id, err.isPresent() ? ": " + err.get().errorKey : "");
    // Clearing this means a later request for the same image is treated as a new image.
    mostRecentUpgradeImgId = null;
    err.ifPresentOrElse(
            errorAdto -> logic.commandComplete(id, false, errorAdto),
            () -> logic.commandComplete(id, false)
    );
    isUpgrading.set(false);
    logic.upgradeStatusUpdated(UpgradeStatusAdto.idle());
  }

  /**
   * Invoked when the firmware image header could not be accepted.
   * <p>
   * A backoff is used, starting from 1 second up to 10 seconds, before the failure is reported.
   *
   * @param id The ID of the command
   * @param e  An exception indicating the reason for failure
   */
  private void handleFailedFirmwareUpgrade(int id, Exception e) {
    LOG.error(e, "%s Unsupported upgrade image: %s", id, e.getMessage());
    ErrorAdto err = new ErrorAdto(ErrorAdto.Code.FIRMWARE_UPGRADE_FAILED, "firmwareUpgradeFailed", new String[]{e.getMessage()});
    // The delay grows by one second per rejected header and stops at 10, giving 1, 2, ... 10, 10.
    if (upgradeBackoffSecs < 10) {
      upgradeBackoffSecs++;
    }
    // Unavailable covers the backoff window; the scheduled failure report sets the status back to
    // idle.
    logic.upgradeStatusUpdated(UpgradeStatusAdto.unavailable());
    executor.schedule(() -> {
      reportFirmwareUpgradeFailure(id, Optional.of(err));
    }, upgradeBackoffSecs, TimeUnit.SECONDS);
  }

  /**
   * Method for fetching the firmware image once the header is validated.
   * <p>
   * The complexity of this method depends on the underlying platform.
   *
   * @param id    The ID of the command
   * @param imgId The ID of the image to obtain
   * @param img   An image wrapper that we can use to make decisions depending on characteristics of the image
   * @throws InvalidImageException if the image cannot be used
   */
  protected abstract void fetchFirmware(int id, String imgId, DeviceImageFile img) throws InvalidImageException;

  /**
   * Sends the status once when constructed, then again only when the whole percentage changes.
   */
  protected class DownloadProgressTracker {
    UpgradeStatusAdto status;
    final long length;
    long received;

    public DownloadProgressTracker(UpgradeStatusAdto status, long length) {
      this.status = status;
      this.length = length;
      logic.upgradeStatusUpdated(status);
    }

    public void bytesReceived(int n) {
      received += n;
      // For example, 1,500,000 of 2,000,000 bytes gives 75. Any bytes beyond length are capped at
      // 100. A length of 0 throws ArithmeticException.
      long percent_ = (received * 100) / length;
      int percent = percent_ > 100 ? 100 : (int) percent_;
      // Skipping unchanged values limits a download to at most 101 status updates.
      if (null == status.stepPercent || (status.stepPercent != percent)) {
        status.stepPercent = percent;
        logic.upgradeStatusUpdated(status);
      }
    }
  }

  /**
   * Once firmware has been received, the dock controller can reboot to commence the installation.
   *
   * @param id  The ID of the command
   * @param dir The local directory housing the extracted firmware files
   */
  protected void fetchFirmwareComplete(int id, Path dir) {
    logic.upgradeStatusUpdated(UpgradeStatusAdto.reboot());
    // The install is handed to waitForStatusSent rather than run here, so the reboot status is
    // sent before the upgrade starts.
    logic.waitForStatusSent(() -> upgradeFirmware(id, dir));
  }

  private void upgradeFirmware(int id, Path dir) {
    try {
      dockController.upgradeFirmware(dir);
    } catch (IOException | InterruptedException e) {
      LOG.error(e, "Request %s: Could not initiate upgrade: %s", id, e.getMessage());
      reportFirmwareUpgradeFailure(id, Optional.empty());
      return;
    }

    // Only cleared once the dock controller has accepted the directory; on error, the failure
    // report clears it instead.
    isUpgrading.set(false);
  }

  /**
   * Helper method that checks to see how an asynchronous firmware download operation concluded.
   * <p>
   * If successful then the caller can proceed with verification / installation.
   *
   * @param id      The ID of the command
   * @param imgFile The file being downloaded
   * @param result  The asynchronous result provided by the HttpClient
   * @return true if the download succeeded
   */
  protected boolean successfulDownload(int id, File imgFile, Result result) {
    // When this returns false the failure has already been reported, so the caller must not report
    // it again.
    Throwable failure = result.getFailure();
    if (failure != null) {
      LOG.error(failure, "Request %s: Could not download %s: %s", id, imgFile, failure.getMessage());
      reportFirmwareUpgradeFailure(id, Optional.empty());
      return false;
    }

    int status = result.getResponse().getStatus();
    if (status != 200) {
      LOG.error("Request %s: Could not download %s, status=%s", id, imgFile, status);
      reportFirmwareUpgradeFailure(id, Optional.empty());
      return false;
    }
    return true;
  }
}
