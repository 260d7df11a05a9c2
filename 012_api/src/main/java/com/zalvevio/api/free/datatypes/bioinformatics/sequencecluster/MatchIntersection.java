package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;

/** Common functions for MatchIntersection implementations. 
  */
public interface MatchIntersection {
    /** Move to the next match that is not fully visited. 
      * If unaligned ends are included, then those matches
      * whose intersection is contained in the unaligned end are also visited.
      * However, the intersection positions may be contained in the unaligned ends
      * of other matches, of course, which must be ignored when calling functions
      * like 'currentChildAlignCoverage()' and the like.
      *
      * @param unalignedEndInIntersection Are the matches whose intersection is
      * contained in the unaligned end of the current match to be visited by the
      * intersection iterator?
      * @return True on success. False if no more matches.
      */
    public boolean findMatch(UnalignedEnds unalignedEndInIntersection);
    /** Move to next child of the current match if it exists.
      * Try to move to the next match otherwise.
      * 
      * The intersection is only examined for the match that has been 
      * selected the last time 'findMatch()' or 'findChildInCurrentMatch()'
      * were called successfully.
      * 
      * @param unalignedEndInIntersection Are the matches whose intersection is
      * contained in the unaligned end of the current match to be visited by the
      * intersection iterator?
      * @return True if there is another match or another child of the current match.
      */
    public boolean findChild(UnalignedEnds unalignedEndInIntersection);
    /** Versions of 'findChild()' and 'findChildInCurrentMatch()' that also ensure that
      * the next match/child is covering the entire intersection.
      * @see #findChild(UnalignedEnds)
      */
	public boolean findCoveringChild(UnalignedEnds unalignedEndInIntersection);
    /** Move to the next child of the current match if it exists and fail
      * otherwise.
      * @param unalignedEndInIntersection Are the matches whose intersection is
      * contained in the unaligned end of the current match to be visited by the
      * intersection iterator?
      * @return True on success. The function fails if the current match does 
      * not have a next child.
      */
    public boolean findChildInCurrentMatch(UnalignedEnds unalignedEndInIntersection);
    /** Move to the next child of the current match if it exists and which
	 * covers the entire intersection. Fails if there is not a next covering
	 * child of the current match.
	 * 
	 * See {@link #findCoveringChild(UnalignedEnds)}, {@link #findChild(UnalignedEnds)}, 
	 * and {@link #findChildInCurrentMatch(UnalignedEnds)}
	 */
	public boolean findCoveringChildInCurrentMatch(UnalignedEnds unalignedEndInIntersection);
    public boolean isDone();
    public boolean isDoneWithMainPos(int pos);
    public boolean isDoneWithAlignPos(int pos);
    public void rewindToCurrentMatch();
    /** Move to the specified child of the current match.
      * This function is only allowed to be called immediately after a call on
      * 'findMatch()'. The function will allow a move to any child, even those 
      * that were previously visited. The intersection will be that of the original
      * match and the child matched by the 'next...()' functions.
      *
      * @param childNr Index that the 'childIterator' will have when the next
      * child of the current match is on the top of the stack.
      */
    public void moveToChildOfCurrentMatch(int childNr);
    public void rewind();
    
    // Info on the current match:
    public ScatteredLocalAlignment currentMatch();
    /**
     * These queries refer to the match chosen by the last successful findMatch() or findChild().
     * The UnalignedEnds argument decides whether unaligned ends count toward the result.
     */
    public int currentMatchAlignStart(UnalignedEnds unalignedEndInIntersection);
    public int currentMatchAlignEnd(UnalignedEnds unalignedEndInIntersection);
    public boolean currentMatchIsWrapped(UnalignedEnds unalignedEndInIntersection);
    public Wrap currentMatchWrapMode();
    /**
     * Coverage ranges may be wrapped. MatchIntersectionStatistics, for one, counts a wrapped range
     * as two non-wrapping pieces.
     */
    public CircularRange currentMatchMainCoverage(UnalignedEnds unalignedEndInIntersection);
    public CircularRange currentMatchAlignCoverage(UnalignedEnds unalignedEndInIntersection);
    public int currentMatchChildCount();
    public SequenceLocator currentMatchLocator();
    
    // Info on the current child of the current match:
    public BasicLocalAlignment currentChild();
    /**
     * These queries refer to the child chosen by the last successful find call or
     * moveToChildOfCurrentMatch().
     */
    public LocalCursor currentChildLocalCursor(UnalignedEnds unalignedEndInIntersection);
    public LocalCursor currentChildLocalCursorInWrapPart(UnalignedEnds unalignedEndInIntersection);
    public GlobalCursor currentChildGlobalCursor(UnalignedEnds unalignedEndInIntersection);
    public int currentChildAlignStart(UnalignedEnds unalignedEndInIntersection);
    public int currentChildAlignEnd(UnalignedEnds unalignedEndInIntersection);
    /**
     * alignPos is an alignment coordinate. MatchIntersectionStatistics treats a negative result as
     * a gap in the child at that column.
     */
    public int currentChildSequencePos(UnalignedEnds unalignedEndInIntersection, int alignPos);
    public byte currentChildSymbol(UnalignedEnds unalignedEndInIntersection, int alignPos);
    public byte currentChildResidue(UnalignedEnds unalignedEndInIntersection, int alignPos);
    public int currentChildIndex();
    public boolean currentChildIsWrapped(UnalignedEnds unalignedEndInIntersection);
    public CircularRange currentChildMainCoverage(UnalignedEnds unalignedEndInIntersection);
    public CircularRange currentChildAlignCoverage(UnalignedEnds unalignedEndInIntersection);
    // Properties of the intersection:
    public int alignStart();
    public int alignEnd();
    public int alignLength();
    public int mainLength();
    public boolean isCircular();
    /** Fraction of intersection length corresponding to the intersection
      * positions lying before the current match and/or it's current child.
      * A number between 0 and 1.
      */
    public double progress();
}
