package com.zalvevio.data.bioinformatics.sequences.sequence;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLeanSequenceValue3.
 */
public class DnaLeanSequenceValue3 extends AbstractLeanSequenceValue3 {

    private static final long serialVersionUID = 1L;
}
