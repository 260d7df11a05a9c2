/*
 * Appends groups of segment ids to a StringBuilder as colon-separated presentations.
 */
package com.zalvevio.api.genomics.immune.alignment;

import com.zalvevio.api.genomics.base.immune.references.SegmentId;

import java.util.Collection;

public class ClonotypeAlignmentWorkbenchCommons {

    public static void appendSegments(
            StringBuilder sb,
            Collection<? extends Collection<? extends SegmentId>> collectionOfSegmentIds)
    {

        boolean  firstSegmentPart = true;

        for (Collection<? extends SegmentId> segmentIds : collectionOfSegmentIds)
        {

            // Empty groups are skipped and add no colon. For groups [a], [], [b] the output is the
            // presentation of [a], then a colon, then that of [b]. Input made only of empty groups
            // appends nothing.
            if (segmentIds.size() > 0)
            {
                if (!firstSegmentPart) sb.append(":");
                sb.append(SegmentId.getPresentation(segmentIds));
                firstSegmentPart = false;
            }

        }



    }


}
