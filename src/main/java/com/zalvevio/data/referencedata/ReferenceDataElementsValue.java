package com.zalvevio.data.referencedata;

import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.datatypes.references.ReferenceDataElement;
import java.util.List;

/**
 * Saved state of ReferenceDataElements: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceDataElementsValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<ReferenceDataElement> referenceDataElements;
}
