/*
 * Controller that ignores every notification and never requests a stop.
 */
package com.zalvevio.api.clc.base.transfer.impl;

public class FileTransferSetControllerStrategyNone implements FileTransferSetControllerStrategy {
  @Override
  public void notifyTransferPercentModified(double percentTransferred) {
  }

  @Override
  public void notifyFileSetTransferred(String fileDoneDescription) {
  }

  @Override
  public void notifyFileFailure(Exception exception) {

  }

  @Override
  public void notifyAbortedStatus(String transferAbortedDescription) {
  }

  @Override
  public boolean shouldStop() {
    // downloadFiles then waits until every future completes unless its thread is interrupted.
    return false;
  }
}
