package com.zalvevio.api.clc.algorithms.sequencegraphs;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodes and edges are found from start and numbered on the first call that needs them. After that,
 * nodes stays non-null, so this class does not recompute ids and later graph changes do not show
 * in the arrays.
 */
public class SequenceGraph {
    // always use ensureValidIds() to access nodes and edges, as the array is null until ids are set
    protected SequenceGraphNode[] nodes = null;
    protected AbstractSequenceGraphEdge[] edges = null;
    protected SequenceGraphNode start;
    protected SequenceGraphNode end;
    private int alphaSize;

    /**
     * Creates a graph object from a start node. All nodes and edges can be expected to
     * be accessible from the start node and the end node as stored in the class. Ids 
     * are calculated upon the first method using ids.
     * @param start - start node
     * @param end - end node
     * @param alphabetSize - number of allowed values for an edge. E.g. {A, T, G, C} has alphaSize = 4.
     */
    public SequenceGraph(SequenceGraphNode start, SequenceGraphNode end, int alphabetSize){
        this.start = start;
        this.end = end;
        this.alphaSize=alphabetSize;
    }
    
    public int getAlphaSize(){
        return alphaSize;
    }
    
    /**
     * @return Number of nodes.
     */
    public int getNodeCount() {
        ensureValidIds();
        return nodes.length;
    }

    /**
     * @param index Node index.
     * @return Node at the given position.
     */
    public SequenceGraphNode getNode(int index) {
        ensureValidIds();
        return nodes[index];
    }

    /**
     * @return Number of edges.
     */
    public int getEdgeCount() {
        ensureValidIds();
        return edges.length;
    }
    
    /**
     * @param index Edge index.
     * @return Edge at the given position.
     */
    public AbstractSequenceGraphEdge getEdge(int index) {
        ensureValidIds();
        return edges[index];
    }
    
    /**
     * Clearing must come first, because setNodeIdRecursion treats any id other than -1 as already
     * visited and would keep stale ids.
     */
    private void setIds() {
        // remove old ids
        clearNodeIdsRecursion(start);
        
        // set new ids
        nodes = new SequenceGraphNode[setNodeIdRecursion(start, 0)];
        // Walks forward from start only and relies on every node already having its id.
        fillNodeArray(start);
        setEdges();
    }

    /**
     * Edge ids follow node order, then each node's outgoing list order. E.g. outgoing counts 2, 1,
     * 0 give ids 0 and 1 to the first node's edges, id 2 to the second's, and an array of length
     * 3.
     */
    private void setEdges() {
        // reset edges
        for (int i=0; i<nodes.length; i++) {
            for (AbstractSequenceGraphEdge edge : nodes[i].getOutgoingEdges()) {
                edge.setId(-1);
            }
        }
        
        // set edge ids
        int id=0;
        for (int i=0; i<nodes.length; i++) {
            for (AbstractSequenceGraphEdge edge : nodes[i].getOutgoingEdges()) {
                // An edge listed more than once still gets only one id and one array slot.
                if (edge.getId() == -1) {
                    edge.setId(id);
                    id++;
                }
            }
        }
        
        // put edges in array
        edges = new AbstractSequenceGraphEdge[id];
        for (int i=0; i<nodes.length; i++) {
            for (AbstractSequenceGraphEdge edge : nodes[i].getOutgoingEdges()) {
                edges[edge.getId()] = edge;
            }
        }
    }
    
    /**
     * Stops at nodes already at -1 and skips self-loops, so the walk ends where ids are already
     * cleared.
     */
    private void clearNodeIdsRecursion(SequenceGraphNode node){
        if (node.getId() == -1){
            return;
        }
        node.setId(-1);
        for (AbstractSequenceGraphEdge e: node.getOutgoingEdges()) {
            if (!e.isCycle()){
                clearNodeIdsRecursion(e.getEnd());
            }
        }
    }
    
    /**
     * Numbers a node's predecessors, reached through incoming edges, before the node itself, then
     * continues to its successors. Returns the next free id.
     */
    private int setNodeIdRecursion(SequenceGraphNode node, int id) {
        // node visited
        if (node.getId() != -1) {
            return id;
        }
        
        // start from "top", set incoming edges
        for (AbstractSequenceGraphEdge e: node.getIncomingEdges()) {
            // Self-loops are skipped; following one from a node whose id is still -1 would call
            // this method on the same node without end.
            if (!e.isCycle() && e.getStart().getId() == -1) {
                // Numbering a predecessor also numbers its successors, which can include this
                // node; the re-check after the loop keeps it from getting a second id.
                id = setNodeIdRecursion(e.getStart(), id);
            }
        }
        
        // if just previously visited, return
        if (node.getId() != -1) return id;
        
        // set this node id
        node.setId(id);
        id++; //next id
        
        // set id of children
        for (AbstractSequenceGraphEdge e: node.getOutgoingEdges()) {
            if (!e.isCycle()) {
                id = setNodeIdRecursion(e.getEnd(), id);
            }
        }
        
        return id;
    }

