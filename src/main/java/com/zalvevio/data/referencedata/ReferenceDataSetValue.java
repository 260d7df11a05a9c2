package com.zalvevio.data.referencedata;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.datatypes.references.ReferenceDataElement;
import java.util.List;

/**
 * Saved state of ReferenceDataSet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceDataSetValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String annotationType;
    public String chromosomalExtension;
    public String description;
    public String groupId;
    public String id;
    public String libraryId;
    public String libraryVersion;
    public String name;
    public String organism;
    public List<ReferenceDataElement> referenceData;
}
