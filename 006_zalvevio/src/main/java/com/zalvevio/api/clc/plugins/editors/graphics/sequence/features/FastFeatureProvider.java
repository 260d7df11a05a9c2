/*
 * Chooses which sequence features to draw for a window of alignment positions at a given zoom.
 * getFeatures converts the window to sequence coordinates and widens it to whole boxes. It keeps
 * the overlapping features of the stem, loop and bulge types in SHOW_ALL_FEATURE_TYPES, then takes
 * the other visible types in passes of shrinking minimum length, capping the features per box when
 * the window is crowded. The picked features are expanded with overlapping ones, clipped to the
 * indexer's child range and turned into ranked FeatureInfo objects in alignment coordinates.
 * showModel picks the types for the capped passes and gives the colours, while the model argument
 * and strand mode filter each feature.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Returns a list of {@link FeatureInfo} objects to be used for {@link Feature} drawing.
 * Applies adaptive resolution so that, when a region holds 1000 or more features,
 * no more than 25 features are chosen in each resolution block.
 */
public final class FastFeatureProvider extends AbstractFeatureInfoProvider {
  private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FastFeatureProvider");
  /**
   * Types taken whenever they overlap the window, with no box cap; the set is read-only and is
   * copied before each use.
   */
  private static final Set<String> SHOW_ALL_FEATURE_TYPES;
  static {
    Set<String> set = new HashSet<String>(5);
    set.add(FeatureTypes.STEM);
    set.add(FeatureTypes.MULTILOOP);
    set.add(FeatureTypes.HAIRPIN_LOOP);
    set.add(FeatureTypes.INTERIOR_LOOP);
    set.add(FeatureTypes.BULGE);
    SHOW_ALL_FEATURE_TYPES = Collections.unmodifiableSet(set);
  }

  /**
   * Decides which types enter the capped passes and gives each FeatureInfo its colour; it is
   * separate from the model passed to getFeatures.
   */
  private final FeatureShowModel showModel;
  /**
   * Maps between alignment and sequence coordinates and gives the child range the output is
   * clipped to.
   */
  private final BasicIndexer basicIndexer;
  private final FeatureSource source;

  /** Create a feature provider. */
  public FastFeatureProvider(FeatureShowModel showModel, BasicIndexer basicIndexer) {
    // Reads features straight from the indexer's sequence.
    this(showModel, basicIndexer, basicIndexer.getSequence());
  }

  /** Create a feature provider using an enhanced source. */
  public FastFeatureProvider(FeatureShowModel showModel, BasicIndexer basicIndexer, FeatureSource source) {
    this.showModel = showModel;
    this.basicIndexer = basicIndexer;
    this.source = source;
  }

