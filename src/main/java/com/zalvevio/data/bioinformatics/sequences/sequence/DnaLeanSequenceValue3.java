package com.zalvevio.data.bioinformatics.sequences.sequence;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class DnaLeanSequenceValue3 extends AbstractLeanSequenceValue3 {

    private static final long serialVersionUID = 1L;
}
