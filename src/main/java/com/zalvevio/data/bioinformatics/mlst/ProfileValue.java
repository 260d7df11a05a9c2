package com.zalvevio.data.bioinformatics.mlst;

import com.zalvevio.data.AbstractValue;
import java.util.LinkedHashMap;

/**
 * Saved state of Profile: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ProfileValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String[] denotation;
    public int geneCount;
    public LinkedHashMap<Integer, String[]> superMap;
}
