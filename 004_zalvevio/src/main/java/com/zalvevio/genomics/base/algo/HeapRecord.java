/*
 * Holds one step of a scored path through graph nodes: the node reached, its match position, local
 * and global score, force and coverage, and a parent link so the whole path can be walked back to
 * its root. A child is built from a parent and an auxiliary record whose local fields were set by
 * assign; the child's local and global values add the parent's sums, and root positions are
 * inherited from the parent or taken from this record when there is no parent. ScoreComparator
 * sorts records best first, and PositionComparator orders them by location.
 */
package com.zalvevio.genomics.base.algo;

import java.util.Comparator;

final class HeapRecord {

	public static class ScoreComparator implements Comparator<HeapRecord> {
		@Override
		public final int compare(HeapRecord record1, HeapRecord record2) {
			// Higher score plus force sorts first, then higher global coverage; ties fall back to
			// ascending root match position, root main position and node main position. For
			// example, sums of 10 and 7 give -1, so the 10 record comes first.
			if (record1 == record2) return 0;
			if ( (record1.globalScore + record1.globalForce) != (record2.globalScore +  record2.globalForce) ) {
				return ( (record1.globalScore + record1.globalForce) < (record2.globalScore +  record2.globalForce) ? 1 : -1 );
			} else if (record1.globalCov != record2.globalCov) {
				return (record1.globalCov < record2.globalCov ? 1 : -1);
			} else if (record1.rootMatchPos != record2.rootMatchPos) {
				return (record1.rootMatchPos < record2.rootMatchPos ? -1 : 1);
			} else if (record1.rootMainPos != record2.rootMainPos) {
				return (record1.rootMainPos < record2.rootMainPos ? -1 : 1);
			} else if (record1.node.getMainPos() != record2.node.getMainPos()) {
				return (record1.node.getMainPos() < record2.node.getMainPos() ? -1 : 1);
			} else {
				// Records that tie on every one of these keys compare as equal even when their
				// nodes or symbols differ.
				return 0;
			}
		}
	}
	
	public static class PositionComparator implements Comparator<HeapRecord> {
		@Override
		public final int compare(HeapRecord record1, HeapRecord record2) {
			if (record1 == record2) {
				return 0;
			} else if (record1.node.getMainPos() != record2.node.getMainPos()) {
				// Ascending by node main position, then match position, root match position,
				// insertion offset, and finally symbol difference.
				return (record1.node.getMainPos() < record2.node.getMainPos() ? -1 : 1);
			} else if (record1.matchPos != record2.matchPos) {
				return (record1.matchPos < record2.matchPos ? -1 : 1);
			} else if (record1.rootMatchPos != record2.rootMatchPos) {
				return (record1.rootMatchPos < record2.rootMatchPos ? -1 : 1);
			} else if (record1.node.getInsOff() != record2.node.getInsOff()) {
				return (record1.node.getInsOff() < record2.node.getInsOff() ? -1 : 1);
			} else {
				return (record1.node.getSym() - record2.node.getSym());
			}
		}
	}
	
	// parent
	private final HeapRecord parent;

	// node stored in this record
	private int matchPos;
	private GraphNode node;

	// local values
	private int localScore;
	private int localForce;
	private long localCov;

	// global values
	private int globalScore;
	private int globalForce;
	private long globalCov;

	// root
	private int rootMatchPos;
	private int rootMainPos;

	// null record
	HeapRecord() {
		// An empty record: matchPos -1 and no node until assign fills it, while every score, force
		// and coverage field keeps its zero default.
		this.parent = null;
		this.matchPos = -1;
		this.node = null;
	}

	// new record from a parent and an auxiliary record
	HeapRecord(HeapRecord parentRecord, HeapRecord auxRecord) {
		this.parent = parentRecord;

		// init
		this.matchPos = auxRecord.matchPos;
		this.node = auxRecord.node;
		// The auxiliary record's local values seed both the local and the global sums before the
		// parent's totals are added.
		this.localScore = this.globalScore = auxRecord.localScore;
		this.localForce = this.globalForce = auxRecord.localForce;
		this.localCov = this.globalCov = auxRecord.localCov;
		// computation
		if (parentRecord == null) {
			this.rootMatchPos = this.matchPos;
			// Without a parent, this record is its own root; the auxiliary record must carry a
			// node or this call fails.
			this.rootMainPos = node.getMainPos();
		} else {
			// Example: a parent with local score 5 and global score 12, plus an auxiliary local
			// score 3, gives a child local score 8 and global score 15.
			this.localScore += parentRecord.localScore;
			this.localForce += parentRecord.localForce;
			this.localCov += parentRecord.localCov;
			this.globalScore += parentRecord.globalScore;
			this.globalForce += parentRecord.globalForce;
			this.globalCov += parentRecord.globalCov;
			this.rootMatchPos = parentRecord.rootMatchPos;
			this.rootMainPos = parentRecord.rootMainPos;
		}
	}

