package com.zalvevio.data.bioinformatics.sequences.sequence;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of SimpleNucleotideSequence: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DNASequenceValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String accession;
    public String comments;
    public String dbSource;
    public List features;
    public String gbDivision;
    public boolean isLinear;
    public Object keywords;
    public String locusLine;
    public String modificationDate;
    public List references;
    public Object source;
    public byte[] symbols;
    public Object version;
}
