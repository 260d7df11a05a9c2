/*
 * Orders transcripts by ascending priority value, so the smallest priority number sorts first; one
 * shared instance serves all callers.
 */
package com.zalvevio.genomics.base.algo.fusion.algo;

import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;

import java.util.Comparator;

public class TranscriptComparator implements Comparator<Transcript> {

    public static final TranscriptComparator INSTANCE = new TranscriptComparator();

    @Override
    public int compare(Transcript o1, Transcript o2) {
        return Long.compare(o1.getPriority(), o2.getPriority());
    }
    
}
