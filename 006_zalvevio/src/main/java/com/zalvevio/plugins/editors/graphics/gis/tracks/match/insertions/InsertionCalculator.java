/*
 * Finds insertion positions across a visible reference range so they can be drawn, and collects
 * the inserted bases of a single read. calculateInsertions asks the position provider which part
 * of the range still needs updating. It then scans every sub-alignment in the data, counting
 * insertions and coverage per position, and hands positions whose insertion share meets the
 * model's threshold back to the provider. findInsertionsInAlignment does the per-alignment gap
 * scan, and recordInsertions separately fills an InsertionInfoContainer from a wrapper's
 * alteration iterator.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match.insertions;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.InsertionInfoContainer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.LocalAlignmentWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.factory.primitive.IntSets;

public class InsertionCalculator {
    private final Granularity granularity;
    private final InsertionPositionProvider insPoser;
    private final MatchStackModel matchStackModel;
    private final MatchTrackSession session;

    public InsertionCalculator(final Granularity granularity, final InsertionPositionProvider insPoser, final MatchStackModel matchStackModel, final MatchTrackSession session) {
        this.granularity = granularity;
        this.insPoser = insPoser;
        this.matchStackModel = matchStackModel;
        this.session = session;
    }

    /**
     * Returns true only when insertions were added to the provider; it returns false when the
     * preconditions fail, nothing is left to update, the activity is stopped, or no position
     * passes the threshold.
     */
    public boolean calculateInsertions(final int refStart, final int refEnd, final List<LocalAlignmentWrapper> data, final Activity activity) {
        // Work is done only at single-base granularity, for a track the provider includes, with a
        // threshold of at most 100 percent and at most two million alignments; a threshold above
        // 100 can never be met.
        if (this.granularity == Granularity.ONE &&
                this.insPoser.includesInsertionsFrom(this.session.getTracklet().getTrack()) &&
                !(this.matchStackModel.getInsertionsThreshold() > 100.0) && data.size() <= 2000000) {

            // The provider narrows refStart..refEnd to the part not yet computed; null means the
            // whole range is already up to date.
            final DoubleInt minimalUnUpdatedInterval = this.insPoser.getMinimalUnUpdatedInterval(this.session.getTracklet().getTrack(), refStart, refEnd);
            if (minimalUnUpdatedInterval == null) {
                return false;
            }
            final int updateStart = minimalUnUpdatedInterval.n1;
            final int updateEnd = minimalUnUpdatedInterval.n2;
            // The lock on the global alignment is held across the scan and the call to
            // addInsertions.
            synchronized (this.session.getGlobalAlignment()) {
                int dataIdx = 0;
                // All three arrays are indexed by reference position minus updateStart and cover
                // updateStart..updateEnd inclusive.
                final int[] insertionAmounts = new int[updateEnd - updateStart + 1];
                final int[] insertionsMaxLengths = new int[updateEnd - updateStart + 1];
                // Difference array: +1 where an alignment starts and -1 just past where it ends,
                // so a running sum gives coverage per position.
                final int[] coverageDelta = new int[updateEnd - updateStart + 1];
                final Activity subAct = activity.getChildActivity(0.9);
                for (final LocalAlignmentWrapper alignment : data) {
                    // The mask makes the stop check and progress update run once every 8192
                    // alignments, at indices 0, 8192, 16384 and so on.
                    if ((dataIdx++ & 0x1FFF) == 0) {
                        if (activity.shouldStop()) {
                            return false;
                        }
                        subAct.setProgress(dataIdx / (double) data.size());
                    }
                    final List<LocalAlignmentWrapper> subWrappers = alignment.getSubWrappers();
                    for (
                            final LocalAlignmentWrapper subWrapper : subWrappers) {

                        final int alignmentStart = subWrapper.getAlignment().getMainStartPosition();
                        final int alignmentEnd = subWrapper.getAlignment().getMainEndPosition();
                        if (alignmentEnd < updateStart || alignmentStart > updateEnd) {
                            // Doesn't intersect
                            continue;
                        }
                        // Starts before the window are clamped to index 0, so an alignment already
                        // covering updateStart counts from the first position.
                        if (alignmentStart <= updateStart) {
                            coverageDelta[0]++;
                        } else {
                            coverageDelta[alignmentStart - updateStart]++;
                        }
                        // No decrement is stored for alignments running to or past updateEnd,
                        // because index updateEnd - updateStart + 1 would be out of bounds.
                        // Example: with window 100..110, an alignment 105..107 adds 1 at index 5
                        // and subtracts 1 at index 8, so it covers 105, 106 and 107.
                        if (alignmentEnd < updateEnd) {

                            coverageDelta[alignmentEnd - updateStart + 1]--;

                        }

                        final List<InsertionPositionProvider.InsertionInfo> insertions = InsertionCalculator.findInsertionsInAlignment(subWrapper.getAlignment());
                        for (final InsertionPositionProvider.InsertionInfo insertion : insertions) {
                            final int pos = insertion.pos;
                            // Insertions outside the update window are skipped even when their
                            // alignment overlaps it.
                            if (pos < updateStart || updateEnd < pos) {
                                continue;
                            }
                            final int insertionLength = insertion.insertionLength;
                            insertionAmounts[pos - updateStart]++;
                            // Only the longest insertion seen at a position is kept, so the
                            // provider can reserve enough columns for it.
                            if (insertionsMaxLengths[pos - updateStart] < insertionLength) {
                                insertionsMaxLengths[pos - updateStart] = insertionLength;
                            }
                        }
                    }
                }
                subAct.setProgress(1.0);
                final double insertionsThreshold = this.matchStackModel.getInsertionsThreshold();
                final List<InsertionPositionProvider.InsertionInfo> validInsertions = new ArrayList<InsertionPositionProvider.InsertionInfo>();
                int coverage = 0;
                // The running sum turns coverageDelta into the coverage at updateStart + i before
                // the ratio is taken.
                for (int i = 0; i <= updateEnd - updateStart; i++) {
                    coverage += coverageDelta[i];

                    final int insertionAmount = insertionAmounts[i];

                    // The share is computed in double arithmetic, so zero coverage does not throw.
                    // Example: 3 insertions at coverage 12 give 25 percent, which passes a
                    // threshold of 20.
                    if (100.0 * insertionAmount / coverage >= insertionsThreshold) {
                        validInsertions.add(new InsertionPositionProvider.InsertionInfo(updateStart + i, insertionsMaxLengths[i]));
                    }
                }
                if (!validInsertions.isEmpty()) {
                    this.insPoser.addInsertions(this.session.getTracklet().getTrack(), updateStart, updateEnd, validInsertions);
                } else {
                    return false;
                }
                activity.setProgress(1.0);
                return true;
            }
        }
        return false;

    }

    /**
     * For each child alignment, a run of match columns that have no main residue is one insertion.
     * It is placed at the reference position of the next main residue, mainStart plus the count of
     * main residues seen so far. Example: mainStart 50 with residue flags true, true, false,
     * false, true gives one insertion at 52 of length 2.
     */
    private static List<InsertionPositionProvider.InsertionInfo> findInsertionsInAlignment(final CompoundLocalAlignment compAlignment) {
        final List<InsertionPositionProvider.InsertionInfo> insertions = new ArrayList<InsertionPositionProvider.InsertionInfo>();
        for (int i = 0; i < compAlignment.getChildLocalAlignmentCount(); ++i) {
            final BasicLocalAlignment alignment = compAlignment.getChildLocalAlignment(i);
            final int matchLength = alignment.getMatchLength();
            final int mainStart = alignment.getMainStartPosition();
            final boolean[] mainRes = alignment.getMainResidues(0, matchLength);
            int mainIndex = 0;
            int insertionLength = 0;
            for (int matchPos = 0; matchPos < matchLength; ++matchPos) {
                if (!mainRes[matchPos]) {
                    ++insertionLength;
                } else {
                    if (insertionLength > 0) {
                        final int insertionPos = mainStart + mainIndex;
                        insertions.add(new InsertionPositionProvider.InsertionInfo(insertionPos, insertionLength));
                        insertionLength = 0;
                    }
                    ++mainIndex;
                }
            }
            // An insertion that runs to the end of the match has no following residue, so it is
            // flushed here with the position reached after the last one.
            if (insertionLength > 0) {
                final int insertionPos = mainStart + mainIndex;
                insertions.add(new InsertionPositionProvider.InsertionInfo(insertionPos, insertionLength));
            }
        }
        return insertions;
    }

    /**
     * Adds the alternative symbols of every insertion that the wrapper reports between the
     * container's start and end.
     */
    public void recordInsertions(final LocalAlignmentWrapper wrapper, final boolean pairsDisconnected, final InsertionInfoContainer insertionInfo) {
        // A chromosome length is passed only for circular sequences, so that positions can be
        // wrapped.
        final Integer circularChromosomeLength = this.session.getGlobalAlignment().isCircular() ? this.session.getLength() : null;
        final Iterator<SequenceAlteration> variants = wrapper.getAlterationIterator(this.session.getMainResidueIterator(), insertionInfo.getStart(), insertionInfo.getEnd(), circularChromosomeLength);
        final MutableIntSet seenInsertionStarts = IntSets.mutable.empty();
        for (final SequenceAlteration seqAlt : IteratorTools.foreach(variants)) {
            if (!(seqAlt instanceof Insertion)) {
                continue;
            }
            int seqAltStart = seqAlt.getStart();
            // Starts past the end of a circular chromosome are folded back. Example: length 1000
            // and start 1005 give 5.
            if (circularChromosomeLength != null && seqAltStart >= circularChromosomeLength) {
                seqAltStart %= circularChromosomeLength;
            }
            // Unless pairs are disconnected, only the first insertion at a given start is
            // recorded. This stops a start reported twice by the same wrapper from being added
            // twice.
            if (pairsDisconnected || !seenInsertionStarts.contains(seqAltStart)) {
                insertionInfo.addInfo(seqAltStart, seqAlt.getAlternativeSymbols());
            }
            seenInsertionStarts.add(seqAltStart);
        }
    }
}
