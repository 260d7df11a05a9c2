package com.zalvevio.data.bioinformatics.sequences.pairedend;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.ArrayList;

/**
 * Saved state of PairedEndInfoTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PairedEndInfoTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public ArrayList readGroups;
    public int rowsId;
    public String rowsUniqueId;
}
