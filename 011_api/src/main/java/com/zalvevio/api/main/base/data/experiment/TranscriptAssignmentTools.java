/*
 * Stores a transcript index and a uniqueness flag on a sequence as two named annotations, and
 * reads them back. assignTranscriptInfo must run first: each getter checks that both annotations
 * are present, throws IllegalStateException otherwise, and then casts the stored value back to
 * Integer or Boolean.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public final class TranscriptAssignmentTools {
    private static final String TX_INDEX = "txIndex";
    private static final String TX_UNIQUE = "txUnique";
    
    
    private TranscriptAssignmentTools() { }
    
    public static void assignTranscriptInfo(BasicSequence bs, int txIndex, boolean isUnique) {
        bs.addAnnotation(TX_INDEX, txIndex);
        bs.addAnnotation(TX_UNIQUE, isUnique);
    }
    
    /**
     * Both keys are required, so a sequence carrying only one of them counts as having no info.
     */
    public static boolean hasTranscriptInfo(BasicSequence bs) {
        return bs.hasAnnotation(TX_INDEX) && bs.hasAnnotation(TX_UNIQUE);
    }
    
    public static int getTranscriptIndex(BasicSequence bs) {
        checkInfoPresent(bs);
        return (Integer) bs.getAnnotation(TX_INDEX);
    }
    
    public static boolean isUniqueToTranscript(BasicSequence bs) {
        checkInfoPresent(bs);
        return (Boolean) bs.getAnnotation(TX_UNIQUE);
    }

    private static void checkInfoPresent(final BasicSequence bs) {
        if (!hasTranscriptInfo(bs)) {
            throw new IllegalStateException("No transcript assignment info found on " + bs);
        }
    }
}
