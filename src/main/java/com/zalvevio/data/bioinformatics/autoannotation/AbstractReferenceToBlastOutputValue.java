package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Saved state of AbstractReferenceToBlastOutput: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractReferenceToBlastOutputValue extends AbstractReferenceToClcObjectValue {

    private static final long serialVersionUID = 1L;

    public boolean noHitsFound;
}
