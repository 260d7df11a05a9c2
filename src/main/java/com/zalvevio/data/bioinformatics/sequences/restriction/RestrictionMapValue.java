package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.data.framework.CLCObjectImplValue;
import javax.swing.table.AbstractTableModel;

/**
 * Saved state of RestrictionMap: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RestrictionMapValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public AbstractTableModel tableFragmentModel;
    public AbstractTableModel tableModel;
}
