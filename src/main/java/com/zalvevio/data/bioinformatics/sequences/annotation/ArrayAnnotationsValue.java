package com.zalvevio.data.bioinformatics.sequences.annotation;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class ArrayAnnotationsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
}
