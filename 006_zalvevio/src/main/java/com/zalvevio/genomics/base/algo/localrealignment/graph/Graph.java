package com.zalvevio.genomics.base.algo.localrealignment.graph;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.genomics.base.algo.localrealignment.util.DnaAlphabetTools;
import com.zalvevio.genomics.base.algo.localrealignment.util.Match;
import com.zalvevio.genomics.base.algo.localrealignment.util.Util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

// the Graph
//
// Variants are classified as 'intrinsic' (from the matches added to the graph) or 'extrinsic' (added from a
// VariantTrack). hasExtrinsicVariant and isSpannedByExtrinsicVariant query the extrinsic ones.
public final class Graph {
	private final BulkByteIterator mainSymbolIterator;
	private final int mainLength;
	private final boolean isMainCircular;
	private final String mainName;
	private final int maxExtrinsicVariantLength;
	private final boolean isRoiKnown;
	/**
	 * Always a power of two and at least the window length.
	 */
	private int capacity;
	private int capacityMinusOne;
	
	private BitSet coveredByDeletion; // computed in precomputePaths

	/**
	 * Per-position data, indexed by getMainOffset(position), valid only for positions in
	 * [mainStart, mainEnd).
	 */
	private byte[] mainSymbols;
	private Node[] mainNodes;
	private long[] totalCoverages;
	private int[] maxInsertionOffsets;
	private int[] maxIncomingEdgeLengths;
	private int[] maxOutgoingEdgeLengths;
	private boolean[] isSpannedByExtrinsicVariant;
	private boolean[] isRealigned;
	private boolean[] isRoi;

	private List<Node> partialInsertionStartNodes; // a list of Nodes marking partial insertions in to the graph

	private int mainStart;
	private int mainEnd; // = mainStart + length;

	/**
	 * Constructor.
	 * 
	 * @param minCapacity
	 *            the minimum capacity in base pairs, rounded up to a power of 2
	 */
	public Graph(int minCapacity, int maxExtrinsicVariantLength, SymbolSource mainSequence, boolean isRoiKnown) {
		this.mainSymbolIterator = mainSequence.getSymbolIterator();
		
		this.mainLength = mainSequence.getLength();
		this.isMainCircular = !mainSequence.isLinear();
		this.mainName = mainSequence.getName();
		
		this.maxExtrinsicVariantLength = maxExtrinsicVariantLength;
		this.isRoiKnown = isRoiKnown;
		
		// ensure that capacity is a power of 2
		int _capacity = 1;
		while (_capacity < minCapacity) {
			_capacity *= 2;
		}
		this.capacity = _capacity;
		this.capacityMinusOne = _capacity - 1;

		this.mainSymbols = new byte[_capacity];
		this.mainNodes = new Node[_capacity];
		this.totalCoverages = new long[_capacity];
		this.maxInsertionOffsets = new int[_capacity];
		this.maxIncomingEdgeLengths = new int[_capacity];
		this.maxOutgoingEdgeLengths = new int[_capacity];
		this.isSpannedByExtrinsicVariant = new boolean[_capacity];
		this.isRealigned = new boolean[_capacity];
		this.isRoi = new boolean[_capacity];

		// create an empty List of partial insertion start nodes
		this.partialInsertionStartNodes = new ArrayList<Node>();

		// initialize
		for (int mainPosition = 0; mainPosition < _capacity; ++mainPosition) {
			Node mainNode = new Node();
			mainNodes[getMainOffset(mainPosition)] = mainNode;
		}

		// initialize edges
		for (int mainPosition = 0; mainPosition < _capacity; ++mainPosition) {
			Edge mainEdge = new Edge();
			// The edge at the last slot targets slot 0, so the main nodes form a closed ring;
			// setMainStart cuts it at the window boundaries.
			mainEdge.reset(mainNodes[getMainOffset(mainPosition + 1)]);
			mainNodes[getMainOffset(mainPosition)].setRootEdge(mainEdge);
		}

		this.mainStart = this.mainEnd = 0;
	}

	/**
	 * Increase inner arrays to be able to hold capacity or more bases. The actual capacity will be a power of 2.
	 * 
	 * @param minCapacity
	 *            the minimum required capacity in base pairs
	 */
	public void ensureCapacity(int minCapacity) {
		// ensure that capacity is a power of 2
		int _capacity = 1;
		while (_capacity < minCapacity) {
			_capacity *= 2;
		}
		if (_capacity <= this.capacity) {
			// capacity is already bigger or equal to required capacity
			return;
		}
		int _capacityMinusOne = _capacity - 1;

		// reconnect the main edges at the graph boundaries
		connectMainEdge(this.mainEnd - 1);
		connectMainEdge(this.mainStart - 1);

		byte[] mainSymbols = new byte[_capacity];
		Node[] mainNodes = new Node[_capacity];
		long[] totalCoverages = new long[_capacity];
		int[] maxInsertionOffsets = new int[_capacity];
		int[] maxIncomingEdgeLengths = new int[_capacity];
		int[] maxOutgoingEdgeLengths = new int[_capacity];
		boolean[] isSpannedByExtrinsicIndel = new boolean[_capacity];
		boolean[] isRealigned = new boolean[_capacity];
		boolean[] isRoi = new boolean[_capacity];

		// copy old data to new arrays for main positions
		for (int mainPosition = this.mainStart; mainPosition < this.mainStart + this.capacity; ++mainPosition) {
			int mainOffset = getMainOffset(mainPosition, this.capacityMinusOne);
			int newMainOffset = getMainOffset(mainPosition, _capacityMinusOne);

			mainSymbols[newMainOffset] = this.mainSymbols[mainOffset];
			mainNodes[newMainOffset] = this.mainNodes[mainOffset];
			totalCoverages[newMainOffset] = this.totalCoverages[mainOffset];
			maxInsertionOffsets[newMainOffset] = this.maxInsertionOffsets[mainOffset];
			maxIncomingEdgeLengths[newMainOffset] = this.maxIncomingEdgeLengths[mainOffset];
			maxOutgoingEdgeLengths[newMainOffset] = this.maxOutgoingEdgeLengths[mainOffset];
			isSpannedByExtrinsicIndel[newMainOffset] = this.isSpannedByExtrinsicVariant[mainOffset];
			isRealigned[newMainOffset] = this.isRealigned[mainOffset];
			isRoi[newMainOffset] = this.isRoi[mainOffset];
		}
		// create new main nodes
		for (int mainPosition = this.mainStart + this.capacity; mainPosition < this.mainStart + _capacity; ++mainPosition) {
			Node mainNode = new Node();
			mainNodes[getMainOffset(mainPosition, _capacityMinusOne)] = mainNode;
		}
		{
			// The last old main edge is pointed at the first new node; the last new edge lands on
			// mainStart's slot under the new mask, closing the ring again.
			mainNodes[getMainOffset(this.mainStart + this.capacity - 1, _capacityMinusOne)].getRootEdge().setTargetNode(
					mainNodes[getMainOffset(this.mainStart + this.capacity, _capacityMinusOne)]);
		}
		// create new main edges
		for (int mainPosition = this.mainStart + this.capacity; mainPosition < this.mainStart + _capacity; ++mainPosition) {
			Edge mainEdge = new Edge();
			mainEdge.reset(mainNodes[getMainOffset(mainPosition + 1, _capacityMinusOne)]);
			mainNodes[getMainOffset(mainPosition, _capacityMinusOne)].setRootEdge(mainEdge);
		}

		this.mainSymbols = mainSymbols;
		this.mainNodes = mainNodes;
		this.totalCoverages = totalCoverages;
		this.maxInsertionOffsets = maxInsertionOffsets;
		this.maxIncomingEdgeLengths = maxIncomingEdgeLengths;
		this.maxOutgoingEdgeLengths = maxOutgoingEdgeLengths;
		this.isSpannedByExtrinsicVariant = isSpannedByExtrinsicIndel;
		this.isRealigned = isRealigned;
		this.isRoi = isRoi;
		this.capacity = _capacity;
		this.capacityMinusOne = _capacityMinusOne;

		// Refills the new slots from the reference and cuts the boundary edges again.
		setMainStart(this.mainStart);
	}

