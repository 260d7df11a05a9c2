/*
 * Gathers the scattered local alignments of rejected alignments into a PairedReversalObserver and
 * merges them into one shared final observer. reset makes a fresh working observer for each run,
 * rejectAlignment feeds it, and the IteratorResult from getResult adds it to finalObserver when
 * allDone is called. Accepted alignments, per-position events and iterate do nothing, and
 * getParent builds a new collector on the same final observer, so several collectors feed one
 * total.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.algo.variation.PairedReversalObserver;
import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RequirementInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.ResultMatchListIterator;

public class PairedReversalCollector implements VariantIteratorNode,
		AlignmentRequirementHandler, ResultMatchListIterator {
	/**
	 * Working observer of the current run; it is null until reset, so rejectAlignment must not
	 * come before the first reset.
	 */
	private PairedReversalObserver observer;
	private PairedReversalObserver finalObserver;
	
	public PairedReversalCollector(PairedReversalObserver final1) {
		finalObserver = final1;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public void setDepth(int d) {
	}

	@Override
	public PositionCursor getState() {
		// A new cursor on each call; it reports allele index 0 and never declares itself terminal.
		return new NoOpMatchHandler();
	}
	
	private static class NoOpMatchHandler implements PositionCursor {
		@Override
		public void init(int a, int b, int c, byte d) {
		}

		@Override
		public void handleMatch(PositionInfo pos, int alleleIndex) {
		}

		@Override
		public void handleDelete(PositionInfo pos, int alleleIndex) {
		}

		@Override
		public void done(int alleleIndex) {
		}

		@Override
		public int getAlleleIndex() {
			return 0;
		}

		@Override
		public boolean isTerminal() {
			return false;
		}
		
	}
	@Override
	public void reset(int segmentLength, int refLength, boolean wantAlignments) {
		observer = new PairedReversalObserver();
	}

	public void iterate(int handlerCount, int singleOnlyCount,
			boolean randomOnly, Activity activity) throws InterruptedException,
			AlgoException {
	}

	@Override
	public void acceptAlignment(AlignmentInfo alignment, int alignmentIndex) {
	}

	@Override
	public void rejectAlignment(AlignmentInfo alignment, int alignmentIndex) {
		observer.observe(alignment.getScatteredLocalAlignment());
	}

	@Override
	public RequirementInfo getLeftRequirement() {
		return RequirementInfo.REQUIRED_EVERY_TIME;
	}

	@Override
	public RequirementInfo getRightRequirement() {
		return RequirementInfo.NOT_REQUIRED;
	}
	
	private class ObserverFlushResult implements IteratorResult {
		private PairedReversalObserver observer;

		public ObserverFlushResult(PairedReversalObserver observer2) {
			observer = observer2;
		}

		@Override
		public void allDone() {
			finalObserver.observe(observer);
		}
	}

	@Override
	public IteratorResult getResult() {
		// The observer is captured now, so a later reset starts a new one without changing what
		// this result merges.
		return new ObserverFlushResult(observer);
	}

	@Override
	public VariantIteratorNode getParent() {
		return new PairedReversalCollector(finalObserver);
	}
}
