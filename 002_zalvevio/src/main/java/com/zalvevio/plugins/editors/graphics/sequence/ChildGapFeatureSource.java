/*
 * Finds the child positions that the indexer maps to no sequence position and returns them as
 * FeatureInfo regions for the visible window. getFeatures first handles the case where the
 * sequence is one unbroken block, returning at most the two pieces outside it. Otherwise it turns
 * the window ends into sequence insertion indices and passes the window to collectGapFeatures.
 * That method bisects the window and, through findGapBounds and findBoundary, widens each gap
 * position into its whole gap, emitting gaps in ascending order and skipping those narrower than a
 * width derived from the scale.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Computes the child region gaps between a child region indexer and a
    sequence indexer. The sequence indexer might have an offset, or
    only relate to part of a larger child region.
 */

public class ChildGapFeatureSource extends AbstractFeatureProvider
{

    /**
     * A negative result from getSequencePosition is decoded throughout as -r-1, the sequence
     * insertion index of a child position that lies in a gap.
     */
    private final BasicIndexer indexer;

    public ChildGapFeatureSource(BasicIndexer indexer)
    {
        this.indexer = indexer;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode mode, int start, int end, double trans)
    {
        int childStart = indexer.getChildStart();
        int childEnd = indexer.getChildEnd();
        int seqStart = indexer.getSequenceStart();
        int seqEnd = indexer.getSequenceEnd();

        // Check if unrestricted
        if (childEnd - childStart == seqEnd - seqStart && indexer.getSequencePosition(seqStart) == childStart)
        { // Check if completely unrestricted
            // When the shortcut test above holds, gaps can only be the pieces from 0 to seqStart
            // and from seqEnd to getLength(), and these pieces are not clipped to start and end;
            // if seqStart and seqEnd equal the child bounds, the result is empty.
            if (seqStart == childStart && seqEnd == childEnd)
                return Collections.emptyList();
            // Return the gaps before and after the sequence
            return CreateList.of(createFeature(0, seqStart), createFeature(seqEnd, indexer.getLength()));
        }

        // Find hidden region
        List<FeatureInfo> result = new LinkedList<FeatureInfo>();
        // minPixels is the fewest child positions a gap needs before it is reported, about 0.2
        // output units at scale trans; for example, trans 0.0625 gives ceil(3.2) = 4, and any
        // trans of 0.2 or more gives 1.
        int minPixels = (int)Math.ceil(0.2/trans),
             leftSeqInsert = indexer.getSequencePosition(start);
        if (leftSeqInsert < 0)
            leftSeqInsert = -leftSeqInsert-1;
        int rightSeqInsert = indexer.getSequencePosition(end-1);
        // rightSeqInsert is made exclusive: a gap gives its insertion index as is, while a real
        // position at end-1 is bumped by one, so [leftSeqInsert, rightSeqInsert) covers the
        // sequence positions in the window.
        if (rightSeqInsert < 0)
            rightSeqInsert = -rightSeqInsert-1;
        else
            ++rightSeqInsert;
        collectGapFeatures(result, minPixels, start, leftSeqInsert, end,
                           rightSeqInsert);
        return result;
    }

    /**
     * Appends, in ascending order, each gap of at least minPixels positions inside child range
     * [leftPos, rightPos), whose sequence indices are [leftSeqInsert, rightSeqInsert). The left
     * half recurses while the right half reuses the loop, so stack depth grows only with left
     * recursions.
     */
    private void collectGapFeatures(List<FeatureInfo> result, int minPixels,
                                    int leftPos, int leftSeqInsert,
                                    int rightPos, int rightSeqInsert)
    {
        while (true)
            {
                if (leftPos >= rightPos) return;
                // Child width minus sequence count is the number of gap positions in the range;
                // below minPixels no reportable gap fits. For example, 10 positions holding 7
                // sequence positions have 3 gap positions, which is pruned when minPixels is 4.
                if (rightPos - leftPos < rightSeqInsert - leftSeqInsert
                                             + minPixels) return;
                int midPos = (leftPos + rightPos) >>> 1,
                     midSeqInsert = indexer.getSequencePosition(midPos);
                if (midSeqInsert < 0)
                    {
                        // The gap around midPos may reach past leftPos or rightPos; the left call
                        // then returns at once, and leftPos >= rightPos ends the loop.
                        Span span = findGapBounds(midPos);
                        midSeqInsert = -midSeqInsert-1;
                        collectGapFeatures(result, minPixels, leftPos,
                                           leftSeqInsert, span.start,
                                           midSeqInsert);
                        // Set up for right recursion
                        leftPos = span.end;
                        leftSeqInsert = midSeqInsert;
                        if (span.end - span.start >= minPixels)
                            result.add(createFeature(span.start, span.end));
                        // Continue loop
                    }
                else
                    {
                        collectGapFeatures(result, minPixels, leftPos,
                                           leftSeqInsert, midPos, midSeqInsert);
                        // Set up for right recursion
                        leftPos = midPos + 1;
                        ++midSeqInsert;
                        leftSeqInsert = midSeqInsert;
                        // Continue loop
                    }
            }
    }

    private Span findGapBounds(int midPos)
    {
        int leftBound = findBoundary(midPos, -1),
             rightBound = findBoundary(midPos, 1) + 1;
        return new Span(leftBound, rightBound);
    }

    /**
     * Gallops from midPos in the direction of deltaPos, doubling the step while positions share
     * midPos's getSequencePosition value, then bisects with halving steps until the step is 0, and
     * returns the farthest matching position. Example: midPos 10 in a gap covering 8..13, going
     * right, tries 11, 13, 17 (miss), back to 13, then 17, 15, and 14 (miss, step 0), and finally
     * steps back to 13.
     */
    private int findBoundary(int midPos, int deltaPos)
    {
        int searchDirection = 1;
        if (deltaPos < 0)
            searchDirection = -1;
        int midSeqInsert = indexer.getSequencePosition(midPos);

        int candPos = midPos;
        int candSeqInsert = midSeqInsert,
             searchDelta = deltaPos,
             inBound = 0;
        while (true)
            {
                if (inBound != 0)
                    {
                        if (candSeqInsert == midSeqInsert)
                            candPos += searchDelta;
                        else
                            candPos -= searchDelta;
                        searchDelta /= 2;
                    }
                else if (candSeqInsert == midSeqInsert)
                    {
                        candPos += searchDelta;
                        searchDelta *= 2;
                    }
                else
                    {
                        inBound = 1;
                        searchDelta /= 2;
                        candPos -= searchDelta;
                    }
                // Positions outside 0..getLength()-1 are not queried; they get Integer.MIN_VALUE
                // and so count as a mismatch.
                if (candPos < 0 || candPos >= indexer.getLength())
                    // Assume continuation of last element
                    candSeqInsert = Integer.MIN_VALUE;
                else
                    candSeqInsert = indexer.getSequencePosition(candPos);
                if (searchDelta == 0)
                    break;
            }
        // candPos now specifies the first non-matching position.
        // Shift to nearest matching position
        if (candSeqInsert != midSeqInsert)
            candPos -= searchDirection;
        return candPos;

    }

    /**
     * A gap entry carries only its region, with null where the selection sources pass a colour.
     */
    private FeatureInfo createFeature(int start, int end)
    {
        return new FeatureInfo(null, new Region(start, end), null, 0);
    }

    private class Span
    {

        public int start, end;

        public Span(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

    }

}
