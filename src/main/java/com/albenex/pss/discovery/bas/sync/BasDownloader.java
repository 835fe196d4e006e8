/*
 * Downloads one hashed file of a DataType in fixed-size chunks, writes them in order to a temp
 * file and reports the result to an OnDownloaded callback. download schedules doDownload on a
 * single-thread executor. doDownload requests one chunk, and the client's callback,
 * processRequestChunkResult, writes it and then schedules the next chunk, a retry after a request
 * failure, or a restart from chunk zero after a write failure. finish closes the stream, marks the
 * downloader cancelled, shuts down the executor and releases the latch that BasDownloadScheduler
 * waits on; it runs on completion, on cancel and on a 4xx response.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.OnDownloaded;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BasDownloader {

  private static final Log LOG = Log.makeLog();

  public static final int MAX_CHUNK_SIZE_BYTES = 50_000;
  public static final int NEXT_CHUNK_DELAY_MILLIS = 1_000;
  /**
   * Delay before the same chunk is requested again after a failure that is not a 4xx.
   */
  private static final int FAILED_RETRY_DELAY_SECS = 60;
  /**
   * Delay before the download restarts from chunk zero after a write failure.
   */
  private static final int FAILED_RELOAD_DELAY_SECS = 120;
  private final DataType type;
  private final String hash;
  private final ExternalAgentPollingClient client;
  private final CipherUtilWrapper cipherUtil;
  private final BasLogic logic;
  private final OnDownloaded onDownloaded;
  /**
   * Set by finish, so a download that succeeded also reads as cancelled; it is checked before
   * scheduling and on each chunk result.
   */
  private volatile boolean cancelled;
  private final ScheduledExecutorService executorService;
  /**
   * Becomes true when the first chunk is requested; nothing in this class resets it.
   */
  private boolean downloading;
  private final long downloadSize;
  private final int totalChunks;
  /**
   * Index of the next chunk to request; it advances after each successful write and returns to
   * zero after a write failure.
   */
  private int chunkNo;
  private final Path temp;
  /**
   * Supplied by the scheduler and counted down by finish.
   */
  private CountDownLatch latch;
  private final int downloadChunkDelayMs;
  private final int maxDownloadChunkSize;

  /**
   * Opened by the first writeChunk and kept open across chunks, so the chunks are appended in
   * order.
   */
  private OutputStream downloadFileStream;

  public BasDownloader(BasLogic logic, ExternalAgentPollingClient client, CipherUtilWrapper cipherUtil, DataType type, String hash, long size, OnDownloaded onDownloaded, Path tempFilePath, int downloadChunkDelayMs, int maxDownloadChunkSize) {
    this(logic, client, cipherUtil, type, hash, size, onDownloaded, tempFilePath, downloadChunkDelayMs, maxDownloadChunkSize, Executors.newSingleThreadScheduledExecutor());
  }

  public BasDownloader(BasLogic logic, ExternalAgentPollingClient client, CipherUtilWrapper cipherUtil, DataType type, String hash, long size, OnDownloaded onDownloaded, Path tempFilePath, int downloadChunkDelayMs, int maxDownloadChunkSize, ScheduledExecutorService executorService) {
    this.executorService = executorService;
    this.downloadChunkDelayMs = downloadChunkDelayMs;
    this.maxDownloadChunkSize = maxDownloadChunkSize;
    this.logic = logic;
    this.client = client;
    this.cipherUtil = cipherUtil;
    this.type = type;
    this.hash = hash;
    this.onDownloaded = onDownloaded;
    downloadSize = size;
    // Ceiling division, for example size 120000 with chunk size 50000 gives 2 + 1 = 3 chunks.
    totalChunks = (int) (size / maxDownloadChunkSize) + ((size % maxDownloadChunkSize) > 0 ? 1 : 0);
    temp = tempFilePath;
  }

  /**
   * The latch is stored before scheduling so that finish can release it.
   */
  public void download(long delay, CountDownLatch latch) {
    this.latch = latch;
    download(delay);
  }

  /**
   * A cancelled or finished downloader schedules nothing; otherwise doDownload runs on the
   * executor after delay milliseconds.
   */
  public void download(long delay) {
    if (cancelled) {
      LOG.info("%s download cancelled", type);
    } else {
      executorService.schedule(this::doDownload, delay, TimeUnit.MILLISECONDS);
    }
  }

  void doDownload() {
    downloading = true;

    // Example: chunkNo 2, chunk size 50000 and total size 120000 give offset 100000 and size
    // min(20000, 50000) = 20000, so the last chunk is shorter. The long cast keeps the
    // multiplication from overflowing int.
    long offset = ((long) chunkNo) * maxDownloadChunkSize;
    long size = Math.min(downloadSize - offset, maxDownloadChunkSize);

    LOG.info("Downloading %s chunk : %d - %s", type, offset, offset + size);
    // The client reports back through processRequestChunkResult, which decides the next step.
    client.requestChunk(hash, this::processRequestChunkResult, offset, size);
  }

  void processRequestChunkResult(ExternalAgentPollingClient.ChunkResult result) {
    // If a cancel happened while the request was in flight, the callback gets null and true, and
    // nothing more is scheduled.
    if (cancelled) {
      LOG.info("%s download cancelled", type);
      onDownloaded.download(null, true);
      return;
    }

    if (result.failed()) {
      // A 4xx status ends the download for good: cancel calls finish, which releases the scheduler
      // instead of retrying.
      if (result.status() >= 400 && result.status() < 500) {
        LOG.info("Cancelling download of %s due to %s response from server", type, result.status());
        cancel();
        onDownloaded.download(null, true);
        return;
      }

      LOG.info("Failed. Retrying %s download in %s seconds...", type, FAILED_RETRY_DELAY_SECS);

      // Any other failure requests the same chunk again after 60 seconds, with chunkNo unchanged.
      download(FAILED_RETRY_DELAY_SECS * 1_000L);
    } else {
      // Post-processing
      if (!writeChunk(chunkNo, result.chunk)) {
        LOG.info("Failed. Resetting %s download in %s seconds...", type, FAILED_RELOAD_DELAY_SECS);
        // Drop the stale stream so the restarted download writes a fresh file
        if (downloadFileStream != null) {
          try {
            downloadFileStream.close();
          } catch (Throwable ignored) {
          }
          downloadFileStream = null;
        }
        // A restart from zero needs an empty file, and closing the stream above makes the next
        // writeChunk open temp from scratch. A delete that fails is only logged.
        deleteTempFile();
        chunkNo = 0;
        download(FAILED_RELOAD_DELAY_SECS * 1_000L);

      } else {
        chunkNo++;
        // After the last chunk, writeChunk has already closed the stream, so the callback receives
        // a complete file; finish then releases the scheduler.
        if (totalChunks == chunkNo) {
          LOG.info("Downloaded %s", type);
          onDownloaded.download(temp, false);
          finish();
        } else {
          download(downloadChunkDelayMs);
        }
      }

    }
  }

  void deleteTempFile() {
    try {
      Files.delete(temp);
    } catch (IOException e) {
      LOG.warn("Error deleting temp file : %s", e.getMessage());
    }
  }

  /**
   * The first call picks the stream: the FileStoreDriver for types with encryptedForRta,
   * BasLogic's encrypted stream for other encrypted types, or a plain file stream otherwise. Any
   * Throwable, including a failure to open, returns false, and the caller then restarts the whole
   * download.
   */
  boolean writeChunk(int chunkNo, byte[] chunk) {
    try {
      FileStoreDriver driver = cipherUtil.driver();

      if (downloadFileStream == null) {
        // Create the temp folder if it is not present
        Files.createDirectories(temp.getParent());

        if (type.encrypted) {
          if (type.encryptedForRta) {
            downloadFileStream = driver.writeOpen(temp, false);
          } else {
            downloadFileStream = logic.getEncryptedOutputStream(temp);
          }

        } else {
          downloadFileStream = Files.newOutputStream(temp);
        }

        LOG.info("Writing %s to %s", type, temp);
      }

      downloadFileStream.write(chunk);
      if (chunkNo == totalChunks - 1) {
        // The last chunk: the file is complete before it is handed on
        downloadFileStream.close();
      }
      return true;
    } catch (Throwable e) {
      LOG.error(e, "Problem writing chunk %s out to temp file at %s", chunkNo, temp.toString());
      return false;
    }
  }

  /**
   * shutdownNow drops any scheduled retry or next-chunk task, and counting down the latch lets the
   * scheduler's run loop move on to the next job.
   */
  public synchronized void finish() {
    if (downloadFileStream != null) {
      try {
        downloadFileStream.close();
      } catch (Throwable ignored) {
      }
    }

    cancelled = true;

    if (executorService != null) {
      executorService.shutdownNow();
    }

    if (latch != null) {
      latch.countDown();
    }
  }

  /**
   * Once cancelled is set, whether by an earlier cancel or a successful finish, further calls do
   * nothing.
   */
  public void cancel() {
    if (!cancelled) {
      LOG.info("Cancelling downloader with type/hash : %s / %s", type, hash);
      finish();
    }
  }

  public DataType getType() {
    return type;
  }

  public boolean isDownloading() {
    return downloading;
  }

  public String getHash() {
    return hash;
  }

  public boolean isCancelled() {
    return cancelled;
  }

}
