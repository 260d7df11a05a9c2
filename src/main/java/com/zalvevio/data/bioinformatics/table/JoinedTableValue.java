package com.zalvevio.data.bioinformatics.table;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of JoinedTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class JoinedTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ClcObject> children;
    public List<String> names;
}
