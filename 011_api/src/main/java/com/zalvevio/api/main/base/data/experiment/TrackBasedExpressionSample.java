package com.zalvevio.api.main.base.data.experiment;

/**
 * An experimental sample implementation view the expression level is calculated
 * using a reference track. Each experimental row references a track region.
 * 
 */
public interface TrackBasedExpressionSample  extends ExperimentalSample {
    /**
     * Identifies the reference track whose regions the experimental rows refer to.
     */
    String getTrackId();
}
