package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/** Tools for comparing match start and match end.
 *
 */
public class MatchStartAndEndTools
{
    private MatchStartAndEndTools()
    {
    }

    /** Compares the start of two matches.
     * 
     * Will first compare the start position on the reference. If the
     * start positions are equal, it will compare the start offset. 
     * 
     * @param match1
     * @param match2
     * @return -,0,+ if match1 &lt; match2, match1 == match2, match1 &gt; match2
     */
    public static int compareMatchStart(BasicLocalAlignment match1, BasicLocalAlignment match2)
    {
        int start1 = match1.getMainStartPosition();
        int start2 = match2.getMainStartPosition();
        // Start positions decide first, and the offsets are compared only on a tie.
        if (start1 != start2) return start1 - start2;
        return compareMatchStartOffset(match1.getMatchStartOffset(), match2.getMatchStartOffset());
    }
    
    
    /** Compares the start of two matches.
     * 
     * Will first compare the start position on the reference. If the
     * start positions are equal, it will compare the start offset. 
     * 
     * @param match1
     * @param match2
     * @return -,0,+ if match1 &lt; match2, match1 == match2, match1 &gt; match2
     */
    public static int compareMatchStart(CompoundLocalAlignment match1, CompoundLocalAlignment match2)
    {
        int start1 = match1.getMainStartPosition();
        int start2 = match2.getMainStartPosition();
        if (start1 != start2) return start1 - start2;
        return compareMatchStartOffset(match1.getMatchStartOffset(), match2.getMatchStartOffset());
    }


    /** Compares the end position of two matches.
     * 
     * Will first compare the end position on the reference. If the
     * end positions are equal, it will compare the end offset. 
     * 
     * @param match1
     * @param match2
     * @return -,0,+ if match1 &lt; match2, match1 == match2, match1 &gt; match2
     */
    public static int compareMatchEnd(BasicLocalAlignment match1, BasicLocalAlignment match2)
    {
        int end1 = match1.getMainEndPosition();
        int end2 = match2.getMainEndPosition();
        if (end1 != end2) return end1 - end2;
        return compareMatchEndOffset(match1.getMatchEndOffset(), match2.getMatchEndOffset());
    }
    

    /** Compares the end position of two matches.
     * 
     * Will first compare the end position on the reference. If the
     * end positions are equal, it will compare the end offset. 
     * 
     * @param match1
     * @param match2
     * @return -,0,+ if match1 &lt; match2, match1 == match2, match1 &gt; match2
     */
    public static int compareMatchEnd(CompoundLocalAlignment match1, CompoundLocalAlignment match2)
    {
        int end1 = match1.getMainEndPosition();
        int end2 = match2.getMainEndPosition();
        if (end1 != end2) return end1 - end2;
        return compareMatchEndOffset(match1.getMatchEndOffset(), match2.getMatchEndOffset());
    }


    /** Compare the start offset of two matches.
     * 
     * Special case: 0 is highest since 
     * a non-0 match begin will lead to a lower 
     * main sequence start position than
     * a 0 match begin and this alignment should
     * be selected.      
     * 
     * @param startOffset1
     * @param startOffset2
     */
    private static int compareMatchStartOffset(
        int startOffset1, 
        int startOffset2)
    {
        return
            startOffsetCorrectedWithRespectToZero(startOffset1) -
            startOffsetCorrectedWithRespectToZero(startOffset2);
    }


    private static int startOffsetCorrectedWithRespectToZero(int startOffset)
    {
        // Zero is mapped to the maximum value so that it sorts after every non-zero offset. With
        // offsets 0 and 3, the result is MAX_VALUE - 3 > 0, so the zero-offset match is greater.
        // Two zero offsets compare equal.
        return startOffset != 0 ? startOffset : Integer.MAX_VALUE;
    }


    /** Compare the end offset of two matches.
     */
    private static int compareMatchEndOffset(
        int endOffset1, 
        int endOffset2)
    {
        // Unlike start offsets, zero gets no special treatment here.
        return endOffset1 - endOffset2;
    }
}
