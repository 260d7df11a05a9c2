package com.zalvevio.genomics.base.algo.localrealignment.graph;

/**
 * Edges within the graph.
 * 
 * In the following we refer to some 'source' node by which we mean the node the edge entertains. 
 * We refer to the 'target' node as the node the edge points to. 
 *
 */
public final class Edge 
{
    /**
     * The out-edges of a node form a singly linked list: the node's rootEdge is the head and
     * nextEdge links the rest.
     */
    private Node targetNode;
    private long coverage;
    private Edge nextEdge;
    private boolean isMain;
    private boolean isExtrinsic;
    private boolean isInsertion;
    private boolean isDeletion;
    
    
    /**
     * The target stays null until setTargetNode or reset supplies one.
     */
    Edge() {
        reset(null);
    }
    
    
    Edge(Node targetNode) {
        reset(targetNode);
    }
    
    
    /**
     * Clears coverage, the link and all flags, so an edge can be reused without keeping old state.
     */
    final void reset(Node targetNode) {
        this.targetNode = targetNode;
        coverage = 0;
        nextEdge = null;
        isMain = false;
        isExtrinsic = false;
        isInsertion = false;
        isDeletion = false;
    }

    
    /**
     * @return the node the edge points to, or null if none has been set.
     */
    public final Node getTargetNode() {
        return targetNode;
    }
    
    
    void setTargetNode(Node targetNode) {
        this.targetNode = targetNode;
    }
    
    
    /**
     * @return the coverage of the edge
     */
    public final long getCoverage() {
        return coverage;
    }
    
    
    final void setCoverage(long coverage) {
        this.coverage = coverage;
    }
    
    
    final void incrementCoverage() {
        ++coverage;
    }
    
    
    final void addCoverage(long delta) {
        coverage += delta;
    }
    
    
    /**
     * @return whether this edge is flagged as a main edge
     */
    public final boolean isMain() {
        return isMain;
    }
    
    
    final void setIsMain(boolean isMain) {
        this.isMain = isMain;
    }
    
    
    /**
     * @return whether this edge is flagged as extrinsic
     */
    public final boolean isExtrinsic() {
        return isExtrinsic;
    }
    
    
    final void setIsExtrinsic(boolean isExtrinsic) {
        this.isExtrinsic = isExtrinsic;
    }
    
    
    /**
     * @return whether this edge is flagged as an insertion edge
     */
    public final boolean isInsertion() {
        return isInsertion;
    }
    
    
    final void setIsInsertion(boolean isInsertion) {
        this.isInsertion = isInsertion;
    }
    
    
    /**
     * @return whether this edge is flagged as a deletion edge
     */
    public final boolean isDeletion() {
        return isDeletion;
    }
    
    
    final void setIsDeletion(boolean isDeletion) {
        this.isDeletion = isDeletion;
    }
    
    
    /**
     * @return whether the coverage of this edge is positive.
     */
    public final boolean isCovered() {
        return coverage > 0;
    }
    
    
    /**
     * @return the next edge pointing out of the source node, or null if this edge is the last
     * out-edge of the source node.
     */
    public final Edge getNextEdge() {
        return nextEdge;
    }
    
    
    /**
     * @return whether this edge has a next edge.
     */
    public final boolean hasNextEdge() {
        return nextEdge != null;
    }
    
    
    final void setNextEdge(Edge nextEdge) {
        this.nextEdge = nextEdge;
    }
 
    
    /**
     * newNextEdge takes over this edge's successor before it is linked in. Swapping the two
     * assignments would drop the rest of the list, and any former successor of newNextEdge is
     * lost.
     */
    final void insertNextEdge(Edge newNextEdge) {
        newNextEdge.nextEdge = nextEdge;
        nextEdge = newNextEdge;
    }
    
    
    
    
    /**
     * Equality depends only on the identity of the target node; coverage, flags and nextEdge are
     * ignored.
     */
    @Override public final boolean equals(Object o) {
        
        if (o == null || !(o instanceof Edge)) return false;
        if (this == o) return true;
        
        Edge e = (Edge)o;
        
        return targetNode == e.targetNode;
    }

    
    /**
     * Edges that are equal share the same target object and therefore the same hash, so the
     * contract with equals holds.
     */
    @Override public int hashCode() {
        
        final int prime = 31;
        int result = 1;
        result = prime * result + ((targetNode == null) ? 0 : targetNode.hashCode());
        
        return result;
    }
    
    
    /**
     * @param targetNode the node
     * @return whether the edge has the given node (by identity) as its target node.
     */
    public final boolean equals(Node targetNode) {
        // This overload is chosen only when the argument's static type is Node. An Object-typed
        // argument goes to equals(Object) instead.
        return this.targetNode == targetNode;
    }
    

}
