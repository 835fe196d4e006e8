/*
 * Contract the loaded agent code uses to reach the dock controller side. It covers lifecycle,
 * configuration and jar loading, activation of the agent Logic, touch-assign scans, BAS state,
 * download tuning, encrypted streams and per-DataType data streams.
 */
package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;
import com.albenex.pss.discovery.bas.sync.Configuration;
import com.albenex.pss.discovery.device.PssDevicesUpdateAdto;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

public interface BasLogic {
    void init();
    void shutdown();
    Configuration getConfig();
    void updateConfig(Configuration configuration);
    boolean isDeviceConfigJarLoaded();
    /**
     * True only when the device config jar is loaded and the sync reports ready.
     */
    boolean isJarAndConfigReady();
    void restartWithNewJar();
    /**
     * Returns whether the jar was attached; false means it is not available to load classes from.
     */
    boolean loadJar(Path jarPath);
    ExternalAgentPollingClient newHttpClient();
    /**
     * The suffix strings are appended, in order, to a generated file name.
     */
    Path newTempFilePath(String ...suffix);
    void initAgentLogic(Watchdog watchdog);
    boolean isActive();
    boolean isReady();
    void activate();
    void deactivate();
    void touchAssignScan(String deviceId, TouchAssignInitiator touchAssignInitiator);
    void updateState(DockControllerBasState state);
    DockControllerBasState getState();
    int getDownloadChunkDelayMs();
    int getMaxDownloadChunkSize();
    /**
     * Declared to throw Throwable, so callers must catch broadly.
     */
    InputStream getEncryptedInputStream(Path path) throws Throwable;
    OutputStream getEncryptedOutputStream(Path path) throws Throwable;
    void deleteData();
    /**
     * Streams are selected by DataType rather than by path.
     */
    InputStream getInputStreamForType(DataType dataType) throws Throwable;
    OutputStream getOutputStreamForType(DataType dataType) throws Throwable;
    String getDockControllerId();
    void stop();
    void updateDevices(PssDevicesUpdateAdto pssDevicesUpdateAdto);
    CipherUtilWrapper cipherUtil();
}
