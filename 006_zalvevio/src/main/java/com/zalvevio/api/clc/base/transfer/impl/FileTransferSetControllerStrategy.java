/*
 * Callbacks through which a transfer set reports progress, completion, failure and abort, and is
 * polled for stop.
 */
package com.zalvevio.api.clc.base.transfer.impl;

public interface FileTransferSetControllerStrategy {
  void notifyTransferPercentModified(double percentTransferred);

  void notifyFileSetTransferred(String fileDoneDescription);

  void notifyFileFailure(Exception exception);

  void notifyAbortedStatus(String transferAbortedDescription);

  boolean shouldStop();
}