	public int getMainLength() {
		return this.mainLength;
	}

	public boolean isMainCircular() {
		return this.isMainCircular;
	}

	public String getMainName() {
		return this.mainName;
	}

	public int getMainStart() {
		return this.mainStart;
	}

	public int getMainEnd() {
		return this.mainEnd;
	}

	public int getLength() {
		return this.mainEnd - this.mainStart;
	}

	public int getCapacity() {
		return this.capacity;
	}

	/**
	 * All per-position arrays are a ring buffer: position p lives at p & (capacity - 1), which is
	 * why capacity must be a power of two. Example: capacity 8, position 13 is stored at offset 5.
	 */
	private final int getMainOffset(int mainPosition) {
		return getMainOffset(mainPosition, this.capacityMinusOne);
	}

	private final static int getMainOffset(int mainPosition, int capacityMinusOne) {
		return mainPosition & capacityMinusOne;
	}

	/**
	 * @return true, if mainPosition is between [0,mainLength)
	 */
	public boolean isInMainRange(int mainPosition) {
		return (mainPosition >= 0) && (mainPosition < this.mainLength);
	}

	void checkIsInMainRange(int mainPosition) {
		if ((mainPosition < 0) || (this.mainLength <= mainPosition)) {
			throw new IndexOutOfBoundsException(String.format(
					"mainPosition [%d] out of mainSequence-range [mainLength=%d]", mainPosition, this.mainLength));
		}
	}

	/**
	 * @return true, if mainPosition is between [mainStart,mainEnd)
	 */
	public boolean isInGraphRange(int mainPosition) {
		return (mainPosition >= this.mainStart) && (mainPosition < this.mainEnd);
	}

	void checkIsInGraphRange(int mainPosition) {
		if ((mainPosition < this.mainStart) || (this.mainEnd <= mainPosition)) {
			throw new IndexOutOfBoundsException(String.format(
					"mainPosition [%d] out of graph-range [mainStart=%d, mainEnd=%d]", mainPosition, this.mainStart,
					this.mainEnd));
		}
	}

	// throws if somthing is messed up
	void checkGraphBoundaries() {
		// Invariants: mainStart <= mainEnd and the window never holds more than capacity
		// positions.
		if (this.mainStart > this.mainEnd) {
			throw new IndexOutOfBoundsException(String.format("mainStart=%d exceeds mainEnd=%d", this.mainStart,
					this.mainEnd));
		}
		if (this.mainEnd - this.mainStart > this.capacity) {
			throw new IndexOutOfBoundsException(String.format("capacity violoation occured! "
					+ "mainStart=%d, mainEnd=%d, requiredCapacity=%d, availableCapacity=%d", this.mainStart,
					this.mainEnd, this.mainEnd - this.mainStart, this.capacity));
		}
	}

	public void setMainStart(int newMainStart) {
		checkIsInMainRange(newMainStart);

		// reconnect the main edges at the graph boundaries
		connectMainEdge(this.mainEnd - 1);
		connectMainEdge(this.mainStart - 1);

		// Moving within the filled window keeps the nodes, coverages and flags of [newMainStart,
		// mainEnd); only positions from the old mainEnd onward are read again. Moving past mainEnd
		// drops the whole old window.
		if (newMainStart < this.mainEnd) {
			this.mainStart = newMainStart;
		} else {
			// jumping over gap
			this.mainEnd = newMainStart;
			this.mainStart = newMainStart;
		}

		// actual end to fill to
		int newMainEnd = Math.min(this.mainStart + this.capacity, this.mainLength);

		// init the gap between mainEnd and newEnd
		if (this.mainEnd < this.mainLength) {
			this.mainSymbolIterator.moveTo(this.mainEnd);
		}
		while (this.mainEnd < newMainEnd) {
			init(this.mainEnd, DnaAlphabetTools.adjustSymbol(this.mainSymbolIterator.next()));
			++this.mainEnd;
		}
		// init the gap between mainEnd and end
		for (int mainPosition = this.mainEnd; mainPosition < this.mainStart + this.capacity; ++mainPosition) {
			init(mainPosition, (byte) -128);
		}

		// disconnect the main edges at the new graph boundaries
		disconnectMainEdge(this.mainEnd - 1);
		disconnectMainEdge(this.mainStart - 1);
	}

	// init the main nodes and edges positioned mainPosition
	private void init(int mainPosition, byte mainSymbol) {
		final int mainOffset = getMainOffset(mainPosition);

		// init mainNode[mainPosition]
		Node mainNode = this.mainNodes[mainOffset];
		// Node and edge objects are reused; the main edge keeps its target so the ring link
		// survives a reset.
		mainNode.reset(mainPosition, 0, mainSymbol, mainNode.getRootEdge());
		mainNode.setIsMain(true);

		// init mainEdge[mainPosition]
		Edge mainEdge = mainNode.getRootEdge();
		mainEdge.reset(mainEdge.getTargetNode());
		mainEdge.setIsMain(true);

		// init mainSymbol[mainPosition]
		this.mainSymbols[mainOffset] = mainSymbol;

		// init edge lengths[mainPosition]
		this.maxIncomingEdgeLengths[mainOffset] = 1;
		this.maxOutgoingEdgeLengths[mainOffset] = 1;

		this.mainSymbols[mainOffset] = mainSymbol;
		this.totalCoverages[mainOffset] = 0;
		this.maxInsertionOffsets[mainOffset] = 0;
		this.maxIncomingEdgeLengths[mainOffset] = 1;
		this.maxOutgoingEdgeLengths[mainOffset] = 1;
		this.isSpannedByExtrinsicVariant[mainOffset] = false;
		this.isRealigned[mainOffset] = false;
		this.isRoi[mainOffset] = false;
	}

