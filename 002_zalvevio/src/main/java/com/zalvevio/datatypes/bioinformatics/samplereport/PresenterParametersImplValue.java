package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The value representation of a PresenterParametersImpl
 *
 */
public class PresenterParametersImplValue extends AbstractValue {

    /**
     * The serialization id
     */
    private static final long serialVersionUID = 1L;

    /**
     * The mapping used for storing the parameters
     */
    public Map<List<String>, Serializable> map;
}
