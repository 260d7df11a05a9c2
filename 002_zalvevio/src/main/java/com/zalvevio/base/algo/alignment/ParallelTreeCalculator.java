/*
 * Computes per-node states over a phylogenetic tree in two passes. A Joiner combines states, and
 * each node's Propagator moves a state across that node's edge. The upward pass builds each node's
 * bottom-down state from its own input state and its children's top-down states, then propagates
 * it into the node's top-down state; the Terminator turns the root's top-down state into a score.
 * The downward pass gives each child a top-up state from its parent's context and its siblings.
 * The four arrays are indexed by node id: setTree must come before fillStates, and calcUp before
 * calcDown.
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
import java.util.concurrent.Future;

import org.slf4j.Logger;

public class ParallelTreeCalculator extends AbstractProgressMeasurable implements TreeCalculator {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TreeCalculatorImpl");

    protected PhyloTree tree;
    /**
     * Indexed by node id; each propagator carries a state across the edge above its node.
     */
    protected Propagator[] propagators;
    protected Joiner joiner;
    protected Terminator terminator;
    /**
     * Sized by setTree and filled by fillStates. bottomDown collects what reaches a node from
     * below, topDown is that state after propagation, topUp is what reaches a child from above,
     * and bottomUp is topUp after propagation.
     */
    protected State[] topUpStates;
    protected State[] bottomUpStates;
    protected State[] topDownStates;
    protected State[] bottomDownStates;
    /**
     * When set, the upward pass nulls each child's top-down state once it is folded into the
     * parent, and each bottom-down state once propagated. Only the root's top-down state survives,
     * so fillStates must run again before another pass.
     */
    protected boolean deleteUsedStates = false;
    /**
     * Above 1, calcUp switches to the task-based parallel pass.
     */
    protected int threadCount = 1;

    public ParallelTreeCalculator(Propagator[] propagators, Joiner joiner, Terminator terminator) {
        Null.check(propagators, joiner, terminator);
        this.propagators = propagators;
        this.joiner = joiner;
        this.terminator = terminator;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setDeleteUsedStates(boolean deleteUsedStates) {
        this.deleteUsedStates = deleteUsedStates;
    }

    /*
     * Set tree and initiate states
     */
    @Override
    public void setTree(PhyloTree tree) {
        // Only allocates the arrays; they hold nulls until fillStates runs.
        this.tree = tree;
        int treeSize = tree.getNodeCount();
        topUpStates = new State[treeSize];
        bottomUpStates = new State[treeSize];
        topDownStates = new State[treeSize];
        bottomDownStates = new State[treeSize];
    }

    @Override
    public void fillStates(State emptyState) {
        for (int i = 0; i < topUpStates.length; i++) {
            topUpStates[i] = emptyState.clone();
            bottomUpStates[i] = emptyState.clone();
            topDownStates[i] = emptyState.clone();
            bottomDownStates[i] = emptyState.clone();
        }
    }

    @Override
    public Propagator[] getPropagators() {
        return propagators;
    }

    @Override
    public double score(State states[]) {
        // Runs only the upward pass; a stop request returns NaN instead of a value from a partial
        // root state.
        calcUp(states);
        if(shouldStop()){
            return Double.NaN;
        }
        return terminator.terminate(topDownStates[tree.getRoot().getId()]);
    }

    @Override
    public void calcAll(State[] states) {
        calcUp(states);
        if(shouldStop()){
            return;
        }
        calcDown(states);
        if(shouldStop()){
            return;
        }
    }

    @Override
    public void calcUp(State[] states) {
        setProgress(0.0);
        if (threadCount > 1) {
            calcUpParallel(tree.getRoot(), states);
        } else {
            calcUpSerial(tree.getRoot(), states);
        }
        setProgress(1.0);
    }

    @Override
    public void calcDown(State[] states) {
        // The root's top-down state is cleared before descending, so getRootState returns null
        // after calcDown. The root is never a sibling, so recursionDown does not read it.
        topDownStates[tree.getRoot().getId()] = null;
        recursionDown(tree.getRoot(), states);
    }

    /**
     * Walks the subtree depth-first, marks each childless node as scheduled and submits a task for
     * it; calcUpParallel submits the internal nodes later.
     */
    private void submitLeaves(PhyloNode node, State[] states,
                              CompletionService<NodeTask> service, boolean[] scheduled) {
        boolean hasChild = false;
        Iterator<PhyloNode> iter = node.getChildIterator();
        while (iter.hasNext()) {
            PhyloNode childNode = iter.next();
            submitLeaves(childNode, states, service, scheduled);
            hasChild = true;
        }

        if (!hasChild) {
            scheduled[node.getId()] = true;
            service.submit(new NodeTask(node, states));
        }
    }

    protected void calcUpParallel(PhyloNode bottomNode, State[] states) {
        // Both flag arrays are read and written only on the calling thread. A task writes its own
        // node's entries and reads, or with deleteUsedStates clears, the entries of children that
        // finished before it was submitted. Sized by states.length, so states needs an entry for
        // every node id.
        boolean[] done = new boolean[states.length];
        boolean[] scheduled = new boolean[states.length];
        int leavesCount = 0;
        int numNodes = tree.getNodeCount();
        // A new pool is created for each pass and shut down at the end, whether the loop finishes
        // at the root, stops or fails.
        ExecutorService service = Executors.newFixedThreadPool(threadCount);
        CompletionService<NodeTask> completionService =
                new ExecutorCompletionService<NodeTask>(service);
        submitLeaves(bottomNode, states, completionService, scheduled);

        for (int i = 0; i < scheduled.length; i++) {
            if (scheduled[i]) {
                leavesCount++;
            }
        }
        // leavesCount becomes minus the leaf count and rises with each finished task, so progress
        // reports the tasks finished beyond that number as a share of the internal nodes. E.g.
        // with 4 leaves and 3 internal nodes, progress is 1/3 after 5 completions. A one-node tree
        // never divides by zero, because the count never turns positive.
        int nodesLeft = numNodes - leavesCount;
        leavesCount *= -1;
        while (true) {
            try {
                // Blocks until any task finishes; tasks can finish in any order.
                Future<NodeTask> future = completionService.take();
                NodeTask node = future.get();
                if(shouldStop()){
                    break;
                }
                leavesCount++;
                if (leavesCount > 0) {
                    setProgress(leavesCount / (double) nodesLeft);
                }
                PhyloNode parent = node.node.getParent();
                done[node.node.getId()] = true;
                // Only the root has no parent and it is scheduled last, so finishing it ends the
                // pass.
                if (parent == null) {
                    break;
                }

                // The scheduled flag makes sure each parent is submitted exactly once, by
                // whichever of its children finishes last.
                if (!scheduled[parent.getId()]) {
                    boolean allDone = true;
                    Iterator<PhyloNode> iter = parent.getChildIterator();
                    while (iter.hasNext()) {
                        PhyloNode p = iter.next();
                        if (!done[p.getId()]) {
                            allDone = false;
                            break;
                        }
                    }
                    if (allDone) {
                        scheduled[parent.getId()] = true;
                        completionService.submit(new NodeTask(parent, states));
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt or a task exception ends the loop after logging; shutdown does not
                // wait for tasks still running.
                LOGGER.error("", e);
                break;
            } catch (ExecutionException e) {
                LOGGER.error("", e);
                break;
            }
        }

        service.shutdown();
    }

    // Recursive down
    protected void calcUpSerial(PhyloNode node, State[] states) {
        // Iterative down in sub tree
        Iterator<PhyloNode> iter = node.getChildIterator();
        // Children are processed first, so every child's top-down state exists before the node
        // combines them.
        while (iter.hasNext()) {
            PhyloNode childNode = iter.next();
            calcUpSerial(childNode, states);
        }
        calcBottomDownState(node, states);
        propagateNode(node);
        if (shouldStop()) {
            return;
        }
    }

    /**
     * setTo writes the first contribution over the old bottom-down contents, and the joiner adds
     * the rest. The first contribution is the node's own input state if it has one, otherwise the
     * first child's top-down state. A childless node with no input state keeps whatever
     * bottom-down state it had.
     */
    private void calcBottomDownState(PhyloNode node, State[] states) {
        int nodeId = node.getId();
        boolean swap = true;
        if (states[nodeId] != null) {
            bottomDownStates[nodeId].setTo(states[nodeId]);
            swap = false;
        }
        Iterator<PhyloNode> iter = node.getChildIterator();
        while (iter.hasNext()) {
            PhyloNode childNode = iter.next();
            if (swap) {
                bottomDownStates[nodeId].setTo(topDownStates[childNode.getId()]);
                swap = false;
            } else {
                joiner.addTo(bottomDownStates[nodeId], topDownStates[childNode.getId()]);
            }
            if (deleteUsedStates) {
                topDownStates[childNode.getId()] = null;
            }
        }
    }

    /**
     * Writes the node's top-down state in place from its bottom-down state.
     */
    private void propagateNode(PhyloNode node) {
        int nodeId = node.getId();
        propagators[nodeId].propagate(bottomDownStates[nodeId], topDownStates[nodeId]);
        if(deleteUsedStates){
            bottomDownStates[nodeId] = null;
        }
    }

    // Recursive down
    @Override
    public void recursionDown(PhyloNode node, State[] states) {
        // Propagates the top-up state into bottom-up and joins it with the node's own input state.
        // Each child then gets that context joined with the top-down states of all its other
        // siblings, and the method recurses into it. For the root, the top-up state is the one
        // left by fillStates; with deleteUsedStates, the sibling entries read here are null.
        int nodeId = node.getId();
        bottomUpStates[nodeId] = propagators[nodeId].propagate(topUpStates[nodeId]);
        State tmpState = states[nodeId];
        tmpState = joiner.join(tmpState, bottomUpStates[nodeId]);
        if(shouldStop()){
            return;
        }
        Iterator<PhyloNode> iter = node.getChildIterator();
        while (iter.hasNext()) {
            PhyloNode childNode = iter.next();

            // Calculate top up state for children nodes
            State newUpState = tmpState;
            Iterator<PhyloNode> siblings = node.getChildIterator();
            while (siblings.hasNext()) {
                PhyloNode siblingNode = siblings.next();
                if (childNode == siblingNode) {
                    continue;
                }
                newUpState = joiner.join(newUpState, topDownStates[siblingNode.getId()]);
                if(shouldStop()){
                    return;
                }
            }
            // E.g. with children A, B and C, child B receives join(join(context, top-down A),
            // top-down C).
            topUpStates[childNode.getId()] = newUpState;

            recursionDown(childNode, states);
            if(shouldStop()){
                return;
            }
        }
    }

    @Override
    public State getRootState() {
        return topDownStates[tree.getRoot().getId()];
    }

    @Override
    public State getTopDownState(int id) {
        return topDownStates[id];
    }

    public State getBottomDownState(int id) {
        return bottomDownStates[id];
    }

    @Override
    public State getTopUpState(int id) {
        return topUpStates[id];
    }

    @Override
    public State getBottomUpState(int id) {
        return bottomUpStates[id];
    }

    @Override
    public void setPropagators(Propagator[] propagators) {
        this.propagators = propagators;
    }

    /**
     * Runs the serial pass's two steps for one node and returns itself, so the completion loop can
     * find the node that finished.
     */
    private class NodeTask implements Callable<NodeTask> {

        private PhyloNode node;
        private State[] states;

        public NodeTask(PhyloNode node, State[] states) {
            this.node = node;
            this.states = states;
        }

        public NodeTask call() throws Exception {
            calcBottomDownState(node, states);
            propagateNode(node);
            return this;
        }
    }
}
