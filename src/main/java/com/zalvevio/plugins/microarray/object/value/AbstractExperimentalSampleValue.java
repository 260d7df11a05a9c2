package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of an experimental sample in the older form, without expression column and view; AbstractExperimentalSample still reads it.
 */
public class AbstractExperimentalSampleValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String sampleColumnsUniqueId;
    public int sampleColumnsId;
    public String customColumnsUniqueId;
    public int customColumnsId;
    public int featureCount;
}
