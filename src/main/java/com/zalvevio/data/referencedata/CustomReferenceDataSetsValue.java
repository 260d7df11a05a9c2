package com.zalvevio.data.referencedata;

import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.datatypes.references.CustomReferenceDataSet;
import java.util.List;

/**
 * Saved state of CustomReferenceDataSets: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomReferenceDataSetsValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<CustomReferenceDataSet> dataSets;
}
