package com.zalvevio.data.bioinformatics.experiment.smallrna;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class SmallRnaReferenceSampleValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
}
