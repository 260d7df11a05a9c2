/*
 * Streams the matches of a match list in approximately sorted order by their start on the main
 * sequence, counting the left unaligned end. Matches are pulled from the list iterator into a
 * priority queue until the queued starts span MAX_READ_AHEAD positions or the list runs out, and
 * then the smallest is polled. Each result is wrapped with its list index, so getMatchListIndex
 * reports the index of the match last returned by next(). retrieveByDiskIndex reads the list
 * directly, independent of the iteration.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * This class reads ahead of the current element until the buffered reads span
 * MAX_READ_AHEAD main sequence positions, and returns the buffered reads sorted
 * by their start position including the left unaligned end.
 */
public class LookAheadIterator {
    final private static int MAX_READ_AHEAD = 2000;

    final private static Comparator<ScatteredLocalAlignmentWrapper> COMPARATOR = new ScatteredLocalAlignmentWrapperComparator();
        private static final class ScatteredLocalAlignmentWrapperComparator 
                implements Comparator<ScatteredLocalAlignmentWrapper> 
        {
            @Override
            public int compare(ScatteredLocalAlignmentWrapper slaw1, ScatteredLocalAlignmentWrapper slaw2) {
                // Ordering key is the main start minus the match start, i.e. where the read's left
                // unaligned end lands on the main sequence.
                int cmp = Integer.compare(
                        getMainStartWithLeftUnalignedEnd(slaw1.getRead()),
                        getMainStartWithLeftUnalignedEnd(slaw2.getRead())
                );
                // On equal starts the larger list index comes first; indices 7 and 3 at the same
                // start order 7 before 3.
                return cmp == 0 ? Integer.compare(slaw2.getIndex(), slaw1.getIndex()) : cmp;
            }
        }

    final private String matchListName;

    final private int matchListSize;
    final private List<ScatteredLocalAlignment> matchList;
    final private ListIterator<ScatteredLocalAlignment> matchListIter;
    final private List<ReadGroup> readGroups;

    final private PriorityQueue<ScatteredLocalAlignmentWrapper> sortBuffer;
    /**
     * Greatest queued element under COMPARATOR, tracked because a PriorityQueue only exposes its
     * smallest; it stays valid after polls until the queue empties.
     */
    private ScatteredLocalAlignmentWrapper sortBufferTail;
    /**
     * Stays -1 until next() is first called.
     */
    private int currentReadIndex;


    public LookAheadIterator(final MatchList matchList) {
        this.matchListName = matchList.getName();
        this.matchListSize = matchList.getMatchCount();
        this.matchList = matchList.getMatches();
        this.matchListIter = this.matchList.listIterator();
        this.readGroups = matchList.getReadGroups();
        this.sortBuffer = new PriorityQueue<>( COMPARATOR );
        this.currentReadIndex = -1;
    }

    private void addToSortBuffer(final ScatteredLocalAlignmentWrapper slaw) {
        sortBuffer.offer(slaw);
        // Replaces the tail only when the new wrapper sorts after it, so ties keep the earlier
        // tail.
        if (sortBufferTail == null || COMPARATOR.compare(sortBufferTail, slaw) < 0) {
            sortBufferTail = slaw;
        }
    }
    private ScatteredLocalAlignmentWrapper pollFromSortBuffer() {
        if (sortBuffer.isEmpty()) return null;

        final ScatteredLocalAlignmentWrapper slaw = sortBuffer.poll();
        // Clearing the tail on empty lets the next offer become the tail unconditionally.
        if (sortBuffer.isEmpty()) { sortBufferTail = null; }
        return slaw;
    }
    private ScatteredLocalAlignmentWrapper nextFromMatchListIter() {
        return new ScatteredLocalAlignmentWrapper(matchListIter.nextIndex(),matchListIter.next());
    }

    public boolean hasNext() {
        return matchListIter.hasNext() || !sortBuffer.isEmpty();
    }

    public ScatteredLocalAlignmentWrapper nextWrapper() {
        if (hasNext()) {
            // Seeds an empty queue so that peek and the tail are non-null before the spans are
            // measured.
            if (sortBuffer.isEmpty()){
                addToSortBuffer(nextFromMatchListIter());
            }

            int headMainStartPos = getMainStartWithLeftUnalignedEnd(sortBuffer.peek().getRead());
            int tailMainStartPos = getMainStartWithLeftUnalignedEnd(sortBufferTail.getRead());

            // Keeps reading while the queue spans fewer than MAX_READ_AHEAD positions. With a head
            // start of 100, reading stops once a queued start reaches 2100 or the list is
            // exhausted.
            while (tailMainStartPos - headMainStartPos < MAX_READ_AHEAD && matchListIter.hasNext()) {
                addToSortBuffer(nextFromMatchListIter());

                headMainStartPos = getMainStartWithLeftUnalignedEnd(sortBuffer.peek().getRead());
                tailMainStartPos = getMainStartWithLeftUnalignedEnd(sortBufferTail.getRead());
            }

            return pollFromSortBuffer();

        }
        throw new NoSuchElementException();

    }

    public ScatteredLocalAlignment next() {
        final ScatteredLocalAlignmentWrapper slaw = nextWrapper();
        currentReadIndex = slaw.getIndex();
        return slaw.getRead();
    }

    public int getMatchListIndex() { return currentReadIndex; }
    public int getMatchCount() { return matchListSize; }
    public Pair<ScatteredLocalAlignment,ReadGroup> retrieveByDiskIndex(final int i) {
        final ScatteredLocalAlignment match = matchList.get(i);
        final int readGroupIndex = match.getReadGroupIndex();
        // Read group index 0 yields a null group; any other index is 1-based into readGroups, so
        // index 1 selects element 0.
        return Pair.of(match, readGroupIndex == 0 ? null : readGroups.get(readGroupIndex - 1));
    }

    public String getName() {
        return matchListName;
    }

    private static int getMainStartWithLeftUnalignedEnd(ScatteredLocalAlignment sla) {
        // Main start 500 with match start 20 gives 480.
        return sla.getMainStartPosition() - sla.getMatchStartPosition();
    }

}
