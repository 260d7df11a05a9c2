package com.zalvevio.data.bioinformatics.mlst;

import java.util.Date;
import java.util.Map;

/**
 * Saved state of IsolateClcObjectsList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IsolateClcObjectsListValue extends AbstractClcObjectsListValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Integer> alleleType;
    public String[] geneOrder;
    public Object report;
    public String schemeId;
    public Date schemeVersion;
    public Integer[] sequenceType;
}
