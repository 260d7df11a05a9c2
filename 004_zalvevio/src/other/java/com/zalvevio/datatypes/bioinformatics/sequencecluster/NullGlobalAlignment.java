/*
 * Serves as a global alignment that holds no data. Every GlobalAlignment query throws
 * UnsupportedOperationException, so the object can only be created, size-estimated and serialized.
 * writeReplace emits a new NullGlobalAlignmentValue, and restoreState ignores its argument, so a
 * round trip gives another object of this kind with nothing to restore.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.NullGlobalAlignmentValue;

import java.io.ObjectStreamException;

final class NullGlobalAlignment implements GlobalAlignment, Replaceable, SizeEstimateable {

    public NullGlobalAlignment() {
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // Fixed estimate; the object has no fields, so nothing varies it.
        return 16;
    }

    @Override
    public int getWrapLength(boolean forward) {
        // Each query throws instead of returning a neutral value such as 0 or an empty array, so
        // code that asks this object for alignment data fails at once instead of computing with
        // made-up numbers.
        throw new UnsupportedOperationException();
    }

    @Override
    public DoubleInt getWrappedMatches(boolean forward) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getGaps() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findCoveringChild(boolean forward, int position, int length, int tolerance, int limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findIntersectingChild(boolean forward, int position, int maxDistance, int minLength, int minChildPairMatchLength) {
        throw new UnsupportedOperationException();
    }

    public int getMinimumChildDistance(boolean forward, int maxDistance) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchChildCount(int maxKind) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAlignmentPositionMain(boolean forward, int index, boolean wrapAtEnd) {
        throw new UnsupportedOperationException();
    }

    public int getAlignmentPositionMatch(boolean forward, int index, int matchIndex, boolean wrapAtEnd) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DoubleInt getIntersectingMatches(boolean forward, int startIndex, int endIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength(boolean forward) {
        // No length is defined for either direction; any call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMainEnd(boolean forward) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMainPosition(boolean forward, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMainStart(boolean forward) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchEnd(boolean forward, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchEnd(boolean forward, int index, int matchIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMatchWrapped(boolean forward, int index) {
        // Both overloads throw regardless of the index values, even out-of-range ones.
        throw new UnsupportedOperationException();
    }

    public boolean isMatchWrapped(boolean forward, int index, int matchIndex) {
        throw new UnsupportedOperationException();
    }

    public int getMatchPosition(boolean forward, int index, int matchIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchPosition(boolean forward, int index, int matchIndex, int offset) {
        throw new UnsupportedOperationException();
    }

    public int[] getMatchPositions(boolean forward, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getMatchPositions(boolean forward, int index, int match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchStart(boolean forward, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchStart(boolean forward, int index, int matchIndex) {
        throw new UnsupportedOperationException();
    }

    public int getMinCoverage() {
        // Coverage is never reported as zero; the minimum, maximum and average all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxCoverage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getAverageCoverage() {
        throw new UnsupportedOperationException();
    }

    public int getMinPairedEndDistance() {
        // Paired-end distance queries throw the same way, so callers cannot read a default
        // distance from this object.
        throw new UnsupportedOperationException();
    }

    public int getMaxPairedEndDistance() {
        throw new UnsupportedOperationException();
    }

    public double getAveragePairedEndDistance() {
        throw new UnsupportedOperationException();
    }

    /**
     * Circularity is not known either, so this throws rather than return false.
     */
    public boolean isCircular() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isIntersecting(boolean forward, int startIndex, int endIndex, int tolerance) {
        // Throws for any range and tolerance, including an empty range.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // A new value object is written on each call, and this class sets nothing on it.
        return new NullGlobalAlignmentValue();
    }

    /**
     * Nothing to rebuild: the object has no fields, so any state, including null, is accepted.
     */
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
    }

}
