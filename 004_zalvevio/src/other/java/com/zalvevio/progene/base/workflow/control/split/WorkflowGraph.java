/*
 * Builds a directed graph over workflow elements and connections and answers reachability and
 * control-role questions about it. fromWorkflow feeds inputs, inner elements and outputs, in that
 * order, into fromElements. That method wraps each element in a Node2 and turns each connection
 * into an Edge, which connect registers on both of its nodes. Node2 answers direct and transitive
 * upstream or downstream queries by following these edges and caches the transitive results, so
 * all edges must be added before those queries are first made. mergeFrom copies edges from another
 * graph onto the nodes of this one that wrap the same elements.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.progene.base.workflow.control.ControlActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.slf4j.Logger;

public class WorkflowGraph implements Iterable<WorkflowGraph.Node2>
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, WorkflowGraph.class);

    /**
     * Node order is insertion order; iteration, getBeginNodes, getInputNodes and findNode all
     * follow it.
     */
    private final Collection<Node2> nodes;

    public WorkflowGraph()
    {
        nodes = new ArrayList<>();
    }

    public void addNode(Node2 n)
    {
        nodes.add(n);
    }

    public Collection<Node2> getNodes()
    {
        return nodes;
    }

    /**
     * Collects edges from the source side only, so each edge appears once for each time its source
     * node was added.
     */
    public Collection<Edge> getAllConnections()
    {
        Collection<Edge> all = new ArrayList<>();
        for (WorkflowGraph.Node2 n : nodes)
        {
            all.addAll(n.getOutgoingEdges());
        }
        return all;
    }

    @Override
    public Iterator<Node2> iterator()
    {
        return nodes.iterator();
    }

    public Collection<Node2> getBeginNodes()
    {
        Collection<Node2> out = new ArrayList<>();
        for (Node2 n : nodes)
        {
            if (n.isBeginControl())
            {
                out.add(n);
            }
        }
        return out;
    }

    public Collection<Node2> getInputNodes()
    {
        Collection<Node2> out = new ArrayList<>();
        for (Node2 n : nodes)
        {
            if (n.isInput())
            {
                out.add(n);
            }
        }
        return out;
    }

    /**
     * Matches by equality of the wrapped element, not node identity, so a node from another graph
     * finds its counterpart here; returns the first match or null.
     */
    public Node2 findNode(Node2 node)
    {
        for (Node2 n : this)
        {
            if (n.getElement().equals(node.getElement()))
            {
                return n;
            }
        }
        return null;
    }

    /**
     * Adds no nodes, and skips edges whose source or target element has no node here. Nothing
     * checks for existing edges, so merging the same graph twice connects each pair twice.
     */
    public void mergeFrom(WorkflowGraph wf)
    {
        for (Node2 n : wf)
        {
            for (Edge e : n.getOutgoingEdges())
            {
                Node2 source = findNode(n);
                Node2 target = e.getTarget();
                Node2 targetOut = findNode(target);
                if (source != null && targetOut != null)
                {
                    // Reuses the original WorkflowConnection, so the copied edge reports the same
                    // class keys.
                    connect(source, targetOut, e.getConnection());
                }
            }
        }
    }

    /**
     * Registers one edge object on both ends, so the upstream and downstream views stay
     * consistent.
     */
    public void connect(Node2 source, Node2 target, WorkflowConnection connection)
    {
        Edge edge = new Edge(source, target, connection);
        source.addOutgoing(edge);
        target.addIncoming(edge);
    }

    public static WorkflowGraph fromWorkflow(Workflow workflow, AlgoParametersAccessor parameters)
    {
        // Inputs, elements and outputs are concatenated in that order, which becomes the node
        // order.
        return fromElements(
                CreateList.asConcatenationOf(
                        workflow.getWorkflowInputs(),
                        workflow.getWorkflowElements(),
                        workflow.getWorkflowOutputs()
                ),
                workflow.getWorkflowConnections(),
                parameters
        );
    }

    public static WorkflowGraph fromElements(Collection<? extends WorkflowElement> elements,
            Collection<? extends WorkflowConnection> connections,
            AlgoParametersAccessor parameters)
    {
        // LinkedHashMap keeps the first insertion position; an element given twice keeps one
        // entry, mapped to the node made last, so equal elements share one node.
        Map<WorkflowElement, Node2> elementToNode = new LinkedHashMap<>();
        for (WorkflowElement e : elements)
        {
            elementToNode.put(e, new Node2(e, parameters));
        }

        WorkflowGraph out = new WorkflowGraph();

        for (Node2 n : elementToNode.values())
        {
            out.addNode(n);
        }

        for (WorkflowConnection connection : connections)
        {
            WorkflowElement fromElem = connection.getSource();
            WorkflowElement toElem = connection.getTarget();
            Node2 fromNode = elementToNode.get(fromElem);
            // Connections whose endpoints are not among the given elements are logged as warnings
            // and dropped, and the build continues.
            if (fromNode == null)
            {
                LOGGER.warn("Failed to find source node corresponding to " + fromElem);
                continue;
            }
            Node2 toNode = elementToNode.get(toElem);
            if (toNode == null)
            {
                LOGGER.warn("Failed to find target node corresponding to " + toElem);
                continue;
            }
            out.connect(fromNode, toNode, connection);
        }

        return out;
    }

    public static class Node2
    {
        private final WorkflowElement element;
        private final Collection<Edge> incoming;
        private final Collection<Edge> outgoing;
        private final AlgoParametersAccessor parameters;
        /**
         * Filled on the first call to getAllDownstream or getAllUpstream and never cleared, so
         * edges added afterwards are not reflected.
         */
        private Collection<Node2> downstreamCache;
        private Collection<Node2> upstreamCache;

        public Node2(WorkflowElement element, AlgoParametersAccessor parameters)
        {
            this.incoming = new ArrayList<>();
            this.outgoing = new ArrayList<>();
            this.element = element;
            this.parameters = parameters;
        }

        public WorkflowElement getElement()
        {
            return element;
        }

        public void addIncoming(Edge edge)
        {
            incoming.add(edge);
        }

        public void addOutgoing(Edge edge)
        {
            outgoing.add(edge);
        }

        public Collection<Edge> getIncomingEdges()
        {
            return this.incoming;
        }

        public Collection<Edge> getOutgoingEdges()
        {
            return this.outgoing;
        }

        /**
         * Delegates to ControlActions.isExternallySetMetadata; the result does not involve
         * BeginControl.
         */
        public boolean isIterateControl()
        {
            return ControlActions.isExternallySetMetadata(element);
        }

        /**
         * Decided by ControlActions.isInput, whereas isInput below reads the element's own flag;
         * getBeginNodes relies on this method.
         */
        public boolean isBeginControl()
        {
            return ControlActions.isInput(element);
        }

        public boolean isInput()
        {
            ControlWorkflowAsserts.assertImportMarkedAsInput();
            return element.isInput();
        }

        public boolean isEndControl()
        {
            return ControlActions.isOutput(element);
        }

        /**
         * True when the element's class key matches a BeginControl constant; check this before
         * calling isPreserving.
         */
        public boolean isIterateBegin()
        {
            return BeginControl.find(element) != null;
        }

        /**
         * BeginControl.require throws IllegalArgumentException for elements that are not
         * begin-controls.
         */
        public boolean isPreserving()
        {
            return BeginControl.require(element).isPreserving();
        }

        /**
         * Looks up an EndControlType from the element and parameters and reports whether one was
         * found.
         */
        public boolean hasInjectedBegin()
        {
            return EndControlType.fromElement(element, parameters) != null;
        }

        public boolean isPreservingInjected()
        {
            return EndControlType.requireFromElement(element, parameters).isDistributing();
        }

        public Collection<Node2> getDirectDownstream()
        {
            // LinkedHashSet collapses parallel edges to the same target and keeps edge order.
            Collection<Node2> out = new LinkedHashSet<>();
            for (Edge e : outgoing)
            {
                out.add(e.getTarget());
            }
            return out;
        }

        /**
         * Recurses over outgoing edges and needs an acyclic graph: on a cycle the recursion never
         * reaches a filled cache and ends in StackOverflowError. For a diamond A->B, A->C, B->D,
         * C->D, node A yields B, D, C. Each target is followed by its own downstream set, and the
         * repeated D is dropped.
         */
        public Collection<Node2> getAllDownstream()
        {
            if (downstreamCache == null)
            {
                Collection<Node2> out = new LinkedHashSet<>();
                for (Edge c : outgoing)
                {
                    Node2 n = c.getTarget();
                    out.add(n);
                    out.addAll(n.getAllDownstream());
                }
                downstreamCache = out;
            }
            return downstreamCache;
        }

        public Collection<Node2> getDirectUpstream()
        {
            Collection<Node2> out = new LinkedHashSet<>();
            for (Edge e : incoming)
            {
                out.add(e.getSource());
            }
            return out;
        }

        /**
         * Mirror of getAllDownstream over incoming edges, with the same caching and acyclic
         * precondition.
         */
        public Collection<Node2> getAllUpstream()
        {
            if (upstreamCache == null)
            {
                Collection<Node2> out = new LinkedHashSet<>();
                for (Edge c : incoming)
                {
                    Node2 n = c.getSource();
                    out.add(n);
                    out.addAll(n.getAllUpstream());
                }
                upstreamCache = out;
            }
            return upstreamCache;
        }

        public String getName()
        {
            return element.getName();
        }

        /**
         * Compares by element equality, the same test findNode uses.
         */
        public boolean wrapsElement(WorkflowElement e)
        {
            return element.equals(e);
        }

        @Override
        public String toString()
        {
            return element.getName();
        }
    }

    public static class Edge
    {
        private final Node2 source, target;
        private final WorkflowConnection connection;

        public Edge(Node2 source, Node2 target, WorkflowConnection connection)
        {
            this.source = source;
            this.target = target;
            this.connection = connection;
        }

        public Node2 getSource()
        {
            return source;
        }

        public Node2 getTarget()
        {
            return target;
        }

        public WorkflowConnection getConnection()
        {
            return connection;
        }

        /**
         * Class key of the connection's output handler, or null when it has none; getInputClassKey
         * does the same for the input side.
         */
        public String getOutputClassKey()
        {
            ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();
            WorkflowHandler e = connection.getOutputReference();
            return e != null ? e.getClassKey() : null;
        }

        public String getInputClassKey()
        {
            ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
            WorkflowHandler e = connection.getInputReference();
            return e != null ? e.getClassKey() : null;
        }

        @Override
        public String toString()
        {
            return source.toString() + " -> " + target.toString();
        }
    }
}
