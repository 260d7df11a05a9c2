/*
 * Adapts either a bare sequence or an assembly cluster to ReferenceMatchList, keeping the index it
 * is given. The name and symbols always come from a sequence: the given one, or the cluster's main
 * sequence.
 */
package com.zalvevio.api.genomics.base.algo.assembly.report;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

public class ReferenceMatchListHelper implements ReferenceMatchList {

    private final int index;
    private final BasicSequence bs;
    private final MatchList matchList;
    
    public ReferenceMatchListHelper(BasicSequence sequence, int index){
        this.index = index;
        this.bs = sequence;
        // A bare sequence has no match list, so getMatchList returns null for objects built this
        // way and callers must allow for that.
        this.matchList = null;
    }

    public ReferenceMatchListHelper(AssemblySequenceCluster cluster, int index){
        this.index = index;
        this.bs = cluster.getMainSequence();
        // The cluster itself serves as the match list.
        this.matchList = cluster;
    }
    
    @Override
    public int getReferenceIndex() {
        return index;
    }

    @Override
    public String getName() {
        return this.bs.getName();
    }

    @Override
    public SymbolSource getSymbolSource() {
        return this.bs;
    }
    
    @Override
    public MatchList getMatchList() {
        return this.matchList;
    }
    
}
