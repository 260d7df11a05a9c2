package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * A read mapping object that is also a source of an AssemblySequenceCluster.
 */
public interface ClusterBasedReadMappingObject extends ReadMappingObject, AssemblySequenceClusterSource {

}
