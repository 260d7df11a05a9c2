package com.zalvevio.data.bioinformatics.sequencecluster.table;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of SequenceClusterListImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceClusterListImplValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public int clustersId;
    public String clustersUniqueId;
    public BlockChangeListener<ClcObject> statistics;
}