    /**
     * Ids must already be set; a non-null slot doubles as the visited mark.
     */
    private void fillNodeArray (SequenceGraphNode node) {
        // already visited
        if (nodes[node.getId()] != null) {
            return;
        }
        
        // add current node
        nodes[node.getId()] = node;
        
        // fill up children's place in various arrays
        for (AbstractSequenceGraphEdge e : node.getOutgoingEdges()) {
            if (!e.isCycle()) {
                fillNodeArray(e.getEnd());
            }
        }
    }
    
    private void ensureValidIds(){
        if (!isValidIds()) {
            setIds();
        }
    }
    
    private boolean isValidIds(){
        return nodes != null;
    }
    
    /**
     * Returns a list of all paths that start and end on a blue edge.
     * @param nodeId Node Id.
     * @param maxLength Max length.
     * @return paths reaching maxLength back in the graph.
     */
    public SequenceGraphPath[] getIncomingPathsStartingAndEndingOnBlueEdge(int nodeId, final int maxLength){
        // Returns no paths for maxLength <= 0. Each path holds exactly maxLength blue edges, its
        // first and last edges are blue, and at most one red edge lies between them.
        return getIncomingPathsRecursion(getNode(nodeId), maxLength, false, false).toArray(new SequenceGraphPath[0]);
    }

    
    /**
     * Returns a list of all paths that start and end on a blue edge.
     * The first node is the starting point of the sequence, just before any blue edges.
     * meant only for internal use of the getIncomingPathsStartingAndEndingOnBlueEdge method.
     */
    private List<SequenceGraphPath> getIncomingPathsRecursion(SequenceGraphNode node, final int maxLength, boolean allowNonBlue, boolean allowNoBlue){
        // The flags are named the other way round from the outgoing version. Here allowNonBlue
        // admits non-blue edges, and allowNoBlue lets the search run when maxLength is not
        // positive.
        List<SequenceGraphPath> result = new ArrayList<>();
        if (maxLength > 0 || allowNoBlue) {
            for (AbstractSequenceGraphEdge edge: node.getIncomingEdges()) {
                int newMax = maxLength;
                if (edge instanceof SequenceGraphEdgeBlue) {
                    newMax -= 1;
                } else {
                    if (!allowNonBlue) {
                        continue;
                    }
                }
                // A path is emitted only when a blue edge brings the count to exactly 0. The
                // recursive call with 0 then returns nothing, so no path exceeds maxLength blue
                // edges. E.g. with maxLength 2, [blue, red, blue] qualifies but [red, blue, blue]
                // does not.
                if (newMax == 0) {
                    SequenceGraphPath path = new SequenceGraphPath();
                    path.addEdge(edge);
                    result.add(path);
                }
                List<SequenceGraphPath> pre;
                if (newMax == maxLength) {
                    // non-blue edge: only blue edges may precede it
                    pre = getIncomingPathsIncludingOnlyBlueEdges(edge.getStart(), maxLength);
                } else {
                    // blue edge: preceding edges may still include non-blue ones
                    pre = getIncomingPathsRecursion(edge.getStart(), newMax, true, false);
                }
                for (SequenceGraphPath path: pre){
                    // Paths are built backwards; appending keeps each path ordered from its
                    // earliest edge to the edge entering node.
                    path.addEdge(edge);
                    result.add(path);
                }
            }
        }
        return result;
    }

    
    /**
     * Returns a list of all paths that contain at most one red edge.
     * @param nodeId Node id of the End of the incoming paths.
     * @param maxLength Maximum length. Red edges do not add to this.
     * @return paths reaching maxLength back in the graph. 
     */
    public SequenceGraphPath[] getIncomingPathsIncludingAtMostOneRedEdge(int nodeId, final int maxLength){
        // maxLength counts blue edges only.
        return getIncomingPathsRecursionIncludingAtMostOneRed(getNode(nodeId), maxLength).toArray(new SequenceGraphPath[0]);
 
    }
    
