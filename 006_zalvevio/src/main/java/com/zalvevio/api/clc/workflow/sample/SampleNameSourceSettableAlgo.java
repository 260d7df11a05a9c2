/*
 * Lets a caller give an algo the source it takes sample names from.
 */
package com.zalvevio.api.clc.workflow.sample;

public interface SampleNameSourceSettableAlgo {
    void setSampleNameSource(SampleNameSource sampleNameSource);
}
