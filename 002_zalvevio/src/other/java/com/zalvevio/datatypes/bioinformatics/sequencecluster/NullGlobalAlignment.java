/*
 * Provides a global alignment with no content. Every alignment query, from positions and coverage
 * to match children and wrapping, throws UnsupportedOperationException. Only three members do real
 * work: a constant size estimate, a state restore that does nothing, and a persistence substitute.
 * Code holding one of these can store it, but must not ask it about positions, matches or
 * statistics.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.NullGlobalAlignmentValue;

import java.io.ObjectStreamException;

/**
 * Has no fields, so there is no state to save, restore or estimate beyond the type itself.
 */
final class NullGlobalAlignment implements GlobalAlignment, Replaceable, SizeEstimateable {

	public NullGlobalAlignment() {}

	/**
	 * The child searches give no not-found result here; they always throw, so callers must
	 * recognise this object before searching.
	 */
	public int findCoveringChild(boolean gapped, int matchIndex, int fromChild, int start, int end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// A constant, since the object has no fields whose size could vary.
		return 16;
	}

	@Override
	public int findIntersectingChild(boolean gapped, int matchIndex, int fromChild, int start, int end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAlignmentPositionMain(boolean gapped, int position, boolean after) {
		throw new UnsupportedOperationException();
	}

	public int getAlignmentPositionMatch(boolean gapped, int matchIndex, int position, boolean after) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Coverage and paired-end statistics throw rather than returning zero, so an empty alignment
	 * is never reported as one with zero coverage.
	 */
	@Override
	public double getAverageCoverage() {
		throw new UnsupportedOperationException();
	}

	public double getAveragePairedEndDistance() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] getGaps() {
		throw new UnsupportedOperationException();
	}

	@Override
	public DoubleInt getIntersectingMatches(boolean gapped, int start, int end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLength(boolean gapped) {
		// Even the length is undefined, so code that lays out alignments by length must handle
		// this object separately.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMainEnd(boolean gapped) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMainPosition(boolean gapped, int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMainStart(boolean gapped) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMatchChildCount(int matchIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMatchEnd(boolean gapped, int matchIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMatchEnd(boolean gapped, int matchIndex, int childIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isMatchWrapped(boolean gapped, int matchIndex) {
		throw new UnsupportedOperationException();
	}

	public boolean isMatchWrapped(boolean gapped, int matchIndex, int childIndex) {
		throw new UnsupportedOperationException();
	}

	public int getMatchPosition(boolean gapped, int matchIndex, int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMatchPosition(boolean gapped, int matchIndex, int childIndex, int position) {
		throw new UnsupportedOperationException();
	}

	public int[] getMatchPositions(boolean gapped, int matchIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] getMatchPositions(boolean gapped, int matchIndex, int childIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMatchStart(boolean gapped, int matchIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMatchStart(boolean gapped, int matchIndex, int childIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxCoverage() {
		throw new UnsupportedOperationException();
	}

	public int getMaxPairedEndDistance() {
		throw new UnsupportedOperationException();
	}

	public int getMinCoverage() {
		throw new UnsupportedOperationException();
	}

	public int getMinPairedEndDistance() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCircular() {
		throw new UnsupportedOperationException();
	}

	public boolean isIntersecting(boolean gapped, int matchIndex, int start, int end) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Ignores the supplied state entirely, since there are no fields to fill.
	 */
	@Override
	public void restoreState(Object state) throws ObjectStreamException {}

	/**
	 * Persists a new NullGlobalAlignmentValue in place of this object. Because restoreState
	 * ignores what it is given, writing and restoring loses nothing.
	 */
	public Object writeReplace() throws ObjectStreamException {
		return (Object) new NullGlobalAlignmentValue();
	}

	@Override
	public DoubleInt getWrappedMatches(boolean gapped) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getWrapLength(boolean gapped) {
		throw new UnsupportedOperationException();
	}

	public int getMinimumChildDistance(boolean gapped, int matchIndex) {
		throw new UnsupportedOperationException();
	}

}
