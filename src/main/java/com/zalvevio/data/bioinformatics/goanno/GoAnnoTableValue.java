package com.zalvevio.data.bioinformatics.goanno;

import com.zalvevio.data.framework.CLCObjectImplValue;
import javax.swing.table.AbstractTableModel;

/**
 * Saved state of GoAnnoTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GoAnnoTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public AbstractTableModel goAnnoTable;
}
