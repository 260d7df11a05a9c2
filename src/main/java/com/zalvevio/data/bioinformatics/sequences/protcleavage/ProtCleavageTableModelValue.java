package com.zalvevio.data.bioinformatics.sequences.protcleavage;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of ProtCleavageTableModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ProtCleavageTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<String> cEnd;
    public String[] columNames;
    public List<Integer> endPos;
    public List<Integer> length;
    public List<Double> masses;
    public List<String> nEnd;
    public List<String> name1;
    public List<String> name2;
    public List<Double> pIs;
    public List<String> seqFragment;
    public String sequenceId;
    public List<Integer> startPos;
}
