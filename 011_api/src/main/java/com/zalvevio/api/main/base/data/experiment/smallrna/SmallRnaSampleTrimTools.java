/*
 * Packs the kept, untrimmed part of a read into one long, and turns that value back into bounds,
 * regions, sequence features or the kept subsequence. The end sits in the high 32 bits and the
 * start in the low 32. An end below the start marks a kept part read on the reverse strand.
 * ALL_BAD marks a read with nothing kept, and start 0 with end equal to the length marks a read
 * kept whole. The methods share only these conventions and the static sequence factory, so they
 * can be called in any order.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;

import java.util.ArrayList;
import java.util.List;

public final class SmallRnaSampleTrimTools
{
  private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();

  public static final String GOOD_REGION_NAME = "Small RNA";
  public static final String GOOD_REGION_TYPE = FeatureTypes.MISC_RNA;

  /**
   * All 64 bits are set, so start and end both decode as -1. encodeBounds(null) returns it, and
   * decodeBounds, decodeGoodRegion, annotateGoodRegion and extractGoodRegion check for it first.
   */
  public static final long ALL_BAD = -1;

  private SmallRnaSampleTrimTools() {}

  /**
   * Start 0 sits in the low half and seqLength in the high half; for length 20 this is 20 << 32.
   */
  public static long getAllGoodEncoding(int seqLength) { return ((long) seqLength) << 32; }

  /**
   * Example: start 3, end 10 gives (10 << 32) | 3, while start 10, end 3 encodes the same span on
   * the reverse strand. The int start is widened with sign extension before the OR, so start must
   * be zero or more to leave end intact in the high half.
   */
  public static long encodeBounds(int start, int end)
  {
    long result = end;
    result <<= 32;
    result |= start;
    return result;
  }

  public static long encodeBounds(DoubleInt bounds)
  {
    if (bounds == null) {
      return ALL_BAD;
    }
    else {
      return encodeBounds(bounds.n1, bounds.n2);
    }
  }

  public static DoubleInt decodeBounds(long trimEncoding)
  {
    if (trimEncoding == ALL_BAD) {
      return null;
    }
    else {
      // The int cast keeps the low half as start, and the shift then cast gives end, so n1 is
      // start and n2 is end.
      return new DoubleInt((int) trimEncoding, (int) (trimEncoding >> 32));
    }
  }

  public static Region decodeGoodRegion(long trimEncoding)
  {
    if (trimEncoding == ALL_BAD) {
      return null;
    }
    else {
      int start = (int) trimEncoding;
      int end = (int) (trimEncoding >> 32);
      // Example: start 10, end 3 decodes to Region(3, 10) on the minus strand.
      if (end < start) {
        return new Region(end, start, Region.STRAND_MINUS);
      }
      else {
        return new Region(start, end, Region.STRAND_PLUS);
      }
    }
  }

  public static Region decodeBadRegion(long trimEncoding, int seqLength)
  {
    // A reversed full-length encoding (start equal to the length, end 0) is not equal to the
    // all-good value, so it gets past this check and builds a Region from an empty list.
    if (trimEncoding == getAllGoodEncoding(seqLength)) {
      return null;
    }
    else {
      int goodStart = (int) trimEncoding;
      int goodEnd = (int) (trimEncoding >> 32);
      // The bad parts lie outside the kept span whichever way it runs. For length 20 with kept
      // span 3..10 or 10..3, they are [0,3) and [10,20), and each is skipped when empty.
      int badEnd = (goodStart < goodEnd ? goodStart : goodEnd);
      int badStart = (goodStart < goodEnd ? goodEnd : goodStart);
      List<Interval> intervals = new ArrayList<Interval>(2);
      if (0 < badEnd) {
        intervals.add(new SimpleInterval(0, badEnd, Region.STRAND_PLUS));
      }
      if (badStart < seqLength) {
        intervals.add(new SimpleInterval(badStart, seqLength, Region.STRAND_PLUS));
      }
      return new Region(intervals);
    }
  }

  public static boolean isReversed(long trimEncoding)
  {
    // ALL_BAD decodes as -1 and -1, so it counts as not reversed.
    return ((int) (trimEncoding >> 32)) < ((int) trimEncoding);
  }

  public static void annotateGoodRegion(BasicSequence bs, long trimEncoding)
  {
    Region region = decodeGoodRegion(trimEncoding);
    if (region != null) {
      bs.addFeature(new Feature(GOOD_REGION_NAME, region, GOOD_REGION_TYPE));
    }
  }

  public static void annotateBadRegion(BasicSequence bs, long trimEncoding)
  {
    int seqLength = bs.getLength();
    // Uses the same lower/higher split as decodeBadRegion, but adds each non-empty bad part as a
    // Trim feature directly on bs.
    if (trimEncoding != getAllGoodEncoding(seqLength)) {
      int goodStart = (int) trimEncoding;
      int goodEnd = (int) (trimEncoding >> 32);
      int badEnd = (goodStart < goodEnd ? goodStart : goodEnd);
      int badStart = (goodStart < goodEnd ? goodEnd : goodStart);
      if (0 < badEnd) {
        bs.addFeature(new Feature("Trim", new Region(0, badEnd), TrimTools.TRIM_FEATURE_TYPE));
      }
      if (badStart < seqLength) {
        bs.addFeature(new Feature("Trim", new Region(badStart, seqLength), TrimTools.TRIM_FEATURE_TYPE));
      }
    }
  }

  public static BasicSequence extractGoodRegion(BasicSequence bs, long trimEncoding)
  {
    if (trimEncoding == ALL_BAD) {
      return null;
    }
    else if (trimEncoding == getAllGoodEncoding(bs.getLength())) {
      return SEQUENCE_FACTORY.createBasicSequence(bs);
    }
    else {
      DoubleInt bounds = decodeBounds(trimEncoding);
      // Equal start and end fail this test and take the reverse-complement branch.
      if (bounds.n1 < bounds.n2) { // Sub-sequence
        return SEQUENCE_FACTORY.createSubSequence(bs, bounds.n1, bounds.n2);
      }
      else { // Reverse-complement sub-sequence
        // Here n2 is the lower coordinate, so the forward subsequence n2..n1 is cut first and then
        // reverse-complemented.
        return ReverseTools.createReverseComplement(SEQUENCE_FACTORY.createSubSequence(bs, bounds.n2, bounds.n1));
      }
    }
  }

  public static long getReversedEncoding(long trimEncoding, int seqLength)
  {
    // Mirrors both coordinates onto the reverse-complemented read. With length 20, start 3 and end
    // 10 become start 17 and end 10: the span is now 10..17 and is flagged reversed, because the
    // strand flips too.
    return encodeBounds(seqLength - ((int) trimEncoding), seqLength - ((int) (trimEncoding >> 32)));
  }
}
