package com.zalvevio.data.bioinformatics.sequencecluster.table;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of SequenceClusterListStatisticsImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceClusterListStatisticsImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map clusterDigests;
    public boolean isDeNovo;
}
