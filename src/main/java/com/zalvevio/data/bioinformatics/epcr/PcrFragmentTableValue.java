package com.zalvevio.data.bioinformatics.epcr;

import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of PcrFragmentTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PcrFragmentTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<Fragment> fragments;
}
