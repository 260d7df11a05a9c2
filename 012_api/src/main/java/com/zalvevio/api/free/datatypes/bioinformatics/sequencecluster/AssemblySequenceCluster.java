/*
 * Interface for assembly clusters, adding mappers between a cluster and its sequences, an
 * average-coverage query and string keys for assembly properties.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * All subinterfaces should implement equals and hashCode according to the
 * {@linkplain com.zalvevio.api.base.util.Equalizer} guidelines. Hence, subclasses
 * that are a {@link ClcObject}, should extend either
 * {@link com.zalvevio.api.free.datatypes.AbstractClcObject},
 * {@link com.zalvevio.api.free.datatypes.AbstractTabularClcObject}, or
 * {@link com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AbstractSequenceCluster}.
 */
public interface AssemblySequenceCluster extends SequenceCluster, ClusterBasedReadMappingObject, Tabular {


    /**
     * Maps each cluster to its main sequence.
     */
    public static final Mapper<AssemblySequenceCluster, Sequence> TO_MAIN_SEQUENCE = new Mapper<AssemblySequenceCluster, Sequence>() {
        public Sequence getMappingOf(AssemblySequenceCluster source) {
            return source.getMainSequence();
        }
    };

    /**
     * Maps a child sequence to the cluster that contains it; a container that is not an
     * AssemblySequenceCluster, including a null one, raises IllegalArgumentException.
     */
    public static final Mapper<Sequence, AssemblySequenceCluster> FROM_CHILD_SEQUENCE = new Mapper<Sequence, AssemblySequenceCluster>() {
        public AssemblySequenceCluster getMappingOf(Sequence source) {
            if (!(source.getContainerObject() instanceof AssemblySequenceCluster)) {
                throw new IllegalArgumentException("Sequence '" + source + "' not child of cluster");
            }
            return (AssemblySequenceCluster) source.getContainerObject();
        }
    };

    // other methods

    double getAverageCoverage();

    /**
     * These constants are plain string names; no code in this interface reads them.
     */
    public static final String ASSEMBLY_REVERSE = "assembly_reverse";

    public static final String ASSEMBLY_DE_NOVO = "assembly_de_novo";

    /**
     *
     * @deprecated Use {@linkplain #ASSEMBLY_PAIRED_END_INFO}
     */
    @Deprecated
    public static final String ASSEMBLY_PAIRED_END = "assembly_paired_end";

    /**
     * The contents of this element should implement the
     * {@link PairedIterable} interface.
     */
    public static final String ASSEMBLY_PAIRED_END_INFO = "assembly_paired_end_info";

    public static final String ASSEMBLY_CONTAINS_TRACEDATA = "assembly_contains_tracedata";

    public static final String ASSEMBLY_CONTAINS_QUALITYDATA = "assembly_contains_qualitydata";

    public static final String ASSEMBLY_CONTAINS_ONLY_QUALITYDATA = "assembly_contains_only_qualitydata";

    @Deprecated
    public static final String ASSEMBLY_CONTAINS_COLOR_SPACE_DATA = "assembly_contains_color_space_data";

    public static final String ASSEMBLY_CONTAINS_PAIRED_END_DATA = "assembly_contains_paired_end_data";
}
