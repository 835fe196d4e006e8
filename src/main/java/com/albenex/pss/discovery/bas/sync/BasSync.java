/*
 * Keeps locally stored BAS data files in step with the hashes a remote agent reports, one file per
 * DataType. init builds the HTTP client and download scheduler, loads stored hashes, checks local
 * files and then starts a synchronise loop that reschedules itself on the shared executor. Types
 * marked UpdateRequired are downloaded into temp files tracked in tempCopiesOfUpdatedFiles, and a
 * CountDownLatch lets a separate task wait until every scheduled type has finished. When all temp
 * files pass hash validation they are copied into storage, the user file gets a fixed-width RFID
 * index, and either the new jar is started or configurations are reloaded. Per-type status lives
 * in the BasSyncState that the delegate and validator also update.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pss.com.google.gson.stream.JsonReader;
import pss.com.google.gson.stream.JsonToken;

import static com.albenex.pss.discovery.bas.sync.BasSyncState.ConfigurationState.AvailableInTemp;
import static com.albenex.pss.discovery.util.FileSystemUtil.USERS_RFID_INDEX_FILE;
import static com.albenex.pss.discovery.util.StringUtil.areEqual;
import static com.albenex.pss.discovery.util.ThreadUtil.newSingleThreadScheduledExecutor;
import static com.albenex.pss.util.Log.makeLog;
import static java.lang.Math.min;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.toUnmodifiableList;

public class BasSync {
    private static final Log LOG = makeLog();
    /**
     * Delays are passed to scheduleRetry or the latch wait; the _IN_SECONDS names give their unit.
     */
    public static final int SYNC_POLL_WAIT_IN_SECONDS = 30;
    public static final int INCOMPATIBLE_VERSION_RETRY_POLL_WAIT_IN_SECONDS = 60;
    public static final int INCOMPATIBLE_VERSION_RETRY_POLL_MAX_WAIT_IN_SECONDS = 300;
    public static final int SYNC_FAIL_RETRY_POLL_WAIT_IN_SECONDS = 10;
    public static final int SYNC_ACTIVE_WAIT_IN_SECONDS = 120;
    public static final int SYNC_NOTIFY_WAIT_IN_SECONDS = 600;

    private final BasLogic logic;
    private final ScheduledExecutorService executorService;

    private final BasSyncState stateManager;
    private final Hashes hashes;
    private final HashValidator hashValidator;
    private final BasSyncStorageUtil storage;
    private final BasSyncGetHashDelegate syncDelegate;
    private final CipherUtilWrapper cipherUtil;

    /**
     * Set by init; synchronise relies on it, so init must run before the first sync.
     */
    private ExternalAgentPollingClient client;

    /**
     * Becomes true only after the jar is loaded and its configuration is built, so validateData
     * keeps retrying loadData until that succeeds.
     */
    private boolean initialized;

    private BasDownloadScheduler downloadScheduler;
    private ExecutorService downloadExecutor;

    /**
     * Maps each type to its verified or just-downloaded temp file. Download callbacks write here
     * as well as the sync path, so a concurrent map is used; it is cleared once an update cycle
     * completes.
     */
    private final Map<DataType, TempFileDetails> tempCopiesOfUpdatedFiles = new ConcurrentHashMap<>(DataType.values().length);
    /**
     * Starts with a count of zero, so the first handleCheckHashesResult sees no update cycle in
     * progress.
     */
    private CountDownLatch rtaUpdateLatch = new CountDownLatch(0);

    /**
     * Time of the last "Sync check." log line. It is null until the first sync.
     */
    private Instant lastSyncNotified;
    /**
     * Last delay handed out while in the Incompatible state. Zero means the next Incompatible
     * failure starts again at the base delay.
     */
    private int lastIncompatibleRetry;

    BasSync(BasLogic logic,
            ScheduledExecutorService executorService,
            BasSyncState stateManager,
            Hashes hashes,
            HashValidator hashValidator,
            BasSyncStorageUtil storage,
            BasSyncGetHashDelegate syncDelegate) {
        this.logic = logic;
        this.executorService = executorService;
        this.stateManager = stateManager;
        this.hashValidator = hashValidator;
        this.hashes = hashes;
        this.storage = storage;
        this.syncDelegate = syncDelegate;
        // logic is null when built through createForUnitTest, so cipherUtil is then null too.
        this.cipherUtil = logic != null ? logic.cipherUtil() : null;
    }

    public static BasSync createDefault(BasLogic logic, ScheduledExecutorService executorService) {
        Hashes hashes = new Hashes();
        BasSyncState stateManager = new BasSyncState();
        return new BasSync(logic,
                           executorService,
                           stateManager,
                           hashes,
                           new HashValidator(logic),
                           new BasSyncStorageUtil(),
                           new BasSyncGetHashDelegate(hashes, stateManager));
    }

    public static BasSync createForUnitTest() {
        // Every collaborator is null, so only methods that avoid them can be exercised on this
        // instance.
        return new BasSync(null,null,null,null,null,null,null);
    }

    public void init() {
        // The order matters. loadData reaches findValidTempFileAndCleanup, which uses
        // downloadScheduler, so the scheduler must exist before validateData. The client must
        // exist before the first synchronise.
        initHttpClient();
        downloadScheduler = new BasDownloadScheduler(logic);
        validateData();
        downloadExecutor = newSingleThreadScheduledExecutor("bas-download", 0, false, false);
        // The scheduler's run loop gets its own single thread, apart from the shared
        // executorService.
        downloadExecutor.execute(downloadScheduler::run);

        // The first sync is scheduled with a delay of 1. After that, synchronise keeps
        // rescheduling itself.
        syncDelegate.scheduleRetry(this::synchronise, executorService, 1);
    }

    private void cleanupAnyLeftoverRtaFilesInTempDir() {
        Path tempDir = logic.newTempFilePath().getParent();
        // For each type, the current expected hash decides which leftover temp file, if any,
        // survives.
        Arrays.stream(DataType.values()).forEach(type -> findValidTempFileAndCleanup(type, hashes.getHash(type), tempDir));
    }

    /**
     * Method remove all temp files for type except for at most one valid file.
     * This valid file will be used as a valid version for the type if it is present
     * on the remote server.
     */
    void findValidTempFileAndCleanup(DataType type, DcHashAdto hash, Path dir) {
        if (Files.exists(dir) && Files.isDirectory(dir)) {
            // A one-element array, because the lambda below cannot assign a local variable. It
            // ensures at most the first matching file is kept.
            boolean[] foundValidFile = { false };
            try (Stream<Path> stream = Files.list(dir)) {
                stream.forEach(file -> {
                    // Files are matched by the type's filename suffix only. Other files in the
                    // directory are left untouched.
                    if (file.toString().endsWith(type.filename)) {
                        boolean valid = false;
                        if (!foundValidFile[0]) {
                            // A missing hash or a size of zero means no file can be valid, so
                            // every matching file is cleaned up.
                            if (hash != null && hash.size != 0) {
                                try {
                                    TempFileDetails fileDetails = new TempFileDetails(type, file);
                                    Long size = fileDetails.getSize();
                                    // The cheap size check runs before the lazily computed hash. A
                                    // failing size check skips hashing entirely.
                                    if (size != null && size == hash.size) {
                                        String fileHash = fileDetails.getHash();
                                        if (fileHash != null && areEqual(fileHash, hash.hash)) {
                                            // The surviving file is registered as a temp copy, so
                                            // validTempFileAvailable can use it without a new
                                            // download.
                                            tempCopiesOfUpdatedFiles.put(type, fileDetails);
                                            foundValidFile[0] = true;
                                            valid = true;
                                        }
                                    }
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        if (!valid) {
                            downloadScheduler.cleanupDownloadTemp(type, file);
                        }
                    }
                });
            } catch (IOException e) {
                LOG.error(e, "Error listing contents: %s", dir);
            }
        }
    }

    public BasLogic getLogic() {
        return logic;
    }

    public InputStream getInputStreamForType(DataType type) throws Throwable {
        Path path = storage.getPath(type);
        if (type.encrypted) {
            // Encrypted types are decrypted by the stream logic provides. Plain types are read
            // straight from the stored path.
            return logic.getEncryptedInputStream(path);
        } else {
            return Files.newInputStream(path);
        }
    }

    /**
     * Return an OutputStream for writing data to the file for this type.
     * The data written should NOT be encrypted by the calling class.
     * For encrypted types this stream encrypts the data itself.
     */
    public OutputStream getOutputStreamForType(DataType type) throws Throwable {
        Path path = storage.getPath(type);
        if (type.encrypted) {
            return logic.getEncryptedOutputStream(path);
        } else {
            return Files.newOutputStream(path);
        }
    }

    public void shutdown() {
        if (downloadExecutor != null) {
            // Only the download thread is stopped. The shared executorService belongs to the
            // caller and keeps running, so a scheduled synchronise may still fire.
            downloadExecutor.shutdownNow();
            downloadExecutor = null;
        }
    }

    /**
     * Every branch schedules the next run, either directly or through onComplete. The logged-in
     * branch leaves rescheduling to the onComplete passed to handleHashRequestResult.
     */
    public void synchronise() {
        notifySync();

        if (stateManager.isReady()) {
            // Refreshes the reported state on each cycle, but only once the state manager reports
            // ready.
            logic.updateState(logic.isActive() ? DockControllerBasState.Active : DockControllerBasState.AvailableInactive);
        }

        if (!logic.isActive()) {
            // A new hash check is not started while downloads from the last cycle are running.
            // This avoids queuing duplicate downloads.
            if (downloadScheduler.isDownloading()) {
                LOG.info("Download in progress. Rescheduling sync.");
                syncDelegate.scheduleRetry(this::synchronise, executorService, SYNC_POLL_WAIT_IN_SECONDS);
                return;
            }
            OnComplete onComplete = success -> {
                int retryDelaySecs = SYNC_POLL_WAIT_IN_SECONDS;
                if (success) {
                    handleCheckHashesResult();
                    // A successful check resets the Incompatible back-off, so a later failure
                    // starts again at 60.
                    lastIncompatibleRetry = 0;
                } else {
                    LOG.warn("Failed to get updated hashes; state is %s", logic.getState());
                    // The failure delay depends on the logic state. For example, Incompatible
                    // gives 60, AuthFailed gives 30, and any other state gives 10.
                    retryDelaySecs = updateRetryAndCalculateNextRetryDelay();
                }
                syncDelegate.scheduleRetry(this::synchronise, executorService, retryDelaySecs);
            };
            if (client.isLoggedIn()) {
                client.requestHashes(latest -> syncDelegate.handleHashRequestResult(latest, storage, onComplete));
            } else {
                syncDelegate.scheduleRetry(this::synchronise, executorService, SYNC_FAIL_RETRY_POLL_WAIT_IN_SECONDS);
            }
        } else {
            LOG.info("RTA is active. Rescheduling sync.");
            syncDelegate.scheduleRetry(this::synchronise, executorService, SYNC_ACTIVE_WAIT_IN_SECONDS);
        }
    }

    /**
     * If the BAS is in an Incompatible state, increase lastIncompatibleRetry by SYNC_POLL_WAIT_IN_SECONDS on each
     * retry, capped at INCOMPATIBLE_VERSION_RETRY_POLL_MAX_WAIT_IN_SECONDS. In any other state it is reset.
     *
     * @return The delay in seconds before the next retry.
     */
    int updateRetryAndCalculateNextRetryDelay() {
        // Worked sequence for consecutive Incompatible failures: 60, 90, 120, 150 and so on,
        // reaching the 300 cap on the ninth call and staying there. Any other state in between
        // restarts the sequence.
        switch (logic.getState()) {
            case Incompatible:
                if (lastIncompatibleRetry == 0) {
                    lastIncompatibleRetry = INCOMPATIBLE_VERSION_RETRY_POLL_WAIT_IN_SECONDS;
                } else {
                    lastIncompatibleRetry = min(lastIncompatibleRetry + SYNC_POLL_WAIT_IN_SECONDS,
                                                INCOMPATIBLE_VERSION_RETRY_POLL_MAX_WAIT_IN_SECONDS);
                }
                return lastIncompatibleRetry;
            case AuthFailed:
                lastIncompatibleRetry = 0;
                return SYNC_POLL_WAIT_IN_SECONDS;
            default:
                lastIncompatibleRetry = 0;
                return SYNC_FAIL_RETRY_POLL_WAIT_IN_SECONDS;
        }
    }

    void notifySync() {
        Instant now = Instant.now();
        // This rate-limits the log so "Sync check." appears at most once per 600 seconds, however
        // often sync runs.
        if (lastSyncNotified == null || Duration.between(lastSyncNotified, now).toSeconds() >= SYNC_NOTIFY_WAIT_IN_SECONDS) {
            lastSyncNotified = now;
            LOG.info("Sync check.");
        }
    }

    private void handleCheckHashesResult() {
        // Runs first, because marking Jar UpdateRequired makes needsUpdateForType true for every
        // type in the list built next.
        makeSureWeIntendToDownloadJarIfNotPresent();
        List<DataType> updatesRequired = Arrays.stream(DataType.values())
                .filter(this::needsUpdateForType)
                .collect(toUnmodifiableList());
        List<DataType> updatesAvailable = Arrays.stream(DataType.values())
                .filter(t -> stateManager.getStatus(t) == BasSyncState.ConfigurationState.AvailableInTemp)
                .collect(toUnmodifiableList());
        // A non-zero count means the previous cycle's downloads have not all reported back, so
        // this cycle starts nothing new.
        if (rtaUpdateLatch.getCount() == 0) {
            // not currently updating from the last cycle
            if (!updatesRequired.isEmpty() && allFilesReady(updatesRequired)) {
                ////////////////////////////////////////////////////////////
                // Update files in RTA
                ////////////////////////////////////////////////////////////
                rtaUpdateLatch = new CountDownLatch(updatesRequired.size());
                updatesRequired.forEach(this::scheduleRequiredUpdate);
                // The update task waits on the latch on another executor thread, so this sync
                // thread does not block on downloads.
                executorService.submit(updateRtaFiles());
            } else if (!updatesAvailable.isEmpty()) {
                ////////////////////////////////////////////////////////////
                // Update files in RTA
                ////////////////////////////////////////////////////////////
                if (!updatesAvailable.contains(DataType.Jar) || updatesAvailable.size() == 3) {
                    LOG.info("%s Updates available (%s).", updatesAvailable.size(),
                            updatesAvailable.stream().map(Enum::name).collect(Collectors.joining(",")));
                    executorService.submit(updateRtaFiles());
                }
            }
        }
    }

    private boolean allFilesReady(List<DataType> updates) {
        // A zero size in any expected hash stops the whole batch, and the next sync tries again.
        return !updates.stream().anyMatch(t -> hashes.getHash(t).size == 0);
    }

    private Runnable updateRtaFiles() {
        return () -> {
            boolean done = true;
            try {
                // Downloads still running at the timeout are kept, and applied by a later sync once all are in
                done = rtaUpdateLatch.await(SYNC_POLL_WAIT_IN_SECONDS, SECONDS);
                if (done) {
                    doUpdateForAllBas();
                }
            } catch (InterruptedException e) {
                LOG.error("Failure to update, %s downloads in progress: %s - cancelling and clearing", rtaUpdateLatch.getCount(), e);
                downloadScheduler.cancelDownloads();
            } finally {
                if (done) {
                    tempCopiesOfUpdatedFiles.clear();
                }
            }
        };
    }

    private void makeSureWeIntendToDownloadJarIfNotPresent() {
        // A jar is requested only when none is loaded and no valid temp jar is waiting. This
        // prevents repeated downloads while a good jar sits in temp.
        if (!logic.isDeviceConfigJarLoaded() && downloadedFileIsInvalid(DataType.Jar)) {
            LOG.info("No jar loaded... need a jar");
            stateManager.setStatus(DataType.Jar, BasSyncState.ConfigurationState.UpdateRequired);
        }
    }

    private boolean needsUpdateForType(DataType type) {
        // While the jar needs updating, every type counts as needing an update, so the whole set
        // is refreshed together.
        boolean globalUpdateRequired = stateManager.getStatus(DataType.Jar) == BasSyncState.ConfigurationState.UpdateRequired;
        return globalUpdateRequired || stateManager.getStatus(type) == BasSyncState.ConfigurationState.UpdateRequired;
    }

    private void scheduleRequiredUpdate(DataType type) {
        LOG.info("RTA update required : %s", type);
        try {
            DcHashAdto hash = hashes.getHash(type);
            if (hash.size == 0) {
                LOG.info("%s is empty. Will check again shortly.", type);
                rtaUpdateLatch.countDown();
                return;
            }
            if (validTempFileAvailable(type, hash)) {
                LOG.info("Using local copy : %s", type);
                stateManager.setStatus(type, AvailableInTemp);
                rtaUpdateLatch.countDown();
                return;
            }
            // Both the overall BAS state and this type's status show Loading until the download
            // callback runs.
            logic.updateState(DockControllerBasState.Loading);
            stateManager.setStatus(type, BasSyncState.ConfigurationState.Loading);
            // The callback registers the downloaded file first, then marks it AvailableInTemp only
            // if its hash matches. A mismatch leaves the status at Loading, and doUpdateForAllBas
            // later rejects the file.
            downloadScheduler.add(type, hash.hash, hash.size, (sourcePath, cancelled) -> {
                if (!cancelled) {
                    tempCopiesOfUpdatedFiles.put(type, new TempFileDetails(type, sourcePath));
                    if (validTempFileAvailable(type, hash)) {
                        stateManager.setStatus(type, BasSyncState.ConfigurationState.AvailableInTemp);
                    }
                } else {
                    LOG.info("Download cancelled for %s", type);
                    stateManager.setStatus(type, BasSyncState.ConfigurationState.UpdateRequired);
                }
                // Counts down on success, hash mismatch and cancellation alike, so the waiting
                // update task is always released for this type.
                rtaUpdateLatch.countDown();
            });
        } catch (Throwable e) {
            LOG.error(e, "Unexpected error while scheduling update for %s", type);
        }
    }

    boolean validTempFileAvailable(DataType type, DcHashAdto hash) {
        TempFileDetails fileDetails = tempCopiesOfUpdatedFiles.get(type);
        // Only the hash is compared. getHash computes it lazily on first use and caches it on the
        // details object.
        return fileDetails != null ? areEqual(fileDetails.getHash(), hash.hash) : false;
    }

    private void doUpdateForAllBas() {
        // Every temp file is rechecked through the validator before anything is copied into
        // storage.
        List<DataType> invalidFileInSet = tempCopiesOfUpdatedFiles.keySet().stream()
                .filter(this::downloadedFileIsInvalid)
                .collect(toUnmodifiableList());
        if (invalidFileInSet.isEmpty()) {
            if (!tempCopiesOfUpdatedFiles.isEmpty()) {
                copyTempDownloadRtaFilesToBeCurrentRtaFiles();
                logic.updateState(DockControllerBasState.Configured);
            }
        } else {
            LOG.warn("Invalid file(s) were downloaded for %s", invalidFileInSet);
            // One invalid file discards the whole set. All temp files are deleted and every type
            // in the set is marked UpdateRequired for another download.
            deleteTempFilesAndPrepareReDownload();
        }
    }

    boolean downloadedFileIsInvalid(DataType key) {
        TempFileDetails details = tempCopiesOfUpdatedFiles.get(key);
        // Treated as invalid when there is no temp file, no expected hash, or the validator
        // rejects the file.
        return details == null ||
                hashes.getHash(key) == null ||
                !hashValidator.isValidFile(hashes.getHash(key), key, details);
    }

    /**
     * Scans the JSON byte by byte and writes one index line per top-level object. The line holds
     * that object's "r" string value and its byte range, start inclusive and end exclusive. For
     * example, the input [{"r":"ab"}] gives key AB, start 1 and end 11.
     */
    public void createUsersIndexFile(InputStream stream, OutputStream outputStream) throws Throwable {
        LOG.info("Creating users index...");
        Instant start = Instant.now();
        int count = 0;
        try (BufferedInputStream buffered = new BufferedInputStream(stream)) {
            long startOffset = 0;
            boolean insideString = false;
            int objectDepth = 0;
            StringBuilder keyBuilder = new StringBuilder();
            boolean isReadingKey = false;
            boolean hasKeyBeenRead = false;

            int character;
            long position = 0;
            // Holds the last four characters read. This is enough to spot the exact sequence "r":
            // and to look back one character for an escaping backslash.
            LinkedList<Character> charWindow = new LinkedList<>();

            while ((character = buffered.read()) != -1) {
                position++;
                charWindow.add((char) character);
                if (charWindow.size() > 4) {
                    charWindow.poll();
                }
                switch ((char)character) {
                    case '\"':
                        if (!insideString) {
                            insideString = true;
                        } else {
                            // If the quote is escaped, ignore it
                            if (charWindow.size() < 2 || charWindow.get(charWindow.size() - 2) != '\\') {
                                insideString = false;
                            }
                        }
                        break;
                    case ':':
                        // Only the first "r" key of the top-level object counts. Nested objects
                        // (depth above 1) and repeated keys are ignored, and so is a colon inside
                        // a string.
                        if (!insideString && objectDepth == 1 && !hasKeyBeenRead) {
                            String keyDefinition = charWindow.stream()
                                    .map(Object::toString)
                                    .collect(Collectors.joining());
                            if (keyDefinition.equals("\"r\":")) {
                                isReadingKey = true;
                            }
                        }
                        break;
                    case '{':
                        if (!insideString) {
                            if (objectDepth == 0) {
                                // position was already advanced past '{', so subtracting 1 gives
                                // the zero-based offset of the brace itself.
                                startOffset = position - 1;
                                hasKeyBeenRead = false;
                            }
                            objectDepth++;
                        }
                        break;
                    case '}':
                        if (!insideString) {
                            if (--objectDepth == 0) {
                                long endOffset = position;
                                // endOffset is the position just after the closing brace, so the
                                // entry spans the whole object. keyBuilder is then reset for the
                                // next object.
                                updateIndex(outputStream, keyBuilder.toString(), (int) startOffset, (int) endOffset);
                                count++;
                                keyBuilder = new StringBuilder();
                            }
                        }
                        break;
                }

                if (isReadingKey) {
                    if (character == '\"') {
                        // The key is read straight from the stream until the closing quote or end
                        // of input. These characters skip the window and the switch above.
                        while ((character = buffered.read()) != '\"' && character != -1) {
                            keyBuilder.append((char) character);
                        }
                        // Accounts for the key characters and the closing quote read inside the
                        // loop, which keeps later offsets aligned with the byte stream.
                        position += keyBuilder.length() + 1;
                        isReadingKey = false;
                        hasKeyBeenRead = true;
                        // The loop consumed the closing quote itself, so the string state is reset
                        // here instead of in the switch.
                        insideString = false;
                    }
                }
            }
        }
        LOG.info("Created %s user index entries in %s ms", count, Instant.now().toEpochMilli() - start.toEpochMilli());
    }

    public void updateIndex(OutputStream outputStream, String rfid, long start, long end) throws IOException {
        // Produces a fixed-width record. The upper-cased RFID is left-aligned in 400 columns, then
        // start and end are each right-aligned in 9 columns, followed by the platform line
        // separator. For example, "ab", 1, 11 becomes AB, 398 spaces, "        1", "       11" and
        // the separator.
        outputStream.write(String.format("%-400s%9s%9s%n", rfid.toUpperCase(), start, end)
                .getBytes(StandardCharsets.UTF_8));
    }

    private void copyTempDownloadRtaFilesToBeCurrentRtaFiles() {
        boolean updatedJar = tempCopiesOfUpdatedFiles.containsKey(DataType.Jar);
        tempCopiesOfUpdatedFiles.entrySet().stream().forEach(entry -> {
            // User data is stored encrypted. The old RFID index is removed and rebuilt by reading
            // back the newly stored file, and then the temp copy is deleted.
            if (entry.getKey() == DataType.User) {
                storage.saveFileEncrypted(cipherUtil.driver(), storage.getPath(entry.getKey()), entry.getValue().path);
                storage.cleanupFile(USERS_RFID_INDEX_FILE);
                try (FileStoreDriver driver = cipherUtil.driver();
                     InputStream inputStream = driver.read(storage.getPath(entry.getKey()), 0, Files.size(storage.getPath(entry.getKey())), false);
                     OutputStream outputStream = driver.writeOpen(USERS_RFID_INDEX_FILE, false)) {
                    createUsersIndexFile(inputStream, outputStream);
                } catch (Throwable e) {
                    LOG.error(e, "Error creating user index file");
                }
                storage.cleanupFile(entry.getValue().path);
            } else {
                storage.saveFile(storage.getPath(entry.getKey()), entry.getValue().path);
            }
        });
        if (updatedJar) {
            // When the jar changed, configurations are not reloaded here. That is left to
            // restartWithNewJar.
            logic.restartWithNewJar();
        } else {
            if (!tempCopiesOfUpdatedFiles.isEmpty()) {
                // A fresh Configuration receives each updated type. loadAndSetConfig acts on
                // Profile and User only and ignores other types.
                Configuration config = getBasConfigInstance();
                tempCopiesOfUpdatedFiles
                        .entrySet()
                        .stream()
                        .map(Map.Entry::getKey)
                        .forEach(type -> loadAndSetConfig(type, config));
            }
        }
    }

    private void deleteTempFilesAndPrepareReDownload() {
        tempCopiesOfUpdatedFiles.entrySet().stream().forEach(e -> {
            storage.cleanupFile(e.getValue().path);
            // Marking every type UpdateRequired makes the next sync download it again.
            stateManager.setStatus(e.getKey(), BasSyncState.ConfigurationState.UpdateRequired);
        });
    }

    private void initHttpClient() {
        client = logic.newHttpClient();
    }

    public void validateData() {
        if (!initialized) {
            loadData();
        }
    }

    public boolean isReady() {
        return stateManager.isReady();
    }

    private void loadData() {
        // Hashes must be loaded before the temp cleanup and validation that follow, because both
        // read them.
        hashes.load(storage.getStorageDir(null).toString());
        cleanupAnyLeftoverRtaFilesInTempDir();
        hashValidator.validateHashesAndUpdateState(hashes, storage, stateManager, this);
        if (stateManager.getStatus(DataType.Jar) == BasSyncState.ConfigurationState.Synchronised) {
            // The configuration is built only after the jar loads successfully. On failure,
            // initialized stays false and a later validateData call retries.
            if (logic.loadJar(storage.getPath(DataType.Jar))) {
                Configuration config = getBasConfigInstance();
                loadConfigs(config);
                logic.updateConfig(config);
                initialized = true;
            }
        }
    }

    Configuration getBasConfigInstance() {
        try {
            LOG.info("Instantiating configuration");
            // The class is looked up by name through the system class loader. It must have a
            // public constructor taking BasLogic. Any failure is logged and rethrown as a
            // RuntimeException.
            Class<?> basConfigClass = ClassLoader.getSystemClassLoader().loadClass("com.albenex.pss.javaagent.BasConfiguration");
            Constructor<?> ctor = basConfigClass.getConstructor(BasLogic.class);
            return (Configuration) ctor.newInstance(logic);
        } catch (Throwable e) {
            LOG.error("Failed to instantiate configuration.");
            throw new RuntimeException(e);
        }
    }

    private void loadDeviceConfig(Configuration config) {
        Path configPath = storage.getPath(DataType.Profile);
        // A missing file or a read failure leaves Profile at UpdateRequired, so the next sync
        // downloads it.
        if (Files.exists(configPath)) {
            try (InputStreamReader reader = new InputStreamReader(logic.getEncryptedInputStream(configPath), UTF_8)) {
                config.setDeviceInfo(reader);
                LOG.info("Loaded local profile config");
                stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.Synchronised);
            } catch (Throwable e) {
                LOG.error(e, "Error loading device config");
                stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.UpdateRequired);
            }
        } else {
            stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.UpdateRequired);
        }
    }

    void loadAndSetConfig(DataType type, Configuration config) {
        switch (type) {
            case Profile:
                loadDeviceConfig(config);
                if (stateManager.getStatus(DataType.Profile) == BasSyncState.ConfigurationState.Synchronised) {
                    // The profile is copied into the live configuration only when it loaded
                    // without error.
                    logic.getConfig().setDeviceInfo(config);
                }
                break;
            case User:
                // The validation result becomes the stored status. Listeners on the live
                // configuration are told only when the data is valid.
                stateManager.setStatus(DataType.User, validateUserConfigAndUpdateState(config));
                if (stateManager.getStatus(DataType.User) == BasSyncState.ConfigurationState.Synchronised) {
                    logic.getConfig().usersUpdated();
                }
                break;
            default:
                break;
        }
    }

    private void loadConfigs(Configuration config) {
        // Only types already marked Synchronised are checked again. Anything else is left for the
        // next sync to download.
        if (stateManager.getStatus(DataType.User) == BasSyncState.ConfigurationState.Synchronised) {
            stateManager.setStatus(DataType.User, validateUserConfigAndUpdateState(config));
        }
        if (stateManager.getStatus(DataType.Profile) == BasSyncState.ConfigurationState.Synchronised) {
            loadDeviceConfig(config);
        }
    }

    /**
     * Returns the new status instead of setting it, so callers decide where to store it. A missing
     * file gives UpdateRequired.
     */
    private BasSyncState.ConfigurationState validateUserConfigAndUpdateState(Configuration config) {
        Path dataPath = storage.getPath(DataType.User);
        if (Files.exists(dataPath)) {
            // The file is decrypted through a driver from cipherUtil, and every resource is closed
            // by try-with-resources.
            try (FileStoreDriver driver = cipherUtil.driver();
                 InputStream stream = driver.read(dataPath, 0, Files.size(dataPath), false);
                 InputStreamReader streamReader = new InputStreamReader(stream, UTF_8);
                 JsonReader reader = new JsonReader(streamReader)) {
                if (isValidJson(reader)) {
                    config.usersUpdated();
                    return BasSyncState.ConfigurationState.Synchronised;
                } else {
                    LOG.info("User data failed validation");
                }
            } catch (Throwable e) {
                LOG.info("User data failed validation");
            }
        }
        return BasSyncState.ConfigurationState.UpdateRequired;
    }

    /* - This method only attempts to check the structure and validity of the JSON file. The contents
         of the JSON will be checked in the JAR file.
       - We don't care about the return value of the various reader.next*() calls. We've decided that
         checking the validity of the JSON is sufficient. The actual contents of the JSON will be
         checked in the JAR file while making use of the config.
    */
    @SuppressWarnings({"java:S2095", "java:S3516"})
    private static boolean isValidJson(JsonReader reader) {
        JsonToken token;
        try {
            // Walks every token to the end of the document. Malformed or truncated input makes the
            // reader throw, which the catch below turns into false.
            while ( (token = reader.peek()) != JsonToken.END_DOCUMENT && token != null) {
                switch (token) {
                    case BEGIN_ARRAY: reader.beginArray(); break;
                    case END_ARRAY: reader.endArray(); break;
                    case BEGIN_OBJECT: reader.beginObject(); break;
                    case END_OBJECT: reader.endObject(); break;
                    case NAME: reader.nextName(); break;
                    case STRING:
                    case NUMBER:
                    case BOOLEAN:
                    case NULL: reader.skipValue(); break;
                    // Any token not listed above is reported through the same catch, so it makes
                    // the method return false.
                    default: throw new AssertionError(token);
                }
            }
        } catch (Throwable ignore) {
            return false;
        }
        return true;
    }

    public void deleteData() {
        try {
            // A failure while cancelling is logged, not rethrown, so stored data is still deleted.
            if (downloadScheduler != null) {
                downloadScheduler.cancelDownloads();
            }
        } catch (Throwable e) {
            LOG.warn("Problem cancelling downloads : %s", e.getMessage());
        }
        LOG.info("Delete data");
        storage.deleteConfigData();
        // Only Profile and User are reset. The Jar status is left as it was.
        stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.UpdateRequired);
        stateManager.setStatus(DataType.User, BasSyncState.ConfigurationState.UpdateRequired);
    }

    /**
     * An inner class, because getHash needs the enclosing instance's hashValidator. hash and size
     * are computed on first use and cached, and either can be set beforehand through the public
     * fields.
     */
    public class TempFileDetails {
        DataType type;
        public String hash;
        public Long size;
        Path path;

        public TempFileDetails(DataType type, Path path) {
            this.type = type;
            this.path = path;
        }

        String getHash() {
            if (hash == null) {
                hash = hashValidator.getFileHash(this, type.encrypted);
            }
            return hash;
        }

        Long getSize() throws IOException {
            if (size == null) {
                // Uses the type's adjusted form of the on-disk size. This throws IOException if
                // the file is missing, and findValidTempFileAndCleanup treats that file as
                // invalid.
                size = type.adjustedSize(Files.size(path));
            }
            return size;
        }
    }
}
