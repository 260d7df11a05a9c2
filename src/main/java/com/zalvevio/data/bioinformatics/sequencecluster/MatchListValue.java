/*
 * Holds a match list's persisted fields as plain public data and extends CLCObjectImplValue for
 * the shared base fields. Any field left unset reads as null, 0 or false.
 */
package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.DefaultSequenceClusterStatistics;
import java.util.List;

/**
 * Saved state of MatchListImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MatchListValue extends CLCObjectImplValue {

    /**
     * Fixed at 1L, so editing it breaks the reading of streams written before the edit.
     */
    private static final long serialVersionUID = 1L;

    public int globalAlignmentId;
    public String globalAlignmentUniqueId;
    public boolean isCircular;
    public int mainSequenceLength;
    public int matchesId;
    public String matchesUniqueId;
    public List<ReadGroup> readGroups;
    public DefaultSequenceClusterStatistics statistics;
}
