/*
 * Collects the clusters put into the target and turns them into one result: the single object
 * itself, a sequence list, or a sequence cluster list. The first stored object is kept in a field,
 * and a list builder from the factory manager is created only when a second object arrives, at
 * which point the first object is moved into it. Each create method consumes the contents and
 * calls reset, so the target can be filled again afterwards.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterListBuilder;

import java.util.Collections;
import java.util.List;

public class ListBuilderSequenceClusterTarget extends AbstractSequenceClusterTarget {
    /**
     * Holds the stored object while exactly one is stored, and is null once the builder exists or
     * after reset.
     */
    private ClcObject first;
    private SequenceClusterListBuilder clusterListBuilder;

    public ListBuilderSequenceClusterTarget(boolean deNovo) {
        super(deNovo);
    }

    /**
     * Uses the no-argument constructor, so sequences and zero-match clusters are discarded and the
     * first cluster decides the de novo setting.
     */
    public static ListBuilderSequenceClusterTarget forNonEmptyClusters() {
        return new ListBuilderSequenceClusterTarget();
    }

    /**
     * The de novo and read-mapping factories keep empty clusters and fix the de novo setting to
     * true or false respectively.
     */
    public static ListBuilderSequenceClusterTarget forDeNovo() {
        return new ListBuilderSequenceClusterTarget(true);
    }

    public static ListBuilderSequenceClusterTarget forReadMapping() {
        return new ListBuilderSequenceClusterTarget(false);
    }

    private ListBuilderSequenceClusterTarget() {
    }

    @Override
    protected void putEmptyCluster(Sequence value) {
        putObject(value);
    }

    @Override
    protected void putCluster(AssemblySequenceCluster value) {
        putObject(value);
    }

    /**
     * Example: putting A and then B leaves A in first; B creates the builder, A and B are added in
     * that order, and first is cleared so each object is held in exactly one place.
     */
    private void putObject(ClcObject value) {
        if (clusterListBuilder != null)
            addToBuilder(value);
        else if (first == null)
            first = value;
        else {
            clusterListBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createListBuilder();
            addToBuilder(first);
            addToBuilder(value);
            first = null;
        }
    }

    @Override
    protected void cleanupInner() {
        // Releases whatever is still held: the lone first object through one usage raise and drop,
        // or the builder through its own cleanup.
        if (first != null) {
            first.increaseUsage();
            first.decreaseUsage();
        }
        if (clusterListBuilder != null)
            clusterListBuilder.cleanup();
    }

    @Override
    protected void resetInner() {
        // Drops references without cleaning them up; this runs after cleanupInner or after a
        // create method has handed the contents out.
        first = null;
        clusterListBuilder = null;
    }

    private void addToBuilder(ClcObject ciao) {
        // Sequences reach the builder only in targets that keep empty clusters, whose constructor
        // already fixed isDeNovo, so the flag passed here is set.
        if (ciao instanceof AssemblySequenceCluster)
            clusterListBuilder.add((AssemblySequenceCluster) ciao);
        else
            clusterListBuilder.add((Sequence) ciao, isDeNovo());
    }

    @Override
    public List<Sequence> getEmptyClusters() {
        // With one stored object, the result is a singleton list if that object has the requested
        // type and an empty list otherwise.
        if (first instanceof Sequence)
            return Collections.singletonList((Sequence) first);

        if (clusterListBuilder != null)
            return clusterListBuilder.getEmptyClusters();
        return Collections.emptyList();
    }

    @Override
    public List<AssemblySequenceCluster> getClusters() {
        if (first instanceof AssemblySequenceCluster)
            return Collections.singletonList((AssemblySequenceCluster) first);

        if (clusterListBuilder != null)
            return clusterListBuilder.getClusters();
        return Collections.emptyList();
    }

    @Override
    public List<ClcObject> getAllClusters() {
        if (first != null)
            return Collections.singletonList(first);

        if (clusterListBuilder != null)
            return clusterListBuilder.getAllClusters();
        return Collections.emptyList();
    }

    public ClcObject createClcObject() {
        // With zero objects hasOnlyEmptyClusters is still true, so the result is an empty sequence
        // list rather than a cluster list.
        if (getClusterCount() == 1)
            return createSingleton();

        if (hasOnlyEmptyClusters())
            return createSequenceList();

        return createClusterList();
    }

    public ClusterBasedReadMappingObject createClusterSource() {
        // A lone empty sequence goes through createClusterList instead of the cast, so only a
        // single assembly cluster is returned directly.
        if (getClusterCount() == 1 && !hasOnlyEmptyClusters())
            return (ClusterBasedReadMappingObject) createSingleton();

        return createClusterList();
    }

    private ClcObject createSingleton() {
        if (getClusterCount() != 1)
            throw new IllegalStateException();
        // When the count is 1 no builder exists yet, so the object is in first, and reset then
        // clears the field so the target no longer refers to it.
        ClcObject ret = first;
        reset();
        return ret;
    }

    public SequenceList createSequenceList() {
        if (!hasOnlyEmptyClusters())
            throw new IllegalStateException();
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();

        if (first != null) {
            builder.addSequence((Sequence) first);
        } else if (clusterListBuilder != null) {
            // The list receives copies made by createObject, and the builder is then cleaned up.
            for (Sequence seq : clusterListBuilder.getEmptyClusters())
                builder.addSequence((Sequence) seq.createObject());
            clusterListBuilder.cleanup();
        }
        reset();
        return builder.finish();
    }

    public SequenceClusterList createClusterList() {
        // Covers the zero- and one-object cases, where no builder exists yet; zero objects give an
        // empty finished list.
        if (clusterListBuilder == null)
            clusterListBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createListBuilder();

        if (first != null)
            addToBuilder(first);

        // reset after finish drops the builder and first without cleanup, so the next put starts a
        // new builder.
        SequenceClusterList ret = clusterListBuilder.finish();
        reset();
        return ret;
    }
}
