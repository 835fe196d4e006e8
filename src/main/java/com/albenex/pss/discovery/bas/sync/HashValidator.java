/*
 * Checks stored and downloaded files against their expected SHA-256 hashes. For each data type, a
 * missing hash gives MissingHash. A size or hash mismatch gives AvailableInTemp when BasSync has a
 * valid temp file, and UpdateRequired otherwise. A full match gives Synchronised. The size check
 * runs first, so the file is only read and hashed when the sizes agree. For an encrypted type, the
 * hash is taken over the decrypted stream.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.util.CipherUtil;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import pss.org.apache.commons.codec.digest.DigestUtils;

public class HashValidator {
    private static final Log LOG = Log.makeLog();

    private final BasLogic logic;

    public HashValidator(BasLogic logic) {
        this.logic = logic;
    }

    /**
     * Updates and returns the same stateManager that was passed in.
     */
    public BasSyncState validateHashesAndUpdateState(Hashes hashes, BasSyncStorageUtil storage, BasSyncState stateManager, BasSync sync) {
        LOG.info("Validating hashes");
        for (final DataType type : DataType.values()) {
            final DcHashAdto hash = hashes.getHash(type);
            if (hash == null) {
                stateManager.setStatus(type, BasSyncState.ConfigurationState.MissingHash);
                LOG.info("%s hash is missing", type);
                continue;
            }
            final long fileSize = storage.getFileSize(type);
            // getFileSize returns -1 when the file cannot be read, so a missing file ends up in
            // this branch.
            if (hash.size != fileSize) {
                if (sync.validTempFileAvailable(type, hash)) {
                    stateManager.setStatus(type, BasSyncState.ConfigurationState.AvailableInTemp);
                } else {
                    stateManager.setStatus(type, BasSyncState.ConfigurationState.UpdateRequired);
                    LOG.info("%s size does not match file size : %s <> %s", type, hash.size, fileSize);
                }
                continue;
            }
            final String fileHash = getFileHash(type, storage);
            if (!StringUtil.areEqual(hash.hash, fileHash)) {
                if (sync.validTempFileAvailable(type, hash)) {
                    stateManager.setStatus(type, BasSyncState.ConfigurationState.AvailableInTemp);
                } else {
                    stateManager.setStatus(type, BasSyncState.ConfigurationState.UpdateRequired);
                    LOG.info("%s hash does not match file hash : %s <> %s", type, hash.hash, fileHash);
                }
                continue;
            }
            LOG.info("%s hash and file are synchronised", type);
            stateManager.setStatus(type, BasSyncState.ConfigurationState.Synchronised);
        }
        return stateManager;
    }

    /**
     * Stores the computed hash in fileDetails.hash so later calls skip re-reading the file. A null
     * result is not kept, so the next call tries again.
     */
    public String getFileHash(BasSync.TempFileDetails fileDetails, boolean isEncrypted) {
        if (fileDetails.hash == null)
            fileDetails.hash = getFileHash(fileDetails.path, isEncrypted);
        return fileDetails.hash;
    }

    public String getFileHash(DataType type, BasSyncStorageUtil storage) {
        return getFileHash(storage.getPath(type), type.encrypted);
    }

    /**
     * Returns null when the file is absent or reading it fails, and the error is only logged.
     */
    public String getFileHash(Path path, boolean isEncrypted) {
        String hash = null;
        if (Files.exists(path)) {
            String actualPath = path.toString();
            // Paths ending in "User" or "users.json" are decrypted through a CipherUtil driver,
            // which is closed after use. Every other encrypted file goes through
            // logic.getEncryptedInputStream.
            if (actualPath.endsWith("User") || actualPath.endsWith("users.json")) {
                try (FileStoreDriver driver = CipherUtil.driver();
                     InputStream stream = isEncrypted ? driver.read(path, 0, Files.size(path), false) : Files.newInputStream(path);) {
                    hash = DigestUtils.sha256Hex(stream);
                } catch (Throwable e) {
                    LOG.info(e, "Error generating file hash");
                }
            } else {
                try (InputStream stream = isEncrypted ? logic.getEncryptedInputStream(path) : Files.newInputStream(path);) {
                    hash = DigestUtils.sha256Hex(stream);
                } catch (Throwable e) {
                    LOG.info(e, "Error generating file hash");
                }
            }
        }
        return hash;
    }

    /**
     * Checks existence, then size, then hash, and returns false at the first failure. Any
     * exception is logged and also yields false.
     */
    boolean isValidFile(final DcHashAdto hash, DataType dataType, final BasSync.TempFileDetails fileDetails) {
        LOG.info("Validating downloaded file %s", dataType);
        try {
            if (missingFile(fileDetails.path, hash)) return false;
            if (wrongFileSize(fileDetails, hash)) return false;

            final String fileHash = fileDetails.getHash();
            if (StringUtil.areEqual(hash.hash, fileHash)) {
                LOG.info("Validated downloaded file %s", hash.type);
                return true;
            }
            LOG.error("Incorrect hash for %s download (%s <> %s)", hash.type, fileHash, hash.hash);
        } catch (Throwable e) {
            LOG.error(e, "Unexpected error validating %s download", hash.type);
        }
        return false;
    }

    /**
     * When the file is missing, lists everything under its parent directory to the log to show
     * what was downloaded. If walking the parent throws, the exception reaches the catch in
     * isValidFile.
     */
    private boolean missingFile(final Path sourcePath, DcHashAdto hash) throws IOException {
        if (!Files.exists(sourcePath)) {
            LOG.warn("File not found %s (%s). Current contents :", hash.type, sourcePath);
            try (Stream<Path> stream = Files.walk(sourcePath.getParent())) {
                stream.forEach(e -> LOG.info(e.toAbsolutePath().toString()));
            }
            return true;
        }
        return false;
    }

    private boolean wrongFileSize(final BasSync.TempFileDetails fileDetails, DcHashAdto hash) throws IOException {
        final Long size = fileDetails.getSize();
        // The boxed size from fileDetails is unboxed for this comparison.
        if (size != hash.size) {
            LOG.error("Unexpected file size for %s download : %s <> %s", hash.type, size, hash.size);
            return true;
        }
        return false;
    }
}
