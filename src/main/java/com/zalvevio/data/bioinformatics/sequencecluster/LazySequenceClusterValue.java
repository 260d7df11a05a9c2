package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchScoringScheme;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of LazySequenceCluster: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySequenceClusterValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object consensus;
    public Object globalAlignment;
    public int globalAlignmentId;
    public String globalAlignmentUniqueId;
    public long globalAlignmentVersion;
    public Object mainSequence;
    public MatchScoringScheme matchScoringScheme;
    public int matchesId;
    public String matchesUniqueId;
    public List readGroups;
    public Object statistics;
}
