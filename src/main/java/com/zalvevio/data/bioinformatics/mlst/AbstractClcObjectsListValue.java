package com.zalvevio.data.bioinformatics.mlst;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractClcObjectsListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ClcObject> list;
}
