/*
 * Runs queued BasDownloader jobs one at a time on the thread that calls run. Each job is taken
 * from a blocking queue, leftover temp files for its type are deleted, and the loop then blocks
 * until the job's latch is counted down by finish. add queues a new downloader and cancels any
 * queued or current downloader of the same type with a different hash, so only the newest hash per
 * type goes on to completion. running and current are volatile because shutdown, add,
 * cancelDownloads and isDownloading read or write them from other threads.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.OnDownloaded;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Stream;

public class BasDownloadScheduler {

  private static final Log LOG = Log.makeLog();

  private final BasLogic logic;
  private final LinkedBlockingDeque<BasDownloader> downloadQueue;
  /**
   * Cleared by shutdown, but the loop checks it only after take returns, so a blocked loop keeps
   * waiting until another item arrives or the thread is interrupted.
   */
  private volatile boolean running;
  /**
   * The downloader run is processing, or null between jobs; other threads copy it to a local first
   * because it can become null at any moment.
   */
  private volatile BasDownloader current;

  public BasDownloadScheduler(BasLogic logic) {
    downloadQueue = new LinkedBlockingDeque<>();
    running = true;
    this.logic = logic;
  }

  public void run() {
    LOG.info("Starting RTA download scheduler");

    try {
      while (running) {
        current = downloadQueue.take();
        LOG.info("Selected %s for download", current.getType());

        if (!running) {
          break;
        }

        // A downloader that add cancelled while it was still queued is skipped, and its type's
        // temp files are left untouched.
        if (current.isCancelled()) {
          continue;
        }

        // The parent of a fresh temp path is used as the directory to clean, which happens before
        // this downloader has written anything.
        cleanupDownloadTemp(current.getType(), logic.newTempFilePath().getParent());
        waitForDownload();
        // Reset so that isDownloading reports false between jobs.
        current = null;
      }
    } catch (InterruptedException e) {
      LOG.info("Download scheduler interrupted");
    }
  }

  /**
   * Recurses through directories and deletes each file whose path ends with the type's filename. A
   * missing path falls to the else branch, where deleteIfExists ignores it. A listing error is
   * logged and that subtree is skipped.
   */
  void cleanupDownloadTemp(DataType type, Path path) {
    if (Files.exists(path) && Files.isDirectory(path)) {
      try (Stream<Path> file = Files.list(path)) {
        file.forEach(f -> cleanupDownloadTemp(type, f));
      } catch (IOException e) {
        LOG.error(e, "Error listing contents: %s", path);
      }
    } else {
      if (path.toString().endsWith(type.filename)) {
        deleteTempFile(path);
      }
    }
  }

  private void deleteTempFile(Path file) {
    try {
      Files.deleteIfExists(file);
    } catch (Throwable e) {
      LOG.error(e, "Unable to remove temp file %s", file);
    }
  }

  /**
   * Blocks until the current downloader calls finish, on completion, cancel or a 4xx response;
   * retries after other failures keep the scheduler blocked.
   */
  public void waitForDownload() throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    this.current.download(0, latch);
    latch.await();
  }

  public void shutdown() {
    this.running = false;
  }

  /**
   * Example: if a queued downloader for type T holds hash h1 and add(T, h2, ...) is called, the h1
   * job is cancelled and later skipped by run. A queued job for T with hash h2 is not cancelled,
   * so the queue then holds two h2 entries.
   */
  public void add(DataType type, String hash, long size, OnDownloaded onDownloaded) {
    for (Iterator<BasDownloader> iter = downloadQueue.iterator(); iter.hasNext(); ) {
      BasDownloader downloader = iter.next();
      if ((downloader.getType() == type) && !StringUtil.areEqual(downloader.getHash(), hash)) {
        downloader.cancel();
      }
    }

    // Read once into a local, because run may set current to null while this runs.
    BasDownloader downloader = current;

    if ((downloader != null) && (downloader.getType() == type) && !StringUtil.areEqual(downloader.getHash(), hash)) {
      downloader.cancel();
    }

    downloadQueue.add(newDownloader(type, hash, size, onDownloaded));
  }

  /**
   * Each downloader gets a new client, a new temp path for the type's filename, its own executor,
   * and the configured chunk delay and size.
   */
  public BasDownloader newDownloader(DataType type, String hash, long size, OnDownloaded onDownloaded) {
    return new BasDownloader(logic, logic.newHttpClient(), logic.cipherUtil(), type, hash, size, onDownloaded, logic.newTempFilePath(type.filename), logic.getDownloadChunkDelayMs(), logic.getMaxDownloadChunkSize());
  }

  /**
   * Queued jobs are dropped without being cancelled; only the current one is finished, which
   * releases the run loop's latch.
   */
  public void cancelDownloads() {
    downloadQueue.clear();
    BasDownloader downloader = current;
    if (downloader != null) {
      downloader.cancel();
    }
  }

  public boolean isDownloading() {
    BasDownloader downloader = current;
    return (downloader != null) && downloader.isDownloading();
  }
}
