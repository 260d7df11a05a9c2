package com.zalvevio.data.bioinformatics.hmm;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class PatternHmmValue extends HmmObjectValue {

    private static final long serialVersionUID = 1L;
}