    /**
     * Returns a list of all paths that contain at most one red edge.
     * Used by getIncomingPathsIncludingAtMostOneRedEdge() and getIncomingCyclePaths().
     */
    public List<SequenceGraphPath> getIncomingPathsRecursionIncludingAtMostOneRed(SequenceGraphNode node, final int maxLength){
        // Each path holds exactly maxLength blue edges and at most one non-blue edge. Unlike the
        // blue-ended variant, the earliest edge may be non-blue. E.g. maxLength 0 yields each
        // non-blue incoming edge of node on its own.
        List<SequenceGraphPath> result = new ArrayList<>();
        // Allows 0 so one non-blue edge can still be taken once the blue count is used up; a blue
        // edge then gives -1 and yields nothing.
        if (maxLength >= 0) {
            for (AbstractSequenceGraphEdge edge: node.getIncomingEdges()) {
                int newMax = maxLength;
                if (edge instanceof SequenceGraphEdgeBlue) {
                    newMax -= 1;
                }
                if (newMax == 0)  {
                    SequenceGraphPath path = new SequenceGraphPath();
                    path.addEdge(edge);
                    result.add(path);
                }
                List<SequenceGraphPath> pre;
                if (newMax == maxLength) {
                    // After a non-blue edge only blue-only paths may precede it, so no further red
                    // edge can join.
                    pre = getIncomingPathsIncludingOnlyBlueEdges(edge.getStart(), maxLength);
                } else {
                    pre = getIncomingPathsRecursionIncludingAtMostOneRed(edge.getStart(), newMax);
                }
                for (SequenceGraphPath path: pre) {
                    path.addEdge(edge);
                    result.add(path);
                }
            }
        }   
        return result;
    }
    
    
     /**
     * Returns a list of all paths that contain no red edges.
     * @param nodeId Node Id.
     * @param maxLength Length.
     * @return paths reaching maxLength back in the graph.
     */
    public SequenceGraphPath[] getIncomingPathsIncludingOnlyBlueEdges(int nodeId, final int maxLength){
        return getIncomingPathsIncludingOnlyBlueEdges(getNode(nodeId), maxLength).toArray(new SequenceGraphPath[0]);
    }
    
    /**
     * Returns a list of all paths that contain no red edges.
     */
    public List<SequenceGraphPath> getIncomingPathsIncludingOnlyBlueEdges(SequenceGraphNode node, final int maxLength){
        List<SequenceGraphPath> result = new ArrayList<>();
        // Red edges are skipped, while other non-blue edges pass without using up the count.
        // Returns no paths for maxLength <= 0; every path holds exactly maxLength blue edges and
        // starts with a blue edge.
        if (maxLength > 0) {
            for (AbstractSequenceGraphEdge edge: node.getIncomingEdges()) {
                int newMax = maxLength;
                if (edge instanceof SequenceGraphEdgeBlue) {
                    newMax -= 1;
                } else if (edge instanceof SequenceGraphEdgeRed) {
                    continue;
                }
                if (newMax == 0)  {
                    SequenceGraphPath path = new SequenceGraphPath();
                    path.addEdge(edge);
                    result.add(path);
                }
                for (SequenceGraphPath path: getIncomingPathsIncludingOnlyBlueEdges(edge.getStart(), newMax)){
                    path.addEdge(edge);
                    result.add(path);
                }
            }
        }   
        return result;
    }

    /**
     * Returns a list of all paths that contain at most one red edges.
     * @param nodeId Node Id right of last edge.
     * @param maxLength Max path length (red edges do not contribute).
     * @return paths extending maxLength from the node.
     */
    public SequenceGraphPath[] getOutgoingPathsIncludingAtMostOneRedEdge(int nodeId, final int maxLength) {
        return getOutgoingPathsRecursionIncludingAtMostOneRedEdge(getNode(nodeId), maxLength).toArray(new SequenceGraphPath[0]);
    }
    
    /**
     * Returns a list of all paths that contain at most one red edges.
     * Meant only for internal use in getOutgoingPathsIncludingAtMostOneRedEdge().
     */
    private List<SequenceGraphPath> getOutgoingPathsRecursionIncludingAtMostOneRedEdge(SequenceGraphNode node, final int maxLength) {
        // Built forwards: the rest of each path comes from edge's end, and edge is put in front
        // with addEdgeFirst. The last edge may be non-blue, e.g. maxLength 0 yields each non-blue
        // outgoing edge alone.
        List<SequenceGraphPath> result = new ArrayList<>();
        if (maxLength >= 0) {
            for (AbstractSequenceGraphEdge edge: node.getOutgoingEdges()) {
                int newMax = maxLength;
                if (edge instanceof SequenceGraphEdgeBlue) {
                    newMax -= 1;
                }
                
                if (newMax == 0) {
                    SequenceGraphPath path = new SequenceGraphPath();
                    path.addEdge(edge);
                    result.add(path);
                }
                List<SequenceGraphPath> post;
                if (newMax == maxLength) {
                    post = getOutgoingPathsIncludingOnlyBlueEdges(edge.getEnd(), newMax);
                } else {
                    post = getOutgoingPathsRecursionIncludingAtMostOneRedEdge(edge.getEnd(), newMax);
                }
                for (SequenceGraphPath path: post){
                    path.addEdgeFirst(edge);
                    result.add(path);
                }
            }
        }
        return result;
    }
    
    
    /**
     * Returns a list of all paths that start and end on a blue edge.
     * Does not include path of zero length.
     * @param nodeId Node id where the paths start.
     * @param maxLength Max number of blue edges from the start edge
     * @return array of paths
     */
    public SequenceGraphPath[] getOutgoingPathsStartingAndEndingOnBlueEdge(int nodeId, final int maxLength){
        // Returns no paths for maxLength <= 0. Each path holds exactly maxLength blue edges,
        // starts and ends on blue, and has at most one red edge.
        return getOutgoingPathsRecursion(getNode(nodeId), maxLength, false, false).toArray(new SequenceGraphPath[0]);
    }
    
