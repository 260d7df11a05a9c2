package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Saved state of OrfBlastOutput: its writeReplace fills these fields and its restoreState reads them back.
 */
public class OrfBlastOutputValue extends AbstractReferenceToBlastOutputValue {

    private static final long serialVersionUID = 1L;

    public Object orfRegion;
}
