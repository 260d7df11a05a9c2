package com.zalvevio.data.bioinformatics.mlst;

import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.Profile;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Saved state of MlstScheme: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MlstSchemeValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Map<String, SequenceList> alleles;
    public Map<String, List<String[]>> allelicTypes;
    public List<String> isolates;
    public Profile profile;
    public Date version;
}
