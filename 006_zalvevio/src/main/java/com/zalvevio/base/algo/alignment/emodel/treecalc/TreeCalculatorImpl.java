package com.zalvevio.base.algo.alignment.emodel.treecalc;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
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

/**
 * A TreeCalculator used to run a propagate and join algorithm over a tree.
 * With a thread count above one the upward pass is done by a thread pool.
 */
public class TreeCalculatorImpl extends AbstractProgressMeasurable implements TreeCalculator{   
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TreeCalculatorImpl");

    protected PhyloTree tree;
    protected Propagator[] propagators;
    protected Joiner joiner;
    protected Terminator terminator;
    
    protected State[] topUpState;
    protected State[] bottomUpState;
    protected State[] topDownState;
    protected State[] bottomDownState;
    
    protected boolean deleteUsedStates = false;
    
    protected int threadCount = 1;
    
    /**
     * Constructs a calculator from propagate, join, and terminator.
     * @param propagators a propagator for all branches.
     * @param joiner the joiner for each state.
     * @param terminator merger for the final state. When the TreeCalculator terminates, it returns this terminator applied to the full tree.
     */
    public TreeCalculatorImpl(Propagator[] propagators, Joiner joiner, Terminator terminator){
        Null.check(new Object[]{propagators, joiner, terminator});
        this.propagators = propagators;
        this.joiner = joiner;
        this.terminator = terminator;
    }
    
    /**
     * Sets maximum thread count. 
     * 
     * @param threadCount maximum thread count the calculator can use.
     */
    public void setThreadCount(int threadCount){
        this.threadCount = threadCount;
    }
    
    /**
     * Whether states should be dropped once they have been used. If set to true,
     * only a portion of the tree's states is kept at any time.
     * 
     * @param delete if true the states will be deleted as soon as they are used up.
     */
    public void setDeleteUsedStates(boolean delete){
        deleteUsedStates = delete;
    }
    
    /**
     * Set the tree.
     * @param tree the phylogenetic tree used in the alignment.
     */
    public void setTree(PhyloTree tree){
        this.tree = tree;
        int numNodes = tree.getNodeCount();
        // All state arrays are indexed by node id, so every id must be below the node count.
        topUpState = new State[numNodes];
        bottomUpState = new State[numNodes];
        topDownState = new State[numNodes];
        bottomDownState = new State[numNodes];
    }
    
    /**
     * Fill all states with that given state.
     */
    public void fillStates(State emptyState){
        // Each slot gets its own clone, because joinUp changes states in place through setTo.
        for(int i=0; i<topUpState.length; i++){
            topUpState[i] = emptyState.clone();
            bottomUpState[i] = emptyState.clone();
            topDownState[i] = emptyState.clone();
            bottomDownState[i] = emptyState.clone();
        }
    }

    /**
     * Get the propagators.
     */
    public Propagator[] getPropagators(){
        return propagators;
    }     
    
    /**
     * Score the tree.
     * @param states states of the leafs in the tree.
     * @return the merged terminator of the tree.
     */
    public double score(State[] states){
        calcUp(states);
        // When stopped, NaN is returned and the root state may be incomplete.
        if(shouldStop()) return Double.NaN;
        return terminator.terminate(topDownState[tree.getRoot().getId()]);    
    }
    
    /**
     * Calculate both up and down relative to the tree root, given a state for each node.
     * @param states not needed states may be null.
     */
    public void calcAll(State[] states){
        calcUp(states);
        if(shouldStop()) return;
        calcDown(states);
        if(shouldStop()) return;
    }
        
    /**
     * Calculate the up states relative to the tree.
     * @param states the needed states, not needed states may be null.
     */
    public void calcUp(State[] states){
        setProgress(0);
        if(threadCount > 1)
            recursionUpThreaded(tree.getRoot(), states);
        else
            recursionUp(tree.getRoot(), states);
        setProgress(1);
    }
    
    /**
     * Calculate the down states relative to the tree. Make sure to call calcUp first.
     */
    public void calcDown(State[] states){
        // After this, getRootState returns null.
        topDownState[tree.getRoot().getId()] = null;
        recursionDown(tree.getRoot(), states);              
    } 

    private class CalcUpJob implements Callable<CalcUpJob> {
        private PhyloNode node;
        private State[] states;
 
        public CalcUpJob(PhyloNode node, State[] states){
            this.node = node;
            this.states = states;
        }

        @Override
        public CalcUpJob call() throws Exception{
            joinUp(node, states);
            propagateUp(node);
            return this;
        }    
    }
    
    private void addJobs(PhyloNode node, State[] states, CompletionService<CalcUpJob> service, boolean[] isSubmitted){
        boolean hasChildren = false;
        Iterator<PhyloNode> i = node.getChildIterator();
        while(i.hasNext()){
            PhyloNode child = i.next();
            addJobs(child, states, service, isSubmitted);
            hasChildren = true;
        }
        if(!hasChildren){
            isSubmitted[node.getId()] = true;
            service.submit(new CalcUpJob(node, states));
        }
    }
    
