package com.zalvevio.api.clc.algorithms.sequencegraphs;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of {@link AbstractSequenceGraphEdge} objects constructed incrementally by using
 * {@link #addEdge} and {@link #addEdgeFirst}.
 * <br>The start node is the start of the first edge and the end node is the end of the last edge
 * (default = null).
 * <br>The probability is the product of the probabilities of the edges, computed when requested.
 */
public class SequenceGraphPath extends AbstractSequenceGraphEdge{
    
    /**
     * A null blueEdges marks both it and the inherited probability as stale. Every add clears it,
     * and the next getter recomputes both.
     */
    private List<AbstractSequenceGraphEdge> edges;
    private SequenceGraphEdgeBlue[] blueEdges = null;
    
    /**
     * Construct a path.
     */
    public SequenceGraphPath() {
        // Start and end stay null until the first edge is added. An empty path has probability 1.0
        // and no blue edges.
        super(null, null, 1.0);
        edges = new ArrayList<>();
    }
    
    public int getLength(){
        return edges.size();
    }
    
    public List<AbstractSequenceGraphEdge> getEdges(){
        // Returns the internal list; edits made through it do not clear the cached blue edges or
        // probability.
        return edges;
    }
    
    /**
     * Adds an edge at the beginning of the path.
     * 
     * <br> Updates: start, and end if not yet set.
     * @param edge The edge to add.
     */
    public void addEdgeFirst(AbstractSequenceGraphEdge edge){
        // Only the first edge added to an empty path sets end here. The edge is not checked to
        // connect to the current start.
        if (end == null) {
            end = edge.getEnd();
        } 
        start = edge.getStart();
        edges.add(0, edge);
        blueEdges = null;
    }
    
    /**
     * Adds an edge at the end of the path.
     * 
     * <br> Updates: end, and start if not yet set.
     * @param edge The edge to add.
     */
    public void addEdge(AbstractSequenceGraphEdge edge){
        if (start == null) {
            start = edge.getStart();
        }
        end = edge.getEnd();
        edges.add(edge);
        blueEdges = null;
    }
    
    private void setBlueEdgesAndProbability(){
        probability = 1.0;
        int blueCount = 0;
        for (AbstractSequenceGraphEdge edge: edges) {
            // E.g. edges with probabilities 0.5 and 0.8 give 0.4.
            probability *= edge.getProbability();
            if (edge instanceof SequenceGraphEdgeBlue){
                blueCount++;
            }
        }
        
        blueEdges = new SequenceGraphEdgeBlue[blueCount];
        int blueId=0;
        for (AbstractSequenceGraphEdge edge: edges) {
            if (edge instanceof SequenceGraphEdgeBlue){
                blueEdges[blueId] = (SequenceGraphEdgeBlue) edge;
                blueId++;
            }
        }
    }
    
    @Override
    public double getProbability() {
        if (blueEdges == null) setBlueEdgesAndProbability();
        return super.getProbability();
    }
    
    public SequenceGraphEdgeBlue[] getBlueEdges(){
        if (blueEdges == null) setBlueEdgesAndProbability();
        return blueEdges;
    }
}
