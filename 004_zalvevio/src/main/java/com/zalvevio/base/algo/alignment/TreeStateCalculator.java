/*
 * Computes per-node states over a phylogenetic tree in two passes. The upward pass visits children
 * before parents. For each node it sets bottomDownStates[id] from the node's leaf state and its
 * children's topDownStates, combined by the joiner, then propagates it into topDownStates[id]. The
 * downward pass propagates topUpStates into bottomUpStates, joins with the leaf state, and gives
 * each child that result joined with its siblings' topDownStates. setTree must come first, since
 * it sizes the arrays. fillStates must follow, because joins write into existing objects. The
 * upward pass also runs on a thread pool when threadCount exceeds 1.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class TreeStateCalculator extends AbstractProgressMeasurable implements TreeCalculator {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core,
                                                             "TreeCalculatorImpl");
    /* fields */
    protected PhyloTree tree;
    /**
     * Indexed by node id: propagators[i] is applied at the node whose id is i.
     */
    protected Propagator[] propagators;
    protected Joiner joiner;
    protected Terminator terminator;

    /* states */
    protected State[] topUpStates, bottomUpStates,  // upward states (i.e.
    // toward the root)
    topDownStates, bottomDownStates;   // downward states (i.e. toward the
    // leaves)

    /* parameters */
    protected boolean deleteUsedStates = false;
    /**
     * Any value above 1 switches calcUp to the thread-pool version with that many threads.
     */
    protected int threadCount = 1;

    /* constructor */
    public TreeStateCalculator(Propagator[] propagators,
                               Joiner joiner, Terminator terminator) {
        /* check null arguments */
        Null.check(propagators, joiner, terminator);

        this.propagators = propagators;
        this.joiner = joiner;
        this.terminator = terminator;
    }

    @Override
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    public void setDeleteUsedStates(boolean deleteUsed) {
        deleteUsedStates = deleteUsed;
    }

    @Override
    public void setTree(PhyloTree tree) {
        this.tree = tree;

        // Each of the four arrays gets one slot per node and is indexed by node id.
        int size = tree.getNodeCount();
        topUpStates = new State[size];
        bottomUpStates = new State[size];
        topDownStates = new State[size];
        bottomDownStates = new State[size];
    }

    @Override
    public void fillStates(State state) {
        int i;

        for (i = 0; i < topUpStates.length; i++) {
            // Every slot gets its own clone, because setTo and addTo change states in place and
            // shared objects would leak between nodes.
            topUpStates[i] = state.clone();
            bottomUpStates[i] = state.clone();
            topDownStates[i] = state.clone();
            bottomDownStates[i] = state.clone();
        }
    }

    @Override
    public Propagator[] getPropagators() {
        return propagators;
    }

    @Override
    public double score(State[] leafStates) {
        // score needs only the upward pass; the root's upward result goes to the terminator, and
        // NaN signals a stop.
        calcUp(leafStates);
        if (shouldStop()) {
            return Double.NaN;
        }

        return terminator.terminate(topDownStates[tree.getRoot().getId()]);
    }

    @Override
    public void calcAll(State[] leafStates) {
        calcUp(leafStates);
        if (shouldStop()) {
            return;
        }
        // The downward pass joins siblings' topDownStates, so the upward pass has to fill them
        // first.
        calcDown(leafStates);
        if (shouldStop()) {
            return;
        }
    }

    @Override
    public void calcUp(State[] leafStates) {
        setProgress(0);
        if (threadCount > 1) {
            calcUpParallel(tree.getRoot(), leafStates);
        } else {
            calcUpSequential(tree.getRoot(), leafStates);
        }

        setProgress(1);

    }

    @Override
    public void calcDown(State[] leafStates) {
        /* calculate states */
        topDownStates[tree.getRoot().getId()] = null;

        recursionDown(tree.getRoot(), leafStates);

    }

    /**
     * One unit of parallel work: join and propagate one node. It returns itself so the completion
     * loop can see which node finished.
     */
    private class NodeTask implements Callable<NodeTask> {

        private PhyloNode node;
        private State[] states;

        public NodeTask(PhyloNode node, State[] states) {
            this.node = node;
            this.states = states;

        }

        @Override
        public NodeTask call() throws Exception {
            joinChildStates(node, states);
            propagateBottomUp(node);

            return this;
        }
    }

    /**
     * Depth-first walk that submits only leaves and marks them scheduled. For a root with a leaf A
     * and an inner B over leaves C and D, it submits A, C and D.
     */
    private void scheduleUp(PhyloNode node, State[] states,
                            CompletionService<NodeTask> completionService, boolean[] scheduled) {
        boolean hasChildren = false;
        Iterator<PhyloNode> kids = node.getChildIterator();
        PhyloNode child;
        while (kids.hasNext()) {
            child = kids.next();
            scheduleUp(child, states, completionService, scheduled);
            hasChildren = true;
        }

        if (!hasChildren) { //leaf
            scheduled[node.getId()] = true;
            completionService.submit(new NodeTask(node, states));
        }
    }

    protected void calcUpParallel(PhyloNode node, State[] leafStates) {
        NodeTask task;
        PhyloNode parent, child;
        // Indexed by node id, so leafStates needs a slot for every node id.
        boolean[] scheduled = new boolean[leafStates.length];
        boolean[] done = new boolean[leafStates.length];
        boolean ready;

        int leafCount = 0;
        int nodeCount = tree.getNodeCount();


        ExecutorService es = Executors.newFixedThreadPool(threadCount);
        CompletionService<NodeTask> completionService = new ExecutorCompletionService<NodeTask>(es);
        scheduleUp(node, leafStates, completionService, scheduled);



        for (int i=0; i<scheduled.length; i++){
            if(scheduled[i]){
                leafCount++;
            }
        }

        int workTotal = nodeCount - leafCount;
        // Starting at minus the leaf count keeps leaf completions out of the progress. For
        // example, with 7 nodes and 4 leaves, workTotal is 3, the count reaches 0 after the
        // leaves, and inner nodes then report 1/3, 2/3 and 1.
        int workCompleated = -leafCount;
        while (true) {

            try {
                // take blocks until some task finishes; a task's exception arrives as
                // ExecutionException, which ends the loop after logging.
                task = completionService.take().get();
            } catch (InterruptedException | ExecutionException ex) {
                logger.error("", ex);
                break;
            }

            if (shouldStop()) {
                break;
            }

            workCompleated++;
            if (workCompleated > 0) {
                setProgress(workCompleated/(double)workTotal);
            }

            parent = task.node.getParent();
            done[task.node.getId()] = true;
            // A finished node without a parent is the root, so this is the loop's normal exit.
            if (parent == null) {
                break;
            } else if (!scheduled[parent.getId()]) {
                ready = true;
                for (Iterator<PhyloNode> iter = parent.getChildIterator(); iter.hasNext();) {
                    child = iter.next();
                    if(!done[child.getId()]){
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    scheduled[parent.getId()] = true;
                    completionService.submit(new NodeTask(parent, leafStates));
                }
            }

        }

        // shutdown stops new submissions without waiting for tasks still running.
        es.shutdown();


    }

    /**
     * Post-order recursion: all children are fully processed before the node's own join and
     * propagate.
     */
    protected void calcUpSequential(PhyloNode node, State[] leafStates) {
        PhyloNode child;

        for (Iterator i = node.getChildIterator(); i.hasNext();) {
            child = (PhyloNode) i.next();
            calcUpSequential(child, leafStates);
        }


        joinChildStates(node, leafStates);
        propagateBottomUp(node);

        if (shouldStop()) {
            return;
        }

    }

    /**
     * The leaf state, if present, is copied in first. Children are then copied or added, so with
     * no leaf state and children X, Y and Z the result is X, then X+Y, then X+Y+Z via the joiner.
     * A node with neither leaf state nor children keeps its previous bottomDownStates content.
     */
    private void joinChildStates(PhyloNode node, State[] leafStates) {
        PhyloNode child;
        int i = node.getId();

        boolean first = true;
        if (leafStates[i] != null) {

            bottomDownStates[i].setTo(leafStates[i]);

            first = false;
        }
        /* join child states */
        for (Iterator j = node.getChildIterator(); j.hasNext();) {
            child = (PhyloNode) j.next();
            if (first) {
                bottomDownStates[i].setTo(topDownStates[child.getId()]);
                first = false;
            } else {

                joiner.addTo(bottomDownStates[i], topDownStates[child.getId()]);
            }
            if (deleteUsedStates) {
                topDownStates[child.getId()] = null;
            }
        }
    }

    /**
     * The node's propagator maps bottomDownStates[i] into the existing topDownStates[i] object;
     * score later reads the root's entry.
     */
    private void propagateBottomUp(PhyloNode node) {
        int i = node.getId();


        /* propagate */
        this.propagators[i].propagate(bottomDownStates[i], topDownStates[i]);
        if (deleteUsedStates) {
            bottomDownStates[i] = null;
        }

    }

    /**
     * Pre-order recursion: each child's incoming state is built before descending into it. For
     * children A, B and C, A gets the parent's joined state joined with B's and C's topDownStates.
     * The inner loop makes this quadratic in the number of children.
     */
    @Override
    public void recursionDown(PhyloNode node, State[] leafStates) {
        PhyloNode child, others;
        State parentState, accumulateState, Tmp;
        int i = node.getId();
        bottomUpStates[i] = propagators[i].propagate(topUpStates[i]);
        /* join two states at node */
        Tmp = leafStates[i];
        // Unlike the upward pass, join here returns a result instead of writing into an existing
        // state.
        parentState = joiner.join(Tmp, bottomUpStates[i]);

        if (shouldStop()) {
            return;
        }

        /* recursive call on all children */
        for (Iterator j = node.getChildIterator(); j.hasNext();) {
            child = (PhyloNode) j.next();
            /* prepare state */
            accumulateState = parentState;
            for (Iterator h = node.getChildIterator(); h.hasNext();) {

                others = (PhyloNode) h.next();
                if (child == others) {
                    continue;
                }

                accumulateState = joiner.join(accumulateState, topDownStates[others.getId()]);

                if (shouldStop()) {
                    return;
                }

            }
            /* save state for recursive call */
            topUpStates[child.getId()] = accumulateState;

            /* recursive call on child states */
            recursionDown(child, leafStates);
            if (shouldStop()) {
                return;
            }
        }
    }

    @Override
    public State getRootState() {
        // Returns the root's upward-pass result, the value score hands to the terminator.
        return topDownStates[tree.getRoot().getId()];
    }

    @Override
    public State getTopDownState(int nodeIndex) {
        return topDownStates[nodeIndex];
    }

    @Override
    public State getBottomDownState(int nodeIndex) {
        return bottomDownStates[nodeIndex];
    }

    @Override
    public State getTopUpState(int nodeIndex) {
        return topUpStates[nodeIndex];
    }

    @Override
    public State getBottomUpState(int nodeIndex) {
        return bottomUpStates[nodeIndex];
    }

    @Override
    public void setPropagators(Propagator[] propagators) {
        this.propagators = propagators;
    }
}
