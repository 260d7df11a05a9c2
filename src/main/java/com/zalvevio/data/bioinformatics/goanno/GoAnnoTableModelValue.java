package com.zalvevio.data.bioinformatics.goanno;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of GoAnnoTableModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GoAnnoTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String[] colNames;
    public List<List<String>> goCategories;
}
