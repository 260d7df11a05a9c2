package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of MotifList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MotifListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<String> names;
    public List<String> descriptions;
    public List<String> motifs;
    public List<String> types;
}
