package com.zalvevio.genomics.base.algo.localrealignment.graph;

import com.zalvevio.genomics.base.algo.localrealignment.util.DnaAlphabetTools;

import java.util.Set;

/** 
 * Nodes within the graph.
 * 
 */
public final class Node implements Comparable<Node> 
{
	
	// ========================================= Variables ========================================= 
	
	
	/** The position on the canonical representation of the chromosome (amongst its main nodes). */
	private int mainPosition;
	/**
	 * This is 0 for a main node and greater than 0 for inserted nodes; isInsertion depends on it.
	 */
	private int insertionOffset;
	
	/** The symbol of the node. */
	private byte symbol;
	
	/**
	 * Raised by incrementPathsToNode once for each node found on a path to the destination.
	 */
	private long coverage;
	
	/** The next node in the chain-of-linked-list interpretation. */
	private Node nextNode;
	
	/** The pointer to a list of Edge objects. These represent the out-edges of this node. */
	private Edge rootEdge;
	
	/** Flags whether the node is a main node. */
	private boolean isMain;
	
	private boolean isExtrinsic;
	
	
	
	
	
	// ========================================= Node ========================================= 
	
	
	Node() {
		// A value of -1 in every field marks an unset node until reset is called.
		reset(-1, -1, (byte)-1, null);
	}
	
	
	Node(int mainPosition, int insertionOffset, byte symbol) {
		reset(mainPosition, insertionOffset, symbol, null);
	}
	
	
	final void reset(int mainPosition, int insertionOffset, byte symbol, Edge rootEdge) {
		
		this.mainPosition = mainPosition;
		this.insertionOffset = insertionOffset;
		this.symbol = symbol;
		
		coverage = 0;
		nextNode = null;
		this.rootEdge = rootEdge;
		isMain = false;
		isExtrinsic = false;
	}
		
	
	// ========================================= Node Attributes ========================================= 

	
	public final int getMainPosition() {
		return mainPosition;
	}
	
	
	
	
	/** The position relative to the insertion sitting in front of its preceding main node. 
	 * 0 means main node,  1 means first inserted node, 2 means second etc. */
	public final int getInsertionOffset() {
		return insertionOffset;
	}




	public final byte getSymbol() {
		return symbol;
	}
	
	
	
	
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
	
	
	
	
	
	public final boolean isMain() {
		return isMain;
	}
	
	
	final void setIsMain(boolean isMain) {
		this.isMain = isMain;
	}
	
	
	public final boolean isExtrinsic() {
		return isExtrinsic;
	}
	
	
	final void setIsExtrinsic(boolean isExtrinsic) {
		this.isExtrinsic = isExtrinsic;
	}
	
	
	public final boolean isInsertion() {
		// Main nodes have offset 0, so they never count as insertions.
		return insertionOffset > 0;
	}
	
	
	
	public final boolean isCovered() {
		return coverage > 0;
	}
	
	
	
	
	public final Node getNextNode() {
		return nextNode;
	}

	
	/** Follows the target of the root edge until a main node (or null) is reached. */
	public final Node getNextMainNode() {
		
		Node n = this;
		while (n != null && !n.isMain()) n = n.getRootEdge().getTargetNode();
		
		return n;
	}
	
	
	public final boolean hasNextNode() {
		return nextNode != null;
	}

	
	/** Sets the next node in the chain. */
	final void setNextNode(Node nextNode) {
		this.nextNode = nextNode;
	}
	
	
	/** Inserts newNextNode as the nextNode directly succeeding this node. */
	 final void insertNextNode(Node newNextNode) {
		newNextNode.nextNode = nextNode;
		nextNode = newNextNode;
	}
	 
	

	 
	public final Edge getRootEdge() {
		return rootEdge;
	}

	
	public final boolean hasRootEdge() {
		return rootEdge != null;
	}
	
	
	final void setRootEdge(Edge rootEdge) {
		this.rootEdge = rootEdge;
	}
	
	
	
	
	
	// ========================================= Node Functionality ========================================= 

	
	/** Increments coverage for all paths from this node to the destination node, if any. 
	 * Every node on such a path has its coverage incremented, as does every edge leading
	 * along such a path. Returns whether this node leads to the destination node. */
	public final boolean incrementPathsToNode(final Node destinationNode, Set<Node> onCourseNodes, Set<Node> offCourseNodes) {
		
		// Uses value equality, so an equal node object counts as the destination, and the
		// destination's own coverage is never raised. Nodes already in onCourseNodes return true
		// again, but their coverage is not raised twice.
		if (equals(destinationNode) || onCourseNodes.contains(this)) return true;
		// offCourseNodes caches dead ends, so shared subpaths are explored only once. A node past
		// the destination's main position, or with an insertion offset not below the
		// destination's, is pruned.
		if (offCourseNodes.contains(this) || destinationNode == null || 
				this.mainPosition > destinationNode.getMainPosition() ||
				this.insertionOffset >= destinationNode.getInsertionOffset()
		) return false;
		
		boolean destinationNodeFound = false;
				
		Edge edge = getRootEdge();
		if (edge == null) return false;
		// Only the first edge is skipped when its target is null; later edges must have a target.
		if (edge.getTargetNode() == null) edge = edge.getNextEdge();
		
		// Every out-edge is tried even after a hit, so all paths get their coverage raised, not
		// just the first.
		for (; edge != null; edge = edge.getNextEdge()) {
			
			Node targetNode = edge.getTargetNode();
			
			if (targetNode.incrementPathsToNode(destinationNode, onCourseNodes, offCourseNodes)) {
				// An edge into an already on-course node is still raised, so each edge on any path
				// is counted once per call.
				edge.incrementCoverage(); 
				destinationNodeFound = true;
			}
		}
		
		if (destinationNodeFound) { // all edges with path to destination have their coverage incremented, as well as their target node
			onCourseNodes.add(this);
			incrementCoverage();
		} else {
			offCourseNodes.add(this);
		}
		
		return destinationNodeFound;
	}
	
	
	
	
	
	
	// ========================================= Node standard interface ========================================= 
	
	
	
	
	@Override public final boolean equals(Object o) {
		
		if (o == null || !(o instanceof Node)) return false;
		if (this == o) return true;
		
		Node n = (Node)o;
		
		return 	this.mainPosition == n.mainPosition && 
				this.insertionOffset == n.insertionOffset &&
				this.symbol == n.symbol;
	}

	
	
