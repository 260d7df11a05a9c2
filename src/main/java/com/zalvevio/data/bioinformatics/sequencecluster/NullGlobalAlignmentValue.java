package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class NullGlobalAlignmentValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
}
