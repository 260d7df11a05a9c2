package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.List;

/**
 * Builds a sequence cluster (an assembly) from the matches added to it. Each create method
 * finishes the builder.
 */
public interface SequenceClusterBuilder extends MatchConsumer {

    public void setMainSequence(Sequence mainSequence);

    public Sequence getMainSequence();

    /**
     * Finishes a cluster of reads mapped to a reference: the matches are sorted, and conflicts are
     * resolved by the given mode and optionally annotated.
     */
    public AssemblySequenceCluster createReferenceAssemblyResult(String name, ConflictResolutionMode crm, boolean annotateConflicts, Activity activity) throws InterruptedException;

    /**
     * Finishes a de novo assembly cluster: the matches are sorted, and conflicts are resolved by the
     * given mode and optionally annotated.
     */
    public AssemblySequenceCluster createDeNovoAssemblyResult(String name, ConflictResolutionMode crm, boolean annotateConflicts, Activity activity) throws InterruptedException;

    /**
     * Finishes a de novo assembly cluster without conflict resolution.
     */
    public AssemblySequenceCluster createDeNovoAssemblyResult(String name, Activity activity) throws InterruptedException;

    /**
     * Finishes the cluster with its matches sorted by start.
     */
    public AssemblySequenceCluster createSortedCluster(String name, Activity activity) throws InterruptedException;

    /**
     * Finishes the cluster with its matches in the order they were added.
     */
    public AssemblySequenceCluster createUnsortedCluster(String name);

    /**
     * The matches added so far.
     */
    public List<ScatteredLocalAlignment> getMatches();
}
