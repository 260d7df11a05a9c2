/*
 * One file within a transfer set, tracking its direction, local file, cloud URL, progress and a
 * status that goes from NOT_STARTED to IN_TRANSFER to DONE, or to ABORTED or FAILED. Status
 * changes lock the parent FileTransferSetImpl and are reported to it, so setParentFileTransferSet
 * must come before any setter; until then getStatus reports NOT_STARTED. ABORTED and FAILED never
 * overwrite each other, and DONE never replaces ABORTED.
 */
package com.zalvevio.api.clc.base.transfer.impl;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.clc.base.transfer.FileTransfer;
import com.zalvevio.api.clc.base.transfer.FileTransferSet;

import java.io.File;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public class FileTransferImpl implements FileTransfer {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, FileTransferImpl.class);

  private FileTransferSetImpl fileTransferSetImpl;
  private FileTransfer.Status status = FileTransfer.Status.NOT_STARTED;
  private final FileTransfer.Direction direction;
  private final File localFile;
  /**
   * Volatile so readers see progress without taking the set's lock.
   */
  private volatile double percentTransferred;
  private final ClcCloudFileUrl clcCloudFileUrl;
  private final String mimeType;
  private String errorMessage;

  private Future<?> future;

  public FileTransferImpl(Direction direction, File localFile, ClcCloudFileUrl clcCloudFileUrl, String mimeType) {
    this.direction = direction;
    this.localFile = localFile;
    this.clcCloudFileUrl = clcCloudFileUrl;
    this.mimeType = mimeType;
  }

  void setParentFileTransferSet(FileTransferSet parentFileTransferSet) {
    this.fileTransferSetImpl = (FileTransferSetImpl) parentFileTransferSet;
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append(direction.name())
        .append(", local file name: ").append(localFile.getAbsolutePath())
        .append(", cloud URL: ").append(clcCloudFileUrl.getResource());
    if (errorMessage != null) {
      sb.append(", error: ");
      sb.append(errorMessage);
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return getDescription();
  }

  @Override
  public Status getStatus() {
    // Without a parent there is no lock to read the status under.
    if (fileTransferSetImpl == null) {
      return Status.NOT_STARTED;
    }

    synchronized (fileTransferSetImpl) {
      return status;
    }
  }

  @Override
  public Direction getDirection() {
    return direction;
  }

  @Override
  public File getLocalFile() {
    return localFile;
  }

  @Override
  public ClcCloudFileUrl getClcCloudFileUrl() {
    return clcCloudFileUrl;
  }

  @Override
  public double getPercentTransferred() {
    return percentTransferred;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setPercentTransferred(double pct) {
    LOGGER.debug("Updating transfer percentage of {} to {}", this.getDescription(), pct);
    this.percentTransferred = pct;
    // The parent is notified without holding its lock.
    fileTransferSetImpl.notifyTransferPercentModified();
  }

  public void setFuture(Future<?> f) {
    this.future = f;
    // A transfer aborted before its task was submitted cancels the future as soon as it arrives.
    if (status == Status.ABORTED) {
      f.cancel(true);
    }
  }

  public void setInTransferStatus() {
    synchronized (fileTransferSetImpl) {
      if (status == FileTransfer.Status.NOT_STARTED) {
        status = Status.IN_TRANSFER;
        fileTransferSetImpl.notifyFileInTransfer();
      }
    }
  }

  public void setTransferCompletedStatus() {
    synchronized (fileTransferSetImpl) {
      if (status != FileTransfer.Status.ABORTED) {
        status = FileTransfer.Status.DONE;
        fileTransferSetImpl.notifyFileDone();
      }
    }
  }

  public void abort() {
    synchronized (fileTransferSetImpl) {
      // A finished future means the task has already recorded the final status itself.
      if (future != null && future.isDone()) { // no need to set status, since status will already have been set
        return;
      }
      if (future != null) {
        future.cancel(true);
      }
      // Cancelling may make the task report a failure first; this keeps that FAILED status.
      if (status != FileTransfer.Status.FAILED) { // do not overwrite FAILED status
        setTransferAbortStatus();
      }
    }
  }

  public void setTransferAbortStatus() {
    synchronized (fileTransferSetImpl) {
      status = Status.ABORTED;
    }
  }

  /**
   * @param exception the cause of the failure
   * @return true if FileTransferSet has failed, which means the task running this file transfer should be aborted.
   */
  public boolean setFailedStatus(Exception exception) {
    synchronized (fileTransferSetImpl) {
      if (status != Status.ABORTED) { // do not overwrite ABORTED status
        status = Status.FAILED;
        errorMessage = exception.getMessage();
        fileTransferSetImpl.notifyFileFailure(exception);
        // True when this failure tipped the whole set into FAILED, telling the task to stop.
        return fileTransferSetImpl.getStatus() == FileTransferSet.Status.FAILED;
      }
    }
    // An aborted transfer keeps ABORTED and records no error message.
    return false;
  }
}
