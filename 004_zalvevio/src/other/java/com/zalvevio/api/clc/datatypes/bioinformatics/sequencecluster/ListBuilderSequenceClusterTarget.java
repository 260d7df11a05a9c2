/*
 * Collects accepted sequences and clusters and turns them into a single object, a sequence list,
 * or a cluster list. The first item is held alone in first. A cluster list builder is created only
 * when a second item arrives, and at that point first is moved into it, so at most one of the two
 * is in use. Each create method reads this state and then resets it.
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

    private ClcObject first;
    private SequenceClusterListBuilder clusterListBuilder;

    /**
     * Bare sequences and clusters with no matches are dropped, and the de-novo flag is taken from
     * the first cluster.
     */
    public static ListBuilderSequenceClusterTarget forNonEmptyClusters() {
        return new ListBuilderSequenceClusterTarget();
    }

    public static ListBuilderSequenceClusterTarget forDeNovo() {
        return new ListBuilderSequenceClusterTarget(true);
    }

    public static ListBuilderSequenceClusterTarget forReadMapping() {
        return new ListBuilderSequenceClusterTarget(false);
    }

    private ListBuilderSequenceClusterTarget() {
    }

    public ListBuilderSequenceClusterTarget(boolean isDeNovo) {
        super(isDeNovo);
    }

    @Override
    protected void putEmptyCluster(Sequence seq) {
        putObject(seq);
    }

    @Override
    protected void putCluster(AssemblySequenceCluster cluster) {
        putObject(cluster);
    }

    /**
     * For example, after putting clusters A and B, the builder holds A then B and first is null. A
     * third item goes straight into the builder.
     */
    private void putObject(ClcObject ro) {
        if (clusterListBuilder != null) {
            addToBuilder(ro);

        } else if (first == null) {
            first = ro;

        } else {
            clusterListBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createListBuilder();
            addToBuilder(first);
            addToBuilder(ro);
            first = null;
        }
    }

    @Override
    protected void cleanupInner() {
        // A held item that was never handed out gets the same usage pair that put() gives rejected
        // objects.
        if (first != null) {
            first.increaseUsage();
            first.decreaseUsage();
        }

        if (clusterListBuilder != null) {
            clusterListBuilder.cleanup();
        }
    }

    @Override
    protected void resetInner() {
        first = null;
        clusterListBuilder = null;
    }

    private void addToBuilder(ClcObject ro) {
        if (ro instanceof AssemblySequenceCluster) {
            clusterListBuilder.add((AssemblySequenceCluster) ro);

        } else {
            // Only bare sequences reach this branch. They are accepted only in a mode with a fixed
            // de-novo flag, so isDeNovo() is not null here.
            clusterListBuilder.add((Sequence) ro, isDeNovo().booleanValue());
        }
    }

    @Override
    public List<Sequence> getEmptyClusters() {
        // Returns at most one item while first is in use; otherwise it returns the builder's
        // result or an empty list.
        if (first instanceof Sequence) {
            return Collections.singletonList((Sequence) first);

        } else if (clusterListBuilder != null) {
            return clusterListBuilder.getEmptyClusters();
        }
        return Collections.emptyList();
    }

    @Override
    public List<AssemblySequenceCluster> getClusters() {
        if (first instanceof AssemblySequenceCluster) {
            return Collections.singletonList((AssemblySequenceCluster) first);

        } else if (clusterListBuilder != null) {
            return clusterListBuilder.getClusters();
        }
        return Collections.emptyList();
    }

    @Override
    public List<ClcObject> getAllClusters() {
        if (first != null) {
            return Collections.singletonList(first);

        } else if (clusterListBuilder != null) {
            return clusterListBuilder.getAllClusters();
        }
        return Collections.emptyList();
    }

    public ClcObject createClcObject() {
        // One accepted item is returned as itself. Several bare sequences become a sequence list,
        // and any mix that includes a cluster becomes a cluster list.
        if (getClusterCount() == 1) {
            return createSingleton();

        } else if (hasOnlyEmptyClusters()) {
            return createSequenceList();

        } else {
            return createClusterList();
        }
    }

    /**
     * Creates either a sequence or a mapping cluster. You can get an exception
     * if used incorrectly. See the {@link ClusterBasedReadMappingObject} for
     * the list of allowed types.
     *
     * @return the single cluster if exactly one non-empty cluster was put,
     * otherwise a cluster list
     */
    public ClusterBasedReadMappingObject createClusterSource() {
        // A single bare sequence does not qualify and is wrapped in a cluster list instead.
        if (getClusterCount() == 1 && hasOnlyEmptyClusters() == false) {
            return (ClusterBasedReadMappingObject) createSingleton();
        }
        return createClusterList();
    }

    private ClcObject createSingleton() {
        // With exactly one accepted item, that item is always in first, because the builder
        // appears only on the second.
        if (getClusterCount() != 1) {
            throw new IllegalStateException();
        }
        final ClcObject toReturn = first;
        reset();
        return toReturn;
    }

    public SequenceList createSequenceList() {
        if (hasOnlyEmptyClusters() == false) {
            throw new IllegalStateException();
        }

        SequenceListBuilder listBuilder
                = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        if (first != null) {
            listBuilder.addSequence((Sequence) first);

        } else if (clusterListBuilder != null) {
            for (Sequence seq : clusterListBuilder.getEmptyClusters()) {
                // Each sequence is added as a new object from createObject before the builder is
                // cleaned up.
                listBuilder.addSequence((Sequence) seq.createObject());
            }

            clusterListBuilder.cleanup();
        }

        reset();
        return listBuilder.finish();
    }

    public SequenceClusterList createClusterList() {
        // A builder is created even when nothing was put, so the result can be an empty cluster
        // list.
        if (clusterListBuilder == null) {
            clusterListBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createListBuilder();
        }

        if (first != null) {
            // A single held item is moved into the builder before finish(), so it is not lost.
            addToBuilder(first);
        }

        final SequenceClusterList list = clusterListBuilder.finish();
        reset();
        return list;
    }
}
