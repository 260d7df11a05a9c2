/*
 * Lets several clients share one cluster build manager from the factory while each client sees
 * only its own slice of match consumers. createChild hands out up to childCount views, and every
 * call on a view is forwarded to the controller. The controller maps each view's local consumer
 * indices onto one contiguous range in the shared manager. Children must add consumers in index
 * order; the last child's startConsuming starts the shared manager, and child 0's finishConsuming
 * finishes it for all children. A controller in the FINISHED state resets itself on the next
 * createChild, so it can be reused for another round.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

import java.util.ArrayList;
import java.util.List;

public class SequenceClusterBuildManagerController {

    private  static final SequenceClusterFactory CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
    private final int childCount;
    private SequenceClusterBuildManager scbm;
    private List<MultiplexedSequenceClusterBuildManager> children = new ArrayList<MultiplexedSequenceClusterBuildManager>();
    /**
     * Consumers may be added only in ADDING_CONSUMERS and looked up only after it, and builders
     * exist only in FINISHED.
     */
    private enum State { ADDING_CONSUMERS, CONSUMING, FINISHED }
    private State state = State.ADDING_CONSUMERS;
    /**
     * Kept after child 0 finishes, so each later child can take its sublist without finishing the
     * shared manager again.
     */
    private List<SequenceClusterBuilder> builders;
    /**
     * The child currently adding consumers; it starts at child 0 and advances one index at a time.
     */
    private MultiplexedSequenceClusterBuildManager activeChild = null;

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
     * Throws IllegalStateException while consuming or once childCount children exist; each child's
     * index is its position in children, starting at 0.
     */
    public SequenceClusterBuildManager createChild() {
        if (state == State.FINISHED) reset();
        if (state != State.ADDING_CONSUMERS) throw new IllegalStateException();
        if (children.size() == childCount) throw new IllegalStateException();
        MultiplexedSequenceClusterBuildManager child = new MultiplexedSequenceClusterBuildManager(this, children.size());
        if (children.isEmpty()) activeChild = child;
        children.add(child);
        return child;
    }

    /**
     * Consumers are appended to the shared manager, so a child's slice stays contiguous only if
     * children add in order. For example, child 0 adds 3 consumers (offset 0, count 3); when child
     * 1 first adds, its offset becomes 0+3=3, and its local consumer 1 maps to shared consumer 4.
     */
    private MatchConsumer addMatchConsumer(MultiplexedSequenceClusterBuildManager child, int referenceSequenceLength, boolean isCircular) {
        if (state != State.ADDING_CONSUMERS) throw new IllegalStateException();
        if (activeChild != child) {
            // Only the very next child may take over, so a child cannot be skipped by the one
            // after it, and an earlier child cannot add again.
            if (child.index != activeChild.index+1) throw new IllegalStateException();
            child.consumerOffset = activeChild.consumerOffset+activeChild.consumerCount;
            activeChild = child;
        }
        MatchConsumer result = scbm.addMatchConsumer(referenceSequenceLength, isCircular);
        child.consumerCount += 1;
        return result;
    }

    /**
     * Calls from any child but the last are no-ops, so the shared manager starts consuming only
     * after the last child has added its consumers.
     */
    private void startConsuming(MultiplexedSequenceClusterBuildManager child) {
        if (state == State.ADDING_CONSUMERS) {
            if (child.index == childCount-1) {
                scbm.startConsuming();
                state = State.CONSUMING;
            }
        } else {
            throw new IllegalStateException();
        }
    }

    private MatchConsumer getMatchConsumer(MultiplexedSequenceClusterBuildManager child, int i) {
        if (state == State.ADDING_CONSUMERS) throw new IllegalStateException();
        if (i < 0 || child.consumerCount <= i) throw new IndexOutOfBoundsException();
        return scbm.getMatchConsumer(child.consumerOffset + i);
    }

    private int getMatchConsumerCount(MultiplexedSequenceClusterBuildManager child) {
        return child.consumerCount;
    }

    /**
     * Only child 0 triggers the shared finish, and any other child calling before it gets
     * IllegalStateException. Afterwards each child gets the builders from its offset up to offset
     * plus count, e.g. 3 to 5 for child 1 above.
     */
    private List<SequenceClusterBuilder> finishConsuming(MultiplexedSequenceClusterBuildManager child) {
        if (state == State.CONSUMING && child.index == 0) {
            builders = scbm.finishConsuming();
            state = State.FINISHED;
        }
        if (state == State.FINISHED) {
            return builders.subList(child.consumerOffset, child.consumerOffset + child.consumerCount);
        }
        throw new IllegalStateException();
    }

    /**
     * Not limited to the calling child: any child calling it releases the shared manager and
     * clears the state for all children.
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

    private class MultiplexedSequenceClusterBuildManager implements SequenceClusterBuildManager {
        private final SequenceClusterBuildManagerController controller;
        private final int index;
        private int consumerOffset;
        private int consumerCount;

        private MultiplexedSequenceClusterBuildManager(SequenceClusterBuildManagerController controller, int index) {
            this.controller = controller;
            this.index = index;
        }

        @Override
        public MatchConsumer addMatchConsumer(int referenceSequenceLength, boolean isCircular) {
            return controller.addMatchConsumer(this, referenceSequenceLength, isCircular);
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
