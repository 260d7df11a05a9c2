/*
 * Represents a graph node keyed by a main position, an insertion offset and a symbol byte,
 * carrying a coverage count plus seen and locked flags. Nodes link through next into singly linked
 * sibling chains, and a node may hold a root edge. equals, hashCode and compareTo all use the same
 * three-field key, ordering by main position, then insertion offset, then symbol, so sorted and
 * hashed lookups agree. The partial compare and match methods let callers test a key without
 * building a node.
 */
package com.zalvevio.genomics.base.algo;

public final class GraphNode implements Comparable<GraphNode> {

	// position code and symbol
	private int mainPos;
	private int insOff;
	private byte sym;

	// coverage
	private long cov;

	// chaining
	private GraphNode next;

	// structure related flags
	private GraphEdge rootEdge;  // edge going to root
	private boolean seen;

	// algorithmic flags
	private boolean locked;

	// constructors
	GraphNode() {
		// An empty node uses -1 for position, offset and symbol and has no root edge.
		reset(-1, -1, (byte) -1, null);
	}

	GraphNode(int position, int insertionOffset, byte symbol) {
		reset(position, insertionOffset, symbol, null);
	}

	// initialize/reinitialize
	final void reset(int position, int insertionOffset, byte symbol, GraphEdge edge) {
		// Coverage, link and flags are all cleared here, so a reused node starts with zero
		// coverage and no siblings; only the edge argument survives as the root edge.
		this.mainPos = position;
		this.insOff = insertionOffset;
		this.sym = symbol;
		this.cov = 0;
		this.next = null;
		this.rootEdge = edge;
		this.seen = false;
		this.locked = false;
	}

	// property info
	public final int getMainPos() {
		return mainPos;
	}

	public final int getInsOff() {
		return insOff;
	}

	public final byte getSym() {
		return sym;
	}

	public final long getCov() {
		return cov;
	}

	final void incrementCov() {
		cov = cov + 1;
	}

	public final boolean isSeen() {
		return seen;
	}

	final void setSeen(boolean setOff) {
		this.seen = setOff;
	}

	public final boolean isLocked() {
		return locked;
	}

	final void setLocked(boolean setOff) {
		this.locked = setOff;
	}

	public final boolean hasInsOff() {
		// Only positive offsets count, so both 0 and the -1 of an empty node report no offset.
		return (insOff > 0);
	}

	public final boolean hasCov() {
		return (cov > 0);
	}

	// chaining
	public final GraphNode getNext() {
		return next;
	}

	public final boolean hasNext() {
		return (next != null);
	}

	final void insertAfter(GraphNode prevNode) {
		// Same splice as the edge chain: the argument takes this node's old successor and then
		// becomes the successor.
		prevNode.next = this.next;
		this.next = prevNode;
	}

	// root
	public final GraphEdge getRootEdge() {
		return rootEdge;
	}

	public final boolean hasRootEdge() {
		return (rootEdge != null);
	}

	final void setRootEdge(GraphEdge edge) {
		this.rootEdge = edge;
	}

	// checks on values
	@Override
	public final boolean equals(Object other) {
		if (other == null || !(other instanceof GraphNode)) {
			return false;
		}
		return (this == other ||
				(this.mainPos == ((GraphNode) other).mainPos &&
						this.insOff == ((GraphNode) other).insOff &&
						this.sym == ((GraphNode) other).sym));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + insOff;
		result = prime * result + mainPos;
		result = prime * result + sym;
		return result;
	}

	public final boolean isSameInsOffAndSym(GraphNode node) {
		return (this.insOff == node.insOff &&
				this.sym == node.sym);
	}

	public final boolean isSameMainPosAndInsOff(GraphNode node) {
		return (this.mainPos == node.mainPos &&
				this.insOff == node.insOff);
	}

	public final boolean matches(int mainPos, int insOff, byte sym) {
		return (this.mainPos == mainPos &&
				this.insOff == insOff &&
				this.sym == sym);
	}

	public final boolean matchesInsOff(int insOff, byte sym) {
		return (this.insOff == insOff &&
				this.sym == sym);
	}

	// comparisons
	@Override
	public final int compareTo(GraphNode node) {
		if (this == node)
			return 0;
		if (this.mainPos != node.mainPos)
			return (this.mainPos < node.mainPos ? -1 : 1);
		if (this.insOff != node.insOff)
			return (this.insOff < node.insOff ? -1 : 1);
		// The symbol difference of two bytes always fits in an int, so it cannot overflow; for
		// example 3 against -2 gives 5.
		return (this.sym - node.sym);
	}

	public final int compareInsOffAndSym(GraphNode node) {
		if (this == node)
			return 0;
		if (this.insOff != node.insOff)
			return (this.insOff < node.insOff ? -1 : 1);
		return (this.sym - node.sym);
	}

	/**
	 * Orders exactly like compareTo, so a sorted sibling chain can be searched by key without
	 * building a probe node.
	 */
	public final int compareKey(int mainPos, int insOff, byte sym) {
		if (this.mainPos != mainPos)
			return (this.mainPos < mainPos ? -1 : 1);
		if (this.insOff != insOff)
			return (this.insOff < insOff ? -1 : 1);
		return (this.sym - sym);
	}

	public final int compareInsOff(int insOff, byte sym) {
		if (this.insOff != insOff)
			return (this.insOff < insOff ? -1 : 1);
		return (this.sym - sym);
	}

	// toString (for debugging)
	@Override
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		GraphNode node;

		// root node
		if (sym != -128) {
			// A symbol of -128 prints as an end-of-chromosome line instead; other symbols are
			// normalized before printing, and positions print one-based, so mainPos 0 shows as 1.
			buf.append(String.format("Root Node: mainPos:%3d\tinsOff:%3d\tsym:%1s\tcov:%3d hasNext: %b hasRootEdge: %b\n",
					mainPos + 1, insOff, DnaSymbols.toChar(DnaSymbols.normalize(sym)), cov, hasNext(), hasRootEdge()));
		} else {
			buf.append("End Chromosome Node\n");
		}

		// siblings
		node = getNext();
		// Walks the sibling chain after this node; siblings print their raw symbol without
		// normalizing.
		while (node != null) {
			buf.append(String.format("\tmainPos:%3d\tinsOff:%3d\tsym:%1s\tcov:%3d hasNext: %b hasRootEdge: %b\n",
					node.mainPos + 1, node.insOff, DnaSymbols.toChar(node.sym), node.cov, node.hasNext(), node.hasRootEdge()));
			node = node.getNext();
		}
		return buf.toString();
	}



}