    /**
     * Leaves are submitted first; a parent is submitted only after all its children are done, so
     * no two jobs ever touch the same node's slots at once. The flag arrays are indexed by node
     * id, so states must have one entry per node.
     */
    protected void recursionUpThreaded(PhyloNode node, State[] states){
        boolean[] isDone = new boolean[states.length];
        boolean[] isSubmitted = new boolean[states.length];
        int jobNumber = 0;
        int jobCount = tree.getNodeCount();
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        CompletionService<CalcUpJob> service = new ExecutorCompletionService<>(executor);
       
        // Only leaves are queued here; every inner node is queued later by the loop below.
        addJobs(node, states, service, isSubmitted);
        for(int i=0; i<isSubmitted.length; i++) if(isSubmitted[i]) jobNumber++;
        // Progress counts only inner nodes. Example: 7 nodes with 4 leaves gives jobCount 3 and
        // jobNumber -4. The four leaf results bring it to 0, and the root brings it to 3/3.
        jobCount -= jobNumber; jobNumber = -jobNumber;

        while(true){
            CalcUpJob job;
            try{
                // Each result is the job itself, so the loop knows which node finished. On a
                // failure the loop ends and the up states stay incomplete.
                job = service.take().get();
            }catch(InterruptedException | ExecutionException e){
                LOGGER.error("", e);
                break;
            }    
            if(shouldStop()) break; 
            ++jobNumber;
            if(jobNumber>0)
                setProgress(jobNumber/(double)jobCount);

            PhyloNode parent = job.node.getParent();

            isDone[job.node.getId()] = true;
            // Only the node with no parent, the root, ends the loop. It finishes last because it
            // needs all its children.
            if(parent == null) break;

            // isDone is only set in this loop, so only the last finished child sees allDone. The
            // isSubmitted check still guards against queuing a parent twice.
            if(!isSubmitted[parent.getId()]){
                boolean allDone = true;
                Iterator<PhyloNode> it = parent.getChildIterator();
                while(it.hasNext()){
                    PhyloNode child = it.next();
                    if(!isDone[child.getId()]){
                        allDone = false;
                        break;
                    }
                }
                if(allDone){
                    isSubmitted[parent.getId()] = true;
                    service.submit(new CalcUpJob(parent, states));
                }
            }        
        }
        // shutdown lets jobs already submitted run to the end but takes no new ones. After a stop
        // or a failure, workers may still be writing states.
        executor.shutdown();            
    }
        
    /**
     * Post-order: children must finish first, because joinUp reads their topDownState.
     */
    protected void recursionUp(PhyloNode node, State[] states){
        Iterator<PhyloNode> i = node.getChildIterator();
        while(i.hasNext()){
            PhyloNode child = i.next();
            recursionUp(child, states);
        }
        
        joinUp(node, states);
        propagateUp(node);
        if(shouldStop()) return;
    }
    
    private void joinUp(PhyloNode node, State[] states){
        int id = node.getId();
        boolean first = true;
        
        // A node's own input state is the starting value. Without one, the first child's result is
        // copied in. bottomDownState[id] must already exist because setTo writes into it, so
        // fillStates has to run first.
        if(states[id]!=null){
            bottomDownState[id].setTo(states[id]);    
            first = false;
        }
        
        Iterator<PhyloNode> i = node.getChildIterator();
        while(i.hasNext()){
            PhyloNode child = i.next();    
            if(first){
                bottomDownState[id].setTo(topDownState[child.getId()]);
                first = false;
            }else{
                joiner.addTo(bottomDownState[id], topDownState[child.getId()]);
            }
            // Each child's result is read only once, by its parent. Dropping it here means only
            // the root's topDownState is left after the pass.
            if(deleteUsedStates)
                topDownState[child.getId()] = null;
        }              
    }
    
    private void propagateUp(PhyloNode node){
        int id = node.getId();
        // The propagated result is written into topDownState[id], which the parent will read.
        propagators[id].propagate(bottomDownState[id], topDownState[id]);
        if(deleteUsedStates) bottomDownState[id] = null;
    }
    
    /**
     * Pre-order. Each child's topUpState joins this node's own input state, the state propagated
     * from above and every sibling's topDownState. That costs k*(k-1) sibling joins for k
     * children.
     */
    public void recursionDown(PhyloNode node, State[] states){ 
        int id = node.getId();
        
        bottomUpState[id] = propagators[id].propagate(topUpState[id]);
        
        State currentUp = states[id];
        // states[id] may be null here. The joiner must accept a null first argument.
        currentUp = joiner.join(currentUp, bottomUpState[id]);
        
        if(shouldStop()) return;
        
        Iterator<PhyloNode> i = node.getChildIterator();
        while(i.hasNext()){
            PhyloNode child1 = i.next();
        
            State current = currentUp;
            Iterator<PhyloNode> j = node.getChildIterator();
            while(j.hasNext()){
                PhyloNode child2 = j.next();
                if(child1==child2){
                    continue;   
                }
                current = joiner.join(current, topDownState[child2.getId()]);
                if(shouldStop()) return;
            }
            topUpState[child1.getId()] = current;
            
            recursionDown(child1, states);
            if(shouldStop()) return;
        }   
    }
    
    public State getRootState(){
        return topDownState[tree.getRoot().getId()];
    }
    
    public State getTopDownState(int id){
        return topDownState[id];
    }
    
    public State getBottomDownState(int id){
        return bottomDownState[id];
    }
    
    public State getTopUpState(int id){
        return topUpState[id];
    }
    
    public State getBottomUpState(int id){
        return bottomUpState[id];
    }
    
    public void setPropagators(Propagator[] propagators){
        this.propagators = propagators;
    }
}
