package com.zalvevio.api.genomics.base.algo.transcript;

/**
 * Annotation(s) related to the prioritized matching of transcripts.
 */
public class PrioritizedTranscriptAnnotations {
    /**
     * Priority of a transcript.
     */
    public static final String PRIORITY = "Priority";
}
