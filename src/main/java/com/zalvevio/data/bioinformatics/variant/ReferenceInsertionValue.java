package com.zalvevio.data.bioinformatics.variant;

/**
 * Saved state of a persisted object; it adds no fields to SequenceAlterationValue.
 */
public class ReferenceInsertionValue extends SequenceAlterationValue {

    private static final long serialVersionUID = 1L;
}
