package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of RestrictionHit: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RestrictionHitValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public boolean isOnPosStrand;
    public int pos;
}
