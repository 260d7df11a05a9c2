package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class StatisticalComparisonTrackTypeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
}
