package com.zalvevio.data.bioinformatics.sequences.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Feature: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LeanSimpleVariantFeatureValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Variant variant;
}