  /** Returns a list of {@link FeatureInfo} objects for the requested range.
   * When the range holds 1000 or more features, never more than 25 features are chosen
   * in each resolution block (blockSize = 5 / scalefactor).
   * Chooses features in largest-to-smallest order.
   *
   * @param model the model used for filtering out feature types that should not be shown
   * @param showMode the strands whose features should be shown
   * @param startPosition requested start position (alignment coordinates)
   * @param endPosition requested end position (alignment coordinates)
   * @param scale the scale-factor used to draw the sequence view
   * @return a list of feature info objects in alignment coordinates
   */
  @Override
  public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double scale) {
    // A scale of zero would make 5 / scale infinite, so nothing is drawn.
    if (Math.abs(scale) < 1e-15) {
      return new ArrayList<FeatureInfo>(0);
    }

    // Window ends in sequence coordinates; the box and overlap tests below all use these.
    int origStartSeqPos = getSequencePosition(startPosition);
    int origEndSeqPos = getSequencePosition(endPosition);

    // Rounds log(5 / scale) / LOG2 down to a whole k and takes exp(k * LOG2); with LOG2 as the
    // natural log of 2 that is the largest power of two not above 5 / scale, so scale 0.1 gives 50
    // and a box of 32.
    int boxSize = (int) Math.round(Math.exp((int) Math.floor(Math.log(5 / scale) / NumericTools.LOG2) * NumericTools.LOG2));
    int startBox = origStartSeqPos / boxSize;
    int endBox = origEndSeqPos / boxSize;

    // The widened window covers whole boxes: with box 32 and sequence positions 40..100, boxes
    // 1..3 give 32..128.
    int startSeqPos = startBox * boxSize;
    int endSeqPos = (endBox + 1) * boxSize;
    Set<String> sourceFeatureTypes = source.getFeatureTypes();

    List<Feature> features = new ArrayList<Feature>();

    // These kinds of features are always included when they overlap the requested range.
    Set<String> localShowAllFeatureTypes = new HashSet<String>(SHOW_ALL_FEATURE_TYPES);
    // Only types the source actually holds are queried.
    localShowAllFeatureTypes.retainAll(sourceFeatureTypes);
    for (String featureType : localShowAllFeatureTypes) {
      Iterator<Feature> i = source.getFeatureIterator(featureType, startSeqPos, endSeqPos);
      while (i.hasNext()) {
        Feature x = i.next();
        if (!shouldShow(x, model, showMode)) {
          continue;
        }

        Region region = RegionTools.getRegionWithoutExternalIntervals(x.getRegion());
        int start = region.getFirstPos().getMin();
        int end = region.getLastPos().getMax();
        // Drops features outside the original, unwidened window.
        if (end < origStartSeqPos || origEndSeqPos < start) {
          continue;
        }

        // A feature that only touches the window's first position from the left, or its last
        // position from the right, is left out.
        if (
            (end == origStartSeqPos && start < origStartSeqPos)
            || (start == origEndSeqPos && end > origEndSeqPos)) {
          continue;
        }

        features.add(x);
      }
    }

    // Stops before the box array would be sized from an inverted window.
    if (endBox - startBox + 1 < 0) {
      LOGGER.error("Negative box count. startPosition: " + startPosition + ", endPosition: " + endPosition + ", scale: " + scale + ", boxSize: " + boxSize + ", startBox: " + startBox + ", endBox: " + endBox);
      return new ArrayList<FeatureInfo>(0);
    }

    Set<String> featureTypes = new HashSet<String>(sourceFeatureTypes);

    Iterator<String> it = featureTypes.iterator();
    while (it.hasNext()) {
      String currentFeatureType = it.next();
      // Types hidden by showModel, or with over 10000 features in the widened window, are kept out
      // of the capped passes.
      if (!showModel.shouldShow(currentFeatureType)) {
        it.remove();
        continue;
      }
      if (10000 < source.getFeatureCount(currentFeatureType, startSeqPos, endSeqPos)) {
        it.remove();
      }
    }

    int featureCount = source.getFeatureCount(featureTypes, startSeqPos, endSeqPos);
    // Fewer than 1000 features in all lifts the cap; otherwise each box takes at most 25.
    int maxBoxCount = featureCount < 1000 ? Integer.MAX_VALUE : 25;
    int[] boxCounts = new int[endBox - startBox + 1];

    // oldMinLength is the length threshold of the previous pass; features at least that long were
    // already offered, so each pass sees only new, shorter ones. minLength starts at the box size
    // and halves each pass.
    int oldMinLength = Integer.MAX_VALUE;
    int minLength = boxSize;
    while (true) {
      List<Feature> newFeatures = new ArrayList<Feature>();
      Iterator<Feature> i = source.getFeatureIterator(featureTypes, startSeqPos, endSeqPos, minLength);
      while (i.hasNext()) {
        Feature x = i.next();
        if (!shouldShow(x, model, showMode)) {
          continue;
        }

        Region region = RegionTools.getRegionWithoutExternalIntervals(x.getRegion());
        int start = region.getFirstPos().getMin();
        int end = region.getLastPos().getMax();
        if ((end == origStartSeqPos && start < origStartSeqPos)
            || (start == origEndSeqPos && end > origEndSeqPos))
        {
          continue;
        }

        if (end - start >= oldMinLength) {
          continue;
        }

        newFeatures.add(x);
      }

      // Longest first, so within a pass long features claim box room before short ones.
      Collections.sort(newFeatures, FeatureTools.SIZE_COMPARATOR);

      for (Feature f : newFeatures) {
        Region region = RegionTools.getRegionWithoutExternalIntervals(f.getRegion());
        int start = region.getFirstPos().getMin();
        int end = region.getLastPos().getMax();
        // The boxes the feature spans, clipped to the window's boxes.
        int box1 = Math.max(startBox, start / boxSize);
        int box2 = Math.min(endBox, end / boxSize);

        // A feature is taken if any of its boxes still has room, and then counts against every box
        // it spans, so a box can go past the cap.
        for (int box = box1; box <= box2; ++box) {
          if (boxCounts[box - startBox] < maxBoxCount) {
            increaseBoxCounts(boxCounts, startBox, box1, box2);
            features.add(f);
            break;
          }
        }
      }

      oldMinLength = minLength;

      boolean needMore = false;
      // Another pass is needed while any box is below the cap.
      for (int box = startBox; box <= endBox; ++box) {
        if (boxCounts[box - startBox] < maxBoxCount) {
          needMore = true;
          break;
        }
      }
      // With box 32 the passes run at 32, 16, 8, 4, 2, 1 and 0; the pass at 0 is the last.
      if (!needMore || minLength == 0) {
        break;
      }

      minLength /= 2;
    }

    // Features overlapping the picked ones are added using the same type and strand filter, over
    // the widened window.
    FeatureTools.expandFeatureListToIncludeOverlaps(source, features, getFilter(model, showMode), startSeqPos, endSeqPos);

    return createFeatureInfoObjects(features);
  }

