package com.zalvevio.api.clc.workflow.sample;

/**
 * Something that will either extract or determine the name of a sample relative to the current algo being executed.
 */
public interface SampleNameSource {
    /**
     * The default name of the "sample" to use if possible.
     * @return The sample name, or null if none
     */
    String getSampleName();
}
