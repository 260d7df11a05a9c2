package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of ExperimentImpl in the oldest form, with at most one heat map as a pair of permutation and heat map; its restoreState still reads it.
 */
public class ExperimentImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ExperimentalFactor> factors;
    public List<?> heatMaps;
    public String analysisColumnsUniqueId;
    public int analysisColumnsId;
    public String customColumnsUniqueId;
    public int customColumnsId;
}
