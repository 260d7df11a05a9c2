/*
 * Pairs each distribute element with the iterate elements it observes. It splits the workflow into
 * a graph of bodies and walks from each distribute's body upstream to the bodies where the
 * workflow begins. Both public entry points first check cheaply for any element with the
 * distribute class key, then run SplitWorkflowBuilder and pass the resulting SplitGraph to
 * linksFromDecomposition. That method gathers links recursively through nested body graphs and
 * sorts them by the distribute's execution number. A failed split is logged and yields an empty
 * list rather than an exception.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.progene.base.workflow.control.ControlActions;
import com.zalvevio.progene.base.workflow.control.LogHandler;
import com.zalvevio.progene.base.workflow.control.split.SplitException;
import com.zalvevio.progene.base.workflow.control.split.SplitGraph;
import com.zalvevio.progene.base.workflow.control.split.SplitWorkflowBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;

/**
 * Finds the iterate elements that each distribute observes.
 */
public class DistributeLinkFinder {


    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, DistributeLinkFinder.class);
    /**
     * Static parameter accessor handed to every SplitWorkflowBuilder this class creates.
     */
    private static final AlgoParametersAccessor parametersAccessor = StaticAlgoParametersAccessor.STATIC_PARAMETERS;


    /**
     * Finds the iterate elements that each distribute in the workflow observes, skipping default distributes.
     */
    public static List<DistributeUpstream> findLinks(Workflow deserializedWorkflow) {

        // Inputs, elements and outputs are concatenated so the split sees the whole workflow;
        // passing false makes default distributes be skipped.
        return collectLinks(CreateList.asConcatenationOf(deserializedWorkflow.getWorkflowInputs(), deserializedWorkflow.getWorkflowElements(), deserializedWorkflow.getWorkflowOutputs()), deserializedWorkflow.getWorkflowConnections(), false);
    }


    /**
     * Finds the iterate elements that each distribute observes within the given elements and connections.
     */
    public static List<DistributeUpstream> findLinksBetween(Collection<? extends WorkflowElement> getWorkflowOutputs, Collection<? extends WorkflowConnection> getWorkflowConnections) {

        // Passing true keeps default distributes, which collectDistributeLinks skips only when the
        // flag is false.
        return collectLinks(getWorkflowOutputs, getWorkflowConnections, true);
    }


    /**
     * Returns an immutable empty list when no distribute is present or the split fails, otherwise
     * the mutable sorted list from linksFromDecomposition.
     */
    private static List<DistributeUpstream> collectLinks(Collection<? extends WorkflowElement> elements, Collection<? extends WorkflowConnection> connections, boolean onlySoloDistributes) {

        // Compare class keys; no algorithms are instantiated.
        boolean distribute = hasDistributeElement(elements);
        if (!distribute) {
            return Collections.emptyList();
        }


        SplitWorkflowBuilder splitWorkflowBuilder = new SplitWorkflowBuilder(parametersAccessor, LogHandler.logOnly);
        SplitGraph splitResults;
        try {

            // A SplitException is not rethrown, so callers cannot tell a failed split from a
            // workflow without links except through the logged warning.
            splitResults = splitWorkflowBuilder.split(elements, connections);

        } catch (SplitException fail) {

            logger.warn("Failed to decompose workflow", fail);
            return Collections.emptyList();
        }


        List<DistributeUpstream> distributeUpstreams = linksFromDecomposition(splitResults, onlySoloDistributes);
        return distributeUpstreams;
    }


    /**
     * Usable directly when a SplitGraph already exists; it skips both the class-key check and the
     * split.
     */
    public static List<DistributeUpstream> linksFromDecomposition(SplitGraph splitGraph, boolean onlySoloDistributes) {

        List<DistributeUpstream> distributeUpstreams = new ArrayList<DistributeUpstream>();
        collectDistributeLinks(splitGraph, distributeUpstreams, onlySoloDistributes);


        // Orders by the execution number parsed from each distribute's unique id; Collections.sort
        // is stable, so links of the same distribute keep the order in which the walk found them.
        Collections.sort(distributeUpstreams, DistributeExecutionOrder.BY_EXECUTION_NUMBER);


        return distributeUpstreams;
    }


    /**
     * Scans only class keys and stops at the first distribute; an empty collection gives false.
     */
    private static boolean hasDistributeElement(Collection<? extends WorkflowElement> getWorkflowOutputs) {

        for (WorkflowElement     element : getWorkflowOutputs) {
            String  classKey = element.getClassKey();

            // Only the exact key workflow_control_distribute matches; the runtime distribute key
            // used by the inliner is a different string and is not counted here.
            boolean distribute = "workflow_control_distribute".equals(classKey);
            if (distribute) {
                return true;
            }
        }


        return false;
    }


    /**
     * Depth-first over the graph: each distribute among a body's output branches is walked
     * upstream from that body, then the body's nested graph is searched with the same flag;
     * non-body nodes are skipped.
     */
    private static void collectDistributeLinks(SplitGraph splitGraph, Collection<DistributeUpstream> distributeUpstreams, boolean onlySoloDistributes) {

        Collection<SplitGraph.Node2> nodes = splitGraph.getNodes();
        for (SplitGraph.Node2 node : nodes) {

            boolean     isBodyNode = node instanceof SplitGraph.BodyNode;
            if (!isBodyNode) {
                continue;
            }

            ControlWorkflowAsserts.assertDistributeByClosestIterate();


            // Look for distributes among the body's output branches.
            SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;

            Collection<SplitGraph.ElementBranch> outputBranches = bodyNode.getOutputBranches();
            for (SplitGraph.ElementBranch    elementBranch : outputBranches) {
                WorkflowElement     outputElement = elementBranch.getWorkflowElement();

                boolean     distribute = "workflow_control_distribute".equals(outputElement.getClassKey());
                if (!distribute) {
                    continue;
                }

                // Default distributes are only considered when the flag is set.
                if (!onlySoloDistributes && ControlActions.isDistributeDefault(outputElement)) {
                    continue;
                }


                // A fresh stack per distribute, so the nesting depth is measured from the
                // distribute's own body.
                walkDistributeBranches(splitGraph, bodyNode, outputElement, new Stack<SplitGraph.BodyNode>(), distributeUpstreams);
            }


            // The nested graph is searched against its own links only, so an upstream walk started
            // there never crosses into the parent graph.
            SplitGraph  childGraph = bodyNode.getGraph();
            collectDistributeLinks(childGraph, distributeUpstreams, onlySoloDistributes);
        }

    }


    /**
     * Walks back through the split structure, remembering the bodies passed on the way.
     */
    private static void walkDistributeBranches(SplitGraph splitGraph, SplitGraph.BodyNode currentNode, WorkflowElement distributeElement, Stack<SplitGraph.BodyNode> targetHierarchy, Collection<DistributeUpstream> distributeUpstreams) {


        // Upstream bodies are the sources of body-to-body links that target this node.
        Collection<SplitGraph.BodyNode> children = childrenOf(splitGraph, currentNode);
        if (children.size() > 0) {


            // Other bodies feed into this one, continue upstream.
            targetHierarchy.push(currentNode);
            for (SplitGraph.BodyNode child : children) {

                walkDistributeBranches(splitGraph, child, distributeElement, targetHierarchy, distributeUpstreams);
            }

            // Popping restores the stack for the caller's next sibling, so one branch's depth
            // never leaks into another.
            targetHierarchy.pop();

        } else {


            // Reached beginning of workflow.
            Collection<SplitGraph.ElementBranch> inputs;
            // A SplitResult reports the beginnings the workflow had before splitting; any other
            // body uses its input branches.
            if (currentNode instanceof SplitGraph.SplitResult) {

                SplitGraph.SplitResult    splitResult = (SplitGraph.SplitResult) currentNode;
                inputs = splitResult.getOriginalBeginnings();

            } else {

                inputs = currentNode.getInputBranches();
            }


            // Each iterate input adds one link, so a beginning reached along two upstream paths is
            // recorded twice; inputs that are not iterates add nothing.
            for (SplitGraph.ElementBranch elementBranch : inputs) {
                WorkflowElement input = elementBranch.getWorkflowElement();

                boolean     iterate = "workflow_control_iterate".equals(input.getClassKey());
                if (!iterate) {
                    continue;
                }


                IterateTarget   upstreamTarget = new IterateTarget(input);


                DistributeUpstream  distributeUpstream;
                // A non-empty stack means at least one body lies between the distribute and this
                // beginning; e.g. a distribute in body C fed by B, fed by start body A, stacks [C,
                // B] and yields a NestedDistributeUpstream.
                if (targetHierarchy.size() > 0) {

                    distributeUpstream = new DistributeUpstream.NestedDistributeUpstream(distributeElement, upstreamTarget);

                } else {

                    distributeUpstream = new DistributeUpstream(distributeElement, upstreamTarget);
                }

                distributeUpstreams.add(distributeUpstream);
            }
        }
    }


    /**
     * Returns the source node of every BodyToBodyLinkCopy whose target equals currentNode; other
     * link kinds are ignored, and an empty result marks a beginning.
     */
    private static Collection<SplitGraph.BodyNode> childrenOf(SplitGraph splitGraph, SplitGraph.BodyNode currentNode) {

        Collection<SplitGraph.Link>   allLinks = splitGraph.getLinks();
        Collection<SplitGraph.BodyNode>   children = new ArrayList<SplitGraph.BodyNode>();

        for (SplitGraph.Link link : allLinks) {

            boolean     bodyToBody = link instanceof SplitGraph.BodyToBodyLinkCopy;
            if (!bodyToBody) {
                continue;
            }


            SplitGraph.BodyToBodyLinkCopy   bodyToBodyLinkCopy = (SplitGraph.BodyToBodyLinkCopy) link;

            boolean     pointsHere = currentNode.equals(bodyToBodyLinkCopy.getTarget());
            if (!pointsHere) {
                continue;
            }


            SplitGraph.BodyNode parentNode = bodyToBodyLinkCopy.getSourceNode();
            children.add(parentNode);
        }

        return children;
    }


    private static class DistributeExecutionOrder implements Comparator<DistributeUpstream> {

        public static final Comparator<DistributeUpstream> BY_EXECUTION_NUMBER = new DistributeExecutionOrder();


        @Override
        public int compare(DistributeUpstream o1, DistributeUpstream o2) {

            int exeNo1 = executionNumber(o1);
            int exeNo2 = executionNumber(o2);

            // Integer.compare avoids the overflow that subtracting large or opposite-signed
            // numbers could cause.
            int comparison = Integer.compare(exeNo1, exeNo2);
            return comparison;
        }


        /**
         * Only the distribute element's unique id counts; the iterate target plays no part in the
         * order.
         */
        private int executionNumber(DistributeUpstream dprod) {

            WorkflowElement elem = dprod.getElement();
            String uniqueId = elem.getUniqueId();
            int executionNumber = WorkflowElementUniqueIdUtils.getExecutionNumber(uniqueId);
            return executionNumber;
        }
    }
}
