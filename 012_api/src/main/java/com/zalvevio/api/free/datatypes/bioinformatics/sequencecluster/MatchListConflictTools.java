package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Static helpers that compare aligned matches with a reference and collect the positions where
 * they differ.
 */
public class MatchListConflictTools
{
    /** Orders positions so that a negative (gap) position is placed between its neighbouring non-negative positions. */
    public static final Comparator<Integer> CONFLICT_POSITION_ALIGNMENT_COMPARATOR =
        new Comparator < Integer > () 
        {
            @Override
            public int compare(Integer o1, Integer o2) 
            {
                // Non-negative p maps to 2p, and negative -k maps to 2k-3. So -1 sorts before 0,
                // -2 between 0 and 1, and -3 between 1 and 2. For example, -2 gives -4, then
                // -(-4+3) = 1, which lies between 0 (0) and 1 (2).
                int i1 = 2 * o1.intValue();
                int i2 = 2 * o2.intValue();
                if (i1 < 0) i1 = -(i1 + 3);
                if (i2 < 0) i2 = -(i2 + 3);
                return i1 - i2;
            }
        };

    
    private MatchListConflictTools()
    {
    }

    /** Identifies positions where matches are different from the reference by walking 
     *  the main and match position iterators of every child local alignment.
     * 
     * @param matchList an assembly (alignment) of matches
     * @param mainSequence the reference sequence 
     * @param activity supplied object that can be asked to stop and that may receive progress reports
     * @return a sorted set of positions where the match list is different from the supplied reference 
     * @throws InterruptedException
     */
    public static SortedSet<Integer> getConflictPositions(
        MatchList matchList, 
        SymbolSource mainSequence, 
        Activity activity)
        throws InterruptedException
    {
        // The set uses the gap-aware comparator, so negative positions keep their value and sort
        // next to their neighbours. A position reported by several matches is stored once.
        SortedSet<Integer> posSet = new TreeSet<Integer>(CONFLICT_POSITION_ALIGNMENT_COMPARATOR);
        // The iterator is advanced exactly once per index below, so getMatchCount() must not
        // exceed the number of matches it yields.
        Iterator<ScatteredLocalAlignment> matches = matchList.getMatches().iterator();
        int mainLength = mainSequence.getLength();
        MovableByteIterator mainResidueIterator =
            mainSequence.getResidueIterator();
        int n = matchList.getMatchCount();
        for (int i = 0; i < n; i++)
        {
            // Checks for a stop and reports progress every 256 matches, including before the first
            // one.
            if ((i & 0xFF) == 0)
            {
                activity.checkStop();
                activity.setProgress((double) i / n);
            }
            ScatteredLocalAlignment scatteredMatch = 
                matches.next();
            BasicSequence bs = 
                scatteredMatch.getBasicSequence();
            byte matchResidues[] = 
                bs.getSymbols();
            // The match symbols are passed through resolveSynonyms before the byte-by-byte
            // comparison with the reference symbols below.
            bs.getAlphabet().resolveSynonyms(matchResidues);
            int childCount = 
                scatteredMatch.getChildLocalAlignmentCount();
            for (int child = 0; child < childCount; child++)
            {
                BasicLocalAlignment match = 
                    scatteredMatch.getChildLocalAlignment(child);
                IntegerIterator mainIter =
                    match.getMainSequencePositionIterator();
                IntegerIterator matchIter =
                    match.getMatchSequencePositionIterator();
                // Both iterators advance together, so the main iterator must yield at least as
                // many positions as the match iterator.
                while (matchIter.hasNext())
                {
                    int matchPos = matchIter.next();
                    int mainPos = mainIter.next();
                    // A negative main position is never compared with the reference and is always
                    // recorded, with its negative value.
                    if (0 <= mainPos)
                    {
                        // A position at or past the reference length wraps once. With length 100,
                        // position 103 becomes 3.
                        if (mainLength <= mainPos) mainPos -= mainLength;
                        mainResidueIterator.moveTo(mainPos);
                        byte mainSymbol = 
                            mainResidueIterator.next();
                        // A negative match position counts as a conflict even when the reference
                        // has a residue there.
                        if (0 <= matchPos &&
                            mainSymbol == matchResidues[matchPos]) continue;
                    }
                    posSet.add(mainPos);
                }
            }
        }
        return posSet;
    }

    
    /** Identifies positions where matches are different from the reference 
     *  without considering indels and without requiring positions to be in the range 0, length-1.
     * 
     * @param matchList an assembly (alignment) of matches
     * @param mainSequence the reference sequence 
     * @param activity supplied object that can be asked to stop and that may receive progress reports
     * @return a sorted set of positions where the match list is different from the supplied reference 
     * @throws InterruptedException
     */
    public static SortedSet<Integer> getConflictPositionsNoIndels(
        MatchList matchList, 
        SymbolSource mainSequence, 
        Activity activity)
        throws InterruptedException
    {
        // Natural ordering is used here because only positions from residue-to-residue columns are
        // added.
        SortedSet<Integer> posSet = new TreeSet<Integer>();

        MatchIntersection intersection = MatchListIntersections.
            allMatchesWithTailsAndHeads(MatchListSession.forMatchList(matchList, mainSequence));
        
        int todo = matchList.getMatchCount();
        int done = 0;
        // Unaligned ends are excluded, so soft-clipped heads and tails never produce conflicts.
        while (intersection.findChild(UnalignedEnds.EXCLUDE))
        {
            addConflictPositionsNoIndels(
                intersection.currentChildLocalCursorInWrapPart(UnalignedEnds.EXCLUDE),
                posSet);
            done++;
            if ((done & 0xFF) == 0)
            {
                activity.checkStop();
                activity.setProgress((double) done / todo);
            }
        }
        
        return posSet;
    }


