package com.zalvevio.data.bioinformatics.hmm;

/**
 * Saved state of a persisted object; it adds no fields to HmmObjectValue.
 */
public class PatternHmmValue extends HmmObjectValue {

    private static final long serialVersionUID = 1L;
}
