/*
 * On each action event, scales the runner's progress-source fraction by the file length and passes
 * the result to the runner's tracker as the estimate.
 */
package com.zalvevio.baseimplementation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener which updates the progress estimate from the progress
 * source.
 */
class ProgressTickListener implements ActionListener {
  private final ImportTaskRunner runner;
  private final long fileLength;

  ProgressTickListener(final ImportTaskRunner importTaskRunner, final long fileLength) {
    this.runner = importTaskRunner;
    this.fileLength = fileLength;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // For example, a fraction of 0.5 on a 2000-byte file yields an estimate of 1000.
    runner.tracker.estimateProgress((long) (fileLength * runner.progressSource.getProgress()));
  }
}
