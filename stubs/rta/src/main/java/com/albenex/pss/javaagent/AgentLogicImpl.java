package com.albenex.pss.javaagent;

// Stand-in for the RTA jar's agent logic (com.albenex.pss.javaagent.AgentLogicImpl), the separate program the dock
// downloads as the "Jar" file and runs when the agent server is unreachable. Only what bas/BasLogicImpl calls by
// reflection: a touch-assign scan is answered from the users index the dock wrote from the synced User file. As the real
// RTA does, it tells the dock (the ExternalAgentLogic's BasStatusListener) when it is activated and deactivated.

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.JavaAgentController;
import com.albenex.pss.discovery.bas.Logic;
import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public class AgentLogicImpl implements Logic {
    private static final Log LOG = Log.makeLog();
    private static final int INDEX_KEY_LENGTH = 400;

    private final BasLogic basLogic;
    private final ExternalAgentLogic externalAgentLogic;
    private final JavaAgentController controller;
    private volatile boolean ready;
    private volatile boolean active;

    public AgentLogicImpl(BasLogic basLogic, ExternalAgentLogic externalAgentLogic, Watchdog watchdog,
                          JavaAgentController controller, int webServerPort, String additionalResources) {
        this.basLogic = basLogic;
        this.externalAgentLogic = externalAgentLogic;
        this.controller = controller;
    }

    @Override
    public void start() {
        ready = true;
        controller.notifyReady();
    }

    @Override
    public void shutdown() {
        ready = false;
        active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void activate() {
        active = true;
        externalAgentLogic.getBasStatusListener().basActivated();
    }

    @Override
    public void deactivate() {
        active = false;
        externalAgentLogic.getBasStatusListener().basDeactivated();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void touchAssignScan(String deviceId, TouchAssignInitiator initiator) {
        if (active && isKnownUser(deviceId)) {
            initiator.notifyAssignSuccessful();
        } else {
            initiator.notifyFailed();
        }
    }

    private boolean isKnownUser(String rfid) {
        Path index = FileSystemUtil.USERS_RFID_INDEX_FILE;
        String key = rfid.toUpperCase(Locale.ROOT);
        try (FileStoreDriver driver = basLogic.cipherUtil().driver();
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     driver.read(index, 0, Files.size(index), false), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() >= INDEX_KEY_LENGTH && line.substring(0, INDEX_KEY_LENGTH).trim().equals(key)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOG.error(e, "Error reading users index");
        }
        return false;
    }
}
