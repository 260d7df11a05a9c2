package com.zalvevio.data.bioinformatics.sequencecluster.graph;

import com.zalvevio.data.AbstractValue;

/**
 * Base of the saved states of several object types; it adds no fields to AbstractValue.
 */
public class AbstractSequenceClusterGraphValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
}
