/*
 * Connects the agent's local device and RFID events to a remote API through polling clients. The
 * DeviceManager reports devices connecting, disconnecting and charging to this class. Each event
 * updates the status manager, and sendStatusUpdate then posts the queued changes, with only one
 * post outstanding at a time; statusReceived clears that and sends whatever queued meanwhile. On
 * connected it fetches commands, rebuilds a full status snapshot from every currently known
 * device, starts a periodic time sync and, unless BAS mode is active, enables the RFID reader. Tag
 * scans go to the BAS logic or the main client depending on basActive, and the RFID controller and
 * config are guarded by synchronizing on this instance.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.agentComms.AgentCommsManager;
import com.albenex.pss.discovery.bas.BasStatusListener;
import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDeviceMode;
import com.albenex.pss.discovery.discovery.Discovery;
import com.albenex.pss.discovery.external_agent.dto.ErrorAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.external_agent.dto.RfidReaderConfigAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.external_agent.rfid.RfidReaderController;
import com.albenex.pss.discovery.external_agent.rfid.RfidReaderControllerListener;
import com.albenex.pss.discovery.external_agent.rfid.UsbDeviceServer;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pss.org.eclipse.jetty.client.HttpClient;

public class ExternalAgentLogicImpl implements ExternalAgentLogic, DevicesListener, RfidReaderControllerListener, BasStatusListener {
    private static final Log LOG = Log.makeLog();
    /**
     * Interpreted in seconds by the scheduling call in connected, so the time and time-zone fetch
     * repeats 120 s after each run finishes.
     */
    private static final long TIME_SYNC_INTERVAL = 120;
    private static final boolean SPEED_TEST = false;

    private String agentId;
    private AgentConfiguration configuration;
    private IntelligentChargerBaseImpl dockController;
    private DeviceManager deviceManager;
    private HttpClient httpClient;

    private ExternalAgentStatusManager statusManager;

    protected ExternalAgentPollingClient client;
    protected ExternalAgentPollingClient basClient;
    protected ExternalAgentCommandProcessor commandProcessor;

    /**
     * True from the moment a status post starts until statusReceived or connected clears it; it
     * blocks overlapping posts and tells checkStatusSentListeners whether waiters must keep
     * waiting.
     */
    private boolean updateInProgress = false;
    private Discovery discoveryRequester;
    private ScheduledExecutorService executor;
    /**
     * Maps a key fingerprint to the key the client returned; entries are only added, in the
     * requestKey callback, and this class never removes them.
     */
    private Map<String, KeyAdto> keyCache = new HashMap<>();

    /**
     * Non-null while the periodic time sync is scheduled; connected checks it and disconnected
     * cancels it and sets it back to null.
     */
    private ScheduledFuture<?> clockSyncTask;
    private UsbDeviceServer usbDeviceServer;
    private RfidReaderController rfidController;
    private RfidReaderConfigAdto rfidConfig;
    private List<AgentListener> listeners = new ArrayList<>();
    private List<StatusSentCallback> statusSentListeners = new ArrayList<>();
    private AgentCommsManager agentCommsManager;
    /**
     * Set and cleared only by basActivated and basDeactivated; basRfidScanningDisabled matters
     * only while this is true and is reset to false on both transitions.
     */
    private boolean basActive;
    private boolean basRfidScanningDisabled;
    private boolean basSupported;

    public ExternalAgentLogicImpl(String agentId, AgentConfiguration configuration, IntelligentChargerBaseImpl dockController,
                                  DeviceManager deviceManager, HttpClient httpClient, ContextHttpClient bulkHttpClient, ScheduledExecutorService executor, Watchdog watchdog,
                                  boolean agentCommsManagerEnabled) {
        // Passes null for the status manager, client and command processor so the other
        // constructor builds default instances of all three.
        this(agentId, configuration, dockController, deviceManager, httpClient, bulkHttpClient, executor, watchdog, agentCommsManagerEnabled, null, null, null);
    }

    /**
     * Any null collaborator is replaced by a default; the client must be settled before the
     * command processor because the processor receives this.client, not the raw argument.
     */
    ExternalAgentLogicImpl(String agentId, AgentConfiguration configuration, IntelligentChargerBaseImpl dockController,
                           DeviceManager deviceManager, HttpClient httpClient, ContextHttpClient bulkHttpClient, ScheduledExecutorService executor, Watchdog watchdog,
                           boolean agentCommsManagerEnabled, ExternalAgentStatusManager statusManager,
                           ExternalAgentPollingClient client, ExternalAgentCommandProcessor commandProcessor) {
        this.agentId = agentId;
        this.configuration = configuration;
        this.dockController = dockController;
        this.deviceManager = deviceManager;
        this.deviceManager.addListener(this);
        this.httpClient = httpClient;

        this.statusManager = statusManager != null?statusManager:new ExternalAgentStatusManager(this);
        // The main client gets the configured API URL and feed strategy and has this instance as
        // its first argument; unlike the BAS client it also receives the bulk HTTP client.
        this.client = client != null?client:new ExternalAgentPollingClient(this, httpClient, bulkHttpClient, executor, watchdog,
                null, configuration.getApiUrl(), true, configuration.getApiAgentFeedStrategy());
        this.commandProcessor = commandProcessor != null?commandProcessor:new ExternalAgentCommandProcessor(this, executor, dockController, deviceManager, this.client);
        this.executor = executor;
        // An empty config is held until rfidSetConfig replaces it, and is what rfidDeviceConnected
        // applies to a reader that connects first.
        this.rfidConfig = new RfidReaderConfigAdto();
        usbDeviceServer = new UsbDeviceServer(executor, this);
        if (agentCommsManagerEnabled) {
            // Left null when disabled, which is why stop checks it before stopping.
            agentCommsManager = new AgentCommsManager(this, bulkHttpClient, executor, configuration);
        }
    }

    /**
     * Must run before basLogin, which calls login on basClient and would throw a
     * NullPointerException while it is still null; this client has the "rta" argument and no bulk
     * client.
     */
    public void initBasClient(HttpClient httpClient, Watchdog watchdog) {
        this.basClient = new ExternalAgentPollingClient(this, httpClient, null, executor,
                watchdog, "rta", configuration.getApiUrl(), false, configuration.getApiAgentFeedStrategy());
    }

    public void stop() {
        if (agentCommsManager != null) {
            this.agentCommsManager.stop();
        }
        this.usbDeviceServer.shutdown();
    }

    public KeyAdto getBasestationKey() {
        return configuration.getBasestationKey();
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public IntelligentChargerBase getDockController() { return dockController; }

    /**
     * Chains two asynchronous reads: list the files (with rescan forwarded), then read metadata,
     * and only inside the metadata callback record the device as CONNECTED with files, metadata
     * and battery status and send one update.
     */
    private void getInitialDeviceState(DeviceController controller, boolean rescan) {
        controller.listFiles(rescan, new DeviceController.OnFiles() {
            @Override
            public void onFiles(final List<ExternalAgentFileAdto> files) {
                controller.readMetadata(new DeviceController.OnMetadata() {
                    @Override
                    public void onMetadata(final ExternalAgentDeviceMetadataAdto metadata) {
                        statusManager.updateDeviceStatus(controller.getDevice(), ExternalAgentDeviceStatus.CONNECTED, null,
                                metadata, files, null, controller.getBatteryStatus());
                        sendStatusUpdate();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the whole status after a connection so the server gets a complete snapshot: the
     * dock first, then every managed controller (reported later through getInitialDeviceState),
     * every PSS device and every dcAgentComms device.
     */
    private void resetStatusManager() {
        statusManager.reset();
        statusManager.updateDockStatus(dockController, commandProcessor.getConnectedUpgradeStatus());
        //Update status for connected controllers
        for (DeviceController controller : deviceManager.getConnectedDevices()) {
            getInitialDeviceState(controller, false);
        }
        for (PssDevice device : deviceManager.getPssDevices()) {
            statusManager.updateDeviceStatus(new Device(device), ExternalAgentDeviceStatus.CONNECTED, null);
        }
        for (Device device : deviceManager.getDcAgentCommsDevices()) {
            statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.CONNECTED, null);
        }
        // Sends what was recorded synchronously; managed controllers join later, each sending its
        // own update once its metadata arrives.
        sendStatusUpdate();
    }

    @Override
    public void deviceConnected(Device device) {
        // dcAgentComms devices are registered with the device manager so resetStatusManager can
        // list them again after a reconnection.
        if (device.getType() == Device.DeviceType.dcAgentComms) {
            deviceManager.addDcAgentCommsDevice(device);
        }
        // Devices without a device manager are reported at once; the others are looked up by did
        // and read asynchronously with a forced rescan.
        if (!device.hasDeviceManager()) {
            statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.CONNECTED, null);
            sendStatusUpdate();
        } else {
            getInitialDeviceState(deviceManager.getDeviceByDid(device.getDid()), true);
        }
    }

    @Override
    public void chargeStatusUpdated(Device device, BatteryStatus status) {
        statusManager.updateDeviceStatus(device, null, null, null, null, null, status);
        sendStatusUpdate();
    }

    @Override
    public void deviceDisconnected(Device device, ExternalAgentDeviceStatusChangeReason reason) {
        if (device.getType() == Device.DeviceType.dcAgentComms) {
            deviceManager.removeDcAgentCommsDevice(device);
        }
        // The dock is notified whenever the device manager reports no PSS devices left, for any
        // type of device disconnecting.
        if (dockController != null && deviceManager.noPssDevices()) {
            dockController.lastPssDeviceDisconnected();
        }
        statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.DISCONNECTED, reason);
        sendStatusUpdate();
    }

    @Override
    public void discoveryResponseUpdated(Device device) {
        // Only PSS devices in legacy mode alert the dock, before the discovery change is recorded
        // and sent.
        if (dockController != null && device.getType() == Device.DeviceType.pss && device.getPssDevice().getMode() == PssDeviceMode.legacy) {
            dockController.legacyDeviceDetected();
        }
        statusManager.updateDeviceStatus(device, null, null);
        sendStatusUpdate();
    }

    public void filesDeleted(DeviceController device, List<String> deletedFiles) {
        statusManager.updateDeviceStatus(device.getDevice(), null, null, null, null, deletedFiles, null);
        sendStatusUpdate();
    }

    public void upgradeStatusUpdated(UpgradeStatusAdto upgradeStatus) {
        statusManager.updateDockStatus(dockController, upgradeStatus);
        sendStatusUpdate();
    }

    /**
     * Records the command result in the status manager and pushes it; the two-argument overload
     * passes a null error.
     */
    public void commandComplete(int id, boolean success, ErrorAdto error) {
        statusManager.commandComplete(id, success, error);
        sendStatusUpdate();
    }

    @Override
    public void commandComplete(int id, boolean success) {
        commandComplete(id, success, null);
    }

    public void testConnection() {
    }

    public void login() {
        this.client.login();
    }

    public void basLogin() {
        this.basClient.login(true);
    }

    public void startRfid() throws IOException {
        usbDeviceServer.start();
    }

    public void sendStatusUpdate() {
        // Three gates: no post already outstanding, the main client connected, and something
        // queued; otherwise the changes stay queued for statusReceived or the next event.
        if (!updateInProgress && client.isConnected() && statusManager.updatesQueued()) {
            // Set before posting so calls made while the post is outstanding return without
            // posting, leaving their changes queued.
            updateInProgress = true;
            ExternalAgentStatusAdto updates = null;
            try {
                // If building the batch throws, the error is logged, updates stays null and that
                // null is what postStatus receives.
                updates = statusManager.getAvailableUpdates();
            } catch(Throwable t) {
                LOG.error(t, "Error getting available updates");
            }

            client.postStatus(updates);
        }
    }

    /**
     * The callback runs immediately when no post is outstanding or the client is disconnected;
     * otherwise it waits for statusReceived, connectionFailed or disconnected to release it.
     */
    public void waitForStatusSent(StatusSentCallback callback) {
        this.statusSentListeners.add(callback);
        checkStatusSentListeners();
    }

    /**
     * Drains the whole list from the head, so callbacks run once each in registration order and
     * are then forgotten.
     */
    private void checkStatusSentListeners() {
        if (!client.isConnected() || !updateInProgress) {
            while(!statusSentListeners.isEmpty()) {
                statusSentListeners.remove(0).onStatusSentOrConnectionLost();
            }
        }
    }

    public void addListener(AgentListener listener) {
        listeners.add(listener);
    }

    private void fireConnected() {
        for(AgentListener listener : listeners) {
            listener.agentConnected();
        }
    }

    private void fireConnectionFailed() {
        for(AgentListener listener : listeners) {
            listener.agentConnectionFailed();
        }
    }

    private void fireDisconnected() {
        for(AgentListener listener : listeners) {
            listener.agentDisconnected();
        }
    }

    @Override
    public void connected() {
        // Commands are requested first; updateInProgress is cleared so a post left outstanding
        // before this connection does not block the snapshot sent by resetStatusManager.
        client.getCommands();
        updateInProgress = false;
        resetStatusManager();

        // Guards against scheduling a second sync task when connected runs again without
        // disconnected in between; the first run starts with no delay.
        if (clockSyncTask == null) {
            clockSyncTask = executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    client.syncTime();
                    client.getTimeZone();
                }
            }, 0, TIME_SYNC_INTERVAL, TimeUnit.SECONDS); //Sync time every two minutes.
        }

        // With BAS active on connection, BAS mode is switched off and the reader is not enabled in
        // this branch.
        if(dockController.isBasActive()) {
            dockController.disableBasMode();

        } else {
            // Only enable RFID reader if BAS mode is not active
            enableRfid();
        }

        fireConnected();
    }

    @Override
    public void connectionFailed() {
        // Releases status waiters when the client reports it is not connected, so they are not
        // left waiting on a post that cannot be acknowledged.
        checkStatusSentListeners();
        fireConnectionFailed();

    }

    @Override
    public void disconnected() {
        // cancel(true) may interrupt a sync in progress; nulling the field lets the next connected
        // schedule a fresh task.
        if (clockSyncTask != null) {
            clockSyncTask.cancel(true);
            clockSyncTask = null;
        }
        synchronized(this) {
            // The reader stays enabled while BAS is active, because scans then go to the BAS logic
            // rather than the server.
            if (rfidController != null && !basActive) {
                LOG.info("Disabling rfid reader");
                rfidController.enableDevice(false);
            }
        }
        checkStatusSentListeners();
        fireDisconnected();
    }

    @Override
    public void statusReceived() {
        // Acknowledges the previous post; if more changes queued meanwhile, sendStatusUpdate sets
        // the flag again, so waiters are released only once nothing remains to send.
        updateInProgress = false;
        if (statusManager.updatesQueued()) {
            sendStatusUpdate();
        }
        checkStatusSentListeners();
    }

    @Override
    public void commandsReceived(FeedEventAdto event) {
        // Only the command list from the feed event is passed on.
        commandProcessor.commandsReceived(event.agentCommands);
    }

    public Discovery getDiscoveryRequester() {
        return discoveryRequester;
    }

    @Override
    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    @Override
    public BasStatusListener getBasStatusListener() {
        return this;
    }

    /**
     * A cache hit calls back synchronously; a miss asks the client and caches the key when it
     * arrives, so requests for one fingerprint made before the first answer each reach the client.
     */
    public void requestKey(final String fingerprint, final ExternalAgentPollingClient.RequestKeyCallback callback, final String did) {
        final KeyAdto key = keyCache.get(fingerprint);
        if (key == null) {
            client.requestKey(fingerprint, new ExternalAgentPollingClient.RequestKeyCallback() {
                @Override
                public void onKeyRetrieved(KeyAdto key) {
                    keyCache.put(fingerprint, key);
                    callback.onKeyRetrieved(key);
                }
            }, did);
        } else {
            callback.onKeyRetrieved(key);
        }
    }

    /**
     * Default keys are passed straight through and not stored in keyCache.
     */
    public void requestDefaultKey(ExternalAgentPollingClient.RequestKeyCallback callback, final String did) {
        client.requestDefaultKey(callback, did);
    }

    public void createFieldTrip(String did, ExternalAgentPollingClient.CreateFieldTripCallback callback) {
        client.createFieldTrip(did, callback);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Invoked once per registration, after the outstanding status post is acknowledged or when the
     * client is found disconnected.
     */
    public interface StatusSentCallback {
        void onStatusSentOrConnectionLost();
    }

    /**
     * REMOVED and RETURNED both put the reader back to awaiting a tag; with no reader connected
     * the command is ignored, yet true is still returned.
     */
    public synchronized boolean rfidCommand(ExternalAgentCommandAdto.RfidState state) {
        LOG.info("received RFID command " + state.toString());
        if (rfidController != null) {
            switch (state) {
                case FAIL:
                    rfidController.failure();
                    break;
                case REMOVED:
                case RETURNED:
                    rfidController.awaitTag();
                    break;
                case SUCCESS:
                    rfidController.success();
                    break;
            }
        }

        return true;
    }

    /**
     * An invalid mode/key combination returns false and keeps the current config; otherwise the
     * masks are sanitized on the caller's object, which becomes the stored config and goes to any
     * connected reader and, if requested, to the dock's file.
     */
    public synchronized boolean rfidSetConfig(RfidReaderConfigAdto rfidConfig, boolean writeToFile) {
        if (!RfidReaderController.validateConfig(rfidConfig.mode, rfidConfig.key)) {
            LOG.warn("RFID settings are incorrect. check mode/key");
            return false;
        }
        rfidConfig.lowFrequencyMask = RfidReaderController.sanitizeTagTypeMask(rfidConfig.lowFrequencyMask);
        rfidConfig.highFrequencyMask = RfidReaderController.sanitizeTagTypeMask(rfidConfig.highFrequencyMask);
        this.rfidConfig = rfidConfig;
        if (rfidController != null) {
            rfidController.setConfig(this.rfidConfig);
        }
        if (writeToFile && dockController != null) {
            dockController.writeRfidConfiguration(rfidConfig);
        }
        return true;
    }

    @Override
    public synchronized void rfidDeviceConnected(RfidReaderController controller) {
        if (rfidController != null) {
            LOG.warn("Second RFID controller connected, disabling first controller.");
            rfidController.enableDevice(false);
        }
        rfidController = controller;
        rfidController.enableDevice(client.isLoggedIn() || basActive);
        rfidController.setConfig(rfidConfig);
    }

    @Override
    public void rfidDeviceTagDiscovered(String input, TouchAssignInitiator touchAssignInitiator) {
        if (basActive) {
            if (basRfidScanningDisabled) {
                touchAssignInitiator.notifyFailed();
            } else {
                dockController.getBasLogic().touchAssignScan(input, touchAssignInitiator);
            }
        } else {
            client.touchAssignScan(input);
        }

    }

    @Override
    public synchronized void rfidDeviceDisconnected(RfidReaderController controller) {
        if (controller == rfidController) {
            rfidController = null;
        } else {
            LOG.warn("Old RFID controller disconnected.");
        }
    }

    public boolean wasLoginAttempted() {
        return client.wasLoginAttempted();
    }

    public Long getDeviceConnectedTime(String did) {
        return statusManager.getDeviceConnectedTime(did);
    }

    public ExternalAgentPollingClient getClient() {
        return client;
    }

    @Override
    public ExternalAgentPollingClient getBasClient() {
        return basClient;
    }

    @Override
    public void basActivated() {
        // Activation re-allows scanning and enables any connected reader, since BAS handles scans
        // locally.
        basActive = true;
        basRfidScanningDisabled = false;
        enableRfid();
    }

    @Override
    public void basDeactivated() {
        // Deactivation leaves the reader as it is and pushes any status changes queued meanwhile.
        basActive = false;
        basRfidScanningDisabled = false;
        sendStatusUpdate();

    }

    @Override
    public boolean isBasSupported() {
        return basSupported;
    }

    @Override
    public void setBasSupported(boolean basSupported) {
        this.basSupported = basSupported;
    }

    @Override
    public int getMaxConnectTimeSecs() {
        return this.dockController.getMaxConnectTimeSecs();
    }

    @Override
    public boolean shouldClientLogConnectionErrors() {
        return !basActive;  // Connection errors are only logged while BAS mode is inactive
    }

    /**
     * Does nothing when no reader is connected; the next rfidDeviceConnected decides enablement
     * itself.
     */
    public synchronized void enableRfid() {
        if (rfidController != null) {
            LOG.info("Enabling rfid reader");
            rfidController.enableDevice(true);
        }
    }

    /**
     * Ignored while BAS is inactive, and BAS activation or deactivation resets the flag to false,
     * so a disable lasts only within one BAS session.
     */
    public void setRfidScanningEnabled(boolean enabled) {
        if (basActive) {
            this.basRfidScanningDisabled = !enabled;
        }
    }

    public void setRestartFlag() {
        commandProcessor.setRestartFlag();
    }
}
