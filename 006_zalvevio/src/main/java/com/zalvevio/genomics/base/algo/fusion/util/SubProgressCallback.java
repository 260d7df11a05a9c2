/*
 * Rescales progress reported by a sub-task into a slice of a parent callback's range.
 */
package com.zalvevio.genomics.base.algo.fusion.util;

import com.zalvevio.api.genomics.genomics.base.fusion.util.ProgressCallback;

public class SubProgressCallback implements ProgressCallback {
    private final ProgressCallback delegate;
    private final double progressFraction;
    private final double progressOffset;

    public SubProgressCallback(ProgressCallback delegate, double progressFraction, double progressOffset) {
        this.delegate = delegate;
        this.progressFraction = progressFraction;
        this.progressOffset = progressOffset;
    }

    @Override
    public void setProgress(double progress) {
        // With offset 0.5 and fraction 0.25, sub-progress 0.4 is reported as 0.5 + 0.25 × 0.4 =
        // 0.6.
        double adjustedProgress = progressOffset + progressFraction * progress;
        delegate.setProgress(adjustedProgress);
    }
}
