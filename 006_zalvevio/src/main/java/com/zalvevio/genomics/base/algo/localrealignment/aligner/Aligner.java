/*
 * Re-aligns each child of a Match against a sequence graph by a best-first search over chains of
 * HeapRecord, scoring each step with a weighted mix of alignment rewards and coverage fractions
 * held as fixed-point integers. realign screens each child by window, indels, branch density and
 * region of interest. realignChild then rebuilds the child's current alignment as a record chain
 * to set the bound to beat, and searches the prefix, core and suffix in turn. A winning chain is
 * traced back into a BasicLocalAlignment, and its nodes are handed to the graph. The queues, lists
 * and scratch records are instance fields, reused and cleared between calls.
 */
package com.zalvevio.genomics.base.algo.localrealignment.aligner;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.genomics.base.algo.localrealignment.graph.Edge;
import com.zalvevio.genomics.base.algo.localrealignment.graph.Graph;
import com.zalvevio.genomics.base.algo.localrealignment.graph.Node;
import com.zalvevio.genomics.base.algo.localrealignment.util.Match;
import com.zalvevio.genomics.base.algo.localrealignment.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class Aligner {
	private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FactoryManager.getInstance()
			.getSequenceClusterFactory();
	/**
	 * Scores carry 10 fractional bits, so scale(1) is 1024, scale(-3) is -3072 and scale(.75f) is
	 * 768.
	 */
	private static final int SCORE_SCALE = 10;
	private static final int REF_MATCH_REWARD = scale(1);
	private static final int SNV_MATCH_REWARD = scale(-3);
	private static final int INSERTION_OPEN_REWARD = scale(-9);
	private static final int INSERTION_MATCH_REWARD = REF_MATCH_REWARD;
	private static final int DELETION_OPEN_REWARD = scale(-9);
	private static final int MISMATCH_REWARD = scale(-3);
	private static final int REALIGN_MIN_COVERAGE_SCORE = scale(.75f);
	private static final int MISMATCH_MIN_COVERAGE_SCORE = scale(.75f);
	/**
	 * 768 / 4 gives 192, a looser coverage floor than the 768 used for mismatches leaving a
	 * non-insertion node.
	 */
	private static final int INS_MISMATCH_MIN_COVERAGE_SCORE = scale(.75f) / 4;
	private static final int ZERO_REWARD = 0;
	private static final int FULL_COVERAGE_REWARD = scale(1);
	private static final int REFERENCE_INTRO_COVERAGE_REWARD = FULL_COVERAGE_REWARD;
	private static final int EXTRINSIC_INTRO_COVERAGE_REWARD = FULL_COVERAGE_REWARD;
	/**
	 * With weight 0 getCombiScore uses only the coverage score; with .75 it takes 75% alignment
	 * reward and 25% coverage.
	 */
	private static final float ALIGNMENT_WEIGHT_INTRINSIC = .0f;
	private static final float ALIGNMENT_WEIGHT_EXTRINSIC = .75f;
	private static final int REALIGN_RADIUS = 0x19; // 25
	/**
	 * Both limits are compared with branches per main position, not with a raw branch count.
	 */
	private static final int BRANCH_SOFT_LIMIT = 4;
	private static final int BRANCH_HARD_LIMIT = 8;
	private final boolean isForceVariantsEnabled, allowInsertionMismatches, strictGuidanceMode;
	/**
	 * heap holds open partial paths; alignments holds paths that reached the current stage end,
	 * and its comparator also ranks results against boundRecord.
	 */
	private final PriorityQueue<HeapRecord> heap, alignments;
	/**
	 * deltaRecord is overwritten by every evaluateAlignmentStart/Path call and read when the next
	 * HeapRecord is built, so each evaluation must be consumed before the next one.
	 */
	private final HeapRecord boundRecord, deltaRecord;
	private final BooleanList mainResidues, matchResidues;
	/**
	 * origAlignmentNodes first holds the original path's nodes, then is reused to collect the
	 * deduplicated nodes passed to the graph.
	 */
	private final List<Node> origAlignmentNodes;
	private final PriorityQueue<Node> realignmentNodes;
	private Graph graph;
	private Match match;
	/**
	 * Last match position the current stage must reach; a record there, or at the graph's last
	 * main position, counts as complete.
	 */
	private int matchRealignEndInclusive;
	/**
	 * Set per child from the branch factor in realign and read in evaluateAlignmentPath.
	 */
	private boolean allowMismatches;
	private boolean usePreciseMethods;
	private Match previousMatch;
	// extrinsic variants align
	private boolean extrinsicAlign;

	public Aligner(boolean isForceVariantsEnabled, boolean allowInsertionMismatches,
			boolean strictGuidanceMode) {
		this.isForceVariantsEnabled = isForceVariantsEnabled;
		this.allowInsertionMismatches = allowInsertionMismatches;
		this.strictGuidanceMode = strictGuidanceMode;
		heap = new PriorityQueue<HeapRecord>(0x400, new HeapRecord.HeapComparator());
		alignments = new PriorityQueue<HeapRecord>(0x10, new HeapRecord.AlignmentComparator());
		boundRecord = new HeapRecord();
		deltaRecord = new HeapRecord();
		mainResidues = BooleanCollections.mutableListOf();
		matchResidues = BooleanCollections.mutableListOf();
		realignmentNodes = new PriorityQueue<Node>();
		origAlignmentNodes = new ArrayList<Node>();
		// extrinsic variants align
		extrinsicAlign = false;
	}

	void setMatch(final Match match) {
		this.match = match;
	}

	/**
	 * usePreciseMethods only changes how the graph computes window edges. The reuse shortcut
	 * requires the very same Graph object (identity) and an equivalent previous match.
	 */
	public void realign(final Match match, final Graph graph, final boolean isFirstPass) {
		// the first time through uses the approximate methods
		usePreciseMethods = !isFirstPass;
		if (this.previousMatch != null && this.graph == graph && match.isSameMatchAs(this.previousMatch)) {
			// reuse the realignment of the previous, identical match
			match.copyRealignmentDataFrom(this.previousMatch);
			return;
		}
		this.graph = graph;
		this.match = match;
		for (int childIndex = 0; childIndex < match.getChildCount(); ++childIndex) {
			final Match.Child child = match.getChild(childIndex);
			// Default window is the child's main span padded by 25 on each side, e.g. main
			// 100..150 becomes 75..175.
			int minMainStart = child.getMainStart() - REALIGN_RADIUS;
			int maxMainEnd = child.getMainEnd() + REALIGN_RADIUS;
			if (child.hasPrefix()) {
				final int childLengthWithPrefix = child.getLength() + child.getPrefixLength();
				// With a prefix, the left edge comes from the graph's earliest start that can fit
				// child plus prefix ending at the child's main end.
				minMainStart = this.graph.findMinMainStart(child.getMainEnd(), childLengthWithPrefix,
						this.usePreciseMethods)
						- REALIGN_RADIUS;
			}
			if (child.hasSuffix()) {
				final int childLengthWithSuffix = child.getLength() + child.getSuffixLength();
				maxMainEnd = this.graph.findMaxMainEnd(child.getMainStart(), childLengthWithSuffix,
						this.usePreciseMethods)
						+ REALIGN_RADIUS;
			}
			// Start is bounded to the graph's mainStart..mainEnd-1 and end to
			// mainStart+1..mainEnd, keeping the window inside the graph.
			minMainStart = Util.getMinMax(this.graph.getMainStart(), this.graph.getMainEnd() - 1, minMainStart);
			maxMainEnd = Util.getMinMax(this.graph.getMainStart() + 1, this.graph.getMainEnd(), maxMainEnd);
			final boolean childOverlapsIndels = this.graph.hasIndel(minMainStart, maxMainEnd);
			// A child with no indel in its window and no prefix or suffix is left as it is.
			if (childOverlapsIndels || child.hasPrefix() || child.hasSuffix()) {
				final int mainLengthWithUends = maxMainEnd - minMainStart;
				final int branchCount = this.graph.getMainBranchCount(minMainStart, maxMainEnd);
				// E.g. 60 branches over a 200-position window gives 0.3, below 4, so mismatches
				// are allowed; above 8 the child is skipped.
				final float branchFactor = (float) branchCount / mainLengthWithUends;
				this.allowMismatches = branchFactor < BRANCH_SOFT_LIMIT;
				if (branchFactor > BRANCH_HARD_LIMIT
						|| (this.graph.isRoiKnown() && !this.graph.isRoi(minMainStart, maxMainEnd))
						|| child.getBla()
								.getMatchResidueCount() == 0) {
					// nothing to do
				} else {
					// extrinsic variants align
					this.extrinsicAlign = isFirstPass && this.strictGuidanceMode && this.graph.hasExtrinsicVariant(
							minMainStart, maxMainEnd);
					this.realignChild(child);
				}
			}
		}
		// The queues are cleared only after finish, once every child has been handled.
		match.finish();
		this.previousMatch = match;
		this.heap.clear();
		this.alignments.clear();
		this.origAlignmentNodes.clear();
		this.realignmentNodes.clear();
	}

	/**
	 * Runs up to three searches sharing boundRecord: prefix, core, then suffix. Completed records
	 * of one stage seed the next, so each stage continues paths found earlier.
	 */
	private void realignChild(final Match.Child child) {
		this.heap.clear();
		this.alignments.clear();
		this.origAlignmentNodes.clear();
		this.realignmentNodes.clear();
		HeapRecord originalAlignment = this.reconstructOriginalAlignment(child);
		if (originalAlignment != null) {
			// Walks from the chain's last record back to its first, recording every node of the
			// original path.
			for (HeapRecord record = originalAlignment; record != null; record = record.getParentRecord()) {
				this.origAlignmentNodes.add(record.getNode());
			}
			// The original alignment sets the global score to beat, so the search keeps only paths
			// at least as promising.
			this.boundRecord.initGlobalBound(originalAlignment);
			child.isProcessed(true);
			this.heap.clear();
			this.alignments.clear();
			originalAlignment = null;
			final int minMainStart = this.graph.findMinMainStart(child.getMainEnd(), child.getLength(),
					this.usePreciseMethods);
			final int maxMainStart = this.graph.findMaxMainStart(child.getMainEnd(), child.getLength());
			if (child.hasPrefix()) {
				child.isPrefixProcessed(true);
				final int minMainStartForPrefix = this.graph.findMinMainStart(minMainStart, child.getPrefixLength(),
						this.usePreciseMethods);
				final int maxMainStartForPrefix = this.graph.findMaxMainStart(maxMainStart, child.getPrefixLength());
				// Local bound is the minimum per-position combined score times the span length,
				// e.g. 768 × 10 for a 10-base prefix with intrinsic weights.
				this.boundRecord.initLocalBound(this.getRealignMinCombiScore() * child.getPrefixLength());
				// Prefix records finish one position before the core's match start.
				this.matchRealignEndInclusive = child.getMatchStart() - 1;
				this.putStartRecordsOnHeap(child.getMatchStartWithPrefix(), minMainStartForPrefix,
						maxMainStartForPrefix);
				if (child.getPrefixLength() > 5) {
					// also try starting the prefix one position further right
					this.putStartRecordsOnHeap(child.getMatchStartWithPrefix() + 1, minMainStartForPrefix + 1,
							maxMainStartForPrefix + 1);
				}
				this.processHeap(true);
			}
			this.boundRecord.initLocalBound(this.getRealignMinCombiScore() * child.getLength());
			this.matchRealignEndInclusive = child.getMatchEnd() - 1;
			// Prefix results re-enter the heap with their local scores cleared before fresh core
			// starts are added; without a prefix alignments is empty here.
			this.putAlignmentsBackOnHeap();
			this.putStartRecordsOnHeap(child.getMatchStart(), minMainStart, maxMainStart);
			this.processHeap(false);
			// The best core result is kept so the suffix stage replaces it only with a strictly
			// better-ranked record.
			HeapRecord bestRecord = this.alignments.peek();
			if (child.hasSuffix() && !this.alignments.isEmpty()) {
				child.isSuffixProcessed(true);
				this.boundRecord.initLocalBound(this.getRealignMinCombiScore() * child.getSuffixLength());
				this.matchRealignEndInclusive = child.getMatchEndWithSuffix() - 1;
				this.putAlignmentsBackOnHeap();
				this.processHeap(true);
				if (!this.alignments.isEmpty() && (bestRecord == null
						|| this.alignments.comparator().compare(this.alignments.peek(), bestRecord) < 0)) {
					bestRecord = this.alignments.peek();
				}
			}
			boolean realignmentSuccessful = false;
			// A result is used only if the comparator ranks it ahead of the original alignment's
			// bound.
			if (bestRecord != null
					&& this.alignments.comparator().compare(bestRecord, this.boundRecord) < 0) {
				final BasicLocalAlignment realignedChild = this.tracebackAlignmentPath(bestRecord);
				realignmentSuccessful = child.setRealignedBla(realignedChild);
				if (realignmentSuccessful) {
					// The prefix counts as realigned only if the winning path starts at the first
					// prefix position; the suffix likewise needs it to end at the last suffix
					// position.
					if (child.hasPrefix()
							&& bestRecord.getMatchStartPosition() == child.getMatchStartWithPrefix()) {
						child.isPrefixRealigned(true);
					}
					if (child.hasSuffix() && bestRecord.getMatchPosition() == child.getMatchEndWithSuffix() - 1) {
						child.isSuffixRealigned(true);
					}
					// realignmentNodes already holds the new path's nodes from
					// tracebackAlignmentPath; adding the original path's nodes lets a node polled
					// twice in a row drop both copies, so the graph receives nodes not shared by
					// the two paths.
					this.realignmentNodes.addAll(this.origAlignmentNodes);
					this.origAlignmentNodes.clear();
					while (!this.realignmentNodes.isEmpty()) {
						final Node pollNode = this.realignmentNodes.poll();
						final Node peekNode = this.realignmentNodes.isEmpty() ? null : this.realignmentNodes.peek();
						if (peekNode == null || pollNode != this.realignmentNodes.peek()) {
							this.origAlignmentNodes.add(pollNode);
						} else {
							this.realignmentNodes.poll();
						}
					}
					this.graph.addRealignedNodes(this.origAlignmentNodes);
					this.origAlignmentNodes.clear();
				}
			}
		} else {
			// A null chain means the child's residue flags produced no match-aligned step.
			throw new RuntimeException("could not reconstruct original alignment");
		}
	}

	/**
	 * The given start window is widened by 25 again and clamped to the graph. Each main position's
	 * node and every node chained through getNextNode is tried as a start.
	 */
	private void putStartRecordsOnHeap(final int matchStart, final int minMainStart, final int maxMainStart) {
		final int min = Util.getMinMax(this.graph.getMainStart(), this.graph.getMainEnd() - 1,
				minMainStart - REALIGN_RADIUS);
		final int max = Util.getMinMax(this.graph.getMainStart(), this.graph.getMainEnd() - 1,
				maxMainStart + REALIGN_RADIUS);
		for (int mainStart = min; mainStart <= max; ++mainStart) {
			for (Node node = this.graph.getMainNode(mainStart); node != null; node = node.getNextNode()) {
				if (this.evaluateAlignmentStart(node, matchStart)) {
					this.createStartRecordOnHeap();
				}
			}
		}
	}

	private void putAlignmentsBackOnHeap() {
		HeapRecord record = null;
		while ((record = this.alignments.poll()) != null) {
			// Clearing the local score lets the next stage's local bound apply afresh while the
			// global score carries on.
			record.clearLocalScore();
			this.heap.offer(record);
		}
	}

	/**
	 * Pops records best-first. Complete records join alignments only when their optimistic local
	 * score beats the bound's local score; others are extended over every outgoing edge.
	 * isUnaligned is true for the prefix and suffix stages and turns on local pruning.
	 */
	private void processHeap(final boolean isUnaligned) {
		HeapRecord record = null;
		while ((record = this.nextFromHeap()) != null) {
			if (record.getMatchPosition() == this.matchRealignEndInclusive
					|| record.getNode().getMainPosition() == this.graph.getMainEnd() - 1) {
				if (this.boundRecord.getLocalScore() < record.getLocalOptimisticallyForcedScore()) {
					this.alignments.offer(record);
				}
			} else {
				// A semi-redundant next record is popped too and extended with the delta computed
				// for this record's node and position, saving a second evaluation.
				final HeapRecord siblingRecord = record.isSemiRedundantTo(this.heap.peek()) ? this.nextFromHeap() : null;
				final Node sourceNode = record.getNode();
				for (Edge edge = sourceNode.getRootEdge(); edge != null; edge = edge.getNextEdge()) {
					if (this.evaluateAlignmentPath(sourceNode, edge, record.getMatchPosition() + 1)) {
						this.createChildRecordOnHeap(record, isUnaligned);
						if (siblingRecord != null) {
							this.createChildRecordOnHeap(siblingRecord, isUnaligned);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the heap head after discarding following heads fully redundant to it, keeping
	 * whichever has the higher local forced score (ties keep the first). Returns null on an empty
	 * heap.
	 */
	private HeapRecord nextFromHeap() {
		HeapRecord pollRecord = this.heap.poll();
		HeapRecord peekRecord = null;
		while ((peekRecord = this.heap.peek()) != null) {
			if (pollRecord.isFullyRedundantTo(peekRecord)) {
				if (pollRecord.getLocalForcedScore() < peekRecord.getLocalForcedScore()) {
					pollRecord = this.heap.poll();
				} else {
					this.heap.poll();
				}
			} else {
				break;
			}
		}
		return pollRecord;
	}

	private void createStartRecordOnHeap() {
		// getMaxCombiScore is 1024 under both weightings, so with 10 positions left the best
		// possible gain is 10240; a bound of 20000 then gives a threshold of 9760.
		final int maxRemainingScore = this.getMaxCombiScore()
				* (this.matchRealignEndInclusive - this.deltaRecord.getMatchPosition());
		final int localScoreThreshold = this.boundRecord.getLocalPessimisticallyForcedScore() - maxRemainingScore;
		if (this.deltaRecord.getLocalOptimisticallyForcedScore() < localScoreThreshold) {
			return;
		}
		final HeapRecord startRecord = new HeapRecord(null, this.deltaRecord);
		this.heap.offer(startRecord);
	}

	private void createChildRecordOnHeap(final HeapRecord parentRecord, final boolean isUnaligned) {
		// Local pruning runs only in prefix and suffix stages; global pruning always runs,
		// counting positions left up to the match's last suffix position.
		if (isUnaligned) {
			final int maxRemainingLocalScore = this.getMaxCombiScore()
					* (this.matchRealignEndInclusive - this.deltaRecord.getMatchPosition());
			final int localScoreThreshold = this.boundRecord.getLocalPessimisticallyForcedScore()
					- maxRemainingLocalScore;
			if (parentRecord.getLocalOptimisticallyForcedScore()
					+ this.deltaRecord.getLocalOptimisticallyForcedScore() < localScoreThreshold) {
				return;
			}
		}
		final int maxRemainingGlobalScore = this.getMaxCombiScore()
				* (this.match.getMatchEndWithSuffix() - this.deltaRecord.getMatchPosition() - 1);
		final int globalScoreThreshold = this.boundRecord.getGlobalPessimisticallyForcedScore()
				- maxRemainingGlobalScore;
		if (parentRecord.getGlobalOptimisticallyForcedScore()
				+ this.deltaRecord.getLocalOptimisticallyForcedScore() < globalScoreThreshold) {
			return;
		}
		final HeapRecord childRecord = new HeapRecord(parentRecord, this.deltaRecord);
		this.heap.offer(childRecord);
	}

	/**
	 * Rejects nodes that are uncovered and neither main nor extrinsic, and nodes whose symbol
	 * differs from the match. Otherwise it fills deltaRecord and returns true.
	 */
	private boolean evaluateAlignmentStart(final Node startNode, final int matchStartPosition) {
		if (!startNode.isCovered() && !startNode.isMain() && !startNode.isExtrinsic()) {
			return false;
		}
		if (startNode.getSymbol() != this.match.getAdjustedSymbol(matchStartPosition)) {
			return false;
		}
		// if not forcing variants, an extrinsic node without coverage is rejected unless its next main
		// node has coverage
		if (startNode.isExtrinsic() && !this.isForceVariantsEnabled && this.graph.getTotalCoverage(startNode) == 0L
				&& (startNode.getNextMainNode() == null
						|| this.graph.getTotalCoverage(startNode.getNextMainNode()) == 0L)) {
			return false;
		}
		int localScore = 0;
		if (startNode.isInsertion()) {
			// Under intrinsic weights the open penalty contributes 0; under extrinsic weights it
			// is .75 × -9216 = -6912.
			localScore += this.getCombiScore(INSERTION_OPEN_REWARD, ZERO_REWARD);
		}
		localScore += this.getCombiScore(
				startNode.isMain() ? REF_MATCH_REWARD
						: (startNode.isInsertion() ? INSERTION_MATCH_REWARD : SNV_MATCH_REWARD),
				this.getNodeScore(startNode));
		// Forcing variants gives extrinsic starts 1025, one more than full coverage.
		final long localCoverage = startNode.getCoverage();
		// forced variants favour extrinsic start nodes
		final int localForce = this.isForceVariantsEnabled && startNode.isExtrinsic()
				? FULL_COVERAGE_REWARD + 1
				: 0;
		this.deltaRecord.initDelta(matchStartPosition, startNode, localScore, localForce, localCoverage);
		return true;
	}

	/**
	 * Scores one edge, then keeps walking while the path stays on a single unbranched main edge
	 * with non-negative score, folding the whole stretch into one delta ending at the last target.
	 * Returns false when any step is rejected.
	 */
	private boolean evaluateAlignmentPath(Node sourceNode, Edge edge, int matchTargetPosition) {
		Node targetNode = edge.getTargetNode();
		int localScore = 0;
		long localCoverage = 0L;
		int localForce = 0;
		while (true) {
			if (!edge.isCovered() && !edge.isMain() && !edge.isExtrinsic()) {
				return false;
			}
			if (!targetNode.isCovered() && !targetNode.isMain() && !targetNode.isExtrinsic()) {
				return false;
			}
			if (edge.isExtrinsic() && !this.isForceVariantsEnabled && sourceNode.isMain()
					&& this.graph.getTotalCoverage(sourceNode) == 0L && (targetNode.getNextMainNode() == null
							|| this.graph.getTotalCoverage(targetNode.getNextMainNode()) == 0L)) {
				return false;
			}
			final byte targetMatchSymbol = this.match.getAdjustedSymbol(matchTargetPosition);
			if (sourceNode.isMain() && edge.isInsertion()) {
				localScore += this.getCombiScore(INSERTION_OPEN_REWARD, ZERO_REWARD);
			} else if (sourceNode.isMain() && edge.isDeletion()) {
				localScore += this.getCombiScore(DELETION_OPEN_REWARD, ZERO_REWARD);
			}
			// A symbol match adds reward and coverage. Under forced variants, taking an extrinsic
			// edge after a matched base adds 1025, while passing through a span covered by an
			// extrinsic variant subtracts 1025.
			if (targetMatchSymbol == targetNode.getSymbol()) {
				localScore += this.getCombiScore(
						targetNode.isMain() ? REF_MATCH_REWARD
								: (targetNode.isInsertion() ? INSERTION_MATCH_REWARD : SNV_MATCH_REWARD),
						this.getEdgeScore(sourceNode, edge));
				if (this.isForceVariantsEnabled) {
					if (edge.isExtrinsic()
							&& sourceNode.getSymbol() == this.match.getAdjustedSymbol(matchTargetPosition - 1)) {
						localForce += FULL_COVERAGE_REWARD + 1;
					} else if (this.graph.isSpannedByExtrinsicVariant(sourceNode.getMainPosition(),
							targetNode.getMainPosition() + 1)) {
						localForce -= FULL_COVERAGE_REWARD + 1;
					}
				}
				localCoverage += edge.getCoverage();
				localCoverage += targetNode.getCoverage();
			} else if (!this.allowMismatches
					|| sourceNode.getSymbol() != this.match.getAdjustedSymbol(matchTargetPosition - 1)
					|| this.getNodeScore(sourceNode) < (sourceNode.isInsertion() ? INS_MISMATCH_MIN_COVERAGE_SCORE
							: MISMATCH_MIN_COVERAGE_SCORE)
					|| this.getEdgeScore(sourceNode, edge) < MISMATCH_MIN_COVERAGE_SCORE) {
				// Low-coverage mismatches are still taken onto extrinsic targets when both
				// mismatch flags are on and the source matched the previous base.
				if (!this.allowMismatches || !this.allowInsertionMismatches || !targetNode.isExtrinsic()
						|| sourceNode.getSymbol() != this.match.getAdjustedSymbol(matchTargetPosition - 1)) {
					return false;
				}
				localScore += this.getCombiScore(MISMATCH_REWARD, ZERO_REWARD);
			} else {
				// Mismatch coverage is not added to localCoverage, unlike the match branch.
				localScore += this.getCombiScore(MISMATCH_REWARD, ZERO_REWARD);
				if (this.isForceVariantsEnabled && this.graph
						.isSpannedByExtrinsicVariant(sourceNode.getMainPosition(), targetNode.getMainPosition() + 1)) {
					localForce -= FULL_COVERAGE_REWARD + 1;
				}
			}
			// The walk stops at a negative score, a non-main edge, a branching target, the stage
			// end or the graph's last main position; the delta then describes the whole walked
			// stretch.
			if (localScore < 0 || !edge.isMain() || targetNode.getRootEdge().hasNextEdge()
					|| matchTargetPosition == this.matchRealignEndInclusive
					|| targetNode.getMainPosition() == this.graph.getMainEnd() - 1) {
				this.deltaRecord.initDelta(matchTargetPosition, targetNode, localScore, localForce, localCoverage);
				return true;
			}
			sourceNode = targetNode;
			edge = targetNode.getRootEdge();
			targetNode = edge.getTargetNode();
			++matchTargetPosition;
		}
	}

	/**
	 * Uncovered nodes score 1024 when main and 0 otherwise; covered nodes score their share of
	 * total coverage at that position.
	 */
	private int getNodeScore(final Node node) {
		final long totalCoverage = this.graph.getTotalCoverage(node);
		if (totalCoverage == 0L) {
			return node.isMain() ? REFERENCE_INTRO_COVERAGE_REWARD : ZERO_REWARD;
		}
		return getCoverageScore(node.getCoverage(), totalCoverage);
	}

	/**
	 * An uncovered extrinsic edge in extrinsic mode scores 1024. Otherwise the share is edge
	 * coverage over the source's outgoing coverage, with the zero test made on the target's total.
	 */
	private int getEdgeScore(final Node sourceNode, final Edge edge) {
		if (edge.isExtrinsic() && this.extrinsicAlign && edge.getCoverage() == 0) {
			return EXTRINSIC_INTRO_COVERAGE_REWARD;
		}
		final long totalCoverage = this.graph.getTotalCoverage(edge.getTargetNode());
		if (totalCoverage == 0L) {
			return edge.getTargetNode().isMain() ? REFERENCE_INTRO_COVERAGE_REWARD : ZERO_REWARD;
		}
		return getCoverageScore(edge.getCoverage(), this.graph.getTotalOutgoingCoverage(sourceNode));
	}

	/**
	 * E.g. 3 of 4 reads gives 3072 / 4 = 768; 1 of 3 truncates to 341. Equal counts return 1024
	 * directly.
	 */
	private static int getCoverageScore(final long coverage, final long totalCoverage) {
		if (totalCoverage == 0L) {
			return 0;
		}
		if (coverage == totalCoverage) {
			return FULL_COVERAGE_REWARD;
		}
		return (int) (scale(coverage) / totalCoverage);
	}

	/**
	 * The cast truncates toward zero, e.g. extrinsic weights with an SNV match (-3072) and
	 * coverage 512 give -2304 + 128 = -2176.
	 */
	private int getCombiScore(final int alignmentScore, final int coverageScore) {
		final float alignmentWeight = this.extrinsicAlign ? ALIGNMENT_WEIGHT_EXTRINSIC : ALIGNMENT_WEIGHT_INTRINSIC;
		return (int) (alignmentWeight * alignmentScore + (1.0f - alignmentWeight) * coverageScore);
	}

	private int getMaxCombiScore() {
		return this.getCombiScore(REF_MATCH_REWARD, FULL_COVERAGE_REWARD);
	}

	private int getRealignMinCombiScore() {
		return this.getCombiScore(ZERO_REWARD, REALIGN_MIN_COVERAGE_SCORE);
	}

	/**
	 * Multiplies by 2^10, e.g. .75f becomes 768; the int and long forms shift left by 10 bits, and
	 * descale divides by 2^10.
	 */
	static final int scale(final float f) {
		return (int) Math.scalb(f, SCORE_SCALE);
	}

	static final int scale(final int i) {
		return i << SCORE_SCALE;
	}

	static final long scale(final double d) {
		return (long) Math.scalb(d, SCORE_SCALE);
	}

	static final long scale(final long l) {
		return l << SCORE_SCALE;
	}

	static final float descale(final int i) {
		return Math.scalb((float) i, -SCORE_SCALE);
	}

	static final double descale(final long l) {
		return Math.scalb((double) l, -SCORE_SCALE);
	}

	/**
	 * Replays the child's existing residue flags as a record chain using the same evaluators the
	 * search uses, so its scores compare directly with search results. Returns the chain's last
	 * record.
	 */
	private HeapRecord reconstructOriginalAlignment(final Match.Child child) {
		final BasicLocalAlignment childBla = child.getBla();
		final boolean[] mainResidues = childBla.getMainResidues(0, childBla.getMatchLength());
		final boolean[] matchResidues = childBla.getMatchResidues(0, childBla.getMatchLength());
		int mainPosition = child.getMainStart();
		int matchPosition = child.getMatchStart();
		HeapRecord parentRecord = null;
		HeapRecord childRecord = null;
		for (int r = 0, rMax = mainResidues.length; r < rMax; ++r) {
			final boolean mainAligned = mainResidues[r];
			final boolean matchAligned = matchResidues[r];
			final Node sourceNode = (parentRecord == null) ? null : parentRecord.getNode();
			final byte matchSymbol = this.match.getAdjustedSymbol(matchPosition);
			// Setting the stage end to the current position makes evaluateAlignmentPath stop after
			// one step instead of folding a main stretch.
			this.matchRealignEndInclusive = matchPosition;
			if (mainAligned && matchAligned) {
				// Both aligned means a main node at offset 0; match-only means an insertion node
				// hanging after the previous main position.
				final Node targetNode = this.graph.getNode(mainPosition, 0, matchSymbol);
				if (sourceNode == null) {
					this.evaluateAlignmentStart(targetNode, matchPosition);
				} else {
					final Edge edge = this.graph.getEdge(sourceNode, targetNode);
					this.evaluateAlignmentPath(sourceNode, edge, matchPosition);
				}
				++mainPosition;
				++matchPosition;
				childRecord = new HeapRecord(parentRecord, this.deltaRecord);
				parentRecord = childRecord;
			} else if (!mainAligned && matchAligned) {
				if (sourceNode == null) {
					final Node targetNode = this.graph.getNode(mainPosition - 1, child.getMatchStartOffset(),
							matchSymbol);
					this.evaluateAlignmentStart(targetNode, matchPosition);
				} else {
					final Node targetNode = this.graph.getNode(mainPosition - 1, sourceNode.getInsertionOffset() + 1,
							matchSymbol);
					final Edge edge = this.graph.getEdge(sourceNode, targetNode);
					this.evaluateAlignmentPath(sourceNode, edge, matchPosition);
				}
				++matchPosition;
				childRecord = new HeapRecord(parentRecord, this.deltaRecord);
				parentRecord = childRecord;
			} else if (mainAligned && !matchAligned) {
				++mainPosition;
			}
			// Stops once the match position passes the end of the match sequence.
			if (matchPosition >= this.match.getBasicSequence().getLength()) {
				break;
			}
		}
		return childRecord;
	}

	/**
	 * Walks from the last record back to the root, appending residue flags in reverse and then
	 * reversing them. The nodes met are also queued for realignChild's node merge. Each step must
	 * advance the match position by at least 1, never move the main position back, and advance
	 * both equally when the match moves more than one position.
	 */
	BasicLocalAlignment tracebackAlignmentPath(final HeapRecord lastRecord) {
		this.mainResidues.clear();
		this.matchResidues.clear();
		HeapRecord record = lastRecord;
		while (record.hasParentRecord()) {
			final int mainPosition = record.getNode().getMainPosition();
			final int matchPosition = record.getMatchPosition();
			final HeapRecord parentRecord = record.getParentRecord();
			final int mainPosDiff = mainPosition - parentRecord.getNode().getMainPosition();
			final int matchPosDiff = matchPosition - parentRecord.getMatchPosition();
			if (matchPosDiff < 1) {
				throw new RuntimeException(
						String.format("matchPosDiff [%d] < 1 [%s]", matchPosDiff, this.match.getName()));
			} else if (mainPosDiff < 0) {
				throw new RuntimeException(
						String.format("mainPosDiff [%d] < 0 [%s]", mainPosDiff, this.match.getName()));
			} else if (matchPosDiff > 1 && matchPosDiff != mainPosDiff) {
				throw new RuntimeException(
						String.format("matchPosDiff [%d] > 1, but mainPosDiff [%d]  [%s]", matchPosDiff, mainPosDiff,
								this.match.getName()));
			} else if (matchPosDiff == mainPosDiff) {
				this.mainResidues.add(true);
				this.matchResidues.add(true);
				this.realignmentNodes.offer(record.getNode());
				for (int i = 1; i < matchPosDiff; ++i) {
					this.mainResidues.add(true);
					this.matchResidues.add(true);
					this.realignmentNodes.offer(this.graph.getMainNode(mainPosition - i));
				}
			} else if (matchPosDiff == 1 && mainPosDiff == 0) {
				this.mainResidues.add(false);
				this.matchResidues.add(true);
				this.realignmentNodes.offer(record.getNode());
			} else if (matchPosDiff == 1 && mainPosDiff > 1) {
				this.mainResidues.add(true);
				this.matchResidues.add(true);
				this.realignmentNodes.offer(record.getNode());
				for (int i = 1; i < mainPosDiff; ++i) {
					this.mainResidues.add(true);
					this.matchResidues.add(false);
				}
			} else {
				throw new RuntimeException(String.format("matchPosDiff [%d], mainPosDiff [%d]", matchPosDiff,
						mainPosDiff));
			}
			record = record.getParentRecord();
		}
		this.realignmentNodes.offer(record.getNode());
		// An insertion root gets a match-only flag and insertion-offset-minus-one pairs of false
		// flags; its alignment starts one main position after its anchor.
		if (record.getNode().isInsertion()) {
			this.mainResidues.add(false);
			this.matchResidues.add(true);
			final int insertionOffset = record.getNode().getInsertionOffset();
			for (int i = insertionOffset - 1; i > 0; --i) {
				this.mainResidues.add(false);
				this.matchResidues.add(false);
			}
		} else {
			this.mainResidues.add(true);
			this.matchResidues.add(true);
		}
		this.mainResidues.reverse();
		this.matchResidues.reverse();
		return SEQUENCE_CLUSTER_FACTORY.createBasicLocalAlignment(
				record.getNode().getMainPosition() + (record.getNode().isInsertion() ? 1 : 0),
				(boolean[]) this.mainResidues.toArray(), record.getMatchPosition(),
				(boolean[]) this.matchResidues.toArray());
	}
}
