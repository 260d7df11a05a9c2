package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Tracks sub-workflow executions as they move from pending to active to completed, and creates
 * downstream and start-of-control child executions as upstream executions complete. State is
 * guarded by several re-entrant locks that must be taken in the order given by orderedLocks.
 */
class SubWorkflowExecutionGraph {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, SubWorkflowExecutionGraph.class);
    

    private final SubWorkflowDependencyGraph dependencyGraph;
    private final DownstreamExecutionFailureModeDeterminer failureModeDeterminer;
    private final Callback callback;
    private final WarningReceiver warningReceiver;

    private final NamedLock completedExecutionsLock = new NamedLock("completedExecutions");
    /**
     * Linked sets keep insertion order and reject duplicates. The boolean results of add and
     * remove are used to warn about inconsistent transitions.
     */
    private final Collection<SubWorkflowExecutionImpl> completedExecutions = new LinkedHashSet<>();

    private final NamedLock activeExecutionsLock = new NamedLock("activeExecutions");
    private final Collection<SubWorkflowExecutionImpl> activeExecutions = new LinkedHashSet<>();

    private final NamedLock pendingExecutionsLock = new NamedLock("pendingExecutions");
    private final Collection<SubWorkflowExecutionImpl> pendingExecutions = new LinkedHashSet<>();

    private final NamedLock childlessControlInvocationsLock = new NamedLock("childlessControlInvocations");
    /**
     * Duplicates are excluded by an explicit search in doAddPropagateChildlessControlInvocation,
     * not by the collection.
     */
    private final Collection<ChildlessControlInvocation> childlessControlInvocations = new ArrayList<>();

    private final NamedLock kickingOffLock = new NamedLock("kickingOff");
    /**
     * Both flags are guarded by kickingOffLock.
     */
    private boolean kickingOff = false;
    private boolean kickingOffWhileMuted = false;


    /**
     * Locks must always be taken in this list's order: completed, active, pending, childless
     * invocations, kicking-off. Every lock is checked against this list before it is taken, and a
     * lock missing from it makes doLock throw.
     */
    private final List<NamedLock> orderedLocks = Arrays.asList(completedExecutionsLock, activeExecutionsLock, pendingExecutionsLock,
            childlessControlInvocationsLock, kickingOffLock);

    private final ExecutionByCreationComparator executionByCreationComparator = new ExecutionByCreationComparator();


    /**
     * Creates a new {@link SubWorkflowExecutionGraph} instance for the dependency-graph given. The {@link Callback} is how
     * we prepare and start new executions as they become ready.
     *
     * @param dependencyGraph       the graph of dependencies between sub-workflows that we follow for starting new executions
     * @param failureModeDeterminer how we decide whether to proceed despite an upstream failure
     * @param callback              through which we prepare start-of-controls and begin new executions
     * @param warningReceiver       the place to send warnings about any issues we find
     */
    public SubWorkflowExecutionGraph(SubWorkflowDependencyGraph dependencyGraph, DownstreamExecutionFailureModeDeterminer failureModeDeterminer,
            Callback callback, WarningReceiver warningReceiver) {

        this.dependencyGraph = dependencyGraph;
        this.failureModeDeterminer = failureModeDeterminer;
        this.callback = callback;
        this.warningReceiver = warningReceiver;
    }


    /**
     * Starts the execution-graph by putting top-level sub-workflows on the queue. Execution will start for those that
     * are ready to run right away, while others sit in the queue until their dependencies have been executed.
     */
    public void start() {
        // Each startTopLevel call kicks off at once, so earlier workflows can already be running
        // while later ones are being added.
        Collection<SubWorkflow> startingWorkflows = dependencyGraph.getWorkflowsWithoutUpstreamDependencies();
        for (SubWorkflow subWorkflow : startingWorkflows) {
            startTopLevel(subWorkflow);
        }

        // Workflows whose upstream dependencies are all nested are also started at top level.
        Collection<SubWorkflow> withOnlyNestedUpstreamDependencies = dependencyGraph.getWorkflowsWithOnlyNestedUpstreamDependencies();
        if (withOnlyNestedUpstreamDependencies.size() > 0) {
            for (SubWorkflow subWorkflow : withOnlyNestedUpstreamDependencies) {
                startTopLevel(subWorkflow);
            }
        }
    }
    
    
    ExecutionOrderLookup getInvocationCountLookup() {
        return new ExecutionOrderLookupImpl();
    }


    private void startTopLevel(SubWorkflow subWorkflow) {
        boolean hasOriginalInputDependencyWithControl = false;

        Collection<OriginalInputDependency> originalInputDependencies = dependencyGraph.getOriginalInputDependencies(subWorkflow);
        for (OriginalInputDependency originalInputDependency : originalInputDependencies) {
            if (originalInputDependency.isStartOfControl()) {
                hasOriginalInputDependencyWithControl = true;
                break;
            }
        }

        // An original-input dependency that starts a control makes the sub-workflow a
        // start-of-control, so its children are prepared through the callback. Otherwise it
        // becomes a plain pending top-level execution.
        if (hasOriginalInputDependencyWithControl) {
            InvocationStack invocationStack = InvocationStack.topLevel();
            doPrepareWithBeginControl(subWorkflow, invocationStack);
        } else {
            SubWorkflowExecutionImpl execution = new SubWorkflowExecutionImpl(subWorkflow);
            doEnqueue(execution);
        }

        kickOffReadyExecutions();
    }


    /**
     * Marks the execution given to us as having finished successfully.
     *
     * @param execution the execution to mark as successful
     */
    public void successful(SubWorkflowExecution execution) {
        // The execution must be one created by this graph. Any other implementation fails the
        // cast.
        doSuccessful((SubWorkflowExecutionImpl) execution);
    }


    /**
     * Marks the execution given to us as having failed.
     *
     * @param execution  the execution to mark as failed
     * @param throwables the causes of the failure
     */
    public void failed(SubWorkflowExecution execution, Collection<Throwable> throwables) {
        doFailed((SubWorkflowExecutionImpl) execution, throwables);
    }

    /**
     * Answers whether we've finished executing, that is, whether there are neither active nor pending executions.
     *
     * @return <code>true</code> if there's nothing more to do
     */
    public boolean isFinished() {
        // Completed executions are not checked. Active is locked before pending, following the
        // lock order.
        lockActive();
        try {
            lockPending();
            try {
                return activeExecutions.isEmpty() && pendingExecutions.isEmpty();
            } finally {
                unlockPending();
            }
        } finally {
            unlockActive();
        }
    }


    //--------------------------------------------------------------------
    // once they're running, they're not explicitly stopped - we can only
    // accept the outputs they have when they're done

    
    private void doEnqueue(SubWorkflowExecutionImpl execution) {
        lockPending();
        try {
            pendingExecutions.add(execution);
        } finally {
            unlockPending();
        }
    }

    private void doStart(SubWorkflowExecutionImpl execution) {
        moveFromPendingToActive(execution);
        execution.startExecution();
    }

    private void doSuccessful(SubWorkflowExecutionImpl execution) {
        doCompleted(execution);
    }

    private void doFailed(SubWorkflowExecutionImpl execution, Collection<Throwable> throwables) {
        // Failures are recorded before the execution is completed, so downstream preparation
        // already sees it as failed first-hand when throwables is not empty.
        execution.addFailures(throwables);
        execution.markFailed();

        doCompleted(execution);
    }

    /**
     * Goes through active so that the pending to active to completed transitions stay consistent
     * and downstream is prepared as for any other failure. No throwables are added, so the
     * execution counts as failed but not failed first-hand.
     */
    private void doFailPending(SubWorkflowExecutionImpl execution) {
        execution.markFailed();
        moveFromPendingToActive(execution);
        doCompleted(execution);
    }

    private void moveFromPendingToActive(SubWorkflowExecutionImpl ready) {
        lockActive();
        try {
            lockPending();
            try {
                // Inconsistent state is reported as a warning and the move still happens.
                boolean removedPending = pendingExecutions.remove(ready);
                if (!removedPending) {
                    warn(ready + " was not pending");
                }

                boolean addedActive = activeExecutions.add(ready);
                if (!addedActive) {
                    warn(ready + " was already active");
                }
            } finally {
                unlockPending();
            }
        } finally {
            unlockActive();
        }
    }

    /**
     * The execution moves from active to completed before downstream preparation, so readiness
     * checks during that preparation already count it as completed.
     */
    private void doCompleted(SubWorkflowExecutionImpl justCompleted) {
        try {
            lockCompleted();
            try {
                lockActive();
                try {
                    boolean removedActive = activeExecutions.remove(justCompleted);
                    if (!removedActive) {
                        warn(justCompleted + " was not active");
                    }

                    boolean addedCompleted = completedExecutions.add(justCompleted);
                    if (!addedCompleted) {
                        warn(justCompleted + " was already completed");
                    }

                    // Taken last, in lock order, because preparation adds to pendingExecutions and
                    // may create start-of-control children.
                    lockPending();
                    try {
                        prepareDownstreamExecutions(justCompleted);
                    } finally {
                        unlockPending();
                    }
                } finally {
                    unlockActive();
                }
            } finally {
                unlockCompleted();
            }
        } finally {
            // Runs even when preparation throws, and only after all collection locks taken here
            // have been released.
            kickOffReadyExecutions();
        }
    }

    /**
     * Kick-offs never run in parallel or nested. A call made while one is running only sets
     * kickingOffWhileMuted, and the running pass repeats when it ends. Starting or failing an
     * execution can complete another one synchronously on the same thread, which calls back into
     * here.
     */
    private void kickOffReadyExecutions() {
        lockKickingOff();
        try {
            // The kicking-off lock is last in the lock order, so it can be taken here even when
            // the caller still holds the collection locks.
            if (kickingOff) {
                kickingOffWhileMuted = true;
                return;

            } else {
                kickingOff = true;
                kickingOffWhileMuted = false;
            }

        } finally {
            unlockKickingOff();
        }

        try {
            lockCompleted();
            try {
                lockActive();
                try {
                    lockPending();
                    try {
                        doKickOffReadyExecutions();
                    } finally {
                        unlockPending();
                    }
                } finally {
                    unlockActive();
                }
            } finally {
                unlockCompleted();
            }
        } finally {
            // The flag is read and kickingOff is cleared under one lock acquisition, so a request
            // made during the pass is either seen here or starts a new pass itself.
            lockKickingOff();

            boolean owingKickoff;
            try {
                owingKickoff = kickingOffWhileMuted;
                kickingOff = false;

            } finally {
                unlockKickingOff();
            }

            // The repeated pass runs after every collection lock has been released. It picks up
            // executions made ready by completions that happened during the previous pass.
            if (owingKickoff) {
                kickOffReadyExecutions();
            }
        }
    }

    private void doKickOffReadyExecutions() {
        // Iterates over a copy because doStart and doFailPending remove entries from
        // pendingExecutions during the loop.
        Collection<SubWorkflowExecutionImpl> copy = new ArrayList<>(pendingExecutions);

        for (SubWorkflowExecutionImpl pendingExecution : copy) {
            if (isReadyForExecution(pendingExecution)) {
                doStart(pendingExecution);
            }

            if (isFailDueToUpstreamFailure(pendingExecution)) {
                doFailPending(pendingExecution);
            }
        }
    }

    private boolean isReadyForExecution(SubWorkflowExecutionImpl pendingExecution) {
        SubWorkflow pendingSubWorkflow = pendingExecution.getSubWorkflow();
        InvocationStack invocationStack = pendingExecution.getInvocationStack();
        return areAllUpstreamSuccessfulOrProceedDespiteFailures(pendingSubWorkflow, invocationStack);
    }

    private boolean isFailDueToUpstreamFailure(SubWorkflowExecutionImpl pendingExecution) {
        SubWorkflow pendingSubWorkflow = pendingExecution.getSubWorkflow();
        InvocationStack invocationStack = pendingExecution.getInvocationStack();
        return isFailDueToUpstreamFailure(pendingSubWorkflow, invocationStack);
    }

    
    private void prepareDownstreamExecutions(SubWorkflowExecutionImpl execution) {
        SubWorkflow subWorkflow = execution.getSubWorkflow();

        Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByUpstream(subWorkflow);
        for (DependencyPair dependencyPair : dependencyPairs) {
            prepareDownstreamExecution(execution, dependencyPair);
        }
    }

    private void prepareDownstreamExecution(SubWorkflowExecutionImpl execution, DependencyPair dependencyPair) {
        DownstreamDependency downstreamDependency = dependencyPair.getDownstream();
        // Nested downstream dependencies are not prepared from here.
        if (downstreamDependency.isNested()) {
            return;
        }

        UpstreamDependency upstreamDependency = dependencyPair.getUpstream();
        boolean upstreamIsEndOfControl = upstreamDependency.isEndOfControl();

        InvocationStack curInvocationStack = execution.getInvocationStack();

        InvocationStack invocationStack;
        // Downstream of an end-of-control runs one level further out than the upstream. For
        // example, an upstream at stack size 2 gives a downstream at size 1.
        if (upstreamIsEndOfControl) {
            invocationStack = curInvocationStack.popped();
        } else {
            invocationStack = curInvocationStack;
        }

        doPrepareDownstreamExecution(downstreamDependency, invocationStack);
    }

    /**
     * The caller must hold pendingExecutionsLock, because a new execution is added to
     * pendingExecutions directly. Both doCompleted and addAndPropagateChildlessControlInvocation
     * hold it when they get here.
     */
    private void doPrepareDownstreamExecution(DownstreamDependency downstreamDependency, InvocationStack invocationStack) {
        SubWorkflow downstreamSubWorkflow = downstreamDependency.getSubWorkflow();
        boolean downstreamIsStartOfControl = downstreamDependency.isStartOfControl();

        if (downstreamIsStartOfControl) {
            // The executions of a prepared control live on a pushed stack (see finishAddPending),
            // so an existing control is looked for one level below invocationStack, not at it.
            if (hasExecutionsAtOneBelow(downstreamSubWorkflow, invocationStack)) {
                return;
            }

            // When the control neither has to fail nor is ready, nothing is recorded. The next
            // upstream completion calls back in here through prepareDownstreamExecutions.
            if (isFailDueToUpstreamFailure(downstreamSubWorkflow, invocationStack)) {
                doFailWithBeginControl(downstreamSubWorkflow, invocationStack);
            } else if (areAllUpstreamOfStartOfControlSuccessfulOrProceedDespiteFailures(downstreamSubWorkflow,
                    invocationStack)) {
                doPrepareWithBeginControl(downstreamSubWorkflow, invocationStack);
            }

        } else {
            // Several upstream completions can lead to the same downstream, so a second pending
            // execution for the same sub-workflow and stack is not created.
            if (hasExecutions(downstreamSubWorkflow, invocationStack)) {
                return;
            }

            SubWorkflowExecutionImpl newDownstreamExecution = new SubWorkflowExecutionImpl(downstreamSubWorkflow,
                    invocationStack);
            pendingExecutions.add(newDownstreamExecution);
        }
    }

    private void doPrepareWithBeginControl(SubWorkflow downstreamSubWorkflow, InvocationStack invocationStack) {
        StartOfControlContextImpl startOfControlContext = new StartOfControlContextImpl(downstreamSubWorkflow,
                invocationStack);

        callback.prepareStartOfControl(startOfControlContext);
        startOfControlContext.finish();
    }

    private void doFailWithBeginControl(SubWorkflow downstreamSubWorkflow, InvocationStack invocationStack) {
        addAndPropagateChildlessControlInvocation(downstreamSubWorkflow, invocationStack, true);
    }

    /**
     * All four collection locks are taken up front, in order. The recursion below can reach
     * getAllExecutions and findCompletedUpstreamExecutions, which lock completed, active and
     * pending. Taking those only while the childless lock is already held would break the lock
     * order and throw.
     */
    private void addAndPropagateChildlessControlInvocation(SubWorkflow downstreamSubWorkflow,
            InvocationStack invocationStack, boolean failed) {
        
        lockCompleted();
        try {
            lockActive();
            try {
                lockPending();
                try {
                    lockChildlessInvocations();
                    try {
                        doAddPropagateChildlessControlInvocation(downstreamSubWorkflow, invocationStack, invocationStack,
                                failed);
                    } finally {
                        unlockChildlessInvocations();
                    }
                } finally {
                    unlockPending();
                }
            } finally {
                unlockActive();
            }
        } finally {
            unlockCompleted();
        }
    }

    /**
     * Records a childless control invocation and walks its downstream graph, so that dependents
     * inside the skipped body are also recorded as childless and never wait for executions that
     * will not exist. A match on sub-workflow and stack stops the walk, which also ends cycles in
     * the recursion.
     */
    private void doAddPropagateChildlessControlInvocation(SubWorkflow subWorkflow, InvocationStack originalStack,
            InvocationStack currentStack, boolean failed) {

        for (ChildlessControlInvocation existing : childlessControlInvocations) {
            if (existing.isForSubWorkflow(subWorkflow) && currentStack.isInvocation(existing.getInvocationStack())) {
                
                if (existing.isFailed() != failed) {
                    warn("Got childless control that both failed and didn't fail");
                }
                
                // already recorded for this invocation, so this one is skipped
                handleFlawInCoverageAnalysis();
                return;
            }
        }

        ChildlessControlInvocation invocation = new ChildlessControlInvocation(subWorkflow, currentStack);
        if (failed) {
            invocation.markFailed();
        }
        
        childlessControlInvocations.add(invocation);

        Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByUpstream(subWorkflow);
        for (DependencyPair dependencyPair : dependencyPairs) {
            DownstreamDependency downstreamDependency = dependencyPair.getDownstream();
            if (downstreamDependency.isNested()) {
                handleFlawInCoverageAnalysis();
                continue;
            }

            UpstreamDependency upstreamDependency = dependencyPair.getUpstream();
            boolean endOfControl = upstreamDependency.isEndOfControl();

            // The childless invocation never pushed a level of its own, so the matching
            // end-of-control is reached at the original stack size and nothing is popped. The
            // downstream is then prepared at that stack and finds this record through
            // getUpstreamChildlessControlInvocations.
            if (endOfControl && currentStack.size() == originalStack.size()) {

                // back at the level of the original invocation, so the downstream gets prepared normally
                doPrepareDownstreamExecution(downstreamDependency, currentStack);

            } else {
                InvocationStack downstreamStack;

                if (endOfControl) {
                    downstreamStack = currentStack.popped();
                } else {
                    downstreamStack = currentStack;
                }

                if (downstreamDependency.isStartOfControl()) {

                    NestedInvocationGroup invocationGroup = new NestedInvocationGroup(
                            ChildExecutionFailureMode.getDefault());

                    // placeholder invocation one level down, standing in for the children that never get created
                    int level = downstreamStack.size() + 1;
                    int orderOnThisLevel = 0;
                    Collection<ControlExecutionInfo> controlExecutionInfos = Collections.emptySet();

                    NestedInvocation nestedInvocation = new NestedInvocation(invocationGroup, level, orderOnThisLevel,
                            controlExecutionInfos);

                    // The pushed placeholder makes a nested end-of-control pop back to this level.
                    // For example, with an original size of 1, an inner start-of-control goes to
                    // size 2. Its end-of-control then pops to size 1, and only the outer
                    // end-of-control meets the original size.
                    downstreamStack = downstreamStack.pushed(nestedInvocation);
                }

                SubWorkflow downstreamSubWorkflow = downstreamDependency.getSubWorkflow();
                doAddPropagateChildlessControlInvocation(downstreamSubWorkflow, originalStack, downstreamStack, failed);
            }
        }
    }

    private boolean hasExecutions(SubWorkflow downstreamSubWorkflow, InvocationStack invocationStack) {

        // Works on a snapshot, so the collection locks are not held while matching.
        Collection<SubWorkflowExecutionImpl> executions = getAllExecutions();
        for (SubWorkflowExecutionImpl execution : executions) {
            if (execution.isForSubWorkflow(downstreamSubWorkflow)) {
                InvocationStack exeInvocationStack = execution.getInvocationStack();
                if (exeInvocationStack.isInvocation(invocationStack)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasExecutionsAtOneBelow(SubWorkflow downstreamSubWorkflow, InvocationStack invocationStack) {

        Collection<SubWorkflowExecutionImpl> executions = getAllExecutions();
        for (SubWorkflowExecutionImpl execution : executions) {
            InvocationStack exeInvocationStack = execution.getInvocationStack();

            if (execution.isForSubWorkflow(downstreamSubWorkflow)
                    && exeInvocationStack.isInvocationOneBelow(invocationStack)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Takes the three collection locks in order and returns a copy. Changes made after the return
     * are not reflected in the result.
     */
    private Collection<SubWorkflowExecutionImpl> getAllExecutions() {
        Collection<SubWorkflowExecutionImpl> result = new ArrayList<>();

        lockCompleted();
        try {
            lockActive();
            try {
                lockPending();
                try {
                    result.addAll(completedExecutions);
                    result.addAll(activeExecutions);
                    result.addAll(pendingExecutions);
                } finally {
                    unlockPending();
                }
            } finally {
                unlockActive();
            }
        } finally {
            unlockCompleted();
        }

        return result;
    }

    private boolean areAllUpstreamOfStartOfControlSuccessfulOrProceedDespiteFailures(SubWorkflow downstreamSubWorkflow,
            InvocationStack invocationStack) {
        // Only start-of-control dependencies take part. When there are none, the result is true.
        Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByDownstream(downstreamSubWorkflow);

        for (DependencyPair dependencyPair : dependencyPairs) {
            DownstreamDependency downstreamDependency = dependencyPair.getDownstream();
            if (!downstreamDependency.isStartOfControl()) {
                // only start-of-control dependencies are considered here
                continue;
            }

            if (isProceedDespiteUpstreamFailure(dependencyPair) || isUpstreamSuccessful(dependencyPair, invocationStack)) {
                continue;
            }

            return false;
        }

        return true;
    }

    private boolean areAllUpstreamSuccessfulOrProceedDespiteFailures(SubWorkflow downstreamSubWorkflow,
            InvocationStack invocationStack) {
        
        // Every dependency must either allow proceeding or have a successful upstream. With no
        // dependencies, the execution is ready at once.
        Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByDownstream(downstreamSubWorkflow);
        for (DependencyPair dependencyPair : dependencyPairs) {
            if (isProceedDespiteUpstreamFailure(dependencyPair) || isUpstreamSuccessful(dependencyPair, invocationStack)) {
                continue;
            }

            return false;
        }

        return true;
    }

    private boolean isUpstreamSuccessful(DependencyPair dependencyPair, InvocationStack invocationStack) {
        
        UpstreamDependency upstreamDependency = dependencyPair.getUpstream();
        Collection<SubWorkflowExecutionImpl> completed = findCompletedUpstreamExecutions(upstreamDependency, invocationStack);
        boolean upstreamIsEndOfControl = upstreamDependency.isEndOfControl();

        if (upstreamIsEndOfControl) {
            return isUpstreamSuccessfulWhenEndOfControl(upstreamDependency, completed, invocationStack);
        }

        // Without a completed upstream execution, the outcome is not known yet, so the result is
        // not successful.
        if (completed.isEmpty()) {
            return false;
        }

        // With several matches, every one of them must have succeeded.
        if (completed.size() > 1) {
            warn("Got multiple upstream executions " + completed + " for " + dependencyPair + " when checking success");
        }

        for (SubWorkflowExecutionImpl each : completed) {
            if (each.isFailed()) {
                return false;
            }
        }

        return true;
    }

    private boolean isUpstreamSuccessfulWhenEndOfControl(UpstreamDependency upstreamDependency,
            Collection<SubWorkflowExecutionImpl> completed, InvocationStack invocationStack) {
        
        // An end-of-control with no completed executions can only have succeeded by being recorded
        // as a childless control invocation.
        if (completed.isEmpty()) {
            return isUpstreamSuccessfulWhenEndOfControlNothingCompleted(upstreamDependency, invocationStack);
        }

        Set<NestedInvocationGroup> invocationGroups = getInvocationGroups(completed);

        // Success needs every member of every group to have completed, not just the failure mode
        // to be satisfied.
        if (!areAllUpstreamInvocationGroupsCompleted(invocationGroups, completed)) {
            return false;
        }

        if (isAnyUpstreamInvocationGroupFailed(invocationGroups, completed)) {
            return false;
        }

        return true;
    }

    private boolean isUpstreamSuccessfulWhenEndOfControlNothingCompleted(UpstreamDependency upstreamDependency,
            InvocationStack invocationStack) {
        
        Collection<ChildlessControlInvocation> forChildless = getUpstreamChildlessControlInvocations(upstreamDependency,
                invocationStack);

        if (forChildless.isEmpty()) {
            return false;
        }

        for (ChildlessControlInvocation each : forChildless) {
            if (each.isFailed()) {
                return false;
            }
        }

        return true;
    }

    private boolean isFailDueToUpstreamFailure(SubWorkflow downstreamSubWorkflow, InvocationStack invocationStack) {
        
        // A single non-PROCEED dependency with a failed upstream is enough.
        Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByDownstream(downstreamSubWorkflow);

        for (DependencyPair dependencyPair : dependencyPairs) {
            if (isProceedDespiteUpstreamFailure(dependencyPair)) {
                continue;
            }
            if (!isUpstreamFailed(dependencyPair, invocationStack)) {
                continue;
            }

            return true;
        }

        return false;
    }

    private boolean isUpstreamFailed(DependencyPair dependencyPair, InvocationStack invocationStack) {
        UpstreamDependency upstreamDependency = dependencyPair.getUpstream();
        Collection<SubWorkflowExecutionImpl> completed = findCompletedUpstreamExecutions(upstreamDependency, invocationStack);
        boolean upstreamIsEndOfControl = upstreamDependency.isEndOfControl();

        if (upstreamIsEndOfControl) {
            return isUpstreamFailedWhenEndOfControl(upstreamDependency, completed, invocationStack);
        }

        // With nothing completed the result is false, because the failure is not known yet.
        if (completed.size() > 1) {
            warn("Got multiple upstream executions " + completed + " for " + dependencyPair + " when checking failure");
        }

        for (SubWorkflowExecutionImpl each : completed) {
            if (each.isFailed()) {
                return true;
            }
        }

        return false;
    }

    private boolean isProceedDespiteUpstreamFailure(DependencyPair dependencyPair) {
        DownstreamExecutionFailureMode failureMode = failureModeDeterminer
                .getDownstreamExecutionFailureModeOnlyTopLevel(dependencyPair);
        // PROCEED makes the dependency count as satisfied for readiness and never count as failed.
        return DownstreamExecutionFailureMode.PROCEED == failureMode;
    }

    private boolean isUpstreamFailedWhenEndOfControl(UpstreamDependency upstreamDependency,
            Collection<SubWorkflowExecutionImpl> completed, InvocationStack invocationStack) {
        
        if (completed.isEmpty()) {
            return isUpstreamFailedWhenEndOfControlNothingCompleted(upstreamDependency, invocationStack);
        }

        Set<NestedInvocationGroup> invocationGroups = getInvocationGroups(completed);
        boolean anyFailed = isAnyUpstreamInvocationGroupFailed(invocationGroups, completed);

        return anyFailed;
    }

    private boolean isUpstreamFailedWhenEndOfControlNothingCompleted(UpstreamDependency upstreamDependency,
            InvocationStack invocationStack) {

        Collection<ChildlessControlInvocation> forChildless = getUpstreamChildlessControlInvocations(upstreamDependency,
                invocationStack);

        for (ChildlessControlInvocation each : forChildless) {
            if (each.isFailed()) {
                return true;
            }
        }

        return false;
    }

    private Collection<ChildlessControlInvocation> getUpstreamChildlessControlInvocations(
            UpstreamDependency upstreamDependency, InvocationStack invocationStack) {
        
        Collection<ChildlessControlInvocation> result = new ArrayList<>();

        SubWorkflow upstreamSubWorkflow = upstreamDependency.getSubWorkflow();
        // Only the childless lock is taken here, so callers may already hold the earlier locks.
        lockChildlessInvocations();
        try {
            for (ChildlessControlInvocation each : childlessControlInvocations) {
                if (each.isForSubWorkflow(upstreamSubWorkflow)) {
                    InvocationStack childlessInvocationStack = each.getInvocationStack();
                    // A recorded invocation matches when its stack is the checked stack or one of
                    // its ancestors, so a childless control also covers stacks nested inside it.
                    if (childlessInvocationStack.isInvocationOrAncestor(invocationStack)) {
                        result.add(each);
                    }
                }
            }
        } finally {
            unlockChildlessInvocations();
        }

        // Every match is still returned, and each one must pass in the callers.
        if (result.size() > 1) {
            warn("Had multiple childless invocations upstream of " + upstreamSubWorkflow + ": " + result);
        }

        return result;
    }

    private Set<NestedInvocationGroup> getInvocationGroups(Collection<SubWorkflowExecutionImpl> executions) {
        Set<NestedInvocationGroup> distinctGroups = new HashSet<>();

        for (SubWorkflowExecutionImpl execution : executions) {
            InvocationStack exeInvocationStack = execution.getInvocationStack();
            NestedInvocation leaf = exeInvocationStack.getLeafInvocation();

            distinctGroups.add(leaf.getGroup());
        }

        // Executions that come from one control share one group. An empty input gives an empty
        // set, but the callers handle empty input before getting here.
        if (distinctGroups.size() != 1) {
            warn("Expected exactly one invocation group, got " + distinctGroups);
        }

        return distinctGroups;
    }

    private boolean areAllUpstreamInvocationGroupsCompleted(Collection<NestedInvocationGroup> invocationGroups,
            Collection<SubWorkflowExecutionImpl> completed) {

        Collection<NestedInvocation> completedInvocations = new ArrayList<>(completed.size());
        for (SubWorkflowExecutionImpl each : completed) {
            InvocationStack invocationStack = each.getInvocationStack();
            completedInvocations.add(invocationStack.getLeafInvocation());
        }

        // Group members are compared with the leaf invocations of the completed executions, so the
        // members and leaves must compare as equal.
        for (NestedInvocationGroup group : invocationGroups) {
            Collection<NestedInvocation> members = group.getMembers();
            if (!completedInvocations.containsAll(members)) {
                return false;
            }
        }

        return true;
    }

    private boolean isUpstreamInvocationGroupCompleted(NestedInvocationGroup group,
            Collection<SubWorkflowExecutionImpl> completed) {
        Collection<NestedInvocation> completedInvocations = new ArrayList<>(completed.size());
        for (SubWorkflowExecutionImpl each : completed) {
            InvocationStack invocationStack = each.getInvocationStack();
            completedInvocations.add(invocationStack.getLeafInvocation());
        }

        return completedInvocations.containsAll(group.getMembers());
    }

    private boolean isAnyUpstreamInvocationGroupFailed(Collection<NestedInvocationGroup> invocationGroups,
            Collection<SubWorkflowExecutionImpl> completed) {
        
        for (NestedInvocationGroup group : invocationGroups) {
            if (isUpstreamInvocationGroupFailed(group, completed)) {
                return true;
            }
        }

        return false;
    }

    private boolean isUpstreamInvocationGroupFailed(NestedInvocationGroup group,
            Collection<SubWorkflowExecutionImpl> completed) {

        ChildExecutionFailureMode failureMode = group.getFailureMode();

        // Decides whether a single group of completed upstream children counts as failed,
        // according to that group's failure mode.
        switch (failureMode) {

        case FAIL_ON_ANY_FAILURE:
            for (SubWorkflowExecutionImpl each : completed) {
                if (each.isFailed()) {
                    return true;
                }
            }
            return false;

        // Reports failure only when the whole group has completed and every child failed. For
        // example, with 3 members where 2 have completed and both failed, the result is not failed
        // yet. It becomes failed only if the third child also fails.
        case FAIL_ON_ALL_FAILURES:
            if (!isUpstreamInvocationGroupCompleted(group, completed)) {
                return false;
            }

            for (SubWorkflowExecutionImpl each : completed) {
                if (!each.isFailed()) {
                    return false;
                }
            }
            return true;

        case PROCEED:
            return false;

        // Any failure mode without a case here throws.
        default:
            throw new ControlWorkflowUnexpectedExecutionException("Unexpected failure-mode " + failureMode);
        }
    }

    private Collection<SubWorkflowExecutionImpl> findCompletedUpstreamExecutions(UpstreamDependency upstreamDependency,
            InvocationStack invocationStack) {

        SubWorkflow upstreamSubWorkflow = upstreamDependency.getSubWorkflow();
        boolean upstreamIsEndOfControl = upstreamDependency.isEndOfControl();

        Collection<SubWorkflowExecutionImpl> result = new ArrayList<>();

        lockCompleted();
        try {
            for (SubWorkflowExecutionImpl completedExecution : completedExecutions) {

                if (completedExecution.isForSubWorkflow(upstreamSubWorkflow)) {
                    InvocationStack thatInvocationStack = completedExecution.getInvocationStack();

                    // The two conditions are exclusive, so each completed execution is added at
                    // most once. For an end-of-control, matching excludes the leaf because the
                    // upstream executions sit one level deeper than the stack being checked.
                    if (upstreamIsEndOfControl && thatInvocationStack.isInvocationOrAncestorExcludingLeaf(invocationStack)) {
                        result.add(completedExecution);
                    }

                    if (!upstreamIsEndOfControl && thatInvocationStack.isInvocationOrAncestor(invocationStack)) {
                        result.add(completedExecution);
                    }
                }
            }
        } finally {
            unlockCompleted();
        }

        return result;
    }
    
    
    private List<SubWorkflowExecutionImpl> findExecutionsForUpstreamDependency(
            UpstreamDependency upstreamDependency, InvocationStack invocationStack) {
        
        Collection<SubWorkflowExecutionImpl> completed = findCompletedUpstreamExecutions(upstreamDependency,
                invocationStack);

        // Executions failed without throwables of their own are left out. These are propagated
        // failures and stillborn children.
        List<SubWorkflowExecutionImpl> orderedAndExceptPropagated = new ArrayList<>(completed.size());

        for (SubWorkflowExecutionImpl each : completed) {

            if (each.isFailed() && !each.isFailedFirstHand()) {
                // skip executions that failed without failures of their own

                continue;
            }

            orderedAndExceptPropagated.add(each);
        }

        // Sorted by the order of each execution's leaf invocation.
        Collections.sort(orderedAndExceptPropagated, executionByCreationComparator);

        return orderedAndExceptPropagated;
    }

    
    /**
     * Returns one entry per level, holding the size of that level's group, and an empty array when
     * the stack has no nested invocations. For example, a child inside a group of 3 inside a group
     * of 2 gives [2, 3], in stack order.
     */
    private static int[] getGroupSizes(InvocationStack invocationStack) {
        List<NestedInvocation> nestedInvocations = invocationStack.getNestedInvocations();
        int[] result = new int[nestedInvocations.size()];

        for (int i = 0; i < nestedInvocations.size(); i++) {
            NestedInvocation nestedInvocation = nestedInvocations.get(i);
            result[i] = nestedInvocation.getGroup().size();
        }

        return result;
    }


    private void lockCompleted() {
        doLock(completedExecutionsLock);
    }

    private void unlockCompleted() {
        completedExecutionsLock.unlock();
    }

    private void lockActive() {
        doLock(activeExecutionsLock);
    }

    private void unlockActive() {
        activeExecutionsLock.unlock();
    }

    private void lockPending() {
        doLock(pendingExecutionsLock);
    }

    private void unlockPending() {
        pendingExecutionsLock.unlock();
    }

    private void lockChildlessInvocations() {
        doLock(childlessControlInvocationsLock);
    }

    private void unlockChildlessInvocations() {
        childlessControlInvocationsLock.unlock();
    }

    private void lockKickingOff() {
        doLock(kickingOffLock);
    }

    private void unlockKickingOff() {
        kickingOffLock.unlock();
    }

    private void warn(String message) {
        warningReceiver.warn(LOGGER, message);
    }

    
    //-----------------------------------------------------------------------------
    // locks

    
    private void doLock(NamedLock lock) {
        // The order check runs before lock() so that a wrong order ends in an exception instead of
        // waiting on a lock that may never be released.
        checkAgainstPotentialDeadlocks(lock);
        lock.lock();
    }
    
    
    private static void handleFlawInCoverageAnalysis() {
        // marks code-paths that aren't expected to be reached; intentionally does nothing
    }
    

    /**
     * Throws, rather than blocks, when the current thread holds a lock that comes later in
     * orderedLocks. For example, asking for completedExecutionsLock while holding
     * activeExecutionsLock throws. Asking for pendingExecutionsLock while holding
     * completedExecutionsLock is allowed.
     */
    private void checkAgainstPotentialDeadlocks(NamedLock lock) {
        if (lock.isHeldByCurrentThread()) {
            // re-entering a lock we already hold can't introduce a new ordering
            return;
        }
        
        
        int thisIndex = orderedLocks.indexOf(lock);
        if (thisIndex < 0) {
            throw new ControlWorkflowUnexpectedExecutionException(
                    "Unknown lock " + lock + " - knows " + orderedLocks);
        }

        // locks must be taken in the order of orderedLocks; holding a later one while taking this one is an error
        int subsequentIndex = thisIndex + 1;
        for (int i = subsequentIndex; i < orderedLocks.size(); i++) {
            ReentrantLock subsequentLock = orderedLocks.get(i);
            
            if (subsequentLock.isHeldByCurrentThread()) {
                throw new ControlWorkflowUnexpectedExecutionException("Invalid lock order: " 
                        + subsequentLock + " precedes " + lock);
            }
        }
    }
    
    
    //------------------------------------------------------
    // external interfaces
    
    
    /**
     * Invoked when a child execution of a start-of-control is to be started.
     */
    public interface BeginChildExecutionCallback {

        /**
         * Starts the child execution given.
         * 
         * @param execution the child execution to start
         */
        void startChildExecution(SubWorkflowExecution execution);
    }
    
    
    /**
     * Provides the means through which executions are prepared and called into action by us.
     */
    public interface Callback {
        
        /**
         * Prepares the child executions for a start-of-control, by adding them to the context given.
         * 
         * @param context the context through which the child executions are defined
         */
        void prepareStartOfControl(StartOfControlContext context);
        
        
        /**
         * Starts the execution given - called once its upstream dependencies allow it to run.
         * 
         * @param execution the execution to kick off
         */
        void beginNewExecution(SubWorkflowExecution execution);
    }
    
    
    /**
     * This is the context through which callers answer to {@link Callback#prepareStartOfControl(StartOfControlContext)},
     * and inform us about the child executions we should create. Each child given here is started through its
     * begin-child-execution-callback once it's ready to run.
     * 
     * <p>
     * This interface contains methods for adding these child executions:
     * <br><br>
     * <table frame="void" rules="none" style="border: 1px solid #ababab; border-collapse: collapse; border-spacing: 0px;">
     *   <tr>
     *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
     *       Method
     *     </th>
     *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
     *       Description
     *     </th>
     *   </tr>
     *   <tr>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       {@link #beginChild()}
     *     </td>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       Adds a child execution
     *     </td>
     *   </tr>
     *   <tr>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       {@link #beginFailingChild()}
     *     </td>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       Adds a child execution that only fails, passing its execution-infos downstream
     *     </td>
     *   </tr>
     * </table> 
     * 
     * <p>
     * Other methods from this interface include:
     * <br><br>
     * <table frame="void" rules="none" style="border: 1px solid #ababab; border-collapse: collapse; border-spacing: 0px;">
     *   <tr>
     *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
     *       Method
     *     </th>
     *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
     *       Description
     *     </th>
     *   </tr>
     *   <tr>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       {@link #setFailureMode(ChildExecutionFailureMode)}
     *     </td>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       Sets how failures of the children are judged
     *     </td>
     *   </tr>
     *   <tr>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       {@link #getExecutionsForUpstreamDependency(UpstreamDependency)}
     *     </td>
     *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
     *       Fetches the execution(s) upstream from the given dependency
     *     </td>
     *   </tr>
     * </table>
     * 
     * @see Callback#prepareStartOfControl(StartOfControlContext)
     * @see BeginChildExecutionCallback#startChildExecution(SubWorkflowExecution)
     */
    public interface StartOfControlContext extends UpstreamExecutionLookup {
        
        /**
         * Represents one as-of-yet unadded child execution.
         * 
         * <p>
         * This interface contains methods for adding these child executions:
         * <br><br>
         * <table frame="void" rules="none" style="border: 1px solid #ababab; border-collapse: collapse; border-spacing: 0px;">
         *   <tr>
         *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
         *       Method
         *     </th>
         *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
         *       Description
         *     </th>
         *   </tr>
         *   <tr>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       {@link #childSubWorkflow(SubWorkflow)}
         *     </td>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       Defines child's sub-workflow
         *     </td>
         *   </tr>
         *   <tr>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       {@link #beginChildExecutionCallback(BeginChildExecutionCallback)}
         *     </td>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       Sets the callback through which the child is started
         *     </td>
         *   </tr>
         *   <tr>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       {@link #controlExecutionInfo(ControlExecutionInfo)}
         *     </td>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       Adds an execution-info-object
         *     </td>
         *   </tr>
         *   <tr>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       {@link #done()}
         *     </td>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       Completes this child and adds it
         *     </td>
         *   </tr>
         * </table>
         * 
         * @see Callback#prepareStartOfControl(StartOfControlContext)
         * @see BeginChildExecutionCallback#startChildExecution(SubWorkflowExecution)
         */
        public interface ChildBuilder {
            
            /**
             * Defines the child's sub-workflow.
             * 
             * @param subWorkflow the child's sub-workflow
             * 
             * @return <code>this</code>
             */
            ChildBuilder childSubWorkflow(SubWorkflow subWorkflow);
            

            /**
             * Specifies the {@link BeginChildExecutionCallback} for the child we're prepping - we'll invoke it, once
             * we start executing this child.
             * 
             * @param callback the callback we'll invoke to kick off the child execution
             * 
             * @return <code>this</code>
             */
            ChildBuilder beginChildExecutionCallback(BeginChildExecutionCallback callback);
            

            /**
             * Adds an execution-info-object describing the control that led to this child getting invoked. Only one
             * execution-info of each type is allowed.
             * 
             * @param controlExecutionInfo the control-info to add
             * 
             * @return <code>this</code>
             */
            ChildBuilder controlExecutionInfo(ControlExecutionInfo controlExecutionInfo);
            
            
            /**
             * Completes this specification of the child and adds it.
             */
            void done();
        }
        
        
        /**
         * Builds a child that can not execute and causes a stillborn child-execution to be created in its place.
         * 
         * <p>
         * The child will not be executed. It fails immediately, passing its control-info on to the downstream
         * branches of this node.
         * 
         * <p>
         * This interface contains methods for setting up the otherwise unused nested invocation:
         * <br><br>
         * <table frame="void" rules="none" style="border: 1px solid #ababab; border-collapse: collapse; border-spacing: 0px;">
         *   <tr>
         *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
         *       Method
         *     </th>
         *     <th style="border: 0px; padding: .25em; text-align: left; vertical-align: bottom; white-space: pre-wrap;">
         *       Description
         *     </th>
         *   </tr>
         *   <tr>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       {@link #childSubWorkflow(SubWorkflow)}
         *     </td>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       Specifies the sub-workflow
         *     </td>
         *   </tr>
         *   <tr>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       {@link #controlExecutionInfo(ControlExecutionInfo)}
         *     </td>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       Adds an execution-info-object
         *     </td>
         *   </tr>
         *   <tr>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       {@link #done()}
         *     </td>
         *     <td style="border: 0px; padding: .25em; text-align: left; vertical-align: top; white-space: pre-wrap;">
         *       Adds the specification for the nested invocation
         *     </td>
         *   </tr>
         * </table> 
         *   
         * @see Callback#prepareStartOfControl(StartOfControlContext)
         */
        public interface FailingChildBuilder {

            /**
             * Specifies the sub-workflow that this nested invocation is based on.
             * 
             * @param subWorkflow the sub-workflow to include
             * 
             * @return <code>this</code>
             */
            FailingChildBuilder childSubWorkflow(SubWorkflow subWorkflow);
            
            
            /**
             * Adds an execution-info-object.
             * 
             * @param controlExecutionInfo the control-info to add
             * 
             * @return <code>this</code>
             */
            FailingChildBuilder controlExecutionInfo(ControlExecutionInfo controlExecutionInfo);
            
            
            /**
             * Adds the stillborn child defined by this builder.
             */
            void done();
        }
        
        /**
         * Gets the sub-workflow that is the start-of-control.
         * 
         * @return the start-of-control sub-workflow
         */
        SubWorkflow getSubWorkflow();
        

        /**
         * Sets how failures of sibling-executions within the nested invocation decide its success or failure.
         * 
         * @param failureMode the failure-mode to apply
         */
        void setFailureMode(ChildExecutionFailureMode failureMode);
        
        
        /**
         * The group-sizes for each level of our invocation stack.
         * 
         * @return the size of the invocation group on each level - empty if none
         */
        int[] getOuterGroupSizes();
        
        
        /**
         * Begins a new child, which by default runs the start-of-control sub-workflow.
         * 
         * @return the builder for the child
         */
        ChildBuilder beginChild();
        
        
        /**
         * Begins a new stillborn child, which by default is based on the start-of-control sub-workflow.
         * 
         * @return the builder for the failing child
         */
        FailingChildBuilder beginFailingChild();
        
    }
    
    
    /**
     * Collects children during Callback.prepareStartOfControl. Nothing is created until finish()
     * runs.
     */
    private class StartOfControlContextImpl implements StartOfControlContext {

        private final SubWorkflow subWorkflow;
        private final InvocationStack invocationStack;
        private final List<PendingChildInvocation> pending = new ArrayList<>();
        private final List<StillbornChildInvocation> stillborn = new ArrayList<>();

        /**
         * Callers may change the failure mode through setFailureMode before finish().
         */
        private ChildExecutionFailureMode failureMode = ChildExecutionFailureMode.getDefault();


        public StartOfControlContextImpl(SubWorkflow subWorkflow, InvocationStack invocationStack) {
            this.subWorkflow = subWorkflow;
            this.invocationStack = invocationStack;
        }


        @Override
        public SubWorkflow getSubWorkflow() {
            return subWorkflow;
        }


        @Override
        public void setFailureMode(ChildExecutionFailureMode failureMode) {
            this.failureMode = failureMode;
        }


        @Override
        public StartOfControlContext.ChildBuilder beginChild() {
            return new PendingChildInvocation();
        }


        @Override
        public StartOfControlContext.FailingChildBuilder beginFailingChild() {
            return new StillbornChildInvocation();
        }


        @Override
        public int[] getOuterGroupSizes() {
            return SubWorkflowExecutionGraph.getGroupSizes(invocationStack);
        }


        @Override
        public List<? extends SubWorkflowExecution> getExecutionsForUpstreamDependency(
                UpstreamDependency upstreamDependency) throws ControlWorkflowUnexpectedExecutionException {

            return findExecutionsForUpstreamDependency(upstreamDependency, invocationStack);
        }


        /**
         * One group is shared by all children of this invocation. Its failure mode is taken when
         * finish() runs, so setFailureMode only has an effect if it is called before that.
         */
        public void finish() {
            NestedInvocationGroup invocationGroup = new NestedInvocationGroup(failureMode);
            finishAddPending(invocationGroup);
            finishAddStillborn(invocationGroup);
        }


        private void finishAddPending(NestedInvocationGroup invocationGroup) {
            // Only a control with neither normal nor stillborn children is recorded as childless,
            // and it is not marked failed. A control with only stillborn children gets executions
            // that fail when they are started.
            if (pending.isEmpty()) {
                if (stillborn.isEmpty()) {
                    // no children at all - record the control as childless and propagate that downstream
                    addAndPropagateChildlessControlInvocation(subWorkflow, invocationStack, false);
                }
                return;
            }

            for (int i = 0; i < pending.size(); i++) {
                PendingChildInvocation invocation = pending.get(i);

                // Children go one level below the control's stack and are ordered by their
                // position among the done() calls. For example, a control at stack size 1 with two
                // children gives them level 2, with orders 0 and 1.
                int level = invocationStack.size() + 1;
                Collection<ControlExecutionInfo> controlExecutionInfos = invocation.getControlExecutionInfos();

                NestedInvocation nestedInvocation = new NestedInvocation(invocationGroup, level, i,
                        controlExecutionInfos);
                InvocationStack nestedInvocationStack = invocationStack.pushed(nestedInvocation);
                // Each member joins the group before its execution becomes pending. Group
                // completion compares completed leaf invocations against these members.
                invocationGroup.addMember(nestedInvocation);

                SubWorkflow childSubWorkflow = invocation.getChildSubWorkflow();
                BeginChildExecutionCallback cb = invocation.getCallback();

                SubWorkflowExecutionImpl execution = new StartOfControlExecutionImpl(childSubWorkflow,
                        nestedInvocationStack, cb);

                lockPending();
                try {
                    pendingExecutions.add(execution);
                } finally {
                    unlockPending();
                }
            }
        }


        private void finishAddStillborn(NestedInvocationGroup invocationGroup) {
            if (stillborn.isEmpty()) {
                return;
            }

            // stillborn children are ordered after the pending ones
            int orderOnThisLevelOffset = invocationGroup.getMembers().size();

            // The offset equals the number of normal children already added. For example, 2 normal
            // children and 1 stillborn child give orders 0, 1 and 2.
            for (int i = 0; i < stillborn.size(); i++) {
                StillbornChildInvocation invocation = stillborn.get(i);

                int level = invocationStack.size() + 1;
                Collection<ControlExecutionInfo> controlExecutionInfos = invocation.getControlExecutionInfos();

                NestedInvocation nestedInvocation = new NestedInvocation(invocationGroup, level,
                        i + orderOnThisLevelOffset, controlExecutionInfos);
                InvocationStack nestedInvocationStack = invocationStack.pushed(nestedInvocation);
                invocationGroup.addMember(nestedInvocation);

                SubWorkflow childSubWorkflow = invocation.getChildSubWorkflow();

                SubWorkflowExecutionImpl execution = new StillbornStartOfControlExecutionImpl(childSubWorkflow,
                        nestedInvocationStack);

                lockPending();
                try {
                    pendingExecutions.add(execution);
                } finally {
                    unlockPending();
                }
            }
        }


        private class PendingChildInvocation implements StartOfControlContext.ChildBuilder {

            /**
             * By default a child runs the control's own sub-workflow, and starting it does
             * nothing.
             */
            private SubWorkflow childSubWorkflow = subWorkflow;
            private BeginChildExecutionCallback callback = NullBeginChildExecutionCallback.NULL_INSTANCE;
            private final Collection<ControlExecutionInfo> controlExecutionInfos = new ArrayList<>();


            public PendingChildInvocation() {
            }


            @Override
            public StartOfControlContext.ChildBuilder childSubWorkflow(SubWorkflow childSubWorkflow) {
                this.childSubWorkflow = childSubWorkflow;
                return this;
            }


            @Override
            public StartOfControlContext.ChildBuilder beginChildExecutionCallback(BeginChildExecutionCallback callback) {
                this.callback = callback;
                return this;
            }


            @Override
            public StartOfControlContext.ChildBuilder controlExecutionInfo(ControlExecutionInfo controlExecutionInfo) {
                for (ControlExecutionInfo existing : controlExecutionInfos) {
                    // Rejects an info whose class equals, extends or is extended by the class of
                    // an info already added, and throws before adding it.
                    if (existing.getClass().isInstance(controlExecutionInfo)
                            || controlExecutionInfo.getClass().isInstance(existing)) {

                        String msg = "Got multiple execution-infos of the same type: " + existing + " and "
                                + controlExecutionInfo;
                        throw new ControlWorkflowUnexpectedExecutionException(msg);
                    }
                }

                controlExecutionInfos.add(controlExecutionInfo);
                return this;
            }


            public SubWorkflow getChildSubWorkflow() {
                return childSubWorkflow;
            }


            public BeginChildExecutionCallback getCallback() {
                return callback;
            }


            public Collection<ControlExecutionInfo> getControlExecutionInfos() {
                return controlExecutionInfos;
            }


            /**
             * Adds this builder to the context every time it is called. The children are read only
             * when finish() runs.
             */
            @Override
            public void done() {
                pending.add(this);
            }


            @Override
            public String toString() {
                return childSubWorkflow.toString();
            }
        }


        private class StillbornChildInvocation implements StartOfControlContext.FailingChildBuilder {

            private SubWorkflow childSubWorkflow = subWorkflow;
            private final Collection<ControlExecutionInfo> controlExecutionInfos = new ArrayList<>();


            @Override
            public StartOfControlContext.FailingChildBuilder childSubWorkflow(SubWorkflow childSubWorkflow) {
                this.childSubWorkflow = childSubWorkflow;
                return this;
            }


            @Override
            public StartOfControlContext.FailingChildBuilder controlExecutionInfo(ControlExecutionInfo controlExecutionInfo) {
                controlExecutionInfos.add(controlExecutionInfo);
                return this;
            }


            @Override
            public void done() {
                stillborn.add(this);
            }


            public SubWorkflow getChildSubWorkflow() {
                return childSubWorkflow;
            }


            public Collection<ControlExecutionInfo> getControlExecutionInfos() {
                return controlExecutionInfos;
            }


            @Override
            public String toString() {
                return childSubWorkflow.toString();
            }
        }
    }
    
    
    /**
     * Decides how failures of executions run on the same nesting-level determine whether their group as a whole is
     * considered failed.
     */
    public enum ChildExecutionFailureMode {
        
        /**
         * The group is considered failed as soon as any of its child-executions has failed.
         */
        FAIL_ON_ANY_FAILURE,
        
        /**
         * The group is considered failed only once all its child-executions have completed and all of them failed.
         */
        FAIL_ON_ALL_FAILURES,
        
        /**
         * The group is never considered failed.
         */
        PROCEED;
        
        
        /**
         * Gets the default failure-mode to apply in situations where it could matter.
         * 
         * @return {@link #FAIL_ON_ALL_FAILURES} 
         */
        public static ChildExecutionFailureMode getDefault() {
            return FAIL_ON_ALL_FAILURES;
        }
    }
    
    
    private static class NullBeginChildExecutionCallback implements BeginChildExecutionCallback {
        
        /**
         * Starting a child through this callback does nothing. Such a child stays active until
         * successful or failed is reported for it from outside.
         */
        public static final NullBeginChildExecutionCallback NULL_INSTANCE = new NullBeginChildExecutionCallback();
        
        
        @Override
        public void startChildExecution(SubWorkflowExecution execution) {
        }
    }
    

    
    /*
     * One execution of a sub-workflow at a given invocation stack, tracking whether it failed and the failures it
     * reported itself.
     */
    private class SubWorkflowExecutionImpl implements SubWorkflowExecution {

        private final String uniqueId;
        private final SubWorkflow subWorkflow;
        private final InvocationStack invocationStack;
        private final Collection<Throwable> failures = new ArrayList<>();
        
        private boolean failed = false;


        public SubWorkflowExecutionImpl(SubWorkflow subWorkflow, InvocationStack invocationStack) {
            uniqueId = generateExecutionId(subWorkflow, invocationStack);
            this.subWorkflow = subWorkflow;
            this.invocationStack = invocationStack;
        }

        
        public SubWorkflowExecutionImpl(SubWorkflow subWorkflow) {
            this(subWorkflow, InvocationStack.topLevel());
        }

        
        /**
         * The id is the key name followed by the 1-based order on each level. For example, orders
         * 0 and then 2 give "<name>-1-3". A top-level execution gets the bare name.
         */
        private String generateExecutionId(SubWorkflow subWorkflow, InvocationStack invocationStack) {
            StringBuilder sb = new StringBuilder();
            sb.append(subWorkflow.getKey().getName());
            
            if (!invocationStack.isTopLevel()) {
                List<NestedInvocation> nestedInvocations = invocationStack.getNestedInvocations();
                
                for (NestedInvocation each : nestedInvocations) {
                    int order = each.getOrder();
                    sb.append("-").append(order + 1);
                }
            }
            
            return sb.toString();
        }
        
        
        @Override
        public String getUniqueId() {
            return uniqueId;
        }
        

        @Override
        public SubWorkflow getSubWorkflow() {
            return subWorkflow;
        }


        @Override
        public <I extends ControlExecutionInfo> List<I> getControlExecutionInfos(Class <I> ofType) {
            
            return getControlExecutionInfos(ofType, false);
        }
        
        
        @Override
        public <I extends ControlExecutionInfo> List<I> getControlExecutionInfoOrNulls(Class<I> ofType) {
            return getControlExecutionInfos(ofType, true);
        }
        
        
        /**
         * Returns one entry per nesting level. With includeNulls the list keeps a null for each
         * level without an info of that type, so its positions line up with getGroupSizes().
         */
        private <I extends ControlExecutionInfo> List<I> getControlExecutionInfos(Class<I> ofType, boolean includeNulls) {
            List<NestedInvocation> nestedInvocations = invocationStack.getNestedInvocations();
            
            List<I> result = new ArrayList<>(nestedInvocations.size());
            
            for (NestedInvocation nestedInvocation : nestedInvocations) {
                I controlExecutionInfo = nestedInvocation.tryGetControlExecutionInfo(ofType);
                
                if (controlExecutionInfo == null && !includeNulls) {
                    continue;
                }
                
                result.add(controlExecutionInfo);
            }
            
            return result;
        }
        
        
        @Override
        public int[] getGroupSizes() {
            return SubWorkflowExecutionGraph.getGroupSizes(invocationStack);
        }
        
        
        @Override
        public List<? extends SubWorkflowExecution> getExecutionsForUpstreamDependency(
                UpstreamDependency upstreamDependency) throws ControlWorkflowUnexpectedExecutionException {
            
            List<SubWorkflowExecutionImpl> upstreamExecutions = findExecutionsForUpstreamDependency(upstreamDependency, invocationStack);
            return upstreamExecutions;
        }

        
        public InvocationStack getInvocationStack() {
            return invocationStack;
        }


        public boolean isForSubWorkflow(SubWorkflow subWorkflow) {
            return this.subWorkflow.equals(subWorkflow);
        }

        
        public void addFailures(Collection<Throwable> failures) {
            this.failures.addAll(failures);
        }

        
        public void markFailed() {
            failed = true;
        }
        
        
        public boolean isFailed() {
            return failed;
        }
        
        
        /**
         * True only when the execution itself reported throwables. Executions failed by
         * propagation or stillborn ones carry none.
         */
        public boolean isFailedFirstHand() {
            return failures.size() > 0;
        }
        
        
        public void startExecution() {
            callback.beginNewExecution(this);
        }

        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            
            sb.append(uniqueId);
            
            if (invocationStack.size() > 0) {
                sb.append(" (").append(invocationStack.toString()).append(")");
            }
            
            sb.append(": ");
            sb.append(subWorkflow.toString());
            
            return sb.toString();
        }
    }
    
    
    /**
     * A child execution of a start-of-control; starting it invokes the child's {@link BeginChildExecutionCallback}.
     */
    private class StartOfControlExecutionImpl extends SubWorkflowExecutionImpl {
        
        /**
         * Starting this execution goes through the child's own callback instead of
         * Callback.beginNewExecution.
         */
        private final BeginChildExecutionCallback cb;
        

        public StartOfControlExecutionImpl(SubWorkflow subWorkflow, InvocationStack invocationStack, 
                BeginChildExecutionCallback cb) {
            
            super(subWorkflow, invocationStack);
            this.cb = cb;
        }


        @Override
        public void startExecution() {
            cb.startChildExecution(this);
        }
    }
    
    
    /*
     * This class is used to indicate the existence of a child execution that has no callback or other function than
     * immediately failing and propagating its execution-infos further downstream.
     */
    private class StillbornStartOfControlExecutionImpl extends SubWorkflowExecutionImpl {


        public StillbornStartOfControlExecutionImpl(SubWorkflow subWorkflow, InvocationStack invocationStack) {
            
            super(subWorkflow, invocationStack);
        }
        
        
        /**
         * Counts as failed even before it is started.
         */
        @Override
        public boolean isFailed() {
            return true;
        }


        @Override
        public void startExecution() {
            // Failing with no throwables moves this execution through completion synchronously,
            // inside doKickOffReadyExecutions. The re-entrant locks and the muted kick-off make
            // that possible. Because no throwables are added, it is never failed first-hand.
            Collection<Throwable> throwables = Collections.emptySet();
            failed(this, throwables);
        }
    }
    
    
    /**
     * Compares between {@link SubWorkflowExecutionImpl}s based on the order of the leaf invocation of each execution's
     * invocation stack.
     */
    private class ExecutionByCreationComparator implements Comparator<SubWorkflowExecutionImpl> {

        @Override
        public int compare(SubWorkflowExecutionImpl o1, SubWorkflowExecutionImpl o2) {
            
            InvocationStack lhsStack = o1.getInvocationStack();
            InvocationStack rhsStack = o2.getInvocationStack();
            
            int lhsSize = lhsStack.size(); 
            int rhsSize = rhsStack.size();
            
            // Only executions on the same nesting depth are expected here. Other depths are
            // ordered by depth, with a warning.
            if (lhsSize != rhsSize) {
                // shouldn't occur
                warn("Got executions with different stack-sizes: " + lhsStack + " vs " + rhsStack);
                
                return Integer.compare(lhsSize, rhsSize);
            }
            
            if (lhsSize == 0) {
                // shouldn't occur either
                
                warn("Got executions with empty stacks");
                return 0;
            }
            
            NestedInvocation lhsLeaf = lhsStack.getLeafInvocation();
            NestedInvocation rhsLeaf = rhsStack.getLeafInvocation();
            
            int lhsOrder = lhsLeaf.getOrder(); 
            int rhsOrder = rhsLeaf.getOrder();
            
            return Integer.compare(lhsOrder, rhsOrder);
        }
    }
    
    
    /**
     * A control invocation that got no child executions at all, recorded so that end-of-control
     * checks downstream can still decide success or failure.
     */
    private class ChildlessControlInvocation {

        private final SubWorkflow subWorkflow;
        private final InvocationStack invocationStack;
        
        private boolean failed = false;

        
        public ChildlessControlInvocation(SubWorkflow subWorkflow, InvocationStack invocationStack) {
            super();
            this.subWorkflow = subWorkflow;
            this.invocationStack = invocationStack;
        }

        
        public boolean isForSubWorkflow(SubWorkflow subWorkflow) {
            return this.subWorkflow.equals(subWorkflow);
        }
        
        
        public InvocationStack getInvocationStack() {
            return invocationStack;
        }


        public boolean isFailed() {
            return failed;
        }
        
        
        public void markFailed() {
            failed = true;
        }
        
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(subWorkflow).append(" (stack: ").append(invocationStack).append(")");
            
            if (failed) {
                sb.append(" (failed)");
            }
            
            return sb.toString();
        }
    }
    
    
    /**
     * Looks up executions by unique id. Only active executions are found, so the lookup works only
     * while an execution is running.
     */
    private class ExecutionOrderLookupImpl implements ExecutionOrderLookup {

        @Override
        public int[] getExecutionOrders(String executionId) {
            SubWorkflowExecutionImpl execution = findExecution(executionId);
            
            InvocationStack invocationStack = execution.getInvocationStack();
            
            if (invocationStack.isTopLevel()) {
                return TOP_LEVEL_EXECUTION_ORDERS;
            }
            
            List<NestedInvocation> nestedInvocations = invocationStack.getNestedInvocations();
            int[] result = new int[nestedInvocations.size()];
            
            // Orders are 0-based here, while the id suffixes are 1-based. Orders 0 and 2 give [0,
            // 2] for "<name>-1-3".
            for (int i = 0; i < nestedInvocations.size(); i++) {
                NestedInvocation nestedInvocation = nestedInvocations.get(i);
                result[i] = nestedInvocation.getOrder();
            }
            
            return result;
        }
        
        
        private SubWorkflowExecutionImpl findExecution(String executionId) {
            lockActive();
            try {
                for (SubWorkflowExecutionImpl each : activeExecutions) {

                    if (executionId.equals(each.getUniqueId())) {
                        return each;
                    }
                }

            } finally {
                unlockActive();
            }
            
            // only active executions are looked up
            throw new ControlWorkflowUnexpectedExecutionException("No active execution " + executionId);
        }
    }
}
