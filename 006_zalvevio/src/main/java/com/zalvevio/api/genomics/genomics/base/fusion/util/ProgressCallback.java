/*
 * Single-method sink for a progress value reported as a double.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

public interface ProgressCallback {

    void setProgress(double progress);
}
