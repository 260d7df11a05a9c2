package com.zalvevio.api.clc.algorithms.sequencegraphs;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link SequenceGraph}, joined to other nodes by its incoming and outgoing edges. Its
 * id is -1 until the graph numbers its nodes.
 */
public class SequenceGraphNode {

    private int id = -1;
    private final List<AbstractSequenceGraphEdge> incomingEdges = new ArrayList<>();
    private final List<AbstractSequenceGraphEdge> outgoingEdges = new ArrayList<>();

    public int getId() {
        return id;
    }

    /**
     * Set by {@link SequenceGraph} when it numbers the nodes.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the edges ending at this node; the list is live, so a graph is built by adding to it.
     */
    public List<AbstractSequenceGraphEdge> getIncomingEdges() {
        return incomingEdges;
    }

    /**
     * @return the edges starting at this node; the list is live, so a graph is built by adding to it.
     */
    public List<AbstractSequenceGraphEdge> getOutgoingEdges() {
        return outgoingEdges;
    }
}
