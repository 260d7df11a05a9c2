/*
 * Collects clusters passed in through the superclass's put. The first object is held alone in a
 * field, and a cluster list builder is created from the factory only when a second object arrives,
 * at which point both objects move into it. The query methods read from whichever of the two
 * currently holds the data. Each create method turns what was gathered into one result and then
 * calls reset, so the target starts empty again; cleanup instead releases whatever is still held.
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

/**
 * A cluster target that builds a sequence list or a sequence cluster list.
 */
public class ListBuilderSequenceClusterTarget extends AbstractSequenceClusterTarget {
    /**
     * Holds the only collected object while exactly one has been put; it is set back to null as
     * soon as the builder takes over.
     */
    private ClcObject first;
    /**
     * Stays null until a second object arrives, or until createClusterList needs it.
     */
    private SequenceClusterListBuilder clusterListBuilder;


    /**
     * Creates an instance that will avoid empty clusters
     */
    public static ListBuilderSequenceClusterTarget forNonEmptyClusters() {
        // Uses the no-argument superclass constructor, so empty clusters are dropped and the de
        // novo type is fixed by the first cluster put.
        return new ListBuilderSequenceClusterTarget();
    }

    /**
     * Creates an instance that will accept de-novo clusters
     */
    public static ListBuilderSequenceClusterTarget forDeNovo() {
        return new ListBuilderSequenceClusterTarget(true);
    }

    /**
     * Creates an instance that will accept read mapping clusters
     */
    public static ListBuilderSequenceClusterTarget forReadMapping() {
        return new ListBuilderSequenceClusterTarget(false);
    }

    /**
     * Empty constructor
     */
    private ListBuilderSequenceClusterTarget() {
        super();
    }

    /**
     * Constructor for a target that also accepts empty clusters, expecting either de-novo or read mapping clusters
     */
    public ListBuilderSequenceClusterTarget(boolean assemblySequenceClusterType) {
        // The flag becomes the superclass's de novo expectation, and empty clusters (plain
        // sequences) are accepted.
        super(assemblySequenceClusterType);
    }

    @Override
    protected void putEmptyCluster(Sequence sequenceModel) {
        putObject(sequenceModel);
    }

    @Override
    protected void putCluster(AssemblySequenceCluster cluster) {
        putObject(cluster);
    }

    /**
     * Example: the first put stores A in first; the second creates the builder, adds A then B, and
     * clears first; every later put goes straight to the builder.
     */
    private void putObject(ClcObject o) {
        if (clusterListBuilder == null) {
            if (first == null) {
                first = o;
            } else {
                clusterListBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createListBuilder();
                addToBuilder(first);
                addToBuilder(o);
                first = null;
            }
        } else addToBuilder(o);
    }

    @Override
    protected void cleanupInner() {
        if (first != null) {
            // Applies to the held object the same increase-then-decrease usage pair that put uses
            // on objects it drops, since this object never reached a builder.
            first.increaseUsage();
            first.decreaseUsage();
        }
        if (clusterListBuilder != null) clusterListBuilder.cleanup();
    }

    @Override
    protected void resetInner() {
        first = null;
        clusterListBuilder = null;
    }

    private void addToBuilder(ClcObject o) {
        if (o instanceof AssemblySequenceCluster) clusterListBuilder.add((AssemblySequenceCluster) o);
        else clusterListBuilder.add((Sequence) o, isDeNovo());
    }

    @Override
    public List<Sequence> getEmptyClusters() {
        if (first instanceof Sequence) return Collections.singletonList((Sequence) first);
        if (clusterListBuilder != null) return clusterListBuilder.getEmptyClusters();
        return Collections.emptyList();
    }

    @Override
    public List<AssemblySequenceCluster> getClusters() {
        if (first instanceof AssemblySequenceCluster) return Collections.singletonList((AssemblySequenceCluster) first);
        if (clusterListBuilder != null) return clusterListBuilder.getClusters();
        return Collections.emptyList();
    }

    @Override
    public List<ClcObject> getAllClusters() {
        if (first != null) return Collections.singletonList(first);
        if (clusterListBuilder != null) return clusterListBuilder.getAllClusters();
        return Collections.emptyList();
    }

    /**
     * Creates a CLC object from the clusters
     */
    public ClcObject createClcObject() {
        // One object is returned as is; if no cluster has matches, a sequence list is built;
        // otherwise a cluster list is built. With zero objects onlyEmptyClusters is still true, so
        // an empty sequence list results.
        if (getClusterCount() == 1) return createSingleton();
        if (hasOnlyEmptyClusters()) return createSequenceList();
        return createClusterList();
    }

    /**
     * Creates a {@link ClusterBasedReadMappingObject} from the clusters, or throws an exception if that is impossible.
     */
    public ClusterBasedReadMappingObject createClusterSource() {
        // A single cluster with matches is returned itself; every other case, including a single
        // empty one, goes to a cluster list.
        if ((getClusterCount()) == 1 && !hasOnlyEmptyClusters())
            return (ClusterBasedReadMappingObject) createSingleton();
        return createClusterList();
    }

    private ClcObject createSingleton() {
        // A count of one means the object still sits in first, since the builder is only created
        // on the second put.
        if (getClusterCount() != 1) throw new IllegalStateException();
        ClcObject result = first;
        // The result is read before reset, because reset clears first.
        reset();
        return result;
    }

    /**
     * Creates a sequence list out of the clusters, or throws an exception if that is impossible.
     */
    public SequenceList createSequenceList() {
        if (!hasOnlyEmptyClusters()) throw new IllegalStateException();

        SequenceListBuilder builder =
                FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        if (first != null) builder.addSequence((Sequence) first);
        else if (clusterListBuilder != null) {
            for (Sequence s : clusterListBuilder.getEmptyClusters()) {
                // Each sequence is copied with createObject before the builder's cleanup below.
                builder.addSequence((Sequence) s.createObject());
            }
            clusterListBuilder.cleanup();
        }
        reset();
        return builder.finish();
    }

    /**
     * Creates a sequence cluster list from the clusters, which are then reset
     */
    public SequenceClusterList createClusterList() {
        if (clusterListBuilder == null)
            clusterListBuilder =
                    FactoryManager.getInstance().getSequenceClusterFactory().createListBuilder();
        // With one collected object, first still holds it and the builder was just created, so it
        // is moved in here.
        if (first != null) addToBuilder(first);
        SequenceClusterList result = clusterListBuilder.finish();
        // Reset drops the builder and counters so later puts start a new collection.
        reset();
        return result;
    }
}
