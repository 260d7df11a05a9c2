package com.zalvevio.data.bioinformatics.mlst;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of AbstractClcObjectsList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractClcObjectsListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List list;
}
