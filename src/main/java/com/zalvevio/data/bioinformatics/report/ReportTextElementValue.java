package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.AbstractValue;
import java.awt.Font;

/**
 * Saved state of ReportTextElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportTextElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String ID;
    public String content;
    public Font font;
    public String identifier;
    public ClcObject originLink;
}
