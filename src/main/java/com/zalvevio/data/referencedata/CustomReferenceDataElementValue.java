package com.zalvevio.data.referencedata;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.datatypes.references.ElementItem;
import java.util.List;
import java.util.Map;

/**
 * Saved state of CustomReferenceDataElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomReferenceDataElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, String> annotationMap;
    public List<ElementItem> items;
    public String role;
}
