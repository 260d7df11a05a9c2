package com.zalvevio.data.bioinformatics.sequences.sequence;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLeanSequenceValue.
 */
public class ProteinLeanSequenceValue extends AbstractLeanSequenceValue {

    private static final long serialVersionUID = 1L;
}
