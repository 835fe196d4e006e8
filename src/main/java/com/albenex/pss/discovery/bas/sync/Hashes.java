/*
 * An in-memory map from each DataType to its last known hash, read from and written to hashes.json
 * under a given root as JSON. load merges the file's entries into the map without clearing it, and
 * save writes out every current value. Both use the platform default charset, and both log
 * failures instead of throwing.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.discovery.bas.json.MetadataGsonBuilder;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class Hashes {

    private final Log LOG = Log.makeLog();
    /**
     * Holds one entry per type; a later update for the same type replaces the earlier one.
     */
    private final Map<DataType, DcHashAdto> hashes = new HashMap<>();

    DcHashAdto getHash(DataType key) {
        return hashes.get(key);
    }

    void update(DataType type, DcHashAdto updatedHash) {
        hashes.put(type, updatedHash);
    }

    /**
     * A missing or unreadable file leaves the map as it was. If the file lists a type twice, the
     * later entry wins.
     */
    void load(String root) {
        LOG.info("Loading hashes");
        final Path hashPath = PlatformUtil.getPath(root, BasSyncStorageUtil.HASH_FILE);
        if (Files.exists(hashPath)) {
            try (Reader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(hashPath)))) {
                DcHashSetAdto hashSet = MetadataGsonBuilder.createSimpleGson().fromJson(reader, DcHashSetAdto.class);
                if (hashSet != null) {
                    hashSet.hashes.forEach(h -> update(h.type, h));
                }
            } catch (Throwable e) {
                LOG.error(e, "Error loading hashes");
            }
        } else {
            LOG.info("No cached hashes available.");
        }
    }

    /**
     * Synchronized on this instance, although getHash and update, which touch the same map, are
     * not.
     */
    synchronized void save(String root) {
        final DcHashSetAdto hashSet = new DcHashSetAdto();
        hashSet.hashes.addAll(hashes.values());
        saveJsonData(PlatformUtil.getPath(root, BasSyncStorageUtil.HASH_FILE), hashSet);
    }

    /**
     * Creates missing parent directories first, and overwrites any existing file. Returns false,
     * after logging, if either the directories or the write fail.
     */
    private boolean saveJsonData(Path path, Object data) {
        if (!Files.exists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                LOG.error(e, "Error saving hashes to %s", path);
                return false;
            }
        }
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(path)))) {
            MetadataGsonBuilder.createSimpleGson().toJson(data, writer);
            return true;
        } catch (Exception e) {
            LOG.error(e, "Error saving hashes to %s", path);
            return false;
        }
    }
}