	// copies all fields except the parent
	final void copyFrom(HeapRecord source) {
		// parent is final, so the copy keeps its own parent while taking every other field.
		this.matchPos = source.matchPos;
		this.node = source.node;
		this.localScore = source.localScore;
		this.localForce = source.localForce;
		this.localCov = source.localCov;
		this.globalScore = source.globalScore;
		this.globalForce = source.globalForce;
		this.globalCov = source.globalCov;
		this.rootMatchPos = source.rootMatchPos;
		this.rootMainPos = source.rootMainPos;
	}

	// sets the local score and clears local force and coverage
	final void setLocalScore(int newScore) {
		this.localScore = newScore;
		this.localForce = 0;
		this.localCov = 0;
	}

	// assign for empty records
	final void assign(int matchPos, GraphNode node, int locScore, int locForce, long locCov) {
		this.matchPos = matchPos;
		this.node = node;
		this.localScore = locScore;
		this.localForce = locForce;
		this.localCov = locCov;
	}

	////////////////////////////
	// inspecting record info //
	////////////////////////////

	final HeapRecord getParent() {
		return parent;
	}

	@SuppressWarnings("unused")
	final boolean hasParent() {
		return (parent != null);
	}

	final int getMatchPos() {
		return matchPos;
	}

	final GraphNode getNode() {
		return node;
	}

	final int getLocalScore() {
		return localScore;
	}

	final int getLocalMax() {
		// Force is added only when it raises the value: score 10 with force -3 gives 10 here and 7
		// from getLocalMin.
		return (localForce > 0 ? localScore + localForce : localScore);
	}

	final int getLocalMin() {
		return (localForce < 0 ? localScore + localForce : localScore);
	}

	final int getLocalSum() {
		return localScore + localForce;
	}

	final void clearLocal() {
		this.localScore = 0;
		this.localForce = 0;
		this.localCov = 0;
	}

	final int getGlobalMax() {
		return (globalForce > 0 ? globalScore + globalForce : globalScore);
	}

	@SuppressWarnings("unused")
	final int getGlobalMin() {
		return (globalForce < 0 ? globalScore + globalForce : globalScore);
	}

	final int getRootMatchPos() {
		return rootMatchPos;
	}

	final boolean isSameRecord(HeapRecord record) {
		if (record == null) {
			return false;
		}
		// The node is compared by reference; isSameMatch below does the same check but ignores the
		// root match position.
		return (this.matchPos == record.matchPos &&
				this.rootMatchPos == record.rootMatchPos &&
				this.node == record.node);
	}

	final boolean isSameMatch(HeapRecord record) {
		if (record == null) {
			return false;
		}
		return (this.matchPos == record.matchPos &&
				this.node == record.node);
	}

	@Override
	public String toString() {
		HeapRecord r;
		StringBuilder str = new StringBuilder();
		str.append("\n=== HEAP RECORD ===\n");
		str.append(formatRow());
		r = this;
		// Appends one row per ancestor, ending with the root record.
		while ((r.getParent()) != null) {
			r = r.getParent();
			str.append("\n" + r.formatRow());
		}
		return str.toString();
	}

	private String formatRow() {
		// Scores are printed both as ScoreUtils floats and as the raw ints, and positions print
		// one-based.
		return String.format("matchPos:%3d\tmainPos:%3d\tinsOff:%3d\tsym:%1s\t" +
				"localScore:%6.2f (%5d)\tlocalForce:%6.2f (%5d)\tlocalCov:%4d\t" +
				"globalScore:%6.2f (%5d)\tglobalForce:%6.2f (%5d)\tglobalCov:%4d\t",
				this.matchPos + 1,
				this.node.getMainPos() + 1,
				this.node.getInsOff(),
				DnaSymbols.toChar(this.node.getSym()),
				ScoreUtils.toFloat(this.localScore), this.localScore,
				ScoreUtils.toFloat(this.localForce), this.localForce,
				this.localCov,
				ScoreUtils.toFloat(this.globalScore), this.globalScore,
				ScoreUtils.toFloat(this.globalForce), this.globalForce,
				this.globalCov);
	}
}
