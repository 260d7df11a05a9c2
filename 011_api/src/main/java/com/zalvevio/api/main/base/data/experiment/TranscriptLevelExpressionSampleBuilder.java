package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;

/**
 * Samples may be constructed from raw data. This builder will make transcript 
 * level representation from basic transcript level information. All subclasses
 * must provide an implementation of this.
 * 
 */
public interface TranscriptLevelExpressionSampleBuilder extends ExperimentalSampleBuilder<TranscriptLevelExpressionSample> {
    /**
     * Rows are added, each with its transcript row indices, before finish builds the sample.
     * finish may throw InterruptedException.
     */
    void addRow(final String name, int[] transcriptRows);
    @Override
    TranscriptLevelExpressionSample finish(final Activity activity) throws InterruptedException;
    
   
}
