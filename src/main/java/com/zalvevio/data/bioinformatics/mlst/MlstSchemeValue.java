package com.zalvevio.data.bioinformatics.mlst;

import com.zalvevio.data.AbstractValue;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Saved state of MlstScheme: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MlstSchemeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int alleles;
    public Map<String, List<String[]>> allelicTypes;
    public List<String> isolates;
    public Object profile;
    public Date version;
}
