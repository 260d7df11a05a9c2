/*
 * On every action event, turns the runner's progress-source fraction into an estimated byte count,
 * file length times fraction, and gives it to the runner's tracker.
 */
package com.zalvevio.baseimplementation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProgressTimerListener implements ActionListener {
  private final ImportTaskRunner runner;
  private final long fileLength;

  ProgressTimerListener(final ImportTaskRunner runner, final long fileLength) {
    this.runner = runner;
    this.fileLength = fileLength;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    runner.tracker.estimateProgress((long) (fileLength * runner.progressSource.getProgress()));
  }
}
