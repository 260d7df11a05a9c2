/*
 * Adapts a sequence cluster to the mapped-source view. The cluster itself serves as the match
 * list, its main sequence supplies the symbols, name and length, and its read groups are passed on
 * as the cluster returns them.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.List;

final class ClusterMappedSource implements MappedSource {
  private final SequenceCluster cluster;

  public ClusterMappedSource(SequenceCluster cluster) {
    this.cluster = cluster;
  }

  /**
   * Name and length are read through getSymbolSource on every call, so both follow whatever the
   * cluster reports as its main sequence at that moment.
   */
  @Override
  public String getName3() {
    return getSymbolSource().getName();
  }

  @Override
  public MatchList getMatchList() {
    return cluster;
  }

  @Override
  public int getLength2() {
    return getSymbolSource().getLength();
  }

  @Override
  public SymbolSource getSymbolSource() {
    return cluster.getMainSequence();
  }

  @Override
  public List<ReadGroup> getReadGroups() {
    return cluster.getReadGroups();
  }
}
