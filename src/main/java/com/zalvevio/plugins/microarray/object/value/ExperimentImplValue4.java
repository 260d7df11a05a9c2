package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;
import java.util.Map;

/**
 * Saved state of ExperimentImpl: its writeReplace fills these fields and its restoreState reads them back. The heat maps are keyed by the names of their clusterings.
 */
public class ExperimentImplValue4 extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ExperimentalFactor> factors;
    public Map<String, ?> heatMaps;
    public String analysisColumnsUniqueId;
    public int analysisColumnsId;
    public String customColumnsUniqueId;
    public int customColumnsId;
    public Object genome;
}
