/*
 * Forwards transfer-set events to an Activity as progress and status text, and passes its stop
 * requests back.
 */
package com.zalvevio.api.clc.base.transfer.impl;

import com.zalvevio.api.base.process.Activity;

public class FileTransferSetControllerStrategyActivity implements FileTransferSetControllerStrategy {
  private Activity fileTransferProgressMeasurer;

  public FileTransferSetControllerStrategyActivity(Activity fileTransferActivity) {
    this.fileTransferProgressMeasurer = fileTransferActivity;
  }

  @Override
  public void notifyTransferPercentModified(double percentTransferred) {
    // Percent 0 to 100 becomes the Activity's fraction, e.g. 45.0 becomes 0.45.
    fileTransferProgressMeasurer.setProgress(percentTransferred / 100);
  }

  @Override
  public void notifyFileSetTransferred(String fileDoneDescription) {
    fileTransferProgressMeasurer.setCurrentActivity(fileDoneDescription);
  }

  @Override
  public void notifyFileFailure(Exception exception) {
    // Only the exception message is shown as the current activity text; getMessage may return
    // null.
    fileTransferProgressMeasurer.setCurrentActivity(exception.getMessage());
  }

  @Override
  public void notifyAbortedStatus(String transferAbortedDescription) {
    fileTransferProgressMeasurer.setCurrentActivity(transferAbortedDescription);
  }

  @Override
  public boolean shouldStop() {
    return fileTransferProgressMeasurer.shouldStop();
  }

}
