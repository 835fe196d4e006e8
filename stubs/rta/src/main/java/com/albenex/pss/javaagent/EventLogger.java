package com.albenex.pss.javaagent;

// Stand-in for the RTA jar's event logger (com.albenex.pss.javaagent.EventLogger): only deleteLogs(), which
// bas/sync/BasSyncStorageUtil calls by reflection when the RTA data is wiped.

import com.albenex.pss.discovery.util.BasOsUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;

import pss.org.apache.commons.io.FileUtils;

public class EventLogger {
    private static final Log LOG = Log.makeLog();

    public static void deleteLogs() throws IOException {
        File dir = BasOsUtil.getDataPath().resolve("event-logs").toFile();
        if (dir.exists()) {
            FileUtils.deleteDirectory(dir);
            LOG.info("Deleted RTA event logs");
        }
    }
}
