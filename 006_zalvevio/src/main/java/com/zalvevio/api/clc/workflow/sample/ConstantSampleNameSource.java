/*
 * Sample name source that always returns the name fixed at construction; of() is a shorthand for
 * the constructor.
 */
package com.zalvevio.api.clc.workflow.sample;

public class ConstantSampleNameSource implements SampleNameSource {
    private final String sampleName;

    public ConstantSampleNameSource(String sampleName) {
        this.sampleName = sampleName;
    }

    @Override
    public String getSampleName() {
        return sampleName;
    }

    public static ConstantSampleNameSource of(String sampleName) {
        return new ConstantSampleNameSource(sampleName);
    }
}