	// connect main edge mainPos->mainPos+1 (called before changing mainStart/mainEnd)
	private void connectMainEdge(int mainPosition) {
		final int mainOffset0 = getMainOffset(mainPosition);
		final int mainOffset1 = getMainOffset(mainPosition + 1);

		this.mainNodes[mainOffset0].getRootEdge().setTargetNode(this.mainNodes[mainOffset1]);
		this.maxOutgoingEdgeLengths[mainOffset0] = 1;
		this.maxIncomingEdgeLengths[mainOffset1] = 1;
	}

	// disconnect main edge mainPos->mainPos+1 (called after changing mainStart/mainEnd)
	private void disconnectMainEdge(int mainPosition) {
		final int mainOffset0 = getMainOffset(mainPosition);
		final int mainOffset1 = getMainOffset(mainPosition + 1);

		Edge mainEdge = this.mainNodes[mainOffset0].getRootEdge();
		mainEdge.setTargetNode(null);
		this.maxOutgoingEdgeLengths[mainOffset0] = 0;
		this.maxIncomingEdgeLengths[mainOffset1] = 0;
	}

	/**
	 * Add as a match.
	 * <p>
	 * Prerequisites:
	 * <ul>
	 * <li>mainStartWithOffset>=mainStart && mainEnd<=this.mainEnd</li>
	 * </ul>
	 */
	public void addMatch(Match match) {
		BulkByteIterator matchSymbols = match.getBasicSequence().getSymbolIterator();

		// for each child
		int childIndex = 0;
		while (childIndex < match.getChildCount()) {
			Match.Child child = match.getChild(childIndex);
			checkIsInGraphRange(child.getMainStartWithOffset());
			checkIsInGraphRange(child.getMainEnd() - 1);

			// increment totalCoverage
			incrementTotalCoverage(child.getMainStartWithOffset(), child.getMainEnd());

			IntegerIterator matchResGapIter = child.getBla().getMatchAlternatingResidueGapCountIterator();
			IntegerIterator mainResGapIter = child.getBla().getMainAlternatingResidueGapCountIterator();

			// Seek only when needed, so children that continue where the previous one ended in the
			// read skip the seek.
			if (matchSymbols.getPosition() != child.getMatchStart()) {
				matchSymbols.moveTo(child.getMatchStart());
			}

			// data determining the matched symbols explored so far
			int matchStartOffset = child.getMatchStartOffset();

			// data determining the edge to be traversed in search of matchSymbol
			int matchResGapCount = 0; // counting direction in the direction of the read
			int mainResGapCount = 0; // counting direction in the direction of the reference
			int mainPosition = child.getMainStart(); // the targeted reference position

			Node curNode = null;
			Node prevNode = null;
			Edge curEdge = null;

			// traverse the child and create/retrieve nodes/edges
			for (;;) {

				if (matchResGapCount == 0) {
					matchResGapCount = matchResGapIter.hasNext() ? matchResGapIter.next() : 0;
				}
				if (mainResGapCount == 0) {
					mainResGapCount = mainResGapIter.hasNext() ? mainResGapIter.next() : 0;
				}

				// consider matchResGapCount=0 && mainResGapCount=0 as teh end of the sequence
				if (matchResGapCount == 0 && mainResGapCount == 0) {
					break;
				}

				boolean fastForward = false;

				// no indel - symbols either match or mismatch
				while (matchResGapCount > 0 && mainResGapCount > 0) {
					byte mainSymbol = this.mainSymbols[getMainOffset(mainPosition)];
					byte matchSymbol = DnaAlphabetTools.adjustSymbol(matchSymbols.next());
					if (fastForward) {
						int fastForwardedPositions = 0;
						while ((mainSymbol == matchSymbol) && (matchResGapCount > 1) && (mainResGapCount > 1)) {
							--matchResGapCount;
							--mainResGapCount;
							++mainPosition;
							++fastForwardedPositions;
							mainSymbol = this.mainSymbols[getMainOffset(mainPosition)];
							matchSymbol = DnaAlphabetTools.adjustSymbol(matchSymbols.next());
						}
						if (fastForwardedPositions > 0) {
							// Continuing that example: main nodes 11 and 12 and main edges 10->11
							// and 11->12 get one coverage each, and prevNode becomes main node 12,
							// so the edge into position 13 starts from there.
							incrementMainNodeCoverage(mainPosition - fastForwardedPositions, mainPosition);
							incrementMainEdgeCoverage(mainPosition - fastForwardedPositions - 1, mainPosition - 1);
							prevNode = getMainNode(mainPosition - 1);
						}
						fastForward = false;
					}
					if (mainSymbol == matchSymbol) {
						// match
						curNode = getMainNode(mainPosition);
						incrementMainNodeCoverage(mainPosition);
						fastForward = true;
					} else {
						// mismatch
						curNode = addNode(mainPosition, 0, matchSymbol);
						curNode.incrementCoverage();
					}

					// link to last node
					if (prevNode != null) {
						if (prevNode.isMain() && curNode.isMain()
								&& (prevNode.getMainPosition() + 1 == curNode.getMainPosition())) {
							// we might be lucky enough to connect with a Main Main edge, which is always present (see init())
							// but we only ever do this in the mismatch case and not in the insertion case below.
							curEdge = prevNode.getRootEdge();
							incrementMainEdgeCoverage(prevNode.getMainPosition());
						} else {
							curEdge = addEdge(prevNode, curNode);
							curEdge.incrementCoverage();
						}
					}
					// make sure the next iteration will add an edge leading to the matchSymbol (or adding the matchSymbol
					// and the edge if necessary)
					prevNode = curNode;
					--matchResGapCount;
					--mainResGapCount;
					++mainPosition;
				}

				// insertions
				while (matchResGapCount > 0 && mainResGapCount < 0) {
					byte matchSymbol = DnaAlphabetTools.adjustSymbol(matchSymbols.next());
					// add node with insertion offset if applicable
					int insertionOffset = prevNode == null ? matchStartOffset : prevNode.getInsertionOffset() + 1;
					curNode = addNode(mainPosition - 1, insertionOffset, matchSymbol);
					curNode.incrementCoverage();
					if (prevNode != null) {
						curEdge = addEdge(prevNode, curNode);
						curEdge.incrementCoverage();
					} else {
						// if matchStart==mainStartWithOffset, we have picked up a partial insertion, which is not covered by the path
						// extending it, and cannot be painted immediately.
						// In this case, there's no startNode to actually register the coverage on, so we keep take note of the
						// endNode of the partial insertion - we can't create a path at this point, since the next read might not take the same path
						// with this insertion in it.
						// We need to check the values and count it later.
						this.partialInsertionStartNodes.add(curNode);
					}
					prevNode = curNode;
					--matchResGapCount;
					++mainResGapCount;
				}

				// deletions
				while (matchResGapCount < 0 && mainResGapCount > 0) {
					++matchResGapCount;
					--mainResGapCount;
					++mainPosition;
				}

				// gaps on both sides are skipped
				while (matchResGapCount < 0 && mainResGapCount < 0) {
					++matchResGapCount;
					++mainResGapCount;
				}

			}
			childIndex++;
		}
	}

