package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of an experimental sample: AbstractExperimentalSample fills these fields and reads them back.
 */
public class AbstractExperimentalSampleValue2 extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String sampleColumnsUniqueId;
    public int sampleColumnsId;
    public String customColumnsUniqueId;
    public int customColumnsId;
    public int featureCount;
    public String expressionColumnEnum;
    public String view;
}
