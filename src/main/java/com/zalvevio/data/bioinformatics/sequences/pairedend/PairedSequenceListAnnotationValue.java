package com.zalvevio.data.bioinformatics.sequences.pairedend;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PairedSequenceListTools: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PairedSequenceListAnnotationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int maxDistance;
    public int minDistance;
    public String orientation;
}
