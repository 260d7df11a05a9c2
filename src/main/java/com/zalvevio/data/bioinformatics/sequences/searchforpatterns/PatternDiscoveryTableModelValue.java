package com.zalvevio.data.bioinformatics.sequences.searchforpatterns;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of PatternDiscoveryTableModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PatternDiscoveryTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<Integer> endPos;
    public List<Integer> iteration;
    public int iterations;
    public List<Double> modelScore;
    public double noise;
    public List<String> pattern;
    public List<Integer> patternLengths;
    public List<Double> patternScore;
    public List<String> sequenceNames;
    public List<Integer> startPos;
}
