package com.albenex.pss.javaagent;

// Stand-in for the RTA jar's event logger (com.albenex.pss.javaagent.EventLogger): only deleteLogs(), which
// bas/sync/BasSyncStorageUtil calls by reflection when the RTA data is wiped.

import com.albenex.pss.discovery.util.BasOsUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class EventLogger {
    private static final Log LOG = Log.makeLog();

    public static void deleteLogs() throws IOException {
        Path dir = BasOsUtil.getDataPath().resolve("event-logs");
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
            LOG.info("Deleted RTA event logs");
        }
    }
}
