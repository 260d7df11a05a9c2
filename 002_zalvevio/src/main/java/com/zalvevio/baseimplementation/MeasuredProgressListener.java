/*
 * On each action event, pushes a progress estimate into the runner's shared tracker. The estimate
 * comes either from the bytes the measurable stream has counted so far or from the runner's
 * progress source scaled by the file length.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.MeasureableInputStream;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener which updates the progress estimate.
 */
class MeasuredProgressListener implements ActionListener {
  private final ImportTaskRunner runner;
  private final boolean useDefaultProgressMeasuring;
  private final MeasureableInputStream measureableInputStream;
  private final long fileLength;

  MeasuredProgressListener(final ImportTaskRunner runner, boolean useDefaultProgressMeasuring,
      final MeasureableInputStream measureableInputStream, final long fileLength) {
    this.runner = runner;
    this.useDefaultProgressMeasuring = useDefaultProgressMeasuring;
    this.measureableInputStream = measureableInputStream;
    this.fileLength = fileLength;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // For example, a progress of 0.25 on a 4000-byte file yields 1000, which the tracker then
    // discounts to 700.
    if (useDefaultProgressMeasuring) {
      runner.tracker.estimateProgress(measureableInputStream.getBytesReadCount());
    } else {
      // The progress source can override the default measuring
      runner.tracker.estimateProgress((long) (fileLength * runner.progressSource.getProgress()));
    }
  }
}
