package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractReferenceToBlastOutputValue extends AbstractReferenceToClcObjectValue {

    private static final long serialVersionUID = 1L;

    public boolean noHitsFound;
}
