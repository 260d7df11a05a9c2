package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;
import java.util.Map;

/**
 * Saved state of MetadataTableObjectImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataTableObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<String> columnIds;
    public Map<String, MetadataColumn<?>> columnMap;
    public String keyColumnId;
    public Map<Object, Long> keyColumnIndex;
    public long nextRowId;
    public long[] rowIds;
    public int rowsLazyRefId;
    public String rowsLazyRefUniqueId;
}
