/*
 * Holds a sequence cluster's persisted fields as public data with no logic. It extends
 * CLCObjectImplValue, so that base's saved fields are carried along with these, and each field
 * keeps its Java default of null, 0 or false until it is set.
 */
package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchScoringScheme;
import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.DefaultSequenceClusterStatistics;
import java.util.List;

/**
 * Saved state of LazySequenceCluster: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazySequenceClusterValue extends CLCObjectImplValue {

    /**
     * Java serialization compares this number with the one in a stored stream, so changing it
     * makes streams written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    public MutableScatteredLocalAlignment consensus;
    /**
     * Typed as Object, so code reading it back must cast.
     */
    public Object globalAlignment;
    public int globalAlignmentId;
    public String globalAlignmentUniqueId;
    public long globalAlignmentVersion;
    public Sequence mainSequence;
    public MatchScoringScheme matchScoringScheme;
    public int matchesId;
    public String matchesUniqueId;
    public List<ReadGroup> readGroups;
    public DefaultSequenceClusterStatistics statistics;
}
