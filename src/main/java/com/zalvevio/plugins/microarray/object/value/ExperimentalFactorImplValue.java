package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of ExperimentalFactorImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ExperimentalFactorImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ExperimentalGroup> groups;
}
