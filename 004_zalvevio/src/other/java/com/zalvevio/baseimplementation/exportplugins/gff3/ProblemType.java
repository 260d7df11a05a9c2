package com.zalvevio.baseimplementation.exportplugins.gff3;

/**
 * Different types of problems that can occur during GFF3 export.
 */
enum ProblemType {

    /**
     * Keys for ProblemReport; each type lists at most ten messages.
     */
    SCORE_NOT_A_NUMBER,
    NO_FRAME_ON_CDS,
    REMOVED_ANNOTATION,
    PHASE_INCONSISTENT,
    MULTIPLE_IDS,
    PHASE_NOT_IN_INTERVAL;

}
