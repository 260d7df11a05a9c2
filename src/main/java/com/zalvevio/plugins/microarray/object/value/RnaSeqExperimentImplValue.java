package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of an RNA-Seq sample in the oldest form; RnaSeqSampleImpl's restoreState converts it.
 */
public class RnaSeqExperimentImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String sampleColumnsUniqueId;
    public int sampleColumnsId;
    public String customColumnsUniqueId;
    public int customColumnsId;
    public int featureCount;
    public String exprValueColumnEnum;
    public String clustersUniqueId;
    public int clustersId;
}
