package com.zalvevio.data.bioinformatics.sequences.list;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class ProteinLazySequenceListValue extends AbstractLazySequenceListValue {

    private static final long serialVersionUID = 1L;
}
