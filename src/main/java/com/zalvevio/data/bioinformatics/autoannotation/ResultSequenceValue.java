package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Saved state of a persisted object; it adds no fields to AbstractReferenceToSequenceValue.
 */
public class ResultSequenceValue extends AbstractReferenceToSequenceValue {

    private static final long serialVersionUID = 1L;
}
