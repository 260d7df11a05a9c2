/*
 * Runs one reference-data download as a ClcProcess, so the process framework can run, suspend,
 * resume, abort and stop a ReferenceDataDownloader. Each lifecycle override tells the downloader
 * first and then the superclass. The downloader reports back through the inner DownloadCallback,
 * which sets the termination reason and then stops, suspends or restarts the process. doStop reads
 * that reason to choose between finishing and aborting the downloader, so the reason must be set
 * before doStop runs. A static MD5 helper checks a file against an expected checksum and counts
 * the bytes it reads.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataFile;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;

public class ReferenceDataDownloadProcess extends ClcProcess implements OutputReference {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Algo, ReferenceDataDownloadProcess.class);

  private final ReferenceDataDownloader downloader;
  private final String url;
  /**
   * Kept here as well as on the downloader because onFailure reads it to decide whether to stop or
   * to keep the process alive.
   */
  private final boolean failFast;

  public ReferenceDataDownloadProcess(ApplicationContext appContext, OnlineReferenceDataFile onlineFile, boolean failFast) {
    this(appContext, onlineFile.getLink(),  onlineFile.getChecksum());
  }

  public ReferenceDataDownloadProcess(ApplicationContext appContext, OnlineReferenceDataFile onlineFile, TempDirectory tempDirectory, boolean failFast) {
    this(appContext, onlineFile.getLink(),  onlineFile.getChecksum(), tempDirectory, failFast);
  }

  public ReferenceDataDownloadProcess(ApplicationContext appContext, String url, String checksum) {
    // Defaults to the system temp directory with failFast off.
    this(appContext, url,  checksum, SystemTempDirectory.instance, false);
  }

  public ReferenceDataDownloadProcess(ApplicationContext appContext, String url, String checksum, TempDirectory tempDirectory, boolean failFast) {
    super(appContext, "Download reference data " + url);
    this.url = url;

    // The callback is an inner class, so it reaches this process's state; it must exist before the
    // downloader, which takes it in its constructor.
    DownloadCallback callback = new DownloadCallback();
    downloader = new ReferenceDataDownloader(url, checksum, tempDirectory, callback);

    downloader.setFailFast(failFast);
    this.failFast = failFast;
  }

  @Override public void run() {
    try {
      downloader.download();
    } catch (IOException e) {
      // The reason is set before super.doStop, which skips this class's doStop and so calls
      // neither abort nor finish on the downloader.
      setTerminationReason(TerminationReason.ERROR_OCCURRED);
      super.doStop();
    }
  }

  @Override
  public void doSuspend() {
    downloader.suspend();
    super.doSuspend();
  }

  @Override
  public void doResume() {
    downloader.resume();
    super.doResume();
  }

  @Override
  public void doAbort() {
    downloader.abort();
    super.doAbort();
  }

  @Override
  public void doStop() {
    // Any reason other than FINISHED_NORMALLY, including ERROR_OCCURRED, aborts the downloader
    // rather than finishing it.
    if (getTerminatedReason() != TerminationReason.FINISHED_NORMALLY) {
      downloader.abort();
    } else {
      downloader.finish();
    }
    super.doStop();
  }

  /**
   * Streams the file through MD5 in 8192-byte chunks and adds each chunk's length to bytesRead, so
   * a caller can watch progress. It returns false when MD5 is unavailable or the file can't be
   * read, and bytesRead may then hold a partial count.
   */
  public static boolean verifyChecksum(File file, String checksum, AtomicLong bytesRead) {
    boolean fileIsValid = false;
    FileInputStream in = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      in = new FileInputStream(file);
      byte[] buffer = new byte[8192];
      int numRead;
      while (true)
      {
        numRead = in.read(buffer);
        // read returns -1 at end of stream, and 0 only for an empty buffer, so this test ends the
        // loop only at end of file.
        if (numRead <= 0) {
          break;
        }
        messageDigest.update(buffer, 0, numRead);
        bytesRead.addAndGet(numRead);
      }

      // encodeHex turns the 16-byte digest into 32 lower-case hex digits, and equals is
      // case-sensitive, so an upper-case checksum never matches.
      String resultChecksum = new String(Hex.encodeHex(messageDigest.digest()));

      fileIsValid = resultChecksum.equals(checksum);

    } catch (NoSuchAlgorithmException e) {
      logger.error("MD5 algorithm is missing", e);
    } catch (IOException e) {
      logger.info("Failed to read file " + file.getAbsolutePath());
    } finally {
      if (in!=null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    return fileIsValid;
  }

  /**
   * Calls super.doSuspend directly, so a suspension reported by the downloader does not go back to
   * downloader.suspend.
   */
  private void suspendProcess() {
    super.doSuspend();
  }

  private class DownloadCallback implements ReferenceDataDownloader.DownloaderCallback {
    @Override
    public String lookupValue(String key) {
      return ReferenceDataDownloadProcess.this.lookupValue(key);
    }

    @Override
    public void onKeyValue(String key, String value) {
      ReferenceDataDownloadProcess.this.onKeyValue(key, value);
    }

    @Override
    public void onAbort() {
      // Not using this
    }

    @Override
    public void onSuspend() {
      ReferenceDataDownloadProcess.this.suspendProcess();
    }

    @Override
    public void onFinished() {
      // The reason is set first so that doStop calls finish rather than abort.
      setTerminationReason(TerminationReason.FINISHED_NORMALLY);
      ReferenceDataDownloadProcess.this.doStop();
    }

    @Override
    public void onFailure(Exception exception) {
      setTerminationReason(TerminationReason.ERROR_OCCURRED);
      // With failFast the process stops and the downloader is aborted. Otherwise a process that is
      // already done starts a new download, and one still running is only suspended.
      if (failFast) {
        ReferenceDataDownloadProcess.this.doStop();
      } else if (isDone()) {
        startDownload();
      } else {
        suspendProcess();
      }
    }

    @Override
    public void onError() {
      setTerminationReason(TerminationReason.ERROR_OCCURRED);
      ReferenceDataDownloadProcess.this.doStop();
    }
  }

  /**
   * Hooks that the callback forwards the downloader's key/value traffic to; by default they store
   * nothing and find nothing.
   */
  protected void onKeyValue(String key, String value) {

  }

  protected String lookupValue(String key) {
    return null;
  }

  public void startDownload() {
    downloader.startDownload();
  }

  @Override
  public void cleanup() {

  }

  public boolean isSuspendable() {
    return true;
  }

  @Override
  public boolean isStoppable() {
    return true;
  }

  @Override
  public int getProgress() {
    // Multiplies the downloader's progress by 100 and truncates, so a fraction such as 0.456
    // becomes 45.
    return (int)(100.0 * downloader.getProgress());
  }

  @Override
  public String getDescription() {
    return "Download reference data";
  }

  @Override
  public String getStatusDescription() {
    return downloader.getStatusDescription();
  }

  public String getDescToolTip() {
    return "Downloading " + url;
  }

  public File getDownloadedFile() {
    return downloader.getDownloadedFile();
  }

  @Override public List<String> getOutputReferences(ApplicationContext applicationContext) {
    return Collections.emptyList();
  }

  @Override public AlgoLog getLogs(ApplicationContext applicationContext) {
    return null;
  }

  @Override public List<String> getMessages(ApplicationContext applicationContext) {

    // Only an errored process reports a message, the downloader's current status text.
    return getTerminatedReason() == TerminationReason.ERROR_OCCURRED ? CreateList.of(downloader.getStatusDescription()) : Collections.<String>emptyList();
  }

  @Override public List<ThinException> getServerExceptions() {
    return Collections.emptyList();
  }


}
