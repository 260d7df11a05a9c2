/*
 * A data-less placeholder for a global alignment. Every alignment query throws
 * UnsupportedOperationException, so callers must not query it. It takes part only in size
 * estimation, where it reports a fixed 16 bytes, and in serialization: writeReplace writes a
 * NullGlobalAlignmentValue in its place, and restoreState accepts any data and does nothing
 * because there is no state to rebuild.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.NullGlobalAlignmentValue;

import java.io.ObjectStreamException;

/**
 * The class has no fields, so all instances behave identically and none can be changed after
 * construction.
 */
final class NullGlobalAlignment implements GlobalAlignment, Replaceable, SizeEstimateable {
    /**
     * The public no-argument constructor sets nothing; restoreState, which is also empty, is the
     * only other step involved when an instance is rebuilt from its serialized value.
     */
    public NullGlobalAlignment() {
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // The constant does not depend on any content, because there is no content; lazy-reference
        // size accounting sees every instance as the same small cost.
        return 16; // fixed size for empty object
    }

    @Override
    public int getWrapLength(final boolean includeEnds) {
        // The query methods from here down to isIntersecting all throw the same way, so code
        // holding a GlobalAlignment must tell this case apart before asking for lengths,
        // positions, coverage or gaps.
        throw new UnsupportedOperationException();
    }

    @Override
    public DoubleInt getWrappedMatches(final boolean includeEnds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getGaps() {
        throw new UnsupportedOperationException();
    }

    /**
     * Child lookups fail here as well, so a search over children cannot treat this object as
     * having zero children; it gets an exception instead of an index.
     */
    @Override
    public int findCoveringChild(final boolean overlap, final int main, final int mainStart, final int mainEnd, final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findIntersectingChild(final boolean overlap, final int main, final int mainStart, final int mainEnd, final int index) {
        throw new UnsupportedOperationException();
    }

    public int getMinimumChildDistance(final boolean overlap, final int main) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchChildCount(final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAlignmentPositionMain(final boolean overlap, final int index, final boolean isStart) {
        throw new UnsupportedOperationException();
    }

    public int getAlignmentPositionMatch(final boolean overlap, final int mainIndex, final int matchIndex, final boolean isStart) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DoubleInt getIntersectingMatches(final boolean overlap, final int mainStart, final int mainEnd) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength(final boolean exact) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMainEnd(final boolean overlap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMainPosition(final boolean overlap, final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMainStart(final boolean overlap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchEnd(final boolean overlap, final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchEnd(final boolean overlap, final int mainIndex, final int matchIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMatchWrapped(final boolean overlap, final int main) {
        throw new UnsupportedOperationException();
    }

    public boolean isMatchWrapped(final boolean overlap, final int mainIndex, final int matchIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchPosition(final boolean overlap, final int index, final int mainIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchPosition(final boolean overlap, final int mainIndex, final int matchIndex, final int index) {
        throw new UnsupportedOperationException();
    }

    public int[] getMatchPositions(final boolean overlap, final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getMatchPositions(final boolean overlap, final int mainIndex, final int matchIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchStart(final boolean overlap, final int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMatchStart(final boolean overlap, final int mainIndex, final int matchIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * The coverage and paired-end statistics also throw rather than returning zero, so averages
     * computed over several alignments cannot silently include this one.
     */
    public int getMinCoverage() {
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
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxPairedEndDistance() {
        throw new UnsupportedOperationException();
    }

    public double getAveragePairedEndDistance() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCircular() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isIntersecting(final boolean overlap, final int main, final int mainStart, final int mainEnd) {
        throw new UnsupportedOperationException();
    }

    /**
     * The method is empty because the written value carries nothing that needs restoring; the
     * argument is ignored whatever its type, including null.
     */
    @Override
    public void restoreState(final Object data) throws ObjectStreamException {
    }

    /**
     * Serialization writes a fresh NullGlobalAlignmentValue for every instance, so the stream
     * holds only a marker object and no alignment data.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        return new NullGlobalAlignmentValue();
    }
}
