package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.workflow.sample.SampleNameSource;

/**
 * Special implementations of {@link SampleNameSource} with a message-String given at construction time which throws an
 * {@link IllegalStateException} with that message when calling the {@link #getSampleName()} method.
 */
public class FailingSampleNameSource implements SampleNameSource {

    /**
     * Shared instance whose getSampleName always fails with the after-calculate message. It has no
     * mutable state, so one instance serves every caller.
     */
    public static final SampleNameSource TOO_LATE = new FailingSampleNameSource("Cannot look up sample name after calculate has finished");
    private final String message;

    public FailingSampleNameSource(String message) {
        this.message = message;
    }

    @Override
    public String getSampleName() {
        throw new IllegalStateException(message);
    }

}
