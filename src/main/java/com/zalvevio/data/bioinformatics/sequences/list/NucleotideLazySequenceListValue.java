package com.zalvevio.data.bioinformatics.sequences.list;

/**
 * Saved state of a persisted object; it adds no fields to AbstractLazySequenceListValue.
 */
public class NucleotideLazySequenceListValue extends AbstractLazySequenceListValue {

    private static final long serialVersionUID = 1L;
}
