/*
 * Represents one edge of a linked graph: it points to a target GraphNode, keeps a count, and links
 * to a following edge so that edges form a singly linked chain. Four boolean flags hold per-edge
 * marks for graph algorithms. reset clears the count, the link and all flags, so an edge object
 * can be reused for another target. Equality and hashing depend only on the target node, so two
 * edges to the same node are equal whatever their counts or flags.
 */
package com.zalvevio.genomics.base.algo;

public final class GraphEdge {

	// node related to edge
	private GraphNode node;

	// read related properties
	private long count;

	// chaining
	private GraphEdge next;

	// algorithmic flags
	private boolean forward;
	private boolean reversed;
	private boolean marked;
	private boolean closed;

	// constructors
	GraphEdge() {
		reset(null);
	}

	GraphEdge(GraphNode nodeTo) {
		reset(nodeTo);
	}

	// initialization/reinitialization
	final void reset(GraphNode nodeTo) {
		this.node = nodeTo;
		this.count = 0;
		this.next = null;
		this.forward = false;
		this.reversed = false;
		this.marked = false;
		this.closed = false;
	}

	// edge info access
	public final GraphNode getNode() {
		return node;
	}

	void setNode(GraphNode node){
		this.node = node;
	}

	public final long getCount() {
		return count;
	}

	final void incrementCount() {
		count = count + 1;
	}

	public final boolean isForward() {
		return forward;
	}

	final void setForward(boolean setOff) {
		this.forward = setOff;
	}

	public final boolean isReversed() {
		return reversed;
	}

	final void setReversed(boolean setOff) {
		this.reversed = setOff;
	}

	public final boolean isMarked() {
		return marked;
	}

	final void setMarked(boolean setOff) {
		this.marked = setOff;
	}

	public final boolean isClosed() {
		return closed;
	}

	final void setClosed(boolean setOff) {
		this.closed = setOff;
	}

	public final boolean hasCount() {
		return (count > 0);
	}

	// chaining
	public final GraphEdge getNext() {
		return next;
	}

	public final boolean hasNext() {
		return (next != null);
	}

	final void setNext(GraphEdge next) {
		this.next = next;
	}

	final void insertAfter(GraphEdge prevEdge) {
		// Splices the argument into the chain right after this edge: it first takes over this
		// edge's old successor, and any chain it had before is dropped.
		prevEdge.next = this.next;
		this.next = prevEdge;
	}

	// accessor functions
	public final boolean holdsNode(GraphNode node) {
		return this.node == node;
	}

	@Override
	public final boolean equals(Object other) {
		if (other == null || !(other instanceof GraphEdge)) {
			return false;
		}
		// Nodes are compared by reference here, not with GraphNode.equals.
		return (this == other || this.node == ((GraphEdge) other).node);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((node == null) ? 0 : node.hashCode());
		return result;
	}

}
