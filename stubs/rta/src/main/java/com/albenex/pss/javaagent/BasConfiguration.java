package com.albenex.pss.javaagent;

// Stand-in for the RTA jar's configuration (com.albenex.pss.javaagent.BasConfiguration): holds the synced Profile
// (device info) the dock hands it; only what bas/sync/BasSync calls by reflection.

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.sync.Configuration;
import com.albenex.pss.util.Log;

import java.io.Reader;

import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParser;

public class BasConfiguration implements Configuration {
    private static final Log LOG = Log.makeLog();

    private volatile JsonElement deviceInfo;

    public BasConfiguration(BasLogic basLogic) {
    }

    @Override
    public void setDeviceInfo(Reader reader) {
        deviceInfo = JsonParser.parseReader(reader);
    }

    @Override
    public void setDeviceInfo(Configuration configuration) {
        deviceInfo = (JsonElement) configuration.getDeviceInfo();
    }

    @Override
    public Object getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void usersUpdated() {
        LOG.info("RTA users updated");
    }
}
