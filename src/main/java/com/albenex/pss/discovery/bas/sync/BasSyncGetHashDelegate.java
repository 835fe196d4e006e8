/*
 * Processes the outcome of a hash request. Each reported hash is compared with the cached one in
 * Hashes, and any data type whose hash changed is marked as needing an update in BasSyncState. The
 * cache is saved to disk only when something changed. The comparison and the save run together
 * under one lock, and the completion callback runs after that lock is released. A bit per data
 * type records recent changes, so the first later report that shows no change is logged once and
 * then clears the bit.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BasSyncGetHashDelegate {
    private static final Log LOG = Log.makeLog();

    /**
     * Makes comparing and saving one step across concurrent calls to handleHashRequestResult, so
     * two results cannot interleave their updates and saves.
     */
    private final Object hashLock = new Object();
    private final Hashes hashes;
    private final BasSyncState stateManager;

    // One bit per data type ordinal, set while a recent hash change has not yet been seen as stable
    private int changedRecently = Integer.MAX_VALUE;

    public BasSyncGetHashDelegate(Hashes hashes, BasSyncState stateManager) {
        this.hashes = hashes;
        this.stateManager = stateManager;
    }

    /**
     * A null result means no hash set arrived and the callback gets false. Any non-null result
     * gives true, even when no type changed.
     */
    void handleHashRequestResult(DcHashSetAdto latest, BasSyncStorageUtil storage, OnComplete onComplete) {
        if (latest == null) {
            onComplete.complete(false);
        } else {
            synchronized (hashLock) {
                boolean updated = updateDataTypeStatus(latest.hashes);
                // getStorageDir(null) resolves to the data directory, because only DataType.Jar
                // maps to the code directory.
                if (updated)
                    hashes.save(storage.getStorageDir(null).toString());
            }
            onComplete.complete(true);
        }
    }

    private boolean updateDataTypeStatus(List<DcHashAdto> latest) {
        // A lambda cannot assign a captured local, so the flag lives in an AtomicBoolean. Every
        // entry is checked, with no early exit once one has changed.
        AtomicBoolean wasUpdated = new AtomicBoolean(false);
        latest.forEach(hash -> handleUpdatedHash(wasUpdated, hash));
        return wasUpdated.get();
    }

    private void handleUpdatedHash(AtomicBoolean updated, DcHashAdto hash) {
        if (hash == null) {
            return; // an empty entry names no data type to update
        } else {
            boolean updatedForHash = checkAndReturnTrueIfUpdated(hash);
            // This ORs in the result, so once any entry reports a change the method returns true.
            updated.set(updated.get() || updatedForHash);
        }
    }

    /**
     * On a change, this stores the new hash, marks the type UpdateRequired and sets its
     * recent-change bit. With no change, a null hash with a non-zero size still forces
     * UpdateRequired, and a set bit is logged once and cleared.
     */
    private boolean checkAndReturnTrueIfUpdated(DcHashAdto updatedHash) {
        DcHashAdto currentHash = hashes.getHash(updatedHash.type);

        if (hashHasChanged(updatedHash, currentHash)) {
            LOG.info("HASH changed for %s, from [%s, %s] to [%s, %s]", updatedHash.type, currentHash == null ? "none" : currentHash.hash, currentHash == null ? "none" : currentHash.size, updatedHash.hash, updatedHash.size);
            hashes.update(updatedHash.type, updatedHash);
            stateManager.setStatus(updatedHash.type, BasSyncState.ConfigurationState.UpdateRequired);
            changedRecently |= (1 << updatedHash.type.ordinal());
            return true;
        } else {
            if (hashMissing(updatedHash)) stateManager.setStatus(updatedHash.type, BasSyncState.ConfigurationState.UpdateRequired);
            if ((changedRecently & (1 << updatedHash.type.ordinal())) > 0) {
                LOG.info("HASH NOT changed for %s, from [%s, %s] to [%s, %s]", updatedHash.type, currentHash == null ? "none" : currentHash.hash, currentHash == null ? "none" : currentHash.size, updatedHash.hash, updatedHash.size);
                changedRecently &= ~(1 << updatedHash.type.ordinal());
            }
            return false;
        }
    }

    /**
     * A cached entry with a hash and a positive size is never treated as changed by a report that
     * lacks a hash. When both entries exist, it is a change if the hash goes from set to null,
     * differs, is an empty string, or if the sizes differ. Otherwise it is a change only when
     * exactly one side is non-null. For example, cached {null, 0} against reported {null, 5}
     * returns true because 0 != 5.
     */
    static boolean hashHasChanged(DcHashAdto updated, DcHashAdto current) {
        if (current != null && current.hash != null && (updated == null || updated.hash == null) && current.size > 0)
            return false;

        if (updated != null && current != null) {
            boolean hasHashChanged = (updated.hash == null && current.hash != null) ||
                    (updated.hash != null && (!StringUtil.areEqual(updated.hash, current.hash) || updated.hash.isEmpty()));
            return (hasHashChanged) || updated.size != current.size;
        } else
            return updated != null || current != null;
    }

    /**
     * The server reports content (non-zero size) but sends no hash to verify it against.
     */
    private static boolean hashMissing(DcHashAdto hash) {
        return hash.hash == null && hash.size != 0;
    }

    /**
     * Runs r once, after retryDelaySecs seconds, on the given executor.
     */
    public void scheduleRetry(Runnable r, ScheduledExecutorService executorService, int retryDelaySecs) {
        executorService.schedule(r, retryDelaySecs, TimeUnit.SECONDS);
    }
}
