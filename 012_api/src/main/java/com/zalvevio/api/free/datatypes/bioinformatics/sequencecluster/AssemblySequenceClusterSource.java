package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.List;

/**
 * A source of clusters. The clusters hold on aleady aligned reads. Typically,
 * the source is SequenceClusterFactory. However, the source may also be a cluster
 * container: A sequence document, a data table etc. A sequence document for
 * instance will have each cluster contain only one sequence.
 */
public interface AssemblySequenceClusterSource extends NucleotideBasicSequenceAccessible, NucleotideSequenceMappingObject {

    /**
     * The clusters associated with the source. The returned list is to be
     * considered unmodifiable.
     *
     * @return the clusters (empty list if no clusters)
     */
    public List<AssemblySequenceCluster> getClusters();


    /**
     * The reference sequences (the main sequences) that are not associated with
     * any cluster. The elements are sorted by the order in which they appear in
     * the container. If some associated clusters are gap-only or unaligned, the
     * corresponding main sequences will be included elements of this list. The
     * returned list is to be considered unmodifiable.
     *
     * @return the empty clusters (empty list if no empty clusters)
     */
    public List<Sequence> getEmptyClusters();


    /**
     * @return The input clusters and emptyClusters
     */
    public List<ClcObject> getAllClusters();
    
    
    /**
     * @return Whether the source contains de novo-assembled data
     */
    public boolean isDeNovoResult();


    /**
     * Get the sequence lengths for a group of clusters. This is specifically
     * designed for computing statistics for a collection of clusters (see
     * AssemblyTools). The lengths are stored in an array, that is grouped by
     * cluster.
     *
     * @return the array lengths stored in a black-box array
     */
    public int[] getMainSequenceLengths();

}
