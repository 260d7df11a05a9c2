package com.zalvevio.data.bioinformatics.sequences.qualityscores;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of QualityScores: its writeReplace fills these fields and its restoreState reads them back.
 */
public class QualityScoresValue3 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int compressionType;
    public byte[] confidence;
    public boolean isReverse;
}