	// ------------ extrinsic variants ------------

	/**
	 * Adds an extrinsic Variant to the Graph object. In other words, intended as a way to add variants from a
	 * VariantTrack to the Graph.
	 * <p>
	 * Handled Variants:
	 * <ul>
	 * <li>{@code Snv}</li>
	 * <li>{@code Mnv}</li>
	 * <li>{@code Deletion} (requires deletionLength <= maxExtrinsicVariantLength)</li>
	 * <li>{@code Insertion} (requires insertionLength <= maxExtrinsicVariantLength)</li>
	 * </ul>
	 * Prerequisites:
	 * <ul>
	 * <li>variant != null</li>
	 * </ul>
	 * 
	 * @param variant
	 *            the Variant to add.
	 * @return true if Variant was added to the Graph else false.
	 */
	public boolean addExtrinsicVariant(Variant variant) {
		SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
		switch (variant.getSequenceAlteration().getType()) {
		case SNV: {
			return addExtrinsicVariant((Snv) sequenceAlteration);
		}
		case MNV: {
			return addExtrinsicVariant((Mnv) sequenceAlteration);
		}
		case INSERTION: {
			return addExtrinsicVariant((Insertion) sequenceAlteration);
		}
		case DELETION: {
			return addExtrinsicVariant((Deletion) sequenceAlteration);
		}
		case REPLACEMENT: {
			return addExtrinsicVariant((Replacement) sequenceAlteration);
		}
		default:
			// other cases are ignored
			return false;
		}
	}

	// Snv variant
	private boolean addExtrinsicVariant(Snv snv) {
		byte snvSymbol = DnaAlphabetTools.adjustSymbol(snv.getAlternativeSymbol());
		// Ambiguity symbols are rejected without touching the graph.
		if (DnaAlphabetTools.isAmbiguitySymbol(snvSymbol)) {
			return false;
		}
		int snvMainPosition = snv.getStart();

		// Both neighbours must be in the window, because the alternative node is joined to the
		// main nodes on either side.
		checkIsInGraphRange(snvMainPosition - 1);
		checkIsInGraphRange(snvMainPosition + 1);
		Node snvNode = addNode(snvMainPosition, 0, snvSymbol);
		snvNode.setIsExtrinsic(true);

		Node sourceNode = getMainNode(snvMainPosition - 1);
		Node targetNode = getMainNode(snvMainPosition + 1);
		Edge snvEdge1 = addEdge(sourceNode, snvNode);
		snvEdge1.setIsExtrinsic(true);
		Edge snvEdge2 = addEdge(snvNode, targetNode);
		snvEdge2.setIsExtrinsic(true);

		this.isSpannedByExtrinsicVariant[getMainOffset(snvMainPosition)] = true;

		return true;
	}

	// Mnv variant
	private boolean addExtrinsicVariant(Mnv mnv) {

		byte[] mnvSymbols = DnaAlphabetTools.adjustSymbols(mnv.getAlternativeSymbols());

		if (DnaAlphabetTools.containsAmbiguitySymbols(mnvSymbols)) {
			return false;
		}

		int mnvMainStartPosition = mnv.getStart();
		int mnvMainEndPosition = mnvMainStartPosition + mnvSymbols.length;

		// The positions right before and right after the run must be in the window to anchor the
		// alternative path.
		checkIsInGraphRange(mnvMainStartPosition - 1);
		checkIsInGraphRange(mnvMainEndPosition);
		Node sourceNode = getMainNode(mnvMainStartPosition - 1);
		Node prevNode = sourceNode;

		for (int i = 0; i < mnvSymbols.length; i++) {
			Node curNode = addNode(mnvMainStartPosition + i, 0, mnvSymbols[i]);
			curNode.setIsExtrinsic(true);
			Edge edge = addEdge(prevNode, curNode);
			edge.setIsExtrinsic(true);
			prevNode = curNode;
		}

		Node targetNode = getMainNode(mnvMainStartPosition + mnvSymbols.length);
		Edge edge = addEdge(prevNode, targetNode);
		edge.setIsExtrinsic(true);

		for (int mainPosition = mnvMainStartPosition; mainPosition < mnvMainEndPosition; mainPosition++) {
			this.isSpannedByExtrinsicVariant[getMainOffset(mainPosition)] = true;
		}

		return true;
	}

	// Deletion variant
	private boolean addExtrinsicVariant(Deletion deletion) {
		// The edge runs from the base before the deletion to the base after it. Example: start 10,
		// length 3 gives edge 9->13, and positions 9 to 13 inclusive are marked.
		int delMainStartPosition = deletion.getStart() - 1;
		int delMainEndPosition = deletion.getStart() + deletion.getDeletionLength();
		if (deletion.getDeletionLength() > this.maxExtrinsicVariantLength) {
			return false;
		}
		checkIsInGraphRange(delMainStartPosition);
		checkIsInGraphRange(delMainEndPosition);
		Node sourceNode = getMainNode(delMainStartPosition);
		Node targetNode = getMainNode(delMainEndPosition);
		Edge delEdge = addEdge(sourceNode, targetNode);
		delEdge.setIsExtrinsic(true);
		for (int mainPosition = delMainStartPosition; mainPosition < (delMainEndPosition + 1); mainPosition++) {
			this.isSpannedByExtrinsicVariant[getMainOffset(mainPosition)] = true;
		}
		return true;
	}

	// Insertion variant
	private boolean addExtrinsicVariant(Insertion insertion) {
		byte[] insSymbols = DnaAlphabetTools.adjustSymbols(insertion.getInsertedSymbols());
		if (insSymbols.length > this.maxExtrinsicVariantLength) {
			return false;
		}
		if (DnaAlphabetTools.containsAmbiguitySymbols(insSymbols)) {
			return false;
		}
		// Inserted symbols become nodes at start - 1 with offsets 1..n. Example: start 10 with two
		// symbols gives 9 -> (9,1) -> (9,2) -> 10.
		int insMainPosition = insertion.getStart() - 1;

		checkIsInGraphRange(insMainPosition);
		checkIsInGraphRange(insMainPosition + 1);
		Node sourceNode = getMainNode(insMainPosition);
		Node prevNode = sourceNode;

		for (int i = 0; i < insSymbols.length; i++) {
			Node curNode = addNode(insMainPosition, i + 1, insSymbols[i]);
			curNode.setIsExtrinsic(true);
			Edge edge = addEdge(prevNode, curNode);
			edge.setIsExtrinsic(true);
			prevNode = curNode;
		}
		Node targetNode = getMainNode(insMainPosition + 1);
		Edge edge = addEdge(prevNode, targetNode);
		edge.setIsExtrinsic(true);

		this.isSpannedByExtrinsicVariant[getMainOffset(insMainPosition)] = true;
		this.isSpannedByExtrinsicVariant[getMainOffset(insMainPosition + 1)] = true;

		return true;
	}

