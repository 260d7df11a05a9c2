/*
 * Sample name source that always reports no name; NULL_INSTANCE is a shared instance.
 */
package com.zalvevio.api.clc.workflow.sample;

public class NullSampleNameSource implements SampleNameSource {
    public static final SampleNameSource NULL_INSTANCE = new NullSampleNameSource();

    @Override
    public String getSampleName() {
        return null;
    }
}
