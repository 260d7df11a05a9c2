/*
 * Assigns each linkage group a display rank, so that overlapping groups never share one, and
 * splits a group's variants into clusters. rankLinkageGroups first sorts the list largest-first
 * with SIZE_COMPARATOR. setRank then places groups greedily in that order, so bigger groups claim
 * the lowest ranks.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.formats.VariantRangeGroupedIterator;
import com.zalvevio.api.clc.util.datastructures.IntervalTree;
import com.zalvevio.api.clc.util.datastructures.Segment;
import com.zalvevio.api.clc.util.datastructures.SegmentContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VariantRankingTools {

    /**
     * Ascending rank, so rank 0 comes first.
     */
    public static final Comparator<LinkageGroupInfo> RANK_COMPARATOR = new Comparator<LinkageGroupInfo>() {
        @Override
        public int compare(final LinkageGroupInfo o1, final LinkageGroupInfo o2) {
            return o1.getRank() - o2.getRank();
        }
    };

    public static final Comparator<LinkageGroupInfo> SIZE_COMPARATOR = new Comparator<LinkageGroupInfo>() {
        @Override
        public int compare(final LinkageGroupInfo o1, final LinkageGroupInfo o2) {
            return compareLinkageGroupInfo(o1, o2);
        }
    };

    /**
     * Puts larger groups first. Groups are ordered by span (end minus start) descending, then by
     * variant count descending, then by the summed lengths of their variants descending. Last
     * comes the negated pseudo-deterministic order of each group's first variant, so ties still
     * resolve the same way. That last step needs both groups to hold at least one variant.
     */
    private static int compareLinkageGroupInfo(LinkageGroupInfo f1, LinkageGroupInfo f2) {
        int s1 = f1.getStart();
        int e1 = f1.getEnd();
        int s2 = f2.getStart();
        int e2 = f2.getEnd();
        int l1 = e1 - s1;
        int l2 = e2 - s2;
        if (l2 != l1) {
            return l2 - l1;
        } else
        //Same length, compare size
        if (f1.getVariantInfos().size() != f2.getVariantInfos().size()) {
            return f2.getVariantInfos().size() - f1.getVariantInfos().size();
        } else {
            l1 = 0;
            for (VariantInfo vi : f1.getVariantInfos()) {
                l1 += vi.getEnd() - vi.getStart();
            }
            l2 = 0;
            for (VariantInfo vi : f2.getVariantInfos()) {
                l2 += vi.getEnd() - vi.getStart();
            }
            if (l2 != l1) {
                return l2 - l1;
            } else {
                Variant f1FirstVariant = f1.getVariantInfos().get(0).getVariant();
                Variant f2FirstVariant = f2.getVariantInfos().get(0).getVariant();
                return -VariantRangeGroupedIterator.compareVariantsPseudoDeterministicOrder(f1FirstVariant, f2FirstVariant);
            }
        }
    }

    private VariantRankingTools() {
    }

    public static void rankLinkageGroups(List<LinkageGroupInfo> linkageGroups) {
        Collections.sort(linkageGroups, SIZE_COMPARATOR);
        setRank(linkageGroups);
    }

    /**
     * Places groups in list order, so earlier groups win lower ranks. Placed groups are kept in an
     * interval tree over the overall range, and each new group takes the smallest rank that no
     * placed group it overlaps holds.
     */
    static void setRank(final List<LinkageGroupInfo> linkageGroups) {
        if (linkageGroups.isEmpty()) {
            return;
        }

        int firstStart = Integer.MAX_VALUE;
        int lastEnd = Integer.MIN_VALUE;
        List<Segment> segments = new ArrayList<Segment>(linkageGroups.size());
        for (LinkageGroupInfo info : linkageGroups) {
            int start = info.getStart();
            int end = info.getEnd();
            segments.add(new Segment(start, end));
            firstStart = Math.min(firstStart, start);
            lastEnd = Math.max(lastEnd, end);
        }

        SegmentContainer segmentSet = new IntervalTree(firstStart, lastEnd);

        // Find the free rank.
        boolean[] isFound = new boolean[1];
        for (LinkageGroupInfo linkageGroup : linkageGroups) {
            Arrays.fill(isFound, false);

            final Segment groupSegment = new Segment(linkageGroup.getStart(), linkageGroup.getEnd(), linkageGroup);
            List<Segment> overlappingSegments = segmentSet.getSegmentsOverlapping(groupSegment);
            for (Segment overlappingSegment : overlappingSegments) {
                LinkageGroupInfo fi2 = (LinkageGroupInfo) overlappingSegment.getValue();
                if (overlappingSegment.overlaps(groupSegment)) {
                    isFound[fi2.getRank()] = true;
                }
            }

            // The array doubles whenever its last slot is taken, so it stays longer than the
            // highest rank given out and isFound[rank] stays in bounds. Example: the first group
            // gets rank 0 and the array grows to 2. A second group overlapping it finds 0 taken,
            // takes 1, and the array grows to 4.
            for (int k = 0; k < isFound.length; k++) {
                if (!isFound[k]) {
                    if (k == isFound.length - 1) {
                        isFound = new boolean[isFound.length * 2];
                    }
                    linkageGroup.setRank(k);
                    break;
                }
            }

            // Added only after ranking, so a group never sees itself among its overlaps.
            segmentSet.add(groupSegment);
        }
    }

    static void postProcess(final List<LinkageGroupInfo> groups) {
        for (final LinkageGroupInfo group : groups) {
            group.postProcess();
        }
    }

    /**
     * Starts a new cluster when the next variant begins after the furthest end reached so far in
     * the current cluster, or has another filter mode. Example with one mode: 10–12, 11–18, 14–15,
     * 20–21 gives {10–12, 11–18, 14–15} and {20–21}, because 20–21 is checked against 11–18's end,
     * not 14–15's.
     */
    static List<List<VariantInfo>> splitInClusters(LinkageGroupInfo linkageGroup) {
        List<List<VariantInfo>> variantInfoClusters = new ArrayList<List<VariantInfo>>();
        List<VariantInfo> groupCluster = null;
        VariantInfo previous = null;
        for (VariantInfo variantInfo : linkageGroup.getVariantInfos()) {
            if (previous != null && !variantInfo.sameCluster(previous)) {
                groupCluster = null;
            }
            if (groupCluster == null) {
                groupCluster = new ArrayList<VariantInfo>();
                variantInfoClusters.add(groupCluster);
                previous = null;
            }
            groupCluster.add(variantInfo);
            if (previous == null || variantInfo.getEnd() > previous.getEnd()) {
                previous = variantInfo;
            }
        }
        final Iterator<List<VariantInfo>> i = variantInfoClusters.iterator();
        while (i.hasNext()) {
            final List<VariantInfo> lastCluster = i.next();
            if (lastCluster.isEmpty()) {
                i.remove();
            }
        }
        return variantInfoClusters;
    }
}