	// replacements are not added to the graph
	private boolean addExtrinsicVariant(Replacement replacement) {
		int replMainStartPosition = replacement.getStart();
		int replMainEndPosition = replacement.getEnd();
		byte[] replReferenceSymbols = replacement.getReferenceSymbols();
		byte[] replAlternativeSymbols = replacement.getAlternativeSymbols();
		return false;
	}

	/**
	 * Adds an interval in the Main sequence to the Graph that represents a region of interest (RoI).
	 * The addition acts logically as an "OR" operation which means that all RoI added is preserved
	 * and all without RoI retain this state.
	 * 
	 * @param roi
	 *            the region of interest.
	 * @return true always.
	 */
	public boolean addRoi(SimpleInterval roi) {

		int mainStartPosition = roi.getFirstPos().getMin();
		int mainEndPosition = roi.getLastPos().getMax();

		// handle trimmed windows
		mainStartPosition = Math.max(this.mainStart, mainStartPosition);
		mainEndPosition = Math.min(this.mainEnd, mainEndPosition);

		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);
		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; mainPosition++) {
			this.isRoi[getMainOffset(mainPosition)] = true;
		}
		return true;
	}

	// ------------ 'getters' ------------

	public Node getMainNode(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.mainNodes[getMainOffset(mainPosition)];
	}

	public Node getNode(int mainPosition, int insertionOffset, byte symbol) {
		for (Node node = getMainNode(mainPosition); node != null; node = node.getNextNode()) {
			if (node.equalsIgnoreMainPosition(insertionOffset, symbol)) {
				return node;
			}
		}
		return null;
	}

	// get the Edge sourceNode->targetNode
	public Edge getEdge(Node sourceNode, Node targetNode) {
		if (sourceNode == null) {
			throw new NullPointerException();
		}
		if (targetNode == null) {
			throw new NullPointerException();
		}
		Edge edge = sourceNode.getRootEdge();
		// A cut boundary edge has no target and is skipped; any later edge is expected to have
		// one.
		if (edge.getTargetNode() == null) {
			// e.g. an unfilled main edge
			edge = edge.getNextEdge();
		}
		for (; edge != null; edge = edge.getNextEdge()) {
			if (edge.getTargetNode().equals(targetNode)) {
				return edge;
			}
		}
		return null;
	}

	// ------------ 'add' ------------

	// adds (or returns an existing) Node
	Node addNode(int mainPosition, int insertionOffset, byte symbol) {

		checkIsInGraphRange(mainPosition);

		Node rootNode = null;
		Node nextNode = null;
		Node newNode = null;

		rootNode = this.mainNodes[getMainOffset(mainPosition)];
		if (rootNode.equalsIgnoreMainPosition(insertionOffset, symbol)) {
			return rootNode;
		}

		nextNode = rootNode.getNextNode();
		while (nextNode != null) {

			int cmp = nextNode.compareToIgnoreMainPosition(insertionOffset, symbol);
			if (cmp == 0) {
				return nextNode;
			}
			if (cmp > 0) {
				break;
			}
			rootNode = nextNode;
			nextNode = nextNode.getNextNode();
		}

		newNode = new Node(mainPosition, insertionOffset, symbol);
		rootNode.insertNextNode(newNode);

		updateMaxInsertionOffset(mainPosition, insertionOffset);

		return newNode;
	}

	// adds (or returns an existing) Edge
	// PRECONDITION: exists source and destination nodes meaning that bounds check on mainPos is not needed
	Edge addEdge(Node sourceNode, Node destNode) {

		// extract target and source node offsets
		int sourceNodeMainPosition = sourceNode.getMainPosition();
		int sourceNodeInsertionOffset = sourceNode.getInsertionOffset();
		int targetNodeMainPosition = destNode.getMainPosition();
		int targetNodeInsertionOffset = destNode.getInsertionOffset();

		// check arguments
		if ((sourceNodeMainPosition == targetNodeMainPosition && sourceNodeInsertionOffset >= targetNodeInsertionOffset)
				|| (sourceNodeMainPosition > targetNodeMainPosition)) {
			throw new IllegalArgumentException(String.format(
					"cyclic/reverse edge from sourceNode=[%s] to targetNode=[%s]", sourceNode.toString(), destNode
							.toString()));
		}

		Edge rootEdge = null;
		Edge nextEdge = null;
		Edge newEdge = null;

		rootEdge = sourceNode.getRootEdge();
		boolean addAsNewRootEdge = false;
		if (rootEdge == null) {
			addAsNewRootEdge = true;

		} else if (rootEdge.equals(destNode)) {
			return rootEdge;

		} else if (rootEdge.isMain() || rootEdge.getTargetNode().compareTo(destNode) <= 0) {
			nextEdge = rootEdge.getNextEdge();
			while (nextEdge != null) {

				int cmp = nextEdge.getTargetNode().compareTo(destNode);
				if (cmp == 0) {
					return nextEdge;
				}
				if (cmp > 0) {
					break;
				}
				rootEdge = nextEdge;
				nextEdge = nextEdge.getNextEdge();
			}

		} else {
			addAsNewRootEdge = true;
		}

		newEdge = new Edge((Node) destNode);
		// An edge touching any insertion node is an insertion edge; one skipping over a reference
		// position is a deletion edge.
		newEdge.setIsInsertion(targetNodeInsertionOffset != 0 || sourceNodeInsertionOffset != 0 ? true : false);
		newEdge.setIsDeletion(targetNodeMainPosition - sourceNodeMainPosition > 1);

		if (addAsNewRootEdge) {
			newEdge.setNextEdge(rootEdge);
			sourceNode.setRootEdge(newEdge);
		} else {
			rootEdge.insertNextEdge(newEdge);
		}

		// Edge length is the distance in reference positions. Example: an edge 5->8 has length 3,
		// raising maxOutgoingEdgeLengths at 5 and maxIncomingEdgeLengths at 8, so both deletion
		// queries turn true there.
		int edgeLength = destNode.getMainPosition() - sourceNode.getMainPosition();
		updateMaxOutgoingEdgeLength(sourceNode.getMainPosition(), edgeLength);
		updateMaxIncomingEdgeLength(destNode.getMainPosition(), edgeLength);

		return newEdge;
	}

	// increment totalCoverage in graph
	private void incrementTotalCoverage(int mainStartPosition, int mainEndPosition) {
		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			incrementTotalCoverage(mainPosition);
		}
	}

	private void incrementTotalCoverage(int mainPosition) {
		++this.totalCoverages[getMainOffset(mainPosition)];
	}

	// incrementCoverage in the main nodes between the two offsets. Leaves mainEndPosition and onwards alone.
	private void incrementMainNodeCoverage(int mainStartPosition, int mainEndPosition) {
		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			incrementMainNodeCoverage(mainPosition);
		}
	}

	private void incrementMainNodeCoverage(int mainPosition) {
		this.mainNodes[getMainOffset(mainPosition)].incrementCoverage();
	}

	// incrementCoverage in the main edges between the two offsets (except tail)
	private void incrementMainEdgeCoverage(int mainStartPosition, int mainEndPosition) {
		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			incrementMainEdgeCoverage(mainPosition);
		}
	}

	private void incrementMainEdgeCoverage(int mainPosition) {
		this.mainNodes[getMainOffset(mainPosition)].getRootEdge().incrementCoverage();
	}

	// update maximums
	private void updateMaxIncomingEdgeLength(int mainPosition, int edgeLength) {
		int mainOffset = getMainOffset(mainPosition);
		this.maxIncomingEdgeLengths[mainOffset] = Math.max(this.maxIncomingEdgeLengths[mainOffset], edgeLength);
	}

	private void updateMaxOutgoingEdgeLength(int mainPosition, int edgeLength) {
		int mainOffset = getMainOffset(mainPosition);
		this.maxOutgoingEdgeLengths[mainOffset] = Math.max(this.maxOutgoingEdgeLengths[mainOffset], edgeLength);
	}

	private void updateMaxInsertionOffset(int mainPosition, int insertionOffset) {
		int mainOffset = getMainOffset(mainPosition);
		this.maxInsertionOffsets[mainOffset] = Math.max(this.maxInsertionOffsets[mainOffset], insertionOffset);
	}

	// ------------ 'queries'

	public Edge getEdge(Node sourceNode, byte targetNodeSymbol) {
		for (Edge edge = sourceNode.getRootEdge(); edge != null; edge = edge.getNextEdge()) {
			if (edge.getTargetNode().getSymbol() == targetNodeSymbol) {
				return edge;
			}
		}
		return null;
	}

	public Edge getPredominantOutgoingEdge(Node node) {
		Edge predominantEdge = node.getRootEdge();
		for (Edge edge = predominantEdge.getNextEdge(); edge != null; edge = edge.getNextEdge()) {
			// Ties keep the earlier edge, so with equal coverage the root (main) edge wins.
			if (predominantEdge.getCoverage() < edge.getCoverage()) {
				predominantEdge = edge;
			}
		}
		return predominantEdge;
	}

	/**
	 * Get the total coverage. This is the coverage of the reference at one specific position.
	 */
	public long getTotalCoverage(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.totalCoverages[getMainOffset(mainPosition)];
	}

	/**
	 * Get the totalCoverage of the specified Node.
	 */
	public long getTotalCoverage(Node node) {
		// Unlike the position variant, there is no range check; the node's position must be in the
		// window.
		return this.totalCoverages[getMainOffset(node.getMainPosition())];
	}

	/**
	 * Get the total (substitution) coverage which is the summed edge coverage of the specified Node.
	 * This does not take total coverage of the main node nor any insertions into account.
	 */
	public long getTotalOutgoingCoverage(Node node) {
		long totalEdgeCoverage = 0;
		for (Edge edge = node.getRootEdge(); edge != null; edge = edge.getNextEdge()) {
			totalEdgeCoverage += edge.getCoverage();
		}
		return totalEdgeCoverage;
	}

	/**
	 * Get the consensus node at the given position and insertion offset. That is, the node with the highest coverage.
	 */
	public Node getConsensus(Node targetNode) {
		final int mainOffset = getMainOffset(targetNode.getMainPosition());

		Node consensusNode = targetNode;
		for (Node node = this.mainNodes[mainOffset]; node != null; node = node.getNextNode()) {
			// Only nodes with the same insertion offset compete; the list is ordered by offset, so
			// a larger offset ends the scan. Ties keep the earlier node, starting with targetNode
			// itself.
			if (node.getInsertionOffset() >= targetNode.getInsertionOffset()) {
				if (targetNode.getInsertionOffset() < node.getInsertionOffset()) {
					break;
				} else if (consensusNode.getCoverage() < node.getCoverage()) {
					consensusNode = node;
				}
			}
		}
		return consensusNode;
	}

	/**
	 * Get the largest insertion offset for any symbol at the given position.
	 */
	public int getMaxInsertionOffset(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.maxInsertionOffsets[getMainOffset(mainPosition)];
	}

	/**
	 * Get true if there is an insertion/indel at the given position.
	 * 
	 */
	public boolean hasInsertion(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.maxInsertionOffsets[getMainOffset(mainPosition)] > 0;
	}

	/**
	 * Get true if there is an insertion/indel between [mainStartPosition, mainEndPostion) positions.
	 * 
	 */
	public boolean hasInsertion(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			if (this.maxInsertionOffsets[getMainOffset(mainPosition)] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get true, if any position in the specified range is spanned by an extrinsic marked-up variant.
	 * 
	 */
	public boolean hasExtrinsicVariant(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		boolean isSpanned = this.isSpannedByExtrinsicVariant[getMainOffset(mainStartPosition)];
		// True if any position is marked; stops at the first one.
		for (int mainPosition = mainStartPosition + 1; (mainPosition < mainEndPosition) && !isSpanned; ++mainPosition) {
			isSpanned |= this.isSpannedByExtrinsicVariant[getMainOffset(mainPosition)];
		}

		return isSpanned;
	}

	/**
	 * Get the length of the longest incoming edge. The length is defined as the distance between the main position of
	 * the to and from nodes.
	 */
	public int getMaxIncomingEdgeLength(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.maxIncomingEdgeLengths[getMainOffset(mainPosition)];
	}

	/**
	 * Get true if there is a potential incoming deletion edge at position.
	 */
	public boolean hasIncomingDeletionEdge(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.maxIncomingEdgeLengths[getMainOffset(mainPosition)] > 1;
	}

	/**
	 * Get true if there is a potential incoming deletion edge between [mainStartPosition, mainEndPosition).
	 */
	public boolean hasIncomingDeletionEdge(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			if (this.maxIncomingEdgeLengths[getMainOffset(mainPosition)] > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the length of the longest outgoing edge. The length is defined as the distance between the main position of
	 * the to and from nodes.
	 */
	public int getMaxOutgoingEdgeLength(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.maxOutgoingEdgeLengths[getMainOffset(mainPosition)];
	}

	/**
	 * Get true if there is a potential outgoing deletion edge at position.
	 */
	public boolean hasOutgoingDeletionEdge(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		return this.maxOutgoingEdgeLengths[getMainOffset(mainPosition)] > 1;
	}

	/**
	 * Get true if there is a deletion edge between between [mainStartPosition, mainEndPosition).
	 */
	public boolean hasOutgoingDeletionEdge(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			if (this.maxOutgoingEdgeLengths[getMainOffset(mainPosition)] > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get true if there is any indel at position.
	 */
	public boolean hasIndel(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		final int mainOffset = getMainOffset(mainPosition);
		// An insertion, or an edge longer than one position in either direction, counts as an
		// indel.
		return this.maxInsertionOffsets[mainOffset] > 0 || this.maxIncomingEdgeLengths[mainOffset] > 1
				|| this.maxOutgoingEdgeLengths[mainOffset] > 1;
	}

	/**
	 * Get true if there is any indel between [mainStartPosition, mainEndPosition).
	 */
	public boolean hasIndel(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		boolean noIndel = true;
		for (int mainPosition = mainStartPosition; noIndel && mainPosition < mainEndPosition; ++mainPosition) {
			final int mainOffset = getMainOffset(mainPosition);
			noIndel = this.maxInsertionOffsets[mainOffset] == 0 && this.maxIncomingEdgeLengths[mainOffset] <= 1
					&& this.maxOutgoingEdgeLengths[mainOffset] <= 1;
		}
		return !noIndel;
	}

	/**
	 * Get true if there is a mismatch at position.
	 */
	public boolean hasMismatch(int mainPosition) {
		checkIsInGraphRange(mainPosition);

		// The first node after the main node is a mismatch only when it has offset 0; with offsets
		// ordered first, an insertion here means no offset-0 alternative exists.
		Node firstNonMainNode = this.mainNodes[getMainOffset(mainPosition)].getNextNode();
		return (firstNonMainNode != null && !firstNonMainNode.isInsertion());
	}

	/**
	 * Get true if there is a mismatch between [mainStartPosition, mainEndPosition).
	 */
	public boolean hasMismatch(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			Node firstNonMainNode = this.mainNodes[getMainOffset(mainPosition)].getNextNode();
			if (firstNonMainNode != null && !firstNonMainNode.isInsertion()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get true if position is spanned by any extrinsic marked-up variant.
	 * 
	 */
	public boolean isSpannedByExtrinsicVariant(int mainPosition) {
		checkIsInGraphRange(mainPosition);

		final int mainOffset = getMainOffset(mainPosition);
		return this.isSpannedByExtrinsicVariant[mainOffset];
	}

	/**
	 * Get true, if all positions in the specified range are spanned by extrinsic marked-up variants.
	 * 
	 */
	public boolean isSpannedByExtrinsicVariant(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		boolean isSpanned = this.isSpannedByExtrinsicVariant[getMainOffset(mainStartPosition)];
		// True only if every position is marked; stops at the first unmarked one.
		for (int mainPosition = mainStartPosition + 1; mainPosition < mainEndPosition && isSpanned; ++mainPosition) {
			isSpanned &= this.isSpannedByExtrinsicVariant[getMainOffset(mainPosition)];
		}
		return isSpanned;
	}

	/**
	 * Get the minimum between [number of (paths with intrinsic) insertions at main position] and
	 * [max insertion offset], ie, the "covered" insertions.
	 */
	public int getCoveredIntrinsicInsertions(int mainPosition) {
		checkIsInGraphRange(mainPosition);

		final int mainOffset = getMainOffset(mainPosition);
		int count = 0;
		for (Node node = this.mainNodes[mainOffset]; node != null; node = node.getNextNode()) {
			if (node.isInsertion() && !node.isExtrinsic()) {
				++count;
			}
		}
		// Example: two intrinsic insertion nodes at a position whose largest offset is 5 gives 2.
		return Math.min(count, this.maxInsertionOffsets[mainOffset]);
	}

	/**
	 * A complex algorithm to add the coverage of intra-path insertion bypasses.
	 * Here, on each insertion offset of each node that has an insertion (the insertion-destination),
	 * we traverse backwards in search for the corresponding insertion offset/main position,
	 * that is, the insertion start. Where we add to each 'intermediate' node's coverage,
	 * for which we need to build a visiting-chain.
	 * 
	 */
	public void incrementPartialInsertions() {
		// Each recorded insertion node is traced back from every offset-0 node at its position
		// (the main node and mismatch nodes); the loop stops at the first non-zero offset because
		// offset-0 nodes come first in the list. The list is cleared so each node counts once.
		for (Node destinationNode : this.partialInsertionStartNodes) {
			HashSet<Node> onCourseNodes = new HashSet<Node>();
			HashSet<Node> offCourseNodes = new HashSet<Node>();
			final int mainPosition = destinationNode.getMainPosition();

			for (Node zeroOffsetNode = getMainNode(mainPosition); (zeroOffsetNode != null)
					&& (zeroOffsetNode.getInsertionOffset() == 0)
					&& (zeroOffsetNode.getMainPosition() == mainPosition); zeroOffsetNode = zeroOffsetNode.getNextNode()) {
				zeroOffsetNode.incrementPathsToNode(destinationNode, onCourseNodes, offCourseNodes);
			}
		}
		this.partialInsertionStartNodes.clear();
	}

	/* 
	 * An optimization to speed up the sequence-matching phase by precomputing paths that span deletions.
	 */
	public void precomputePaths() {
		this.coveredByDeletion = new BitSet(this.capacity);

		for (int i = this.mainStart; i < this.mainEnd; i++) {
			// Marks the positions strictly inside the longest edge leaving i. Example:
			// maxOutgoingEdgeLengths at 5 is 3, so 6 and 7 are marked; a plain main edge of length
			// 1 marks nothing.
			for (int j = i + 1; j < i + this.maxOutgoingEdgeLengths[getMainOffset(i)]; j++) {
				this.coveredByDeletion.set(getMainOffset(j));
			}
		}
	}

	/**
	 * Utility: find the start node corresponding to the end node.
	 */
	public int findMinMainStart(int mainEndPosition, int length, boolean overestimatePath) {
		// Walks left from the end, counting only positions not bypassed by a deletion, until
		// length positions are counted or mainStart is reached; the result may lie before the
		// strict start.
		if (overestimatePath) {
			int curPos = mainEndPosition;
			int lengthTraveled = 0;
			do {
				curPos--;
				if (!this.coveredByDeletion.get(getMainOffset(curPos))) {
					lengthTraveled++;
				}
			} while (curPos > this.mainStart && lengthTraveled < length);
			return curPos;
		}
		int minMainStart = Math.min(mainEndPosition, this.mainEnd - 1);
		checkIsInGraphRange(minMainStart);

		//
		// sums contiguous read lengths
		//
		for (int i = 0; i < length && this.mainStart <= minMainStart; ++i) {
			int endRefPos = minMainStart;
			minMainStart -= this.maxIncomingEdgeLengths[getMainOffset(endRefPos)];
		}
		return Util.getMinMax(this.mainStart, this.mainEnd - 1, minMainStart);
	}

	/**
	 * Utility: find the start node corresponding to the end node.
	 * This is an underestimate of (sometimes nonexisting) paths.
	 */
	public int findMaxMainStart(int mainEndPosition, int length) {
		int maxMainStart = Math.min(mainEndPosition, this.mainEnd - 1);
		checkIsInGraphRange(maxMainStart);
		//
		// sums contiguous read lengths
		//
		while (this.mainStart <= maxMainStart && length > 0) {
			// Every position uses one unit of length plus its largest insertion offset. If
			// insertions use up the rest, the start stays at this position. Example: length 3 at a
			// position with offset 2 uses all 3 and returns that position.
			--length; // one 'length' per 'main position'
			final int maxInsertionOffset = this.maxInsertionOffsets[getMainOffset(maxMainStart)];
			length -= maxInsertionOffset;
			if (length <= 0 && maxInsertionOffset >= 1) {
				continue;
			}
			maxMainStart--;
		}
		return Util.getMinMax(this.mainStart, this.mainEnd - 1, maxMainStart);
	}

	/**
	 * Utility: find the end node corresponding to the start node.
	 */
	public int findMaxMainEnd(int mainStartPosition, int length, boolean overestimatePath) {
		// Walks right, counting positions not bypassed by a deletion; the result is already
		// exclusive and at most mainEnd.
		if (overestimatePath) {
			int curPos = mainStartPosition;
			int lengthTraveled = 0;
			do {
				if (!this.coveredByDeletion.get(getMainOffset(curPos))) {
					lengthTraveled++;
				}
				curPos++;
			} while (curPos < this.mainEnd && lengthTraveled < length);
			return curPos;
		}
		checkIsInGraphRange(mainStartPosition);
		int maxMainEnd = mainStartPosition;
		for (int i = 0; i < length && maxMainEnd < this.mainEnd; i++) {
			maxMainEnd += this.maxOutgoingEdgeLengths[getMainOffset(maxMainEnd)];
		}
		// The + 1 turns the last reached position into an exclusive end, clamped to mainEnd.
		return Util.getMinMax(this.mainStart, this.mainEnd, maxMainEnd + 1);
	}

	public boolean isRoiKnown() {
		return this.isRoiKnown;
	}

	/**
	 * Get true, if mainPosition is a region of interest.
	 * If no RoI is known, this method always returns true.
	 * 
	 */
	public boolean isRoi(int mainPosition) {
		// Without known regions every position counts as one, and no range check is made.
		if (!this.isRoiKnown) {
			return true;
		}
		checkIsInGraphRange(mainPosition);

		final int mainOffset = getMainOffset(mainPosition);
		return this.isRoi[mainOffset];
	}

	/**
	 * Get true, if any position between [mainStartPosition, mainEndPosition) is a region of interest.
	 * If no RoI is known, this method always returns true.
	 * 
	 */
	public boolean isRoi(int mainStartPosition, int mainEndPosition) {
		if (!this.isRoiKnown) {
			return true;
		}

		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			if (this.isRoi[getMainOffset(mainPosition)]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the smallest mainPosition between [mainStartPosition, mainEndPosition) that is a region of interest.
	 * Returns -1 is no such position exists.
	 * If no RoI is known, this method always returns mainStartPosition.
	 * 
	 */
	public int getMinRoiMainStart(int mainStartPosition, int mainEndPosition) {
		if (!this.isRoiKnown) {
			return mainStartPosition;
		}

		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			if (this.isRoi[getMainOffset(mainPosition)]) {
				return mainPosition;
			}
		}
		return -1;
	}

	/**
	 * Get total number of branches in the main sequence between [mainStartPosition, mainEndPosition),
	 * excluding extrinsic edges.
	 * 
	 */
	public int getMainBranchCount(int mainStartPosition, int mainEndPosition) {
		checkIsInGraphRange(mainStartPosition);
		checkIsInGraphRange(mainEndPosition - 1);

		int totalBranchCount = 0;
		for (int mainPosition = mainStartPosition; mainPosition < mainEndPosition; ++mainPosition) {
			final Edge mainEdge = this.mainNodes[getMainOffset(mainPosition)].getRootEdge();
			// The main edge counts too, even a cut boundary one, so a position without branches
			// adds 1. Example: three positions, one with a mismatch edge, gives 4.
			for (Edge edge = mainEdge; edge != null; edge = edge.getNextEdge()) {
				if (edge.isExtrinsic()) {
					continue;
				}
				++totalBranchCount;
			}
		}
		return totalBranchCount;
	}

	// ------------ 'Realigner' methods ------------

	public void addRealignedNodes(Collection<Node> realignedNodes) {
		for (Node node : realignedNodes) {
			this.isRealigned[getMainOffset(node.getMainPosition())] = true;
			// An insertion sits between its position and the next, so both are marked.
			if (node.isInsertion()) {
				this.isRealigned[getMainOffset(node.getMainPosition() + 1)] = true;
			}
		}
	}

	public boolean isRealigned(int mainPosition) {
		checkIsInGraphRange(mainPosition);
		final int mainOffset = getMainOffset(mainPosition);
		return this.isRealigned[mainOffset];
	}

	public void fillRealignedMainPositions(IoListBuffer<SimpleInterval> realignedIntervals, int maxMainEnd,
			boolean markExtrinsic) {

		// Runs of realigned positions become intervals, and their flags are cleared, so a later
		// call does not report them again. maxMainEnd must not exceed mainEnd when markExtrinsic
		// is set, since hasExtrinsicVariant range-checks the run.
		for (int mainPosition = this.mainStart; mainPosition < maxMainEnd; ++mainPosition) {
			if (this.isRealigned[getMainOffset(mainPosition)]) {
				int intervalStart = mainPosition;
				while ((mainPosition < maxMainEnd) && this.isRealigned[getMainOffset(mainPosition)]) {
					this.isRealigned[getMainOffset(mainPosition)] = false;
					++mainPosition;
				}
				int intervalEnd = Math.max((intervalStart + 1), mainPosition); // ensure non-zero length intervals
				if (markExtrinsic) {
					// Intervals touching an extrinsic variant get an undefined strand; all others
					// are plus.
					realignedIntervals.add(new SimpleInterval(intervalStart, intervalEnd, hasExtrinsicVariant(
							intervalStart, intervalEnd) ? Region.Strand.UNDEFINED : Region.Strand.PLUS));
				} else {
					realignedIntervals.add(new SimpleInterval(intervalStart, intervalEnd));
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("########################\n#         GRAPH        #\n" + "########################\n");
		result.append("First 20 array nodes: \n");
		for (int i = 0; i < 20; i++) {
			result.append(this.mainNodes[i].toString());
		}
		result.append("First 20 main nodes: " + this.mainStart + "\n");
		for (int i = getMainOffset(this.mainStart); i < (getMainOffset(this.mainStart) + 20); i++) {
			result.append(this.mainNodes[i].toString());
		}
		result.append(String.format("Root nodes: %d", this.mainNodes.length));
		return result.toString();
	}
}
