package com.zalvevio.data.bioinformatics.sequences.sequence;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class RnaLeanSequenceValue extends AbstractLeanSequenceValue {

    private static final long serialVersionUID = 1L;
}
