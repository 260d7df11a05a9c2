package com.zalvevio.data.bioinformatics.goanno;

import com.zalvevio.data.AbstractValue;
import javax.swing.table.AbstractTableModel;

/**
 * Saved state of GoAnnoTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GoAnnoTableValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public AbstractTableModel goAnnoTable;
}
