package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Saved state of HitSequence: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HitSequenceValue extends AbstractReferenceToSequenceValue {

    private static final long serialVersionUID = 1L;

    public String accesison;
    public boolean matchedByOrfBlast;
    public boolean matchedBySubSeqBlast;
}
