/*
 * Groups per-alignment match results into one result per read or read pair and hands it to the
 * subclass through emit. put sends results with one child to the single-read path and all others
 * to the paired path. The code expects the alignments of one read to arrive one after another,
 * numbered from 0 up to alignment count minus 1. Number 0 starts a fresh list, and the last number
 * triggers emission. The lists and the per-mate states carry over from one put call to the next,
 * so an instance follows one ordered stream.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractMatchResultConsumer implements Target<CasMatchResult> {

    /**
     * Per-mate progress in the paired path. START means no alignment of the current pair has been
     * seen. ACCUMULATING means alignment 0 has been collected. DONE means the last alignment was
     * seen or the mate is unmatched.
     */
    private enum State {
        START, ACCUMULATING, DONE
    }

    /**
     * Alignments collected so far for the first read, paired with its read clone. The single-read
     * path reuses this same list, and rightPairs plays the same role for the second mate.
     */
    private final List<Pair<CasBuilder.MatchInfo,BasicSequence>> leftPairs = new ArrayList<Pair<CasBuilder.MatchInfo,BasicSequence>>();

    private final List<Pair<CasBuilder.MatchInfo,BasicSequence>> rightPairs =
            new ArrayList<Pair<CasBuilder.MatchInfo,BasicSequence>>();

    private State leftState = State.START;

    private State rightState = State.START;

    /**
     * A result with exactly one child is a single read. Any other child count goes to the paired
     * path, which reads only children 0 and 1.
     */
    @Override
    public void put(CasMatchResult result) {
        if (result.getChildCount() == 1) {
            putSingle(result);
        } else {
            putPaired(result);
        }
    }

    private void putSingle(CasMatchResult result) {
        final CasBuilder.MatchInfo mi1 = result.getMatchInfo(0);
        if (mi1 == null) {
            // There is no MatchInfo. Thus read it must be unmatched
            // Create new unmatched match result
            final CasMatchResultFactory unmatched = CasMatchResultFactory.ofSequence(result.getReadSource(), result.getReadClone(0));
            emit(unmatched);
            // We are now dealing with a new match. Therefore remove previous match if it exists.
            leftPairs.clear();
        } else {
            if (mi1.getAlignmentNumber() == 0) {
                leftPairs.clear(); //must be a matched read
            }
            leftPairs.add(Pair.of(mi1, result.getReadClone(0)));

            // Example with alignment count 3: results numbered 0, 1 and 2 each add a pair, and the
            // one numbered 2 emits all three.
            if (mi1.getAlignmentNumber() == mi1.getAlignmentCount() - 1) {
                // we have now seen all alignments. Create new match result
                final CasMatchResultFactory matchResultFactory = CasMatchResultFactory.ofMatches(result.getReadSource(), leftPairs);
                emit(matchResultFactory);
            }
        }
    }

    /**
     * Each call advances both mates separately. A grouped result is emitted only when both mates
     * are DONE, so a mate with more alignments keeps the pair open across later calls.
     */
    private void putPaired(CasMatchResult result) {
        final CasBuilder.MatchInfo mi1 = result.getMatchInfo(0);
        final CasBuilder.MatchInfo mi2 = result.getMatchInfo(1);

        // A pair with both mates unmatched is emitted at once and resets both states, so it never
        // reaches the combining step below.
        if (mi1 == null && mi2 == null) {
            final CasMatchResultFactory unmatched = CasMatchResultFactory.ofSequencePair(result.getReadSource(), result.getReadClone(0), result.getReadClone(1));
            emit(unmatched);
            leftState = State.START;
            rightState = State.START;
            return;
        } else if (mi1 == null) {
            // An unmatched mate clears old alignments only if nothing of the current pair was
            // collected yet. Either way, that mate counts as finished.
            if (leftState == State.START) {
                leftPairs.clear(); //unmatched
            }
            leftState = State.DONE;
        } else if (mi1 != null) {
            if (mi1.getAlignmentNumber() == 0) {
                leftPairs.clear(); //must be a matched read
                leftState = State.ACCUMULATING;
            }
            leftPairs.add(Pair.of(mi1, result.getReadClone(0)));
            if (mi1.getAlignmentNumber() == mi1.getAlignmentCount() - 1) {
                leftState = State.DONE;
            }
        }

        if (mi2 == null) {
            if (rightState == State.START) {
                rightPairs.clear();
                //unmatched
            }
            rightState = State.DONE;
        } else if (mi2 != null) {
            if (mi2.getAlignmentNumber() == 0) {
                rightPairs.clear();
                rightState = State.ACCUMULATING;
            }
            rightPairs.add(Pair.of(mi2, result.getReadClone(1)));
            if (mi2.getAlignmentNumber() == mi2.getAlignmentCount() - 1) {
                rightState = State.DONE;
            }
        }

        // Chooses the factory by which side holds alignments. Example: mi1 is null with leftState
        // START, and mi2 is alignment 0 of 1. Left is cleared and DONE, right holds one pair and
        // is DONE, so read 0 goes in as a plain sequence next to the right matches.
        if (rightState == State.DONE && leftState == State.DONE) {
            if (leftPairs.isEmpty()) {
                if (rightPairs.isEmpty()) {
                    throw new AssertionError("Non mapped paired should already been handled.");
                } else {
                    final CasMatchResultFactory factory =
                            CasMatchResultFactory.ofSequenceAndMatches(result.getReadSource(), result.getReadClone(0), rightPairs);
                    emit(factory);
                }
            } else {
                if (rightPairs.isEmpty()) {
                    final CasMatchResultFactory factory =
                            CasMatchResultFactory.ofMatchAndSequence(result.getReadSource(), leftPairs, result.getReadClone(1));
                    emit(factory);
                } else {
                    final CasMatchResultFactory factory = CasMatchResultFactory.ofMatchPairs(result.getReadSource(), leftPairs, rightPairs);
                    emit(factory);
                }
            }
            // Going back to START lets an unmatched mate of the next pair clear the lists still
            // filled from this pair.
            leftState = State.START;
            rightState = State.START;
        }
    }

    /**
     * The factory passed in is built from this class's own lists, which later reads clear and
     * refill.
     */
    abstract void emit(CasMatchResultFactory matchResult);
}
