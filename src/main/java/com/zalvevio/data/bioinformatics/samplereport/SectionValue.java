package com.zalvevio.data.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of SectionImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SectionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public String heading;
    public String id;
    public List<Paragraph> paragraphs;
    public List<Section> subsections;
}
