package com.zalvevio.data.referencedata;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.datatypes.references.CustomReferenceDataElement;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Saved state of CustomReferenceDataSet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CustomReferenceDataSetValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, String> annotationMap;
    public Date createdDate;
    public String description;
    public List<CustomReferenceDataElement> elements;
    public String id;
    public boolean locked;
    public String name;
}
