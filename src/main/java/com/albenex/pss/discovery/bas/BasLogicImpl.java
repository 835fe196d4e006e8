/*
 * Implements BasLogic by delegating to the IntelligentChargerBaseImpl, the ExternalAgentLogicImpl,
 * and a BasSync created in init(). init() must run first: it creates the single-thread sync
 * executor and the BasSync, and completes the started latch that isJarAndConfigReady waits on. The
 * agent Logic is created by reflection from the system class loader, which loadJar extends with
 * the downloaded jar, so loadJar has to succeed before initAgentLogic. The delegating methods read
 * agentLogic into a local variable once, so a concurrent stop() that nulls the field cannot cause
 * a null dereference between the check and the call.
 */
package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;
import com.albenex.pss.discovery.bas.sync.BasSync;
import com.albenex.pss.discovery.bas.sync.Configuration;
import com.albenex.pss.discovery.device.PssDevicesUpdateAdto;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.util.BasOsUtil;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.discovery.util.LatchedFuture;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BasLogicImpl implements BasLogic {
    private static final Log LOG = Log.makeLog();

    private final IntelligentChargerBaseImpl icb;
    private final ExternalAgentLogicImpl externalAgentLogic;
    private ScheduledExecutorService syncExecutor;
    private BasSync basSync;
    private Configuration basConfig;
    /**
     * Set only by a successful loadJar and never cleared.
     */
    private boolean deviceConfigJarLoaded;
    private Logic agentLogic;
    private final JavaAgentController javaAgentController;
    private final int webServerPort;
    /**
     * Completed by init() whether or not the sync started.
     */
    private final LatchedFuture<Boolean> started = new LatchedFuture<>();

    public BasLogicImpl(IntelligentChargerBaseImpl icb, ExternalAgentLogicImpl externalAgentLogic,
                    JavaAgentController javaAgentController, int webServerPort) {
        this.icb = icb;
        this.externalAgentLogic = externalAgentLogic;
        this.javaAgentController = javaAgentController;
        this.webServerPort = webServerPort;
    }

    @Override
    public void init() {
        syncExecutor = ThreadUtil.newSingleThreadScheduledExecutor("bas-sync", 0, true, false);
        basSync = BasSync.createDefault(this, syncExecutor);
        try {
            //fails with ClassCastException if the system class loader is not a BasClassLoader
            final BasClassLoader cl = (BasClassLoader) ClassLoader.getSystemClassLoader();
            basSync.init();
        } catch (ClassCastException cce) {
            LOG.error(cce, "Class loader may be incorrectly configured.");
        } catch (Throwable t) {
            LOG.error(t, "Error starting RTA sync");
        }
        // Completed even after a failure, so callers of isJarAndConfigReady are released at once
        // rather than waiting out their 60-second timeout.
        started.set(true);
    }

    @Override
    public void shutdown() {
        // The executor is stopped before the sync; nulling both fields turns a second shutdown()
        // into a no-op.
        if (syncExecutor != null) {
            syncExecutor.shutdownNow();
            syncExecutor = null;
        }
        if (basSync != null) {
            basSync.shutdown();
            basSync = null;
        }
    }

    @Override
    public Configuration getConfig() {
        return basConfig;
    }

    @Override
    public void updateConfig(Configuration configuration) {
        basConfig = configuration;
    }

    @Override
    public boolean isDeviceConfigJarLoaded() {
        return deviceConfigJarLoaded;
    }

    /*
       returns true if jar and config are both present, else false.
       Waits up to 60 seconds for init to finish first.
     */
    @Override
    public boolean isJarAndConfigReady() {
        if (!started.isDone()) {
            try {
                // A timeout or interruption is swallowed, and the readiness check below runs
                // anyway.
                started.get(60, TimeUnit.SECONDS);
            } catch (Throwable ignore) {

            }
        }
        return isDeviceConfigJarLoaded() && basSync.isReady();
    }

    @Override
    public void restartWithNewJar() {
        icb.restart();
    }

    @Override
    public boolean loadJar(Path jarPath) {
        try {
            // A null path returns false without logging.
            if (jarPath == null) return false;
            LOG.info("Attaching RTA jar");
            ((BasClassLoader) ClassLoader.getSystemClassLoader()).add(jarPath.toUri().toURL());
            deviceConfigJarLoaded = true;
            return true;
        } catch (Throwable t) {
            LOG.error(t, "There was an error attaching the RTA jar");
            return false;
        }
    }

    @Override
    public ExternalAgentPollingClient newHttpClient() {
        return externalAgentLogic.getBasClient();
    }


    @Override
    public Path newTempFilePath(String ...suffix) {
        // A random UUID followed by the joined suffixes, e.g. suffixes ".jar" and ".tmp" give
        // "<uuid>.jar.tmp"; with no suffix the name is the bare UUID.
        final String name = UUID.randomUUID()+String.join("", suffix);
        final Path downloadPath = BasOsUtil.getDownloadPath();
        if (!Files.exists(downloadPath)) {
            try {
                Files.createDirectories(downloadPath);
            } catch (IOException e) {
                // Only warned about: the path is still returned, so a write to it fails later at
                // the caller.
                LOG.warn(e, "Error creating temp dir: %s", e.getMessage());
            }
        }
        return downloadPath.resolve(name);
    }


    public Logic logic() {
        return agentLogic;
    }

    @Override
    public void initAgentLogic(Watchdog watchdog) {
        // A failure to create the instance propagates as a RuntimeException, because it happens
        // outside the try. An exception from start() is only logged, and agentLogic keeps the
        // instance.
        agentLogic = getAgentLogicInstance(watchdog);
        try {
            agentLogic.start();
        } catch (Exception e) {
            LOG.error(e, "Error starting agent logic");
        }
    }

    Logic getAgentLogicInstance(Watchdog watchdog) {
        try {
            LOG.info("Instantiating agent logic");

            // This class exists only once loadJar has attached the jar that contains it.
            final Class<?> agentLogicClass = ClassLoader.getSystemClassLoader()
                    .loadClass("com.albenex.pss.javaagent.AgentLogicImpl");

            // The class must declare a public constructor with exactly these parameter types; a
            // mismatch throws NoSuchMethodException, which is wrapped below.
            Constructor<?> ctor = agentLogicClass.getConstructor(BasLogic.class, ExternalAgentLogic.class, Watchdog.class,
                    JavaAgentController.class, int.class, String.class);
            return (Logic) ctor.newInstance(this, externalAgentLogic, watchdog, javaAgentController,
                    webServerPort, PlatformUtil.additionalResources());

        } catch (Throwable e) {
            // The cause is not logged here; it travels in the RuntimeException.
            LOG.error("Failed to instantiate agent logic.");
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isActive() {
        final Logic logic = agentLogic;
        return logic != null && logic.isActive();
    }

    @Override
    public boolean isReady() {
        final Logic logic = agentLogic;
        return logic != null && logic.isReady();
    }

    @Override
    public void activate() {
        final Logic logic = agentLogic;
        if (logic != null) {
            logic.activate();
        }
    }


    @Override
    public void deactivate() {
        final Logic logic = agentLogic;
        if (logic != null) {
            logic.deactivate();
        }
    }

    @Override
    public void touchAssignScan(String deviceId, TouchAssignInitiator touchAssignInitiator) {
        final Logic logic = agentLogic;
        if (logic != null) {
            logic.touchAssignScan(deviceId, touchAssignInitiator);
        }
    }

    @Override
    public void updateState(DockControllerBasState basState) {
        icb.updateBasState(basState, false);
    }

    @Override
    public DockControllerBasState getState() {
        return icb.getBasState();
    }

    @Override
    public int getDownloadChunkDelayMs() {
        return icb.getDockControllerSettings().basDownloadChunkDelayMs;
    }

    @Override
    public int getMaxDownloadChunkSize() {
        return icb.getDockControllerSettings().basMaxDownloadChunkSize;
    }

    @Override
    public InputStream getEncryptedInputStream(Path path) throws Throwable{
        return icb.getKeyGenEncryptedInputStream(path);
    }

    @Override
    public OutputStream getEncryptedOutputStream(Path path) throws Throwable{
        return icb.getKeyGenEncryptedOutputStream(path);
    }

    @Override
    public void deleteData() {
        // This and the two stream methods below need init() to have created basSync.
        basSync.deleteData();
    }

    @Override
    public InputStream getInputStreamForType(DataType dataType) throws Throwable{
        return basSync.getInputStreamForType(dataType);
    }

    @Override
    public OutputStream getOutputStreamForType(DataType dataType) throws Throwable{
        return basSync.getOutputStreamForType(dataType);
    }

    @Override
    public String getDockControllerId() {
        return icb.getDid();
    }

    @Override
    public synchronized void stop() {
        if (agentLogic != null) {
            agentLogic.shutdown();
            agentLogic = null;
        }
    }

    @Override
    public void updateDevices(PssDevicesUpdateAdto pssDevicesUpdateAdto) {
        icb.getDeviceManager().updatePssDevices(pssDevicesUpdateAdto);
    }

    @Override
    public CipherUtilWrapper cipherUtil() {
        // Hands out the shared instance rather than creating a new one.
        return CipherUtilWrapper.getInstance();
    }
}
