/*
 * Routes each polled external-agent command by target and reports its outcome to the agent logic
 * by command id. A command whose did matches the dock controller goes to a dock-controller
 * handler, any other command with a did goes to that device's controller, and a command with no
 * did goes to an untargeted handler. Outcomes come either straight from a handler or later from
 * device callbacks and executor tasks. The restarting flag is set by restart, configuration-write
 * and BAS-disable commands and by setRestartFlag, and it stops all later dock-controller commands.
 * Firmware upgrades go to a processor chosen once, at construction, from the dock controller's
 * upgrade scheme.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.dto.DockControllerSettingsAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.RateLimitAdto;
import com.albenex.pss.discovery.external_agent.dto.RfidReaderConfigAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.external_agent.firmware.DelegateHelpers;
import com.albenex.pss.discovery.external_agent.firmware.DockControllerFirmwareUpgradeController;
import com.albenex.pss.discovery.external_agent.firmware.DockPlatformFirmwareUpgradeController;
import com.albenex.pss.discovery.external_agent.firmware.FirmwareUpgradeCommandProcessor;
import com.albenex.pss.discovery.network.NetworkManager;
import com.albenex.pss.discovery.util.ObjectUtil;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;
import com.albenex.pss.discovery.util.jetty.CancellableOutputStreamContentProvider;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ExternalAgentCommandProcessor {
    private static final Log LOG = Log.makeLog();

    private final ExternalAgentLogicImpl logic;
    private final ScheduledExecutorService executor;
    private final IntelligentChargerBaseImpl dockController;
    private final DeviceManager deviceManager;
    private final ExternalAgentPollingClient client;
    private final FirmwareUpgradeCommandProcessor firmwareUpgrade;
    /**
     * Once true, doDockControllerCommand drops every later dock-controller command without
     * reporting any completion, and nothing in this class sets it back to false.
     */
    private boolean restarting;

    public ExternalAgentCommandProcessor(
            ExternalAgentLogicImpl logic,
            ScheduledExecutorService executor,
            IntelligentChargerBaseImpl dockController,
            DeviceManager deviceManager,
            ExternalAgentPollingClient client) {
        this.logic = logic;
        this.executor = executor;
        this.dockController = dockController;
        this.deviceManager = deviceManager;
        this.client = client;
        // Stays null for any upgrade scheme other than dock_controller or dock_platform. In that
        // case upgrade commands fail and getConnectedUpgradeStatus returns null.
        this.firmwareUpgrade = getFirmwareUpgrade(logic, executor, dockController, client);
    }

    /**
     * Dispatch received commands to the dock controller, device or untargeted handlers
     */
    public void commandsReceived(List<ExternalAgentCommandAdto> commands) {
        // A null list is ignored, so nothing is completed.
        if (commands == null) {
            return;
        }

        for (ExternalAgentCommandAdto command : commands) {
            // The dock-controller match is checked first, so the dock controller's own did never
            // reaches the device manager. A command with a null did fails this equals test and,
            // because of the next check, lands in doUntargetedCommand.
            if (dockController != null && dockController.getDid().equals(command.did)) {
                doDockControllerCommand(command);
            } else if (command.did != null) {
                doDeviceCommand(command);
            } else {
                doUntargetedCommand(command);
            }
        }
    }

    /**
     * synchronized makes dock-controller commands run one at a time, so a restart flagged by one
     * command is seen by the next before that command is handled.
     */
    private synchronized void doDockControllerCommand(final ExternalAgentCommandAdto command) {
        if (restarting) {
            // waiting for restart, just do nothing
            return;
        }
        switch (command.type) {
            case RESTART:
                doDockControllerRestart(command.id);
                break;
            case UPGRADE_FIRMWARE:
                doDockControllerUpgradeFirmware(command.id, command.upgradeImageId);
                break;
            case UPLOAD_LOGS:
                doDockControllerUploadLogs(command.id, command.url);
                break;
            case SET_DC_CONFIG:
                doSetDockControllerConfig(command.id, command.dcConfig);
                break;
            case SET_DC_BAS_CONFIG:
                doSetDockControllerBasBootstrapConfig(command.id, command.dcBasConfig);
                break;
            case DC_DISABLE_BAS:
                doDockControllerDisableBas(command.id);
                break;
            case SET_DC_SETTINGS:
                doSetDockControllerSettings(command.id, command.dcSettings);
                break;
            // Unknown types are still completed, as failed, so every accepted command id gets an
            // outcome.
            default:
                LOG.error("Received unrecognised DockController command");
                logic.commandComplete(command.id, false);
                break;
        }
    }

    private void doDeviceCommand(final ExternalAgentCommandAdto command) {
        final DeviceController controller = deviceManager.getDeviceByDid(command.did);
        // A did the device manager does not know is reported as a failed command instead of being
        // dropped.
        if (controller == null) {
            LOG.warn("Received command " + command.type + " for unrecognised device "
                    + command.did);
            logic.commandComplete(command.id, false);
            return;
        }
        switch (command.type) {
            case UPLOAD:
                // A missing offset is passed to getFile as 0.
                doUpload(command.id, controller, command.file,
                        command.offset == null ? 0 : command.offset,
                        command.url);
                break;
            case DELETE_FILE:
                doDelete(command.id, controller, command.file);
                break;
            case UNASSIGN:
                doUnassign(command.id, controller);
                break;
            case ASSIGN:
                doAssign(command.id, controller, command.metadata, command.touchAssigning);
                break;
            case DEVICE_IDLE:
                doIdle(command.id, controller);
                break;
            default:
                LOG.warn("Received unrecognised command for device " + command.did);
                logic.commandComplete(command.id, false);
                break;
        }
    }

    private void doUntargetedCommand(final ExternalAgentCommandAdto command) {
        switch (command.type) {
            case UPDATE_RFID_STATE:
                doRfid(command.id, command.rfidState);
                break;
            case RATE_LIMIT:
                doRateLimit(command.id, command.rate);
                break;
            case SET_RFID_CONFIG:
                doSetRfidConfig(command.id, command.rfidConfig);
                break;
            default:
                LOG.warn("Received unrecognised non-device command");
                logic.commandComplete(command.id, false);
                break;
        }
    }

    /**
     * Builds a callback that marks the given command id as failed, for the DeviceController
     * operations below.
     */
    private DeviceController.OnError onError(final int id) {
        return new DeviceController.OnError() {
            @Override
            public void onError() {
                logic.commandComplete(id, false);
            }
        };
    }

    /**
     * Builds a callback that marks the given command id as successful.
     */
    private DeviceController.OnComplete onComplete(final int id) {
        return new DeviceController.OnComplete() {
            @Override
            public void onComplete() {
                logic.commandComplete(id, true);
            }
        };
    }

    /**
     * The flag is set first and success is reported before reboot() is called. Commands arriving
     * meanwhile are therefore ignored, and the outcome is recorded while the process is still
     * running.
     */
    private void doDockControllerRestart(final int id) {
        restarting = true;
        logic.commandComplete(id, true);
        dockController.reboot();
    }

    private void doSetDockControllerConfig(final int id, DockControllerConfiguration config) {
        // The incoming config is merged with the dock controller's current config before being
        // written.
        config.mergeWithExistingConfig(dockController.getConfig());
        if (dockController.writeConfiguration(config)) {
            restarting = true;
            logic.commandComplete(id, true);
            // The reboot runs 3 seconds later on the executor, so this method returns right after
            // reporting success. A failed write leaves restarting unchanged.
            executor.schedule(new Runnable() {
                public void run() {
                    dockController.reboot();
                }
            }, 3, TimeUnit.SECONDS);
        } else {
            logic.commandComplete(id, false);
        }
    }

    void doSetDockControllerBasBootstrapConfig(int id, DockControllerBasConfiguration config) {
        // Filled in only if writeBasBootstrapConfiguration sets it. When the config is unchanged
        // it stays null.
        AtomicReference<DockControllerBasState> basState = new AtomicReference<>();
        // Only update if it has changed
        if (!ObjectUtil.areEqual(dockController.getBasBootstrapConfig(), config)) {
            if (dockController.writeBasBootstrapConfiguration(basState, config)) {
                restarting = true;
                logic.commandComplete(id, true);
                LOG.info("RTA Bootstrap configuration updated. Restarting");
                executor.schedule(dockController::restart, 5, TimeUnit.SECONDS);
            } else {
                logic.commandComplete(id, false);
            }
        } else {
            logic.commandComplete(id, true);
        }
        // Runs for every path. Unless the write reported Incompatible, the BAS state becomes
        // NotConfigured, including the unchanged-config path, where basState is null.
        if (basState.get() != DockControllerBasState.Incompatible) {
            dockController.updateBasState(DockControllerBasState.NotConfigured, false);
        }
    }

    void doDockControllerDisableBas(int id) {
        // Teardown and a restart 5 seconds later happen only when a bootstrap config or a BAS
        // configuration exists. Active BAS is deactivated before its files are removed.
        if (dockController.hasBasBootstrapConfig() || dockController.hasBasConfiguration()) {
            restarting = true;
            LOG.info("Disabling RTA. Removing keys. Restarting");
            if (dockController.isBasActive()) {
                dockController.deactivateBas();
            }
            dockController.removeBasConfigurationFiles();
            executor.schedule(dockController::restart, 5, TimeUnit.SECONDS);
        } else {
            LOG.info("Received RTA disable message. RTA already disabled.");
        }
        // Success and the Disabled state are reported whether or not anything was removed, so
        // repeating the command is harmless.
        logic.commandComplete(id, true);
        dockController.updateBasState(DockControllerBasState.Disabled, false);
    }

    void doSetDockControllerSettings(int id, DockControllerSettingsAdto settings) {
        // The settings are applied and the command is always reported as successful.
        dockController.updateSettings(settings);
        logic.commandComplete(id, true);
    }

    private void doDockControllerUploadLogs(final int id, final String url) {
        LOG.info("Uploading log files: %s", url);
        // Runs on the executor so that writing logs does not block command dispatch. The upload is
        // started with the content provider, and the logs are then written into its output stream.
        executor.execute(new Runnable() {
            public void run() {
                // try-with-resources closes the provider after the logs are written.
                try (CancellableOutputStreamContentProvider oscp = new CancellableOutputStreamContentProvider()) {

                    client.upload(id, dockController.getDid(), oscp, url);
                    dockController.writeLogsToOutputStream(oscp.getOutputStream());

                } catch (IOException e) {
                    // Only an IOException is reported here, as a failure. A successful upload is
                    // not completed in this method.
                    LOG.error(e);
                    logic.commandComplete(id, false);
                }
            }
        });
    }

    /**
     * Chooses the upgrade processor from the dock controller's scheme. Both concrete processors
     * get the same collaborators and default helpers.
     */
    private static FirmwareUpgradeCommandProcessor getFirmwareUpgrade(
            ExternalAgentLogicImpl logic,
            ScheduledExecutorService executor,
            IntelligentChargerBaseImpl dockController,
            ExternalAgentPollingClient client
    ) {
        switch (dockController.getUpgradeScheme()) {
        case dock_controller:
            return new DockControllerFirmwareUpgradeController(logic, client, executor, dockController,
                    DelegateHelpers.defaultHelpers());
        case dock_platform:
            return new DockPlatformFirmwareUpgradeController(logic, client, executor, dockController,
                    DelegateHelpers.defaultHelpers());
        default:
            return null;
        }
    }

    public UpgradeStatusAdto getConnectedUpgradeStatus() {
        // Null when no upgrade processor exists for this dock controller's scheme.
        return (firmwareUpgrade == null) ? null : firmwareUpgrade.getConnectedUpgradeStatus();
    }

    private void doDockControllerUpgradeFirmware(final int id, String upgradeImageId) {
        // Without an upgrade processor, the command is completed as failed. Otherwise the
        // processor owns reporting the outcome.
        if (firmwareUpgrade == null) {
            LOG.error("Upgrade unsupported");
            logic.commandComplete(id, false);
        } else {
            firmwareUpgrade.doDockControllerUpgrade(id, upgradeImageId);
        }
    }

    private void doUpload(final int id,
                          final DeviceController controller,
                          final String file,
                          final long offset,
                          final String url) {
        // Errors from getFile complete the command as failed through onError. Once content is
        // ready, the upload is handed to the polling client.
        controller.getFile(file, offset, null, new DeviceController.OnUploadStarted() {
            public void onUploadStarted(CancellableContentProvider content) {
                try {
                    client.upload(id, controller.getDid(), content, url);
                } catch (IOException e) {
                    // If the upload cannot start, the content is cancelled so the device stops
                    // producing it. This path only logs and does not complete the command.
                    content.cancel();
                    LOG.error("failed to start upload for %s", controller.getDid());
                }
            }
        }, onError(id));
    }

    private void doDelete(final int id, final DeviceController controller, final String file) {
        controller.deleteFile(file, new DeviceController.OnComplete() {
            @Override
            public void onComplete() {
                // The logic is told which file was deleted before success is reported.
                logic.filesDeleted(controller, Collections.singletonList(file));
                logic.commandComplete(id, true);
            }
        }, onError(id));
    }

    private void doAssign(
        final int id,
        final DeviceController controller,
        ExternalAgentDeviceMetadataAdto metadata,
        Boolean shouldAdvertise
    ) {
        // A null touchAssigning is treated as false, so the device is assigned without
        // advertising.
        boolean advertise = (shouldAdvertise == null) ? false : shouldAdvertise;
        controller.assign(metadata, advertise, onComplete(id), onError(id));
    }

    private void doUnassign(final int id, final DeviceController controller) {
        controller.unassign(onComplete(id), onError(id));
    }

    private void doIdle(final int id, final DeviceController controller) {
        // Only a completion callback is passed, so this method never reports a failure.
        controller.idle(onComplete(id));
    }

    private void doRfid(final int id, ExternalAgentCommandAdto.RfidState rfidState) {
        // The boolean returned by rfidCommand becomes the command's outcome.
        logic.commandComplete(id, logic.rfidCommand(rfidState));
    }

    private void doRateLimit(final int id, RateLimitAdto rate) {
        // Limiting applies only when enable is set and kilobits is present. For example,
        // enable=true with kilobits=null takes the reset branch. Either way, success is reported.
        if (rate.enable && rate.kilobits != null) {
            NetworkManager.limitBandwidth(rate.kilobits);
        } else {
            NetworkManager.reset();
        }
        logic.commandComplete(id, true);
    }

    private void doSetRfidConfig(final int id, RfidReaderConfigAdto rfidConfig) {
        // The outcome is the boolean returned by rfidSetConfig, called with true as its second
        // argument.
        logic.commandComplete(id, logic.rfidSetConfig(rfidConfig, true));
    }

    /**
     * Lets other callers block further dock-controller commands just as a restart command does.
     */
    public void setRestartFlag() {
        restarting = true;
    }

}
