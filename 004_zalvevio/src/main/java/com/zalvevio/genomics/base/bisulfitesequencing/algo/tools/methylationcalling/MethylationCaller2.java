/*
 * Calls cytosine methylation from bisulfite read alignments by streaming the reference through a
 * ring buffer and counting, per position, strand and registered context, how many aligned read
 * bases cover it, how many match the context and how many keep the unconverted base.
 * callMethylation drives the run: an optional wrapped pass for circular references, then a merged
 * pass over all match lists in position order. For each accepted alignment, addAlignment prepares
 * one or two clipped mate windows, extendWindow loads reference symbols and marks context
 * positions ahead of it, and accumulateCounts adds the read's bases. advanceWindow then reports
 * every finished position to the callbacks before its buffer slot is reused.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MergedAlignmentIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationContext;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.PeekingIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.PeekingTrackCursor;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.SymbolSource2;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.ContextPattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;

public class MethylationCaller2 {

    /**
     * Slack of 8 positions: advanceWindow holds back positions within 8 of the current alignment
     * start, and extendWindow loads 8 past the requested end and rescans the last 8 old positions
     * for contexts.
     */
    private static final int DELTA = (1 << 3);
    /**
     * Ring capacity of 131072 positions; being a power of two lets bufPos map a genome position to
     * a slot with a mask, and checkInvariants rejects any window longer than this.
     */
    private static final int BUFFER_LENGTH = (1 << 17);
    /**
     * Reference symbols of the window, stored at bufPos of their genome position.
     */
    private final byte[] symbolWindow = new byte[BUFFER_LENGTH];
    /**
     * Whether a window position may be counted: all positions when no feature cursor is given,
     * otherwise only those covered by an active feature interval.
     */
    private final boolean[] validFlags = new boolean[BUFFER_LENGTH];
    /**
     * Indexed [strand][pattern][slot]; true once the reference around that position matches the
     * pattern's context on that strand.
     */
    private final boolean[][][] markedFlags;
    /**
     * Indexed [side][slot], where side 0 holds windows whose reference is unconverted and side 1
     * the rest; counts valid aligned read bases per position.
     */
    private final int[][] sideCounts;
    /**
     * Indexed [side][pattern][slot]; read bases at marked positions whose surrounding read bases
     * match the context.
     */
    private final int[][][] firstCounts;
    /**
     * Indexed [side][pattern][slot]; the subset of firstCounts whose read also matches the context
     * exactly, so it never exceeds firstCounts at the same slot.
     */
    private final int[][][] secondCounts;

    /**
     * Reference length; positions run from 0 to length, where length itself is used only as an end
     * marker.
     */
    private final int length;
    private final ByteAdapter lookup;
    private final boolean circular;
    /**
     * Read offsets trimmed from each mate before counting: overlap for a first segment and for
     * single reads, tailOverlap for the other mate.
     */
    private final int overlap, tailOverlap;
    private final Activity activity;

    private final List<MatchList> matchLists;
    private final BulkByteIterator symbolIterator;
    private final ReadClassifier listener;
    private final PeekingTrackCursor<Feature> featureCursor;
    /**
     * Feature intervals that may still overlap the window; null exactly when no feature cursor was
     * given.
     */
    private final List<Interval> activeIntervals;
    private final MethylationContext[] patterns;
    private final CytosineCallback[] callbacks;
    private final CoverageCounts[] counters;
    /**
     * Indexed [strand][pattern]; used by extendWindow to mark context positions on the reference.
     */
    private final ContextPattern[][] forwardFilters;
    /**
     * Indexed [side][pattern]; matched against read bases in accumulateCounts, and replaced by the
     * exhaustive context on linear references.
     */
    private final ContextPattern[][] reverseFilters;
    /**
     * Half-open window [windowStart, windowEnd) of loaded positions; symbolIterator must always
     * sit at windowEnd.
     */
    private int windowStart, windowEnd;

    private ScatteredLocalAlignment currentAlignment;
    /**
     * Reused per alignment: left holds a single read or the left mate, right holds the right mate
     * and is cleared for single reads.
     */
    private final Pair<AlignmentState, AlignmentState> pairWindows;

    /** The mode used when segmenting alignments at the chromosome boundary. */
    private static enum Anchor {
        /**
         * For an alignment crossing the reference end, keep only the part before the end.
         */
        HEAD_ONLY,
        /**
         * Keep only the part past the end, folded back onto the start of the reference.
         */
        TAIL_ONLY,
    }

    /**
     * Starts as HEAD_ONLY; callMethylation switches it to TAIL_ONLY only for the wrapped pass.
     */
    private Anchor mode;

    /**
     * Bases of the current read, refilled from offset 0 for each alignment and grown to a power of
     * two when a longer read arrives.
     */
    private byte[] symbolBytes;

    /**
     * Index i in patterns, both filter tables, callbacks and counters refers to the same map
     * entry, in the sorted map's key order. Each pattern adds two boolean and four int rows of
     * 131072 entries, so memory grows with the number of contexts.
     */
    public MethylationCaller2(final Activity activity,
                              final SymbolSource source,
                              final List<MatchList> matchLists,
                              final ReadClassifier listener,
                              final int overlap,
                              final int tailOverlap,
                              final boolean circular,
                              final TrackCursor<Feature> cursor,
                              final SortedMap <MethylationContext, ? extends CytosineCallback> callbacks) {
        this.activity = activity;
        this.pairWindows = Pair.of(new AlignmentState(), new AlignmentState());
        this.symbolIterator = source.getSymbolIterator();
        this.lookup = new ByteAdapter();
        this.length = source.getLength();
        this.circular = !source.isLinear();
        this.matchLists = matchLists;
        this.listener = listener;
        this.overlap = overlap;
        this.tailOverlap = tailOverlap;
        // Wrapping the cursor allows peeking at the next feature without consuming it.
        this.featureCursor = cursor == null ? null : new PeekingTrackCursor<Feature>(cursor);
        this.activeIntervals = cursor == null ? null : new LinkedList<Interval>();

        // store pattern variants
        final int n = callbacks.size();
        this.patterns = new MethylationContext[n];
        this.forwardFilters = new ContextPattern[2][n];
        this.reverseFilters = new ContextPattern[2][n];
        this.callbacks = new CytosineCallback[n];
        this.counters = new CoverageCounts[n];
        int i = 0;
        for (Map.Entry<MethylationContext,? extends CytosineCallback> e : callbacks.entrySet()) {
            patterns[i] = e.getKey();
            forwardFilters[0][i] = e.getKey().getPlusPattern();
            forwardFilters[1][i] = e.getKey().getMinusPattern();
            // On circular references the read is matched with the same context as the reference,
            // on linear ones with the exhaustive context.
            if (circular) {
                reverseFilters[0][i] = e.getKey().getPlusPattern();
                reverseFilters[1][i] = e.getKey().getMinusPattern();
            } else {
                reverseFilters[0][i] = MethylationContext.EXHAUSTIVE.getPlusPattern();
                reverseFilters[1][i] = MethylationContext.EXHAUSTIVE.getMinusPattern();
            }
            this.callbacks[i] = e.getValue();
            this.counters[i] = new CoverageCounts();
            i++;
        }

        this.markedFlags = new boolean[2][n][BUFFER_LENGTH];
        this.sideCounts = new int[2][BUFFER_LENGTH];
        this.firstCounts = new int[2][n][BUFFER_LENGTH];
        this.secondCounts = new int[2][n][BUFFER_LENGTH];
        this.windowStart = 0;
        this.windowEnd = 0;
        this.currentAlignment = null;
        this.mode = Anchor.HEAD_ONLY;
        this.symbolBytes = new byte[1024];
    }

    /**
     * Linear search by equals over the registered contexts; a context not given to the constructor
     * raises NoSuchElementException.
     */
    public CoverageCounts getCounter(final MethylationContext methcontext) {
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i].equals(methcontext)) {
                return counters[i];
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Feeds alignments in reference order and ends with advanceWindow(length), which reports every
     * position still held in the window. Throws InterruptedException when activity.checkStop
     * signals a stop.
     */
    public void callMethylation() throws InterruptedException {
        final List<PeekingIterator<ScatteredLocalAlignment>> iterators = new ArrayList<PeekingIterator<ScatteredLocalAlignment>>();
        final List<List<ReadGroup>> readGroups = new ArrayList<List<ReadGroup>>();
        int maxProgress = 0;

        for (final MatchList matchList : this.matchLists) {
            iterators.add(new PeekingIterator<ScatteredLocalAlignment>(matchList.iterator()));
            maxProgress += matchList.getMatchCount();
            final List<ReadGroup> list = new ArrayList<ReadGroup> ();
            // Index 0 maps to a null read group, so read group index k resolves to
            // getReadGroups().get(k-1).
            list.add(null);
            list.addAll(matchList.getReadGroups());
            readGroups.add(list);
        }

        // start processing super-fragments spanning from end to beginning of genome
        if (circular) {
            // iterate from zero to zero, updating the tail
            advanceWindow(0);
            mode = Anchor.TAIL_ONLY;
            for (int i = 0; i < matchLists.size(); i++) {
                final MatchList matchList = matchLists.get(i);
                final List<ReadGroup> readgroups = readGroups.get(i);
                // Only wrapped matches of each list, n1 to n2 inclusive, are visited here; those
                // ending past length are folded onto the reference start.
                final DoubleInt range = matchList.getGlobalAlignment().getWrappedMatches(false);
                for (int j = range.n1; j <= range.n2; j++) {
                    final ScatteredLocalAlignment alignment = matchList.getMatch(j);
                    if (alignment.getMainEndPosition() > length) {
                        if (addAlignment(alignment, readgroups.get(alignment.getReadGroupIndex()))) {
                            // The wrapped part covers positions 0 to end minus length, so the
                            // window is loaded only that far; for example, end 1050 on length 1000
                            // extends to 50 plus slack.
                            extendWindow(alignment.getMainEndPosition()-length);
                            processWindows();
                        }
                    }
                }
            }
            listener.getCounts().endWrappedPass();
        }

        // process remaining fragment from beginning to end of genome
        mode = Anchor.HEAD_ONLY;
        // next() returns the index of the list holding the lowest next alignment, which is then
        // consumed from that list's own peeking iterator.
        final MergedAlignmentIterator merged = new MergedAlignmentIterator(iterators);
        int p = 0;
        while (merged.hasNext()) {
            // Progress and stop checks run every 1024 alignments to keep their cost small.
            if ((++p & 0x3FF) == 0) {
                activity.setProgress(((double)p)/maxProgress);
                activity.checkStop();
            }
            final int i = merged.next();
            final ScatteredLocalAlignment alignment = iterators.get(i).next();
            final ReadGroup readGroup = readGroups.get(i).get(alignment.getReadGroupIndex());
            if (addAlignment(alignment, readGroup)) {
                // Emits all positions more than 8 before this alignment's start; the modulo keeps
                // a start past the end inside the reference.
                advanceWindow(alignment.getMainStartPosition()%length);
                // Capped at length because the part past the end was already counted in the
                // wrapped pass.
                extendWindow(Math.min(length, alignment.getMainEndPosition()));
                processWindows();
            }
        }
        advanceWindow(length);
    }

    /**
     * Both windows must lie inside the loaded window, since accumulateCounts checks each position
     * against it.
     */
    private void processWindows() {
        for (final AlignmentState w : getWindows()) {
            if (w.isEmpty()) {continue;}
            accumulateCounts(w);
        }
    }

    /**
     * Counts aligned bases of one mate window that fall inside its clip range [getMainStart,
     * getMatchStart) of read offsets and on valid positions. relPos measures from the read's own
     * start: with read offsets 100 to 200 and tailPos 105, a forward read gives 5 and a reverse
     * read 94.
     */
    private void accumulateCounts(final AlignmentState w) {

        final int readStart = w.getMainCursor();
        final int clipStart = w.getMainStart();
        final int readEnd = w.getMatchCursor();
        final int clipEnd = w.getMatchStart();
        final boolean firstSegment = w.isFirstSegment();

        // fetch appropriate flag lookup for counting "this" strand coverage
        final int side = w.isRefUnconverted() ? 0 : 1;
        final ContextPattern[] motives = reverseFilters[side];
        final boolean[][] flags = markedFlags[side];
        final int[] sides = sideCounts[side];
        final int[][] firsts = firstCounts[side];
        final int[][] seconds = secondCounts[side];

        // walk along cigar and increase counters
        for (int j = 0; j < w.getChildCount(); j++) {

            final BasicLocalAlignment segment = w.getAlignment().getChildLocalAlignment(j);
            final int count = segment.getMatchLength();
            final int[] mainPoss = w.mainPositionsOf(j);
            final int[] tailPoss = w.matchPositionsOf(j);

            for (int k = 0; k < count; k++) {

                final int mainPos = mainPoss[k];
                final int tailPos = tailPoss[k];
                // Negative offsets hold complemented values and are skipped here; decodeOffset is
                // used only where such positions must still bound a clip.
                if (mainPos < 0 || tailPos < 0) {
                    continue;
                } else if (tailPos < clipStart) {
                    continue;
                } else if (clipEnd <= tailPos) {
                    continue;
                }

                // Throws if the window was not extended over the alignment before counting.
                checkInRange(mainPos);
                checkInWindow(mainPos);
                final int pos = bufPos(mainPos);
                if (!validFlags[bufPos(mainPos)]) {
                    continue;
                }

                final int relPos = w.isForward() ?
                        tailPos-readStart :
                        readEnd-1-tailPos;

                sides[pos] += 1;
                for (int l = 0; l < motives.length; l++) {
                    // Only positions already marked for this pattern on the same side index are
                    // counted for it.
                    if (!flags[l][pos]) {
                        continue;
                    }
                    final ContextPattern motive = motives[l];

                    // the context must match within the read and in its bases
                    final boolean matched = motive.matchesAt(tailPos, readStart, readEnd) &&
                        motive.matchesBytes(tailPos, symbolBytes, readStart, readEnd);
                    // An exact match implies a match, so second counts stay within first counts.
                    final boolean unconverted = matched && motive.matchesExact(tailPos, symbolBytes);
                    if (matched) {
                        firsts[l][pos] += 1;
                        counters[l].incrementFirst();
                        counters[l].forSegment(firstSegment).addFirst(relPos);
                    }

                    if (unconverted) {
                        seconds[l][pos] += 1;
                        counters[l].incrementSecond();
                        counters[l].forSegment(firstSegment).addSecond(relPos);
                    }
                }
            }
        }
    }

    /**
     * Returns false only when the classifier rejects the read; otherwise prepares the windows,
     * clips them, loads the read bases and updates the classifier's counts. Callers then extend
     * the window and call processWindows.
     */
    private boolean addAlignment(final ScatteredLocalAlignment rawAlignment, final ReadGroup readGroup) {
        if (rawAlignment instanceof PairedEndLocalAlignment) {
            if (!listener.acceptsPaired(rawAlignment)) {
                return false;
            }
            this.currentAlignment = rawAlignment;
            initPairWindows();

            final int leftEnd = pairWindows.left().getAlignment().getMainEndPosition();
            final int rightStart = pairWindows.right().getAlignment().getMainStartPosition();

            // Mates overlap on the reference; each base of the overlap is kept for one mate only.
            if (rightStart < leftEnd) {
                // mates overlap: split the overlap at its midpoint
                final int midPos = rightStart + (leftEnd-rightStart)/2;
                {
                    final AlignmentState state = pairWindows.left();
                    // Starting from the current clip end means clipping can only shrink the
                    // counted range.
                    int d = state.getMatchStart();
                    for (int j = 0; j < state.getChildCount(); j++) {
                        final BasicLocalAlignment segment = state.getAlignment().getChildLocalAlignment(j);
                        final int count = segment.getMatchLength();
                        final int[] mainPoss = state.mainPositionsOf(j);
                        final int[] tailPoss = state.matchPositionsOf(j);

                        for (int k = 0; k < count; k++) {
                            if (decodeOffset(mainPoss[k]) >= midPos) {
                                d = Math.min(d, decodeOffset(tailPoss[k]));
                            }
                        }
                    }
                    state.setMatchStart(d);
                }

                {
                    final AlignmentState state = pairWindows.right();
                    int d = state.getMainStart();
                    for (int j = 0; j < state.getChildCount(); j++) {
                        final BasicLocalAlignment segment = state.getAlignment().getChildLocalAlignment(j);
                        final int count = segment.getMatchLength();
                        final int[] mainPoss = state.mainPositionsOf(j);
                        final int[] tailPoss = state.matchPositionsOf(j);

                        for (int k = 0; k < count; k++) {
                            if (decodeOffset(mainPoss[k]) <= midPos) {
                                d = Math.max(d, decodeOffset(tailPoss[k]));
                            }
                        }
                    }
                    state.setMainStart(d);
                }
            }
        } else {
            if (!listener.acceptsSingle(rawAlignment)) {
                return false;
            }
            this.currentAlignment = rawAlignment;
            initWindow(rawAlignment, pairWindows.left());
            pairWindows.right().clear();
        }

        // validate window alignments
        for (final AlignmentState w : getWindows()) {
            if (w.isEmpty()) {continue;}
            // Child segments must have non-decreasing reference starts; otherwise the alignment is
            // rejected with a RuntimeException.
            for (int j = 1; j < w.getChildCount(); j++) {
                final BasicLocalAlignment currAlignment = w.getAlignment().getChildLocalAlignment(j);
                final BasicLocalAlignment prevAlignment = w.getAlignment().getChildLocalAlignment(j-1);
                if (currAlignment.getMainStartPosition() < prevAlignment.getMainStartPosition()) {
                    throw new RuntimeException();
                }
            }
        }

        // segment super-fragment alignments
        if (circular && currentAlignment.getMainEndPosition() >= length) {
            for (final AlignmentState w : getWindows()) {
                if (w.isEmpty()) {continue;}
                // In the wrapped pass a mate that ends at or before the end has nothing to fold
                // and is dropped.
                if (w.getAlignment().getMainEndPosition() <= length && mode.equals(Anchor.TAIL_ONLY)) {
                    w.clear();
                    continue;
                }
                // In the main pass a mate lying entirely past the end was handled in the wrapped
                // pass and is dropped.
                if (w.getAlignment().getMainStartPosition() >= length && mode.equals(Anchor.HEAD_ONLY)) {
                    w.clear();
                    continue;
                }
                for (int j = 0; j < w.getChildCount(); j++) {
                    final int count = w.getAlignment().getChildLocalAlignment(j).getMatchLength();
                    final int[] mainPoss = w.mainPositionsOf(j);
                    final int[] tailPoss = w.matchPositionsOf(j);
                    if (mode.equals(Anchor.HEAD_ONLY)) {
                        int d = w.getMatchStart();
                        for (int k = 0; k < count; k++) {
                            // Clip end drops to the first read offset aligned at or past length,
                            // keeping only the part before the end.
                            if (decodeOffset(mainPoss[k]) >= length) {
                                d = Math.min(d, decodeOffset(tailPoss[k]));
                            }
                        }
                        w.setMatchStart(d);
                    } else {
                        int d = w.getMainStart();
                        for (int k = 0; k < count; k++) {
                            if (decodeOffset(mainPoss[k]) <= length) {
                                d = Math.max(d, decodeOffset(tailPoss[k]));
                            }
                            // Java's remainder keeps a negative value negative, so complemented
                            // offsets stay marked after folding.
                            mainPoss[k] %= length;
                        }
                        w.setMainStart(d);
                    }
                }
            }
        }

        // fetch the read symbols once
        final int n = currentAlignment.getBasicSequence().getLength();
        if (symbolBytes.length < n) {
            // For example 1500 bases grow the buffer to 2048; the result is always strictly above
            // the given length.
            symbolBytes = new byte[nextPowerOfTwo(n)];
        }

        currentAlignment.getBasicSequence().fillSymbols(0, symbolBytes);

        // count windows by conversion state of reference and read
        for (final AlignmentState w : getWindows()) {
            // Each non-empty window adds to exactly one of four counts by its reference and read
            // conversion state.
            if (w.isEmpty()) {continue;}
            if (w.isRefUnconverted() && w.isReadUnconverted()) {
                listener.getCounts().countRefAndReadUnconverted();
            }
            else if (w.isRefUnconverted()) {
                listener.getCounts().countRefUnconvertedOnly();
            }
            else if (w.isReadUnconverted()) {
                listener.getCounts().countReadUnconvertedOnly();
            } else {
                listener.getCounts().countBothConverted();
            }
        }

        // count complete pairs by the left mate's reference conversion state
        if (pairWindows.left().isEmpty() || pairWindows.right().isEmpty()) {
            return true;
        } else if (pairWindows.left().isRefUnconverted()) {
            listener.getCounts().countPairRefUnconverted();
        } else {
            listener.getCounts().countPairRefConverted();
        }

        return true;
    }

    /**
     * Left first, then right; a new array is made on each call.
     */
    private AlignmentState[] getWindows() {
        return new AlignmentState[] {pairWindows.left(),
                                     pairWindows.right()};
    }

    /**
     * Read offsets span the whole read; the overlap trim lands on the low offsets of a forward
     * read and on the high offsets of a reverse read.
     */
    private void initWindow(final ScatteredLocalAlignment info, final AlignmentState w) {
        w.reset(info);
        w.setMainCursor(0);
        w.setMatchCursor(info.getBasicSequence().getLength());
        final int margin = overlap;
        if (w.isForward()) {
            w.setMainStart(w.getMainCursor()+margin);
            w.setMatchStart(w.getMatchCursor());
        } else {
            w.setMainStart(w.getMainCursor());
            w.setMatchStart(w.getMatchCursor()-margin);
        }
    }

    /**
     * The pair's reads are laid out back to back: with a left read of 100 and a right read of 120
     * bases, the left mate uses offsets 0 to 100 and the right mate 100 to 220.
     */
    private void initPairWindows() {
        final PairedEndLocalAlignment pair = (PairedEndLocalAlignment) currentAlignment;

        {
            final AlignmentState w = pairWindows.left();
            w.reset(pair.getLeftLocalAlignment());
            final int leftSize = pair.getLeftSequenceLength();
            final int margin = w.isFirstSegment() ? overlap : tailOverlap;
            initWindowRange(w, 0, leftSize, margin);
        }

        {
            final AlignmentState w = pairWindows.right();
            w.reset(pair.getRightLocalAlignment());
            final int rightStart = pair.getLeftSequenceLength();
            final int rightEnd = pair.getLeftSequenceLength()+pair.getRightSequenceLength();
            final int margin = w.isFirstSegment() ? overlap : tailOverlap;
            initWindowRange(w, rightStart, rightEnd, margin);
        }
    }

    private static final void initWindowRange(final AlignmentState w, final int start, final int end, final int margin) {
        w.setMainCursor(start);
        w.setMatchCursor(end);
        if (w.isForward()) {
            w.setMainStart(w.getMainCursor()+margin);
            w.setMatchStart(w.getMatchCursor());
        } else {
            w.setMainStart(w.getMainCursor());
            w.setMatchStart(w.getMatchCursor()-margin);
        }
    }

    /**
     * Maps side index 0 to plus and 1 to minus; any other index raises IllegalArgumentException.
     */
    private static Region.Strand strandOf(final int index) {
        switch (index) {
            case 0 : return Region.Strand.PLUS;
            case 1 : return Region.Strand.MINUS;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Negative values store the bitwise complement of an offset, so -1 decodes to 0 and -6 to 5.
     */
    private static int decodeOffset(final int pos) {
        return pos < 0 ? ~ pos : pos;
    }

    private static int nextPowerOfTwo(final int value) {
        return Integer.highestOneBit(value) << 1;
    }

    /** Exposes the reference symbols of the current window by main position. */
    private class ByteAdapter implements SymbolSource2 {

        @Override
        public byte symbolAt(final int pos) {
            // Reads through the outer symbolAt, so context checks that leave the loaded window
            // fail with an exception.
            return MethylationCaller2.this.symbolAt(pos);
        }
    }

    /**
     * Valid only for loaded positions; anything outside [windowStart, windowEnd) raises
     * IndexOutOfBoundsException.
     */
    public byte symbolAt(final int position) {
        checkInWindow(position);
        return symbolWindow[bufPos(position)];
    }

    /**
     * Reports and releases positions up to 8 before the given one, or all remaining positions when
     * it equals length; for position 1000 this reports positions below 992. Only loaded positions
     * are reported, and once the window drains it jumps ahead, so positions never loaded get no
     * callback.
     */
    private void advanceWindow(final int position) {
        checkInRange(position);

        // update mainBuffer up to position-delta
        int mainEnd = position;
        if (position != length) {
            mainEnd = Math.max(0, mainEnd-DELTA);
        }

        if (mainEnd <= windowStart) {
            // nothing to do
            return;
        }

        // avoid out of range failure for pos == length
        final int emitEnd = Math.min(mainEnd, Math.min(windowEnd, length));
        while (windowStart < emitEnd) {
            emitCounts(windowStart, 0); // positive strand
            emitCounts(windowStart, 1); // negative strand
            windowStart++;
        }

        // window is empty: jump ahead and resync the iterator
        if (windowStart == windowEnd) {
            windowStart = windowEnd = Math.min(mainEnd, length);
            symbolIterator.moveTo(windowEnd);
        }

        checkInvariants();
    }

    /**
     * sideTotal adds both sides while sideUnconverted and the pattern counts come from the given
     * side alone; patterns with a null callback are skipped.
     */
    private void emitCounts(final int position, final int side) {
        final int strandIndex = side;
        final int pos = bufPos(position);
        final int sideTotal = sideCounts[0][pos]+sideCounts[1][pos];
        final int sideUnconverted = sideCounts[strandIndex][pos];
        for (int i = 0; i < patterns.length; i++) {
            final MethylationContext methPattern = patterns[i];
            final boolean anchored = markedFlags[strandIndex][i][pos];
            final int first = firstCounts[strandIndex][i][pos];
            final int second = secondCounts[strandIndex][i][pos];
            if (callbacks[i] != null) {
                callbacks[i].onCytosine(methPattern, position, strandOf(strandIndex), anchored, sideTotal, sideUnconverted, first, second);
            }
        }
    }

    /**
     * Loads reference symbols up to 8 past the given position, capped at length, and resets each
     * reused slot because it may still hold counts from a position already reported. New positions
     * are then flagged by features and marked for contexts.
     */
    private void extendWindow(final int position) {
        checkInRange(position);
        final int mainPos = Math.min(position+DELTA, length);
        if (mainPos <= windowEnd) {
            // nothing to do
            return;
        }

        final int actionEnd = Math.min(mainPos, length);
        final int oldEnd = windowEnd;
        while (windowEnd < actionEnd) {
            final int pos = bufPos(windowEnd);
            // The iterator is read sequentially, which is why checkInvariants requires it to sit
            // at windowEnd.
            symbolWindow[pos] = symbolIterator.next();
            validFlags[pos] = featureCursor == null;
            sideCounts[0][pos] = 0;
            sideCounts[1][pos] = 0;
            for (int i = 0; i < patterns.length; i++) {
                markedFlags[0][i][pos] = false;
                markedFlags[1][i][pos] = false;
                firstCounts[0][i][pos] = 0;
                firstCounts[1][i][pos] = 0;
                secondCounts[0][i][pos] = 0;
                secondCounts[1][i][pos] = 0;
            }

            windowEnd++;
        }
        checkInvariants();

        if (featureCursor != null) {

            // find newly added features
            while (featureCursor.hasNext()) {
                final Region region = featureCursor.peek().get().getRegion();
                // Regions ending before the window can no longer overlap it and are dropped.
                if (region.getLastPos().getMax() < windowStart) {
                    // skip old region
                    featureCursor.next();
                    continue;
                }
                // Regions come in start order, so the first one beginning at or past windowEnd
                // ends the scan.
                if (windowEnd <= region.getFirstPos().getMin()) {
                    // found next new region
                    break;
                }

                // start tracking new region
                featureCursor.next();
                for (final Interval interval : region) {
                    activeIntervals.add(interval);
                }
            }

            // flag window positions covered by tracked intervals
            for (final Iterator<Interval> itr = activeIntervals.iterator(); itr.hasNext();) {
                final Interval interval = itr.next();
                final int start = Math.max(windowStart, interval.getFirstPos().getMin());
                final int end = Math.min(windowEnd, interval.getLastPos().getMax());
                // Marks from the interval's first min up to but not including its last max,
                // clipped to the window.
                for (int i = start; i < end; i++) {
                    validFlags[bufPos(i)] = true;
                }

                // stop tracking regions that end in this window
                if (interval.getLastPos().getMax() < windowEnd) {
                    itr.remove();
                }
            }
        }

        // mark context positions on both strands
        final int markStart = Math.max(windowStart, oldEnd-DELTA);
        for (int i = markStart; i < windowEnd; i++) {
            final int pos = bufPos(i);
            if (!validFlags[pos]) {
                continue;
            }

            for (int strand = 0; strand < 2; strand++) {
                for (int j = 0; j < patterns.length; j++) {
                    if (forwardFilters[strand][j].matchesAt(i, windowStart, windowEnd)) {
                        // confirm the context against the reference symbols
                        if (forwardFilters[strand][j].matchesSource(i, lookup, windowStart, windowEnd)) {
                            // The marked counter rises only on the first marking, so a rescanned
                            // position is counted once per strand and pattern.
                            if (!markedFlags[strand][j][pos]) {
                                // adjust counter for now marked position
                                counters[j].incrementMarked();
                            }
                            markedFlags[strand][j][pos] = true;
                        }
                    }
                }
            }
        }
    }

    private int windowLength() {
        return windowEnd-windowStart;
    }

    /**
     * Masks to a ring slot, so 131075 maps to 3; positions 131072 apart share a slot, which the
     * capacity check keeps from being in the window together.
     */
    private int bufPos(final int i) {
        return i & (BUFFER_LENGTH-1);
    }

    private boolean inWindow(final int position) {
        if (windowStart > position) {
            return false;
        } else if (position >= windowEnd) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Closed range so that length is accepted as an end marker.
     */
    private boolean inRange(final int position) {
        return 0 <= position && position <= length;
    }

    private void checkInWindow(final int position) {
        if (!inWindow(position)) {
            throw new IndexOutOfBoundsException(String.format("mainPosition [%d] out of range [mainStart=%d, mainEnd=%d]",
                    position,
                    windowStart,
                    windowEnd));
        }
    }

    /**
     * Checks ordering, buffer capacity and that the symbol iterator sits at windowEnd, so the next
     * symbol read belongs to windowEnd.
     */
    private void checkInvariants() {
        if (windowEnd < windowStart) {
            throw new IndexOutOfBoundsException(String.format("mainStart=%d exceeds mainEnd=%d",
                    windowStart,
                    windowEnd));
        }

        if (BUFFER_LENGTH < windowLength()) {
            throw new IndexOutOfBoundsException(String.format("boundary violation! mainStart=%d, mainEnd=%d, requiredCapacity=%d, availableCapacity=%d",
                    windowStart,
                    windowEnd,
                    windowLength(),
                    BUFFER_LENGTH));
        }

        if (symbolIterator.getPosition() != windowEnd) {
            throw new IllegalStateException(String.format("mainSymbolIterator out of sync (%d!=%d)!",
                    symbolIterator.getPosition(),
                    windowEnd));
        }
    }

    private void checkInRange(final int position) {
        if (!inRange(position)) {
            throw new IndexOutOfBoundsException(String.format("mainPosition [%d] out of range [mainLength=%d]",
                    position,
                    length));
        }
    }

}
