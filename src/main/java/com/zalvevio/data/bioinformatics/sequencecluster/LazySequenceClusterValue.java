package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of LazySequenceCluster: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySequenceClusterValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object consensus;
    public Object globalAlignment;
    public int globalAlignmentId;
    public String globalAlignmentUniqueId;
    public long globalAlignmentVersion;
    public Object mainSequence;
    public Object matchScoringScheme;
    public int matchesId;
    public String matchesUniqueId;
    public List readGroups;
    public Object statistics;
}
