/*
 * Gives each FeatureInfo the lowest rank not taken by an earlier feature it overlaps, then orders
 * the list by rank. Features are first sorted with FeatureTools.SIZE_COMPARATOR. They are then
 * added one by one to an interval tree spanning all regions, and each one queries the tree for the
 * earlier features it overlaps. The partial-overlap variant ignores small overlaps when picking
 * ranks.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.clc.util.datastructures.IntervalTree;
import com.zalvevio.api.clc.util.datastructures.Segment;
import com.zalvevio.api.clc.util.datastructures.SegmentContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeatureInfoTools {

    private FeatureInfoTools() {
    }

    public static final Comparator<FeatureInfo> SIZE_COMPARATOR = new Comparator<FeatureInfo>() {
        public int compare(FeatureInfo o1, FeatureInfo o2) {
            return FeatureTools.SIZE_COMPARATOR.compare(o1.feature, o2.feature);
        }
    };

    public static void rankFeatures(List<? extends FeatureInfo> featureInfos) {
        // All three steps sort the list in place. Collections.sort is stable, so features of equal
        // rank stay in size order after the final sort.
        Collections.sort(featureInfos, SIZE_COMPARATOR);
        setRank(featureInfos, false);
        Collections.sort(featureInfos, RANK_COMPARATOR);
    }

    public static void rankFeaturesAllowPartialOverlap(List<? extends FeatureInfo> featureInfos) {
        Collections.sort(featureInfos, SIZE_COMPARATOR);
        setRank(featureInfos, true);
        Collections.sort(featureInfos, RANK_COMPARATOR);
    }

    /**
     * Example: A spans 1–10, B 5–15 and C 20–30, in that order. A gets rank 0; B overlaps A and
     * gets 1; C overlaps nothing and gets 0. With partial overlap allowed, B still gets 1, because
     * the 6 shared positions exceed a quarter of A's size of 10.
     */
    static void setRank(List<? extends FeatureInfo> result, boolean allowPartialOverlap) {
        if (result.isEmpty()) {
            return;
        }
        // Find the span covered by all feature regions
        int firstStart = Integer.MAX_VALUE,
                lastEnd = Integer.MIN_VALUE;
        List<Segment> segments = new ArrayList<Segment>(result.size());
        for (int i = 0, count = result.size(); i < count; i++) {
            FeatureInfo info = result.get(i);
            int start = info.region.getFirstPos().getMin();
            int end = info.region.getLastPos().getMax();
            segments.add(new Segment(info.region.getFirstPos().getMin(), info.region.getLastPos().getMax()));
            firstStart = Math.min(firstStart, start);
            lastEnd = Math.max(lastEnd, end);
        }
        // The tree bounds come from the span computed above, so every segment added later fits
        // inside it.
        SegmentContainer segmentSet = new IntervalTree(firstStart, lastEnd);
        boolean[] isFound = new boolean[1];


        for (int i = 0, resultSize = result.size(); i < resultSize; i++) {
            // Reset for each feature; the table then marks only the ranks used by overlapping
            // earlier features.
            Arrays.fill(isFound, false);
            FeatureInfo info = result.get(i);
            Segment segment = new Segment(info.region.getFirstPos().getMin(), info.region.getLastPos().getMax(), info);
            for (Segment s : segmentSet.getSegmentsOverlapping(segment)) {
                FeatureInfo other = (FeatureInfo) s.getValue();
                if (allowPartialOverlap && isPartialOverlap(info.region, other.region)) {
                    continue;
                }
                isFound[other.rank] = true;
            }
            // Take the lowest rank not used by an overlapping feature, growing the table when the last slot is taken
            for (int k = 0; k < isFound.length; k++) {
                if (isFound[k]) {
                    continue;
                }
                // Doubling before a rank takes the last slot keeps isFound[other.rank] in range
                // for later features. For example, with a table of length 1, rank 0 doubles it to
                // 2, and the next overlapping feature takes rank 1 and doubles it to 4.
                if (k == isFound.length - 1) {
                    isFound = new boolean[isFound.length*2];
                }
                info.rank = k;
                break;
            }
            segmentSet.add(segment);
        }

    }

    /**
     * True when the regions do not intersect, or when the intersection is at most a quarter of
     * each region's size, rounded down. Sizes 100 and 40 with an intersection of 10 count as
     * partial (10 ≤ 25 and 10 ≤ 10); an intersection of 11 does not.
     */
    private static boolean isPartialOverlap(Region r1, Region r2) {
        int size1 = r1.getSize();
        int size2 = r2.getSize();
        Region intersection = r1.getIntersection(r2);
        if (intersection == null) {
            return true;
        }
        int intersectionSize = intersection.getSize();
        return intersectionSize <= size1 / 4 && intersectionSize <= size2 / 4;
    }

    public static final Comparator<FeatureInfo> RANK_COMPARATOR = new Comparator<FeatureInfo>() {
        public int compare(FeatureInfo o1, FeatureInfo o2) {
            // Ranks set by setRank lie between zero and the list size, so this subtraction cannot
            // overflow for them.
            return o1.rank - o2.rank;
        }
    };


}
