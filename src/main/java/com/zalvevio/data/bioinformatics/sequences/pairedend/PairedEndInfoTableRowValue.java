/*
 * Plain holder of public fields with no logic of its own, so callers read and write each field
 * directly.
 */
package com.zalvevio.data.bioinformatics.sequences.pairedend;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of PairedEndInfoTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PairedEndInfoTableRowValue extends AbstractValue {

    /**
     * Java serialization checks saved data against this id, so keep it at 1 unless old saved rows
     * must be rejected.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Fields ending in 1 and 2 form parallel sets of the same types, so keep the two sets matched
     * when editing either one.
     */
    public String annotations1;
    public String annotations2;
    public List<String> idPath1;
    public List<String> idPath2;
    public int matchCount1;
    public int matchCount2;
    public int readGroupIndex;
    public String reference1;
    public String reference2;
    public Region region1;
    public Region region2;
    public BasicSequence seq1;
    public BasicSequence seq2;
}
