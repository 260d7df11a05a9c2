package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Base of the saved states of several object types; it adds no fields to AbstractReferenceToClcObjectValue.
 */
public class AbstractReferenceToSequenceValue extends AbstractReferenceToClcObjectValue {

    private static final long serialVersionUID = 1L;
}
