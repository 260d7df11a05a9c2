package com.zalvevio.plugins.qiaseqtargetedpanel.rnascan.readcount;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of FusionDataClcObject: the common object state, and the fusion data in value.
 */
public class FusionDataProviderClcObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public FusionDataProviderValue value;
}
