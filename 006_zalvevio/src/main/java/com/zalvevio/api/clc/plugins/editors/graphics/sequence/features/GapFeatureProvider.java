/*
 * Finds the stretches of an alignment row where the sequence has no residues and returns them as
 * FeatureInfo objects with no feature or colour. When the sequence has no inner gaps, only the
 * leading and trailing stretches are returned. Otherwise findGaps bisects the window, prunes
 * halves that cannot hold a gap of the minimum drawable length, and uses exploreGap and findGapEnd
 * to find each gap's bounds.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Returns a list of {@link FeatureInfo} objects to be used for empty space drawing.
 */
public class GapFeatureProvider extends AbstractFeatureInfoProvider {
  private final BasicIndexer basicIndexer;

  /**
   * Creates a new gap feature provider for a {@link BasicIndexer}.
   * @param basicIndexer the {@link BasicIndexer} that will be the source of the gap information.
   */
  public GapFeatureProvider(BasicIndexer basicIndexer) {
    this.basicIndexer = basicIndexer;
  }

  /**
   * Returns {@link FeatureInfo} objects for the gaps of the constructed {@link BasicIndexer}
   */
  @Override
  public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double scale) {
    int childStart = basicIndexer.getChildStart();
    int childEnd = basicIndexer.getChildEnd();
    int seqStart = basicIndexer.getSequenceStart();
    int seqEnd = basicIndexer.getSequenceEnd();
    // Equal widths and seqStart mapping to childStart mean no gap lies inside the sequence, so
    // only the ends are returned; this path ignores the window and scale.
    if (childEnd - childStart == seqEnd - seqStart
        && basicIndexer.getSequencePosition(seqStart) == childStart)
    {
      if (seqStart == childStart && seqEnd == childEnd) {
        if (seqEnd == basicIndexer.getLength()) {
          return Collections.emptyList();
        } else {
          return CreateList.of(getFeatureInfo(seqEnd, basicIndexer.getLength()));
        }
      } else {
        return CreateList.of(getFeatureInfo(0, seqStart), getFeatureInfo(seqEnd, basicIndexer.getLength()));
      }
    }

    List<FeatureInfo> list = new LinkedList<FeatureInfo>();

    // Gaps shorter than this are not drawn; at scale 0.01 the limit is 20 positions.
    int minLength = (int) Math.ceil((1.0 / 5) / scale);
    int startIndex = basicIndexer.getSequencePosition(startPosition);
    // A negative result r marks a gap position, and -r - 1 is the index of the next residue, as in
    // binary search.
    if (startIndex < 0) {
      startIndex = -startIndex - 1;
    }
    int endIndex = basicIndexer.getSequencePosition(endPosition - 1);
    if (endIndex < 0) {
      endIndex = -endIndex - 1;
    } else {
      // Makes endIndex exclusive.
      ++endIndex;
    }
    findGaps(list, minLength, startPosition, startIndex, endPosition, endIndex);
    return list;
  }

  private class GapInfo {
    public int start;
    public int end;

    public GapInfo(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }
  private void findGaps(List<FeatureInfo> list, int minLength, int startPosition, int startIndex, int endPosition, int endIndex) {
    if (startPosition >= endPosition) {
      return;
    }
    // A span with fewer non-residue positions than minLength cannot hold a gap long enough to
    // draw: 100 positions holding 95 residues with minLength 10 gives 100 < 105, so the span is
    // skipped.
    if ((endPosition - startPosition) < (endIndex - startIndex + minLength)) {
      return;
    }
    int midPosition = (startPosition + endPosition) >>> 1;
    int midIndex = basicIndexer.getSequencePosition(midPosition);
    if (midIndex < 0) {
      // The midpoint is in a gap: the left part is searched up to the gap, the gap is kept if long
      // enough, and the right part resumes after it, so gaps are added in position order.
      GapInfo gi = exploreGap(midPosition);
      midIndex = -midIndex - 1;
      findGaps(list, minLength, startPosition, startIndex, gi.start, midIndex);
      midPosition = gi.end;
      if (gi.end - gi.start >= minLength) {
        list.add(getFeatureInfo(gi.start, gi.end));
      }
    } else {
      findGaps(list, minLength, startPosition, startIndex, midPosition, midIndex);
      // A residue midpoint is stepped over together with its index.
      ++midPosition;
      ++midIndex;
    }
    findGaps(list, minLength, midPosition, midIndex, endPosition, endIndex);
  }

  private GapInfo exploreGap(int pos) {
    // start is the gap's first position; end is made exclusive.
    int start = findGapEnd(pos, -1);
    int end = findGapEnd(pos, 1) + 1; // end is exclusive, and was inclusive
    return new GapInfo(start, end);
  }

  /**
   * Gallops from pos in the step's direction, doubling the step while positions map to the same
   * value as pos, then halves it to home in on the last such position. For a gap over 10..13
   * probed from 11 with step 1 it visits 12, 14, 12, 14, 13 and returns 13. Positions outside
   * 0..length count as leaving the gap.
   */
  private int findGapEnd(int pos, int step) {
    int stepDirection = 1;
    if (step < 0) {
      stepDirection = -1;
    }

    int index = basicIndexer.getSequencePosition(pos);
    int end = pos;
    boolean endReached = false;
    int presentIndex = index;
    do {
      if (endReached) {
        if (presentIndex == index) {
          end += step;
        } else {
          end -= step;
        }
        step = step / 2;
      } else if (presentIndex == index) {
        end += step;
        step = step * 2;
      } else {
        endReached = true;
        step = step / 2;
        end -= step;
      }

      if (end < 0 || end >= basicIndexer.getLength()) {
        presentIndex = Integer.MIN_VALUE;
      } else {
        presentIndex = basicIndexer.getSequencePosition(end);
      }
    } while (step != 0);

    // Ending outside the gap means the last step overshot by one.
    if (presentIndex != index) {
      end -= stepDirection;
    }

    return end;
  }

  private FeatureInfo getFeatureInfo(int start, int end) {
    return new FeatureInfo(null, new Region(start, end), null, 0);
  }
}
