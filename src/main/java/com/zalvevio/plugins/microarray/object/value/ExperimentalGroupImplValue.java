package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;
import java.util.Map;

/**
 * Saved state of ExperimentalGroupImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ExperimentalGroupImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ExperimentalSample> samples;
    public Map<String, ExperimentalSample> pairToSampleMap;
    public String groupColumnsUniqueId;
    public int groupColumnsId;
    public String customColumnsUniqueId;
    public int customColumnsId;
}
