/*
 * Picks the next queued process to run and its node by walking the queue in order and returning
 * the first process that passes every execution limiter and gets resources registered on a node. A
 * single NodeReservation for the head of the queue is shared across calls. Each time a later
 * process is placed while the head was refused only by resource requirements, its overtake count
 * grows. At the configured limit a node is reserved, and findNodeForProcess then keeps other
 * processes off that node.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.server.managers.limiters.ExecutionLimiter;
import com.zalvevio.server.managers.limiters.ResourceRequirementLimiter;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;
import com.zalvevio.server.model.command.ServerCommandManager;
import com.zalvevio.server.tools.ServerProcessTools;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Default implementation of the QueuePrioritizer.
 *
 * The main FIFO queue order can sometimes be bypassed if the first queued process cannot be placed due to lack of
 * resources or special node requests (processes bound to the master or to a dedicated node). After a configured
 * number of overtakes a node is reserved for the first process in the queue.
 */
public class QueuePrioritizerImpl extends QueuePrioritizer {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, QueuePrioritizerImpl.class);
    /**
     * Survives between calls and is replaced only when a different process holder reaches the
     * head, which resets the count and the reserved node.
     */
    private NodeReservation nodeReservation = null;
    /**
     * Stays 0 until setMaxNumberOfOvertakesBeforeReservation is called; with 0 the head gets a
     * node reserved on the first pass.
     */
    private int maxOvertakesBeforeReservation;

    public QueuePrioritizerImpl(ServerCommandManager serverCommandManager) {
        super(serverCommandManager);
    }

    /**
     * Returns null when nothing can be placed. A returned pair already holds the resources its
     * limiters registered, and a null node in it means the process runs on this node.
     */
    @Override
    public ExecutionPair getNextExecutionPair(ResourceManager resourceManager, List<QueuedProcess> commandQueue) {
        Set<ExecutionLimiter> executionLimiters = resourceManager.getExecutionLimiters();

        // Stays true until a process passes the global limiters and still cannot be placed, so a
        // process skipped by those limiters makes the next one the head and hands it the
        // reservation.
        boolean firstInQueue = true;
        boolean previousOnlyRestrictedByResourceRequirement = false;
        for (QueuedProcess queuedProcess : commandQueue) {
            ExecutionPair pair = null;

            if (firstInQueue) {
                // Identity comparison: a holder different from the reserved one gets a fresh
                // reservation with count 0 and no node.
                if (nodeReservation == null || (nodeReservation.getProcess() != queuedProcess.getClcServerProcessHolder())) {
                    nodeReservation = new NodeReservation(queuedProcess.getClcServerProcessHolder());
                }
            }

            if (!checkExecutionLimiters(executionLimiters, queuedProcess)) {
                continue;
            }

            PreFlightAnswer preFlightAnswer;
            if (ServerProcessTools.hasExecutionScopeMaster(queuedProcess)) {
                // on master
                NodeWithResources node = resourceManager.getThisNode();
                // Master scope offers only this node, and the pair gets a null node.
                preFlightAnswer = findNodeForProcess(queuedProcess, executionLimiters, Arrays.asList(node).iterator());
                if (preFlightAnswer.getNodeWithResources() != null) {
                    pair = new ExecutionPair(queuedProcess, null);
                }
            } else if (ServerProcessTools.hasExecutionScopeSlave(queuedProcess)) {
                // on node
                NodeWithResources node = resourceManager.getAvailableNodeById(queuedProcess.getPendingClcProcess().getCommandExecutionScope().getDedicatedSlaveNodeId());
                preFlightAnswer = findNodeForProcess(queuedProcess, executionLimiters, Arrays.asList(node).iterator());
                if (preFlightAnswer.getNodeWithResources() != null) {
                    pair = new ExecutionPair(queuedProcess, preFlightAnswer.getNodeWithResources().getNode());
                }
            } else {
                preFlightAnswer = findNodeForProcess(queuedProcess, executionLimiters, resourceManager.getNodesWithResourcesLeft());
                if (preFlightAnswer.getNodeWithResources() != null) {
                    // Identity check: if this node was picked, the pair uses null as in master
                    // scope.
                    if (preFlightAnswer.getNodeWithResources() == resourceManager.getThisNode()) {
                        pair = new ExecutionPair(queuedProcess, null);
                    } else {
                        pair = new ExecutionPair(queuedProcess, preFlightAnswer.getNodeWithResources().getNode());
                    }
                }
            }

            // An overtake counts only when a later process is placed while the head was refused
            // solely by resource requirements; other head refusals never count.
            if (pair != null && !firstInQueue && previousOnlyRestrictedByResourceRequirement) {
                nodeReservation.incrementOvertakkenCount();
                logger.trace("Incremented overtakken count to {}", nodeReservation.getOvertakkenCount());
            }

            // Evaluated on every pass, even when the count did not change. With a limit of 3,
            // count 3 with no node reserves one, counts 4 and 6 re-evaluate it, and count 5 leaves
            // it alone.
            if ((nodeReservation.getOvertakkenCount() == maxOvertakesBeforeReservation && nodeReservation.getNodeWithResources() == null) || // first reservation
                    (nodeReservation.getOvertakkenCount() > maxOvertakesBeforeReservation && (nodeReservation.getOvertakkenCount() % 2) == 0) // re-evaluate on every second overtake
            ) {
                List<NodeWithResources> availableNodes = resourceManager.getAvailableNodes();

                NodeWithResources currentReservationNode = nodeReservation.getNodeWithResources();
                // Starting from the current node means a candidate needs strictly more remaining
                // threads to replace it; ties keep the earlier choice.
                NodeWithResources bestNode = currentReservationNode; // might be null

                for (NodeWithResources candidate : availableNodes) {
                    // A candidate qualifies when its machine has at least the reserved process's
                    // minimum threads; a minimum of 8 excludes a 4-thread machine however idle it
                    // is.
                    if (
                            // first concern: enough threads for the process on the node
                            candidate.getNumberOfConcurrentThreadsOnMachine() >= nodeReservation.getProcess().getResourceRequirements().getMinimumNumberOfThreads() &&
                                    (
                                            // prefer the node with the most remaining threads
                                            (bestNode == null || bestNode.getRemainingThreadsOnNode() < candidate.getRemainingThreadsOnNode())
                                    )
                    ) {
                        bestNode = candidate;
                    }
                }
                // Null here means nothing was reserved before and no node qualified, so the
                // reservation stays empty.
                if (bestNode == null) {
                    logger.error("Unable to find a node with enough resources for command with name '{}' and process id '{}'!", nodeReservation.getProcess().getCommandName(), nodeReservation.getProcess().getProcessId());
                } else {
                    logger.info("Reserving node {} for the first job in the queue", bestNode.toShortString());
                    nodeReservation.setNode(bestNode);
                }
            }

            // Returning only after the reservation step lets a placement that reaches the
            // threshold reserve a node in the same call.
            if (pair != null) {
                return pair;
            }

            if (firstInQueue) {
                // Only the head's answer is kept; refusals of later processes do not change it.
                previousOnlyRestrictedByResourceRequirement = preFlightAnswer.isOnlyRestrictedByResourceRequirement();
                firstInQueue = false;
            }
        }

        return null;
    }

    private boolean checkExecutionLimiters(Set<ExecutionLimiter> executionLimiters, QueuedProcess queuedProcess) {
        for (ExecutionLimiter limiter : executionLimiters) {
            if (!limiter.commandPreFlightCheck(queuedProcess)) {
                logger.debug("Command '{}' was limited by '{}'", queuedProcess, limiter.getClass().getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Find a node and reserve enough resources for the process.
     *
     */
    private PreFlightAnswer findNodeForProcess(QueuedProcess queuedProcess, Set<ExecutionLimiter> executionLimiters, Iterator<NodeWithResources> nodeWithResourcesIterator) {
        // An empty node list counts as a pure resource shortage, so later processes may overtake.
        if (!nodeWithResourcesIterator.hasNext()) {
            logger.debug("No nodes with available resources");
            return new PreFlightAnswer(null, true);
        }

        // Stays true while each limiter that refused a node was a ResourceRequirementLimiter.
        // Nodes skipped for the reservation or failing registration leave it unchanged.
        boolean allLimitsWasResourceRequirement = true;
        while (nodeWithResourcesIterator.hasNext()) {
            NodeWithResources node = nodeWithResourcesIterator.next();

            // Nodes are matched by GUID, and a reserved node is skipped for every process but the
            // reserving holder.
            if (nodeReservation.getNodeWithResources() != null && nodeReservation.getNodeWithResources().getNode().getNodeGuid().equals(node.getNode().getNodeGuid())) {
                // always allow the process that is reserving the node
                if (queuedProcess.getClcServerProcessHolder() != nodeReservation.getProcess()) {
                    logger.trace("Skipping reserved node");
                    continue;
                }
            }

            boolean isLimited = false;
            for (ExecutionLimiter limiter : executionLimiters) {
                if (!limiter.commandPreFlightCheck(queuedProcess, node)) {
                    logger.debug("command with id '{}' was limited by limiter '{}'", queuedProcess.getClcServerProcessHolder().getProcessId(), limiter.getClass().getName());
                    isLimited = true;
                    allLimitsWasResourceRequirement &= (limiter instanceof ResourceRequirementLimiter);
                    break;
                }
            }

            if (isLimited) {
                continue;
            }

            // On success the limiters already hold resources for this process on the node; on
            // failure they have been rolled back and the next node is tried.
            if (registerLimiterResources(queuedProcess, node, executionLimiters)) {
                return new PreFlightAnswer(node, false);
            }
            // else the loop continues and tries another node
        }
        return new PreFlightAnswer(null, allLimitsWasResourceRequirement);
    }

    /**
     * Reserve resources from all ExecutionLimiters.
     */
    private boolean registerLimiterResources(
            QueuedProcess candidate,
            NodeWithResources node,
            Set<ExecutionLimiter> executionLimiters) {

        // update all active executionLimiters with resources
        List<ExecutionLimiter> alreadyConsumed = new LinkedList<>();
        // Limiters register in set iteration order. On a refusal, those that succeeded before it
        // release again, while the refusing limiter is left to undo its own state.
        for (ExecutionLimiter executionLimiter : executionLimiters) {
            if (!executionLimiter.registerResources(candidate, node)) {
                                /*
                                 * In this case, the ExecutionLimiter must fallback to a consistent state when failing. That means
                                 * that it should release any resources it has earlier allocated for this node.
								 */
                logger.warn("updateResources failed for limiter {}", executionLimiter.getClass().getName());

                // assure resources for this node gets freed again
                for (ExecutionLimiter limiterWithResources : alreadyConsumed) {
                    limiterWithResources.releaseResources(candidate.getClcServerProcessHolder(), node);
                }
                return false;
            } else {
                alreadyConsumed.add(executionLimiter);
            }
        }
        return true;
    }

    @Override
    public void setMaxNumberOfOvertakesBeforeReservation(int maxOvertakesBeforeReservation) {
        // Takes effect on the next call; an existing count is kept, so after lowering the limit
        // below it a node is reserved only at an even count.
        this.maxOvertakesBeforeReservation = maxOvertakesBeforeReservation;
        logger.info("New max number of overtakes before reservation: {}", maxOvertakesBeforeReservation);
    }

    /**
     * Holds one head-of-queue process, how often it was overtaken, and the node reserved for it,
     * if any.
     */
    private static class NodeReservation {
        private NodeWithResources nodeWithResources;
        private CLCServerProcessHolder process;
        private int overtakenCount = 0;

        public NodeReservation(CLCServerProcessHolder process) {
            this.process = process;
        }

        public CLCServerProcessHolder getProcess() {
            return process;
        }

        public void incrementOvertakkenCount() {
            overtakenCount++;
        }

        public int getOvertakkenCount() {
            return overtakenCount;
        }

        public void setNode(NodeWithResources nodeWithResources) {
            this.nodeWithResources = nodeWithResources;
        }

        public NodeWithResources getNodeWithResources() {
            return nodeWithResources;
        }
    }

    /**
     * A null node means no placement, and the flag tells whether every refusal came from resource
     * requirements.
     */
    private static class PreFlightAnswer {
        private NodeWithResources nodeWithResources;
        private boolean onlyRestrictedByResourceRequirement;

        public PreFlightAnswer(NodeWithResources nodeWithResources, boolean onlyRestrictedByResourceRequirement) {
            this.nodeWithResources = nodeWithResources;
            this.onlyRestrictedByResourceRequirement = onlyRestrictedByResourceRequirement;
        }

        public NodeWithResources getNodeWithResources() {
            return nodeWithResources;
        }

        public boolean isOnlyRestrictedByResourceRequirement() {
            return onlyRestrictedByResourceRequirement;
        }
    }
}
