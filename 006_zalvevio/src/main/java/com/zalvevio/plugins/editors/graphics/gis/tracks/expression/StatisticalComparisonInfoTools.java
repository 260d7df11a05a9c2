/*
 * Assigns ranks to statistical comparison items so that overlapping items do not share a rank.
 * Both public entry points sort the list in place by feature size and give each item, in that
 * order, the lowest rank not held by an already placed overlapping item. They then re-sort the
 * list by rank, and they differ only in whether small overlaps count. Placed items sit in an
 * interval tree spanning all item positions, so each new item checks only the items it overlaps.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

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

public class StatisticalComparisonInfoTools {
    public static final Comparator<StatisticalComparisonTrackItemInfo> SIZE_COMPARATOR = new Comparator<StatisticalComparisonTrackItemInfo>() {
        @Override
        public int compare(StatisticalComparisonTrackItemInfo o1, StatisticalComparisonTrackItemInfo o2) {
            // Each comparison goes through asFeatureInfo, which builds two new features from the
            // items' names and regions.
            return FeatureTools.SIZE_COMPARATOR.compare(o1.asFeatureInfo().feature, o2.asFeatureInfo().feature);
        }
    };

    public static final Comparator<StatisticalComparisonTrackItemInfo> RANK_COMPARATOR = new Comparator<StatisticalComparisonTrackItemInfo>() {
        @Override
        public int compare(StatisticalComparisonTrackItemInfo o1, StatisticalComparisonTrackItemInfo o2) {
            int result = o1.getRank() - o2.getRank();
            return result;
        }
    };

    private StatisticalComparisonInfoTools() {
    }

    public static void rankItems(List<StatisticalComparisonTrackItemInfo> featureInfos) {
        // Size order decides which items get the lower ranks, since ranks are handed out in list
        // order.
        Collections.sort(featureInfos, SIZE_COMPARATOR);
        setRank(featureInfos, false);
        Collections.sort(featureInfos, RANK_COMPARATOR);
    }

    public static void rankFeaturesAllowPartialOverlap(List<StatisticalComparisonTrackItemInfo> featureInfos) {
        Collections.sort(featureInfos, SIZE_COMPARATOR);
        // Same as rankItems, except that items overlapping by at most a quarter of each other's
        // size may share a rank.
        setRank(featureInfos, true);
        Collections.sort(featureInfos, RANK_COMPARATOR);
    }

    static void setRank(List<StatisticalComparisonTrackItemInfo> result, boolean allowPartialOverlap) {

        // An empty list is left as is; the tree bounds below need at least one item.
        if (result.isEmpty()) {
            return;
        }

        // setup intervaltree
        int firstStart = Integer.MAX_VALUE;
        int lastEnd = Integer.MIN_VALUE;

        List<Segment> segments = new ArrayList<Segment>(result.size());
        for (int i = 0, n = result.size(); i < n; i++) {
            StatisticalComparisonTrackItemInfo info = result.get(i);
            int start = info.region.getFirstPos().getMin();
            int end = info.region.getLastPos().getMax();
            segments.add(new Segment(info.region.getFirstPos().getMin(), info.region.getLastPos().getMax()));
            firstStart = Math.min(firstStart, start);
            lastEnd = Math.max(lastEnd, end);
        }

        SegmentContainer segmentSet = new IntervalTree(firstStart, lastEnd);
        // isFound[k] marks rank k as held by an overlapping placed item; it starts with one slot
        // and is cleared for each item.
        boolean[] isFound = new boolean[1];
        for (int i = 0, n = result.size(); i < n; i++) {
            Arrays.fill(isFound, false);
            StatisticalComparisonTrackItemInfo info = result.get(i);
            Segment segment = new Segment(info.region.getFirstPos().getMin(), info.region.getLastPos().getMax(), info);

            // mark the ranks already taken by overlapping items
            List<Segment> overlappingSegments = segmentSet.getSegmentsOverlapping(segment);
            for (Segment s : overlappingSegments) {

                StatisticalComparisonTrackItemInfo fi2 = (StatisticalComparisonTrackItemInfo) s.getValue();
                if (allowPartialOverlap && isPartialOverlap(info.region, fi2.region)) {
                    continue;
                } else {
                    isFound[fi2.getRank()] = true;

                }
            }

            // take the lowest free rank, growing the array when the last slot is used
            for (int k = 0; k < isFound.length; k++) {
                if (isFound[k]) {
                    continue;
                } else {

                    // When the free rank is the last slot, the array is doubled so a later item
                    // overlapping this one can mark that rank; with 2 slots, taking rank 1 grows
                    // it to 4.
                    if (k == (isFound.length - 1)) {
                        isFound = new boolean[isFound.length * 2];
                    }
                    info.setRank(k);
                    break;
                }
            }
            // The item enters the tree only after its rank is set, so later overlapping items see
            // that rank as taken.
            segmentSet.add(segment);
        }

    }

    private static boolean isPartialOverlap(Region r1, Region r2) {
        int size1 = r1.getSize();
        int size2 = r2.getSize();
        Region intersection = r1.getIntersection(r2);
        // Items with no intersection count as a partial overlap.
        if (intersection == null) {
            return true;
        }
        int intersectionSize = intersection.getSize();
        // Quarters use integer division: sizes 100 and 40 allow up to 10 shared positions (limits
        // 25 and 10), while 11 makes it a full overlap.
        return intersectionSize <= (size1 / 4) && intersectionSize <= (size2 / 4);
    }

}
