package com.zalvevio.data.bioinformatics.sequences.sequence;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLeanSequenceValue2.
 */
public class ProteinLeanSequenceValue2 extends AbstractLeanSequenceValue2 {

    private static final long serialVersionUID = 1L;
}
