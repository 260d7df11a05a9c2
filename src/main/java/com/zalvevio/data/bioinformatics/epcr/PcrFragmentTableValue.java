package com.zalvevio.data.bioinformatics.epcr;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of PcrFragmentTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PcrFragmentTableValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List fragments;
}
