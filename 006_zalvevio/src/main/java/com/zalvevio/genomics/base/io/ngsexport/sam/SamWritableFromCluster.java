/*
 * Presents one sequence cluster as a SamWritable: name and length come from the cluster's main
 * sequence, the cluster itself serves as the match list, and read groups and circularity are
 * passed through from the cluster.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.List;

/**
 * Adapter of sequence cluster to the SAM writable interface.
 */
final class SamWritableFromCluster implements SamWritable {

    private final SequenceCluster cluster;
    private final boolean isBisulfite;

    public SamWritableFromCluster(SequenceCluster cluster, AssemblySequenceClusterSource clusterSource) {
        this.cluster = cluster;
        // Worked out once, at construction; a null cluster source, which createIterableFromCluster
        // passes, or a source without the BISULFITE annotation gives false.
        this.isBisulfite = clusterSource != null && clusterSource.hasAnnotation("BISULFITE");
    }

    @Override
    public String getName() {
        return getMainSequence().getName();
    }

    @Override
    public MatchList getMatchList() {
        // The cluster doubles as the match list, so its reads are the ones exported.
        return cluster;
    }

    @Override
    public int getLength() {
        return getMainSequence().getLength();
    }

    @Override
    public SymbolSource getMainSequence() {
        return cluster.getMainSequence();
    }

    @Override
    public List<ReadGroup> getReadGroups() {
        return cluster.getReadGroups();
    }

    @Override
    public boolean isCircular() {
        return cluster.isCircular();
    }

    @Override
    public boolean isBisulfite() {
        return isBisulfite;
    }
}
