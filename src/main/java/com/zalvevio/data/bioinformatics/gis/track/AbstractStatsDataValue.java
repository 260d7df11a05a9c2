package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractStatsDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double[] averages;
    public double avg;
    public int granularity;
    public int n;
}