    /**
     * meant only for use in getOutgoingPathStartingAndEndingOnBlueEdge()
     * @param node Node.
     * @param maxLength Max path length.
     * @param allowNonBlue Continue even when maxLength is not positive.
     * @param allowNoBlue Allow edges that are not blue.
     * @return paths starting at first edge and ending on blue outgoing.
     */
    private List<SequenceGraphPath> getOutgoingPathsRecursion(SequenceGraphNode node, final int maxLength, boolean allowNonBlue, boolean allowNoBlue){
        // Here allowNonBlue lets the search run when maxLength is not positive and allowNoBlue
        // admits non-blue edges. The recursive call passes (false, true), so non-blue edges are
        // allowed after the first blue edge, but the search stops at a count of 0 and the last
        // edge is blue.
        List<SequenceGraphPath> result = new ArrayList<>();
        if (maxLength > 0 || allowNonBlue) {
            for (AbstractSequenceGraphEdge edge: node.getOutgoingEdges()) {
                int newMax = maxLength;
                if (edge instanceof SequenceGraphEdgeBlue) {
                    newMax -= 1;
                } else {
                    if (!allowNoBlue) {
                        continue;
                    }
                }
                
                if (newMax == 0)  {
                    SequenceGraphPath path = new SequenceGraphPath();
                    path.addEdge(edge);
                    result.add(path);
                }
                List<SequenceGraphPath> post;
                if (newMax == maxLength) {
                    post = getOutgoingPathsIncludingOnlyBlueEdges(edge.getEnd(), maxLength);
                } else {
                    post = getOutgoingPathsRecursion(edge.getEnd(), newMax, false, true);
                }
                for (SequenceGraphPath path: post){
                    path.addEdgeFirst(edge);
                    result.add(path);
                }
            }
        }
        return result;
    }
    
    /**
     * Meant only for internal use.
     * @param node Node.
     * @param maxLength Length.
     * @return paths of blue edges extending forward from the node.
     */
    private List<SequenceGraphPath> getOutgoingPathsIncludingOnlyBlueEdges(SequenceGraphNode node, final int maxLength){
        List<SequenceGraphPath> result = new ArrayList<>();
        // Mirrors the incoming blue-only search: red edges are skipped and each path ends on the
        // blue edge that brings the count to 0.
        if (maxLength > 0) {
            for (AbstractSequenceGraphEdge edge: node.getOutgoingEdges()) {
                int newMax = maxLength;
                if (edge instanceof SequenceGraphEdgeBlue) {
                    newMax -= 1;
                } else if (edge instanceof SequenceGraphEdgeRed) {
                    continue;
                }
                if (newMax == 0) {
                    SequenceGraphPath path = new SequenceGraphPath();
                    path.addEdge(edge);
                    result.add(path);
                }
                for (SequenceGraphPath path: getOutgoingPathsIncludingOnlyBlueEdges(edge.getEnd(), newMax)){
                    path.addEdgeFirst(edge);
                    result.add(path);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the paths that constitute a cycle. 
     * @param nodeId Node id.
     * @param pathLength Maximum length of the cycle
     * @return incoming paths with at most one red edge whose start and end nodes are the same.
     */
    public SequenceGraphPath[] getIncomingCyclePaths(int nodeId, final int pathLength) {
        // pathLength counts blue edges. Only paths whose first edge starts where the last edge
        // ends are kept.
        List<SequenceGraphPath> cycleList = getIncomingPathsRecursionIncludingAtMostOneRed(
                getNode(nodeId), pathLength);
        SequenceGraphPath[] paths = cycleList.toArray(new SequenceGraphPath[0]);
        
        cycleList = new ArrayList<>();
        for (int i=0; i<paths.length; i++){
            if (paths[i].isCycle()){
                cycleList.add(paths[i]);
            }
        }
        return cycleList.toArray(new SequenceGraphPath[0]);
    }
}