/**
 * Adds one to each box from box1 to box2, with the array indexed from startBox.
 */
private void increaseBoxCounts(int[] boxCounts, int startBox, int box1, int box2) {
  for (int k = box1; k <= box2; ++k) {
    ++boxCounts[k - startBox];
  }
}

/**
 * Wraps shouldShow as a Filter for the overlap expansion.
 */
private Filter<Feature> getFilter(final FeatureShowModelIF model,
    final FeatureStrandMode showMode)
{
  return new Filter<Feature>() {
    @Override
    public boolean doesInclude(Feature f) {
      return shouldShow(f, model, showMode);
    }
  };
}

/**
 * Features with nothing left after clipping to the child range are skipped; each kept one gets its
 * type's colour from showModel and rank 0, and the whole list then goes to
 * FeatureInfoTools.rankFeatures.
 */
private List<FeatureInfo> createFeatureInfoObjects(List<Feature> features) {
  List<FeatureInfo> result = new ArrayList<FeatureInfo>(features.size());
  for (Feature feature : features) {
    Region newRegion = getInfoRegion(feature.getRegion());
    if (newRegion == null) {
      continue;
    }
    result.add(new FeatureInfo(feature, newRegion, showModel.getColor(feature.getType()), 0));
  }
  FeatureInfoTools.rankFeatures(result);
  return result;
}

/**
 * A feature shows only if the model allows its type, its region keeps something once external
 * intervals are removed, and its strand is in the mode.
 */
private boolean shouldShow(Feature feature, FeatureShowModelIF model, FeatureStrandMode mode) {
  if (!model.shouldShow(feature.getType())) {
    return false;
  }

  Region region = RegionTools.getRegionWithoutExternalIntervals(feature.getRegion());
  if (region == null) {
    return false;
  }

  return shouldShow(region.getStrand(), mode);
}

private int getSequencePosition(int position) {
  return RegionTools.convertFromAlignmentCoordinates(
      position, basicIndexer);
}

/**
 * Clips the region to the child range, drops external intervals and converts the rest to alignment
 * coordinates; returns null when nothing remains.
 */
private Region getInfoRegion(Region region) {
  Region intersection = region.getIntersection(basicIndexer.getChildStart(),
      basicIndexer.getChildEnd());

  Region intersectionWithoutExternalIntervals = RegionTools
      .getRegionWithoutExternalIntervals(intersection);
  if (intersectionWithoutExternalIntervals == null) {
    return null;
  }

  return RegionTools.convertToAlignmentCoordinates(intersectionWithoutExternalIntervals,
      basicIndexer);
}
}
