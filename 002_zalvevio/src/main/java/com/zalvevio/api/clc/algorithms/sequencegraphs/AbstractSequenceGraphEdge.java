package com.zalvevio.api.clc.algorithms.sequencegraphs;

/**
 * Used to represent a link between two {@link SequenceGraphNode} objects. It
 * can either be a
 * {@link SequenceGraphEdgeRed} or {@link SequenceGraphEdgeBlue} edge.
 * Fields are directly accessible (marked protected).
 */
public abstract class AbstractSequenceGraphEdge {

    protected SequenceGraphNode start, end;
    protected double probability;
    /**
     * -1 marks an edge with no id yet. SequenceGraph resets ids to -1 and treats -1 as "not
     * numbered" when it numbers edges.
     */
    protected int id = -1;
        
    /**
     * Construct an abstract edge.
     *
     * @param start Start node of the edge.
     * @param end End node of the edge.
     * @param probability Estimated probability of the edge.
     */
    public AbstractSequenceGraphEdge(SequenceGraphNode start, SequenceGraphNode end, double probability) {
        this.start = start;
        this.end = end;
        this.probability = probability;
    }

    public int getId() {
        return id;
    }

    /**
     * Set by {@link SequenceGraph} when it assigns edge ids.
     * @param id ID.
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * @return - start of the edge
     */
    public SequenceGraphNode getStart() {
        return start;
    }

    /**
     * @return - end of the edge
     */
    public SequenceGraphNode getEnd() {
        return end;
    }

    /**
     * @return - estimated probability of the edge
     */
    public double getProbability(){
        return probability;
    }

    /**
     * @return true if the edge is a cycle, that is, start and end node are the same.
     */
    public boolean isCycle(){
        // Compares by reference, so two distinct node objects never form a cycle. SequenceGraph
        // skips such self-loop edges when it walks nodes.
        return start == end;
    }
}
