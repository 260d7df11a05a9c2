package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of ReportCompositeElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportCompositeElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String caption;
    public String fontName;
    public String identifier;
    public Boolean onScreenVisibility;
    public List reportElements;
}