	@Override public int hashCode() {
		
		final int prime = 31;
		int result = 1;

				// Uses the same three fields as equals, so equal nodes hash equally.
				result = prime * result + insertionOffset;
				result = prime * result + mainPosition;
				result = prime * result + symbol;
		
		return result;
	}
	
	
	public final boolean equalsIgnoreMainPosition(Node n) {
		return this.insertionOffset == n.insertionOffset && this.symbol == n.symbol;
	}
	
	
	public final boolean equalsIgnoreSymbol(Node n) {
		return this.mainPosition == n.mainPosition && this.insertionOffset == n.insertionOffset;
	}
	
	
	public final boolean equals(int mainPosition, int insertionOffset, byte symbol) {
		return 	this.mainPosition == mainPosition && 
				this.insertionOffset == insertionOffset &&
				this.symbol == symbol;
	}
	
	
	public final boolean equalsIgnoreMainPosition(int insertionOffset, byte symbol) {
		return this.insertionOffset == insertionOffset && this.symbol == symbol;
	}
	
	
	
	
	/**
	 * Consistent with equals: returns 0 only when position, offset and symbol all match. Symbols
	 * are bytes, so their difference cannot overflow.
	 */
	@Override public final int compareTo(Node n) {
	
		if (this == n) return 0;
		
		if (mainPosition != n.mainPosition) {
			return (mainPosition < n.mainPosition) ? -1 : 1;
		} else if (insertionOffset != n.insertionOffset) {
			return (insertionOffset < n.insertionOffset) ? -1 : 1;
		} else return symbol - n.symbol;
	}
	
	
	public final int compareToIgnoreMainPosition(Node n) {
		
		if (this == n) return 0;
		
		if (insertionOffset != n.insertionOffset) {
			return (insertionOffset < n.insertionOffset) ? -1 : 1;
		} else return symbol - n.symbol;
	}
	
	
	/** @return  0 if mainPosition, insertionOffset and symbol are all equal.
	 *          negative if the first differing of mainPosition, insertionOffset, symbol of this is lower than the given one
	 *          positive if it is higher */
	public final int compareTo(int mainPosition, int insertionOffset, byte symbol) {
	
		if (this.mainPosition != mainPosition) {
			return (this.mainPosition < mainPosition) ? -1 : 1;
		} else if (this.insertionOffset != insertionOffset) {
			return (this.insertionOffset < insertionOffset) ? -1 : 1;
		} else return this.symbol - symbol;
	}
	
	
	
	/** @return  0 if insertionOffset and symbol are equal.
	 *          negative if the first differing of insertionOffset, symbol of this is lower than the given one
	 *          positive if it is higher */
	public final int compareToIgnoreMainPosition(int insertionOffset, byte symbol) {
		if (this.insertionOffset != insertionOffset) {
			return (this.insertionOffset < insertionOffset) ? -1 : 1;
		} else return this.symbol - symbol;
	}
	
	
	
	
	/** Lists this node followed by the nodes chained after it via getNextNode(). */
	@Override public final String toString()
	{
		StringBuilder result = new StringBuilder();
		
		// A node with symbol -128 is printed as an end-of-chromosome node instead of by its
		// fields.
		if (symbol != -128) {
			result.append(String
				.format("Root Node: mainPos:%3d\tinsOff:%3d\tsym:%1s\tcov:%3d hasNext: %b hasRootEdge: %b\n",
				mainPosition + 1, 
				insertionOffset,
				DnaAlphabetTools.getSymbolAsChar(DnaAlphabetTools.adjustSymbol(symbol)),
				coverage,
				hasNextNode(),
				hasRootEdge())
			);
		} else {
			result.append("End Chromosome Node\n");
		}
		
		// The chain must end in null, since the loop follows it to the end.
		for (Node nextNode = getNextNode(); nextNode != null; nextNode = nextNode.getNextNode()) {
			result.append(String
			.format("\tmainPos:%3d\tinsOff:%3d\tsym:%1s\tcov:%3d hasNext: %b hasRootEdge: %b\n",
				nextNode.mainPosition + 1, 
				nextNode.insertionOffset, 
				DnaAlphabetTools.getSymbolAsChar(nextNode.symbol),
				nextNode.getCoverage(),
				nextNode.hasNextNode(),
				nextNode.hasRootEdge())
			);
		}
		
		return result.toString();
	}

	
}
