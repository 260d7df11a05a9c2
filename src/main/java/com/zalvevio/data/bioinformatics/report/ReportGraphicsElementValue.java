package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ReportGraphicsElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportGraphicsElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String editorClassKey;
    public String fontName;
    public String identifier;
    public ClcObject originLink;
}
