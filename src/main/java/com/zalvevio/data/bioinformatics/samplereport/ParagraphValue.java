package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of ParagraphImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ParagraphValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<GroupDefinition> grouping;
    public String id;
    public PresenterParameters parameters;
    public String presenterClassKey;
}
