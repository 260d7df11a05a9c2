package com.zalvevio.data.bioinformatics.experiment.smallrna;

import com.zalvevio.plugins.microarray.object.value.AbstractClcObjectExperimentalSampleValue;

/**
 * Saved state of a persisted object; it adds no fields to AbstractClcObjectExperimentalSampleValue.
 */
public class SmallRnaReferenceSampleValue extends AbstractClcObjectExperimentalSampleValue {

    private static final long serialVersionUID = 1L;
}
