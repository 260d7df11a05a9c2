package com.zalvevio.data.bioinformatics.autoannotation;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class ResultSequenceValue extends AbstractReferenceToSequenceValue {

    private static final long serialVersionUID = 1L;
}
