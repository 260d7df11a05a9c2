package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of SequenceFields: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ProteinCompositeSequenceValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String accession;
    public String comments;
    public String dbSource;
    public String gbDivision;
    public boolean isLinear;
    public Object keywords;
    public String modificationDate;
    public List<Reference> references;
    public Object source;
    public Object version;
}