    /** A class can implement this interface to be notified of positions found while scanning a 
     *  {@link MatchList} using {@link MatchListConflictTools#streamConflictPositionsNoIndels}.
     */
    public interface ConflictPositionTarget
    {
        /** Called in order (left to right) for each conflict position found.
         * 
         * @param position
         * @throws InterruptedException
         */
        void put(int position) throws InterruptedException;
    }
    
    
    /** Identifies positions where matches are different from the reference 
     *  without considering indels and without requiring positions to be in the range 0, length-1.
     * 
     * <p>
     * This method reports results streaming them in order.
     * 
     * @param matchList an assembly (alignment) of matches
     * @param mainSequence the reference to use
     * @param target receives the conflict positions
     * @param activity supplied object that can be asked to stop and that may receive progress reports
     *                 NOTE: currently the check is only performed when working on a new match
     * @throws InterruptedException
     */
    public static <E extends Exception> void streamConflictPositionsNoIndels(
        MatchList matchList, 
        SymbolSource mainSequence, 
        ConflictPositionTarget target, 
        Activity activity)
        throws InterruptedException
    {
        // Holds positions that have been found but not yet passed to the target, in ascending
        // order.
        SortedSet<Integer> buffer = new TreeSet<Integer>();

        MatchIntersection intersection = 
            MatchListIntersections.allMatchesWithTailsAndHeads(MatchListSession.forMatchList(matchList, mainSequence));

        // The loop ends only when the intersection is exhausted and every buffered position has
        // been reported.
        while (!intersection.isDone() || 
               !buffer.isEmpty())
        {
            if (!buffer.isEmpty())
            {
                int maxMainPosToReport;
                
                if (intersection.isDone())
                {
                    // We are at the end, report all of the pending left-over buffered positions
                    maxMainPosToReport = buffer.last();
                }
                else
                {
                    // Keep looking for new matches until we have reached the smallest buffered position
                    maxMainPosToReport = buffer.first();
                    // Reading more matches until the intersection is done with the smallest
                    // buffered position keeps output in order. This relies on isDoneWithMainPos(p)
                    // being true only once no later match can add a position at or below p.
                    while (!intersection.isDoneWithMainPos(maxMainPosToReport) &&
                           intersection.findMatch(UnalignedEnds.EXCLUDE))
                    {
                        addConflictPositionsNoIndels(intersection, buffer);
                        activity.checkStop();                        
                        activity.setProgress(intersection.progress());
                    }
                }
                
                // Report a selection of the buffered positions
                SortedSet<Integer> prefix = buffer.headSet(maxMainPosToReport+1);
                for (int p : prefix)
                    target.put(p);
                // Clearing the view removes the reported positions from the buffer itself.
                prefix.clear();
            }
            else
            {
                // Buffer is empty, continue looking for new matches
                if (!intersection.findMatch(UnalignedEnds.EXCLUDE))
                    break;
                
                addConflictPositionsNoIndels(intersection, buffer);
                activity.checkStop();                        
                activity.setProgress(intersection.progress());
            }
        }
    }


    /**
     * Adds conflicts from every child of the intersection's current match.
     */
    private static void addConflictPositionsNoIndels(MatchIntersection intersection, Set<Integer> buffer)
    {
        while (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE))
            addConflictPositionsNoIndels(
                intersection.currentChildLocalCursorInWrapPart(UnalignedEnds.EXCLUDE),
                buffer);
    }


    /**
     * The do-while reads the cursor's current column before the first next(), so the cursor must
     * already stand on a valid column.
     */
    private static void addConflictPositionsNoIndels(LocalCursor cursor, Set<Integer> buffer)
    {
        do
        {
            // Only residue-to-residue columns are compared, so insertions and deletions never
            // count as conflicts.
            if (cursor.alignType() == BasicLocalAlignmentCursor.AlignType.RES_RES)
            {
                byte matchRes = cursor.matchResidue();
                byte mainRes = cursor.mainResidue();
                if (matchRes != mainRes)
                {
                    buffer.add(cursor.mainPositionBounded());
                }
            }
        } while (cursor.next());
    }
}
