package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a way to obtain several independent
 * {@link MultiplexedSequenceClusterBuildManager}s from one
 * {@link SequenceClusterBuildManager}, and have each one used independently in
 * different parts of the code without getting them confused. It is essential
 * that the various
 * {@link com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager}
 * child instances are used in the correct order when using either
 * {@link #addMatchConsumer(MultiplexedSequenceClusterBuildManager, int, boolean)},
 * {@link #getMatchConsumer(MultiplexedSequenceClusterBuildManager, int)},
 * {@link #startConsuming(MultiplexedSequenceClusterBuildManager)}
 * or
 * {@link #finishConsuming(MultiplexedSequenceClusterBuildManager)}.
 * The order is the order in which {@link #createChild} was called in the first
 * place.
 *
 * @see SequenceClusterBuildManager
 * @see SequenceClusterBuildManagerController.MultiplexedSequenceClusterBuildManager
 */
public class SequenceClusterBuildManagerController {

    /**
     * One factory shared by all controllers; each reset asks it for a new underlying build
     * manager.
     */
    private static final SequenceClusterFactory CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();

    private final int childCount;
    private SequenceClusterBuildManager scbm;
    private List<MultiplexedSequenceClusterBuildManager> children =
            new ArrayList<MultiplexedSequenceClusterBuildManager>();

    /**
     * Moves ADDING_CONSUMERS to CONSUMING when the last child starts consuming, then to FINISHED
     * when child 0 finishes. createChild in FINISHED starts over.
     */
    private enum State {

        ADDING_CONSUMERS,
        CONSUMING,
        FINISHED;
    }
    private State state = State.ADDING_CONSUMERS;
    private List<SequenceClusterBuilder> builders;
    private MultiplexedSequenceClusterBuildManager activeChild = null;

    /**
     * Construction and 'deconstruction'
     */
    public SequenceClusterBuildManagerController(int childCount) {
        this.childCount = childCount;
        reset();
    }

    private void reset() {
        scbm = CLUSTER_FACTORY.createBuildManager();
        children.clear();
        state = State.ADDING_CONSUMERS;
        builders = null;
        activeChild = null;
    }

    /**
     * The {@link SequenceClusterBuildManager} that this object controls is
     * reused for each new {@code MultiplexedSequenceClusterBuildManager}. This
     * allows scheduling of tasks that are using its facilities. However, it
     * also means that the order in which the
     * {@code MultiplexedSequenceClusterBuildManager} is
     * created, i.e. the order in which {@link #createChild()} is called matters.
     *
     * @return a {@link MultiplexedSequenceClusterBuildManager} that can be
     * completely separated from other children
     */
    public SequenceClusterBuildManager createChild() {
        // A finished run is replaced by a fresh underlying manager and an empty child list, so old
        // children stop matching the indexes.
        if (state == State.FINISHED)
            reset(); //Start over after a finished run
        if (state != State.ADDING_CONSUMERS)
            throw new IllegalStateException();
        // At most childCount children; the last index, childCount - 1, is the one that triggers
        // startConsuming.
        if (children.size() == childCount)
            throw new IllegalStateException();
        MultiplexedSequenceClusterBuildManager result = new MultiplexedSequenceClusterBuildManager(this,
                children.size());
        // The first child becomes active so the next child's offset can be computed from it.
        if (children.isEmpty()) { // First
            this.activeChild = result;
        }
        children.add(result);
        return result;
    }

    private MatchConsumer addMatchConsumer(MultiplexedSequenceClusterBuildManager child, int measure, boolean fixed) {
        if (state != State.ADDING_CONSUMERS)
            throw new IllegalStateException();
        // Consumers must be added child by child in creation order. Going back to an earlier
        // child, or skipping one, throws. A child that adds no consumers therefore blocks every
        // later child. Offsets add up: if child 0 adds 3 consumers, child 1 starts at offset 3.
        if (child != activeChild) {
            if (child.index != activeChild.index + 1)
                throw new IllegalStateException();
            // Activate the new child
            child.consumerOffset = activeChild.consumerOffset + activeChild.consumerCount;
            activeChild = child;
        }
        MatchConsumer result = scbm.addMatchConsumer(measure, fixed);
        ++child.consumerCount;
        return result;
    }

    private void startConsuming(MultiplexedSequenceClusterBuildManager manager) {
        if (state != State.ADDING_CONSUMERS)
            throw new IllegalStateException();
        // Calls from earlier children do nothing. Once the last child calls, no child can add more
        // consumers.
        if (manager.index == childCount - 1) { //Last
            scbm.startConsuming();
            state = State.CONSUMING;
        }
    }

    private MatchConsumer getMatchConsumer(MultiplexedSequenceClusterBuildManager child, int index) {
        if (state == State.ADDING_CONSUMERS)
            throw new IllegalStateException();
        // The index is relative to this child's slice; it is shifted by consumerOffset into the
        // shared list.
        if (index < 0 || child.consumerCount <= index)
            throw new IndexOutOfBoundsException();
        return scbm.getMatchConsumer(child.consumerOffset + index);
    }

    private int getMatchConsumerCount(MultiplexedSequenceClusterBuildManager child) {
        return child.consumerCount;
    }

    private List<SequenceClusterBuilder> finishConsuming(MultiplexedSequenceClusterBuildManager manager) {
        // Only child 0 collects the builders. Any other child calling first gets an
        // IllegalStateException.
        if (state == State.CONSUMING && manager.index == 0) {
            builders = scbm.finishConsuming();
            state = State.FINISHED;
        }
        if (state != State.FINISHED)
            throw new IllegalStateException();
        // Each child gets only its own builders, as a subList view of the shared list.
        return builders.subList(manager.consumerOffset, manager.consumerOffset + manager.consumerCount);
    }

    /**
     * Cleanup from any child tears down the shared state for all children. Afterwards, state is
     * null, so createChild, addMatchConsumer, startConsuming and finishConsuming throw
     * IllegalStateException.
     */
    private void cleanup(MultiplexedSequenceClusterBuildManager child) {
        children = null;
        if (scbm != null) {
            scbm.cleanup();
            scbm = null;
        }
        builders = null;
        state = null;
    }

    /**
     * Objects of this class are at the heart of the design of this class. This
     * class implements {@link SequenceClusterBuildManager} and acts as wrapper
     * of an object of the {@link SequenceClusterBuildManagerController} class.
     * Much of the purpose of it is to make it clear from which
     * {@code SequenceClusterBuildManager} we are executing a particular method.
     * From there, all methods are implemented to call the
     * {@code SequenceClusterBuildManagerController}'s instances of the same
     * method, but with a parameter clearly denoting which associated object is
     * called.
     */
    private class MultiplexedSequenceClusterBuildManager implements SequenceClusterBuildManager {

        private final SequenceClusterBuildManagerController controller;
        private final int index;
        /**
         * This child's consumers occupy positions consumerOffset to consumerOffset + consumerCount
         * - 1 of the shared manager.
         */
        private int consumerOffset;
        private int consumerCount;

        /**
         * In fact, the constructor is trivial
         */
        private MultiplexedSequenceClusterBuildManager(SequenceClusterBuildManagerController controller, int index) {
            this.controller = controller;
            this.index = index;
        }

        @Override
        public MatchConsumer addMatchConsumer(int measure, boolean fixed) {
            return controller.addMatchConsumer(this, measure, fixed);
        }

        @Override
        public List<SequenceClusterBuilder> finishConsuming() {
            return controller.finishConsuming(this);
        }

        @Override
        public MatchConsumer getMatchConsumer(int index) {
            return controller.getMatchConsumer(this, index);
        }

        @Override
        public int getMatchConsumerCount() {
            return controller.getMatchConsumerCount(this);
        }

        @Override
        public void startConsuming() {
            controller.startConsuming(this);
        }

        @Override
        public void cleanup() {
            controller.cleanup(this);
        }
    }
}
