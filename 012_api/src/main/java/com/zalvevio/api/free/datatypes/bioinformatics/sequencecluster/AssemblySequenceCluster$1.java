/*
 * Maps an AssemblySequenceCluster to its main sequence by delegating to getMainSequence; the
 * sibling mapper does the reverse lookup.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

final class AssemblySequenceCluster$1 implements Mapper<AssemblySequenceCluster, Sequence> {

  public Sequence getMappingOf( AssemblySequenceCluster assemblySequence )
  {
    return assemblySequence.getMainSequence();
  }

}
