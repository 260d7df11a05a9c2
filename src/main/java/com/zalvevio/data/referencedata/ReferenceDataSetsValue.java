package com.zalvevio.data.referencedata;

import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.datatypes.references.ReferenceDataSet;
import java.util.List;

/**
 * Saved state of ReferenceDataSets: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceDataSetsValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ReferenceDataSet> referenceDataSets;
}
