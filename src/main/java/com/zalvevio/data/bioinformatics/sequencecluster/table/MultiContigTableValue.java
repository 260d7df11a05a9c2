package com.zalvevio.data.bioinformatics.sequencecluster.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableRecord;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of MultiContigTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiContigTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public int clustersId;
    public String clustersUniqueId;
    public List<MultiContigTableRecord> records;
}
