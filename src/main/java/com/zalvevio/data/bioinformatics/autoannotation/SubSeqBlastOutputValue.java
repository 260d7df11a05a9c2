package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Saved state of SubSeqBlastOutput: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SubSeqBlastOutputValue extends AbstractReferenceToBlastOutputValue {

    private static final long serialVersionUID = 1L;

    public int offset;
}
