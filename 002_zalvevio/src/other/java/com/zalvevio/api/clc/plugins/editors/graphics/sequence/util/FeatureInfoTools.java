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

/**
 * The Class FeatureInfoTools.
 */
public class FeatureInfoTools {

  /**
   * The Constant SIZE_COMPARATOR. Compares the features by size.
   */
  public static final Comparator<FeatureInfo> SIZE_COMPARATOR = new Comparator<FeatureInfo>() {
    public int compare(FeatureInfo fi1, FeatureInfo fi2) {
      return FeatureTools.SIZE_COMPARATOR.compare(fi1.feature, fi2.feature);
    }
  };

  /**
   * The Constant RANK_COMPARATOR.
   */
  public static final Comparator<FeatureInfo> RANK_COMPARATOR = new Comparator<FeatureInfo>() {
    public int compare(FeatureInfo fi1, FeatureInfo fi2) {
      // setRank only assigns small non-negative ranks, so this sorts ascending.
      return fi1.rank - fi2.rank;
    }
  };


  /**
   * No instances allowed!
   */
  private FeatureInfoTools() {
  }

  /**
   * Method used for ranking.
   *
   * @param featureList the list of FeatureInfo's to rank
   */
  public static void rankFeatures(List<FeatureInfo> featureList) {
    // Ranks are handed out in size-comparator order. The final sort is stable, so features with
    // equal rank keep that order.
    Collections.sort(featureList, SIZE_COMPARATOR);
    setRank(featureList, false);
    Collections.sort(featureList, RANK_COMPARATOR);
  }


  /**
   * Method used for ranking.
   *
   * @param featureList the list of FeatureInfo's to rank
   */
  public static void rankFeaturesAllowPartialOverlap(List<FeatureInfo> featureList) {
    Collections.sort(featureList, SIZE_COMPARATOR);
    setRank(featureList, true);
    Collections.sort(featureList, RANK_COMPARATOR);
  }

  /**
   * Method used for ranking.
   *
   * @param featureList the list of FeatureInfo's to rank
   */
  static void setRank(List<FeatureInfo> featureList, boolean allowPartialOverlap) {
    // Returning early keeps an empty list from building a tree with MAX_VALUE and MIN_VALUE
    // bounds.
    if (featureList.isEmpty()) {
      return;
    }

    // First create search structure
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    List<Segment> segs = new ArrayList<Segment>(featureList.size());
    int n = featureList.size();
    for (int i = 0; i < n; i++) {
      FeatureInfo fi = featureList.get(i);
      int min2 = fi.region.getFirstPos().getMin();
      int max2 = fi.region.getLastPos().getMax();
      segs.add(new Segment(fi.region.getFirstPos().getMin(), fi.region.getLastPos().getMax()));
      min = Math.min(min, min2);
      max = Math.max(max, max2);
    }
    // The tree spans from the smallest start to the largest end of all features.
    SegmentContainer container = new IntervalTree(min, max);
    // Invariant: every assigned rank is below rankUsed.length - 1. So indexing by fi2.rank stays
    // in bounds, and the last slot is always free. Example: with length 2 and rank 0 taken, rank 1
    // is picked and the array grows to 4.
    boolean rankUsed[] = new boolean[1]; // start with one
    n = featureList.size();
    for (int i = 0; i < n; i++) {
      // Used ranks are gathered afresh for each feature.
      Arrays.fill(rankUsed, false);
      FeatureInfo fi = featureList.get(i);
      Segment startSeg = new Segment(fi.region.getFirstPos().getMin(), fi.region.getLastPos().getMax(), fi);
      List<Segment> over = container.getSegmentsOverlapping(startSeg);
      for (Segment seg : over) {
        FeatureInfo fi2 = (FeatureInfo) seg.getValue();
        // In this mode, a neighbour that overlaps only a little does not block its rank, so both
        // may share a row.
        if (allowPartialOverlap && isPartialOverlap(fi.region, fi2.region)) {
          continue;
        }
        rankUsed[fi2.rank] = true;
      }
      // take the lowest free rank; grow the array when the last slot gets used
      for (int r = 0; r < rankUsed.length; r++) {
        if (!rankUsed[r]) {
          if (r == rankUsed.length - 1) {
            rankUsed = new boolean[rankUsed.length * 2];
          }
          fi.rank = r;
          break;
        }
      }
      // Added only after ranking, so a feature never sees itself as an overlap.
      container.add(startSeg);
    }
  }

  /**
   * Two regions are considered to be in partial overlap if they do not overlap or overlap at most 25% of the smallest size.
   *
   * @return true if the overlap region is at most 25% of the smaller region
   */
  private static boolean isPartialOverlap(Region r1, Region r2) {
    int s1 = r1.getSize();
    int s2 = r2.getSize();
    Region intersect = r1.getIntersection(r2);
    // Regions that don't intersect count as a partial overlap.
    if (intersect == null) {
      return true;
    }
    int s = intersect.getSize();
    // Integer division: a region shorter than 4 gives a limit of 0, so any real intersection is
    // too much. Example: sizes 10 and 40 allow at most 2 positions of overlap.
    boolean overlapsLessThan25PercentOfSmallest = ((s <= s1 / 4) && (s <= s2 / 4));
    return overlapsLessThan25PercentOfSmallest;
  }

}
