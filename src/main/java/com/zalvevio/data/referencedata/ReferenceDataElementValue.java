package com.zalvevio.data.referencedata;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.datatypes.references.ElementItem;
import java.util.List;

/**
 * Saved state of ReferenceDataElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReferenceDataElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long downloadSize;
    public String groupId;
    public List<ElementItem> items;
    public String licenseUrl;
    public String location;
    public String name;
    public long onDiskSize;
    public String organism;
    public String referenceId;
    public String type;
    public String version;
}
